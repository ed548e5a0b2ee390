/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;

/**
 * One JDBC connection of a DatabaseMeta, with prepared insert and update statements. With a commit
 * size above 0 the connection does not auto-commit and every commit size written rows are
 * committed; each row then runs under a savepoint, so a refused row leaves the rows before it.
 */
public class Database {
	private final DatabaseMeta databaseMeta;
	private Connection connection;
	private PreparedStatement prepStatementInsert;
	private PreparedStatement prepStatementUpdate;
	private int commitsize;
	private long written;

	public Database(DatabaseMeta databaseMeta) {
		this.databaseMeta = databaseMeta;
	}

	public DatabaseMeta getDatabaseMeta() {
		return databaseMeta;
	}

	public Connection getConnection() {
		return connection;
	}

	/** Opens the connection; an open one is kept. */
	public void connect() throws KettleDatabaseException {
		try {
			if (connection != null && !connection.isClosed())
				return;
			connection = DriverManager.getConnection(databaseMeta.getURL(), databaseMeta.getUsername(),
					databaseMeta.getPassword());
		} catch (SQLException e) {
			throw new KettleDatabaseException("Error connecting to database [" + databaseMeta.getName() + "]", e);
		}
	}

	public void disconnect() {
		try {
			closeInsert();
			closeUpdate();
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		connection = null;
	}

	public void setCommit(int commitsize) throws KettleDatabaseException {
		this.commitsize = commitsize;
		try {
			connection.setAutoCommit(commitsize <= 0);
		} catch (SQLException e) {
			throw new KettleDatabaseException(e);
		}
	}

	public boolean isAutoCommit() {
		return commitsize <= 0;
	}

	public void commit() throws KettleDatabaseException {
		try {
			if (!connection.getAutoCommit())
				connection.commit();
		} catch (SQLException e) {
			throw new KettleDatabaseException("Error committing", e);
		}
	}

	public void rollback() throws KettleDatabaseException {
		try {
			if (!connection.getAutoCommit())
				connection.rollback();
		} catch (SQLException e) {
			throw new KettleDatabaseException("Error rolling back", e);
		}
	}

	private PreparedStatement prepare(String sql) throws KettleDatabaseException {
		try {
			return connection.prepareStatement(databaseMeta.stripCR(sql));
		} catch (SQLException e) {
			throw new KettleDatabaseException("Couldn't prepare statement: " + sql, e);
		}
	}

	public void prepareInsert(RowMetaInterface rowMeta, String schemaName, String tableName)
			throws KettleDatabaseException {
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < rowMeta.size(); i++) {
			cols.append(i > 0 ? ", " : "").append(databaseMeta.quoteField(rowMeta.getValueMeta(i).getName()));
			marks.append(i > 0 ? ", ?" : "?");
		}
		prepStatementInsert = prepare("INSERT INTO " + databaseMeta.getQuotedSchemaTableCombination(schemaName, tableName)
				+ " (" + cols + ") VALUES (" + marks + ")");
	}

	/** UPDATE table SET sets = ? WHERE each code with its condition, joined by AND. */
	public void prepareUpdate(String schemaName, String tableName, String[] codes, String[] condition, String[] sets)
			throws KettleDatabaseException {
		StringBuilder sql = new StringBuilder("UPDATE ")
				.append(databaseMeta.getQuotedSchemaTableCombination(schemaName, tableName)).append(" SET ");
		for (int i = 0; i < sets.length; i++)
			sql.append(i > 0 ? ", " : "").append(databaseMeta.quoteField(sets[i])).append(" = ?");
		sql.append(" WHERE ");
		for (int i = 0; i < codes.length; i++) {
			sql.append(i > 0 ? " AND " : "").append(databaseMeta.quoteField(codes[i]));
			if ("BETWEEN".equalsIgnoreCase(condition[i]))
				sql.append(" BETWEEN ? AND ?");
			else if ("IS NULL".equalsIgnoreCase(condition[i]) || "IS NOT NULL".equalsIgnoreCase(condition[i]))
				sql.append(" ").append(condition[i]);
			else
				sql.append(" ").append(condition[i]).append(" ?");
		}
		prepStatementUpdate = prepare(sql.toString());
	}

	public void setValuesInsert(RowMetaInterface rowMeta, Object[] data) throws KettleDatabaseException {
		setValues(rowMeta, data, prepStatementInsert);
	}

	public void setValuesUpdate(RowMetaInterface rowMeta, Object[] data) throws KettleDatabaseException {
		setValues(rowMeta, data, prepStatementUpdate);
	}

