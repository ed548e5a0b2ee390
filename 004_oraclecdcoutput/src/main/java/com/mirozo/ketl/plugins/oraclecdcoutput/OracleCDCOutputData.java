package com.mirozo.ketl.plugins.oraclecdcoutput;

import java.sql.PreparedStatement;

import org.pentaho.di.compatibility.Row;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

/**
 * Holds the runtime data of the Oracle CDC output step.
 */
public class OracleCDCOutputData extends BaseStepData implements StepDataInterface
{
	/**
	 * One connection serves the insert, update and delete statements.
	 */
	public Database dbupd = null;

	/**
	 * An entry holds -1 when its field is not in the input, which is allowed for IS NULL and IS
	 * NOT NULL keys.
	 */
	public int[] keynrs; // nr of keylookup -value in row...
	public int[] keynrs2; // nr2 of keylookup2-value in row

	private Row oldValue; // before update image

	public RowMetaInterface outputRowMeta;
	public RowMetaInterface insertRowMeta;
	public RowMetaInterface updateRowMeta;
	public RowMetaInterface updateOutRowMeta;
	public RowMetaInterface deleteRowMeta;

	public int[] insertValuenrs; // nr of insert value in row...
	public int[] updateValuenrs; // nr of update value in row...
	public int[] deleteValuenrs; // nr of delete value in row...
	public int[] updateKeyValuenrs;// nr of update key value in row...
	public PreparedStatement prepStatementDelete; 

	/**
	 * Stores the value of the before update image for a row
	 */
	public void setBeforeUpdateImage(Row row)
	{
		oldValue = row;
	}

	/**
	 * returns the value of the before update image for a row
	 * 
	 * @return the value set by setBeforeUpdateImage(Row)
	 */
	public Row getBeforeUpdateImage()
	{
		return oldValue;
	}

	/**
	 * Computes indexes from the key names only when keynrs is unset or empty. Otherwise it returns
	 * the indexes already stored.
	 */
	public int[] getKeynrs(Row row, OracleCDCOutputMeta meta)
	{
		if (keynrs == null || keynrs.length == 0)
		{
			keynrs = new int[meta.getKeys().length];
			for (int i = 0; i < meta.getKeys().length; i++)
			{
				keynrs[i] = row.searchValueIndex(meta.getKeys()[i]);
			}
		}

		return keynrs;
	}
}
