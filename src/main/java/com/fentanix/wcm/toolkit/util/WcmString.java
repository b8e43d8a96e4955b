package com.fentanix.wcm.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * These strings are used throughout the WCM  library to make it easy to translate
 * text strings into other languages.  These strings have a default English
 * value, a key which is used to get the translated version of the string, plus
 * any necessary arguments.
 * <P>
 * This class has several constructors that allow you to instantiate a WcmString
 * with various arguments.  The arguments provide values in the string when the
 * toString method is invoked.  The values are substituted into the text using a
 * MessageFormat object.
 * </P>
 * So for example, you may be displaying user names and have a range of items
 * from which may need to have a resource key of "str.usernames". The English string
 * is <code>Users {0} through {1}</code>.  The following code would display
 * the range between the two supplied user names.
 * <code>
 * <pre>
 *  WcmString aString = new WcmString("str.usernames", "Users {0} through {1}", firstUser, lastUser);
 *
 *  System.out.println(aString.toString());
 * </pre>
 * </code>
 */
public class WcmString {

    /**
     * This is the resource key.  At runtime, the WCM library will attempt
     * to load the translated form of the message.
     */
    private String key;


    /**
     * This is the default, English version of the string.  There may also
     * be translated values available for this key.  If not, the English version
     * will be used.
     */
    private String defaultString;


    /**
     * These are the aguments for the string.  These will be used to perform
     * the appropriate substitutiions and MessageFormat transformations.  There
     * may be no arguments.
     */
    private Object[] args;
    
    
    /**
     * If supplied, this is a specific Locale to be used while processing the String.
     */
    private Locale defaultLocale;
    
    
    /**
     * To keep from reprocessing parameterless requests for
     * a specific locale, cache the String.
     */
    private Map cachedValues;
    
    
    /**
     * Keeps one formatter per locale for reuse.
     */
    private Map formatters;


    /**
     * Instantiates a WcmString with no arguments.  The resource must have no
     * arguments when translated.
     * @param aKey The resource key.
     * @param engString The English string.
     */
    public WcmString(String aKey, String engString) {
        // No arguments are stored, so toString() takes the no-argument path. That path caches the
        // finished text per locale and leaves any {n} placeholder in the text as written.
        configureNew(null, aKey, engString, null);
    }


    /**
     * Instantiates a WcmString with a single argument.  When the toString
     * method is invoked, the argument is substituted into the string.
     * The correct object to use depends on the substitutions specified in
     * the resource item.  For example, you may have a resource,
     * <code>The size of {0} is {1,number}</code>
     * which requires two arguments.  However, the language you need may have a
     * resource like <code>{1,number,integer} bytes in {0}</code> so the number
     * must be an integer.
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     */
    public WcmString(String aKey, String engString, Object arg0) {
        // These arguments are fixed at construction. The toString overloads that take arguments
        // use their own instead and leave these untouched.
        configureNew(null, aKey, engString, new Object[] {arg0});
    }


    /**
     * Instantiates a WcmString with two arguments.  When the toString
     * method is invoked, the arguments are substituted into the string.
     * The correct object to use depends on the substitutions specified in
     * the resource item.  For example, you may have a resource,
     * <code>The size of {0} is {1,number}</code>
     * which requires two arguments.  However, the language you need may have a
     * resource like <code>{1,number,integer} bytes in {0}</code> so the number
     * must be an integer.
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @param arg1 The second argument
     */
    public WcmString(String aKey, String engString, Object arg0, Object arg1) {
        configureNew(null, aKey, engString, new Object[] {arg0, arg1});
    }


    /**
     * Instantiates a WcmString with three arguments.  When the toString
     * method is invoked, the arguments are substituted into the string.
     * The correct object to use depends on the substitutions specified in
     * the resource item.  For example, you may have a resource,
     * <code>The size of {0} is {1,number}</code>
     * which requires two arguments.  However, the language you need may have a
     * resource like <code>{1,number,integer} bytes in {0}</code> so the number
     * must be an integer.
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @param arg1 The second argument
     * @param arg2 The third argument
     */
    public WcmString(String aKey, String engString, Object arg0, Object arg1, Object arg2) {
        configureNew(null, aKey, engString, new Object[] {arg0, arg1, arg2});
    }


