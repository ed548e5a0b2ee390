/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.database;

/** What differs between database types: the default URL. */
public interface DatabaseInterface {
	String getURL(String hostname, String port, String databaseName);
}
