package com.fentanix.wcm.apps.server.ui.wizard.records;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.info.records.RMInfoPage;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryTempFolderWizardPage;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryTempSecurityWizardPage;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * RecordsTemplateDesignerWizard. It defines the pages used to create or modify a RecordTemplate. 
 */
public class RecordsTemplateDesignerWizard extends WcmWizardModule {
   
    /**
     * ADD mode - creating a new template
     */
    public static final String MODE_ADD = "ADD";
    
    /**
     * MODIFY mode - modifying an existing template
     */    
    public static final String MODE_MODIFY = "MODIFY";

    /**
     *   This attribute in authorState is used to persist Authoring State info from window to window.
     */
    public static final String AUTH_STATE_KEY = "_declareRecordsTemplateRMClassificationAuthState";
    
    /**
     * This attribute is used to persist Navigation State info from window to window.
     */
    public static final String NAVI_STATE_KEY = "_declareRecordsTemplateRMClassificationNaviState";

    // TEXTLINKSBAR LABELS ***********************************************************
    
    /**
     * Create panel title.
     */ 
    protected static final WcmString wsAddTitle = new WcmString(
        "server.RecordsTemplateDesignerWizard.addtitle",
        "Add Declare Records Template");
    
    /**
     * Modify panel title.
     */     
    protected static final WcmString wsModifyTitle = new WcmString(
        "server.RecordsTemplateDesignerWizard.modifytitle",
        "Modify Declare Records Template");

        
    // SUMMARY DISPLAY *****************************************************

    /**
     * Summary of template class name, e.g., "Record Class: Physical Record".
     */
    protected static final WcmString wsRecordClass = new WcmString(
        "server.RecordsTemplateDesignerWizard.recordClass",
        "Record {0}" );        
    
    /**
     * Summary of entry point folder.
     */
     protected static final WcmString wsFolder = new WcmString(
        "server.RecordsTemplateDesignerWizard.folder",
        "Folder");
    
    /**
     * Summary for entry template class.
     */
    protected static final WcmString wsEntryClass = new WcmString(
        "server.RecordsTemplateDesignerWizard.entryClass",
        "Entry Template");
    
       /**
     * Summary of template class name, e.g., "Document Class: Record Template".
     */
    protected static final WcmString wsDocumentClass = new WcmString(
        "server.RecordsTemplateDesignerWizard.documentClass",
        "Document {0}" );
        
    /**
     * Summary when text name/value does not exist.
     */
    protected static final WcmString wsNone = new WcmString(
        "server.RecordsTemplateDesignerWizard.none",
        "None");        

    // CONFIG PANES *****************************************************
    
    /**
     * Config panel step names.
     */ 
    protected static final WcmString wsSteps = new WcmString(
        "server.RecordsTemplateDesignerWizard.steps",
        "Steps");

    /**
     * Config Modify steps title string
     */
     protected static final WcmString wsModifySteps = new WcmString(
        "server.RecordsTemplateDesignerWizard.modify",
        "Modify Template");
    
    /**
     * Config DeclareRecords Define Pane title.
     */     
     protected static final WcmString wsDeclareRecord = new WcmString(
        "server.RecordsTemplateDesignerWizard.workflow",
        "Define Declare Record"); 
        
    /**
     * Config Save Steps title string
     */
     protected static final WcmString wsSaveSteps = new WcmString(
        "server.RecordsTemplateDesignerWizard.save",
        "Save Template");

    /**
     * Summary text when nothing is selected.
     */
     protected static final WcmString wsNotSelected = new WcmString(
	    "server.RecordsTemplateDesignerWizard.notSelected",
	    "(Not Selected)");
     
    /**
     * Cancel text in Add Declare Records mode.
     */
     protected static final WcmString wsCancelAddText = new WcmString(
		"server.RecordsTemplateDesignerWizard.CancelAddText",
		"To exit Add Declare Records, click {0}Exit{1}");
     
    /**
     * Cancel text in Modify Declare Records mode.
     */
     protected static final WcmString wsCancelModText = new WcmString(
		"server.RecordsTemplateDesignerWizard.CancelModText",
		"To exit Modify Declare Records, click {0}Exit{1}");   

     /**
     * Finish text.
     */
    protected static final WcmString wsFinishText = new WcmString(
		"server.RecordsTemplateDesignerWizard.FinishText", 
		"To save, click {0}Finish{1}"); 
		
    
    /**
    * "Editable" in property status item.
    */
   protected static final WcmString wsEditable = new WcmString(
            "server.RecordsTemplateDesignerWizard.editable", "Editable");

    /**
     * "Read only" in property status item.
     */
    protected static final WcmString wsReadonly = new WcmString("server.RecordsTemplateDesignerWizard.Readonly",
            "Read only");

    /**
     * "Hide" in property status item.
     */
    protected static final WcmString wsHide = new WcmString("server.RecordsTemplateDesignerWizard.Hide", "Hide");	 
     
    // DATA MEMBERS 
    
    /* The DataProviders used by this module */
    protected WcmAuthoringDataProvider adp;
    protected WcmNavigationDataProvider ndp;
    protected RecordsManageDataProvider rdp;
    
    /* The Navigation and Authoring States used by this module. */
    protected WcmNavigationState navState;
    protected WcmAuthoringState authorState;
       
    /* Contained panel Modules */
    protected RMClassificationWizardPage rmClassificationPage;
    protected RMPropertiesWizardPage rmPropertiesPage;

    protected WcmEntryTempFolderWizardPage folderAddEntryPage;
    protected RMTempPropertiesWizardPage propertyAddEntryPage;
    protected WcmEntryTempSecurityWizardPage securityAddEntryPage;

    /* Misc data members */
    protected DeclareRecordsTemplate template;
    /**
     * Replaced from the "mode" window property on every initialize.
     */
    protected String sMode = MODE_ADD;
    protected String sType = "document";
    protected Document domSelectedClassification;
    /**
     * Keys are page names. Pages listed here appear under the template root node of the step tree,
     * and all others under the save root node.
     */
    protected Hashtable templateWizard = new Hashtable(); 
    protected WcmTreeNode rootNode;
    protected WcmTreeNode templateRootNode;
    /**
     * Created once in addPanelSelectionAnchor.
     */
    protected WcmTreeNode saveRootNode;

