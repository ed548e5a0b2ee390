/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.row;

import java.util.List;

public interface RowMetaInterface extends Cloneable {
	int size();

	ValueMetaInterface getValueMeta(int index);

	List<ValueMetaInterface> getValueMetaList();

	void addValueMeta(ValueMetaInterface meta);

	void addRowMeta(RowMetaInterface rowMeta);

	/** Field names compare without regard to case. */
	ValueMetaInterface searchValueMeta(String name);

	int indexOfValue(String name);

	String[] getFieldNames();

	/** The row as text, e.g. [1, abc]. */
	String getString(Object[] row);

	RowMetaInterface clone();
}
