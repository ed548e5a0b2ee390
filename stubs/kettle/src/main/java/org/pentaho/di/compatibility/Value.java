/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.compatibility;

import java.io.Serializable;

/** Legacy named value: a type code, an optional value and its length and precision. */
public class Value implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int VALUE_TYPE_NONE = 0;
	public static final int VALUE_TYPE_NUMBER = 1;
	public static final int VALUE_TYPE_STRING = 2;
	public static final int VALUE_TYPE_DATE = 3;
	public static final int VALUE_TYPE_BOOLEAN = 4;
	public static final int VALUE_TYPE_INTEGER = 5;
	public static final int VALUE_TYPE_BIGNUMBER = 6;
	public static final int VALUE_TYPE_BINARY = 8;

	private String name;
	private int type;
	private Object value;
	private int length = -1;
	private int precision = -1;

	public Value(String name) {
		this(name, VALUE_TYPE_NONE);
	}

	public Value(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public Value(String name, String str) {
		this(name, VALUE_TYPE_STRING);
		this.value = str;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	public String toString() {
		return value == null ? null : value.toString();
	}
}
