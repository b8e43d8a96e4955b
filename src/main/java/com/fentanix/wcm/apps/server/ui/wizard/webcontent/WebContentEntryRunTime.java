/*
 * Drives a multi-panel wizard that adds a web page, section or local section from an entry
 * template, checks in or edits an existing one, or converts a source document for the web. When a
 * request carries the "op" parameter "StartWizard" or "UsePageParams", initialize loads the
 * template, creates or checks out the content object, and saves the template, type, mode and
 * object as window properties; requests without "op" read these back. initialize then adds the
 * folder, properties, content and security panels as the template and type allow, and counts them
 * in pageCount. onStartPage checks the layout, merges property descriptions and stores the
 * starting properties XML. onFinish writes reference values, properties and permissions onto the
 * object, adds, updates or converts it, and completeWizard then redirects to a confirmation page,
 * the return URL or closes the window.
 */
package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntrySecurityWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAddToWebUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.webcontent.WebContentPropertiesUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpConversion;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLayout;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLocalSection;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpPage;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpSection;
import com.fentanix.wcm.toolkit.server.util.webcontent.ReferenceDefinitionValidator;
import com.fentanix.wcm.toolkit.server.util.webcontent.ReferenceUtil;
import com.fentanix.wcm.toolkit.server.util.webcontent.WebContentEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// -----------------------------------------------------------------------------
//  Class:      WebContentEntryRunTime
//
public class WebContentEntryRunTime extends WcmWizardModule {
	
	/**
	 * Window property key for the live content object: a DpPage, DpSection, DpLocalSection or
	 * DpConversion, depending on entryType. initialize stores the object under this key on the
	 * starting request and reads it back, cast by entryType, on every later request.
	 */
	public static final String WCM_OBJECT_KEY = "_WCM_OBJECT_KEY_";
	
    /**
     * Localized strings, each built from a resource key and a default text. The {0} in
     * wsConfirmationPrompt1 is filled with the source document label in completeWizard.
     */
    private static final WcmString wsNone                       = new WcmString("server.WebContentEntryRunTime.none","None");
    private static final WcmString wsAddPageTitle               = new WcmString("server.WebContentEntryRunTime.addPageTitle","Add Page");
    private static final WcmString wsAddSectionTitle            = new WcmString("server.WebContentEntryRunTime.addSectionTitle","Add Section");
    private static final WcmString wsAddLocalSectionTitle       = new WcmString("server.WebContentEntryRunTime.addLocalSectionTitle","Add Local Section");
    private static final WcmString wsConvertforWebTitle         = new WcmString("server.WebContentEntryRunTime.addConvertForWebTitle","Convert For Web");
    private static final WcmString wsCheckinPageTitle           = new WcmString("server.WebContentEntryRunTime.checkinPageTitle","Check In Page");
    private static final WcmString wsCheckinSectionTitle        = new WcmString("server.WebContentEntryRunTime.checkinSectionTitle","Check In Section");
    private static final WcmString wsEditLocalSectionTitle      = new WcmString("server.WebContentEntryRunTime.editLocalSectionTitle","Edit Local Section");
    private static final WcmString wsSite                       = new WcmString("server.WebContentEntryRunTime.site","Site");
    private static final WcmString wsEntryType                  = new WcmString("server.WebContentEntryRunTime.entryType","Entry Type");
    private static final WcmString wsLayout                     = new WcmString("server.WebContentEntryRunTime.layout","Layout");
    private static final WcmString wsPage                       = new WcmString("server.WebContentEntryRunTime.page","Page");
    private static final WcmString wsSection                    = new WcmString("server.WebContentEntryRunTime.section","Section");
    private static final WcmString wsFolder                     = new WcmString("server.WebContentEntryRunTime.folder","Folder");
    private static final WcmString wsNotSelected                = new WcmString("server.WebContentEntryRunTime.notSelected","(Not Selected)");
    private static final WcmString wsLocalSection               = new WcmString("server.WebContentEntryRunTime.localSection","Local Section");
    private static final WcmString wsCFWPage                    = new WcmString("server.WebContentEntryRunTime.convertForWebPage","Convert for web page");
    private static final WcmString wsCFWSection                 = new WcmString("server.WebContentEntryRunTime.convertForWebSection","Convert for web section");
    private static final WcmString wsCFWText                    = new WcmString("server.WebContentEntryRunTime.convertForWebText","Convert for web text");
    private static final WcmString wsPageClassLabel             = new WcmString("server.WebContentEntryRunTime.pageClassLabel","Page class");
    private static final WcmString wsSectionClassLabel          = new WcmString("server.WebContentEntryRunTime.sectionClassLabel","Section class");
    private static final WcmString wsTextClassLabel             = new WcmString("server.WebContentEntryRunTime.textClassLabel","Text class");
    private static final WcmString wsConfirmationPrompt1        = new WcmString("server.WebContentEntryRunTime.confirmationPrompt1","{0} has been submitted for convert for web.");
    private static final WcmString wsConfirmationPrompt2        = new WcmString("server.WebContentEntryRunTime.confirmationPrompt2","The document has been converted for web successfully.");
    private static final WcmString wsNameUndefined              = new WcmString("server.WebContentEntryRunTime.nameUndefined","undefined name");
    private static final WcmString wsSourceDocument             = new WcmString("server.WebContentEntryRunTime.sourceDocument","Source document");
    
    /**
     * Looked up in initialize. All four must be found, or initialize throws a "No data provider"
     * exception before any state is touched.
     */
    private WcmAuthoringDataProvider  authoringDataProvider;
    private WcmNavigationDataProvider navigationDataProvider;
    private WcmSearchDataProvider     searchdp;
    private WebContentDataProvider    wcdp;
    /**
     * State objects fetched in initialize after their keys are registered. They carry object store
     * name, selected id, class id, labels and named values between this module and its panels.
     */
    private WcmAuthoringState         authorState;
    private WcmNavigationState         navState;
    
    /**
     * Created in the constructor and loaded in the starting request; on later requests initialize
     * replaces it with the instance saved under the "_entryTemplate" window property.
     */
    private WebContentEntryTemplate  entryTemplate;
    
    /**
     * Only the field matching entryType is filled in a given request; the other three stay null.
     */
    private DpLocalSection            wcmLocalSection;
    private DpPage    				  wcmPage;
    private DpSection    		      wcmSection;
    private DpConversion    		  wcmConversion;

    /**
     * Panel instances, left null when the matching configure method does not add them.
     */
    private WebContentEntryFolderWizardPage folderPage = null;
    private WebContentEntryPropertiesWizardPage propertyPage = null;
    private WebContentEntryContentPage   contentPage = null;
    private WebContentEntrySecurityWizardPage securityPage = null;
    
    private WcmController controller;
    
    /**
     * Keys registered through WcmNavigationState.setKey and WcmAuthoringState.setKey in
     * initialize.
     */
    public static final String AUTH_STATE_KEY = "_entryTemplateAuthorPageState";
    public static final String NAVI_STATE_KEY = "_entryTemplateNavigationPageState";
    
    /**
     * Type name taken from the template. On the check-in path "convertforwebpage" and
     * "convertforwebsection" are rewritten to "page" and "section", so later code sees those.
     * Values tested elsewhere are page, section, localsection, convertforwebpage,
     * convertforwebsection and convertforwebtext.
     */
    private String entryType;
    
    /**
     * Set to 2 on the check-in/edit path (op "UsePageParams") and to 19 on the add and convert
     * path (op "StartWizard"). Saved as the "pageMode" window property; most branches only test
     * whether it equals 2.
     */
    private int pageMode;
    
    /**
     * Decoded from the "sourceLabel" page parameter on every initialize. Used as the default
     * document title and in the convert-for-web confirmation prompt.
     */
    private String sourceLabel = null;
    
    /**
     * Read from the "returnUrl" page parameter. Used for redirects and attached to the check-in
     * exceptions so the error page can lead back.
     */
    private String returnUrl;
    
    /**
     * Number of panels added; the folder panel is counted only on a "StartWizard" request. When it
     * stays 0, initialize skips super.initialize and onStartPage calls onFinish directly, so the
     * wizard completes without showing a panel.
     */
    private int pageCount = 0;
    
    /**
     * Configured display labels for object store and class, inserted into the folder and
     * properties panel texts.
     */
    private PrefsLabel objectStoreLabel;
    private PrefsLabel classLabel;
    
    /**
     * Site id from the entry template, used when loading the layout and when adding or converting
     * the object.
     */
    private String siteId = null;

    // -------------------------------------------------------------------------
    //  Constructor
    //
    public WebContentEntryRunTime() throws Exception {
        super();
        // The template is built here so it exists before initialize loads it; on requests without
        // "op" initialize swaps in the saved instance.
        entryTemplate = new WebContentEntryTemplate();
    }
    
