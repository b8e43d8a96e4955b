/*
 * Splits a URL at its first "?" into a URI and a map from parameter name to an array of values.
 * parseQueryString breaks the query at "&" and passes each piece to updateValue, which appends
 * repeated keys in arrival order. buildQueryString does the reverse, joining every key=value with
 * "&" without any encoding.
 */
package com.fentanix.wcm.toolkit.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class URLParser {
	private URLParser() { }

	protected String			uri;
	protected Map	params;

	public URLParser(String url) {
		String query = "";
		// Only the first "?" divides; any later "?" remains part of the query text.
		int idx = url.indexOf("?");
		if (idx >= 0) {
			query = url.substring(idx + 1, url.length());
			uri = url.substring(0, idx);
		}
		else
			uri = url;

		params = parseQueryString(query);
	}

	public String getURI() {
		return uri;
	}

	public Map getParameters() {
		return params;
	}

	public static void updateValue(Map queryMap, String pair) {
		int eqPos = pair.indexOf("=");
		// eqPos > 0 drops pieces that have no "=" or that start with "=", while "a=" keeps an
		// empty value.
		if (eqPos > 0) {
			String key   = pair.substring(0, eqPos);
			String value = pair.substring(eqPos + 1, pair.length());
			if (key.length() > 0) {
				String values[] = (String[]) queryMap.get(key);
				if (values == null) {
					values = new String[1];
					values[0] = value;
				}
				else {
					// Growing the array by one keeps repeats in order, so "a=1&a=2" maps a to
					// ["1", "2"].
					String[] oldValues = values;
					values = new String[values.length + 1];
					System.arraycopy(oldValues, 0, values, 0, oldValues.length);
					values[oldValues.length] = value;
				}
				queryMap.put(key, values);
			}
		}
	}

	public static Map parseQueryString(String queryString) {
		Map queryMap = new HashMap();

		// StringTokenizer skips empty tokens, so "a=1&&b=2" still yields two pairs.
		if (queryString != null && queryString.length() > 0)
			if (queryString.indexOf("&") >= 0) {
				for (StringTokenizer pairs = new StringTokenizer(queryString, "&"); pairs.hasMoreTokens(); ) {
					String pair = pairs.nextToken();
					updateValue(queryMap, pair);
				}
			}
			else
				updateValue(queryMap, queryString);

		return queryMap;
	}

	/**
	 * Key order follows the map's iteration order, which for a HashMap is unspecified; {a: ["1",
	 * "2"]} becomes "a=1&a=2".
	 */
	public static StringBuffer buildQueryString(Map queryMap) {
		StringBuffer queryString = new StringBuffer();

		for (Iterator i = queryMap.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry) i.next();
			String key		= (String)		entry.getKey();
			String[]values	= (String[])	entry.getValue();

			for (int x = 0; x < values.length; x++) {
				queryString.append(key);
				queryString.append("=");
				queryString.append(values[x]);

				if (x + 1 < values.length)
					queryString.append("&");
			}

			// A separator is added only between keys, so the result has no trailing "&".
			if (i.hasNext())
				queryString.append("&");
		}

		return queryString;
	}
}
