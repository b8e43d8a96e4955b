package com.fentanix.wcm.api.impl;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A localizable message identified by a key, with a default string and
 * optional format arguments, plus collator-based string comparison helpers.
 */
public class WcmString
{
    /**
     * Shared by all the static comparison helpers. It is created once, for the default locale in
     * effect when the class loads.
     */
    private static final Collator collator = Collator.getInstance();
    private String key;
    private String defaultString;
    private Object[] args;

    /**
     * Null means "use the locale passed to toString, else the JVM default at call time".
     */
    private Locale defaultLocale;

    /**
     * Both maps are per instance and keyed by the resolved Locale, so each instance loads its text
     * at most once per locale for each branch.
     */
    private Map cachedValues;
    private Map formatters;

    /**
     * Create a WcmString with a key and a default string, using the default
     * locale.
     */
    private WcmString( String aKey, String engString )
    {
        configureNew( null, aKey, engString, null );
    }

    /**
     * Create a WcmString with a locale, a key and a default string.
     */
    public WcmString( Locale locale, String aKey, String engString )
    {
        configureNew( locale, aKey, engString, null );
    }

    /**
     * Create a WcmString given a default String value and one argument value
     *
     * @param aKey   the key to look up the message
     * @param engString   the default String value to use if none can be found
     * @param firstArg   the first (and in this case only) value to use in the
     *      built-in object value
     */
    private WcmString( String aKey, String engString, Object firstArg )
    {
        configureNew( null, aKey, engString, new Object[]{ firstArg } );
    }

    /**
     * Create a WcmString given a locale, a default String value and one
     * argument value.
     *
     * @param locale   the locale to use for formatting
     * @param aKey   the key to look up the message
     * @param engString   the default String value to use if none can be found
     * @param firstArg   the first value to use in the built-in object value
     */
    public WcmString( Locale locale, String aKey, String engString, Object firstArg )
    {
        configureNew( locale, aKey, engString, new Object[]{ firstArg } );
    }

    /**
     * Create a WcmString given a default String value and two argument values
     *
     * @param aKey   the key to look up the message
     * @param engString   the default String value to use if none can be found
     * @param firstArg   the first value to use in the built-in object value
     * @param secondArg   the second value to use in the built-in object value
     */
    private WcmString( String aKey, String engString, Object firstArg,
                    Object secondArg )
    {
        configureNew( null, aKey, engString, new Object[]{ firstArg, secondArg } );
    }

    /**
     * Create a WcmString given a locale, a default String value and two
     * argument values.
     *
     * @param locale   the locale to use for formatting
     * @param aKey   the key to look up the message
     * @param engString   the default String value to use if none can be found
     * @param firstArg   the first value to use in the built-in object value
     * @param secondArg   the second value to use in the built-in object value
     */
    public WcmString( Locale locale, String aKey, String engString, Object firstArg,
                    Object secondArg )
    {
        configureNew( locale, aKey, engString, new Object[]{ firstArg, secondArg } );
    }

    /**
     * Create a WcmString given a default String value and three argument
     * values
     *
     * @param aKey   the key to look up the message
     * @param engString   the default String value to use if none can be found
     * @param firstArg   the first value to use in the built-in object value
     * @param secondArg   the second value to use in the built-in object value
     * @param thirdArg   the third value to use in the built-in object value
     */
    private WcmString( String aKey, String engString, Object firstArg,
                    Object secondArg, Object thirdArg )
    {
        configureNew( null, aKey, engString, new Object[]{ firstArg, secondArg, thirdArg } );
    }

    /**
     * Create a WcmString given a locale, a default String value and three
     * argument values.
     *
     * @param locale   the locale to use for formatting
     * @param aKey   the key to look up the message
     * @param engString   the default String value to use if none can be found
     * @param firstArg   the first value to use in the built-in object value
     * @param secondArg   the second value to use in the built-in object value
     * @param thirdArg   the third value to use in the built-in object value
     */
    public WcmString( Locale locale, String aKey, String engString, Object firstArg,
                    Object secondArg, Object thirdArg )
    {
        configureNew( locale, aKey, engString, new Object[]{ firstArg, secondArg, thirdArg } );
    }

    /**
     * Create a WcmString given a default String value and an array of
     * argument values
     *
     * @param aKey   the key to look up the message
     * @param engString   the default String value to use if none can be found
     * @param arguments the values to use in the built-in object value
     */
    private WcmString( String aKey, String engString, Object[] arguments )
    {
        configureNew( null, aKey, engString, arguments );
    }

