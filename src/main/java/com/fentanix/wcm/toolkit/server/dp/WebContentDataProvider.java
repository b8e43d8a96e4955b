package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.ecm.wcm.api.Function;
import com.fentanix.ecm.wcm.api.Layout;
import com.fentanix.ecm.wcm.api.LocalSection;
import com.fentanix.ecm.wcm.api.Page;
import com.fentanix.ecm.wcm.api.ReconvertRequest;
import com.fentanix.ecm.wcm.api.ReferenceDefinition;
import com.fentanix.ecm.wcm.api.ReferenceValue;
import com.fentanix.ecm.wcm.api.ResourceFolder;
import com.fentanix.ecm.wcm.api.Section;
import com.fentanix.ecm.wcm.api.Site;
import com.fentanix.ecm.wcm.api.SiteFolder;
import com.fentanix.ecm.wcm.api.TargetLinkFilter;
import com.fentanix.ecm.wcm.api.WcmBaseObject;
import com.fentanix.ecm.wcm.api.WcmDocument;
import com.fentanix.ecm.wcm.api.WcmFolder;
import com.fentanix.ecm.wcm.api.WcmObjectFactory;
import com.fentanix.ecm.wcm.api.WcmObjectStore;
import com.fentanix.ecm.wcm.api.WcmSession;
import com.fentanix.ecm.wcm.api.collection.Functions;
import com.fentanix.ecm.wcm.api.collection.ReconvertRequests;
import com.fentanix.ecm.wcm.api.collection.ReferenceValues;
import com.fentanix.ecm.wcm.api.util.WcmUtil;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.Link;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.util.CacheManager;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.FrameworkException;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.webcontent.CategoriesUtil;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpConversion;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLayout;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLocalSection;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpPage;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpSection;
import com.fentanix.wcm.toolkit.server.util.webcontent.ReferenceUtil;
import com.fentanix.wcm.toolkit.server.util.webcontent.SpecialProperties;
import com.fentanix.wcm.toolkit.server.util.webcontent.WcmSessionData;
import com.fentanix.wcm.toolkit.server.util.webcontent.WebContentSession;
import com.fentanix.wcm.toolkit.server.util.webcontent.base.ComponentReferenceContainer;
import com.fentanix.wcm.toolkit.server.util.webcontent.base.ContentItem;
import com.fentanix.wcm.toolkit.server.util.webcontent.base.PropertyContainer;
import com.fentanix.wcm.toolkit.server.util.webcontent.base.PropertyHelper;
import com.fentanix.wcm.toolkit.server.util.webcontent.base.ServerObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmSoftReferenceMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Data provider for WCM sites, pages, sections, local sections, layouts and document conversions.
 * Lookups go through a per-session cache and a static cache shared by all sessions, both keyed by
 * getCacheKey.
 */
public class WebContentDataProvider extends WcmDpModule
{
    // Type of current class. This is the string the framework uses to identify
    // this class.

    public static final String TYPE = WebContentDataProvider.class.getName();

    private static final String ITEM_CACHE_KEY = "itemCache";
    private WebContentDataProvider.Cache itemCache;

    private static final String WCM_OBJECTSTORE_SET_KEY = "global.WebContentDataProvider.wcmObjectstoreSet";

    /** Object to search for associated objects and categories. */
    private WcmSearchDataProvider sdp;

    /** CE session object */
    private Session session;

    /** WCM session from authentication. */
    private WcmSession wcmSession;

    /**
     * Initialization of the various CRs with this name requires some special
     * processing when convert for web is performed.
     */
    private static Set cfwCRNames;

    /**
     * CR names that need special handling on convert for web, checked by isConvertForWebCRName.
     */
    static
    {
        cfwCRNames = new HashSet();
        cfwCRNames.add("body_content");
        cfwCRNames.add("body_tag_attributes");
        cfwCRNames.add("frameset");
        cfwCRNames.add("head_content");
        cfwCRNames.add("html_tag_attributes");
    }

    public WebContentDataProvider()
    {
        // The search provider is created here but only registered as the child "sdp" in
        // initialize.
        sdp = new WcmSearchDataProvider();
    }

    /**
     * Add a WebContentDataProvider object to this module, both as a child and
     * as a data provider.
     * 
     * @param module
     *            WcmModule to add the WebContentDataProvider under.
     * @throws Exception
     *             String exception
     */
    public static void addWebContentDataProvider(WcmModule module)
        throws Exception
    {
        // Add the name of dataprovider class under the module.
        WebContentDataProvider wcdp = new WebContentDataProvider();
        // Registered both as a child and as a data provider, so the module tree and the data
        // lookups both reach it.
        module.addChild(wcdp);
        module.addDataProvider(wcdp);
    }

    public static Document getEmptyXML() throws Exception
    {
        // An empty response in the same namespace with a count of 0.
        String xmlString = "<?xml version='1.0'?>" + "\n"
                + "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>"
                + "\n" + "<objectset><count>0</count></objectset>" + "\n"
                + "</response>" + "\n";
        Document retVal = WcmXMLUtil.getDocumentFromString(xmlString);
        return retVal;
    }

    /**
     * Method to throw exception
     * 
     * @throws WcmException
     */
    protected void throwInvalidParameterException() throws WcmException
    {
        // Relies on controller, which is set in initialize, for the client locale.
        Locale locale = controller.getClientLocale();
        throw new WcmException(locale, "server.WebContentDataProvider.invalidParameter", "Invalid parameter.");
    }

    /**
     * Initialize the data provider. The item cache is kept as a class
     * property so it is shared between instances of this class.
     * 
     * @throws Exception
     *             generic exception
     */
    public void initialize() throws Exception
    {
        // initialize must run before any other method. It sets session, itemCache, controller and
        // dataStore, which the lookups and the exception helpers use.
        super.initialize();

        // Note we don't add an SDP xmlKey instead we pass the instance value
        // directly in functions that require it.
        addChild(sdp, "sdp");

        // Get session object from data store for use with the Content Engine.
        session = getController().getDataStore().getServerCredentials()
                .getSession();

        // Shared item cache stored as a class property.
        itemCache = (WebContentDataProvider.Cache) getClassProperty(ITEM_CACHE_KEY);
        // The Cache is kept as a class property and reused when one is already there, so every
        // instance that reads the same class property shares one session map. A new Cache is
        // created only when none is stored yet.
        if (itemCache == null)
        {
            itemCache = new Cache();
            setClassProperty(ITEM_CACHE_KEY, itemCache);
        }

        // Get the additional class variables.
        controller = getController();
        dataStore = controller.getDataStore();
    }

    private WcmSession getWcmSession() throws Exception
    {
        // Get the WCM session object from the web content session object in
        // the data store and cache it locally.
        if (wcmSession == null)
        { // Take care to only pay once.
            // Cached per instance, so only one successful lookup happens per provider. A failed
            // lookup throws and leaves the field null, so the next call retries.
            wcmSession = getWcmSession(controller, dataStore);
        }
        return wcmSession;
    }

    private static WcmSession getWcmSession(WcmController controller,
            WcmDataStore dataStore) throws Exception
    {
        // The WebContentSession is kept in the data store under a global key, so other instances
        // that share the data store reuse it instead of asking WcmSessionData again. A null
        // session is not stored, so the next call tries again.
        WebContentSession webContentSession = (WebContentSession) dataStore
                .getValue("global.WebContentDataProvider.wcmSession");
        WcmSession wcmSession = null;
        if (webContentSession == null)
        {
            webContentSession = WcmSessionData.getWebContentSession(
                controller);
            // Store for next time.
            if (webContentSession != null)
            {
                dataStore.setValue(
                    "global.WebContentDataProvider.wcmSession",
                    webContentSession);
            }
        }

        if (webContentSession != null)
        {
            wcmSession = webContentSession.getWcmSession();
        }
        // Both a missing WebContentSession and one without a WcmSession end here as a
        // WcmException.
        if (wcmSession == null)
        {
            // Insert exception info.
            String exceptionCode = "toolkit.WebContentDataProvider.noWcmSession";
            String exceptionText = "The WCM session object is not available.";
            throw new WcmException(exceptionCode, exceptionText);
        }
        return wcmSession;
    }

    /**
     * getPreviewInputStream - renders a preview of the given local section,
     * as a page if the object type is a page and as a section otherwise.
     * 
     * @param contentItem
     *            the ComponentReferenceContainer object to be previewed.
     * @param objectType
     *            name of the object type; a page is rendered as a page.
     * @param objectStoreName
     *            CE and WCM ObjectStore name, or null to use the item's.
     * @param siteID
     *            CE and WCM Site ID, or null to use the item's.
     * @param siteName
     *            Site name, used when no site ID is known.
     * @param folderID
     *            Folder of the page being rendered, may be null.
     * @param previewApplied
     *            true to render the reference values and properties held by
     *            the local section.
     * @return InputStream
     * @throws Exception
     */
    public InputStream getPreviewInputStream(DpLocalSection contentItem,
            String objectType, String objectStoreName, String siteID,
            String siteName, String folderID,
            boolean previewApplied) throws Exception
    {
        // Site Object are only for Rendering the Preview
        Site m_pageSite = null;

        InputStream is = null;
        // Get the page to be previewed.
        ComponentReferenceContainer crc = (ComponentReferenceContainer) contentItem;
        LocalSection peekedLs = crc.getLocalSection();

        int iObjectType = 0;
        if (objectType != null)
        {
            iObjectType = WcmUtil.getObjectTypeInt(objectType);
        }

        // Explicit object store and site IDs are written back into the item, so they also apply to
        // later calls on it. A null argument leaves the item's own value in use.
        if (objectStoreName == null)
        {
            objectStoreName = crc.getObjectStoreID();
        }
        else
        {
            crc.setObjectStoreID(objectStoreName);
        }
        if (siteID == null)
        {
            siteID = crc.getSiteID();
        }
        else
        {
            crc.setSiteID(siteID);
        }

        // The site is looked up by name only when neither the argument nor the item supplies a
        // site ID. A known site ID wins even when siteName is also set.
        if (siteID == null && siteName != null)
        { // No site id known, look the site up by name.
            m_pageSite = getSiteByName(objectStoreName, siteName, false);
        }
        else
        {
            m_pageSite = getSiteByID(objectStoreName, siteID, false);
        }

        // If no site is found, null is returned and nothing is rendered.
        if (m_pageSite != null)
        {

            ReferenceValues refVals;

            // With previewApplied, the reference values and properties already held by the local
            // section are rendered. Otherwise both are rebuilt from the item's XML maps, which
            // needs the object store and site IDs set above.
            if (previewApplied)
            {
                // Use the reference values already held in memory by the
                // local section.
                refVals = peekedLs.getReferenceValues();
            }
            else
            {
                // Create a ReferenceValues collection from the value maps.
                refVals = createReferenceValues(crc);
            }

            Properties localSectionProps = null;

            if (previewApplied)
            {
                localSectionProps = peekedLs.getProperties();
            }
            else
            {
                localSectionProps = crc.getProperties(objectStoreName, false); // false = no refresh.
            }

            // Get the layout.
            Layout layout = crc.getLayout();
            WcmFolder folder = null;
            // A page is rendered with its folder; anything else as a section.
            if (objectType != null && iObjectType == 3007)
            { // Page type.
                // A page without folderID is rendered with a null folder.
                if (folderID != null)
                {
                    folder = (WcmFolder) getItem(objectStoreName,
                            siteID, folderID,
                            3050,
                            false);
                }
                is = m_pageSite.renderPage(layout, refVals, folder,
                        localSectionProps);
            }
            else
            { // Section type.
                is = m_pageSite.renderSection(layout, refVals,
                        localSectionProps);
            }
        }
        return is;
    }

    /**
     * Test if the cr is in the special processing group.
     * 
     * @param crName
     *            String Name of the CR.
     * @return boolean True if CR is in special processing group.
     */
    public boolean isConvertForWebCRName(String crName)
    {
        return cfwCRNames.contains(crName);
    }

