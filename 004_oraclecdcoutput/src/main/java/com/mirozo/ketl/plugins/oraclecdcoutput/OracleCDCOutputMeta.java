/*
 * Holds the settings of a step that writes change rows to a target table: connection, table name,
 * commit size, a set of key-comparison lists and a set of output-field lists. Settings come in
 * through loadXML (via readData) or readRep, which count the stored entries, call allocate, then
 * fill the arrays by index; getXML and saveRep write them back under the same tag and attribute
 * names. check and getSQLStatements open the configured connection to validate key columns or
 * build table and index DDL. getTriggerSql picks a trigger generator by database type. getDialog,
 * getStep and getStepData create the dialog, runtime step and data objects.
 */
package com.mirozo.ketl.plugins.oraclecdcoutput;

import com.mirozo.ketl.plugins.oraclecdcoutput.triggertable.DB2TriggerTable;
import com.mirozo.ketl.plugins.oraclecdcoutput.triggertable.KingbaseESTriggerTable;
import com.mirozo.ketl.plugins.oraclecdcoutput.triggertable.TriggerTableInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.compatibility.Row;
import org.pentaho.di.compatibility.Value;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.SQLStatement;
import org.pentaho.di.core.database.DB2DatabaseMeta;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.database.KingbaseESDatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.LongObjectId;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.shared.SharedObjectInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.tableoutput.TableOutputMeta;
import org.w3c.dom.Node;

public class OracleCDCOutputMeta extends TableOutputMeta implements StepMetaInterface {
	/**
	 * Target table; getXML writes it both as a top-level tag and inside lookup, but readData reads
	 * only the lookup copy.
	 */
	private String tableName;

	private DatabaseMeta database;

	/**
	 * keys, conditions, keyStream and keyStream2 are parallel: entry i of each describes one key
	 * comparison, so allocate sizes them equally and every loop indexes them together.
	 */
	private String[] keys;
	/**
	 * Parallel with outputFields, outputUpdate, OracleCDCLookup, OracleCDCStream and
	 * updateFieldNrs; its length sets how many output blocks getXML and saveRep write.
	 */
	private Integer[] outputFieldNrs;
	/**
	 * Stores only field names, as Values; getXML and saveRep read them back through
	 * getValue(i).getName().
	 */
	private Row outputFields;
	/**
	 * Entry i pairs with outputFields entry i; its name holds the stored "update" text.
	 */
	private Row outputUpdate;
	private String[] conditions;

	/**
	 * Same names as outputFields, filled alongside it in readData and readRep.
	 */
	private String[] OracleCDCLookup;

	private String[] keyStream2;
	private String[] keyStream;
	/**
	 * Sized by allocate and copied by clone; the load methods leave its entries null, so it is set
	 * only through setOracleCDCStream.
	 */
	private String[] OracleCDCStream;
	private Row updateFields;
	private Integer[] updateFieldNrs;
	/**
	 * Kept as text; readData and readRep convert it from a number, and saveRep converts it back
	 * with Const.toInt, falling back to 0.
	 */
	private String commitSize;
	/**
	 * Stored as the "isSession" tag inside lookup and as a repository boolean.
	 */
	boolean isSession;

	/**
	 * Matched without regard to case by isReservedField.
	 */
	private String[] reservedFields = { "OPERATION$", "CSCN$", "RSID$",
			"SOURCE_COLMAP$", "TARGET_COLMAP$", "COMMIT_TIMESTAMP$",
			"TIMESTAMP$", "USERNAME$", "ROW_ID$", "XIDUSN$", "XIDSLT$",
			"XIDSEQ$", "SYS_NC_OID$" };

	public String getCommitSize() {
		return commitSize;
	}

	/**
	 * The int is stored as its decimal text, e.g. 500 becomes "500".
	 */
	public void setCommitSize(int commitSize) {
		this.commitSize = Integer.toString(commitSize);
	}

	public DatabaseMeta getDatabase() {
		return this.database;
	}

	public void setDatabase(DatabaseMeta database) {
		this.database = database;
	}

	public String[] getKeys() {
		return this.keys;
	}

	public void setKeys(String[] keys) {
		this.keys = keys;
	}

	public String[] getKeyCondition() {
		return this.conditions;
	}

