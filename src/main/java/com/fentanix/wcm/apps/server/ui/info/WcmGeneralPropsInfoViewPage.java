/*
 * Builds the read-only general properties view of the selected repository object by feeding its
 * properties XML and display flags into an XSL stylesheet. initialize() sets the stylesheet, form
 * and locale parameters and caches the data provider, authoring state and workplace config in
 * fields. onStartPage() depends on those fields and adds document-only parameters (external URL,
 * lifecycle, version status texts), folder alias parameters, the properties document and a
 * filtered copy of the class property descriptions. Properties come from a window-level cache
 * keyed by object store and selected id; when the cache has no entry they are fetched from the
 * data provider.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.SystemPropertiesFilterUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Ui module class showing the general properties of the selected object.
 * 
 * @see #initialize()
 */

public class WcmGeneralPropsInfoViewPage extends WcmXSLModule {
	
	/**
	 * Returned by getFormName() and passed to the stylesheet, so both the XSL and script code
	 * refer to the form by this name.
	 */
	private static final String FORM_NAME = "genPropViewForm";
	
	public void initialize() throws Exception {
    	String sFormBaseURL = getBaseUrl();

    	setXSL( "info" + File.separator + "WcmGeneralPropsInfoPage.xsl");
       	setXSLParameter( "baseUrl", sFormBaseURL);
       	setXSLParameter( "formName", FORM_NAME);

       	// Kept in a field because getXPathString() passes it to its exception and the
       	// property-description filter uses it to localize.
       	locale = getController().getClientLocale();
       	
       	// onStartPage() and the private XPath helpers read this field, so initialize() must run
       	// before them.
       	adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    	
       	authorState = WcmAuthoringState.getInstance( adp);
       	
	 	//get workplace config
	 	
    	WcmController controller = getController();
    	config = WcmWorkplaceConfig.getInstance( controller);
    	
        //get locale
        Locale oLocale = controller.getClientLocale();
        String sLocale = WcmUi.encodeLocale(oLocale);
        setXSLParameter("locale", sLocale);
        
        //Initialize property names to display
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(authorState.objectStoreName);
        // The three name properties come from the preferences of the current object store, so the
        // stylesheet labels folders, documents and custom objects by store-specific properties.
        setXSLParameter( "folderNameProperty", osp.getFolderNameProperty());
        setXSLParameter( "documentNameProperty", osp.getDocumentNameProperty());
        setXSLParameter( "customObjectNameProperty", osp.getCustomObjectNameProperty());
        setXSLParameter("removeTable", true);
        setXSLParameter("systemPropertyHeader", true);
        setXSLParameter("printViewStyle", true);

        //properties cached in the window by an earlier call
    	String propCacheKey = new StringBuffer().append("OutputXML").append(authorState.objectStoreName).append(authorState.selectedID).toString();
		Document propertiesDoc = (Document)adp.getWindowProperty( propCacheKey);
		
		if (propertiesDoc == null) {
		   	// fetch info
		   	propXML	= adp.getProperties( authorState.objectStoreName, authorState.selectedID, authorState.objectType, null, false);	 
		}
		//shortcut: nothing to do here
		else if (authorState.objectType == BaseObject.TYPE_FOLDER) {
		}
		
	 }
	
	/**
	 * Set only in onStartPage() for a folder that has a shortcut; once true it stays true for
	 * later requests on this instance.
	 */
	private boolean bShowAlias = false;
	
	private WcmAuthoringDataProvider adp;
	private WcmWorkplaceConfig config;
	private WcmAuthoringState authorState;
	
    private String sFormAliasName;
    private String sLifecycleState;
    
    private Document propXML = null;
    private WcmShortcut userShortcut;
    private Locale locale;
    
	/*
	 * XPaths into the properties xml of the selected object:
	 *   class descriptor id, lifecycle state, exception state and mime type
	 */
	
