/*
 * Builds the same change-capture DDL as the DB2 generator for KingbaseES: a "_REP" copy of a table
 * with identity, operation, timestamp and exec columns, plus row triggers for insert, update and
 * delete. Every method first strips double quotes from the table name. The triggers use CREATE OR
 * REPLACE and record a row only when the session setting FIRETRIGGER.VALUE reads true. The
 * Database is created lazily on the first call and shared by all four methods.
 */
package com.mirozo.ketl.plugins.oraclecdcoutput.triggertable;

import java.util.ArrayList;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;

public class KingbaseESTriggerTable implements TriggerTableInterface {
	/**
	 * Built from the first call's DatabaseMeta. Later conn arguments do not replace it.
	 */
	private Database db;

	@Override
	public String createReptable(DatabaseMeta conn, String tableName) {
		if (db == null) {
			db = new Database(conn);
		}
		String sql = "";
		// Without this, a quoted name such as "ORDERS" would produce "ORDERS"_REP. After
		// stripping, the result is ORDERS_REP, and the quoted replace on the next line finds
		// nothing.
		tableName = tableName.replace("\"", "");
		try {
			db.connect();
			sql = TriggerTableUtil.getNativeCreateTableStatement(db, tableName);
			sql = sql.replace("CREATE TABLE \"" + tableName + "\"",
					"CREATE TABLE " + tableName);
			sql = sql.replace("CREATE TABLE " + tableName,
					"CREATE TABLE " + tableName + "_REP");
			sql = sql.replace("UNKNOWN", "");
			// Same rewrite as for DB2, but the identity is declared as IDENTITY(1,1). The rewrite
			// applies only if the text ends in ")", Const.CR and ";".
			sql = sql.replace(")" + Const.CR + ";", ", ID$ BIGINT IDENTITY(1,1)"
					+ Const.CR + ", OPERATION$ CHAR(2)" + Const.CR
					+ ", TIMESTAMP$ TIMESTAMP" + Const.CR + ", EXEC$ INT" + Const.CR + ")" + Const.CR + "#");
			sql = sql.replace("-1)", "0)");
		} catch (KettleDatabaseException e) {
			// The error is printed and an empty or partly rewritten string is returned.
			e.printStackTrace();
		} finally {
			db.disconnect();
		}
		return sql;
	}

	@Override
	public String createInsertTrigger(DatabaseMeta conn, String tableName) {
		if (db == null) {
			db = new Database(conn);
		}
		tableName = tableName.replace("\"", "");
		// Index 0 of the list is the column list and index 1 the value list.
		ArrayList<String> list = TriggerTableUtil.getFieldsInsert(tableName, db,
				TriggerTableUtil.TYPE_DATABASE_KINGBASE);
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE OR REPLACE TRIGGER ");
		sql.append(TriggerTableUtil.getTriggerName(tableName, TriggerTableUtil.TYPE_INSERT));
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("AFTER INSERT ON ");
		sql.append(tableName);
		sql.append(" FOR EACH ROW AS ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("DECLARE \"FIRETRIGGER\" BOOLEAN; ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("BEGIN ");
		sql.append(TriggerTableUtil.getTabSize(1));
		// Reads the session setting into the declared boolean. Rows are copied only when it is
		// TRUE, so a session that sets it to false makes changes that are not captured.
		sql.append("SELECT CURRENT_SETTING('FIRETRIGGER.VALUE') INTO \"FIRETRIGGER\"; ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("IF( \"FIRETRIGGER\" = TRUE ) THEN ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("INSERT INTO ").append(tableName).append("_REP( ");
		sql.append(list.get(0)).append(
				",OPERATION$,TIMESTAMP$,EXEC$ )");
		sql.append(TriggerTableUtil.getTabSize(2));
		sql.append("VALUES( ").append(list.get(1))
				.append(",'I ',CURRENT_TIMESTAMP,0 );");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("END IF;");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("END;");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("#");
		sql.append(TriggerTableUtil.getTabSize(0));
		return sql.toString();
	}

	/**
	 * Identical gate to the insert trigger. It draws on getFieldsUpdate and inserts its index 2
	 * value list with code 'UN'.
	 */
	@Override
	public String createUpdateTrigger(DatabaseMeta conn, String tableName) {
		if (db == null) {
			db = new Database(conn);
		}
		tableName = tableName.replace("\"", "");
		ArrayList<String> list = TriggerTableUtil.getFieldsUpdate(tableName, db,
				TriggerTableUtil.TYPE_DATABASE_KINGBASE);
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE OR REPLACE TRIGGER ");
		sql.append(TriggerTableUtil.getTriggerName(tableName, TriggerTableUtil.TYPE_UPDATE));
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("AFTER UPDATE ON ");
		sql.append(tableName);
		sql.append(" FOR EACH ROW AS ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("DECLARE \"FIRETRIGGER\" BOOLEAN; ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("BEGIN ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("SELECT CURRENT_SETTING('FIRETRIGGER.VALUE') INTO \"FIRETRIGGER\"; ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("IF( \"FIRETRIGGER\" = TRUE ) THEN ");
		sql.append(TriggerTableUtil.getTabSize(2));
		sql.append("INSERT INTO ").append(tableName).append("_REP( ");
		sql.append(list.get(0)).append(
				",OPERATION$,TIMESTAMP$,EXEC$ )");
		sql.append(TriggerTableUtil.getTabSize(2));
		sql.append("VALUES( ").append(list.get(2))
				.append(",'UN',CURRENT_TIMESTAMP,0 );");
		sql.append(TriggerTableUtil.getTabSize(1));	
		sql.append("END IF;");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("END;");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("#");
		sql.append(TriggerTableUtil.getTabSize(0));
		return sql.toString();
	}

	/**
	 * Uses the index 1 value list from getFieldsDelete and records code 'D '.
	 */
	@Override
	public String createDeleteTrigger(DatabaseMeta conn, String tableName) {
		if (db == null) {
			db = new Database(conn);
		}
		tableName = tableName.replace("\"", "");
		ArrayList<String> list = TriggerTableUtil.getFieldsDelete(tableName, db,
				TriggerTableUtil.TYPE_DATABASE_KINGBASE);
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE OR REPLACE TRIGGER ");
		sql.append(TriggerTableUtil.getTriggerName(tableName, TriggerTableUtil.TYPE_DELETE));
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("AFTER DELETE ON ");
		sql.append(tableName);
		sql.append(" FOR EACH ROW AS ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("DECLARE \"FIRETRIGGER\" BOOLEAN; ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("BEGIN ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("SELECT CURRENT_SETTING('FIRETRIGGER.VALUE') INTO \"FIRETRIGGER\"; ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("IF( \"FIRETRIGGER\" = TRUE ) THEN ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("INSERT INTO ").append(tableName).append("_REP( ");
		sql.append(list.get(0)).append(
				",OPERATION$,TIMESTAMP$,EXEC$ )");
		sql.append(TriggerTableUtil.getTabSize(2));
		sql.append("VALUES( ").append(list.get(1))
				.append(",'D ',CURRENT_TIMESTAMP,0 );");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("END IF;");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("END;");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("#");
		sql.append(TriggerTableUtil.getTabSize(0));
		return sql.toString();
	}

}
