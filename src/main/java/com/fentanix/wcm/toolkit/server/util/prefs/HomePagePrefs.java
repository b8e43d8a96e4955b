/*
 * Reads one home page entry from its stored values: the keyword and URL by which ControllerPrefs
 * indexes it, and whether guests may open it.
 */
package com.fentanix.wcm.toolkit.server.util.prefs;

/**
 *  Home page configuration
 */
public class HomePagePrefs extends WcmPrefsObject 
{
    public static final String KEYWORD_KEY = "keyword";
    public static final String URL_KEY = "url";
    public static final String GUEST_ALLOWED_KEY = "guestAllowed";

    public String getKey() 
    {
    	return getString(KEYWORD_KEY);
	}

    public String getURL() 
    {
    	return getString(URL_KEY);
	}

    public boolean getGuestAllowed() 
	{
        return getBoolean(GUEST_ALLOWED_KEY);
    }
}
