/*
 * Edits the property list of a single object inside a DOM response document, creating the object
 * element under /wcm:response/wcm:objectset on demand. Property elements are located by XPath
 * built from getObjectXPath() plus a symname or id predicate, so every lookup depends on that
 * shared object path; one setObjectElement overload temporarily repoints it. Changes are recorded
 * by adding a state child ("2" for date-typed single values, "1" otherwise), and single values
 * live in a value child while multi-values live under a values wrapper. The create, update, add
 * and remove methods all share these element shapes, so a change to one layout must be mirrored in
 * the lookups that read it.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.ArrayList;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmXMLProperties extends WcmXMLObject
{
	/**
	 * Used only by updatePropertyElement to log, at HIGH debug level, which date comparison path
	 * was taken.
	 */
	private static final InternalApplicationLogger iaLogger = 
		new InternalApplicationLogger(WcmXMLProperties.class);

	/**
	 * Matches every property of any objectset child not named count; it shares its prefix with the
	 * temporary object path built in the object-store overload of setObjectElement.
	 */
	public static final String ELEM_PROPERTY = "/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property";

	// Constructor
	public WcmXMLProperties(Document newXMLProperties)
	{
		super(newXMLProperties);
	}
	
	// factories
	public static WcmXMLProperties getXMLProperties()
	{
		// Builds a base object through WcmXMLObject.getXMLObject() and wraps the document returned
		// by its getThis() in this subclass.
		WcmXMLObject xmlObj = WcmXMLObject.getXMLObject();
		return new WcmXMLProperties(xmlObj.getThis());
	}
	
	public static WcmXMLProperties getXMLProperties(Document newXMLProperties)
	{
		// Goes through the base factory with the supplied document rather than calling the
		// constructor directly, then wraps the document that getThis() returns.
		WcmXMLObject xmlObj = WcmXMLObject.getXMLObject(newXMLProperties);
		return new WcmXMLProperties(xmlObj.getThis());
	}

	////////////////////////////// Object Creation //////////////////////////////////
	public Element getDocument() throws Exception
	{
		Element objectElement = null;
		
		// Whatever object element already exists is returned regardless of its tag, so a folder or
		// link already present would be returned here; a document element is created only when
		// none is found.
		objectElement = getObjectElement();
		if (objectElement == null)
			objectElement = createDocumentElement();			
		
		return objectElement;
	}

	public Element createDocumentElement() throws Exception
	{
		// Returns null when the response has no objectset; there is no check for an existing
		// document child, so calling it twice appends two.
		Element objectSet = this.getElement("/wcm:response/wcm:objectset");
		if (objectSet != null)
			return createChildElement(objectSet, "document");
		return null;		
	}

	public Element getFolder() throws Exception
	{
		Element folderElement = null;
		
		// Same find-or-create pattern as getDocument; an existing element of any kind is returned
		// unchanged.
		folderElement = getObjectElement();
		if (folderElement == null)
			folderElement = createFolderElement();			
		
		return folderElement;
	}

	public Element createFolderElement() throws Exception
	{
		// Null when the objectset is absent; each call appends another folder child.
		Element objectSet = this.getElement("/wcm:response/wcm:objectset");
		if (objectSet != null)
			return createChildElement(objectSet, "folder");
		return null;		
	}

	public Element getCustomObject() throws Exception
	{
		Element customObjectElement = null;
		
		// Reuses the existing object element when present; otherwise a customobject child is
		// appended.
		customObjectElement = getObjectElement();
		if (customObjectElement == null)
			customObjectElement = createCustomObjectElement();			
		
		return customObjectElement;
	}

	public Element createCustomObjectElement() throws Exception
	{
		Element objectSet = this.getElement("/wcm:response/wcm:objectset");
		if (objectSet != null)
			return createChildElement(objectSet, "customobject");
		return null;		
	}

	public Element getLink() throws Exception
	{
		Element linkElement = null;
		
		// Reuses the existing object element when present; otherwise a link child is appended.
		linkElement = getObjectElement();
		if (linkElement == null)
			linkElement = createLinkElement();			
		
		return linkElement;
	}

	public Element createLinkElement() throws Exception
	{
		Element objectSet = getElement("/wcm:response/wcm:objectset");
		if (objectSet != null)
			return createChildElement(objectSet, "link");
		return null;		
	}

	public Element getComponentRelationship() throws Exception
	{
		// Reuses the existing object element when present; otherwise a componentrelationship child
		// is appended.
		Element compRelElement = getObjectElement();
		
		if (compRelElement == null)
			compRelElement = createComponentRelationshipElement();			
		
		return compRelElement;
	}

	public Element createComponentRelationshipElement() throws Exception
	{
		Element objectSet = getElement("/wcm:response/wcm:objectset");
		if (objectSet != null)
			return createChildElement(objectSet, "componentrelationship");
		return null;		
	}
	
	/////////////////////////// Property Methods ///////////////////////////////////
	public void removeProperties() throws Exception	
	{
		// getPropertiesElement creates a properties child when none exists, so this removes either
		// the existing one or a freshly created one; a missing object element makes
		// getObjectElement() return null and this throws NullPointerException.
		getObjectElement().removeChild(getPropertiesElement());
	}

	public Element getPropertiesElement() throws Exception
	{
		Element properties = null;
		Element objectElement = null;

		// Returns null when there is no object element; otherwise the properties child is created
		// lazily on first access.
		objectElement = getObjectElement();
		if (objectElement != null)
		{
			properties = WcmXMLUtil.getChildElement(objectElement, "properties");
			if (properties == null)
				properties = createPropertiesElement(objectElement);			
		}
		
		return properties;
	}

	public Element createPropertiesElement(Element objectElement)
	{
		Element properties = null;
		if (objectElement != null)
		{
			// No check for an existing properties child, so callers should go through
			// getPropertiesElement to avoid duplicates.
			properties = createChildElement(objectElement, "properties");
		}
		
		return properties;
	}

	public Element createPropertyElement(String id, String value, String symName, String propType, boolean isMultiVal) throws Exception
	{
		// Defaults nameValue to null, objectType to 0 and, via the next overload chain,
		// addModifiedState to true.
		return createPropertyElement(id, value, null, 0, symName, propType, isMultiVal);
	}

	public Element createPropertyElement(String id, String value, String symName, String propType, boolean isMultiVal, boolean addModifiedState) throws Exception
	{
		// Same defaults for nameValue and objectType, but lets the caller suppress the state
		// child.
		return createPropertyElement(id, value, null, 0, symName, propType, isMultiVal, addModifiedState);
	}

	public Element createPropertyElement(String id, String value, String nameValue, int objectType, String symName, String propType, boolean isMultiVal) throws Exception
	{
		// Always marks a non-null value as modified.
		return createPropertyElement(id, value, nameValue, objectType, symName, propType, isMultiVal, true);
	}

	public Element createPropertyElement(String id, String value, String nameValue, int objectType, String symName, String propType, boolean isMultiVal, boolean addModifiedState) throws Exception
	{
		// Needs an object element to exist: without one properties is null and the final
		// appendChild throws. propType must also be non-null because equals is called on it.
		Element properties = getPropertiesElement();
		// Built directly on thisDoc in the same namespace URI used for the value and values
		// elements below, instead of through createChildElement.
		Element property = thisDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "property");
		if (id != null)
		{
			createChildElement(property, "id", id);
		}
		createChildElement(property, "symname", symName);
		createChildElement(property, "datatype", propType);
		// Only datatype "7" gets an objecttype child and a value made of namevalue plus id
		// children.
		if (propType.equals("7"))
		{
			createChildElement(property, "objecttype", Integer.toString(objectType));
		}
		
		// if this is a new value then set state
		if (value != null && addModifiedState)
		{
			// Example: propType "3" single-valued gets state "2"; propType "3" multi-valued, or
			// any other type such as "1", gets state "1".
			if (propType.equals("3") && isMultiVal == false)
				createChildElement(property, "state", "2");
			else
				createChildElement(property, "state", "1");
		}
		
		Element valueElement = thisDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "value");

		// With a null value an empty value element is still written, so the property keeps a value
		// slot that updatePropertyElement can later fill.
		if (value != null)		
		{
			if (propType.equals("7"))
			{
				createChildElement(valueElement, "namevalue", nameValue);
				createChildElement(valueElement, "id", value);
			}
			else
			{
				Node text = thisDoc.createTextNode(value);
				valueElement.appendChild(text);
			}
		}
		
		// Only the one value is wrapped in values here; addMultiValues and addMultiObjectValues
		// append the rest.
		if (isMultiVal)
		{
			Element values = thisDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "values");
			values.appendChild(valueElement);
			property.appendChild(values);
		}
		else
			property.appendChild(valueElement);
		
		// Appended without checking for an existing property of the same symname, so callers such
		// as setPropertyElement look it up first.
		properties.appendChild(property);
		
		return property;
	}

	// caller check exception
	public boolean setPropertyElement(String id, String symName, String value, 
			String propType, boolean isMultiVal, Locale locale)	throws Exception {
		// showsTime false means date-typed properties are compared with WcmDateUtil.compareDates
		// rather than as exact strings.
		return setPropertyElement(id, symName, value, propType, isMultiVal, locale, false);
	}

	public boolean setPropertyElement(String id, String symName, String value, 
			String propType, boolean isMultiVal, Locale locale, boolean showsTime)	throws Exception
	{
		// An existing property is updated and the method reports whether its value changed; a
		// missing one is created and true is returned. On the update path id and isMultiVal are
		// ignored, and propType may be null only there, since the create path calls equals on it.
		Element propertyElement = getPropertyByName(symName);
		if (propertyElement != null)
		{
			boolean bDate = false;
			
			// Datatype "3" selects the date comparison and state "2"; datatype "4" selects
			// locale-aware number reformatting of the stored value.
			if (propType != null && propType.equals("3"))
				bDate = true;
			
			boolean bFloat = false;
			
			if (propType != null && propType.equals("4"))
				bFloat = true;
			
			return updatePropertyElement(propertyElement, value, null, 0, bDate, bFloat, locale, showsTime);
		}
		else
			createPropertyElement(id, value, symName, propType, isMultiVal);

		return true;
	}

	// utility method that creates or updates object property when objectType and id/value propertyies
	// are known
	public boolean setObjectElement(String symName, String value, String nameValue, int objectType) throws Exception
	{		
		// Creates a single-valued datatype "7" property with no id when the symname is missing;
		// otherwise updates value, namevalue and objecttype in place.
		Element propertyElement = getPropertyByName(symName);
		if (propertyElement != null)
		{
			return updatePropertyElement(propertyElement, value, nameValue, objectType, false, false, null, false);
		}
		else
			createPropertyElement(null, value, nameValue, objectType, symName, "7", false);
		
		return true;
	}

	// utility method that creates or updates object property when objectType, _oss, and id/value
	// properties are known
	public boolean setObjectElement(String symName, String value, String objectStoreName, String nameValue, int objectType) throws Exception
	{		
		// Stays true when the property is created, since creation always counts as a change.
		boolean retVal = true;
		Element propertyElement = getPropertyByName(symName);
		
		if (propertyElement != null)
		{
			retVal = updatePropertyElement(propertyElement, value, nameValue, objectType, false, false, null, false);
		}
		else
			createPropertyElement(null, value, nameValue, objectType, symName, "7", false);

		// object store element is in same path except for value:_oss  
		String oldObjectXPath = getObjectXPath();
		
		// This temporarily points the object XPath at this property's value element so that
		// setObjectStoreId writes there; the setObjectXPath call after it restores the previous path.
		setObjectXPath("/wcm:response/wcm:objectset/*[name()!='count']/wcm:properties/wcm:property[wcm:symname='" + 
				symName + "']/wcm:value");
		
		setObjectStoreId(objectStoreName);
		setObjectXPath(oldObjectXPath);
		
		return retVal;
	}

	/**
	 * Returns true only when something was written. Three cases: no value child (create it), a
	 * value whose id or first child carries text (compare, then replace), and a value child with
	 * no usable text (fill it when the new value is non-empty).
	 */
	private boolean updatePropertyElement(Element propertyElement, String value, String nameValue, int objectType, boolean isDate, boolean isFloat, Locale locale, boolean showsTime) throws Exception
	{
		Element valueElement = null;
		Element stateElement = null;
		boolean hasChanged = false;

		valueElement = WcmXMLUtil.getChildElement(propertyElement, "value");
		
		// objectType 0 leaves objecttype untouched; any other value overwrites or adds it.
		if (objectType != 0)
		{
			Element objectTypeElem = WcmXMLUtil.getChildElement(propertyElement, "objecttype");
			if (objectTypeElem == null)
				createChildElement(propertyElement, "objecttype", Integer.toString(objectType));
			else
				WcmXMLUtil.setElementText(objectTypeElem, Integer.toString(objectType));
		}
		
		if (valueElement == null)	// if this property does not exist, add it.
		{
			// A non-null nameValue produces the object layout with id and namevalue children;
			// otherwise the value is plain element text.
			if (nameValue != null)
			{
				valueElement = createChildElement(propertyElement, "value");
				createChildElement(valueElement, "id", value);
				createChildElement(valueElement, "namevalue", nameValue);
			}
			else
				createChildElement(propertyElement, "value", value);

			// We still need to make sure that if there "is" a value to be
			// added, that there is a state as well.  If there is no value
			// to be added, then no state needs to be added.
			if (value != null && !value.equals(""))
			{
				// An existing state is kept as it is, except that date-typed properties force it
				// to "2".
				hasChanged = true;
				stateElement = WcmXMLUtil.getChildElement(propertyElement, "state");
				if (stateElement == null)
				{
					if (isDate == true)
						createChildElement(propertyElement, "state", "2");
					else
						createChildElement(propertyElement, "state", "1");
				}
				else 
				{
					if (isDate == true)
						WcmXMLUtil.setElementText(stateElement, "2");
				}
			} 
		}
		else
		{
			// Object values keep their identifier in an id child, so the id's text is compared;
			// plain values compare the value element's first child.
			Node idNode = WcmXMLUtil.getChildElement(valueElement, "id");
			Node childElement = null;
			if (idNode != null)
				childElement = idNode.getFirstChild();
			else
				childElement = valueElement.getFirstChild();
			// Only a child with a non-null node value, such as a text node, is compared; an
			// element child falls through to the final branch.
			if (childElement != null && childElement.getNodeValue() != null)
			{
				String nodeVal = childElement.getNodeValue();
				String newValue = value;
				
				boolean isEqual = false;

				// Only the stored number is reformatted for the locale; the new value is not, so
				// equality holds only when it already arrives in that formatted form.
				if (isFloat)
					nodeVal = WcmUi.formatDouble(nodeVal, locale);

				try {
					if (nodeVal != null && newValue != null) {
						// When time is shown the strings must match exactly; otherwise
						// compareDates decides.
						if (isDate == true) {
							if (showsTime) {
								iaLogger.debug(DebugLevel.HIGH,
										"updatePropertyElement(): Date/Time property {0} - Date and Time are displayed; " +
										"comparing both date and time. Previous value is {1}, new value is {2}", 
										nameValue, nodeVal, newValue);
								isEqual = nodeVal.equals(newValue);
							} else {
								iaLogger.debug(DebugLevel.HIGH,
										"updatePropertyElement(): Date/Time property {0} - Date only is displayed; " +
										"comparing date parts. Previous value is {1}, new value is {2}", 
										nameValue, nodeVal, newValue);
								isEqual = WcmDateUtil.compareDates(nodeVal, newValue);
							}
						} else
							isEqual = nodeVal.equals(newValue);
					}
				} catch(Exception whoCares){
					// ignored; the value is then treated as changed
				}
				// Any comparison exception leaves isEqual false, so the new value is written and
				// the property is marked changed.
				if (isEqual == false)
				{
					hasChanged = true;					
					// Replaces the id text for object values or the text child for plain values.
					childElement.setNodeValue(value);
					
					if (objectType != 0)
					{
						// Only the first namevalue under the value element is refreshed, so the
						// displayed name follows the new id.
						NodeList nameValues = valueElement.getElementsByTagName("namevalue");

						if (nameValues.getLength() > 0) {
							Node nameValueNode = nameValues.item(0);
							WcmXMLUtil.setElementText((Element)nameValueNode, nameValue);
						}
					}
					// State handling matches the create branch: "2" for dates, otherwise "1" only
					// if no state exists yet.
					stateElement = WcmXMLUtil.getChildElement(propertyElement, "state");
				
					if (stateElement == null)
					{
						if (isDate == true)
							createChildElement(propertyElement, "state", "2");
						else
							createChildElement(propertyElement, "state", "1");
					} 
					else 
					{
						if (isDate == true)
							WcmXMLUtil.setElementText(stateElement, "2");
					}
				}
			} 
			else 
			{
				// A null or empty new value writes nothing here and the method returns false.
				if (value != null && !value.equals(""))
				{
					// An empty value element gets id and namevalue children for object types or a
					// text node otherwise.
					if (childElement == null) 
					{
						if (objectType != 0) 
						{
							createChildElement(valueElement, "id", value);
							createChildElement(valueElement, "namevalue", nameValue);
						} 
						else 
						{
							Node oText = thisDoc.createTextNode(value);
							valueElement.appendChild(oText);
						}
					} 
					else 
					{
						// A child exists but has a null node value; the new value is written
						// through setNodeValue on it.
						childElement.setNodeValue(value);
											
						if (objectType != 0) 
						{
							NodeList nameValues = valueElement.getElementsByTagName("namevalue");

							if (nameValues.getLength() > 0) {
								Node nameValueNode = nameValues.item(0);
								WcmXMLUtil.setElementText((Element)nameValueNode, nameValue);
							}
						}
					}
					
					hasChanged = true;					
					stateElement = WcmXMLUtil.getChildElement(propertyElement, "state");
					if (stateElement == null)
					{
						if (isDate == true)
							createChildElement(propertyElement, "state", "2");
						else
							createChildElement(propertyElement, "state", "1");
					} 
					else
					{
						if (isDate == true)
							WcmXMLUtil.setElementText(stateElement, "2");
					}
				}							
			}
		}
		return hasChanged;
	}

	// add multiple values to name value pair object property or create a new property
	public void addMultiObjectValues(String symName, int objectType, String[] values, String[] nameValues)
		throws Exception
	{
		// values and nameValues are parallel arrays and must have at least as many nameValues as
		// values. When the property is missing, the first pair creates it and the loop starts at
		// index 1, so an empty array then throws ArrayIndexOutOfBoundsException.
		Element propertyElem = getPropertyByName(symName);
		
		// need both id and namevalue for each value
		int i = 0;
		if (propertyElem == null) {
			propertyElem = createPropertyElement(null, values[0], nameValues[0],
						objectType, symName, "7", true);
			i = 1;
		} else {
			// An existing property is marked with state "1" only when it has no state yet, and its
			// datatype is forced to "7".
			Element stateElem = getPropertyByName(symName, "/wcm:state");
			if (stateElem == null) {
				createChildElement(propertyElem, "state", "1");
			}
			setPropertyByName(symName, "/wcm:datatype", "7");
		}

		// A freshly created multi-valued property already has a values wrapper; an existing one
		// may need it added.
		Element valuesElem = WcmXMLUtil.getChildElement(propertyElem, "values");
		if (valuesElem == null)
			valuesElem = createChildElement(propertyElem, "values");

		// get existing value
		ArrayList valueList = XMLNodeUtil.getSelectNodeList(valuesElem, "value");
		Element valueElement = null;

		for (; i < values.length; i++)
		{
			// Deduplication is by the id child's text; namevalue is not compared.
			if (XMLNodeUtil.getChildNodeWithValue(valueList, "id", values[i]) == null) {
					valueElement = createChildElement(valuesElem, "value");
					createChildElement(valueElement, "id", values[i]);
					createChildElement(valueElement, "namevalue", nameValues[i]);
				}
		}
	}

	public void addMultiValues(String id, String symName, String propType, String[] values,
			boolean reqUniElem) throws Exception {
		addMultiValues(id, symName, propType, values, reqUniElem, null);
	}
	
	public void addMultiValues(String id, String symName, String propType, String[] values,
			boolean reqUniElem, Locale locale) throws Exception
	{
		// Same create-or-mark pattern as addMultiObjectValues: a missing property is built from
		// values[0] with propType, and the loop starts at 1.
		Element propertyElem = getPropertyByName(symName);
		
		int i = 0;
		if (propertyElem == null)
		{
			propertyElem = createPropertyElement(id, values[0], symName, propType, true);
			i = 1;
		}
		else 
		{
			Element stateElem = getPropertyByName(symName, "/wcm:state");
			if (stateElem == null)
				createChildElement(propertyElem, "state", "1");
			setPropertyByName(symName, "/wcm:datatype", propType);
		}
		
		
		Element valuesElem = WcmXMLUtil.getChildElement(propertyElem, "values");
		if (valuesElem == null)
			valuesElem = createChildElement(propertyElem, "values");
		
		// Read once before the loop, so with reqUniElem set only pre-existing values are checked,
		// not ones added earlier in this call.
		NodeList nlValues = getNodeList(getObjectXPath() + "/wcm:properties/wcm:property[wcm:symname='" + symName + "']/wcm:values/wcm:value");
		
		for (; i < values.length; i++) 
		{
			// check that values are unique
			if (reqUniElem) {
				for (int j = 0; j < nlValues.getLength(); j++) {
					String value = WcmXMLUtil.getElementText((Element) nlValues.item(j));
					if (value.equals(values[i])) {
						// Thrown on the first clash, after earlier new values in the loop have
						// already been appended.
						throw new WcmException(locale, "server.WcmXMLProperties.notunique",
								"Duplicate entry: this property requires unique entries.");
					}
				}
			}
			createChildElement(valuesElem, "value", values[i]);	
		}
	}

	public void removePropValues(String symName, String[] values) throws Exception
	{	
		// empty values are an indication to skip this property
		if (values == null)
			return;
		
		Element property = getPropertyByName(symName);
		
		Element valuesElement = WcmXMLUtil.getChildElement(property, "values"); 
		
		if (valuesElement != null)
		{		
			// getElementsByTagName returns a live list that shrinks as values are removed, which
			// is why removal goes from the highest position down.
			NodeList valueNodeList = valuesElement.getElementsByTagName("value");
			
			// values delivered in ascending order, need to delete starting from the bottom
			for (int i = values.length - 1; i >= 0; i--)
			{
				// each entry is the 1-based position of the value to remove
				valuesElement.removeChild(valueNodeList.item(Integer.parseInt(values[i]) - 1));
				// Only the first pass creates the state; later passes find it.
				Element stateElement = WcmXMLUtil.getChildElement(property, "state");
				if (stateElement == null)
					stateElement = createChildElement(property, "state", "1");
			}
		}
	}	
	
	public void removeValuesByName(String symName, String[] values) throws Exception
	{
		// empty values are an indication to skip this property
		if (values == null)
			return;
		
		Element property = getPropertyByName(symName);
		
		Element valuesElement = WcmXMLUtil.getChildElement(property, "values"); 
		
		if (valuesElement != null)
		{		
			NodeList valueNodeList = valuesElement.getElementsByTagName("value");
			
			// values delivered in ascending order, need to delete starting from the bottom
			for (int i = values.length - 1; i >= 0; i--)
			{
				// Scanning the live list from the end keeps the remaining indices valid after each
				// removal, and every matching entry is removed, not just the first.
				for (int j = valueNodeList.getLength() - 1; j >= 0; j--) {
					String value = WcmXMLUtil.getElementText((Element)valueNodeList.item(j));
					if (value != null && value.equals(values[i]))
						valuesElement.removeChild(valueNodeList.item(j));
				}
		    }
			// The state is added whenever a values wrapper exists, even if nothing matched.
			Element stateElement = WcmXMLUtil.getChildElement(property, "state");
			if (stateElement == null)
				stateElement = createChildElement(property, "state", "1");
		}
	}	
	
	public void removeObjectValuesByName(String symName, String[] values) throws Exception
	{
		// empty values are an indication to skip this property
		if (values == null)
			return;
		
		Element property = getPropertyByName(symName);
		
		// Unlike the two methods above, a missing property is tolerated and nothing happens.
		if (property != null) {
			Element valuesElement = WcmXMLUtil.getChildElement(property, "values"); 
			
			if (valuesElement != null)
			{		
				NodeList valueNodeList = valuesElement.getElementsByTagName("value");
				
				// values delivered in ascending order, need to delete starting from the bottom
				for (int i = values.length - 1; i >= 0; i--)
				{
					for (int j = valueNodeList.getLength() - 1; j >= 0; j--) {
						Node valueNode = valueNodeList.item(j);
						// Matches on the id child of each object value rather than on the value's
						// own text.
						String id = XMLNodeUtil.getChildNodeText(valueNode, "id");
						if (id != null && id.equals(values[i]))
							valuesElement.removeChild(valueNode);
					}
			    }
				Element stateElement = WcmXMLUtil.getChildElement(property, "state");
				if (stateElement == null)
					stateElement = createChildElement(property, "state", "1");
			}
		}
	}	
	
	public void removeAllPropValues(String symName) throws Exception
	{
		Element property = getPropertyByName(symName);
		
		// Removes the whole values wrapper without writing a state, unlike
		// removeValuesByName(String).
		if (property != null) {	
			Element valuesElement = WcmXMLUtil.getChildElement(property, "values"); 
			if (valuesElement != null)
				property.removeChild(valuesElement);
		}
	}	

	public void removePropertyByName(String symName) throws Exception
	{
		Element property = getPropertyByName(symName);
		
		if (property != null)
		{
			// Removes only the single value child; the property itself stays and is marked with
			// state "1".
			Element valueElement = WcmXMLUtil.getChildElement(property, "value"); 
			if (valueElement != null)
				property.removeChild(valueElement);
			Element stateElement = WcmXMLUtil.getChildElement(property, "state");
			if (stateElement == null)
				stateElement = createChildElement(property, "state", "1");
		}
	}	

	public void removeValuesByName(String symName) throws Exception
	{
		Element property = getPropertyByName(symName);
		
		if (property != null)
		{
			// Removes the whole values wrapper and marks the property with state "1" when no state
			// exists.
			Element valuesElement = WcmXMLUtil.getChildElement(property, "values"); 
			if (valuesElement != null)
				property.removeChild(valuesElement);
			Element stateElement = WcmXMLUtil.getChildElement(property, "state");
			if (stateElement == null)
				stateElement = createChildElement(property, "state", "1");
		}
	}	
	
	public String getPropertyValueByID(String id) throws Exception
	{
		// Returns "" rather than null when no property has this id.
		Element property = getPropertyByID(id);

		if (property != null)
			return WcmXMLUtil.getChildElementText(property, "value");
		return "";
	}

	public String getPropertyValueByName(String symName) throws Exception
	{
		Element property = getPropertyByName(symName);

		if (property != null)
			return WcmXMLUtil.getChildElementText(property, "value");
		return "";
	}

	public String getPropertySymnameById(String id) throws Exception
	{	
		Element property = getPropertyByID(id);
		
		if (property != null)
			return WcmXMLUtil.getChildElementText(property, "symname");
		return "";
	}

	public String getPropertyValueIdByName(String symName) throws Exception
	{
		Element property = getPropertyByName(symName);

		if (property != null) {
			// Returns "" when either the property or its value child is missing.
			property = WcmXMLUtil.getChildElement(property, "value");
			if (property != null) {
				return WcmXMLUtil.getChildElementText(property, "id");
			}
		}
		
		return "";
	}

	public String getPropertyValueByName(String symName, String xPath) throws Exception
	{
		// xPath is appended to the property path before the value child is read.
		Element property = getPropertyByName(symName, xPath);
		if (property != null)
			return WcmXMLUtil.getChildElementText(property, "value");
		return "";
	}

	public Element getPropertyByName(String symName, String xPath) throws Exception
	{
		// symName sits inside a single-quoted XPath literal, so it must not contain a single
		// quote. Example: xPath "/wcm:state" with symName "Title" selects
		// .../wcm:properties/wcm:property[wcm:symname='Title']/wcm:state under the object path.
		String propPath = this.getObjectXPath() + "/wcm:properties/wcm:property[wcm:symname='" + symName + "']";
		return getElement(propPath+xPath);
	}

	public Element getPropertyByName(String symName) throws Exception
	{
		return getPropertyByName(symName, "");
	}
	
	public void setPropertyByName(String symName, String value) throws Exception	
	{
		// Writes onto the matched property element itself, not onto its value child.
		Element property = getPropertyByName(symName);		
		WcmXMLUtil.setElementText(property, value);
	}

	public void setPropertyByName(String symName, String xPath, String value) throws Exception	
	{
		// Used by the multi-value methods to overwrite child text such as datatype; xPath must
		// start with "/".
		Element property = getPropertyByName(symName, xPath);		
		WcmXMLUtil.setElementText(property, value);
	}	

	public void setPropertyByID(String id, String xPath, String value) throws Exception	
	{
		Element property = getPropertyByID(id, xPath);		
		WcmXMLUtil.setElementText(property, value);
	}
		
	public Element getPropertyByID(String id, String xPath) throws Exception
	{
		// Same composition as getPropertyByName, keyed on the id child; id must not contain a
		// single quote.
		String propPath = this.getObjectXPath() + "/wcm:properties/wcm:property[wcm:id='" + id + "']";
		return getElement(propPath+xPath);
	}

	public Element getPropertyByID(String id) throws Exception
	{
		return getPropertyByID(id, "");
	}
}
