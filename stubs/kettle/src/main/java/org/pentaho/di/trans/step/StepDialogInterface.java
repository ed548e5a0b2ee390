/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans.step;

public interface StepDialogInterface {
	/** Returns the step name after OK, null after Cancel. */
	String open();
}
