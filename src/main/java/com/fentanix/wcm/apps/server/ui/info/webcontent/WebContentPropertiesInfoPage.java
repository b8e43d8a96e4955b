package com.fentanix.wcm.apps.server.ui.info.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.info.WcmPropertiesInfoPage;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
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
 * WebContentPropertiesInfoPage displays the properties for the selected object
 * type for a Web Content Object.
 * 
 */
public class WebContentPropertiesInfoPage extends WcmPropertiesInfoPage {
	/**
	 * Prefix of the keys under which the property descriptions XML is cached
	 */
	public static final String WCM_PROPDESCS_KEY_PREFIX = "WebContentPropertiesInfoPage_"; //$NON-NLS-1$

	// Used to access SWCM specific API's
	private WebContentDataProvider wcdp = null;
	/**
	 * Filled by panelValidate and read by getExceptions.
	 */
	private List wcmExceptions;  // Used to store list of WCM specific exception info

	public void initialize() throws Exception {
		super.initialize();
		// The web content provider is needed by onSelectCategories and getPropertiesXML, so a
		// missing one fails initialization.
		wcdp = (WebContentDataProvider) queryDataProvider(WebContentDataProvider.TYPE);
		if (wcdp == null) {
			throw new WcmException("server.WebContentPropertiesInfoPage.DataProviderUndefined", "DataProviderUndefined undefined: {0}", //$NON-NLS-1$ //$NON-NLS-2$
					getName());
		}
	}

	/**
	 * Constructor.
	 */

	protected WebContentPropertiesInfoPage() throws Exception {
		super();
	}

	/**
	 * Constructor. This window allows the user to edit the properties for a
	 * Web Content Object.
	 * 
	 * @param nAppType
	 *            The application type for the object models based on this
	 *            class.
	 */
	public WebContentPropertiesInfoPage(int nAppType) throws Exception {
		super(nAppType);
	}

	/**
	 * Sets the XSL parameters and the stylesheet used to render this page.
	 * 
	 * @exception Exception
	 *                Thrown if the page could not be prepared
	 */

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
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
		String key = WCM_PROPDESCS_KEY_PREFIX + "classProps" + aState.objectStoreName + aState.classID + getEntryType(); //$NON-NLS-1$
		String eventString = getEventUrl("ChangePage", "returnUrl=" + getBaseUrl()); //$NON-NLS-1$ //$NON-NLS-2$
		String targetUrl;

		// The key built above must match getPropertiesXML and cleanup. All three use getEntryType,
		// so convert types map the same way in each.
		targetUrl = getBasePath() + "/properties/WcmMultiValueDataInput.jsp?" + "propertyDescsXMLKey" + //$NON-NLS-1$ //$NON-NLS-2$
				"=" + key; //$NON-NLS-1$
		// The target URL is encoded so its own '?' and '=' stay inside the targetUrl parameter.
		setXSLParameter("multiValueDataInputPage", eventString //$NON-NLS-1$
				+ "&targetUrl=" + WcmEncodingUtil.encodeURL(targetUrl)); //$NON-NLS-1$

		targetUrl = getBasePath() + "/properties/WcmMultiValueSelect.jsp?" + "propertyDescsXMLKey" + //$NON-NLS-1$ //$NON-NLS-2$
				"=" + key; //$NON-NLS-1$
		setXSLParameter("multiValueSelectPage", eventString //$NON-NLS-1$
				+ "&targetUrl=" + WcmEncodingUtil.encodeURL(targetUrl)); //$NON-NLS-1$

		targetUrl = getBasePath() + "/properties/WcmChoiceNavigationSelect.jsp?" + "propertyDescsXMLKey" + //$NON-NLS-1$ //$NON-NLS-2$
				"=" + key; //$NON-NLS-1$
		setXSLParameter("choiceNavigationPage", eventString //$NON-NLS-1$
				+ "&targetUrl=" + WcmEncodingUtil.encodeURL(targetUrl)); //$NON-NLS-1$

		// multi value hier select page
		targetUrl = getBasePath() + "/properties/WcmMultiValueHierSelect.jsp?" + "propertyDescsXMLKey" + //$NON-NLS-1$ //$NON-NLS-2$
				"=" + key; //$NON-NLS-1$
		setXSLParameter("multiValueHierSelectPage", eventString //$NON-NLS-1$
				+ "&targetUrl=" + WcmEncodingUtil.encodeURL(targetUrl)); //$NON-NLS-1$

