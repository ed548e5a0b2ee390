/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans.steps.tableoutput;

import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/** The host's table output settings, here only as the base that a table writing step extends. */
public abstract class TableOutputMeta extends BaseStepMeta implements StepMetaInterface {
}
