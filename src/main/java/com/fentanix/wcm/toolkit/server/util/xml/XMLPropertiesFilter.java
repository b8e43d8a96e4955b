package com.fentanix.wcm.toolkit.server.util.xml;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XMLProterties Filter DOM
 * 
 */
public class XMLPropertiesFilter extends WcmDocumentImpl {

    public static final String XPATH_OBJECTSTORES = "/propertiesfilter/objectstores";

    /** Element Name constants */
    public static final String ELEM_OBJECTSTORE = "objectstore";
    /**
     * Some of these constants also serve as attribute names: name, type, locale and
     * localizationkey.
     */
    public static final String ELEM_OBJECT = "object";
    public static final String ELEM_TYPE = "type";
    public static final String ELEM_NAME = "name";
    public static final String ELEM_PROPERTIES = "properties";
    public static final String ELEM_PROPERTY = "property";
    public static final String ELEM_LABEL = "label";
    public static final String ELEM_LOCALE = "locale";
    public static final String ELEM_LOCALIZATIONKEY = "localizationkey";
    private final static String LOCALIZATION_KEY_PREFIX = "properties.";    

    /**
     * Empty XML properties filter definition.
     */
    public static final String EMPTY_XML = "<?xml version='1.0'?>\n" +
                                           "<propertiesfilter version='1.0'>\n" +
                                           "<objectstores></objectstores>\n" +
                                           "</propertiesfilter>\n";

    public XMLPropertiesFilter(Document newXML) {
        super(newXML);
    }

    /**
     * Method that retrieves the objectstores element node in the document. If there is no
     * document, an empty properties filter document is created first.
     * 
     * @return Element representing the objectstores
     */
    public Element getObjectStores() throws Exception {
        // A filter built on a null document is filled on first use with EMPTY_XML. Every method
        // below relies on this.
        if (getThis() == null) {
            thisDoc = getNormalizedDOM();
        }

        return getElement(XPATH_OBJECTSTORES);
    }

    /**
     * Public method that checks if an objectstore exists according to given objectStoreName.
     * 
     * @return boolean true/false
     */
    public boolean isObjectStoreExist(String objectStoreName) throws Exception {
        Element objectStores = getObjectStores();
        // The store name is placed inside single quotes in the lookup path. This lookup creates
        // nothing.
        Element objectStore = getElement(objectStores, ELEM_OBJECTSTORE + "[@" + ELEM_NAME
                                                       + "='" + objectStoreName + "']");
        return objectStore != null;
    }

    /**
     * Public method that checks if an object exists under an objectstore according to given
     * objectStoreName and objectType.
     * 
     * @return true/false
     */
    public boolean isObjectExist(String objectStoreName, String type) throws Exception {
        Element objectStores = getObjectStores();
        Element objectStore = getElement(objectStores, ELEM_OBJECTSTORE + "[@" + ELEM_NAME
                                                       + "='" + objectStoreName + "']");
        if (objectStore != null) {
            Element object = getElement(objectStore, ELEM_OBJECT + "[@" + ELEM_TYPE + "='" + type
                                                     + "']");
            return object != null;
        }
        return false;
    }    
    
    /**
     * Public method that returns an element node whose name equal objectstore, creating it if
     * it does not exist.
     * 
     * @return Element
     */
    public Element getObjectStore(String objectStoreName) throws Exception {
        // Creates the objectstore when it is missing. Every getter built on this, including
        // getProperty and getLabel, can therefore add empty objectstore, object and properties
        // elements to the document.
        Element objectStores = getObjectStores();
        Element objectStore = getElement(objectStores, ELEM_OBJECTSTORE + "[@" + ELEM_NAME
                                                       + "='" + objectStoreName + "']");
        if (objectStore == null) {
            objectStore = createObjectStore(objectStoreName);
        }

        return objectStore;

    }

    /**
     * Public method that returns an object element node under the object store according to
     * given objectStoreName and objectType, creating it if it does not exist.
     * 
     * @return Element
     */
    public Element getObject(String objectStoreName, String type) throws Exception {
        Element objectStore = getObjectStore(objectStoreName);
        Element object = getElement(objectStore, ELEM_OBJECT + "[@" + ELEM_TYPE + "='" + type + "']");
        if (object == null) {
            object = createObject(objectStoreName, type);
        }
        return object;
    }

    /**
     * Get a "properties" Element from under an object.
     * 
     * @param objectStoreName
     *            objectstore
     * @param type
     *            object class under objectstore
     * @return properties
     */
    public Element getProperties(String objectStoreName, String type) throws Exception {
        Element object = getObject(objectStoreName, type);
        Element properties = getElement(object, ELEM_PROPERTIES);
        if (properties == null) {
            properties = createProperties(objectStoreName, type);
        }
        return properties;
    }

