package com.fentanix.wcm.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

/**
 * This class manages the internationalized version of WCM string resources.
 * It loads resources as requested and maps resource keys in translated
 * strings.  If no locale is specified, the system default locale
 * (as returned by <code>java.util.Locale.getDefault()</code>) is used.
 */
public class WcmStringResources {



    /**
     * The configuration file for String resources.
     */
    public static final String STRING_CONFIG_NAME = "WcmStringResources";
    


    /**
     * The configuration file for Exception resources.
     */
    public static final String EXCEPTION_CONFIG_NAME = "WcmExceptionResources";
    

    /**
     * The session value of the preferred locale for the user, regardless of the locale chain specified 
     * in the WcmStringConfiguration.properties
     */
    public static final String SESSION_LOCALE_KEY = "HttpSession.WcmStringResources.locale";
    
    
    /**
     * The prefix to use for string resources in the WCM cache.
     */
    protected static final String STRING_PREFIX = "str";

    /**
     * The prefix to use for exception resources in the WCM cache.
     */
    protected static final String EXCEPTION_PREFIX = "exc";

    /**
     * Default locale string value.
     */
    protected static final String DEFAULT_LOCALE_VALUE = "en.US";
    
    
    /**
     * Represents all resources in this system.  There should be only one ResourceMap per JVM.
     */
    private static ResourceMap resources = new ResourceMap();
    
    
    /**
     * When the resource map is modified, we must clear the (strings) entries for each locale
     * that involved that modification.  This ensures that subsequent calls for resources
     * causes the complete set of items to be recalculated.
     * @param exceptions If set to true, the resources for the exception strings are
     * recalculated.  False implies the strings in the map are recalculated.
     */
    private static void resetResources(boolean exceptions)
    {
	    // Callers already hold this lock. Java monitors are reentrant, so taking it again does not
	    // block.
	    synchronized (resources)
	    {
		    // Look through the resource map for entries of this type and remove them.  New entries will be
		    // calculated when requested. 
		    String prefix = exceptions? EXCEPTION_PREFIX: STRING_PREFIX;
		    // Removal goes through the iterator. Removing through the map while iterating its key
		    // set would throw ConcurrentModificationException.
		    Iterator i = resources.resourceMap.keySet().iterator();
		    while (i.hasNext())
		    {
			    String key = (String)i.next();
			    // Keys are the prefix followed by the locale; for example, "str" plus en_US gives
			    // "stren_US". This clears one kind's cached maps and leaves the other kind's in
			    // place.
			    if (key.startsWith(prefix))
				    i.remove();
		    }
	    }
    }


	// These static methods return a PRB based on the supplied information.
    /**
     * Create a <code>ResourceBundle</code> based on a path and name for a class in a
     * particular jar file somewhere (likely, on the classpath).
     * 
     * @param path  The path relative to the classpath of the bundle.
     * @param name  The name of the bundle under the specified path.
     * @param jarClass The class from which the jar file is loaded.
     * @return A <code>ResourceBundle</code> object from the items 
     * found in the jar file.
     */
    public static ResourceBundle getJarBundle(String path,
		    String name, 
		    Class jarClass) {
	    return new ResourcePathItem(path, name, jarClass);
    }
    

    /**
     * Create a <code>ResourceBundle</code> based on a path and name under a base URL,
     * read by a servlet context.
     * 
     * @param path  The path relative to the classpath of the bundle.
     * @param name  The name of the bundle under the specified path.
     * @param application The servlet application context that has the actual root.
     * @return A <code>ResourceBundle</code> object from the items 
     * found in the jar file.
     * @throws MalformedURLException
     */
    public static ResourceBundle getWarBundle(String path,
		    String name, 
		    ServletContext application) throws MalformedURLException {
	    return new ResourcePathServletItem(path, name, application);
    }

    /**
     * Create a <code>ResourceBundle</code> based on a path and name. The
     * classpath will be searched for the specified path and name.  The
     * path should be coded relative the classpath, for example,
     * <code>myEar.ear/myWar.war</code> or <code>myJarFile.jar</code>
     * 
     * @param path  The path relative to the classpath of the bundle.
     * @param name  The name of the bundle under the specified path.
     * @return A <code>ResourceBundle</code> object from the items 
     * found in the named file somewhere in the classpath.
     */
    public static ResourceBundle getBundle(String path,
		    String name) {
	    return new ResourcePathItem(path, name);
    }
    