    /**
     * Get the name of available processors.
     * 
     * @param objectStoreName
     *            Name of the ObjectStore.
     * @param refresh
     *            true to bypass cache and fetch from source.
     * @return String array of processor names.
     * @throws Exception
     *             Generic exception.
     */
    public String[] getProcessors(String objectStoreName, boolean refresh)
            throws Exception
    {
        // The static cache is shared across sessions. The "processorsArray" tag keeps this entry
        // apart from the XML stored by getProcessorsXML, and the cached array itself is returned.
        String key = getCacheKey(objectStoreName, null, "processorsArray",
                "objectStoreName", 3502);
        String[] names = (String[]) itemCache.getStatic(key);
        if (names == null || refresh == true)
        {
            WcmObjectStore wos = getWcmObjectStore(objectStoreName,
                    false);
            Functions functions = wos
                    .getFunctions(new int[]
                    { 3502 });
            int max = functions.size();
            names = new String[max];
            for (int n = 0; n < max; n++)
            {
                Function function = (Function) functions.get(n);
                names[n] = function.getName();
            }
            itemCache.putStatic(key, names);
        }
        return names;
    }

    /**
     * Get the XML property description for the convert for web link object.
     * The returned description is limited to the property passed as an
     * argument. Note: this is a cached call.
     * 
     * @param objectStoreName
     *        Name of object store to search.
     * @param propertySymbolicName
     *        Symbolic id of the property set
     * @param refresh
     *        true to bypass cache look up and fetch from CE and other servers.
     * @return XML block with propertyDescription element(s).
     * @throws Exception generic exception
     */
    public Element getCFWLinkPropdescXML(String objectStoreName, String propertySymbolicName, boolean refresh) throws Exception
    {
        // The element lives in the shared static cache, so a deep clone is returned. Callers can
        // edit or import it without changing the cached copy.
        String key = getCacheKey(objectStoreName, "cfwXML", propertySymbolicName, "objectStoreName", -1);
        Element propdescXML = (Element) itemCache.getStatic(key);
        if (propdescXML == null || refresh == true)
        {
            ClassDescription cfwLinkCD = getClassDescription(objectStoreName, "{146A31EA-781F-4E78-9A70-3D10C4B25683}");
            String xml = cfwLinkCD.getPropertyDescriptionsXML(new String[] {propertySymbolicName});
            Document xmlDoc = WcmXMLUtil.getDocumentFromString(xml);
            Node parentNode = XMLNodeUtil.getSelectNode(xmlDoc.getDocumentElement(), "objectset/objectstore/classdesc/propdescs");
            propdescXML = (Element) XMLNodeUtil.getChildNode(parentNode, "propdesc");
            itemCache.putStatic(key, propdescXML);
        }
        return (Element) propdescXML.cloneNode(true);
    }

    /**
     * Get an XML list of available processors.
     * 
     * @param objectStoreName
     *            Name of the ObjectStore.
     * @param refresh
     *            true to bypass cache and fetch from source.
     * @return XML Document representing the set of processor names.
     * @throws Exception
     *             Generic exception.
     */
    public Document getProcessorsXML(String objectStoreName, boolean refresh)
            throws Exception
    {
        String key = getCacheKey(objectStoreName, null, "processorsXML",
                "objectStoreName", 3502);
        // The cached Document itself is returned from the shared static cache, so changes made by
        // one caller are seen by all others.
        Document doc = (Document) itemCache.getStatic(key);
        if (doc == null || refresh == true)
        {
            WcmObjectStore wos = getWcmObjectStore(objectStoreName,
                    false);
            doc = WcmXMLUtil.getDocumentFromString(wos
                    .getFunctionsXML(new int[]
                    { 3502 }));
            itemCache.putStatic(key, doc);
        }
        return doc;
    }

    /**
     * Get an XML list of WCM site objects for a given CE object store id.
     * 
     * @param objectStoreID
     *            CE Object Store ID.
     * @param refresh
     *            If true retrieve the list from the server.
     * @return XML Document representing the set of sites.
     * @throws Exception
     *             Generic exception.
     */
    public Document getSitesXML(String objectStoreID, boolean refresh)
            throws Exception
    {
        String itemKey;
        Document retVal = null;

        itemKey = getCacheKey(objectStoreID, "WCM_SitesXML", null,
                "wcmSession", 0);
        retVal = (Document) itemCache.get(itemKey);
        if (refresh || retVal == null)
        {
            retVal = WcmXMLUtil.getDocumentFromString(getWcmObjectStore(
                    objectStoreID, refresh).getSitesXML());
            itemCache.put(itemKey, retVal);
        }

        return retVal;
    }

    /**
     * getSiteFoldersXML - search for the resource folder and the site folder
     * of a site.
     * 
     * @param objectStoreID
     *            CE and WCM ObjectStore ID.
     * @param siteID
     *            WCM site id.
     * @param folderProperties
     *            Folder properties to select, or null for the defaults.
     * @param refresh
     *            true to bypass cache.
     * @return a Document
     * @throws Exception
     *             generic exception
     */
    public Document getSiteFoldersXML(String objectStoreID, String siteID,
            String[] folderProperties, boolean refresh) throws Exception
    {
        String itemKey;
        Document retVal = null;
        // The key leaves out folderProperties, so a cached result is returned for any property
        // list until refresh is true.
        itemKey = getCacheKey(objectStoreID, siteID, "WCM_SiteTargetsXML",
                "wcmSession", 0);

        retVal = (Document) itemCache.get(itemKey);
        if (refresh || retVal == null)
        {
            FilterData filter = new FilterData();
            filter.setObjectStoreName(objectStoreID);
            // Select the props to retrieve.
            if (folderProperties == null)
            {
                folderProperties = new String[]
                { "FolderName", "ContainerType" };
            }
            for (int n = 0; n < folderProperties.length; n++)
            {
                filter.addSelectProp("FOLDER", folderProperties[n]);
            }

            // Two id clauses joined by "or" return both the resources folder and the site folder
            // of the site in one search. Each ID comes through the static folder ID cache.
            filter.addProp("FOLDER", "id", "type", "eq", "or",
                    getResourcesFolderID(objectStoreID, siteID));

            filter.addProp("FOLDER", "id", "type", "eq", "or",
                    getSiteFolderID(objectStoreID, siteID));
            retVal = sdp.getFilterDataResults(WcmXMLUtil
                    .getDocumentFromString(filter.toString()));
            itemCache.put(itemKey, retVal);
        }
        return retVal;
    }

    private Folder getParentFolder(String objectStoreID, String folderID)
    {
        ObjectStore objectStore = ObjectFactory.getObjectStore(
                objectStoreID, session);
        Folder ceSiteFolder = (Folder) objectStore.getObject(
                BaseObject.TYPE_FOLDER, folderID);
        return ceSiteFolder.getParentFolder();
    }

    private Folder getSiteDefinitionFolder(String objectStoreID, String siteID)
            throws Exception
    {
        // The site definition folder is the parent of the site folder, and it is cached per
        // session.
        String itemKey = getCacheKey(objectStoreID, siteID, "FOLDER",
                "SiteDefinitionFolder", 0);
        Folder sdFolder = (Folder) itemCache.get(itemKey);
        if (sdFolder == null)
        {
            String siteFolderID = getSiteFolderID(objectStoreID,
                    siteID);
            sdFolder = getParentFolder(objectStoreID, siteFolderID);
            itemCache.put(itemKey, sdFolder);
        }
        return sdFolder;
    }

    private WcmFolder getWcmFolder(String objectStoreID, String siteID,
            int wcmFolderType) throws Exception
    {
        String itemKey = getCacheKey(objectStoreID, siteID, "FOLDER", null,
                wcmFolderType);
        WcmFolder folder = (WcmFolder) itemCache.get(itemKey);
        if (folder == null)
        {
            Site site = getSiteByID(objectStoreID, siteID, false);
            // Folder types other than 3051 to 3054 leave folder null, which is returned without
            // being cached.
            switch (wcmFolderType)
            {
            case 3051: // Resource folder.
                folder = site.getResourceFolder();
                break;
            case 3052: // Layout folder.
                folder = site.getLayoutFolder();
                break;
            case 3053: // Category folder.
                folder = site.getCategoryFolder();
                break;
            case 3054: // Site folder.
                folder = site.getSiteFolder();
                break;
            }
            if (folder != null)
            {
                itemCache.put(itemKey, folder);
            }
        }
        return folder;
    }

    public String getSiteDefinitionFolderID(String objectStoreID, String siteID)
            throws Exception
    {
        return getSiteDefinitionFolder(objectStoreID, siteID).getId();
    }

    public String getSiteFolderID(String objectStoreID, String siteID)
            throws Exception
    {
        return getFolderId(objectStoreID, siteID,
                3054);
    }

    public String getLayoutFolderID(String objectStoreID, String siteID)
            throws Exception
    {
        return getFolderId(objectStoreID, siteID,
                3052);
    }

    public String getCategoryFolderID(String objectStoreID, String siteID)
            throws Exception
    {
        return getFolderId(objectStoreID, siteID,
                3053);
    }

    public String getResourcesFolderID(String objectStoreID, String siteID)
            throws Exception
    {
        return getFolderId(objectStoreID, siteID,
                3051);
    }

    public String getSiteFolderName(String objectStoreID, String siteID)
            throws Exception
    {
        return getFolderName(objectStoreID, siteID,
                3054);
    }

    public String getLayoutFolderName(String objectStoreID, String siteID)
            throws Exception
    {
        return getFolderName(objectStoreID, siteID,
                3052);
    }

    public String getCategoryFolderName(String objectStoreID, String siteID)
            throws Exception
    {
        return getFolderName(objectStoreID, siteID,
                3053);
    }

    public String getResourcesFolderName(String objectStoreID, String siteID)
            throws Exception
    {
        return getFolderName(objectStoreID, siteID,
                3051);
    }

    private String getFolderName(String objectStoreID, String siteID,
            int wcmFolderType) throws Exception
    {
        String key = getCacheKey(objectStoreID, siteID, "WCM_FOLDER_NAME",
                null, wcmFolderType);
        // Names live in the static cache, so they stay shared across sessions even after the
        // session cache drops the WcmFolder.
        String folderName = (String) itemCache.getStatic(key);
        if (folderName == null)
        {
            folderName = getWcmFolder(objectStoreID, siteID, wcmFolderType).getName();
            itemCache.putStatic(key, folderName);
        }
        return folderName;
    }

    private String getFolderId(String objectStoreID, String siteID,
            int wcmFolderType) throws Exception
    {
        String key = getCacheKey(objectStoreID, siteID, "WCM_FOLDER_ID",
                null, wcmFolderType);
        // IDs live in the static cache and are shared by all sessions, so a changed folder ID is
        // not seen until the entry is collected.
        String folderId = (String) itemCache.getStatic(key);
        if (folderId == null)
        {
            folderId = getWcmFolder(objectStoreID, siteID, wcmFolderType).getId();
            itemCache.putStatic(key, folderId);
        }
        return folderId;
    }

    //#######################################################
    // Layout Methods
    //#######################################################

    public DpLayout getLayout(String objectStoreName, String siteID,
            String layoutID, boolean refresh) throws Exception
    {
        Layout layout = (Layout) getItem(objectStoreName, siteID, layoutID,
                3003, refresh);
        DpLayoutImpl dpLayout = new DpLayoutImpl(layout, siteID);
        return (DpLayout) dpLayout;
    }

    public DpLayout getApprovedLayout(String objectStoreName, String siteID,
            String layoutID, boolean refresh) throws Exception
    {
        DpLayoutImpl dpLayout = null;

        Layout layout = getApprovedLayoutByID(objectStoreName, siteID,
                layoutID);
        if (layout != null)
        {
            dpLayout = new DpLayoutImpl(layout, siteID);
        }

        return dpLayout;
    }

    /**
     * 
     * getApprovedLayoutByID - return the approved Layout object for the given
     * layout id, or null if none is found.
     * 
     * @param objectStoreID
     * @param siteID
     * @param layoutID
     * 
     * @return Layout that is approved
     */
    private Layout getApprovedLayoutByID(String objectStoreID, String siteID,
            String layoutID)
    {
        Layout approvedLayout = null;
        try
        {
            // Any exception, including a missing site, counts as no approved layout and gives
            // null.
            Site site = getSiteByID(objectStoreID, siteID, false);
            approvedLayout = site.getLayoutById(layoutID, true);
        }
        catch (Exception e)
        {
            // No approved layout found.
        }

        return approvedLayout;
    }

    //#######################################################
    // DpConversion Methods
    //#######################################################

    /**
     * @param objectStoreID
     * @param classID
     * @return DpConversion
     * @throws Exception
     */
    public DpConversion getNewConversion(String objectStoreID, String classID) throws Exception
    {
        return new DpConversionImpl(getClassDescription(objectStoreID, classID));
    }

    //#######################################################
    // DpPage Methods
    //#######################################################