	/** Binds the row's values to the statement's ? markers, in order, by the fields' types. */
	public void setValues(RowMetaInterface rowMeta, Object[] data, PreparedStatement ps)
			throws KettleDatabaseException {
		try {
			for (int i = 0; i < rowMeta.size(); i++) {
				Object v = data[i];
				switch (rowMeta.getValueMeta(i).getType()) {
				case ValueMetaInterface.TYPE_INTEGER:
					if (v == null) ps.setNull(i + 1, Types.BIGINT); else ps.setLong(i + 1, ((Number) v).longValue());
					break;
				case ValueMetaInterface.TYPE_NUMBER:
					if (v == null) ps.setNull(i + 1, Types.DOUBLE); else ps.setDouble(i + 1, ((Number) v).doubleValue());
					break;
				case ValueMetaInterface.TYPE_BIGNUMBER:
					if (v == null) ps.setNull(i + 1, Types.DECIMAL); else ps.setBigDecimal(i + 1, (BigDecimal) v);
					break;
				case ValueMetaInterface.TYPE_DATE:
					if (v == null) ps.setNull(i + 1, Types.TIMESTAMP);
					else ps.setTimestamp(i + 1, new Timestamp(((java.util.Date) v).getTime()));
					break;
				case ValueMetaInterface.TYPE_BOOLEAN:
					if (v == null) ps.setNull(i + 1, Types.BOOLEAN); else ps.setBoolean(i + 1, (Boolean) v);
					break;
				case ValueMetaInterface.TYPE_BINARY:
					if (v == null) ps.setNull(i + 1, Types.BINARY); else ps.setBytes(i + 1, (byte[]) v);
					break;
				default:
					if (v == null) ps.setNull(i + 1, Types.VARCHAR); else ps.setString(i + 1, v.toString());
				}
			}
		} catch (SQLException e) {
			throw new KettleDatabaseException("Error setting values " + rowMeta.getString(data), e);
		}
	}

	public void insertRow() throws KettleDatabaseException {
		insertRow(prepStatementInsert);
	}

	public void updateRow() throws KettleDatabaseException {
		insertRow(prepStatementUpdate);
	}

	/** Runs the prepared statement for one row; commits every commit size rows. */
	public void insertRow(PreparedStatement ps) throws KettleDatabaseException {
		Savepoint savepoint = null;
		try {
			if (!connection.getAutoCommit())
				savepoint = connection.setSavepoint();
			ps.executeUpdate();
			if (savepoint != null)
				connection.releaseSavepoint(savepoint);
		} catch (SQLException e) {
			try {
				if (savepoint != null)
					connection.rollback(savepoint);
			} catch (SQLException e2) {
				printSQLException(e2);
			}
			throw new KettleDatabaseException("Error executing statement: " + e.getMessage(), e);
		}
		written++;
		if (commitsize > 0 && written % commitsize == 0)
			commit();
	}

	public void closeInsert() throws KettleDatabaseException {
		prepStatementInsert = close(prepStatementInsert);
	}

	public void closeUpdate() throws KettleDatabaseException {
		prepStatementUpdate = close(prepStatementUpdate);
	}

	private static PreparedStatement close(PreparedStatement ps) throws KettleDatabaseException {
		try {
			if (ps != null)
				ps.close();
			return null;
		} catch (SQLException e) {
			throw new KettleDatabaseException(e);
		}
	}

	public void printSQLException(SQLException ex) {
		for (SQLException e = ex; e != null; e = e.getNextException())
			System.err.println("SQLException: " + e.getMessage() + " (SQLState " + e.getSQLState() + ")");
	}

	public RowMetaInterface getTableFields(String tableName) throws KettleDatabaseException {
		return getQueryFields(databaseMeta.getSQLQueryFields(tableName), false);
	}

