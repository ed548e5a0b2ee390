/*
 * Drives the MQ reader and writer step dialogs through their private widgets with Dialogs, one
 * dialog per open call. Each test builds a fresh TransMeta from Steps, checks what the dialog
 * loads from the meta, changes widgets, and presses OK or Cancel to check what the meta keeps. The
 * broker and FTP server, started once per class, are what the connection test's button reaches.
 */
package com.mirozo.ketl.example;

import static com.mirozo.ketl.example.Dialogs.click;
import static com.mirozo.ketl.example.Dialogs.field;
import static com.mirozo.ketl.example.Dialogs.message;
import static com.mirozo.ketl.example.Dialogs.open;
import static com.mirozo.ketl.example.Dialogs.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/** The MQ reader and writer dialogs, driven through their widgets under X. */
public class MQDialogTest {
	@BeforeClass
	public static void services() throws Exception {
		Steps.startBroker();
		Steps.startFtpServer();
	}

	/**
	 * The assertions below expect these arguments to load as subject dialog, message type 2,
	 * confirm 1 and timeout 9.
	 */
	static TransMeta reader() throws Exception {
		return Steps.reader("dialog", 2, 1, 9, "/tmp/in.bin");
	}

	static TransMeta writer() throws Exception {
		return Steps.writer("dialog", 2, 1, 2, 9, "/tmp/out.bin", null);
	}

	static String text(Object dialog, String name) {
		return ((Text) field(dialog, name)).getText();
	}

	@Test
	public void getDataFillsTheFieldsAndOkStoresThem() throws Exception {
		for (TransMeta transMeta : new TransMeta[] { reader(), writer() }) {
			StepMetaInterface meta = transMeta.getStep().getStepMetaInterface();
			// Every widget starts from the meta. OK stores the edits, and open() returns the new
			// step name.
			String result = open(transMeta, d -> {
				assertEquals("127.0.0.1", text(d, "IPText"));
				assertEquals("" + Steps.MQ_PORT, text(d, "portText"));
				assertEquals("12345", text(d, "ftpPortText"));
				assertEquals("admin", text(d, "ftpUsernameText"));
				assertEquals("admin", text(d, "ftpPasswordText"));
				assertEquals("dialog", text(d, "subjectText"));
				assertEquals("9", text(d, "timeoutText"));
				assertEquals(2, ((CCombo) field(d, "cMessageType")).getSelectionIndex());
				assertEquals(1, ((CCombo) field(d, "cconfirm")).getSelectionIndex());
				assertTrue(text(d, "fileName").endsWith(".bin"));
				((Text) field(d, "IPText")).setText("localhost");
				((Text) field(d, "subjectText")).setText("changed");
				((Text) field(d, "timeoutText")).setText("4");
				// Indexes 1 and 0 differ from the loaded 2 and 1, so the XML check shows that the
				// combo choices were stored.
				select(field(d, "cMessageType"), 1);
				select(field(d, "cconfirm"), 0);
				((Text) field(d, "wStepname")).setText("renamed");
				click(field(d, "wOK"));
			});
			assertEquals("renamed", result);
			String xml = meta.getXML();
			for (String tag : new String[] { "<IP>localhost</IP>", "<Subject>changed</Subject>", "<Timeout>4</Timeout>",
					"<messageType>1</messageType>", "<Confirm>0</Confirm>", "<FtpUsername>admin</FtpUsername>" })
				assertTrue(xml, xml.contains(tag));
		}
		// A fresh reader meta, not the edited one, carries a subscriber name starting with
		// sub-dialog.
		assertTrue(reader().getStep().getStepMetaInterface().getXML().contains("<SubscriberName>sub-dialog"));
	}

