/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.repository;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;

/** The step attribute part of the host's repository, as the host hands it to a step meta. */
public interface Repository {
	void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, String value) throws KettleException;

	void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, long value) throws KettleException;

	void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, boolean value) throws KettleException;

	void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, int nr, String code, String value) throws KettleException;

	void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, int nr, String code, long value) throws KettleException;

	/** Saves the connection's id as a number attribute, -1 for none. */
	void saveDatabaseMetaStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, DatabaseMeta database) throws KettleException;

	void insertStepDatabase(ObjectId idTransformation, ObjectId idStep, ObjectId idDatabase) throws KettleException;

	String getStepAttributeString(ObjectId idStep, String code) throws KettleException;

	String getStepAttributeString(ObjectId idStep, int nr, String code) throws KettleException;

	long getStepAttributeInteger(ObjectId idStep, String code) throws KettleException;

	long getStepAttributeInteger(ObjectId idStep, int nr, String code) throws KettleException;

	boolean getStepAttributeBoolean(ObjectId idStep, String code) throws KettleException;

	int countNrStepAttributes(ObjectId idStep, String code) throws KettleException;
}
