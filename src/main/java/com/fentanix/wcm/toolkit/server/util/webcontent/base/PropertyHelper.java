package com.fentanix.wcm.toolkit.server.util.webcontent.base;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.ValueObject;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.webcontent.SpecialProperties;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * PropertyHelper abtracts the property maps and functionality used by
 * container objects.
 * 
 */
public abstract class PropertyHelper
{
    /**
     * Text flags read from the XML. "1" marks a property as modified or read-only. "1" and "0" are
     * also accepted as boolean values.
     */
    private final static String TRUE = "1";

    private final static String FALSE = "0";

    /**
     * Both maps stay null until a reset or initializePropertyMaps call has a non-null node source.
     * Each rebuild replaces them with new instances.
     */
    public PropertyMap propertyMap = null;

    public PropertyMap specialPropertyMap = null;

    /**
     * Each constructor sets only one of propertiesNodeList and propertyNodes; reset prefers the
     * NodeList.
     */
    private NodeList propertiesNodeList = null;

    private List propertyNodes = null;

    protected String objectStoreName;

    /**
     * Creates an instance of PropertyHelper.
     * 
     * @param String
     *            objectStoreName - the name of the ObjectStore that contains
     *            the property values.
     * @param NodeList
     *            propertiesNodeList - contains property values as XML to
     *            initialize the Property objects.
     */
    public PropertyHelper(String objectStoreName, NodeList propertiesNodeList)
    {
        this.objectStoreName = objectStoreName;
        this.propertiesNodeList = propertiesNodeList;
    }

    /**
     * Creates an instance of PropertyHelper.
     * 
     * @param String
     *            objectStoreName - the name of the ObjectStore that contains
     *            the property values.
     * @param List
     *            propertyNodes - contains property values as XML to initialize
     *            the Property objects.
     */
    public PropertyHelper(String objectStoreName, List propertyNodes)
    {
        this.objectStoreName = objectStoreName;
        this.propertyNodes = propertyNodes;
    }

    /**
     * Abstract method called by methods in the class. The implementor of the
     * class must know how to dereference an object ID.
     * 
     * @param int
     *            objectType - WCMAPI constant for the expected object type.
     * @param String
     *            id - the object ID.
     * @return BaseObject
     * @throws Exception
     */
    protected abstract BaseObject getObject(int objectType, String id)
            throws Exception;

    /**
     * Resets the PropertyMap objects.
     * 
     * @param boolean
     *            refresh - if true, re-initializes the PropertyMap objects.
     * @throws Exception
     */
    private void reset(boolean refresh) throws Exception
    {
        // When the chosen source is null, the maps are left as they were, which may be null.
        if (propertiesNodeList != null)
        {
            this.initializePropertyMaps(propertiesNodeList, refresh);
        } else
        {
            this.initializePropertyMaps(propertyNodes, refresh);
        }
    }

    /**
     * Initializes the PropertyMap objects.
     * 
     * @param NodeList
     *            propertiesNodeList
     * @param boolean
     *            refresh - if true, re-initializes the PropertyMap objects.
     * @throws Exception
     */
    public void initializePropertyMaps(NodeList propertiesNodeList,
            boolean refresh) throws Exception
    {
        // Rebuilds only on refresh or when either map is missing. New maps are created rather than
        // cleared, so a map returned earlier by getPropertyMap keeps its old entries.
        if ((refresh || (propertyMap == null) || (specialPropertyMap == null))
                && propertiesNodeList != null)
        {
            propertyMap = new PropertyMap();
            specialPropertyMap = new PropertyMap();

            for (int index = 0; index < propertiesNodeList.getLength(); index++)
            {
                Node nodeParent = propertiesNodeList.item(index);
                assignProperty(objectStoreName, nodeParent, propertyMap,
                        specialPropertyMap);
            }
        }
    }

