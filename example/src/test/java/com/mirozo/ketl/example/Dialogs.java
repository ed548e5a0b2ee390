/*
 * Opens a Kettle step dialog on a real SWT display and lets a test work its private widgets from
 * inside the dialog's own event loop. Actions are queued with asyncExec before the blocking
 * open(), and any failure in them is carried out after open() returns.
 */
package com.mirozo.ketl.example;

import java.lang.reflect.Field;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepMetaInterface;

/** Opens a step's dialog as the host does and drives its widgets from inside its event loop. */
class Dialogs {
	interface Actions {
		void run(StepDialogInterface dialog) throws Exception;
	}

	/** Opens the dialog, runs the actions once it shows, and returns what open() returns. */
	static String open(TransMeta transMeta, Actions actions) throws Exception {
		Display display = Display.getDefault();
		StepMetaInterface meta = transMeta.getStep().getStepMetaInterface();
		Shell parent = new Shell(display);
		StepDialogInterface dialog = meta.getDialog(parent, meta, transMeta, transMeta.getStep().getName());
		// Failures inside the runnable would reach the display loop, not the caller, so they are
		// kept here and rethrown after open() returns, assertions first.
		Exception[] failure = new Exception[1];
		AssertionError[] assertion = new AssertionError[1];
		display.asyncExec(() -> {
			try {
				actions.run(dialog);
			} catch (Exception e) {
				failure[0] = e;
			} catch (AssertionError e) {
				assertion[0] = e;
			}
			// Closing the shell ends the dialog's loop, so open() returns without a user.
			Shell shell = field(dialog, "shell");
			if (!shell.isDisposed())
				shell.close();
		});
		String result = dialog.open();
		parent.dispose();
		if (assertion[0] != null)
			throw assertion[0];
		if (failure[0] != null)
			throw failure[0];
		return result;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		// Searches superclasses too. A name that no class declares throws
		// IllegalArgumentException, and a wrong type fails at the caller's assignment.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		throw new IllegalArgumentException(name);
	}

	static void select(CCombo combo, int index) {
		// CCombo.select sends no Selection event, so the listener is fired by hand.
		combo.select(index);
		combo.notifyListeners(SWT.Selection, new Event());
	}

	static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Clicks the button, then reads and closes the message box that it opens. */
	static String message(Button button) {
		Display display = button.getDisplay();
		String[] text = new String[1];
		Runnable[] poll = new Runnable[1];
		// Runs every 100 ms inside the message box's nested loop until the display holds a
		// MessageBox. It then keeps the box's text and emits the GTK close signal, so click
		// returns.
		poll[0] = () -> {
			Object modal = field(display, "modalDialog");
			if (modal instanceof MessageBox) {
				text[0] = ((MessageBox) modal).getMessage();
				OS.g_signal_emit_by_name((Long) field(modal, "handle"), "close\0".getBytes());
			} else {
				display.timerExec(100, poll[0]);
			}
		};
		display.timerExec(100, poll[0]);
		click(button);
		return text[0];
	}
}
