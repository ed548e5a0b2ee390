/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.compatibility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Legacy row: an ordered list of named values. */
public class Row implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<Value> values = new ArrayList<Value>();

	public void addValue(Value v) {
		values.add(v);
	}

	public void addRow(Row r) {
		values.addAll(r.values);
	}

	public Value getValue(int i) {
		return values.get(i);
	}

	public int size() {
		return values.size();
	}

	/** Names compare without regard to case; -1 when absent. */
	public int searchValueIndex(String name) {
		for (int i = 0; i < values.size(); i++)
			if (values.get(i).getName().equalsIgnoreCase(name))
				return i;
		return -1;
	}
}
