/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans.step;

public class StepMeta {
	private final String name;
	private final StepMetaInterface stepMetaInterface;
	private boolean doingErrorHandling;

	public StepMeta(String name, StepMetaInterface stepMetaInterface) {
		this.name = name;
		this.stepMetaInterface = stepMetaInterface;
	}

	public String getName() {
		return name;
	}

	public StepMetaInterface getStepMetaInterface() {
		return stepMetaInterface;
	}

	/** True when the transformation sends this step's failed rows to an error hop. */
	public boolean isDoingErrorHandling() {
		return doingErrorHandling;
	}

	public void setDoingErrorHandling(boolean doingErrorHandling) {
		this.doingErrorHandling = doingErrorHandling;
	}
}
