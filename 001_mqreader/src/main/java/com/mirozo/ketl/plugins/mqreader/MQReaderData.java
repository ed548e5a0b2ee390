/*
 * Holds the per-copy step data for the message reader; the constructor sets its row, result set
 * and lookup fields to null.
 */
package com.mirozo.ketl.plugins.mqreader;

import java.sql.ResultSet;

import org.pentaho.di.compatibility.Row;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class MQReaderData extends BaseStepData implements StepDataInterface
{

    public Row nextrow;

    public Row thisrow;

    public Database db = null;

    public ResultSet rs;

    public String lookupStep;

    public MQReaderData()
    {
        super();
        thisrow = null;
        nextrow = null;
        rs = null;
        lookupStep = null;
    }
}
