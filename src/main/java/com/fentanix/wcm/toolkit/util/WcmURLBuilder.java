package com.fentanix.wcm.toolkit.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Provides the ability to build a URL, based on a URI and query parameters.
 */
public class WcmURLBuilder {

	String uri;
	/**
	 * Every value must be a String[]. The getters and toString cast to it, so any other value type
	 * throws ClassCastException there.
	 */
	Map params; //this is multi valued

	/**
	 * Constructor for WcmURLBuilder.
	 * @param sURL The URL
	 */
	public WcmURLBuilder(String sURL) {
		URLParser urlParser = new URLParser(sURL);
		this.uri = urlParser.getURI();
		this.params = urlParser.getParameters();
	}

	/**
	 * Add the parameters of a query string to this URL.
	 * @param requestParamString The query string of parameters to be added.
	 */
	public void addParameters(String requestParamString) {
		Map newParams = URLParser.parseQueryString(requestParamString);
		addParameters(newParams);
	}

	/**
	 * Add the collection of parameters from an existing Map to this URL.
	 * Parameters are either: a String Array (parameter array), or any other value (a single parameter).
	 * @param parameterMap the parameters to add to the existing URL
	 */
	public void addParameters(Map parameterMap) {
		Iterator i = parameterMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry mapEntry = (Map.Entry) i.next();
			Object item = mapEntry.getValue();
			String key = mapEntry.getKey().toString();
			// Null values are skipped. Non-array values are added through toString(); for example,
			// an Integer 5 becomes "5".
			if (item != null && item instanceof String[]) {
				String[] items = (String[]) item;
				addParameters(key, items);
			} else if (item != null) {
				addParameter(key, item.toString());
			}
		}
	}

	/**
	 * Add a set of parameters to the URL.
	 * If parameter arrays already exist, add the items of this array to that one
	 * @param key	The key for the parameter set.
	 * @param values	The String array of values.
	 */
	public void addParameters(String key, String values[]) {
		// Existing values are kept and the new ones appended: {"a"} plus {"b","c"} gives
		// {"a","b","c"}.
		if (params.containsKey(key)) {
			String[] oldValues = (String[]) params.get(key);
			String[] newValues =
				new String[oldValues.length + values.length];
			System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
			System.arraycopy(
				values,
				0,
				newValues,
				oldValues.length,
				values.length);
			params.put(key, newValues);
		} else {
			// The caller's array is stored as passed, so later changes to it show up in this URL.
			setParameters(key, values);
		}

	}

	/**
	 * Add a single parameter to the URL.
	 * If a parameter already exists, make it into a parameter array and add this parameter
	 * @param key	The key for the parameter set.
	 * @param value The value of the single parameter.
	 */
	public void addParameter(String key, String value) {
		// Example: existing {"a"} plus "b" gives {"a","b"}. A null value is stored as is and
		// prints as "key=null".
		if (params.containsKey(key)) {
			String[] oldValues = (String[]) params.get(key);
			String[] newValues = new String[oldValues.length + 1];
			System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
			newValues[oldValues.length] = value;
			params.put(key, newValues);

		} else {
			setParameter(key, value);
		}
	}

	/**
	 * Get the number of parameters sets in the URL.
	 * @return the number of parameter sets
	 */
	public int getParameterCount() {
		return params.size();
	}

	/**
	 * Get the parameter values for the specified parameter key.
	 * @param key	The key for the parameter set.
	 * @return This method returns the first value it finds.
	 */
	public String getParameter(String key) {
		String[] values = (String[]) params.get(key);
		String result = null;
		// An empty array also gives null.
		if (values != null && values.length > 0)
			result = values[0];
		return (result);
	}

	/**
	 * Get the parameter values for the specified parameter key.
	 * @param key	The key for the parameter set.
	 * @return The array of values for the parameter set.
	 */
	public String[] getParameters(String key) {
		return (String[]) params.get(key);
	}

	/**
	 * Get the parameter/value map, where the key if the parameter name
	 * and the values array is the series of values.
	 * @return The parameter<->values map.
	 */
	public Map getParameters() {
		return params;
	}

	/**
	 * Set (replace, in case of multi-valued) the parameter values for the specified key.
	 * @param key	The key for the parameter set.
	 * @param value The single value of the item.
	 */
	public void setParameter(String key, String value) {
		String[] newValues = new String[1];
		newValues[0] = value;
		params.put(key, newValues);
	}

	/**
	 * Set (replace, in case of multi-valued) the parameter values for the specified key.
	 * @param key	The key for the parameter set.
	 * @param values	The String array of values.
	 */
	public void setParameters(String key, String values[]) {
		params.put(key, values);
	}

	/**
	 * Get the URI for this URL, without parameters.
	 * @return The URI
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * Get an iterator for processing the parameters.  Note that these are Map.Entry objects.
	 * @return The iterator for all of the parameters, including parameter-arrays.
	 */
	public Iterator getParameterEntrySetIterator()
	{
		return params.entrySet().iterator();
	}
	
	/**
	 * Does the URL have at least one parameter with the given key.
	 * @param key The key for which to check
	 * @return True if and only if there is at least one parameter with the given key.
	 */
	public boolean containsParameter(String key)
	{
		return params.containsKey(key);
	}
	
	/**
	 * Remove the parameter with the specified key.
	 * @param key	The key for the parameter set.
	 */
	public void removeParameter(String key) {
	    if (params.containsKey(key))
		params.remove(key);
	}

	

    /**
     * Add a single parameter to the URL.  If a parameter already exists, make it
     * into a parameter array and add this parameter.
     * </p>
     * The key is not altered.
     * </p>
     * The parameter will be converted to a label if requested, using
     * WcmEncodingUtil.encodeLabel().
     * 
     * @param sKey    The parameter key.
     * @param sValue  The value to use for the parameter.
     * @param encodeForLabel Indicates whether the value should be encoded
     *                       for use as a label.
     */
    public void addParameter(String sKey, String sValue, boolean encodeForLabel) throws Exception
    {
        if (!encodeForLabel)
            addParameter(sKey, sValue);
        else
        {
            // encodeLabel may throw, which is why this overload declares Exception.
            String sEncodedValue = WcmEncodingUtil.encodeLabel(sValue);
            addParameter(sKey, sEncodedValue);
        }
    }


    /**
     * Add a single integer-value parameter to the URL.   This will convert the integer
     * directly to a String for use in the parameter set (it is equavilent to calling
     * addParameter( sKey, String.valueOf(nValue) ).
     * </p>
     * The key is not altered.
     * </p>
     * @param sKey    The parameter key.
     * @param nValue  The integer value to use for the parameter.
     */
    public void addParameter(String sKey, int nValue)
    {
        addParameter(sKey, Integer.toString(nValue));
    }


    /**
     * Add a single double-value parameter to the URL.   This will convert the double
     * directly to a String for use in the parameter set (it is equavilent to calling
     * addParameter( sKey, String.valueOf(dValue) ).
     * </p>
     * The key is not altered.
     * </p>
     * @param sKey    The parameter key.
     * @param dValue  The double value to use for the parameter.
     */
    public void addParameter(String sKey, double dValue)
    {
        // String.valueOf gives "1.5" for 1.5, "100.0" for 100.0 and "1.0E10" for 1e10.
        addParameter(sKey, String.valueOf(dValue));
    }


    /**
     * Add a single boolean-value parameter to the URL.   This will convert the boolean
     * directly to a String for use in the parameter set (it is equavilent to calling
     * addParameter( sKey, String.valueOf(bValue) ).
     * </p>
     * The key is not altered.
     * </p>
     * @param sKey    The parameter key.
     * @param bValue  The boolean value to use for the parameter.
     */
    public void addParameter(String sKey, boolean bValue)
    {
        addParameter(sKey, String.valueOf(bValue));
    }

	/**
	 * Get the URL as a string.  Make parameters arrays multiple parameters with the same name.
	 */
	public String toString() {
		// Keys and values are appended exactly as stored, with no encoding applied here.
		StringBuffer sb = new StringBuffer(uri);
		if (params.size() > 0) {
			int total = 0;
			Iterator i = params.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry entry = (Map.Entry)i.next();
				String key = (String) entry.getKey();
				String[] values = (String[]) entry.getValue();
				for (int x = 0; x < values.length; x++) {
					// Only the very first value written gets "?". Example: uri "/a" with
					// x={"1","2"} and y={"3"} gives "/a?x=1&x=2&y=3", with key order following the
					// map's iteration order.
					sb.append((total == 0 && x == 0) ? "?" : "&");
					sb.append(key + "=" + values[x]);
				}
				// Counting values rather than keys means a key with an empty array writes nothing,
				// and the next key still starts with "?".
				total += values.length;
			}
		}

		return sb.toString();
	}
}