    /**
     * Initializes the PropertyMap objects.
     * 
     * @param List
     *            propertyNodes
     * @param boolean
     *            refresh - if true, re-initializes the PropertyMap objects.
     * @throws Exception
     */
    public void initializePropertyMaps(List propertyNodes, boolean refresh)
            throws Exception
    {
        // Same rule as the NodeList overload. Each list element must be a DOM Node or the cast
        // throws ClassCastException.
        if ((refresh || (propertyMap == null) || (specialPropertyMap == null))
                && propertyNodes != null)
        {
            propertyMap = new PropertyMap();
            specialPropertyMap = new PropertyMap();

            Node nodeParent;

            Iterator i = propertyNodes.iterator();
            while (i.hasNext())
            {
                nodeParent = (Node) i.next();
                assignProperty(objectStoreName, nodeParent, propertyMap,
                        specialPropertyMap);
            }
        }
    }

    /**
     * Assigns properties to the proper PropertyMap.
     * 
     * @param Node
     *            nodeParent - the parent node.
     * @param PropertyMap
     *            propertyMap - default PropertyMap.
     * @param PropertyMap
     *            specialPropertyMap - PropertyMap containing special
     *            properties.
     * @throws Exception
     */
    private void assignProperty(String objectStoreName, Node nodeParent,
            PropertyMap propertyMap, PropertyMap specialPropertyMap)
            throws Exception
    {
        PropertyMapEntry pme = getPropertyFromNode(objectStoreName, nodeParent);

        // Every property lands in exactly one of the two maps. A repeated symbolic name replaces
        // the earlier entry in that map, so the last node wins.
        if (pme == null)
        {
            return;
        } else if (SpecialProperties.isSpecialProperty(pme.getKey()))
        {
            specialPropertyMap.putEntry(pme);
        } else
        {
            propertyMap.putEntry(pme);
        }

    }

    /**
     * Returns a Properties object containing only the modified Property objects
     * found in the default Property Map.
     * 
     * @param boolean
     *            refresh - if true, re-initializes the PropertyMap objects.
     * @return Properties - new Properties object with only the modified
     *         properties.
     * @throws Exception
     */
    public Properties getProperties(boolean refresh) throws Exception
    {
        return getProperties(objectStoreName, refresh);
    }

    /**
     * Returns a Properties object containing all of the Property objects found
     * in the default Property Map.
     * 
     * @param boolean
     *            refresh - if true, re-initializes the PropertyMap objects.
     * @return Properties - new Properties object with all the properties.
     * @throws Exception
     */
    public Properties getAllProperties(boolean refresh) throws Exception
    {
        return getProperties(objectStoreName, true, refresh);
    }

    /**
     * Returns a Properties object containing the modified Property objects
     * found in the default Property Map based on the specified ObjectStore.
     * 
     * @param String
     *            objectStoreName - name of the ObjectStore.
     * @param boolean
     *            refresh - if true, re-initializes the PropertyMap objects.
     * @return Properties - new Properties object with the modified properties.
     * @throws Exception
     */
    public Properties getProperties(String objectStoreName, boolean refresh)
            throws Exception
    {
        return getProperties(objectStoreName, false, refresh);
    }

    /**
     * Returns a Properties object containing the Property objects found
     * in the default Property Map based on the specified ObjectStore.
     * 
     * @param String
     *            objectStoreName - name of the ObjectStore.
     * @param boolean
     *            getAll - if true, retrieve all the writable and modified
     *            Property objects; if false, retrieve only the modified
     *            Property objects.
     * @param boolean
     *            refresh - if true, re-initializes the PropertyMap objects.
     * @return Properties - new Properties object.
     * @throws Exception
     */
    private Properties getProperties(String objectStoreName, boolean getAll,
            boolean refresh) throws Exception
    {
        Properties props = ObjectFactory.getProperties();

        // Reset runs before reading. With refresh true, Property objects replaced through
        // PropertyMapEntry.setValue are dropped and everything is rebuilt from the XML.
        this.reset(refresh);
        if (propertyMap != null)
        {
            PropertyMapEntry entry;
            // entrySet returns a copy, so the order of properties in the result is unspecified.
            Iterator i = propertyMap.entrySet().iterator();
            while (i.hasNext())
            {
                entry = (PropertyMapEntry) i.next();
                // Modified entries are always included, even read-only ones; getAll adds
                // unmodified writable ones. Example: A is modified and read-only, B unmodified and
                // writable, C unmodified and read-only. The result is {A} when getAll is false and
                // {A, B} when true. Special properties are never included.
                if ((getAll && !entry.isReadonly()) || entry.isModified())
                {
                    props.add(entry.getValue());
                }
            }
        }

        return props;
    }