	private final static String sDocClassXPath = "/wcm:response/wcm:objectset/*[1]/wcm:classdesc/wcm:id/text()";
	/**
	 * Each XPath takes the first object of the object set and reads the value text of the property
	 * whose symbolic name matches, so the helpers return null when that property is missing.
	 */
	private final static String sStateXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='CurrentState']/wcm:value/text()";
	private final static String sExceptionXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='IsInExceptionState']/wcm:value/text()";
	private final static String sMimeTypeXPath = "/wcm:response/wcm:objectset/*[1]/wcm:properties/wcm:property[wcm:symname='MimeType']/wcm:value/text()";
	
	/**
	 * Depends on initialize() having set authorState, adp and config; each XPath helper fetches
	 * the properties again when the window cache is empty.
	 */
	public void onStartPage( HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		//set info if properties
		
		if( authorState.objectType  == BaseObject.TYPE_DOCUMENT) {	
		  String sMimeType = getMimeType();
		  sLifecycleState = getLifecycleState();
	
		  // This if has no braces, so it guards only the external-type check below; the lifecycle
		  // block still runs for every document.
		  if ( (sMimeType != null) && (sMimeType.length() > 0) )
			if ( sMimeType.compareToIgnoreCase("application/x-filenet-external") == 0 ) {
			  String sDocURL = adp.getDocumentURL( authorState.objectStoreName, authorState.selectedID);  
				if ( (sDocURL != null) && (sDocURL.length() > 0) ) {
					  setXSLParameter( "showDocURL", true);
				  	  setXSLParameter( "docURL", sDocURL); 				
				}
			}
		
			// Lifecycle parameters are passed only when CurrentState has text; the exception flag
			// is "Yes" only for the value "1" (any case), anything else including null gives "No".
			if ( (sLifecycleState != null) && (sLifecycleState.length() > 0) ) {
					setXSLParameter( "showLifecycle", true);
					String exceptionStateValue = getExceptionState();
					boolean bInExceptionState = false;
					if ("1".equalsIgnoreCase(exceptionStateValue)){
						bInExceptionState = true;
						setXSLParameter( "exceptionState", "Yes");
					}				
					else {
						bInExceptionState = false;
						setXSLParameter( "exceptionState", "No");
					}				
					setXSLParameter("lifecycleState", sLifecycleState);
			}
			

			// Indexed 0 to 3 as released, in process, reservation and superseded text, so the
			// lookup must return at least four entries.
			String  versionStatusText[] = adp.getVersionStatusLookups( authorState.objectStoreName);
			setXSLParameter( "releaseText", versionStatusText[0]);
			setXSLParameter( "inProcessText", versionStatusText[1]);
			setXSLParameter( "reservationText", versionStatusText[2]);
			setXSLParameter( "supercededText", versionStatusText[3]);
			
		}

		else if ((authorState.objectType == BaseObject.TYPE_FOLDER) && (userShortcut != null)) {
				bShowAlias = true;
				sFormAliasName = userShortcut.getAlias();
		}
		// Passed on every request; showApply is always false because this view has no editable
		// fields to submit.
		setXSLParameter( "showAlias", bShowAlias);
		setXSLParameter( "showApply",false);
		if (bShowAlias) {
			// When the shortcut has no alias, the configured label for the object is used instead.
			if (sFormAliasName == null)
				sFormAliasName = config.getObjectLabel( authorState.objectStoreName, authorState.selectedID, authorState.objectType);
			
			setXSLParameter( "aliasName", sFormAliasName);
		}

		  	String propCacheKey = new StringBuffer().append("OutputXML").append(authorState.objectStoreName).append(authorState.selectedID).toString();
		  
		 	Document docProperties = (Document)adp.getWindowProperty( propCacheKey);
			
			if (docProperties == null) {
			   	// fetch info
			   	docProperties	= adp.getProperties( authorState.objectStoreName, authorState.selectedID, authorState.objectType, null, false);   	
		    }
			  // pass the xml to the xsl
			
			setXML( docProperties);

			// Class property descriptions are loaded only when the properties XML names a class
			// descriptor; otherwise propsXML is not set and only output is passed.
			String classDescId = getClassDescId();
			String objStore = authorState.objectStoreName;
        	if (classDescId != null)
			{
	        	String classDescIdTypeId = classDescId;
	
				// get the class property descriptions
				Document docPropertyDescriptions = adp.getClassProperties( authorState.objectStoreName, classDescIdTypeId, false);
        		
        		//we need to filter out system properties based on settings in admin tool
        		if ( docPropertyDescriptions != null ) {
					// filter a copy of the document
					Document tmpDomCopy = (Document)docPropertyDescriptions.cloneNode( true);

					String objType;
					// Stored searches are filtered with the document settings; other types use
					// their own type string.
					if (authorState.objectType == BaseObject.TYPE_STORED_SEARCH)
						objType = "document";
					else
						objType= WcmParameter.getObjectTypeString( authorState.objectType);
	
	        		// When the admin settings have no entry for this store and type, the "default"
	        		// entry is used.
	        		if (!SystemPropertiesFilterUtil.isObjectExist(objStore, objType)){
	            		// use default object store if no user defined in admin tool
	            		objStore = "default";
	        		}
	        		// get system props user selected in admin tool
	        		String[] arrNames = SystemPropertiesFilterUtil.getPropDescsList(objStore, objType);
					
					// null from the settings shows the properties and passes an empty name list to
					// the filter; an empty array hides them by leaving propsXML unset; a non-empty
					// array shows and filters.
					boolean bShowSP;
					if ( arrNames == null ) {
						bShowSP = true;
						arrNames = new String[0];
					}
					else if ( arrNames.length == 0 )
						bShowSP = false;
					else
						bShowSP = true;
        			
					//we are filtering by property descriptor
					if (bShowSP) {
					  // CompoundDocumentState is always passed as the exclude list, whatever names
					  // the settings select.
					  String[] arrExcludePropName = new String[1];
					  arrExcludePropName[0] = "CompoundDocumentState";
		  			  SystemPropertiesFilterUtil.filterPropertyDescritionsBySymbolicName( tmpDomCopy, arrNames, arrExcludePropName, locale);
					  setXSLParameter( "propsXML", tmpDomCopy);
					}
        		}
			}
        	// The unfiltered properties document goes to the stylesheet as output whether or not a
        	// filtered descriptions copy was added.
        	setXSLParameter( "output", docProperties );
	 } // end of function

	/*
	 * name of the form for javascript and xsl usage
	 */
	public String getFormName() { 
	 	return FORM_NAME; 
	}

	/**
	 * Refreshes adp and authorState from the data provider on each call, then evaluates the given
	 * XPath against the cached or freshly fetched properties document.
	 */
	private String getXPathString( String sXPathString) throws Exception {
	 
		// if not selectedID try to get selected ID
		adp = (WcmAuthoringDataProvider)queryDataProvider( "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		authorState = WcmAuthoringState.getInstance( adp);
		String selId = authorState.selectedID;
		// For an object store the store name stands in as the id for this null check, while the
		// cache key and fetch below still use selectedID.
		if (authorState.objectType == BaseObject.TYPE_OBJECT_STORE)
				selId = authorState.objectStoreName;
		
		if ( selId == null) {
			throw new WcmException(
					locale, 
					"server.WcmGeneralPropsInfoPage.undefinedId",
					"Unable to get current object id");
		}	 
		
		String propCacheKey = new StringBuffer().append("OutputXML").append(authorState.objectStoreName).append(authorState.selectedID).toString();
		 Document doc = (Document) adp.getWindowProperty( propCacheKey);
		if (doc == null) {
				// obtain a new document for the selected object
				doc = adp.getProperties( authorState.objectStoreName, authorState.selectedID, authorState.objectType, null, false);	 
    	}
		
	    // namespace element for the wcm prefix; it is not attached to the document
		Element nameSpaceNode = doc.createElement("ns");
    	nameSpaceNode.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
		
		// Namespace bindings for the wcm prefix come from XPathUtil.WCM_NS, not from the element
		// created above.
		Node labelNode = XPathUtil.selectSingleNode( doc, sXPathString, XPathUtil.WCM_NS);
		// Returns the text node value, or null when the XPath matches nothing.
		String sLabel = (labelNode==null) ? null : labelNode.getNodeValue();
		
		return( sLabel);
	}
	
	
	private String getClassDescId() throws Exception {
		return( getXPathString( sDocClassXPath)); }
	
	private String getLifecycleState() throws Exception {
		return( getXPathString( sStateXPath)); }

	private String getExceptionState() throws Exception {
		return( getXPathString( sExceptionXPath)); }
	
	private String getMimeType() throws Exception {
		return( getXPathString( sMimeTypeXPath)); }

	
  }
