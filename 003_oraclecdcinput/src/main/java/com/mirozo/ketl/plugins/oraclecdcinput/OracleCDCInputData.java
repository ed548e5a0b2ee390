/*
 * Per-step state for the Oracle CDC input step, kept as public mutable fields: a database handle,
 * a result set with its row layout, an info stream, and two row buffers.
 */
package com.mirozo.ketl.plugins.oraclecdcinput;

import java.sql.ResultSet;

import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.errorhandling.StreamInterface;

public class OracleCDCInputData extends BaseStepData implements StepDataInterface {
	/**
	 * The result set and both row buffers start null until assigned, so readers must allow for
	 * null.
	 */
	public OracleCDCInputData() {
		super();
		nextrow = null;
		rs = null;
	}

	public StreamInterface infoStream;

	public Database db = null;

	public Object[] nextrow;

	public Object[] thisrow = null;

	public ResultSet rs;

	public RowMetaInterface rowMeta;
}
