/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.ui.core.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.ui.core.PropsUI;

/**
 * An editable table: column 0 holds the row number, the columns after it the ColumnInfo columns. It
 * starts with nrRows rows and an empty one; a click on a cell edits it with a text field or a combo,
 * and text in the last row adds an empty one after it.
 */
public class TableView extends Composite {
	public final Table table;
	private final ColumnInfo[] columns;
	private final ModifyListener lsMod;
	private final TableEditor editor;

	public TableView(TransMeta transMeta, Composite parent, int style, ColumnInfo[] columns, int nrRows,
			ModifyListener lsMod, PropsUI props) {
		super(parent, SWT.NONE);
		this.columns = columns;
		this.lsMod = lsMod;
		setLayout(new FillLayout());
		table = new Table(this, style | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		new TableColumn(table, SWT.RIGHT).setText("#");
		for (ColumnInfo c : columns)
			new TableColumn(table, SWT.LEFT).setText(c.getName());
		for (int i = 0; i <= nrRows; i++)
			new TableItem(table, SWT.NONE);
		setRowNums();
		optWidth(true);
		editor = new TableEditor(table);
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, e -> {
			Point pt = new Point(e.x, e.y);
			for (TableItem item : table.getItems())
				for (int col = 1; col < table.getColumnCount(); col++)
					if (item.getBounds(col).contains(pt))
						edit(item, col);
		});
	}

	/** Opens the editor of one cell; its changes go straight to the item. */
	private void edit(TableItem item, int col) {
		if (editor.getEditor() != null)
			editor.getEditor().dispose();
		ColumnInfo info = columns[col - 1];
		Control control;
		if (info.getType() == ColumnInfo.COLUMN_TYPE_CCOMBO) {
			CCombo combo = new CCombo(table, SWT.BORDER);
			if (info.getComboValues() != null)
				combo.setItems(info.getComboValues());
			combo.setText(item.getText(col));
			combo.addModifyListener(e -> changed(item, col, combo.getText()));
			control = combo;
		} else {
			Text text = new Text(table, SWT.NONE);
			text.setText(item.getText(col));
			text.addModifyListener(e -> changed(item, col, text.getText()));
			control = text;
		}
		control.addListener(SWT.FocusOut, e -> control.dispose());
		editor.setEditor(control, item, col);
		control.setFocus();
	}

	private void changed(TableItem item, int col, String value) {
		item.setText(col, value);
		if (table.indexOf(item) == table.getItemCount() - 1 && value.length() > 0) {
			new TableItem(table, SWT.NONE);
			setRowNums();
		}
		if (lsMod != null)
			lsMod.modifyText(null);
	}

	public void setRowNums() {
		for (int i = 0; i < table.getItemCount(); i++)
			table.getItem(i).setText(0, Integer.toString(i + 1));
	}

	public void optWidth(boolean header) {
		for (TableColumn c : table.getColumns())
			c.pack();
	}

	private boolean isEmpty(TableItem item) {
		for (int col = 1; col < table.getColumnCount(); col++)
			if (item.getText(col).length() > 0)
				return false;
		return true;
	}

	public int nrNonEmpty() {
		int nr = 0;
		for (TableItem item : table.getItems())
			if (!isEmpty(item))
				nr++;
		return nr;
	}

	/** The nr-th row that has any text. */
	public TableItem getNonEmpty(int nr) {
		for (TableItem item : table.getItems())
			if (!isEmpty(item) && nr-- == 0)
				return item;
		return null;
	}
}