    /**
     * Create a WcmString given a locale, a default String value and an array
     * of argument values.
     *
     * @param locale   the locale to use for formatting
     * @param aKey   the key to look up the message
     * @param engString   the default String value to use if none can be found
     * @param arguments the values to use in the built-in object value
     */
    public WcmString( Locale locale, String aKey, String engString, Object[] arguments )
    {
        configureNew( locale, aKey, engString, arguments );
    }

    /**
     * The args array is stored as given, not copied, so later changes to the caller's array change
     * future output.
     */
    private void configureNew( Locale locale, String aKey, String engString, Object[] arguments )
    {
        this.key = aKey;
        this.defaultString = engString;
        this.args = arguments;
        this.defaultLocale = locale;
        cachedValues = new HashMap();
        formatters = new HashMap();
    }

    /**
     * Return the String representation of the formatted string in the default
     * Locale with the built-in arguments
     *
     * @return a String with correctly formatted values
     */
    public String toString()
    {
        // With null built-in args this takes the cached, argument-less branch of toString(Locale,
        // Object[]).
        return toString( args );
    }

    /**
     * Return the String representation of the formatted string in the given
     * Locale with the built-in arguments
     *
     * @param locale the Locale to check for localized values
     * @return a String with correctly formatted values
     */
    public String toString( Locale locale )
    {
        return toString( locale, args );
    }

    /**
     * Return the String representation of the formatted string with no
     * arguments.
     *
     * @param aKey   the properties key to use
     * @param engString   the String to use if no translation is found
     * @return the localized string
     */
    private static String localize( String aKey, String engString )
    {
        return localize ( aKey, engString, (Object[]) null );
    }

    /**
     * Return the String representation of the formatted string with no
     * arguments.
     *
     * @param locale   the locale to use
     * @param aKey   the properties key to use
     * @param engString   the String to use if no translation is found
     * @return the localized string
     */
    public static String localize( Locale locale, String aKey, String engString )
    {
        return localize ( locale, aKey, engString, (Object[]) null );
    }

    /**
     * Return the String representation of the formatted string with one
     * argument.
     *
     * @param firstArg   the first argument
     * @return the localized string
     */
    public String toString( Object firstArg )
    {
        // This local array shadows the built-in args field. The field is neither used nor changed.
        Object[] args =
        { firstArg };

        return toString( args );
    }

    /**
     * Return the String representation of the formatted string with one
     * argument.
     *
     * @param locale   the locale to use
     * @param firstArg   the first argument
     * @return the localized string
     */
    public String toString( Locale locale, Object firstArg )
    {
        Object[] args =
        { firstArg };

        return toString( locale, args );
    }

    /**
     * Return the String representation of the formatted string with one
     * argument.
     *
     * @param aKey   the properties key to use
     * @param engString   the String to use if no translation is found
     * @param firstArg   the first argument
     * @return the localized string
     */
    private static String localize( String aKey, String engString, Object firstArg )
    {
        Object[] args =
        { firstArg };

        return localize ( aKey, engString, args );
    }

    /**
     * Return the String representation of the formatted string with one
     * argument.
     *
     * @param locale   the locale to use
     * @param aKey   the properties key to use
     * @param engString   the String to use if no translation is found
     * @param firstArg   the first argument
     * @return the localized string
     */
    public static String localize( Locale locale, String aKey, String engString, Object firstArg )
    {
        Object[] args =
        { firstArg };

        return localize ( locale, aKey, engString, args );
    }

    /**
     * Return the String representation of the formatted string with two
     * arguments.
     *
     * @param firstArg   the first argument
     * @param secondArg   the second argument
     * @return the localized string
     */
    public String toString( Object firstArg, Object secondArg )
    {
        Object[] args =
        { firstArg, secondArg };

        return toString( args );
    }

    /**
     * Return the String representation of the formatted string with two
     * arguments.
     *
     * @param locale   the locale to use
     * @param firstArg   the first argument
     * @param secondArg   the second argument
     * @return the localized string
     */
    public String toString( Locale locale, Object firstArg, Object secondArg )
    {
        Object[] args =
        { firstArg, secondArg };

        return toString( locale, args );
    }

