/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.logging.LogWriter;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

/**
 * A step reads its rows from the transformation's input and writes them to its output and error
 * rows, counting them in the lines fields.
 */
public abstract class BaseStep implements StepInterface {
	private final StepMeta stepMeta;
	private final Trans trans;
	private RowMetaInterface inputRowMeta;
	private long errors;
	private volatile boolean stopped;

	protected LogWriter log = new LogWriter();
	protected boolean first = true;

	public long linesRead;
	public long linesWritten;
	public long linesInput;
	public long linesOutput;
	public long linesUpdated;
	public long linesSkipped;
	public long linesRejected;

	public BaseStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
			Trans trans) {
		this.stepMeta = stepMeta;
		this.trans = trans;
	}

	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		return true;
	}

	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
	}

	public StepMeta getStepMeta() {
		return stepMeta;
	}

	/** The next input row, or null when there are no more. */
	public Object[] getRow() throws KettleStepException {
		// Reads from Trans and never waits; Kettle blocks on its input row sets until a row comes
		// or they are done.
		Object[] row = trans.nextInputRow();
		if (row != null) {
			inputRowMeta = trans.getTransMeta().getPrevStepFields(stepMeta.getName());
			linesRead++;
		}
		return row;
	}

	public RowMetaInterface getInputRowMeta() {
		return inputRowMeta;
	}

	public void setInputRowMeta(RowMetaInterface rowMeta) {
		inputRowMeta = rowMeta;
	}

	public void putRow(RowMetaInterface rowMeta, Object[] row) throws KettleStepException {
		trans.addOutputRow(rowMeta, row);
		linesWritten++;
	}

	public void putError(RowMetaInterface rowMeta, Object[] row, long nrErrors, String errorDescriptions,
			String fieldNames, String errorCodes) throws KettleStepException {
		// nrErrors and fieldNames are dropped; Kettle builds the error fields from the step's
		// error handling settings.
		trans.addErrorRow(rowMeta, row, errorDescriptions, errorCodes);
		linesRejected++;
	}

	public void incrementLinesInput() {
		linesInput++;
	}

	public void incrementLinesOutput() {
		linesOutput++;
	}

	public void setOutputDone() {
	}

	public long getErrors() {
		return errors;
	}

	public void setErrors(long errors) {
		this.errors = errors;
	}

	public void stopAll() {
		// Sets only this step's flag; Kettle stops the whole transformation.
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void markStop() {
		logDetailed("Step stopped");
	}

	public void logSummary() {
		logBasic("Finished processing (I=" + linesInput + ", O=" + linesOutput + ", R=" + linesRead + ", W="
				+ linesWritten + ", U=" + linesUpdated + ", E=" + errors + ")");
	}

	public void logBasic(String message) {
		log.println(LogWriter.LOG_LEVEL_BASIC, toString(), message);
	}

	public void logDetailed(String message) {
		log.logDetailed(toString(), message);
	}

	public void logDebug(String message) {
		log.println(LogWriter.LOG_LEVEL_DEBUG, toString(), message);
	}

	public void logRowlevel(String message) {
		log.println(LogWriter.LOG_LEVEL_ROWLEVEL, toString(), message);
	}

	public void logError(String message) {
		log.logError(toString(), message);
	}

	public String toString() {
		return stepMeta.getName();
	}
}
