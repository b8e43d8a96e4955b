package com.fentanix.wcm.toolkit.server.util.webcontent.base;

import com.fentanix.ecm.wcm.api.Layout;
import com.fentanix.ecm.wcm.api.LocalSection;
import com.fentanix.ecm.wcm.api.Section;
import com.fentanix.ecm.wcm.api.WcmBaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Wraps a WCM item, or through the second constructor only a class description with no item, and
 * caches its properties and permissions XML documents.
 */
public class ServerObject 
{
	protected WcmBaseObject wcmItem = null;
	protected LocalSection wcmContentItem = null;
	protected Layout wcmLayout = null;
	protected String wcmObjectStoreID;
	protected String wcmSiteID;
	protected String wcmObjectID;
	protected ClassDescription wcmClassDesc;
	protected int wcmObjectType; //idm(wcmAPI).[ObjectTypes]
	protected String[] properties = null;
    protected Document propertiesXML;
	protected Document permissionsXML = null;
	Locale locale;

    private static final WcmException illegalForExistingItem = new WcmException("toolkit.ServerObject.illegalForExistingItem",
			"Method is not supported for an existing content item.");

	/**
	 * Private so instances are made only through the constructors that take a locale.
	 */
	private ServerObject() {}

	protected ServerObject(Locale locale, WcmBaseObject item, String siteID) 
	{
		this.locale = locale;
		initializeServerObject(item, siteID);
	}

	protected ServerObject(Locale locale, ClassDescription classDesc) {
		this.locale = locale;
		wcmClassDesc = classDesc;
	}

	public void setObjectStoreID(String objectStoreID) throws WcmException {
		wcmObjectStoreID = objectStoreID;
	}

	public void setSiteID(String siteID) throws WcmException {
		wcmSiteID = siteID;
	}

	public String getObjectStoreID() {
		return wcmObjectStoreID;
	}

	public String getSiteID() {
		return wcmSiteID;
	}

	/**
	 * Re-initializes this object with the given item and site.
	 * 
	 * @param item
	 * @param siteID
	 */
	protected void reInitialize(WcmBaseObject item, String siteID) 
	{
		initializeServerObject(item, siteID);
	}

	protected void initializeServerObject(WcmBaseObject item, String siteID) 
	{		
		// A null item leaves every field unchanged, so the object keeps any earlier item.
		if (item != null)
		{
			wcmItem = item;
			propertiesXML = null;
			permissionsXML = null;
			wcmObjectID = item.getId();
			wcmObjectStoreID = item.getObjectStoreId();
			wcmSiteID = siteID;

			// Object types 3005, 3006 and 3007 are held as LocalSection and 3003 as Layout. The
			// casts throw ClassCastException if the item is not of that class.
			wcmObjectType = item.getObjectType();

			// Keep typed references to section and layout items.
			wcmContentItem = null;
			if ((wcmObjectType == 3007)
					|| (wcmObjectType == 3006)
					|| (wcmObjectType == 3005))
			{
				wcmContentItem = (LocalSection) wcmItem;
			} else if (wcmObjectType == 3003)
			{
				wcmLayout = (Layout) wcmItem;
			}
		}
	}

	public String getID() {
		return wcmObjectID;
	}

	public String getClassID() {
		String returnValue = null;

		// The item's class wins. The class description is used only when there is no item, and
		// null is returned when neither is set.
		if (wcmItem != null)
			returnValue = wcmItem.getClassId();
		else if (wcmClassDesc != null)
			returnValue = wcmClassDesc.getId();

		return returnValue;
	}

	public LocalSection getLocalSection() {
		return wcmContentItem;
	}

	public Section getSection() {
		// Only types 3006 and 3007 count here, so a 3005 item has a LocalSection but no Section.
		return (wcmObjectType == 3006)
				|| (wcmObjectType == 3007) ? (Section) wcmContentItem : null;
	}

	public int getObjectType() {
		return wcmObjectType;
	}

    /**
     * 
     * Returns Properties XML Document.
     * 
     * @param boolean reset - if true, rebuilds the properties document.
     * @return Document
     * @throws WcmException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws Exception
     *
     */
    public Document getPropertiesXML(boolean reset) throws WcmException,
            IOException, SAXException, ParserConfigurationException, Exception
    {
        // Uses the property names from the last call of the two-argument overload, or null before
        // any.
        return getPropertiesXML(properties, reset);
    }

    /**
     * Sets the properties xml document;
     */
    public void setPropertiesXML(Document propertiesXML)
        throws WcmException
    {
        // A document set here is kept until reset is true or getPropertiesXML gets a different
        // array.
        this.propertiesXML = propertiesXML;
    }

    /**
     * 
     * Returns Properties XML Document.
     * 
     * @return Document
     * @param String[] properties - properties to be included.
     * @param boolean reset - if true, rebuilds the properties document.
     * @throws WcmException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws Exception
     *
     */
    public Document getPropertiesXML(String[] properties, boolean reset)
            throws WcmException, IOException, SAXException,
            ParserConfigurationException, Exception
    {
        // Compared by reference, not content: a new array with the same names still discards the
        // cached document.
        if (this.properties != properties)
        {
            this.properties = properties;
            propertiesXML = null;
        }

        if (propertiesXML == null || reset)
        {
            propertiesXML = resetPropertiesXML(this.properties);
        }

        return propertiesXML;
    }

    protected Document resetPropertiesXML(String[] properties)
            throws WcmException, IOException, SAXException,
            ParserConfigurationException, Exception
    {
        // Items that are not a LocalSection, including the case with only a class description, get
        // an empty properties document.
        if (wcmItem instanceof LocalSection)
        {
            LocalSection section = (LocalSection) wcmItem;
            propertiesXML = WcmXMLUtil.getDocumentFromString(section
                    .getPropertiesXML(properties));
        }
        else
        {
            WcmXMLProperties xml = WcmXMLProperties.getXMLProperties();
            xml.createPropertiesElement(xml.createDocumentElement());
            propertiesXML = xml.getThis();
        }

        return propertiesXML;
    }
	
	/**
	 * 
	 * Returns a Permissions XML Document.
	 * 
	 * @param reset - if true, rebuilds the permissions document.
	 * 
	 * @return Document
	 * @throws WcmException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws Exception
	 * 
	 */
	public Document getPermissionsXML(boolean reset) throws WcmException,
			IOException, SAXException, ParserConfigurationException, Exception
	{
		// The class description takes precedence over the section. With neither, or with a cached
		// document and reset false, the current permissionsXML is returned unchanged. It may be
		// null or one set through setPermissionsXML.
		Section wcmSection = getSection();

		//Use the class default permission XML when a class description is set.
		if (wcmClassDesc != null && (permissionsXML == null || reset))
		{
		    permissionsXML = WcmXMLUtil.getDocumentFromString(
		            wcmClassDesc.getDefaultPermissionsXML());
		}
		else if (wcmSection != null && (permissionsXML == null || reset))
		{
			//Use item permission XML.
		    permissionsXML = WcmXMLUtil.getDocumentFromString(
		            wcmSection.getPermissionsXML());
		}

		return permissionsXML;
	}

    /**
     * Sets the permissions xml document;
     */
    public void setPermissionsXML(Document permissionsXML)
        throws WcmException
    {
        // Kept until getPermissionsXML is called with reset true while a class description or
        // section is available.
        this.permissionsXML = permissionsXML;
    }
}
