/*
 * Applies change-data-capture rows to one target table. Each row's OPERATION$ value picks an
 * insert, update or delete, and the row is then passed on unchanged. init opens the Database
 * connection and sets its commit size. When the session option is on, it also sets a session
 * marker for KingbaseES or DB2 targets. On the first row, processRow builds the row metas and
 * input-index arrays for all three statements from that row's layout and prepares them.
 * insertValues, updateValues and deleteValues then copy values by those indexes and execute.
 * dispose commits, closes the statements and disconnects.
 */
package com.mirozo.ketl.plugins.oraclecdcoutput;

import com.ibm.db2.jcc.DB2Connection;

import java.sql.SQLException;
import java.sql.Statement;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.database.DB2DatabaseMeta;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.database.KingbaseESDatabaseMeta;
import org.pentaho.di.core.exception.KettleDatabaseException;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class OracleCDCOutput extends BaseStep implements StepInterface
{

	/**
	 * Reassigned from the step meta and data arguments on each init, processRow and dispose call;
	 * run uses whatever was last stored.
	 */
	private OracleCDCOutputMeta meta;
	private OracleCDCOutputData data;

	public OracleCDCOutput(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
			Trans trans)
	{
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi)
	{
		meta = (OracleCDCOutputMeta) smi;
		data = (OracleCDCOutputData) sdi;

		// A connection is opened only when the base init succeeds; otherwise init returns false
		// without creating a Database.
		if (super.init(smi, sdi))
		{
			data.dbupd = new Database(meta.getDatabase());
			try
			{
				data.dbupd.connect();
				logBasic(Messages.getString("OracleCDCOutput.Log.ConnectedToDB"));
				// The commit size is kept as text in the meta and parsed here, so it must hold a
				// decimal integer.
				data.dbupd.setCommit(Integer.parseInt(meta.getCommitSize()));
				// Session setup runs only when the session option is set, and each block checks
				// the target's database type, so other databases get no session setup.
				if (this.meta.getSession())
				{
					// 判断数据库的类型
					if (data.dbupd.getDatabaseMeta().getDatabaseInterface() instanceof KingbaseESDatabaseMeta)
					{
						KingbaseESDatabaseMeta kingbaseMeta = (KingbaseESDatabaseMeta) data.dbupd.getDatabaseMeta()
								.getDatabaseInterface();
						String session = kingbaseMeta.getSessionParameters();
						// The session parameter text is concatenated directly as the second
						// argument of set_config; when missing or empty it becomes false.
						if (session == null || session.length() <= 0)
							session = "false";
						// The statement is closed in finally, so it is released even when the
						// execute fails.
						Statement stmt = this.data.dbupd.getConnection().createStatement();
						try
						{
							stmt.execute("select set_config('firetrigger.value'," + session + ",false);");
						}
						finally
						{
							stmt.close();
						}
					}

					if (data.dbupd.getDatabaseMeta().getDatabaseInterface() instanceof DB2DatabaseMeta)
					{
						DB2DatabaseMeta db2Meta = (DB2DatabaseMeta) data.dbupd.getDatabaseMeta().getDatabaseInterface();
						String session = db2Meta.getSessionParameters(); // 获取USER
						// The cast needs the JDBC connection to be the IBM DB2 driver's
						// DB2Connection; with no session parameter the client user becomes
						// KINGBASEDI.
						DB2Connection db2conn = (DB2Connection) data.dbupd.getConnection();
						if (session == null || session.length() <= 0)
							session = "KINGBASEDI";
						db2conn.setDB2ClientUser(session);
					}
				}
				return true;
			}
			catch (KettleException ke)
			{
				logError(Messages.getString("Delete.Log.ErrorOccurred") + ke.getMessage());
				setErrors(1);
				stopAll();
				return false;
			}
			catch (SQLException e)
			{
				// A SQLException from the session setup is printed, and init falls through to
				// return false without setting errors.
				e.printStackTrace();
			}
		}
		return false;
	}

	public void run()
	{
		try
		{
			logBasic(Messages.getString("OracleCDCOutput.Log.StartingToRun"));

			// Loops until processRow reports no more input or an error, or the step is stopped;
			// the finally block disposes and marks the step stopped, also after an exception.
			while (processRow(meta, data) && !isStopped())
				;
		}
		catch (Exception e)
		{
			logError(Messages.getString("OracleCDCOutput.Log.UnexpectedError") + " : " + e.toString());
			logError(Const.getStackTracker(e));
			setErrors(1);
			stopAll();
		}
		finally
		{
			dispose(meta, data);
			logSummary();
			markStop();
		}
	}

	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException
	{
		meta = (OracleCDCOutputMeta) smi;
		data = (OracleCDCOutputData) sdi;

		Object[] r = getRow(); // get row, set busy!
		if (r == null) // no more input to be expected...
		{
			setOutputDone();
			return false;
		}
		// Cloned from the input meta on every row, so rows go out with the layout they came in
		// with.
		data.outputRowMeta = getInputRowMeta().clone();
		// OPERATION$ selects INSERT, UPDATE or DELETE

		try
		{
			RowMetaAndData row = new RowMetaAndData(data.outputRowMeta, r);
			// Everything in this block runs once, against the first row's input meta; later rows
			// are assumed to share that layout.
			if (first)
			{
				first = false;
				// Cache field indexes.
				String schemaName = null;
				String tableName = null;
				// A dotted name is split into schema and table: SALES.ORDERS gives schema SALES
				// and table ORDERS, and A.B.C gives schema A and table B.C.
				String[] array = meta.getTableName().split("\\.");
				if (array.length > 1)
				{
					schemaName = array[0];
					tableName = meta.getTableName().replace(schemaName + ".", "");
				}
				else
				{
					tableName = meta.getTableName();
				}

				// insert 
				data.insertRowMeta = new RowMeta();
				// insertValuenrs[i] is the input position of column i of insertRowMeta, found by
				// the lookup field's name; a missing field throws.
				data.insertValuenrs = new int[meta.getOracleCDCLookup().length];
				for (int i = 0; i < meta.getOracleCDCLookup().length; i++)
				{
					{

						// A lookup field listed twice is rejected before it is added, since each
						// insert column may appear only once.
						ValueMetaInterface insValue = data.insertRowMeta.searchValueMeta(meta.getOracleCDCLookup()[i]);
						if (insValue != null)
						{
							throw new KettleStepException(
									"The same column can't be inserted into the target row twice: " + insValue.getName());
						}

						data.insertValuenrs[i] = getInputRowMeta().indexOfValue(meta.getOracleCDCLookup()[i]);
						if (data.insertValuenrs[i] < 0)
						{
							throw new KettleStepException(Messages.getString("OracleCDCOutput.Exception.FieldRequired",
									meta.getOracleCDCLookup()[i]));
						}

						// The column takes its type from the matching input field.
						ValueMetaInterface insertValue = getInputRowMeta().searchValueMeta(meta.getOracleCDCLookup()[i]).clone();
						insertValue.setName(meta.getOracleCDCLookup()[i]);
						data.insertRowMeta.addValueMeta(insertValue);
						if (log.isDebug())
						{
							logDebug(Messages.getString("OracleCDCOutput.Log.FieldHasDataNumbers",
									meta.getOracleCDCLookup()[i])
									+ data.insertValuenrs[i]);
						}
					}
				}
				// prepareInsert keeps the statement inside the Database object, where
				// setValuesInsert and insertRow later find it.
				data.dbupd.prepareInsert(data.insertRowMeta, schemaName, tableName);

				// update
				if (log.isDetailed())
					logDetailed(Messages.getString("OracleCDCOutput.Log.CheckingRow") + row.toString());
				// keynrs holds each key's stream field index and keynrs2 its second stream field
				// for BETWEEN. -1 is accepted in keynrs only for IS NULL or IS NOT NULL keys, and
				// in keynrs2 only when the condition is not BETWEEN.
				data.keynrs = new int[meta.getKeyStream().length];
				data.keynrs2 = new int[meta.getKeyStream().length]; // For between...
				for (int i = 0; i < meta.getKeyStream().length; i++)
				{
					data.keynrs[i] = getInputRowMeta().indexOfValue(meta.getKeyStream()[i]);
					if (data.keynrs[i] < 0 && !"IS NULL".equalsIgnoreCase(meta.getKeyCondition()[i])
							&& !"IS NOT NULL".equalsIgnoreCase(meta.getKeyCondition()[i]))
					{ // couldn't find field!
						throw new KettleStepException(
								Messages.getString("OracleCDCOutput.Exception.FieldRequired", meta.getKeyStream()[i]));
					}
					data.keynrs2[i] = getInputRowMeta().indexOfValue(meta.getKeyStream2()[i]);
					if (data.keynrs2[i] < 0 && "BETWEEN".equalsIgnoreCase(meta.getKeyCondition()[i]))
					{ // couldn't find field!
						throw new KettleStepException(
								Messages.getString("OracleCDCOutput.Exception.FieldRequired", meta.getKeyStream2()[i]));
					}

					if (log.isDebug())
					{
						logDebug(Messages.getString("OracleCDCOutput.Log.FieldHasDataNumbers", meta.getKeyStream()[i])
								+ data.keynrs[i]);
					}
				}

				data.updateRowMeta = new RowMeta();
				// Every lookup field is checked for duplicates, but only those whose update flag,
				// read as the name of the i-th value of getOutputUpdate, equals Y become SET
				// columns.
				for (int i = 0; i < meta.getOracleCDCLookup().length; i++)
				{
					ValueMetaInterface insValue = data.updateRowMeta.searchValueMeta(meta.getOracleCDCLookup()[i]);
					if (insValue != null)
					{
						throw new KettleStepException(
								"The same column can't be inserted into the target row twice: " + insValue.getName());
					}
					if (meta.getOutputUpdate().getValue(i).getName().equalsIgnoreCase("Y"))
					{

						ValueMetaInterface insertValue = getInputRowMeta().searchValueMeta(meta.getOracleCDCLookup()[i])
								.clone();
						insertValue.setName(meta.getOracleCDCLookup()[i]);
						data.updateRowMeta.addValueMeta(insertValue);
					}
				}
				// The update row is the SET columns followed by the key values, matching the
				// order of the ? markers in prepareUpdate. For example, 2 flagged columns and 1
				// key give size 3, and updateValuenrs[2] points at the key stream field.
				data.updateOutRowMeta = new RowMeta();
				data.updateOutRowMeta.addRowMeta(data.updateRowMeta);
				// 增加key: its stream field, the second one too for BETWEEN, and none for an IS NULL
				// or IS NOT NULL key without a stream field.
				for (int i = 0; i < meta.getKeys().length; i++)
				{
					for (int keynr : new int[] { data.keynrs[i], data.keynrs2[i] })
					{
						if (keynr >= 0)
						{
							data.updateOutRowMeta.addValueMeta(getInputRowMeta().getValueMeta(keynr).clone());
						}
					}
				}

				// Maps each position of updateOutRowMeta back to an input index, so updateValues
				// can copy values in the order of the statement's markers.
				data.updateValuenrs = new int[data.updateOutRowMeta.size()];
				for (int i = 0; i < data.updateOutRowMeta.size(); i++)
				{
					if (i < data.updateRowMeta.size())
					{
						data.updateValuenrs[i] = getInputRowMeta()
								.indexOfValue(data.updateRowMeta.getValueMeta(i).getName());

						if (data.updateValuenrs[i] < 0)
						{
							throw new KettleStepException(Messages.getString("OracleCDCOutput.Exception.FieldRequired",
									data.updateRowMeta.getValueMeta(i).getName()));
						}
						if (log.isDebug())
						{
							logDebug(Messages.getString("OracleCDCOutput.Log.FieldHasDataNumbers",
									data.updateRowMeta.getValueMeta(i).getName()) + data.updateValuenrs[i]);
						}
					}
					else
					{
						// Past the SET columns come the key values, named as their stream fields.
						data.updateValuenrs[i] = getInputRowMeta()
								.indexOfValue(data.updateOutRowMeta.getValueMeta(i).getName());

						if (data.updateValuenrs[i] < 0)
						{
							throw new KettleStepException(Messages.getString("OracleCDCOutput.Exception.FieldRequired",
									data.updateOutRowMeta.getValueMeta(i).getName()));
						}
						if (log.isDebug())
						{
							logDebug(Messages.getString("OracleCDCOutput.Log.FieldHasDataNumbers",
									data.updateOutRowMeta.getValueMeta(i).getName())
									+ data.updateValuenrs[i]);
						}
					}
				}

				// 产生SQL
				data.dbupd.prepareUpdate(schemaName, tableName, meta.getKeys(), meta.getKeyCondition(),
						data.updateRowMeta.getFieldNames());

				// delete: the same key values as the update's WHERE, one for each ? of
				// prepareDelete, named as their key columns.
				data.deleteRowMeta = new RowMeta();
				// Delete values are cloned from the key stream fields but renamed to the key
				// column names, and a key column listed twice is rejected. For example, key ID
				// with = gives one value, and key TS with BETWEEN gives two, both named TS.
				for (int i = 0; i < meta.getKeys().length; i++)
				{
					ValueMetaInterface insValue = data.deleteRowMeta.searchValueMeta(meta.getKeys()[i]);
					if (insValue != null)
					{
						throw new KettleStepException(
								"The same column can't be inserted into the target row twice: " + insValue.getName());
					}
					for (int keynr : new int[] { data.keynrs[i], data.keynrs2[i] })
					{
						if (keynr >= 0)
						{
							ValueMetaInterface insertValue = getInputRowMeta().getValueMeta(keynr).clone();
							insertValue.setName(meta.getKeys()[i]);
							data.deleteRowMeta.addValueMeta(insertValue);
						}
					}
				}
				// Repeats the same walk over keynrs and keynrs2, so its positions line up
				// one-to-one with deleteRowMeta.
				data.deleteValuenrs = new int[data.deleteRowMeta.size()];
				int deleteIndex = 0;
				for (int i = 0; i < meta.getKeys().length; i++)
				{
					for (int keynr : new int[] { data.keynrs[i], data.keynrs2[i] })
					{
						if (keynr >= 0)
						{
							data.deleteValuenrs[deleteIndex++] = keynr;
							if (log.isDebug())
							{
								logDebug(Messages.getString("OracleCDCOutput.Log.FieldHasDataNumbers", meta.getKeys()[i])
										+ keynr);
							}
						}
					}
				}

				// 产生SQL
				this.prepareDelete(schemaName, tableName, meta.getKeys(), meta.getKeyCondition(), null);

			}
			// OPERATION$ is trimmed before matching: "I" inserts, "D" deletes, and any value
			// starting with "U" (UO, UU, UN) updates. A null value ends the step with an error.
			String operation = row.getString("OPERATION$", null);// oracle的递增日志
																	// 如为空则返回错误
			if (operation == null)
			{
				logError("unrecognized operation:" + operation + ", operation must be one of 'I ','D ','UO','UU','UN'");
				setErrors(1);
				stopAll();
				setOutputDone();
				return false;
			}
			else if ("I".equalsIgnoreCase(operation.trim()))
			{
				insertValues(data.outputRowMeta, r);
			}
			else if ("D".equalsIgnoreCase(operation.trim()))
			{
				deleteValues(data.outputRowMeta, r);
			}
			else if (operation.trim().toUpperCase().startsWith("U"))
			{
				updateValues(data.outputRowMeta, r);
			}
			else
			{
				// Other values, such as X or an empty string, throw here and reach the catch
				// below, which logs the error, sets the error count and stops all steps.
				throw new KettleException("unsurported operation type" + operation);
			}
			// Rows whose database error was routed to the error stream are still forwarded here.
			putRow(data.outputRowMeta, r); // in case we want it go further...
			// Progress is logged each time the read count reaches a multiple of 50000, for example
			// at 50000 and 100000.
			if (linesRead > 0 && (linesRead % 50000) == 0)
			{
				logBasic(Messages.getString("OracleCDCOutput.Log.LineNumber") + linesRead);
			}

			return true;
		}
		catch (KettleException e)
		{
			logError(Messages.getString("OracleCDCOutput.Log.ErrorInStep") + e.getMessage());
			setErrors(1);
			stopAll();
			setOutputDone(); // signal end to receiver(s)
			return false;
		}

	}

	/**
	 * Binds the key values to the statement built by prepareDelete and executes it through the
	 * Database's insertRow overload taking that statement; a successful delete counts as an
	 * updated line.
	 */
	private synchronized void deleteValues(RowMetaInterface rowMeta, Object[] row) throws KettleException
	{
		if (log.isRowLevel())
			logRowlevel(Messages.getString("OracleCDCOutput.Log.DeleteRow") + row.toString());

		// The first loop fills deleteRow from keynrs and keynrs2 in the same order as
		// deleteRowMeta is built.
		Object[] deleteRow = new Object[data.deleteRowMeta.size()];
		int deleteIndex = 0;
		for (int i = 0; i < meta.getKeyStream().length; i++)
		{
			if (data.keynrs[i] >= 0)
			{
				deleteRow[deleteIndex] = row[data.keynrs[i]];
				deleteIndex++;
			}
			if (data.keynrs2[i] >= 0)
			{
				deleteRow[deleteIndex] = row[data.keynrs2[i]];
				deleteIndex++;
			}
		}

		// The values finally bound are those at deleteValuenrs, one for each ? of the statement.
		for (int i = 0; i < data.deleteRowMeta.size(); i++)
		{
			deleteRow[i] = row[data.deleteValuenrs[i]];
		}

		data.dbupd.setValues(data.deleteRowMeta, deleteRow, data.prepStatementDelete);

		try
		{
			data.dbupd.insertRow(data.prepStatementDelete);
		}
		catch (KettleDatabaseException dbe)
		{
			// With error handling on, the failed row goes to the error stream as CDCOP0001 and
			// processing continues; otherwise the connection is rolled back and the exception
			// stops the step.
			if (getStepMeta().isDoingErrorHandling())
			{
				putError(data.deleteRowMeta, deleteRow, 1, dbe.toString(), null, "CDCOP0001");
				linesSkipped++;
				return;
			}
			else
			{
				setErrors(getErrors() + 1);
				data.dbupd.rollback();
				throw new KettleException(
						"Error inserting row into table [" + meta.getTableName() + "] with values: " + deleteRow, dbe);
			}
		}

		linesUpdated++;
	}

	/**
	 * Copies the insert columns out of the input row by insertValuenrs, binds them to the insert
	 * statement held by the Database and executes it; success counts as an output line.
	 */
	private synchronized void insertValues(RowMetaInterface rowMeta, Object[] row) throws KettleException
	{
		if (log.isRowLevel())
			logRowlevel(Messages.getString("OracleCDCOutput.Log.InsertRow") + row.toString());

		Object[] insertRow = new Object[data.insertRowMeta.size()];
		for (int i = 0; i < data.insertRowMeta.size(); i++)
		{
			insertRow[i] = row[data.insertValuenrs[i]];
		}

		data.dbupd.setValuesInsert(data.insertRowMeta, insertRow);

		try
		{
			data.dbupd.insertRow();
		}
		catch (KettleDatabaseException dbe)
		{
			if (getStepMeta().isDoingErrorHandling())
			{
				putError(data.insertRowMeta, insertRow, 1, dbe.toString(), null, "CDCOP0001");
				linesSkipped++;
				return;
			}
			else
			{
				setErrors(getErrors() + 1);
				// Rolls back all uncommitted work on the connection since the last commit, not
				// only this row.
				data.dbupd.rollback();
				throw new KettleException("Error inserting row into table [" + meta.getTableName() + "] with values: "
						+ data.insertRowMeta.getString(row), dbe);
			}
		}

		linesOutput++;
	}

	/**
	 * Builds the SET values followed by the key values in updateOutRowMeta order and runs the
	 * update prepared on the first row; success counts as an updated line.
	 */
	private synchronized void updateValues(RowMetaInterface rowMeta, Object[] row) throws KettleException
	{
		if (log.isRowLevel())
			logRowlevel(Messages.getString("OracleCDCOutput.Log.UpdateRow") + row.toString());

		Object[] updateRow = new Object[data.updateOutRowMeta.size()];
		for (int i = 0; i < data.updateOutRowMeta.size(); i++)
		{
			updateRow[i] = row[data.updateValuenrs[i]];
		}

		data.dbupd.setValuesUpdate(data.updateOutRowMeta, updateRow);

		try
		{
			data.dbupd.updateRow();
		}
		catch (KettleDatabaseException dbe)
		{
			if (getStepMeta().isDoingErrorHandling())
			{
				// The error row is reported with updateOutRowMeta, so its fields carry the input
				// stream names, not the target column names.
				putError(data.updateOutRowMeta, updateRow, 1, dbe.toString(), null, "CDCOP0001");
				linesSkipped++;
				return;
			}
			else
			{
				setErrors(getErrors() + 1);
				data.dbupd.rollback();
				throw new KettleException("Error updateing row into table [" + meta.getTableName() + "] with values: "
						+ updateRow, dbe);
			}
		}

		linesUpdated++;
	}

	/**
	 * Commits pending work unless auto-commit is on, closes the update, insert and delete
	 * statements, and then disconnects even when the commit or a close failed.
	 */
	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi)
	{
		meta = (OracleCDCOutputMeta) smi;
		data = (OracleCDCOutputData) sdi;

		try
		{
			if (!data.dbupd.isAutoCommit())
				data.dbupd.commit();
			data.dbupd.closeUpdate();
			data.dbupd.closeInsert();
			// The delete statement is created only once the first row is processed, so it can
			// still be null here.
			if(data.prepStatementDelete != null)
			{
				data.prepStatementDelete.close();
			}
		}
		catch (KettleDatabaseException e)
		{
			log.logError(toString(), Messages.getString("OracleCDCOutput.Log.UnableToCommitConnection") + e.toString());
			setErrors(1);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		data.dbupd.disconnect();

		super.dispose(smi, sdi);
	}

	/**
	 * Builds DELETE FROM table WHERE with one clause per key, joined by AND. BETWEEN takes two
	 * markers, IS NULL and IS NOT NULL take none, and other conditions take one. For example, keys
	 * ID with = and TS with BETWEEN give WHERE ID = ? AND TS BETWEEN ? AND ?.
	 */
	public boolean prepareDelete(String schemaName, String tableName, String[] codes, String[] condition, String cdc)
	{
		DatabaseMeta databaseMeta = data.dbupd.getDatabaseMeta();
		String table = databaseMeta.getQuotedSchemaTableCombination(schemaName, tableName);

		String sql = "DELETE FROM " + table + Const.CR;
		sql += "WHERE ";

		for (int i = 0; i < codes.length; i++)
		{
			if (i != 0) // 第一部分不加AND
			{
				sql += "AND   ";
			}
			sql += codes[i];

			if ("BETWEEN".equalsIgnoreCase(condition[i]))
			{
				sql += " BETWEEN ? AND ? ";
			}
			else if ("IS NULL".equalsIgnoreCase(condition[i]) || "IS NOT NULL".equalsIgnoreCase(condition[i]))
			{
				sql += " " + condition[i] + " ";
			}
			else
			{
				sql += " " + condition[i] + " ? ";
			}
		}

		try
		{
			if (log.isDetailed())
				log.logDetailed(toString(), "Setting update preparedStatement to [" + sql + "]");
			// stripCR removes the line breaks before the statement is prepared; on failure the SQL
			// error is printed, false is returned, and prepStatementDelete keeps its previous
			// value.
			data.prepStatementDelete = data.dbupd.getConnection().prepareStatement(databaseMeta.stripCR(sql));

			return true;
		}
		catch (SQLException ex)
		{
			data.dbupd.printSQLException(ex);
			return false;
		}

	}
}