    /**
     * Returns the PropertyMap containing all properties except special
     * properties.
     * 
     * @param boolean
     *            refresh - if true, re-initializes the PropertyMap objects.
     * 
     * @return PropertyMap
     * @throws Exception
     */
    protected PropertyMap getPropertyMap(boolean refresh) throws Exception
    {
        // Returns the map itself; after a refresh, callers must call again to see the rebuilt one.
        this.reset(refresh);
        return propertyMap;
    }

    /**
     * Returns the PropertyMap containing all special properties.
     * 
     * @param boolean
     *            refresh - if true, re-initializes the PropertyMap objects.
     * 
     * @return PropertyMap
     * @throws Exception
     */
    protected PropertyMap getSpecialPropertyMap(boolean refresh)
            throws Exception
    {
        this.reset(refresh);
        return specialPropertyMap;
    }

    /**
     * Returns a non-literal object dereferenced from the node.
     * 
     * @param objectType -
     *            WCMAPI constant for the expected object type.
     * @param valueNode
     * @return a non-literal object dereferenced from the node.
     * @throws Exception
     */
    private BaseObject getObjectFromNode(int objectType, Node valueNode)
            throws Exception
    {
        // Only direct child elements named id, in any case, are read. When several occur, the last
        // one is used.
        BaseObject o = null;
        String valueId = null;
        NodeList valueChildren = valueNode.getChildNodes();
        for (int index = 0; index < valueChildren.getLength(); index++)
        {
            // Get the ID.
            Node child = valueChildren.item(index);
            if (child instanceof Element)
            {
                Element element = (Element) child;
                String nodeName = element.getTagName();
                if (nodeName.equalsIgnoreCase("id"))
                {
                    valueId = element.getFirstChild().getNodeValue();
                }
            }
        }

        // An absent or empty ID yields null without calling getObject.
        if (valueId != null && valueId.length() > 0)
        {
            o = getObject(objectType, valueId);
        }

        return o;
    }

