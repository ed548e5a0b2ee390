/* Stand-in for the Kettle 4 host API (not the host's code): only what this project calls. */
package org.pentaho.di.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks a key up in the bundle messages/messages of the caller's package, then in this package's
 * own bundle (the System.* texts). A key found in neither comes back as !key!. {0}, {1}, ... are
 * replaced by the parameters.
 */
public class BaseMessages {
	public static String getString(Class<?> packageClass, String key, String... parameters) {
		String text = find(packageClass.getPackage().getName(), key);
		if (text == null)
			text = find(BaseMessages.class.getPackage().getName(), key);
		if (text == null)
			return "!" + key + "!";
		for (int i = 0; i < parameters.length; i++)
			text = text.replace("{" + i + "}", String.valueOf(parameters[i]));
		return text;
	}

	private static String find(String packageName, String key) {
		try {
			return ResourceBundle.getBundle(packageName + ".messages.messages", Locale.US).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
