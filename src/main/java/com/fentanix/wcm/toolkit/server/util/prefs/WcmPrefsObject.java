/*
 * Keeps a tree of named settings and converts it to and from an XML form built from object,
 * setting, array, labelArray, label and list elements. The data map holds the settings that the
 * put methods store, and the typed getters read them back. writeXML first calls the persist and
 * saveToXML hooks and then writes every entry of data. loadObject fills data from the child
 * elements and then calls initialize. A static registry maps element keys to subclasses in both
 * directions, so loading picks the class from the key, and a class attribute is written only when
 * the key does not map back to the writing class. equals and hashCode both compare the generated
 * XML text.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WcmPrefsObject implements Cloneable, Serializable {

    /**
     * Prefix of the companion entry that holds a WcmString next to a plain string: a setting
     * "title" loaded with a localizationKey is stored as "title" (the text) and "loc_title" (the
     * WcmString).
     */
    private static final String LOCALIZED_PREFIX = "loc_"; //$NON-NLS-1$

    /**
     * Element key used when a class has no registered key; the static block registers it for the
     * base class, so plain objects are written without a class attribute.
     */
    private static final String DEFAULT_OBJECT_KEY = "prefsObject";

    private static final Class thisClass = WcmPrefsObject.class;

    /**
     * Holds both directions in one map, key String to Class and Class to key String; the two kinds
     * of key are of different types, so they never collide.
     */
    private static final Map registryMap = new Hashtable();

    static {
        registerKey(DEFAULT_OBJECT_KEY, WcmPrefsObject.class);
    }

    /**
     * Settings by name; values are String, String[], PrefsLabel, PrefsLabel[], WcmPrefsObject, a
     * List of WcmPrefsObject, or a WcmString under a loc_ key. A Hashtable rejects null keys and
     * values, which is why saveSetting drops nulls.
     */
    private Map data = new Hashtable();

    /**
     * Application properties kept beside the settings; writeXML never writes this map, and the
     * Hashtable throws NullPointerException on a null key or value.
     */
    private Map attributes = new Hashtable();

    /**
     * Cached element key; set lazily by getElementKey, by setElementKey, or from the key attribute
     * when loading.
     */
    private String objectKey;

    private String version;

    public WcmPrefsObject() {
        // nothing to do
    }

    /**
     * Removes only the settings; attributes, element key and version stay.
     */
    public void clear() {
        data.clear();
    }

    public String getVersion() {
        // Empty instead of null, so writeXML always has text for the version attribute.
        if (version != null) {
            return version;
        }
        return ""; //$NON-NLS-1$
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * On est autorisé à appeler cette méthode mais pas à la redéfinir.
     */
    public final String getElementKey() {
        // Looks up the key registered for the runtime class; once set, the value stays cached
        // until setElementKey or loadObject replaces it.
        if (objectKey == null) {
            objectKey = (String) registryMap.get(getClass());
            if (objectKey == null) {
                objectKey = DEFAULT_OBJECT_KEY;
            }
        }
        return objectKey;
    }

    public final void setElementKey(String name) {
        objectKey = name;
    }

    /**
     * The nested object takes the setting name as its element key, so it is written as <object
     * key="sKey">; a null key or object is silently ignored.
     */
    private void saveSetting(String sKey, WcmPrefsObject o) {
        if (sKey == null || o == null) {
            return;
        }
        o.setElementKey(sKey);
        data.put(sKey, o);
    }

    /**
     * A null value is ignored rather than removing the key, so put(key, (String) null) leaves any
     * old value in place.
     */
    private void saveSetting(String sKey, Object o) {
        if (sKey == null || o == null) {
            return;
        }
        data.put(sKey, o);
    }

    /**
     * Place une propriété définie par l'application. À ne pas confondre avec les
     * paramètres de cet objet.
     */
    public void setAttribute(Object sKey, Object o) {
        attributes.put(sKey, o);
    }

    public Object getAttribute(Object sKey) {
        return attributes.get(sKey);
    }

    public void removeAttribute(Object sKey) {
        attributes.remove(sKey);
    }

    public void clearAttributes() {
        attributes.clear();
    }

    public void put(String sKey, boolean b) {
        // Booleans are kept as the strings "true" and "false"; getBoolean reads them back through
        // convertToBoolean.
        String sValue = b ? "true" : "false"; //$NON-NLS-1$ //$NON-NLS-2$
        saveSetting(sKey, sValue);
    }

    public void put(String sKey, int i) {
        // Ints are kept as decimal strings and parsed again by getInt.
        saveSetting(sKey, Integer.toString(i));
    }

    public void put(String sKey, String s) {
        saveSetting(sKey, s);
    }

    public void put(String sKey, String[] values) {
        saveSetting(sKey, values);
    }

    public void put(String sKey, PrefsLabel lbl) {
        saveSetting(sKey, lbl);
    }

    public void put(String sKey, PrefsLabel[] lbls) {
        saveSetting(sKey, lbls);
    }

    public void put(String sKey, WcmPrefsObject o) {
        saveSetting(sKey, o);
    }

    public void put(String sKey, List lst) {
        // The list must hold only WcmPrefsObject elements: writeSetting(List) casts each one and
        // would throw ClassCastException for anything else.
        saveSetting(sKey, lst);
    }

    public Object remove(String s) {
        return data.remove(s);
    }

    /**
     * Drops both the plain string and its loc_ companion; returns the WcmString, or null when the
     * setting had no localization.
     */
    public WcmString removeLocalizedString(String sKey) {
        data.remove(sKey);
        return (WcmString) data.remove(LOCALIZED_PREFIX + sKey);
    }

    public Object get(String sKey) {
        return data.get(sKey);
    }

    /**
     * Non-null only for settings loaded with a localizationKey attribute; put(String, String)
     * never creates the companion.
     */
    public WcmString getLocalizedString(String sKey) {
        return (WcmString) data.get(LOCALIZED_PREFIX + sKey);
    }

    protected static boolean convertToBoolean(Object o) {
        return convertToBoolean(o, false);
    }

    protected static boolean convertToBoolean(Object o, boolean defaultValue) {
        // Only the exact string "true" is true, so "TRUE" gives false; null or any non-string
        // value gives the default.
        if (o instanceof String) {
            return o.equals("true"); //$NON-NLS-1$
        }
        return defaultValue;
    }

    public boolean getBoolean(String sKey) {
        // getString casts the stored value, so a key holding an array or a label throws
        // ClassCastException here instead of returning false.
        String sValue = getString(sKey);
        return convertToBoolean(sValue);
    }

    public PrefsLabel getLabel(String sKey) {
        PrefsLabel s = (PrefsLabel) get(sKey);
        return s;
    }

    public String getString(String sKey) {
        return (String) data.get(sKey);
    }

    protected static int convertToInt(Object o) {
        // Anything that is not a parsable int gives 0: "12a" or "2147483648" (overflow) both throw
        // NumberFormatException, which is caught, so 0 is returned.
        if (o instanceof String) {
            try {
                int n = Integer.parseInt((String) o);
                return n;
            } catch (Exception e) {
                // nothing to do
            }
        }
        return 0;
    }

    protected static long convertToLong(Object o) {
        if (o instanceof String) {
            try {
                long n = Long.parseLong((String) o);
                return n;
            } catch (Exception e) {
                // nothing to do
            }
        }
        return 0L;
    }

    /**
     * A String[] becomes one PrefsLabel per value; null or any other type yields an empty array
     * rather than null.
     */
    protected static PrefsLabel[] convertToPrefsLabelArray(Object o) {
        if (o instanceof PrefsLabel[]) {
            return (PrefsLabel[]) o;
        } else if (o instanceof String[]) {
            String[] vals = (String[]) o;
            PrefsLabel[] labels = new PrefsLabel[vals.length];
            for (int i = 0; i < vals.length; i++) {
                String val = vals[i];
                labels[i] = new PrefsLabel(val);
            }
            return labels;
        }
        return new PrefsLabel[0];
    }

    protected static PrefsLabel convertToPrefsLabel(Object o) {
        if (o instanceof PrefsLabel) {
            return (PrefsLabel) o;
        } else if (o instanceof String) {
            return new PrefsLabel((String) o);
        }
        // Falls back to an empty label, never null.
        return new PrefsLabel();
    }

    public int getInt(String sKey) {
        Object o = data.get(sKey);
        return convertToInt(o);
    }

    /**
     * These getters cast directly: a missing key gives null, and a value of another type throws
     * ClassCastException.
     */
    public String[] getStringArray(String sKey) {
        return (String[]) data.get(sKey);
    }

    public List getList(String sKey) {
        return (List) data.get(sKey);
    }

    public PrefsLabel[] getLabelArray(String sKey) {
        return (PrefsLabel[]) data.get(sKey);
    }

    /**
     * Gives the root element without an XML declaration but with its version attribute.
     */
    public final String toXML() throws IOException {
        StringWriter sw = new StringWriter(1024);
        writeXML(sw);
        return sw.toString();
    }

    public final byte[] toByteArrayXML() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        // Closing the writer flushes its encoder into out; reading the bytes before close could
        // miss buffered characters.
        OutputStreamWriter w = new OutputStreamWriter(out, "UTF-8"); //$NON-NLS-1$
        writeXML(w);
        w.close();
        byte[] result = out.toByteArray();
        return result;
    }

    /**
     * on est autorisé à appeler cette méthode mais on n'est pas autorisé à la
     * surcharger.
     * 
     * @param w
     * @throws IOException
     */
    public final void writeXML(Writer w) throws IOException {
        writeXML(w, true);
    }

    /**
     * on est autorisé à appeler cette méthode mais on n'est pas autorisé à la
     * surcharger.
     * 
     * @param w
     * @param encoding
     * @throws IOException
     */
    public final void writeXML(Writer w, String encoding) throws IOException {
        // The declaration only names the encoding; the caller must give a writer that really uses
        // that charset.
        if (encoding != null) {
            w.write("<?xml version=\"1.0\" encoding=\""); //$NON-NLS-1$
            w.write(encoding);
            w.write("\"?>\n"); //$NON-NLS-1$
        }
        writeXML(w, true);
    }

    private final void writeXML(Writer w, boolean bAddVersionNumber) throws IOException {
        // persist runs first so a subclass can copy its fields into data before they are
        // serialized.
        persist();
        Set s;

        String objectKey = getElementKey();
        // The class attribute is left out only when the key maps to exactly this class; for
        // example, a registered subclass whose key was changed by setElementKey writes its class
        // name, so createPrefsObject can load it by name.
        boolean keyRegistred = registryMap.get(objectKey) == getClass();
        w.write("<object key=\""); //$NON-NLS-1$
        w.write(objectKey);
        w.write("\""); //$NON-NLS-1$
        // Nested objects and list members pass false, so only the root element carries a version.
        if (bAddVersionNumber) {
            w.write(" version=\""); //$NON-NLS-1$
            w.write(getVersion());
            w.write('\"');
        }
        if (!keyRegistred) {
            w.write(" class=\""); //$NON-NLS-1$
            w.write(getClass().getName());
            w.write('\"');
        }
        w.write(">\r\n"); //$NON-NLS-1$
        // Output from the subclass hook comes before the settings in data.
        saveToXML(w);
        // Entries come out in the Hashtable's iteration order, not in insertion order.
        s = data.entrySet();

        Iterator iter = s.iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            String key = (String) e.getKey();
            Object value = e.getValue();
            if (value instanceof String) {
                String s2 = (String) value;
                // The localized form is used only while its text still matches the plain string;
                // after a later put of new text, the setting is written without its
                // localizationKey. The loc_ entries themselves match no branch below and are never
                // written on their own.
                Object loc = data.get(LOCALIZED_PREFIX + key);
                if (loc instanceof WcmString && s2.equals(loc.toString())) {
                    writeSetting(w, key, (WcmString) loc);
                } else {
                    writeSetting(w, key, s2);
                }
            } else if (value instanceof WcmPrefsObject) {
                WcmPrefsObject p = (WcmPrefsObject) value;
                // This resets the nested object's element key to the map key before writing it.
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
                writeSetting(w, key, lst);
            }
        }
        w.write("</object>\r\n"); //$NON-NLS-1$
    }

    /**
     * Keys and localization keys are written unescaped, unlike values, so they must not contain
     * quotes, '<' or '&'.
     */
    protected final void writeStartSettingTag(Writer w, String sKey, String lKey) throws IOException {
        w.write("<setting key=\""); //$NON-NLS-1$
        w.write(sKey);
        w.write("\" localizationKey=\""); //$NON-NLS-1$
        w.write(lKey);
        w.write("\">"); //$NON-NLS-1$
    }

    protected final void writeStartSettingTag(Writer w, String sKey) throws IOException {
        w.write("<setting key=\""); //$NON-NLS-1$
        w.write(sKey);
        w.write("\">"); //$NON-NLS-1$
    }

    protected final void writeEndSettingTag(Writer w) throws IOException {
        w.write("</setting>\r\n"); //$NON-NLS-1$
    }

    protected final void writeSetting(Writer w, String sKey, boolean value) throws IOException {
        if (sKey != null) {
            writeStartSettingTag(w, sKey);
            w.write(value ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
            writeEndSettingTag(w);
        }
    }

    /**
     * A null or empty array becomes a self-closing element; on load, loadArray reads the values
     * back as a String[] of "true" and "false".
     */
    protected final void writeSetting(Writer w, String sKey, boolean[] values) throws IOException {
        boolean value;
        int l;
        int i;
        if (values != null && values.length != 0) {
            w.write("<array key=\""); //$NON-NLS-1$
            w.write(sKey);
            w.write("\">\r\n"); //$NON-NLS-1$
            l = values.length;
            for (i = 0; i < l; i++) {
                value = values[i];
                w.write("  <value>"); //$NON-NLS-1$
                w.write(value ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
                w.write("</value>\r\n"); //$NON-NLS-1$
            }
            w.write("</array>\r\n"); //$NON-NLS-1$
        } else {
            w.write("<array key=\""); //$NON-NLS-1$
            w.write(sKey);
            w.write("\"/>\r\n"); //$NON-NLS-1$
        }
    }

    /**
     * The key attribute is omitted for a null or empty key. The first resource has no locale and
     * holds the default text; each further resource carries a locale, which loadLabel uses to tell
     * them apart.
     */
    protected final void writeSetting(Writer w, String sKey, PrefsLabel value) throws IOException {
        if (value != null) {
            String keyPart = ((sKey == null) || (sKey.equals("") == true)) ? "" //$NON-NLS-1$
                    : (" key=\"" + sKey + "\""); //$NON-NLS-1$
            String localizationKeyPart = (value.localizationKey == null) ? "" //$NON-NLS-1$
                    : " localizationKey=\"" + value.localizationKey + "\""; //$NON-NLS-1$

            String defRes = (value.defaultResource == null) ? "" : value.defaultResource; //$NON-NLS-1$

            w.write("<label" + keyPart + localizationKeyPart + ">\r\n");  //$NON-NLS-1$ //$NON-NLS-2$
            w.write("  <resource>" + WcmXMLUtil.encodeForXML(defRes) + "</resource>\r\n"); //$NON-NLS-1$ //$NON-NLS-2$

            Set entries = value.resourceMap.entrySet();
            Iterator iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String locale = (String) entry.getKey();
                String resourceValue = (String) entry.getValue();
                w.write("  <resource locale=\"" + locale + "\">" + WcmXMLUtil.encodeForXML(resourceValue) + "</resource>\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            w.write("</label>\r\n"); //$NON-NLS-1$
        }
    }

    protected final void writeSetting(Writer w, String sKey, int value) throws IOException {
        if (sKey != null) {
            writeStartSettingTag(w, sKey);
            w.write(Integer.toString(value));
            writeEndSettingTag(w);
        }
    }

    protected final void writeSetting(Writer w, String sKey, long value) throws IOException {
        if (sKey != null) {
            writeStartSettingTag(w, sKey);
            w.write(Long.toString(value));
            writeEndSettingTag(w);
        }
    }

    protected final void writeSetting(Writer w, String sKey, String value) throws IOException {
        if (sKey != null && value != null) {
            writeStartSettingTag(w, sKey);
            w.write(WcmXMLUtil.encodeForXML(value));
            writeEndSettingTag(w);
        }
    }

    /**
     * Écrit la valeur avec sa clé de localisation.
     * 
     * @param w
     * @param sKey
     * @param value
     * @throws IOException
     */
    protected final void writeSetting(Writer w, String sKey, WcmString value) throws IOException {
        // The localizationKey attribute and the string text let loadObject rebuild the WcmString
        // and its loc_ companion.
        if (sKey != null && value != null) {
            writeStartSettingTag(w, sKey, value.getKey());
            String englishValue = value.toString();
            w.write(WcmXMLUtil.encodeForXML(englishValue));
            writeEndSettingTag(w);
        }
    }

    /**
     * Each member label is written with its own key attribute, not with sKey, which names only the
     * enclosing labelArray.
     */
    protected final void writeSetting(Writer w, String sKey, PrefsLabel[] values) throws IOException {
        PrefsLabel value;
        int l;
        int i;
        if (values != null && values.length != 0) {
            w.write("<labelArray key=\""); //$NON-NLS-1$
            w.write(sKey);
            w.write("\">\r\n"); //$NON-NLS-1$
            l = values.length;
            for (i = 0; i < l; i++) {
                value = values[i];
                writeSetting(w, value.getKeyAttribute(), value);
            }
            w.write("</labelArray>\r\n"); //$NON-NLS-1$
        } else {
            w.write("<labelArray key=\""); //$NON-NLS-1$
            w.write(sKey);
            w.write("\"/>\r\n"); //$NON-NLS-1$
        }
    }

    /**
     * A null element is written as an empty <value></value>.
     */
    protected final void writeSetting(Writer w, String sKey, String[] values) throws IOException {
        String sValue;
        int l;
        int i;
        if (values != null && values.length != 0) {
            w.write("<array key=\""); //$NON-NLS-1$
            w.write(sKey);
            w.write("\">\r\n"); //$NON-NLS-1$
            l = values.length;
            for (i = 0; i < l; i++) {
                sValue = values[i];
                w.write("  <value>"); //$NON-NLS-1$
                if (sValue != null) {
                    w.write(WcmXMLUtil.encodeForXML(sValue));
                }
                w.write("</value>\r\n"); //$NON-NLS-1$
            }
            w.write("</array>\r\n"); //$NON-NLS-1$
        } else {
            w.write("<array key=\""); //$NON-NLS-1$
            w.write(sKey);
            w.write("\"/>\r\n"); //$NON-NLS-1$
        }
    }

    /**
     * values must not be null, because size() is called without a check. Members are written
     * without a version and keep their own element keys; unlike a single nested object, they are
     * not renamed.
     */
    protected final void writeSetting(Writer w, String sKey, List values) throws IOException {
        int len = values.size();
        WcmPrefsObject o;
        int i;
        if (values.size() == 0) {
            w.write("<list key=\""); //$NON-NLS-1$
            w.write(sKey);
            w.write("\"/>\r\n"); //$NON-NLS-1$
        } else {
            w.write("<list key=\""); //$NON-NLS-1$
            w.write(sKey);
            w.write("\">\r\n"); //$NON-NLS-1$
            for (i = 0; i < len; i++) {
                o = (WcmPrefsObject) values.get(i);
                o.writeXML(w, false);
            }
            w.write("</list>\r\n"); //$NON-NLS-1$
        }
    }

    /**
     * setElementKey changes the nested object permanently, not just for this write.
     */
    protected final void writeSetting(Writer w, String s, WcmPrefsObject o) throws IOException {
        if (o == null || s == null) {
            return;
        }
        o.setElementKey(s);
        o.writeXML(w, false);
    }

    /**
     * Le appelé super() est optionnel. Cette méthode est utile lorsqu'on veut
     * sauvegarder des paramètres qui ne sont pas définis à l'aide d'un objet
     * WcmPrefsObject.
     * 
     * @param w
     */
    protected void saveToXML(Writer w) throws IOException {
        // to be implemented in subclass
    }

    /**
     * Cette méthode est appelée pour initialiser l'objet après qu'on ait chargé
     * son contenu. On utilise initialize() pour construire des variables qui sont
     * basées sur les données de l'objet.
     */
    protected void initialize() {
        // to be implemented in subclass
    }

    /**
     * Le appelé super() est optionnel. Cette méthode est appelée avant de
     * sauvegarder l'objet.
     */
    protected void persist() {
        // to be implemented in subclass
    }

    /**
     * Loads into this instance: entries are added over the existing data without clearing it, and
     * the root's class attribute is ignored, unlike loadPreferences.
     */
    public void load(String sIn) throws Exception {
        Document doc = WcmXMLUtil.getDocumentFromString(sIn);
        load(doc);
    }

    public void load(InputStream in) throws Exception {
        Document doc = WcmXMLUtil.getDocumentFromInputStream(in);
        load(doc);
    }

    public void load(Document doc) throws Exception {
        Element e = doc.getDocumentElement();
        loadObject(e);
    }

    public void load(Element element) throws Exception {
        loadObject(element);
    }

    /**
     * Reads the key and version, then fills data from each child element by its name, skipping
     * unknown names. initialize is called last so subclasses see the complete data.
     */
    private void loadObject(Element objectElement) throws Exception {
        WcmPrefsObject o;
        String objectClass;
        String key;
        String value;
        List elements;
        Element e;
        String localizationKey;
        WcmString localizedValue;
        String type;
        String[] values;
        PrefsLabel label;
        List lst;
        PrefsLabel[] labels;

        // DOM getAttribute returns an empty string when the attribute is absent, so a missing key
        // or version becomes "" here, not null.
        objectKey = objectElement.getAttribute("key"); //$NON-NLS-1$
        version = objectElement.getAttribute("version"); //$NON-NLS-1$
        elements = WcmXMLUtil.getChildElements(objectElement);
        int len = elements.size();
        for (int i = 0; i < len; i++) {
            e = (Element) elements.get(i);
            key = e.getAttribute("key"); //$NON-NLS-1$
            type = e.getNodeName();
            if (type.equals("object")) { //$NON-NLS-1$
                objectClass = e.getAttribute("class"); //$NON-NLS-1$
                // Nested objects get their class the same way as the root does (registry key or
                // class attribute), then load themselves recursively.
                o = createPrefsObject(key, objectClass);
                o.loadObject(e);
                data.put(key, o);
            } else if (type.equals("array")) { //$NON-NLS-1$
                values = loadArray(e);
                data.put(key, values);
            } else if (type.equals("labelArray")) { //$NON-NLS-1$
                labels = loadLabelArray(e);
                data.put(key, labels);
            } else if (type.equals("label")) { //$NON-NLS-1$
                label = loadLabel(e);
                data.put(key, label);
            } else if (type.equals("list")) { //$NON-NLS-1$
                lst = loadList(e);
                data.put(key, lst);
            } else if (type.equals("setting")) { //$NON-NLS-1$
                value = WcmXMLUtil.getElementText(e);
                localizationKey = e.getAttribute("localizationKey"); //$NON-NLS-1$
                // With a localizationKey, the stored text is the WcmString's toString, so writeXML
                // later finds them equal and writes the localizationKey again.
                if (localizationKey != null && localizationKey.length() != 0) {
                    localizedValue = new WcmString(localizationKey, value);
                    value = localizedValue.toString();
                    data.put(LOCALIZED_PREFIX + key, localizedValue);
                }
                // Guards the Hashtable, which would throw on a null value.
                if (value != null) {
                    data.put(key, value);
                }
            }
        }
        initialize();
    }

    /**
     * Every child is treated as an object element, whatever its name, and is built through
     * createPrefsObject.
     */
    private List loadList(Element e) throws Exception {
        Element child;
        String key;
        String sClass;
        WcmPrefsObject o;
        List childObjects;
        List childElements = WcmXMLUtil.getChildElements(e);
        int len = childElements.size();
        childObjects = new ArrayList(len);
        for (int k = 0; k < len; k++) {
            child = (Element) childElements.get(k);
            key = child.getAttribute("key"); //$NON-NLS-1$
            sClass = child.getAttribute("class"); //$NON-NLS-1$
            o = createPrefsObject(key, sClass);
            o.loadObject(child);
            childObjects.add(o);
        }
        return childObjects;
    }

    private PrefsLabel[] loadLabelArray(Element e) {
        Element valueElement;
        // getElementsByTagName searches all descendants, not only direct children.
        NodeList valueNodes = e.getElementsByTagName("label");//$NON-NLS-1$
        int len = valueNodes.getLength();
        PrefsLabel[] arrayValues = new PrefsLabel[len];
        for (int i = 0; i < len; i++) {
            valueElement = (Element) valueNodes.item(i);
            PrefsLabel label = loadLabel(valueElement);
            arrayValues[i] = label;
        }
        return arrayValues;
    }

    private String[] loadArray(Element e) {
        Element valueElement;
        String value;
        String localizationKey;
        // A value with a localizationKey is replaced by its localized text; the key itself is not
        // kept, and writeSetting(String[]) writes plain values only.
        NodeList valueNodes = e.getElementsByTagName("value");//$NON-NLS-1$
        int len = valueNodes.getLength();
        String[] arrayValues = new String[len];
        for (int i = 0; i < len; i++) {
            valueElement = (Element) valueNodes.item(i);
            value = WcmXMLUtil.getElementText(valueElement);
            localizationKey = valueElement.getAttribute("localizationKey");//$NON-NLS-1$
            if (localizationKey != null && localizationKey.length() != 0) {
                value = WcmString.localize(localizationKey, value);
            }
            arrayValues[i] = value;
        }
        return arrayValues;
    }

    /**
     * Associe une clé XML à une classe dérivée de WcmPrefsObject, utilisée lors
     * de la sauvegarde et du chargement.
     */
    public static void registerKey(String sObjectKey, Class c) {
        // Classes that are not WcmPrefsObject subclasses are silently ignored. Registering one key
        // for two classes makes the key point to the later class, so the earlier class then writes
        // a class attribute.
        if (thisClass.isAssignableFrom(c)) {
            registryMap.put(sObjectKey, c);
            registryMap.put(c, sObjectKey);
        }
    }

    /**
     * Resolution order: a registered key with no class attribute gives the registered class, or a
     * plain object if instantiation fails. No class and no registered key gives a plain object.
     * Otherwise the class attribute is loaded by name and must be a subclass, or
     * ClassCastException is thrown. newInstance needs an accessible no-argument constructor.
     */
    private static WcmPrefsObject createPrefsObject(String objectKey, String className) throws Exception {
        Class c = (Class) registryMap.get(objectKey);
        if (c != null && (className == null || className.length() == 0)) {
            try {
                return (WcmPrefsObject) c.newInstance();
            } catch (Exception e) {
                return new WcmPrefsObject();
            }
        }
        if (className == null || className.length() == 0) {
            return new WcmPrefsObject();
        }
        // The class is loaded through this class's loader, and its static initializers are not run
        // until newInstance.
        c = Class.forName(className, false, thisClass.getClassLoader());
        if (!thisClass.isAssignableFrom(c)) {
            throw new ClassCastException(className);
        }
        return (WcmPrefsObject) c.newInstance();
    }

    /**
     * Charge les paramètres et crée l'objet WcmPrefsObject approprié
     * 
     * @param sIn
     * @return
     * @throws Exception
     */
    public static WcmPrefsObject loadPreferences(String sIn) throws Exception {
        Document doc = WcmXMLUtil.getDocumentFromString(sIn);
        return loadPreferences(doc);
    }

    /**
     * Charge les paramètres et crée l'objet WcmPrefsObject approprié
     * 
     * @param in
     * @return
     * @throws Exception
     */
    public static WcmPrefsObject loadPreferences(InputStream in) throws Exception {
        Document doc;
        try {
            // The caller's stream is closed here even when parsing fails, unlike
            // load(InputStream), which leaves it open.
            doc = WcmXMLUtil.getDocumentFromInputStream(new BufferedInputStream(in));
        } finally {
            in.close();
        }
        return loadPreferences(doc);
    }

    /**
     * Charge les paramètres et crée l'objet WcmPrefsObject approprié
     * 
     * @param doc
     * @return
     * @throws Exception
     */
    public static WcmPrefsObject loadPreferences(Document doc) throws Exception {
        String key;
        String sClass;
        WcmPrefsObject prefsObject;
        Element rootElement = doc.getDocumentElement();
        key = rootElement.getAttribute("key"); //$NON-NLS-1$
        String type = rootElement.getNodeName();
        // A root element not named "object" yields null instead of an exception.
        if (type != null && type.equals("object")) { //$NON-NLS-1$
            sClass = rootElement.getAttribute("class"); //$NON-NLS-1$
            prefsObject = createPrefsObject(key, sClass);
            prefsObject.loadObject(rootElement);
            return prefsObject;
        }
        return null;
    }

    /**
     * Crée une copie de l'objet WcmPrefsObject. Vous pouvez le redéfinir dans une classe qui hérite de WcmPrefsObject.
     */
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: new tables, but nested objects, arrays, labels and lists are shared with
        // the original.
        WcmPrefsObject p = (WcmPrefsObject) super.clone();
        p.data = new Hashtable(data);
        p.attributes = new Hashtable(attributes);
        return p;
    }

    public int hashCode() {
        try {
            // Each call runs persist and saveToXML and builds the whole XML; an IOException gives
            // 0.
            return toXML().hashCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Vérifie si l'objet ne contient que des valeurs identiques. Cette méthode peut être lente.
     */
    public boolean equals(Object o) {
        // Two objects are equal when their XML text matches, which covers element key, version,
        // class attribute and settings.
        if (!(o instanceof WcmPrefsObject)) {
            return false;
        }
        WcmPrefsObject p = (WcmPrefsObject) o;
        try {
            // The exception path covers a failing hook or writer; any failure counts as not equal.
            String xml = toXML();
            String other = p.toXML();
            boolean isEqual = xml.equals(other);
            return isEqual;
        } catch (Exception e) {
            // nothing to do
        }
        return false;
    }

    /**
     * The key attribute is kept in keyAttribute, so a label read from a labelArray is written back
     * under its own key.
     */
    public static PrefsLabel loadLabel(Element e) {
        PrefsLabel lbl = new PrefsLabel();
        lbl.localizationKey = e.getAttribute("localizationKey"); //$NON-NLS-1$
        lbl.keyAttribute = e.getAttribute("key"); //$NON-NLS-1$

        lbl.resourceMap = new Hashtable();
        lbl.defaultResource = WcmXMLUtil.getChildElementText(e, "resource");//$NON-NLS-1$

        // This also finds the default resource, but the locale check below skips it.
        NodeList resourceNodes = e.getElementsByTagName("resource");//$NON-NLS-1$
        int len = resourceNodes.getLength();
        Element resourceElement;
        String locale;
        String value;
        for (int i = 0; i < len; i++) {
            resourceElement = (Element) resourceNodes.item(i);
            locale = resourceElement.getAttribute("locale"); //$NON-NLS-1$
            if ((locale != null) && (locale.length() != 0)) {
                value = WcmXMLUtil.getElementText(resourceElement);
                // A null text is stored as "", because the Hashtable cannot hold null.
                if (value == null) {
                    value = ""; //$NON-NLS-1$
                }
                lbl.resourceMap.put(locale, value);
            }
        }
        return lbl;
    }

}