    /**
     * Obtain the property Element from objectstores whose name equals symName.
     * 
     * @param objectStoreName
     *            objectstore
     * @param type
     *            object class under objectstore
     * @param symName
     *            symbolic name of the property
     * @return Element
     */
    public Element getProperty(String objectStoreName, String type, String symName)
        throws Exception {
        Element properties = getProperties(objectStoreName, type);
        // Returns null when the property is missing. The containers above it may still have been
        // created.
        Element property = getElement(properties, ELEM_PROPERTY + "[@" + ELEM_NAME + "='" + symName
                                                  + "']");

        return property;
    }

    /**
     * Obtain the label of a property according to objectStore, objectType, propertySymName and
     * locale
     * 
     * @param objectStoreName
     *            objectstore
     * @param type
     *            object class under objectstore
     * @param symName
     *            symbolic name of the property
     * @param locale
     *            locale of the label
     * @return label String
     */
    public String getLabel(String objectStoreName, String type, String symName, Locale locale)
        throws Exception {
        Element property = getProperty(objectStoreName, type, symName);

        if (property != null) {
            // A null locale means English.
            if (locale == null) {
                locale = Locale.ENGLISH;
            }

            // Labels are matched by language only. Locale.UK and Locale.US share the "en" label,
            // and Locale.FRANCE reads "fr".
            String sLocale = locale.getLanguage();

            Element label = getElement(property, ELEM_LABEL + "[@" + ELEM_LOCALE + "='" + sLocale
                                                 + "']");

            if (label != null) {
                return WcmXMLUtil.getElementText(label);
            }
        }

        return null;
    }

    /**
     * Obtain localization key of a property according to objectStore, objectType, and
     * propertySymName.
     * 
     * @param objectStoreName
     *            objectstore
     * @param type
     *            object class under objectstore
     * @param symName
     *            symbolic name of the property
     * @return localization key
     */
    public String getPropertyLocalizationKey(String objectStoreName, String type, String symName)
        throws Exception {
        String value = null;
        Element property = getProperty(objectStoreName, type, symName);

        if (property != null) {
            NamedNodeMap al = property.getAttributes();

            // Returns null when either the property or its localizationkey attribute is missing.
            Node key = al.getNamedItem(ELEM_LOCALIZATIONKEY);
            if (key != null) {
                value = key.getNodeValue();
            }
        }
        return value;
    }

    /**
     * Public method that creates an Element whose name is objectstore and sets the name attribute
     * of it and appends it to the objectstores node.
     */
    public Element createObjectStore(String objectStoreName) throws Exception {
        Element objectStores = getObjectStores();
        // No check for an existing store of the same name, so calling this twice adds two
        // objectstore elements with one name.
        Element objectStore = getThis().createElement(ELEM_OBJECTSTORE);
        setNodeAttribute(objectStore, ELEM_NAME, objectStoreName);
        objectStores.appendChild(objectStore);
        return objectStore;
    }

    /**
     * Public method that creates an Element whose name is object and sets the type attribute
     * of it and appends it as a child of objectstore node.
     */
    public Element createObject(String objectStoreName, String type) throws Exception {
        // Creates the parent objectstore if it is missing. The object is appended even when one of
        // this type already exists.
        Element objectStore = getObjectStore(objectStoreName);
        Element object = getThis().createElement(ELEM_OBJECT);
        setNodeAttribute(object, ELEM_TYPE, type);
        objectStore.appendChild(object);
        return object;
    }

    /**
     * Public method that creates an Element whose name is properties and appends it as a child of
     * object node.
     */
    public Element createProperties(String objectStoreName, String type) throws Exception {
        Element object = getObject(objectStoreName, type);
        Element properties = getThis().createElement(ELEM_PROPERTIES);
        object.appendChild(properties);
        return properties;
    }

    /**
     * Public method that creates an Element whose name is property and appends it as a child of
     * properties node.
     */
    public Element createProperty(String objectStoreName, String type, String symName)
        throws Exception {
        Element properties = getProperties(objectStoreName, type);
        Element property = getThis().createElement(ELEM_PROPERTY);
        setNodeAttribute(property, ELEM_NAME, symName);
        // The key is "properties." + type + "." + symName. For example, type "Document" and
        // symName "Title" give "properties.Document.Title".
        setNodeAttribute(property, ELEM_LOCALIZATIONKEY, LOCALIZATION_KEY_PREFIX + type + "." +
                                                              symName);
        properties.appendChild(property);
        return property;
    }

