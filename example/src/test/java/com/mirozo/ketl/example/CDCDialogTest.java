/*
 * Drives OracleCDCOutputDialog through its real widgets. Each test loads a step whose settings
 * name a PostgreSQL table, opens the dialog through Dialogs.open with a callback that reads or
 * edits private widget fields by name, and then checks the value open() returned and the state of
 * the meta. OK stores the edits in the meta, while Cancel leaves its XML unchanged even after Get
 * has rewritten the table.
 */
package com.mirozo.ketl.example;

import static com.mirozo.ketl.example.Dialogs.click;
import static com.mirozo.ketl.example.Dialogs.field;
import static com.mirozo.ketl.example.Dialogs.message;
import static com.mirozo.ketl.example.Dialogs.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.ui.core.widget.TableView;

import com.mirozo.ketl.plugins.oraclecdcoutput.OracleCDCOutputMeta;

/** The CDC output dialog, driven through its widgets under X against PostgreSQL. */
public class CDCDialogTest {
	static TransMeta transMeta() throws Exception {
		// Recreates dialog_t; the kb connection has the KingbaseES type but points at the same
		// PostgreSQL URL.
		CDCOutputTest.sql("DROP TABLE IF EXISTS dialog_t", "CREATE TABLE dialog_t (id INTEGER, name VARCHAR(10), city VARCHAR(10))");
		String kingbase = Steps.connection("kb", "KINGBASEES", Steps.tags("url", Steps.PG));
		// Has no data rows: the CSV header only gives the dialog its previous-step fields,
		// including the OPERATION$ and CSCN$ columns.
		return Steps.load(Steps.CDC, CDCOutputTest.PG + kingbase, CDCOutputTest.settings("pg", "dialog_t", 5, true),
				"OPERATION$:String,CSCN$:Integer,id:Integer,name:String,city:String\n");
	}

	static Table table(Object dialog, String name) {
		return ((TableView) field(dialog, name)).table;
	}

	@Test
	public void getDataShowsTheSettingsAndOkStoresThemAll() throws Exception {
		TransMeta transMeta = transMeta();
		OracleCDCOutputMeta meta = CDCOutputTest.meta(transMeta);
		String result = open(transMeta, d -> {
			CCombo connection = field(d, "wConnection");
			// Combo items follow the order of the connections in the transformation XML.
			assertArrayEquals(new String[] { "pg", "kb" }, connection.getItems());
			assertEquals("pg", connection.getText());
			assertEquals("dialog_t", ((Text) field(d, "wTable")).getText());
			assertEquals("5", ((Text) field(d, "wCommit")).getText());
			assertTrue(((Button) field(d, "wSession")).getSelection());
			Table keys = table(d, "wKey");
			assertEquals("id", keys.getItem(0).getText(1));
			assertEquals("=", keys.getItem(0).getText(2));
			Table fields = table(d, "wReturn");
			assertEquals("city", fields.getItem(2).getText(1));
			// N comes from the first of the N, Y, Y flags in settings().
			assertEquals("N", fields.getItem(0).getText(2));

			// A click on an empty key row's cell opens an editor; typing there fills the row.
			TableItem row = keys.getItem(1);
			Rectangle cell = row.getBounds(1);
			Event click = new Event();
			click.x = cell.x + 2;
			click.y = cell.y + 2;
			// A MouseDown inside the second row's first text cell makes TableView open its editor,
			// which it keeps in its private editor field.
			keys.notifyListeners(SWT.MouseDown, click);
			((Text) ((TableEditor) field(field(d, "wKey"), "editor")).getEditor()).setText("name");
			assertEquals("name", row.getText(1));
			assertEquals(3, keys.getItemCount());
			row.setText(2, "LIKE");
			row.setText(3, "name");
			fields.getItem(1).setText(2, "N");

			connection.setText("kb");
			((Text) field(d, "wCommit")).setText("7");
			click(field(d, "wSession"));
			((Button) field(d, "wSession")).setSelection(false);
			click(field(d, "wOK"));
		});
		assertEquals("step", result);
		assertEquals("kb", meta.getDatabase().getName());
		assertEquals("7", meta.getCommitSize());
		assertEquals(false, meta.getSession());
		assertArrayEquals(new String[] { "id", "name" }, meta.getKeys());
		assertArrayEquals(new String[] { "=", "LIKE" }, meta.getKeyCondition());
		assertArrayEquals(new String[] { "id", "name" }, meta.getKeyStream());
		assertEquals("N", meta.getOutputUpdate().getValue(1).getName());
		String xml = meta.getXML();
		OracleCDCOutputMeta loaded = new OracleCDCOutputMeta();
		loaded.loadXML(MQSettingsTest.node(xml), transMeta.getDatabases(), new HashMap<>());
		// The stored settings survive being saved and reloaded as XML without change.
		assertEquals(xml, loaded.getXML());
	}

	@Test
	public void getFieldsLeavesOutTheReservedColumns() throws Exception {
		open(transMeta(), d -> {
			click(field(d, "wGet"));
			Table fields = table(d, "wReturn");
			// Three fields plus the trailing blank row; the reserved OPERATION$ and CSCN$ are left
			// out.
			assertEquals(4, fields.getItemCount());
			for (int i = 0; i < 3; i++) {
				assertEquals(new String[] { "id", "name", "city" }[i], fields.getItem(i).getText(1));
				assertEquals("Y", fields.getItem(i).getText(2));
			}
		});
	}

	@Test
	public void sqlAndTriggerSqlShowWhatTheMetaBuilds() throws Exception {
		open(transMeta(), d -> {
			String sql = message(field(d, "wSQL"));
			assertTrue(sql, sql.startsWith("ALTER TABLE dialog_t ADD OPERATION$ VARCHAR(255);"));
			assertTrue(sql, sql.contains("CREATE INDEX idx_dialog_t_lookup ON dialog_t(id)"));
			// The stored connection is PostgreSQL, for which no trigger SQL is built.
			assertEquals("Trigger SQL is only built for DB2 and KingbaseES connections.", message(field(d, "wTrigger")));
			((CCombo) field(d, "wConnection")).setText("kb");
			String trigger = message(field(d, "wTrigger"));
			assertTrue(trigger, trigger.contains("CREATE TABLE dialog_t_REP"));
			assertTrue(trigger, trigger.contains("CREATE OR REPLACE TRIGGER dialog_t_TI"));
		});
	}

	@Test
	public void cancelKeepsTheMeta() throws Exception {
		TransMeta transMeta = transMeta();
		String before = CDCOutputTest.meta(transMeta).getXML();
		assertNull(open(transMeta, d -> {
			((Text) field(d, "wTable")).setText("other");
			click(field(d, "wGet"));
			// Cancel discards both the table edit and the rows from Get, because getInfo() runs
			// only on OK.
			click(field(d, "wCancel"));
		}));
		assertEquals(before, CDCOutputTest.meta(transMeta).getXML());
	}
}