    /**
     * Return the String representation of the formatted string with two
     * arguments.
     *
     * @param aKey   the properties key to use
     * @param engString   the String to use if no translation is found
     * @param firstArg   the first argument
     * @param secondArg   the second argument
     * @return the localized string
     */
    private static String localize( String aKey, String engString, Object firstArg, Object secondArg )
    {
        Object[] args =
        { firstArg, secondArg };

        return localize ( aKey, engString, args );
    }

    /**
     * Return the String representation of the formatted string with two
     * arguments.
     *
     * @param locale   the locale to use
     * @param aKey   the properties key to use
     * @param engString   the String to use if no translation is found
     * @param firstArg   the first argument
     * @param secondArg   the second argument
     * @return the localized string
     */
    public static String localize( Locale locale, String aKey, String engString, Object firstArg,
                    Object secondArg )
    {
        Object[] args =
        { firstArg, secondArg };

        return localize ( locale, aKey, engString, args );
    }

    /**
     * Return the String representation of the formatted string with three
     * arguments.
     *
     * @param firstArg   the first argument
     * @param secondArg   the second argument
     * @param thirdArg   the third argument
     * @return the localized string
     */
    public String toString( Object firstArg, Object secondArg, Object thirdArg )
    {
        Object[] args =
        { firstArg, secondArg, thirdArg };

        return toString( args );
    }

    /**
     * Return the String representation of the formatted string with three
     * arguments.
     *
     * @param locale   the locale to use
     * @param firstArg   the first argument
     * @param secondArg   the second argument
     * @param thirdArg   the third argument
     * @return the localized string
     */
    public String toString( Locale locale, Object firstArg, Object secondArg, Object thirdArg )
    {
        Object[] args =
        { firstArg, secondArg, thirdArg };

        return toString( locale, args );
    }

    /**
     * Return the String representation of the formatted string with three
     * arguments.
     *
     * @param aKey   the properties key to use
     * @param engString   the String to use if no translation is found
     * @param firstArg   the first argument
     * @param secondArg   the second argument
     * @param thirdArg   the third argument
     * @return the localized string
     */
    private static String localize( String aKey, String engString, Object firstArg,
                                    Object secondArg, Object thirdArg )
    {
        Object[] args =
        { firstArg, secondArg, thirdArg };

        return localize (aKey, engString, args );
    }

    /**
     * Return the String representation of the formatted string with three
     * arguments.
     *
     * @param locale   the locale to use
     * @param aKey   the properties key to use
     * @param engString   the String to use if no translation is found
     * @param firstArg   the first argument
     * @param secondArg   the second argument
     * @param thirdArg   the third argument
     * @return the localized string
     */
    public static String localize( Locale locale, String aKey, String engString, Object firstArg,
                                   Object secondArg, Object thirdArg )
    {
        Object[] args =
        { firstArg, secondArg, thirdArg };

        return localize (locale, aKey, engString, args );
    }

    /**
     * Return the String representation of the formatted string with all
     * arguments given as an array
     *
     * @param args   the array of arguments
     * @return the localized string
     */
    public String toString( Object[] args )
    {
        return toString( null, args );
    }

    /**
     * Return the String representation of the formatted string with all
     * arguments given as an array. Formatters and argument-less results are
     * cached per locale.
     *
     * @param theLocale   the Locale to use
     * @param args   the array of arguments
     * @return the localized string
     */
    public String toString( Locale theLocale, Object[] args )
    {
        // An explicit locale wins over the instance locale. If both are null, null is still passed
        // to the resource lookup, which applies its own default.
        Locale locale = (theLocale == null ? defaultLocale : theLocale);

        
        // For the null case the cache key is the JVM default at this moment. Changing the default
        // locale later makes a new cache entry instead of reusing the old one.
        Locale localeKey = locale == null ? Locale.getDefault() : locale;


        String result;

        if ( args != null )
        {
            // The formatter is cached per locale, not per argument set. The pattern is loaded
            // once, and later calls only supply new args. Resource path changes made after the
            // first call are not seen by this instance for that locale.
            MessageFormat formatter = (MessageFormat) formatters.get ( localeKey );

            if ( formatter == null )
            {
                String value = WcmStringResources.getStringResource ( locale, key, defaultString );
                formatter = new MessageFormat( value, localeKey );
                formatters.put( localeKey, formatter );
            }

            result =  formatter.format ( args );
        }
        else
        {
            // Argument-less results are cached as final strings. They still pass through
            // MessageFormat, so quoting rules apply and placeholders stay literal: "it''s {0}"
            // becomes "it's {0}".
            result = (String) cachedValues.get ( localeKey );

            if ( result == null )
            {
                String bundleValue =
                    WcmStringResources.getStringResource ( locale, key, defaultString );

                result = MessageFormat.format ( bundleValue , null );
                cachedValues.put( localeKey, result );
            }
        }
        return result;
    }

