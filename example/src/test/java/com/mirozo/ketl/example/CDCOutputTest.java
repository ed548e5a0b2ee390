/*
 * Runs the CDC output step end to end against a local PostgreSQL database. Helpers build
 * connection and step XML, recreate tables over JDBC and read them back as compact text; each step
 * test loads a one-step transformation with CSV rows through Steps, then checks the table, the
 * counters and the error rows. Other tests exercise the meta alone: XML, repository and clone
 * round trips, setDefault, check() remarks, the suggested SQL and the trigger SQL for each
 * database type. Tests that share a table name such as customer recreate it first, so they do not
 * depend on run order.
 */
package com.mirozo.ketl.example;

import static com.mirozo.ketl.example.Steps.CDC;
import static com.mirozo.ketl.example.Steps.connection;
import static com.mirozo.ketl.example.Steps.load;
import static com.mirozo.ketl.example.Steps.run;
import static com.mirozo.ketl.example.Steps.tags;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.pentaho.di.compatibility.Row;
import org.pentaho.di.compatibility.Value;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.SQLStatement;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.repository.LongObjectId;
import org.pentaho.di.repository.MemoryRepository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepMeta;

import com.mirozo.ketl.plugins.oraclecdcoutput.OracleCDCOutputMeta;

/** The CDC output step, its settings, check and SQL, against PostgreSQL. */
public class CDCOutputTest {
	static final String PG = connection("pg", "POSTGRESQL", "");
	/**
	 * Every CSV row starts with the operation code, followed by the key and the two data fields.
	 */
	static final String HEADER = "OPERATION$:String,id:Integer,name:String,city:String\n";

