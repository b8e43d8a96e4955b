/*
 * Resolves a label's text per locale, caching each resolved string in a map keyed by the locale's
 * string form. A lookup tries the cache, then string resources through a localization key, then
 * the default text, which setResource also supplies when none was given.
 */
package com.fentanix.wcm.toolkit.server.util.prefs;

import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 *  Encapsulates a label and handles its localization.
 */
public class PrefsLabel 
{
    String  localizationKey;
    String  defaultResource;
    String  keyAttribute; 
    /**
     * The cache is keyed by Locale.toString(), such as "fr_CA" or "fr". It is a Hashtable, so null
     * keys or values are rejected, which setResource guards against.
     */
    Map     resourceMap       = new Hashtable();
    boolean formatBundleResources = true;

    public PrefsLabel() 
    {
        this.defaultResource   = ""; // need this rather than null to avoid tons of conditional logic
    }

    public PrefsLabel(String value) 
    {
        this.defaultResource = value;
    }

    public PrefsLabel(Locale locale, String value) 
    {
        this.defaultResource = value;
        setResource(locale, value);
    }

    /**
     * Copies the cache into a new table so the clone and the original no longer share cached
     * strings.
     */
    public Object clone()
    {
        PrefsLabel copy = new PrefsLabel(defaultResource);
        copy.localizationKey = localizationKey;
        copy.keyAttribute = keyAttribute;
        copy.resourceMap = new Hashtable(resourceMap);
        copy.formatBundleResources = formatBundleResources;
        return copy;
    }

    /**
     *  Gets the resource associated with the locale. If not present and a
     *  localization key is set, looks up the label from the string resources.
     *  If still not present, gets the default resource and caches that in
     *  the locale. 
     */
    public String getResource(Locale locale) 
    {
        if ( locale == null )
            return defaultResource;

        String key    = locale.toString();
        String value  = (String) resourceMap.get(key);
        // For "fr_CA" with no exact entry, falls back to the "fr" entry; that hit is not cached
        // under "fr_CA".
        if ( value == null && locale.getCountry().length() > 0 )
            value = (String) resourceMap.get(locale.getLanguage());

        if ( value == null ) 
        {
            if ( localizationKey != null && defaultResource != null )
            {
                value = WcmStringResources.getStringResource(locale, localizationKey, defaultResource);
                // With no arguments, format only processes quoting, so "it''s" comes back as
                // "it's".
                if ( formatBundleResources ) 
                value = MessageFormat.format(value, null);
            }
            if ( value != null ) 
                setResource(locale, value);
            }
        // Caching the default means a later lookup for this locale stops at the map and never
        // retries the string resources.
        if ( value == null ) 
        {
            setResource(locale, defaultResource);
            value = defaultResource;
        }
        return value;
    }

    public void setResource(Locale locale, String value) 
    {
        if ( value == null || locale == null ) 
            return;  // don't do anything

        String key = locale.toString();
        resourceMap.put(key, value);
        // The first value set becomes the default only when the default is null, as after new
        // PrefsLabel(null).
        if ( defaultResource == null ) 
            defaultResource = value;
    }

    public boolean getFormatBundleResources()
    {
        return formatBundleResources;
    }
    
    public void setFormatBundleResources(boolean formatOnRead)
    {
        formatBundleResources = formatOnRead;
    }
    
    public String getLocalizationKey() 
    {
        return localizationKey;
    }

    public void setLocalizationKey(String key) 
    {
        localizationKey = key;
    }

    public String getKeyAttribute() 
    {
        return keyAttribute;
    }
    
    public void setKeyAttribute(String key) 
    {
        keyAttribute = key;
    }

    public String getDefaultResource() 
    {
        return defaultResource;
    }
    
    public void setDefaultResource(String value) 
    {
        defaultResource = value;
    }

// STATIC (UTILITY) METHODS

  public static String[] toStringArray(PrefsLabel[] labels, Locale locale) 
  {
    // Resolves every label against one locale, keeping the order of the input array.
    String[] results  = new String[labels.length];

    for ( int i=0;  i < labels.length; i++ ) 
    {
        PrefsLabel label  = labels[i];
        results[i] = label.getResource(locale);
    }
    return results;
  }
  
  public void clear()
  {
	  // Empties only the locale cache; the default text and localization key remain, so the next
	  // lookup resolves each locale again.
	  resourceMap.clear();
  } 
}
