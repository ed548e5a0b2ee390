/*
 * Helpers for generating change-capture triggers. One path reads a table's JDBC column metadata
 * and renders a CREATE TABLE statement from it. Others build trigger names from a table name plus
 * an event suffix, and comma-separated column lists paired with NEW./OLD.-qualified (or N./O. for
 * DB2) copies for trigger bodies. The field-list methods connect and disconnect the passed
 * Database themselves, while getNativeCreateTableStatement expects a connection that is already
 * open. getSessionVariable reads session parameters from DB2 or KingbaseES connection settings.
 */
package com.mirozo.ketl.plugins.oraclecdcoutput.triggertable;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.pentaho.di.compatibility.Row;
import org.pentaho.di.compatibility.Value;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.DB2DatabaseMeta;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.database.KingbaseESDatabaseMeta;
import org.pentaho.di.core.database.OracleDatabaseMeta;
import org.pentaho.di.core.database.PostgreSQLDatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;

public class TriggerTableUtil {
	
	/**
	 * One indent level for getTabSize; each level adds these three spaces after the leading line
	 * break.
	 */
	private static final String TAB_SPACE = "   ";
	/* 插入 */
	public static final String TYPE_INSERT = "_TI";
	/* 修改 */
	public static final String TYPE_UPDATE = "_TU";
	/* 删除 */
	public static final String TYPE_DELETE = "_TD";
	
	/* 数据库类型 -- KingbaseES */
	public static final int TYPE_DATABASE_KINGBASE = 0;
	
	/* 数据库类型 -- DB2 */
	public static final int TYPE_DATABASE_DB2 = 1;
	
	/**
	 * For DB2 the field-list builders qualify each column with this value, giving N.COL where the
	 * other database types get NEW.COL.
	 */
	private static String New = "N"; // DB2和KingBASE数据库的触发器提取过来的字段拼接方式不同
	/**
	 * Same role as New for old-row references, giving O.COL for DB2 instead of OLD.COL.
	 */
	private static String Old = "O"; // DB2和KingBASE数据库的触发器提取过来的字段拼接方式不同
	
