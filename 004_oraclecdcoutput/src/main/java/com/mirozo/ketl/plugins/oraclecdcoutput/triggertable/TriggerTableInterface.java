/*
 * Contract for per-database generators that return DDL text for a "_REP" change table and its
 * insert, update and delete triggers.
 */
package com.mirozo.ketl.plugins.oraclecdcoutput.triggertable;

import org.pentaho.di.core.database.DatabaseMeta;

public interface TriggerTableInterface {

	public String createReptable(DatabaseMeta conn, String tableName);

	public String createInsertTrigger(DatabaseMeta conn, String tableName);

	public String createDeleteTrigger(DatabaseMeta conn, String tableName);

	public String createUpdateTrigger(DatabaseMeta conn, String tableName);

}