	public void setKeyCondition(String[] keyCondition) {
		this.conditions = keyCondition;
	}

	public String[] getKeyStream() {
		return this.keyStream;
	}

	public void setKeyStream(String[] keyStream) {
		this.keyStream = keyStream;
	}

	public String[] getKeyStream2() {
		return this.keyStream2;
	}

	public void setKeyStream2(String[] keyStream2) {
		this.keyStream2 = keyStream2;
	}

	public String getTableName() {
		return this.tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void loadXML(Node stepnode, List<DatabaseMeta> databases,
			Map<String, Counter> counters) throws KettleXMLException {

		readData(stepnode, databases);
	}

	/**
	 * Replaces every list with fresh empty storage, so it must run before any indexed fill. The
	 * Rows start empty and grow through addValue, so their sizes follow how many values are added,
	 * not nrOutputFields.
	 */
	public void allocate(int nrkeys, int nrOutputFields) {
		this.keys = new String[nrkeys];
		this.conditions = new String[nrkeys];
		this.outputFieldNrs = new Integer[nrOutputFields];
		this.outputFields = new Row();
		this.outputUpdate = new Row();
		this.keyStream = new String[nrkeys];
		this.keyStream2 = new String[nrkeys];
		this.OracleCDCLookup = new String[nrOutputFields];
		this.OracleCDCStream = new String[nrOutputFields];
		this.updateFieldNrs = new Integer[nrOutputFields];
		this.updateFields = new Row();
	}

	/**
	 * allocate() gives the copy its own arrays, so editing the clone's keys or lookup names never
	 * touches the original; the loops then copy the entries one by one.
	 */
	public Object clone() {
		// super.clone copies field references only; the allocate call below replaces the shared
		// arrays and Rows.
		OracleCDCOutputMeta retval = (OracleCDCOutputMeta) super.clone();
		retval.allocate(this.keys.length, this.outputFieldNrs.length);
		for (int i = 0; i < this.keys.length; i++) {
			retval.keys[i] = this.keys[i];
			retval.conditions[i] = this.conditions[i];
			retval.keyStream[i] = this.keyStream[i];
			retval.keyStream2[i] = this.keyStream2[i];
		}
		for (int i = 0; i < this.OracleCDCLookup.length; i++) {
			retval.OracleCDCLookup[i] = this.OracleCDCLookup[i];
			retval.OracleCDCStream[i] = this.OracleCDCStream[i];
			retval.outputFieldNrs[i] = this.outputFieldNrs[i];
			retval.updateFieldNrs[i] = this.updateFieldNrs[i];
		}
		// addRow appends the source values into the clone's freshly created empty Rows, so the two
		// objects do not share Row instances.
		retval.outputFields.addRow(this.outputFields);
		retval.outputUpdate.addRow(this.outputUpdate);
		return retval;
	}

	/**
	 * Expects the step node to hold connection and commit tags plus a lookup node containing key,
	 * output_fieldNrs, outputFields and outputUpdate children.
	 */
	private void readData(Node stepnode,
			List<? extends SharedObjectInterface> databases)
			throws KettleXMLException {
		try {
			String con = XMLHandler.getTagValue(stepnode, "connection");
			// The connection is found by its stored name among the available databases.
			this.database = DatabaseMeta.findDatabase(databases, con);
			String csize = XMLHandler.getTagValue(stepnode, "commit");
			// Const.toInt falls back to 0 for absent or non-numeric text, so a missing commit tag
			// becomes "0".
			this.commitSize = Integer
					.toString(Const.toInt(csize, 0));

			this.tableName = XMLHandler.getTagValue(stepnode, "lookup", "table");

			Node lookup = XMLHandler.getSubNode(stepnode, "lookup");

			// The two counts decide array sizes. The output count comes from the outputFields
			// nodes, while the loop below reads the same number of output_fieldNrs and
			// outputUpdate nodes; getXML always writes the three in equal numbers.
			int nrkeys = XMLHandler.countNodes(lookup, "key");

			int nrOutputFields = XMLHandler.countNodes(lookup, "outputFields");

			// Only "Y", in any case, turns session on; an absent tag gives false.
			this.isSession = "Y".equalsIgnoreCase(XMLHandler.getTagValue(
					lookup, "isSession"));

			allocate(nrkeys, nrOutputFields);

			for (int i = 0; i < nrkeys; i++) {
				Node knode = XMLHandler.getSubNodeByNr(lookup, "key", i);

				this.keys[i] = XMLHandler.getTagValue(knode, "field");
				this.conditions[i] = XMLHandler.getTagValue(knode, "condition");
				this.keyStream[i] = XMLHandler.getTagValue(knode, "name");
				this.keyStream2[i] = XMLHandler.getTagValue(knode, "name2");
			}

			for (int i = 0; i < nrOutputFields; i++) {
				Node knode = XMLHandler.getSubNodeByNr(lookup,
						"output_fieldNrs", i);
				// A missing or non-numeric fieldNr makes Integer.valueOf throw, which the catch
				// below wraps.
				this.outputFieldNrs[i] = Integer.valueOf(XMLHandler.getTagValue(
						knode, "fieldNr"));
			}
			for (int i = 0; i < nrOutputFields; i++) {
				Node knode = XMLHandler.getSubNodeByNr(lookup,
						"outputFields", i);
				this.outputFields.addValue(new Value(XMLHandler.getTagValue(
						knode, "field")));
				// Keeps a separate String copy of the same name placed in outputFields.
				this.OracleCDCLookup[i] = new String(XMLHandler.getTagValue(
						knode, "field"));
			}
			for (int i = 0; i < nrOutputFields; i++) {
				Node knode = XMLHandler.getSubNodeByNr(lookup,
						"outputUpdate", i);
				this.outputUpdate.addValue(new Value(XMLHandler.getTagValue(
						knode, "update")));
			}
		} catch (Exception e) {
			// Any failure while parsing, including number conversion, surfaces as one
			// KettleXMLException carrying the cause.
			throw new KettleXMLException(
					Messages.getString("OracleCDCOutputMeta.Exception.UnableToReadStepInfoFromXML"),
					e);
		}
	}

	public void setDefault() {
		this.database = null;

		this.commitSize = Integer.toString(0);

		this.tableName = Messages.getString("OracleCDCOutputMeta.DefaultTableName");

		// allocate(0, 0) leaves empty arrays, so getXML, saveRep and clone loop zero times over a
		// default step.
		allocate(0, 0);

		// Safe to null because every loop over the key arrays is bounded by keys.length, which is
		// 0 here.
		this.keyStream = null;
		this.keyStream2 = null;
		this.isSession = false;
	}

	public String getXML() {
		StringBuffer retval = new StringBuffer();

		// With no connection set, an empty connection tag is written.
		retval.append(
				"    "
						+ XMLHandler.addTagValue(
								"connection",
								this.database == null ? ""
										: this.database.getName()));
		retval.append(
				"    " + XMLHandler.addTagValue("commit", this.commitSize));
		retval.append(
				"    " + XMLHandler.addTagValue("table", this.tableName));

		retval.append("    <lookup>").append(Const.CR);

		retval.append(
				"      " + XMLHandler.addTagValue("table", this.tableName));
		// The boolean is written through XMLHandler, which emits Y or N, matching the "Y" test in
		// readData.
		retval.append(
				"      " + XMLHandler.addTagValue("isSession", getSession()));
		for (int i = 0; i < this.keys.length; i++) {
			retval.append("      <key>").append(Const.CR);
			retval.append(
					"        " + XMLHandler.addTagValue("field", this.keys[i]));
			retval.append(
					"        "
							+ XMLHandler.addTagValue("condition",
									this.conditions[i]));
			retval.append(
					"        "
							+ XMLHandler.addTagValue("name",
									this.keyStream[i]));
			retval.append(
					"        "
							+ XMLHandler.addTagValue("name2",
									this.keyStream2[i]));
			retval.append("        </key>").append(Const.CR);
		}
		// All three output loops run to outputFieldNrs.length, so outputFields and outputUpdate
		// must hold at least that many values. For two output fields this writes two
		// output_fieldNrs blocks, then two outputFields blocks, then two outputUpdate blocks.
		for (int i = 0; i < this.outputFieldNrs.length; i++) {
			retval.append("        <output_fieldNrs>").append(Const.CR);

			retval.append(
					"            "
							+ XMLHandler.addTagValue("fieldNr",this.outputFieldNrs[i]
											.intValue()));

			retval.append("        </output_fieldNrs>").append(Const.CR);
		}
		for (int i = 0; i < this.outputFieldNrs.length; i++) {
			retval.append("      <outputFields>").append(Const.CR);

			retval.append(
					"         "
							+ XMLHandler.addTagValue("field",this.outputFields.getValue(i).getName()));

			retval.append("      </outputFields>").append(Const.CR);
		}
		for (int i = 0; i < this.outputFieldNrs.length; i++) {
			retval.append("      <outputUpdate>").append(Const.CR);

			retval.append(
					"         "
							+ XMLHandler.addTagValue("update",this.outputUpdate.getValue(i).getName()));

			retval.append("      </outputUpdate>").append(Const.CR);
		}

		retval.append("      </lookup>").append(Const.CR);

		return retval.toString();
	}

	public void readRep(Repository rep, ObjectId id_step,
			List<DatabaseMeta> databases, Map<String, Counter> counters)
			throws KettleException {
		try {
			// The repository stores the connection id as an integer, wrapped here as a
			// LongObjectId for the lookup.
			ObjectId id_connection = new LongObjectId(rep
					.getStepAttributeInteger(id_step, "id_connection"));
			this.database = DatabaseMeta.findDatabase(databases, id_connection);
			this.commitSize = Integer.toString((int) rep.getStepAttributeInteger(id_step, "commit"));
			this.tableName = rep.getStepAttributeString(id_step, "table");
			this.isSession = rep.getStepAttributeBoolean(id_step, "isSession");
			// The number of key_field entries sizes all four key arrays; the number of
			// output_fieldNrs entries sizes the output lists.
			int nrkeys = rep.countNrStepAttributes(id_step, "key_field");
			int nroutputs = rep.countNrStepAttributes(id_step, "output_fieldNrs");

			allocate(nrkeys, nroutputs);

			for (int i = 0; i < nrkeys; i++) {
				this.keys[i] = rep.getStepAttributeString(id_step, i,
						"key_field");
				this.keyStream[i] = rep.getStepAttributeString(id_step, i,
						"key_name");
				this.keyStream2[i] = rep.getStepAttributeString(id_step, i,
						"key_name2");
				this.conditions[i] = rep.getStepAttributeString(id_step, i,
						"conditions");
			}
			for (int i = 0; i < nroutputs; i++) {
				// The repository returns a long; the cast narrows it before autoboxing into the
				// Integer array.
				this.outputFieldNrs[i] = (int) rep.getStepAttributeInteger(id_step, i, "output_fieldNrs");
			}
			for (int i = 0; i < nroutputs; i++) {
				// Output names are read twice, once as a Row value and once as a String copy,
				// matching readData.
				this.outputFields.addValue(new Value(rep.getStepAttributeString(id_step, i, "output_field")));
				this.OracleCDCLookup[i] = new String(rep.getStepAttributeString(id_step, i, "output_field"));
			}
			for (int i = 0; i < nroutputs; i++) {
				this.outputUpdate.addValue(new Value(rep.getStepAttributeString(id_step, i, "value_update")));
			}
		} catch (Exception e) {
			throw new KettleException(
					Messages.getString("OracleCDCOutputMeta.Exception.UnexpectedErrorInReadingStepInfo"),
					e);
		}
	}

	/**
	 * Uses the same attribute names that readRep reads, so a saved step reloads with the same
	 * counts.
	 */
	public void saveRep(Repository rep, ObjectId id_transformation,
			ObjectId id_step) throws KettleException {
		try {
			rep.saveDatabaseMetaStepAttribute(id_transformation, id_step,
					"id_connection", this.database);

			rep.saveStepAttribute(id_transformation, id_step, "commit",
					Const.toInt(this.commitSize, 0));
			rep.saveStepAttribute(id_transformation, id_step, "table",
					this.tableName);
			rep.saveStepAttribute(id_transformation, id_step, "isSession",
					getSession());
			for (int i = 0; i < this.keys.length; i++) {
				rep.saveStepAttribute(id_transformation, id_step, i,
						"key_field", this.keys[i]);
				rep.saveStepAttribute(id_transformation, id_step, i,
						"conditions", this.conditions[i]);
				rep.saveStepAttribute(id_transformation, id_step, i, "key_name",
						this.keyStream[i]);
				rep.saveStepAttribute(id_transformation, id_step, i,
						"key_name2", this.keyStream2[i]);
			}

			for (int i = 0; i < this.outputFieldNrs.length; i++) {
				rep.saveStepAttribute(id_transformation, id_step, i,
						"output_fieldNrs", this.outputFieldNrs[i].intValue());
			}
			// These loops run to outputFields.size() while the fieldNrs loop runs to
			// outputFieldNrs.length; readRep sizes everything by the output_fieldNrs count.
			for (int i = 0; i < this.outputFields.size(); i++) {
				rep.saveStepAttribute(id_transformation, id_step, i,
						"output_field",
						this.outputFields.getValue(i).getName());
			}
			for (int i = 0; i < this.outputFields.size(); i++) {
				rep.saveStepAttribute(id_transformation, id_step, i,
						"value_update", this.outputUpdate.getValue(i).getName());
			}
			if (this.database != null) {
				// Records that this step uses the connection, in addition to the id_connection
				// attribute saved above.
				rep.insertStepDatabase(id_transformation, id_step,
						this.database.getObjectId());
			}
		} catch (Exception e) {
			throw new KettleException(
					Messages.getString("OracleCDCOutputMeta.Exception.UnableToSaveStepInfo")
							+ id_step, e);
		}
	}

	/**
	 * Passes the incoming row through unchanged, or an empty Row when none is given; the step adds
	 * no fields of its own.
	 */
	public Row getFields(Row r, String name, Row info)
			throws KettleStepException {
		Row row;
		if (r == null)
			row = new Row();
		else {
			row = r;
		}

		return row;
	}

	public void check(List<CheckResultInterface> remarks, TransMeta transMeta,
			StepMeta stepinfo, RowMetaInterface prev, String[] input,
			String[] output, RowMetaInterface info) {
		// Remarks are only added when a connection is configured.
		String error_message = "";
		if (this.database != null) {
			Database db = new Database(this.database);
			try {
				db.connect();

				CheckResult cr;
				// A non-empty table name earns an OK remark; the table's columns are then read to
				// confirm that each key column exists.
				if ((this.tableName != null) && (this.tableName.length() != 0)) {
					CheckResult cr1 = new CheckResult(
							CheckResult.TYPE_RESULT_OK,
							Messages.getString("OracleCDCOutputMeta.CheckResult.TablenameOK"),
							stepinfo);
					remarks.add(cr1);

					boolean first = true;
					boolean error_found = false;
					error_message = "";

					RowMetaInterface r = db.getTableFields(this.tableName);
					if (r != null) {
						cr1 = new CheckResult(
								CheckResult.TYPE_RESULT_OK,
								Messages.getString("OracleCDCOutputMeta.CheckResult.VisitTableSuccessfully"),
								stepinfo);
						remarks.add(cr1);

						// Missing keys are gathered into one error. For keys ID and CODE with CODE
						// absent, the message is the header line followed by a tab-indented line
						// naming CODE.
						for (int i = 0; i < this.keys.length; i++) {
							String lufield = this.keys[i];

							ValueMetaInterface v = r.searchValueMeta(lufield);
							if (v == null) {
								if (first) {
									first = false;
									error_message = error_message
											+ Messages.getString("OracleCDCOutputMeta.CheckResult.MissingCompareFieldsInTargetTable")
											+ Const.CR;
								}
								error_found = true;
								error_message = error_message + "\t\t"
										+ lufield + Const.CR;
							}

						}

						if (error_found)
							cr1 = new CheckResult(CheckResult.TYPE_RESULT_ERROR, error_message, stepinfo);
						else {
							cr1 = new CheckResult(CheckResult.TYPE_RESULT_OK,
									Messages.getString("OracleCDCOutputMeta.CheckResult.FoundLookupFields"),
									stepinfo);
						}

						remarks.add(cr1);
					} else {
						error_message = Messages.getString("OracleCDCOutputMeta.CheckResult.CouldNotReadTableInfo");
						cr1 = new CheckResult(CheckResult.TYPE_RESULT_ERROR, error_message, stepinfo);
						remarks.add(cr1);
					}
				} else {
					// An empty or null table name yields an error remark and skips the key check.
					error_message = Messages.getString("OracleCDCOutputMeta.CheckResult.InvalidConnection");
					cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, error_message, stepinfo);
					remarks.add(cr);
				}

				// The input-step check runs whatever the table outcome, reporting whether any step
				// feeds this one.
				if (input.length > 0) {
					cr = new CheckResult(
							CheckResult.TYPE_RESULT_OK,
							Messages.getString("OracleCDCOutputMeta.CheckResult.StepReceivingInfo"),
							stepinfo);
					remarks.add(cr);
				} else {
					cr = new CheckResult(
							CheckResult.TYPE_RESULT_ERROR,
							Messages.getString("OracleCDCOutputMeta.CheckResult.NoInputReceived"),
							stepinfo);
					remarks.add(cr);
				}
			} catch (Exception e) {
				// A connect or metadata failure becomes a single error remark with the exception
				// text; the finally block disconnects in every case.
				remarks.add(new CheckResult(CheckResult.TYPE_RESULT_ERROR,
						Messages.getString("OracleCDCOutputMeta.CheckResult.ErrorOccurred") + e.getMessage(),
						stepinfo));
			} finally {
				db.disconnect();
			}
		}
	}

