/*
 * Supplies the print-view stylesheet with details of the selected object. initialize sets the
 * stylesheet, form name, locale and the store's name properties, and looks up the user's browse
 * shortcut for the selected object. onStartPage reads the class id, mime type, lifecycle and
 * exception state from the properties Document that DeletionPropertiesInfoPage.initialize puts
 * under "global.historyPageState", so that entry must exist first. Documents get lifecycle,
 * external URL and version-status texts, folders with a shortcut get an alias, and any object with
 * a class id gets its class property descriptions.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.HistoryState;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Information view of a document, folder, or custom object.
 *
 */

public class HistoryInfoUpdatePage extends WcmXSLModule
{
  private static final String FORM_NAME = "historyInfoUpdateForm";
  
  // XPath's
  private static final String sDocClassXPath = "/wcm:response/wcm:objectset/*[1]/wcm:classdesc/wcm:id/text()";
  private static final String sStateXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='CurrentState']/wcm:value/text()";
  private static final String sExceptionXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='IsInExceptionState']/wcm:value/text()";
  private static final String sMimeTypeXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='MimeType']/wcm:value/text()";
  private WcmAuthoringDataProvider adp;
  private WcmController controller;
  private WcmWorkplaceConfig config; 
  private WcmAuthoringState authorState;
  
  private boolean bShowAlias = false;
  private String sFormBaseURL;
  private String sFormAliasName;
  private String sLifecycleState;

  // the user shortcut details
  private WcmShortcut userShortcut;

  public void initialize() throws Exception
  {
    //getinitial base url from parent
    sFormBaseURL = getBaseUrl();
    setXSL("info" + File.separator + "HistoryInfoUpdatePage.xsl");
    setXSLParameter("baseUrl", sFormBaseURL);
    setXSLParameter("formName", FORM_NAME);
    
    adp = (WcmAuthoringDataProvider) 
      queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    authorState = WcmAuthoringState.getInstance(adp);
    controller = getController();
    
    config = WcmWorkplaceConfig.getInstance(controller);
    
    Locale oLocale = controller.getClientLocale();
    String sLocale = WcmUi.encodeLocale(oLocale);
    setXSLParameter("locale", sLocale);
    WcmObjectStorePrefs osp = config.getObjectStorePrefs(authorState.objectStoreName);
    // The stylesheet gets the name property configured for each object kind in this store, not
    // only for the selected object's kind.
    setXSLParameter("folderNameProperty", osp.getFolderNameProperty());
    setXSLParameter("documentNameProperty", osp.getDocumentNameProperty());
    setXSLParameter("customObjectNameProperty", osp.getCustomObjectNameProperty());
    setXSLParameter("removeTable", true);
    setXSLParameter("systemPropertyHeader", true);
    setXSLParameter("printViewStyle", true);
	  
    String selId = authorState.selectedID;
    // object store
    if(authorState.objectType == BaseObject.TYPE_OBJECT_STORE) 
    {
      selId = authorState.objectStoreName;
    }
     //get the user shortcut list 
    userShortcut = config.getUserPrefs().getShortcut(WcmShortcut.getKey(authorState.objectStoreName, authorState.selectedID, null, "browse"));
    
  }

  public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    // document
    if(authorState.objectType == BaseObject.TYPE_DOCUMENT)
    {    
	  String sMimeType = getMimeType();
	  sLifecycleState = getLifecycleState();
      
	  // The document URL is fetched only for this mime type, compared ignoring case, and
	  // showDocURL is set only when the provider returns a non-empty URL.
	  if (sMimeType != null && sMimeType.length() > 0 && sMimeType.compareToIgnoreCase("application/x-filenet-external") == 0)
	  {
		String sDocURL = this.adp.getDocumentURL(authorState.objectStoreName, authorState.selectedID);
		if (sDocURL != null && sDocURL.length() > 0)
		{
			setXSLParameter("showDocURL", true);
			setXSLParameter("docURL", sDocURL);
		}
	  }	
	  if (sLifecycleState != null && sLifecycleState.length() > 0)
	  {      
		setXSLParameter("showLifecycle", true);
		 
		String Exception = getExceptionState();		
		boolean bInExceptionState = false;
		// Only "1", case ignored, counts as an exception state; null or any other value shows
		// "No".
		if("1".equalsIgnoreCase(Exception))
		{
		  bInExceptionState = true;
		  setXSLParameter("exceptionState", "Yes");
		}
		else
		{
		  bInExceptionState = false;
		  setXSLParameter("exceptionState", "No");
		}
        setXSLParameter("lifecycleState", sLifecycleState);
    	}
      
      // Get translated versions for the version status
      String[] versionStatusText = adp.getVersionStatusLookups(authorState.objectStoreName);
      // Needs at least four lookup entries, or this throws ArrayIndexOutOfBoundsException;
      // DeletionPropertiesInfoPage reads the same array, showing status n from entry n-1.
      setXSLParameter("releaseText", versionStatusText[0]);
      setXSLParameter("inProcessText", versionStatusText[1]);
      setXSLParameter("reservationText", versionStatusText[2]);
      setXSLParameter("supercededText", versionStatusText[3]);
      
    } 
    // folder
    else if (authorState.objectType == BaseObject.TYPE_FOLDER &&  userShortcut != null )
    {
	 bShowAlias = true;
     sFormAliasName = userShortcut.getAlias(); // get the alias name from shortcut
    }
    setXSLParameter("showAlias", bShowAlias);
      setXSLParameter("showApply", false);
    if (bShowAlias)
    {
      // A shortcut without an alias falls back to the object's label from the workplace config.
      if (sFormAliasName == null) 
      {
        sFormAliasName = config.getObjectLabel(authorState.objectStoreName, authorState.selectedID, authorState.objectType);
      }
      setXSLParameter("aliasName", sFormAliasName);
    }
    String selId = authorState.selectedID;
    int objectType = authorState.objectType;
    WcmAuthoringDataProvider adp = this.adp;
    if (objectType == BaseObject.TYPE_OBJECT_STORE) 
    {
      selId = authorState.objectStoreName;
    }
    
	// Runs for every object type; property descriptions are requested only when the stored XML has
	// a class id, and passed on only if the provider returns a Document.
	String classDescId = getClassDescId();
	if(classDescId != null)
	{
      Document docPropertyDescriptions = 
        this.adp.getClassProperties(authorState.objectStoreName, classDescId, false);
      if (docPropertyDescriptions != null)
      {
        setXSLParameter("propsXML", docPropertyDescriptions);
      }
    }
  }
  
  public String getFormName()
  {
    return FORM_NAME;
  }

   /**
    *  Retrieves XML data containing the String from an XPath
    *  
    *  @param sXPathString - mandatory - a String containing the XPath to retrieve 
    *  @return the String if found, null otherwise 
    */
	
    private String getXPathString(String sXPathString) throws Exception
    {
    	
        // Fetches the provider and authoring state again on each call, replacing the fields set in
        // initialize.
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        authorState = WcmAuthoringState.getInstance(adp);

        String selId = authorState.selectedID;
        if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE) 
	    {
	      selId = authorState.objectStoreName;
	    }
	    
	    // The id check guards every lookup, though the value is read from the stored history XML
	    // rather than fetched by id; for an object store the store name is checked instead.
	    if (selId == null)
	    { 
        throw new WcmException(locale,
			     "server.WcmGeneralPropsInfoPage.undefinedId",
			     "Unable to get current object id");
    	}
    	
    	// "output" holds only the modified properties; the full ones are in the history page state
    	Document doc = ((HistoryState)getDataStore().getValue("global.historyPageState")).infoProperties;
        Node labelNode = XPathUtil.selectSingleNode(doc, sXPathString, XPathUtil.WCM_NS);
        
        String sLabel;
        if(labelNode == null)
          sLabel = null;
        else
          sLabel = labelNode.getNodeValue();
        return sLabel;
    }
	
  
   /**
    *  Retrieves XML data containing the class description Id
    *  
    *  @return the class description as a String if found, null otherwise 
    */
    
    private String getClassDescId() throws Exception
    {
        // onStartPage requests class property descriptions only when this is non-null.
        return getXPathString(sDocClassXPath);
    }
           
  /**
   *  Retrieves XML data containing the lifecycle state 
   *  
   *  @return the lifecycle state as a String if found, null otherwise 
   */
    
    private String getLifecycleState() throws Exception
    {
        return getXPathString(sStateXPath);
    }
  
  /**
   *  Retrieves XML data containing the document exception state 
   *  
   *  @return the exception state as a String if found, null otherwise 
   */
    
    private String getExceptionState() throws Exception
    {
        return getXPathString(sExceptionXPath);
    }

  /**
   *  Retrieves XML data containing the document mime type 
   *  
   *  @return the mime type as a String if found, null otherwise 
   */
    
    private String getMimeType() throws Exception
    {
        return getXPathString(sMimeTypeXPath);
    }    
}
