package com.fentanix.wcm.toolkit.util;

import java.util.Enumeration;
import java.util.Locale;

/**
 * Chooses the locale to serve a user from the locales on offer.
 */
public interface ResourceBundle {
	/**
	 * Determine the best Locale for the user, given the list of available Locales.
	 *
	 * @param availableLocales the Locales which the user may select
	 * @param defaultLocale the default Locale of the user's Session
	 * @return the best Locale for the user
	 */ 
	public Locale findLocale(Enumeration availableLocales, Locale defaultLocale);
}