    // -------------------------------------------------------------------------
    //  initialize
    //
    public void initialize() throws Exception {

        // The controller is used for page parameters, the data store and redirects in every later
        // method, so it is fetched first.
        controller = getController();
        
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        searchdp = (WcmSearchDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
        wcdp = (WebContentDataProvider)queryDataProvider(WebContentDataProvider.TYPE);
        
        // A missing provider stops the wizard here; every later step depends on all four.
        if( (authoringDataProvider==null) ||
            (navigationDataProvider==null) ||
            (searchdp==null) || (wcdp == null)){
            throw new WcmException(locale,"server.WebContentEntryRunTime.NoDataProvider","No data provider");
        }
        
        // Fetched before the panels are configured, because configureFolderSelectionPage and
        // configurePropertySelectionPage build their texts from these labels.
        objectStoreLabel=LabelConfiguration.getConfiguredLabel("ObjectStore");
        classLabel=LabelConfiguration.getConfiguredLabel("Class");

        entryTemplate.setAuthoringDataProvider(authoringDataProvider);
        
        // The keys are registered before the getInstance calls just below, which fetch the state
        // objects under these keys.
        WcmNavigationState.setKey(NAVI_STATE_KEY,this);
        WcmAuthoringState.setKey(AUTH_STATE_KEY,this);
        
        authorState = WcmAuthoringState.getInstance(authoringDataProvider);
        navState = WcmNavigationState.getInstance(navigationDataProvider);
        
        // Read on every request, so redirects and exception return links work in both the starting
        // and later requests.
        returnUrl = controller.getPageParameter("returnUrl");
        
        // A "new" page parameter: it is absent on requests that continue an open wizard, which
        // then take the restore branch further down.
        String pageParam = controller.getNewPageParameter("op");
        if (pageParam != null) {
            
            // Only these two values set up a new wizard; any other non-null value skips the setup
            // and goes straight to resetting the global authoring state.
            if (pageParam.equals("StartWizard") || pageParam.equals("UsePageParams")) {
            	
            	// Saved so onCancel and completeWizard can detect the "webIntegration" mode and
            	// redirect to the add-to-web flow instead of the usual return.
            	String mode = controller.getNewPageParameter("smode");
            	authoringDataProvider.setWindowProperty("smode", mode, false);
            	
            	// These identify the entry template. On the check-in path they can also identify
            	// the content object when a "wcmObjectKey" parameter is given.
            	String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("objectStoreName"));
                String objectId = controller.getNewPageParameter("id");
                String path = controller.getNewPageParameter("path");
                    
                // "UsePageParams" edits an existing object: page, section or local section.
                if (pageParam.equals("UsePageParams")) {
                    
                    // Inherited flag, set only on this path.
                    sequenceInit = true;
                    
                    // With no "wcmObjectKey", the object to check in is described by a properties
                    // XML placed in the controller's data store. With a key, the store and id
                    // parameters are used and, for local sections, the key names the container
                    // class property.
                    String wcmObjectKey = controller.getPageParameterString("wcmObjectKey");
                    String wcmObjectStoreName;
                    String wcmObjectId;
                    if(wcmObjectKey == null || wcmObjectKey.length() == 0){
                        // The properties document is removed from the data store right after it is
                        // read, so the key is consumed by this request.
                        String propXMLKey = controller.getNewPageParameter("PropertiesXMLKey");         
                        WcmDataStore ds = controller.getDataStore();
                        Document docProperties = (Document)ds.getValue(propXMLKey);
                        ds.remove(propXMLKey);
                        WcmXMLProperties xmlProperties = new WcmXMLProperties(docProperties);
                     
                        Node objectNode = xmlProperties.getObjectElement();
                        Node objectStoreNode = XMLNodeUtil.getSelectNode(objectNode,"objectstore/name");
                        wcmObjectStoreName = XMLNodeUtil.getNodeText(objectStoreNode);
                        wcmObjectId = XMLNodeUtil.getChildNodeText(objectNode,"id");
                        // Both the object store name and the object id are required to locate the
                        // object; either one missing stops the check-in.
                        if( (wcmObjectStoreName == null) || (wcmObjectId==null))
                            throw new WcmException(locale,"server.WebContentEntryRunTime.invalidWCMObject","Invalid WCM object.");
                        
                        // Unless the version status is 3 (reserved), the given id is swapped for
                        // the reservation id. getReservationId throws when the object is not
                        // checked out or the reservation cannot be read, so the rest of this block
                        // works on the reserved version.
                        String versionStatus = XMLNodeUtil.getChildNodeText(objectNode,"verstatus");
                        String mimeType=null;
                        // 3 = reserved version
                        if((versionStatus == null) || (Integer.parseInt(versionStatus) != 3)){
                        	mimeType = XMLNodeUtil.getChildNodeText(objectNode,"mimetype");
                        	
                     	    //Given the wcm id, retrieve the reservation id.
                        	wcmObjectId = getReservationId(wcmObjectStoreName,wcmObjectId, mimeType);
                        }
                        
                        // Check-in rights are tested on the id chosen above. Without them the
                        // exception text depends on the MIME type: the page MIME type gives the
                        // page message and any other type the section message. The exception
                        // carries returnUrl.
                        boolean canCheckin = authoringDataProvider.canCheckIn(wcmObjectStoreName,wcmObjectId);
                        if (!canCheckin) {
                        	// mimeType is read only if the reservation step above did not already
                        	// read it.
                        	if(mimeType == null)
                        		mimeType = XMLNodeUtil.getChildNodeText(objectNode,"mimetype");
                        	WcmException ce;
                        	if(mimeType.equalsIgnoreCase("application/x-filenet-sp-page")){
                                ce = new WcmException(locale,"server.WebContentEntryRunTime.pagePermissionError","User does not have permission to checkin this page.");
                        	}else{
                                ce = new WcmException(locale,"server.WebContentEntryRunTime.sectionPermissionError","User does not have permission to checkin this section.");
                        	}
                            ce.setReturnUrl(returnUrl);
                            throw ce;
                        }
                        
                        // The class id from the object's own properties; onStartPage uses it to
                        // load property descriptions for the check-in.
                        authorState.classID = xmlProperties.getClassId();
                    } else {
                        wcmObjectStoreName = objectStoreName;
                        wcmObjectId = objectId;
                    }
                    
                    // The template is loaded from the op parameters without a version series, so
                    // the id returned is the one given and is stored later as EntryTemplateId.
                    objectId = loadEntryTemplateById(objectStoreName,objectId,null);
                    siteId = entryTemplate.getSiteId();
                    entryType = entryTemplate.getTypeName();
                    
                    // Pages and sections are loaded in the site and checked out; doCheckout
                    // returns the id of the checked-out version, which becomes selectedID. The
                    // convert-for-web types are renamed so that every later branch treats them as
                    // plain pages or sections.
                    if(entryType.equals("page") || entryType.equals("convertforwebpage")) {
                   		wcmPage = wcdp.getPage(wcmObjectStoreName, siteId, wcmObjectId, true);
                   		wcmObjectId = wcmPage.doCheckout();
                   		authoringDataProvider.setWindowProperty(WCM_OBJECT_KEY,wcmPage,false);
                   		entryType = "page";
                   	}else if(entryType.equals("section") || entryType.equals("convertforwebsection")){
                   		wcmSection = wcdp.getSection(wcmObjectStoreName, siteId, wcmObjectId, true);
                   		wcmObjectId = wcmSection.doCheckout();
                   		authoringDataProvider.setWindowProperty(WCM_OBJECT_KEY,wcmSection,false);
                   		entryType = "section";
                   	}else if(entryType.equals("localsection")){
                		// A local section lives in a container object saved as a class property
                		// under wcmObjectKey. The cached local section with the given id is used
                		// when present; otherwise it is loaded through the container by its
                		// reference value id.
                		DpLocalSection container = (DpLocalSection)authoringDataProvider.getClassProperty(wcmObjectKey);
                		
                		String localSectionId = controller.getPageParameterString("localSectionId");
                		wcmLocalSection = container.getCachedLocalSection(localSectionId);
                		if(wcmLocalSection == null){
                            String refValueId = controller.getPageParameterString("referenceValueId");
                            wcmLocalSection = wcdp.getSection(container,refValueId);
                		}
                		authoringDataProvider.setWindowProperty(WCM_OBJECT_KEY,wcmLocalSection,false);
                    }else{
                        throw new WcmException(locale,"server.WebContentEntryRunTime.checkinNotSupported","Unsupported type!");                    	
                    }
                   		
                    // The authoring state now points at the checked-out version as a document;
                    // finish, permissions and the "OutputXML" key all rely on selectedID.
                    authorState.objectStoreName = wcmObjectStoreName;
                    authorState.selectedID = wcmObjectId;
                    authorState.objectType = BaseObject.TYPE_DOCUMENT;
                    
                    String siteName = entryTemplate.getSiteName();
                    authorState.setValue("siteLabelKey", siteName);
                    // Check-in mode: no folder panel, existing properties are loaded in
                    // onStartPage, and onFinish updates and checks in instead of adding.
                    pageMode = 2;
                   
                } else {
                    
                    // Add or convert path. A non-empty path loads the template from an uploaded
                    // file and is saved as the "path" window property; otherwise it is loaded by
                    // id, optionally resolved through the "vsId" version series.
                    if (path != null && path.length() > 0) {
                        loadEntryTemplateByPath(path);
                        authoringDataProvider.setWindowProperty("path", path, false);
                    } else {
                        String vsId = controller.getPageParameterString("vsId");
                        objectId = loadEntryTemplateById(objectStoreName,objectId, vsId);
                    }

                    entryType = entryTemplate.getTypeName();
                    
                    // A local section only gets an empty object here; the object store and class
                    // id are not taken from the template.
                    if (entryType.equals("localsection")) { 
                		wcmLocalSection = wcdp.getNewLocalSection();
                		authoringDataProvider.setWindowProperty(WCM_OBJECT_KEY, wcmLocalSection, false);
                	}else{
                		// Object store and class come from the template and are used to create the
                		// new page, section or conversion.
                		authorState.objectStoreName = entryTemplate.getObjectStoreName();
                        authorState.classID = entryTemplate.getClassDescId();
                        // Page and section get new empty objects. Any other type, i.e. the three
                        // convert-for-web types, gets a conversion bound to the source document id
                        // from the "sourceId" parameter.
                        if(wcmPage == null && entryType.equals("page")){
                        	wcmPage = wcdp.getNewPage(authorState.objectStoreName, authorState.classID);
                        	authoringDataProvider.setWindowProperty(WCM_OBJECT_KEY,wcmPage,false);
                        }else if(wcmPage == null && entryType.equals("section")){
                        	wcmSection = wcdp.getNewSection(authorState.objectStoreName, authorState.classID);
                        	authoringDataProvider.setWindowProperty(WCM_OBJECT_KEY,wcmSection,false);
                        }else{
                        	String documentId = controller.getNewPageParameter("sourceId");
                        	wcmConversion = wcdp.getNewConversion(authorState.objectStoreName, authorState.classID);
                        	wcmConversion.setDocumentId(documentId);
                            authoringDataProvider.setWindowProperty(WCM_OBJECT_KEY,wcmConversion,false);
                        }
                	}
                    siteId = entryTemplate.getSiteId();
                    // Add/convert mode; every test in the class compares pageMode to 2, so 19
                    // takes the add branches everywhere.
                    pageMode = 19;
                }
                
                // Saved for later requests: the template is restored from here, and
                // getPropertiesXML writes EntryTemplateId and EntryTemplateObjectStoreName into
                // the new object's properties.
                authoringDataProvider.setWindowProperty("_entryTemplate", entryTemplate, false);
                authoringDataProvider.setWindowProperty("EntryTemplateId", objectId, false);
                authoringDataProvider.setWindowProperty("EntryTemplateObjectStoreName", objectStoreName, false);
                
                // pageMode and entryType are read back by the restore branch below on requests
                // that carry no "op".
                setWindowProperty("pageMode",new Integer(pageMode),false);
                setWindowProperty("entryType",entryType,false);
                
                // When given, onFinish records "<key>.executedAdd" instead of the plain
                // "executedAdd" flag, so the caller can tell its own add apart.
                String executeAddKey = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("executeAddKey"));
                if (executeAddKey != null && executeAddKey.length() > 0) {
                    authoringDataProvider.setWindowProperty("executeAddKey", executeAddKey, false);
                }                
                
            }
            
            // Clears the global authoring state under "_entryWizardAuthState" at start; onFinish
            // later stores a clone there with the new object's id.
            WcmAuthoringState.setGlobalInstance(authoringDataProvider,null,"_entryWizardAuthState");
            
        }else {
        	// Restore path: the template, type and content object come from window properties
        	// saved on the starting request. Any type other than page, section and localsection is
        	// read back as a conversion.
        	entryTemplate = (WebContentEntryTemplate)authoringDataProvider.getWindowProperty("_entryTemplate"); 
        	entryType = (String)getWindowProperty("entryType");
        	if(entryType.equals("page"))
        		wcmPage = (DpPage)authoringDataProvider.getWindowProperty(WCM_OBJECT_KEY);
        	else if(entryType.equals("section"))
        		wcmSection = (DpSection)authoringDataProvider.getWindowProperty(WCM_OBJECT_KEY);
        	else if(entryType.equals("localsection"))
        		wcmLocalSection = (DpLocalSection)authoringDataProvider.getWindowProperty(WCM_OBJECT_KEY);
        	else
        		wcmConversion = (DpConversion)authoringDataProvider.getWindowProperty(WCM_OBJECT_KEY);
        	
            siteId = entryTemplate.getSiteId();
            // Unboxed straight from the window property, so it relies on the starting request
            // having saved "pageMode".
            pageMode = (Integer)getWindowProperty("pageMode");
        }
        