    /**
     * Create and add a <code>ResourceBundle</code> based on a path and name for a class in a
     * particular jar file somewhere (likely, on the classpath).
     * 
     * @param path  The path relative to the classpath of the bundle.
     * @param name  The name of the bundle under the specified path.
     * @param jarClass The class from which the jar file is loaded.
     */
    public static void addStringJarBundleToPath(String path,
		    String name, 
		    Class jarClass) {
	    addStringBundleToPath(new ResourcePathItem(path, name, jarClass));
    }

    /**
     * Create and add a <code>ResourceBundle</code> based on a path and name for a class in a
     * particular jar file somewhere (likely, on the classpath).
     * 
     * @param path  The path relative to the classpath of the bundle.
     * @param name  The name of the bundle under the specified path.
     * @param jarClass The class from which the jar file is loaded.
     */
    public static void addExceptionJarBundleToPath(String path,
		    String name, 
		    Class jarClass) {
	    addExceptionBundleToPath(new ResourcePathItem(path, name, jarClass));
    }

    /**
     * Create and add a <code>ResourceBundle</code> based on a path and name,
     * read by a servlet context.
     * 
     * @param path  The path relative to the classpath of the bundle.
     * @param name  The name of the bundle under the specified path.
     * @param application The servlet application context that has the actual root.
     * @throws MalformedURLException
     */
    public static void addStringWarBundleToPath(String path,
		    String name, 
		    ServletContext application) throws MalformedURLException {
	    addStringBundleToPath(new ResourcePathServletItem(path, name, application));
    }

    /**
     * Create and add a <code>ResourceBundle</code> based on a path and name,
     * read by a servlet context.
     * 
     * @param path  The path relative to the classpath of the bundle.
     * @param name  The name of the bundle under the specified path.
     * @param application The servlet application context that has the actual root.
     * @throws MalformedURLException
     */
    public static void addExceptionWarBundleToPath(String path,
		    String name, 
		    ServletContext application) throws MalformedURLException {
	    addExceptionBundleToPath(new ResourcePathServletItem(path, name, application));
    }

    /**
     * Create and add a <code>ResourceBundle</code> based on a path and name
     * to the path used for WcmString resources.
     * 
     * @param path  The path relative to the classpath of the bundle.
     * @param name  The name of the bundle under the specified path.
     */
    public static void addStringBundleToPath(String path,
		    String name) {
	    addStringBundleToPath(new ResourcePathItem(path, name));
    }

    /**
     * Create and add a <code>ResourceBundle</code> based on a path and name
     * to the path used for WcmException resources.
     * 
     * @param path  The path relative to the classpath of the bundle.
     * @param name  The name of the bundle under the specified path.
     */
    public static void addExceptionBundleToPath(String path,
		    String name) {
	    addExceptionBundleToPath(new ResourcePathItem(path, name));
    }

    /**
     * Add the item to the string path.
     * @param bundle The bundle to be added (loaded) when needed.
     */
    public static void addStringBundleToPath(ResourceBundle bundle) {
    	 // Adding and clearing happen under one lock, so no lookup can combine the new path with a
    	 // map built before it.
    	 synchronized (resources) {
		// Order matters here: when a locale map is built, bundles added later override keys from
		// earlier ones.
		resources.strResourcePath.add(bundle);

		// We must reset the string resources.
		resetResources(false);
	}
    }

    /**
     * Add the item to the exception path.
     * @param bundle The bundle to be added (loaded) when needed.
     */
    public static void addExceptionBundleToPath(ResourceBundle bundle) {
    	 synchronized (resources) {
		resources.excResourcePath.add(bundle);

		// We must reset the exception resources.
		resetResources(true);
	}
    }

    /**
     * Adds a stream from a Properties file to the legacy resources.
     * These are used when resources are calculated for the default locale.
     * @param exception If <code>true</code>, this stream is treated as a set of
     * Exception resources; otherwise, it is treated as String resources.
     * @param in The stream representing the properties for the resources.
     * @throws IOException If an error occurs calculating the resources for this item.
     */
    public static void addLegacyPRB(boolean exception,
                    InputStream in) throws IOException {
    	// A null stream is ignored without error.
    	if (in != null)
	    synchronized (resources)
	    {
		    // See if this needs to go to the plain strings or the exceptions.
		    ArrayList legacyPRBs = (exception)?
				    resources.legacyExceptionPRBs: 
				    resources.legacyStringPRBs;
	            // Load the strings from the stream.
	            Properties prb = new Properties();
	            try {
	                prb.load(in);
	            } finally {
	                // The stream is closed here once it has been read, so callers must not reuse it.
	                in.close();
	            }
		    // Cached maps of this kind are cleared, so the next default-locale lookup includes
		    // these entries.
		    legacyPRBs.add(prb);
		    resetResources(exception);
	    }
    }

