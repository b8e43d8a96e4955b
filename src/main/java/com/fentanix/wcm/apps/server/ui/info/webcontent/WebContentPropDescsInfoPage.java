package com.fentanix.wcm.apps.server.ui.info.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.info.WcmPropDescsInfoPage;
import com.fentanix.wcm.apps.server.util.webcontent.SelectCategoriesUtil;
import com.fentanix.wcm.apps.server.util.webcontent.WebContentPropertiesUtil;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.webcontent.WebContentEntryTemplate;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * WebContentPropDescsInfoPage displays the properties for the selected object
 * type for Web Content Entry (ie. Page, Section, File, Folder).
 *
 */
public class WebContentPropDescsInfoPage extends WcmPropDescsInfoPage
{
    /**
     * Prefix of the keys under which the property descriptions XML is cached
     */
    public static final String WCM_PROPDESCS_KEY_PREFIX = "WebContentPropDescsInfoPage_";
    
	// Used to access SWCM specific API's
	private WebContentDataProvider wcdp = null;
	/**
	 * Stays null until panelValidate finds a stored releaseDateOption; getExceptions treats null
	 * and empty the same way.
	 */
	private List wcmExceptions;  // Used to store list of WCM specific exception info

    public WebContentPropDescsInfoPage() throws Exception
    {
        // The no-argument form behaves as if application type 1 were passed.
        this(1);
    }

    /**
     * Constructor. This window allows the user to edit the properties 
     * for a Web Content Object.
     * @param nAppType The application type for the object models
     * based on this class.
     */    
    public WebContentPropDescsInfoPage(int nAppType) throws Exception
    {
        super(nAppType);
    }
	
	/**
	 * Looks up the web content data provider.
	 * @exception Exception Thrown if the window failed to initialize
	 */
	public void initialize() throws Exception
	{
	    super.initialize();
	    // The base initialization runs first. The web content provider is then required by
	    // onSelectCategories and getPropertiesXML.
	    wcdp = (WebContentDataProvider) queryDataProvider(WebContentDataProvider.TYPE);
	    
		// Failing here stops the window at startup instead of leaving wcdp null for later
		// handlers.
		if( wcdp == null )
		{
			throw new WcmException("server.WebContentPropDescsInfoPage.DataProviderUndefined", "DataProviderUndefined undefined: {0}", getName()); //$NON-NLS-1$
		}
	}
	
    /**
     * Sets the XSL parameters and the stylesheet used to render
     * this page.
     * @exception Exception Thrown if the page could not be prepared
     */
    