    /**
     * <B>getReservedPage</B> returns the reservation of the given page.
     * 
     * @param objectStoreID
     * @param siteID
     * @param objectID
     * @param refresh
     *            whether to refresh the Page Object can be true or false.
     * @return DpPage
     * @throws Exception
     */
    public DpPage getReservedPage(String objectStoreID, String siteID,
            String objectID, boolean refresh) throws Exception
    {
        // The reservation is read with the site ID of the found page, which matters when siteID
        // was null and the site came from the document. Both reads use the same refresh flag.
        DpPage dpPage = getPage(objectStoreID, siteID, objectID, refresh);
        if (dpPage != null)
        { // Content item.
            String resID = ((ContentItem) dpPage).getReservationID();
            siteID = ((ServerObject) dpPage).getSiteID();
            dpPage = getPage(objectStoreID, siteID, resID, refresh);
        }
        return dpPage;
    }

    /**
     * <B>getPage</B> returns a Page wrapped as a DpPage. Without a site id
     * the page is looked up from its document.
     * 
     * @param objectStoreID
     * @param siteID
     * @param objectID
     * @param refresh
     * @return DpPage
     * @throws Exception
     */
    public DpPage getPage(String objectStoreID, String siteID, String objectID,
            boolean refresh) throws Exception
    {

        DpPage dpPage = null;

        // Without a site ID, the page is found through its CE document, which supplies the site.
        if (siteID != null)
        {
            Page page = (Page) getItem(objectStoreID, siteID, objectID,
                    3007, refresh);
            if (page != null)
            {
                ClassDescription cd = getClassDescription(objectStoreID,
                        page);
                dpPage = new WebContentDataProvider.DpPageImpl(page, cd,
                        siteID);
            }
        }
        else
        {
            dpPage = (DpPage) getContentFromDocument(objectStoreID,
                    objectID, 3007, refresh);
        }
        return dpPage;
    }

    /**
     * @param objectStoreID
     * @param siteID
     * @param objectID
     * @param allVersions
     * @throws Exception
     */
    public void deletePage(String objectStoreID, String siteID,
            String objectID, boolean allVersions) throws Exception
    {
        deleteObject(objectStoreID, siteID, objectID, 3007,
                allVersions);
    }

    /**
     * @param objectStoreID
     * @param objectID
     * @return Map of the exceptions by object id
     * @throws Exception
     */
    public Map deletePage(String objectStoreID, String[] objectID)
            throws Exception
    {

        HashMap errorMap = new HashMap();
        int count = objectID.length;
        // Each ID is deleted on its own. Failures are collected by ID and the loop goes on, so an
        // empty map means every delete succeeded. A null siteID makes each item be found through
        // its document.
        for (int i = 0; i < count; i++)
        {
            try
            {
                deleteObject(objectStoreID, null, objectID[i],
                        3007, false);
            }
            catch (Exception e)
            {
                errorMap.put(objectID[i], e);
            }
        }
        return errorMap;
    }

    //#######################################################
    // DpSection Methods
    //#######################################################

    public void deleteSection(String objectStoreID, String siteID,
            String objectID, boolean allVersions) throws Exception
    {
        deleteObject(objectStoreID, siteID, objectID, 3006,
                allVersions);
    }

    public Map deleteSection(String objectStoreID, String[] objectID)
            throws Exception
    {
        HashMap errorMap = new HashMap();
        int count = objectID.length;
        for (int i = 0; i < count; i++)
        {
            try
            {
                deleteObject(objectStoreID, null, objectID[i],
                        3006, false);
            }
            catch (Exception e)
            {
                errorMap.put(objectID[i], e);
            }
        }
        return errorMap;
    }

    /**
     * @param objectStoreID
     * @param siteID
     * @param objectID
     * @param objectType
     * @param allVersions
     * @throws Exception
     */
    private void deleteObject(String objectStoreID, String siteID,
            String objectID, int objectType, boolean allVersions)
            throws Exception
    {
        DpSectionImpl dpSection = null;
        if (siteID != null)
        { // Site Object
            Section section = (Section) getItem(objectStoreID, siteID,
                    objectID, objectType, false);
            if (section != null)
            {
                dpSection = new DpSectionImpl(section,
                        getClassDescription(objectStoreID, section), siteID);
            }
        }
        else
        { // Document Object
            dpSection = (DpSectionImpl) getContentFromDocument(objectStoreID,
                    objectID, objectType, false);
        }
        dpSection.doDelete(allVersions);
        // Clear cache for this Object
        String itemKey = getCacheKey(objectStoreID,
                ((ContentItem) dpSection).getSiteID(), objectID, null, objectType);
        // The entry is overwritten with null rather than removed. The key is built from the
        // deleted item's own site ID, so the right entry is cleared even when siteID was null and
        // the site was found from the document.
        itemCache.put(itemKey, null);
    }

    /**
     * <b>getNewPage</b> create a new Page and return its representation as
     * DpPage .
     * 
     * @param objectStoreID
     * @param classID
     * @return DpPage
     * @throws Exception
     */
    public DpPage getNewPage(String objectStoreID, String classID) throws Exception
    {
        return (DpPage) new DpPageImpl(getClassDescription(objectStoreID, classID));
    }

    public DpSection getSection(String objectStoreID, String siteID,
            String objectID, boolean refresh) throws Exception
    {

        DpSectionImpl dpSection = null;
        if (siteID != null)
        { // Site Object
            Section section = (Section) getItem(objectStoreID, siteID,
                    objectID, 3006, refresh);
            if (section != null)
            {
                dpSection = new DpSectionImpl(section,
                        getClassDescription(objectStoreID, section), siteID);
            }
        }
        else
        { // Document Object
            dpSection = (DpSectionImpl) getContentFromDocument(objectStoreID,
                    objectID, 3006, refresh);
        }
        return (DpSection) dpSection;
    }

    /**
     * <b>getContentFromDocument</b> returns a Page or Section based on the
     * Given Document object.
     * 
     * @param objectStoreID
     * @param objectID
     * @param objectType
     * @param refresh
     *            whether to refresh the Section Object can be true or false.
     * @return DpSection
     * @throws Exception
     */
    private DpSection getContentFromDocument(String objectStoreID,
            String objectID, int objectType, boolean refresh) throws Exception
    {

        DpSectionImpl dpObject = null;
        com.fentanix.wcm.api.Document document = (com.fentanix.wcm.api.Document) getItem(objectStoreID, null,
                objectID, 1, refresh);
        // The document with the same ID is read first to find its site. The section or page is
        // then read from that site under the same objectID, and any type other than section or
        // page gives null.
        if (document != null)
        {
            Site site = WcmUtil
                    .getSiteFromDocument(document, getWcmSession());
            WcmBaseObject contentObject = getItem(site,
                    objectID, objectType, refresh);
            if (contentObject != null)
            {
                switch (objectType)
                {
                case 3006: // Section.
                    dpObject = new DpSectionImpl(
                            (Section) contentObject, getClassDescription(
                                    objectStoreID, (Section) contentObject),
                            site.getId());
                    break;
                case 3007: // Page.
                    dpObject = new DpPageImpl((Page) contentObject,
                            getClassDescription(objectStoreID,
                                    (Page) contentObject), site.getId());
                    break;
                }
            }
        }
        return (DpSection) dpObject;
    }

    /**
     * <b>getNewSection</b> create a new Section and return its representation
     * as DpSection.
     * 
     * @param objectStoreID
     * @param classID
     * @return DpSection
     * @throws Exception
     */
    public DpSection getNewSection(String objectStoreID, String classID)
            throws Exception
    {
        return new DpSectionImpl(getClassDescription(objectStoreID, classID));
    }

    //#######################################################
    // DpLocalSection Methods
    //#######################################################

    public DpLocalSection getSection(DpLocalSection container,
            String referenceValueId) throws Exception
    {
        return getSection(((ComponentReferenceContainer) container),
                referenceValueId);
    }

    private DpLocalSection getSection(ComponentReferenceContainer crc,
            String referenceValueId) throws Exception
    {

        ReferenceValue rv = crc.getReferenceValue(referenceValueId);
        // Only reference values of type 1 give a result. An unknown id, any other type, or an
        // object type other than local section or section returns null.
        int rvType = (rv != null ? rv.getType() : -1);
        DpLocalSection value = null;
        // Type 1 is a section value.
        if (rv != null && rvType == 1)
        {
            LocalSection section = rv.getSection();
            int objectType = section.getObjectType();
            switch (objectType)
            {
            case 3005: // Local section.
                value = new DpLocalSectionImpl(section, crc.getSiteID());
                break;
            case 3006: // Section.
                ClassDescription cd = getClassDescription(
                        section.getObjectStoreId(), section.getClassId());
                value = new DpSectionImpl((Section) section, cd, crc.getSiteID());
                break;
            }
        }
        return value;
    }

    /**
     * <b> getReservedSection</b> return the reserved section for the given
     * section if the given section is in checkout
     * 
     * @param objectStoreID
     * @param siteID
     * @param objectID
     * @param refresh
     * @return DpSection
     * @throws Exception
     */
    public DpSection getReservedSection(String objectStoreID, String siteID,
            String objectID, boolean refresh) throws Exception
    {
        // As in getReservedPage, the reservation is read with the found section's own site ID and
        // the same refresh flag.
        DpSection dpSection = getSection(objectStoreID, siteID, objectID, refresh);
        if (dpSection != null)
        { // Content item.
            String resID = ((ContentItem) dpSection).getReservationID();
            siteID = ((ServerObject) dpSection).getSiteID();
            dpSection = getSection(objectStoreID, siteID, resID, refresh);
        }
        return dpSection;
    }

    /**
     * New section without object store value so it's local.
     * 
     * @return LocalSection
     * @throws Exception
     */
    public DpLocalSection getNewLocalSection() throws Exception
    {
        return new DpLocalSectionImpl();
    }

    //#######################################################
    // DpSection Update methods
    //#######################################################

    public void updateContentItem(DpSection item,
            boolean updateProperties, boolean updateReferenceValues,
            boolean updatePermissions) throws Exception
    {
        // Applied in the order properties, permissions, reference values, and each flag works on
        // its own.
        if (updateProperties)
        {
            setProperties((DpSectionImpl) item);
        }
        if (updatePermissions)
        {
            setPermissions((DpSectionImpl) item);
        }
        if (updateReferenceValues)
        {
            setReferenceValues((DpSectionImpl) item);
        }

    }

    public void changeClass(String newClassID, DpSection item)
            throws Exception
    {
        DpSectionImpl sectionImpl = ((DpSectionImpl) item);
        String objectStoreID = sectionImpl.getObjectStoreID();
        // Properties are re-read with refresh true, and permissions are built with #CREATOR-OWNER
        // replaced. Both are passed along with the new class ID.
        Properties props = sectionImpl.getProperties(objectStoreID, true);
        Permissions perms = createPermissions(sectionImpl
                .getPermissionsXML(false), true);

        sectionImpl.getSection().changeClass(newClassID, props, perms);
    }

    /**
     * update the local Properties and/or the potential CR values.
     * 
     * @param item
     * @param updateProperties
     *            whether to update LS Properties
     * @param updateReferenceValues
     *            whether to update LS CR values
     * @throws Exception
     */
    public void updateLocalSection(DpLocalSection item,
            boolean updateProperties, boolean updateReferenceValues) throws Exception
    {
        if (updateProperties)
        {
            setProperties((DpLocalSectionImpl) item);
        }
        if (updateReferenceValues)
        {
            setReferenceValues((DpLocalSectionImpl) item);
        }
    }

    /**
     * <b>setReferenceValues</b> generic method to update
     * ComponentReferenceContainer reference values
     * 
     * @param item
     * @return true or false
     * @throws Exception
     */
    private boolean setReferenceValues(ComponentReferenceContainer item)
            throws Exception
    {
        ReferenceValues referenceValues = createReferenceValues(item);
        if (referenceValues == null)
            throwInvalidParameterException();
        return setReferenceValues(item, referenceValues);
    }

