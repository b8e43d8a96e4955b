package com.fentanix.wcm.toolkit.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A preferences object that organizes settings by associating them with keys
 * and that can be saved to and loaded from XML. Each object maintains an
 * object key, which may be registered to select the class used for loading.
 */
public class WcmPrefsObject implements Cloneable, Serializable {

	
	/**
	 * A localized setting is stored twice: its text under the plain key, and the WcmString under
	 * this prefix plus the key, e.g. "loc_title".
	 */
	private static final String LOCALIZED_PREFIX = "loc_";
	/**
	 * The default object key for <code>WcmPrefsObject</code>
	 */
	private static final String DEFAULT_OBJECT_KEY = "prefsObject";
	private static final Class<WcmPrefsObject> thisClass = WcmPrefsObject.class;
	/**
	 * Holds String-to-Class and Class-to-String entries side by side; see registerKey.
	 */
	private static final Map<Object, Object> registryMap = new ConcurrentHashMap<Object, Object>();

	/**
	 * The put overloads and loading store only String, String[], PrefsLabel, PrefsLabel[],
	 * WcmPrefsObject, List, and WcmString under "loc_" keys.
	 */
	private Map<String, Object> data = new Hashtable<String, Object>();
	private Map<Object, Object> attributes = new Hashtable<Object, Object>();
	private String objectKey;
	private String version;

	// Maps a unique key to the class to instantiate,
	// indexed using the key value and the class object
	static {
		// Registered when the class loads, so "prefsObject" always resolves to this class and
		// base-class objects with that key are written without a class attribute.
		registerKey(DEFAULT_OBJECT_KEY, WcmPrefsObject.class);
	}

	/**
	 * Clears all the setting contained in this <code>WcmPrefsObject</code>.
	 */
	public void clear() {
		data.clear();
	}

	/**
	 * Retrieves the version of this <code>WcmPrefsObject</code>.
	 * 
	 * @return the version of this <code>WcmPrefsObject</code>
	 */
	public String getVersion() {
		if (version != null)
			return version;
		return "";
	}

	/**
	 * Sets the version of this <code>WcmPrefsObject</code>.
	 * 
	 * @param version
	 *            a <code>String</code> representing the version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Gets the key of this class. If an entry in the registry map matches the
	 * object's class or the internal String objectKey member, that value is
	 * returned. If no match is found, the key "prefsObject" is returned by
	 * default.
	 * 
	 * @return the key of this class
	 */
	public final String getElementKey() {
		// Resolved once and cached. A registerKey call after the first lookup does not change a
		// key that is already cached.
		if (objectKey == null) {
			objectKey = (String) registryMap.get(this.getClass());
			if (objectKey == null)
				objectKey = DEFAULT_OBJECT_KEY;
		}
		return objectKey;
	}

	/**
	 * Sets the key of this class.
	 * 
	 * @param name the key of this class
	 */
	public final void setElementKey(String name) {
		objectKey = name;
	}

	/**
	 * Chosen over the Object overload for WcmPrefsObject values. It renames the nested object to
	 * the map key so it is written under that key. A null value is ignored here rather than
	 * removing the entry.
	 */
	private void saveSetting(String key, WcmPrefsObject value) {
		if (key != null && value != null) {
			value.setElementKey(key);
			data.put(key, value);
		}
	}

	/**
     * Store an object value in this <code>WcmPrefsObject</code> data map
     * for the specified <code>key</code>
     * 
	 * @param key the key used to retrieve the setting
	 * @param value the value of the setting
	 */
	private void saveSetting(String key, Object value) {
		// A null key is ignored. A null value removes the entry, since a Hashtable cannot store
		// null.
		if (key != null) {
			if (value != null)
				data.put(key, value);
			else
				data.remove(key);
		}
	}

	
	/**
	 * Add a key-value pair to runtime configuration attribute.
	 * 
	 * @param key the attribute key
	 * @param value the attribute value
	 */
	public void setAttribute(Object key, Object value) {
		// Attributes are runtime-only and never written to XML. Hashtable throws
		// NullPointerException for a null key or value.
		attributes.put(key, value);
	}
	
	/**
	 * Retrieve an object value from this <code>WcmPrefsObject</code> runtime configuration attribute.
	 * 
	 * @param key the key used to retrieve the setting
	 * @return the attribute value of the setting
	 */
	public Object getAttribute(Object key) {
		return attributes.get(key);
	}
	
	public void removeAttribute(Object key) {
		attributes.remove(key);
	}
	
	public void clearAttributes() {
		attributes.clear();
	}
	
	/**
	 * Store a boolean value in this <code>WcmPrefsObject</code> data map for
	 * the specified <code>key</code>
	 * 
	 * @param key the key used to retrieve the setting
	 * @param value the value of the setting
	 */
	public void put(String key, boolean value) {
		// Booleans are kept as the strings "true" and "false" so they round-trip through XML as
		// plain settings.
		String sValue = value ? "true" : "false";
		saveSetting(key, sValue);
	}

