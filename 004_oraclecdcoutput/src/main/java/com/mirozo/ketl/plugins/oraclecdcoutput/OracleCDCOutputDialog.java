/*
 * Edits an OracleCDCOutputMeta in a modal SWT dialog. open() lays out one labelled row per scalar
 * setting, a key table and an update-field table, fills them from the meta with getData(), and
 * runs the event loop until OK or Cancel disposes the shell. getInfo() is the one path from
 * widgets back to a meta: ok() points it at the live meta, while the SQL button points it at a
 * fresh meta so a preview leaves the step untouched. The changed flag taken when the dialog opens
 * is put back after loading and on cancel, so only the user's own edits mark the step as changed.
 */
package com.mirozo.ketl.plugins.oraclecdcoutput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.compatibility.Row;
import org.pentaho.di.compatibility.Value;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.SQLStatement;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.core.widget.TableView;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

/**
 * Settings dialog for OracleCDCOutputMeta: connection, target table, commit size, session flag, the
 * key comparisons and the fields to write with their update flags. Values are copied into the meta
 * only when OK is pressed.
 */
public class OracleCDCOutputDialog extends BaseStepDialog implements StepDialogInterface
{
	/**
	 * The comparators a key can use, as OracleCDCOutput and prepareDelete build them.
	 */
	private static final String[] CONDITIONS = { "=", "<>", "<", "<=", ">", ">=", "LIKE", "BETWEEN", "IS NULL",
			"IS NOT NULL" };

	/**
	 * The step's live settings: read by getData(), written by getInfo() only through ok(), and
	 * used as they stand by the Get and trigger buttons.
	 */
	private OracleCDCOutputMeta input;

	private Label wlConnection, wlTable, wlCommit, wlSession, wlKey, wlReturn;

	private CCombo wConnection;

	private Text wTable, wCommit;

	private Button wSession;

	/**
	 * wKey holds, for each key, the table column, the comparator and up to two stream fields;
	 * wReturn holds a column name and its Y/N update flag.
	 */
	private TableView wKey, wReturn;

	private Button wSQL, wTrigger;

	private Listener lsSQL, lsTrigger;

	public OracleCDCOutputDialog(Shell parent, Object in, TransMeta transMeta, String sname)
	{
		super(parent, (BaseStepMeta) in, transMeta, sname);
		input = (OracleCDCOutputMeta) in;
	}