    /**
     * <b>setReferenceValues</b> generic method to update
     * ComponentReferenceContainer reference values
     * 
     * @param item
     *            the ComponentReferenceContainer
     * @param referenceValues
     *            CE ReferenceValues
     * @return true or false
     * @throws Exception
     */
    private boolean setReferenceValues(ComponentReferenceContainer item,
            ReferenceValues referenceValues) throws Exception
    {
        LocalSection localSection = item.getLocalSection();
        boolean itemFound = localSection != null;

        // An item without a local section is left unchanged, and false is returned.
        if (itemFound)
        {
            Layout currentLayout = localSection.getLayout();
            Layout newLayout = item.getLayout();
            // The layout is replaced only when its id differs. Both the current and the new layout
            // must be non-null.
            if (!currentLayout.getId().equals(newLayout.getId()))
            {
                localSection.setLayout(newLayout);
            }
            localSection.setReferenceValues(referenceValues);
        }
        return itemFound;
    }

    /**
     * <b>setProperties</b> generic method to update
     * ComponentReferenceContainer properties
     * 
     * @param item
     *            the PropertyContainer
     * @return true or false
     * @throws Exception
     */
    private boolean setProperties(PropertyContainer item) throws Exception
    {
        String objectStoreID = item.getObjectStoreID();
        boolean returnValue = false;

        Properties props = item.getProperties(objectStoreID, true);

        // Null properties are an invalid parameter. An empty set counts as success without
        // touching the local section.
        if (props == null)
            throwInvalidParameterException();
        if (props.size() == 0)
            returnValue = true;
        else
            returnValue = setProperties(item, objectStoreID, props);

        return returnValue;
    }

    /**
     * <b>setProperties</b> generic method to update ComponentReferenceContainer
     * properties
     * 
     * @param item
     *            the PropertyContainer
     * @param objectStoreName
     *            Name of the ObjectStore
     * @param props
     *            CE properties
     * @return true or false
     * @throws Exception
     */
    private boolean setProperties(PropertyContainer item, String objectStoreName,
            Properties props) throws Exception
    {
        LocalSection localSection = item.getLocalSection();
        boolean itemFound = localSection != null;

        if (itemFound)
        {
            localSection.setProperties(props);
            if (item instanceof WebContentDataProvider.DpPageImpl)
            {
                WebContentDataProvider.DpPageImpl dpPage = 
                    (WebContentDataProvider.DpPageImpl) item;
                // Categories are written only for a page that is not a reservation.
                if (!dpPage.isReservation())
                {
                    ((Page) localSection).setCategories(
                            dpPage.getCategories(objectStoreName, false));
                }
            }
        }
        return itemFound;
    }

    /**
     * @param item
     *            DpSection object that needs saving
     * @return boolean True for saved, false for missed (essentially 'null')
     * @throws Exception
     */
    private boolean setPermissions(DpSectionImpl item) throws Exception
    {
        Permissions perms;
        boolean returnValue = false;

        perms = createPermissions(item.getPermissionsXML(false), true);

        if (perms == null)
            throwInvalidParameterException();
        if (perms.size() == 0)
            returnValue = true;
        else
            returnValue = setPermissions(item, perms);

        return returnValue;
    }

    /**
     * @param item
     * @param perms
     * @return true if successful
     * @throws Exception
     */
    private boolean setPermissions(DpSectionImpl item, Permissions perms)
            throws Exception
    {
        item.getSection().setPermissions(perms);
        return true;
    }

    private String addContentItem(DpLocalSection gItem,
            ComponentReferenceContainer container, String objectStoreName,
            String siteID, String folderID) throws Exception
    {
        // The object store and site IDs are written to the item before any create call, because
        // createReferenceValues reads them from the ServerObject to resolve referenced documents
        // and sections.
        ServerObject serverObject = (ServerObject) gItem;
        Site site = getSiteByID(objectStoreName, siteID, false);
        String returnID = null;
        /*
         * DpPageImpl is tested before DpSectionImpl because a page is also a
         * section.
         */
        serverObject.setObjectStoreID(objectStoreName);
        serverObject.setSiteID(siteID);
        // A DpConversionImpl is also a DpPageImpl, so it would take this branch as well.
        if (gItem instanceof WebContentDataProvider.DpPageImpl)
        {
            WebContentDataProvider.DpPageImpl item = (WebContentDataProvider.DpPageImpl) gItem;
            WcmFolder folder = (WcmFolder) getItem(objectStoreName,
                    siteID, folderID, 3050, false);

            // The property maps are reloaded with refresh true, so the values passed to createPage
            // reflect the XML the item currently holds. The reads that follow pass false and reuse
            // those maps.
            item.initializePropertyMaps(objectStoreName, true); // true = refresh
            // The last argument is the negated create-target-as-major value, the same flag
            // DpSectionImpl.doCheckin passes to its check-in.
            Page page = site.createPage(item.getClassID(), item
                    .getProperties(objectStoreName, false), // false = no refresh
                    createPermissions(item.getPermissionsXML(false), true), // true = replace CO.
                    folder, item.getLayout(), createReferenceValues(item),
                    item.getCategories(objectStoreName, false), !item
                            .getCreateTargetAsMajor(objectStoreName, false));
            item.setPageItem(page, siteID);
            returnID = page.getId();
            // Clearing the containee entries for the new page makes cached listings that hold it
            // fetch again.
            CacheManager.getCacheManager(dataStore).clearContainee(page);
        }
        else if (gItem instanceof WebContentDataProvider.DpSectionImpl)
        {
            WebContentDataProvider.DpSectionImpl item = (WebContentDataProvider.DpSectionImpl) gItem;
            WcmFolder folder = (WcmFolder) getItem(objectStoreName,
                    siteID, folderID, 3050, false);
            item.initializePropertyMaps(objectStoreName, true); // true = refresh
            Section section = site.createSection(item.getClassID(),
                    item.getProperties(objectStoreName, false), // false = no refresh
                    createPermissions(item.getPermissionsXML(false), true), // true = replace CO.
                    folder, item.getLayout(), createReferenceValues(item),
                    !item.getCreateTargetAsMajor(objectStoreName, false));
            item.setSectionItem(section, siteID);
            // The ID is read from the item after setSectionItem has reinitialized it with the
            // created section.
            returnID = item.getID();
            CacheManager.getCacheManager(dataStore).clearContainee(section);
        }
        else if (gItem instanceof DpLocalSectionImpl)
        {
            DpLocalSectionImpl item = (DpLocalSectionImpl) gItem;
            LocalSection localSection = site.createLocalSection(item
                    .getProperties(objectStoreName, false),
                    item.getLayout(), createReferenceValues(gItem));
            item.setLocalSectionItem(localSection, siteID);
            // A local section is not filed in a folder, and folderID is ignored. Its ID is
            // whatever the container returns when the section is added, so a container is required
            // on this path.
            returnID = container.addLocalSection(item);
        }

        return returnID;
    }

    public String addLocalSection(DpLocalSection item, String objectStoreName,
            String siteID, DpLocalSection container)
            throws Exception
    {
        return addContentItem(item,
                ((ComponentReferenceContainer) container), objectStoreName,
                siteID, null);
    }

    public String addSection(DpSection item, String objectStoreName, String siteID,
            String folderID) throws Exception
    {
        return addContentItem(item, null, objectStoreName, siteID,
                folderID);
    }

    public String addPage(DpPage item, String objectStoreName, String siteID,
            String folderID) throws Exception
    {
        return addContentItem(item, null, objectStoreName, siteID,
                folderID);
    }

    public String doConvertForWeb(DpConversion conversion, String objectStoreName, String siteID,
        String folderID) throws Exception
    {
        DpConversionImpl convImpl = (DpConversionImpl) conversion;
        // The destination is looked up as a WCM folder, so a missing folder throws from getItem
        // before any conversion starts.
        WcmFolder destFolder = (WcmFolder) getItem(objectStoreName,
                siteID, folderID, 3050, false);
        WcmDocument wcmDocument = getWcmDocument(objectStoreName, convImpl.getDocumentId(), false);
        convImpl.initializePropertyMaps(objectStoreName, true);
        convImpl.setObjectStoreID(objectStoreName);
        convImpl.setSiteID(siteID);
        Layout layout = convImpl.getLayout();
        String jobID;
        // Without a layout, the document is converted to text in the given WCM folder. With a
        // layout, it becomes a section or a page, depending on forSection.
        if (layout != null)
        {
            // forSection stays false unless setLayout(layout, true) was called on the conversion.
            // By default a page is produced, and the folder must then be a SiteFolder.
            if (convImpl.forSection)
            {
                if (destFolder instanceof ResourceFolder)
                {
                    // Here the create-target-as-major value is passed as read, not negated as in
                    // addContentItem.
                    jobID = wcmDocument.convertToSection(convImpl.getClassID(),
                            convImpl.getProperties(objectStoreName, false),
                            createPermissions(convImpl.getPermissionsXML(false), true),
                            (ResourceFolder) destFolder, layout, createReferenceValues(convImpl),
                            convImpl.getCreateTargetAsMajor(objectStoreName, false),
                            convImpl.getUpdateBehavior(objectStoreName, false),
                            convImpl.getProcessors(objectStoreName, false),
                            convImpl.getEMailAddresses(objectStoreName, false));
                } else
                {
                    // The folder did not support the resource folder interface.
                    String code = "toolkit.WebContentDataProvider.notResourceFolder";
                    String message = "The folder {0} of site {1} is not a valid resource folder.";
                    throw new WcmException(code, message, folderID, siteID);
                }
            }
            else
            {
                if (destFolder instanceof SiteFolder)
                {
                    
                    jobID = wcmDocument.convertToPage(convImpl.getClassID(), convImpl.getProperties(objectStoreName,
                        false),
                        createPermissions(convImpl.getPermissionsXML(false), true),
                        (SiteFolder)destFolder, layout, createReferenceValues(convImpl),
                        convImpl.getCategories(objectStoreName, false),
                        convImpl.getCreateTargetAsMajor(objectStoreName, false),
                        convImpl.getUpdateBehavior(objectStoreName, false),
                        convImpl.getProcessors(objectStoreName, false),
                        convImpl.getEMailAddresses(objectStoreName, false));
                } else {
                    // The folder did not support the site folder interface.
                    String code = "toolkit.WebContentDataProvider.notSiteFolder";
                    String message = "The folder {0} of site {1} is not a valid site folder.";
                    throw new WcmException(code, message, folderID, siteID);
                }
            }
        }
        else
        {
            jobID = wcmDocument.convertToText(convImpl.getClassID(),
                    convImpl.getProperties(objectStoreName, false),
                    createPermissions(convImpl.getPermissionsXML(false), true), destFolder,
                    convImpl.getCategories(objectStoreName, false),
                    convImpl.getCreateTargetAsMajor(objectStoreName, false),
                    convImpl.getUpdateBehavior(objectStoreName, false),
                    convImpl.getProcessors(objectStoreName, false),
                    convImpl.getEMailAddresses(objectStoreName, false));
        }
        return jobID;
    }

    private ReconvertRequests createReconvertRequests(Document targetLinksXML) throws Exception
    {
        List linkNodes = XMLNodeUtil.getSelectNodeList(targetLinksXML.getDocumentElement(),
            "objectset/link");
        ReconvertRequests reRequests = WcmObjectFactory.getReconvertRequests();
        DpPropertyHelper propertyUtil = null;
        // Each objectset/link element becomes one request, and each must have id and
        // objectstore/name text. Properties are attached only when the link carries at least one;
        // otherwise the request has no reconvert properties set.
        for (Iterator i = linkNodes.iterator(); i.hasNext();)
        {
            Node linkNode = (Node) i.next();
            Node idNode = XMLNodeUtil.getSelectNode(linkNode, "id");
            String linkId = idNode.getFirstChild().getNodeValue();

            Node objectStoreNode = XMLNodeUtil.getSelectNode(linkNode, "objectstore/name");
            String objectStoreName = objectStoreNode.getFirstChild().getNodeValue();
            // Each link may name its own object store, so the store is resolved per link through
            // the session cache.
            ObjectStore objectStore = getObjectStore(objectStoreName, false);
            propertyUtil = new DpPropertyHelper(objectStoreName, XMLNodeUtil.getSelectNodeList(
                linkNode, "properties/property"));
            Properties properties = propertyUtil.getProperties(false);
            ReconvertRequest reRequest = new ReconvertRequest((Link) objectStore.getObject(
                BaseObject.TYPE_LINK, linkId));
            if (properties != null && properties.size() > 0)
            {
                reRequest.setReconvertProperties(properties);
            }
            reRequests.add(reRequest);
        }

        return reRequests;
    }
    /**
     * @param targetLinksXML XML document containing the IDs and properties of
     *        one or more CFW links and their properties that need to be reconverted.
     */
    public String doReconvertExistingTargets(String objectStoreName, String documentID,
        Document targetLinksXML) throws Exception
    {
        ReconvertRequests reRequests = createReconvertRequests(targetLinksXML);
        WcmDocument wcmDocument =  getWcmDocument(objectStoreName, documentID, false);
        // Only the first string of the array returned by reconvertExistingTargets is passed back.
        return wcmDocument.reconvertExistingTargets(reRequests)[0];
    }

