/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.trans.step.errorhandling;

/** An info or target stream of a step; only declared by the input step's data here. */
public interface StreamInterface {
}
