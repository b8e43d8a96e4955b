package com.fentanix.wcm.toolkit.server.util;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * WcmRequestMap is the base class for representing the incoming request's parameters as
 * a Map object.
 */
public class WcmRequestMap extends HashMap
{
    public WcmRequestMap() {
    }

    /**
     * A null map throws from putAll.
     */
    public WcmRequestMap(Map parameterMap) {
        initialize(parameterMap);
    }

    /**
     * Initialize the wrapped map with the request parameter values.
     * Supports sorted key order if parameter <code>sorted</code> is true;
     * otherwise unsorted order is used.
     * @param parameterMap the original request parameter map
     * @param sorted true if the parameters are copied in sorted key order through a TreeMap,
     *          otherwise false for no particular order
     */
    public WcmRequestMap(Map parameterMap, boolean sorted) {
        // TreeMap orders keys naturally, so every key must be non-null and mutually comparable,
        // e.g. all strings; otherwise construction throws.
        if (sorted) {
            initialize(new TreeMap(parameterMap));
        }
        else {
            initialize(parameterMap);
        }
    }

    /**
     * Copies the parameterMap into this WcmRequestMap.
     * @param parameterMap the original request parameter map
     */
    protected void initialize(Map parameterMap) {
        // Goes through the overridden putAll, so EVENT_NAME and EVENT_TARGET are dropped after the
        // copy.
        putAll(parameterMap);
    }

    /**
     * Gets the string value from the map (single value list).
     * 
     * @param item Array of strings
     * @return the string representation of the item parameter
     */
    protected String getString(Object item) {
        return getMapString(item);
    }

    /**
     * Gets the string value from a map entry.
     * 
     * @param item an Array of one string or a simple string
     * @return the string representation of the item parameter
     */
    private static String getMapString(Object item) {
        String result = null;
        // Values are either arrays or single objects. An array must hold at least one element, and
        // that first element must be non-null; only the first value is returned, e.g. {"a","b"}
        // gives "a".
        if (item != null && item instanceof Object[]) {
            Object [] items = (Object[]) item;
            result = items[0].toString();
        }
        else if (item != null) {
            result = item.toString();
        }
        return result;
    }

    /**
     * Gets the string value from the map.
     * 
     * @param map the Map is a list of either strings or arrays of strings
     * @param key the name of the parameter to find
     * @return the string representation for the item parameter
     */
    public static String getString(Map map, String key) {
        return getMapString(map.get(key));
    }

    /**
     * Returns the string value represented by the specified parameter or
     * null if there is no value.
     * @param key the parameter name
     * @return the parameter's value or null
     */
    public String getParameter(String key) {
        return getString(get(key));
    }

    /**
     * Removes the specified parameter and returns its string value, or
     * null if there is no value.
     * @param key the parameter name
     * @return the parameter's value or null
     */
    public String removeParameter(String key) {
        // The whole entry is removed even when it held several values; only the first is returned.
        return getString(remove(key));
    }

    /**
     * Copies all of the mappings from the specified map to this map. These mappings
     * will replace any mappings that this map had for any of the parameter keys
     * currently in the specified map.
     *
     * @param t mappings to be stored in this map
     */
    public void putAll(Map t) {
        // Removal runs after the copy, so these two keys never survive putAll, though put can
        // still add them.
        super.putAll(t);
        // removes framework specific parameters that are included in
        // the presentation event map but are not appropriate for specific event resolution
        remove(WcmParameter.EVENT_NAME);
        remove(WcmParameter.EVENT_TARGET);
    }

}