    public void onStartPage( HttpServletRequest request, HttpServletResponse response )
     throws Exception
    {
        super.onStartPage(request, response);

        // Set categories parameters
        setXSLParameter("categoriesSymName", "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}"); //$NON-NLS-1$
        
        // Set update behavior parameters
        setXSLParameter("updateBehaviorSymName", "{71ee9b64-39d3-386c-bce3-c70549ca8829}"); //$NON-NLS-1$
        
        // Set email address parameters
        setXSLParameter("emailAddressSymName", "{8fc2bc09-a6b0-4322-9704-32618e080b30}"); //$NON-NLS-1$

		// Set processors symName
		setXSLParameter("processorsSymName", "{d6f12400-a490-43e6-a3d9-3cddf9c58399}"); //$NON-NLS-1$
		
		// Set up the on approval parameter
		setXSLParameter("createAsMajorSymName", "{59b5cb00-4d57-11d9-9669-0800200c9a66}"); //$NON-NLS-1$
        setXSLParameter("onApprovalDate", WebContentPropertiesUtil.getOnApprovalDate());

		// Show page
        WebContentEntryTemplate entryTemplate = (WebContentEntryTemplate)adp.getWindowProperty("_entryTemplate");  //$NON-NLS-1$
        // The "_entryTemplate" window property must already hold a WebContentEntryTemplate when
        // the page starts.
        String entryType = entryTemplate.getTypeName();  //$NON-NLS-1$
        // This key must be built from the same parts here, in cleanup and in getPropertiesXML. For
        // example, store "OS1", class "{C1}" and type "page" give
        // "WebContentPropDescsInfoPage_classPropsOS1{C1}page".
        String key = WCM_PROPDESCS_KEY_PREFIX + "classProps" + aState.objectStoreName + aState.classID + entryType; //$NON-NLS-1$
        // Each popup opens through a ChangePage event that returns to this page. The JSP to show
        // is passed as the targetUrl parameter.
        String eventString = getEventUrl("ChangePage", "returnUrl=" + getBaseUrl()); //$NON-NLS-1$ //$NON-NLS-2$
        String targetUrl;
        
        // The JSP finds the property descriptions by this key, which getPropertiesXML stores with
        // setClassProperty.
        targetUrl = getBasePath() + "/properties/WcmMultiValueDataInput.jsp?" + "propertyDescsXMLKey" + //$NON-NLS-1$ //$NON-NLS-2$
					"=" + key; //$NON-NLS-1$
        // The target URL is encoded because its own '?' and '=' would otherwise split the outer
        // query string.
        setXSLParameter("multiValueDataInputPage", eventString + "&targetUrl=" + //$NON-NLS-1$ //$NON-NLS-2$
            WcmEncodingUtil.encodeURL(targetUrl));
        
        targetUrl = getBasePath() + "/properties/WcmMultiValueSelect.jsp?" + "propertyDescsXMLKey" + //$NON-NLS-1$ //$NON-NLS-2$
        			"=" + key; //$NON-NLS-1$
        setXSLParameter("multiValueSelectPage", eventString + "&targetUrl=" + //$NON-NLS-1$ //$NON-NLS-2$
            WcmEncodingUtil.encodeURL(targetUrl));

        targetUrl = getBasePath() + "/properties/WcmChoiceNavigationSelect.jsp?" + "propertyDescsXMLKey" + //$NON-NLS-1$ //$NON-NLS-2$
					"=" + key; //$NON-NLS-1$
        setXSLParameter("choiceNavigationPage", eventString + "&targetUrl=" + //$NON-NLS-1$ //$NON-NLS-2$
            WcmEncodingUtil.encodeURL(targetUrl));
        
        // multi value hier select page
        targetUrl = getBasePath() + "/properties/WcmMultiValueHierSelect.jsp?" + "propertyDescsXMLKey" + //$NON-NLS-1$ //$NON-NLS-2$
					"=" + key; //$NON-NLS-1$
        setXSLParameter("multiValueHierSelectPage", eventString + "&targetUrl=" + //$NON-NLS-1$ //$NON-NLS-2$
            WcmEncodingUtil.encodeURL(targetUrl));
        
        // categories select page
        setXSLParameter("categoriesSelectPage", //$NON-NLS-1$ 
        		WcmUi.encodeWindowId(controller.getWindowId(), getEventUrl("SelectCategories")));  //$NON-NLS-1$
        
        // organize properties page
        targetUrl = getBasePath() + "/operations/OrganizeProperties.jsp?" + "propertyDescsXMLKey" + //$NON-NLS-1$ //$NON-NLS-2$
					"=" + key; //$NON-NLS-1$
        setXSLParameter("orgranizePropertiesURL", eventString + "&targetUrl=" + //$NON-NLS-1$ //$NON-NLS-2$
            WcmEncodingUtil.encodeURL(targetUrl));

        // release date 
		setXSLParameter("releaseDateSymName", "WcmReleaseDate"); //$NON-NLS-1$
        
        // File.separator makes the stylesheet path follow the platform's path separator.
        setXSL("info" + File.separator + "WebContentPropDescsInfoPage.xsl");  //$NON-NLS-1$ //$NON-NLS-2$
    }
	
	/**
	 * Launches the Select Categories page.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSelectCategories(HttpServletRequest request,
			HttpServletResponse response) throws Exception 
	{
		// Parse the form.
		super.onSubmit(request, response);

		// Get the category folder of the site.
	    WebContentEntryTemplate entryTemplate = (WebContentEntryTemplate)adp.getWindowProperty("_entryTemplate");  //$NON-NLS-1$
	    String siteId = entryTemplate.getSiteId();
		// The category folder is looked up per site, so the select page is rooted at that site's
		// folder.
		String folderId = wcdp.getCategoryFolderID(aState.objectStoreName, siteId);

		// Get the category folder name
		String folderName = "";
		// If the returned table has no Name entry, folderName stays the empty string rather than
		// null.
		Hashtable table = adp.getPropertyValue(aState.objectStoreName, folderId, BaseObject.TYPE_FOLDER, new String[]{"Name"});
		if (table.containsKey("Name")) {
			folderName = (String)table.get("Name");
		}
		
		// The select page posts back to the SetCategories event, which onSetCategories handles.
		SelectCategoriesUtil.launchSelectCategories(controller, getBasePath(), aState.objectStoreName,
				entryTemplate.getSiteName(), folderName, folderId, getOutputXML(), getEventUrl("SetCategories"));
	}

	/**
	 * Sets the selected category folders as the Web Categories property 
	 * and returns control to the calling page.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void onSetCategories(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		// Get the return code so we know if the edit was canceled or not
		String code = request.getParameter("_returnCode");
		// Any return code other than "1020" (compared ignoring case) saves the selection. With
		// "1020" nothing is saved, but the window still closes below.
		if (!code.equalsIgnoreCase(String.valueOf(1020))) {
			// Get the folder IDs that were passed back in as parameters
			String[] folderIds = request.getParameterValues("categoryID");
			
			// Set the folderIds as the new values of the Categories property.
			boolean wasChanged = SelectCategoriesUtil.saveCategories(folderIds, getDataStore(),
					aState.objectStoreName, getOutputXML());
			
			// Set the wasChanged value as a module property.
			adp.setModuleProperty("isChanged", wasChanged);
		}
		
		// Close this page and refresh the parent.
		WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
		// The refresh URL carries its own query, so it is encoded to travel as one parameter.
		url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("CloseSelectPage")));
		response.sendRedirect(url.toString());
	}
	
	/**
	 * Used to update the property values to be used later in the 
	 * editing process.
	 *
	 * @param request The HTTP servlet request
	 * @param response The HTTP servlet response
	 * @exception Exception Thrown if the submitted values could not be processed
	 */
   
