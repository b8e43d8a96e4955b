/*
 * Handles a web-integrated checkin command for one document. handleCommand loads the document's
 * properties through the authoring data provider and picks one of two paths. Pages and sections
 * get an HTTP redirect, either to the entry runtime wizard or to a follow-up integration command.
 * Other documents are dispatched internally to a checkin or entry-template wizard JSP, using an
 * updated request map plus data-store keys. getResponseCall builds the reply from request
 * parameters, resolving symbolic ids first. registerModules adds the authoring data provider that
 * both other methods query by class name.
 */
package com.fentanix.wcm.apps.server.util.integration;

import com.fentanix.wcm.apps.server.controller.WcmWorkplaceController;
import com.fentanix.wcm.apps.server.servlet.IntegrationServlet;
import com.fentanix.wcm.apps.server.util.prefs.InfoPageConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.fentanix.wcm.api.BaseObject;

/**
 * CommandService to handle web integrated checkin.
 */
public class CheckinCommandService implements CommandService
{
	/**
	 * InfoPage Prefs Configuration
	 */
	protected InfoPageConfig.InfoPagePrefs pagePrefs;
	/**
	 * Site Prefs Configuration
	 */
    protected WcmSitePrefs sitePrefs;
    protected String baseURLKey = null;
    /**
     * Data store.
     */
    protected WcmDataStore dataStore;
    /**
     * Sent as the smode parameter when a page or section is redirected to the entry runtime
     * wizard.
     */
    public static final String WEB_INTEGRATION = "webIntegration";
    
    /**
     * Selects property nodes under the properties document root; each is matched by its symname
     * child, and its value child is read.
     */
    public static String PROPERTY_NODE_PATH = "objectset/document/properties/property";
    /**
     * Selects property descriptions in the entry template's normalized property descriptions.
     */
    private static String PROP_DESC_NODE_PATH = "objectset/objectstore/classdesc/propdescs/propdesc";

    /**
     * Construct a new CheckinCommandService.
     */
    public CheckinCommandService()
    {
    }

