/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.ui.trans.step;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.ui.core.PropsUI;

/** The common part of a step dialog: its shell, the step name line and the buttons. */
public class BaseStepDialog extends Dialog {
	protected Shell shell;
	protected PropsUI props = PropsUI.getInstance();
	protected String stepname;
	protected TransMeta transMeta;
	protected BaseStepMeta baseStepMeta;
	protected boolean changed;

	protected Label wlStepname;
	protected Text wStepname;
	protected FormData fdlStepname, fdStepname;
	protected Button wOK, wGet, wCancel;
	protected Listener lsOK, lsGet, lsCancel;
	protected SelectionAdapter lsDef;

	public BaseStepDialog(Shell parent, BaseStepMeta baseStepMeta, TransMeta transMeta, String stepname) {
		super(parent, SWT.NONE);
		this.baseStepMeta = baseStepMeta;
		this.transMeta = transMeta;
		this.stepname = stepname;
	}

	/** The host shows the step's icon; the stand-in has none. */
	public void setShellImage(Shell shell, StepMetaInterface stepMetaInterface) {
	}

	/**
	 * Sizes the shell to what its layout needs, at least 600 by 640 pixels: room for rows that a
	 * dialog only shows after this, in getData().
	 */
	public void setSize() {
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		shell.setSize(Math.max(600, size.x), Math.max(640, size.y));
	}

	/** Puts the buttons side by side, centred under lastControl or at the bottom of the shell. */
	public static void setButtonPositions(Button[] buttons, int margin, Control lastControl) {
		for (int i = 0; i < buttons.length; i++) {
			FormData fd = new FormData();
			fd.left = new FormAttachment((i + 1) * 100 / (buttons.length + 1), -40);
			fd.right = new FormAttachment((i + 1) * 100 / (buttons.length + 1), 40);
			if (lastControl != null)
				fd.top = new FormAttachment(lastControl, margin * 3);
			else
				fd.bottom = new FormAttachment(100, 0);
			buttons[i].setLayoutData(fd);
		}
	}

	public void dispose() {
		shell.dispose();
	}
}