    /**
     * Returns a PropertyMapEntry object.
     * 
     * @param propertyNode
     * @return a PropertyMapEntry object.
     * @throws Exception
     */
    private PropertyMapEntry getPropertyFromNode(String objectStoreName,
            Node propertyNode) throws Exception
    {
        NodeList nodeListChildren = propertyNode.getChildNodes();
        Property prop = null;
        PropertyMapEntry pme = null;
        // Defaults apply when a child element is absent. No datatype means type 8, no objecttype
        // means 0, and neither value nor values means a single null value.
        String sID = "";
        String sType = "8";
        int objectType = 0;
        Node valuesNode = null;
        Node valueNode = null;
        boolean singleValue = true;
        String nodeValue = "";

        boolean isModified = false;
        boolean isReadonly = false;

        // Child tags are matched ignoring case. When both value and values occur, whichever comes
        // last decides between single and multi-valued.
        for (int index1 = 0; index1 < nodeListChildren.getLength(); index1++)
        {
            final Node nodeChild = nodeListChildren.item(index1);

            if (nodeChild instanceof Element)
            {
                final Element e = (Element) nodeChild;
                final String nodeName = e.getTagName();

                if (nodeName.equalsIgnoreCase("symname"))
                {
                    // Get the symName.
                    sID = nodeChild.getFirstChild().getNodeValue();
                } else if (nodeName.equalsIgnoreCase("state"))
                {
                    // Get the modified state.
                    nodeValue = nodeChild.getFirstChild().getNodeValue();
                    // The state flag is compared ignoring case and the isreadonly flag exactly;
                    // both accept only "1" as true.
                    isModified = nodeValue != null
                            && nodeValue.equalsIgnoreCase(TRUE);
                } else if (nodeName.equalsIgnoreCase("datatype"))
                {
                    // Get the Type.
                    sType = nodeChild.getFirstChild().getNodeValue();
                } else if (nodeName.equalsIgnoreCase("isreadonly"))
                {
                    // Get the readonly tag.
                    nodeValue = nodeChild.getFirstChild().getNodeValue();
                    isReadonly = nodeValue != null && nodeValue.equals(TRUE);
                } else if (nodeName.equalsIgnoreCase("objecttype"))
                {
                    // Get the object type.
                    String sObjectType = nodeChild.getFirstChild()
                            .getNodeValue();
                    // A non-numeric objecttype throws NumberFormatException and aborts building
                    // the whole map.
                    objectType = Integer.parseInt(sObjectType);
                } else if (nodeName.equalsIgnoreCase("value"))
                {
                    singleValue = true;
                    valueNode = nodeChild;
                } else if (nodeName.equalsIgnoreCase("values"))
                {
                    singleValue = false;
                    valuesNode = nodeChild;
                }
            }
        }

        // Without a symbolic name no entry is built and null is returned.
        if (sID != null && sID.length() > 0)
        {
            prop = ObjectFactory.getProperty(sID);
            if (singleValue)
            {
                if (valueNode == null)
                {
                    prop.setValue((BaseObject) null);
                } else
                {
                    // A single value of type 7 goes through getObjectFromNode, which reads only
                    // direct id children; other types use getSingleValue.
                    if (Integer.valueOf(sType).intValue() == 7)
                    {
                        prop.setValue(getObjectFromNode(objectType, valueNode));
                    } else
                    {
                        setSingleValue(prop, getSingleValue(valueNode), Integer
                                .parseInt(sType), objectStoreName, objectType);
                    }
                }
            } else
            {
                if (valuesNode == null)
                {
                    prop.setValue((BaseObject) null);
                } else
                {
                    Values values = createMultiValues(valuesNode, Integer
                            .parseInt(sType), objectStoreName, objectType);
                    // A values element with no usable value children ends up as a null property
                    // value, not an empty list.
                    if (values == null)
                    {
                        prop.setValue((BaseObject) null);
                    } else
                    {
                        prop.setValue(values);
                    }
                }
            }

            pme = new PropertyMapEntry(sID, prop, isModified, isReadonly);
        }

        return pme;
    }

    /**
     * Returns a Values object
     * 
     * @param multiValues
     * @param objectType
     * @return a Values object, or null if no values were found
     * @throws Exception
     */
    private Values createMultiValues(Node multiValues, int type,
            String objectStoreName, int objectType) throws Exception
    {
        NodeList nodeListChildren = multiValues.getChildNodes();
        Values values = ObjectFactory.getValues();

        for (int index1 = 0; index1 < nodeListChildren.getLength(); index1++)
        {
            final Node nodeChild = nodeListChildren.item(index1);

            if (nodeChild instanceof Element)
            {
                final Element e = (Element) nodeChild;
                final String nodeName = e.getTagName();

                if (nodeName.equalsIgnoreCase("value"))
                {
                    final String sValue = getSingleValue(nodeChild);
                    // Empty strings are kept only for type 8, and setSingleValue then stores them
                    // as a null Value. Example with type 8 and children "" and "x": two Values,
                    // the first null. With type 5, only "x" is added.
                    if (sValue != null
                            && (sValue.length() > 0 || type == 8))
                    {
                        Value value = ObjectFactory.getValue();
                        setSingleValue(value, sValue, type, objectStoreName,
                                objectType);
                        values.add(value);
                    }
                }
            }
        }

        // Null, not an empty Values, tells the caller that nothing was found.
        if (values.size() == 0)
        {
            values = null;
        }

        return values;
    }