	public void onSubmit(HttpServletRequest request, HttpServletResponse response)
	 throws Exception 
	{
		// The base class processes the form first, so the date updates below are the last writes
		// to the output XML.
		super.onSubmit(request, response);
		
		// Get the on approval field options
		String releaseDateOption = request.getParameter("releaseDateOption");
		// Only forms that post releaseDateOption change the dates. "0" takes the given date from
		// the request, and any other value sets release on approval. The expiration date is read
		// in both cases.
		if (releaseDateOption != null) {
			// Update the release date values
			if (releaseDateOption.equals("0")) {
				// On given date
				propertiesUtil.updateProp(getOutputXML(), getPropertiesXML(), null, "WcmReleaseDate", request, locale);
			} else {
				// On approval
				WebContentPropertiesUtil.setReleaseDateToOnApproval(getOutputXML());
			}
			
			// Expiration date
			propertiesUtil.updateProp(getOutputXML(), getPropertiesXML(), null, "WcmExpirationDate", request, locale);
			
			// Set releaseDateOption module window property
			setWindowProperty("releaseDateOption", releaseDateOption, false);
		}
	}
	
	/**
	 * Validates the WCM dates and the fields checked by the base class.
	 *
	 * @exception Exception Thrown if the validation could not be performed.
	 *
	 * @return True in success, False if there are entries missing during validation. 
	 */
	 
	public boolean panelValidate() throws Exception 
	{
	    // Get all the objects exceptions for later use.
	    String openDatePref = (String)getWindowProperty("releaseDateOption");
	    // Date validation runs only once onSubmit has stored an option, and "1" selects
	    // on-approval checking. Otherwise wcmExceptions keeps its earlier value.
	    if (openDatePref != null) {
	    	wcmExceptions = WebContentPropertiesUtil.validateWCMDates(getPropertiesXML(),
	    			getOutputXML(), (openDatePref.equals("1")), locale);
	    }
		// Always validate fields caught by the base class.
		return super.panelValidate();
	}

	/**
	 * Return all property exceptions for the current page.
	 */
	public List getExceptions()
	{		
		// Need to merge the WCM Exception list if we have WCM Exceptions, else we just return the normal aState Exception List.
		if (wcmExceptions != null && wcmExceptions.size() > 0) {
			if (exceptions.size() > 0) {
				// A new list is built so the list object held in exceptions is not modified in
				// place.
				ArrayList merged = new ArrayList();
				merged.addAll(exceptions);
				merged.addAll(wcmExceptions);
				return merged;
			} else {
				// The WCM list is returned as is.
				return wcmExceptions;
			}
		}
		return exceptions;
	}
	
    /**
     * Remove cached values for the current class.
     */
    public void cleanup() throws Exception
    {
    	// Remove the stored CD for the current content type form
    	if (adp != null) {
	        WebContentEntryTemplate entryTemplate = (WebContentEntryTemplate)adp.getWindowProperty("_entryTemplate");  //$NON-NLS-1$
	        String entryType = entryTemplate.getTypeName();  //$NON-NLS-1$
	        // Same key as in onStartPage and getPropertiesXML, so the entry stored there is the
	        // one cleared.
	        String key = WCM_PROPDESCS_KEY_PREFIX + "classProps" + aState.objectStoreName + aState.classID + entryType; //$NON-NLS-1$
	
	        // Set it to null here so we don't hang around.
	        adp.setClassProperty(key, null, false);
    	}
    	
		// Remove window properties specific for this window.
		setWindowProperty("releaseDateOption", null, false);
		
        // The base cleanup runs last, after this page's entries are cleared.
        super.cleanup();
    }

