package com.fentanix.wcm.toolkit.server.util.webcontent.base;

import com.fentanix.ecm.wcm.api.Layout;
import com.fentanix.ecm.wcm.api.LocalSection;
import com.fentanix.ecm.wcm.api.ReferenceValue;
import com.fentanix.ecm.wcm.api.WcmBaseObject;
import com.fentanix.ecm.wcm.api.exception.EcmWcmException;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLayout;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLocalSection;
import com.fentanix.wcm.toolkit.server.util.webcontent.ReferenceUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * ComponentReferenceContainer is a ServerObject that maintains reference values.
 * Base class for ContentItem and DpLayout.
 */
public abstract class ComponentReferenceContainer extends PropertyContainer
{
    /**
     * Reference definitions xml DOM
     */
    protected Document referenceDefinitionsXML;
    /**
     * Reference values xml DOM object
     */
    protected Document referenceValuesXML;
    /**
     * map of RD ids keyed by Reference Definition reference version series ids
     */
    protected Map rdLookupMap = null;
    /**
     * A flag when a fixed reference definitions xml is set into this object
     */
    protected boolean fixedRefDefXML = false;
    /**
     * has a pending new item protocol 
     */
    protected boolean newItem = false;
    /** 
     * cache of unsaved child local section objects.
     */
    protected HashMap localSections = new HashMap();
    /** 
     * ID to assign to the next local section.
     */
    protected int nextTemporaryId = 0;

    protected ComponentReferenceContainer(Locale locale, WcmBaseObject item, String siteID)
    {
        super(locale, item, siteID);
    }

    protected ComponentReferenceContainer(Locale locale, ClassDescription classDesc)
    {
        super(locale, classDesc);
    }

    /**
     * add a local section object and return an ID for the object
     * @param dpLocalSection dp local section
     * @return an ID for the object local section
     */
    public String addLocalSection(DpLocalSection dpLocalSection)
    {
        // Use the local section's own ID.
        String id = ((ComponentReferenceContainer) dpLocalSection).getID();

        // Add to map keyed by ID and return the ID.
        localSections.put(id, dpLocalSection);
        // The cast above requires every DpLocalSection to be a ComponentReferenceContainer. A
        // section whose ID is already cached replaces the earlier entry.
        return id;
    }

    /**
     * Gets a reference value.
     * 
     * @param referenceValueId The reference value ID.
     * @return Reference value for the given id
     */
    public ReferenceValue getReferenceValue(String referenceValueId) throws EcmWcmException
    {
        // The content item takes precedence over the layout. If neither is set, the result is
        // null.
        ReferenceValue rv = null;
        if (wcmContentItem != null)
        {
            rv = wcmContentItem.getReferenceValueById(referenceValueId);
        }
        else if (wcmLayout != null)
        {
            rv = wcmLayout.getReferenceValueById(referenceValueId);
        }
        return rv;
    }

    /**
     * Returns the cached local section object for the given ID.
     * 
     * @param id The local section ID.
     * @return DpLocalSection.
     */
    public DpLocalSection getCachedLocalSection(String id)
    {
        // Returns null when no section is cached under the ID.
        return (DpLocalSection) localSections.get(id);
    }
    
    /**
     * Sets the layout to use with this ContentItem.
     * 
     * @param layout
     *            Layout object.
     * @throws WcmException
     */
    public void setLayout(DpLayout layout) throws WcmException
    {
        // Passing no fixed XML clears fixedRefDefXML, so reference definitions are read from the
        // layout again.
        setLayout(layout, null);
    }

    /**
     * This method allows the caller to set a reference definitions xml to be used instead of the xml in the layout.
     * @param layout dp layout.
     * @param referenceDefinitionsXML a fixed reference definitions xml.
     */
    public void setLayout(DpLayout layout, Document referenceDefinitionsXML) throws WcmException
    {
        // The cast requires the DpLayout to be a ComponentReferenceContainer. Replacing
        // referenceDefinitionsXML here means a null value forces the next
        // getReferenceDefinitionsXML to reload from the new layout.
        this.wcmLayout = ((ComponentReferenceContainer) layout).getLayout();
        this.referenceDefinitionsXML = referenceDefinitionsXML;
        // While this flag is true, initializeReferenceDefinitionsXML keeps the given document
        // instead of reading the layout, even on reset.
        this.fixedRefDefXML = referenceDefinitionsXML != null;
    }

    /**
     * Gets the reference values xml.
     * 
     * @param reset
     *            if true calls reset the value of reference value xml otherwise returns the cached value previously obtained from the enterprise layout object.
     * @return Reference value xml.
     * 
     */
    public Document getReferenceValuesXML(boolean reset) throws Exception, WcmException, EcmWcmException, IOException,
            SAXException, ParserConfigurationException
    {
        // The cached document is reparsed only when it is missing or reset is requested. It stays
        // null, and is retried on every call, while neither a content item nor a layout is set.
        if (this.referenceValuesXML == null || reset)
        {
            this.referenceValuesXML = initializeReferenceValuesXML();
        }
        return this.referenceValuesXML;
    }

    /**
     * sets the reference values xml that this object caches.
     * @param referenceValuesXML layout reference values xml
     */
    public void setReferenceValuesXML(Document referenceValuesXML) throws WcmException
    {
        // The stored document is kept until a later call with reset=true reparses it from the
        // item.
        this.referenceValuesXML = referenceValuesXML;
    }

