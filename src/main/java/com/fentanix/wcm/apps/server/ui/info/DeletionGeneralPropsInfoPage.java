/*
 * Builds a read-only panel that shows the general properties of a deleted object's source.
 * initialize fetches the source object's properties XML through the history data provider and
 * stores it twice: in the data store's history state and as a window property. It then reads the
 * object type and version fields with XPath, and builds a path label whose title and flags depend
 * on that type. Last, it builds a general properties child page that carries a printer-friendly
 * view URL. render writes the path label, a line break and the properties page, so initialize must
 * run before it. The panel reports no apply button and no changes, and its finish and save hooks
 * do nothing.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmPathLabel;
import com.fentanix.wcm.apps.server.util.HistoryState;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Deletion Event Properties panel overview.
 */
public class DeletionGeneralPropsInfoPage extends WcmXSLModule implements WcmViewPanelInterface
{
    /**
     * Each constant pairs a lookup key with default text. The path titles go to the path label as
     * WcmString objects, while the undefined-name text is resolved with toString(locale) inside
     * getSourceObjectLabel.
     */
    private static final WcmString wsDocument        = new WcmString("server.DeletionGereralPropsInfoPage.Document", "Document");
    private static final WcmString wsFolder        = new WcmString("server.DeletionGereralPropsInfoPage.Folder", "Folder");
    private static final WcmString wsCustomObject  = new WcmString("server.DeletionGereralPropsInfoPage.CustomObject", "Custom Object");
    private static final WcmString wsNameUndefined   = new WcmString("global.nameUndefined", "undefined name");
    private static final WcmString wsStoredSearch   = new WcmString("server.DeletionGeneralPropsInfoPage.StoredSearch", "Stored Search");
    private static final WcmString wsSearchTemplate   = new WcmString("server.DeletionGeneralPropsInfoPage.SearchTemplate", "Search Template");
    private static final WcmString wsPublishTemplate   = new WcmString("server.DeletionGeneralPropsInfoPage.PublishTemplate", "Publish Template");
    
    private static final String FORM_NAME       = "DeletionGeneralPropsForm";

    private static final String XML_NAMESPACE_NAME = "xmlns:wcm";
    private static final String XML_NAMESPACE_URI = "http://fentanix.com/namespaces/wcm/apps/1.0";

    /**
     * These paths use the wcm prefix declared by createNamespace. All but XML_OBJECT_TYPE end in
     * text(), so getXPathValue returns the text node's value. XML_OBJECT_TYPE selects the element
     * itself, and its node name is read as the type.
     */
    private static final String XML_ID = "/wcm:response/wcm:objectset/*/wcm:id/text()";
    private static final String XML_OBJECT_TYPE = "/wcm:response/wcm:objectset/*";
    private static final String XML_VERSION_SERIES_ID = "/wcm:response/wcm:objectset/*/wcm:verserid/text()";
    private static final String XML_MAJOR_VERSION_NUM = "/wcm:response/wcm:objectset/*/wcm:majorvernum/text()";
    private static final String XML_MINOR_VERSION_NUM = "/wcm:response/wcm:objectset/*/wcm:minorvernum/text()";
    private static final String XML_VERSION_STATUS = "/wcm:response/wcm:objectset/*/wcm:verstatus/text()";
    private static final String XML_MIME_TYPE          = "/wcm:response/wcm:objectset/*/wcm:mimetype/text()";

    private WcmController controller;
	private WcmWorkplaceConfig config;
    private WcmAuthoringDataProvider adp;
    private HistoryDataProvider audp;
    private WcmAuthoringState authState;
    /**
     * Set in initialize from the properties XML. getSourceObjectLabel also reads objectType, so it
     * must not be called before initialize has assigned it.
     */
    private int objectType;
    private int majorVersion;
    private int minorVersion;
    private int versionStatus;
	private WcmSitePrefs sitePrefs;

    protected WcmPathLabel pathLabel;

	protected WcmGeneralPropsInfoPage propertiesPage;