    /**
     * Instantiates a WcmString with an array of arguments.  When the toString
     * method is invoked, the arguments are substituted into the string.
     * The correct object to use depends on the substitutions specified in
     * the resource item.  For example, you may have a resource,
     * <code>The size of {0} is {1,number}</code>
     * which requires two arguments.  However, the language you need may have a
     * resource like <code>{1,number,integer} bytes in {0}</code> so the number
     * must be an integer.
     * Thus the Object array must have an Object for each item in the resource.
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arguments An Object array of values to be substituted into the
     * resource.
     */
    public WcmString(String aKey, String engString, Object[] arguments) {
        // The array is kept as passed, not copied, so changing its elements later changes what
        // toString() produces. An empty array still takes the formatting path, not the no-argument
        // path.
        configureNew(null, aKey, engString, arguments);
    }
    
    
    /**
     * Instantiates a WcmString with no arguments.  The resource must have no
     * arguments when translated.
     * @param locale The request locale (may be <code>null</code>)
     * @param aKey The resource key.
     * @param engString The English string.
     */
    public WcmString(Locale locale, String aKey, String engString) {
        // A null locale is allowed here. It is resolved to the system default each time the string
        // is formatted, not at construction.
        configureNew(locale, aKey, engString, null);
    }


    /**
     * Instantiates a WcmString with a single argument.  When the toString
     * method is invoked, the argument is substituted into the string.
     * The correct object to use depends on the substitutions specified in
     * the resource item.  For example, you may have a resource,
     * <code>The size of {0} is {1,number}</code>
     * which requires two arguments.  However, the language you need may have a
     * resource like <code>{1,number,integer} bytes in {0}</code> so the number
     * must be an integer.
     * @param locale The request locale (may be <code>null</code>)
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     */
    public WcmString(Locale locale, String aKey, String engString, Object arg0) {
        configureNew(locale, aKey, engString, new Object[] {arg0});
    }


    /**
     * Instantiates a WcmString with two arguments.  When the toString
     * method is invoked, the arguments are substituted into the string.
     * The correct object to use depends on the substitutions specified in
     * the resource item.  For example, you may have a resource,
     * <code>The size of {0} is {1,number}</code>
     * which requires two arguments.  However, the language you need may have a
     * resource like <code>{1,number,integer} bytes in {0}</code> so the number
     * must be an integer.
     * @param locale The request locale (may be <code>null</code>)
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @param arg1 The second argument
     */
    public WcmString(Locale locale, String aKey, String engString, Object arg0, Object arg1) {
        configureNew(locale, aKey, engString, new Object[] {arg0, arg1});
    }


    /**
     * Instantiates a WcmString with three arguments.  When the toString
     * method is invoked, the arguments are substituted into the string.
     * The correct object to use depends on the substitutions specified in
     * the resource item.  For example, you may have a resource,
     * <code>The size of {0} is {1,number}</code>
     * which requires two arguments.  However, the language you need may have a
     * resource like <code>{1,number,integer} bytes in {0}</code> so the number
     * must be an integer.
     * @param locale The request locale (may be <code>null</code>)
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @param arg1 The second argument
     * @param arg2 The third argument
     */
    public WcmString(Locale locale, String aKey, String engString, Object arg0, Object arg1, Object arg2) {
        configureNew(locale, aKey, engString, new Object[] {arg0, arg1, arg2});
    }


    /**
     * Instantiates a WcmString with an array of arguments.  When the toString
     * method is invoked, the arguments are substituted into the string.
     * The correct object to use depends on the substitutions specified in
     * the resource item.  For example, you may have a resource,
     * <code>The size of {0} is {1,number}</code>
     * which requires two arguments.  However, the language you need may have a
     * resource like <code>{1,number,integer} bytes in {0}</code> so the number
     * must be an integer.
     * Thus the Object array must have an Object for each item in the resource.
     * @param locale The request locale (may be <code>null</code>)
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arguments An Object array of values to be substituted into the
     * resource.
     */
    public WcmString(Locale locale, String aKey, String engString, Object[] arguments) {
        configureNew(locale, aKey, engString, arguments);
    }


    /**
     * Every constructor ends here, so each instance starts with its own empty caches. Nothing is
     * shared between two WcmString objects with the same key.
     */
    private void configureNew(Locale locale, String aKey, String engString, Object[] arguments) {
        key = aKey;
        defaultString = engString;
        args = arguments;
        defaultLocale = locale;
        // Both maps are keyed by the resolved Locale, never by null. The formatters serve calls
        // with arguments, and cachedValues serves calls without them.
        cachedValues = new HashMap();
        formatters = new HashMap();
    }


