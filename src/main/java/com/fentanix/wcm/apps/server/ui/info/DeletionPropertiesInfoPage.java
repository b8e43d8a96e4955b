/*
 * Builds a read-only properties panel for an object recorded by a deletion event. initialize
 * fetches the source object's properties XML through the history data provider. It shares that XML
 * by storing a HistoryState under "global.historyPageState" and a window property keyed by store
 * name and id. It then reads the object type, version numbers and status from the XML by XPath.
 * Those values choose the path label title, the version caption and the properties page, and they
 * feed a print-view URL; render writes the path label above the properties page.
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

public class DeletionPropertiesInfoPage extends WcmXSLModule implements WcmViewPanelInterface
{
  /**
   * Localized path titles; initialize picks one by object type, with wsDocument used for any type
   * not matched by an earlier branch.
   */
  static private final WcmString wsDocument = new WcmString("server.DeletePropertiesInfoPage.Document", "Document"); 
  static private final WcmString wsFolder = new WcmString("server.DeletePropertiesInfoPage.Folder", "Folder");
  static private final WcmString wsCustomObject = new WcmString("server.DeletePropertiesInfoPage.CustomObject", "Custom Object");
  /**
   * Shown by getSourceObjectLabel when the name property is missing or empty.
   */
  static private final WcmString wsNameUndefined = new WcmString("global.nameUndefined","undefined name"); 
  static private final WcmString wsStoredSearch = new WcmString("server.DeletePropertiesInfoPage.StoredSearch", "Stored Search");
  static private final WcmString wsSearchTemplate = new WcmString("server.DeletePropertiesInfoPage.SearchTemplate", "Search Template");
  static private final WcmString wsPublishTemplate = new WcmString("server.DeletePropertiesInfoPage.PublishTemplate", "Publish Template");
  
  private static final String FORM_NAME = "DeletionPropertiesForm";

	private static final String XML_NAMESPACE_NAME  = "xmlns:wcm";
	private static final String XML_NAMESPACE_URI   = "http://fentanix.com/namespaces/wcm/apps/1.0";
  /**
   * The * step matches the first child element of objectset whatever its kind, so one set of paths
   * serves every object type; the paths ending in text() are read with getXPathValue.
   */
  private static final String XML_ID              = "/wcm:response/wcm:objectset/*/wcm:id/text()";
  /**
   * Selects the object element itself; its element name, read by getXPathValueName, encodes the
   * object type.
   */
  private static final String XML_OBJECT_TYPE     = "/wcm:response/wcm:objectset/*";
  private static final String XML_VERSION_SERIES_ID = "/wcm:response/wcm:objectset/*/wcm:verserid/text()";
  private static final String XML_MAJOR_VERSION_NUM = "/wcm:response/wcm:objectset/*/wcm:majorvernum/text()";
  private static final String XML_MINOR_VERSION_NUM = "/wcm:response/wcm:objectset/*/wcm:minorvernum/text()";
  private static final String XML_VERSION_STATUS = "/wcm:response/wcm:objectset/*/wcm:verstatus/text()";
  private static final String XML_MIME_TYPE = "/wcm:response/wcm:objectset/*/wcm:mimetype/text()";

  private WcmController controller;
  private WcmWorkplaceConfig config;
  private WcmAuthoringDataProvider adp;
  private HistoryDataProvider audp;
  private WcmAuthoringState authState;
  private int objectType;
  private int majorVersion;
  private int minorVersion;
  private int versionStatus;
  private WcmSitePrefs sitePrefs;

  protected WcmPathLabel pathLabel;

  protected WcmPropertiesInfoPage propertiesPage;

  private static final Class DeletionPropertiesInfoPageClass = DeletionPropertiesInfoPage.class;

  public void initialize() throws Exception 
  {
    controller = getController();
    
    adp = (WcmAuthoringDataProvider) 
      queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    
    audp = (HistoryDataProvider) 
      queryDataProvider("com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider");

    authState = WcmAuthoringState.getInstance(adp, controller);

    //Get the property page cache key, it is the combination of"OutputXML" + Current Object Store + Current object Id.
    String propCacheKey = "OutputXML" + authState.objectStoreName + authState.selectedID;

    // Passes no property list, unlike getSourceObjectLabel, which asks for the name property
    // alone.
    Document infoProperties = audp.getSourcePropertiesXML(authState.objectStoreName, authState.selectedID, null);
    // HistoryInfoUpdatePage reads infoProperties back from this data store entry, so it must be
    // stored before that page's onStartPage runs; the parent must be a WcmObjectInfo or the cast
    // throws ClassCastException.
    HistoryState hs = HistoryState.getInstance((WcmObjectInfo)getParent(),locale);
    hs.infoProperties = infoProperties;
    WcmDataStore ds = getDataStore();
    ds.setValue("global.historyPageState", hs);

    //set the document in the field state. 
    adp.setWindowProperty(propCacheKey, infoProperties, true);

    config = WcmWorkplaceConfig.getInstance(controller);
    sitePrefs = config.getSitePrefs();
    Locale oLocale = controller.getClientLocale();
    String sLocale = WcmUi.encodeLocale(oLocale);
    config.getObjectStorePrefs(authState.objectStoreName);

    // Maps the object element's name to a BaseObject type constant; unlike the version reads
    // below, no exception from this lookup is caught.
    objectType = WcmParameter.getObjectTypeInt(
                  getXPathValueName(infoProperties, XML_OBJECT_TYPE));
    // getXPathValue returns "" when a path fails, so an object without version numbers or status
    // (a folder or custom object) reads them as 0 here.
    minorVersion = getXPathValue(infoProperties, XML_MINOR_VERSION_NUM).length() == 0 ? 0 : Integer.parseInt(
              getXPathValue(infoProperties, XML_MINOR_VERSION_NUM));
    majorVersion = getXPathValue(infoProperties, XML_MAJOR_VERSION_NUM).length() == 0 ? 0 : Integer.parseInt(
            getXPathValue(infoProperties, XML_MAJOR_VERSION_NUM));
    // A value present but not a decimal integer makes Integer.parseInt throw
    // NumberFormatException; 0 means no status, and the caption block below uses non-zero values
    // as 1-based indexes.
    versionStatus = getXPathValue(infoProperties, XML_VERSION_STATUS).length() == 0 ? 0 : Integer.parseInt(
        getXPathValue(infoProperties, XML_VERSION_STATUS));

    // folder
    if (objectType == BaseObject.TYPE_FOLDER)
    {
      // Folders use 6 and custom objects 7, and each type passes the same value to
      // WcmPropertiesInfoPage further down; every other type uses 5 for both.
      pathLabel = new WcmPathLabel(6);
      addChild(pathLabel, "pathLabel");
      pathLabel.setXSLParameter("addItemLinkUrl", false);
      pathLabel.setPathTitle(wsFolder);
    }
    // custom object
    else if (objectType == BaseObject.TYPE_CUSTOMOBJECT)
    {
      pathLabel = new WcmPathLabel(7);
      addChild(pathLabel, "pathLabel");
      pathLabel.setXSLParameter("addItemLinkUrl", false);
      pathLabel.setPathTitle(wsCustomObject);
    }
    // search template or stored search
    else if(objectType == BaseObject.TYPE_STORED_SEARCH)
	{
    	
		// Stored searches and search templates share one object type, so the mime type suffix
		// decides: a type ending in "searchtemplate" gets the Search Template title, anything
		// else, including the "" from a failed path, gets Stored Search.
		String sMimeType = getXPathValue(infoProperties, XML_MIME_TYPE);
		if(sMimeType.endsWith("searchtemplate"))
		{
			//If the deleted object is a search template.
			pathLabel = new WcmPathLabel(5);
			addChild(pathLabel, "pathLabel");
			pathLabel.setXSLParameter("addItemLinkUrl", false);
			pathLabel.setPathTitle(wsSearchTemplate); 
		} else {
			//if the deleted object is a stored search.
			pathLabel = new WcmPathLabel(5);
			addChild(pathLabel, "pathLabel");
			pathLabel.setXSLParameter("addItemLinkUrl", false);
			pathLabel.setPathTitle(wsStoredSearch);
		}
    	
	} 
    // publish template
    else if(objectType == BaseObject.TYPE_PUBLISH_TEMPLATE)
    {
      pathLabel = new WcmPathLabel(5);
      addChild(pathLabel, "pathLabel");
      pathLabel.setXSLParameter("addItemLinkUrl", false);
      pathLabel.setPathTitle(wsPublishTemplate);
      pathLabel.setXSLParameter("showID", true);
    } else {
      pathLabel = new WcmPathLabel(5);
      addChild(pathLabel, "pathLabel");
      pathLabel.setXSLParameter("addItemLinkUrl", false);
      pathLabel.setPathTitle(wsDocument);
    }
    if (objectType != BaseObject.TYPE_DOCUMENT)
    {
      //State icons are shown for documents only
      pathLabel.setStateIcons(false);
    }

   // show version info for versionable objects with a known version status
   if (  (objectType == BaseObject.TYPE_DOCUMENT && versionStatus != 0) 
      || (objectType == BaseObject.TYPE_STORED_SEARCH && versionStatus != 0)
      || (objectType == BaseObject.TYPE_PUBLISH_TEMPLATE && versionStatus != 0))
    {
      // Status n is shown as lookup entry n-1, for example major 2, minor 0, status 1 gives
      // "(Version 2.0, " + entry 0 + ")", the entry HistoryInfoUpdatePage passes as releaseText; a
      // status past the array end throws ArrayIndexOutOfBoundsException.
      String[] sversionStatus = adp.getVersionStatusLookups(authState.objectStoreName);

      WcmString wsLabelInfo = new WcmString(locale, "server.PropertyPrintViewModule.TitleInfo", "(Version {0}.{1}, {2})",
                                                    new Object[] { String.valueOf(majorVersion), 
                                                                   String.valueOf(minorVersion), 
                                                                   sversionStatus[versionStatus-1] }); 
      pathLabel.setLabelInfo(wsLabelInfo);
    }
    if (objectType == BaseObject.TYPE_FOLDER)
    {
      propertiesPage = new WcmPropertiesInfoPage(6);
    }
    else if (objectType == BaseObject.TYPE_CUSTOMOBJECT)
    {
      propertiesPage = new WcmPropertiesInfoPage(7);
    }
    else
    {
      propertiesPage = new WcmPropertiesInfoPage(5);
    }
    // The shared authoring state is marked read-only before the properties page is added and
    // before super.initialize runs.
    authState.mode = "readonly";
    addChild(propertiesPage, "propertiesPage");

    // The print-view link reopens HistoryInfoView.jsp with op=DeletionEvent and the raw XPath
    // strings, so a folder sends empty version parameters where the fields above hold 0.
    String sURL = getPageUrl(getBasePath() + "/operations/HistoryInfoView.jsp", null);
    WcmURLBuilder url = new WcmURLBuilder(sURL);
    url.addParameter("objectStoreName", WcmEncodingUtil.encodeLabel(authState.objectStoreName) );
    url.addParameter("op", "DeletionEvent");
    url.addParameter("displayName", controller.getPageParameter("displayName"));
    // getSourceObjectLabel depends on sitePrefs and objectType, both set earlier in this method.
    url.addParameter("label", WcmEncodingUtil.encodeLabel(getSourceObjectLabel(authState.selectedID)));
    url.addParameter("id", getXPathValue(infoProperties, XML_ID));
    url.addParameter("objectType", getXPathValueName(infoProperties, XML_OBJECT_TYPE));
    url.addParameter("vsId", getXPathValue(infoProperties, XML_VERSION_SERIES_ID));
    url.addParameter("majorVersion", getXPathValue(infoProperties, XML_MAJOR_VERSION_NUM));
    url.addParameter("minorVersion", getXPathValue(infoProperties, XML_MINOR_VERSION_NUM));
    url.addParameter("versionStatus", getXPathValue(infoProperties, XML_VERSION_STATUS));

    propertiesPage.setXSLParameter("printViewURL", url.toString());
    propertiesPage.setXSLParameter("printViewIcon", "images/action/PrintView16.gif");
    propertiesPage.setXSLParameter("printViewCommand", WcmCommandString.PRINTER_FRIENDLY_VIEW.toString(locale));
    
    super.initialize();
  }

  /**
   * Asks the site preferences which property holds the name for this store and object type, then
   * fetches only that property for the given id and reads its value from the returned XML.
   */
  public String getSourceObjectLabel(String eventId) throws Exception
  {
    //getThe source object name property.

    String[] properties = new String[1];
    properties[0] = sitePrefs.getNameProperty(authState.objectStoreName, objectType);
    Document labelDom = audp.getSourcePropertiesXML(authState.objectStoreName, eventId, properties);
    //read the value of the name property.
    WcmXMLProperties props = new WcmXMLProperties(labelDom);
    String sLabel =  props.getPropertyValueByName(properties[0]);

    if (sLabel == null || (sLabel.length() == 0))
    {
      sLabel = wsNameUndefined.toString(locale);
    }
    return sLabel;
  }

  public void onStartPage(HttpServletRequest request, HttpServletResponse response) 
    throws Exception
  {
  }

  /**
   * Depends on initialize: pathLabel and propertiesPage are created there on every branch and are
   * null until then.
   */
  public void render(Writer w) throws Exception
  {
    pathLabel.render(w);
    w.write("<br/>");
    propertiesPage.render(w);
  }

  /**
   * The panel never asks for an Apply button and never reports changes, and its finish and save
   * hooks do nothing.
   */
  public boolean isApplyButtonRequired() throws Exception
  {
    return false;
  }

  public boolean isModified() throws Exception
  {
    return false;
  }

  public void panelFinish(HttpServletRequest request, HttpServletResponse response) 
      throws Exception
  {
    return;
  }
  
  public void panelSave(HttpServletRequest request, HttpServletResponse response) 
      throws Exception
  {
    return;
  }

  /**
   * Gets Node.getNodeName() value of an XPath. 
   *
   * @param sPath the XPath to the node.
   */
  private String getXPathValueName(Document propDocument, String sPath) throws Exception
  {
    String value;

    Element namespace = createNamespace(propDocument);
    Node node = WcmXPathUtil.getNode(propDocument, sPath, namespace);    
    // Returns the element's qualified node name; nothing is caught, so a failed lookup or a null
    // node ends the caller with an exception.
    value = node.getNodeName();

    return value;
  }
  
  /**
   * Gets Node.getNodeValue() value of an XPath. 
   *
   * @param sPath the XPath to the node.
   */
  private String getXPathValue(Document propDocument, String sPath)
  {
    String value;
    
    Element namespace = createNamespace(propDocument);
    // Any exception, including the NullPointerException from a null node when the path matches
    // nothing, yields "" instead of propagating.
    try 
    {
      Node node = WcmXPathUtil.getNode(propDocument, sPath, namespace);    
      value = node.getNodeValue();
    } 
    catch (Exception e) 
    {
      return "";
    }
    return value;
  }
  
  private Element createNamespace(Document domXML)
  {
    // A new detached element on each call carries only the xmlns:wcm declaration that binds the
    // wcm prefix in the XPath constants; it is never appended to the document.
    Element elem_contentEngineNameSpace = domXML.createElement("ns");
    elem_contentEngineNameSpace.setAttribute(XML_NAMESPACE_NAME, XML_NAMESPACE_URI);
    return elem_contentEngineNameSpace;
  }

}