    /**
     * Adds a map of key-value pairs to the legacy resources.
     * These are used when resources are calculated for the default locale.
     * @param exception If <code>true</code>, this map is treated as a set of
     * Exception resources; otherwise, it is treated as String resources.
     * @param m The map of resources.
     */
    public static void addLegacyPRB(boolean exception,
                    Map m) {
	    synchronized (resources)
	    {
		    // See if this needs to go to the plain strings or the exceptions.
		    ArrayList legacyPRBs = (exception)?
				    resources.legacyExceptionPRBs: 
				    resources.legacyStringPRBs;
	            // Copy the strings from the map.
	            Properties prb = new Properties();
	            // Properties rejects null keys and values, so a map containing either throws
	            // NullPointerException here.
	            prb.putAll(m);
		    legacyPRBs.add(prb);
		    resetResources(exception);
	    }
    }




    /**
     * Returns the translated string for the key or the default string if
     * no resource has the key.
     * 
     * @param strings The resource map to search
     * @param key The key for the resource.
     * @param defaultString The default value if no resource exists
     * @return The string value for the key.
     */
    private static String getResource( HashMap strings, String key, String defaultString )
    {
	String value = (String) strings.get( key );
	// A key with no translation yields the default string, which can itself be null.
	value = (value == null)? defaultString: value;
	return( value );
    }


    /**
     * Returns the string value for the specified key, based on the
     * correct Locale.
     * @param locale The Locale caller. If this is null, the DEFAULT locale will
     * be used.  
     * @param key The key for the resource in question.
     * @param defaultString The default String value.
     * @return The string value of the resource key.
     */
    public static String getStringResource(Locale locale, String key, String defaultString) {
	HashMap strings = null;
	try {
		// Any failure while loading falls back to an empty map, so the caller gets defaultString.
		// The failed map is not cached, so the next lookup tries to load it again.
		strings = getStringsForLocale( locale );
	} catch (Exception e) {
		e.printStackTrace(System.err);
		strings = new HashMap();
	}
        return( getResource( strings, key, defaultString ) );
    }

    /**
     * Returns the exception string value for the specified key, based on the
     * correct Locale.
     * @param locale The Locale caller. If this is null, the DEFAULT locale will
     * be used.  
     * @param key The key for the resource in question.
     * @param defaultString The default String value.
     * @return The string value of the resource key.
     */
    public static String getExceptionResource(Locale locale, String key, String defaultString) {
		HashMap strings = null;
		try {
			strings = getExceptionsForLocale( locale );
		} catch (Exception e) {
			e.printStackTrace(System.err);
			strings = new HashMap();
		}
		return( getResource( strings, key, defaultString ) );
    }

    // Returns a string or exception map for the specified locale.  If the item has
    // not already been retrieved, it is calculated and added to the resources.
    private static HashMap getForLocale(
		    boolean exceptions,
		    Locale locale) throws Exception
    {
    	synchronized (resources)
	{
		// See if we have a string for the locale that is available.  Note that if locale is null
		// that means the system default should be used.
		boolean useDefaultLocale = locale == null;
		// A null locale gets its own resourceKey below, so the map with the legacy resources is
		// cached apart from the map for an explicit default locale.
		if (useDefaultLocale)
			locale = Locale.getDefault();
	    
		// Look in the resource map for a set of items.
		String resourceKey = (exceptions? EXCEPTION_PREFIX: STRING_PREFIX) + locale
				+ (useDefaultLocale? "*": "");
		HashMap strings = (HashMap)resources.resourceMap.get(resourceKey);
	    
		// If we haven't loaded the resources for this locale before, then read them
		// and store them in the map.
		if (strings == null)
		{
			// Loading runs while holding the global lock, so every other lookup waits until this
			// locale is built. If loading throws, nothing is stored and the next call retries.
			strings = loadAllInPath(exceptions, locale, useDefaultLocale);
			resources.resourceMap.put(resourceKey, strings);
		}
	    
		return strings;
	}
    }


    /**
     * Return the locale appropriate for the client.
     * 
     * @param request A servlet request.
     * @return The locale found in the Request or Session.
     */
    public static Locale getClientLocale(ServletRequest request) {
	// The locale is worked out once per request and then reused.
	Locale locale = ResourcePathServletItem.getCachedLocale(request);
	if (locale == null)
	{
	    // The WcmStringConfiguration bundle beside WcmString.class chooses among the request's
	    // accepted locales and its preferred locale.
	    locale = 
	    	WcmStringResources.getJarBundle(
			"",
			"WcmStringConfiguration",
			WcmString.class).findLocale(
					request.getLocales(),
					request.getLocale());
	    ResourcePathServletItem.setCachedLocale(request, locale);
	}
	return( locale );
    }


