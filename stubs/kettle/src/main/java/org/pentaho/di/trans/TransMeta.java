/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.StepMeta;

/**
 * A transformation of one step: its connections, the step, and the rows (with their fields) that
 * the previous step hands it.
 */
public class TransMeta {
	private final List<DatabaseMeta> databases = new ArrayList<DatabaseMeta>();
	private StepMeta stepMeta;
	private RowMetaInterface prevStepFields;
	private List<Object[]> inputRows = new ArrayList<Object[]>();

	public List<DatabaseMeta> getDatabases() {
		return databases;
	}

	public StepMeta getStep() {
		return stepMeta;
	}

	public void setStep(StepMeta stepMeta) {
		this.stepMeta = stepMeta;
	}

	/** The fields of the rows coming into the step; null when no step precedes it. */
	public RowMetaInterface getPrevStepFields(String stepname) {
		return prevStepFields;
	}

	public void setInput(RowMetaInterface fields, List<Object[]> rows) {
		this.prevStepFields = fields;
		this.inputRows = rows;
	}

	public List<Object[]> getInputRows() {
		return inputRows;
	}
}
