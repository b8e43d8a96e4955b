package com.fentanix.wcm.toolkit.server.util.prefs;

import com.fentanix.wcm.toolkit.util.WcmStringResources;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * This class is designed to retain a label (or any other string resource) for
 * an arbitrary number of locales. This allows a single global preference object
 * to be easily localized for the labels or any other string resources stored in
 * it.
 * <p>
 * Each string resource can be defined in three ways:
 * </p>
 * <ol>
 * <li>Purely static with a call to <code>setDefaultResource()</code>.
 * <li>From the string resources for a locale with a call to
 * <code>setLocalizationKey()</code>.
 * <li>Explicit resources for any number of additional locales using
 * <code>setResource(locale)</code>.
 * </ol>
 */
public class PrefsLabel {

	/**
	 * The key to use to retrieve a localized string resource.
	 */
	String localizationKey;

	/**
	 * The default resource for this label. If this is null, the first resource
	 * that is set becomes the default resource.
	 */
	String defaultResource;

	/**
	 * Written as the label element's key attribute when the label is saved in a label array.
	 * getResource never reads it.
	 */
	String keyAttribute;

	/**
	 * The resources of this label, keyed by the locale string.
	 */
	Map<String, String> resourceMap = new Hashtable<String, String>();

	/**
	 * Indicates whether to format the localized string from the resource
	 * bundle with <code>MessageFormat</code>.
	 */
	boolean formatBundleResources = true;

	/**
	 * Default constructor.
	 */
	public PrefsLabel() {
		// default resource is always "" if none is defined explicitly, so that
		// getResource() will always return a label rather than null
		defaultResource = "";
	}

	/**
	 * Construct a <code>PrefsLabel</code> using the specified string.
	 * 
	 * @param defaultValue
	 *            the default <code>String</code> resource for this
	 *            <code>PrefsLabel</code> (will be used for locales for which
	 *            there is no more specific resource registered.
	 */
	public PrefsLabel(String defaultValue) {
		// A null defaultValue lets the first resource set later become the default.
		defaultResource = defaultValue;
	}

	/**
	 * Construct a <code>PrefsLabel</code> using the specified string
	 * <code>resource</code> and <code>locale</code>.
	 * 
	 * @param locale
	 *            the locale to register the specified resource for
	 * @param resource
	 *            the <code>String</code> resource for the specified locale
	 */
	public PrefsLabel(Locale locale, String resource) {
		// The default is assigned first, so setResource leaves it alone. A null resource leaves
		// the map empty and the default null.
		defaultResource = resource;
		setResource(locale, resource);
	}

	/**
	 * Retrieves the value of the key-value pair registered for the given
	 * <code>Locale</code>, or for its language only.
	 * <p>
	 * If no resource is registered but a localization key is defined, try to
	 * retrieve the resource for the specified <code>locale</code> from the
	 * string resources and register it. Otherwise the default resource is
	 * registered and returned.
	 * </p>
	 * 
	 * @param locale
	 *            locale to retrieve a resource from
	 * @return resource string registered for the specified <code>locale</code>
	 */
	public String getResource(Locale locale) {
		// A null locale returns the default directly and caches nothing. The result can be null if
		// the label was built from a null string.
		if (locale == null) {
			return defaultResource;
		}

		String key = locale.toString();
		// check if there is a resource defined for this locale
		String value = resourceMap.get(key);
		// The language-only fallback applies only when the locale has a country. Locale strings
		// look like "en_US" and "en".
		if (value == null && locale.getCountry().length() > 0) {
			// also check for a resource for the language only
			value = resourceMap.get(locale.getLanguage());
		}

		// if no locale entry is found, check the string resources
		if (value == null) {
			// if there is no key, don't bother checking for matching resources

			if (localizationKey != null && defaultResource != null) {

				// Reached only when both a key and a default exist. The default is passed on as
				// the fallback text for the lookup.
				value = WcmStringResources.getStringResource(locale,
						localizationKey, defaultResource);

				// Formatting with no usable arguments still applies MessageFormat quoting rules,
				// so "it''s" in a bundle becomes "it's".
				if (formatBundleResources) {
					// format the bundle resource without any arguments
					value = MessageFormat.format(value, (String) null);
				}

			}

			// Only bundle lookups reach this block. A value found under the language-only key,
			// e.g. "en" for "en_US", is returned without being cached under "en_US".
			if (value != null) {
				// set the resource to prevent repeated resource lookups and
				// retain any bundle localizations
				setResource(locale, value);
			}
		}

		// don't have a uniquely registered or cached resource, so
		// default to defaultResource
		if (value == null) {
			// Caching the default under this locale means a localization key set later is not
			// consulted for it until clear() is called. If defaultResource is null, setResource
			// ignores the call and null is returned.
			setResource(locale, defaultResource);
			value = defaultResource;
		}

		return value;
	}

