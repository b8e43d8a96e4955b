package com.fentanix.wcm.toolkit.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A localized string whose values are looked up through WcmStringResources.
 * Any localized value can have parameters, using
 * the MessageFormat standard for the values.
 * The intent is to default to the localized string and ominimse the
 * need for creating localized string files for each new piece.
 * Formatters and resource bindings are cached to improve performance (hence
 * the need for multiple constructors - values can change).
**/
public class WcmString
{
    // A string collator used by the compare method.
   private static final Collator collator = Collator.getInstance();

   /**
    * Each instance keeps caches per effective locale. cachedValues holds finished strings for
    * calls without arguments. formatters holds a MessageFormat built from the resource for calls
    * with arguments. Neither cache is ever cleared, so a resource loaded after this instance's
    * first lookup for a locale is not seen by it.
    */
   private String key; // resource key
   private String defaultString; // the default string in English
   private Object[] args; // arguments that customize the default string
   private Locale defaultLocale; // default locale, uses current locale if not specified
   private Map cachedValues; // cache keyed by locale of precomputed values without formatters
   private Map formatters; // cache keyed by locale of formatters (combined with some resources)

   /**
    * Creates a new localized string associated with a resource key and an
    * English default string. The default string may have parameters in
    * the MessageFormat format. The string resources will be searched first to
    * resolve the resource key; if not found here, then the default string
    * is used.
    * @param aKey the resource key
    * @param engString the default string
   **/
   public WcmString(String aKey, String engString)
   {
      configureNew(null, aKey, engString, null );
   }

   public WcmString(String aKey, String engString, Object first)
   {
      configureNew(null, aKey, engString, new Object[] {first} );
   }

   public WcmString(String aKey, String engString, Object first, Object second)
   {
      configureNew(null, aKey, engString, new Object[] {first, second} );
   }

   public WcmString(String aKey, String engString, Object first, Object second, Object third)
   {
      configureNew(null, aKey, engString, new Object[] {first, second, third} );
   }

   public WcmString(String aKey, String engString, Object[] arguments)
   {
      configureNew(null, aKey, engString, arguments);
   }

   public WcmString(Locale locale, String aKey, String engString)
   {
      configureNew(locale, aKey, engString, null );
   }

   public WcmString(Locale locale, String aKey, String engString, Object first)
   {
      configureNew(locale, aKey, engString, new Object[] {first} );
   }

   public WcmString(Locale locale, String aKey, String engString, Object first, Object second)
   {
      configureNew(locale, aKey, engString, new Object[] {first, second} );
   }

   public WcmString(Locale locale, String aKey, String engString, Object first, Object second, Object third)
   {
      configureNew(locale, aKey, engString, new Object[] {first, second, third} );
   }

   public WcmString(Locale locale, String aKey, String engString, Object[] arguments)
   {
      configureNew(locale, aKey, engString, arguments);
   }

   /**
    * Every constructor ends here. Each instance gets its own empty caches, and a null locale means
    * the locale is chosen at lookup time.
    */
   private void configureNew(Locale locale, String aKey, String engString, Object[] arguments)
   {
      key = aKey;
      defaultString = engString;
      args = arguments;
      defaultLocale = locale;
      cachedValues = new HashMap();
      formatters = new HashMap();
   }

   /**
    * Returns the string for the current locale (if specified on construction).
    * If no current locale is specified, then the default locale is used.
    * @return the localized string
   **/
   public String toString()
   {
      // With constructor arguments the cached formatter path is taken; without them, the cached
      // finished string is used.
      return toString(args);
   }

   /**
    *  Returns the correct string for the passed in locale.
    *  If the passed in locale is null, the locale specified on construction
    *  is used; if that is not specified either, the default locale is used.
    *  @param locale locale object representing the language used to return the string value. If null, the default locale is used.
    *  @return the localized string
   **/
   public String toString(Locale locale)
   {
      return toString(locale,args);
   }

   /**
    * Returns the string for the current locale (specified by the default
    * Locale).
    * @param engString the default string
    * @return the localized string
   **/
   public static String localize(String aKey,String engString)
   {
      return localize(aKey,engString,null);
   }

   /**
    * Returns the string for the passed in Locale
    *  @param locale locale object representing the language used to return the string value. If null, the default locale is used.
    *  @param engString the default string
    *  @return the localized string
   **/
   public static String localize(Locale locale,String aKey,String engString)
   {
      return localize(locale,aKey,engString,null);
   }

   /**
    * Returns the string for the current locale (specified by the default
    * Locale).
    * If no current locale is specified, then the default locale is used.
    * @param first parameter to be inserted into default string
    * @return the localized string
   **/
   public String toString(Object first)
   {
      // The arguments supplied here replace the constructor arguments; the two are not merged.
      Object[] args = new Object[] {first};
      return toString(args);
   }