    /**
     * Gets the CM layout DAO object associated with this object.
     * 
     * @return CM layout DAO object.
     * @throws WcmException
     */
    public Layout getLayout() throws WcmException
    {
        Layout layout = null;
        // A layout set through setLayout wins. Otherwise only a LocalSection item supplies a
        // layout, and any other item yields null.
        if (wcmLayout != null)
        {
            layout = wcmLayout;
        }
        else
        {
            if (wcmItem instanceof LocalSection)
            {
                try
                {
                    layout = ((LocalSection) wcmItem).getLayout();
                }
                catch (Exception e)
                {
                    // Any failure from the local section is rethrown as a WcmException with the
                    // original exception attached.
                    WcmException we = new WcmException(locale, "toolkit.ComponentReferenceContainer.getLayoutException", "Get WCM Layout: {0}", e
                            .getLocalizedMessage());
                    we.setTargetException(e);
                    throw we;
                }
            }
        }
        return layout;
    }

    /**
     * Gets the reference definition xml.
     * 
     * @param reset if true navigates to the layout object to get the latest xml value.
     * @return Reference definition xml.
     * 
     */
    public Document getReferenceDefinitionsXML(boolean reset) throws WcmException, IOException, SAXException,
            ParserConfigurationException, Exception
    {
        // The document is reloaded when missing or on reset. With fixed XML set, a reset still
        // returns the same fixed document.
        if (this.referenceDefinitionsXML == null || reset)
        {
            this.referenceDefinitionsXML = initializeReferenceDefinitionsXML();
        }
        return this.referenceDefinitionsXML;
    }

    /**
     * Reinitializes an existing ServerObject (Layout or ContentItem) with a new object.
     * @param item new initializing object.
     * @param siteID site ID.
     */
    protected void reInitialize(WcmBaseObject item, String siteID)
    {
        super.reInitialize(item, siteID);
    }

    /**
     * Initializes reference values xml.
     */
    protected Document initializeReferenceValuesXML() throws Exception, WcmException, EcmWcmException, IOException,
            SAXException, ParserConfigurationException
    {

        Document referenceValuesXML = null;
        // Reference values of the content item are preferred over those of the layout.
        if (wcmContentItem != null)
        {
            referenceValuesXML = WcmXMLUtil.getDocumentFromString(wcmContentItem.getReferenceValuesXML());
        }
        else
        {
            if (wcmLayout != null)
            {
                referenceValuesXML = WcmXMLUtil.getDocumentFromString(wcmLayout.getReferenceValuesXML());
            }
        }

        return referenceValuesXML;
    }

    /**
     * Initializes the reference definition xml object.
     */
    private Document getReferenceDefinitionsXML(Layout layout) throws IOException, SAXException,
            ParserConfigurationException, Exception
    {
        Document referenceDefinitionsXML = WcmXMLUtil.getDocumentFromString(layout.getReferenceDefinitionsXML());
        return referenceDefinitionsXML;
    }

    /**
     * Wrapper method used to initialize the reference definitions xml when this object does not hold a fixed reference definitions xml.
     * @return reference definitions xml.
     * @throws WcmException
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws Exception
     */
    private Document initializeReferenceDefinitionsXML() throws WcmException, IOException, SAXException,
            ParserConfigurationException, Exception
    {
        Document result = null;
        // getLayout runs before the fixed-XML check, so a failing local section layout throws even
        // when fixed XML is set.
        Layout layout = getLayout();
        if (layout != null && !this.fixedRefDefXML)
        {
            result = getReferenceDefinitionsXML(layout);
        }
        else
        {
            result = this.referenceDefinitionsXML;
        }
        // The lookup map is dropped so getReferenceDefinitionID rebuilds it from the document just
        // loaded.
        rdLookupMap = null;
        return result;
    }

    /**
     * Gets the reference definitions XML string.
     * 
     * @param reset
     *            if set will cause reverts to the layout object to get the unmodified XML.
     * @return String value of the layout reference definition XML.
     * @throws Exception
     * 
     */
    private String getReferenceDefinitionsXMLString(boolean reset) throws WcmException, IOException, SAXException,
            ParserConfigurationException, Exception
    {
        Document xmlDoc = getReferenceDefinitionsXML(reset);
        String result = null;
        // A missing document is an error only when a layout exists. Without a layout the result is
        // null.
        if (xmlDoc != null)
        {
            result = WcmXMLUtil.saveToString(xmlDoc);
        }
        else
        {
            Layout layout = getLayout();
            if (layout != null)
            {
                throw new WcmException(locale, "toolkit.ComponentReferenceContainer.xmlIsNull", "The XML document is not available for {0},{1}.", layout.getName(),
                        layout.getId());
            }
        }
        return result;
    }

    /**
     * Gets the reference definition ID for a given reference definition version series ID.
     * @param referenceVersionSeriesID The reference version series ID to be searched in reference definition XML.
     */
    public String getReferenceDefinitionID(String referenceVersionSeriesID) throws Exception
    {
        // The map is built lazily from the cached document without a reset. It is reused until the
        // definitions are reinitialized. An unknown series ID yields null.
        if (rdLookupMap == null)
        {
            rdLookupMap = ReferenceUtil.getRDLookupMap(getReferenceDefinitionsXML(false));
        }
        return (String) rdLookupMap.get(referenceVersionSeriesID);
    }
}