    /**
     * Get the class descriptions xml from the entry template and store it in the state
     * @return Document The Class Descriptions XML Document for the currently selected class. 
     * @throws Exception General Exception if the selected class is somehow null or we have a problem messing with 
     *         the document
     */
    public Document getPropertiesXML() throws Exception
    {
        Document xml = null;
        WebContentEntryTemplate entryTemplate = (WebContentEntryTemplate)adp.getWindowProperty("_entryTemplate");  //$NON-NLS-1$
        String entryType = entryTemplate.getTypeName();  //$NON-NLS-1$
        String key = WCM_PROPDESCS_KEY_PREFIX + "classProps" + aState.objectStoreName + aState.classID + entryType; //$NON-NLS-1$
        // aState keeps the descriptions per key, so the entry template is asked for them only on
        // the first call. The class property below is written on every call, even on a hit, so the
        // JSP pages can always read it by key.
        xml = (Document)aState.getValue(key);

        // If not found in the PropertiesDataState then retrieve the XML now from the entry template
        if (xml == null)
        {
            // Has to be set before calling getPropDescsXML!
        	entryTemplate.setAuthoringDataProvider(adp);
            // The result depends on the client locale, the object store and the class id.
            xml = entryTemplate.getPropDescsXML(getController().getClientLocale(), wcdp, 
                		aState.objectStoreName, aState.classID);
            
            // Save in the data state ...
            aState.setValue(key, xml);
        }

        // Save in the datastore for short-term access.
        adp.setClassProperty(key, xml, false);
        
        return xml;
    }
    
    /**
     * Return the documents XML document.  This is overridden from the base
     * class method because we have to handle "local sections", whose XML is kept
     * in a window property and taken from the entry template when missing.
     * @return Document Documents XML document that reflects the current values in the DataStore.
     */
    protected Document getOutputXML() throws Exception
    {
        Document xml = null;
        WebContentEntryTemplate entryTemplate = (WebContentEntryTemplate)adp.getWindowProperty("_entryTemplate");  //$NON-NLS-1$
        String entryType = entryTemplate.getTypeName();  //$NON-NLS-1$
        // Local sections keep their output XML in a window property instead of going through the
        // base class.
        if (entryType.equals("localsection")) {  
        	// Handle cases where we have a localsection
        	String key = null;
        	// With application type 1, one key serves the whole window. Otherwise the key adds the
        	// store and the selected id, so each object keeps its own XML. For example, "OS1" and
        	// "{D1}" give "OutputXMLOS1{D1}".
        	if (nType == 1)
        		key = "OutputXML";  //$NON-NLS-1$
        	else 
        		key = "OutputXML" + aState.objectStoreName + aState.selectedID;  //$NON-NLS-1$
        	
            // Look for the current OutputXML stored for this particular local section.    
            xml = (Document)adp.getWindowProperty(key);
            if (xml == null) {
         		// Get it from the Entry Template
            	xml = entryTemplate.getPropertiesNormalized();
                // Stored so later calls in this window return the same Document and keep the edits
                // made to it.
                adp.setWindowProperty(key, xml, false);
            }
        }
        else {
        	// Do the normal stuff in the base class
        	xml = super.getOutputXML();
        }
        
        return xml;
    }
    
    /**
     * Specifies the object class id selected by the user.
     * @param oid The class globally unique identifier selected
     * @exception Exception Thrown if the class could not be selected
     */
      
    public void setSelectedClass( String oid ) throws Exception
    {	
        WebContentEntryTemplate entryTemplate = (WebContentEntryTemplate)adp.getWindowProperty("_entryTemplate");  //$NON-NLS-1$
        String entryType = entryTemplate.getTypeName();  //$NON-NLS-1$
    	if (entryType.equals("localsection"))   //$NON-NLS-1$
    	{
    		// If its a local section, do not call super - this does not 
    		// populate the datastore with the properties.
    		String cid = aState.classID;
    		// For a local section, the organize list is kept only while the class id is unchanged;
    		// a null class id always clears it. aState.classID is not updated here.
    		if ((cid == null) || !cid.equals(oid))
    		{    		
    			// Remove properties list saved from previous class.
    			this.getController().getDataStore().remove("organizePropertiesList"); //$NON-NLS-1$
    		}
    	}
    	else {
    		// Otherwise use the traditional logic provided by the
    		// base class.
    		super.setSelectedClass(oid);
    	}
    }
}
