/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.exception;

public class KettleDatabaseException extends KettleException {
	public KettleDatabaseException() {
		super();
	}

	public KettleDatabaseException(String message) {
		super(message);
	}

	public KettleDatabaseException(Throwable cause) {
		super(cause);
	}

	public KettleDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
