/*
 * Builds DB2 DDL text for change capture on one table: a copy named with a "_REP" suffix and four
 * extra columns, plus AFTER INSERT, UPDATE and DELETE row triggers that append each changed row to
 * that copy. createReptable connects, fetches the table's native CREATE TABLE text through
 * TriggerTableUtil, rewrites it by string replacement and disconnects. The trigger methods
 * assemble their statements in a StringBuffer from column and value lists that TriggerTableUtil
 * builds. All four methods share one lazily created Database. Every statement ends with a "#" line
 * instead of ";", which keeps it apart from the semicolons inside trigger bodies.
 */
package com.mirozo.ketl.plugins.oraclecdcoutput.triggertable;

import java.util.ArrayList;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;

public class DB2TriggerTable implements TriggerTableInterface {
	/**
	 * Created from the DatabaseMeta of the first call and then reused, so any conn passed to a
	 * later call is ignored.
	 */
	private Database db;
	/**
	 * Correlation names used in the REFERENCING clauses of the triggers.
	 */
	private String Old = "O";
	private String New = "N";

	@Override
	public String createReptable(DatabaseMeta conn, String tableName) {
		if (db == null) {
			db = new Database(conn);
		}
		String sql = "";
		try {
			db.connect();
			sql = TriggerTableUtil.getNativeCreateTableStatement(db, tableName);
			// Drops the quotes around the name so that the next replace matches, e.g. CREATE TABLE
			// "ORDERS" becomes CREATE TABLE ORDERS and then CREATE TABLE ORDERS_REP.
			sql = sql.replace("CREATE TABLE \"" + tableName + "\"",
					"CREATE TABLE " + tableName);
			sql = sql.replace("CREATE TABLE " + tableName,
					"CREATE TABLE " + tableName + "_REP");
			// Removes every literal UNKNOWN token from the generated text.
			sql = sql.replace("UNKNOWN", "");
			// Only matches when the closing parenthesis is followed by Const.CR and ";". On a
			// match it inserts ID$, OPERATION$, TIMESTAMP$ and EXEC$ before the parenthesis and
			// swaps ";" for "#". With no match, the text keeps neither the extra columns nor a
			// "#".
			sql = sql.replace(")" + Const.CR + ";", ", ID$ BIGINT GENERATED ALWAYS AS IDENTITY (START WITH 1 INCREMENT BY 1)"
					+ Const.CR + ", OPERATION$ CHAR(2)" + Const.CR
					+ ", TIMESTAMP$ TIMESTAMP" + Const.CR + ", EXEC$ INT" + Const.CR + ")" + Const.CR + "#");
			// Rewrites every "-1)" in the text, e.g. "(10,-1)" becomes "(10,0)".
			sql = sql.replace("-1)", "0)");
		} catch (KettleDatabaseException e) {
			// On failure the error is only printed. The method returns "" when the native
			// statement was never fetched, so callers must handle an empty result.
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so the connection is never left open by this method.
			db.disconnect();
		}
		return sql;
	}