    /**
     * Handle the command call.
     * @throws WcmException 
     */
    public void handleCommand(CommandCall command, String setWindowId, String proxyReturnURL, WcmPrefsObject commandPrefs, HttpServletResponse response, WcmWorkplaceController wwc)
    	throws WcmException
    {
    	// This map is changed later (id, versionStatus, version numbers, template keys) and
    	// written back with command.setParameters before dispatch.
    	WcmRequestMap rMap = new WcmRequestMap(command.getParameters());
    	String objectId = rMap.getParameter("id");
        // The store name arrives label-encoded; it is decoded for data provider calls and
        // re-encoded wherever it goes back into a URL or map.
        String objectStoreName = WcmEncodingUtil.decodeLabel(rMap.getParameter("objectStoreName"));
    	Locale locale = wwc.getClientLocale();
    	// Kept in the field and handed to dispatchInternal at the end of the non-page path.
    	dataStore = wwc.getDataStore();
    	WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)wwc.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    	try
    	{
    		Document properties = adp.getProperties(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, null, true);
            ArrayList propList = XMLNodeUtil.getSelectNodeList(properties.getDocumentElement(), PROPERTY_NODE_PATH); 
            Node propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname","MimeType");
            String mimeType = XMLNodeUtil.getChildNodeText(propNode, "value");
            propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname","EntryTemplateId");
            String templateId = XMLNodeUtil.getChildNodeText(propNode, "value");
            // Pages and sections are checked in through a redirect in web integration mode
            if(mimeType != null && (mimeType.compareToIgnoreCase("application/x-filenet-sp-page") == 0 || mimeType.compareToIgnoreCase("application/x-filenet-sp-section")== 0 ))
            {
				// The entry template's object store is read from its own property, apart from the
				// document's store.
				propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname","EntryTemplateObjectStoreName");
				String etOjectStoreName= XMLNodeUtil.getChildNodeText(propNode, "value"); 
            	// Replaces the stored template id with its current version id; null (lookup failed
            	// or no template) selects the else branch.
            	templateId = getCurrentTemplateId(adp,  etOjectStoreName,  templateId);
            	WcmURLBuilder url;
            	if(templateId != null)
            	{
            		
	            	url = new WcmURLBuilder("wizards/WebContentEntryRunTime.jsp");
	            	url.addParameter("objectStoreName",WcmEncodingUtil.encodeLabel(etOjectStoreName));
	            	url.addParameter("id",templateId);
	            	url.addParameter("objectType","document");
	            	url.addParameter("op","UsePageParams");
	            	url.addParameter("smode",WEB_INTEGRATION);
	            	url.addParameter("returnUrl",WcmEncodingUtil.encodeURL(proxyReturnURL));
	    			url.setParameter("windowIdMode", "CREATE_POPUP");
	    			// The properties document stays server-side in the data store, and only this
	    			// time-based key goes into the URL, e.g. "global.checkinPropertiesXML"
	    			// followed by the current millisecond count.
	    			String key= "global.checkinPropertiesXML"+System.currentTimeMillis();
	    			wwc.getDataStore().setValue(key , properties);
	    			url.addParameter("PropertiesXMLKey",key);

	            	url.addParameter("op","UsePageParams");
            	}
				else
				{
				    String sTargetUrl;
	            	// mimeType is non-null here because the enclosing condition requires it; pages
	            	// and sections get different command ids.
	            	if(mimeType.compareToIgnoreCase("application/x-filenet-sp-page") == 0)
	            	{
	                	// catPathParts joins the base path and command path with "/"; the base
	                	// path is "" when none is configured.
	                	sTargetUrl = WcmStringEditor.catPathParts(getWcmBasePath(wwc), "integrationWebBasedCommand?_commandId=1510", "/");
					}
					else
					{
					    sTargetUrl = WcmStringEditor.catPathParts(getWcmBasePath(wwc), "integrationWebBasedCommand?_commandId=1520", "/");
					}
				    // Lets the controller add the user token to the target URL before parameters
				    // are appended.
				    sTargetUrl = wwc.encodeUserToken(sTargetUrl);
					url = new WcmURLBuilder(sTargetUrl);
					url.addParameter("objectStoreName",WcmEncodingUtil.encodeLabel(objectStoreName));
			    	url.addParameter("objectId",objectId);
			    	// Only a confirm-view setting of exactly 1 sends "true"; any other value sends
			    	// "false".
			    	if(getConfirmView(wwc) == 1)
					  url.addParameter("showConfirmationPage", "true");
			    	else
			    	  url.addParameter("showConfirmationPage", "false");
					url.addParameter("returnUrl",WcmEncodingUtil.encodeURL(proxyReturnURL));
					url.addParameter("windowIdMode", "CREATE_POPUP");
				}
            	// Both branches assign url, so the redirect always has a target.
            	response.sendRedirect(url.toString());
            }
            else
            {
                // Default target, kept unless a usable entry template is found below.
                String url = "wizards/WcmCheckinDocument.jsp";
            	propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname", "VersionStatus");
    			String versionStatus = XMLNodeUtil.getChildNodeText(propNode, "value");
    			// For any status other than 3, the id switches to the reservation and properties
    			// are reloaded. Version numbers and stored properties then come from the
    			// reservation. A missing VersionStatus throws here and is wrapped by the catch
    			// below.
    			if(!versionStatus.equals(String.valueOf(3)))
    			{
    				objectId = adp.getReservationID(objectStoreName, objectId);
	    			properties = adp.getProperties(objectStoreName,objectId, BaseObject.TYPE_DOCUMENT, null, true); 
	    			propList = XMLNodeUtil.getSelectNodeList(properties.getDocumentElement(), PROPERTY_NODE_PATH);
	    			rMap.put("id", objectId);
    			}
    			// Set to "3" on both paths, after any switch to the reservation.
    			rMap.put("versionStatus", String.valueOf(3));
				propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname","MajorVersionNumber");
	    		rMap.put("majorVersion", XMLNodeUtil.getChildNodeText(propNode, "value"));
				propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname","MinorVersionNumber");
            	rMap.put("minorVersion", XMLNodeUtil.getChildNodeText(propNode, "value"));
            	rMap.put("returnUrl", proxyReturnURL);
				propNode = XMLNodeUtil.getChildNodeWithValue(propList, "symname","EntryTemplateObjectStoreName");
				String etOjectStoreName= XMLNodeUtil.getChildNodeText(propNode, "value"); 
            	// Same current-version lookup as the page path; null leaves the plain checkin
            	// wizard in place.
            	templateId = getCurrentTemplateId(adp,  etOjectStoreName,  templateId);
            	// Check for the type of ET
            	if(templateId != null)
            	{
            		// Only the non-convert branch can turn this off, via the useforcheckin
            		// instruction.
            		boolean useET = true;
                	WcmEntryTemplate entryTemplate = new WcmEntryTemplate();
                	entryTemplate.setAuthoringDataProvider(adp);
                	entryTemplate.doLoadFromId(etOjectStoreName, templateId);
                	// The loaded template is stored under a time-based key, but the key reaches
                	// the wizard only when useET stays true.
                	String entryTemplateKey= "global.entryTemplate"+System.currentTimeMillis();
                	wwc.getDataStore().setValue(entryTemplateKey  , entryTemplate);
                	
	            	String entryType = entryTemplate.getTypeName();
	
	            	if(entryType.equals("convertforwebtext")) 
	            	{
	            		entryTemplate.setType("document");
	                	Document docPropDescsET =entryTemplate.getPropDescsNormalized();
	            	    ArrayList propDescList = XMLNodeUtil.getSelectNodeList(docPropDescsET.getDocumentElement(), PROP_DESC_NODE_PATH); 
	            	    // Looks up one property description by a fixed symbolic name.
	            	    Node propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "{59b5cb00-4d57-11d9-9669-0800200c9a66}");
	            	    // Defaults used when the template has no such property description.
	            	    String version ="1";
	            	    String isReadOnly = "0";
	            	    String isHidden = "0";
						if(propDescNode != null)
						{
							version = XMLNodeUtil.getChildNodeText(propDescNode, "propdef");
							isReadOnly = XMLNodeUtil.getChildNodeText(propDescNode, "isreadonly");
							isHidden = XMLNodeUtil.getChildNodeText(propDescNode, "ishidden");
	            	    }
	            	    // propdef "1" yields version data "0", and any other propdef yields "1".
	            	    // Read-only and hidden are true only for "1", so the defaults give "0",
	            	    // false, false.
	            	    entryTemplate.setVersionData( version.equals("1")?"0":"1" ,  isReadOnly.equals("1") ,isHidden.equals("1"));
	            		entryTemplate.setInstruction("selectfile","1");
	            	}
	            	else
	            	{
	            		// A missing instruction keeps useET true; otherwise only "1" keeps it, so
	            		// "0" leaves the plain checkin wizard as the target.
	            		String useForCheckin = entryTemplate.getInstructionValue("useforcheckin");
						if(useForCheckin != null)
							useET = useForCheckin.equals("1");
                	}
            		if(useET) {
		            	url = "wizards/WcmEntryWizard.jsp";
		            	
		            	rMap.put("templateObjectStoreName",WcmEncodingUtil.encodeLabel(etOjectStoreName) );
		            	
		            	rMap.put("templateId",templateId );
		            	rMap.put("objectType","document");
		            	rMap.put("op","UsePageParams");
		            	rMap.put("_entryTemplate",entryTemplateKey);
            		}
            	}
            	// Stored on every non-page path, so the target JSP can read the properties,
            	// including the reloaded reservation properties when the id was switched.
            	String propertiesKey= "global.checkinPropertiesXML"+System.currentTimeMillis();
            	wwc.getDataStore().setValue(propertiesKey , properties);
            	rMap.put("PropertiesXMLKey",propertiesKey);
            	 
            	// Must run before dispatchInternal so the dispatched JSP sees the updated map.
            	command.setParameters(rMap);
            	IntegrationServlet.dispatchInternal(setWindowId, url, response, dataStore);
            }
    	}
        catch (Exception e)
        {
            // WcmExceptions pass through unchanged; anything else is wrapped with a localized
            // message key, keeping the cause as the target exception.
            if (e instanceof WcmException)
            {
                throw (WcmException)e;
            }
            else
            {
                WcmException we = new WcmException(locale, "server.CheckinCommandService.exception",
                        "Exception in Checkin Command Service");
                we.setTargetException(e); 
                throw we;
            }
        }
    }
    
    /**
     * Get the current version id of the EntryTemplate
     * @param adp the authoring data provider
     * @param objectStoreName the object store of the EntryTemplate
     * @param templateId the EntryTemplate id
     * @return the current version id, or null if it can't be found
     */
    private String getCurrentTemplateId( WcmAuthoringDataProvider adp, String objectStoreName , String templateId)
    {
    	String currentTemplateId = null;
    	try{
    		// Any failure, including a null template id, is swallowed, so callers only see null
    		// and treat it as "no template".
    		currentTemplateId= adp.getCurrentVersionDocID(objectStoreName, templateId, BaseObject.TYPE_DOCUMENT);
    	}catch(Exception e) {
    		
    	}
    	return currentTemplateId;
    }
    
    /**	
     * Builds the response call from the request parameters.
     */
    public ResponseCall getResponseCall(CommandCall command, String windowId, HttpServletRequest request, WcmWorkplaceController wwc)
    	throws WcmException   
    {
    	Map parameters = new HashMap();
        String sObjectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
    	String sId = request.getParameter("id");
    	String sVsID = request.getParameter("vsId");
    	String sConfirmation =  request.getParameter("confirmationURL");
    	String sLabel = request.getParameter("label");
    	Locale locale = wwc.getClientLocale();
    	try
    	{
    		WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider)wwc.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    		
    		// A request without an id yields no response call instead of an error.
    		if (sId == null)
    		{
    			return null;
    		}
    		else
    		{
    			// "current" resolves to the current version of the series named by vsId, and
    			// "release" to its current major version. Any other id is passed on as given.
    			if (sId.equals("current"))
    			{
    				sId = adp.getCurrentVersionDocID(sObjectStoreName, sVsID);
    			}
    			else if (sId.equals("release"))
    			{
    				sId = adp.getCurrentMajorVersionDocID(sObjectStoreName, sVsID);
    			}
    		}
            parameters.put("objectStoreName", WcmEncodingUtil.encodeLabel(sObjectStoreName));
    		parameters.put("id", sId);
    		parameters.put("vsId", sVsID);
    		parameters.put("label", sLabel);
    		// The confirmation URL is re-encoded because it travels as a parameter value inside
    		// the response call.
    		parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(sConfirmation));
    		
    		return IntegrationUtil.createResponseCall(wwc, parameters);
    	}
    	catch (Exception e)
    	{
           // Unlike handleCommand, every exception is wrapped here, including a WcmException.
           WcmException we = new WcmException(locale, "server.CheckinCommandService.exception",
                   "Exception in Checkin Command Service");
                we.setTargetException(e); 
                throw we;
    	}
    }

    /**	
     * Register all necessary modules with the Application and create all
     * necessary data pipes/data providers.
     */
    public boolean registerModules(WcmWorkplaceController wwc)
    	throws WcmException   
    {
		try
		{
    		// A new provider instance is added and registered on each call; true is returned only
    		// when both steps succeed.
    		WcmAuthoringDataProvider adp = new WcmAuthoringDataProvider();
    	    wwc.addDataProvider(adp);
    	    wwc.registerModule(adp);
    	    return true;
		}
        catch (Exception e)
        {
    	   WcmException we = new WcmException(wwc.getClientLocale(), "server.CheckinCommandService.exception",
    			   "Exception in Checkin Command Service");
    		we.setTargetException(e); 
    		throw we;
        }
    }
    /**
     * Get the WCM base URL from the site prefs
     * @return the wcm base path
     * @throws Exception
     */
    public final String getWcmBasePath(WcmWorkplaceController wwc) throws Exception
	{
		WcmWorkplaceConfig config = ((WcmWorkplaceConfig)wwc.getConfiguration());
		WcmSitePrefs sitePrefs = config.getSitePrefs();
		String baseUrl = sitePrefs.getWCMBaseURL();
		// A missing base URL becomes "", so callers can always concatenate the result.
		if (baseUrl == null) baseUrl = "";
    	return baseUrl;
		
	}
    
    /**
     * Get confirm view prefs value
     * @return the confirm view setting
     * @throws Exception
     */
    public final int getConfirmView(WcmWorkplaceController wwc) throws Exception
	{
		WcmWorkplaceConfig config = ((WcmWorkplaceConfig)wwc.getConfiguration());
		WcmSitePrefs sitePrefs = config.getSitePrefs();
		// handleCommand compares this int against 1 to decide whether to show the confirmation
		// page.
		return sitePrefs.getConfirmView();
	}
}
