package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmUi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Property name utility.
 *
 * This utility encapsulates the generation and caching of
 * property names.  Property names are encoded using the locale of the
 * current session.
 *
*/
public class WcmPropertyNameUtil extends PropertyNameUtil
{
//////////////////////////////////////////////////////////////////////
// Private static variables
//////////////////////////////////////////////////////////////////////

	/**
	 * Map of property display names keyed by symbolicName.
	 * The key is of the format:
	 * <br>locale|objectStoreName|symbolicName
	 * <br>The map is shared across all sessions.
	 */
	private static Map map = new Hashtable();

//////////////////////////////////////////////////////////////////////
// Private constructor
//////////////////////////////////////////////////////////////////////

	// Do not allow this class to be instantiated.
	private WcmPropertyNameUtil()
	{
	} // WcmPropertyNameUtil

//////////////////////////////////////////////////////////////////////
// Public static methods
//////////////////////////////////////////////////////////////////////

        /**
	 * Clears the cache of property names.
	 */
	public static void clearCache()
        {
                // The map is static, so this drops cached names for every session, locale and
                // object store.
                map.clear();
        } // clearCache
        
        /**
	 * Gets the size of the cache of property names.
	 */
	public static int getCacheSize() {
            return map.size();
        } // getCacheSize

	/**
	 * Retrieve a property name from the cache.
	 * Returns <code>null</code> if the value does not exist in the cache.
	 * @param symbolicName The symbolic name of the property.
	 * @param locale The locale.
	 * @param objectStoreName The object store name.
	 * @return The property name, <code>null</code> if not found in the cache.
	 */
	public static String getPropertyName(
        String symbolicName, Locale locale, String objectStoreName )
	{
                // first look for the name in the configuration for labels
                String displayName = LabelConfiguration.getPropertyLabel(symbolicName, locale);
                // Configured labels take priority over the cache and are never stored in it.
                if (displayName != null)
                    return displayName;
                
		// Construct key containing locale, symbolicName, and objectStoreName.
		String key = new StringBuffer().append(locale)
			.append( "|" ).append( objectStoreName )
			.append( "|" ).append( symbolicName ).toString();
                // With locale en_US, store "OS1" and name "Title", the key is "en_US|OS1|Title". A
                // null locale or store is appended as "null".
                displayName = ( String ) map.get( key );
		return displayName;
	} // getPropertyName

	/**
	 * Retrieve a property name from the cache.
	 * Returns <code>null</code> if the value does not exist in the cache.
	 * @param symbolicName The symbolic name of the property.
	 * @param localeString The name of the locale in which to find the property name.
	 * @param objectStoreName The object store name.
	 * @return The property name, <code>null</code> if not found in the cache.
	 */
	public static String getPropertyName(
        String symbolicName, String localeString, String objectStoreName )
	{
		// A null or empty locale string falls back to the JVM default locale, not the session
		// locale.
		Locale locale = ( localeString != null && localeString.length() > 0
			? WcmUi.decodeLocale( localeString )
			: Locale.getDefault() );
		return getPropertyName( symbolicName, locale, objectStoreName );
	} // getPropertyName
        
	/** Add a name to the cache.
	 * @param symbolicName The symbolic property name to add to the cache.
	 * @param displayName The locale-specific property name to add to the cache.
	 * @param locale The locale.
	 * @param objectStoreName The name of the object store containing the property.
	 */
	public static void addPropertyName(
        String symbolicName, String displayName, Locale locale, String objectStoreName )
	{
		// Construct key containing locale, symbolicName, and objectStoreName.
		String key = new StringBuffer().append(locale)
			.append( "|" ).append( objectStoreName )
			.append( "|" ).append( symbolicName ).toString();

		// If displayName is not found, use symbolicName.
		if( displayName != null )
			map.put( key, displayName );
		else
			map.put( key, symbolicName );
	} // addPropertyName


	/**
	 * Retrieves a display name for the property that has the given symbolic name.
	 * The display name is returned encoded in the current locale.
	 * Names are cached.
	 * @param symbolicName The symbolic name of the property.
	 * @param ds The data store.
	 * @return The display name retrieved or <code>null</code>.
	 * @throws Exception
	 */
	public static String lookupPropertyName(
        String symbolicName, WcmDataStore ds, String objectStoreName )
		throws Exception
	{
		// Get locale from data store.
		Locale locale = ds.getClientLocale();

                // first look for the name in the configuration for labels
                String propertyName = LabelConfiguration.getPropertyLabel(symbolicName, locale);
                if (propertyName != null)
                    return propertyName;
                
		// Get server credentials from data store.
		WcmServerCredentials sc = ds.getServerCredentials();

		// Retrieve property description (object type 24).
		Session session = sc.getSession();
		ObjectStore os = ObjectFactory.getObjectStore(
			objectStoreName, session );
		PropertyDescription pd = (PropertyDescription)
			os.getObject( BaseObject.TYPE_PROPERTYDESCRIPTION, symbolicName );
                
		// Get display name.
		propertyName = getPropertyName( symbolicName, locale, objectStoreName );
		// On a cache miss the server name is cached. A null name is cached as the symbolic name,
		// so later lookups return the symbolic name.
		if( propertyName == null )
		{
			// If the name is not in the cache, get it from the server and add it.
			propertyName = pd.getName();

			addPropertyName( symbolicName, propertyName, locale, objectStoreName );
		}
		return propertyName;
	} // lookupPropertyName



