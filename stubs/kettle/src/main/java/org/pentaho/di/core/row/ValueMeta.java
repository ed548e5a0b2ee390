/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.row;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.di.core.xml.XMLHandler;
import org.w3c.dom.Node;

public class ValueMeta implements ValueMetaInterface {
	/** Type names by type code; codes without a name here are unused. */
	public static final String[] typeCodes = { "-", "Number", "String", "Date", "Boolean", "Integer", "BigNumber",
			"Serializable", "Binary" };

	/**
	 * Only normal storage has a code here, so getMetaXML and the Node constructor know no other;
	 * Kettle also has binary-string and indexed storage.
	 */
	private static final String[] storageTypeCodes = { "normal" };

	private String name;
	private int type;
	private int storageType = STORAGE_TYPE_NORMAL;
	private int length = -1;
	private int precision = -1;

	public ValueMeta(String name, int type) {
		this.name = name;
		this.type = type;
	}

	/** Reads the node that getMetaXML() writes. An unknown storage type reads as -1. */
	public ValueMeta(Node node) {
		name = XMLHandler.getTagValue(node, "name");
		type = getType(XMLHandler.getTagValue(node, "type"));
		storageType = indexOf(storageTypeCodes, XMLHandler.getTagValue(node, "storagetype"));
		length = Integer.parseInt(XMLHandler.getTagValue(node, "length"));
		precision = Integer.parseInt(XMLHandler.getTagValue(node, "precision"));
	}

	public static int getType(String desc) {
		return Math.max(TYPE_NONE, indexOf(typeCodes, desc));
	}

	private static int indexOf(String[] codes, String desc) {
		for (int i = 0; i < codes.length; i++)
			if (codes[i].equalsIgnoreCase(desc))
				return i;
		return -1;
	}

	public String getMetaXML() {
		return "<value-meta>" + XMLHandler.addTagValue("type", typeCodes[type], false)
				+ XMLHandler.addTagValue("storagetype", storageTypeCodes[storageType], false)
				+ XMLHandler.addTagValue("name", name, false) + XMLHandler.addTagValue("length", length, false)
				+ XMLHandler.addTagValue("precision", precision, false) + "</value-meta>";
	}

	/**
	 * Ignores type, length, precision and masks, using toString except for dates and bytes; Kettle
	 * formats by the field's settings and can throw KettleValueException.
	 */
	public String getString(Object object) {
		if (object == null)
			return null;
		if (object instanceof Date)
			return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format((Date) object);
		if (object instanceof byte[])
			return new String((byte[]) object);
		return object.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getTypeDesc() {
		return typeCodes[type];
	}

	public int getStorageType() {
		return storageType;
	}

	public void setStorageType(int storageType) {
		this.storageType = storageType;
	}

	public int getLength() {
		return length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setLength(int length, int precision) {
		this.length = length;
		this.precision = precision;
	}

	public ValueMeta clone() {
		try {
			return (ValueMeta) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return name + ":" + getTypeDesc();
	}
}