    private PrefsLabel objectStoreLabel;
    private PrefsLabel filePlanLabel;
    private PrefsLabel classificationsLabel;
    private PrefsLabel classificationLabel;
    private PrefsLabel classLabel;

    /**
     * Initialize panels and wizard module.
     */
    public void initialize() throws Exception {
        WcmController controller = getController();
        locale = controller.getClientLocale();
        // get references to the datastores
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        rdp = (RecordsManageDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
        // All three providers are required. The locale is set first so that this error is
        // localized.
        if (adp == null || ndp == null || rdp == null) {
            throw new WcmException(locale,"server.RecordsTemplateDesignerWizard.NoDataProvider", "No data provider");
        }

        objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");        
        filePlanLabel = LabelConfiguration.getConfiguredLabel("FilePlan");
        classificationsLabel = LabelConfiguration.getConfiguredLabel("Classifications");
        classificationLabel = LabelConfiguration.getConfiguredLabel("Classification");      
        classLabel = LabelConfiguration.getConfiguredLabel("Class");
        
        // passed in from a .JSP, or from a Javascript ActionLink.
        String mode = null;   
        String sObjectType = null; 

        String sPageParam = controller.getNewPageParameter("op");
        // State is reset and the template rebuilt only on the StartWizard op; other requests reuse
        // what this block persisted.
        if ((sPageParam != null) && (sPageParam.equalsIgnoreCase("StartWizard"))) {
        	
            // Initializing Authoring,Navigation State,
        	//since there is no difference between Add Entry Template and Modify Entry Template
        	//and they all use same AuthoringState and NavigationState
        	initialStateData();

            template = new DeclareRecordsTemplate();
            template.setAuthoringDataProvider(adp);
       
            //begin read passed in property
            mode = controller.getPageParameter("mode");
            // A missing or empty mode means ADD, so the null checks below always pass.
            if ((mode == null) || (mode.length() == 0)) {
                mode = MODE_ADD;
            }
            if ((mode != null) && (mode.equalsIgnoreCase(MODE_MODIFY))) {
                String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
                String objectId = controller.getPageParameter("id");
                String returnUrl = controller.getPageParameter("returnUrl");
                if (returnUrl == null) {
                    returnUrl = new StringBuffer().append(getBasePath()).append("/WcmCloseWindow.jsp").toString();
                }
                String verSerId = controller.getNewPageParameter("vsId");
                if ((verSerId != null) && (verSerId.length() > 0)) {
                    // A version series id takes precedence over id and is resolved to the current
                    // version of that series.
                    objectId = adp.getCurrentVersionDocID(objectStoreName, verSerId);
                } 

                //only these information exist, then this wizard can begin			
                if ((objectStoreName == null) || (objectStoreName.length() == 0)
                        || (objectId == null)
                        || (objectId.length() == 0) ) {
                    throw new WcmException(locale,"server.RecordsTemplateDesignerWizard.ParameterError", "Wizard do not have enough information to start");
                }
                
                // save parameters
                adp.setWindowProperty(new StringBuffer().append(getName()).append("objectStoreName").toString(), objectStoreName, false);
                adp.setWindowProperty(new StringBuffer().append(getName()).append("objectId").toString(), objectId, false);
                
                // check out the template document
                String reservationId = null;
                try {
                    reservationId = adp.doCheckoutDocument(objectStoreName, objectId, 1, 32);
                } catch (VersioningException e) {
                    // see if it is already checked out by the current user
                    if (!adp.isCheckedOutByCurrenUser(objectStoreName, objectId, 1)) {
                        WcmException ce = new WcmException(locale,"server.RecordsTemplateDesignerWizard.CheckedOutByAnotherUser", "This record template is already checked out by another user.");
                        ce.setTargetException(e);
                        ce.setReturnUrl(returnUrl);
                        throw ce;
                    } else {
                        // doCheckoutDocument failed because user already has this document checked out.
                        // get reservation ID
                        reservationId = adp.getReservationID(objectStoreName, objectId);
                    }
                } catch (Exception e) {
                    // This handler must follow the VersioningException one. Any other failure is
                    // wrapped with its class name and the return URL.
                    WcmException we = new WcmException(locale,"server.WcmEntryDesignerWizard.CheckoutError", "Checkout Exception: {0}", e.getClass().getName());
                    we.setTargetException(e);
                    we.setReturnUrl(returnUrl);
                    throw we;
                }
                // check to see if the user can change permissions if they have change and read
                boolean canChange = adp.getSecurityRight(objectStoreName, reservationId, BaseObject.TYPE_DOCUMENT, 4L, "Permissions");
                // Before refusing, the checkout just taken is cancelled when that is allowed, so
                // the document is not left reserved by a wizard that never starts.
                if (!canChange){
                    boolean canCancelCheckout = adp.canCancelCheckout(objectStoreName, reservationId);
                    if (canCancelCheckout) {
                        adp.doCancelCheckout(objectStoreName, reservationId, 1);
                    }
                    WcmException e = new WcmException(locale,"server.WcmEntryDesignerWizard.DoNotHavePermissionError", "User does not have permission to change this entry template");
                    e.setReturnUrl(returnUrl);
                    throw e;
                }

                // need to save reservation Id in window properties again
                // Several wizard pages use this property.
                setWindowProperty("reservationId", reservationId, false);
                adp.setWindowProperty(new StringBuffer().append(getName()).append("objectStoreName").toString(), objectStoreName, false);
                
                // Need to load info from the entry template itself. Class as well
                template.doLoadFromId(objectStoreName, objectId);
                sObjectType = template.getTypeName();
                
                // update NEW naviState and authoringState that will be used by children pages.
                WcmAuthoringState.setKey(RecordsTemplateDesignerWizard.AUTH_STATE_KEY, this);
                WcmNavigationState.setKey(RecordsTemplateDesignerWizard.NAVI_STATE_KEY, this);
                navState	= WcmNavigationState.getInstance(ndp);
                authorState	= WcmAuthoringState.getInstance(adp);

                // Update the new AppState target objectStore name
                objectStoreName = template.getObjectStoreName();
                
                if (objectStoreName != null && objectStoreName.length() > 0) {
                    navState.objectStoreName = objectStoreName;
                    navState.objType = WcmParameter.getObjectTypeInt("objectstore");
                }
                authorState.objectStoreName = objectStoreName;
                // must add to AuthorState property set.
                // use different property name. If both Author and Navigation States use the same name,
                // state will be overwritten and there will be errors. (error in Navigation Tree if
                // Navi sees Author objectStoreSpec/ID and/or vice versa)
                authorState.setValue("RMobjectStoreName", objectStoreName);
                authorState.objectType = WcmParameter.getObjectTypeInt(sObjectType);
                authorState.selectedID = "DeclareRecordsTemplate";       
                
                // The template gets de-serialized, and it sets "fake" class information that is 
                // correct for the EntryTemplate, not the contained document.  We need to reset it.
                // Get it from the XML property
                String classId = template.getClassDescId();
                if (classId != null) {
                    authorState.originalClassID = classId;
                    authorState.classID = classId;
                    authorState.setValue("className", template.getClassDescName());
                }                   
            } else if (mode != null && mode.equalsIgnoreCase(MODE_ADD)){
                   
                sObjectType = controller.getNewPageParameter("objectType");
                if (sObjectType == null || sObjectType.length() == 0) {
                    sObjectType = "document";
                } 
                
                // Only these three types set the template type, compared case-insensitively. Any
                // other value leaves the template type unset here, though the raw value is still
                // saved as the object type below.
                if (sObjectType.equalsIgnoreCase("document")) {
                    template.setType("document");
                } else if (sObjectType.equalsIgnoreCase("folder")) {
                    template.setType("folder");
                } else if (sObjectType.equalsIgnoreCase("customobject")) {
                    template.setType("customobject");
                }
		
                // if this is coming from the RMClassification page (going back to change classification)
                // the classification will already be saved in the DataStore.  Get it now
                domSelectedClassification = (Document)getDataStore().getValue("domSelectedClassification"); 
                if (domSelectedClassification == null) {
                    // An empty classification document is stored when none exists, so later reads
                    // in this session find a document instead of null.
                    domSelectedClassification = rdp.getEmptyXMLDoc(); 
                    getDataStore().setValue("domSelectedClassification", 
                    domSelectedClassification);
                }           
            }
            // Persisted so that later requests, which skip this block, restore the same template
            // object below.
            adp.setWindowProperty("_declareRecordsTemplate", template, false);

            // Set type
            if (sObjectType != null && sObjectType.length() > 0) {
                sType = sObjectType;
                adp.setWindowProperty("objectType", sType, false);
            }

            // RETURN URL key
            String returnUrl = getController().getPageParameter("returnUrl");
            if (returnUrl == null || returnUrl.length() == 0) {
                // send them back to the previous page
                returnUrl = new StringBuffer().append(getBasePath()).append("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1").toString();
            }
            // Save in authoring data provider so the return URL is kept across requests
            adp.setWindowProperty(new StringBuffer().append(getName()).append("returnUrl").toString(), returnUrl, false);

            // save the mode
            if (mode != null && mode.length() > 0) {
                sMode = mode;
            }
            adp.setWindowProperty("mode", sMode, false);
        }
        
        // restore parameters
        sMode = (String) adp.getWindowProperty("mode", MODE_ADD, true, false);
               
        // sType is "document", "folder", or "customobject" 
        sType = (String) adp.getWindowProperty("objectType");
            
        // template is already persisted in the DataProvider
        template = (DeclareRecordsTemplate) adp.getWindowProperty("_declareRecordsTemplate");

        // CONFIGURE PANELS

        // Choose Record Template style->collection
        configureRMClassificaitonSelectPage();  
        
        // Set Properties Page
        configureRMPropertiesPage();
        
        // Entry Template - Choose folder (ADD only)     
        if( sMode.equalsIgnoreCase(MODE_ADD)){
            // Only ADD gets the folder page, so panel indexes differ by mode. ADD runs
            // classification 0, record properties 1, folder 2, entry properties 3 and security 4;
            // MODIFY drops the folder page. The security page exists only when the site
            // preferences show it.
            configureAddEntryFolderSelectionPage();
        }

        // Entry Template - Set Properties
        configureAddEntryPropertiesSelectionPage();
            
        // Entry Template - Set template permissions
        configureAddEntrySecuritySelectionPage();

        super.initialize();
        
        if (sMode.equalsIgnoreCase(MODE_MODIFY)){
            setMultiPanelModuleTitle(wsModifyTitle);
            setCancelLinkText(wsCancelModText);
        }
        else {
            setMultiPanelModuleTitle(wsAddTitle);
            setCancelLinkText(wsCancelAddText);
        }
   
    }

    /**
     * Handle the on start page event. Set the panel index
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        
        // if this was a callback with a new operation, configure the panel
        String sPageParam = getController().getNewPageParameter("op");
        // Unlike initialize, this match is case-sensitive, so only an op of exactly "StartWizard"
        // reloads the template values into window properties.
        if ((sPageParam != null) && (sPageParam.equals("StartWizard"))) {
            
            // if we are editing an existing record template document,
            // setup all of our "internal" properties and load them from the template
            if(sMode.equalsIgnoreCase(MODE_MODIFY)){
            	String recordClassAccess = template.getInstructionValue("recordclassaccess");
                adp.setWindowProperty("RecordClassAccess", recordClassAccess,false);
                
                String classificationListAccess = template.getInstructionValue("classificationlistaccess");
                if (classificationListAccess != null && classificationListAccess.length() > 0) {
                    // Stored values are compared against the US English labels, so the check does
                    // not depend on the user's locale. "Editable" becomes "1", "Read only" becomes
                    // "2" and "Hide" becomes "4"; any other text passes through unchanged. A
                    // missing or empty value leaves the property unset.
                    if (classificationListAccess.equalsIgnoreCase(RecordsTemplateDesignerWizard.wsEditable.toString(Locale.US))) {
                        adp.setWindowProperty("ClassificationListAccess", "1", false);
                    } else if (classificationListAccess.equalsIgnoreCase(RecordsTemplateDesignerWizard.wsReadonly.toString(Locale.US))) {
                        adp.setWindowProperty("ClassificationListAccess", "2", false);
                    } else if (classificationListAccess.equalsIgnoreCase(RecordsTemplateDesignerWizard.wsHide.toString(Locale.US))) {
                        adp.setWindowProperty("ClassificationListAccess", "4", false);
                    } else {
                        adp.setWindowProperty("ClassificationListAccess", classificationListAccess, false);
                    }
                }
            
                String sHideShow = template.getInstructionValue("recordsclassifications");
                if (sHideShow != null && sHideShow.length() > 0){
                    rmClassificationPage.getEditPage().setHideShow(sHideShow);
                }
                 
                String primaryClassificationId = template.getInstructionValue("primaryclassification");
                adp.setWindowProperty("PrimaryClassificationId", primaryClassificationId, false);
                  
                // persist the starting folder
                String startingFolderId = template.getFolderId(); 

                if (startingFolderId != null) {
                    String objectStore = template.getObjectStoreName();
                    rmClassificationPage.setStartingFolder(objectStore, startingFolderId);
                }
                String temp = template.getInstructionValue("constrainfolder");
                // Only the exact value "1" turns subfolder browsing on; a missing value or any
                // other value means "off".
                if (temp != null && temp.equalsIgnoreCase("1")) {
                    temp = "on";
                } else {
                    temp = "off";
                }
                adp.setWindowProperty("subfolderbrowsing", temp, false);
                
                Document domProperties = template.getPropertiesNormalized(false);
                // Property values and descriptions are stored only when the template yields
                // normalized properties.
                if (domProperties != null){
                    adp.setWindowProperty("recordTemplateProperties", domProperties, false);
                    
                 // Get the classDescription for the class from Content Engine.  
                   
                    authorState.classID = template.getClassDescId();
                    Document docPropDescsCE = rdp.getClassProperties(authorState.objectStoreName, authorState.classID, false /*false - don't want to load full value, speed*/);
                    //this template retrieved from DB
                    Document docPropDescsET = template.getPropDescsNormalized();