	/** The fields a query returns, read from its result set's metadata. */
	public RowMetaInterface getQueryFields(String sql, boolean param) throws KettleDatabaseException {
		try (Statement stmt = connection.createStatement()) {
			stmt.setMaxRows(1);
			ResultSetMetaData md = stmt.executeQuery(databaseMeta.stripCR(sql)).getMetaData();
			RowMetaInterface fields = new RowMeta();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				ValueMeta v = new ValueMeta(md.getColumnName(i), valueType(md.getColumnType(i)));
				v.setLength(md.getPrecision(i), md.getScale(i));
				fields.addValueMeta(v);
			}
			return fields;
		} catch (SQLException e) {
			throw new KettleDatabaseException("Couldn't get field info from [" + sql + "]", e);
		}
	}

	private static int valueType(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT: case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
			return ValueMetaInterface.TYPE_INTEGER;
		case Types.NUMERIC: case Types.DECIMAL:
			return ValueMetaInterface.TYPE_BIGNUMBER;
		case Types.FLOAT: case Types.DOUBLE: case Types.REAL:
			return ValueMetaInterface.TYPE_NUMBER;
		case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
			return ValueMetaInterface.TYPE_DATE;
		case Types.BIT: case Types.BOOLEAN:
			return ValueMetaInterface.TYPE_BOOLEAN;
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
			return ValueMetaInterface.TYPE_BINARY;
		default:
			return ValueMetaInterface.TYPE_STRING;
		}
	}

	/**
	 * CREATE TABLE with the fields when the table can't be read, else an ALTER TABLE ... ADD for
	 * each field that the table lacks; empty when nothing is needed.
	 */
	public String getDDL(String tableName, RowMetaInterface fields) throws KettleDatabaseException {
		RowMetaInterface table;
		try {
			table = getTableFields(tableName);
		} catch (KettleDatabaseException e) {
			table = null;
		}
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			ValueMetaInterface v = fields.getValueMeta(i);
			if (table == null)
				sql.append(i == 0 ? "CREATE TABLE " + tableName + Const.CR + "(" + Const.CR + "  " : ", ");
			else if (table.searchValueMeta(v.getName()) == null)
				sql.append("ALTER TABLE ").append(tableName).append(" ADD ");
			else
				continue;
			sql.append(databaseMeta.quoteField(v.getName())).append(" ").append(sqlType(v));
			sql.append(table == null ? "" : ";").append(Const.CR);
		}
		if (table == null && fields.size() > 0)
			sql.append(");").append(Const.CR);
		return sql.toString();
	}

	/**
	 * Types here are PostgreSQL-style whatever the connection type is, for example BYTEA and
	 * DOUBLE PRECISION. Kettle asks each database type for its own field definition.
	 */
	private static String sqlType(ValueMetaInterface v) {
		int length = v.getLength();
		int precision = v.getPrecision();
		switch (v.getType()) {
		case ValueMetaInterface.TYPE_INTEGER:
			return "BIGINT";
		case ValueMetaInterface.TYPE_NUMBER:
			return "DOUBLE PRECISION";
		case ValueMetaInterface.TYPE_BIGNUMBER:
			return length > 0 ? "DECIMAL(" + length + (precision > 0 ? "," + precision : "") + ")" : "DECIMAL";
		case ValueMetaInterface.TYPE_DATE:
			return "TIMESTAMP";
		case ValueMetaInterface.TYPE_BOOLEAN:
			return "BOOLEAN";
		case ValueMetaInterface.TYPE_BINARY:
			return "BYTEA";
		default:
			return "VARCHAR(" + (length > 0 ? length : 255) + ")";
		}
	}

	/** True when one index of the table holds every one of the fields. */
	public boolean checkIndexExists(String tableName, String[] fields) throws KettleDatabaseException {
		String schema = null;
		String table = tableName;
		if (tableName.contains(".")) {
			schema = tableName.substring(0, tableName.indexOf('.'));
			table = tableName.substring(tableName.indexOf('.') + 1);
		}
		try {
			DatabaseMetaData md = connection.getMetaData();
			Map<String, List<String>> indexes = new HashMap<String, List<String>>();
			for (String name : new String[] { table, table.toLowerCase() }) {
				ResultSet rs = md.getIndexInfo(null, schema == null ? null : schema.toLowerCase(), name, false, true);
				while (rs.next())
					if (rs.getString("INDEX_NAME") != null && rs.getString("COLUMN_NAME") != null)
						indexes.computeIfAbsent(rs.getString("INDEX_NAME"), k -> new ArrayList<String>())
								.add(rs.getString("COLUMN_NAME").toLowerCase());
				rs.close();
			}
			for (List<String> columns : indexes.values()) {
				boolean all = true;
				for (String f : fields)
					all &= columns.contains(f.toLowerCase());
				if (all)
					return true;
			}
			return false;
		} catch (SQLException e) {
			throw new KettleDatabaseException("Unable to check index of table " + tableName, e);
		}
	}

	/**
	 * tk and bitmap are ignored here. Kettle adds BITMAP for databases that support bitmap
	 * indexes.
	 */
	public String getCreateIndexStatement(String tableName, String indexName, String[] fields, boolean tk,
			boolean unique, boolean bitmap, boolean semiColon) {
		StringBuilder sql = new StringBuilder(unique ? "CREATE UNIQUE INDEX " : "CREATE INDEX ").append(indexName)
				.append(" ON ").append(tableName).append("(");
		for (int i = 0; i < fields.length; i++)
			sql.append(i > 0 ? ", " : "").append(databaseMeta.quoteField(fields[i]));
		return sql.append(")").append(semiColon ? ";" : "").append(Const.CR).toString();
	}
}