    /**
     * Returns the localized string using the arguments supplied at construction.
     * The instance locale is used; if unspecified, the system default locale is used.
     * @return A String representing the localized value of this constant.
     */
    public String toString() {
        // This uses the construction arguments and the instance locale. With no construction
        // arguments, the cached no-argument text is returned.
        return toString(args);
    }
    
    
    /**
     * Returns the localized string using the arguments supplied at construction.
     * The supplied locale is used; if it is <code>null</code>, the instance locale
     * is used, and if that is unspecified, the system default locale.
     * @return A String representing the localized value of this constant.
     */
    public String toString(Locale locale) {
        // A null locale here behaves exactly like toString().
        return toString(locale, args);
    }


    /**
     * Localizes a single WcmString string without arguments.  This only for
     * translating strings that could not be written as constants in code.
     * @param aKey The resource key.
     * @param engString The English string.
     * @return A String representing the localized value of this constant.
     */
    public static String localize(String aKey, String engString) {
        // A null array formats the pattern with no arguments, so placeholders stay as written
        // while quotes are still processed.
        return (localize(aKey, engString, (Object[]) null));
    }
    
    
    /**
     * Localizes a single WcmString string without arguments.  This only for
     * translating strings that could not be written as constants in code.
     * @param locale The request locale (may be <code>null</code>)
     * @param aKey The resource key.
     * @param engString The English string.
     * @return A String representing the localized value of this constant.
     */
    public static String localize(Locale locale, String aKey, String engString) {
        return (localize(locale, aKey, engString, (Object[]) null));
    }
    
    
    /**
     * Localizes this string with one argument instead of the arguments
     * supplied at construction.
     * @param arg0 The first argument.
     * @return A String representing the localized value of this constant.
     */
    public String toString(Object arg0) {
        // The local array shadows the field, so the construction arguments are left unchanged.
        Object[] args = {arg0};
        return toString(args);
    }
    
    
    /**
     * Localizes this string with one argument instead of the arguments
     * supplied at construction.
     * <i><b>Note:</b> A non-null locale overrides any internal locale.</i>
     * @param arg0 The first argument.
     * @param locale The request locale (may be <code>null</code>)
     * @return A String representing the localized value of this constant.
     */
    public String toString(Locale locale, Object arg0) {
        Object[] args = {arg0};
        return toString(locale, args);
    }


    /**
     * Localizes a single WcmString string with one argument.  This only for
     * translating strings that could not be written as constants in code.
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @return A String representing the localized value of this constant.
     */
    public static String localize(String aKey, String engString, Object arg0) {
        Object[] args = {arg0};
        return (localize(aKey, engString, args));
    }
    
    
    /**
     * Localizes a single WcmString string with one argument.  This only for
     * translating strings that could not be written as constants in code.
     * @param locale The request locale (may be <code>null</code>)
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @return A String representing the localized value of this constant.
     */
    public static String localize(Locale locale, String aKey, String engString, Object arg0) {
        Object[] args = {arg0};
        return (localize(locale, aKey, engString, args));
    }
    
    
    /**
     * Localizes this string with two arguments instead of the arguments
     * supplied at construction.
     * @param arg0 The first argument.
     * @param arg1 The second argument.
     * @return A String representing the localized value of this constant.
     */
    public String toString(Object arg0, Object arg1) {
        Object[] args = {arg0, arg1};
        return toString(args);
    }
    
    
    /**
     * Localizes this string with two arguments instead of the arguments
     * supplied at construction.
     * <i><b>Note:</b> A non-null locale overrides any internal locale.</i>
     * @param locale The request locale (may be <code>null</code>)
     * @param arg0 The first argument.
     * @param arg1 The second argument.
     * @return A String representing the localized value of this constant.
     */
    public String toString(Locale locale, Object arg0, Object arg1) {
        Object[] args = {arg0, arg1};
        return toString(locale, args);
    }


