package com.fentanix.wcm.api.impl;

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
 * This class assists in finding localized resources for WcmStrings and
 * WcmExceptions. Resources are merged per locale on first request and cached.
 */

public class WcmStringResources
{

    /** Use this version in the addStringBundleToPath method. */
    public static final String STRING_CONFIG_NAME = "WcmStringResources";

    /** Use this version in the addExceptionBundleToPath method. */
    public static final String EXCEPTION_CONFIG_NAME = "WcmExceptionResources";

    /** The prefix for a String resource. */
    protected static final String STRING_PREFIX = "str";

    /** The prefix for a Exception resource. */
    protected static final String EXCEPTION_PREFIX = "exc";

    /** The default locale value. */
    protected static final String DEFAULT_LOCALE_VALUE = "en.US";

    /**
     * Merged maps keyed by type prefix plus Locale.toString(), e.g. "str" + "en_US" gives
     * "stren_US". Maps are built on first lookup and dropped when a bundle of the same type is
     * added to the path.
     */
    private static HashMap resourceMap = new HashMap();

    private static ArrayList excResourcePath;

    private static ArrayList strResourcePath;

    private static ArrayList legacyStringPRBs;

    private static ArrayList legacyExceptionPRBs;

    // Initialize static data.
    static
    {
        excResourcePath = new ArrayList();
        strResourcePath = new ArrayList();
        legacyStringPRBs = new ArrayList();
        legacyExceptionPRBs = new ArrayList();
    }

    /** Clears the localized resources existing in the resource map. */
    private static synchronized void resetResources( boolean exceptions )
    {
        // Drops every cached locale of one type, so the next lookup rebuilds it with the new path
        // item. The other type's cache is kept.
        String prefix = (exceptions ? EXCEPTION_PREFIX : STRING_PREFIX);
        Iterator i = resourceMap.keySet().iterator();
        while (i.hasNext())
        {
            String key = (String) i.next();

            if (key.startsWith( prefix ))
                i.remove();
        }
    }

    /**
     * Items are appended, so this one overrides earlier path items when keys clash.
     */
    public static synchronized void addStringJarBundleToPath( String path, String name, Class loaderClass )
    {
        ResourcePathItem item = new ResourcePathItem( path, name, loaderClass );
        strResourcePath.add( item );
        resetResources( false );

    }

    public static synchronized void addExceptionJarBundleToPath( String path, String name, Class loaderClass )
    {
        ResourcePathItem item = new ResourcePathItem( path, name, loaderClass );
        excResourcePath.add( item );
        resetResources( true );
    }

    /** Directly add a base file based resource bundle to the string resource path. */
    public static synchronized void addStringBundleToPath( String path, String name )
    {
        ResourcePathItem item = new ResourcePathItem( path, name );
        strResourcePath.add( item );
        resetResources( false );
    }

    /**
     * Directly add a base file based resource bundle to the exception resource
     * path.
     */
    public static synchronized void addExceptionBundleToPath( String path, String name )
    {
        ResourcePathItem item = new ResourcePathItem( path, name );
        excResourcePath.add( item );
        resetResources( true );
    }

    /**
     * Add in a legacy property resource bundle.
     * 
     * @param exception
     *            a flag indicating whether this is a exception or string
     *            resource
     * 
     * @param in
     *            the input stream for the properties
     * @throws IOException
     *             if the properties could not be read
     */
    static synchronized void addLegacyPRB( boolean exception, InputStream in )
        throws IOException
    {
        // A null stream is ignored, and the stream is closed after loading. As in the path
        // methods, the cache of this type is reset, so the next lookup sees the new entries.
        if (in != null)
        {
            ArrayList legacyPRBs = (exception ? legacyExceptionPRBs : legacyStringPRBs);

            Properties prb = new Properties();

            try
            {
                prb.load( in );
            }
            finally
            {
                in.close();
            }

            legacyPRBs.add( prb );
            resetResources( exception );
        }

    }

    /**
     * Add in a legacy property resource bundle.
     * 
     * @param exception
     *            a flag indicating whether this is a exception or string
     *            resource
     * 
     * @param m
     *            The map to use
     */
    static synchronized void addLegacyPRB( boolean exception, Map m )
    {
        // The cache of this type is reset here too. Properties is a Hashtable, so a null key or
        // value in m throws NullPointerException.
        ArrayList legacyPRBs = (exception ? legacyExceptionPRBs : legacyStringPRBs);

        Properties prb = new Properties();

        prb.putAll( m );

        legacyPRBs.add( prb );
        resetResources( exception );
    }

    /**
     * A missing key falls back to defaultString. An empty stored string is returned as is.
     */
    private static String getResource( HashMap strings, String key, String defaultString )
    {
        String value = (String) strings.get( key );

        if (value == null)
            value = defaultString;

        return value;
    }