	/**
	 * Sets the value for the given locale.
	 * 
	 * @param locale
	 *            the locale key
	 * @param value
	 *            the value for the specified locale
	 */
	public void setResource(Locale locale, String value) {
		// Null values and null locales are ignored, because the Hashtable cannot hold null.
		if (value == null) {
			return;
		}
		if (locale == null) {
			return;
		}
		String key = locale.toString();
		resourceMap.put(key, value);

		// A null default is filled by the first non-null value set, so constructors that leave it
		// null still end up with one.
		if (defaultResource == null) {
			defaultResource = value;
		}
	}

	/**
	 * Sets the value determining whether or not the labels from the resource
	 * bundle should be formatted with <code>MessageFormat</code>.
	 * 
	 * @param do_or_donot
	 *            a boolean value specifying whether to format the labels.
	 */
	public void setFormatBundleResources(boolean do_or_donot) {
		formatBundleResources = do_or_donot;
	}

	/**
	 * Returns a value specifying whether the labels from the resource bundles
	 * should be formatted with <code>MessageFormat</code>.
	 * 
	 * @return formatBundleResources a <code>boolean</code> value specifying
	 *         whether to format the resources
	 */
	public boolean getFormatBundleResources() {
		return formatBundleResources;
	}

	/**
	 * Sets the label's localization key.
	 * <p>
	 * Be mindful that this does not actually localize the label, and after
	 * setting the <code>localizationKey</code>, you should call the
	 * <code>clear()</code> method to clear out any previous localizations so
	 * getResource will use the <code>localizationKey</code> to get the
	 * localized values.
	 * </p>
	 * 
	 * @param localizationKey
	 *            the string to be used as the localization key.
	 */
	public void setLocalizationKey(String localizationKey) {
		this.localizationKey = localizationKey;
	}

	/**
	 * Returns a string to be used as the localization key.
	 * 
	 * @return a localization key (a string)
	 */
	public String getLocalizationKey() {
		return localizationKey;
	}

	/**
	 * Sets the key attribute. This attribute is written as the key of the
	 * label when it is saved as part of a label array.
	 * 
	 * @param keyAttribute
	 *            the string to be used as the key for the prefs label
	 */
	public void setKeyAttribute(String keyAttribute) {
		this.keyAttribute = keyAttribute;
	}

	/**
	 * Returns the key attribute. This attribute is written as the key of the
	 * label when it is saved as part of a label array.
	 * 
	 * @return a key attribute (a string)
	 */
	public String getKeyAttribute() {
		return keyAttribute;
	}

	/**
	 * Returns the default resource of this label.
	 * 
	 * @return a <code>String</code> representing the default resource
	 */
	public String getDefaultResource() {
		return defaultResource;
	}

	/**
	 * Set the default resource that is used when a value can't be found for a
	 * locale.
	 * 
	 * @param defaultResource
	 *            the resource string.
	 */
	public void setDefaultResource(String defaultResource) {
		this.defaultResource = defaultResource;
	}

	/**
	 * This converts a <code>PrefsLabel[]</code> into a <code>String[]</code>.
	 * 
	 * @param labels
	 *            a <code>PrefsLabel[]</code> to convert
	 * @param locale
	 *            the locale for which to convert the labels
	 * 
	 * @return a <code>String[]</code> of values based upon the
	 *         <code>PrefsLabel[]</code> and <code>Locale</code>
	 */
	public static String[] toStringArray(PrefsLabel[] labels, Locale locale) {
		// A null array or a null element throws NullPointerException. Each call may also cache a
		// resource in the label for this locale.
		String[] results = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			PrefsLabel label = labels[i];
			results[i] = label.getResource(locale);
		}
		return results;
	}

	/**
	 * clears the <code>PrefsLabel</code> of all resources.
	 */
	public void clear() {
		// Only the per-locale map is emptied. The default, the localization key and the key
		// attribute are kept.
		resourceMap.clear();
	}

}
