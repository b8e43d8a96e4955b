/*
 * Shows a read-only view of the properties that were modified on the selected object, rendered by
 * an XSL sheet beneath a path-label title. initialize does nearly all the work. It fetches two
 * property documents from the history data provider: the modified subset, whose property names are
 * replaced by configured labels, and the full set. Both go into a HistoryState kept in the data
 * store, and the full set is also cached as a window property. From the full set it reads the id,
 * type and version fields, builds the printer-friendly URL, and picks the page title. onStartPage
 * then adds parameters by object type. For documents it adds the external URL, lifecycle and
 * version texts; for folders it adds a shortcut alias. It also passes class property descriptions
 * when a class id exists.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmPathLabel;
import com.fentanix.wcm.apps.server.util.HistoryState;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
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
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModifiedPropertiesInfoPage extends WcmXSLModule implements WcmViewPanelInterface
{
   // ----------
   // Localized strings
   // ----------
   private final static WcmString wsDocument = new WcmString("server.ModifiedPropertiesInfoPage.Document", "Document");

   private final static WcmString wsFolder = new WcmString("server.ModifiedPropertiesInfoPage.Folder", "Folder");

   private final static WcmString wsCustomObject = new WcmString("server.ModifiedPropertiesInfoPage.CustomObject", "Custom Object");
   private final static WcmString wsNameUndefined = new WcmString("global.nameUndefined", "undefined name");

   private final static WcmString wsStoredSearch = new WcmString("server.ModifiedPropertiesInfoPage.StoredSearch", "Stored Search");
   private final static WcmString wsSearchTemplate = new WcmString("server.ModifiedPropertiesInfoPage.SearchTemplate", "Search Template");
   private final static WcmString wsPublishTemplate = new WcmString("server.ModifiedPropertiesInfoPage.PublishTemplate", "Publish Template");

   /**
    * Handed to the XSL as its formName parameter.
    */
   private static final String FORM_NAME = "modifiedPropertiesForm";
   /**
    * The wildcard step matches whatever element holds the object, so XML_OBJECT_TYPE's element
    * name is what identifies the object's type.
    */
   private static final String XML_ID = "/wcm:response/wcm:objectset/*/wcm:id/text()";
   private static final String XML_OBJECT_TYPE = "/wcm:response/wcm:objectset/*";
   private static final String XML_MIME_TYPE = "/wcm:response/wcm:objectset/*/wcm:mimetype/text()";
   private static final String XML_VERSION_SERIES_ID = "/wcm:response/wcm:objectset/*/wcm:verserid/text()";
   private static final String XML_MAJOR_VERSION_NUM = "/wcm:response/wcm:objectset/*/wcm:majorvernum/text()";
   private static final String XML_MINOR_VERSION_NUM = "/wcm:response/wcm:objectset/*/wcm:minorvernum/text()";
   private static final String XML_VERSION_STATUS = "/wcm:response/wcm:objectset/*/wcm:verstatus/text()";
	/**
	 * These paths look only at the first object in the set and select a property by its symbolic
	 * name.
	 */
	private static final String sDocClassXPath = "/wcm:response/wcm:objectset/*[1]/wcm:classdesc/wcm:id/text()";
	private static final String sStateXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='CurrentState']/wcm:value/text()";
	private static final String sExceptionXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='IsInExceptionState']/wcm:value/text()";
	private static final String sMimeTypeXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='MimeType']/wcm:value/text()";

   // ----------
   // Instance variables
   // ----------
   private WcmController controller;
   private WcmWorkplaceConfig config;
   private WcmAuthoringDataProvider adp;
   private HistoryDataProvider audp;
   private WcmAuthoringState authState;
   /**
    * Set in initialize; documents, stored searches and publish templates read their version fields
    * from the properties, and all other types get 0.
    */
   private int objectType;
   private String objectID;
   private int majorVersion;
   private int minorVersion;
   private int versionStatus;
   /**
    * Becomes true in onStartPage only for a folder that has a user shortcut.
    */
   private boolean bShowAlias = false;
   private String sLifecycleState;
   /**
    * Full properties document saved in initialize and read by getXPathString.
    */
   private Document infoDocument;
   
   /**
    * Looked up only for folders, so it stays null for every other type.
    */
   private WcmShortcut userShortcut;
   private String sFormAliasName;
   private String sFormBaseURL;
   private WcmSitePrefs sitePrefs;

   // ---------- Page Title (normally include in JSP, but not here)
   protected WcmPathLabel pathLabel;
   
   // ---------- Child Modules
   protected HistoryInfoUpdatePage updatePage = new HistoryInfoUpdatePage();

   // -------------------------------
   // Initialization
   // -------------------------------
   public void initialize() throws Exception
   {
    	// Setup the XSL
		sFormBaseURL = getBaseUrl();		 
		// The stylesheet path is built with the platform file separator.
		setXSL("info" + File.separator + "HistoryInfoUpdatePage.xsl");
		setXSLParameter("baseUrl", sFormBaseURL);		
		setXSLParameter("formName", FORM_NAME);

		controller = this.getController();
		
       adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
       audp = (HistoryDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider");
       authState = WcmAuthoringState.getInstance(adp, controller);
       
       // get data
       String propCacheKey = "OutputXML" + authState.objectStoreName + authState.selectedID;
       // The list of modified property names limits the fetch, so this document holds only the
       // changed properties.
       Document updateProperties = audp.getSourcePropertiesXML(authState.objectStoreName, authState.selectedID, 
		                                                         audp.getModifiedProperties(authState.objectStoreName, authState.selectedID));

       // Relabeling happens before the document is stored in the history state or handed to the
       // XSL, so both see the configured labels.
       setCustomPropLabels(updateProperties);
		 
       // Get all properties
       Document infoProperties = audp.getSourcePropertiesXML(authState.objectStoreName, authState.selectedID, null);

       // The parent module has to be a WcmObjectInfo; any other parent makes this cast throw
       // ClassCastException.
       HistoryState hs = HistoryState.getInstance((WcmObjectInfo)getParent(), controller.getClientLocale());
       hs.updateProperties = updateProperties;
       hs.infoProperties = infoProperties;
       infoDocument = infoProperties;

       WcmDataStore ds = getDataStore();
       ds.setValue("global.historyPageState", hs);

       // The cache key joins the three parts with no separator, so store "OS1" and id "{A}" give
       // "OutputXMLOS1{A}".
       adp.setWindowProperty(propCacheKey, infoProperties, true);
       
       // The "output" parameter holds the modified-properties document for the XSL. Class id,
       // lifecycle state, exception flag and mime type are read by getXPathString from
       // infoProperties instead.
       setXSLParameter("output",updateProperties);
       setXML(updateProperties);

       config = WcmWorkplaceConfig.getInstance(controller);
       sitePrefs = config.getSitePrefs();
       
       Locale oLocale = controller.getClientLocale();
       String sLocale = WcmUi.encodeLocale(oLocale);
       setXSLParameter("locale", sLocale);

       // Name properties are configured per object store and tell the XSL which property holds
       // each type's display name.
       WcmObjectStorePrefs osp = config.getObjectStorePrefs(authState.objectStoreName);
       setXSLParameter("folderNameProperty", osp.getFolderNameProperty());
       setXSLParameter("documentNameProperty", osp.getDocumentNameProperty());
       setXSLParameter("customObjectNameProperty", osp.getCustomObjectNameProperty());   
          

       // Save off some info from the document for use in other methods

       this.objectID = this.getXPathValue(infoProperties,XML_ID);

       // Version info only applies to documents, searches and publish templates;
       // it is set to 0 for other objects.
       this.objectType = WcmParameter.getObjectTypeInt(getXPathValueName(infoProperties,XML_OBJECT_TYPE));

       // All three fields must be present and numeric for these types, because getXPathValue
       // returns "" for a missing node and parseInt then throws NumberFormatException.
       if (this.objectType == BaseObject.TYPE_DOCUMENT ||
          this.objectType == BaseObject.TYPE_STORED_SEARCH ||
          this.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE)
       {
          this.minorVersion = Integer.parseInt(this.getXPathValue(infoProperties, XML_MINOR_VERSION_NUM));
          this.majorVersion = Integer.parseInt(this.getXPathValue(infoProperties, XML_MAJOR_VERSION_NUM));
          this.versionStatus = Integer.parseInt(this.getXPathValue(infoProperties, XML_VERSION_STATUS));
       }
       else
       {
          this.minorVersion = 0;
          this.majorVersion = 0;
          this.versionStatus = 0;
       }
       // A stored search whose mime type ends in "searchtemplate" is reported as "searchtemplate",
       // any other stored search as "storedsearch", and every other type by its element name.
       String sObjectType = null;
       if(this.objectType == BaseObject.TYPE_STORED_SEARCH)
       {
    	   if(this.getXPathValue(infoProperties, XML_MIME_TYPE).endsWith("searchtemplate"))
               sObjectType = "searchtemplate";
           else
               sObjectType = "storedsearch";          
       }
       else
    	   sObjectType = getXPathValueName(infoProperties,XML_OBJECT_TYPE);
       
       // set URL to the print view page
       String sURL = getPageUrl(getBasePath() + "/operations/HistoryInfoView.jsp", null);
       WcmURLBuilder url = new WcmURLBuilder(sURL);
       url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(authState.objectStoreName));
       url.addParameter("op", "UpdateEvent");
       // displayName is copied unchanged from the current page's parameters.
       url.addParameter("displayName", this.controller.getPageParameter("displayName"));
       // The label needs a separate fetch of the name property, which depends on objectType and so
       // must come after it is set above.
       url.addParameter("label", WcmEncodingUtil.encodeLabel(this.getSourceObjectLabel(authState.selectedID)));
       url.addParameter("id", this.getXPathValue(infoProperties,XML_ID));
       url.addParameter("objectType", sObjectType);
       // These are the raw strings, so objects without version data send empty values.
       url.addParameter("vsId", this.getXPathValue(infoProperties,XML_VERSION_SERIES_ID));    // version series ID
       url.addParameter("majorVersion", this.getXPathValue(infoProperties,XML_MAJOR_VERSION_NUM));    // major version
       url.addParameter("minorVersion", this.getXPathValue(infoProperties,XML_MINOR_VERSION_NUM));    // minor version
       url.addParameter("versionStatus", this.getXPathValue(infoProperties,XML_VERSION_STATUS));    //version Status

       this.setXSLParameter("printViewURL", url.toString());
       this.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
       // Uses the locale field inherited from the base module.
       this.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));
 
       // ---------- Page title by object type; only documents show state icons
       if(this.objectType == BaseObject.TYPE_FOLDER)
		{
			pathLabel = new WcmPathLabel(6);
			this.addChild(pathLabel, "pathLabel");
			pathLabel.setXSLParameter("addItemLinkUrl", true);
			pathLabel.setPathTitle(wsFolder);
		}
		else if(this.objectType == BaseObject.TYPE_CUSTOMOBJECT)
		{
			pathLabel = new WcmPathLabel(7);
			this.addChild(pathLabel, "pathLabel");
			pathLabel.setXSLParameter("addItemLinkUrl", true);
			pathLabel.setPathTitle(wsCustomObject);
		}
		else if(this.objectType == BaseObject.TYPE_STORED_SEARCH)
		{
			if(this.getXPathValue(infoProperties,XML_MIME_TYPE).endsWith("searchtemplate"))
			{
				pathLabel = new WcmPathLabel(5);
				this.addChild(pathLabel, "pathLabel");
				pathLabel.setXSLParameter("addItemLinkUrl", true);
				pathLabel.setPathTitle(wsSearchTemplate);

			}
			else
			{
				pathLabel = new WcmPathLabel(5);
				this.addChild(pathLabel, "pathLabel");
				pathLabel.setXSLParameter("addItemLinkUrl", true);
				pathLabel.setPathTitle(wsStoredSearch);
			}
		}
		else if(this.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE)
		{
			pathLabel = new WcmPathLabel(5);
			this.addChild(pathLabel, "pathLabel");
			pathLabel.setXSLParameter("addItemLinkUrl", true);
			pathLabel.setPathTitle(wsPublishTemplate);
			pathLabel.setXSLParameter("showID", true);
		}
		else
		{
			pathLabel = new WcmPathLabel(5);
			this.addChild(pathLabel, "pathLabel");
			pathLabel.setXSLParameter("addItemLinkUrl", true);
			pathLabel.setPathTitle(wsDocument);
		}
       // Only documents keep state icons on the title.
       if(this.objectType != BaseObject.TYPE_DOCUMENT)
      	  pathLabel.setStateIcons(false);

		
		// The title should include the version info
		if( (this.objectType == BaseObject.TYPE_DOCUMENT && this.versionStatus != 0) ||
			 (this.objectType == BaseObject.TYPE_STORED_SEARCH && this.versionStatus != 0) ||
			 (this.objectType == BaseObject.TYPE_PUBLISH_TEMPLATE && this.versionStatus != 0))
		{
			// The status is 1-based: versionStatus 1 takes lookup entry 0, so major 2, minor 0,
			// status 1 gives "(Version 2.0, " plus entry 0 plus ")". A status of 0 never reaches
			// here.
			String[] sversionStatus = this.adp.getVersionStatusLookups(authState.objectStoreName);
			WcmString wsLabelInfo = new WcmString(locale, "server.PropertyPrintViewModule.TitleInfo", "(Version {0}.{1}, {2})", new Object[] {"" + this.majorVersion, "" + this.minorVersion, sversionStatus[this.versionStatus - 1]});
			pathLabel.setLabelInfo(wsLabelInfo);
		}

       // Documents cache their lifecycle state, and folders look up the user's "browse" shortcut
       // for later use in onStartPage.
       if(this.objectType == BaseObject.TYPE_DOCUMENT)
			sLifecycleState = this.getLifecycleState();
       else if(this.objectType == BaseObject.TYPE_FOLDER)
    	{
    	   userShortcut = config.getUserPrefs().getShortcut(WcmShortcut.getKey(authState.objectStoreName, this.objectID, null, "browse"));
    	}

		// Base initialization runs last, after the XSL parameters, XML and child label are in
		// place.
		super.initialize();
	}
   /**
    * Fetches only the name property configured for the current object type; a missing or empty
    * value becomes the localized "undefined name".
    */
   private String getSourceObjectLabel(String eventId) throws Exception
    {
		String[] properties = new String[1];
		properties[0] = sitePrefs.getNameProperty(authState.objectStoreName, this.objectType);
		Document labelDom = audp.getSourcePropertiesXML(authState.objectStoreName, eventId, properties);
		WcmXMLProperties props = new WcmXMLProperties(labelDom);
		String sLabel = props.getPropertyValueByName(properties[0]);
		if(sLabel == null || sLabel.length() == 0)
        {
            sLabel = wsNameUndefined.toString(this.locale);
        }
        return sLabel;
    }
	// ----------------------------------
	// Render
	// ----------------------------------
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
   {
    	// Document URL and lifecycle info only apply to documents
    	if(this.objectType == BaseObject.TYPE_DOCUMENT)
    	{
    		String sMimeType = getMimeType();    		
            // Read again here, which overwrites the value cached during initialize.
            sLifecycleState = getLifecycleState();
    		// compareToIgnoreCase returning 0 means the mime type equals the external-document
    		// type, ignoring case.
    		if(sMimeType != null && sMimeType.length() > 0 && 
    			sMimeType.compareToIgnoreCase("application/x-filenet-external") == 0)
    		{
    			// Get and print the external document url
    			String sDocURL = this.adp.getDocumentURL(authState.objectStoreName, this.objectID);
    			// The document URL is shown only when the data provider returns a non-empty one.
    			if(sDocURL != null && sDocURL.length() > 0)
   				{
   					this.setXSLParameter("showDocURL", true);
    				this.setXSLParameter("docURL", sDocURL);
   				}
    		}           
            if(sLifecycleState != null && sLifecycleState.length() > 0)
            {
               this.setXSLParameter("showLifecycle", true);
               String Exception = getExceptionState();
               // Only the value "1", in any case, counts as an exception state; null or anything
               // else shows "No".
               if(Exception != null && Exception.equalsIgnoreCase("1"))
                  this.setXSLParameter("exceptionState", "Yes");
               else
                  this.setXSLParameter("exceptionState", "No");                   
               this.setXSLParameter("lifecycleState", sLifecycleState);

            }
            // Indexes 0 to 3 are read, so the lookup must hold at least four entries.
            String[] versionStatusText = adp.getVersionStatusLookups(authState.objectStoreName);
            this.setXSLParameter("releaseText", versionStatusText[0]);
            this.setXSLParameter("inProcessText", versionStatusText[1]);
            this.setXSLParameter("reservationText", versionStatusText[2]);
            this.setXSLParameter("supercededText", versionStatusText[3]);
    	}
    	else if(this.objectType == BaseObject.TYPE_FOLDER)
    	{
    		if(this.userShortcut != null)
    		{
    			this.bShowAlias = true;
    			this.sFormAliasName = userShortcut.getAlias();
    		}
    	}

   
	 	// Pass along if showing alias or not
	 	this.setXSLParameter("showAlias", bShowAlias);
	 	
	 	// set apply to false since this is read only
	 	this.setXSLParameter("showApply", false);

	 	// Show alias name if has one
      if (this.bShowAlias)
      {
  			// A shortcut without an alias falls back to the configured object label.
  			if (this.sFormAliasName == null)
  				this.sFormAliasName = this.config.getObjectLabel(authState.objectStoreName, this.objectID, this.objectType);
  			setXSLParameter("aliasName", this.sFormAliasName);
      }
		
      // With no class id in the properties document, propsXML is never set.
      String classDescId = getClassDescId();
       
      // With no class id in the properties document, propsXML is never set.
      if (classDescId != null)
      {
      	Document docPropertyDescriptions = adp.getClassProperties(authState.objectStoreName,classDescId,false);
         if (docPropertyDescriptions != null)
         {
				// pass the information to the xsl
				this.setXSLParameter("propsXML", docPropertyDescriptions);
         }
      }
	}

	  public void render(Writer w) throws Exception
	   {
	      // The path label is written first, so the title appears above the XSL output.
	      pathLabel.render(w);
	      super.render(w);
	   }
	   
	// ----------------------------------
	// For view panels
	// ----------------------------------
	public boolean isApplyButtonRequired() throws Exception
	{
		 return false;
	}
	
	public boolean isModified() throws Exception
	{
		 return false;
	}

	// -------------------------------
	// Panel Finish/save (for WizardPanels)
	// -------------------------------
	public void panelFinish(
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception
			{

			}
	public void panelSave(
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception
			{

			}

   // ----------------------------------
   // Local 
   // ----------------------------------
	// Returns the element name of the node selected by the XPath
	private String getXPathValueName(
					   Document propDocument,
					   String sPath) throws Exception
	    {
		   // When nothing matches, node is null and getNodeName throws NullPointerException.
		   Node node = XPathUtil.selectSingleNode(propDocument, sPath, XPathUtil.WCM_NS);
		   String sValue = node.getNodeName();
		   return sValue;
	    }
    /**
     * Returns the text of the first matching node. Any failure, including no match, yields ""
     * instead of an exception.
     */
    private String getXPathValue(
               Document propDocument,
               String sPath)
        {
           String sValue;
           try
           {
   		   Node node = XPathUtil.selectSingleNode(propDocument, sPath, XPathUtil.WCM_NS);
   		   sValue = node.getNodeValue();
           }
           catch (Exception e)
           {
              sValue = "";
           }
           return sValue;
        }
	/**
	 * Reads the full properties document set in initialize; returns null when the path matches nothing.
	 */
	private String getXPathString(
						      String sXPathString) throws Exception
	{
		// infoDocument is assigned in initialize, which must run first.
		Document doc = infoDocument;
		Node labelNode = XPathUtil.selectSingleNode(doc, sXPathString, XPathUtil.WCM_NS);
		String sLabel = null;
		if(labelNode == null)
			sLabel = null;
		else
			sLabel = labelNode.getNodeValue();
		return sLabel;
	}
	private String getClassDescId() throws Exception
	{
		return getXPathString(sDocClassXPath);
	}
	private String getLifecycleState() throws Exception
	{
		return getXPathString(sStateXPath);
	}
	private String getExceptionState() throws Exception
	{
		return getXPathString(sExceptionXPath);
	}
	private String getMimeType() throws Exception
	{
		return getXPathString(sMimeTypeXPath);
	}

	// Replaces property names with configured labels where one exists
	private void setCustomPropLabels(Document updateProperties) throws Exception
	{
        // Only a document element under objectset is relabeled; when the select returns null, the
        // document is left unchanged.
        Element doc = (Element) XMLNodeUtil.getSelectNode(updateProperties.getDocumentElement(), "objectset/document");
        if (doc != null)
        {
            Element properties = WcmXMLUtil.getChildElement(doc, "properties");
            if (properties != null)
            {
                // getElementsByTagName collects every descendant property element, not just direct
                // children.
                NodeList props = properties.getElementsByTagName("property");
                
                for(int i = 0, l = props.getLength(); i < l; i++)
                {
                    Element propElement = (Element) props.item(i);
                    String symName = WcmXMLUtil.getChildElementText(propElement, "symname");

                    // A property with no configured label for this locale keeps its original name.
                    String label = LabelConfiguration.getPropertyLabel(symName, this.locale);
                    
                    if(label != null && label.length() > 0 )
                    {
                        Element nameElement = WcmXMLUtil.getChildElement(propElement, "name");
                        // Old children are cleared first so the name element ends up holding only
                        // the label text.
                        WcmXMLUtil.removeAllChildren(nameElement);
                        WcmXMLUtil.setElementText(nameElement, label);
                    }
                }
            }
        }
	}

}