    /**
     * Localizes a single WcmString string with two arguments.  This only for
     * translating strings that could not be written as constants in code.
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @param arg1 The second argument.
     * @return A String representing the localized value of this constant.
     */
    public static String localize(String aKey, String engString, Object arg0, Object arg1) {
        Object[] args = {arg0, arg1};
        return (localize(aKey, engString, args));
    }
    
    
    /**
     * Localizes a single WcmString string with two arguments.  This only for
     * translating strings that could not be written as constants in code.
     * @param locale The request locale (may be <code>null</code>)
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @param arg1 The second argument.
     * @return A String representing the localized value of this constant.
     */
    public static String localize(Locale locale, String aKey, String engString, Object arg0, Object arg1) {
        Object[] args = {arg0, arg1};
        return (localize(locale, aKey, engString, args));
    }
    
    
    /**
     * Localizes this string with three arguments instead of the arguments
     * supplied at construction.
     * @param arg0 The first argument.
     * @param arg1 The second argument.
     * @param arg2 The thirdargument.
     * @return A String representing the localized value of this constant.
     */
    public String toString(Object arg0, Object arg1, Object arg2) {
        Object[] args = {arg0, arg1, arg2};
        return toString(args);
    }
    
    
    /**
     * Localizes this string with three arguments instead of the arguments
     * supplied at construction.
     * <i><b>Note:</b> A non-null locale overrides any internal locale.</i>
     * @param locale The request locale (may be <code>null</code>)
     * @param arg0 The first argument.
     * @param arg1 The second argument.
     * @param arg2 The thirdargument.
     * @return A String representing the localized value of this constant.
     */
    public String toString(Locale locale, Object arg0, Object arg1, Object arg2) {
        Object[] args = {arg0, arg1, arg2};
        return toString(locale, args);
    }


    /**
     * Localizes a single WcmString string with three arguments.  This only for
     * translating strings that could not be written as constants in code.
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @param arg1 The second argument.
     * @param arg2 The thirdargument.
     * @return A String representing the localized value of this constant.
     */
    public static String localize(String aKey, String engString, Object arg0, Object arg1, Object arg2) {
        Object[] args = {arg0, arg1, arg2};
        return (localize(aKey, engString,  args));
    }
    
    
    /**
     * Localizes a single WcmString string with three arguments.  This only for
     * translating strings that could not be written as constants in code.
     * @param locale The request locale (may be <code>null</code>)
     * @param aKey The resource key.
     * @param engString The English string.
     * @param arg0 The first argument.
     * @param arg1 The second argument.
     * @param arg2 The third argument.
     * @return A String representing the localized value of this constant.
     */
    public static String localize(Locale locale, String aKey, String engString, Object arg0, Object arg1, Object arg2) {
        Object[] args = {arg0, arg1, arg2};
        return (localize(locale, aKey, engString,  args));
    }
    
    
    /**
     * Localizes a single WcmString string using the array of arguments.
     * @param args The array of arguments.
     * @return A String representing the localized value of this constant.
     */
    public String toString(Object[] args) {
        // Passing null rather than defaultLocale lets the two-argument overload apply one
        // resolution order for every entry point.
        return toString(null, args);
    }
    
    
    /**
     * Localizes a single WcmString string using the array of arguments.
     * <i><b>Note:</b> A non-null locale overrides any internal locale.</i>
     * @param locale The request locale (may be <code>null</code> if the internal member is set 
     * or if the system default locale is to be used)
     * @param args The array of arguments.
     * @return A String representing the localized value of this constant.
     */
    public String toString(Locale locale, Object[] args) {
        // Resolution order is the argument, then the instance locale, then the system default. The
        // variable may still be null after this line, which matters for the lookups below.
        locale = (locale == null) ? defaultLocale : locale;
        // This value is used only as the cache key. Locale.getDefault() is read on every call, so
        // changing the JVM default later selects a different cache entry instead of reusing the
        // old one.
        Locale localeKey = (locale == null) ? Locale.getDefault() : locale;
        String result;
        if (args != null) {
            // The pattern is looked up once per locale and instance. Resources added to the path
            // afterwards do not reach a formatter already stored here.
            MessageFormat formatter = (MessageFormat) formatters.get(localeKey);
            if (formatter == null) {
                // Pass the possibly null locale, not localeKey. A null locale is what asks
                // WcmStringResources to include the legacy resources when it builds the
                // default-locale map.
                String value = WcmStringResources.getStringResource(
                        locale, key, defaultString);
                formatter = new MessageFormat(value, localeKey);
                formatters.put(localeKey, formatter);
            }
            // Extra arguments are ignored, and a {n} with no matching argument stays as "{n}" in
            // the output. Example: "Users {0} through {1}" with the single argument "a" gives
            // "Users a through {1}".
            result = formatter.format(args);
        }
        else {
            // Only the no-argument result is cached as finished text. Formatted results depend on
            // the arguments and are rebuilt on each call.
            result = (String) cachedValues.get(localeKey);
            if (result == null) {
                String bundleValue = WcmStringResources.getStringResource(
                        locale, key, defaultString);
                // The text still goes through MessageFormat, so quoting behaves the same as with
                // arguments. "It''s" becomes "It's", and a {0} with no argument stays "{0}".
                result = MessageFormat.format(bundleValue, null);
                cachedValues.put(localeKey, result);
            }
        }
        return result;
    }


