/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.database;

/** Carries the connection's session parameters, which the output step and the triggers use. */
public class KingbaseESDatabaseMeta implements DatabaseInterface {
	private String sessionParameters;

	public String getURL(String hostname, String port, String databaseName) {
		return "jdbc:kingbase8://" + hostname + ":" + port + "/" + databaseName;
	}

	public String getSessionParameters() {
		return sessionParameters;
	}

	public void setSessionParameters(String sessionParameters) {
		this.sessionParameters = sessionParameters;
	}
}
