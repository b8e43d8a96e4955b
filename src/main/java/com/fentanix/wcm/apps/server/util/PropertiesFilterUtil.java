/*
 * Maintains a per-mode XML configuration that records, for each object store and object type,
 * which system properties are shown and their per-locale labels. The configuration is read from
 * and written to a file whose name depends on the mode. Static helpers query that document for
 * property names and labels that line up index by index. Instance helpers reorder or filter the
 * propdesc and property elements of server DOMs, rebuild an object's property list from request
 * parameters, and copy or remove object entries.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLPropertiesFilter;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Utilities for filtering and labelling the system properties view.
 */
public class PropertiesFilterUtil
{
	public static final String DEFAULT_OBJECT_STORE_NAME = "default";

	/**
	 * Mode codes accepted by getFileName, compared case-insensitively, so "wp" and "rm" also work.
	 */
	public static final String MODE_WORKPLACE = "WP";
	public static final String MODE_RECORDS_MANAGEMENT = "RM";
	
	protected static final String XPath_PROPERTIES = "/wcm:response/wcm:objectset//wcm:properties";
	/**
	 * Keeps only property descriptions that are neither system-generated nor system-owned and
	 * whose datatype is not 1.
	 */
	protected static final String XPath_PROPDESCS = "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:issysgen!=1][wcm:issysowned!=1][wcm:datatype!=1]";
	protected static final String XPath_ALL_PROPDESC = "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc";
	
/**
 * Returns the symbolic names of the properties under the given store and type that have a label
 * for the locale, in document order. An empty array means there are no matches. getPropLabelsList
 * runs the same query, so entry i here pairs with entry i there.
 */
public static String[] getPropDescsList(Document filteredProperties, String objectStoreName, String objectType, Locale locale) throws Exception
{
	WcmDocumentImpl xmlFilteredProperties = WcmDocumentImpl.getDocumentImpl(filteredProperties);
	// Only the locale's language is matched, so Locale fr_CA selects labels whose locale attribute
	// is "fr".
	NodeList propertyList = xmlFilteredProperties.getNodeList("//objectstore[@name='" + objectStoreName + "']/object[@type='" + objectType + "']//property[label/@locale='" + locale.getLanguage() +"']/@name");
	String[] returnList = new String[propertyList.getLength()];
	int j = 0;
	for (int i=0; i<propertyList.getLength(); i++)
	{
		Node property = propertyList.item(i);
		returnList[j++] = property.getNodeValue();
	}
	return returnList;
}

/**
 * Returns one label per property selected by the same query as getPropDescsList, so the two arrays
 * align. Each label comes from the first of these that is not null: the stored label for the
 * locale, the localized text of the property's localization key, or the propdef text of the
 * matching propdesc in propDescs. An entry stays null if all three fail.
 */
public static String[] getPropLabelsList(Document filteredProperties, Document propDescs, String objectStoreName, String objectType, Locale locale) throws Exception
{
	XMLPropertiesFilter xmlFilteredProps = new XMLPropertiesFilter(filteredProperties);
	WcmDocumentImpl xmlFilteredProperties = WcmDocumentImpl.getDocumentImpl(filteredProperties);
	NodeList propertyList = xmlFilteredProperties.getNodeList("//objectstore[@name='" + objectStoreName + "']/object[@type='" + objectType + "']//property[label/@locale='" + locale.getLanguage() +"']/@name");
	String[] returnList = new String[propertyList.getLength()];
	int j = 0;
	
	for (int i=0; i<propertyList.getLength(); i++)
	{
		Node property = propertyList.item(i);
		String symName = property.getNodeValue();
		String label = xmlFilteredProps.getLabel(objectStoreName, objectType, symName, locale);
        if (label == null)
        {
            String key = xmlFilteredProps.getPropertyLocalizationKey(objectStoreName, objectType, symName);
            if (key != null)
            {
                label = WcmString.localize(key, "");
            }
            if (label == null)
            {
            	// propDescs is only consulted when both earlier lookups gave null.
            	WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescs);
            	Element propdesc = xmlPropDescs.getPropByName(symName);
            	if (propdesc != null)
            	{
            		label = WcmXMLUtil.getChildElementText(propdesc, "propdef");
            	}
            }
        }
		
		returnList[j++] = label;
	}
	return returnList;
}

	/**
	 * Rebuilds the propdescs list so that the entries named in organizedPropDescs come first, in
	 * array order, followed by every remaining child in its old order. For example, an array [B,
	 * A] over A, B, C gives B, A, C. Names with no match are skipped. Nothing changes if classdesc
	 * or propdescs is missing or the array is null or empty.
	 */
	public void organizePropertyDescritionsBySymbolicName(Document domPropDescs, String[] organizedPropDescs) throws Exception
	{
		WcmXMLPropDescs xmlPropDescs = new WcmXMLPropDescs(domPropDescs);
		Element classdesc = xmlPropDescs.getElement("//wcm:classdesc");
		Element propDescs = xmlPropDescs.getElement("//wcm:propdescs");
		if (classdesc != null && propDescs != null && organizedPropDescs != null && organizedPropDescs.length > 0 )
		{
			Element newPropdescs = xmlPropDescs.createChildElement(classdesc, "propdescs");
			for (int i=0; i<organizedPropDescs.length; i++)
			{
				Element propdesc = xmlPropDescs.getElement("//wcm:propdescs/wcm:propdesc[wcm:symname='" + organizedPropDescs[i] + "']");
				if (propdesc != null)
				{
					newPropdescs.appendChild(xmlPropDescs.getThis().importNode(propdesc, true));
					// Removing the moved entry from the old list keeps the remainder pass below
					// from appending it a second time.
					propDescs.removeChild(propdesc);
				}
			}

			// The remaining children include any text nodes between elements, and they are carried
			// over as well.
			NodeList remainderList  = propDescs.getChildNodes();
			for (int i=0; i<remainderList.getLength(); i++)
			{
				newPropdescs.appendChild(xmlPropDescs.getThis().importNode(remainderList.item(i), true));
			}
			
			// The new list replaces the old one and ends up as the last child of classdesc.
			classdesc.removeChild(propDescs);
			classdesc.appendChild(newPropdescs);
		}
	}

	/**
	 * Keeps only the propdescs named in organizedPropDescs, in array order, and drops all others.
	 * Each kept entry's name text is set to the label at the same index, so propertyLabels must be
	 * at least as long as organizedPropDescs.
	 */
	public void filterPropertyDescritionsBySymbolicName(Document domPropDescs, String[] organizedPropDescs, String[] propertyLabels) throws Exception
	{
		WcmXMLPropDescs xmlPropDescs = new WcmXMLPropDescs(domPropDescs);
		Element classdesc = xmlPropDescs.getElement("//wcm:classdesc");
		Element propDescs = xmlPropDescs.getElement("//wcm:propdescs");

		if (classdesc != null && propDescs != null && organizedPropDescs != null && organizedPropDescs.length > 0 )
		{
			Element newPropdescs = xmlPropDescs.createChildElement(classdesc, "propdescs");
			for (int i=0; i<organizedPropDescs.length; i++)
			{
				Element propdesc = xmlPropDescs.getElement("//wcm:propdescs/wcm:propdesc[wcm:symname='" + organizedPropDescs[i] + "']");
				if (propdesc != null)
				{
					Element strName = WcmXMLUtil.getChildElement(propdesc, "name");
					// The label is written on the original element before it is imported, so the
					// copy carries the new name.
					WcmXMLUtil.setElementText(strName, propertyLabels[i]);				
					newPropdescs.appendChild(xmlPropDescs.getThis().importNode(propdesc, true));
				}				
			}
			classdesc.removeChild(propDescs);
			classdesc.appendChild(newPropdescs);
		}
	}

	/**
	 * Works like filterPropertyDescritionsBySymbolicName, but on property elements under the
	 * object store. It keeps only the named properties, in array order, and relabels each one by
	 * index.
	 */
	public void filterPropertiesBySymbolicName(Document domProps, String[] organizedPropDescs, String[] propertyLabels) throws Exception
	{
		WcmXMLProperties xmlProps = new WcmXMLProperties(domProps);
		Element objStore = xmlProps.getElement("//wcm:objectstore");
		Element properties = xmlProps.getElement("//wcm:properties");

		if (objStore != null && properties != null && organizedPropDescs != null && organizedPropDescs.length > 0 )
		{
			Element newProperties = xmlProps.createChildElement(objStore, "properties");
			for (int i=0; i<organizedPropDescs.length; i++)
			{
				Element property = xmlProps.getElement("//wcm:properties/wcm:property[wcm:symname='" + organizedPropDescs[i] + "']");
				
				if (property != null)
				{
					Element strName = WcmXMLUtil.getChildElement(property, "name");
					WcmXMLUtil.setElementText(strName, propertyLabels[i]);				
					newProperties.appendChild(xmlProps.getThis().importNode(property, true));
				}				
			}
			objStore.removeChild(properties);
			objStore.appendChild(newProperties);
		}
	}

	/**
	 * Resolves one property's label using the same three-step fallback as getPropLabelsList. It
	 * returns null if no step yields a label.
	 */
	public String getLabel(String objectStoreName, String type, String symName, Locale locale, Document filteredProperties, Document propDescs) throws Exception
	{
		XMLPropertiesFilter xmlFilteredProps = new XMLPropertiesFilter(filteredProperties);
		String label = xmlFilteredProps.getLabel(objectStoreName, type, symName, locale);
		
		if (label == null)
		{
			String key = xmlFilteredProps.getPropertyLocalizationKey(objectStoreName, type, symName);
			if (key != null)
			{
				label = WcmString.localize(key, "");
			}

			if (label == null)
			{
				WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescs);
				Element propdesc = xmlPropDescs.getPropByName(symName);
				if (propdesc != null)
				{
					label = WcmXMLUtil.getChildElementText(propdesc, "propdef");
				}				
			}
		}
		
		return label;
	}
	
	/**
	 * Records, from the submitted form, which system-level properties are shown and with what
	 * label. Candidates are propdescs that are system-generated, system-owned, or read-only with
	 * setability 3, excluding hidden ones and datatype 1. Each candidate whose Show parameter is
	 * "1" gets a label from its own request parameter. If the object already exists, its property
	 * list is rebuilt to hold only the shown properties, in propdesc order. Returns true when any
	 * label creation returned non-null.
	 */
	public boolean updateProps(String objectStoreName, String type, Locale locale, Document filteredProps, Document propDescsDoc, HttpServletRequest request) throws Exception
	{
		Element propDesc = null;
		boolean hasChanged = false;
		WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(propDescsDoc);
		XMLPropertiesFilter xmlFilteredProps = new XMLPropertiesFilter(filteredProps);
		NodeList propDescsList = xmlPropDescs.getNodeList("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc[wcm:issysgen=1 or wcm:issysowned=1 or (wcm:isreadonly=1 and wcm:setability=3)][wcm:ishidden!=1][wcm:datatype!=1]");

		Element properties = null;
		Element objectType = null;
		Node newProperties = null;
		
		if (isObjectExist(objectStoreName, type, filteredProps)) // if it's new object, no properties exist yet, so skip it this block.
		{
			objectType = xmlFilteredProps.getObject(objectStoreName, type);
			properties = xmlFilteredProps.getProperties(objectStoreName, type);
			// A shallow import copies the properties element without its children, so the rebuilt
			// list starts empty and fills with shown properties only.
			newProperties = filteredProps.importNode(properties, false);
		}
		
		for (int i=0; i<propDescsList.getLength(); i++)
		{
			propDesc = (Element)propDescsList.item(i);
			String symName = WcmXMLUtil.getChildElementText(propDesc, "symname");
			String value = request.getParameter(symName);
			String showHide = request.getParameter(symName + "Show");
			if (showHide == null) showHide = "0";  // an unchecked checkbox is not submitted
				
			
			if (showHide.equalsIgnoreCase("1"))
			{
				// The or-assignment keeps hasChanged true once any label was created.
				hasChanged |= (xmlFilteredProps.createLabel(objectStoreName, type, symName, locale, value) != null);
				
				
				if (newProperties != null)
				{
					newProperties.appendChild(xmlFilteredProps.getProperty(objectStoreName, type, symName));
				}
			}
			
		}
		
		// Swapping in the rebuilt list drops every property that was not marked as shown.
		if (newProperties != null && objectType != null) // if both are null, it's a setup for a new object, there were no properties yet
		{
			objectType.removeChild(properties);
			objectType.appendChild(newProperties);
		}
		
		return hasChanged;
	}
	
	/**
	 * Builds an empty configuration by normalizing a filter created with no document.
	 */
	public Document createDefaultXML() throws Exception
	{
		XMLPropertiesFilter xmlFilteredProps = new XMLPropertiesFilter(null);
		return xmlFilteredProps.getNormalizedDOM();
	}
	
	public boolean isObjectStoreExist(String objectStoreName, Document xml) throws Exception
	{
		XMLPropertiesFilter xmlFilteredProps = new XMLPropertiesFilter(xml);
		return xmlFilteredProps.isObjectStoreExist(objectStoreName);
	}
	
	public boolean isObjectExist(String objectStoreName, String objectType, Document xml) throws Exception
	{
		XMLPropertiesFilter xmlFilteredProps = new XMLPropertiesFilter(xml);
		return xmlFilteredProps.isObjectExist(objectStoreName, objectType);
	}

	/**
	 * File-backed variant: it loads the mode's configuration and then runs the document check.
	 */
	public boolean isObjectStoreExist(String mode, String objectStoreName, ServletContext context, Locale locale) throws Exception
	{
		Document xml = readFromFile(mode, locale, context);
		return isObjectStoreExist(objectStoreName, xml);
	}
	
	public boolean isObjectExist(String mode, String objectStoreName, String objectType, ServletContext context, Locale locale) throws Exception
	{
		Document xml = readFromFile(mode, locale, context);
		return isObjectExist(objectStoreName, objectType, xml);
	}

	/**
	 * Loads the mode's configuration file into a DOM. A missing file is not an error: the
	 * FileNotFoundException is swallowed and null is returned. Other failures propagate, and the
	 * stream is closed in every case.
	 */
	public Document readFromFile(String mode, Locale locale, ServletContext context) throws Exception
	{
		Document xml = null;	
		InputStream ins = null;
		try
		{
			ins = ConfigurationUtil.getConfigFileInputStream(getFileName(mode, locale), context);
			xml = WcmXMLUtil.getDocumentFromInputStream(ins);
		}
		catch (FileNotFoundException e)
		{
		}
		finally
		{
			if (ins != null)
			{
				ins.close();
			}
		}
		return xml;
	}

	/**
	 * Serializes the DOM and writes it as UTF-8 to the mode's configuration file. The stream is
	 * closed even when the write fails.
	 */
	public void writeToFile(String mode, Document xml, Locale locale, ServletContext context) throws Exception
	{
		OutputStream fos = ConfigurationUtil.getConfigFileOutputStream(getFileName(mode, locale), context);					
		try
		{
			fos.write(WcmXMLUtil.saveToString(xml).getBytes("UTF-8"));
			fos.flush();
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * The locale affects only the exception message. Both modes map to one fixed file name
	 * whatever the locale, and any other mode throws.
	 */
	private String getFileName(String mode, Locale locale) throws Exception
	{
		String fileName = null;
		if (mode.equalsIgnoreCase(MODE_RECORDS_MANAGEMENT))
		{
			fileName = "rm_systempropertiesview.xml";
		}
		else if (mode.equalsIgnoreCase(MODE_WORKPLACE))
		{
			fileName = "SystemPropertiesView.xml";
		}
		else
		{
			throw new WcmException(locale, "server.PropertiesFilterUtil.InvliadMode", "Invalid working mode not Records Management or Workplace");
		}
		return fileName;
	}

	/**
	 * Maps a numeric type code to a class symbolic name, for example 2 to Folder, then returns the
	 * id of the classdesc with that symname. An unmapped code leaves classType null, so the query
	 * compares symname against the text null. Returns null when classXML is null.
	 */
	public String getClassId(Document classXML, int type) throws Exception
	{
		String classId = null;
		if (classXML != null)
		{
			WcmDocumentImpl xml = WcmDocumentImpl.getDocumentImpl(classXML);
			String classType = null;
			switch (type)
			{
				case 1:
					classType = "Document";
					break;
				case 2:
					classType = "Folder";
					break;
				case 4:
					classType = "ObjectStore";
					break;
				case 15:
					classType = "CustomObject";
					break;
				case 1156:
					classType = "Link";
					break;
				case 1170:
					classType = "SecurityPolicy";
					break;
				case 1166:
					classType = "WorkflowSubscription";
					break;
			}
			classId = xml.getElementText("//wcm:classdescs/wcm:classdesc[wcm:symname='" + classType + "']/wcm:id");

		}
		return classId;
	}
	
	/**
	 * Delegates to the filter's copyNodeTree, passing the source store, the target store and the
	 * object type, and modifies xml in place.
	 */
	public void copyFromDefault(String defaultObjectStore, String objectStoreName, String objectType, Document xml) throws Exception
	{
		XMLPropertiesFilter xmlFilteredProps = new XMLPropertiesFilter(xml);
		xmlFilteredProps.copyNodeTree(defaultObjectStore, objectStoreName, objectType);
	}
	
	/**
	 * Loads the mode's configuration and removes the object entry for the given store and type.
	 * The file is rewritten only when that entry existed.
	 */
	public void removeObject(String mode, String objectStoreName, String objectType, ServletContext context, Locale locale) throws Exception
	{
		Document xml = readFromFile(mode, locale, context);
		XMLPropertiesFilter xmlFilteredProps = new XMLPropertiesFilter(xml);
		if (xmlFilteredProps.isObjectExist(objectStoreName, objectType))
		{
			xmlFilteredProps.removeObject(objectStoreName, objectType);
			writeToFile(mode, xml, locale, context);
		}
	}
	
}
