/*
 * Looks up this package's localized text in a resource bundle loaded once, when the class
 * initializes.
 */
package com.lanvovik.apa.pdtools.connection;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "com.lanvovik.apa.pdtools.connection.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks, so "x" gives "!x!",
			// instead of throwing.
			return '!' + key + '!';
		}
	}
}
