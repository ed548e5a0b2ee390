/*
 * Wraps BaseMessages so that callers can look up localised strings by key in the message bundle of
 * this class's package. Each overload packs zero to six string parameters, in order, into the
 * array that BaseMessages substitutes into the message.
 */
package com.mirozo.ketl.plugins.mqwriter;

import org.pentaho.di.i18n.BaseMessages;

public class Messages {
	/**
	 * Class token that BaseMessages uses to locate the bundle belonging to this package.
	 */
	public static final Class<Messages> PKG = Messages.class;

	public static String getString(String key) {
		// With no parameters an empty array is passed, so no substitution takes place.
		return BaseMessages.getString(PKG, key, new String[0]);
	}

	public static String getString(String key, String param1) {
		return BaseMessages.getString(PKG, key, new String[] {param1});
	}

	public static String getString(String key, String param1, String param2) {
		return BaseMessages.getString(PKG, key, new String[] {param1, param2});
	}

	public static String getString(String key, String param1, String param2, String param3) {
		return BaseMessages.getString(PKG, key, new String[] {param1, param2, param3});
	}

	public static String getString(String key, String param1, String param2, String param3, String param4) {
		return BaseMessages.getString(PKG, key, new String[] {param1, param2, param3, param4});
	}

	public static String getString(String key, String param1, String param2, String param3, String param4, String param5) {
		return BaseMessages.getString(PKG, key, new String[] {param1, param2, param3, param4, param5});
	}

	public static String getString(String key, String param1, String param2, String param3, String param4, String param5, String param6) {
		return BaseMessages.getString(PKG, key, new String[] {param1, param2, param3, param4, param5, param6});
	}

}