	@Test
	public void messageTypeShowsTheRowsItNeedsAndMovesTheSubject() throws Exception {
		for (TransMeta transMeta : new TransMeta[] { reader(), writer() }) {
			open(transMeta, d -> {
				CCombo type = field(d, "cMessageType");
				Control subject = field(d, "subjectText");
				// Type 0 hides the file and FTP rows and puts the subject under the type row. Type
				// 1 shows only the file rows and type 2 the FTP rows, and each moves the subject's
				// top attachment below the last row shown.
				select(type, 0);
				assertFalse(((Text) field(d, "fileName")).getVisible());
				assertFalse(((Text) field(d, "ftpIPText")).getVisible());
				assertEquals(field(d, "messageType"), ((FormData) subject.getLayoutData()).top.control);
				select(type, 1);
				assertTrue(((Text) field(d, "fileName")).getVisible());
				assertTrue(((Button) field(d, "fileButton")).getVisible());
				assertFalse(((Text) field(d, "ftpPasswordText")).getVisible());
				assertEquals(field(d, "fileName"), ((FormData) subject.getLayoutData()).top.control);
				select(type, 2);
				assertTrue(((Text) field(d, "ftpPasswordText")).getVisible());
				assertEquals(field(d, "ftpPassword"), ((FormData) subject.getLayoutData()).top.control);

				((Text) field(d, "portText")).setText("1");
				// Choosing entry 0 of wType resets the port to 61616 over the typed 1.
				select(field(d, "wType"), 0);
				assertEquals("61616", text(d, "portText"));
			});
		}
	}

	@Test
	public void writerConfirmShowsTheTimeoutRow() throws Exception {
		open(writer(), d -> {
			CCombo confirm = field(d, "cconfirm");
			// Confirm 0 hides the timeout row and 1 shows it, while jiedianText shows the 2 given
			// to writer().
			select(confirm, 0);
			assertFalse(((Text) field(d, "timeoutText")).getVisible());
			select(confirm, 1);
			assertTrue(((Text) field(d, "timeoutText")).getVisible());
			assertEquals("2", text(d, "jiedianText"));
		});
	}

	@Test
	public void emptyStepNameOrTimeoutKeepsTheDialogOpenAndCancelKeepsTheMeta() throws Exception {
		for (TransMeta transMeta : new TransMeta[] { reader(), writer() }) {
			StepMetaInterface meta = transMeta.getStep().getStepMetaInterface();
			String before = meta.getXML();
			((BaseStepMeta) meta).setChanged(false);
			String result = open(transMeta, d -> {
				((Text) field(d, "IPText")).setText("elsewhere");
				((Text) field(d, "timeoutText")).setText("");
				// An empty timeout, and then an empty step name, each keep the shell open after
				// OK. Cancel then returns null and leaves the XML as before, without the IP edit.
				click(field(d, "wOK"));
				assertFalse(((Shell) field(d, "shell")).isDisposed());
				((Text) field(d, "timeoutText")).setText("4");
				((Text) field(d, "wStepname")).setText("");
				click(field(d, "wOK"));
				assertFalse(((Shell) field(d, "shell")).isDisposed());
				click(field(d, "wCancel"));
			});
			assertNull(result);
			assertEquals(before, meta.getXML());
			assertFalse(((BaseStepMeta) meta).hasChanged());
		}
	}

	@Test
	public void testButtonReportsBrokerAndFtpLogin() throws Exception {
		for (TransMeta transMeta : new TransMeta[] { reader(), writer() }) {
			open(transMeta, d -> {
				Button test = field(d, "wGet");
				// Each click opens a message box that message reads and closes. The defaults reach
				// both servers. Each of these then fails: an FTP port of 1, then a wrong password
				// with the port restored, then a broker port of 1 on top of that.
				assertEquals("The connection succeeded.", message(test));
				((Text) field(d, "ftpPortText")).setText("1");
				assertEquals("The connection failed.", message(test));
				((Text) field(d, "ftpPortText")).setText("12345");
				((Text) field(d, "ftpPasswordText")).setText("wrong");
				assertEquals("The connection failed.", message(test));
				((Text) field(d, "portText")).setText("1");
				assertEquals("The connection failed.", message(test));
			});
		}
	}
}