    /**
     * Public method that creates label for property under the given properties node.
     */
    public Element createLabel(String objectStoreName, String type, String symName, Locale locale,
                               String displayName) throws Exception {
        // Creates the property, and any missing containers, before setting the label.
        Element property = getProperty(objectStoreName, type, symName);
        if (property == null) {
            property = createProperty(objectStoreName, type, symName);
        }
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        Element label = getElement(property, ELEM_LABEL + "[@" + ELEM_LOCALE + "='" +
                                             locale.getLanguage() + "']");
        // Keeps one label per language by overwriting an existing label rather than adding a
        // second.
        if (label != null) {
            WcmXMLUtil.setElementText(label, displayName);
        } else {
            label = getThis().createElement(ELEM_LABEL);
            WcmXMLUtil.setElementText(label, displayName);
            setNodeAttribute(label, ELEM_LOCALE, locale.getLanguage());
            property.appendChild(label);
        }
        return label;
    }

    /**
     * Public method that removes a label for property under the given properties node.
     */
    public Element removeLabel(String objectStoreName, String type, String symName, Locale locale)
        throws Exception {
        Element property = getProperty(objectStoreName, type, symName);
        if (property != null) {
            if (locale == null) {
                locale = Locale.ENGLISH;
            }
            String sLocale = locale.getLanguage();
            Element label = getElement(property, ELEM_LABEL + "[@" + ELEM_LOCALE + "='" + sLocale
                                                 + "']");
            if (label != null) {
                property.removeChild(label);
            }
            // When the last label is gone, the property element itself is removed. The removed
            // label, or null if none matched, is returned.
            Element anyLabel = getElement(property, ELEM_LABEL);
            if (anyLabel == null) {
                Element properties = getProperties(objectStoreName, type);
                if (properties != null) {
                    properties.removeChild(property);
                }
            }
            return label;
        }
        return null;
    }

    /**
     * Method that deletes associated object with object store.
     */
    public void removeObject(String objectStoreName, String type) throws Exception {
        // Looks elements up directly instead of through getObjectStore, so removing from a missing
        // store creates nothing.
        Element objectStores = getObjectStores();
        Element objectStore = getElement(objectStores, ELEM_OBJECTSTORE + "[@" + ELEM_NAME
                                                       + "='" + objectStoreName + "']");

        if (objectStore != null) {
            Element object = getElement(objectStore, ELEM_OBJECT + "[@" + ELEM_TYPE + "='" + type
                                                     + "']");
            if (object != null) {
                objectStore.removeChild(object);
            }
        }
    }

    /**
     * Method that copies objecttype node tree default node tree defined under default objectstore
     * to new objectstore.
     */
    public void copyNodeTree(String defaultObjectStore, String objectStoreName, String objectType)
        throws Exception {
        Element objectStores = getObjectStores();
        // getObject creates the default store and object when they are missing. Copying from an
        // absent default therefore yields an empty object element.
        Element defaultObjectType = getObject(defaultObjectStore, objectType);
        if (defaultObjectType != null && !isObjectExist(objectStoreName, objectType)) {
            // The deep clone keeps the type attribute and the whole properties subtree.
            Element newObjectType = (Element) defaultObjectType.cloneNode(true); // clone node tree
            Element newObjectStore = getObjectStore(objectStoreName);
            newObjectStore.appendChild(newObjectType);
            // getObjectStore has already appended the store. This second append moves it to the
            // end of objectstores rather than adding a copy.
            objectStores.appendChild(newObjectStore);
        }
    }

    /**
     * Method that sets an element's attribute value.
     */
    protected void setNodeAttribute(Node node, String attrName, String attrValue) {
        NamedNodeMap al = node.getAttributes();
        // Only elements have an attribute map. For other node types nothing is set.
        if (al != null) {
            Node attrNode = getThis().createAttribute(attrName);
            attrNode.setNodeValue(attrValue);
            // setNamedItem replaces any existing attribute with the same name, so repeated calls
            // overwrite it.
            al.setNamedItem(attrNode);
        }
    }

    /**
     * Static Method that returns an empty properties filter; Used as a reference, and for creating
     * new config files.
     */
    public static Document getNormalizedDOM() throws Exception {
        // Parses EMPTY_XML again on each call, so every caller gets its own document.
        Document newDoc = WcmXMLUtil.getDocumentFromString(XMLPropertiesFilter.EMPTY_XML);
        return newDoc;
    }
}
