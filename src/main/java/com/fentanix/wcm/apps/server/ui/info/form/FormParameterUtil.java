package com.fentanix.wcm.apps.server.ui.info.form;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * This class includes Form utility methods
 */
public class FormParameterUtil {

	/**
	 * Copy the request parameters
	 *
	 * @return page parameters as a HashTable
	 */
	public static Hashtable transferPageParameters(HttpServletRequest request) {
		// Copying into a new Hashtable lets callers remove entries, as getFormUrl does with
		// "formUrl", without touching the request's own parameter map.
		Hashtable map = new Hashtable();
		map.putAll(request.getParameterMap());
		return map;
	}

	/**
	 * Returns all url parameters
	 *
	 * @return URL parameter String
	 */
	public static String getURLParameters(Hashtable parameters) throws Exception {
		// Output order follows Hashtable iteration, not the order of the request. For example,
		// {a=["x y","z"], b="1"} can give "b=1&a=x+y".
		StringBuffer result = new StringBuffer();		
		Iterator it = parameters.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			String name = (String)entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String) {
				String sValue = (String)value;
				result.append(name);
			    result.append("=");
			    result.append(URLEncoder.encode(sValue));
			}
			else if (value instanceof String[]) {
				String [] sValues = (String[])value;
				result.append(name);
			    result.append("=");
			    // Only the first value of a multi-valued parameter is kept; the rest are dropped.
			    result.append(URLEncoder.encode(sValues[0])); //only the first value is used
			}
			if (it.hasNext())
				result.append("&");
		}
		return result.toString();
	}
}