	public SQLStatement getSQLStatements(TransMeta transMeta,
			StepMeta stepMeta, Row prev) {
		SQLStatement retval = new SQLStatement(stepMeta.getName(),
				this.database, null);

		// Each failed guard (no connection, no incoming fields, no table name) sets an error on
		// the returned statement instead of SQL.
		if (this.database != null) {
			if ((prev != null) && (prev.size() > 0)) {
				if ((this.tableName != null) && (this.tableName.length() > 0)) {
					Database db = new Database(this.database);
					try {
						db.connect();

						// The table DDL is built from the incoming fields.
						RowMetaInterface fields = new RowMeta();
						// Converts each legacy Row value into a ValueMeta with the same name,
						// type, length and precision so getDDL can build the table statement.
						for (int i = 0; i < prev.size(); i++) {
							ValueMeta field = new ValueMeta(prev.getValue(i).getName(), prev.getValue(i).getType());
							field.setLength(prev.getValue(i).getLength(), prev.getValue(i).getPrecision());
							fields.addValueMeta(field);
						}
						String cr_table = db.getDDL(this.tableName, fields);

						String cr_index = "";
						String[] idx_fields = null;
						if ((this.keys != null) && (this.keys.length > 0)) {
							idx_fields = new String[this.keys.length];
							for (int i = 0; i < this.keys.length; i++)
								idx_fields[i] = this.keys[i];
						} else {
							// Without keys an error is set but processing continues, so the table
							// DDL may still be returned along with the error.
							retval.setError(Messages.getString("OracleCDCOutputMeta.CheckResult.KeyFieldsRequired"));
						}

						if ((idx_fields != null)
								&& (idx_fields.length > 0)
								&& (!db.checkIndexExists(this.tableName,
										idx_fields))) {
							// An index is proposed only if none already covers these columns. For
							// table ORDERS the name becomes idx_ORDERS_lookup.
							String indexname = "idx_" + this.tableName
									+ "_lookup";
							cr_index = db.getCreateIndexStatement(
									this.tableName, indexname, idx_fields, false,
									false, false, true);
						}

						String sql = cr_table + cr_index;
						// Empty combined text means nothing needs running, reported as null SQL.
						if (sql.length() == 0)
							retval.setSQL(null);
						else
							retval.setSQL(sql);
					} catch (KettleException e) {
						retval.setError(Messages.getString("OracleCDCOutputMeta.Returnvalue.ErrorOccurred")
								+ e.getMessage());
					} finally {
						db.disconnect();
					}
				} else {
					retval.setError(Messages.getString("OracleCDCOutputMeta.Returnvalue.NoTableDefinedOnConnection"));
				}
			} else {
				retval.setError(Messages.getString("OracleCDCOutputMeta.Returnvalue.NoReceivingAnyFields"));
			}
		} else {
			retval.setError(Messages.getString("OracleCDCOutputMeta.Returnvalue.NoConnectionDefined"));
		}

		return retval;
	}