    /**
     * Return a single property value as String.
     * 
     * @return String
     */
    private static String getSingleValue(Node nodeChild)
    {
        // getElementsByTagName searches all descendants and matches "id" case-sensitively, unlike
        // the other tag checks here. An id element without text, or a value element without
        // children, yields null.
        String sValue = null;

        Element e = (Element) nodeChild;
        NodeList ids = e.getElementsByTagName("id");

        if (ids.getLength() > 0)
        {
            Node idNode = ids.item(0);
            if (idNode.hasChildNodes())
            {
                sValue = idNode.getFirstChild().getNodeValue();
            }
        } else
        {
            if (nodeChild.hasChildNodes())
            {
                sValue = nodeChild.getFirstChild().getNodeValue();
            } else
            {
                sValue = null;
            }
        }

        return sValue;
    }

    /**
     * Sets a String as either a String or an ID property value.
     * 
     * @param Property
     *            prop
     * @param String
     *            sValue
     * @param int iType - 
     *           TYPE_STRING_STR, TYPE_BOOLEAN_STR, TYPE_DATE_TIME_STR,
     *           TYPE_FLOAT_STR, TYPE_ID, TYPE_INTEGER_STR, TYPE_OBJECT_FOR_SYMBOLIC_NAME, TYPE_STRING_STR
     *           
     * @param objectStoreName - the name of the ObjectStore that contains the
     *            property.
     * @param objectType - WCMAPI constant for the expected object type.
     * @throws Exception
     */
    private void setSingleValue(Property prop, String sValue, int iType,
            String objectStoreName, int objectType) throws Exception
    {
        // Null and empty text always become a null value whatever the type code, so setValue never
        // receives an empty string from here.
        if (sValue == null || sValue.length() == 0)
        {
            prop.setValue((BaseObject) null);
        } else
        {
            setValue(prop, sValue, iType, objectStoreName, objectType);
        }
    }

    /**
     * Sets a String as either a String or an ID property value.
     * 
     * @param Value
     *            value
     * @param String
     *            sValue
     * @param int iType - 
     *           TYPE_STRING_STR, TYPE_BOOLEAN_STR, TYPE_DATE_TIME_STR,
     *           TYPE_FLOAT_STR, TYPE_ID, TYPE_INTEGER_STR, TYPE_OBJECT_FOR_SYMBOLIC_NAME, TYPE_STRING_STR
     *           
     * @param objectStoreName - the name of the ObjectStore that contains the
     *            property.
     * @param objectType - WCMAPI constant for the expected object type.
     * @throws Exception
     */
    public void setSingleValue(Value value, String sValue, int iType,
            String objectStoreName, int objectType) throws Exception
    {
        if (sValue == null || sValue.length() == 0)
        {
            value.setValue((BaseObject) null);
        } else
        {
            setValue(value, sValue, iType, objectStoreName, objectType);
        }
    }