    /**
     * Return the String representation of the formatted string with all
     * arguments given as an array
     *
     * @param key the key of the string to return
     * @param engString the value to return if no such locale value is found
     * @param args   the array of arguments
     * @return the localized string
     */
    private static String localize( String key, String engString, Object[] args )
    {
        // The lookup uses the JVM default locale. Nothing is cached here, unlike the instance
        // toString path.
        String result = WcmStringResources.getStringResource ( null, key, engString );

        return MessageFormat.format( result, args);
    }

    /**
     * Return the String representation of the formatted string with all
     * arguments given as an array
     *
     * @param locale the locale to use
     * @param key the key of the string to return
     * @param engString the value to return if no such locale value is found
     * @param args   the array of arguments
     * @return the localized string
     */
    public static String localize( Locale locale, String key, String engString, Object[] args )
    {
        String result = WcmStringResources.getStringResource ( locale, key, engString );

        // A null args array leaves placeholders such as {0} in the text unchanged.
        return new MessageFormat( result, locale != null ? locale : Locale.getDefault() ).format( args );
    }

    // Static functions

    /**
     * Compares two Strings, using the Collator object in this class.
     * {@link java.text.Collator javadocs}
     *
     * @param string1  the first string to compare
     * @param string2 the second string to compare
     * @return  the result of {@link java.text.Collator#compare(String, String)}
     */
    public static int compare( String string1, String string2 )
    {
        // Ordering follows the collator built for the load-time default locale. Strings that
        // differ only in ways that collator ignores compare as 0.
        return collator.compare( string1, string2 );
    }

    /**
     * Convenience method to return true if two Strings are equal, false if not,
     * using the Collator object.
     * {@link java.text.Collator javadocs}
     *
     * @param string1  the first string to compare
     * @param string2 the second string to compare
     * @return  true if the collator considers the strings equal
     */
    public static boolean equals( String string1, String string2 )
    {
        return (collator.compare( string1, string2 ) == 0);
    }

    /**
     * Compares two Strings, using the Collator object in this class and first
     * converting to lower case.
     * {@link java.text.Collator javadocs}
     *
     * @param string1  the first string to compare
     * @param string2 the second string to compare
     * @return  the result of {@link java.text.Collator#compare(String, String)}
     */
    public static int compareIgnoreCase( String string1, String string2 )
    {
        // Lower-casing uses the JVM default locale, so results can differ between locales. A null
        // argument throws NullPointerException here.
        string1 = string1.toLowerCase();
        string2 = string2.toLowerCase();
        return collator.compare( string1, string2 );
    }

    /**
     * Convenience method to return true if two WcmStrings are equal, false if
     * not, using the toString() method and the Collator object.
     *
     * @param anObject   the object to compare this to
     * @return  Return <strong>true</strong> if the String values of each
     *   object match, otherwise <strong>false</strong>.
     */
    public boolean equals( Object anObject )
    {
        if ( anObject instanceof WcmString )
        {
            // Equality is by formatted text in the default locale, not by key. Two strings with
            // different keys but the same text are equal.
            return equals( toString(), anObject.toString() );
        }
        else
            return false;
    }

    /**
     * Returns a hash code consistent with equals, based on the collation key
     * of the formatted text.
     *
     * @return the hash code of this string
     */
    public int hashCode()
    {
        return collator.getCollationKey( toString() ).hashCode();
    }

    /**
     * Returns the internal key that this string represents.
     *
     * @return the key value held by this string
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Loaded entries go into the legacy string list, which is merged only into the map built for a
     * null-locale request.
     */
    public static void loadResource( InputStream in )
        throws IOException
    {
        WcmStringResources.addLegacyPRB ( false, in );
    }

    /**
     * Same as the stream overload, but the entries come from an existing map.
     */
    public static void loadResource( Map m )
    {
        WcmStringResources.addLegacyPRB ( false, m );
    }

}