	/**
	 * Store an integer value in this <code>WcmPrefsObject</code> data map for
	 * the specified <code>key</code>
	 * 
	 * @param key the key used to retrieve the setting
	 * @param value the value of the setting
	 */
	public void put(String key, int value) {
		// Stored as a decimal string; getInt() parses it back.
		saveSetting(key, Integer.toString(value));
	}

	/**
	 * Stores a string value in this <code>WcmPrefsObject</code> data map for
	 * the specified <code>key</code>
	 * 
	 * @param key the key used to retrieve the setting
	 * @param value the value of the setting
	 */
	public void put(String key, String value) {
		saveSetting(key, value);
	}

	/**
	 * Stores a <code>String[]</code> value in this <code>WcmPrefsObject</code>
	 * data map for the specified <code>key</code>
	 * 
	 * @param key the key used to retrieve the setting
	 * @param value the value of the setting
	 */
	public void put(String key, String[] value) {
		// The array is stored as given, not copied, so later changes to it show up in this object.
		saveSetting(key, value);
	}

	/**
	 * Stores a <code>PrefsLabel</code> value in this
	 * <code>WcmPrefsObject</code> data map for the specified <code>key</code>
	 * 
	 * @param key the key used to retrieve the setting
	 * @param value the value of the setting
	 */
	public void put(String key, PrefsLabel value) {
		saveSetting(key, value);
	}

	/**
	 * Stores a <code>PrefsLabel[]</code> value in this
	 * <code>WcmPrefsObject</code> data map for the specified
	 * <code>key</code>
	 * 
	 * @param key the key used to retrieve the setting
	 * @param value the value of the setting
	 */
	public void put(String key, PrefsLabel[] value) {
		saveSetting(key, value);
	}

	/**
	 * Stores a <code>WcmPrefsObject</code> value in this
	 * <code>WcmPrefsObject</code> data map for the specified
	 * <code>key</code>
	 * 
	 * @param key the key used to retrieve the setting
	 * @param value the value of the setting
	 */
	public void put(String key, WcmPrefsObject value) {
		saveSetting(key, value);
	}

	/**
	 * Stores a <code>List</code> of <code>WcmPrefsObject</code>'s in this
	 * <code>WcmPrefsObject</code> data map for the specified <code>key</code>
	 * 
	 * @param key the key used to retrieve the setting
	 * @param value the value of the setting
	 */
	public void put(String key, List value) {
		// Every element must be a WcmPrefsObject, because writeXML casts each one.
		saveSetting(key, value);
	}

	/**
	 * Removes the specified object setting from the <code>WcmPrefsObject</code>
	 * data map.
	 * 
	 * @param key the key of the setting to remove
	 * @return the removed object value
	 */
	public Object remove(String key) {
		return data.remove(key);
	}

	/**
	 * Removes the specified localized string setting from the
	 * <code>WcmPrefsObject</code> data map.
	 * <p>
	 * Because localized strings are put in the data map with the specified key
	 * and the prefix "loc_", both of these keys must be deleted to remove the
	 * localized string.
	 * </p>
	 * 
	 * @param key the key of the setting to remove
	 * @return the removed <code>com.fentanix.wcm.toolkit.util.WcmString</code>
	 *         value
	 */
	public WcmString removeLocalizedString(String key) {
		// Both the plain text entry and the "loc_" entry must go, or getString() would still
		// return the text.
		data.remove(key);
		return (WcmString) data.remove(LOCALIZED_PREFIX + key);
	}

	/**
	 * Retrieves the specified object setting from the
	 * <code>WcmPrefsObject</code> data map.
	 * 
	 * @param key the key associated with the setting
	 * @return the associated object value
	 */
	public Object get(String key) {
		return data.get(key);
	}

	/**
	 * Retrieves the specified localized string setting from the
	 * <code>WcmPrefsObject</code> data map.
	 * <p>
	 * Localized strings are stored in the data map with their field name and
	 * the prefix "loc_".
	 * </p>
	 * 
	 * @param key the key of the setting to retrieve
	 * @return the <code>com.fentanix.wcm.toolkit.util.WcmString</code> value
	 *         from the specified key
	 */
	public WcmString getLocalizedString(String key) {
		return (WcmString) data.get(LOCALIZED_PREFIX + key);
	}

	/**
	 * A static function for interpreting a setting as a boolean value.
	 * 
	 * @param val an <code>Object</code> from which a boolean is to be extracted
	 * @return the boolean value
	 */
	protected static boolean convertToBoolean(Object val) {
		return convertToBoolean(val, false);
	}

	/**
	 * A static function for interpreting a setting as a boolean value with a
	 * default if not specified.
	 * 
	 * @param val
	 *            an <code>Object</code> from which a boolean is to be
	 *            extracted
	 * @param def
	 *            the default value
	 * @return the boolean value
	 */
	protected static boolean convertToBoolean(Object val, boolean def) {
		if (val instanceof String) {
			// Only the exact string "true" is true. "TRUE" or "yes" give false, and non-strings
			// give the default.
			return ((String) val).equals("true");
		}
		return def;
	}

