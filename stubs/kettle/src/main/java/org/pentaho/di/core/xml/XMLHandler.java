/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleXMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XMLHandler {
	public static Document loadXMLFile(String filename) throws KettleXMLException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filename));
		} catch (Exception e) {
			throw new KettleXMLException("Unable to read XML file " + filename, e);
		}
	}

	/** The text of the first direct child named tag; null when there is none or it is empty. */
	public static String getTagValue(Node n, String tag) {
		Node child = getSubNode(n, tag);
		if (child == null || child.getFirstChild() == null)
			return null;
		// Gives all text under the tag; Kettle's XMLHandler gives only the value of the tag's
		// first child node.
		return child.getTextContent();
	}

	public static String getTagValue(Node n, String subtag, String tag) {
		return getTagValue(getSubNode(n, subtag), tag);
	}

	public static Node getSubNode(Node n, String tag) {
		return getSubNodeByNr(n, tag, 0);
	}

	public static List<Node> getNodes(Node n, String tag) {
		List<Node> nodes = new ArrayList<Node>();
		if (n == null)
			return nodes;
		// Names must match exactly here; Kettle's XMLHandler compares tag names without regard to
		// case.
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (tag.equals(c.getNodeName()))
				nodes.add(c);
		return nodes;
	}

	public static int countNodes(Node n, String tag) {
		return getNodes(n, tag).size();
	}

	public static Node getSubNodeByNr(Node n, String tag, int nr) {
		List<Node> nodes = getNodes(n, tag);
		return nr < nodes.size() ? nodes.get(nr) : null;
	}

	public static String addTagValue(String tag, String val, boolean cr) {
		String end = cr ? Const.CR : "";
		if (val == null || val.length() == 0)
			return "<" + tag + "/>" + end;
		String text = val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return "<" + tag + ">" + text + "</" + tag + ">" + end;
	}

	public static String addTagValue(String tag, String val) {
		return addTagValue(tag, val, true);
	}

	public static String addTagValue(String tag, long val, boolean cr) {
		return addTagValue(tag, Long.toString(val), cr);
	}

	public static String addTagValue(String tag, long val) {
		return addTagValue(tag, val, true);
	}

	public static String addTagValue(String tag, boolean val) {
		return addTagValue(tag, val ? "Y" : "N", true);
	}
}
