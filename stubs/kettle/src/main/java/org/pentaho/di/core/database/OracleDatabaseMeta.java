/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.database;

public class OracleDatabaseMeta implements DatabaseInterface {
	public String getURL(String hostname, String port, String databaseName) {
		return "jdbc:oracle:thin:@" + hostname + ":" + port + ":" + databaseName;
	}
}
