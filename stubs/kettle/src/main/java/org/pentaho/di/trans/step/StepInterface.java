/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.exception.KettleException;

/** A running step: the host calls init, then runs it on its own thread. */
public interface StepInterface extends Runnable {
	boolean init(StepMetaInterface smi, StepDataInterface sdi);

	boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException;

	void dispose(StepMetaInterface smi, StepDataInterface sdi);

	long getErrors();
}