	/**
	 * Retrieves display names for the properties that have the given symbolic names.
	 * The display names are returned in a String array encoded in the current locale.
	 * Names are cached.  This method uses a single batch to retrieve all property
	 * names that need to be looked up instead of doing a remote call to get one at
	 * a time like lookupPropertyName does.
	 * @param symbolicNames An array containing the symbolic names of the
	 *         properties to look up.
	 * @param ds The data store.
	 * @param objectStoreName The object store from which to retrieve the property names.
	 * @return The array of display names retrieved.
	 * @throws Exception
	 */
	public static String[] lookupPropertyNames( String[] symbolicNames, WcmDataStore ds, String objectStoreName )
		throws Exception
	{
		// Null input or a missing store becomes an empty list. The collection overload returns
		// null for that, so this returns null, not an empty array.
		if( symbolicNames == null || objectStoreName == null || objectStoreName.length() == 0 )
			symbolicNames = new String[ 0 ];

		return lookupPropertyNames( Arrays.asList( symbolicNames ), ds, objectStoreName );
	} // lookupPropertyNames

	/**
	 * Retrieves display names for the properties that have the given symbolic names.
	 * The display names are returned in a String array encoded in the current locale.
	 * Names are cached.  This method uses a single batch to retrieve all property
	 * names that need to be looked up instead of doing a remote call to get one at
	 * a time like lookupPropertyName does.
	 * @param symbolicNames A Collection containing the symbolic names of the
	 *         properties to look up.
	 * @param ds The data store.
	 * @param objectStoreName The object store from which to retrieve the property names.
	 * @return The array of display names retrieved, <code>null</code> if there is nothing to look up.
	 * @throws Exception
	 */
	public static String[] lookupPropertyNames( Collection symbolicNames, WcmDataStore ds, String objectStoreName )
		throws Exception
	{
		// Null means there is nothing to look up, so callers must handle null rather than an empty
		// array.
		if( symbolicNames == null || symbolicNames.size() == 0 || objectStoreName == null || objectStoreName.length() == 0 )
			return null;

		// Get server credentials from data store.
		WcmServerCredentials sc = ds.getServerCredentials();
		// Get locale from data store.
		Locale locale = ds.getClientLocale();

		Session session = sc.getSession();

		// Get the ObjectStore object.
		ObjectStore os = ObjectFactory.getObjectStore(
			objectStoreName, session );

		List propertyNamesToLookUp = new ArrayList();

		// Go through the list given and figure out which names are not cached
		// so we can get them from the server using a batch.
		Iterator iter = symbolicNames.iterator();
		while( iter.hasNext() )
		{
			String currentSymbolicName = ( String ) iter.next();
			// Null and empty names are never queued, but they still get a slot in the result array
			// below.
			if( currentSymbolicName != null && currentSymbolicName.length() > 0 )
			{
				// This also returns configured labels, so labelled names are never sent to the
				// server.
				String displayName = getPropertyName( currentSymbolicName, locale, objectStoreName );
				if( displayName == null )
					propertyNamesToLookUp.add( currentSymbolicName );
			}
		}

		// If there are names that we need to look up from the serer, add them all to a batch.
		if( propertyNamesToLookUp.size() != 0 )
		{
			// Create batch.
			session.startBatch( false, false, false );

		// Go through the list of property names that we need to look up and add them to the batch.
		int size = propertyNamesToLookUp.size();
		// Results are matched to names by position below. This loop must add exactly one
		// pd.getName() per queued name, in list order.
		for( int i = 0; i < size ; i++ )
		{
			String currentSymbolicName = ( String ) propertyNamesToLookUp.get( i );

			// Retrieve property description (object type 24).
			PropertyDescription pd = (PropertyDescription)
				os.getObject( BaseObject.TYPE_PROPERTYDESCRIPTION, currentSymbolicName );

			// Get the name of the property.  We'll get the actual name below in the loop that
			// cycles through the batch results.  Since we need this in this loop for the results
			// to come back in batch, we do it here, and ignore the return value.
			pd.getName();
		}

		// Execute the batch.
		BatchResultItems items = session.executeBatch();

		// Iterate through the results and add them to cache.
		int size1 = items.size();
		for( int i = 0; i < size1; i++ )
		{
			BatchResultItem item = ( BatchResultItem ) items.get( i );
			Object result = item.getResult();
			// A result that is not a String leaves that name uncached.
			if( result instanceof String )
			{
				// Batch result i is taken to belong to queued name i.
				String currentSymbolicName = ( String ) propertyNamesToLookUp.get( i );

				// Add to cache
				String displayName = ( String ) result;
				addPropertyName( currentSymbolicName, displayName, locale, objectStoreName );
			}
		}
		} // if propertyNamesToLookUp

		// Create array of displayNames
		int size = symbolicNames.size();
		// There is one slot per input element, duplicates included, in the order of the input
		// collection.
		String[] results = new String[ size ];
		int current = 0;

		// Get the display names that were passed in either from cache or latest lookup.
		Iterator iter1 = symbolicNames.iterator();
		while( iter1.hasNext() )
		{
			String currentSymbolicName = ( String ) iter1.next();

			// The slot is null when the name is neither configured, cached nor returned by the
			// batch.
			results[ current ] = getPropertyName( currentSymbolicName, locale, objectStoreName );
			current++;
		}

		return results;
	} // lookupPropertyNames

