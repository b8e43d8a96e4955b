package com.fentanix.ae.toolkit.server.util.security;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * This class defines a security plugin for checking parameter values for
 * URLs and black listing all but a set of white listed URL prefixes.
 */

public class URLWhitelistSecurityPlugin extends SecurityPlugin
{
	
	// Define attributes
	private static final String PARAMETERS_KEY = "parameters";
	private static final String URL_WHITELIST = "urlWhitelist";
	private static final String FILTER_URLS_KEY = "filterUrls";
	
	private static Set parameters = new HashSet();
	private static Set urlWhitelist = new HashSet();
	private static boolean filterUrls = false;
	
	/*
	 * Loads the filter flag, the parameters to check and the
	 * whitelisted URL prefixes.
	 */
	public String[] loadConfig(WcmPrefsObject pluginPrefs) throws Exception
	{
		
		filterUrls = pluginPrefs.getBoolean(FILTER_URLS_KEY);
		
		// Load the parameters configuration
		String[] parameters = pluginPrefs.getStringArray(PARAMETERS_KEY);
		for ( int n = 0; n < parameters.length; ++n ) {
			URLWhitelistSecurityPlugin.parameters.add(parameters[n]);
		}
		
		String[] urlWhitelist = pluginPrefs.getStringArray(URL_WHITELIST);
		for ( int n = 0; n < urlWhitelist.length; ++n ) {
			URLWhitelistSecurityPlugin.urlWhitelist.add(urlWhitelist[n]);
		}
		
		return parameters;
	}
	
	private boolean filterValue(String value)
	{
		boolean failed = false;
		String url = value.trim();
		boolean networkPath = isNetworkPath(url);
		
		// 1) Only absolute or network-path URLs starting with a white listed prefix are valid
		if ( hasScheme(url) || networkPath ) {
			failed = true;
			for ( Iterator i = urlWhitelist.iterator(); i.hasNext() && failed; ) {
				String goodUrl = (String)i.next();
				if ( startsWithIgnoreCase(url, goodUrl) ) {
					failed = false;
				} else if ( networkPath ) {
					int authorityStart = goodUrl.indexOf("//");
					if ( authorityStart > 0 && startsWithIgnoreCase(url, goodUrl.substring(authorityStart)) ) {
						failed = false;
					}
				}
			}
		}
		
		return failed;
	}// end filterValue()
	
	private static boolean startsWithIgnoreCase(String value, String prefix)
	{
		return value.regionMatches(true, 0, prefix, 0, prefix.length());
	}
	
	private static boolean hasScheme(String value)
	{
		for ( int n = 0; n < value.length(); ++n ) {
			char c = value.charAt(n);
			if ( c == ':' ) {
				return n > 0;
			}
			if ( c == '/' || c == '\\' || c == '?' || c == '#' ) {
				return false;
			}
		}
		return false;
	}
	
	private static boolean isNetworkPath(String value)
	{
		return value.length() >= 2
				&& (value.charAt(0) == '/' || value.charAt(0) == '\\')
				&& (value.charAt(1) == '/' || value.charAt(1) == '\\');
	}
	
	/*
	 * Returns the name of the first configured parameter holding a
	 * non-whitelisted URL, or null if none is found.
	 */
	public String findBadParameter(HttpServletRequest request)
	{
		
		if ( filterUrls ) {
			for ( Iterator i = parameters.iterator(); i.hasNext(); ) {
				String key = (String)i.next();
				String[] values = request.getParameterValues(key);
				if ( values != null ) {
					for ( int n = 0; n < values.length; ++n ) {
						String value = values[n];
						if ( value != null ) {
							boolean failed = filterValue(value);
							if ( failed ) {
								ReportInvalidParameter(key, value);
								return key;
							}// end if failed
						}// end if value != null
					}// end foreach values
				}// end if values != null
			}// end foreach parameters
		}// end if filterUrls
		
		return null;
	}
	
	/*
	 * Checks every value of the parameter.
	 */
	public boolean isValid(String key, String url, String[] values)
	{
		for ( int n = 0; n < values.length; ++n ) {
			if ( values[n] != null && filterValue(values[n]) ) {
				return false;
			}
		}
		return true;
	}
	
}
