/*
 * Runs a multi-panel wizard that declares one or more documents as records under chosen
 * classifications, then routes the result to the calling window. On an op=StartWizard request,
 * initialize reads page parameters into the authoring state and loads a records template, either
 * directly or through an entry template. It caches the template and its settings as window
 * properties on the authoring data provider, checks the document's CanDeclare value, and builds
 * the classifications and properties pages as visible panels or hidden children. onStartPage loads
 * the template's classifications into the data store once per run and either shows the wizard or
 * calls onFinish straight away when both pages are hidden. onFinish collects properties, calls
 * DeclareAsRecord and picks a response by window kind and confirm-view preference, and cleanup
 * clears the shared window, class and authoring state.
 */
package com.fentanix.wcm.apps.server.ui.wizard.records;

import com.fentanix.rm.api.RecordInfo;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.info.records.RMInfoPage;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DeclareRecordsWizard is multipanel module. The first step is to choose a classification (a folder or a record category under 
 * which we wish to declare the document as a record) second step is to fill in any required or hidden properties.
 * Based on the setting of the Records Template the classification and/or properties steps can be hidden.
 */
public class DeclareRecordsWizard extends WcmWizardModule 
{
	
    /**
     * Authoring data provider. Its window properties carry the loaded template and derived
     * settings (ClassificationListAccess, PrimaryClassificationId, RecordsTemplateId and others)
     * from one request to the next, and cleanup sets them back to null.
     */
    protected WcmAuthoringDataProvider adp;
    protected WcmNavigationDataProvider ndp;
    /**
     * Records data provider. It supplies class property descriptions in
     * updatedPropertyDescriptions and performs the declaration itself in onFinish.
     */
    protected RecordsManageDataProvider rdp;
    /**
     * Obtained in initialize after its key is set. Its values (id, label, classificationIds,
     * DOCobjectStoreName, RMobjectStoreName, className) are what later requests and onFinish read
     * back.
     */
    protected WcmAuthoringState authorState;
    protected WcmNavigationState navState;
    /**
     * Stays null when no records template could be identified; restored from the
     * "_declareRecordsTemplate" window property on later requests, and most template-driven steps
     * are skipped while it is null.
     */
    protected DeclareRecordsTemplate template; 	
    protected WcmEntryTemplate entryTemplate;
    protected String returnUrl;
    /**
     * Filled in onStartPage and also written to the data store under the same key;
     * configureSummary and onFinish read the data store copy, not this field.
     */
    protected Document domSelectedClassification;
    protected WcmPropertiesUtil util;
	protected DeclareRecordsClassificationWizardPage classificationsPage;
	protected DeclareRecordsPropertiesWizardPage propertyPage;
    /**
     * Both page settings default to "1", meaning show as a panel, and keep that default when there
     * is no template. With a template they take its instruction values, which may be null; any
     * value other than "1" (null included) makes the page a hidden child.
     */
    protected String propertiesPage = "1";
    protected String classificationPage = "1";
    protected int wizardType=-1;
    
    /**
     * Configurable labels loaded in initialize and used for summary captions and for error message
     * arguments.
     */
    private PrefsLabel objectStoreLabel;
    private PrefsLabel filePlanLabel;
    private PrefsLabel classificationsLabel;
    private PrefsLabel classificationLabel;
    private PrefsLabel classLabel;
    
    protected static final WcmString wsDeclareRecords = new WcmString("server.DeclareRecordsWizard.DeclareRecords","Declare Records");    	
    protected static final WcmString wsCancelText = new WcmString("server.DeclareRecordsWizard.DocumentClickExit","To exit Declare Records, click {0}Cancel{1}");    	
    protected static final WcmString wsClass = new WcmString("server.DeclareRecordsWizard.Class","{0}");
    protected static final WcmString wsNone = new WcmString("server.DeclareRecordsWizard.None","None");
    protected static final WcmString wsNotSelected = new WcmString("server.DeclareRecordsWizard.NotSelected","(Not Selected)");
    protected static final WcmString wsMarker = new WcmString("server.DeclareRecordsWizard.marker","Marker");
	/**
	 * These three texts are compared against template instruction values using Locale.US, so
	 * mapping classificationlistaccess does not depend on the client's locale.
	 */
	protected static final WcmString wsEditable = new WcmString("server.DeclareRecordsWizard.editable","Editable");
	protected static final WcmString wsReadonly = new WcmString("server.DeclareRecordsWizard.readOnly","Read only");
	protected static final WcmString wsHide = new WcmString("server.DeclareRecordsWizard.hide","Hide");
	    