	/**
	 * Retrieves a boolean setting.
	 * 
	 * @param key the key of the setting
	 * @return the boolean value
	 */
	public boolean getBoolean(String key) {
		// A non-String value under this key throws ClassCastException in getString().
		String value = getString(key);
		return convertToBoolean(value);
	}

	/**
	 * Retrieves a <code>PrefsLabel</code> from this
	 * <code>WcmPrefsObject</code> data map
	 * 
	 * @param key the key of the <code>PrefsLabel</code> to retrieve
	 * @return the <code>PrefsLabel</code> matching the specified key
	 */
	public PrefsLabel getLabel(String key) {
		PrefsLabel label = (PrefsLabel) this.get(key);
		return label;
	}

	/**
	 * Retrieves a string setting.
	 * 
	 * @param key the key of the setting
	 * @return the string value
	 */
	public String getString(String key) {
		return (String) data.get(key);
	}

	/**
	 * A static function for interpreting a setting as an integer value.
	 * 
	 * @param val
	 *            an <code>Object</code> from which an int is to be extracted
	 * @return the int value from the specified <code>Object</code>
	 */
	protected static int convertToInt(Object val) {
		if (val instanceof String) {
			try {
				// Non-numeric or out-of-range text such as "3000000000" yields 0, so a stored 0
				// cannot be told apart from a bad value.
				int n = Integer.parseInt((String) val);
				return n;
			} catch (Exception e) {
				// not a number, fall through to 0
			}
		}
		return 0;
	}

	/**
	 * A static function for interpreting a setting as an long value.
	 * 
	 * @param val
	 *            an <code>Object</code> from which a long is to be extracted
	 * @return the long value
	 */
	protected static long convertToLong(Object val) {
		if (val instanceof String) {
			try {
				// Same rule as convertToInt, using the long range.
				long n = Long.parseLong((String) val);
				return n;
			} catch (Exception e) {
				// not a number, fall through to 0
			}
		}
		return 0;
	}

	/**
	 * Extracts a <code>PrefsLabel[]</code> from a <code>Object</code> for
	 * compatibility with older string-based versions of the object. Any value
	 * not a <code>PrefsLabel[]</code> or a <code>String[]</code>, results in
	 * an empty array being returned instead of a NullPointerException being
	 * thrown.
	 * 
	 * @param val
	 *            an <code>Object</code> from which a <code>PrefsLabel[]</code>
	 *            is to be extracted
	 * @return the <code>PrefsLabel[]</code> value
	 */
	protected static PrefsLabel[] convertToPrefsLabelArray(Object val) {
		if (val instanceof PrefsLabel[]) {
			return (PrefsLabel[]) val;
		}
		if (val instanceof String[]) {
			String[] o = (String[]) val;
			PrefsLabel[] labels = new PrefsLabel[o.length];
			for (int i = 0; i < o.length; i++) {
				// Each string becomes a label's default resource. A null element gives a label
				// with a null default.
				String s = (String) o[i];
				labels[i] = new PrefsLabel(s);
			}
			return labels;
		}
		// Never returns null: anything else, including null, gives an empty array.
		return new PrefsLabel[0];
	}

	/**
	 * Extracts a <code>PrefsLabel</code> from a <code>Object</code> for
	 * compatibility with older string-based versions of the object. Any value
	 * not a <code>PrefsLabel</code> or a <code>String</code>, results in an
	 * empty label being returned instead of a NullPointerException being thrown
	 * 
	 * @param val
	 *            an <code>Object</code> from which a <code>PrefsLabel</code> is
	 *            to be extracted
	 * @return the <code>PrefsLabel</code> value
	 */
	protected static PrefsLabel convertToPrefsLabel(Object val) {
		if (val instanceof PrefsLabel) {
			return (PrefsLabel) val;
		}
		if (val instanceof String) {
			return new PrefsLabel((String) val);
		}
		// Fallback label whose default resource is "".
		return new PrefsLabel();
	}

	/**
	 * Retrieves an integer setting.
	 * 
	 * @param key the key of the setting to be retrieved
	 * @return the int value associated with the specified key
	 */
	public int getInt(String key) {
		Object value = data.get(key);
		return convertToInt(value);
	}

	/**
	 * Retrieves a string array setting.
	 * 
	 * @param key the key of the setting to be retrieved
	 * @return the <code>String[]</code> value associated with the specified
	 *         key
	 */
	public String[] getStringArray(String key) {
		// Returns null if absent. A value of another type throws ClassCastException, and labels
		// are not converted.
		return (String[]) data.get(key);
	}
	
	public List getList(String key) {
		return (List) data.get(key);
	}

