package com.fentanix.wcm.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * This class is the central repository for locating localized string and message resources.
 *
 * It is not instantiated, but simply provides facilities for loading and using
 * resource bundles across Java components that need localized resources.
 *
 * <h1><a name=StringResources>String Resources</a></h1>
 * <p>String resources are miscellaneous strings, not necessarily user-interface strings.
 * The name for these resources is: <strong>WcmStringResources</strong></p>
 *
 * <p>Existing string resources are augmented by adding jar-based or directory-based bundles
 * to the path, or by adding legacy PRBs.</p>
 *
 * <p>The means of overriding existing string resources is by naming the string in the new
 * resource bundle with the same name.</p>
 *
 * <h1>Interface Resources</h1>
 * <p>Interface resources are exceptions and messages. The name of these resources is
 * <strong>WcmExceptionResources</strong>.</p>
 *
 * <p>Loaded resources are cached per locale under a key made of a prefix and the locale.
 * The <code>'exc'</code> prefix is for exception resources, while the <code>'str'</code> prefix is for
 * string resources.</p>
 *
 */
public class WcmStringResources
{
/**
 * String Configuration Name
 */
public final static String STRING_CONFIG_NAME = "WcmStringResources";

/**
 * The exception configuration Name
 */
public final static String EXCEPTION_CONFIG_NAME = "WcmExceptionResources";

/**
 * The "session" key used by web applications to retrieve a specific locale
 * from the "session."
 */
public final static String SESSION_LOCALE_KEY = "HttpSession." + STRING_CONFIG_NAME + ".locale";

/**
 * Cache keys start with one of these prefixes and resetResources matches them with startsWith, so
 * neither prefix may begin with the other.
 */
protected final static String STRING_PREFIX = "str";
protected final static String EXCEPTION_PREFIX = "exc";

protected final static String DEFAULT_LOCALE_VALUE = "en.US";


/////////////////////////////////////////
// All private variables for this class
/////////////////////////////////////////
private static ResourceMap resources = new ResourceMap();

/**
 * Holds all shared state. The single instance is also the lock that every reader and writer
 * synchronizes on.
 */
private static class ResourceMap {
    private HashMap resourceMap = new HashMap();
    private ArrayList excResourcePath = new ArrayList();
    private ArrayList strResourcePath = new ArrayList();
    private ArrayList legacyStringPRBs = new ArrayList();
    private ArrayList legacyExceptionPRBs = new ArrayList();
}


/**
 * reset certain resources based on family (exceptions or strings)
 * @param exceptions true to clear exceptions, false to clear strings
 */
private static void resetResources(boolean exceptions)
{
    // The add methods already hold this lock when they call here; the re-entry is allowed because
    // Java monitors are reentrant.
    synchronized(resources)
    {
        String prefix = exceptions ? EXCEPTION_PREFIX : STRING_PREFIX;
        Iterator iter = resources.resourceMap.keySet().iterator();
        String key;
        while(iter.hasNext())
        {
            key = (String)iter.next();
            if (key.startsWith(prefix))
            {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the key set.
                iter.remove();
            }
        }
    }
}

/**
 * Get a jar-based string or exception bundle
 * @param jarPath path to jar file
 * @param base base name of resource file
 * @param loaderClass class to be used with the class loader
 * @return a resource bundle using the requested parameters
 */
public static ResourceBundle getJarBundle(String jarPath, String base, Class loaderClass)
{
    // Only builds the item. It is not placed on either path until passed to an add method.
    return new ResourcePathItem(jarPath, base, loaderClass);
}

/**
 * get an interface string or exception bundle using a directory
 * @param resourcePath path to the resource files
 * @param base base name of the resource file
 * @return a ResourceBundle representing string or exception resources
 */
public static ResourceBundle getBundle(String resourcePath, String base)
{
    return new ResourcePathItem(resourcePath, base);
}

/**
 * add a string resource bundle to the path
 * @param strBundle the resource bundle item
 */
public static void addStringBundleToPath(ResourceBundle strBundle)
{
    synchronized(resources)
    {
        // Entries must be ResourcePathItem instances, because loadAllInPath casts each one. Any
        // other bundle makes every lookup for this family throw; the getters catch that and return
        // their defaults.
        resources.strResourcePath.add(strBundle);
        // Dropping every cached string map makes the next lookup for each locale rebuild it with
        // the new item included.
        resetResources(false);
    }
}

/**
 * add an exception-based resource bundle to the directory path
 * @param excBundle the resource bundle item
 */
public static void addExceptionBundleToPath(ResourceBundle excBundle)
{
    synchronized(resources)
    {
        resources.excResourcePath.add(excBundle);
        resetResources(true);
    }
}

/**
 * add a jar-based resource set to the string resource path
 * @param jarPath The jar file directory path
 * @param base The base name of the string/message resource, e.g. "WcmStringResources" or "MyStringResources"
 * @param loaderClass class to be used with the class loader
 */
public static void addStringJarBundleToPath(String jarPath, String base, Class loaderClass)
{
    addStringBundleToPath(new ResourcePathItem(jarPath, base, loaderClass));
}

/**
 * add a jar-based resource set to the exception resource path
 * @param jarPath The jar file directory path
 * @param base The base name of the string/message resource, e.g. "WcmExceptionResources" or "MyExceptionResources"
 * @param loaderClass class to be used with the class loader
 */
public static void addExceptionJarBundleToPath(String jarPath, String base, Class loaderClass)
{
    addExceptionBundleToPath(new ResourcePathItem(jarPath, base, loaderClass));
}

/**
 * add a directory named by a string resource path
 * @param resourcePath the path to the resources (if the list contains WEB-INF/WcmStringResources.properties, this string is "WEB-INF")
 * @param base the base of the name of the resource (like "MyStringResources")
 */
public static void addStringBundleToPath(String resourcePath, String base)
{
    addStringBundleToPath(new ResourcePathItem(resourcePath, base));
}

/**
 * add an exception directory named by an string resource directory path
 * @param resourcePath the path the directory containing the exception resources (if the list contains WEB-INF/WcmExceptionResources.properties, this string is "WEB-INF")
 * @param base the base of the name of the resource (like "MyExceptionResources")
 */
public static void addExceptionBundleToPath(String resourcePath, String base)
{
    addExceptionBundleToPath(new ResourcePathItem(resourcePath, base));
}

/**
 * Adds a legacy PRB, read from the given stream, to the string or exception resources.
 * The stream is closed after reading. A null stream is ignored.
 * @param isException true to add this for exception lookups
 * @param stream InputStream which represents the java property file (i.e. key=value, newline separated)
 * @throws IOException if there is an error reading the input stream
 */
public static void addLegacyPRB(boolean isException, InputStream stream) throws IOException
{
    if (stream != null)
    {
        synchronized(resources)
        {
            ArrayList list;
            if (isException)
                list = resources.legacyExceptionPRBs;
            else
                list = resources.legacyStringPRBs;

            Properties prb = new Properties();
            try
            {
                prb.load(stream);
            }
            finally
            {
                stream.close();
            }
            list.add(prb);
            resetResources(isException);
        }
    }
}

/**
 * Adds a legacy PRB, given as a map of keys to values, to the string or exception resources.
 * @param isException true to add this for exception lookups
 * @param map the key/value pairs of the PRB
 */
public static void addLegacyPRB(boolean isException, Map map)
{
    synchronized(resources)
    {
        ArrayList list;
        if (isException)
            list = resources.legacyExceptionPRBs;
        else
            list = resources.legacyStringPRBs;

        Properties prb = new Properties();
        // Properties is a Hashtable, so a null key or value in the map throws
        // NullPointerException.
        prb.putAll(map);
        list.add(prb);
        resetResources(isException);
    }
}

// Method used by getters of interface strings and exceptions
private static String getResource(HashMap map, String key, String defaultString)
{
    // A missing key returns defaultString, which may itself be null.
    String string = (String)map.get(key);
    if (string == null)
        string = defaultString;

    return string;
}

public static String getStringResource(Locale locale, String key, String defaultString)
{
    HashMap map = null;

    try
    {
        map = getStringsForLocale(locale);
    }
    catch(Exception e)
    {
        e.printStackTrace(System.err);
        // The failed map is never put in the cache, so the next call retries the load.
        map = new HashMap();
    }

    return getResource(map, key, defaultString);
}

public static String getExceptionResource(Locale locale, String key, String defaultString)
{
    HashMap map = null;
    try
    {
        map = getExceptionsForLocale(locale);
    }
    catch(Exception e)
    {
        e.printStackTrace(System.err);
        map = new HashMap();
    }

    return getResource(map, key, defaultString);
}

private static HashMap getForLocale(boolean isException, Locale locale) throws Exception
{
    synchronized(resources)
    {
        // A null locale uses the default locale's cache key, so null and Locale.getDefault() share
        // one entry. Legacy PRBs are merged only when that entry is first built from a null
        // locale.
        boolean nullLocale = locale == null;
        if (nullLocale)
            locale = Locale.getDefault();

        // First we check our stored list
        String key = (isException ? EXCEPTION_PREFIX : STRING_PREFIX) + locale;
        // Key example: "str" + Locale.US gives "stren_US", and "exc" + Locale.FRENCH gives
        // "excfr".
        HashMap map = (HashMap)resources.resourceMap.get(key);
        if (map == null)
        {
            // Didn't exist, so we load everything on the path
            map = loadAllInPath(isException, locale, nullLocale);
            resources.resourceMap.put(key, map);
        }
        return map;
    }
}

/**
 * Builds one locale's map with this precedence, lowest first: class defaults, then legacy PRBs,
 * then path items in the order they were added. A later source replaces an earlier value for the
 * same key.
 */
private static HashMap loadAllInPath(boolean isException, Locale locale, boolean includePRBs) throws Exception
{
    synchronized(resources)
    {
        ArrayList resourcePath = isException ? resources.excResourcePath : resources.strResourcePath;
        ArrayList prbPath = isException ? resources.legacyExceptionPRBs : resources.legacyStringPRBs;
        HashMap results = new HashMap();

        // Read in the class defaults first, as later entries replace their keys
        addClassDefaultStrings(isException, results, locale);

        // Add the old style PRBs to the result map;
        // they override the class defaults but not the path entries
        if (includePRBs)
        {
            Iterator i = prbPath.iterator();
            Properties prb;
            while(i.hasNext())
            {
                prb = (Properties)i.next();
                results.putAll(prb);
            }
        }

        // and finally, we walk the path, each item on the path can optionally replace
        Iterator i = resourcePath.iterator();
        ResourcePathItem statResource;
        while(i.hasNext())
        {
            statResource = (ResourcePathItem)i.next();
            addToStrings(results, locale, statResource);
        }
        return results;
    }
}

private static HashMap getStringsForLocale(Locale locale) throws Exception
{
    return getForLocale(false, locale);
}

private static HashMap getExceptionsForLocale(Locale locale) throws Exception
{
    return getForLocale(true, locale);
}

private static void addClassDefaultStrings(boolean isException, HashMap results, Locale locale) throws Exception
{
    // Class defaults are resolved through WcmException or WcmString, not through the path lists.
    // They are therefore always present underneath any added bundles.
    Class thisClass = isException ? WcmException.class : WcmString.class;
    String configBase = isException ? "WcmExceptionConfiguration" : "WcmStringConfiguration";
    ResourcePathItem theDefaults = new ResourcePathItem("", configBase, thisClass);
    addToStrings(results, locale, theDefaults);
}

private static void addToStrings(HashMap results, Locale locale, ResourcePathItem resourcePathItem) throws Exception
{
    InputStream in = resourcePathItem.getConfigurationInputStream(locale);
    Properties prb = resourcePathItem.loadResources(in, locale);
    // A null result from loadResources adds nothing, so the item is skipped without error.
    if (prb != null)
    {
        Enumeration e = prb.keys();
        String key;
        while(e.hasMoreElements())
        {
            key = (String)e.nextElement();
            // put replaces any earlier value, which is what lets later sources override.
            results.put(key, prb.getProperty(key));
        }
    }
}

}