   /**
    * Returns the correct string for the passed in locale.
    * If the passed in locale is null, the locale specified on construction
    * is used; if that is not specified either, the default locale is used.
    *  @param locale locale object representing the language used to return the string value. If null, the default locale is used.
    *  @param first parameter to be inserted into default string
    *  @return the localized string
   **/
   public String toString(Locale locale,Object first)
   {
      Object[] args = new Object[] {first};
      return toString(locale,args);
   }

   /**
    * Returns a string for the default locale.
    * @param first parameter to be inserted into default string
    * @param engString the default string
    * @return the localized string
   **/
   public static String localize(String aKey,String engString,Object first)
   {
      Object[] args = new Object[] {first};
      return localize(aKey,engString,args);
   }

   /**
    *  Returns a string for the passed in locale.
    *  @param locale locale object representing the language used to return the string value. If null, the default locale is used.
    *  @param first parameter to be inserted into default string
    *  @param engString the default string
    *  @return the localized string
   **/
   public static String localize(Locale locale, String aKey, String engString,Object first)
   {
      Object[] args = new Object[] {first};
      return localize(locale,aKey,engString,args);
   }

   /**
    * For a given instance, this method returns the String in the current
    * locale
    * @param first parameter to be inserted into default string
    * @param second parameter to be inserted into default string
    * @return the localized string
   **/
   public String toString (Object first, Object second)
   {
      Object[] args = new Object[] {first, second};
      return toString(args);
   }

   /**
    * Returns the correct string for the passed in locale.
    * If the passed in locale is null, the locale specified on construction
    * is used; if that is not specified either, the default locale is used.
    *  @param locale locale object representing the language used to return the string value. If null, the default locale is used.
    *  @param first parameter to be inserted into default string
    *  @param second parameter to be inserted into default string
    *  @return the localized string
   **/
   public String toString(Locale locale, Object first, Object second)
   {
      Object[] args = new Object[] {first, second};
      return toString(locale,args);
   }

   /**
    * This method ensures the message format is applied to the default string
    * supplied by the programmer.
    * @param first parameter to be inserted into default string
    * @param second parameter to be inserted into default string
    * @param engString the default string
    * @return the localized string
   **/
   public static String localize(String aKey,String engString,Object first, Object second)
   {
      Object[] args = new Object[] {first, second};
      return localize(aKey,engString,args);
   }

   /**
    *  Returns a string for the passed in locale.
    *  @param locale locale object representing the language used to return the string value. If null, the default locale is used.
    *  @param first parameter to be inserted into default string
    *  @param second parameter to be inserted into default string
    *  @param engString the default string
    *  @return the localized string
   **/
   public static String localize(Locale locale, String aKey, String engString,Object first, Object second)
   {
      Object[] args = new Object[] {first, second};
      return localize(locale,aKey,engString,args);
   }

   /**
    * For a given instance, this method returns the String in the current
    * locale
    * @param first parameter to be inserted into default string
    * @param second parameter to be inserted into default string
    * @param third parameter to be inserted into default string
    * @return the localized string
   **/
   public String toString(Object first, Object second, Object third)
   {
      Object[] args = new Object[] {first, second, third};
      return toString(args);
   }

   /**
    * Returns the correct string for the passed in locale.
    * If the passed in locale is null, the locale specified on construction
    * is used; if that is not specified either, the default locale is used.
    *  @param locale locale object representing the language used to return the string value. If null, the default locale is used.
    *  @param first parameter to be inserted into default string
    *  @param second parameter to be inserted into default string
    *  @param third parameter to be inserted into default string
    *  @return the localized string
   **/
   public String toString(Locale locale, Object first, Object second, Object third)
   {
      Object[] args = new Object[] {first, second, third};
      return toString(locale,args);
   }

   /**
    * This method ensures the message format is applied to the default string
    * supplied by the programmer.
    * @param first parameter to be inserted into default string
    * @param second parameter to be inserted into default string
    * @param third parameter to be inserted into default string
    * @param engString the default string
    * @return the localized string
   **/
   public static String localize(String aKey,String engString,Object first, Object second, Object third)
   {
      Object[] args = new Object[] {first, second, third};
      return localize(aKey,engString,args);
   }

   /**
    *  Returns a string for the passed in locale.
    *  @param locale locale object representing the language used to return the string value. If null, the default locale is used.
    *  @param first parameter to be inserted into default string
    *  @param second parameter to be inserted into default string
    *  @param third parameter to be inserted into default string
    *  @param engString the default string
    *  @return the localized string
   **/
   public static String localize(Locale locale, String aKey, String engString,Object first, Object second, Object third)
   {
      Object[] args = new Object[] {first, second, third};
      return localize(locale,aKey,engString,args);
   }

   /**
    * This method constructs a String from a array of Objects using the
    * specified Locale (if applicable)
    * @param args array of Objects
    * @return lcoalized String
   **/
   public String toString(Object[] args)
   {
      return toString(null,args);
   }