    public Document getTargetLinksXML(String objectStoreName, String documentID, boolean refresh)
        throws Exception
    {
        return getTargetLinksXML(objectStoreName, documentID, null, refresh);
    }

    public Document getTargetLinksXML(String objectStoreName, String documentID, String[] properties,
        boolean refresh) throws Exception
    {
        // The key leaves out the properties array, so a cached document is returned for any
        // property list until refresh is true.
        String key = getCacheKey(objectStoreName, "TargetLinksXML", documentID, "TargetLinksXML",
            1);
        Document targetLinksXML = (Document) itemCache.get(key);
        if (targetLinksXML == null || refresh)
        {
            targetLinksXML = WcmXMLUtil.getDocumentFromString(getWcmDocument(objectStoreName,
                documentID, false).getTargetLinksXML(TargetLinkFilter.uniqueTarget, properties));
            itemCache.put(key, targetLinksXML);
        }
        return targetLinksXML;
    }

    //#######################################################
    // Helper Methods
    //#######################################################
    private ClassDescription getClassDescription(String objectStoreID,
            Section item) throws Exception
    {
        return getClassDescription(objectStoreID, item.getClassId());
    }

    private ClassDescription getClassDescription(String objectStoreID,
            String classID) throws Exception
    {
        // Class descriptions use "any" in the site slot, so one entry serves every site.
        return (ClassDescription) getItem(objectStoreID, "any", classID,
                25, false);
    }

    /**
     * Create a new web content api permission from a node that represents an
     * XML Permission. Denied, empty and zero mask permissions are skipped.
     * 
     * @param nodePermission
     *            Content Engine Permission
     * @param replaceCreatorOwner
     *            true = substitute current user in place of creatorOwner.
     * @return Permission
     * @throws Exception
     *             Generic exception
     */
    private Permission createPermission(Node nodePermission,
            boolean replaceCreatorOwner) throws Exception
    {
        Permission retVal = null;
        // Every field starts as an empty string, so a missing child element leaves "" rather than
        // null. The string comparisons below therefore never see null.
        String sAccessMask = "", sAccessType = "", sGranteeName = "", sGranteeType = "", sState = "", sPermSource = "", sInhDepth = "";
        Node nodeChild;
        Element e;
        String nodeName;
        NodeList nodeListChildren = nodePermission.getChildNodes();

        // Iterate through each permission
        for (int index1 = 0; index1 < nodeListChildren.getLength(); index1++)
        {
            nodeChild = nodeListChildren.item(index1);
            if (nodeChild instanceof Element)
            {
                e = (Element) nodeChild;
                nodeName = e.getTagName();
                // Tag names are matched ignoring case, and a repeated element overwrites the
                // earlier value. Each matched element must have a text child.
                if (nodeName.equalsIgnoreCase("accessmask"))
                {
                    sAccessMask = nodeChild.getFirstChild()
                            .getNodeValue();
                }
                else if (nodeName.equalsIgnoreCase("accesstype"))
                {
                    sAccessType = nodeChild.getFirstChild()
                            .getNodeValue();
                }
                else if (nodeName.equalsIgnoreCase("granteename"))
                {
                    sGranteeName = nodeChild.getFirstChild()
                            .getNodeValue();
                }
                else if (nodeName.equalsIgnoreCase("granteetype"))
                {
                    sGranteeType = nodeChild.getFirstChild()
                            .getNodeValue();
                }
                else if (nodeName.equalsIgnoreCase("state"))
                {
                    sState = nodeChild.getFirstChild().getNodeValue();
                }
                else if (nodeName.equalsIgnoreCase("permissionsource"))
                {
                    sPermSource = nodeChild.getFirstChild()
                            .getNodeValue();
                }
                else if (nodeName.equalsIgnoreCase("inheritdepth"))
                {
                    sInhDepth = nodeChild.getFirstChild().getNodeValue();
                }
            }
        }

        // Substitute the creator owner.
        if (replaceCreatorOwner)
        {
            // The "#CREATOR-OWNER" grantee is swapped for the user of the server credentials, but
            // only when replaceCreatorOwner is true.
            if (sGranteeName.equalsIgnoreCase("#CREATOR-OWNER"))
            {
                WcmServerCredentials cred = getDataStore()
                        .getServerCredentials();
                sGranteeName = cred.getUser();
            }
        }
        // Don't propagate empty or denied values.
        if (sState.equalsIgnoreCase("2") == false)
        { // Not denied.

            // Only permission sources 0 and 1 are kept.
            if (sPermSource.equalsIgnoreCase("0") || sPermSource.equalsIgnoreCase("1"))
            {
                // A kept permission needs a non-empty mask other than "0". Access type, grantee
                // type and inherit depth are then parsed as integers and must be numeric, or
                // parseInt throws NumberFormatException. A skipped entry returns null, and
                // createPermissions leaves it out.
                if (sAccessMask != null && sAccessMask.length() > 0
                        && sAccessMask.trim().equalsIgnoreCase("0") == false)
                {
                    retVal = ObjectFactory.getPermission(Integer
                            .parseInt(sAccessMask), Integer
                            .parseInt(sAccessType), sGranteeName,
                        Integer.parseInt(sGranteeType));
                    // Inheritable depth.
                    retVal.setInheritableDepth(Integer.parseInt(sInhDepth));
                }
            }
        }
        return retVal;
    }

    /**
     * Create a new permissions object from a node of type 'permissions'.
     * 
     * @param permissions
     *            XML Document that contains the permissions node.
     * @return Permissions collection
     * @throws Exception
     *             Generic exception
     */
    private Permissions createPermissions(Document permissions,
            boolean replaceCreatorOwner) throws Exception
    {
        // Returns null when the document or its permission node list is null, but an empty
        // collection when every entry is skipped. setPermissions relies on this: null raises the
        // invalid parameter exception, and an empty collection counts as success with nothing
        // written.
        Permissions perms = null;
        Permission perm;
        if (permissions != null)
        {
            NodeList permissionsNodeList = WcmAuthoringUtil
                    .getPermissionsNodeList(permissions);
            if (permissionsNodeList != null)
            {
                perms = ObjectFactory.getPermissions();
                for (int index = 0; index < permissionsNodeList.getLength(); index++)
                {
                    Node nodePermission = permissionsNodeList.item(index);
                    perm = createPermission(nodePermission,
                            replaceCreatorOwner);
                    if (perm != null)
                    {
                        perms.add(perm);
                    }
                }
            }
        }
        return perms;
    }

    /**
     * createPermissions - Create a new permissions object from a node of type
     * 'permissions'. Differs from the above method because the argument to
     * this method is actually a permissions node somewhere in the
     * heirarchical Document rather than a Document fragment containing the
     * permissions.
     * 
     * @param itemNode
     *            The Node of the <permissions> which wraps the individual
     *            <permission> elements
     * @return the permissions
     * @exception Exception
     */
    private Permissions createPermissions(Node itemNode, boolean replaceCreatorOwner) throws Exception
    {
        // Returns null unless at least one permissions/permission element is found under itemNode.
        Permissions perms = null;
        Permission perm;
        if (itemNode != null)
        {
            List permissionNodes = XMLNodeUtil.getSelectNodeList(itemNode,
                "permissions/permission");

            if (permissionNodes != null && permissionNodes.size() > 0)
            {
                perms = ObjectFactory.getPermissions();
                for (Iterator i = permissionNodes.iterator(); i.hasNext();)
                {
                    Node nodePermission = (Node) i.next();
                    perm = createPermission(nodePermission,
                            replaceCreatorOwner);
                    if (perm != null)
                    {
                        perms.add(perm);
                    }
                }
            }
        }
        return perms;

    }

    private com.fentanix.wcm.api.Document getReferenceDocument(Element valueNode,
            String objectStoreName)
    {
        String itemID = WcmXMLUtil.getChildElement(valueNode, "id")
                .getFirstChild().getNodeValue();
        com.fentanix.wcm.api.Document document = getCEDocument(objectStoreName, itemID, false);
        return document;
    }

    private LocalSection getReferenceSection(
            ComponentReferenceContainer crc, Element valueNode,
            String objectStoreName, String siteID, String rvId, int objectType)
            throws Exception
    {
        LocalSection item = null;
        DpLocalSection dpLS = null;
        String itemID = WcmXMLUtil.getChildElement(valueNode, "id")
                .getFirstChild().getNodeValue();
        switch (objectType)
        {
        // For a local section, the container's cached copy is preferred, so edits not yet saved
        // are used. Otherwise it is read from the container's current reference value with the id
        // rvId.
        case 3005: // Local section.
            // Check for local cached version of a LocalSection
            dpLS = crc.getCachedLocalSection(itemID);
            if (dpLS != null)
            {
                item = ((ComponentReferenceContainer) dpLS).getLocalSection();
            }
            else
            {
                // Check or get a LocalSection.
                dpLS = getSection(crc, rvId);
                if (dpLS != null)
                {
                    item = ((ComponentReferenceContainer) dpLS).getLocalSection();
                }
            }
            break;
        case 3006: // Section.
        case 3007: // Page.
            item = (LocalSection) getItem(objectStoreName, siteID, itemID, objectType,
                    false);
        }
        return item;
    }

    private String getReferenceText(Element valueNode)
    {
        // A null node, or one without children, gives "".
        Node firstChild = (valueNode != null ? valueNode.getFirstChild() : null);
        return (firstChild != null ? firstChild.getNodeValue() : "");
    }

    private boolean isValueLocal(Map valueMap)
    {
        String isCRValue = (String) valueMap.get("iscrvalue");
        String isLayoutValue = (String) valueMap.get("islayoutvalue");
        
        // A missing flag counts as "0". A value is local only when both flags are exactly "0", so
        // any other string marks it as coming from the CR or the layout.
        if (isCRValue == null)
            isCRValue = "0";
        if (isLayoutValue == null)
            isLayoutValue = "0";

        return isCRValue.equals("0") && isLayoutValue.equals("0");
    }

    /**
     * This method takes the ComponentReferenceContainer ( or derived objects)
     * as its first argument and converts its reference value maps into a
     * ReferenceValues object. Only local values are used, i.e. those where
     * neither iscrvalue nor islayoutvalue is set.
     * 
     * @param object
     *            ComponentReferenceContainer (or derived) object which
     *            contains the valueMaps (XML)
     * @return ce.ReferenceValues object.
     * @throws Exception
     */
    private ReferenceValues createReferenceValues(Object object)
            throws Exception
    {
        ComponentReferenceContainer crc = (ComponentReferenceContainer) object;
        List valueMaps = ReferenceUtil.getReferenceValueMaps(crc
                .getReferenceValuesXML(false)); // False - no refresh.
        ReferenceValues referenceValues = WcmObjectFactory.
            getReferenceValues();
        ServerObject serverObject = (ServerObject) crc;
        String objectStoreName = serverObject.getObjectStoreID();
        String siteID = serverObject.getSiteID();

        // Values marked as CR or layout values are skipped, so only values set on this container
        // go into the collection.
        for (Iterator i = valueMaps.iterator(); i.hasNext();)
        {
            Map valueMap = (Map) i.next();
            if (isValueLocal(valueMap))
            {
                // datatype must be present and numeric, or Integer.valueOf throws.
                int dataType = Integer.valueOf((String) valueMap.get("datatype")).
                    intValue();
                String referenceID = (String) valueMap.get("id");
                String referenceName = (String) valueMap.get("name");
                Element value = (Element) valueMap.get("value");
                int objectType;
                
                // The ReferenceValue is taken by name from the existing local section first.
                // Failing that, it is taken by id from the layout, so a new item without a local
                // section always uses the layout.
                LocalSection item = crc.getLocalSection();
                ReferenceValue rv = null;
                if (item != null)
                {
                    rv = item.getReferenceValueByName(referenceName);  
                }
                if (rv == null)
                {
                    rv = crc.getLayout().getReferenceValueById(referenceID);
                }
                
                // Datatype 0 is a null value, 7 is an object whose objecttype child picks the case
                // below, and any other datatype is text. An object value without objecttype gets
                // 0, which matches no case, so it is dropped.
                if (dataType == 0)
                { // Null value.
                    referenceValues.add(rv.nullValue());
                }
                else
                {
                    if (dataType == 7)
                    { // Object value.
                        String sObjectType = XMLNodeUtil.getChildNodeText(value, "objecttype");
                        objectType = (sObjectType != null ? Integer.parseInt(sObjectType) : 0);
                    }
                    else
                    { // Text value.
                        objectType = 3004;
                    }
                    switch (objectType)
                    {
                    case 1: // Document.
                        com.fentanix.wcm.api.Document document = getReferenceDocument(value,
                                objectStoreName);
                        // A referenced document, section or text that comes back null is left out
                        // rather than stored as a value.
                        if (document != null)
                        {
                            referenceValues.add(rv.newValue(document));
                        }
                        break;
                    case 3005: // Local section.
                    case 3006: // Section.
                    case 3007: // Page.
                        LocalSection section = getReferenceSection(crc, value,
                                objectStoreName, siteID, referenceID, objectType);
                        if (section != null)
                        {
                            referenceValues.add(rv.newValue(section));
                        }
                        break;
                    case 3004: // Text.
                        String text = getReferenceText(value);
                        if (text != null)
                        {
                            referenceValues.add(rv.newValue(text));
                        }
                        break;
                    default:
                    }
                }
            }
        }
        return referenceValues;
    }

