/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.repository;

public class LongObjectId implements ObjectId {
	private final long id;

	public LongObjectId(long id) {
		this.id = id;
	}

	public String getId() {
		return Long.toString(id);
	}

	public long longValue() {
		return id;
	}

	public boolean equals(Object o) {
		return o instanceof ObjectId && getId().equals(((ObjectId) o).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}

	public String toString() {
		return getId();
	}
}