	/**                               
	 * Public Constructor
	 * 
	 * @throws Exception                              
	 */              
	public DeclareRecordsWizard() throws Exception 
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.fentanix.wcm.apps.server.ui.WcmWizardModule#initialize()
	 */
	public void initialize() throws Exception 
	{
		// The controller and locale are set first because every WcmException built below takes the
		// locale.
		controller = getController();
		locale = controller.getClientLocale();
		
        // get necessary objects
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // All three providers are required; if any lookup returns null, initialization stops with
        // a WcmException before any state is touched.
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        rdp = (RecordsManageDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");        	            
        
        if(adp == null || ndp == null || rdp == null) 
            throw new WcmException(locale, "server.DeclareRecordsWizard.NoDataProvider","No data provider");

        // Retrieve the labels for FilePlan related strings
        this.objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
        this.filePlanLabel = LabelConfiguration.getConfiguredLabel("FilePlan");
        this.classificationsLabel = LabelConfiguration.getConfiguredLabel("Classifications");
        this.classificationLabel = LabelConfiguration.getConfiguredLabel("Classification");
        this.classLabel = LabelConfiguration.getConfiguredLabel("Class");
                
        // Both state keys are set before the getInstance calls below; onFinish sets the authoring
        // key again before it reads className back.
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
        WcmNavigationState.setKey("_declareRecordsTemplateRMClassificationNaviState", this);
        authorState = WcmAuthoringState.getInstance(adp);
        navState = WcmNavigationState.getInstance(ndp);
        util = WcmPropertiesUtil.getPropertiesUtil();
        // Kept for onCancel's redirect and as the return URL of the invalid-template exception in
        // configureClassificationsPage.
        returnUrl = controller.getPageParameter("returnUrl");
        String type = controller.getPageParameter("templateType");
        
        // A template cached by an earlier request means the whole setup block below is skipped, so
        // page parameters are only read on the first request of a run.
        template = (DeclareRecordsTemplate)adp.getWindowProperty("_declareRecordsTemplate");
        
        String sPageParam = null;
        sPageParam = controller.getNewPageParameter("op");        

        // reset data provider data
        if(template == null)
        {
        	if(sPageParam != null)
        	{
	    		if (sPageParam.equalsIgnoreCase("StartWizard"))
	        	{
	    			// Drops any selection left from an earlier run and sets "init" to "false", so
	    			// the next onStartPage reloads classifications exactly once.
	    			getDataStore().remove("domSelectedClassification");
		            setWindowProperty("init", "false", false);
		
		            // The store name goes into both DOC and RM keys; the RM key may be overwritten
		            // further down by the template's own object store.
		            String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
		            if(objectStoreName != null && objectStoreName.length() > 0)
		            {
		                authorState.setValue("DOCobjectStoreName", objectStoreName);
		                authorState.setValue("RMobjectStoreName", objectStoreName);
		            }        
		            String objectId = controller.getPageParameter("id");             
		            if(objectId != null && objectId.length() > 0)
		            {
		                authorState.setValue("id", objectId);        
		            }             
		            String classificationIds = controller.getPageParameter("classificationIds");             
		            if(classificationIds != null && classificationIds.length() > 0)
		            {
		                authorState.setValue("classificationIds", classificationIds);        
		            }                                                           
		            String objectLabel = WcmEncodingUtil.decodeLabel(controller.getPageParameter("label"));
		            if(objectLabel != null && objectLabel.length() > 0)
		                authorState.setValue("label", objectLabel);        
		
		            // template id
		            String recordsTemplateId = null;
		            // template object store label
		            String recordsTemplateObjectStoreName = null;
		            // Entry-template path. A templateId of "current" plus vsId becomes the current
		            // version id, and "release" plus vsId becomes the current major version id;
		            // any other templateId is used as given. Without templateId, vsId alone gives
		            // the current version, and with neither the exception page is opened.
		            if(type != null && type.equalsIgnoreCase("_entryTemplate"))
		            {                                             
		                String entryTemplateId = controller.getPageParameter("templateId");
		                String entryTemplateObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("templateObjectStoreName"));
		                String sVerSerId = controller.getPageParameter("vsId");
		                if(entryTemplateId != null && entryTemplateId.length() > 0)
		                {
		                    if (entryTemplateId.equals("current") && sVerSerId != null && sVerSerId.length() > 0)
		                        entryTemplateId = adp.getCurrentVersionDocID(entryTemplateObjectStoreName, sVerSerId);
		                    else if (entryTemplateId.equals("release") && sVerSerId != null && sVerSerId.length() > 0)
		                        entryTemplateId = adp.getCurrentMajorVersionDocID(entryTemplateObjectStoreName, sVerSerId);
		                }
		                else
		                {
		                    if (sVerSerId != null && sVerSerId.length() > 0)
		                        entryTemplateId = adp.getCurrentVersionDocID(entryTemplateObjectStoreName, sVerSerId);
		                    else
		                    {
		                         util.openExceptionPage(new WcmException(locale, 
		                                                     "server.DeclareRecordsWizard.InvalidParameter", 
		                                                     "Not enough information to load template"),                         
		                                                     getController(),
		                                                     getName());
		                        // Leaves initialize with the template still null and without
		                        // configuring any page.
		                        return;
		                    }                        
		                }
		                // The entry template is loaded only to read which records template, and in
		                // which object store, it points to.
		                entryTemplate = new WcmEntryTemplate();
		                entryTemplate.setAuthoringDataProvider(adp);
		                entryTemplate.doLoadFromId(entryTemplateObjectStoreName, entryTemplateId);
		                
		                recordsTemplateId = entryTemplate.getRecordsTemplateId();
		                recordsTemplateObjectStoreName = entryTemplate.getRecordsTemplateObjectStoreName();                             
		            }   
		            else
		            {
		                recordsTemplateId = controller.getPageParameter("templateId");             
		                recordsTemplateObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("templateObjectStoreName"));
		            }  
		
		            // set template
		            if(recordsTemplateId != null && recordsTemplateId.length() > 0 && recordsTemplateObjectStoreName != null && recordsTemplateObjectStoreName.length() > 0)
		            {
		                // Goes from the given id to its version series and back to that series'
		                // current version, so an id of an older version still loads the current
		                // template.
		                String sVerSerId = adp.getVersionSeriesIDFromDocID(recordsTemplateObjectStoreName, recordsTemplateId);
		                recordsTemplateId = adp.getCurrentVersionDocID(recordsTemplateObjectStoreName, sVerSerId);
		
		                template = new DeclareRecordsTemplate();
		                template.setAuthoringDataProvider(adp);
		                template.doLoadFromId(recordsTemplateObjectStoreName, recordsTemplateId);
		                
		                // Caching the template here is what makes later requests skip this setup
		                // block; the id and store name are kept for the web-based response in
		                // onFinish.
		                adp.setWindowProperty("_declareRecordsTemplate", template, false);
		                adp.setWindowProperty("RecordsTemplateId", recordsTemplateId, false);
		                adp.setWindowProperty("RecordsTemplateObjectStoreName", recordsTemplateObjectStoreName, false);
		                
		                
		                // Navigation state is cleared and then pointed at the template's object
		                // store as an object-store-level location.
		                navState.clearData();
		                
		                objectStoreName = template.getObjectStoreName();
		                if(objectStoreName != null && objectStoreName.length() > 0)
		                {
		                    authorState.objectStoreName = objectStoreName;
		                    authorState.setValue("RMobjectStoreName", objectStoreName);
		                    authorState.selectedID = "DeclareAsRecord";  // placeholder selection id
		                    
		                    navState.objectStoreName = objectStoreName;
		                    navState.objType = BaseObject.TYPE_OBJECT_STORE;                        
		                }
		                // The property description merge runs only when the template names a
		                // class, and it needs the template field already set because it reads the
		                // template's normalized descriptions.
		                authorState.classID = template.getClassDescId();
		                if (authorState.classID != null && authorState.classID.length() > 0)
		                	 updatedPropertyDescriptions(authorState.objectStoreName, authorState.classID);
		                
		    			String value = template.getInstructionValue("recordclassaccess");
		    			if(value != null && value.length() > 0)
		    				adp.setWindowProperty("RecordClassAccess", value, false);
		    			
		                // Maps the instruction text to a code: "Editable" becomes "1", "Read only"
		                // becomes "2", "Hide" becomes "4", matched case-insensitively. Any other
		                // value is stored unchanged, for example "2" stays "2".
		                // configureClassificationsPage treats only "1" or the Editable text as
		                // editable.
		                value = template.getInstructionValue("classificationlistaccess");
		                if(value != null && value.length() > 0)
		                {
		                    if (value.equalsIgnoreCase(wsEditable.toString(Locale.US)))
		                        adp.setWindowProperty("ClassificationListAccess", "1", false);
		                    else if (value.equalsIgnoreCase(wsReadonly.toString(Locale.US)))
		                        adp.setWindowProperty("ClassificationListAccess", "2", false);
		                    else if (value.equalsIgnoreCase(wsHide.toString(Locale.US)))
		                        adp.setWindowProperty("ClassificationListAccess", "4", false);
		                    else
		                        adp.setWindowProperty("ClassificationListAccess", value, false);
		                }  
		                
		                // primary classification id
		                value = template.getInstructionValue("primaryclassification");
		                if(value != null && value.length() > 0)
		                    adp.setWindowProperty("PrimaryClassificationId", value, false);  
		                
		                // className is stored in the authoring state for the summary page and for
		                // the recordClass parameter of the confirmation URL.
		                authorState.classID = template.getClassDescId(); 
		                authorState.setValue("className", template.getClassDescName());
		            }
	        	}
             }
        }

