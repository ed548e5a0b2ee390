/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans.step;

public class BaseStepData implements StepDataInterface {
}