    private static final Class DeletionGeneralPropsPageClass = DeletionGeneralPropsInfoPage.class;


    public DeletionGeneralPropsInfoPage()
    {
        super();
    }

    /**
     * The steps run in a fixed order. The providers and authoring state come first, because the
     * cache key, the property query and the URL all need the selected store and ID. sitePrefs and
     * objectType must be set before the URL is built, because getSourceObjectLabel reads both.
     * super.initialize comes last, after both children are added.
     */
    public void initialize() throws Exception
    {
        controller = getController();
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        audp = (HistoryDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider");
        authState = WcmAuthoringState.getInstance(adp, controller);

        // The key joins a fixed prefix, the store name and the selected ID; for example, store OS1
        // and ID {A} give "OutputXMLOS1{A}".
        String propCacheKey = "OutputXML" + authState.objectStoreName + authState.selectedID;
        // Cache all properties of the selected object for further reuse
        Document infoProperties = audp.getSourcePropertiesXML(authState.objectStoreName, authState.selectedID, null);

        // Store the history state and the properties document in the data store
        // and cache the properties document as a window property.
        HistoryState hs = HistoryState.getInstance((WcmObjectInfo)getParent(), locale);
        // The same Document reference is put into the history state and passed as the window
        // property below.
        hs.infoProperties = infoProperties;
        WcmDataStore ds = getDataStore();
        ds.setValue("global.historyPageState", hs);
        adp.setWindowProperty(propCacheKey, infoProperties, true);

        config = WcmWorkplaceConfig.getInstance(controller);
        sitePrefs = config.getSitePrefs();
        Locale oLocale = controller.getClientLocale();
        WcmUi.encodeLocale(oLocale);
		config.getObjectStorePrefs(authState.objectStoreName);
		// Get properties needed from the Information XML and setup the path label information
		objectType = WcmParameter.getObjectTypeInt(getXPathValueName(infoProperties,XML_OBJECT_TYPE));
        // getXPathValue returns "" when the element is missing, and Integer.parseInt("") throws
        // NumberFormatException, so an object without version numbers or status reads them as 0
        // here.
        minorVersion = getXPathValue(infoProperties,XML_MINOR_VERSION_NUM).length() == 0 ? 0 : Integer.parseInt(getXPathValue(infoProperties,XML_MINOR_VERSION_NUM));
        majorVersion = getXPathValue(infoProperties,XML_MAJOR_VERSION_NUM).length() == 0 ? 0 : Integer.parseInt(getXPathValue(infoProperties,XML_MAJOR_VERSION_NUM));
        versionStatus = getXPathValue(infoProperties,XML_VERSION_STATUS).length() == 0 ? 0 : Integer.parseInt(getXPathValue(infoProperties,XML_VERSION_STATUS));
        // The branch picks the label's constructor argument and title. Folder uses 6 and custom
        // object uses 7; stored search, publish template and every other type, including any
        // unknown one, use 5. Any type not matched here gets the Document title.
        if ( objectType == BaseObject.TYPE_FOLDER )
        {
            pathLabel = new WcmPathLabel(6);
            addChild(pathLabel, "pathgLabel");
			pathLabel.setXSLParameter("addItemLinkUrl", false);
            pathLabel.setPathTitle(wsFolder);
        }
        else if ( objectType == BaseObject.TYPE_CUSTOMOBJECT )
        {
            pathLabel = new WcmPathLabel(7);
            addChild(pathLabel, "pathgLabel");
			pathLabel.setXSLParameter("addItemLinkUrl", false);
            pathLabel.setPathTitle(wsCustomObject);
        }
        else if( objectType == BaseObject.TYPE_STORED_SEARCH )
        {
            // Stored searches are split by mime type suffix: a value ending in "searchtemplate"
            // gets the Search Template title, anything else, including an empty string, gets
            // Stored Search.
            if(getXPathValue(infoProperties,XML_MIME_TYPE).endsWith("searchtemplate"))
            {
                pathLabel = new WcmPathLabel(5);
				addChild(pathLabel, "pathgLabel");
				pathLabel.setXSLParameter("addItemLinkUrl", false);
				pathLabel.setPathTitle(wsSearchTemplate);
            }
            else
            {
                pathLabel = new WcmPathLabel(5);
				addChild(pathLabel, "pathgLabel");
				pathLabel.setXSLParameter("addItemLinkUrl", false);
				pathLabel.setPathTitle(wsStoredSearch);
            }
        }
        else if(objectType == BaseObject.TYPE_PUBLISH_TEMPLATE) {
            // Only the publish template label also sets showID.
            pathLabel = new WcmPathLabel(5);
            addChild(pathLabel, "pathgLabel");
            pathLabel.setXSLParameter("addItemLinkUrl", false);
            pathLabel.setPathTitle(wsPublishTemplate);
            pathLabel.setXSLParameter("showID", true);
        }
        else
        {
            pathLabel = new WcmPathLabel(5);
			addChild(pathLabel, "pathgLabel");
			pathLabel.setXSLParameter("addItemLinkUrl", false);
            pathLabel.setPathTitle(wsDocument);
        }

        // Turn off the state icons unless it is a document
        if(objectType != BaseObject.TYPE_DOCUMENT)
            pathLabel.setStateIcons(false);
        // For versionable objects with a non-zero version status, include the version information.
        if(( objectType == BaseObject.TYPE_DOCUMENT && versionStatus != 0) ||
           ( objectType == BaseObject.TYPE_STORED_SEARCH   && versionStatus != 0) || 
           ( objectType == BaseObject.TYPE_PUBLISH_TEMPLATE   && versionStatus != 0) )
        {
            // versionStatus is used as a 1-based index into the lookups: status 1 picks entry 0.
            // For example, major 2, minor 1 and status 1 give "(Version 2.1, " followed by that
            // first lookup and ")".
            String[] sversionStatus = adp.getVersionStatusLookups(authState.objectStoreName);
            WcmString wsLabelInfo = new WcmString(locale,
                                                  "server.PropertyPrintViewModule.TitleInfo",
                                                  "(Version {0}.{1}, {2})",
                                                  new Object[] { String.valueOf(majorVersion),
																 String.valueOf(minorVersion),
                                                                 sversionStatus[versionStatus - 1] });
            pathLabel.setLabelInfo(wsLabelInfo);
        }

        // The child is only created and added here; its XSL parameters are set below, before
        // super.initialize runs.
        propertiesPage = new WcmGeneralPropsInfoPage();
        addChild(propertiesPage, "generalPropertiesPage");

        // Set up the url to the printer friendly view
        String sURL = getPageUrl(getBasePath() + "/operations/HistoryInfoView.jsp", null);
		// The builder adds each parameter to the URL from getPageUrl, which points at the history
		// info JSP.
		WcmURLBuilder url = new WcmURLBuilder(sURL);
        // Store name and label go through encodeLabel, while displayName is copied unchanged from
        // the page parameter.
        url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(authState.objectStoreName));
        url.addParameter("op", "DeletionEvent");
        url.addParameter("displayName", controller.getPageParameter("displayName"));
		// This makes a second request to the history provider, asking only for the name property
		// of the selected ID.
		url.addParameter("label", WcmEncodingUtil.encodeLabel(getSourceObjectLabel(authState.selectedID)));
        url.addParameter("id", getXPathValue(infoProperties, XML_ID));
        // The type is passed as the element name, not as the int held in objectType.
        url.addParameter("objectType", getXPathValueName(infoProperties, XML_OBJECT_TYPE));
        url.addParameter("vsId", getXPathValue(infoProperties, XML_VERSION_SERIES_ID));
        // The version values are passed as raw text, so an object without them sends empty strings
        // rather than the 0s used in the fields.
        url.addParameter("majorVersion", getXPathValue(infoProperties, XML_MAJOR_VERSION_NUM));
        url.addParameter("minorVersion", getXPathValue(infoProperties, XML_MINOR_VERSION_NUM));
        url.addParameter("versionStatus", getXPathValue(infoProperties, XML_VERSION_STATUS));
        propertiesPage.setXSLParameter("printViewURL", url.toString());      
        propertiesPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
        // Add command to page
        propertiesPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));

		// This runs only after both children are added and configured, so the base initialization
		// sees them in place.
		super.initialize();
    }

	/**
	 * The label comes from a single-property query: sitePrefs gives the name property for the
	 * current store and objectType, and only that property is requested for the given ID. A null
	 * or empty value is replaced by the localized undefined-name text, so the result is never
	 * empty.
	 */
	public String getSourceObjectLabel(String eventId) throws Exception
	{
		String[] properties = new String[1];
		properties[0] = sitePrefs.getNameProperty(authState.objectStoreName, this.objectType);

		Document labelDom = audp.getSourcePropertiesXML(authState.objectStoreName, eventId, properties);
		WcmXMLProperties props = new WcmXMLProperties(labelDom);

		String sLabel = props.getPropertyValueByName(properties[0]);
		if(sLabel== null || sLabel.length() == 0)
			sLabel = wsNameUndefined.toString(locale);

		return sLabel;
	}
    
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }
    
    /**
     * Both children are created only in initialize, so calling render before it would dereference
     * null fields.
     */
    public void render(Writer w) throws Exception
    {
        pathLabel.render(w); 
        w.write("<br/>");
        propertiesPage.render(w);
    }
    
    /**
     * Nothing on this panel is editable, so no apply button is asked for and isModified reports no
     * change.
     */
    public boolean isApplyButtonRequired() throws Exception
    {
        return false;
    }
    
    public boolean isModified() throws Exception
    {
        return false;
    }
    
    /**
     * With no editable state, finishing and saving have nothing to do.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }
    
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    }
    

    /**
     * Gets the name of a node given its XPath within the document.
     *
     * @param propDocument The XML document holding the information we want to extract.
     * @param sPath The XML path expression to be used to get a node.
     * @return The name of the node.
     */
    private String getXPathValueName(Document propDocument, String sPath) throws Exception
    {
        // Unlike getXPathValue, this helper has no try block, so any failure reaching the node
        // propagates and aborts initialize.
        Element namespace = createNamespace(propDocument);
        Node node = WcmXPathUtil.getNode(propDocument,sPath,namespace);

        // For XML_OBJECT_TYPE this returns the qualified element name under the object set, which
        // initialize turns into the type code.
        return node.getNodeName();
    }

    /**
     * Gets the value of a node given its XPath within the document.
     *
     * @param propDocument The XML document holding the information we want to extract.
     * @param sPath The XML path expression to be used to get a node.
     * @return The value of the node or, if it can't be read, the empty string.
     */
    private String getXPathValue(Document propDocument, String sPath)
    {
        // The empty string is kept when the lookup throws. Callers test its length to treat a
        // missing field as 0.
        String sRtn = "";
        Element namespace = createNamespace(propDocument);

        try
        {
            Node node = WcmXPathUtil.getNode(propDocument,sPath,namespace);
            // Any exception from the lookup or from reading the value is caught and dropped
            // without logging.
            sRtn = node.getNodeValue();
        }
        catch(Exception ex)
        {
        }
        
        return sRtn;
    }

    /**
     * Creates the WCM namespace Element which is needed to perform the XPATH queries.
     * @param domXML Document object containing the namespace to be created
     * @return Element containing the created namespace
     */
    private Element createNamespace(Document domXML)
    {
        // createElement gives a node owned by the document but not attached to it, so the document
        // itself is not changed. A new element is built on every call.
        Element elemContentEngineNameSpace = domXML.createElement("ns");
        // The XPath utility resolves the wcm prefix in the paths above from this declaration.
        elemContentEngineNameSpace.setAttribute(XML_NAMESPACE_NAME,XML_NAMESPACE_URI);
        return elemContentEngineNameSpace;
    }

};
