package com.fenmevio.flexnet.android;

import java.util.Locale;

/**
 * Keeps the application's locale apart from applying it: setLocale changes the value, and
 * applyCurrentLocale puts it into effect.
 */
public interface IApplicationLocaleManager {
	/**
	 * Sets the current locale to a new value
	 * 
	 * @param locale
	 *            the new locale
	 */
	void setLocale(Locale locale);

	/**
	 * applies the current locale
	 */
	void applyCurrentLocale();
	
	/**
	 * Get the current locale in use
	 * 
	 * @return the current locale
	 */
	Locale getCurrentLocale();

	/**
	 * Resets the application to use the default locale
	 */
	void resetAppLocale();
}