	/**
	 * Does not connect itself, and passes the shared db to TriggerTableUtil for column lookup. The
	 * trigger copies the new row into the _REP table only when the session's CURRENT CLIENT_USERID
	 * differs from getSessionVariable(db). Changes made by a session tagged with that user id are
	 * therefore not recorded.
	 */
	@Override
	public String createInsertTrigger(DatabaseMeta conn,
		String tableName) {
		if (db == null) {
			db = new Database(conn);
		}
		// Index 0 holds the column list. Index 1 holds the value list for insert and delete, and
		// index 2 the value list for update.
		ArrayList<String> list = TriggerTableUtil.getFieldsInsert(tableName, db, TriggerTableUtil.TYPE_DATABASE_DB2);
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TRIGGER ");
		sql.append(TriggerTableUtil.getTriggerName(tableName, TriggerTableUtil.TYPE_INSERT));
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("AFTER INSERT ON ");
		sql.append(tableName);
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append(" REFERENCING NEW AS ").append(New);
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("FOR EACH ROW MODE DB2SQL ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("BEGIN ATOMIC");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("DECLARE SIGN VARCHAR(20); ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("SET SIGN  = (SELECT CURRENT CLIENT_USERID FROM SYSIBM.SYSDUMMY1);");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("IF (SIGN <> '").append(
				TriggerTableUtil.getSessionVariable(db)).append("') THEN ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("INSERT INTO ").append(tableName).append("_REP( ");
		sql.append(list.get(0)).append(",OPERATION$,TIMESTAMP$,EXEC$ )");
		sql.append(TriggerTableUtil.getTabSize(2));
		// 'I ' is padded to two characters to fill OPERATION$ CHAR(2). EXEC$ starts at 0 for every
		// captured row.
		sql.append("VALUES( ").append(list.get(1))
				.append(",'I ',CURRENT_TIMESTAMP,0 );");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("END IF; ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("END");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("#");
		sql.append(TriggerTableUtil.getTabSize(0));
		return sql.toString();
	}

	/**
	 * Same structure as the insert trigger, but REFERENCING names both row images and the values
	 * come from getFieldsUpdate.
	 */
	@Override
	public String createUpdateTrigger(DatabaseMeta conn,
		String tableName) {
		if (db == null) {
			db = new Database(conn);
		}
		ArrayList<String> list = TriggerTableUtil.getFieldsUpdate(tableName, db, TriggerTableUtil.TYPE_DATABASE_DB2);
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TRIGGER ");
		sql.append(TriggerTableUtil.getTriggerName(tableName, TriggerTableUtil.TYPE_UPDATE));
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("AFTER UPDATE ON ");
		sql.append(tableName);
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append(" REFERENCING NEW AS ").append(New).append(" OLD AS ")
				.append(Old);
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("FOR EACH ROW MODE DB2SQL ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("BEGIN ATOMIC");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("DECLARE SIGN VARCHAR(20); ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("SET SIGN  = (SELECT CURRENT CLIENT_USERID FROM SYSIBM.SYSDUMMY1);");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("IF (SIGN <> '").append(
				TriggerTableUtil.getSessionVariable(db)).append("') THEN ");
		sql.append(TriggerTableUtil.getTabSize(2));
		sql.append("INSERT INTO ").append(tableName).append("_REP( ");
		sql.append(list.get(0)).append(",OPERATION$,TIMESTAMP$,EXEC$ )");
		sql.append(TriggerTableUtil.getTabSize(2));
		// Uses index 2, the update value list, and marks the row 'UN'.
		sql.append("VALUES( ").append(list.get(2))
				.append(",'UN',CURRENT_TIMESTAMP,0 );");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("END IF; ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("END");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("#");
		sql.append(TriggerTableUtil.getTabSize(0));
		return sql.toString();
	}

	/**
	 * Only the OLD row exists on delete, so only that correlation name is declared.
	 */
	@Override
	public String createDeleteTrigger(DatabaseMeta conn,
		String tableName) {
		if (db == null) {
			db = new Database(conn);
		}
		ArrayList<String> list = TriggerTableUtil.getFieldsDelete(tableName, db, TriggerTableUtil.TYPE_DATABASE_DB2);
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TRIGGER ");
		sql.append(TriggerTableUtil.getTriggerName(tableName, TriggerTableUtil.TYPE_DELETE));
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("AFTER DELETE ON ");
		sql.append(tableName);
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append(" REFERENCING OLD AS ").append(Old);
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("FOR EACH ROW MODE DB2SQL ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("BEGIN ATOMIC");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("DECLARE SIGN VARCHAR(20); ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("SET SIGN  = (SELECT CURRENT CLIENT_USERID FROM SYSIBM.SYSDUMMY1);");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("IF (SIGN <> '").append(
				TriggerTableUtil.getSessionVariable(db)).append("') THEN ");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("INSERT INTO ").append(tableName).append("_REP( ");
		sql.append(list.get(0)).append(",OPERATION$,TIMESTAMP$,EXEC$ )");
		sql.append(TriggerTableUtil.getTabSize(2));
		sql.append("VALUES( ").append(list.get(1))
				.append(",'D ',CURRENT_TIMESTAMP,0 );");
		sql.append(TriggerTableUtil.getTabSize(1));
		sql.append("END IF; ");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("END");
		sql.append(TriggerTableUtil.getTabSize(0));
		sql.append("#");
		sql.append(TriggerTableUtil.getTabSize(0));
		return sql.toString();
	}

}