		// categories select page
		setXSLParameter("categoriesSelectPage", //$NON-NLS-1$ 
				WcmUi.encodeWindowId(controller.getWindowId(), getEventUrl("SelectCategories"))); //$NON-NLS-1$
		
		// set release date symbolic name
		setXSLParameter("releaseDateSymName", "WcmReleaseDate"); //$NON-NLS-1$

		// File.separator makes the stylesheet path follow the platform's path separator.
		setXSL("info" + File.separator + "WebContentPropertiesInfoPage.xsl"); //$NON-NLS-1$ //$NON-NLS-2$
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
		
		// Get the site and its category folder we're supposed to select a sub-folder from.
    	WebContentEntryTemplate entryTemplate = (WebContentEntryTemplate)adp.getWindowProperty("_entryTemplate");  //$NON-NLS-1$
    	String siteId = entryTemplate.getSiteId();
		String folderId = wcdp.getCategoryFolderID(aState.objectStoreName, siteId);

		// Get the category folder name
		String folderName = "";
		// If the returned table has no Name entry, folderName stays the empty string.
		Hashtable table = adp.getPropertyValue(aState.objectStoreName, folderId, BaseObject.TYPE_FOLDER, new String[]{"Name"});
		if (table.containsKey("Name")) {
			folderName = (String)table.get("Name");
		}
		
