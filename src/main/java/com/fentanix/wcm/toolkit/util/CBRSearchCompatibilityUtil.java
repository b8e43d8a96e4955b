package com.fentanix.wcm.toolkit.util;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class that contains common code to keep 
 * backwards compatibility with older API versions
 * 
 *
 */
public final class CBRSearchCompatibilityUtil
{
	/**
	 * Property name for CBR search type
	 */
	public static final String CBRSEARCH_TYPE = "CBRSearchType";

	/**
	 * Cache of object stores that have cascade turned on
	 */
	private static final Map OS_CASCADE_CACHE = Collections.synchronizedMap(new HashMap());

	/**
	 * Cache of object stores that have Verity turned on
	 */
	private static final Map OS_VERITY_CACHE = Collections.synchronizedMap(new HashMap());

	// Use literal values and reflection so there is no compile dependency on the newer API
	private static final String CBRSEARCH_TYPE_CLASS = "com.fentanix.api.constants.CBRSearchType";
	/**
	 * Names of static int fields on that class, read with getInt(null) once the class is found.
	 */
	private static final String TEXT_SEARCH_AS_INT = "TEXT_SEARCH_AS_INT";
	private static final String VERITY_AS_INT = "VERITY_AS_INT";

	/**
	 * Only a positive result is kept; while the class is missing, every call repeats the lookup.
	 */
	private static boolean CASCADE_SUPPORTED = false;

	/**
	 * Disabled default constructor
	 */
	private CBRSearchCompatibilityUtil() {}

	/**
	 * @return true if cascade is supported by the installed API libraries
	 */
	public static boolean isCascadeSupported()
	{
		if (CASCADE_SUPPORTED)
		{
			return CASCADE_SUPPORTED;
		}
		try
		{
			// Whether this class can be loaded is the only test; if it loads, cascade is treated
			// as supported.
			Class.forName(CBRSEARCH_TYPE_CLASS);
			CASCADE_SUPPORTED = true;
		}
		catch (Exception e)
		{
			CASCADE_SUPPORTED = false;
		}
		return CASCADE_SUPPORTED;
	}

	/**
	 * The search designer's form of the same test: a stored search can carry the cascade
	 * search type only when the installed API libraries support cascade.
	 * @return true if cascade is supported by the installed API libraries
	 */
	public static boolean isStoredSearchSupported()
	{
		return isCascadeSupported();
	}

	/**
	 * @param session the session that is to be used to search
	 * @param objectStoreName the object store that will be queried
	 * @return true if the object store supports cascading CBR to non-Verity
	 */
	public static boolean isObjectStoreEnabledForCascade(Session session, String objectStoreName)
	{
		if (!isCascadeSupported())
		{
			return false;
		}
		// Cached answers are keyed by store name alone, shared by all sessions and never cleared,
		// so a changed store setting is not seen while this class stays loaded. The stored values
		// are "2" for enabled and "1" for disabled.
		if (OS_CASCADE_CACHE.containsKey(objectStoreName))
		{
			String searchType = null; 
			searchType = (String) OS_CASCADE_CACHE.get(objectStoreName);
			if (searchType.equalsIgnoreCase("2"))
			{
				return true;
			}
			return false;
		}

		boolean enabled = false;
		// Get object store and check property, if OK turn on Cascade
		ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
		try
		{
			// Any failure here, such as a missing property, a non-Integer value or a missing
			// field, returns false without caching it, so the store is asked again next time.
			Integer searchType = (Integer) objectStore.getPropertyValue(CBRSEARCH_TYPE);
			Class cbrSearchType = Class.forName(CBRSEARCH_TYPE_CLASS);
			Field cascade = cbrSearchType.getDeclaredField(TEXT_SEARCH_AS_INT);
			enabled = (searchType.intValue() == cascade.getInt(null));
		}
		catch (Exception e){ /* ignore errors here and just disable cascade */ return false; }

		// Put the result in the cache so we don't have to go all this effort again
		if (enabled)
		{
			OS_CASCADE_CACHE.put(objectStoreName, "2");
		}
		else
		{
			OS_CASCADE_CACHE.put(objectStoreName, "1");
		}

		return enabled;
	}

	/**
	 * @param session the session that is to be used to search
	 * @param objectStoreName the object store that will be queried
	 * @return true if the object store is configured for Verity CBR
	 */
	public static boolean isObjectStoreEnabledForVerity(Session session, String objectStoreName)
	{
		// Verity is also reported as off when the newer API class is absent, without asking the
		// store.
		if (!isCascadeSupported())
		{
			return false;
		}
		if (OS_VERITY_CACHE.containsKey(objectStoreName))
		{
			String searchType = null; 
			searchType = (String) OS_VERITY_CACHE.get(objectStoreName);
			if (searchType.equalsIgnoreCase("2"))
			{
				return true;
			}
			return false;
		}

		boolean enabled = false;
		// Get object store and check property, if OK turn on Verity
		ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
		try
		{
			Integer searchType = (Integer) objectStore.getPropertyValue(CBRSEARCH_TYPE);
			Class cbrSearchType = Class.forName(CBRSEARCH_TYPE_CLASS);
			// Same test as the cascade check, but compared against VERITY_AS_INT.
			Field cascade = cbrSearchType.getDeclaredField(VERITY_AS_INT);
			enabled = (searchType.intValue() == cascade.getInt(null));
		}
		catch (Exception e){ /* ignore errors here and just disable Verity */ return false; }

		// Put the result in the cache so we don't have to go all this effort again
		if (enabled)
		{
			OS_VERITY_CACHE.put(objectStoreName, "2");
		}
		else
		{
			OS_VERITY_CACHE.put(objectStoreName, "1");
		}

		return enabled;
	}
}
