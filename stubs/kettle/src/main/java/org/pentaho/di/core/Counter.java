/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core;

/** Sequence counter of a transformation; the steps here only pass the map on. */
public class Counter {
}