	/**
	 * Builds the dialog and blocks until ok() or cancel() disposes the shell. A null result means
	 * the dialog was cancelled.
	 */
	public String open()
	{
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// Any edit to a text or combo marks the meta as changed at once, before OK is pressed;
		// cancel() later puts the flag back.
		ModifyListener lsMod = new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				input.setChanged();
			}
		};
		// Taken before getData() fills the widgets, because those setText calls fire the modify
		// listener and would otherwise mark an untouched step as changed.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 6;
		formLayout.marginHeight = 5;
		shell.setLayout(formLayout);
		shell.setText(Messages.getString("OracleCDCOutputDialog.Shell.Title"));

		// Labels span from the left edge to this percentage of the width, and inputs from it to
		// the right edge; see labelData and fieldData.
		int middle = props.getMiddlePct();
		int margin = 4;

		// Stepname line
		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText(Messages.getString("OracleCDCOutputDialog.Stepname.Label"));
		props.setLook(wlStepname);
		fdlStepname = new FormData();
		fdlStepname.left = new FormAttachment(0, 0);
		fdlStepname.right = new FormAttachment(middle, -margin);
		fdlStepname.top = new FormAttachment(0, margin);
		wlStepname.setLayoutData(fdlStepname);
		wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wStepname.setText(stepname);
		props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		fdStepname = new FormData();
		fdStepname.left = new FormAttachment(middle, 0);
		fdStepname.top = new FormAttachment(0, margin);
		fdStepname.right = new FormAttachment(100, 0);
		wStepname.setLayoutData(fdStepname);

		// Connection line: the transformation's connections
		wlConnection = new Label(shell, SWT.RIGHT);
		wlConnection.setText(Messages.getString("OracleCDCOutputDialog.Connection.Label"));
		props.setLook(wlConnection);
		// Each row below the step name hangs off the widget above it, so inserting a row means
		// re-pointing the next row's top attachment.
		wlConnection.setLayoutData(labelData(wStepname, middle, margin));
		// Read-only, so only the name of a defined connection can be chosen; an empty text
		// resolves to no connection in getInfo().
		wConnection = new CCombo(shell, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		for (DatabaseMeta db : transMeta.getDatabases())
		{
			wConnection.add(db.getName());
		}
		props.setLook(wConnection);
		wConnection.addModifyListener(lsMod);
		wConnection.setLayoutData(fieldData(wStepname, middle, margin));

		// Target table
		wlTable = new Label(shell, SWT.RIGHT);
		wlTable.setText(Messages.getString("OracleCDCOutputDialog.TargetTable.Label"));
		props.setLook(wlTable);
		wlTable.setLayoutData(labelData(wConnection, middle, margin));
		wTable = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wTable);
		wTable.addModifyListener(lsMod);
		wTable.setLayoutData(fieldData(wConnection, middle, margin));

		// Commit size
		wlCommit = new Label(shell, SWT.RIGHT);
		wlCommit.setText(Messages.getString("OracleCDCOutputDialog.CommitSize.Label"));
		props.setLook(wlCommit);
		wlCommit.setLayoutData(labelData(wTable, middle, margin));
		wCommit = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(wCommit);
		wCommit.addModifyListener(lsMod);
		wCommit.setLayoutData(fieldData(wTable, middle, margin));

		// Session flag
		wlSession = new Label(shell, SWT.RIGHT);
		wlSession.setText(Messages.getString("OracleCDCOutputDialog.Session.Label"));
		props.setLook(wlSession);
		wlSession.setLayoutData(labelData(wCommit, middle, margin));
		wSession = new Button(shell, SWT.CHECK);
		props.setLook(wSession);
		wSession.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				input.setChanged();
			}
		});
		wSession.setLayoutData(fieldData(wCommit, middle, margin));

		// Keys to look the target row up with
		wlKey = new Label(shell, SWT.NONE);
		wlKey.setText(Messages.getString("OracleCDCOutputDialog.Keys.Label"));
		props.setLook(wlKey);
		FormData fdlKey = new FormData();
		fdlKey.left = new FormAttachment(0, 0);
		fdlKey.top = new FormAttachment(wSession, margin * 2);
		wlKey.setLayoutData(fdlKey);

		ColumnInfo[] ciKey = new ColumnInfo[] {
				new ColumnInfo(Messages.getString("OracleCDCOutputDialog.ColumnInfo.TableField"),
						ColumnInfo.COLUMN_TYPE_TEXT),
				new ColumnInfo(Messages.getString("OracleCDCOutputDialog.ColumnInfo.Comparator"),
						ColumnInfo.COLUMN_TYPE_CCOMBO, CONDITIONS),
				new ColumnInfo(Messages.getString("OracleCDCOutputDialog.ColumnInfo.StreamField1"),
						ColumnInfo.COLUMN_TYPE_TEXT),
				new ColumnInfo(Messages.getString("OracleCDCOutputDialog.ColumnInfo.StreamField2"),
						ColumnInfo.COLUMN_TYPE_TEXT) };
		// Created with exactly one row per stored key, because getData() fills the rows with
		// getItem(i) and needs that many to exist.
		wKey = new TableView(transMeta, shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL, ciKey,
				input.getKeys().length, lsMod, props);
		FormData fdKey = new FormData();
		fdKey.left = new FormAttachment(0, 0);
		fdKey.top = new FormAttachment(wlKey, margin);
		fdKey.right = new FormAttachment(100, 0);
		fdKey.height = 100;
		wKey.setLayoutData(fdKey);

		// Fields to write, with their update flags
		wlReturn = new Label(shell, SWT.NONE);
		wlReturn.setText(Messages.getString("OracleCDCOutputDialog.UpdateFields.Label"));
		props.setLook(wlReturn);
		FormData fdlReturn = new FormData();
		fdlReturn.left = new FormAttachment(0, 0);
		fdlReturn.top = new FormAttachment(wKey, margin * 2);
		wlReturn.setLayoutData(fdlReturn);

		ColumnInfo[] ciReturn = new ColumnInfo[] {
				new ColumnInfo(Messages.getString("OracleCDCOutputDialog.ColumnInfo.TableField"),
						ColumnInfo.COLUMN_TYPE_TEXT),
				new ColumnInfo(Messages.getString("OracleCDCOutputDialog.ColumnInfo.Update"),
						ColumnInfo.COLUMN_TYPE_CCOMBO, new String[] { "Y", "N" }) };
		// The row count matches getOracleCDCLookup().length, for the same reason as the key table.
		wReturn = new TableView(transMeta, shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL, ciReturn,
				input.getOracleCDCLookup().length, lsMod, props);

		// Some buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(Messages.getString("System.Button.OK"));
		wGet = new Button(shell, SWT.PUSH);
		wGet.setText(Messages.getString("OracleCDCOutputDialog.GetFields.Button"));
		wSQL = new Button(shell, SWT.PUSH);
		wSQL.setText(Messages.getString("OracleCDCOutputDialog.SQL.Button"));
		wTrigger = new Button(shell, SWT.PUSH);
		wTrigger.setText(Messages.getString("OracleCDCOutputDialog.TriggerSQL.Button"));
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(Messages.getString("System.Button.Cancel"));

		setButtonPositions(new Button[] { wOK, wGet, wSQL, wTrigger, wCancel }, margin, null);

		FormData fdReturn = new FormData();
		fdReturn.left = new FormAttachment(0, 0);
		fdReturn.top = new FormAttachment(wlReturn, margin);
		fdReturn.right = new FormAttachment(100, 0);
		// Stretches the update-field table down to just above the button row, so it takes up the
		// space gained when the dialog is resized.
		fdReturn.bottom = new FormAttachment(wOK, -2 * margin);
		fdReturn.height = 150;
		wReturn.setLayoutData(fdReturn);

		// Add listeners
		lsCancel = new Listener()
		{
			public void handleEvent(Event e)
			{
				cancel();
			}
		};
		lsGet = new Listener()
		{
			public void handleEvent(Event e)
			{
				get();
			}
		};
		lsSQL = new Listener()
		{
			public void handleEvent(Event e)
			{
				create();
			}
		};
		lsTrigger = new Listener()
		{
			public void handleEvent(Event e)
			{
				createTrigger();
			}
		};
		lsOK = new Listener()
		{
			public void handleEvent(Event e)
			{
				ok();
			}
		};

		wCancel.addListener(SWT.Selection, lsCancel);
		wGet.addListener(SWT.Selection, lsGet);
		wSQL.addListener(SWT.Selection, lsSQL);
		wTrigger.addListener(SWT.Selection, lsTrigger);
		wOK.addListener(SWT.Selection, lsOK);

		// Pressing Enter in the step name or table field acts like OK.
		lsDef = new SelectionAdapter()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				ok();
			}
		};
		wStepname.addSelectionListener(lsDef);
		wTable.addSelectionListener(lsDef);

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter()
		{
			public void shellClosed(ShellEvent e)
			{
				cancel();
			}
		});

		setSize();

		getData();
		// Undoes the marks that getData() left through the modify listeners.
		input.setChanged(changed);

		shell.open();
		// Blocks the caller until the shell is disposed; stepname then holds the new name after
		// OK, or null after Cancel.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		return stepname;
	}

	/**
	 * Places a label left of the middle line, under the given control, with its right edge pulled
	 * in by margin to leave a gap before the input.
	 */
	private static FormData labelData(org.eclipse.swt.widgets.Control above, int middle, int margin)
	{
		FormData fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(middle, -margin);
		fd.top = new FormAttachment(above, margin);
		return fd;
	}

	/**
	 * Places an input from the middle line to the right edge, under the given control.
	 */
	private static FormData fieldData(org.eclipse.swt.widgets.Control above, int middle, int margin)
	{
		FormData fd = new FormData();
		fd.left = new FormAttachment(middle, 0);
		fd.top = new FormAttachment(above, margin);
		fd.right = new FormAttachment(100, 0);
		return fd;
	}

	/**
	 * Copies the meta into the widgets. Null strings leave a cell or field blank.
	 */
	public void getData()
	{
		if (input.getDatabase() != null)
		{
			wConnection.setText(input.getDatabase().getName());
		}
		if (input.getTableName() != null)
		{
			wTable.setText(input.getTableName());
		}
		if (input.getCommitSize() != null)
		{
			wCommit.setText(input.getCommitSize());
		}
		wSession.setSelection(input.getSession());

		// Text columns start at 1 because column 0 holds the row number that setRowNums() writes.
		// All four key arrays are read at the same index, so they must be at least as long as
		// getKeys().
		for (int i = 0; i < input.getKeys().length; i++)
		{
			TableItem item = wKey.table.getItem(i);
			item.setText(1, Const.NVL(input.getKeys()[i], ""));
			item.setText(2, Const.NVL(input.getKeyCondition()[i], ""));
			item.setText(3, Const.NVL(input.getKeyStream()[i], ""));
			item.setText(4, Const.NVL(input.getKeyStream2()[i], ""));
		}
		for (int i = 0; i < input.getOracleCDCLookup().length; i++)
		{
			TableItem item = wReturn.table.getItem(i);
			item.setText(1, Const.NVL(input.getOracleCDCLookup()[i], ""));
			// The update flag is stored as the name of the Value at the same index, which is how
			// getInfo() writes it.
			item.setText(2, Const.NVL(input.getOutputUpdate().getValue(i).getName(), ""));
		}
		wKey.setRowNums();
		wKey.optWidth(true);
		wReturn.setRowNums();
		wReturn.optWidth(true);
	}

	/**
	 * A null stepname is what open() returns to signal cancel. The changed flag is reset to its
	 * value from when the dialog opened.
	 */
	private void cancel()
	{
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	/**
	 * Stores the widgets in the given meta. A key without comparator gets =, an update field
	 * without flag gets Y.
	 */
	private void getInfo(OracleCDCOutputMeta info)
	{
		// Looks the connection up by the combo's text among the transformation's connections; with
		// no match, the meta is left without a connection.
		info.setDatabase(DatabaseMeta.findDatabase(transMeta.getDatabases(), wConnection.getText()));
		// Text that is not a number, such as an empty field or "7x", becomes 0.
		info.setCommitSize(Const.toInt(wCommit.getText(), 0));
		info.setTableName(wTable.getText());
		info.setSession(wSession.getSelection());

		// Only rows with content are counted, so blank rows, including the trailing one that get()
		// adds, are dropped and the arrays are sized to match.
		int nrkeys = wKey.nrNonEmpty();
		int nrfields = wReturn.nrNonEmpty();
		info.allocate(nrkeys, nrfields);

		for (int i = 0; i < nrkeys; i++)
		{
			TableItem item = wKey.getNonEmpty(i);
			info.getKeys()[i] = item.getText(1);
			info.getKeyCondition()[i] = Const.isEmpty(item.getText(2)) ? "=" : item.getText(2);
			info.getKeyStream()[i] = item.getText(3);
			// Example: a row holding "id", "", "id", "" becomes key id with condition =, stream
			// field id and a null second stream field.
			info.getKeyStream2()[i] = Const.isEmpty(item.getText(4)) ? null : item.getText(4);
		}
		for (int i = 0; i < nrfields; i++)
		{
			TableItem item = wReturn.getNonEmpty(i);
			// The same name serves as both table column and stream field, so a field can only be
			// written to a column of the same name.
			info.getOracleCDCLookup()[i] = item.getText(1);
			info.getOracleCDCStream()[i] = item.getText(1);
			info.getOutputFields().addValue(new Value(item.getText(1)));
			// Only N, in any case, turns updating off: "n" gives N, while an empty cell or any
			// other text gives Y.
			info.getOutputUpdate().addValue(new Value("N".equalsIgnoreCase(item.getText(2)) ? "N" : "Y"));
			// Each field's number is its position among the non-empty rows, starting at 0.
			info.getOutputFieldNrs()[i] = Integer.valueOf(i);
		}
	}

	private void ok()
	{
		// An empty step name makes OK do nothing, and the dialog stays open.
		if (Const.isEmpty(wStepname.getText()))
			return;

		stepname = wStepname.getText();
		// Writes into the step's live meta, which is what the caller sees once open() returns the
		// step name.
		getInfo(input);
		dispose();
	}

	/**
	 * Fills the update fields with the previous step's fields, leaving out the reserved CDC
	 * columns; each is updated (Y).
	 */
	private void get()
	{
		// With no previous step fields, the table is left as it was.
		RowMetaInterface r = transMeta.getPrevStepFields(stepname);
		if (r == null)
		{
			return;
		}
		// Replaces the whole table, so any flags set by hand are lost.
		wReturn.table.removeAll();
		for (int i = 0; i < r.size(); i++)
		{
			String name = r.getValueMeta(i).getName();
			// Fields that the meta reports as reserved are not offered as columns to write.
			if (!input.isReservedField(name))
			{
				TableItem item = new TableItem(wReturn.table, SWT.NONE);
				item.setText(1, name);
				item.setText(2, "Y");
			}
		}
		// Adds a trailing blank row, which getInfo() ignores because it counts only non-empty
		// rows.
		new TableItem(wReturn.table, SWT.NONE);
		wReturn.setRowNums();
		wReturn.optWidth(true);
		// Marks the step as changed, although the new rows reach the meta only when OK is pressed.
		input.setChanged();
	}

	/**
	 * Shows the SQL that the target table needs for the dialog's settings, with the previous
	 * step's fields as the incoming row.
	 */
	private void create()
	{
		// A scratch meta, so previewing SQL never alters the step's settings.
		OracleCDCOutputMeta info = new OracleCDCOutputMeta();
		getInfo(info);
		Row prev = new Row();
		RowMetaInterface r = transMeta.getPrevStepFields(stepname);
		// Converts the previous step's row metadata into the compatibility Row that
		// getSQLStatements takes; with no previous step the Row stays empty.
		for (int i = 0; r != null && i < r.size(); i++)
		{
			ValueMetaInterface v = r.getValueMeta(i);
			Value value = new Value(v.getName(), v.getType());
			value.setLength(v.getLength(), v.getPrecision());
			prev.addValue(value);
		}
		// The step name comes from the text field, so an unsaved rename is used here.
		SQLStatement sql = info.getSQLStatements(transMeta, new StepMeta(wStepname.getText(), info), prev);
		// Three outcomes, each shown in a message box: an error text, no SQL at all (which gets a
		// fixed message), or the statements to run.
		if (sql.hasError())
		{
			show(Messages.getString("OracleCDCOutputDialog.SQL.Title"), sql.getError(), SWT.ICON_ERROR);
		}
		else if (sql.getSQL() == null)
		{
			show(Messages.getString("OracleCDCOutputDialog.SQL.Title"),
					Messages.getString("OracleCDCOutputDialog.NoSQLNeeded"), SWT.ICON_INFORMATION);
		}
		else
		{
			show(Messages.getString("OracleCDCOutputDialog.SQL.Title"), sql.getSQL(), SWT.ICON_INFORMATION);
		}
	}

	/**
	 * Shows the change table and trigger SQL for the chosen connection and table.
	 */
	private void createTrigger()
	{
		// Uses the combo's current choice rather than the stored connection, so switching
		// connection shows that database's SQL without pressing OK.
		DatabaseMeta conn = DatabaseMeta.findDatabase(transMeta.getDatabases(), wConnection.getText());
		if (conn == null)
		{
			show(Messages.getString("OracleCDCOutputDialog.TriggerSQL.Title"),
					Messages.getString("OracleCDCOutputMeta.Returnvalue.NoConnectionDefined"), SWT.ICON_ERROR);
			return;
		}
		// The chosen connection is passed twice, and the table name also comes from the text field
		// rather than from the meta.
		show(Messages.getString("OracleCDCOutputDialog.TriggerSQL.Title"),
				input.getTriggerSql(conn, wTable.getText(), conn), SWT.ICON_INFORMATION);
	}

	private void show(String title, String message, int icon)
	{
		// Modal: open() returns only after the user closes the box.
		MessageBox box = new MessageBox(shell, icon | SWT.OK);
		box.setText(title);
		box.setMessage(message);
		box.open();
	}
}