	/**
	 * Adds no entries to the impact list.
	 */
	@SuppressWarnings("rawtypes")
	public void analyseImpact(ArrayList impact, TransMeta transMeta,
			StepMeta stepMeta, Row prev, String[] input, String[] output,
			Row info) throws KettleStepException {
	}

	public StepDialogInterface getDialog(Shell shell, StepMetaInterface info,
			TransMeta transMeta, String name) {
		return new OracleCDCOutputDialog(shell, info, transMeta, name);
	}

	public StepInterface getStep(StepMeta stepMeta,
			StepDataInterface stepDataInterface, int cnr, TransMeta tr,
			Trans trans) {
		return new OracleCDCOutput(stepMeta, stepDataInterface, cnr, tr, trans);
	}

	public StepDataInterface getStepData() {
		return new OracleCDCOutputData();
	}

	public DatabaseMeta[] getUsedDatabaseConnections() {
		// This step's own connection takes precedence; the superclass answer is used only when it
		// is unset.
		if (this.database != null) {
			return new DatabaseMeta[] { this.database };
		}
		return super.getUsedDatabaseConnections();
	}

	/**
	 * Compares without regard to case, so "operation$" matches; a null name matches nothing and
	 * returns false.
	 */
	public boolean isReservedField(String name) {
		boolean ret = false;
		for (String f : this.reservedFields) {
			if (f.equalsIgnoreCase(name)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public Row getOutputFields() {
		return this.outputFields;
	}

	public Row getOutputUpdate() {
		return this.outputUpdate;
	}

	/**
	 * Stores the given Row itself rather than a copy, so later changes by the caller show here.
	 */
	public void setOutputFields(Row r) {
		this.outputFields = r;
	}

	public void setOutputUpdate(Row r) {
		this.outputUpdate = r;
	}

	public Integer[] getOutputFieldNrs() {
		return this.outputFieldNrs;
	}

	public void setOutputFieldNrs(Integer[] r) {
		this.outputFieldNrs = r;
	}

	public String[] getOracleCDCLookup() {
		return this.OracleCDCLookup;
	}

	public void setOracleCDCLookup(String[] OracleCDCLookup) {
		this.OracleCDCLookup = OracleCDCLookup;
	}

	public String[] getOracleCDCStream() {
		return this.OracleCDCStream;
	}

	public void setOracleCDCStream(String[] OracleCDCStream) {
		this.OracleCDCStream = OracleCDCStream;
	}

	/**
	 * Appends to the existing Row instead of replacing it, so repeated calls accumulate fields.
	 */
	public void setUpdateFields(Row fields) {
		this.updateFields.addRow(fields);
	}

	public Row getUpdateFields() {
		return this.updateFields;
	}

	public Integer[] getUpdateFieldNrs() {
		return this.updateFieldNrs;
	}

	/**
	 * Copies into the array made by the last allocate, so r must be no longer than the output
	 * count used there.
	 */
	public void setUpdateFieldNrs(Integer[] r) {
		for (int i = 0; i < r.length; i++)
			this.updateFieldNrs[i] = r[i];
	}

	public boolean supportsErrorHandling() {
		return true;
	}

	/**
	 * The generator is chosen by the class of databaseType's database interface: DB2 or
	 * KingbaseES. The SQL is built as the replication table followed by the insert, delete and
	 * update triggers. For any other type, the returned text is a localized message rather than
	 * SQL.
	 */
	public String getTriggerSql(DatabaseMeta conn, String tableName,
			DatabaseMeta databaseType) {
		String sql = "";
		TriggerTableInterface create = null;

		if ((databaseType.getDatabaseInterface() instanceof DB2DatabaseMeta)) {
			create = new DB2TriggerTable();
		}

		if ((databaseType.getDatabaseInterface() instanceof KingbaseESDatabaseMeta)) {
			create = new KingbaseESTriggerTable();
		}

		if (create != null) {
			sql = create.createReptable(conn, tableName);
			sql = sql + create.createInsertTrigger(conn, tableName);
			sql = sql + create.createDeleteTrigger(conn, tableName);
			sql = sql + create.createUpdateTrigger(conn, tableName);
		} else {
			sql = Messages.getString("OracleCDCOutput.SQL.UnsupportMessage");
		}

		return sql;
	}

	public boolean getSession() {
		return this.isSession;
	}

	public void setSession(boolean session) {
		this.isSession = session;
	}
}