    // This method reads all resources from the requested path for the specified locale.
    // The class default strings are read first, then the legacy resources (if requested),
    // then each item of the path in the order it was added; later items override
    // earlier ones.
    private static HashMap loadAllInPath(
		    boolean exceptions,
		    Locale locale,
		    boolean loadLegacyPRBs) 
    throws Exception
    {
    	synchronized( resources ) { // Keep the path from being added.
    		
    		// Get the string resource path and the legacy resources for the specified CLASS.
    		ArrayList thePath = exceptions? resources.excResourcePath: resources.strResourcePath;
    		ArrayList legacyPRBs = (exceptions)? 
    				resources.legacyExceptionPRBs:
    				resources.legacyStringPRBs;
    		
    		// Need a base map for the strings
    		HashMap strings = new HashMap();

		// Start with the class default strings.
		addClassDefaultStrings( exceptions, strings, locale );

		// Add the legacy files if the caller says to.
		if (loadLegacyPRBs)
		{
			// Legacy resources come after the class defaults and before the path entries, so any
			// path entry overrides them.
			Iterator i = legacyPRBs.iterator();
			while (i.hasNext())
			{
				Properties prb = (Properties)i.next();
				strings.putAll(prb);
			}
		}
		
		// Now that the default strings are defined, read the files in order and
		// add them in.
		Iterator i = thePath.iterator();
		while (i.hasNext())
		{
			// Each path entry must be a ResourcePathItem. Any other ResourceBundle throws
			// ClassCastException here, which getStringResource and getExceptionResource turn into
			// an empty map on every call.
			ResourcePathItem item = (ResourcePathItem)i.next();
			addToStrings(strings, locale, item);
		}
	    
		return( strings );
    	}
    }


    // This method returns the strings HashMap for the specified locale.
    private static HashMap getStringsForLocale(Locale locale)
    throws Exception
    {
    	return getForLocale(false, locale);
    }


    // Returns the exceptions HashMap for the specified locale.
    private static HashMap getExceptionsForLocale(Locale locale)
    throws Exception
    {
    	return getForLocale(true, locale);
    }


    // This method adds the set of strings for the default properties file for the
    // specified class.
    private static void addClassDefaultStrings(
		    boolean exceptions,
		    HashMap strings,
		    Locale locale) throws Exception
    {
    	Class theClass;
    	if (exceptions)
    		theClass = WcmException.class;
    	else
    		theClass = WcmString.class;
    	// The class defaults come from a fixed configuration name beside the resource class, with
    	// an empty path.
    	String configName = 	(exceptions)? 
    			"WcmExceptionConfiguration": 
    				"WcmStringConfiguration";
	    ResourcePathItem item = new ResourcePathItem("", configName, theClass);
	    addToStrings( strings, locale, item );
    }


    // This method takes an entire ResourcePathItem and adds it to the set
    // of strings in the ResourceMap.  If an item is found, it is added in, replacing
    // any items already there.
    private static void addToStrings( 
		    HashMap strings,
		    Locale locale,
		    ResourcePathItem item ) throws Exception
    {
    	InputStream in =  item.getConfigurationInputStream(locale);
    	// loadResources may return null, in which case this item adds nothing.
    	Properties prb = item.loadResources( in, locale );
	    if (prb != null)
	    {
		    Enumeration e = prb.keys();
		    while (e.hasMoreElements())
		    {
			    // Get the key, value and add them to the map.
			    String key = (String)e.nextElement();
			    // put replaces any value from an earlier source, which is how later sources
			    // override earlier ones.
			    strings.put( key, prb.getProperty( key ) );
		    }
	    }
    }




    // This inner class represents the resources, by locale for the string
    // space, exception space, including the path, legacy properties.
    private static class ResourceMap
    {

		// Here is the actual catalog lookup where we keep resources.
		private HashMap resourceMap = new HashMap();
		
		// Here are the paths we've loaded the resources from, in order.  Each item is
		// a resource bundle which is a more specific or additional catalog to load
		// when configuring a locale.
		private ArrayList excResourcePath = new ArrayList();
		/**
		 * All fields of this class are read and changed only while holding the lock on the shared
		 * ResourceMap instance.
		 */
		private ArrayList strResourcePath = new ArrayList();
	
		// These are legacy PRBs, stored as Properties.  They are not used when a
		// locale is specified. When no Locale is specified, these items are
		// added to the map after the class default strings.
		private ArrayList legacyStringPRBs = new ArrayList();
		/**
		 * The legacy lists are read only when the lookup locale was null.
		 */
		private ArrayList legacyExceptionPRBs = new ArrayList();
    }
}
