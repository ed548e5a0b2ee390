/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.ui.core.widget;

public class ColumnInfo {
	public static final int COLUMN_TYPE_TEXT = 1;
	public static final int COLUMN_TYPE_CCOMBO = 2;

	private final String name;
	private final int type;
	private final String[] comboValues;

	public ColumnInfo(String name, int type) {
		this(name, type, null);
	}

	public ColumnInfo(String name, int type, String[] comboValues) {
		this.name = name;
		this.type = type;
		this.comboValues = comboValues;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String[] getComboValues() {
		return comboValues;
	}
}