                    WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();
                    // Class descriptions from the repository are merged with the ones saved in the
                    // template, then reordered by the template's saved order. With no saved order,
                    // the repository order is kept.
                    propertiesUtil.updatePropDescs(docPropDescsCE, docPropDescsET, false);

                    // sort the list of properties according to the order saved in the template
                    String[] propDescsOrderList = WcmDesignerPropertiesUtil.getPropDescsList(docPropDescsET); 
                    if (propDescsOrderList != null && propDescsOrderList.length > 0) {
                      propertiesUtil.organizePropertyDescritionsBySymbolicName(docPropDescsCE, propDescsOrderList);
                    } 

                    adp.setWindowProperty("recordTemplatePropDescs", docPropDescsCE, false);
                }
                
                sHideShow = template.getInstructionValue("recordsproperties");
                if (sHideShow != null && sHideShow.length() > 0) {
                    rmPropertiesPage.getEditPage().setHideShow(sHideShow);
                }
                // restore classification information stored in the template
                String type = template.getTypeName();
                // Read before the template is replaced below; it is compared with the number of
                // classifications that still resolve.
                int count = template.getClassificationsCount(); 
                String[] rmProperties = null; 
                
                domSelectedClassification = null;
                WcmObjectStorePrefs objectStorePref = WcmWorkplaceConfig.getInstance(controller).getSitePrefs().getObjectStorePrefs(template.getObjectStoreName());
                // allowed containees not yet known: try file plans and classifications first
                if (objectStorePref.getAllowedRMContainees() == 0)  {
                    rmProperties = RMInfoPage.getRMProperties(2);
                    try{
                        domSelectedClassification = template.getClassifications(ndp, rmProperties);
                        objectStorePref.setAllowedRMContainees(2);                
                    }
                    catch (Exception e){
                        objectStorePref.setAllowedRMContainees(1);                
                    }
                }
                rmProperties = RMInfoPage.getRMProperties(objectStorePref.getAllowedRMContainees() );
                // Fetched again only when the probe above produced no document, using the
                // properties for the recorded level.
                if (domSelectedClassification == null) {
                    domSelectedClassification = template.getClassifications(ndp, rmProperties);
                }
                // Having no resolvable classifications is accepted only when the template stored
                // none. If it stored some, or the resolved count differs (for example 3 stored and
                // 2 found), the wizard stops with status 1 rather than dropping them silently.
                if (domSelectedClassification == null) {
                    if (count == 0) {
                        // this does not have classification information, it can be edited
                    } else {
                        // the information is corrupt, return error
                        WcmException ex = new WcmException(locale,"server.RecordsTemplateDesignerWizard.InvalidClassificaiton", "Invalid {0} have been removed", classificationsLabel.getResource(locale));
                        ex.setStatus(WcmException.STATUS_WARNING);
                        throw ex;
                    }
                } else {
                    int actualCount = WPRMUtil.getClassificationCount(domSelectedClassification);
                    if (count != actualCount) {
                        WcmException ex = new WcmException(locale,"server.RecordsTemplateDesignerWizard.InvalidClassificaiton", "Invalid {0} have been removed", classificationsLabel.getResource(locale));
                        ex.setStatus(WcmException.STATUS_WARNING);
                        throw ex;
                    }
                }
                getDataStore().setValue("domSelectedClassification", domSelectedClassification);    
                
                // make a new template instance for the ADD entry pages.
                template = new DeclareRecordsTemplate();
                template.setType(type);
                
                adp.setWindowProperty("_declareRecordsTemplate", template, false);
            }

        }
        
        // Refreshed from the data store on every request, so the summary sees classifications
        // chosen in earlier requests.
        domSelectedClassification = (Document)getDataStore().getValue("domSelectedClassification"); 
        super.onStartPage(request, response);

    }


    /**
     * Overrides the configureSummary method to set custom summary items.
     */
    protected void configureSummary() throws Exception {
        
        // get the selected classification from the data store if not yet loaded
        if (domSelectedClassification == null) {
            domSelectedClassification = (Document)getDataStore().getValue("domSelectedClassification"); 
        }
        String filePlan = null;
        
        if(domSelectedClassification != null  ){
            filePlan = WPRMUtil.getFilePlans(domSelectedClassification);
        }
        addSummaryItem(filePlanLabel.getResource(locale),(filePlan == null? wsNotSelected.toString(locale):filePlan));
        
        // update NEW naviState and authoringState
        WcmAuthoringState.setKey(RecordsTemplateDesignerWizard.AUTH_STATE_KEY, this);
        WcmNavigationState.setKey(RecordsTemplateDesignerWizard.NAVI_STATE_KEY, this);
        
        navState 		= WcmNavigationState.getInstance(rdp);
        authorState 	= WcmAuthoringState.getInstance(adp);
       
        //Add Class summary        
        String className = (String) authorState.getValue("className");
        if(className == null){
            className = template.getClassDescName();
        }
        addSummaryItem(wsRecordClass.toString(locale, classLabel.getResource(locale)),(className == null? wsNotSelected.toString(locale):className));
        
        // switch to the author page and navigation page states
        WcmAuthoringState.setKey("_authorPageState", this);
        WcmNavigationState.setKey("_navigationPageState", this);
        
        navState 		= WcmNavigationState.getInstance(rdp);
        authorState 	= WcmAuthoringState.getInstance(adp);

        //Add objectStore summary
        String sObjectStore = authorState.objectStoreName;
        // The authoring store takes precedence. The navigation store is the fallback, and "(Not
        // Selected)" is shown when both are null.
        if (sObjectStore == null) {
            sObjectStore = navState.objectStoreName;
        }
        addSummaryItem(objectStoreLabel.getResource(locale), (sObjectStore == null ? wsNotSelected.toString(locale) : sObjectStore));
        
        // add entry point folder summary
        if(sMode.equalsIgnoreCase(MODE_ADD)){
            String sFolder = authorState.selectedLabel;
            addSummaryItem(wsFolder,(sFolder == null? wsNotSelected.toString(locale):sFolder));
        }

        String templateClassName = null;

        // Entry Template summary - document class for template
        if (currentPanelNumber >= 3 || sMode.equalsIgnoreCase(MODE_MODIFY)) {
            templateClassName = DeclareRecordsTemplate.CLASS_NAME.toString(locale);
        }
        addSummaryItem(wsDocumentClass.toString(locale, classLabel.getResource(locale)),(templateClassName == null? wsNotSelected.toString(locale):templateClassName));       
 
    }

    /**
     * Construct RecordsClassificationSelectPage.
     */
    protected void configureRMClassificaitonSelectPage() throws Exception   {

        rmClassificationPage = new RMClassificationWizardPage();
        
        rmClassificationPage.addDataProvider(adp);

        WcmString wsClassificationPageTitle = new WcmString(locale, "server.RecordsTemplateDesignerWizard.classificationPageTitle", "Catalog Record");
        WcmString wsClassificationPageText = new WcmString(locale, "server.RecordsTemplateDesignerWizard.classificaitonPageText", 
            "Select a {0}. Click Next to proceed.", classificationLabel.getResource(locale));
        addPanel(rmClassificationPage, wsClassificationPageTitle, wsClassificationPageText);

        // remembered so the step tree can group this page under the template root node
        templateWizard.put(rmClassificationPage.getName(), rmClassificationPage);

    }
    
    /**
     * Construct RMPropertiesWizardPage.
     */
    protected void configureRMPropertiesPage() throws Exception {
        
        // Only ADD and MODIFY create this page, each with its own constructor value.
        if (sMode.equalsIgnoreCase(MODE_ADD)) {
            rmPropertiesPage = new RMPropertiesWizardPage(8);
        } else if (sMode.equalsIgnoreCase(MODE_MODIFY)) {
            rmPropertiesPage = new RMPropertiesWizardPage(23);    
        }
        rmPropertiesPage.addDataProvider(adp);

        WcmString sPropPageTitle = new WcmString(locale,
                "server.RecordsTemplateDesignerWizard.RMPropsPageTitle", "Set Record Properties");
        WcmString sPropPageText = new WcmString(locale,
                "server.RecordsTemplateDesignerWizard.RMPropsPageText",
                "Set Record Properties on the new object. Click Next to proceed.");
        addPanel(rmPropertiesPage, sPropPageTitle, sPropPageText);

        // remembered so the step tree can group this page under the template root node
        templateWizard.put(rmPropertiesPage.getName(), rmPropertiesPage );

    }
    
    /**
     * Construct WcmWizardPage FolderSelector page for entry point folder.
     */
    protected void configureAddEntryFolderSelectionPage() throws Exception   {

        folderAddEntryPage = new WcmEntryTempFolderWizardPage(1);
        // Not registered in templateWizard, so this page and the later entry pages are listed
        // under the save root node.
        folderAddEntryPage.setName("folderAddEntryPage");
        folderAddEntryPage.addDataProvider(adp);
        folderAddEntryPage.addDataProvider(ndp);

        WcmString sFolderPageTitle = new WcmString(locale, "server.WcmEntryDesignerWizard.EntryFolderPageTitle", "Select Folder");
        WcmString sFolderPageText = new WcmString(locale, "server.WcmEntryDesignerWizard.EntryFolderPageText", 
            "Select the {0} and a folder from the list below. Click Next to proceed.", objectStoreLabel.getResource(locale));

        addPanel(folderAddEntryPage, sFolderPageTitle, sFolderPageText);

    }
    
    /**
     * Construct Entry PropertiesWizard page for template properties.
     */
    protected void configureAddEntryPropertiesSelectionPage() throws Exception   {
        
        if (sMode.equalsIgnoreCase(MODE_ADD)) {
            propertyAddEntryPage = new RMTempPropertiesWizardPage(1);
        } else if (sMode.equalsIgnoreCase(MODE_MODIFY)) {
            propertyAddEntryPage = new RMTempPropertiesWizardPage(2);  
        }
        propertyAddEntryPage.setName("propertyAddEntryPage"); 
        propertyAddEntryPage.addDataProvider(adp);
        propertyAddEntryPage.addDataProvider(ndp);

        WcmString sPropPageTitle = new WcmString(locale, "server.WcmEntryDesignerWizard.EntryPropPageTitle", "Set Properties");
        WcmString sPropPageText = new WcmString(locale, "server.WcmEntryDesignerWizard.EntryPropPageText", 
            "Set the properties on the entry template.  You must fill in all required properties (indicated with *). Click Next to proceed.");
        addPanel(propertyAddEntryPage, sPropPageTitle, sPropPageText);

    }
    
    /**
     * Construct SecurityInfoPage for template permissions
     */
    protected void configureAddEntrySecuritySelectionPage() throws Exception  {
        
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        // Without this page securityAddEntryPage stays null. onFinish then saves through the
        // properties page and sends no permissions.
        if (config.getSitePrefs().getShowSecurityPage()) {
            
            if (sMode.equalsIgnoreCase(MODE_ADD)) {
                securityAddEntryPage = new WcmEntryTempSecurityWizardPage(1);
            } else if (sMode.equalsIgnoreCase(MODE_MODIFY)) {
                securityAddEntryPage = new WcmEntryTempSecurityWizardPage(2);
            }
            securityAddEntryPage.setName("securityAddEntryPage"); 
            securityAddEntryPage.addDataProvider(adp);
            securityAddEntryPage.addDataProvider(ndp);

            WcmString sSecurityPageTitle = new WcmString(locale, "server.WcmEntryDesignerWizard.EntrySecurityPageTitle", "Set Security");
            WcmString sSecurityPageText = new WcmString(locale, "server.WcmEntryDesignerWizard.EntrySecurityPageText", 
                "Set security on the new document. If needed, add new users or groups, change the current settings for a user or group, or remove users or groups from the list. Click Finish.");
            addPanel(securityAddEntryPage, sSecurityPageTitle, sSecurityPageText);

        }
    }

    /**
     * Return an instance of the RecordsClassificationWizardPage.
     *
     * @return An instance of the RecordsClassificationWizardPage.
     */
    public RMClassificationWizardPage getRMClassificationWizardPage() {

        return rmClassificationPage;

    }

    /**
     * Return an instance of the RMPropertiesWizardPage.
     *
     * @return An instance of the RMPropertiesWizardPage.
     */
    public RMPropertiesWizardPage getRMPropertiesWizardPage() {
        
        return rmPropertiesPage;

    } 
    
    /**
     * Handle the cancel event by cancelling the checkout.
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        String objectStoreName = (String)adp.getWindowProperty(new StringBuffer().append(getName()).append("objectStoreName").toString());
        String objectId = (String)getWindowProperty("reservationId");
        
        // Only a MODIFY session stores both values, so cancelling an ADD session cancels no
        // checkout. The reservation id must be read before cleanup, which clears it.
        if ((objectStoreName != null) && (objectStoreName.length() > 0)
        && ((objectId != null) && (objectId.length() > 0))) {
            // User not done and cancel checked out document.
            adp.doCancelCheckout(objectStoreName, objectId, 1);
        }
        
        // Cleanup runs before the base cancel handling.
        cleanup();
        super.onCancel(request, response);
        
    }

    /**
     * Save the properties values to the contained module.
     *
     * @param request The servlet request.
     * @param response The servlet response.
     * @param panelNumber The panel index.
     * @param bSkip true to only validate the panel without saving it.
     * @return true if the save was successful or false otherwise.
     */
    protected boolean saveModuleProperties(HttpServletRequest request, HttpServletResponse response, 
        int panelNumber, boolean bSkip) throws Exception {
        
        WcmPanel panel = getPanel(panelNumber);

        if (panel != null) {
    
            WcmUiModule module = panel.uiModule;
            WcmSequencePanelInterface ui = null;            
            // With bSkip the panel is not saved but is still validated. A missing panel, or a
            // module without validation, counts as success.
            if (!bSkip && module instanceof WcmSequencePanelInterface) {

                ui = (WcmSequencePanelInterface)module;
                ui.panelSave(request, response);
        
            } 
            
            if (module instanceof WcmPanelValidationInterface) {
                // We MUST validate here, because setIsFinish will enable the
                // finish button if that panel has been visited before. And this
                // happens in the panelSave.
                return ((WcmPanelValidationInterface) module).panelValidate();
            }
            
        }
        return true;
    }

    /**
     * Overrides the onFinish in WcmWizardModule to save the dataStore data.
     *
     * @param request The servlet request.
     * @param response The servlet response.
     */
    public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // update NEW WcmNavigationState and WcmAuthoringState that is a static class  
        WcmAuthoringState.setKey("_authorPageState", this);
        WcmNavigationState.setKey("_navigationPageState", this);
        
        // These locals shadow the fields and use the page keys, so objectStoreName, selectedID and
        // classID below come from the page-keyed state.
        WcmNavigationState navState 		= WcmNavigationState.getInstance(ndp);
        WcmAuthoringState authorState 	= WcmAuthoringState.getInstance(adp);
        
        Document documentInfo = null;
        Document permissionsInfo = null;
        boolean modifyPermission;
        
        // Stored permissions are sent only when this value is "1". ADD looks them up by store and
        // class id, MODIFY by store and object id.
        String preservedDirectPermission = (String) authorState.getValue("PreservedDirectPermissions");

        // If add mode, add the new template document.
        if (sMode.equalsIgnoreCase(MODE_ADD)) {
        	documentInfo = (Document) adp.getWindowProperty("OutputXMLrecordTemplate");
        	
	    	if (securityAddEntryPage != null) {
	    		// The template's output XML is also placed under "OutputXML" before the security
	    		// page saves.
	    		adp.setWindowProperty("OutputXML", documentInfo, false);
	    		securityAddEntryPage.panelSave(request, response);
                if(preservedDirectPermission != null && preservedDirectPermission.equalsIgnoreCase("1")){
	        		permissionsInfo = (Document) adp.getWindowProperty("objPerms" + authorState.objectStoreName + authorState.classID);
                }
	    	} else {
	    		propertyAddEntryPage.panelSave(request, response);
	    		propertyAddEntryPage.panelValidate();
	    	}

            // The new document carries the fresh template's contents; the content type marks it as
            // a declare records entry template.
            TransportInputStream tis = template.getContents();
            
	    	// adds the document onto the repository
	    	authorState.objectID = adp.addDocument(authorState.objectStoreName, 
	    			authorState.selectedID, authorState.classID, documentInfo, permissionsInfo, tis,
                    "application/x-filenet-declarerecordentrytemplate", false, false);
        }
        else {

            // Panel indexes run from 0 to size minus 1, so this test holds for every valid current
            // panel and the current panel is always saved first. Panels 0 and 1, the
            // classification and record property pages in both modes, are then validated without
            // saving again. A failed validation returns to the wizard with its message.
            int lastPanelIndex = panelList.size();
            // OK, if we are NOT on the last panel, call panelSave to make sure
            // we have all the panel's data saved.
            if (currentPanelNumber < lastPanelIndex) {

                if (!saveModuleProperties(request, response, currentPanelNumber, false)) {
                    // problem with save, return back to wizard,
                    // error message is set by panelValidate in
                    // saveModuleProperties above
                    return;
                }
            }

            // always validate panel zero
            if (!saveModuleProperties(request, response, 0, true)) {
                return;
            }

            // always validate panel one (set properties). 
            if (!saveModuleProperties(request, response, 1, true)) {
                return;
            }
            
            String objectStoreName = (String)adp.getWindowProperty(new StringBuffer().append(getName()).append("objectStoreName").toString());
            String objectId = (String)adp.getWindowProperty(new StringBuffer().append(getName()).append("objectId").toString());     

            
            // Without a stored store name and object id nothing is checked in, and the method goes
            // on to the confirm page or closes.
            if (objectStoreName != null && objectStoreName.length() > 0 
                && objectId != null && objectId.length() > 0) {            
                String reservationId = (String)getWindowProperty("reservationId");
                documentInfo = (Document) adp.getWindowProperty("OutputXMLrecordTemplate");
                if (securityAddEntryPage != null && preservedDirectPermission != null) {
                    String securityId = securityAddEntryPage.getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyId();
                    String securityName = securityAddEntryPage.getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyName();

                    // The security policy is set or removed only when there is output XML and the
                    // user holds this right on the reservation; otherwise the XML is checked in
                    // unchanged.
                    modifyPermission = adp.getSecurityRight(objectStoreName, reservationId, BaseObject.TYPE_DOCUMENT, 262144L, "Permissions");

                    if (documentInfo != null && modifyPermission){
                        WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(documentInfo);

                        // An empty policy id removes the policy property instead of setting an
                        // empty value.
                        if (securityId != null && securityId.length() != 0 ) {
                            propsXML.setObjectElement("SecurityPolicy", securityId, securityName, BaseObject.TYPE_SECURITY_POLICY);
                        }
                        else {
                            propsXML.removePropertyByName("SecurityPolicy");
                        }

                    }

                    if(preservedDirectPermission.equalsIgnoreCase("1")){
                        permissionsInfo = (Document) adp.getWindowProperty("objPerms" + objectStoreName + objectId);
                    }
                }
                else {
                    propertyAddEntryPage.panelValidate();
                }

                // The content checked in is the fresh template created when the wizard started,
                // not the one loaded from the repository.
                authorState.objectID = adp.doCheckinDocument(objectStoreName, reservationId, 
                        1, documentInfo, permissionsInfo,
                        template.getContents(), null, "application/x-filenet-declarerecordentrytemplate",false,false);
            }
        }

        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        
        // Confirm Prompt: redirect to the confirm page if configured
        
        WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs(); 
            
        // A confirm view of 1 redirects to the confirmation page with the new object's id, label
        // and folder; any other value closes the window.
        if ((config.getCommonPrefs().getConfirmView() == 1)) {
              
            String folderLabel = wsNone.toString(locale);
            // The folder label prefers the navigation state whenever it has an object store, even
            // if its label is null.
            if (navState.objectStoreName != null) {
                folderLabel = navState.selectedLabel;
            } else if (authorState.objectStoreName != null) {
                folderLabel = authorState.selectedLabel;
            }
            String label   = wsNone.toString(locale);
            if (documentInfo != null){
                WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(documentInfo);
                // The label is the document name property set in the default object store
                // preferences, read from the output XML.
                label = xmlProperties.getPropertyValueByName(prefs.getDocumentNameProperty());
            }
            authorState.objectLabel = label;
                  
            String url = new StringBuffer().append(getControllerEventUrl("ChangePage"))
                .append("&").append("op").append("=").append("startWizard")
                .append("&").append("id").append("=").append(authorState.objectID)
                .append("&").append("label").append("=").append(WcmEncodingUtil.encodeLabel(authorState.objectLabel))
                .append("&").append("objectType").append("=").append(WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT))
                .append("&").append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(authorState.objectStoreName))
                .append("&").append("class").append("=").append(WcmEncodingUtil.encodeLabel(DeclareRecordsTemplate.CLASS_NAME.toString(locale)))
                .append("&").append("folderName").append("=").append(WcmEncodingUtil.encodeLabel(folderLabel))
                .append("&").append("folderId").append("=").append(navState.selectedID)
                .append("&").append("mode").append("=").append((sMode.equalsIgnoreCase(RecordsTemplateDesignerWizard.MODE_MODIFY) ? 128 : 64))
                .append("&").append("targetUrl").append("=").append(getBasePath()).append("/operations/WcmConfirmPrompt.jsp").toString();
            
            String returnUrl = getController().getPageParameter("returnUrl");
            // The return URL is URL-encoded so that it stays a single parameter; when absent, none
            // is added.
            if (returnUrl != null) {
                url = new StringBuffer().append(url).append("&").append("returnUrl").append("=")
                    .append(WcmEncodingUtil.encodeURL(returnUrl)).toString();
            }
            getController().sendRedirect(url);

        } else {
            // close the window
            super.onCancel(request, response);
        }
            
    }
    
    // Adds the step tree entry for a panel, grouping the template pages under
    // the template root node and the others under the save root node.
    protected void addPanelSelectionAnchor(int panelNumber) throws Exception {
        
        //create the root nodes first
        if(templateRootNode == null || saveRootNode == null){  
            // The root nodes are created once, by the first panel that needs them, and their
            // titles depend on the mode.
            rootNode = stepTreeModule.addRootNode(null, wsSteps,wsSteps.toString(locale) );
            
            if(sMode.equalsIgnoreCase(MODE_ADD)){
                templateRootNode = stepTreeModule.addRootNode(null, wsDeclareRecord, wsDeclareRecord.toString(locale));  
                saveRootNode = stepTreeModule.addRootNode(null, wsSaveSteps, wsSaveSteps.toString(locale));
            }else if(sMode.equalsIgnoreCase(MODE_MODIFY)){
                templateRootNode = stepTreeModule.addRootNode(null, wsModifySteps, wsModifySteps.toString(locale));
               
                saveRootNode = stepTreeModule.addRootNode(null, wsSaveSteps, wsSaveSteps.toString(locale));
            }    
        }
        
        WcmWizardPanel panel = (WcmWizardPanel)getPanel(panelNumber);
        String tabURL = getAnchor("SelectPanel", getFormName(), currentPanelNumber, panelNumber);
        // Step numbers are 1-based: panel 0 titled "Catalog Record" shows as "1. Catalog Record".
        WcmString stepName = new WcmString(locale,"server.RecordsTemplateDesignerWizard.StepName", "{0}. {1}",
            new Integer(panelNumber + 1), panel.title.toString(locale) );
    
        WcmAnchor tabAnchor = new WcmAnchor(tabURL, stepName);
        // Panels that are not yet enabled are still listed, but their anchors are disabled.
        tabAnchor.setDisabled(!isPanelEnabled(panelNumber, false));
        WcmTreeNode node = new WcmTreeNode(tabAnchor, Integer.toString(panelNumber));

        //here is where we add different rootnodes
        String name = panel.uiModule.getName();
        // Module names may carry a prefix up to the first "!". Only the part after it is matched
        // against templateWizard, so "a!b" is looked up as "b".
        int index = name.indexOf("!");

        if(index != -1){
            name = name.substring(index+1);
        }         
        if(templateWizard.containsKey(name)){
            templateRootNode.addChild(node);
        }else {
            saveRootNode.addChild(node);
        }
    }

    
    /**
     * Sets whether the the wizard can be finished.  Each sequence panel from the
     * current one on must allow Finish; panels are marked finished as we go along
     * so the wizard will look similiar on return.
     */
    protected void setIsFinished() throws Exception {
        
        boolean isFinished = true;
        int count = panelList.size();
        // Panels before the current one are marked finished as the loop reaches them. From the
        // current panel on, the first sequence panel that does not allow Finish stops the loop and
        // stays unmarked. Example: with five panels, current panel 1 and panel 3 not finished,
        // panels 0 to 2 are marked and no Finish link is added.
        for (int i = 0; i < count; i++) {
            WcmWizardPanel panel = (WcmWizardPanel) getPanel(i);
            WcmUiModule panelModule = panel.uiModule;
      
            if (panelModule instanceof WcmSequencePanelInterface) {
                if (i >= currentPanelNumber) {

                    // see if this panel will allow finish
                    if (!((WcmSequencePanelInterface)panel.uiModule).isFinished()) {
                        isFinished = false;
                        break;
                   }
                }
                panel.isFinished = true;
            }
        }
        
        // Only MODIFY adds this extra Finish link, and only before the last panel.
        if (sMode.equalsIgnoreCase(MODE_MODIFY)){
            // add a Finish link if we are not at the last panel
           if (currentPanelNumber < count -1){ 
                if (isFinished) {
                    addFinishButton();
                }
            }
        }
    }
    
    private void addFinishButton() throws Exception {
        WcmTextLinksBar textLinksBar = getTextLinksBar();
        String formName = getFormName();
        String anchor = "";
        anchor = getAnchor("Finish", formName, currentPanelNumber);
        if (formName != null) {
            // The appended script empties the href of the element with id "finishWizard" once
            // clicked. That id must match the one passed to addItemWithId below.
            anchor =  new StringBuffer().append(anchor).append("document.getElementById('finishWizard').href='';").toString();
        }
        textLinksBar.addItemWithId(0, wsFinishText, anchor, "finishWizard");
    }

     /** 
     * Sets the current operation mode.
     *  
     * @param mode Add or Modify 
     */ 
    public void setMode(String mode) {
        // initialize replaces this with the stored "mode" window property on every request.
        sMode = mode;
    }        

    /**
     * Frees resources before finish/cancel this wizard.
     *
     */
    public void cleanup() throws Exception {
          
        // The providers are looked up again when the fields are still null, since cleanup does not
        // depend on initialize having set them.
        if (adp == null) {
            adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        }
        if (rdp == null) {
            rdp = (RecordsManageDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
        }
        
        // reset the main templete properties, since they are persisted by the dataprovider
        // and might get used by another window
        getController().getDataStore().remove("organizePropertiesList");
  
        adp.setWindowProperty("_declareRecordsTemplate", null, false);
        adp.setWindowProperty("recordTemplateProperties", null, false);
        adp.setWindowProperty("recordTemplatePropDescs", null, false);
       
        adp.setClassProperty("usePropDesc", null);
        
        getDataStore().remove("domSelectedClassification");
        adp.setClassProperty("RMEntityType", null);
        
        //get the author state with the wizard key to clear its class properties
        WcmAuthoringState.setKey(RecordsTemplateDesignerWizard.AUTH_STATE_KEY, this);
        authorState = WcmAuthoringState.getInstance(adp);
        // These keys use the wizard-keyed state's store and class id, so they must be built before
        // the class id is cleared below.
        adp.setClassProperty(new StringBuffer().append("classProps").append(authorState.objectStoreName).append(authorState.classID).toString(), null, false);
        rdp.setClassProperty(new StringBuffer().append("classProps").append(authorState.objectStoreName).append(authorState.classID).toString(), null, false);
        authorState.classID = null;
        authorState.setValue("className", null);
        authorState.setValue("initRMProperties",null);
        setWindowProperty("reservationId", null, false);
  
        // Cleanup should wipe out all the data that may affect the 
        // contained modules.
        super.cleanup();

    }
    
    /**
     * Prepare all the states and dataProviders
     */
    protected void initialStateData() throws Exception {
        
        // reset the main templete properties, since they are persisted by the dataprovider
        // and might get used by another window
        getDataStore().remove("domSelectedClassification");
        
        //clear both author and nav states, under the wizard keys and the page keys
        WcmAuthoringState.setKey(RecordsTemplateDesignerWizard.AUTH_STATE_KEY, this);
        // Both the wizard-keyed and the page-keyed states are cleared, so no store, class or
        // folder from an earlier wizard carries into this one. The page keys are left selected on
        // return.
        WcmAuthoringState authorState 	= WcmAuthoringState.getInstance(adp);
        authorState.clearObjectStoreData();
      
        WcmAuthoringState.setKey("_authorPageState", this);
        authorState 	= WcmAuthoringState.getInstance(adp);
        authorState.clearObjectStoreData();      
        
        WcmNavigationState.setKey(RecordsTemplateDesignerWizard.NAVI_STATE_KEY, this);
        WcmNavigationState navState 	= WcmNavigationState.getInstance(ndp);
        navState.clearData();
        
        WcmNavigationState.setKey("_navigationPageState", this);
        navState 	= WcmNavigationState.getInstance(ndp);
        navState.clearData();          
    }

}