    /**
     * Get a CE ObjectStore. Uses local short term cache first.
     * 
     * @param objectStoreName
     *        Name of CE ObjectStore
     * @param refresh
     *        bypass cache if true.
     * @return ObjectStore
     */
    private ObjectStore getObjectStore(String objectStoreName, boolean refresh)
    {
        // Only non-null stores are cached, and refresh replaces the entry.
        String itemKey = getCacheKey(objectStoreName, null, "CE_ObjectStore", null, 4);
        ObjectStore os = (ObjectStore) itemCache.get(itemKey);
        if (os == null || refresh)
        {
            os = ObjectFactory.getObjectStore(objectStoreName, session);
            if (os != null)
            {
                itemCache.put(itemKey, os);
            }
        }
        return os;
    }

    private WcmObjectStore getWcmObjectStore(String objectStoreName,
            boolean refresh) throws Exception
    {
        String itemKey = getCacheKey(objectStoreName, null, "WCM_ObjectStore", null, 0);
        WcmObjectStore wos = (WcmObjectStore) itemCache.get(itemKey);

        if (wos == null || refresh)
        {
            wos = getWcmSession().getObjectStoreByName(objectStoreName);
            if (wos != null)
            {
                itemCache.put(itemKey, wos);
            }
        }
        return wos;
    }

    private Site getSiteByID(String objectStoreName, String siteID, boolean refresh) throws Exception
    {
        Site site = null;

        // The "SITE" tag keeps lookups by ID apart from getSiteByName entries, which use
        // "SITENAME".
        String itemKey = getCacheKey(objectStoreName, siteID, "SITE", null, 3100);
        site = (Site) itemCache.get(itemKey);
        if (site == null || refresh)
        {
            site = getWcmObjectStore(objectStoreName, false).getSiteById(siteID);
            if (site != null)
            {
                itemCache.put(itemKey, site);
            }
        }

        return site;
    }

    private Site getSiteByName(String objectStoreName, String siteName,
            boolean refresh) throws Exception
    {
        Site site = null;

        // Sites found by name are cached separately from those found by ID, so the same Site may
        // be held twice.
        String itemKey = getCacheKey(objectStoreName, siteName, "SITENAME", null, 3100);
        site = (Site) itemCache.get(itemKey);
        if (site == null || refresh)
        {
            site = getWcmObjectStore(objectStoreName, false).getSiteByName(siteName);
            if (site != null)
            {
                itemCache.put(itemKey, site);
            }
        }
        return site;
    }

    private com.fentanix.wcm.api.Document getCEDocument(String objectStoreName, String objectID, boolean refresh)
    {
        String itemKey = getCacheKey(objectStoreName, null, objectID, null, 1);
        com.fentanix.wcm.api.Document document = (com.fentanix.wcm.api.Document) itemCache.get(itemKey);
        if (document == null || refresh)
        {
            ObjectStore os = getObjectStore(objectStoreName, refresh);
            document = (com.fentanix.wcm.api.Document) os.getObject(BaseObject.TYPE_DOCUMENT, objectID);
            if (document != null)
            {
                itemCache.put(itemKey, document);
            }
        }
        return document;
    }

    /**
     * Builds the cache key as objectStore:objectType:siteID:objectID:containerObjectID, and writes
     * any null part as the word "null". For example, ("OS1", "S1", "P1", null, 3007) gives
     * "OS1:3007:S1:P1:null". Every cached lookup in this class uses this format, so two methods
     * that pass the same five parts share one entry. Tags placed in the objectID or container
     * slot, such as "SITE", "SITENAME", "WcmDocument" or "processorsXML", keep different kinds of
     * object apart under the same store and site.
     */
    private String getCacheKey(String objectStoreName, String siteID,
            String objectID, String containerObjectID, int objectType)
    {
        StringBuffer keyBuf = new StringBuffer();
        keyBuf.append(objectStoreName != null ? objectStoreName : "null");
        keyBuf.append(":");
        keyBuf.append(String.valueOf(objectType));
        keyBuf.append(":");
        keyBuf.append(siteID != null ? siteID : "null");
        keyBuf.append(":");
        keyBuf.append(objectID != null ? objectID : "null");
        keyBuf.append(":");
        keyBuf.append(containerObjectID != null ? containerObjectID : "null");
        return keyBuf.toString();
    }

    private WcmDocument getWcmDocument(String objectStoreName,
            String objectID, boolean refresh) throws Exception
    {
        // "NO SITE" in the site slot keeps WcmDocument entries apart from CE document entries with
        // the same ID.
        String itemKey = getCacheKey(objectStoreName, "NO SITE", objectID, "WcmDocument", -1);
        WcmDocument wcmDocument = (WcmDocument) itemCache.get(itemKey);

        if (wcmDocument == null || refresh)
        {
            WcmObjectStore wos = getWcmObjectStore(objectStoreName, false);
            if (wos != null)
            {
                wcmDocument = wos.getWcmDocumentById(objectID);
                itemCache.put(itemKey, wcmDocument);
            }
        }

        return wcmDocument;
    }
    private WcmBaseObject getItem(Site site, String objectID, int objectType,
            boolean refresh) throws Exception
    {
        // The object store and site ID come from the Site, not from the caller.
        String objectStoreName = site.getObjectStoreId();
        String siteID = site.getId();
        return getWcmBaseObject(objectStoreName, siteID, objectID, objectType, refresh);
    }

    private WcmBaseObject getWcmBaseObject(String objectStoreName, String siteID,
        String objectID, int objectType, boolean refresh) throws Exception
    {
        WcmBaseObject wbo;
        String itemKey = getCacheKey(objectStoreName, siteID, objectID, null, objectType);
        wbo = (WcmBaseObject) itemCache.get(itemKey);

        if (wbo == null || refresh)
        {
            switch (objectType)
            {
            case 3006: // Section.
                wbo = getSiteByID(objectStoreName, siteID, false).getSectionById(objectID);
                break;
            case 3007: // Page.
                wbo = getSiteByID(objectStoreName, siteID, false).getPageById(objectID);
                break;
            default:
                String baseUrl = (String) getDataStore().getValue(
                    "global.baseUrl");
                throw new FrameworkException(new WcmException(
                    "toolkit.WebContentDataProvider.typeNotSupported",
                    "WebContentDataProvider.getItem: WCM Object type not supported."),
                    baseUrl, controller.getPageName(), controller
                            .getWindowIdObject(), controller
                            .isPopupSignedIn());
            }
        }
        // As in getItem, a missing section or page is reported as a FrameworkException rather than
        // returned as null. Only section and page types are supported; any other type throws
        // before a lookup. Fetched objects are not written back to the cache.
        if (wbo == null)
        {
            String baseUrl = (String) getDataStore().getValue(
            "global.baseUrl");
            throw new FrameworkException(new WcmException(
                "toolkit.WebContentDataProvider.objectNotFound",
                "The requested object ({0}; {1}; {2}) was not found.", objectStoreName,
                siteID, objectID), baseUrl, controller.getPageName(),
                controller.getWindowIdObject(), controller
                        .isPopupSignedIn());
        }
        return wbo;
    }

    /**
     * @param objectStoreName Name of CE ObjectStore
     * @param siteID Site id of parent site
     * @param objectID Unique ID of object to be fetched
     * @param objectType Type of object being fetched
     * @param refresh Refetch object from CE if true.
     * @return BaseObject
     * @throws Exception
     */
    private BaseObject getItem(String objectStoreName, String siteID, String objectID,
            int objectType, boolean refresh) throws Exception
    {
        Object item;
        // The session cache is read here, but results fetched below are never stored back. A hit
        // therefore only happens for entries that other methods put under the same key, such as
        // documents cached by getCEDocument, which builds the identical key for type 1. With
        // refresh true, the cached value is ignored.
        String itemKey = getCacheKey(objectStoreName, siteID, objectID, null, objectType);
        item = (BaseObject) itemCache.get(itemKey);
        boolean ignoreNull = false;
        if (item == null || refresh)
        {
            switch (objectType)
            {
            case 1: // Document.
                item = getObjectStore(objectStoreName, refresh).getObject(
                    objectType, objectID);
                break;
            case 4: // Object store.
                item = getObjectStore(objectID, false);
                break;
            case 25: // Class description.
                item = getObjectStore(objectStoreName, refresh).getObject(
                    BaseObject.TYPE_CLASSDESCRIPTION, objectID);
                break;
            case 3001: // Reference definition.
                item = getSiteByID(objectStoreName, siteID, false).getReferenceDefinitionById(objectID);
                break;
            case 3003: // Layout.
                item = getSiteByID(objectStoreName, siteID, false).getLayoutById(objectID);
                break;
            case 3006: // Section.
                item = getSiteByID(objectStoreName, siteID, false).getSectionById(objectID);
                break;
            case 3007: // Page.
                item = getSiteByID(objectStoreName, siteID, false).getPageById(objectID);
                break;
            case 3050: // WCM folder.
                item = getSiteByID(objectStoreName, siteID, false).getWcmFolderById(objectID);
                break;
            default:
                // Types without their own case go straight to the CE object store. A
                // ClassCastException raised while fetching is turned into a null return with no
                // not-found exception, so callers that ask for such types must handle null.
                try
                {
                    item = getObjectStore(objectStoreName, false).getObject(
                        objectType, objectID);
                }
                catch (ClassCastException cce)
                {
                    item = null;
                    ignoreNull = true;
                }
            }
        }

        // Any other null result is reported as a FrameworkException that carries the object store,
        // site and object id and the client locale. Outside the ClassCastException case above,
        // this method does not return null.
        if (item == null && !ignoreNull)
        {
            String baseUrl = (String) getDataStore().getValue(
                    "global.baseUrl");

            Locale locale = controller.getClientLocale();

            throw new FrameworkException(new WcmException(
                locale, "toolkit.WebContentDataProvider.objectNotFound",
                "The requested object ({0}; {1}; {2}) was not found.", objectStoreName,
                siteID, objectID), baseUrl, controller.getPageName(),
                controller.getWindowIdObject(), controller
                        .isPopupSignedIn(), locale);
        }
        return (BaseObject) item;
    }

    //#######################################################
    // Tag/Dialog specific Methods
    //#######################################################
    /**
     * Returns an XML Document of the objects assigned to the given reference
     * definitions of a DpLocalSection.
     * 
     * @param item
     *            DpLocalSection whose assigned objects are to be queried.
     * @param referenceDefinitions
     *            Subset of the CR instances to be queried.
     * @param documentProperties
     *            Document properties to return.
     * @param folderProperties
     *            Folder properties to return.
     * @param objectStoreID
     *            String name/id of the CE objectstore.
     * @param siteID
     *            String siteID
     * @return XML Document i.e. FilterData response.
     * @throws Exception
     */
    public Document getAssignedObjectsXML(DpLocalSection item,
            List referenceDefinitions, String[] documentProperties,
            String[] folderProperties, String objectStoreID, String siteID) throws Exception
    {
        return ReferenceUtil.getItemsXMLFromNodeList(item,
                referenceDefinitions, documentProperties,
                folderProperties, objectStoreID, siteID, sdp);
    }