    /**
     * Sets a String as either a String, ID, or non-literal object value.
     * 
     * @param Object
     *            target
     * @param String
     *            sValue
     * @param int iType - 
     *           TYPE_STRING_STR, TYPE_BOOLEAN_STR, TYPE_DATE_TIME_STR,
     *           TYPE_FLOAT_STR, TYPE_ID, TYPE_INTEGER_STR, TYPE_OBJECT_FOR_SYMBOLIC_NAME, TYPE_STRING_STR
     *           
     * @param objectStoreName - the name of the ObjectStore that contains the
     *            property.
     * @param objectType - WCMAPI constant for the expected object type.
     * @throws Exception
     * @throws WcmException
     */
    public void setValue(Object target, String value, int iType,
            String objectStoreName, int objectType) throws Exception
    {
        // Throws WcmException unless target is a Value or a Property.
        ValueWrapper v = new ValueWrapper(target);

        // Type codes as handled here: 2 boolean, 3 date, 4 double, 5 and 8 string, 6 int, and 7 an
        // object looked up through getObject. Any other code throws WcmException.
        switch (iType)
        {
        case 2:
            // Example: "1" gives true and "0" false. "TRUE" or "true" give true through
            // Boolean.valueOf, and any other text such as "yes" gives false.
            if (value.equalsIgnoreCase(TRUE))
            {
                v.setValue(true);
            } else if (value.equalsIgnoreCase(FALSE))
            {
                v.setValue(false);
            } else
            {
                v.setValue(Boolean.valueOf(value).booleanValue());
            }
            break;
        case 3:
            v.setValue(WcmDateUtil.parseISODateTimeNoShift(value));
            break;
        case 4:
            // Malformed text throws NumberFormatException.
            v.setValue(Double.parseDouble(value));
            break;
        case 5:
        case 8:
            v.setValue(value);
            break;
        case 6:
            // Text that is not an integer, or is outside the int range, throws
            // NumberFormatException.
            v.setValue(Integer.parseInt(value));
            break;
        case 7:
            // objectType is passed through unchanged; getObject decides how the text is
            // dereferenced.
            v.setValue(getObject(objectType, value));
            break;
        default:
            throw new WcmException(
                    "server.PropertyNodeContainer.InvalidParameter",
                    "Invalid parameter.");
        }

    }

    /**
     * This class is used to compensate for the lack of a public Entry class in
     * HashMap.
     * 
     * 
     */
    public class PropertyMap
    {
        /**
         * Keyed by symbolic name, with PropertyMapEntry values.
         */
        HashMap propertyMap = new HashMap();

        /**
         * Returns a PropertyMapEntry based on the symbolic name for the
         * property.
         * 
         * @param key -
         *            the symbolic name of the property.
         * @return the PropertyMapEntry corresponding to the specified key or
         *         null if none exists.
         */
        public PropertyMapEntry get(String key)
        {
            return (PropertyMapEntry) propertyMap.get(key);
        }

        /**
         * Sets a PropertyMapEntry.
         * 
         * @param PropertyMapEntry
         *            pme
         * @return the previous entry for the same key, or null
         */
        public PropertyMapEntry putEntry(PropertyMapEntry pme)
        {
            // Keyed by the entry's own key, so a second entry with the same symbolic name replaces
            // the first, which is returned.
            return (PropertyMapEntry) propertyMap.put(pme.getKey(), pme);
        }

        /**
         * Returns a Set containing all the PropertyMapEntry objects.
         * 
         * @return a Set containing all the PropertyMapEntry objects.
         */
        public Set entrySet()
        {
            // Returns a snapshot: adding to or removing from the set does not affect the map, but
            // the entries themselves are shared.
            return new HashSet(propertyMap.values());
        }
    }

    /**
     * This class is used to compensate for the lack of a public Entry class in
     * HashMap.
     * 
     * 
     */
    public class PropertyMapEntry
    {
        private String key;

        private Property value;

        private boolean modified;

        private boolean readonly;

        /**
         * Constructor used to setup the Property object.
         * 
         * @param key
         * @param value
         * @param modified
         * @param readonly
         */
        protected PropertyMapEntry(String key, Property value, boolean modified,
                boolean readonly)
        {
            this.key = key;
            this.value = value;
            this.modified = modified;
            this.readonly = readonly;
        }

        /**
         * Returns the System name of the Property object.
         * 
         * @return
         */
        public String getKey()
        {
            return key;
        }

        /**
         * Returns the Property object.
         * 
         * @return
         */
        public Property getValue()
        {
            return value;
        }

        /**
         * Sets the Property object.
         * 
         * @param Property
         *            prop
         * @return the previous Property object
         */
        public Property setValue(Property property)
        {
            // Replaces only the Property; the modified and readonly flags keep the values read
            // from the XML. A change made here on an unmodified entry reaches getProperties only
            // when getAll is set and the entry is writable.
            Property oldValue = value;
            value = property;
            return oldValue;
        }

        /**
         * Returns whether or not the Property object is modified.
         * 
         * @return boolean
         */
        public boolean isModified()
        {
            return modified;
        }