	/**
	 * Retrieves a <code>PrefsLabel[]</code> setting.
	 * 
	 * @param key the key of the setting to be retrieved
	 * @return the <code>PrefsLabel[]</code> value associated with the specified
	 *         key
	 */
	public PrefsLabel[] getLabelArray(String key) {
		// No conversion from String[] here, unlike convertToPrefsLabelArray().
		return (PrefsLabel[]) data.get(key);
	}

	/**
	 * Saves the preferences contents to a String in XML format.
	 * 
	 * @return a <code>String</code> containing the XML-serialized preferences
	 * @throws IOException
	 *             if the preferences cannot be serialized
	 */
	public final String toXML() throws IOException {
		StringWriter sw = new StringWriter(1024);
		writeXML(sw);

		return sw.toString();
	}

	/**
	 * Returns the set of keys for this <code>WcmPrefsObject</code>'s data map.
	 * 
	 * @return the <code>Set</code> of keys for this
	 *         <code>WcmPrefsObject</code>'s data map.
	 */
	public Set getDataKeySet() {
		return data.keySet();
	}

	/**
	 * Saves the preferences contents to a byte array in XML format.
	 * 
	 * @return a <code>byte[]</code> containing the XML-serialized preferences
	 * @throws IOException
	 *             if the preferences cannot be serialized
	 */
	public final byte[] toByteArrayXML() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

		// Explicit UTF-8 keeps the bytes independent of the platform charset. No XML declaration
		// is written, and XML parsers assume UTF-8 when there is none.
		OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8");
		writeXML(w);
		// Closing flushes the encoder's buffered characters into out. Reading the bytes before
		// this could lose the tail.
		w.close();