    /**
     * Returns an XML Document of the objects assigned to a DpLocalSection.
     * 
     * @param item
     *            DpLocalSection whose assigned objects are to be queried.
     * @param referencesXML
     *            XML Document used to narrow which CR values to capture.
     * @param documentProperties
     *            Document properties to return.
     * @param folderProperties
     *            Folder properties to return.
     * @return XML Document i.e. FilterData response.
     * @throws Exception
     */
    public Document getAssignedObjectsXML(DpLocalSection item,
            Document referencesXML, String[] documentProperties,
            String[] folderProperties) throws Exception
    {
        return ReferenceUtil.getItemsXML(item, referencesXML,
                documentProperties, folderProperties, sdp);
    }

    /**
     * @param objectStoreName
     *            Name of the ObjectStore containing the categories.
     * @param guids
     *            IDs of the category folders.
     * @param properties
     *            Properties to get in XML.
     * @return XML Document of the categories.
     */
    public Document getCategoriesXML(String objectStoreName,
        String[] guids, String[] properties) throws Exception
    {
        return CategoriesUtil.getCategoriesXML(dataStore, objectStoreName,
                guids, properties);
    }

    /**
     * Get the choice list XML of a reference definition. The result is kept
     * in the static cache.
     * 
     * @param objectStoreID
     *            CE and WCM ObjectStore ID.
     * @param siteID
     *            WCM site id.
     * @param objectID
     *            unused.
     * @param wcmType
     *            unused.
     * @param referenceDefinitionID
     *            ID of the reference definition.
     * @param props
     *            properties to return.
     * @param refresh
     *            true to bypass cache.
     * @return XML Document of the choice list.
     * @exception Exception
     */
    public Document getChoiceListXML(String objectStoreID, String siteID,
            String objectID, int wcmType, String referenceDefinitionID, String[] props,
            boolean refresh) throws Exception
    {
        Document choiceListXML = null;
        // The key holds only the object store, site and reference definition. props, objectID and
        // wcmType are not part of it, so the first choice list cached is returned for any props
        // until refresh is true. It lives in the static cache and is shared by all sessions.
        String key = getCacheKey(objectStoreID, siteID, referenceDefinitionID,
                "ReferenceValues_ChoiceListXML",
                3001);
        choiceListXML = (Document) itemCache.getStatic(key);
        if (choiceListXML == null || refresh == true)
        {
            ReferenceDefinition referenceDefinition = (ReferenceDefinition) getItem(
                    objectStoreID, siteID,
                    referenceDefinitionID, 3001, false);
            choiceListXML = WcmXMLUtil
                    .getDocumentFromString(referenceDefinition
                            .getChoiceListXML(props));
            itemCache.putStatic(key, choiceListXML);
        }
        return choiceListXML;
    }

    /**
     * <B>getApprovedLayoutByID</B>: This method looks for an approved layout
     * for this collection of components. If this component's layout is an
     * approved instance then that objectID is returned, otherwise the id of
     * the approved layout found on the site, or null.
     * 
     * @param crc
     *            the ComponentReferenceContainer
     * @return the layout Id
     * @exception WcmException
     *            if no layout is defined
     */
    private String getApprovedLayoutByID(ComponentReferenceContainer crc) throws WcmException
    {
        String id = null;

        Layout layout = crc.getLayout();
        if (layout != null)
        {
            // An approved layout gives its own id. Otherwise the approved one is looked up on the
            // site, and null means none. A container without a layout throws.
            if (layout.isApproved())
            {
                id = layout.getId();
            }
            else
            {
                Layout approvedLayout = getApprovedLayoutByID(crc
                        .getObjectStoreID(), crc.getSiteID(), layout.getId());
                id = (approvedLayout != null ? approvedLayout.getId() : null);
            }
        }
        else
        {
            throw new WcmException(
                locale, "toolkit.WebContentDataProvider.layoutNotDefined",
                "A Layout is not defined for this object.");
        }

        return id;
    }

    //#######################################################
    // DpLayout-specific Implementation
    //#######################################################
    private class DpLayoutImpl extends ComponentReferenceContainer implements DpLayout
    {
        protected DpLayoutImpl(Layout item, String siteID)
        {
            // Inner objects take the locale of the enclosing provider.
            super(WebContentDataProvider.this.locale, item, siteID);
        }

        protected PropertyHelper getPropertyNodeContainer(
                String objectStoreName, NodeList propertiesNodeList)
        {
            return new WebContentDataProvider.DpPropertyHelper(objectStoreName, propertiesNodeList);
        }


        /**
         * A method to get the id of the approved Layout object according to the
         * site configuration approval rules.
         * 
         * @return the layout Id
         * @exception WcmException
         */
        public String getApprovedLayoutId() throws WcmException
        {
            return WebContentDataProvider.this.getApprovedLayoutByID(this);
        }

        /**
         * Returns the name of the Layout object.
         * 
         * @return name
         * @exception WcmException
         */
        public String getName() throws WcmException
        {
            return wcmItem.getName();
        }

        /**
         * @return int
         * @throws Exception
         *             General exception.
         */
        public int getMajorVersionNumber() throws Exception
        {
            return ((Layout) wcmItem).getPropertyIntValue("MajorVersionNumber");
        }

        /**
         * @return int
         * @throws Exception
         *             General exception.
         */
        public int getMinorVersionNumber() throws Exception
        {
            return ((Layout) wcmItem).getPropertyIntValue("MinorVersionNumber");
        }
    }

    //#######################################################
    // DpLocalSection-Specific Implementation
    //#######################################################
    private class DpLocalSectionImpl extends ComponentReferenceContainer
        implements DpLocalSection
    {
        int temporaryId = -1;

        public DpLocalSectionImpl(LocalSection localSection, String siteID)
        {
            super(WebContentDataProvider.this.locale, localSection, siteID);
        }

        protected PropertyHelper getPropertyNodeContainer(
                String objectStoreName, NodeList propertiesNodeList)
        {
            return new WebContentDataProvider.DpPropertyHelper(objectStoreName, propertiesNodeList);
        }

        protected void setLocalSectionItem(LocalSection localSection, String siteID)
        {
            String id = localSection.getId();
            if (id == null)
            {
                // A local section without an ID gets a number from the nextTemporaryId counter, so
                // getID can still tell it apart before it has a server ID. A value of -1 means no
                // temporary ID was given.
                temporaryId = nextTemporaryId++;
            }
            reInitialize(localSection, siteID);
        }

        public DpLocalSectionImpl()
        {
            super(WebContentDataProvider.this.locale, null);
            newItem = true;
        }

        /**
         * Returns an XML Document of the objects assigned by the reference
         * values of this item.
         * 
         * @param documentProperties
         *            Document properties to return.
         * @param folderProperties
         *            Folder properties to return.
         * @return XML Document i.e. FilterData response.
         * @throws Exception
         */
        public Document getAssignedObjectsXML(String[] documentProperties,
                String[] folderProperties) throws Exception
        {
            return ReferenceUtil.getItemsXML(this, getReferenceValuesXML(false),
                    documentProperties, folderProperties, WebContentDataProvider.this.sdp);
        }

        /**
         * Returns an XML Document of the objects assigned by the reference
         * definitions of this item.
         * 
         * @param documentProperties
         *            Document properties to return.
         * @param folderProperties
         *            Folder properties to return.
         * @return XML Document i.e. FilterData response.
         * @throws Exception
         *             generic exception
         */
        public Document getDefaultAssignedObjectsXML(
                String[] documentProperties, String[] folderProperties)
                throws Exception
        {
            return ReferenceUtil.getItemsXML(this, getReferenceDefinitionsXML(
                    false), documentProperties, folderProperties, WebContentDataProvider.this.sdp);
        }

        protected BaseObject getObject(String objectStoreName, int objectType, 
            String objectValue) throws Exception
        {
            return WebContentDataProvider.this.getItem(objectStoreName, null, objectValue, objectType, false);
        }

        /**
         * Returns the temporary id when one was assigned because the local
         * section had no id, otherwise the id of the local section.
         * 
         * @return String
         */
        public String getID()
        {
            String returnValue;
            // Once assigned, the temporary ID takes precedence over the item's own ID.
            if (temporaryId != -1)
            {
                returnValue = String.valueOf(temporaryId);
            }
            else
            {
                returnValue = super.getID();
            }
            return returnValue;
        }

        /**
         * A method to get the id of the approved Layout object according to
         * the site configuration approval rules.
         * 
         * @return the layout Id
         * @exception WcmException
         */
        public String getApprovedLayoutId() throws WcmException
        {
            return WebContentDataProvider.this.getApprovedLayoutByID(this);
        }
    }

    //#######################################################
    // DpSection-specific Implementation
    //#######################################################
    private class DpSectionImpl extends ContentItem implements DpSection
    {
        protected DpSectionImpl(Section item, ClassDescription classDescription, String siteID)
        {
            super(WebContentDataProvider.this.locale, item, classDescription, siteID);
        }

        protected DpSectionImpl(ClassDescription classDescription) throws Exception
        {
            super(WebContentDataProvider.this.locale, classDescription);
        }

        protected void clearCache(String objectId, Object parentInfo)
        {
            try
            {
                String objectStoreName = WebContentDataProvider.this.getObjectStore(wcmObjectStoreID, false).getName();
                CacheManager.getCacheManager(WebContentDataProvider.this.dataStore).clearContainee(
                    objectStoreName, BaseObject.TYPE_DOCUMENT, parentInfo);
            }
            catch (Exception exc)
            {
                // Callers see a RuntimeException that carries only the original message.
                throw new RuntimeException(exc.getMessage());
            }
        }

        protected void reInitializeServerObject(String objectId, boolean refresh)
        {
            try
            {
                initializeServerObject(WebContentDataProvider.this.getWcmBaseObject(wcmObjectStoreID, wcmSiteID, objectId,
                    wcmObjectType, refresh), wcmSiteID);
                // Clearing wcmLayout makes the layout load again from the reinitialized object.
                wcmLayout = null;
            }
            catch (Exception exc)
            {
                throw new RuntimeException(exc.getMessage());
            }
        }

        protected PropertyHelper getPropertyNodeContainer(
                String objectStoreName, NodeList propertiesNodeList)
        {
            return new WebContentDataProvider.DpPropertyHelper(objectStoreName, propertiesNodeList);
        }

        protected void setSectionItem(Section newSection, String siteID)
        {
            reInitialize(newSection, siteID);
        }

        /**
         * Returns an XML Document of the objects assigned by the reference
         * values of this item.
         * 
         * @param documentProperties
         *            Document properties to return.
         * @param folderProperties
         *            Folder properties to return.
         * @return XML Document i.e. FilterData response.
         * @throws Exception
         *             generic exception
         */
        public Document getAssignedObjectsXML(String[] documentProperties,
                String[] folderProperties) throws Exception
        {
            return ReferenceUtil.getItemsXML(this, getReferenceValuesXML(false),
                    documentProperties, folderProperties, WebContentDataProvider.this.sdp);
        }

        /**
         * Returns an XML Document of the objects assigned by the reference
         * definitions of this item.
         * 
         * @param documentProperties
         *            Document properties to return.
         * @param folderProperties
         *            Folder properties to return.
         * @return XML Document i.e. FilterData response.
         * @throws Exception
         *             generic exception
         */
        public Document getDefaultAssignedObjectsXML(
                String[] documentProperties, String[] folderProperties)
                throws Exception
        {
            return ReferenceUtil.getItemsXML(this, getReferenceDefinitionsXML(
                    false), documentProperties, folderProperties, WebContentDataProvider.this.sdp);
        }

        protected BaseObject getObject(String objectStoreName, 
                int objectType, String objectValue) throws Exception
        {
            return WebContentDataProvider.this.getItem(objectStoreName, null, objectValue, objectType, false);
        }

        protected boolean getCreateTargetAsMajor(String objectStoreName, boolean refresh)
            throws Exception
        {
            initializePropertyMaps(objectStoreName, refresh);
            boolean returnValue = false;
            // Create Target as Major Property
            Property createTargetAsMajor = getSpecialPropertyMap(objectStoreName, false)
                    .get("{59b5cb00-4d57-11d9-9669-0800200c9a66}").getValue();
            // A missing value means false.
            if (createTargetAsMajor != null)
            {
                returnValue = createTargetAsMajor.getBooleanValue();
            }

            return returnValue;
        }

