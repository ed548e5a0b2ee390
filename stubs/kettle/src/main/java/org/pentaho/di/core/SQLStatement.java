/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core;

import org.pentaho.di.core.database.DatabaseMeta;

public class SQLStatement {
	private String sql;
	private String error;

	/** The step name and connection are what the host lists beside the SQL; nothing here shows them. */
	public SQLStatement(String stepname, DatabaseMeta dbinfo, String sql) {
		this.sql = sql;
	}

	public String getSQL() {
		return sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public boolean hasError() {
		return error != null;
	}
}
