/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.row;

import java.util.ArrayList;
import java.util.List;

public class RowMeta implements RowMetaInterface {
	private List<ValueMetaInterface> valueMetaList = new ArrayList<ValueMetaInterface>();

	public int size() {
		return valueMetaList.size();
	}

	public ValueMetaInterface getValueMeta(int index) {
		return valueMetaList.get(index);
	}

	public List<ValueMetaInterface> getValueMetaList() {
		return valueMetaList;
	}

	/**
	 * Adds the field as given even when its name is already in the row; Kettle's RowMeta renames
	 * such a duplicate, adding a numeric suffix.
	 */
	public void addValueMeta(ValueMetaInterface meta) {
		valueMetaList.add(meta);
	}

	public void addRowMeta(RowMetaInterface rowMeta) {
		valueMetaList.addAll(rowMeta.getValueMetaList());
	}

	public ValueMetaInterface searchValueMeta(String name) {
		int idx = indexOfValue(name);
		return idx < 0 ? null : valueMetaList.get(idx);
	}

	public int indexOfValue(String name) {
		for (int i = 0; i < valueMetaList.size(); i++)
			if (valueMetaList.get(i).getName().equalsIgnoreCase(name))
				return i;
		return -1;
	}

	public String[] getFieldNames() {
		String[] names = new String[size()];
		for (int i = 0; i < names.length; i++)
			names[i] = valueMetaList.get(i).getName();
		return names;
	}

	public String getString(Object[] row) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < size(); i++)
			sb.append(i > 0 ? ", " : "").append(i < row.length ? valueMetaList.get(i).getString(row[i]) : "");
		return sb.append("]").toString();
	}

	public RowMeta clone() {
		RowMeta copy = new RowMeta();
		for (ValueMetaInterface v : valueMetaList)
			copy.addValueMeta(v.clone());
		return copy;
	}

	public String toString() {
		return valueMetaList.toString();
	}
}
