/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Const {
	public static final String CR = System.getProperty("line.separator");

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String NVL(String s, String def) {
		return s == null ? def : s;
	}

	public static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	public static String getStackTracker(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