   /**
    * This method constructs a String from a array of Objects using the
    * specified Locale (if applicable)
    * @param locale specified locale
    * @param args array of Objects
    * @return lcoalized String
   **/
   public String toString(Locale locale,Object[] args)
   {
      // The locale passed in wins, then the constructor locale. If the result is null, null is
      // still passed to the resource lookup. The caches, however, are keyed by Locale.getDefault()
      // at call time, so changing the default later starts new cache entries.
      locale = ( locale != null ) ? locale : defaultLocale;
      Locale localeKey = ( locale != null ) ? locale : Locale.getDefault();
      String result;
      if (args != null)
      {
         // One formatter per locale is reused by every caller of this instance. If the args array
         // is shorter than the number of placeholders in the pattern, the missing ones print
         // literally as {n}.
         MessageFormat formatter = (MessageFormat)formatters.get(localeKey);
         if (formatter == null)
         {
            String value = WcmStringResources.getStringResource(locale,key, defaultString );
            formatter = new MessageFormat(value, localeKey);
            formatters.put(localeKey, formatter);
         }
         result = formatter.format(args);
      }
      else
      {
         result = (String)cachedValues.get(localeKey);
         if (result == null)
         {
            String bundleValue = WcmStringResources.getStringResource( locale, key, defaultString );
            // Even without arguments, the text goes through MessageFormat. Doubled single quotes
            // collapse, so "can''t" becomes "can't", and {0} stays literal.
            result = MessageFormat.format(bundleValue, null);
            cachedValues.put(localeKey, result);
         }
      }
      return result;
   }

   /**
    * The static forms use neither cache: they look up the resource and build a formatter on every
    * call. With null args, placeholders stay literal.
    */
   public static String localize(String key, String engString, Object[] args)
   {
      String result = WcmStringResources.getStringResource(null,key,engString);
      return MessageFormat.format(result,args);
   }

   public static String localize(Locale locale, String key, String engString, Object[] args)
   {
      String result = WcmStringResources.getStringResource(locale,key,engString);
      return new MessageFormat(result, ( locale != null ) ? locale : Locale.getDefault()).format(args);
   }

   /**
    *  Compares two strings using the default collator.
    *  @param string1 the first string
    *  @param string2 the second string
    *  @return -1 if the first string should be before the second, 1 if the first should be after second, or 0 if they are equal
   **/
   public static int compare(String string1, String string2)
   {
      // The collator is the default-locale instance fetched when the class loads. Only the sign of
      // the result can be relied on, not the exact value.
      return collator.compare(string1, string2);
   }

   /**
    * @param   string1 the first UTF16 String to compare against the second string.
    * @param   string2 the second UTF16 String to compare against the first.
    * @return  true if the string are equal; false otherwise.
   **/
   public static boolean equals (String string1, String string2)
   {
      // Equality here means the collator ranks the strings equal, which is not the same as
      // String.equals.
      return collator.compare(string1, string2)==0?true:false;
   }

   /**
    *  Compares two strings using the default collator. The case of the strings is
    *  is ignored.
    *  @param string1 the first string
    *  @param string2 the second string
    *  @return -1 if the first string should be before the second, 1 if the first should be after second, or 0 if they are equal ignoring case
   **/
   public static int compareIgnoreCase(String string1, String string2)
   {
      // Lowercasing follows the default locale, so case folding can differ between locales. A null
      // argument throws NullPointerException, and because modifier names are matched through this
      // method, a null modifier fails in convertToInternalModifier.
      string1 = string1.toLowerCase();
      string2 = string2.toLowerCase();
      return collator.compare(string1, string2);
   }

   /** Compares this WcmString against the passed in object.
    *  @param   anObject the object to compare this WcmString against.
    *  @return  true if the two objects are equal; false otherwise.
   **/
   public boolean equals(Object anObject)
   {
      // Compares the rendered default-locale strings, not the keys, so two different keys that
      // render the same text are equal.
      if (anObject instanceof WcmString) {
         return equals(this.toString(), anObject.toString() );
      }
      return false;
   }

   /** Returns a hash code consistent with equals, based on the collation key of the localized text.
    *  @return the hash code.
   **/
   public int hashCode()
   {
      return collator.getCollationKey(this.toString()).hashCode();
   }

   /**
    * Returns the key for this wcm string instance.
    * @return the key for this wcm string instance
   **/
   public String getKey()
   {
      return key;
   }

   /**
    * A method to allow specification of a new WcmString resource property
    * file from a stream. This is to be used sparingly since the default is managed internally.
   **/
   public static void loadResource(InputStream in) throws IOException
   {
      // Passes false, where WcmException.loadResource passes true.
      WcmStringResources.addLegacyPRB(false, in);
   }

   /**
    * A method to allow specification of new WcmString resource properties
    * in a Map. This is to be used sparingly since the default is managed internally.
   **/
   public static void loadResource(Map m)
   {
      WcmStringResources.addLegacyPRB(false, m);
   }

}
