/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core;

import org.pentaho.di.trans.step.StepMeta;

public class CheckResult implements CheckResultInterface {
	public static final int TYPE_RESULT_OK = 1;
	public static final int TYPE_RESULT_WARNING = 3;
	public static final int TYPE_RESULT_ERROR = 4;

	private final int type;
	private final String text;
	private final StepMeta stepMeta;

	public CheckResult(int type, String text, StepMeta stepMeta) {
		this.type = type;
		this.text = text;
		this.stepMeta = stepMeta;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public String toString() {
		// Kettle also defines NONE (0) and COMMENT (2); here these print as ERROR.
		return (type == TYPE_RESULT_OK ? "OK" : type == TYPE_RESULT_WARNING ? "WARNING" : "ERROR") + ": " + text
				+ (stepMeta == null ? "" : " (" + stepMeta.getName() + ")");
	}
}