    /**
     * Localizes a single WcmString string using the array of arguments.  This only for
     * translating strings that could not be written as constants in code.
     * @param key Resource key for the string
     * @param engString English string
     * @param args Array of arguments
     * @return A String representing the localized value of this constant.
     */
    public static String localize(String key, String engString, Object[] args) {
        // A null locale resolves to the system default and can include legacy resources. Nothing
        // is cached, so the pattern is fetched and parsed on every call.
        String result = WcmStringResources.getStringResource(null, key, engString);
        return (MessageFormat.format(result, args));
    }
    
    
    /**
     * Localizes a single WcmString string using the array of arguments.  This only for
     * translating strings that could not be written as constants in code.
     * @param locale The request locale (may be <code>null</code>)
     * @param key Resource key for the string
     * @param engString English string
     * @param args Array of arguments
     * @return A String representing the localized value of this constant.
     */
    public static String localize(Locale locale, String key, String engString, Object[] args) {
        // Unlike toString, static localization keeps no per-instance cache, so each call fetches
        // the pattern again.
        String result = WcmStringResources.getStringResource(locale, key, engString);
        return (new MessageFormat(result, (locale != null) ? locale : Locale.getDefault()).format(args));
    }


    /**
     * Compares two strings using the default Collator.
     * @param string1 The first string.
     * @param string2 The second string.
     * @return <code>0</code> if the strings are equal; <code>-1</code> if the
     * first string is less than the second; <code>+1</code> if the
     * first string is greater than the second.
     */
    public static int compare(String string1, String string2) {
        // The collator is created once at class load with the system default locale. Later changes
        // to the default locale do not affect comparisons.
        return collator.compare(string1, string2);
    }


    /**
     * Compares two strings using the default Collator.
     * @param string1 The first string.
     * @param string2 The second string.
     * @return <code>True</code> if the strings are equal; <code>False</code> if the
     * first string is not the same as the second.
     */
    public static boolean equals(String string1, String string2) {
        // Equality follows the collator's rules. Two strings that differ only where the collator
        // sees no difference count as equal here, even though String.equals would not.
        return collator.compare(string1, string2) == 0;
    }


    /**
     * Compares two strings using the default Collator, ignoring case.
     * @param string1 The first string.
     * @param string2 The second string.
     * @return <code>0</code> if the strings are equal; <code>-1</code> if the
     * first string is less than the second; <code>+1</code> if the
     * first string is greater than the second.
     */
    public static int compareIgnoreCase(String string1, String string2) {
        // toLowerCase uses the default locale. A null argument throws NullPointerException before
        // any comparison is made.
        string1 = string1.toLowerCase();
        string2 = string2.toLowerCase();
        return collator.compare(string1, string2);
    }


    /**
     * Compares one WcmString object to another using the String value for
     * both objects.
     * @param anObject The object to compare.
     * @return <code>True</code> if the two object's values are equal; <code>False</code>
     * otherwise.
     */
    public boolean equals(Object anObject) {
        // This compares the localized text of both objects, each resolved with its own locale and
        // arguments. Two objects with different keys can therefore be equal, and two with the same
        // key can differ.
        if (anObject instanceof WcmString) {
            return equals(this.toString(), anObject.toString());
        }
        else {
            return false;
        }
    }


    /**
     * Returns a hash code consistent with equals, based on the collation key
     * of the localized text.
     * @return The hash code.
     */
    public int hashCode() {
        return collator.getCollationKey(this.toString()).hashCode();
    }


    /**
     * Returns the resource key for this object.
     * @return The resource key.
     */
    public String getKey() {
        return key;
    }


    /**
     * Provides support for a previous method of adding resources to the WCM
     * library.  The loaded resources are used when strings are looked up for
     * the default locale.
     * @param in The stream representing the settings in the PRB (Properties) file
     * format.
     * @throws IOException If an error occurs while processing the PRB file.
     */
    public static void loadResource(InputStream in) throws IOException {
        // Legacy resources are read only when a lookup is made with a null locale. addLegacyPRB
        // closes the stream after loading it.
        WcmStringResources.addLegacyPRB(false, in);
    }


    /**
     * Provides support for a previous method of adding resources to the WCM
     * library.  The resources are used when strings are looked up for
     * the default locale.
     * @param m The map of resources
     */
    public static void loadResource(Map m) {
        // The map's entries are copied at this call, so later changes to the map are not seen.
        WcmStringResources.addLegacyPRB(false, m);
    }
    
    
    // Define the collator at class level.
    private static final Collator collator = Collator.getInstance();

}
