/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.exception;

public class KettleXMLException extends KettleException {
	public KettleXMLException() {
		super();
	}

	public KettleXMLException(String message) {
		super(message);
	}

	public KettleXMLException(Throwable cause) {
		super(cause);
	}

	public KettleXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
