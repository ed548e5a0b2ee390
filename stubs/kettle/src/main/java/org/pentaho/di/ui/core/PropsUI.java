/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.ui.core;

import org.eclipse.swt.widgets.Control;

/** The host's look settings; the stand-in keeps SWT's own look. */
public class PropsUI {
	private static final PropsUI instance = new PropsUI();

	public static PropsUI getInstance() {
		return instance;
	}

	public void setLook(Control control) {
	}

	/** Where labels end and fields begin, in percent of the dialog's width. */
	public int getMiddlePct() {
		return 35;
	}
}