            // Runs on every initialize, not just the first, so objectID always reflects the "id"
            // value saved in the authoring state.
            authorState.objectID = (String) authorState.getValue("id");
            if (sPageParam != null && sPageParam.equalsIgnoreCase("StartWizard"))
            {
              // The CanDeclare check happens only on the start request and only when a document id
              // was supplied; with no id, onFinish later substitutes the Marker text.
              if(authorState.objectID != null)
              {
                  authorState.objectType = BaseObject.TYPE_DOCUMENT;
                  
                  // use the obid to check whether user is able to declare this document
                  // get the object store name first
                  String objectStoreName = (String) authorState.getValue("DOCobjectStoreName");
                  // CanDeclare is read from the document's own object store (DOCobjectStoreName);
                  // a missing or false value opens the exception page and ends initialize before
                  // any page is built.
                  String[] props = {"CanDeclare"}; 
                  Hashtable propValues = adp.getPropertyValue(objectStoreName, authorState.objectID, authorState.objectType, props);
                  Boolean canDeclare = (Boolean) propValues.get("CanDeclare");
                  if(canDeclare == null || !canDeclare.booleanValue())
                  {
                      util.openExceptionPage(new WcmException(locale, 
                                   "server.DeclareRecordsWizard.CannotDeclard", 
                                   "Cannot declare this document as a record.", getName()),
                                    getController(),
                                    getName());
                      return;                
                  }
              }
            }            
            authorState.objectLabel = (String) authorState.getValue("label");

