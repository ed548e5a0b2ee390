/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.exception;

public class KettleStepException extends KettleException {
	public KettleStepException() {
		super();
	}

	public KettleStepException(String message) {
		super(message);
	}

	public KettleStepException(Throwable cause) {
		super(cause);
	}

	public KettleStepException(String message, Throwable cause) {
		super(message, cause);
	}
}