    public static String getStringResource( Locale locale, String key, String defaultString )
    {
        HashMap strings = null;

        try
        {
            // On any load failure the stack trace is printed and an empty map is used, so the
            // caller gets defaultString. Nothing is cached, so the next call tries again.
            strings = getStringsForLocale( locale );
        }
        catch (Exception e)
        {
            e.printStackTrace( System.err );
            strings = new HashMap();
        }

        return getResource( strings, key, defaultString );
    }

    public static String getExceptionResource( Locale locale, String key, String defaultString )
    {
        HashMap strings = null;

        try
        {
            strings = getExceptionsForLocale( locale );
        }
        catch (Exception e)
        {
            e.printStackTrace( System.err );
            strings = new HashMap();
        }

        return getResource( strings, key, defaultString );
    }

    /**
     * Get the localized resources for the resource type and locale
     * specified, loading and caching them on first use.
     * 
     * @param locale
     *            the locale to find, or null for the default locale
     * @return a hashmap of resource values
     */
    private static synchronized HashMap getForLocale( boolean exceptions, Locale locale )
        throws Exception
    {
        // Only a null locale merges legacy bundles, so it gets its own cache key, apart from the
        // map for an explicit default locale.
        boolean useDefaultLocale = (locale == null);

        if (useDefaultLocale)
            locale = Locale.getDefault();

        String resourceKey = (exceptions ? EXCEPTION_PREFIX : STRING_PREFIX) + locale
            + (useDefaultLocale ? "*" : "");

        HashMap strings = (HashMap) resourceMap.get( resourceKey );

        if (strings == null)
        {
            strings = loadAllInPath( exceptions, locale, useDefaultLocale );

            resourceMap.put( resourceKey, strings );
        }
        return strings;
    }

    /**
     * Merge all of the resources for the the locale and exception type
     * specified.
     * 
     * @param exceptions
     *            the flag indicating the type of resources to merge, false =
     *            merge strings
     * @param locale
     *            the locale of the resources to be merged
     * @param loadLegacyPRBs
     *            a flag indicating whether or not to load legacy
     *            resources
     */
    private static HashMap loadAllInPath( boolean exceptions, Locale locale, boolean loadLegacyPRBs )
        throws Exception
    {
        ArrayList thePath = (exceptions ? excResourcePath : strResourcePath);
        ArrayList legacyPRBs = (exceptions ? legacyExceptionPRBs : legacyStringPRBs);

        HashMap strings = new HashMap();

        // Merge order sets precedence: class defaults, then legacy bundles, then path items in the
        // order added. Later entries win.
        addClassDefaultStrings( exceptions, strings, locale );

        if (loadLegacyPRBs)
        {
            Iterator i = legacyPRBs.iterator();

            while (i.hasNext())
            {
                Properties prb = (Properties) i.next();
                strings.putAll( prb );
            }
        }

        // Now add all of the resources found in the configuration path,
        // in the order found.
        Iterator i = thePath.iterator();

        while (i.hasNext())
        {
            ResourcePathItem item = (ResourcePathItem) i.next();

            addToStrings( strings, locale, item );
        }

        return strings;
    }

    /**
     * Get the localized String resources for the locale parameter specified.
     * 
     * @param locale
     *            the locale to find
     * @return a hashmap of resource values
     */
    private static HashMap getStringsForLocale( Locale locale )
        throws Exception
    {
        return getForLocale( false, locale );
    }

    /**
     * Get the localized Exception resources for the locale parameter specified.
     * 
     * @param locale
     *            the locale to find
     * @return a hashmap of resource values
     */
    private static HashMap getExceptionsForLocale( Locale locale )
        throws Exception
    {
        return getForLocale( true, locale );
    }

    /**
     * Add The default strings for WcmString and WcmException.
     */
    private static void addClassDefaultStrings( boolean exceptions, HashMap strings, Locale locale )
        throws Exception
    {
        Class theClass = (exceptions ? WcmException.class : WcmString.class);

        String configName =
            (exceptions ? "WcmExceptionConfiguration" : "WcmStringConfiguration");

        ResourcePathItem item = new ResourcePathItem( "", configName, theClass );

        addToStrings( strings, locale, item );
    }

    /**
     * Add the resources indicated by the ResourcePathItem object to a
     * cumulative list of resources.
     */
    private static void addToStrings( HashMap strings, Locale locale, ResourcePathItem item )
        throws Exception
    {
        // A null result from loadResources adds nothing.
        InputStream in = item.getConfigurationInputStream( locale );

        // Properties to hold the set of strings found in the current
        // path item location
        Properties prb = item.loadResources( in, locale );

        // Add all of the string resources found to the current list;
        // later entries overwrite earlier ones with the same key
        if (prb != null)
        {
            Enumeration e = prb.keys();

            while (e.hasMoreElements())
            {
                String key = (String) e.nextElement();

                strings.put( key, prb.getProperty( key ) );
            }
        }
    }
}
