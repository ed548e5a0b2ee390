/*
 * Holds per-run state for the step; it adds no fields to the base class.
 */
package com.mirozo.ketl.plugins.mqwriter;

import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

public class MQWriterData extends BaseStepData implements StepDataInterface {
}
