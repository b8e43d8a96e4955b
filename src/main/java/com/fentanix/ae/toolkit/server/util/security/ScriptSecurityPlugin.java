package com.fentanix.ae.toolkit.server.util.security;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.SetUtils;

/**
 * This class defines a security plugin for checking parameter values
 * using a regular expression filter.
 */

public class ScriptSecurityPlugin
		extends SecurityPlugin
{
	
	// Define error strings that are logged to stderr
	private static final WcmString missingTag =
			new WcmString("toolkit.ScriptSecurityPlugin.missingTag",
					"ScriptSecurityPlugin: The \"{0}\" tag is missing, or has no values defined.");
	private static final WcmString badExpression =
			new WcmString("toolkit.ScriptSecurityPlugin.badExpression",
					"ScriptSecurityPlugin: The regular expression \"{0}\" does not compile.");
	
	private final static String PARAMETERS_KEY = "parameters";
	private final static String EXPRESSION_KEY = "expressions";
	
	private static Set parameterSet = SetUtils.synchronizedSet(new HashSet());
	private static List rePatterns = new ArrayList();
	
	/*
	 * Loads the parameter names to check and the regular expressions
	 * that mark a value as invalid.
	 */
	public String[] loadConfig(WcmPrefsObject pluginPrefs) throws Exception
	{
		
		// Load the parameters configuration
		String[] parameters = pluginPrefs.getStringArray(PARAMETERS_KEY);
		
		if ( parameters != null ) {
			for( int n=0 ; n<parameters.length ; ++n ) {
				parameterSet.add(parameters[n]);
			}
			
		} else {
			String message = missingTag.toString(Locale.getDefault(), PARAMETERS_KEY);
			System.err.println(message);
			throw new Exception(message);
		}
		
		// Load the regular expressions configuration
		String[] expressions = pluginPrefs.getStringArray(EXPRESSION_KEY);
		
		if ( expressions != null && expressions.length != 0 ) {
			StringBuffer exceptionMessage = new StringBuffer();
			
			for( int n=0 ; n<expressions.length ; ++n ) {
				// 1a) Compile the regular expression to recognize bad parameters.
				// Generate a compile error and dump to the system console and exception
				// if the regular expression doesn't compile.
				Pattern p;
				try {
					p = Pattern.compile(expressions[n], Pattern.CASE_INSENSITIVE);
				} catch (PatternSyntaxException e) {
					p = null;
				}
				if ( p == null ) {
					String message = badExpression.toString(Locale.getDefault(), expressions[n]);
					System.err.println(message);
					exceptionMessage.append(message).append("\n");
				} else {
					rePatterns.add(p);
				}
				
				if ( exceptionMessage.length() > 0 ) {
					throw new Exception(exceptionMessage.toString());
				}
			}
		} else {
			String message = missingTag.toString(Locale.getDefault(), EXPRESSION_KEY);
			System.err.println(message);
			throw new Exception(message);
		}
		
		return parameters;
	}
	
	/*
	 * Returns the name of the first configured parameter whose value is
	 * invalid, or null if all are valid.
	 */
	public String findBadParameter(HttpServletRequest request)
	{
		String path = request.getServletPath();
		Map parameterMap = request.getParameterMap();
		
		// Walk through each parameter in the form and check it against the list
		// of regular expressions.
		if ( parameterMap.size() > 0 ) {
			String key = null;
			for( Iterator it = parameterSet.iterator() ; it.hasNext() ; ) {
				key = (String)it.next();
				String[] valueArray = (String[])parameterMap.get(key);
				if ( valueArray != null ) {
					if ( !isValid(key, path, valueArray) ) {
						return key;
					}
				}
			}
		}

		return null;
	}
	
	/*
	 * Returns false if any HTML-decoded value matches one of the
	 * configured expressions.
	 */
	public boolean isValid(String key, String url, String[] values)
	{
		for ( int i=0 ; i<values.length ; i++ ) {
			String value = values[i];
			if ( value != null ) {
				value = WcmEncodingUtil.decodeHTML(value);
				
				// Walk through the list of expressions,
				// and check to see if any of them
				// match the data associated with this form field.
				// If we find a match, the form field is invalid.
				for ( Iterator iter = rePatterns.iterator() ; iter.hasNext() ; ) {
					Matcher m = ((Pattern)iter.next()).matcher(value);
					
					if ( m.find() ) {
						// Log a message to the
						// console that describes what specific form
						// field had invalid data.
						ReportInvalidParameter(key, value);
						
						// We received an invalid form field. Fail.
						return false;
					}
				}
			}
		}
		
		// If we get here, none of the expressions matched.
		// This form had no 'suspicious' data in it.
		return true;
	}
}