		byte[] result = out.toByteArray();
		return result;
	}

	/**
	 * Saves the preferences contents to a Writer in XML format.
	 * 
	 * @param w
	 *            the <code>Writer</code> to write the preferences XML data to
	 * @throws IOException
	 *             if the preferences cannot be serialized
	 */
	public final void writeXML(Writer w) throws IOException {
		writeXML(w, true);
	}

	/**
	 * The declaration is written only for a non-null charset, exactly as given. It must name the
	 * encoding the Writer really uses.
	 */
	public final void writeXML(Writer w, String charset) throws IOException {
		if (charset != null) {
			w.write("<?xml version=\"1.0\" encoding=\"");
			w.write(charset);
			w.write("\"?>\n");
		}
		writeXML(w, true);
	}

	private void writeXML(Writer w, boolean bAddVersionNumber)
			throws IOException {
		// Lets subclasses copy their state into data before it is written.
		persist();

		// Called for its side effect of filling objectKey, which the next lines use directly. The
		// local is reused later as the loop variable.
		String key = getElementKey();
		// A key registered to this object's class is written without a class attribute because
		// loading resolves it through the registry. Otherwise the class name is recorded so
		// createPrefsObject can find it.
		boolean keyRegistred = registryMap.get(objectKey) == this.getClass();

		w.write("<object key=\"");
		// Keys are written unencoded here and in the setting tags, so they must not contain
		// characters that need XML escaping.
		w.write(objectKey);
		w.write("\"");
		if (bAddVersionNumber) {
			w.write(" version=\"");
			w.write(getVersion());
			w.write('"');
		}

		if (!keyRegistred) {
			w.write(" class=\"");
			w.write(this.getClass().getName());
			w.write('"');
		}
		
		w.write(">\r\n");
		// Subclass content is written before the data settings.
		saveToXML(w);

		// Entries are written in Hashtable iteration order, not insertion order.
		for (Map.Entry<String, Object> e : data.entrySet()) {
			key = e.getKey();
			Object value = e.getValue();

			if (value instanceof String) {
				String s = (String) value;
				Object loc = data.get(LOCALIZED_PREFIX + key);
				if (loc instanceof WcmString && s.equals(loc.toString()))
					writeSetting(w, key, (WcmString) loc);
				else
					writeSetting(w, key, s);
			} else if (value instanceof WcmPrefsObject) {
				WcmPrefsObject p = (WcmPrefsObject) value;
				writeSetting(w, key, p);
			} else if (value instanceof PrefsLabel) {
				PrefsLabel label = (PrefsLabel) value;
				writeSetting(w, key, label);
			} else if (value instanceof String[]) {
				String[] values = (String[]) value;
				writeSetting(w, key, values);
			} else if (value instanceof PrefsLabel[]) {
				PrefsLabel[] values = (PrefsLabel[]) value;
				writeSetting(w, key, values);
			} else if (value instanceof List) {
				List lst = (List) value;
				// Values of any other type are skipped and never written.
				writeSetting(w, key, lst);
			}
		}
		w.write("</object>\r\n");
	}

	/**
	 * Starts saving a localized key-value pair to a Writer in XML format.
	 * 
	 * @param w a <code>Writer</code> object
	 * @param key a <code>String</code> object containing the key
	 * @param localizationKey the localization key
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeStartSettingTag(Writer w, String key,
			String localizationKey) throws IOException {
		w.write("<setting key=\"");
		w.write(key);
		w.write("\" localizationKey=\"");
		w.write(localizationKey);
		w.write("\">");
	}

	/**
	 * Starts saving a key-value pair to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param sKey
	 *            a <code>String</code> object containing the data key
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeStartSettingTag(Writer w, String sKey)
			throws IOException {
		w.write("<setting key=\"");
		w.write(sKey);
		w.write("\">");
	}

	/**
	 * Finishes saving a key-value pair to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeEndSettingTag(Writer w) throws IOException {
		w.write("</setting>\r\n");
	}

	/**
	 * Saves a key-value pair to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the key
	 * @param value
	 *            the boolean value to write to the Writer
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, boolean value)
			throws IOException {
		if (key != null) {
			writeStartSettingTag(w, key);
			w.write(value ? "true" : "false");
			writeEndSettingTag(w);
		}
	}

	/**
	 * Saves an array of key-value pairs to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the key
	 * @param values
	 *            a <code>boolean[]</code> object containing the array of values
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, boolean[] values)
			throws IOException {
		// Null and empty arrays are both written as an empty element, so they load back as a
		// zero-length String[]. Boolean arrays also load back as strings.
		if (values == null || values.length == 0) {
			w.write("<array key=\"");
			w.write(key);
			w.write("\"/>\r\n");
			return;
		}

		w.write("<array key=\"");
		w.write(key);
		w.write("\">\r\n");

		for (boolean value : values) {
			w.write("  <value>");
			w.write(value ? "true" : "false");
			w.write("</value>\r\n");
		}
		w.write("</array>\r\n");
	}

	/**
	 * Saves a <code>PrefsLabel</code> instance to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the data key
	 * @param value
	 *            a <code>PrefsLabel</code> instance to write to the Writer
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, PrefsLabel value)
			throws IOException {
		if (value == null) {
			return;
		}

		// A null or empty key omits the attribute, so labels in an array that have no key
		// attribute are written without one.
		String keyPart = (key == null || key.equals("")) ? "" : " key=\"" + key
				+ "\"";
		String localizationKeyPart = (value.localizationKey == null) ? ""
				: " localizationKey=\"" + value.localizationKey + "\"";
		// A null default is written as an empty resource.
		String defRes = (value.defaultResource == null) ? "" : value.defaultResource;

		w.write("<label" + keyPart + localizationKeyPart + ">\r\n");
		// The first resource, without a locale, carries the default. loadLabel() reads it back as
		// the default and skips it in the locale loop.
		w.write("  <resource>" + WcmXMLUtil.encodeForXML(defRes)
				+ "</resource>\r\n");

		for (Map.Entry<String, String> entry : value.resourceMap.entrySet()) {
			String locale = entry.getKey();
			String resourceValue = entry.getValue();
			w.write("  <resource locale=\"" + locale + "\">"
					+ WcmXMLUtil.encodeForXML(resourceValue) + "</resource>\r\n");
		}
		w.write("</label>\r\n");
	}

	/**
	 * Saves a key-value pair to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the key
	 * @param value
	 *            the integer value to write to the Writer
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, int value)
			throws IOException {
		if (key != null) {
			writeStartSettingTag(w, key);
			w.write(Integer.toString(value));
			writeEndSettingTag(w);
		}
	}

	/**
	 * Saves a key-value pair to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the key
	 * @param value
	 *            the long value to write to the Writer
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, long value)
			throws IOException {
		if (key != null) {
			writeStartSettingTag(w, key);
			w.write(Long.toString(value));
			writeEndSettingTag(w);
		}
	}

	/**
	 * Saves a key-value pair to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the key
	 * @param value
	 *            the <code>String</code> value to write to the Writer
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, String value)
			throws IOException {
		if (key != null && value != null) {
			writeStartSettingTag(w, key);
			w.write(WcmXMLUtil.encodeForXML(value));
			writeEndSettingTag(w);
		}
	}

	/**
	 * Saves a key-value pair to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the key
	 * @param value
	 *            a <code>WcmString</code> object to write to the Writer
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, WcmString value)
			throws IOException {
		if (key != null && value != null) {
			writeStartSettingTag(w, key, value.getKey());

			// The WcmString's text is written as content and its key as the localizationKey
			// attribute, which loadObject() uses to rebuild it.
			String englishValue = value.toString();
			w.write(WcmXMLUtil.encodeForXML(englishValue));

			writeEndSettingTag(w);
		}
	}

	/**
	 * Saves an array of key-value pairs to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the key
	 * @param values
	 *            a <code>PrefsLabel[]</code> object containing the array of
	 *            values
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, PrefsLabel[] values)
			throws IOException {
		if (values == null || values.length == 0) {
			w.write("<labelArray key=\"");
			w.write(key);
			w.write("\"/>\r\n");
			return;
		}

		w.write("<labelArray key=\"");
		w.write(key);
		w.write("\">\r\n");

		for (PrefsLabel value : values) {
			// Each label is written with its own key attribute, not the array key.
			writeSetting(w, value.getKeyAttribute(), value);
		}
		w.write("</labelArray>\r\n");
	}

	/**
	 * Saves an array of key-value pairs to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the key
	 * @param values
	 *            a <code>String[]</code> object containing the array of values
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, String[] values)
			throws IOException {
		if (values == null || values.length == 0) {
			w.write("<array key=\"");
			w.write(key);
			w.write("\"/>\r\n");
			return;
		}

		w.write("<array key=\"");
		w.write(key);
		w.write("\">\r\n");

		for (String value : values) {
			w.write("  <value>");
			// A null element still writes an empty value element, so the element count is kept.
			if (value != null)
				w.write(WcmXMLUtil.encodeForXML(value));
			w.write("</value>\r\n");
		}
		w.write("</array>\r\n");
	}

	/**
	 * Saves a list of objects to a Writer in XML format.
	 * 
	 * @param w
	 *            a <code>Writer</code> object to write the data to
	 * @param key
	 *            a <code>String</code> object containing the key
	 * @param values
	 *            a <code>List</code> of <code>WcmPrefsObject</code>'s
	 * @throws IOException
	 *             if the object cannot be serialized
	 */
	protected final void writeSetting(Writer w, String key, List values)
			throws IOException {
		// A null list throws NullPointerException here.
		int len = values.size();

		if (values.size() == 0) {
			w.write("<list key=\"");
			w.write(key);
			w.write("\"/>\r\n");
			return;
		}

		w.write("<list key=\"");
		w.write(key);
		w.write("\">\r\n");

		for (int i = 0; i < len; i++) {
			WcmPrefsObject o = (WcmPrefsObject) values.get(i);
			// List members are written without a version attribute.
			o.writeXML(w, false);
		}

		w.write("</list>\r\n");
	}

	/**
	 * Writes the nested <code>WcmPrefsObject</code> as XML to the specified
	 * writer, using the specified key as its element key.
	 * 
	 * @param w
	 *            An instance of <code>Writer</code> object.
	 */
	protected final void writeSetting(Writer w, String key,
			WcmPrefsObject value) throws IOException {
		if (value != null && key != null) {
			// As a side effect, this renames the nested object to the map key.
			value.setElementKey(key);
			value.writeXML(w, false);
		}
	}

	// hook for subclasses to write additional XML content
	protected void saveToXML(Writer w) throws IOException {

	}

	// hook for subclasses, called after the settings have been loaded
	protected void initialize() {

	}

	// hook for subclasses, called before the settings are written
	protected void persist() {
		
	}
	
	/**
	 * Load settings into this object given an XML string.
	 * 
	 * @param xml the XML used to load in the settings
	 * @throws Exception
	 */
	public void load(String xml) throws Exception {
		Document doc = WcmXMLUtil.getDocumentFromString(xml);
		load(doc);
	}

	/**
	 * Load settings into this object given an <code>InputStream</code>
	 * 
	 * @param in the <code>InputStream</code> used to load in the settings
	 * @throws Exception
	 */
	public void load(InputStream in) throws Exception {
		Document doc = WcmXMLUtil.getDocumentFromInputStream(in);
		load(doc);
	}

	/**
	 * Load settings into this object given a preferences <code>Document</code>.
	 * 
	 * @param doc
	 *            <code>Document</code> containing preferences data
	 * @throws Exception
	 */
	public void load(Document doc) throws Exception {
		Element e = doc.getDocumentElement();
		loadObject(e);
	}

	/**
	 * Load settings into this object given a preferences
	 * <code>Element</code>.
	 * 
	 * @param element
	 *            preferences data
	 * @throws Exception
	 */
	public void load(Element element) throws Exception {
		loadObject(element);
	}

	/**
	 * Load an object from a preferences XML element.
	 * 
	 * @param objectElement
	 *            the element to be used as the root of this object
	 */
	private void loadObject(Element objectElement) throws Exception {
		// Loading merges into existing data: entries are added or replaced, never cleared. An
		// absent key attribute reads as "", which getElementKey() then returns instead of the
		// default key.
		objectKey = objectElement.getAttribute("key");
		version = objectElement.getAttribute("version");

		List elements = WcmXMLUtil.getChildElements(objectElement);
		int len = elements.size();
		for (int i = 0; i < len; i++) {
			Element e = (Element) elements.get(i);
			String key = e.getAttribute("key");
			String type = e.getNodeName();

			if (type.equals("object")) {
				String objectClass = e.getAttribute("class");
				// The element's class attribute picks the class; without one, its key is looked
				// up in the registry.
				WcmPrefsObject o = createPrefsObject(key, objectClass);
				o.loadObject(e);
				data.put(key, o);
			} else if (type.equals("array")) {
				String[] values = loadArray(e);
				data.put(key, values);
			} else if (type.equals("labelArray")) {
				PrefsLabel[] labels = loadLabelArray(e);
				data.put(key, labels);
			} else if (type.equals("label")) {
				PrefsLabel label = loadLabel(e);
				data.put(key, label);
			} else if (type.equals("list")) {
				List childObjects = loadList(e);
				data.put(key, childObjects);
			} else if (type.equals("setting")) {
				String value = WcmXMLUtil.getElementText(e);
				String localizationKey = e.getAttribute("localizationKey");
				// DOM getAttribute returns "" for an absent attribute, so the length test is what
				// detects a missing key.
				if (localizationKey != null && localizationKey.length() != 0) {
					WcmString localizedValue = new WcmString(localizationKey,
							value);
					// The plain entry holds the WcmString's text, while the WcmString itself is
					// kept under the "loc_" key.
					value = localizedValue.toString();

					data.put(LOCALIZED_PREFIX + key, localizedValue);
				}

				// If the element has no text, no plain entry is written and any earlier value
				// under the key stays.
				if (value != null) {
					data.put(key, value);
				}
			}
		}

		// Runs only after every child is loaded. Nested objects have already run their own
		// initialize() inside their loadObject() calls.
		this.initialize();
	}

	/**
	 * Calls <code>loadObject()</code> for each <code>WcmPrefsObject</code> in
	 * the list.
	 */
	private List<WcmPrefsObject> loadList(Element e) throws Exception {
		List childElements = WcmXMLUtil.getChildElements(e);
		int len = childElements.size();

		List<WcmPrefsObject> childObjects = new ArrayList<WcmPrefsObject>(len);
		for (int i = 0; i < len; i++) {
			Element child = (Element) childElements.get(i);
			String key = child.getAttribute("key");
			String sClass = child.getAttribute("class");

			WcmPrefsObject o = createPrefsObject(key, sClass);
			o.loadObject(child);
			childObjects.add(o);
		}

		return childObjects;
	}

	private PrefsLabel[] loadLabelArray(Element e) {
		// getElementsByTagName matches descendants at any depth, not only direct children.
		NodeList valueNodes = e.getElementsByTagName("label");
		int len = valueNodes.getLength();
		PrefsLabel[] arrayValues = new PrefsLabel[len];

		for (int i = 0; i < len; i++) {
			Element valueElement = (Element) valueNodes.item(i);
			PrefsLabel label = loadLabel(valueElement);

			arrayValues[i] = label;
		}

		return arrayValues;
	}

	private String[] loadArray(Element e) {
		NodeList valueNodes = e.getElementsByTagName("value");
		int len = valueNodes.getLength();
		String[] arrayValues = new String[len];

		for (int i = 0; i < len; i++) {
			Element valueElement = (Element) valueNodes.item(i);
			String value = WcmXMLUtil.getElementText(valueElement);

			String localizationKey = valueElement
					.getAttribute("localizationKey");
			if (localizationKey != null && localizationKey.length() != 0) {
				// The value is localized once here and the key is not kept, so writing it back
				// emits plain text with no localizationKey.
				value = WcmString.localize(localizationKey, value);
			}
			arrayValues[i] = value;
		}

		return arrayValues;
	}

	/**
	 * Register the object key and class type for loading. Loading uses this
	 * registry for selecting the class to use to load a preferences object.
	 * 
	 * @param sObjectKey
	 *            the key used to represent an object
	 * @param c
	 *            the object type
	 */
	public static void registerKey(String sObjectKey,
			Class<? extends WcmPrefsObject> c) {
		// Non-subclasses are ignored. One map holds both directions: key to class for loading, and
		// class to key for getElementKey(). Re-registering a class under a new key leaves the old
		// key still pointing to it. A null key throws, since ConcurrentHashMap rejects null.
		if (thisClass.isAssignableFrom(c)) {
			registryMap.put(sObjectKey, c);
			registryMap.put(c, sObjectKey);
		}
	}

	/**
	 * Create a <code>WcmPrefsObject</code> instance with the specified
	 * <code>objectKey</code>.
	 * 
	 * @param objectKey
	 *            the key string (select the class to create and load) for the
	 *            returned <code>WcmPrefsObject</code> instance
	 * @param className
	 *            possibly the class name of the <code>WcmPrefsObject</code>
	 *            class to load
	 * @return a <code>WcmPrefsObject</code> instance
	 */
	private static WcmPrefsObject createPrefsObject(String objectKey,
			String className) throws Exception {
		WcmPrefsObject prefsObject = null;

		// A registered key is used when there is no class attribute. A class attribute names the
		// class directly.
		Class c = (Class) registryMap.get(objectKey);
		if (c != null && (className == null || className.length() == 0)) {
			try {
				// A registered class that cannot be instantiated falls back to a plain
				// WcmPrefsObject without any error, losing subclass behaviour.
				prefsObject = (WcmPrefsObject) c.newInstance();
				return prefsObject;
			} catch (Exception e) {
				return new WcmPrefsObject();
			}
		}

		if (className != null && className.length() != 0) {
			try {
				c = Class.forName(className);
			} catch (Exception e) {
				// An unknown class name also falls back to the base class instead of failing.
				return new WcmPrefsObject();
			}
			// only instantiate preference object classes named in the XML
			if (!thisClass.isAssignableFrom(c)) {
				// A class that exists but is not a WcmPrefsObject aborts the whole load.
				throw new ClassCastException(className);
			}
			// Unlike the registered path, instantiation errors here propagate to the caller.
			prefsObject = (WcmPrefsObject) c.newInstance();
			return prefsObject;
		}

		return new WcmPrefsObject();
	}

	/**
	 * Static method for loading a <code>WcmPrefsObject</code> from an XML
	 * string representation.
	 * 
	 * @param xml
	 *            the XML string
	 * @return the loaded <code>WcmPrefsObject</code>
	 * @throws Exception
	 */
	public static WcmPrefsObject loadPreferences(String xml) throws Exception {
		Document doc = WcmXMLUtil.getDocumentFromString(xml);
		return loadPreferences(doc);
	}

	/**
	 * Static method for loading a <code>WcmPrefsObject</code> from a stream.
	 * <p>
	 * This method will close the stream after reading from it.
	 * </p>
	 * 
	 * @param in
	 *            the <code>InputStream</code> to read from
	 * @return the loaded <code>WcmPrefsObject</code>
	 * @throws Exception
	 */
	public static WcmPrefsObject loadPreferences(InputStream in)
			throws Exception {
		Document doc;
		try {
			doc = WcmXMLUtil.getDocumentFromInputStream(new BufferedInputStream(
					in));
		} finally {
			// Closed whether or not the parse succeeds.
			in.close();
		}

		return loadPreferences(doc);
	}

	/**
	 * Static method for loading a <code>WcmPrefsObject</code> from a document.
	 * 
	 * @param doc
	 *            the <code>Document</code> to be read from
	 * @return the loaded <code>WcmPrefsObject</code>, or null if the root
	 *         element is not an object
	 * @throws Exception
	 */
	public static WcmPrefsObject loadPreferences(Document doc) throws Exception {
		WcmPrefsObject prefsObject = null;
		Element rootElement = doc.getDocumentElement();
		String key = rootElement.getAttribute("key");
		String type = rootElement.getNodeName();

		// A root that is not an object element yields null.
		if (type == null || !type.equals("object"))
			return prefsObject;

		String sClass = rootElement.getAttribute("class");

		prefsObject = createPrefsObject(key, sClass);
		prefsObject.loadObject(rootElement);
		return prefsObject;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone gets its own data and attributes maps, but the values in them are shared.
		WcmPrefsObject p = (WcmPrefsObject) super.clone();
		p.data = new Hashtable<String, Object>(data);
		p.attributes = new Hashtable<Object, Object>(attributes);
		return p;
	}

	@Override
	public int hashCode() {
		try {
			return toXML().hashCode();
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Also false for null.
		if (!(o instanceof WcmPrefsObject))
			return false;

		WcmPrefsObject p = (WcmPrefsObject) o;
		try {
			// Equality is by serialized XML, so both sides run persist(). Equal content can still
			// compare unequal if the two maps iterate in different orders.
			String xml = this.toXML();
			String other = p.toXML();
			boolean isEqual = xml.equals(other);
			return isEqual;
		} catch (Exception e) {
			// objects that cannot be serialized are not equal
		}
		return false;
	}

	/**
	 * Extracts a <code>PrefsLabel</code> from an XML <code>Element</code>.
	 * 
	 * @param e
	 *            an XML <code>Element</code>
	 * @return the extracted <code>PrefsLabel</code>
	 */
	public static PrefsLabel loadLabel(Element e) {
		PrefsLabel lbl = new PrefsLabel();

		// Absent attributes read as "", so a loaded label never has a null localizationKey or
		// keyAttribute. An empty localizationKey is then written back as an attribute.
		lbl.localizationKey = e.getAttribute("localizationKey");
		lbl.keyAttribute = e.getAttribute("key");

		lbl.resourceMap = new Hashtable<String, String>();
		lbl.defaultResource = WcmXMLUtil.getChildElementText(e, "resource");

		// Resource elements without a locale, including the default, are skipped. Null text is
		// stored as "" because Hashtable rejects null.
		NodeList resourceNodes = e.getElementsByTagName("resource");
		int len = resourceNodes.getLength();

		for (int i = 0; i < len; i++) {
			Element resourceElement = (Element) resourceNodes.item(i);
			String locale = resourceElement.getAttribute("locale");
			if (locale != null && locale.length() != 0) {
				String value = WcmXMLUtil.getElementText(resourceElement);
				if (value == null)
					value = "";

				lbl.resourceMap.put(locale, value);
			}
		}

		return lbl;
	}
}
