/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.row;

public interface ValueMetaInterface extends Cloneable {
	int TYPE_NONE = 0;
	int TYPE_NUMBER = 1;
	int TYPE_STRING = 2;
	int TYPE_DATE = 3;
	int TYPE_BOOLEAN = 4;
	int TYPE_INTEGER = 5;
	int TYPE_BIGNUMBER = 6;
	int TYPE_BINARY = 8;

	int STORAGE_TYPE_NORMAL = 0;

	String getName();

	void setName(String name);

	int getType();

	int getStorageType();

	void setStorageType(int storageType);

	int getLength();

	int getPrecision();

	String getMetaXML();

	/** The value as text, null for null. */
	String getString(Object object);

	ValueMetaInterface clone();
}