            // Template instructions replace the "1" defaults. A template without the instruction
            // yields null, which configures that page as a hidden child.
            if(template != null)
            {
                classificationPage = template.getInstructionValue("recordsclassifications");
            }
            configureClassificationsPage(classificationPage);

            if(template != null)
            {
                propertiesPage = template.getInstructionValue("recordsproperties");
            }
            configurePropertySelectionPage(propertiesPage);
            
            setMultiPanelModuleTitle(wsDeclareRecords);
            setCancelLinkText(wsCancelText); 
            
            // Initialize all wizard pages	
            if ((classificationPage != null && classificationPage.equalsIgnoreCase("1")) ||
                (propertiesPage != null && propertiesPage.equalsIgnoreCase("1")))  // Show Wizard
              super.initialize();

            // Get Help Page
            if (controller.getPageId().equals("wizards/DeclareRecordsWizardAddObject"))
              controller.setHelpPage("wizards/DeclareRecordsWizard");         
	}
	
	/* (non-Javadoc)
	 * @see com.fentanix.wcm.apps.server.ui.WcmWizardModule#onStartPage(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		if(template != null && authorState.classID == null)  // including the entry template case.
			authorState.classID = template.getClassDescId();
		
		// The "init" flag is set to "false" by the start request and switched to "true" here
		// before loading, so the classification load and count check run once per wizard run.
		String sPageParam = (String)getWindowProperty("init");
        if(template != null && sPageParam != null && sPageParam.equalsIgnoreCase("false"))
        {
            setWindowProperty("init", "true", false);                
            // The template's declared count is compared with what actually resolves. For example,
            // 3 listed and 2 resolved, or 3 listed and none resolved, raises a warning-status
            // exception. Because the flag is already "true" and the data store write below is not
            // reached, such a warning leaves no stored selection.
            int count = template.getClassificationsCount();
            String [] rmProperties = RMInfoPage.getRMProperties(1);
            domSelectedClassification = template.getClassifications(ndp, rmProperties);                
            if(domSelectedClassification == null)
            {                                 
                if(count != 0)
                {
                    WcmException ex = new WcmException(locale, "server.DeclareRecordsWizard.InvalidClassificaiton","Warning: Workplace has removed classifications (record categories and/or folders) from this template. The removed classifications either no longer exist or do not allow a record to be declared under them (because they are closed or the standard being used prohibits this).");
                    ex.setStatus(WcmException.STATUS_WARNING);
                    throw ex;
                }
            }
            else
            {
                // cross check to get the result that satisfy the classificationIds    
                int actualCount = WPRMUtil.getClassificationCount(domSelectedClassification);
                if( count != actualCount)
                {
                    WcmException ex = new WcmException(locale, "server.DeclareRecordsWizard.InvalidClassificaiton","Warning: Workplace has removed classifications (record categories and/or folders) from this template. The removed classifications either no longer exist or do not allow a record to be declared under them (because they are closed or the standard being used prohibits this).");
                    ex.setStatus(WcmException.STATUS_WARNING);
                    throw ex;
                }
            }
            
			// When classificationIds came in as a page parameter, the first id picks the RM
			// property set and the selection is narrowed to those ids within the template's object
			// store.
			String classificationIds = (String) authorState.getValue("classificationIds");
			String fpos = template.getObjectStoreName(); 

            // cross check to get the result that satisfy the classificationIds    
            if(classificationIds != null && classificationIds.length() > 0)
            {
                String[] temp = WPRMUtil.transformToStringArray(classificationIds);
                rmProperties = RMInfoPage.getRMProperties(getController(), fpos, temp[0], adp);
                domSelectedClassification = WPRMUtil.getClassifications(ndp, domSelectedClassification, fpos, classificationIds, rmProperties);
            }

			// The data store copy is what configureSummary and onFinish read.
			getDataStore().setValue("domSelectedClassification", domSelectedClassification);
        }        
        
        
        // When both pages are hidden, no panel is shown and the declaration happens immediately
        // through onFinish during this start request.
        if ((classificationPage != null && classificationPage.equalsIgnoreCase("1")) ||
            (propertiesPage != null && propertiesPage.equalsIgnoreCase("1")))  // Show Wizard
          super.onStartPage(request, response);
        else  // Declare record now
        {
          onFinish(request, response);          
        }		
        
    }
    	
    /**
     * Fetches the class's property descriptions from rdp and merges in the template's normalized
     * descriptions. If the template lists an order, it reorders them by symbolic name and stores
     * the result as "recordTemplatePropDescs". It then builds the template's property values from
     * a filtered subset and stores them as "recordTemplateProperties". The template field must be
     * set before this is called.
     */
    protected void updatedPropertyDescriptions(String fpos, String classId) throws Exception
    {
    	WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();
    	Document docPropDescsCE = rdp.getClassProperties(fpos, classId, true);   // classification  (CE)
        Document docPropDescsET = template.getPropDescsNormalized();    // entry template    (ET)
        
        // merge the CE and ET propdesc
        propertiesUtil.updatePropDescs(docPropDescsCE, docPropDescsET, true);
        
        String[] propDescsOrderList = WcmDesignerPropertiesUtil.getPropDescsList(docPropDescsET);
        if (propDescsOrderList!=null && propDescsOrderList.length > 0)
          propertiesUtil.organizePropertyDescritionsBySymbolicName(docPropDescsCE, propDescsOrderList);
        
        adp.setWindowProperty("recordTemplatePropDescs", docPropDescsCE, false);    
        
        // This element exists only to bind the wcm prefix for the XPath query below; it is never
        // appended to the document.
        Element nameSpace = docPropDescsCE.createElement("ns");
        nameSpace.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
        // Keeps property descriptions that are not system generated, are not both system owned and
        // of setability 3, and are not of datatype 1; only these feed the template's property
        // values.
        NodeList propDescs = WcmXPathUtil.getNodeList(docPropDescsCE.getDocumentElement(), 
        											  "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:issysgen!=1][wcm:issysowned!=1 or wcm:setability!=3][wcm:datatype!=1]",
        											  nameSpace);
        Document docProperties = template.getPropertiesNormalized(propDescs, true);
        adp.setWindowProperty("recordTemplateProperties", docProperties, false);			    	
    }

	/**
	 * Builds the classifications page with all three data providers. When the page is hidden or
	 * its list is not editable, it first makes sure some classification source exists.
	 */
	private void configureClassificationsPage(String pageParam) throws Exception
	{
    	classificationsPage = new DeclareRecordsClassificationWizardPage();
	    classificationsPage.addDataProvider(ndp);
	    classificationsPage.addDataProvider(rdp);
	    classificationsPage.addDataProvider(adp);
	    
	    String value = (String) adp.getWindowProperty("ClassificationListAccess");
	    // Validation applies when the page is hidden (null or "0") or when
	    // ClassificationListAccess is set to anything other than "1" or the Editable text; for
	    // example, a read-only code of "2" still requires classifications.
	    if(pageParam == null || pageParam.equalsIgnoreCase("0") || ((value != null && !value.equalsIgnoreCase("1") && !value.equalsIgnoreCase(wsEditable.toString(Locale.US)))))
	    {
	        // Check to make sure there are classification folders
			int count = 0;
			if (template != null)
			  count = template.getClassificationsCount();
			// With no template the count stays 0. Ids are then looked up in the authoring state
			// first and the page parameter second, and if neither supplies any, the thrown
			// exception carries returnUrl.
			if(count == 0)   // if no top folder or record category
			{
			    // If there is no classifications defined, see if one was setup from pager parameter
			    String ids = (String) authorState.getValue("classificationIds");
			    if(ids == null)
			        ids = controller.getPageParameter("classificationIds");
			    if(ids == null || ids.length() == 0)
			    {
			        WcmException ce = new WcmException(locale,
			                "server.DeclareRecordsWizard.InvalidTemplateSettings",
			                "Invalid record template settings: {0} page is marked hidden and there are no {1} defined. Please define a {2} in the declared record template.",
			                        classificationLabel.getResource(locale),classificationsLabel.getResource(locale),classificationLabel.getResource(locale));
			        ce.setReturnUrl(returnUrl);
			        throw ce;
			    }
			}	    	
	    }
        
        // A value of "1" adds the page as a visible panel; otherwise it is added as a named child
        // that still takes part in validation and processing.
        if (pageParam != null && pageParam.equalsIgnoreCase("1"))
        {          		
     		WcmString sClassificationsPageTitle = new WcmString(locale, "server.DeclareRecordsWizard.ClassificationsPageTitle", "Catalog Record");  // Title of second page
        	WcmString sClassificationsPageText = new WcmString(locale, "server.DeclareRecordsWizard.ClassificationsPageText", "Select a {0} and records type, and then click Next.", classificationLabel.getResource(locale));  // Descripton text of second page         	
          addPanel(classificationsPage,sClassificationsPageTitle,sClassificationsPageText);          
        }
        else   // No wizard use this for validation and processing.   
          addChild(classificationsPage, "classificationPage");		
	}

	
	/**
	 * Builds the properties page with the authoring and navigation providers and adds it as a
	 * panel for "1", or as the hidden "PropertiesPage" child otherwise.
	 */
	private void configurePropertySelectionPage(String pageParam) throws Exception
	{
       	propertyPage = new DeclareRecordsPropertiesWizardPage(8);
        propertyPage.addDataProvider(adp);
        propertyPage.addDataProvider(ndp);       
		
        if(pageParam != null && pageParam.equalsIgnoreCase("1"))
        {           
            WcmString sPropPageTitle = new WcmString(locale, "server.DeclareRecordsWizard.PropPageTitle", "Set Properties");   // Title of properties page
            WcmString sPropPageText = new WcmString(locale, "server.DeclareRecordsWizard.PropPageText", "Fill properties.  You must fill in all required properties (indicated with *). Click Next to proceed.");   // Description text of properties page          	
        	
          addPanel(propertyPage,sPropPageTitle,sPropPageText);	          
        }
        else   // No wizard use this for validation and processing.   
            addChild(propertyPage, "PropertiesPage");			
	}

	/**
	 * Adds three summary rows: the object store (authoring state, falling back to navigation
	 * state), the file plans of the stored selection, and the class name. Each row shows the Not
	 * Selected text when its value is null, and the class name is also published as the "class"
	 * module property.
	 */
	protected void configureSummary() throws Exception
    {    
		// This local navigation state hides the field of the same name inside this method.
		WcmNavigationState navState = WcmNavigationState.getInstance(ndp);
        String sObjectStore = authorState.objectStoreName;
        if (sObjectStore==null)
          sObjectStore = navState.objectStoreName;
        addSummaryItem(objectStoreLabel.getResource(locale), sObjectStore==null ? wsNotSelected.toString(locale) : sObjectStore);

        Document domSelectedClassification = (Document)getDataStore().getValue("domSelectedClassification");
        String filePlan = null;
		if(domSelectedClassification != null)
			filePlan =  WPRMUtil.getFilePlans(domSelectedClassification);
		addSummaryItem(filePlanLabel.getResource(locale), filePlan == null ? wsNotSelected.toString(locale) : filePlan);
		
		String sClass = (String)authorState.getValue("className");
		addSummaryItem(wsClass.toString(locale, classLabel.getResource(locale)), sClass == null ? wsNotSelected.toString(locale) : sClass);
		
    	setModuleProperty("class", sClass);
    }
    
    /**
     * Clears all wizard state first, then answers a client window with a cancelled response.
     * Otherwise it redirects to returnUrl when the controller reports it as a local target, and to
     * the application root in any other case.
     */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	cleanup();
    	
    	String windowId = controller.getWindowId();
		if(IntegrationUtil.isClientWindow(windowId))
		{
			// send cancelled response
			IntegrationUtil.sendCancelledResponse(controller);
		}
		else if (returnUrl != null && controller.isLocalTarget(returnUrl))
			response.sendRedirect(returnUrl);  
		else
			response.sendRedirect(request.getContextPath() + "/");
    }
    
	/* (non-Javadoc)
	 * @see com.fentanix.wcm.toolkit.server.WcmMultiPanelModule#onFinish(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
        // A hidden properties page reads its values with processProperties, while a visible one
        // saves its panel input. Either way, a failed panelValidate returns before anything is
        // declared.
        if(propertiesPage == null || propertiesPage.equalsIgnoreCase("0"))
          propertyPage.processProperties(request, response);            
        else
          propertyPage.panelSave(request, response);
        
        if (propertyPage.panelValidate()==false)
          return;

	    // Extra ids are appended only when an "id" exists. For example, "A" plus ids "B,C" gives
	    // "A,B,C", which is then split into three document ids; with no "id", docIds is null and
	    // ids is ignored.
	    String objectIds = (String) authorState.getValue("id");
	    if(objectIds != null)
	    {
	        String ids = controller.getPageParameter("ids");
	        if(ids != null && ids.length() > 0)
	            objectIds = objectIds + "," + ids;
	    }
	    String[] docIds = objectIds != null ? WPRMUtil.transformToStringArray(objectIds) : null;
		Document domSelectedClassification = (Document)getDataStore().getValue("domSelectedClassification");
		// Classification ids come from the stored selection and are reordered using the template's
		// primary classification id.
		String[] folders = WPRMUtil.getClassifications(domSelectedClassification);
		
		//Reorder the ids
		String primaryClassificationId = (String)adp.getWindowProperty("PrimaryClassificationId");
		folders = WPRMUtil.sortClassification(folders, primaryClassificationId);
		
		// The property XML read from the "OutputXML" window property is passed to the declaration
		// unchanged and also used to read the document label.
		Document Properties = (Document) adp.getWindowProperty("OutputXML");
		WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(Properties);
		
		// get remote properties by the object store name
		String objectStore = (String) authorState.getValue("DOCobjectStoreName");
		if(objectStore == null || objectStore.length() == 0)
		    objectStore = authorState.objectStoreName;
          
		// The label becomes the value of the property that the store's preferences name as the
		// document name property.
		WcmObjectStorePrefs osp = WcmWorkplaceConfig.getInstance(controller).getObjectStorePrefs(objectStore);
        // label from the document name property
        authorState.objectLabel = xmlProperties.getPropertyValueByName(osp.getDocumentNameProperty());		
		
		// fpos from entry template
		String rmFPOS = (String) authorState.getValue("RMobjectStoreName");
		
		// The returned record info's id is what the web-based responses below report as
		// recordInfoId.
		RecordInfo recInfo = rdp.DeclareAsRecord(objectStore, docIds, rmFPOS, folders, Properties, null, authorState.classID, false);
		
	    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
		domSelectedClassification = (Document)getDataStore().getValue("domSelectedClassification");
		String filePlan = null;
		if(domSelectedClassification != null)
			filePlan =  WPRMUtil.getFilePlans(domSelectedClassification);
        
		// reset the state
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
        WcmAuthoringState authState = WcmAuthoringState.getInstance(adp);
		String recordClass = (String) authState.getValue("className");
        
		// When the wizard ran without a document id, the Marker text stands in for both the id and
		// the label in the confirmation URL.
		if(authorState.objectID == null)
		{
				authorState.objectID = wsMarker.toString(locale);
				authorState.objectLabel = wsMarker.toString(locale);
				authorState.objectType = BaseObject.TYPE_DOCUMENT;
		}
		
		// Builds a ChangePage event URL that carries op=startWizard, canDeclare=off, the current
		// document, class and file plan values, and a targetUrl of WcmConfirmPrompt.jsp. Labels go
		// through encodeLabel and returnUrl through encodeURL, while classificationIds and
		// templateId are appended exactly as received.
		String entryTemplateId = controller.getPageParameter("templateId");
		String entryTemplateObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("templateObjectStoreName"));	
		String classificationIds = controller.getPageParameter("classificationIds");
		String url = new StringBuffer().append(getControllerEventUrl("ChangePage"))
										.append("&").append("op").append("=").append("startWizard")
										.append("&").append("id").append("=").append(authorState.objectID)
										.append("&").append("label").append("=").append(WcmEncodingUtil.encodeLabel(authorState.objectLabel))	
										.append("&").append("objectType").append("=").append(WcmParameter.getObjectTypeString(authorState.objectType))
										.append("&").append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(authorState.objectStoreName))
										.append("&").append("mode").append("=").append(256)
										.append("&").append("filePlan").append("=").append(WcmEncodingUtil.encodeLabel(filePlan))
										.append("&").append("recordClass").append("=").append(WcmEncodingUtil.encodeLabel(recordClass))
                                        .append("&").append("classificationIds").append("=").append(classificationIds)
                                        .append("&").append("templateId").append("=").append(entryTemplateId)
                                        .append("&").append("templateObjectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(entryTemplateObjectStoreName))							
										.append("&").append("canDeclare").append("=off&")
                                        .append("targetUrl").append("=").append(getBasePath()).append("/operations/WcmConfirmPrompt.jsp")
                                        .append("&").append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(returnUrl)).toString();          
		// For a web-based window, a missing or "false" autoConfirm sends a response with
		// recordInfoId, the template ids when both are set, and the confirmation URL when confirm
		// view is 1. Otherwise, confirm view 1 redirects to the URL with recordInfoId appended,
		// and any other value sends an empty response with return code 0.
		if(IntegrationUtil.isWebBasedWindow(controller))    
		{
			Map parameters = new HashMap();
			CommandCall cc = IntegrationUtil.getCommandCall(controller);
			String autoConfirm = cc.getAutoConfirm();
            if( null==autoConfirm || autoConfirm.equalsIgnoreCase("false"))
			{
				String recordTemplateId = (String) adp.getWindowProperty("RecordsTemplateId");
				String recordTemplateObjectStoreName = (String) adp.getWindowProperty("RecordsTemplateObjectStoreName");
				if(recordTemplateId  != null && recordTemplateObjectStoreName != null)
				{
					parameters.put("templateId", recordTemplateId);
					parameters.put("templateObjectStoreName", recordTemplateObjectStoreName);					
				}
				
				parameters.put("recordInfoId", recInfo.getId());
                if(config.getCommonPrefs().getConfirmView() == 1)	
					parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(url));
				ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
				IntegrationUtil.sendResponse(controller, responseCall); 
			}    			
			else
			{
				if(config.getCommonPrefs().getConfirmView() == 1)	
				{					
					url = new StringBuffer().append(url).append("&").append("recordInfoId").append("=").append(recInfo.getId()).toString();					
					controller.sendRedirect(url);
				}
				else				
				{
					// send final response
					ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
					responseCall.setReturnCode(0);
					IntegrationUtil.sendResponse(controller, responseCall);
				}
			}
		}
		else if(IntegrationUtil.isThickClientWindow(controller))
		{
			// send final response
		    if(config.getCommonPrefs().getConfirmView() == 1)
			{
				controller.sendRedirect(url);	    	
			}
			else
			{
				Map parameters = new HashMap();
				parameters.put("finalResponse", "true");
				ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
				IntegrationUtil.sendResponse(controller, responseCall); 	        	
			}
		}	
		else
		{
			// the server is standalone, proceed as normal
			if(config.getCommonPrefs().getConfirmView() == 1)
			{			
				controller.sendRedirect(url);	    		
			}
			else
			{
				super.onFinish(request, response);
			}
		}			
	}
	
    /**
     * Clears the cached class properties under keys built as "classProps" + object store + class
     * id, with a second variant that adds the EntryTemplateId window property. It then sets the
     * template and settings window properties to null and removes the stored selection. Finally it
     * nulls the authoring state values before the base cleanup runs.
     */
    public void cleanup() throws Exception
    {    	
        // reset data provider data
        adp.setClassProperty("classProps" + authorState.objectStoreName + authorState.classID, null, false);
        rdp.setClassProperty("classProps" + authorState.objectStoreName + authorState.classID, null, false);
        
        // remove class properties stored in the data provider for records. eg), classProps{objectstore}{classdescid}{templateid}
        String entryTemplateId = (String)adp.getWindowProperty("EntryTemplateId");
        adp.setClassProperty("classProps" + authorState.objectStoreName + authorState.classID + entryTemplateId, null, false);        
        adp.setWindowProperty("_declareRecordsTemplate", null, false);
        adp.setWindowProperty("_entryTemplate", null, false);
        adp.setWindowProperty("recordTemplateProperties", null, false);
        adp.setWindowProperty("recordTemplatePropDescs", null, false);
        adp.setWindowProperty("RecordsTemplateId", null, false);
        adp.setWindowProperty("RecordsTemplateObjectStoreName", null, false);
        adp.setWindowProperty("ClassificationListAccess", null, false);
        adp.setWindowProperty("startingFolderId", null, false);             
        adp.setWindowProperty("subfolderbrowsing", null, false);           
        adp.setClassProperty("RMEntityType", null);
        getDataStore().remove("domSelectedClassification");
        
        if(authorState == null)
            authorState = WcmAuthoringState.getInstance(adp);  // get the authoring state from adp    
        // Resetting these values, including "id" and "classificationIds", means a later start
        // request cannot pick up the previous run's document or selection.
        authorState.classID = null;
        authorState.setValue("className", null);
        authorState.setValue("initRMProperties", null);
        authorState.setValue("classificationIds", null);
        authorState.setValue("id", null);
        authorState.setValue("objectStoreName", null);
        authorState.setValue("DOCobjectStoreName", null);
        authorState.setValue("label", null);
        authorState.setValue("RMobjectStoreName", null);    	
    	
    	super.cleanup();
    }	
}
