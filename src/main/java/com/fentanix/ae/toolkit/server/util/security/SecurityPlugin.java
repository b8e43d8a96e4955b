package com.fentanix.ae.toolkit.server.util.security;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * This is an abstract class from which all security plugin classes must
 * extend.
 */

public abstract class SecurityPlugin
{
	
	private String id;
	
	// Define error strings that are logged to stderr
	private static final String passwordParameter = "password";
	private static final WcmString invalidPasswordParameter = new WcmString(
			"toolkit.SecurityPlugin.invalidPasswordParameter",
			"{0}: Invalid parameter for \"{1}\".");
	private static final WcmString invalidParameter = new WcmString(
			"toolkit.SecurityPlugin.invalidParameter",
			"{0}: Invalid parameter for \"{1}\". Bad value was \"{2}\".");
	
	public SecurityPlugin()
	{ }
	
	public void setId(String inId)
	{
		id = inId;
	}
	
	public String getId()
	{
		return id;
	}
	
	/*
	 * Method used to report the data associated with invalid form fields. This
	 * does a separate message if the field happens to be the password
	 * parameter.
	 */
	public void ReportInvalidParameter(String param,
			String value)
	{
		if ( param.compareToIgnoreCase(passwordParameter) == 0 ) {
			// The parameter is password. Dump this message because
			// we don't want the password dumped in the error log.
			System.err.println(invalidPasswordParameter.toString(Locale
					.getDefault(),
					this.getClass().getName(),
					param));
		} else {
			System.err.println(invalidParameter.toString(Locale.getDefault(),
					this.getClass().getName(),
					param,
					value));
		}
	}
	
	/*
	 * Loads the plugin configuration and returns the names of the
	 * parameters it checks.
	 */
	public abstract String[] loadConfig(WcmPrefsObject pluginPrefs) throws Exception;
	
	/*
	 * Returns the name of the first invalid parameter in the request,
	 * or null if none is found.
	 */
	public abstract String findBadParameter(HttpServletRequest request);
	
	/*
	 * Returns whether the given values of a parameter are valid.
	 */
	public abstract boolean isValid(String key, String url, String[] values);
	
}
