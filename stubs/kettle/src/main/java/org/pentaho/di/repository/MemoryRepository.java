/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.repository;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.di.core.database.DatabaseMeta;

/**
 * Keeps step attributes in memory. As in the host's database repository, text, numbers and
 * booleans are kept apart: reading an attribute in another form than it was saved gives null, 0 or
 * false.
 */
public class MemoryRepository implements Repository {
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	private static String key(ObjectId idStep, int nr, String code) {
		return idStep.getId() + "/" + code + "/" + nr;
	}

	private Object get(ObjectId idStep, int nr, String code) {
		return attributes.get(key(idStep, nr, code));
	}

	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, String value) {
		saveStepAttribute(idTransformation, idStep, 0, code, value);
	}

	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, long value) {
		saveStepAttribute(idTransformation, idStep, 0, code, value);
	}

	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, boolean value) {
		attributes.put(key(idStep, 0, code), Boolean.valueOf(value));
	}

	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, int nr, String code, String value) {
		attributes.put(key(idStep, nr, code), value);
	}

	public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, int nr, String code, long value) {
		attributes.put(key(idStep, nr, code), Long.valueOf(value));
	}

	public void saveDatabaseMetaStepAttribute(ObjectId idTransformation, ObjectId idStep, String code,
			DatabaseMeta database) {
		long id = database == null || database.getObjectId() == null ? -1
				: Long.parseLong(database.getObjectId().getId());
		saveStepAttribute(idTransformation, idStep, code, id);
	}

	/** The host keeps this link for its dependency views only; nothing reads it back here. */
	public void insertStepDatabase(ObjectId idTransformation, ObjectId idStep, ObjectId idDatabase) {
	}

	public String getStepAttributeString(ObjectId idStep, String code) {
		return getStepAttributeString(idStep, 0, code);
	}

	public String getStepAttributeString(ObjectId idStep, int nr, String code) {
		Object v = get(idStep, nr, code);
		return v instanceof String ? (String) v : null;
	}

	public long getStepAttributeInteger(ObjectId idStep, String code) {
		return getStepAttributeInteger(idStep, 0, code);
	}

	public long getStepAttributeInteger(ObjectId idStep, int nr, String code) {
		Object v = get(idStep, nr, code);
		return v instanceof Long ? (Long) v : 0L;
	}

	public boolean getStepAttributeBoolean(ObjectId idStep, String code) {
		return Boolean.TRUE.equals(get(idStep, 0, code));
	}

	public int countNrStepAttributes(ObjectId idStep, String code) {
		int nr = 0;
		while (attributes.containsKey(key(idStep, nr, code)))
			nr++;
		return nr;
	}
}
