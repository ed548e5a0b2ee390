/*
 * Runs a single step plugin outside a full host. load() builds a TransMeta from a plugin folder, a
 * transformation XML and an optional CSV, and main() then hands it to run(), check() or dialog()
 * according to the first argument. The step class is found by name in plugin.xml and created by
 * reflection, so the plugin's classes must be on the classpath. Connections are read before the
 * step, so the step's settings can refer to them by name.
 */
package com.mirozo.ketl.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.RowMetaAndData;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Does the host's part for one step: loads the step class named in a plugin.xml, reads a
 * transformation XML (connection nodes and one step node with its settings) and optional input
 * rows from a CSV file whose header names the fields as NAME:Type, then runs the step, checks it or
 * opens its dialog.
 */
public class Example {
	static final String USAGE = "usage: Example run|check|dialog <plugin folder> <transformation.xml> [rows.csv]";

	public static void main(String[] args) throws Exception {
		// Exits with 2 when arguments are missing or the mode is not recognised.
		if (args.length < 3 || !"run check dialog".contains(args[0])) {
			System.out.println(USAGE);
			System.exit(2);
		}
		TransMeta transMeta = load(args[1], args[2], args.length > 3 ? args[3] : null);
		// Exits with 1 when the step counted any error, and with 0 otherwise.
		if ("run".equals(args[0]))
			System.exit(run(transMeta) > 0 ? 1 : 0);
		else if ("check".equals(args[0]))
			check(transMeta);
		else
			dialog(transMeta);
	}

	/** The transformation with its connections, its step (settings loaded) and its input rows. */
	public static TransMeta load(String pluginFolder, String transFile, String csvFile) throws Exception {
		// Only the classname attribute of plugin.xml's root element is used, and that class needs
		// a public no-argument constructor.
		Node plugin = XMLHandler.loadXMLFile(Paths.get(pluginFolder, "plugin.xml").toString()).getDocumentElement();
		String classname = plugin.getAttributes().getNamedItem("classname").getNodeValue();
		StepMetaInterface meta = (StepMetaInterface) Class.forName(classname).getDeclaredConstructor().newInstance();

		Document doc = XMLHandler.loadXMLFile(transFile);
		Node root = doc.getDocumentElement();
		TransMeta transMeta = new TransMeta();
		// Every connection node becomes a DatabaseMeta, in document order, before loadXML runs.
		for (Node connection : XMLHandler.getNodes(root, "connection"))
			transMeta.getDatabases().add(new DatabaseMeta(connection));
		Node stepNode = XMLHandler.getSubNode(root, "step");
		meta.loadXML(stepNode, transMeta.getDatabases(), new HashMap<String, Counter>());
		StepMeta stepMeta = new StepMeta(XMLHandler.getTagValue(stepNode, "name"), meta);
		// Error handling is on only when an error entry names this step as source_step and has
		// is_enabled set to Y; a later matching entry overrides an earlier one.
		for (Node error : XMLHandler.getNodes(XMLHandler.getSubNode(root, "step_error_handling"), "error"))
			if (stepMeta.getName().equals(XMLHandler.getTagValue(error, "source_step")))
				stepMeta.setDoingErrorHandling("Y".equals(XMLHandler.getTagValue(error, "is_enabled")));
		transMeta.setStep(stepMeta);
		if (csvFile != null)
			readRows(transMeta, csvFile);
		return transMeta;
	}

	private static void readRows(TransMeta transMeta, String csvFile) throws IOException {
		List<String> lines = Files.readAllLines(Paths.get(csvFile));
		RowMetaInterface fields = new RowMeta();
		// Each header cell is NAME:Type, with the type name resolved by ValueMeta.getType. Cells
		// are split on bare commas, so no value can contain a comma.
		for (String column : lines.get(0).split(",")) {
			String[] nameType = column.split(":");
			fields.addValueMeta(new ValueMeta(nameType[0], ValueMeta.getType(nameType[1])));
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String line : lines.subList(1, lines.size())) {
			// The limit of -1 keeps trailing empty cells: with four fields, "D ,2,," gives "D ",
			// "2", "" and "", so the last two become null. A line with fewer cells than there are
			// fields is padded with null.
			String[] cells = line.split(",", -1);
			Object[] row = new Object[fields.size()];
			for (int i = 0; i < row.length; i++)
				row[i] = i < cells.length ? value(fields.getValueMeta(i).getType(), cells[i]) : null;
			rows.add(row);
		}
		transMeta.setInput(fields, rows);
	}