	/**
	 * Runs the statements in order on one connection. For the last statement that returns rows,
	 * columns are joined with spaces and each row ends with ";", as in "1 Ann Paris;3 Cyd Lima;".
	 * Returns null when no statement returned rows.
	 */
	static String sql(String... statements) throws Exception {
		String last = null;
		try (Connection c = DriverManager.getConnection(Steps.PG, "postgres", "postgres");
				Statement s = c.createStatement()) {
			for (String statement : statements)
				if (s.execute(statement)) {
					StringBuilder rows = new StringBuilder();
					ResultSet rs = s.getResultSet();
					while (rs.next())
						for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
							rows.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? " " : ";");
					last = rows.toString();
				}
		}
		return last;
	}

	static void table(String name) throws Exception {
		// Each call starts from the same two rows, 1 Ann Oslo and 2 Bob Rome; the sales schema
		// lets the tests use a schema-qualified table name.
		sql("CREATE SCHEMA IF NOT EXISTS sales", "DROP TABLE IF EXISTS " + name,
				"CREATE TABLE " + name + " (id INTEGER PRIMARY KEY, name VARCHAR(40), city VARCHAR(40))",
				"INSERT INTO " + name + " VALUES (1, 'Ann', 'Oslo'), (2, 'Bob', 'Rome')");
	}

	/** Key id; fields id (not updated), name and city (updated). */
	static String settings(String connection, String table, int commit, boolean session) {
		StringBuilder s = new StringBuilder(tags("connection", connection, "commit", "" + commit));
		s.append("<lookup>").append(tags("table", table, "isSession", session ? "Y" : "N"));
		s.append("<key>").append(tags("field", "id", "condition", "=", "name", "id")).append("</key>");
		String[] fields = { "id", "name", "city" };
		// The nth fieldNr, field and update entries describe the same output field, so the three
		// loops must keep the same order.
		for (int i = 0; i < 3; i++)
			s.append("<output_fieldNrs>").append(tags("fieldNr", "" + i)).append("</output_fieldNrs>");
		for (String f : fields)
			s.append("<outputFields>").append(tags("field", f)).append("</outputFields>");
		for (String u : new String[] { "N", "Y", "Y" })
			s.append("<outputUpdate>").append(tags("update", u)).append("</outputUpdate>");
		return s.append("</lookup>").toString();
	}

	static String errorHandling() {
		// Turns on error handling for the step called step, which is the name the loaded step
		// carries in these tests.
		return "<step_error_handling><error>" + tags("source_step", "step", "is_enabled", "Y") + "</error></step_error_handling>";
	}

	static Trans apply(String table, int commit, String rows, boolean errorHandling) throws Exception {
		// The error-handling block goes into the transformation-level XML next to the connection.
		String connections = PG + (errorHandling ? errorHandling() : "");
		return run(load(CDC, connections, settings("pg", table, commit, false), HEADER + rows));
	}

	@Test
	public void changeRowsInsertUpdateAndDeleteBySchemaAndPlainTable() throws Exception {
		for (String table : new String[] { "sales.customer", "customer" }) {
			table(table);
			Trans trans = apply(table, 2, "I ,3,Cid,Lima\nUN,1,Ann,Paris\nUO,3,Cyd,Lima\nUU,2,Bob,Nice\nD ,2,,\n", false);
			assertEquals(0, trans.getErrors());
			// Every input row is passed on, not only the rows that were written.
			assertEquals(5, trans.getOutputRows().size());
			BaseStep step = (BaseStep) trans.getStep();
			assertEquals(1, step.linesOutput);
			assertEquals(4, step.linesUpdated);
			assertEquals("1 Ann Paris;3 Cyd Lima;", sql("SELECT * FROM " + table + " ORDER BY id"));
		}
	}

	@Test
	public void nullOperationEndsTheStepWithAnErrorAndUnknownOperationFailsIt() throws Exception {
		table("customer");
		// The second row's empty operation cell becomes null. The step stops with one error after
		// the first row, so row 7 is never written and only one row is passed on; row 5 stays in
		// the table.
		Trans ended = apply("customer", 0, "I ,5,Eve,Bern\n,6,Fay,Rome\nI ,7,Gus,Riga\n", false);
		assertEquals(1, ended.getErrors());
		assertEquals(1, ended.getOutputRows().size());
		// An unknown operation code also fails, and row 8 is not written.
		Trans failed = apply("customer", 0, "XX,8,Hal,Oslo\n", false);
		assertEquals(1, failed.getErrors());
		assertEquals("1;2;5;", sql("SELECT id FROM customer ORDER BY id"));
	}

	@Test
	public void updateAndDeleteBindTheKeyStreamFieldsOfEachCondition() throws Exception {
		table("customer");
		// id BETWEEN lo AND hi binds two stream fields, while city IS NOT NULL binds none.
		String keys = "<key>" + tags("field", "id", "condition", "BETWEEN", "name", "lo", "name2", "hi") + "</key><key>"
				+ tags("field", "city", "condition", "IS NOT NULL") + "</key>";
		String settings = settings("pg", "customer", 0, false)
				.replace("<key>" + tags("field", "id", "condition", "=", "name", "id") + "</key>", keys);
		Trans trans = run(load(CDC, PG, settings, "OPERATION$:String,lo:Integer,hi:Integer,id:Integer,name:String,city:String\n"
				+ "UN,1,1,1,Amy,Oslo\nD ,2,2,,,\n"));
		assertEquals(0, trans.getErrors());
		assertEquals("1 Amy Oslo;", sql("SELECT * FROM customer ORDER BY id"));
	}

	@Test
	public void refusedRowGoesToErrorRowsOrRollsBackAndFails() throws Exception {
		table("customer");
		// With error handling on, the duplicate id 1 breaks the primary key: the row goes to the
		// error rows with code CDCOP0001 and its own fields, and id 4 is still written.
		Trans handled = apply("customer", 10, "I ,1,Dup,Oslo\nI ,4,Dee,Kyiv\n", true);
		assertEquals(0, handled.getErrors());
		assertEquals(1, handled.getErrorRows().size());
		RowMetaAndData error = handled.getErrorRows().get(0);
		assertEquals("CDCOP0001", error.getString("errorCodes", null));
		assertEquals("Dup", error.getString("name", null));
		assertEquals("1;2;4;", sql("SELECT id FROM customer ORDER BY id"));

		// Without error handling, a commit size of 10 leaves id 7 uncommitted when the duplicate
		// fails, and it is rolled back, so the table is as before.
		Trans failed = apply("customer", 10, "I ,7,Gus,Riga\nI ,1,Dup,Oslo\n", false);
		assertEquals(1, failed.getErrors());
		assertEquals("1;2;4;", sql("SELECT id FROM customer ORDER BY id"));
	}

	@Test
	public void sessionFlagIsSetForKingbaseConnections() throws Exception {
		table("customer");
		sql("CREATE OR REPLACE FUNCTION note_flag() RETURNS trigger AS $$ BEGIN "
				+ "NEW.city := current_setting('firetrigger.value', true); RETURN NEW; END $$ LANGUAGE plpgsql",
				"CREATE TRIGGER customer_flag BEFORE INSERT ON customer FOR EACH ROW EXECUTE FUNCTION note_flag()");
		// Uses the KingbaseES type on the PostgreSQL URL, with the session value 'off' given as a
		// connection tag.
		String kingbase = connection("kb", "KINGBASEES", tags("url", Steps.PG, "session_parameters", "'off'"));
		Trans trans = run(load(CDC, kingbase, settings("kb", "customer", 0, true), HEADER + "I ,9,Ivy,Lima\n"));
		assertEquals(0, trans.getErrors());
		// The city is off rather than Lima, so the step set firetrigger.value in the session
		// before inserting.
		assertEquals("off;", sql("SELECT city FROM customer WHERE id = 9"));
	}

	static OracleCDCOutputMeta meta(TransMeta transMeta) {
		return (OracleCDCOutputMeta) transMeta.getStep().getStepMetaInterface();
	}

	@Test
	public void settingsSurviveXmlRepositoryAndClone() throws Exception {
		String keys = "<key>" + tags("field", "d", "condition", "BETWEEN", "name", "d1", "name2", "d2") + "</key>";
		// A DB2 connection comes first, so the step must find pg by name and not by position; the
		// extra key uses BETWEEN with two stream fields.
		TransMeta transMeta = load(CDC, connection("other", "DB2", "") + PG,
				settings("pg", "sales.customer", 25, true).replace("</lookup>", keys + "</lookup>"), null);
		OracleCDCOutputMeta m = meta(transMeta);
		assertEquals("pg", m.getDatabase().getName());
		assertEquals("25", m.getCommitSize());
		assertTrue(m.getSession());
		// Index 1 is the added BETWEEN key, whose second stream field is d2.
		assertEquals("d2", m.getKeyStream2()[1]);
		String xml = m.getXML();

		OracleCDCOutputMeta fromXml = new OracleCDCOutputMeta();
		fromXml.loadXML(MQSettingsTest.node(xml), transMeta.getDatabases(), new HashMap<>());
		assertEquals(xml, fromXml.getXML());

		MemoryRepository rep = new MemoryRepository();
		// Saved under transformation id 1 and step id 2; reading back by step id 2 must give the
		// same XML and the same connection.
		m.saveRep(rep, new LongObjectId(1), new LongObjectId(2));
		OracleCDCOutputMeta fromRep = new OracleCDCOutputMeta();
		fromRep.readRep(rep, new LongObjectId(2), transMeta.getDatabases(), new HashMap<>());
		assertEquals(xml, fromRep.getXML());
		assertEquals(m.getDatabase(), fromRep.getDatabase());

		assertEquals(xml, ((OracleCDCOutputMeta) m.clone()).getXML());

		// setDefault clears the connection, the commit size, the session flag and the keys.
		m.setDefault();
		assertNull(m.getDatabase());
		assertEquals("0", m.getCommitSize());
		assertEquals(false, m.getSession());
		assertEquals(0, m.getKeys().length);
	}

	static List<CheckResultInterface> check(OracleCDCOutputMeta m, String[] input) {
		List<CheckResultInterface> remarks = new ArrayList<CheckResultInterface>();
		// Called without a transformation or previous fields; only the input step names vary
		// between calls.
		m.check(remarks, null, new StepMeta("step", m), null, input, new String[0], null);
		return remarks;
	}

	@Test
	public void checkReportsTableKeysAndInput() throws Exception {
		table("customer");
		OracleCDCOutputMeta m = meta(load(CDC, PG, settings("pg", "customer", 0, false), null));
		List<CheckResultInterface> ok = check(m, new String[] { "input" });
		// There are four OK remarks when the table exists, the key is one of its columns and the
		// step has input.
		assertEquals(4, ok.size());
		for (CheckResultInterface r : ok)
			assertEquals(r.toString(), CheckResult.TYPE_RESULT_OK, r.getType());

		m.setKeys(new String[] { "nokey" });
		List<CheckResultInterface> bad = check(m, new String[0]);
		// Remark 2 names the missing key column, and remark 3 reports the missing input.
		assertEquals(CheckResult.TYPE_RESULT_ERROR, bad.get(2).getType());
		assertTrue(bad.get(2).getText().contains("nokey"));
		assertEquals(CheckResult.TYPE_RESULT_ERROR, bad.get(3).getType());

		m.setTableName("no_such_table");
		List<CheckResultInterface> failed = check(m, new String[0]);
		// When the table cannot be read, check() stops after two remarks, the second of them an
		// error.
		assertEquals(2, failed.size());
		assertEquals(CheckResult.TYPE_RESULT_ERROR, failed.get(1).getType());
		assertTrue(failed.get(1).getText(), failed.get(1).getText().startsWith("An error occurred: "));
	}

	static Row fields() {
		Row prev = new Row();
		prev.addValue(new Value("id", Value.VALUE_TYPE_INTEGER));
		return prev;
	}

	@Test
	public void sqlStatementsOfferTheLookupIndexOrTheReasonNone() throws Exception {
		sql("DROP TABLE IF EXISTS plain", "CREATE TABLE plain (id INTEGER, name VARCHAR(10))");
		OracleCDCOutputMeta m = meta(load(CDC, PG, settings("pg", "plain", 0, false), null));
		StepMeta stepMeta = new StepMeta("step", m);
		// With no index on the key column, the step proposes a lookup index named after the table.
		SQLStatement index = m.getSQLStatements(null, stepMeta, fields());
		assertNull(index.getError());
		assertTrue(index.getSQL(), index.getSQL().startsWith("CREATE INDEX idx_plain_lookup ON plain(id)"));
		Row more = fields();
		more.addValue(new Value("note", Value.VALUE_TYPE_STRING));
		String alter = m.getSQLStatements(null, stepMeta, more).getSQL();
		// An incoming field that the table lacks comes first, as an ALTER TABLE adding a
		// VARCHAR(255) column.
		assertTrue(alter, alter.startsWith("ALTER TABLE plain ADD note VARCHAR(255);"));
		sql(index.getSQL());
		// Once the index exists and the fields match, no SQL is needed and getSQL() is null.
		assertNull(m.getSQLStatements(null, stepMeta, fields()).getSQL());

		// Each later assertion leaves the earlier problems in place, so the messages show the
		// order of precedence: a missing connection over an empty table, over missing keys, over
		// no incoming fields.
		assertEquals("The step does not receive any fields.", m.getSQLStatements(null, stepMeta, new Row()).getError());
		m.setKeys(new String[0]);
		assertEquals("Key fields are required.", m.getSQLStatements(null, stepMeta, fields()).getError());
		m.setTableName("");
		assertEquals("No table is defined on this connection.", m.getSQLStatements(null, stepMeta, fields()).getError());
		m.setDatabase(null);
		assertEquals("No connection is defined.", m.getSQLStatements(null, stepMeta, fields()).getError());
	}

	@Test
	public void triggerSqlForDb2AndKingbaseAndUnsupportedOthers() throws Exception {
		sql("DROP TABLE IF EXISTS trig_src",
				"CREATE TABLE trig_src (id INTEGER, name VARCHAR(20), amount NUMERIC(10,2), qty NUMERIC(10,0))");
		// Both the DB2 and KingbaseES connections point at PostgreSQL, so the column types of
		// trig_src can be read; the pg connection itself is not supported for triggers.
		TransMeta transMeta = load(CDC, connection("db2", "DB2", tags("url", Steps.PG))
				+ connection("kb", "KINGBASEES", tags("url", Steps.PG)) + PG, settings("pg", "trig_src", 0, false), null);
		OracleCDCOutputMeta m = meta(transMeta);
		DatabaseMeta db2 = transMeta.getDatabases().get(0);
		DatabaseMeta kb = transMeta.getDatabases().get(1);

		// The same connection is passed twice.
		String db2Sql = m.getTriggerSql(db2, "trig_src", db2);
		assertTrue(db2Sql, db2Sql.contains("CREATE TABLE trig_src_REP"));
		// NUMERIC(10,2) keeps its scale, while NUMERIC(10,0) comes out as numeric(10).
		assertTrue(db2Sql, db2Sql.contains("amount  numeric(10,2)"));
		assertTrue(db2Sql, db2Sql.contains("qty  numeric(10)"));
		assertTrue(db2Sql, db2Sql.contains("ID$ BIGINT GENERATED ALWAYS AS IDENTITY"));
		assertTrue(db2Sql, db2Sql.contains("OPERATION$ CHAR(2)"));
		assertTrue(db2Sql, db2Sql.contains("EXEC$ INT"));
		for (String trigger : new String[] { "trig_src_TI", "trig_src_TD", "trig_src_TU" })
			assertTrue(db2Sql, db2Sql.contains("CREATE TRIGGER " + trigger));
		// The DB2 triggers compare SIGN against 'KINGBASEDI' before logging.
		assertTrue(db2Sql, db2Sql.contains("IF (SIGN <> 'KINGBASEDI')"));
		assertTrue(db2Sql, db2Sql.contains("INSERT INTO trig_src_REP( id,name,amount,qty,OPERATION$,TIMESTAMP$,EXEC$ )"));
		// Inserts log the new values as 'I ' and deletes log the old values as 'D ', each with
		// EXEC$ set to 0.
		assertTrue(db2Sql, db2Sql.contains("VALUES( N.id,N.name,N.amount,N.qty,'I ',CURRENT_TIMESTAMP,0 );"));
		assertTrue(db2Sql, db2Sql.contains("VALUES( O.id,O.name,O.amount,O.qty,'D ',CURRENT_TIMESTAMP,0 );"));

		String kbSql = m.getTriggerSql(kb, "trig_src", kb);
		// KingbaseES uses IDENTITY(1,1), CREATE OR REPLACE and NEW, and logs updates as 'UN'.
		assertTrue(kbSql, kbSql.contains("ID$ BIGINT IDENTITY(1,1)"));
		assertTrue(kbSql, kbSql.contains("CREATE OR REPLACE TRIGGER trig_src_TU"));
		assertTrue(kbSql, kbSql.contains("VALUES( NEW.id,NEW.name,NEW.amount,NEW.qty,'UN',CURRENT_TIMESTAMP,0 );"));

		assertEquals("Trigger SQL is only built for DB2 and KingbaseES connections.",
				m.getTriggerSql(m.getDatabase(), "trig_src", m.getDatabase()));
	}
}
