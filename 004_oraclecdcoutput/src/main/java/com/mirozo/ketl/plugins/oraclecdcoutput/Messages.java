/*
 * Looks up this plugin's message texts by handing each key, with zero to six string parameters, to
 * BaseMessages, anchored on this class. The overloads differ only in how many parameters they pass
 * on, so callers choose one by how many placeholders their text has.
 */
package com.mirozo.ketl.plugins.oraclecdcoutput;

import org.pentaho.di.i18n.BaseMessages;

public class Messages {
	/**
	 * BaseMessages finds the bundle through this class's package, so the plugin's texts must sit
	 * in that package's bundle.
	 */
	public static final Class<Messages> PKG = Messages.class;

	public static String getString(String key) {
		return BaseMessages.getString(PKG, key);
	}

	public static String getString(String key, String param1) {
		return BaseMessages.getString(PKG, key, param1);
	}

	public static String getString(String key, String param1, String param2) {
		return BaseMessages.getString(PKG, key, param1, param2);
	}

	public static String getString(String key, String param1, String param2,
			String param3) {
		return BaseMessages.getString(PKG, key, param1, param2, param3);
	}

	public static String getString(String key, String param1, String param2,
			String param3, String param4) {
		return BaseMessages.getString(PKG, key, param1, param2, param3,
				param4);
	}

	public static String getString(String key, String param1, String param2,
			String param3, String param4, String param5) {
		return BaseMessages.getString(PKG, key, param1, param2, param3,
				param4, param5);
	}

	/**
	 * Six parameters is the most any overload here passes on.
	 */
	public static String getString(String key, String param1, String param2,
			String param3, String param4, String param5, String param6) {
		return BaseMessages.getString(PKG, key, param1, param2, param3,
				param4, param5, param6);
	}
}
