/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Runs the transformation's step: init, then run on its own thread until it ends. The rows it
 * writes and its error rows (with errorDescriptions and errorCodes fields added) are collected.
 */
public class Trans {
	private final TransMeta transMeta;
	private Iterator<Object[]> input;
	private final List<RowMetaAndData> outputRows = Collections.synchronizedList(new ArrayList<RowMetaAndData>());
	private final List<RowMetaAndData> errorRows = Collections.synchronizedList(new ArrayList<RowMetaAndData>());
	private StepInterface step;
	private boolean initFailed;

	public Trans(TransMeta transMeta) {
		this.transMeta = transMeta;
	}

	public TransMeta getTransMeta() {
		return transMeta;
	}

	public void execute() throws InterruptedException {
		StepMeta stepMeta = transMeta.getStep();
		StepMetaInterface meta = stepMeta.getStepMetaInterface();
		StepDataInterface data = meta.getStepData();
		input = transMeta.getInputRows().iterator();
		step = meta.getStep(stepMeta, data, 0, transMeta, this);
		if (!step.init(meta, data)) {
			initFailed = true;
			return;
		}
		Thread thread = new Thread(step, stepMeta.getName());
		thread.start();
		thread.join();
	}

	public StepInterface getStep() {
		return step;
	}

	/** Errors of the step, 1 when its init failed. */
	public long getErrors() {
		return initFailed ? 1 : step.getErrors();
	}

	public synchronized Object[] nextInputRow() {
		return input.hasNext() ? input.next() : null;
	}

	public void addOutputRow(RowMetaInterface rowMeta, Object[] row) {
		outputRows.add(new RowMetaAndData(rowMeta, row));
	}

	public void addErrorRow(RowMetaInterface rowMeta, Object[] row, String descriptions, String codes) {
		RowMetaInterface meta = rowMeta.clone();
		meta.addValueMeta(new ValueMeta("errorDescriptions", ValueMetaInterface.TYPE_STRING));
		meta.addValueMeta(new ValueMeta("errorCodes", ValueMetaInterface.TYPE_STRING));
		Object[] values = new Object[meta.size()];
		System.arraycopy(row, 0, values, 0, rowMeta.size());
		values[rowMeta.size()] = descriptions;
		values[rowMeta.size() + 1] = codes;
		errorRows.add(new RowMetaAndData(meta, values));
	}

	public List<RowMetaAndData> getOutputRows() {
		return outputRows;
	}

	public List<RowMetaAndData> getErrorRows() {
		return errorRows;
	}
}