	/**
	 * Looks up display names for the properties that have the given symbolic names
	 * and adds them to the cache.
	 * The object store at index 0 of objectStores is the main store; it is only
	 * checked through the cache.  Names missing from the cache are looked up in
	 * the secondary stores, taking the first one that has it.
	 * Names are cached by associating them with the main object store name.
	 * @param symbolicNames A Collection containing the symbolic names of the
	 *         properties to look up.
	 * @param ds The data store.
	 * @param objectStores The object stores from which to retrieve the property names.  The
	 *         list must contain at least one element which is the name of the main object store.
	 * @throws Exception
	 */
	public static void lookupPropertyNames( Collection symbolicNames, WcmDataStore ds, List objectStores )
		throws Exception
	{
		// Does nothing for empty input or an empty store list. The main store name must be at
		// index 0.
		if( symbolicNames == null || symbolicNames.size() == 0 || objectStores == null || objectStores.size() == 0 )
			return;

		// Get server credentials from data store.
		WcmServerCredentials sc = ds.getServerCredentials();
		// Get locale from data store.
		Locale locale = ds.getClientLocale();

		Session session = sc.getSession();

		// The main store is at index 0.
		String mainObjectStore = ( String ) objectStores.get( 0 );

		List propertyNamesToLookUp = new ArrayList();

		// Go through the list of symbolic names given and figure out which names are not
		// in cache.  These are the names we retrieve from the ObjectStore objects.
		Iterator iter = symbolicNames.iterator();
		while( iter.hasNext() )
		{
			String currentSymbolicName = ( String ) iter.next();
			if( currentSymbolicName != null && currentSymbolicName.length() > 0 )
			{
				// The main store is checked only through the label configuration and the cache; it
				// is never queried on the server.
				String displayName = getPropertyName( currentSymbolicName, locale, mainObjectStore );
				if( displayName == null )
					propertyNamesToLookUp.add( currentSymbolicName );
			}
		}

		// If there are names that we need to look up in the loop above, do the look up here.
		if( propertyNamesToLookUp.size() != 0 )
		{
		// Go through the list of property names that we need to look up.
		int size = propertyNamesToLookUp.size();
		for( int i = 0; i < size ; i++ )
		{
			String currentSymbolicName = ( String ) propertyNamesToLookUp.get( i );

			// Now go through the list of object stores and get the display name
			// from the first object store that has it.
			String displayName = "";
			// With only the main store in the list this loop does not run, so nothing is cached.
			int count = objectStores.size();
			// The main store was only checked through the cache; start at index 1.
			for( int j = 1; j < count; j++ )
			{
				String currObjStore = ( String ) objectStores.get( j );
				ObjectStore os = ObjectFactory.getObjectStore(
					currObjStore, session );

				// Retrieve property description (object type 24).
				PropertyDescription pd = (PropertyDescription)
					os.getObject( BaseObject.TYPE_PROPERTYDESCRIPTION, currentSymbolicName );

				if( pd != null )
				{
					try
					{
						// An exception here leaves displayName empty, and the search moves on to
						// the next store.
						displayName = pd.getName();
					}
					catch( Exception e )
					{
						// If the property description does not exist in the object store,
						// we will get an exception.  Catch it and continute.
						displayName = "";
					}

					// We have found the display name.  Add the symbolic name ->
					// displayName mapping to the cache.
					if( displayName.length() > 0 )
					{
						// The name is cached under the main store, not the store that supplied it,
						// so later lookups against the main store find it. Names found in no store
						// are not cached and are looked up again on the next call.
						addPropertyName( currentSymbolicName, displayName, locale, mainObjectStore );
						// We've found the name, go to the next name to look up.
						break;
					}
				}
			}
		}
		} // if propertyNamesToLookUp
	} // lookupPropertyNames
} // WcmPropertyNameUtil
