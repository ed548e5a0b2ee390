/*
 * Checks that the MQ reader and writer metas keep every setting by comparing getXML before and
 * after each way of loading it back: loadXML with a list and map, the older loadXML with ArrayList
 * and Hashtable, a memory repository, and clone. It also checks the setDefault values, that a
 * missing or non-numeric timeout stops loadXML, and the remarks of check on legacy Row input.
 */
package com.mirozo.ketl.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.pentaho.di.compatibility.Row;
import org.pentaho.di.compatibility.Value;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.repository.LongObjectId;
import org.pentaho.di.repository.MemoryRepository;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

import com.mirozo.ketl.plugins.mqreader.MQReaderMeta;
import com.mirozo.ketl.plugins.mqwriter.MQWriterMeta;

/** Both MQ metas keep every setting through XML, the repository and clone; the legacy check. */
public class MQSettingsTest {
	/**
	 * Wrapping in a step element gives the tags one root, which is the node handed to loadXML.
	 */
	static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new java.io.StringReader("<step>" + xml + "</step>")))
				.getDocumentElement();
	}

	/**
	 * Every setting is set away from its default, so a round trip that drops one changes the XML,
	 * and setDefault has something to replace.
	 */
	static MQReaderMeta reader() {
		MQReaderMeta m = new MQReaderMeta();
		m.setIP("10.0.0.9");
		m.setPort("1234");
		m.setFtpIP("ftp.host");
		m.setFtpPort("2121");
		m.setFtpUsername("u");
		m.setFtpPassword("p");
		m.setSubject("topic");
		m.setTimeout(7);
		m.setMqType(1);
		m.setSubcriberName("sub");
		m.setConfirm(1);
		m.setMessageType(2);
		m.setFilePath("/tmp/f");
		return m;
	}

	static MQWriterMeta writer() {
		MQWriterMeta m = new MQWriterMeta();
		m.setIP("10.0.0.9");
		m.setPort("1234");
		m.setFtpIP("ftp.host");
		m.setFtpPort("2121");
		m.setFtpUsername("u");
		m.setFtpPassword("p");
		m.setSubject("topic");
		m.setTimeout(7);
		m.setMqType(1);
		m.setJiedian(3);
		m.setConfirm(1);
		m.setMessageType(2);
		m.setFilePath("/tmp/f");
		return m;
	}

	/** XML through both loadXML forms, the repository and clone give the same settings back. */
	private static void keepsSettings(StepMetaInterface m, StepMetaInterface byList, StepMetaInterface byTable,
			StepMetaInterface byRep) throws Exception {
		String xml = m.getXML();
		byList.loadXML(node(xml), new ArrayList<DatabaseMeta>(), new HashMap<>());
		assertEquals(xml, byList.getXML());
		// This loadXML form is looked up by reflection on the concrete class; a missing method
		// fails with NoSuchMethodException.
		byTable.getClass().getMethod("loadXML", Node.class, ArrayList.class, Hashtable.class).invoke(byTable,
				node(xml), new ArrayList<Object>(), new Hashtable<Object, Object>());
		assertEquals(xml, byTable.getXML());
		MemoryRepository rep = new MemoryRepository();
		// Saved with 1 as the transformation id and 2 as the step id; readRep loads by the step
		// id.
		m.saveRep(rep, new LongObjectId(1), new LongObjectId(2));
		byRep.readRep(rep, new LongObjectId(2), new ArrayList<DatabaseMeta>(), new HashMap<>());
		assertEquals(xml, byRep.getXML());
		assertEquals(xml, ((StepMetaInterface) m.clone()).getXML());
	}

	@Test
	public void readerKeepsEverySetting() throws Exception {
		keepsSettings(reader(), new MQReaderMeta(), new MQReaderMeta(), new MQReaderMeta());
		MQReaderMeta d = reader();
		// setDefault overwrites the values from reader(), so these are the defaults, not
		// leftovers.
		d.setDefault();
		assertEquals("61616", d.getPort());
		assertEquals("21", d.getFtpPort());
		assertEquals(10, d.getTimeout());
		assertEquals(0, d.getMqType());
		assertEquals(0, d.getMessageType());
	}

	@Test
	public void writerKeepsEverySetting() throws Exception {
		keepsSettings(writer(), new MQWriterMeta(), new MQWriterMeta(), new MQWriterMeta());
		MQWriterMeta d = writer();
		d.setDefault();
		assertEquals("61616", d.getPort());
		// The writer's default timeout is 60, unlike the reader's 10.
		assertEquals(60, d.getTimeout());
		assertEquals(0, d.getJiedian());
		assertEquals(0, d.getConfirm());
	}

	@Test
	public void missingOrNonNumericTimeoutFailsTheLoad() throws Exception {
		for (StepMetaInterface m : new StepMetaInterface[] { reader(), writer() }) {
			String xml = m.getXML();
			// One copy drops the Timeout tag and the other makes it x. replaceAll takes a regex,
			// but this pattern has no special characters.
			for (String broken : new String[] { xml.replaceAll("<Timeout>7</Timeout>", ""),
					xml.replace("<Timeout>7</Timeout>", "<Timeout>x</Timeout>") }) {
				try {
					m.loadXML(node(broken), new ArrayList<DatabaseMeta>(), new HashMap<>());
					// Thrown outside the catch, which takes only KettleXMLException, so a load
					// that succeeds fails the test.
					throw new AssertionError("loaded " + broken);
				} catch (KettleXMLException expected) {
				}
			}
		}
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void legacyCheckReportsPortSubjectAndInput() {
		// The legacy Row input has one field named other, not the subject topic.
		Row prev = new Row();
		prev.addValue(new Value("other", Value.VALUE_TYPE_STRING));
		StepMeta stepMeta = new StepMeta("step", null);
		for (boolean isReader : new boolean[] { true, false }) {
			ArrayList remarks = new ArrayList();
			if (isReader) {
				MQReaderMeta m = reader();
				m.setPort("");
				m.check(remarks, stepMeta, prev, new String[0], new String[0], null);
			} else {
				MQWriterMeta m = writer();
				m.setPort("");
				m.check(remarks, stepMeta, prev, new String[0], new String[0], null);
			}
			// Remark 0 is an error that follows from the empty port, remark 2 is an error naming
			// the subject topic, and remark 3 is an error for the empty input list. Remark 1 is
			// not checked.
			assertEquals(CheckResult.TYPE_RESULT_ERROR, ((CheckResult) remarks.get(0)).getType());
			CheckResult subject = (CheckResult) remarks.get(2);
			assertEquals(CheckResult.TYPE_RESULT_ERROR, subject.getType());
			assertTrue(subject.getText(), subject.getText().contains("topic"));
			assertEquals(CheckResult.TYPE_RESULT_ERROR, ((CheckResult) remarks.get(3)).getType());

			ArrayList ok = new ArrayList();
			// With topic among the input fields, an input step and port 1234 set, every remark is
			// OK.
			prev.addValue(new Value("topic", Value.VALUE_TYPE_STRING));
			if (isReader)
				reader().check(ok, stepMeta, prev, new String[] { "in" }, new String[0], null);
			else
				writer().check(ok, stepMeta, prev, new String[] { "in" }, new String[0], null);
			for (Object r : ok)
				assertEquals(r.toString(), CheckResult.TYPE_RESULT_OK, ((CheckResult) r).getType());
			// Reset so the writer's pass starts again without topic.
			prev = new Row();
			prev.addValue(new Value("other", Value.VALUE_TYPE_STRING));
		}
	}
}