	/**
	 * 语句抽取
	 * @param db
	 *  -- Database
	 * @param tableName
	 *  -- 表名称
	 * @return
	 *  建表语句，无连接时为 null
	 * @throws KettleDatabaseException 
	 */
	public static String getNativeCreateTableStatement(Database db, String tableName) throws KettleDatabaseException	{
		DatabaseMeta databaseMeta = db.getDatabaseMeta();
		Connection connection = db.getConnection();
		// The query built here is executed only so its result metadata can describe the table's
		// columns; no rows are read.
		String querySql = databaseMeta.getSQLQueryFields(tableName);
		Statement stmt = null;
		try {
			// With no open connection the method returns null; the finally block still runs but
			// finds stmt null.
			if (connection == null)	{
				return null;
			}
			stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			ResultSet result=stmt.executeQuery(databaseMeta.stripCR(querySql));

			// valueRow is built from the same metadata, so entry i in it describes JDBC column i+1
			// in the loop below.
			Row valueRow=getLengthPrecision(result.getMetaData(),false,databaseMeta);
			int nrcols = result.getMetaData().getColumnCount();

			// Only the table name is quoted by the database dialect; column names and type names
			// are written exactly as the driver reports them.
			String retval ="CREATE TABLE "+ databaseMeta.quoteField(tableName)+Const.CR;
			retval+="("+Const.CR;
			for (int i=0 ;i<nrcols; i++)
			{
				// The first column gets two spaces of indent and later ones a leading comma, so no
				// trailing comma is written before the closing parenthesis.
				if (i>0) retval+=", "; else retval+="  ";
				Value v=valueRow.getValue(i);
				String name = result.getMetaData().getColumnName(i+1);
				String type = result.getMetaData().getColumnTypeName(i+1);
				int length = v.getLength();
				int precision = v.getPrecision();
				retval+=name+"  "+type;
				// Sizes print as "(length,scale)", "(length)" or "(scale)". NUMERIC 10/2 gives
				// "(10,2)", VARCHAR 20 with scale -1 and NUMERIC 10/0 give "(20)" and "(10)", and
				// length -1 with scale 6 gives "(6)". A length of exactly 65536 or 0 matches none
				// of these rules, so no size is written.
				if (length>0 && length<65536 && precision>0) retval+="("+length+","+precision+")";
				if (length>0 && length<65536 && precision<=0) retval+="("+length+")";
				if (((length<0) ||(length>65536))&& precision>0) retval+="("+precision+")";
				retval+=Const.CR;
			}
			retval+=")"+Const.CR;
			retval+=";";
			retval+=Const.CR;
			return retval;
		}
		catch(SQLException ex)		{
			// SQL errors are wrapped with the query text so the failing statement shows up in the
			// message; any other exception is wrapped as it is.
			throw new KettleDatabaseException("Couldn't get field info from ["+querySql+"]", ex);
		}
		catch(Exception e)	{
			throw new KettleDatabaseException(e);
		}
		finally{
			try {
				// A failure while closing is only printed, so it never replaces the returned
				// statement or an exception already being thrown; under JDBC, closing the
				// statement also closes its ResultSet.
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps each JDBC column type to a Kettle Value type with a length and precision, where -1
	 * means undefined. ignoreLength only suppresses the CHAR/VARCHAR length, and null metadata
	 * yields null.
	 */
	private static Row getLengthPrecision(ResultSetMetaData rsMeta,boolean ignoreLength,DatabaseMeta databaseMeta) throws KettleDatabaseException
	{
		if (rsMeta == null) 
			return null;
	
		Row      rowinfo = new Row();
		try {
			Value     val;
			int       nrcols;
			int       i;
			String    name;
			int       type, valtype, length, precision;
	
			nrcols = rsMeta.getColumnCount();
			for (i = 1; i <= nrcols; i++)
			{
				name = rsMeta.getColumnName(i);
				type   = rsMeta.getColumnType(i);
		
				// Each column starts as undefined; cases that set nothing keep length and
				// precision at -1.
				valtype   = Value.VALUE_TYPE_NONE;
				length    = -1;
				precision = -1;
	
				switch(type)
				{
					case java.sql.Types.BIT:
					case java.sql.Types.BOOLEAN:
						valtype = Value.VALUE_TYPE_BOOLEAN;
						break;
						
					case java.sql.Types.TINYINT:
						valtype = Value.VALUE_TYPE_INTEGER;
						break;
						
					case java.sql.Types.BIGINT:
						valtype = Value.VALUE_TYPE_INTEGER;
						break;
						
					case java.sql.Types.LONGVARBINARY:
					case java.sql.Types.VARBINARY:
					case java.sql.Types.BINARY:
					case java.sql.Types.BLOB:
						valtype = Value.VALUE_TYPE_BINARY;
						// When DB2 reports a display size of exactly twice the precision, the
						// precision is taken as the byte length; for example, precision 16 with
						// display size 32 gives length 16.
						if (databaseMeta.getDatabaseInterface() instanceof DB2DatabaseMeta
								&& 2 * rsMeta.getPrecision(i) == rsMeta.getColumnDisplaySize(i))
						{
							length = rsMeta.getPrecision(i);
						}
						else if (databaseMeta.getDatabaseInterface() instanceof OracleDatabaseMeta
								&& (type == java.sql.Types.VARBINARY || type == java.sql.Types.LONGVARBINARY))
						{
							// Oracle 的 RAW / LONG RAW 按字符串处理
							valtype = Value.VALUE_TYPE_STRING;
							// For Oracle VARBINARY/LONGVARBINARY the display size becomes the
							// string length.
							length = rsMeta.getColumnDisplaySize(i);
						}
						else
						{
							length = -1;
						}
						precision = -1;
						break;
						
					case java.sql.Types.LONGVARCHAR:
					case java.sql.Types.CLOB:
						valtype = Value.VALUE_TYPE_STRING;
						break;
						
					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
						valtype = Value.VALUE_TYPE_STRING;
						if (!ignoreLength)
						{
							length = rsMeta.getColumnDisplaySize(i);
						}
						break;
	
					case java.sql.Types.NUMERIC:
					case java.sql.Types.DECIMAL:
					case java.sql.Types.FLOAT:
						valtype   = Value.VALUE_TYPE_NUMBER;
						length    = rsMeta.getPrecision(i);
						precision = rsMeta.getScale(i);
						// Sizes of 126 or more are treated as undefined; for example, length 126
						// becomes -1.
						if (length >= 126) length=-1;
						if (precision >= 126) precision=-1;
						if (type!=java.sql.Types.DOUBLE && type!=java.sql.Types.FLOAT && type!=java.sql.Types.REAL)
						{
							// A scale of 0 with fewer than 18 digits becomes an integer:
							// NUMERIC(10,0) gives INTEGER, while NUMERIC(18,0) stays NUMBER and
							// NUMERIC(19,0) becomes BIGNUMBER below.
							if (precision==0 && length<18 && length>0) valtype=Value.VALUE_TYPE_INTEGER;
						}
						else
						{
							if (precision==0)
							{
								precision=-1; // precision is obviously incorrect if the type if Double/Float/Real
							}
							if (databaseMeta.getDatabaseInterface() instanceof PostgreSQLDatabaseMeta
									&& type==java.sql.Types.DOUBLE && precision==16 && length==16)
							{
								precision=-1;
								length=-1;
							}
						}
						// The length can be bigger then 18, see if we can store 
						// this in a Long instead of a BigNumber...
						//
						if (length>18 || precision>18) valtype=Value.VALUE_TYPE_BIGNUMBER;
						
						// For Oracle, a column with no positive length and no positive precision,
						// such as one reporting 0 and 0, is forced to BIGNUMBER with both sizes
						// cleared to -1.
						if (databaseMeta.getDatabaseInterface() instanceof OracleDatabaseMeta && precision<=0 && length<=0)
						{
							// undefined size: BIGNUMBER
							valtype =  Value.VALUE_TYPE_BIGNUMBER;
							length=-1;
							precision=-1;
						}
						
						break;
					case java.sql.Types.INTEGER:
						valtype = Value.VALUE_TYPE_INTEGER;
						break;
					case java.sql.Types.SMALLINT:
						valtype = Value.VALUE_TYPE_INTEGER;
						break;
					case java.sql.Types.REAL:
					case java.sql.Types.DOUBLE:
						valtype = Value.VALUE_TYPE_NUMBER;
						break;
					case java.sql.Types.DATE:
						valtype   = Value.VALUE_TYPE_DATE;
						break;
					case java.sql.Types.TIME:
					case java.sql.Types.TIMESTAMP:
						valtype   = Value.VALUE_TYPE_DATE;
						// TIME and TIMESTAMP keep the reported scale as precision, while DATE
						// keeps -1.
						precision = rsMeta.getScale(i);
						break;
					default:
						valtype = Value.VALUE_TYPE_STRING;
						// Unlisted types fall back to a string that carries the driver's precision
						// and scale.
						length=rsMeta.getPrecision(i);
						precision=rsMeta.getScale(i);
						break;
				}
		
				val = new Value(name, valtype);
				val.setLength(length, precision);
	
				rowinfo.addValue(val);
			}
	
			return rowinfo;
		}
		catch(SQLException ex)
		{
			throw new KettleDatabaseException("Error getting row information from database: ", ex);
		}
	}
	
	/**
	 * 换行+tab
	 * @param size
	 *  换行  +  tab数
	 * @return
	 */
	public static String getTabSize(int size) {

		// Always starts with one line break, then adds size three-space levels; for example, size
		// 2 gives CR plus six spaces, and size 0 or a negative size gives only CR.
		StringBuffer tabs = new StringBuffer(Const.CR);

		for (int i = 0; i < size; i++) {
			tabs.append(TAB_SPACE);
		}

		return tabs.toString();
	}
	
	/**
	 * 获取触发器的名称
	 * @param tableName
	 *  表名
	 * @param type
	 *  事件类型
	 * @return
	 *  触发器名称
	 */
	public static String getTriggerName(String tableName, String type) {
		String triggerName = "";
		// A qualified name drops its first segment: "S.ORDERS" with "_TI" gives "ORDERS_TI", while
		// "A.B.C" keeps only "B", giving "B_TI". A null table name throws here.
		if (tableName.contains("."))
		{
			String[] namestr = tableName.split("\\.");
			triggerName = namestr[1] + type;
		}
		else
		{
			triggerName = tableName + type;
		}
		return triggerName;
	}
	
	/**
	 * 获取表字段
	 * @param tablename
     *   -- 表名称
	 * @param db
	 * 	 -- Database
	 * @param dbType
	 * 	 -- 数据库类型
	 * @return
	 * 	表字段集合（ [0]） 表字段，（[1]） 数据库字段(N格式)
	 */
	public static ArrayList<String> getFieldsInsert(String tablename, Database db, int dbType) { //删除特殊字符引号
		
		// The table name goes into the query exactly as given, so the caller supplies any schema
		// prefix and quoting.
		String all = "SELECT *" + Const.CR +
		"FROM " + tablename + Const.CR;
		
		ArrayList<String> list = new ArrayList<String>();
		String orfields = "";
		String newfields = "";
		RowMetaInterface fields = null;

		try {
			// A failed connect is only printed; getQueryFields then runs anyway, and if it also
			// fails, fields stays null and both lists come back empty.
			db.connect();
		} catch (KettleDatabaseException e1) {
			e1.printStackTrace();
		}
		try {
			fields = db.getQueryFields(all, false);
		} catch (KettleDatabaseException e) {
			e.printStackTrace();
		}
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				ValueMetaInterface field = fields.getValueMeta(i);
				// A comma goes before every column except the first, so both lists stay aligned
				// column for column.
				if (i != 0) 
				{
					orfields += ",";
					newfields += ",";
				}
				orfields+=db.getDatabaseMeta().quoteField(field.getName());
				switch(dbType)
				{
				case TYPE_DATABASE_KINGBASE:
					newfields+="NEW."+db.getDatabaseMeta().quoteField(field.getName());
					break;
				case TYPE_DATABASE_DB2:
					newfields+=New+"."+db.getDatabaseMeta().quoteField(field.getName());
					break;
				// Unknown database types use the same NEW. form as KingbaseES.
				default:
					newfields+="NEW."+db.getDatabaseMeta().quoteField(field.getName());
				}
			}
		}
		// Double quotes added by quoteField are stripped from both lists; for DB2, "ID","NAME"
		// becomes ID,NAME paired with N.ID,N.NAME.
		list.add(orfields.replace("\"", ""));
		list.add(newfields.replace("\"", ""));
		// The Database is disconnected before returning, pairing the connect at the start of the
		// method.
		db.disconnect();
		return list;
	}

	/**
	 * 获取表字段
	 * @param tablename
	 *   -- 表名称
	 * @param db
	 *   -- Database
	 * @param dbType
	 * 	 -- 数据库类型
	 * @return
	 *  表字段集合（ [0]） 表字段，（[1]） 数据库字段(O格式)
	 */
	public static ArrayList<String> getFieldsDelete(String tablename, Database db, int dbType) {
		
		// Same flow as getFieldsInsert, but the second list holds old-row references for delete
		// triggers.
		String all = "SELECT *" + Const.CR +
		"FROM " + tablename + Const.CR;

		ArrayList<String> list = new ArrayList<String>();
		String orfields = "";
		String oldfields = "";
		RowMetaInterface fields = null;

		try {
			db.connect();
		} catch (KettleDatabaseException e1) {
			e1.printStackTrace();
		}
		try {
			fields = db.getQueryFields(all, false);
		} catch (KettleDatabaseException e) {
			e.printStackTrace();
		}
		// If the column query failed, both returned strings are empty but the list still has two
		// entries.
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				ValueMetaInterface field = fields.getValueMeta(i);
				if (i != 0) 
				{
					orfields += ",";
					oldfields += ",";
				}
				orfields+=db.getDatabaseMeta().quoteField(field.getName());
				switch(dbType)
				{
				case TYPE_DATABASE_KINGBASE:
					oldfields+="OLD."+db.getDatabaseMeta().quoteField(field.getName());
					break;
				case TYPE_DATABASE_DB2:
					oldfields+=Old+"."+db.getDatabaseMeta().quoteField(field.getName());
					break;
				default:
					oldfields+="OLD."+db.getDatabaseMeta().quoteField(field.getName());
				}
			}
		}
		// Quote stripping keeps index 0 as plain names and index 1 as OLD.-qualified (or O. for
		// DB2) names, in the same order.
		list.add(orfields.replace("\"", ""));
		list.add(oldfields.replace("\"", ""));
		db.disconnect();
		return list;
	}

	
	/**
	 * 获取表字段
	 * @param tablename
	 *   -- 表名称
	 * @param db
	 *   -- Database
	 * @param dbType
	 * 	 -- 数据库类型
	 * @return
	 *  表字段集合（[0]） 表字段     ，（[1]） 数据库字段(O格式)  ，（[2]） 数据库字段(N格式)
	 */
	
	public static ArrayList<String> getFieldsUpdate(String tablename, Database db, int dbType) {
		// Builds all three lists in one pass so plain, old-row and new-row columns share the same
		// order for update triggers.
		String all = "SELECT *" + Const.CR +
		"FROM " + tablename + Const.CR;

		ArrayList<String> list = new ArrayList<String>();
		String orfields = "";
		String oldfields = "";
		String newfields = "";
		RowMetaInterface fields = null;

		try {
			db.connect();
		} catch (KettleDatabaseException e1) {
			e1.printStackTrace();
		}
		try {
			fields = db.getQueryFields(all, false);
		} catch (KettleDatabaseException e) {
			e.printStackTrace();
		}
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				ValueMetaInterface field = fields.getValueMeta(i);
				if (i != 0) 
				{
					orfields += ",";
					oldfields += ",";
					newfields += ",";
				}
				orfields+=db.getDatabaseMeta().quoteField(field.getName());
				// Every branch appends to both oldfields and newfields, so the three strings keep
				// equal column counts.
				switch(dbType)
				{
				case TYPE_DATABASE_KINGBASE:
					oldfields+="OLD."+db.getDatabaseMeta().quoteField(field.getName());
					newfields+="NEW."+db.getDatabaseMeta().quoteField(field.getName());
					break;
				case TYPE_DATABASE_DB2:
					oldfields+=Old+"."+db.getDatabaseMeta().quoteField(field.getName());
					newfields+=New+"."+db.getDatabaseMeta().quoteField(field.getName());
					break;
				default:
					oldfields+="OLD."+db.getDatabaseMeta().quoteField(field.getName());
					newfields+="NEW."+db.getDatabaseMeta().quoteField(field.getName());
				}
			}
		}
		// Returns three entries: plain names at index 0, old-row names at 1 and new-row names at
		// 2.
		list.add(orfields.replace("\"", ""));
		list.add(oldfields.replace("\"", ""));
		list.add(newfields.replace("\"", ""));
		db.disconnect();
		return list;
	}
	
	/**
	 * Returns the configured session parameters for DB2 or KingbaseES and null for any other
	 * database type; an empty or missing setting falls back to a fixed default for each type.
	 */
	public static String getSessionVariable(Database db)
	{
		String session=null;
		//DB2
		if (db.getDatabaseMeta().getDatabaseInterface()instanceof DB2DatabaseMeta) {
			DB2DatabaseMeta db2Meta = (DB2DatabaseMeta)db.getDatabaseMeta().getDatabaseInterface();
	    	session=db2Meta.getSessionParameters();
	    	if(session==null||session.length()<=0)
	    	{
	    		// An unset DB2 parameter falls back to this literal.
	    		session="KINGBASEDI";
	    	}
		}
		//KingBase
		if (db.getDatabaseMeta().getDatabaseInterface()instanceof KingbaseESDatabaseMeta) {
			KingbaseESDatabaseMeta kingbaseMeta = (KingbaseESDatabaseMeta)db.getDatabaseMeta().getDatabaseInterface();
	    	session=kingbaseMeta.getSessionParameters();
	    	if(session==null||session.length()<=0)
	    	{
	    		// An unset KingbaseES parameter falls back to the string "false".
	    		session="false";
	    	}
		}
		return session;
	}
}