		// Launch the Select Categories page.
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
		// Any return code other than "1020" (ignoring case) saves the selection. "1020" skips
		// saving but still closes the window.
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
		// Encoded because the refresh URL carries its own query string.
		url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getEventUrl("CloseSelectPage")));
		response.sendRedirect(url.toString());
	}	
		
	/**
	 * Used to update the property values to be used later in the editing process.
	 * 
	 * @param request
	 *            The HTTP servlet request
	 * @param response
	 *            The HTTP servlet response
	 * @exception Exception
	 *                Thrown if the submitted values could not be processed
	 */

	public void onSubmit(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The base form handling runs first, so the date updates below are the last writes to the
		// output XML.
		super.onSubmit(request, response);
		
		// Get the on approval field options
		String releaseDateOption = request.getParameter("releaseDateOption");
		// Only a posted releaseDateOption changes the dates. "0" reads the given release date, and
		// anything else sets release on approval. The expiration date is read either way.
		if (releaseDateOption != null) {
			WcmPropertiesUtil propUtil = WcmPropertiesUtil.getPropertiesUtil();
			
			// Update the release date values
			if (releaseDateOption.equals("0")) {
				// On given date
				propUtil.updateProp(getOutputXML(), getPropertiesXML(), "", "WcmReleaseDate", request, locale);
			} else {
				// On approval
				WebContentPropertiesUtil.setReleaseDateToOnApproval(getOutputXML());
			}
			
			// Get the expiration date from the request
			propUtil.updateProp(getOutputXML(), getPropertiesXML(), null, "WcmExpirationDate", request, locale);
			
			// Set releaseDateOption module window property
			setWindowProperty("releaseDateOption", releaseDateOption, false);
		}
	}

	/**
	 * Validates the WCM dates and the fields checked by the base class, and
	 * opens the exception page if there are errors.
	 * 
	 * @exception Exception
	 *                Thrown if the validation could not be performed.
	 * 
	 * @return True in success, False if there are entries missing during
	 *         validation.
	 */

	public boolean panelValidate() throws Exception {
		boolean result = true;
		
	    // Get all the objects exceptions for later use.
	    String openDatePref = (String)getWindowProperty("releaseDateOption", "0", false, false);
    	// With "0" as the fallback, dates are validated on every call, even if onSubmit never
    	// stored an option. Only "1" selects on-approval checking.
    	wcmExceptions = WebContentPropertiesUtil.validateWCMDates(getPropertiesXML(),
    			getOutputXML(), openDatePref.equals("1"), locale);
		    
		// The return value is not used; failures are collected from exceptions through
		// getExceptions.
		super.pageValidate();
		
		exceptions = getExceptions();

		// Any base or date exception opens the exception page and makes validation return false.
		// The list is stored as a module property whether or not it is empty.
		if (exceptions.size() > 0) {
			WcmPropertiesUtil.openExceptionPage(exceptions, controller, getName());
			result = false;
		}

		// Store the exceptions in the current module properties
		setModuleProperty("propertyExceptions", exceptions);

		return result;
	}
	
	/**
	 * Return all property exceptions for the current page.
	 */
	public List getExceptions()
	{		
		// Need to merge the WCM Exception list if we have WCM Exceptions, else we just return the normal aState Exception List.
		if (wcmExceptions.size() > 0) {
			if (exceptions.size() > 0) {
				// A new list is built so the list object in exceptions is not modified in place.
				ArrayList merged = new ArrayList();
				merged.addAll(exceptions);
				merged.addAll(wcmExceptions);
				exceptions = merged;
			} else {
				// exceptions then refers to the same list object as wcmExceptions.
				exceptions = wcmExceptions;
			}
		}
		return exceptions;
	}
	
    /**
     * Remove cached values for the current class.
     */
    public void cleanup() throws Exception
    {
    	if (adp != null) {
    		// Same key as in onStartPage and getPropertiesXML. It is built before entryType is
    		// cleared below, because getEntryType reads that cached value.
    		String key = WCM_PROPDESCS_KEY_PREFIX + "classProps" + aState.objectStoreName + aState.classID + getEntryType();  //$NON-NLS-1$
	        // Set it to null here so we remove it from the properties datastore as well.
	        adp.setClassProperty(key, null, true);
    	}
    	
		// Remove window properties specific for this window.
    	setWindowProperty("entryType", null, false);
		setWindowProperty("releaseDateOption", null, false);
		
        // The base cleanup runs last, after this page's entries are cleared.
        super.cleanup();
    }
	
	/**
	 * Get the class descriptions xml from the entry template and store
	 * it in the state
	 * 
	 * @return Document The Class Descriptions XML Document for the currently
	 *         selected class.
	 * @throws Exception
	 *             General Exception if the selected class is somehow null or we
	 *             have a problem messing with the document
	 */
	public Document getPropertiesXML() throws Exception {
		Document xml = null;
		String key = WCM_PROPDESCS_KEY_PREFIX + "classProps" + aState.objectStoreName + aState.classID + getEntryType(); //$NON-NLS-1$
		// aState keeps the descriptions per key, so the template is asked only on the first call.
		// The class property below is refreshed on every call so the JSP pages can read it by key.
		xml = (Document) aState.getValue(key);

		// If not found in the PropertiesDataState then retrieve the XML now
		// from the entry template
		if (xml == null) {
			WebContentEntryTemplate entryTemplate = (WebContentEntryTemplate)adp.getWindowProperty("_entryTemplate");  //$NON-NLS-1$
        	// The data provider must be set before getPropDescsXML is called.
        	entryTemplate.setAuthoringDataProvider(adp);
            xml = entryTemplate.getPropDescsXML(getController().getClientLocale(), wcdp, aState.objectStoreName, aState.classID);

			// Save in the data state ...
			aState.setValue(key, xml);
		}

		// Save in the datastore for short-term access.
		adp.setClassProperty(key, xml, false);

		return xml;
	}
	
	/**
	 * Returns the entry type as a string.
	 * 
	 * @return The entry type, cached in a window property once resolved
	 */
	private String getEntryType() throws Exception {
		String entryType = (String) getWindowProperty("entryType");
		// The mapped type is cached in the "entryType" window property, and cleanup clears it.
		if (entryType == null) {
			WebContentEntryTemplate entryTemplate = (WebContentEntryTemplate)adp.getWindowProperty("_entryTemplate");
			// Without a template nothing is cached and null is returned, so a later call tries
			// again.
			if (entryTemplate != null) {
				entryType = entryTemplate.getTypeName();
				// Only application type 2 maps convert types, ignoring case: "convertforwebpage"
				// becomes "page" and "convertforwebsection" becomes "section". Other names are
				// returned as the template gives them.
				if (nType == 2) {
					if (entryType.equalsIgnoreCase("convertforwebpage")) {
						entryType = "page";
					} else if (entryType.equalsIgnoreCase("convertforwebsection")) {
						entryType = "section";
					}
				}
				setWindowProperty("entryType", entryType, false);
			}
		}
		return entryType;
	}
}