	/** A CSV cell as a value of the field's type; an empty cell is null. Dates are yyyy/MM/dd HH:mm:ss. */
	private static Object value(int type, String cell) {
		// This check runs before the type switch, so an empty cell is null for every type, strings
		// included.
		if (cell.isEmpty())
			return null;
		try {
			switch (type) {
			case ValueMetaInterface.TYPE_INTEGER:
				return Long.valueOf(cell.trim());
			case ValueMetaInterface.TYPE_NUMBER:
				return Double.valueOf(cell.trim());
			case ValueMetaInterface.TYPE_BIGNUMBER:
				return new BigDecimal(cell.trim());
			case ValueMetaInterface.TYPE_DATE:
				return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(cell.trim());
			case ValueMetaInterface.TYPE_BOOLEAN:
				// Y or true, in any case, gives true; anything else, such as "N" or "1", gives
				// false.
				return "Y".equalsIgnoreCase(cell.trim()) || "true".equalsIgnoreCase(cell.trim());
			case ValueMetaInterface.TYPE_BINARY:
				return cell.getBytes();
			default:
				// Strings are kept untrimmed, unlike the other types, so a cell such as "I " keeps
				// its trailing space.
				return cell;
			}
		} catch (Exception e) {
			// A malformed number or date stops the load, with the cell text in the message.
			throw new IllegalArgumentException("Bad value [" + cell + "]", e);
		}
	}

	/** Runs the step, prints its output rows, error rows and counters, and returns its errors. */
	public static long run(TransMeta transMeta) throws InterruptedException {
		Trans trans = new Trans(transMeta);
		trans.execute();
		System.out.println("output rows: " + trans.getOutputRows().size());
		for (RowMetaAndData row : trans.getOutputRows())
			System.out.println("  " + row);
		System.out.println("error rows: " + trans.getErrorRows().size());
		for (RowMetaAndData row : trans.getErrorRows())
			System.out.println("  " + row);
		if (trans.getStep() instanceof BaseStep) {
			BaseStep step = (BaseStep) trans.getStep();
			System.out.println("counters: I=" + step.linesInput + " O=" + step.linesOutput + " R=" + step.linesRead
					+ " W=" + step.linesWritten + " U=" + step.linesUpdated + " E=" + trans.getErrors());
		}
		// Returns the error count, which main() turns into the exit code.
		return trans.getErrors();
	}

	public static void check(TransMeta transMeta) {
		StepMeta stepMeta = transMeta.getStep();
		RowMetaInterface prev = transMeta.getPrevStepFields(stepMeta.getName());
		List<CheckResultInterface> remarks = new ArrayList<CheckResultInterface>();
		stepMeta.getStepMetaInterface().check(remarks, transMeta, stepMeta, prev,
				prev == null ? new String[0] : new String[] { "input" }, new String[0], null);
		for (CheckResultInterface remark : remarks)
			System.out.println(remark);
	}

	/** Opens the step's dialog; after OK prints the settings, after Cancel whether they changed. */
	public static void dialog(TransMeta transMeta) throws Exception {
		Display display = new Display();
		StepMeta stepMeta = transMeta.getStep();
		StepMetaInterface meta = stepMeta.getStepMetaInterface();
		// This XML snapshot lets a cancelled dialog be checked for stray changes to the meta.
		String before = meta.getXML();
		String result = meta.getDialog(new Shell(display), meta, transMeta, stepMeta.getName()).open();
		// A null result means the dialog was cancelled.
		if (result == null)
			System.out.println("cancelled, settings " + (before.equals(meta.getXML()) ? "unchanged" : "changed"));
		else
			System.out.println(meta.getXML());
		display.dispose();
	}
}
