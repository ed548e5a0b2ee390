/*
 * Runs the MQ writer and reader steps through Steps.run against the broker and FTP server that the
 * class starts once, and checks errors, output rows and written files. Most tests first run the
 * reader once so its durable subscription exists, then send with the writer, then run the reader
 * again to receive. Others send a hand-made JMS message, check the writer's confirmation timeout,
 * call the plugins' main methods, use the FTP server directly and call the license checks with no
 * keys.
 */
package com.mirozo.ketl.example;

import static com.mirozo.ketl.example.Steps.reader;
import static com.mirozo.ketl.example.Steps.run;
import static com.mirozo.ketl.example.Steps.writer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.jms.Connection;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

import com.mirozo.ketl.plugins.mqreader.MQReader;
import com.mirozo.ketl.plugins.mqwriter.FTPServer;
import com.mirozo.ketl.plugins.mqwriter.MQWriter;

/** The MQ writer and reader jobs, run through the example host against an embedded broker. */
public class MQStepsTest {
	/**
	 * A header of name:Type pairs, then two rows. The second row has an empty name, which arrives
	 * as null.
	 */
	static final String ROWS = "id:Integer,name:String,price:Number,ordered:Date\n1,apple,1.5,2026/12/01 10:00:00\n"
			+ "2,,2.25,2026/12/02 11:30:00\n";

	@BeforeClass
	public static void services() throws Exception {
		Steps.startBroker();
		Steps.startFtpServer();
	}

	/** Runs the reader once so that its durable subscription exists; with no message it fails. */
	private static TransMeta subscribed(String subject, int messageType, int confirm, String filePath)
			throws Exception {
		// The 1 sits where the dialog test reads back the timeout. With nothing yet sent, the run
		// ends in exactly one error.
		TransMeta reader = reader(subject, messageType, confirm, 1, filePath);
		assertEquals(1, run(reader).getErrors());
		return reader;
	}

	@Test
	public void objectMessageCarriesRowsWithTheirFieldTypes() throws Exception {
		TransMeta reader = subscribed("rows", 0, 0, "");
		// Message type 0 sends the rows as an object message. The writer passes both rows on, and
		// they are what the reader must rebuild.
		Trans sent = run(writer("rows", 0, 0, 0, 5, "", ROWS));
		assertEquals(0, sent.getErrors());
		assertEquals(2, sent.getOutputRows().size());

		Trans received = run(reader);
		assertEquals(0, received.getErrors());
		List<RowMetaAndData> rows = received.getOutputRows();
		assertEquals(2, rows.size());
		for (int i = 0; i < 2; i++) {
			RowMetaAndData in = sent.getOutputRows().get(i);
			// Both the field types and the values must match, Date and Number included.
			assertEquals(in.getRowMeta().toString(), rows.get(i).getRowMeta().toString());
			assertArrayEquals(in.getData(), rows.get(i).getData());
		}
		assertEquals(null, rows.get(1).getData()[1]);
	}

	/**
	 * Java-serializes the object and encodes it as MIME Base64 text.
	 */
	static String encoded(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		return Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
	}

	@Test
	public void cellThatIsNoRowValueFailsTheReader() throws Exception {
		TransMeta reader = subscribed("cells", 0, 1, "");
		HashMap<String, Object> map = new HashMap<>();
		// Builds the object message by hand. metaToSend holds one encoded value meta for a String
		// field, and rowToSend holds one row whose only cell is an encoded HashMap, which is no
		// String value.
		map.put("metaToSend", new ArrayList<>(List.of(encoded(new ValueMeta("cell", ValueMetaInterface.TYPE_STRING).getMetaXML()))));
		map.put("rowToSend", new ArrayList<>(List.of(new ArrayList<>(List.of(encoded(new HashMap<>()))))));
		Connection connection = new ActiveMQConnectionFactory("tcp://127.0.0.1:" + Steps.MQ_PORT).createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		ObjectMessage message = session.createObjectMessage(map);
		message.setStringProperty("RECEIVE_MESSAGEID", "MSG_cells");
		session.createProducer(session.createTopic("cells")).send(message);
		connection.close();

		Trans received = run(reader);
		// The bad cell gives one error and no output rows.
		assertEquals(1, received.getErrors());
		assertEquals(0, received.getOutputRows().size());
	}