        // Decoded on every request, so the label reaches setDocumentTitle, the summary and the
        // confirmation prompt.
        sourceLabel = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("sourceLabel"));

        // Panels are added in this order: folder (not in check-in mode, not for local sections),
        // properties, content (not for convertforwebtext) and security (not for local sections).
        // Each adds itself only if its own template instruction allows it, except the content
        // panel.
        if(pageMode != 2 && !entryType.equalsIgnoreCase("localsection")) {
        	configureFolderSelectionPage(pageParam);
        }
        
        configurePropertySelectionPage(pageParam);
        
        if(!entryType.equalsIgnoreCase("convertforwebtext")){
            configureSetContentPage();
        }

        if(!entryType.equalsIgnoreCase("localsection")) {
            configureSecuritySelectionPage();
        }
        
        
        //Add module to training page
        if (pageCount > 0) {
            // Titles and the base wizard setup are needed only when at least one panel will show;
            // with none, onStartPage finishes the wizard at once.
            configureWizardLabels();
            super.initialize();
        }
    }
    
    // -------------------------------------------------------------------------
    //  configureWizardLabels
    //
    private void configureWizardLabels()
    {
    	// In check-in mode entryType was already reduced to page, section or localsection, so the
    	// last case means section. In add mode the last case covers the three convert-for-web
    	// types; for example pageMode 19 with "convertforwebtext" gives the "Convert For Web"
    	// title.
    	if(pageMode == 2){
    		if(entryType.equals("page")) {
    		    setMultiPanelModuleTitle(wsCheckinPageTitle);
    		    // {0} and {1} wrap the word Cancel; the base class fills them in, presumably with
    		    // link markup.
    		    setCancelLinkText(new WcmString(locale,"server.WebContentEntryRunTime.checkinPageClickCancel",
                    "To cancel Check In Page, click {0}Cancel{1}"));
    		}else if(entryType.equals("localsection")) {
                setMultiPanelModuleTitle(wsEditLocalSectionTitle);
                setCancelLinkText(new WcmString(locale,"server.WebContentEntryRunTime.editLocalSectionClickCancel",
                "To cancel Edit Local Section, click {0}Cancel{1}"));
    		}else{
                setMultiPanelModuleTitle(wsCheckinSectionTitle);
                setCancelLinkText(new WcmString(locale,"server.WebContentEntryRunTime.checkinSectionClickCancel",
                "To cancel Check In Section, click {0}Cancel{1}"));
    		}
    	}else{
    		if(entryType.equals("page")) {
    		    setMultiPanelModuleTitle(wsAddPageTitle);
                setCancelLinkText(new WcmString(locale,"server.WebContentEntryRunTime.addPageClickCancel",
                "To cancel Add Page, click {0}Cancel{1}"));
    		}else if(entryType.equals("localsection")) {
                setMultiPanelModuleTitle(wsAddLocalSectionTitle);
                setCancelLinkText(new WcmString(locale,"server.WebContentEntryRunTime.addLocalSectionClickCancel",
                "To cancel Add Local Section, click {0}Cancel{1}"));
    		}else if(entryType.equals("section")) {
    		    setMultiPanelModuleTitle(wsAddSectionTitle);
                setCancelLinkText(new WcmString(locale,"server.WebContentEntryRunTime.addSectionClickCancel",
                "To cancel Add Section, click {0}Cancel{1}"));
    		}else{
    		    setMultiPanelModuleTitle(wsConvertforWebTitle);
                setCancelLinkText(new WcmString(locale,"server.WebContentEntryRunTime.cfwClickCancel",
                "To cancel Convert for Web, click {0}Cancel{1}"));    			
    		}
    	}
    }
    
    // -------------------------------------------------------------------------
    //  onStartPage
    //
   public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
   {
        // The layout check, property loading and validation run only on the starting request;
        // later requests go straight to the base class or to onFinish.
        String pageParam = controller.getNewPageParameter("op");
        if(pageParam != null && 
           (pageParam.equals("StartWizard") || pageParam.equals("UsePageParams"))) {
            
            DpLayout dpLayout = null;
            
            // A template without a layout id skips the approved-layout check. With one, the
            // approved version in the site must carry that same id, otherwise an exception page
            // opens and the panels do not start. For example, template layout "L1" against an
            // approved layout whose id is "L2" is rejected.
            String layoutId = entryTemplate.getLayoutId();
            
            if (layoutId != null) {
            	dpLayout = wcdp.getApprovedLayout(entryTemplate.getObjectStoreName(), siteId, layoutId, false);
                
                if(dpLayout == null || !dpLayout.getApprovedLayoutId().equals(layoutId)) {
                    List exceptions = new ArrayList();
                    exceptions.add(new WcmException(locale,"server.WebContentPropertiesUtil.unApprovedLayoutError",
                            "The layout is not an approved layout.  Modify the entry template to select an approved layout."));
                    WcmPropertiesUtil.openExceptionPage(exceptions,controller,getName(),false,getExceptionPageTitle(),null);
                    return;
                }
            }
            
            Document docPropDescsCE, docReferenceValues, docPropertiesCE, docProperties;
            
            // Check-in: descriptions are loaded for the object's type, and properties and
            // reference values are read from the existing object.
            if (pageMode == 2) {
                
                // A copy holding only the template's component references is saved under
                // "_webContentEntryTemplateKey" and checked against the layout's reference
                // definitions and values.
                if(!entryType.equals("convertforwebtext")){
                    WebContentEntryTemplate tempEntryTemplate = new WebContentEntryTemplate();
                    tempEntryTemplate.copyComponentReferences(entryTemplate.getReferenceDefinitionsNode());
                    authoringDataProvider.setWindowProperty("_webContentEntryTemplateKey",tempEntryTemplate,false);
                    ReferenceDefinitionValidator.validateReferenceValues(tempEntryTemplate,dpLayout.getReferenceDefinitionsXML(false),dpLayout.getReferenceValuesXML(false));
                }
                
                if(entryType.equals("page")){
                	docPropDescsCE = entryTemplate.getPropDescsXML(locale, wcdp, authorState.objectStoreName, authorState.classID, "page");
                	// The object's current reference values and properties seed the panels, and
                	// the approved layout found above replaces the object's layout.
                	docReferenceValues = wcmPage.getReferenceValuesXML(false);//component reference value
                    docPropertiesCE = wcmPage.getPropertiesXML(false);//property
                    wcmPage.setLayout(dpLayout);//layout
                }else if(entryType.equals("section")){
                    docPropDescsCE = entryTemplate.getPropDescsXML(locale, wcdp, authorState.objectStoreName, authorState.classID, "section");
                	docReferenceValues = wcmSection.getReferenceValuesXML(false);
                    docPropertiesCE = wcmSection.getPropertiesXML(false);
                    wcmSection.setLayout(dpLayout);
                }else{
                    docPropDescsCE = entryTemplate.getPropDescsXML(locale, wcdp, authorState.objectStoreName, authorState.classID, "localsection");
                	docReferenceValues = wcmLocalSection.getReferenceValuesXML(false);
                    docPropertiesCE = wcmLocalSection.getPropertiesXML(false);
                    wcmLocalSection.setLayout(dpLayout);                	
                }
                
                // updatePropDescs merges template settings into the class descriptions before the
                // properties are normalized against them, so the normalized document follows the
                // template's order and settings.
                updatePropDescs(docPropDescsCE);
                docProperties = getPropertiesNormalized(docPropDescsCE, docPropertiesCE);               
                // Local sections are not given the promotion flag or the security policy value
                // below.
                if (!entryType.equals("localsection")) {
                    // The flag is "1" only when the user holds the right tested with the 4L mask
                    // and the template's property description also allows it; otherwise "0" is
                    // written into the properties.
                    boolean canPromote = authoringDataProvider.getSecurityRight(authorState.objectStoreName,
                            authorState.selectedID, authorState.objectType, 4L, false);
                    if(canPromote){
                        WcmXMLPropDescs xmlPropDescs = WcmXMLPropDescs.getXMLPropDescs(docPropDescsCE);
                        canPromote = xmlPropDescs.getBooleanProp("{59b5cb00-4d57-11d9-9669-0800200c9a66}", "/wcm:propdef");
                    }
                    WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
                    xmlProperties.setPropertyElement(null, "{59b5cb00-4d57-11d9-9669-0800200c9a66}", canPromote? "1" : "0", 
                            String.valueOf(2), false, null);
                    // The object's current security policy id is kept per selected id, with ""
                    // when it has none, so later steps can compare against it.
                    Element idElement = xmlProperties.getPropertyByName("SecurityPolicy", "/wcm:value/wcm:id");
                    String currentId = WcmXMLUtil.getElementText(idElement);
                    
                    // retrieve and store security policy ID for this document
                    if (currentId != null) 
                        authorState.setValue("securityPolicyID_" + authorState.selectedID, currentId);
                    else
                        authorState.setValue("securityPolicyID_" + authorState.selectedID, "");                
                }
                
                // The object's existing reference values are copied into the template so the
                // content panel starts from them.
                entryTemplate.importComponentReferencesValue(docReferenceValues);
			    // In check-in mode the properties are stored under "OutputXML" plus object store
			    // name plus selected id; getPropertiesXML and completeWizard build the same key
			    // when pageMode is 2.
			    authoringDataProvider.setWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID, docProperties, false);
            } else {	//Add,Convert for web
                // Add or convert: convertforwebtext has no layout and skips reference validation
                // and layout assignment.
                if(!entryType.equals("convertforwebtext")){

                    //Validate reference values
                    ReferenceDefinitionValidator.validateReferenceValues(entryTemplate, dpLayout.getReferenceDefinitionsXML(false),
                            dpLayout.getReferenceValuesXML(false));
                    
                    WebContentEntryTemplate tempEntryTemplate = new WebContentEntryTemplate();
                    tempEntryTemplate.copyComponentReferences(entryTemplate.getReferenceDefinitionsNode());
                    authoringDataProvider.setWindowProperty("_webContentEntryTemplateKey",tempEntryTemplate,false);
                    
                    if(entryType.equals("page")){
                        wcmPage.setLayout(dpLayout);
                    }else if(entryType.equals("section")){
                        wcmSection.setLayout(dpLayout);
                    }else if(entryType.equals("localsection")){
                        wcmLocalSection.setLayout(dpLayout);
                    }else{
                    	// The flag tells the conversion whether it produces a section (true) or a
                    	// page (false).
                    	wcmConversion.setLayout(dpLayout,entryType.equals("convertforwebsection"));
                    }
                }

                // No existing object, so descriptions come from the class only and the normalized
                // properties hold only defaults.
                docPropDescsCE = entryTemplate.getPropDescsXML(locale, wcdp, authorState.objectStoreName, authorState.classID);
                updatePropDescs(docPropDescsCE);
                docProperties = getPropertiesNormalized(docPropDescsCE, null);
                // Plain key for add mode; getPropertiesXML, completeWizard and
                // finishSecuritySelectionPage read it back.
                authoringDataProvider.setWindowProperty("OutputXML", docProperties, false);

                //set the document title value based on the source document label. 
                if(entryType.equalsIgnoreCase("convertforwebpage") || 
                   entryType.equalsIgnoreCase("convertforwebsection") ||
                   entryType.equalsIgnoreCase("convertforwebtext")){
                    // Convert types default their title to the source document label when the
                    // template left it empty.
                    setDocumentTitle(docProperties);
                }

                //Check the folder option to see if we need to display the folder-filing page.
                String displayFolderPage = entryTemplate.getInstructionValue("selectfolder");
                // folderPage exists only when the template's "selectfolder" instruction is "1" and
                // the type is not a local section, the same test configureFolderSelectionPage
                // uses. Its tree is rooted at the folder that method put into navState.
                if (!entryType.equals("localsection") && (displayFolderPage != null) && displayFolderPage.equals("1")){
                    folderPage.getFolderNavigation().setRoot(
                    		navState.objectStoreName, navState.selectedID, navState.objType, navState.selectedLabel);
                }
            }            

            // Date checks apply to the page types only; any problems are shown on the exception
            // page.
            if(entryType.equals("page") || entryType.equalsIgnoreCase("convertforwebpage")){
                List exceptions = WebContentPropertiesUtil.validateWCMDates(entryTemplate, docPropDescsCE,
                        docProperties, locale);
                if(exceptions.size() > 0){
                    WcmPropertiesUtil.openExceptionPage(exceptions,controller,getName(),false,getExceptionPageTitle(),null);
                }                
            }
        }
        
        // With no panels the wizard finishes in this same request.
        if (pageCount > 0) {
            super.onStartPage(request, response);
        } else {
            onFinish(request, response);
        }
   }
   
   // -------------------------------------------------------------------------
   //  getPropertiesNormalized
   //
   private Document getPropertiesNormalized(Document docPropDescsCE,Document docPropertiesCE) throws Exception{
       // Keeps only property descriptions whose issysgen is not 1, whose datatype is not 1, and
       // that are either not system owned or whose setability is not 3. The template normalizes
       // the given properties, or builds defaults when docPropertiesCE is null, for that list.
       List propDescList = XPathUtil.selectNodes(docPropDescsCE.getDocumentElement(), 
               "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc"
               + "[wcm:issysgen!=1][wcm:issysowned!=1 or wcm:setability!=3][wcm:datatype!=1]", XPathUtil.WCM_NS);
       
       return entryTemplate.getPropertiesNormalized(propDescList, docPropertiesCE, true);
   }

    // -------------------------------------------------------------------------
    //  loadEntryTemplateByPath
    //
    private void loadEntryTemplateByPath(String path) throws Exception {
        // The path arrives URL-encoded as a page parameter and is decoded before the folder check.
        path = URLDecoder.decode(path);
        // the template is one written to the upload folder: a path outside it fails as a missing file does
        if (!UploadDownloadFileUtil.isInUploadFolder(controller, path))
            throw new FileNotFoundException(path);
        // The template is read from the file through a buffered transport stream.
        FileInputStream fs = new FileInputStream(path);
        BufferedInputStream bis = new BufferedInputStream(fs);
        TransportInputStream tis = new TransportInputStream(bis);
        entryTemplate.doLoadFromStream(tis);
    }

    // -------------------------------------------------------------------------
    //  loadEntryTemplateById
    //
    private String loadEntryTemplateById(String objectStoreName, String objectId,String vsId) throws Exception {

        // Without a version series id the given object id is loaded and returned as is.
        String id = objectId;
        
        if (objectStoreName != null && objectStoreName.length() > 0) {
        	
            // if version series id exists then get the current version document id
            if (vsId != null && vsId.length() > 0) {
                
                // "release" as object id asks for the current major version of the series, any
                // other value for the current version. For example vsId "V1" with id "release"
                // loads the latest major version of V1 and returns its document id.
                if (objectId.equals("release")) {
                    id = authoringDataProvider.getCurrentMajorVersionDocID (objectStoreName,vsId);
                } else {
                    id = authoringDataProvider.getCurrentVersionDocID (objectStoreName,vsId);
                }
            }
            
            entryTemplate.doLoadFromId(objectStoreName,id);
        } else {
            // An empty or null object store name means no template can be located.
            throw new WcmException(locale,"server.WebContentEntryRunTime.noTemplateSpecified","No Template was specified!");
        }
        return id;       
    }
    
    // -------------------------------------------------------------------------
    //  updatePropDescs
    //
    private void updatePropDescs(Document docPropDescsCE) throws Exception {
        // The template's normalized descriptions are merged into the class descriptions in place,
        // then reordered to follow the template's symbolic-name list when one exists.
        Document docPropDescsET = entryTemplate.getPropDescsNormalized();
        WebContentPropertiesUtil propertiesUtil = new WebContentPropertiesUtil();
        propertiesUtil.updateWCMPropDescs(docPropDescsCE, docPropDescsET, true);
        
        // organize property descriptions
        String propDescsOrderList[] = WcmDesignerPropertiesUtil.getPropDescsList(docPropDescsET);
        
        if (propDescsOrderList != null && propDescsOrderList.length > 0) {
            propertiesUtil.organizePropertyDescritionsBySymbolicName(docPropDescsCE,propDescsOrderList);
        }
        
        //store class properties descriptions into authoring state
        authorState.setValue("WebContentPropertiesInfoPage_classProps" + authorState.objectStoreName + authorState.classID + entryType, docPropDescsCE);
        
    }    
    
    // -------------------------------------------------------------------------
    //  setDocumentTitle
    //  If the document title has no value yet, sets the source document name
    //  as document title.
    //
    private void setDocumentTitle(Document docProperties) throws Exception{
        // Only runs with a source label. A DocumentTitle value that is already set is kept; an
        // empty one gets the label and its state is set to "1", adding a state element when
        // missing. For example an empty title with label "Report.doc" becomes "Report.doc" with
        // state 1.
        if(sourceLabel != null && sourceLabel.length() > 0){
            // check to set default document title as source document name
            ArrayList propNodeList = XMLNodeUtil.getSelectNodeList(docProperties.getDocumentElement(),
                    "objectset/document/properties/property");
            Node documentTitleNode = XMLNodeUtil.getChildNodeWithValue(propNodeList, "symname", "DocumentTitle");
            Node valueNode = XMLNodeUtil.getChildNode(documentTitleNode, "value");
            String value = XMLNodeUtil.getNodeText(valueNode);
            if(value == null || value.length() == 0){
                XMLNodeUtil.setNodeText(valueNode, sourceLabel);
                Node stateNode = XMLNodeUtil.getChildNode(documentTitleNode, "state");
                if(stateNode != null){
                    XMLNodeUtil.setNodeText(stateNode, "1");
                }else{
                    WcmXMLUtil.addChildElement((Element)documentTitleNode, "state","1");
                }
            }
        }        
    }
    
    // -------------------------------------------------------------------------
    // configureSummary
    //
    protected void configureSummary() throws Exception{
        // The site label was stored in the authoring state either by initialize on check-in or by
        // configureFolderSelectionPage on a start request.
        String siteName = (String) authorState.getValue("siteLabelKey");
        addSummaryItem(wsSite, siteName != null ? siteName : wsNotSelected.toString(locale));
        // The folder row appears only in add mode and not for local sections. Without a site it
        // reads "(Not Selected)"; otherwise the navigation label, falling back to the site name.
        if (pageMode != 2 && !entryType.equalsIgnoreCase("localsection")) {
            String sFolder;
            if (siteName == null){
                sFolder = wsNotSelected.toString(locale);
            }else{
                if (navState.selectedLabel == null){
                    sFolder = siteName;
                }else{
                    sFolder = navState.selectedLabel;
                }
            }
            addSummaryItem(wsFolder,sFolder);
        }

        WcmString classString = null;
        // This local sourceLabel hides the field; it is set only for the convert types, through
        // getSourceDocumentLabel, and adds the Source document row.
        String sourceLabel = null;
        WcmString typeString;
        if(entryType.equalsIgnoreCase("page")){
            classString = wsPageClassLabel;
            typeString = wsPage;
        }else if(entryType.equalsIgnoreCase("section")){
            classString = wsSectionClassLabel;
            typeString = wsSection;
        }else if(entryType.equalsIgnoreCase("localsection")){
            typeString = wsLocalSection;
        }else if(entryType.equalsIgnoreCase("convertforwebpage")){
            classString = wsPageClassLabel;
            typeString = wsCFWPage;
            sourceLabel = getSourceDocumentLabel();
        }else if(entryType.equalsIgnoreCase("convertforwebsection")){
            classString = wsSectionClassLabel;
            typeString = wsCFWSection;
            sourceLabel = getSourceDocumentLabel();
        }else{
            classString = wsTextClassLabel;
            typeString = wsCFWText;
            sourceLabel = getSourceDocumentLabel();
        }
        // Local sections have no class row, so classString stays null for them. The class name is
        // also stored as the "class" module property.
        if(!entryType.equalsIgnoreCase("localsection")){
            String className = entryTemplate.getClassDescName();
            addSummaryItem(classString, className != null ? className : wsNotSelected.toString(locale));
            setModuleProperty("class", className);
        }
        // convertforwebtext has no layout row.
        if(!entryType.equalsIgnoreCase("convertforwebtext")){
            String layoutName = entryTemplate.getLayoutName();
            addSummaryItem(wsLayout, layoutName != null ? layoutName : wsNotSelected.toString());
        }
        if(sourceLabel != null){
            addSummaryItem(wsSourceDocument, sourceLabel);
        }
        addSummaryItem(wsEntryType, typeString.toString());
    }
    
    // -------------------------------------------------------------------------
    // getSourceDocumentLabel
    //
    private String getSourceDocumentLabel() throws Exception{
        // Falls back to the localized "undefined name" when no label was passed.
        if(sourceLabel == null)
            return wsNameUndefined.toString(locale);
        else
            return sourceLabel;
    }
    

    // -------------------------------------------------------------------------
    //  onCancel
    //
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
    	// remove the setting from property page if user decided to cancel the wizard
        authoringDataProvider.setClassProperty("WebContentPropertiesInfoPage_classProps" + authorState.objectStoreName + authorState.classID + entryType,null,false);        
        // The saved template and mode are cleared so the next start cannot pick up stale state.
        authoringDataProvider.setWindowProperty("_entryTemplate",null,false);
        setWindowProperty("pageMode",null,false);

        // In add-to-web mode cancel goes straight back to returnUrl; otherwise the base class
        // handles it.
        String mode = (String)authoringDataProvider.getWindowProperty("smode");
        if(mode != null && mode.compareToIgnoreCase("webIntegration")==0){
        	getController().sendRedirect(returnUrl);
        }else{
        	super.onCancel(request,response);
        }
    }
    
    // -------------------------------------------------------------------------
    //  cleanData
    //
    private void cleanData() throws Exception {    	
    	// remove the setting from property page
        authoringDataProvider.setClassProperty("WebContentPropertiesInfoPage_classProps" + authorState.objectStoreName + authorState.classID + entryType,null,false);
    }
    
    // -------------------------------------------------------------------------
    //  onFinish
    //
    public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // The content panel is saved and validated first, when it is the current panel, so its
        // edits reach the template before the reference values are built.
        finishContentPage(request,response);
        
        List referenceDefs = XMLNodeUtil.getChildList(entryTemplate.getReferenceDefinitionsNode(),"referencedefinition");
        
        // Default reference values for the template's reference definitions; the same document is
        // written to every type of object below.
        Document refValuesXML = ReferenceUtil.getDefaultReferenceValuesXML(referenceDefs, entryTemplate.getObjectStoreName(), siteId, searchdp);
        
        // Local sections take no permissions. Editing updates the section through its container;
        // adding inserts it into the container named by the "wcmObjectKey" parameter and saves the
        // returned id under "LocalSection" plus that key.
        if (entryType.equals("localsection")) {
        	wcmLocalSection.setReferenceValuesXML(refValuesXML);
        	if (pageMode == 2) {
            	wcmLocalSection.setPropertiesXML(getPropertiesXML(true));
            	wcdp.updateLocalSection(wcmLocalSection, true, true);
        	}else{
            	wcmLocalSection.setPropertiesXML(getPropertiesXML(true));
                String key = controller.getPageParameterString("wcmObjectKey");
                DpLocalSection container = (DpLocalSection)authoringDataProvider.getClassProperty(key);
            	String objectId = wcdp.addLocalSection(wcmLocalSection, entryTemplate.getObjectStoreName(), siteId, container);
            	authoringDataProvider.setClassProperty("LocalSection" + key, objectId);
        	}
        } else {
    		//Needs to be called before adding the Content Element/checkin.
    		finishSecuritySelectionPage(request,response);

    		// objectId is set only by the add and convert calls; on check-in it stays null and is
    		// passed on as the clone's selectedID.
    		String objectId = null;
			// Compared with the object's class on check-in to decide whether a class change is
			// needed.
			String etClassId = entryTemplate.getClassDescId();
    		
        	if(entryType.equals("page")){
                wcmPage.setReferenceValuesXML(refValuesXML);
                wcmPage.setPropertiesXML(getPropertiesXML(true));
                // getPermissionsXML returns null unless PreservedDirectPermissions is "1", which
                // finishSecuritySelectionPage has just ensured is set.
                wcmPage.setPermissionsXML(getPermissionsXML());

                // On check-in with a changed class, the class is changed first and the update runs
                // with different flags than the plain update; the object is checked in after
                // either update.
                if(pageMode == 2) {
    				if(!etClassId.equals(wcmPage.getClassID())){
    	        		// Change class required to update content item. 
    	        		wcdp.changeClass(etClassId, wcmPage);
    	        		wcdp.updateContentItem(wcmPage, false, true, false);
    	        		wcmPage.doCheckin();
    	           	}else{
    	                wcdp.updateContentItem(wcmPage, true, true, true);
    	        		wcmPage.doCheckin();
    	           	}
                }else{
                	// A new page is filed under the folder held in the authoring state's
                	// selectedID and object store.
                	objectId = wcdp.addPage(wcmPage,authorState.objectStoreName, siteId, authorState.selectedID);
                	
                }
    		}else if(entryType.equals("section")){
                wcmSection.setReferenceValuesXML(refValuesXML);
                wcmSection.setPropertiesXML(getPropertiesXML(true));
                wcmSection.setPermissionsXML(getPermissionsXML());
                if(pageMode == 2) {
    				if(!etClassId.equals(wcmSection.getClassID())){
    	        		// Change class required to update content item. 
    	        		wcdp.changeClass(etClassId, wcmSection);
    	        		wcdp.updateContentItem(wcmSection, false, true, false);
    	        		wcmSection.doCheckin();
    	           	}else{
    	                wcdp.updateContentItem(wcmSection, true, true, true);
    	        		wcmSection.doCheckin();
    	           	}
                }else{
                	// A new section is filed the same way as a new page.
                	objectId = wcdp.addSection(wcmSection,authorState.objectStoreName, siteId, authorState.selectedID);
                }
    		}else{
                wcmConversion.setReferenceValuesXML(refValuesXML);
                wcmConversion.setPropertiesXML(getPropertiesXML(true));
                wcmConversion.setPermissionsXML(getPermissionsXML());
                // Conversion stores the converted result in the selected folder and returns its
                // id.
                objectId = wcdp.doConvertForWeb(wcmConversion,authorState.objectStoreName,siteId,authorState.selectedID);
    		}

            // The flag tells the caller that an add took place, under the caller's own key when it
            // gave one at start.
            String executeAddKey = (String)authoringDataProvider.getWindowProperty("executeAddKey");
            if (executeAddKey != null && executeAddKey.length() > 0) {
                authorState.setValue(executeAddKey + ".executedAdd", Boolean.TRUE);
            } else {
                authorState.setValue("executedAdd", Boolean.TRUE);
            }

            // A clone is published so the caller sees the new object's id as a document, while
            // this wizard's authoring state keeps its folder selection for completeWizard.
            WcmAuthoringState cloneAuthState = (WcmAuthoringState) authorState.clone();
            cloneAuthState.selectedID = objectId;
            cloneAuthState.objectType = BaseObject.TYPE_DOCUMENT;
            WcmAuthoringState.setGlobalInstance(authoringDataProvider,cloneAuthState,"_entryWizardAuthState");
        }

        // completeWizard runs for every type, local sections included, and issues the final
        // redirect or closes the window.
        completeWizard();
    }
    
    // -------------------------------------------------------------------------
    //  completeWizard
    //
    private void completeWizard() throws Exception {

        // Workplace configuration supplies the default object store preferences and the
        // confirmation-view setting used below.
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
        
        //remove the saved property page setting per object store and object type for this entry template
        authoringDataProvider.setClassProperty("WebContentPropertiesInfoPage_classProps" + authorState.objectStoreName + entryTemplate.getClassDescId() + entryType, null, false);
        
        // When no label is known yet it is read from the stored properties XML, using the property
        // named by the site's document-name preference, and falls back to "undefined name" when
        // empty.
        if (authorState.objectLabel == null) {
            WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();
            
            Document docProperties;
            if (pageMode == 2) {
                docProperties = (Document)authoringDataProvider.getWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID);
            }else{
                docProperties = (Document)authoringDataProvider.getWindowProperty("OutputXML");
            }
            WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(docProperties);
            String label = xmlProperties.getPropertyValueByName(prefs.getDocumentNameProperty());
            if( (label == null) || (label.equalsIgnoreCase("")) ){
                label = wsNameUndefined.toString(locale);
            }
            authorState.objectLabel = label;
        }

        // A confirmation page is shown in add-to-web mode, or when the confirm-view setting is 1
        // and the type is not a local section; otherwise the user goes back to returnUrl or the
        // window closes.
        String mode = (String)authoringDataProvider.getWindowProperty("smode");
        if( (mode != null && mode.compareToIgnoreCase("webIntegration")==0) ||
        		((config.getCommonPrefs().getConfirmView() == 1) && !entryType.equalsIgnoreCase("localsection"))) {
            if(!entryType.equalsIgnoreCase("convertforwebpage") &&
               !entryType.equalsIgnoreCase("convertforwebsection") &&
               !entryType.equalsIgnoreCase("convertforwebtext") ) {
    
                // Only page and section fill these; in add-to-web mode a local section reaches the
                // URL with a null id, type 0 and no class.
                String id=null;
                int objectType=0;
                String className=null;
                
                if(entryType.equalsIgnoreCase("page")) {
                	id = wcmPage.getID();
                	objectType = wcmPage.getObjectType();
                    Document properties = wcmPage.getPropertiesXML(false);
                    WcmXMLProperties props = new WcmXMLProperties(properties);
                    className = props.getClassName();
                }else if(entryType.equalsIgnoreCase("section")){
                	id = wcmSection.getID();
                	objectType = wcmSection.getObjectType();
                    Document properties = wcmSection.getPropertiesXML(false);
                    WcmXMLProperties props = new WcmXMLProperties(properties);
                    className = props.getClassName();
                }
                
                // Folder name falls back in steps: "None", then the navigation label if a
                // navigation object store is set, else the authoring label if an authoring store
                // is set, and finally the "folderName" module property when the result is empty.
                String folderName = WebContentEntryRunTime.wsNone.toString(locale);
                if (navState.objectStoreName != null){
                    folderName = navState.selectedLabel;
                } else {    
                    if(authorState.objectStoreName != null){
                        folderName = authorState.selectedLabel;
                    }
                }
                if ((folderName == null) || (folderName.length() == 0)){
                    folderName = (String) getModuleProperty("folderName");
                }
    
                
                // The confirmation page gets mode 1 after an add and 2 after a check-in.
                int confirmMode = 1;
                if (pageMode == 2){
                	confirmMode = 2;
                }
                
                // Labels are encoded before they go into the query string; targetUrl points the
                // ChangePage event at the confirmation JSP.
                String url = getControllerEventUrl("ChangePage") + "&" +
                    "op" + "=" + "startWizard" + "&" +
                    "id" + "=" + id + "&" +
                    "label" + "=" + WcmEncodingUtil.encodeLabel(authorState.objectLabel) + "&" +
                    "objectType" + "=" + WcmParameter.getObjectTypeString(objectType) + "&" +
                    "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(authorState.objectStoreName) + "&" +
                    "class" + "=" + WcmEncodingUtil.encodeLabel(className) + "&" + 
                    "folderName" + "=" + WcmEncodingUtil.encodeLabel(folderName) + "&" +
                    "folderId" + "=" + authorState.selectedID + "&" +
                    "mode" + "=" + confirmMode + "&" +
                    "targetUrl" + "=" + getBasePath() + "/operations/WcmConfirmPrompt.jsp";
                
                // With a "selectEventName" page parameter, the return URL carries that event name
                // and op=checkinMajor.
                if (returnUrl != null && returnUrl.length() > 0) {
            	    String requestParam = null;
            	    String eventName = controller.getPageParameter("selectEventName");
            	    if (eventName != null) {
            		    requestParam = "eventName=" + eventName + "&" + "op" + "=" + "checkinMajor";
            	    }
            	    
                    url += "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(getPageUrl(returnUrl, requestParam));
                }

                // modify the return url if added from add to web dialog
                if(mode != null && mode.compareToIgnoreCase("webIntegration")==0) {
                	
                	// The version series id lets the add-to-web dialog refer to the whole series
                	// of the new object.
                	String vsId = authoringDataProvider.getVersionSeriesIDFromDocID(authorState.objectStoreName, id);
                	
                	// Create the return url to be passed to the add to web dialog page.
                	String newReturnUrl = WcmAddToWebUtil.composeReturnUrl(controller, returnUrl);
                	
                	// The parameters are appended with "?" or "&" depending on whether the URL
                	// already has a query.
                	if(newReturnUrl.indexOf("?") == -1)
                		newReturnUrl += "?";
                	else
                		newReturnUrl += "&";                   			
                	newReturnUrl += "objectStoreName=" + authorState.objectStoreName + "&" +
                		"vsId" + "=" + vsId + "&" +
                		"id" + "=" + id + "&" +
                		"label" + "=" + authorState.objectLabel + "&" +
                		"objectType" + "=" + WcmParameter.getObjectTypeString(objectType);

                	// The confirmation URL is passed on only when the confirm-view setting is 1;
                	// otherwise the parameter is sent empty.
                	if(config.getCommonPrefs().getConfirmView() == 1)
                		newReturnUrl += "&confirmationURL=" + WcmEncodingUtil.encodeURL(url);
                	else
                		newReturnUrl += "&confirmationURL=";

                	controller.sendRedirect(newReturnUrl);
                    
                }else{
                	controller.sendRedirect(url);
                }
            }else{ // converted for web
            	// The prompt names the source document when a label is known, otherwise uses the
            	// generic success text.
            	String prompt = wsConfirmationPrompt2.toString(locale);
            	if(sourceLabel != null && sourceLabel.length() > 0)
            		prompt = wsConfirmationPrompt1.toString(locale, sourceLabel);
                	
                String url = getControllerEventUrl("ChangePage") + "&" +
                	"prompt" + "=" + WcmEncodingUtil.encodeLabel(prompt) + "&" +
                	"mode" + "=" + 1024 + "&" +
                	"targetUrl" + "=" + getBasePath() + "/operations/WcmConfirmPrompt.jsp";

                // The caller is told of the conversion by op=converted on its return URL.
                if (returnUrl != null && returnUrl.length() > 0) {
                	WcmURLBuilder retUrl = new WcmURLBuilder(returnUrl);
                	retUrl.addParameter("op","converted");
                    url += "&" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(retUrl.toString());
                }
              	controller.sendRedirect(url);
            	
            }
        } else {
            // Without a confirmation page, convert types also add op=converted to the return URL;
            // with no return URL the window is closed.
            if (returnUrl != null && returnUrl.length() > 0) {
            	WcmURLBuilder retUrl = new WcmURLBuilder(returnUrl);
            	if(entryType.equalsIgnoreCase("convertforwebpage") ||
            		entryType.equalsIgnoreCase("convertforwebsection") ||
            		entryType.equalsIgnoreCase("convertforwebtext") ){
            		retUrl.addParameter("op","converted"); 
            	}
                getController().sendRedirect(retUrl.toString());
            } else {
                getController().closeWindow();
            }
        }
        
        // The cached property descriptions are cleared after the redirect or close has been
        // issued.
        cleanData();
    }

    // -------------------------------------------------------------------------
    //  getPropertiesXML
    //
	private Document getPropertiesXML(boolean setEntryTemplateProperties) throws Exception {
	    // The key matches the one onStartPage used: suffixed with object store and selected id in
	    // check-in mode, plain "OutputXML" when adding.
	    Document propertiesXML;
        if (pageMode == 2) {
            propertiesXML = (Document) authoringDataProvider.getWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID);
        } else {
            propertiesXML = (Document) authoringDataProvider.getWindowProperty("OutputXML");
        }
        
        if (setEntryTemplateProperties) {
            WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(propertiesXML);
                    
            // The template's object store is written into the properties, falling back to the
            // authoring store when none was saved.
            String objectStoreName = (String) authoringDataProvider.getWindowProperty("EntryTemplateObjectStoreName");
            if (objectStoreName == null || objectStoreName.length() == 0) {
                objectStoreName = authorState.objectStoreName;
            }
            xmlProperties.setPropertyElement(null, "EntryTemplateObjectStoreName", objectStoreName, 
                    String.valueOf(8), false, null);
    
            // The id saved in initialize, which for a version-series load is the resolved document
            // id.
            String entryTemplateId = (String) authoringDataProvider.getWindowProperty("EntryTemplateId");
            xmlProperties.setPropertyElement(null, "EntryTemplateId", entryTemplateId,
                    String.valueOf(5), false, null);
            
        }

	    return propertiesXML;
	}
    
    // -------------------------------------------------------------------------
    //  getPermissionsXML
    //
	private Document getPermissionsXML() throws Exception {
        // Direct permissions are sent only when PreservedDirectPermissions is "1"; otherwise the
        // object gets null. The value must be set beforehand, which finishSecuritySelectionPage
        // does in onFinish.
        String preservedDirectPermission = (String)authorState.getValue("PreservedDirectPermissions");
        Document permissionsXML = null;

        if(preservedDirectPermission.equals("1")) {
            // Check-in permissions are keyed by the selected object, add permissions by the class,
            // matching the keys the security panel and finishSecuritySelectionPage write.
            if (pageMode == 2) {
                permissionsXML = (Document) authoringDataProvider.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.selectedID);
            } else {
                permissionsXML = (Document) authoringDataProvider.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID);
            }
        }
        return permissionsXML;
	}
    
    // -------------------------------------------------------------------------
    //  configureFolderSelectionPage
    //
    private void configureFolderSelectionPage(String pageParam) throws Exception {

    	//Check the folder option to see if we need to display the folder-filing page.
		String displayFolderPage = entryTemplate.getInstructionValue("selectfolder");
        // The folder panel is added only when the template's "selectfolder" instruction is "1".
        if(displayFolderPage != null && displayFolderPage.equals("1")) {

            // The entry type is passed so the panel can adapt to what is being added.
            folderPage = new WebContentEntryFolderWizardPage(1,entryType);
            folderPage.addDataProvider(navigationDataProvider);
            folderPage.addDataProvider(searchdp);
            
            WcmString sFolderPageTitle = new WcmString(locale,"server.WebContentEntryRunTime.FolderPageTitle","Select Folder");
    	    WcmString sFolderPageText = new WcmString(locale, "server.WebContentEntryRunTime.FolderPageText", 
                "Select the {0} and a folder from the list below, and then click Next.",objectStoreLabel.getResource(locale));
    		addPanel(folderPage, sFolderPageTitle, sFolderPageText);
    
            //Check if the entry template locks the selected folder.
            String subfolderBrowsingOnly = entryTemplate.getInstructionValue("constrainfolder");

            // "constrainfolder" set to "1" locks the navigation to the selected folder.
            if (subfolderBrowsingOnly != null && subfolderBrowsingOnly.equals("1")) {
                folderPage.getsiteNavigation().setLockSelectedFolder(true);
            }
    
            // On the start request the navigation state is reset and seeded from the template: the
            // object store as root, and the template's folder when one is set.
            if (pageParam != null && pageParam.equals("StartWizard")) {
                navState.clearData();
                
                String objectStoreName = entryTemplate.getObjectStoreName();
                if (objectStoreName != null && objectStoreName.length() > 0) { 
                    authorState.objectStoreName = objectStoreName;
                    navState.objectStoreName = objectStoreName;
                    navState.objType = BaseObject.TYPE_OBJECT_STORE;
                }
       
                String folderId = entryTemplate.getFolderId();
                if (folderId != null && folderId.length() > 0) {
                    navState.selectedID = folderId;
                    navState.objType = BaseObject.TYPE_FOLDER;
                }
    
                // The site id and label go into the authoring state for the panels and the
                // summary.
                authorState.setValue("SiteIdKey", siteId);
                authorState.setValue("siteLabelKey", entryTemplate.getSiteName());
                // The folder panel is counted only on the start request.
                ++pageCount;
            }
        } else {
            // Without a folder panel the template's folder becomes the target directly, in both
            // the authoring and the navigation state.
            if (pageParam != null && pageParam.equals("StartWizard")) {
                navState.clearData();
                authorState.objectStoreName = entryTemplate.getObjectStoreName();
                authorState.selectedID = entryTemplate.getFolderId();
                authorState.objectType = BaseObject.TYPE_FOLDER;
                navState.objectStoreName = authorState.objectStoreName;
                navState.selectedID = authorState.selectedID;
                navState.objType = BaseObject.TYPE_FOLDER;

                authorState.setValue("SiteIdKey", siteId);
                authorState.setValue("siteLabelKey", entryTemplate.getSiteName());
            }
        }
    }

    // -------------------------------------------------------------------------
    //  configurePropertySelectionPage
    //
    private void configurePropertySelectionPage(String pageParam) throws Exception {
    	
        //Check if a properties page as been specified
        String displayPropertiesPage = entryTemplate.getInstructionValue("setproperties");
    
        // The properties panel is added when "setproperties" is "1"; it runs in mode 2 for
        // check-in and mode 1 otherwise.
        if(displayPropertiesPage != null && displayPropertiesPage.equals("1")) {
            if(pageMode == 2){
                propertyPage = new WebContentEntryPropertiesWizardPage(2);
            }else{
                propertyPage = new WebContentEntryPropertiesWizardPage(1);
            }
            propertyPage.addDataProvider(authoringDataProvider);
            propertyPage.addDataProvider(navigationDataProvider);

            WcmString sPropPageTitle = new WcmString("server.WebContentEntryRunTime.PropPageTitle","Set Properties");
            WcmString sPropPageText = new WcmString("server.WebContentEntryRunTime.PropPageText",
                    "Select an Object {0}, then click Show Properties to set the properties on the new object.  You must fill in all required properties. Click Next to proceed.",
                    classLabel.getResource(locale));
            addPanel(propertyPage, sPropPageTitle, sPropPageText);

            ++pageCount;
        } else {
            // Without a properties panel the class comes straight from the template.
            authorState.classID = entryTemplate.getClassDescId();
        }
       
        // Only on the start request: template version value "0" means check in as major version
        // (TRUE), any other value FALSE, and null leaves the setting unset.
        if (pageParam != null && pageParam.equals("StartWizard")) {
            // Set the Checkin Major Version flag
            String versionValue = entryTemplate.getVersionValue();
            if(versionValue != null){
                if(versionValue.equals("0")){
                    authorState.setValue("checkinAsMajorVersion", Boolean.TRUE);
                }else{
                    authorState.setValue("checkinAsMajorVersion", Boolean.FALSE);
                }
            }else{
                authorState.setValue("checkinAsMajorVersion", null);                
            }
        }        
    }
    
    // -------------------------------------------------------------------------
    //  configureSetContentPage
    //
    private void configureSetContentPage() throws Exception{
    	// The content panel is added whenever this method is called, in mode 2 for check-in and 1
    	// otherwise, and always adds to pageCount.
    	if(pageMode == 2){
    		contentPage = new WebContentEntryContentPage(2);
         }else{
     		contentPage = new WebContentEntryContentPage(1);
     	 }
     	 contentPage.addDataProvider(authoringDataProvider);
         contentPage.addDataProvider(navigationDataProvider);

         WcmString sContentPageTitle = new WcmString(locale,"server.WebContentEntryRunTime.contentPageTitle","Set Content");
         WcmString sContentPageText = new WcmString(locale,"server.WebContentEntryRunTime.contentPageText","Set Content, then Click Next to proceed.");
         addPanel(contentPage, sContentPageTitle, sContentPageText);

         ++pageCount;          
    }

    // -------------------------------------------------------------------------
    //  configureSecuritySelectionPage
    //
    private void configureSecuritySelectionPage() throws Exception {
    	
        //Check if a security page as been specified
        String displaySecurityPage = entryTemplate.getInstructionValue("setsecurity");
    
        // The security panel is added only when "setsecurity" is "1"; it receives pageMode itself,
        // 2 or 19.
        if(displaySecurityPage != null && displaySecurityPage.equals("1")) {
            securityPage = new WebContentEntrySecurityWizardPage(pageMode);
            securityPage.addDataProvider(authoringDataProvider);
            
            WcmString wsSecurityPageTitle = new WcmString(locale,"server.WebContentEntryRunTime.SecurityPageTitle","Set Security");
            WcmString wsSecurityPageText = new WcmString(locale,"server.WebContentEntryRunTime.SecurityPageText",
                    "Set security on the new object. If needed, add new users or groups, change the current settings for a user or group, or remove users or groups from the list. Click Next to proceed.");
            addPanel(securityPage, wsSecurityPageTitle, wsSecurityPageText);

            ++pageCount;
            }
    }
    
    // -------------------------------------------------------------------------
    //  finishSecuritySelectionPage
    //
    // Loads the permissions and security policy from the entry template when
    // the security page is not used, otherwise saves the security page.
    private void finishSecuritySelectionPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String displaySecurityPage = entryTemplate.getInstructionValue("setsecurity");
        String securityPolicyId = entryTemplate.getSecurityPolicyId(); 

        // Only "0" takes this branch; any other value, null included, goes to the branch that
        // saves the security panel.
        if (displaySecurityPage != null && displaySecurityPage.equals("0")) {
            // we are not using the Security Page and must load the values from the Entry Template
            NodeList listPermissions = entryTemplate.getPermissions();
            if(listPermissions != null && listPermissions.getLength() > 0){
                // Template permissions are stored under the class-based key that getPermissionsXML
                // reads in add mode.
                authoringDataProvider.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID, WcmAuthoringUtil.getPermissionsNormalized(authoringDataProvider, entryTemplate), false);
            }

            // The template's security policy is written into the plain "OutputXML" properties when
            // that document exists.
            if (securityPolicyId != null && securityPolicyId.length() > 0) {
                String securityPolicyName = entryTemplate.getSecurityPolicyName();
                Document docProperties = (Document) authoringDataProvider.getWindowProperty("OutputXML");
                
                if (docProperties != null){
                    WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(docProperties);
                    propsXML.setObjectElement("SecurityPolicy", securityPolicyId, securityPolicyName, BaseObject.TYPE_SECURITY_POLICY);
                }
            }
        } else {
            Document docPermissions = null;
            docPermissions = (Document) authoringDataProvider.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID);
            // The template's permissions seed the stored permissions only when none are stored
            // yet, and the panel's own save follows.
            if (docPermissions == null) {
                NodeList listPermissions = entryTemplate.getPermissions();
                if(listPermissions != null && listPermissions.getLength() > 0){
                    authoringDataProvider.setWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID, WcmAuthoringUtil.getPermissionsNormalized(authoringDataProvider, entryTemplate), false);
                }
            }
            securityPage.panelSave(request, response);
        }
        
        //Set the PreservedDirectPermissions if not already set
        String preservedDirectPermission = (String)authorState.getValue("PreservedDirectPermissions");
        // Set once: from the template's security policy when it names one, otherwise "1", which
        // makes getPermissionsXML send the stored permissions.
        if(preservedDirectPermission == null) {
            if (securityPolicyId != null && securityPolicyId.length() > 0) {
                Document securityTemplateXml  = authoringDataProvider.getSecurityTemplateXML(authorState.objectStoreName, securityPolicyId, true);
                WcmXMLSecurityPolicy securityPolicyXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy(securityTemplateXml);
    
                preservedDirectPermission = securityPolicyXML.getPolicyPreservedDirectPermissions();
                authorState.setValue("PreservedDirectPermissions",preservedDirectPermission);
            } else {
                authorState.setValue("PreservedDirectPermissions","1");
            }
        }
    }
       
    
    // -------------------------------------------------------------------------
    //  getReservationId
    //
    private String getReservationId(String objectStoreName, String objectId, String mimeType) throws Exception{
    	String reservationId;
    	
    	// A failed reservation lookup means the object is not checked out; the message is chosen
    	// by MIME type and carries returnUrl.
    	try{
    	    reservationId = authoringDataProvider.getReservationID(objectStoreName,objectId);
    	}catch(WcmException we){
    		WcmException ce;
    		if(mimeType.equalsIgnoreCase("application/x-filenet-sp-page")){
    			ce = new WcmException(locale, "server.WebContentEntryRunTime.PageNotCheckedOut","Page is not currently checked out.");
    		}else{
    			ce = new WcmException(locale, "server.WebContentEntryRunTime.SectionNotCheckedOut","Section is not currently checked out.");
    		}
            ce.setReturnUrl(returnUrl);
            throw ce;
    	}
    	 
        // A null reservation id means the checked-out version cannot be reached.
        if(reservationId == null){
    		WcmException ce;
    		if(mimeType.equalsIgnoreCase("application/x-filenet-sp-page")){
    			ce = new WcmException(locale, "server.WebContentEntryRunTime.cannotAccessPage","Cannot access the checked out page.");
    		}else{
    			ce = new WcmException(locale, "server.WebContentEntryRunTime.cannotAccessSection","Cannot access the checked out section.");
    		}
            ce.setReturnUrl(returnUrl);
            throw ce;
        }
        return reservationId;
    }

    // -------------------------------------------------------------------------
    //  finishContentPage
    //
    // Saves and validates the content page if it is the current panel.
    private void finishContentPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

    	// currentModule is the base class's current panel; the content panel is saved and
    	// validated only when the wizard finishes from it.
    	if(currentModule instanceof WebContentEntryContentPage) {
    	    contentPage.panelSave(request, response);
    	    contentPage.panelValidate();
    	}
    }

    // -------------------------------------------------------------------------
    //  getExceptionPageTitle
    //
    private String getExceptionPageTitle() {
    	// Check-in mode always uses the page title; in add mode a page gets the add title and
    	// every other type the convert-for-web title.
    	if(pageMode == 2){
        	return WcmString.localize(locale, "server.WebContentEntryRunTime.checkinPageExceptionTitle",
                "Check In Page - Warning");
    	}else{
    		if(entryType.equals("page")){
            	return WcmString.localize(locale, "server.WebContentEntryRunTime.addPageExceptionTitle",
                    "Add Page - Warning");
    		}else{
            	return WcmString.localize(locale, "server.WebContentEntryRunTime.cfwPageExceptionTitle",
                "Convert for web page - Warning");
    		}
    	}
    }
    
    // -------------------------------------------------------------------------
    //  getWebContentEntryContentPage
    //
    public WebContentEntryContentPage getWebContentEntryContentPage() {
    	// Null for convertforwebtext, where the content panel is not added.
    	return contentPage;
    }

    // -------------------------------------------------------------------------
    //  getFolderSelectionWizardPage
    //
    public WebContentEntryDesignerFolderWizardPage getFolderSelectionWizardPage() {
    	// Null unless the folder panel was added: add mode, not a local section, and
    	// "selectfolder" set to "1".
    	return folderPage;
    }
    
    // -------------------------------------------------------------------------
    //  getPropertiesWizardPage
    //
    public WebContentEntryPropertiesWizardPage getPropertiesWizardPage() {
    	// Null unless the template's "setproperties" instruction is "1".
    	return propertyPage;
    } 
   
    // -------------------------------------------------------------------------
    //  getSecurityWizardPage
    //
    public WcmEntrySecurityWizardPage getSecurityWizardPage() {
    	// Null for local sections and whenever "setsecurity" is not "1".
    	return securityPage;
    }
}
