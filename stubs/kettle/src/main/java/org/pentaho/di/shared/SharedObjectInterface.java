/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.shared;

public interface SharedObjectInterface {
	String getName();
}
