package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
* A utility class for caching/retrieving property display names
* based on locale and object store.
*/

public class PropertyNameUtil {
	/** Property name cache. Key is locale + store + symbolic name. */
	private static Map map = new Hashtable();

	/**
	* Prevent instantiation of this utility class.
	*/
	protected PropertyNameUtil() { }

	/**
	* Clear the property name cache.
	*/
	public static void clearCache() {
		map.clear();
	}

	/**
	* Get the cache size.
	* @return Cache size.
	*/
	public static int getCacheSize() {
		return(map.size());
	}

	/**
	* Get the property name associated with the symbolic name for the specified locale and store.
	* @param symbolicName The property symbolic name.
	* @param locale The locale.
	* @param objectStoreName The Object Store name.
	* @return The associated property name or null if not found.
	*/
	public static String getPropertyName(String symbolicName, Locale locale, String objectStoreName) {
		String key = new StringBuffer().append(locale).append("|").append(
			objectStoreName).append("|").append(symbolicName).toString();
		return((String)map.get(key));
	}

	/**
	* Add a property display name to the cache for a symbolic name, locale, and store.
	* If the display name is null, use the symbolic name.
	* @param symbolicName The property symbolic name.
	* @param displayName The property display name.
	* @param locale The locale.
	* @param objectStoreName The Object Store name.
	*/
	public static void addPropertyName(String symbolicName, String displayName, Locale locale, String objectStoreName) {
		String key = new StringBuffer().append(locale).append("|").append(
			objectStoreName).append("|").append(symbolicName).toString();
		if (displayName != null)
			map.put(key, displayName);
		else
			map.put(key, symbolicName);
	}

	/**
	* Lookup a property display name for a symbolic name and store. Used a cached value,
	* if present. Otherwise, look up the display name and cache it.
	* @param symbolicName The property symbolic name.
	* @param ds The active data store.
	* @param objectStoreName The Object Store name.
	* @return The associated property name or null if not found.
	*/
	public static String lookupPropertyName(String symbolicName, WcmDataStore ds, String objectStoreName)
		throws Exception {
		WcmServerCredentials sc = ds.getServerCredentials();
		Session session = sc.getSession();
		Locale locale = ds.getClientLocale();
		ObjectStore os = ObjectFactory.getObjectStore(objectStoreName, session);

		// 24 is the property description object type
		PropertyDescription pd = (PropertyDescription)os.getObject(
			BaseObject.TYPE_PROPERTYDESCRIPTION, symbolicName);
		String propertyName = getPropertyName(symbolicName, locale, objectStoreName);
		if (propertyName == null) {
			propertyName = pd.getName();
			addPropertyName(symbolicName, propertyName, locale, objectStoreName);
		}
		return propertyName;
	}

	/**
	* Lookup property display names for an array of symbolic names and a store. Used cached 
	* values, if present. Otherwise, look up the display names and cache them.
	* @param symbolicNames An array of symbolic names.
	* @param ds The active data store.
	* @param objectStoreName The Object Store name.
	* @return An equal size array representing the display names, or null if not found.
	*/
	public static String[] lookupPropertyNames(String[] symbolicNames, WcmDataStore ds,
		String objectStoreName) throws Exception {
		// Handle empty object store name, zero-length symbolic names.
		if ((symbolicNames == null) || (objectStoreName == null) || (objectStoreName.length() == 0)) {
			symbolicNames = new String[0];
		} 

		return(lookupPropertyNames(Arrays.asList(symbolicNames), ds, objectStoreName));
	}

	/**
	* Lookup property display names for a list of symbolic names and a store. Used cached 
	* values, if present. Otherwise, look up the display names and cache them.
	* @param symbolicNames A collection of symbolic names.
	* @param ds The active data store.
	* @param objectStoreName The Object Store name.
	* @return An equal size array representing the display names, or null if not found.
	*/
	public static String[] lookupPropertyNames(Collection symbolicNames, WcmDataStore ds, String objectStoreName)
		throws Exception {

		// Handle null collection, empty object store name, zero-length symbolic names.
		if ((symbolicNames == null) || (symbolicNames.size() == 0) || (objectStoreName == null) || (objectStoreName.length() == 0)) {
			return null;
		} 

		WcmServerCredentials sc = ds.getServerCredentials();
		Locale locale = ds.getClientLocale();
		Session session = sc.getSession();
		ObjectStore os = ObjectFactory.getObjectStore(objectStoreName, session);

		List propertyNamesToLookUp = new ArrayList();	// symbolic names not found in cache
		Iterator iter = symbolicNames.iterator();
		while (iter.hasNext()) {
			String currentSymbolicName = (String)iter.next();
			if ((currentSymbolicName != null) && (currentSymbolicName.length() > 0)) {
				String displayName = getPropertyName(currentSymbolicName, locale, objectStoreName);
				if (displayName == null) {
					// Display name is not in cache
					propertyNamesToLookUp.add(currentSymbolicName);
				}
			}
		}

		// No lookups are necessary if all names were found in the cache
		if (propertyNamesToLookUp.size() != 0) {
			// Look up the details in a batch request
			session.startBatch(false, false, false);

			int size = propertyNamesToLookUp.size();
			for (int i=0; i<size; i++) {
				// Queue the display name lookup; the value arrives in the batch result
				String currentSymbolicName = (String)propertyNamesToLookUp.get(i);

				PropertyDescription pd = (PropertyDescription)os.getObject(
					BaseObject.TYPE_PROPERTYDESCRIPTION, currentSymbolicName);
				pd.getName();
			}

			BatchResultItems items = session.executeBatch();
			int size1 = items.size();
			for (int i=0; i<size1; i++) {
				BatchResultItem item = (BatchResultItem)items.get(i);
				Object result = item.getResult();
				if (result instanceof String) {
					// Add the display name to the cache
					String currentSymbolicName = (String)propertyNamesToLookUp.get(i);
					String displayName = (String)result;
					addPropertyName(currentSymbolicName, displayName, locale, objectStoreName);
				}
			}
		}

		// Populate the result array from the cache
		int size = symbolicNames.size();
		String[] results = new String[size];
		int current = 0;
		Iterator iter1 = symbolicNames.iterator();
		while (iter1.hasNext()) {
			String currentSymbolicName = (String)iter1.next();
			results[current] = getPropertyName(currentSymbolicName, locale, objectStoreName);
			current++;
		}

		return(results);
	}



}
