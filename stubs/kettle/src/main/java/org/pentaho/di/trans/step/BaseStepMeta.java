/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans.step;

import org.pentaho.di.core.database.DatabaseMeta;

public class BaseStepMeta implements Cloneable {
	private boolean changed;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public void setChanged() {
		setChanged(true);
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean hasChanged() {
		return changed;
	}

	public DatabaseMeta[] getUsedDatabaseConnections() {
		return new DatabaseMeta[0];
	}
}