        /**
         * Returns whether or not the Property object is readonly.
         * 
         * @return boolean
         */
        public boolean isReadonly()
        {
            return readonly;
        }

        /**
         * Returns whether or not the Property object is special.
         * 
         * @return boolean
         */
        public boolean isSpecialProperty()
        {
            // Evaluated from the key on every call rather than stored.
            return SpecialProperties.isSpecialProperty(key);
        }

    }

    /**
     * Class for handling setValue on either a Value or Property object.
     * 
     * 
     */
    public class ValueWrapper
    {
        /**
         * After construction exactly one of v and p is non-null, and every setter forwards to that
         * one.
         */
        private Value v;

        private Property p;

        /**
         * Constructor. The argument must be a Value or a Property.
         * 
         * @param o -
         *            a Property or Value object.
         */
        public ValueWrapper(Object o) throws Exception
        {
            // A null argument matches neither test and also throws.
            if (o instanceof Value)
            {
                v = (Value) o;
            } else if (o instanceof Property)
            {
                p = (Property) o;
            } else
            {
                throw new WcmException(
                                "toolkit.PropertyNodeContainer.mustBeValueOrPropertyObject",
                                "The Object passed to the ValueWrapper constructor must be an instance of either {0} or {1}",
                                Value.class.getName(),
                                Property.class.getName());
            }
        }

        public boolean hasNullValue()
        {
            // Reports on whichever wrapped object is set.
            return v != null ? v.hasNullValue() : p.hasNullValue();
        }

        /**
         * Sets the Boolean value for this property.
         * 
         * @param aBoolean -
         *            value to set.
         */
        public void setValue(Boolean aBoolean)
        {
            if (v != null)
                v.setValue(aBoolean);
            else
                p.setValue(aBoolean);
        }

        /**
         * Sets the boolean value for this property.
         * 
         * @param b -
         *            value to set.
         */
        public void setValue(boolean b)
        {
            if (v != null)
                v.setValue(b);
            else
                p.setValue(b);
        }

        /**
         * Sets the byte array value for this property.
         * 
         * @param bytes -
         *            value to set.
         */
        public void setValue(byte[] bytes)
        {
            if (v != null)
                v.setValue(bytes);
            else
                p.setValue(bytes);
        }

        /**
         * Sets the Date value for this property.
         * 
         * @param date -
         *            value to set.
         */
        public void setValue(Date date)
        {
            if (v != null)
                v.setValue(date);
            else
                p.setValue(date);
        }

        /**
         * Sets the Double value for this property.
         * 
         * @param aDouble -
         *            the Double value to set.
         */
        public void setValue(Double aDouble)
        {
            if (v != null)
                v.setValue(aDouble);
            else
                p.setValue(aDouble);
        }

        /**
         * Sets the double value for this property.
         * 
         * @param aValue -
         *            value to set.
         */
        public void setValue(double aValue)
        {
            if (v != null)
                v.setValue(aValue);
            else
                p.setValue(aValue);
        }

        /**
         * Sets the int value for this property.
         * 
         * @param i -
         *            the int value to set.
         */
        public void setValue(int i)
        {
            if (v != null)
                v.setValue(i);
            else
                p.setValue(i);
        }

        /**
         * Sets the Integer value for this property.
         * 
         * @param integer -
         *            the Integer value to set.
         */
        public void setValue(Integer integer)
        {
            if (v != null)
                v.setValue(integer);
            else
                p.setValue(integer);
        }

        /**
         * Sets the String value for this property.
         * 
         * @param s -
         *            the String value to set.
         */
        public void setValue(String s)
        {
            if (v != null)
                v.setValue(s);
            else
                p.setValue(s);
        }

        /**
         * Sets the ValueObject value for this property.
         * 
         * @param valueObject -
         *            the value to set.
         */
        public void setValue(ValueObject valueObject)
        {
            if (v != null)
                v.setValue(valueObject);
            else
                p.setValue(valueObject);
        }

    }
}