        /**
         * Method doCheckin-
         * 
         * @throws WcmException
         *             Handles WCM exceptions
         * @throws Exception
         *             Handles CE exceptions
         */
        public void doCheckin() throws WcmException, Exception
        {
            // Passes the negated create-target-as-major flag, as addContentItem does when creating
            // a page or section.
            doCheckin(!getCreateTargetAsMajor(getObjectStoreID(), false));
        }

        /**
         * A method to get the id of the approved Layout object according to
         * the site configuration approval rules.
         * 
         * @return the layout Id
         * @exception WcmException
         */
        public String getApprovedLayoutId() throws WcmException
        {
            return WebContentDataProvider.this.getApprovedLayoutByID(this);
        }

    }

    //#######################################################
    // DpPage-specific Implementation
    //#######################################################
    private class DpPageImpl extends WebContentDataProvider.DpSectionImpl implements
    DpPage
    {

        protected Document categoriesXML = null;

        protected DpPageImpl(Page item, ClassDescription classDescription, String siteID)
        {
            super(item, classDescription, siteID);
        }

        protected DpPageImpl(ClassDescription classDescription)
                throws Exception
        {
            super(classDescription);
        }

        private Element getCategoriesPropertyNode(WcmXMLProperties xmlProperties)
                throws Exception
        {
            Element propertyNode = xmlProperties
                    .getPropertyByName("{498f44c0-62ae-3359-9ddc-1b82b8c0be15}");

            if (propertyNode == null)
            {
                propertyNode = SpecialProperties
                        .createCategoriesPropertyElement(xmlProperties);
            }

            return propertyNode;
        }

        protected Document resetPropertiesXML(String[] properties)
                throws WcmException, IOException, SAXException,
                ParserConfigurationException, Exception
        {
            Document xmlDoc = super.resetPropertiesXML(properties);

            // Replaces the value of the categories property with the page's own categories XML as
            // a CDATA child. The property element is created if the XML has none, and only the
            // first value child is removed before the new one is added.
            if (wcmItem != null && wcmItem instanceof Page)
            {
                WcmXMLProperties xmlProperties = WcmXMLProperties
                        .getXMLProperties(xmlDoc);
                String categoriesXML = ((Page) wcmItem).getCategoriesXML();
                Element propertyNode = getCategoriesPropertyNode(xmlProperties);
                Node value = XMLNodeUtil.getChildNode(propertyNode, "value");
                if (value != null)
                {
                    propertyNode.removeChild(value);
                }
                xmlProperties.createCDATAChildElement(propertyNode, "value",
                        categoriesXML);
            }
            return xmlDoc;
        }

        protected void setPageItem(Page newPage, String siteID)
        {
            reInitialize(newPage, siteID);
        }

        protected Folders getCategories(String objectStoreName, boolean refresh)
            throws Exception
        {
            initializePropertyMaps(objectStoreName, refresh);
            PropertyHelper.PropertyMapEntry pme = getSpecialPropertyMap(objectStoreName, false)
                    .get("{498f44c0-62ae-3359-9ddc-1b82b8c0be15}");
            Property categoriesProperty = (pme != null ? pme.getValue() : null);
            Folders folders = (Folders) ObjectFactory.getClassDescriptions();
            // If the page has no categories property, or its string is null, the collection from
            // ObjectFactory.getClassDescriptions() is returned as is.
            if (categoriesProperty != null)
            {
                String xmlString = categoriesProperty.getStringValue();
                if (xmlString != null)
                {
                    FolderSearch fs = new FolderSearch(objectStoreName,
                            WcmXMLUtil.getDocumentFromString(xmlString), null);
                    folders = fs.getFolders();
                }
            }
            return folders;
        }

        /**
         * Method doCheckin-
         * 
         * @throws WcmException
         *             Handles WCM exceptions
         * @throws Exception
         *             Handles CE exceptions
         */
        public void doCheckin() throws WcmException, Exception
        {
            // Categories are set on the local section after the inherited check-in has run.
            super.doCheckin();
            LocalSection localSection = getLocalSection();
            ((Page) localSection).setCategories(getCategories(
                getObjectStoreID(), false));
        }

        /**
         * A method to get the id of the approved Layout object according to
         * the site configuration approval rules.
         * 
         * @return the layout Id
         * @exception WcmException
         */
        public String getApprovedLayoutId() throws WcmException
        {
            return WebContentDataProvider.this.getApprovedLayoutByID(this);
        }
    }


    // Server Controller and local objects variables.
    private WcmController controller;
    private WcmDataStore dataStore;
    
    // DataProvider Property helper that fetches objects through the cache
    private class DpPropertyHelper extends PropertyHelper
    {
        public DpPropertyHelper(String objectStoreName, NodeList propertiesNodeList)
        {
            super(objectStoreName, propertiesNodeList);
        }

        public DpPropertyHelper(String objectStoreName, List propertyNodes)
        {
            super(objectStoreName, propertyNodes);
        }

        protected BaseObject getObject(int objectType, String objectValue) throws Exception
        {
            // Objects referenced by properties are fetched through getItem with no site.
            return WebContentDataProvider.this.getItem(objectStoreName, null, objectValue, objectType, false);
        }
    }

    /**
     * A class to search the category folders listed in a categories XML
     * document.
     */
    private class FolderSearch extends FilterData
    {

        // Takes a Categories GUID list of a page and searches.
        boolean categoriesSelected = false;

        public FolderSearch(String objectStoreName, Document categoriesXML, String[] properties)
                throws Exception
        {
            setObjectStoreName(objectStoreName);
            // Select the props to retrieve.
            if (properties == null)
            {
                properties = new String[]
                { "FolderName", "PathName" };
            }
            for (int n = 0; n < properties.length; n++)
            {
                addSelectProp("FOLDER", properties[n]);
            }
            List categoryNodes = XMLNodeUtil.getSelectNodeList(categoriesXML,
                "/response/objectset/folder");
            // When no folder elements are found, getFolders runs no search and returns the
            // fallback collection.
            categoriesSelected = categoryNodes.size() > 0;
            for (Iterator i = categoryNodes.iterator(); i.hasNext();)
            {
                String folderID = XMLNodeUtil.getChildNodeText(
                    (Node) i.next(), "id");
                // Each category adds an id-equals clause joined by "or", so the search returns any
                // listed folder.
                addProp("FOLDER", "id", "type", "eq", "or", folderID);
            }
        }

        public Folders getFolders() throws Exception
        {
            // Runs the statement built from the id clauses with the provider's CE session.
            return getFolders(makeStatement(BaseObject.TYPE_FOLDER), WebContentDataProvider.this.session);
        }

        private Folders getFolders(String sql, Session session)
                throws Exception
        {
            Folders folders = null;
            if (categoriesSelected && sql != null)
            {
                Search search = ObjectFactory.getSearch(session);
                folders = (Folders) search.singleObjectTypeExecute(sql,
                    BaseObject.TYPE_FOLDER);
            }
            else
            {
                folders = (Folders) ObjectFactory.getClassDescriptions();
            }
            return folders;
        }
    }

    /**
     * Cache/Map wrapper for caching common frequently used objects within
     * the context of this WebContentDataProvider object. Has a session based
     * cache and a Class static cache.
     */
    private static class Cache
    {
        /**
         * The session map belongs to one Cache instance, but staticCache is shared by every
         * instance, so anything stored with putStatic is seen by all users of the class. Both are
         * soft reference maps, so an entry can disappear at any time. Every caller must treat a
         * null get as a miss and fetch again.
         */
        private WcmSoftReferenceMap sessionCache;
        private static WcmSoftReferenceMap staticCache;

        static
        {
            staticCache = new WcmSoftReferenceMap();
        }

        public Cache()
        {
            sessionCache = new WcmSoftReferenceMap();
        }

        public Object get(Object key)
        {
            return sessionCache.get(key);
        }

        public Object put(Object key, Object value)
        {
            return sessionCache.put(key, value);
        }

        public Object getStatic(Object key)
        {
            return staticCache.get(key);
        }

        public Object putStatic(Object key, Object value)
        {
            return staticCache.put(key, value);
        }
    }

    /**
     * Conversion settings for converting a document into a page, a section
     * or text.
     */
    private class DpConversionImpl extends DpPageImpl implements DpConversion
    {
        private String documentId;
        /**
         * Stays false until setLayout(layout, true) is called, and doConvertForWeb then converts
         * to a page.
         */
        private boolean forSection;
        
        protected DpConversionImpl(ClassDescription classDescription) throws Exception
        {
            super(classDescription);
        }

        protected PropertyHelper getPropertyNodeContainer(
            String objectStoreName, NodeList propertiesNodeList)
        {
            return new WebContentDataProvider.DpPropertyHelper(objectStoreName, propertiesNodeList);
        }

        /**
         * Pass in a layout, but retain all ContentItem Components as is.
         * 
         * @param layout
         *            New Layout IDimplemented by a DpLayout object.
         * @param forSection
         *            If true then a resource folder is used otherwise assumed page
         *            is being created and a site folder is used.
         */
        public void setLayout(DpLayout layout, boolean forSection) throws WcmException
        {
            super.setLayout(layout);
            this.forSection = forSection;
        }

        /**
         * Pass in a layout, but retain all ContentItem Components as is.
         * 
         * @param layout
         *            New Layout IDimplemented by a DpLayout object.
         * @param referenceDefinitionsXML
         *            Reference definitions XML.
         */
        public void setLayout(DpLayout layout, Document referenceDefinitionsXML)
            throws WcmException
        {
            super.setLayout(layout, referenceDefinitionsXML);
        }

        public String getDocumentId()
        {
            return documentId;
        }

        public void setDocumentId(String documentId)
        {
            this.documentId = documentId;
        }
        
        public void setDocuemntID(String documentId)
        {
            // Same as setDocumentId.
            setDocumentId(documentId);
        }
        
        protected Document resetPropertiesXML(String[] properties)
                throws WcmException, IOException, SAXException,
                ParserConfigurationException, Exception
        {
            return super.resetPropertiesXML(properties);
        }

        /**
         * Method getEMailAddresses -
         * 
         * @return String[]
         * @throws Exception
         *             Generic exception
         */
        protected String[] getEMailAddresses(String objectStoreName, boolean refresh)
            throws Exception
        {
            initializePropertyMaps(objectStoreName, refresh);
            // Without a value the result is an empty array, not null.
            String[] returnValue = new String[0];
            Property emailAddresses = getSpecialPropertyMap(objectStoreName, false).get(
                "{8fc2bc09-a6b0-4322-9704-32618e080b30}").getValue();
            if (emailAddresses != null)
            {
                Values values = emailAddresses.getValuesValue();
                if (values != null)
                {
                    int max = values.size();
                    String[] addresses = new String[max];
                    for (int n = 0; n < max; n++)
                    {
                        addresses[n] = ((Value) values.get(n)).getStringValue();
                    }
                    returnValue = addresses;
                }
            }
            return returnValue;
        }

        /**
         * Method getUpdateBehavior -
         * 
         * @return int
         * @throws Exception
         *             Generic exception
         */
        protected int getUpdateBehavior(String objectStoreName, boolean refresh) throws Exception
        {
            initializePropertyMaps(objectStoreName, refresh);
            // Without a value the result is 0.
            int returnValue = 0;
            Property updateBehavior = getSpecialPropertyMap(objectStoreName, false).get(
                "{71ee9b64-39d3-386c-bce3-c70549ca8829}").getValue();

            if (updateBehavior != null)
            {
                returnValue = updateBehavior.getIntValue();
            }
            return returnValue;
        }

        /**
         * Method getProcessors -
         * 
         * @return String[]
         * @throws Exception
         *             Generic exception
         */
        protected String[] getProcessors(String objectStoreName, boolean refresh) throws Exception
        {
            String[] processors = null;
            initializePropertyMaps(objectStoreName, refresh);
            com.fentanix.wcm.toolkit.server.util.webcontent.base.PropertyHelper.PropertyMapEntry pme =
                getSpecialPropertyMap(objectStoreName, false).get("{d6f12400-a490-43e6-a3d9-3cddf9c58399}");
            Property processorsProperty = (pme != null ? pme.getValue() : null);
    
            if (processorsProperty != null)
            {
                List processorList = processorsProperty.getValuesValue();
    
                if (processorList != null)
                {
                    int max = processorList.size();
                    processors = new String[max];
                    for (int n = 0; n < max; n++)
                    {
                        processors[n] = ((Value) processorList.get(n)).getStringValue();
                    }
                }
            }
            // An empty array is returned instead of null.
            return (processors != null ? processors : new String[0]);
        }
    }

}