	@Test
	public void bytesMessageWritesTheFileByteForByte() throws Exception {
		// 300000 bytes from a seeded Random, so each run sends the same content.
		byte[] content = new byte[300000];
		new Random(1).nextBytes(content);
		File sent = File.createTempFile("send", ".bin");
		Files.write(sent.toPath(), content);
		File target = new File("received.bin");
		TransMeta reader = subscribed("bytes", 1, 0, target.getPath());

		assertEquals(0, run(writer("bytes", 1, 0, 0, 5, sent.getPath(), null)).getErrors());
		assertEquals(0, run(reader).getErrors());
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void ftpBlobMessageReachesTheFilePath() throws Exception {
		File sent = File.createTempFile("send", ".txt");
		Files.writeString(sent.toPath(), "blob through FTP");
		File target = new File("received-ftp.txt");
		TransMeta reader = subscribed("blob", 2, 0, target.getPath());

		assertEquals(0, run(writer("blob", 2, 0, 0, 5, sent.getPath(), null)).getErrors());
		assertEquals(0, run(reader).getErrors());
		assertEquals("blob through FTP", Files.readString(target.toPath()));

		// A blob whose file is gone from the FTP server fails the reader.
		assertEquals(0, run(writer("blob", 2, 0, 0, 5, sent.getPath(), null)).getErrors());
		// Files under ftproot starting with ID_ are deleted after the second send, so the reader
		// finds the message but not its file.
		for (File uploaded : new File("ftproot").listFiles((dir, name) -> name.startsWith("ID_")))
			uploaded.delete();
		assertEquals(1, run(reader).getErrors());
	}

	@Test
	public void confirmedMessageIsCountedAndTheRowsPassOn() throws Exception {
		subscribed("confirm", 0, 1, "");
		Trans[] received = new Trans[1];
		// The confirming reader runs on its own thread, since the writer with confirm 1 waits for
		// the reply. An exception there leaves received[0] null.
		Thread readerThread = new Thread(() -> {
			try {
				received[0] = run(reader("confirm", 0, 1, 3, ""));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		readerThread.start();
		Trans sent = run(writer("confirm", 0, 1, 1, 10, "", ROWS));
		// Join before reading received[0], which the other thread writes.
		readerThread.join();
		assertEquals(0, sent.getErrors());
		assertEquals(2, sent.getOutputRows().size());
		assertEquals(2, received[0].getOutputRows().size());
	}

	@Test
	public void writerWithoutConfirmationFailsAfterItsTimeout() throws Exception {
		// Nothing subscribes to nobody, so no reply can come.
		Trans sent = run(writer("nobody", 0, 1, 1, 1, "", ROWS));
		assertEquals(1, sent.getErrors());
		assertEquals(0, sent.getOutputRows().size());
	}

	@Test
	public void readerWithConfirmKeepsTheNewestMessage() throws Exception {
		TransMeta reader = subscribed("newest", 0, 1, "");
		assertEquals(0, run(writer("newest", 0, 0, 0, 5, "", "id:Integer\n1\n2\n")).getErrors());
		// The pause keeps the two sends apart in time. The reader with confirm 1 outputs only the
		// later message's row, and Kettle Integer values arrive as Long.
		Thread.sleep(50);
		assertEquals(0, run(writer("newest", 0, 0, 0, 5, "", "id:Integer\n3\n")).getErrors());

		Trans received = run(reader);
		assertEquals(1, received.getOutputRows().size());
		assertEquals(3L, received.getOutputRows().get(0).getData()[0]);
	}

	@Test
	public void writerOfAMissingFileFails() throws Exception {
		assertEquals(1, run(writer("missing", 1, 0, 0, 5, "no-such-file.bin", null)).getErrors());
	}

	@Test
	public void mainsSendAndReadATestMessage() throws Exception {
		// Points mq.url at the embedded broker. The reader runs before and after the writer, and
		// only the second run's output is captured; it must be exactly a.
		System.setProperty("mq.url", "tcp://127.0.0.1:" + Steps.MQ_PORT);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			MQReader.main(new String[0]);
			MQWriter.main(new String[0]);
			System.setOut(new PrintStream(printed, true));
			MQReader.main(new String[0]);
		} finally {
			// Restored in finally so that a failing main does not leave System.out redirected.
			System.setOut(out);
		}
		assertEquals("a", printed.toString().trim());
	}

	@Test
	public void ftpServerServesItsRootToAdmin() throws Exception {
		FTPClient ftp = new FTPClient();
		// Port 12345 and admin/admin match the dialog test's FTP defaults. Passive mode lets the
		// client open data connections to the server.
		ftp.connect("127.0.0.1", 12345);
		assertTrue(ftp.login("admin", "admin"));
		ftp.enterLocalPassiveMode();
		assertTrue(ftp.storeFile("put.txt", new java.io.ByteArrayInputStream("put".getBytes())));
		assertTrue(List.of(ftp.listNames()).contains("put.txt"));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile("put.txt", back));
		assertEquals("put", back.toString());
		ftp.disconnect();
		// The stored file appears under ftproot on disk, the directory the blob test clears.
		assertTrue(new File("ftproot/put.txt").exists());
	}

	@Test
	public void verifyLicenseRefusesWithoutKeyStoreAndLicence() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Both checks run with no arguments. Their stderr output must contain Exception, and
		// neither may leave keys in its package's user preferences node.
		System.setErr(new PrintStream(printed, true));
		try {
			com.mirozo.ketl.plugins.mqreader.VerifyLicense.main(new String[0]);
			com.mirozo.ketl.plugins.mqwriter.VerifyLicense.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString(), printed.toString().contains("Exception"));
		assertEquals(0, Preferences.userNodeForPackage(com.mirozo.ketl.plugins.mqreader.VerifyLicense.class).keys().length);
		assertEquals(0, Preferences.userNodeForPackage(com.mirozo.ketl.plugins.mqwriter.VerifyLicense.class).keys().length);
	}
}
