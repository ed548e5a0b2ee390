/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core;

import org.pentaho.di.core.row.RowMetaInterface;

public class RowMetaAndData {
	private final RowMetaInterface rowMeta;
	private final Object[] data;

	public RowMetaAndData(RowMetaInterface rowMeta, Object[] data) {
		this.rowMeta = rowMeta;
		this.data = data;
	}

	public RowMetaInterface getRowMeta() {
		return rowMeta;
	}

	public Object[] getData() {
		return data;
	}

	/** The named field as text, or def when the field is missing or null. */
	public String getString(String name, String def) {
		int idx = rowMeta.indexOfValue(name);
		if (idx < 0 || data[idx] == null)
			return def;
		return rowMeta.getValueMeta(idx).getString(data[idx]);
	}

	public String toString() {
		return rowMeta.getString(data);
	}
}
