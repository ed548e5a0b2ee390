/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.core.logging;

/** Writes log lines to standard error at the level set by the system property kettle.loglevel. */
public class LogWriter {
	public static final int LOG_LEVEL_ERROR = 1;
	public static final int LOG_LEVEL_BASIC = 3;
	public static final int LOG_LEVEL_DETAILED = 4;
	public static final int LOG_LEVEL_DEBUG = 5;
	public static final int LOG_LEVEL_ROWLEVEL = 6;

	private final int level = Integer.getInteger("kettle.loglevel", LOG_LEVEL_BASIC);

	public boolean isDetailed() {
		return level >= LOG_LEVEL_DETAILED;
	}

	public boolean isDebug() {
		return level >= LOG_LEVEL_DEBUG;
	}

	public boolean isRowLevel() {
		return level >= LOG_LEVEL_ROWLEVEL;
	}

	public void println(int lvl, String subject, String message) {
		if (lvl <= level)
			System.err.println(subject + " - " + message);
	}

	public void logError(String subject, String message) {
		println(LOG_LEVEL_ERROR, subject, "ERROR: " + message);
	}

	public void logDetailed(String subject, String message) {
		println(LOG_LEVEL_DETAILED, subject, message);
	}
}
