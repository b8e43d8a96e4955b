/*
 * Presents a page for declaring one document, or chosen versions of its version series, as
 * records, then hands off to a declare wizard page or to an external classification wizard. On a
 * request whose "op" is StartWizard, initialize reads the page parameters and saves mode, return
 * URL and selection as module properties. Later calls read them back from those properties. It
 * also rejects a document that is declared or not declarable, and assembles the child modules.
 * onStartPage decides whether the classify choice appears, render preselects a version and writes
 * the form, and the onSelect, onAccept, onExit and onFinishClassify handlers check selections and
 * redirect. Shared authoring state comes from WcmAuthoringState.getInstance, each time after a
 * setKey call that names which state is wanted.
 */
package com.fentanix.wcm.apps.server.ui.operation.records;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.info.WcmVersionSeriesInfoPage;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.select.SelectDeclareMode;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Presents the UI to select the objects to declare as Records.
 * <br>The DeclareRecordsSelectOperation class presents the Declare Record
 * UI when implementing the Declare Record command through the UI.
 * <p>The DeclareRecordsSelectOperation class provides declaring verions of a document series 
 * as records.
 * <p>The use case involves the declaration of one or more versions of a
 * document in one IBM FileNet object store.
 * The user interface shows the declare options and, in version mode,
 * the version series of the document including information about whether the versions can be declared.
 * A user selects the versions and clicks the <i>accept</i> button to
 * declare the versions.
 */
public class DeclareRecordsSelectOperation extends WcmWorkplaceLayoutModule {
    
    /**
     * Used only for the debug trace in onStartPage that shows how the entry template setting was
     * resolved.
     */
    private static final InternalApplicationLogger iaLogger = 
        new InternalApplicationLogger(DeclareRecordsSelectOperation.class);
    
    /**
     * Used as both operation title and path title when docStyleMode is STYLE_VERSION;
     * wsTitleLabel2 is used in every other case.
     */
    protected static final WcmString wsTitleLabel1 = new WcmString(
        "server.DeclareRecordsSelectOperation.TitleLabel1", "Declare Versions As Record");
    protected static final WcmString wsTitleLabel2 = new WcmString(
        "server.DeclareRecordsSelectOperation.TitleLabel2", "Declare As Record");
    protected static final WcmString wsTitleInfo = new WcmString(
        "server.DeclareRecordsSelectOperation.TitleInfo",
        "(Version Series)");
    protected static final WcmString wsPathLabel = new WcmString(
        "server.DeclareRecordsSelectOperation.PathLabel",
        "(Version");
    /**
     * wsSelectText and wsUnSelectText are the two captions UiButton chooses between according to
     * pageMode.
     */
    protected static final WcmString wsSelectText = new WcmString(
        "server.DeclareRecordsSelectOperation.SelectText",
        "Select");
    protected static final WcmString wsUnSelectText = new WcmString(
        "server.DeclareRecordsSelectOperation.UnSelectText",
        "Unselect");    
    protected static final WcmString wsAccept = new WcmString(
        "server.DeclareRecordsSelectOperation.continue",
        "To Declare Versions As Record, click {0}Accept{1}");
    protected static final WcmString wsClose = new WcmString(
        "server.DeclareRecordsSelectOperation.close",
        "To exit without Declare, click {0}Close{1}");
    /**
     * Fallback label when the store's configured document name property has no value, used both in
     * initialize and in onFinishClassify.
     */
    protected static final WcmString  wsUndefinedName = new WcmString(
        "server.DeclareRecordsSelectOperation.undefinedName",
        "undefined name");
    protected static final WcmString  wsRemove = new WcmString(
        "server.DeclareRecordsSelectOperation.remove",
        "Remove");
    protected static final WcmString wsSelectedTemplate = new WcmString(
    	"server.DeclareRecordsSelectOperation.SelectedTemplate",
    	"Selected Declare Record Template:");
    /**
     * Heading that UiListView.render writes above the version table.
     */
    protected static final WcmString wsSelectedVersion = new WcmString(
    	"server.DeclareRecordsSelectOperation.SelectedVersions",
    	" Selected Versions to Declare:");
    protected static final WcmString wsSelectTemplate = new WcmString(
    	"server.DeclareRecordsSelectOperation.SelectFrom",
    	"Select Declare Record Template");
    protected static final WcmString wsBrowseTemplate = new WcmString(
    	"server.DeclareRecordsSelectOperation.BrowseTemplate",
    	"Browse/Search for Declare Record Template");
     protected static final WcmString wsSelectVersionsText = new WcmString(
    	"server.DeclareRecordsSelectOperation.SelectVersionsText",
    	"To select different items, click {0}Select Versions{1}");
     /**
      * Passed as the heading text to the SelectDeclareMode child when it is built in initialize.
      */
     protected static final WcmString wsDeclareTitle = new WcmString(
     	"server.DeclareRecordsSelectOperation.declareTitle",
     	"Declare as Record Option:");
     /**
      * onStartPage sets this as the path view title, replacing the title chosen in initialize.
      */
     protected static final WcmString wsPath = new WcmString(
     	"server.DeclareRecordsSelectOperation.path",
     	"Document");
    
    /**
     * Both providers are required; initialize throws if either cannot be found.
     */
    protected WcmAuthoringDataProvider authoringDataProvider;
    protected WcmNavigationDataProvider navigationDataProvider;
    
    /**
     * Optional in the controller: when none is registered, initialize creates one and registers it
     * so canClassifyRecord always has a provider to query.
     */
    protected RecordsManageDataProvider recordsManageDataProvider;

    /**
     * Holds the document being declared (store, id, type, label, version series id), fetched under
     * the key "_declareRecordsTemplateRMClassificationAuthState"; onAccept later reassigns this
     * field to the "SelectTemplate" state.
     */
    protected WcmAuthoringState authorState;
    protected WcmNavigationState naviState;
    
    protected PathView titlePathview = new PathView();
    protected UiSeperator uiSeperator = new UiSeperator(1);
    protected WcmTextLinksBar linksBar = new WcmTextLinksBar();
    
    /**
     * Lays out selectRecordTemplate, and in version mode also versionListView, one per table row.
     */
    protected Renderer uiWrapper = new Renderer();
    protected UiButton uiButton;
    /**
     * Created only in version mode and stays null in document mode; onStartPage and render touch
     * it only after checking docStyleMode.
     */
    protected UiListView versionListView;
   
    protected SelectDeclareMode selectRecordTemplate;
    
    /**
     * Cached copy of the return URL; the lasting value lives in the module property named
     * getName()+"returnUrl", which handlers reread whenever this field is null.
     */
    protected String returnUrl;
    
    /**
     * Also passed to the version list XSL as "formName" so its checkboxes post with this form.
     */
    protected static final String FORM_NAME = "DeclareRecordsSelectOperationForm";
    
    /**
     * Values of the "mode" page parameter, compared ignoring case: STYLE_DOCUMENT declares the
     * single selected document, STYLE_VERSION shows the version list so several versions can be
     * chosen.
     */
    protected static final String STYLE_DOCUMENT = "1";
    protected static final String STYLE_VERSION = "2";
    
    /**
     * pageMode values; onSelect sets STATUS_MODE, onPrevious sets SELECTION_MODE, and UiButton
     * writes a Select button for the former, Unselect for the latter and nothing for any other
     * value.
     */
    protected static final int SELECTION_MODE = 0;
    protected static final int CONFIRMATION_MODE = 1;      
    protected static final int STATUS_MODE = 2;
        
    /**
     * Ids of the documents to declare, kept in the "selectedIds" module property; null means
     * nothing is chosen yet, and the Accept link appears only when this holds at least one id.
     */
    protected String[] selectedIds;
    protected Map errorMap;
    protected int pageMode;
    /**
     * Either STYLE_DOCUMENT or STYLE_VERSION; it defaults to STYLE_DOCUMENT when no "mode" was
     * ever supplied.
     */
    protected String docStyleMode;
     
    protected String command; 
    protected ToolBar toolbar; 
    protected WcmString wsLabelInfo;
    
    protected WcmWorkplaceConfig config;
    
   /**
   * Initializes the <code>DeclareRecordsSelectOperation</code> module.
   * <br>The <code>initialize()</code> method does the following:
   *  Obtains field settings from the input page parameters
   *  <br>Creates the DeclareRecords user interface
   * @throws Exception 
   */
    public void initialize() throws Exception {
                        	
        // Providers are looked up by fully qualified class name; a null result means the
        // controller has no such provider.
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider(
                "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
       
        navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider(
                "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

        if (authoringDataProvider==null || navigationDataProvider==null)   
        {
            // The exception names this module through getName() so the message says which module
            // lacks a provider.
            throw new WcmException(locale, "server.DeclareRecordsSelectOperation.DataProviderUndefined",
                    "Data provider undefined: {0}", getName());

        }
        
        // Unlike the two providers above, a missing records provider is not an error: a new one is
        // added here and registered with the controller.
        recordsManageDataProvider = 
        	(RecordsManageDataProvider) queryDataProvider("com.fentanix.wcm.toolkit" +
        			".server.dp.RecordsManageDataProvider");
        if (recordsManageDataProvider == null)
        {
        	recordsManageDataProvider = 
        		new RecordsManageDataProvider("recordsManageDataProvider");
        	addDataProvider(recordsManageDataProvider);
        	getController().registerModule(recordsManageDataProvider);
        }
        
        // setKey must come before getInstance so the returned state is the one filed under this
        // key; UiListView.initialize sets the same key string.
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);       

        authorState = WcmAuthoringState.getInstance(authoringDataProvider); 
        

        naviState = WcmNavigationState.getInstance(navigationDataProvider);
                
        WcmController controller = getController();
        
        // Default mode, replaced below only when a StartWizard request carries a "mode" parameter.
        docStyleMode = STYLE_DOCUMENT;
        // The "op" new page parameter tells a first StartWizard entry apart from later requests,
        // which instead rely on the stored module properties.
        String pageParam = controller.getNewPageParameter("op");
        
        if ((pageParam!=null)&&(pageParam.equalsIgnoreCase("StartWizard")))
        {
        	String mode = controller.getPageParameterString("mode");
            if (mode != null)
                docStyleMode = mode;

            // The mode is stored so later requests without a "mode" parameter keep the same style.
            setModuleProperty("mode", docStyleMode, false);
            
            returnUrl = getController().getPageParameter("returnUrl");
            if (returnUrl != null)
            {
                // Stored under a name-prefixed key; onAccept, onExit and initialize all read it
                // back under that same key.
                setModuleProperty(getName()+"returnUrl", returnUrl);
            }
                    
            // The object store name arrives label-encoded in the page parameters and is decoded
            // before use.
            authorState.objectStoreName = WcmEncodingUtil.decodeLabel(controller.
                    getPageParameter("objectStoreName"));
            authorState.selectedID = controller.getPageParameter("id");
            String objectType = controller.getPageParameter("objectType");
            // An absent or empty "objectType" leaves authorState.objectType as it already was.
            if (objectType!=null)
            {
                if (objectType.length()>0)
                    authorState.objectType = WcmParameter.getObjectTypeInt(objectType); 
            }        

            authorState.verSerID = controller.getPageParameter("vsId");                    

            // Version mode needs a version series id; when "vsId" is missing or empty it is
            // derived from the store and selected document id, e.g. mode "2" with no vsId triggers
            // this lookup, while mode "1" never does.
            if ((authorState.verSerID == null || authorState.verSerID.length() == 0)
                && docStyleMode.equalsIgnoreCase(STYLE_VERSION))
            {
                authorState.verSerID = authoringDataProvider.getVersionSeriesIDFromDocID(authorState.objectStoreName, 
                        authorState.selectedID);
            }
            
            /* check for StateChange event in requset */
            String temp = getController().getPageParameter("selectEventName");
            // A StateChanged event with command "demote" sets IgnoreEntryTemplateSettings, which
            // onStartPage treats as "skip the entry template's records behavior" whenever it is
            // non-null.
            if (temp!=null)
            {
                if (temp.equalsIgnoreCase("StateChanged"))
                {
                    // check for command field
                    temp = getController().getPageParameter("selectEventCommand");
                    if (temp!=null)
                        if (temp.equalsIgnoreCase("demote"))
                            setModuleProperty("IgnoreEntryTemplateSettings", "True");      
                }               
            }           
            
        }        
        // Read back from the property so both first and later requests see the same mode; e.g. a
        // later request with no "op" still gets "2" if StartWizard stored "2".
        docStyleMode = (String)getModuleProperty("mode",STYLE_DOCUMENT);
                
        selectedIds = (String[])getModuleProperty("selectedIds",null);
        // When no pageMode was stored, STATUS_MODE is the default.
        pageMode = ((Integer)getModuleProperty("pageMode",new Integer(STATUS_MODE),
        		true)).intValue();
        
        returnUrl = (String)getModuleProperty(getName()+"returnUrl");
       
        config = WcmWorkplaceConfig.getInstance(getController());
        
        // Document properties are read only when both the store name and the selected id are
        // non-empty; otherwise no label info is built and no declaration checks run.
        if ((authorState.objectStoreName!=null)&&(authorState.objectStoreName.length()>0)
                    &&(authorState.selectedID!=null)&&(authorState.selectedID.length()>0))
        {
            WcmObjectStorePrefs osp = config.getObjectStorePrefs(authorState.objectStoreName);
            String docNameProp = osp.getDocumentNameProperty();
            // docNameProp is whichever property this store's preferences name as the document
            // name, so the label follows per-store configuration.
            String[] props = {"VersionStatus", "MajorVersionNumber","MinorVersionNumber",
            		"MimeType", "EntryTemplateId", "EntryTemplateObjectStoreName", 
            		docNameProp, "RecordInformation", "CanDeclare"};
            Hashtable propValues = authoringDataProvider.getPropertyValue(authorState.objectStoreName, 
                    authorState.selectedID, authorState.objectType, props);

            if (propValues.containsKey("VersionStatus"))
            {
                Integer status = (Integer)propValues.get("VersionStatus");
                // A status of 0 or null is treated as no version status; otherwise status is a
                // 1-based index, e.g. status 1 picks versionStatus[0].
                if ((status!=null)&&(status.intValue()!=0))
                {
                    String[] versionStatus = 
                        authoringDataProvider.getVersionStatusLookups(authorState.objectStoreName);
                    Integer major = (Integer)propValues.get("MajorVersionNumber");
                    Integer minor = (Integer)propValues.get("MinorVersionNumber");
                    // selectedLabel is set only in this branch, so a document without a version
                    // status keeps whatever label the state already held.
                    authorState.selectedLabel = (propValues.get(docNameProp)==null)
                        ?wsUndefinedName.toString():(String)propValues.get(docNameProp);
                    // Builds text like "(Version 2.0, <lookup>)" from major 2, minor 0 and the
                    // status lookup entry for the status value.
                    wsLabelInfo = new WcmString(locale, 
                            "server.DeclareRecordsSelectOperation.LabelInfo",
                            "(Version {0}.{1}, {2})",
                            new Object[] {String.valueOf(major.intValue()),
                                    String.valueOf(minor.intValue()), 
                                    versionStatus[status.intValue()-1]});
                }
            }
            // The declaration checks and the entry template load happen only on the first
            // StartWizard entry, not on later requests.
            if ((pageParam!=null)&&(pageParam.equalsIgnoreCase("StartWizard")))
            {
                // check to see if we are declared and handle appropriately
                Object recordInformation = propValues.get("RecordInformation");
                // Only document mode is checked here; in version mode each version is checked
                // separately in render and onSelect.
                if (docStyleMode.equalsIgnoreCase(STYLE_DOCUMENT) && recordInformation!=null)
                {
                    WcmException exp = new WcmException(locale, "server.DeclareRecordsSelectOperation.AlreadyDeclard",
                            "This document has already been declared as a record.", getName());
                    // Raised as a warning carrying returnUrl, so the stop is reported with a
                    // return URL attached rather than as a plain failure.
                    exp.setStatus(WcmException.STATUS_WARNING);
                    exp.setReturnUrl(returnUrl);
                    throw exp;
                }
                
                // A missing CanDeclare value counts as "cannot declare", the same as false.
                Boolean canDeclare = (Boolean) propValues.get("CanDeclare");
                if (docStyleMode.equalsIgnoreCase(STYLE_DOCUMENT) 
                		&& (canDeclare == null || !canDeclare.booleanValue() ))
                {
                    WcmException exp = new WcmException(locale, "server.DeclareRecordsSelectOperation.CannotDeclard",
                            "Cannot declare this document as a record.", getName());
                    exp.setStatus(WcmException.STATUS_WARNING);
                    exp.setReturnUrl(returnUrl);
                    throw exp;
                }
                
                // The document's own entry template reference is handed to loadEntryTemplate,
                // which may prefill the records template state.
                String templateId = (String)propValues.get("EntryTemplateId");
                String templateObjectStore = (String)propValues.get("EntryTemplateObjectStoreName");
                loadEntryTemplate(templateId, templateObjectStore);
                
            }
            
        }
        
        setMode(OPERATION_MODE);
       
        // Title choice mirrors the mode: version mode gets wsTitleLabel1, document mode
        // wsTitleLabel2.
        setOperationTitle(((docStyleMode!=null) && docStyleMode.equalsIgnoreCase(STYLE_VERSION))?
        		wsTitleLabel1:wsTitleLabel2);
        
        titlePathview.setTitle(((docStyleMode!=null) && docStyleMode.equalsIgnoreCase(STYLE_VERSION))?
        		wsTitleLabel1:wsTitleLabel2);
        titlePathview.setLabelInfo(wsLabelInfo); 
  
        // An anchor with a null URL that is also disabled, so the document label shows in the path
        // as text only.
        WcmAnchor titleAnchor = new WcmAnchor((String)null,authorState.selectedLabel);
        titleAnchor.setDisabled(true);
        titlePathview.addAnchor(titleAnchor);
        addModule(titlePathview,"titlePathview");

        addModule(uiWrapper,"UISection");
        
        addModule(uiSeperator,"UISeperator");
                
        // Built with this module's form name so its choices are posted with the same form that
        // Accept submits.
        selectRecordTemplate = new SelectDeclareMode(getFormName(), wsDeclareTitle.toString(locale));
        addChild(selectRecordTemplate,"selectRecordTemplate");
        
        if ((docStyleMode!=null)&&(docStyleMode.equalsIgnoreCase(STYLE_VERSION)))
        {
        	versionListView = new UiListView();
        	addChild(versionListView,"SelectVersionDocListView");
        	// The list is told not to use the version series id; its getVersionSeriesXML then
        	// fetches versions by authorState.selectedID.
        	versionListView.setUseVersionSeriesId(false);
        	uiWrapper.setUIModules(new WcmUiModule[]{selectRecordTemplate,versionListView});
        }
        else
        {
        	uiWrapper.setUIModules(new WcmUiModule[]{selectRecordTemplate});
        	// In document mode the selection defaults to the single document, and it is stored so
        	// render shows Accept on the first page.
        	if (selectedIds==null)
        	{
        		selectedIds = new String[]{authorState.selectedID};
        		setModuleProperty("selectedIds",selectedIds);
        	}
        }
        
        addModule(linksBar,"linksBar");

        // Called after all children are added, so the base initialization sees the complete module
        // tree.
        super.initialize();
    }

    /**
     * Caches the answer in site preferences as 0 (not yet known), 1 (cannot classify) or 2 (can
     * classify); only the first call with 0 scans the file plan object stores, and it stops at the
     * first store with the Chap4 properties, e.g. stores A and B where only B has them yields 2.
     */
    private boolean canClassifyRecord() throws Exception
    {
    	int canClassifyRecord = config.getSitePrefs().getCanClassifyRecord();
    	if (canClassifyRecord == 0)
    	{
    		// Default to cannot classify
    		canClassifyRecord = 1;
    		// get the list of file plan OSs
    	    // search through the list of file plans to see if any file plan has records 
    		// management properties
    		Map objectStoreMap = config.getSitePrefs().getFilePlanObjectStoreMap();
    	    // A null or empty file plan map leaves the default of 1, so classification stays
    	    // hidden.
    	    if (objectStoreMap != null && objectStoreMap.size() > 0)
    	    {
    	    	Iterator it = objectStoreMap.keySet().iterator();
    	    	while (it.hasNext()) 
    	    	{
    				String objectStoreName = (String) it.next();
    				if (recordsManageDataProvider.isObjectStoreHasChap4Properties(
    						objectStoreName))
    				{
    				    canClassifyRecord = 2;
    				    break;
    				}
    			}
    	    }
    	    // Saving the result means later calls skip the store scan and return from the cached
    	    // value.
    	    config.getSitePrefs().setCanClassifyRecord(canClassifyRecord);
    	}
    	return canClassifyRecord == 2;
    }
    
    public void onStartPage(HttpServletRequest request,HttpServletResponse response)
    throws Exception
    {
    	// The base class runs first so its own page setup happens before the classify option and
    	// version list are configured here.
    	super.onStartPage(request,response);
    	
    	// if object stores are Chap 4 capable then show the Classify option
    	// else don't show it.
    	if (canClassifyRecord())
    	{
	        // Switching to the "SelectTemplate" key makes recordState the records template state
	        // that loadEntryTemplate fills.
	        WcmAuthoringState.setKey("SelectTemplate", this);
	        WcmAuthoringState recordState = WcmAuthoringState.getInstance(authoringDataProvider);
	        
	        // An explicit module property wins; the page parameter is consulted only when no
	        // property has been set.
	        String ignoreEntryTemplateSettins = (String)getModuleProperty("IgnoreEntryTemplateSettings");			
	        // if we don't have explicit entry template instructions, defer to the 
	        // page parameter
	        if (ignoreEntryTemplateSettins == null)
	        {
	            iaLogger.debug(DebugLevel.HIGH, 
	                    "ignoreEntryTemplateSettins is null, so " +
	            		"check for useTemplaeteForCheckin page parameter.");
	            String useTemplateForCheckin = 
	            		getController().getPageParameter("useEntryTemplateForCheckin");
	            // Only the exact value "0" (case ignored) turns entry template settings off; any
	            // other value or absence leaves them in force.
	            if (useTemplateForCheckin != null 
	                    && useTemplateForCheckin.equalsIgnoreCase("0"))
	                ignoreEntryTemplateSettins = "true";
	            iaLogger.debug(DebugLevel.HIGH, 
	                    "useTemplateCheckin value was {0}, " +
	            		"so ignoreEntryTemplateSettins is now {1}",
	                    String.valueOf(useTemplateForCheckin),
	                    String.valueOf(ignoreEntryTemplateSettins));
	        }
	               
	        // records template behavior "2" goes straight to the classification
	        // wizard unless entry template settings are ignored
	        String classifyBehavior = (String)recordState.getValue("recordstemplate");
	        // recordstemplate "2" with settings in force jumps to the classification wizard
	        // immediately.
	        if ((ignoreEntryTemplateSettins == null) && (classifyBehavior != null) && 
	        		classifyBehavior.equalsIgnoreCase("2"))
	        {
	        	callSecurityClassificationWizard(request, response);     
	        	// Returning here skips the title and version list setup below, since the page is
	        	// being redirected.
	        	return;
	        }
	        
	        // hide the classify option entirely if 
	        // automatic behavior called for
	        if ((ignoreEntryTemplateSettins == null) && (classifyBehavior != null) && 
	        		classifyBehavior.equalsIgnoreCase("1"))
	        {
	            // recordstemplate "1" hides the classify choice, so only plain declaration is
	            // offered.
	            selectRecordTemplate.setEnableClassify(false);
	        }
	        else
	        {
	            // not hiding classify option
	            String classifyBehaviorInitialzied = 
	            				(String) getModuleProperty("ClassifyBehaviorInitialzied");
	            
	            // Reached when settings are ignored, when no behavior is stored, or for values
	            // other than "1" and "2".
	            selectRecordTemplate.setEnableClassify(true);
	            // The ClassifyBehaviorInitialzied marker makes the preselection happen once, so a
	            // user's later change of choice is not overwritten on the next page.
	            if ((classifyBehavior != null) && classifyBehaviorInitialzied == null)
	            {
	                // "3" preselects classification; "2" only reaches here when entry template
	                // settings are ignored, and it also preselects it.
	                if (classifyBehavior.equalsIgnoreCase("3") ||
	                        classifyBehavior.equalsIgnoreCase("2"))
	                {
	                	selectRecordTemplate.setSelectedItem("2");
	                    setModuleProperty("ClassifyBehaviorInitialzied", "Yes", false);
	                }	                    
	            }
	            
	        }
    	}
    	else // cannot classify record
    	{
    		// Without a classify-capable file plan store the classify choice is always disabled.
    		selectRecordTemplate.setEnableClassify(false);
    	}
    	
    	titlePathview.setTitle(wsPath.toString(locale));
    	if (docStyleMode.equalsIgnoreCase(STYLE_VERSION)){
    		// The list uses the DeleteVersionListView stylesheet, told the form name and always
    		// rendered in SELECTION_MODE.
    		versionListView.setXSL("list" + File.separator + "DeleteVersionListView.xsl");
        	versionListView.setXSLParameter("formName",FORM_NAME);
    		versionListView.setXSLParameter("pageMode",String.valueOf(SELECTION_MODE));
    		
    		// Restores the state of the "select all" checkbox as posted to onSelect, so it
    		// survives a redisplay.
    		Object allBoxSelected = getModuleProperty("allBoxSelected");
    		if (allBoxSelected!=null)
    			versionListView.setXSLParameter("allBoxSelected",allBoxSelected);    			
    	}
    	
    }
    

    /**
    * Renders page components.
    *
    * @param w
        * The generation source for the page
    * @throws Exception
    *         <code>Exception</code> and its derived classes can be thrown by any method 
    *         that is called by <code>render</code>. 
    */
    public void render(Writer w) throws Exception
    {		
        // In version mode with nothing selected, render preselects the first version in the list
        // XML that has no RecordInformation and a true CanDeclare; e.g. versions v3, v2, v1 with
        // v3 declared and v2 declarable yields selectedIds [v2].
        if (docStyleMode.equalsIgnoreCase(STYLE_VERSION)){
        	if (selectedIds==null || selectedIds.length==0)
        	{
        		// Reads the version list that UiListView last loaded or restored from its
        		// property.
        		WcmXMLProperties versionXML = new WcmXMLProperties(versionListView.latestXML);        		
        		NodeList docList = versionXML.getNodeList("//wcm:document/wcm:id");
        		String[] props = {"RecordInformation","CanDeclare"};

        		for (int i=0;(docList!=null)&&(docList.getLength()>i);i++)
        		{
        			Node nodeDoc = docList.item(i);
        			String id = WcmXMLUtil.getElementText((Element)nodeDoc);
        			// A failure reading one version is ignored so the scan goes on to the next id.
        			try
        			{
        				Hashtable propValues = authoringDataProvider.getPropertyValue(authorState.objectStoreName, 
        						id, authorState.objectType, props);
        				Object recordInformation = propValues.get("RecordInformation");
        				Boolean canDeclare = (Boolean) propValues.get("CanDeclare");
        				if (recordInformation == null && canDeclare != null && canDeclare.booleanValue())
        				{
        					selectedIds = new String[]{id};
        					break;
        				}
        			}
        			catch(Exception e)
        			{
        				// do not do anything
        			}
        		}
        	}
        	
        	if (selectedIds!=null)
        	{
        		// Passing the ids as a node list lets the stylesheet precheck those checkboxes.
        		versionListView.setXSLParameter("selectedIds",
        				UiListView.convertToNodeList(selectedIds));        		
        	}
        }
    	
         
        // Accept is offered only when at least one id is selected; Close is always offered.
        if (selectedIds!=null)
        {
        	if (selectedIds.length > 0 )
        	linksBar.addItem(wsAccept, getFormSubmitUrl(getFormName(),"Accept",null));
        }
                
        linksBar.addItem(wsClose, getFormSubmitUrl(getFormName(),"Exit",null));
        // The form tag is opened before the children render and closed after, so every child input
        // posts with this form.
        w.write(getEventFormTag(null));
        super.render(w);
        w.write("</form>");
    }
    
    /**
     * Lays out its modules one per row in a centred table; it writes nothing when no modules are
     * set or the array is empty.
     */
    public class Renderer extends WcmUiModule 
    {
    	WcmUiModule[] objects;

    	public void render(Writer w) throws Exception
    	{
    		if (objects!=null) 
    		{
    			if (objects.length>0)
    			{
    				w.write("<table align='center' border='0' " +
    						"cellPadding='10' cellSpacing='0' width='90%'>\n");
    				for(int i=0;i<objects.length;i++)
    				{
    					w.write("<tr>\n");
    					w.write("<td>\n");
    					objects[i].render(w);
    					w.write("</td>\n");
    					w.write("</tr>\n");
    				}
    				w.write("</table>");
    			}
    		}        	
    	}

    	/**
    	 * Keeps the given array reference, so the order passed in is the row order.
    	 */
    	public void setUIModules(WcmUiModule[] uiList)
    	{
    		this.objects = uiList;        	
    	}
    } 
    
    /**
     * Reads the checkboxes named "id" (the name UiListView sets), drops any version that is
     * declared or not declarable, and throws a warning naming them; e.g. ids [a, b, c] with b
     * declared leaves [a, c] stored and lists "b".
     */
    public void onSelect(HttpServletRequest request,HttpServletResponse response)
    throws Exception
    {
        // No checked box gives null here, which is then stored as the selection at the end.
        selectedIds = request.getParameterValues("id");
        if (selectedIds!=null)
        {
        	int j=0;
        	String[] badIds = new String[selectedIds.length];
        	WcmXMLProperties versionXML = new WcmXMLProperties(versionListView.latestXML);  
        	String[] props = {"RecordInformation","CanDeclare"};
        	for (int i=0;i<selectedIds.length;i++)
        	{
        		Hashtable propValues = authoringDataProvider.getPropertyValue(authorState.objectStoreName, 
        				selectedIds[i], authorState.objectType, props);
        		Object recordInformation = propValues.get("RecordInformation");
        		Boolean canDeclare = (Boolean) propValues.get("CanDeclare");
        		// Same rule as render's preselection: declared, missing CanDeclare or false
        		// CanDeclare all count as bad.
        		if(recordInformation != null || canDeclare == null || ! canDeclare.booleanValue())
        		{
        			badIds[j++] = selectedIds[i];
        			selectedIds[i] = null;
        		}
        	}
        	
        	// The compacted good ids are stored before the warning is thrown, so a redisplay shows
        	// only declarable versions checked.
        	if (j > 0)
        	{
        		String[] goodIds = new String[selectedIds.length - j];
        		for (int i=0,k=0;i<selectedIds.length;i++)
        			if (selectedIds[i] != null)
        				goodIds[k++] = selectedIds[i];
        		selectedIds = goodIds;
        		setModuleProperty("selectedIds",selectedIds);
        		String ids = ""; 
        		// Joins the rejected ids with commas for the {0} slot of the message.
        		for (int i=0;i<j;i++)
        			ids += ((ids.length()>0)?",":"") + badIds[i];
        		WcmException exp = new WcmException(locale, 
        				"server.DeclareRecordsSelectOperation.versionsAlreadyDeclard",
        				"These document versions {0}\n have already been declared or can not be declared as a record.", 
        				ids);
        		exp.setStatus(WcmException.STATUS_WARNING);
        		// Throwing skips the pageMode and allBoxSelected updates below.
        		throw exp;
        	}
        	
            // Only reached when all posted ids passed the check.
            pageMode = STATUS_MODE;
            
            setModuleProperty("pageMode", new Integer(pageMode));
        }
        String allBoxSelected = request.getParameter("allbox");
        setModuleProperty("allBoxSelected", allBoxSelected);
        setModuleProperty("selectedIds",selectedIds);
    }
    
    
    /**
     * Clears the selection and returns to SELECTION_MODE; in version mode render will then
     * preselect the first declarable version again.
     */
    public void onPrevious(HttpServletRequest request,HttpServletResponse response)
    throws Exception
    {
        pageMode = SELECTION_MODE;
        selectedIds = null;
        setModuleProperty("selectedIds",selectedIds);
        setModuleProperty("pageMode",new Integer(pageMode));
    }
  
    
    public void onAccept(HttpServletRequest request,HttpServletResponse response)
    throws Exception
    {
    	// Choice "1" or no choice leads to the declare wizard page; any other value leads to the
    	// classification wizard.
    	String value = selectRecordTemplate.getSelectedItem();
    	if (value != null && !value.equals("1"))
    	{
    		// In version mode the posted checkboxes are validated first, so a bad selection throws
    		// before any redirect.
    		if (docStyleMode.equalsIgnoreCase(STYLE_VERSION))
    		{
    			onSelect(request,response);
    		}
    		callSecurityClassificationWizard(request, response);
    	}
    	else
    	{
	        if (docStyleMode.equalsIgnoreCase(STYLE_VERSION))
	        {
	        	onSelect(request,response);
	        }
	        // Redirects through the controller's ChangePage event with the DeclareRecords wizard
	        // page as the encoded target.
	        WcmURLBuilder selectUrl = new WcmURLBuilder(getControllerEventUrl("ChangePage"));
	        selectUrl.addParameter("targetUrl", WcmEncodingUtil.encodeURL(getBasePath()+
	                "/wizards/DeclareRecords.jsp"));
	        selectUrl.addParameter("objectStoreName", authorState.objectStoreName, true);
	        selectUrl.addParameter("label", authorState.selectedLabel,true);
	
	        // The field may be unset on this request, so the stored property is used as the
	        // fallback.
	        if (returnUrl == null)
	        {
	        	returnUrl = (String)getModuleProperty(getName()+"returnUrl");
	        }
	        selectUrl.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl)); 
	        
	        // Ids are joined with commas, e.g. [a, c] becomes "a,c"; an empty or null selection
	        // stops with "No items selected".
	        if (selectedIds!=null && selectedIds.length > 0)
	        {
	        	String ids = "";
	        	for (int i=0;i<selectedIds.length;i++)
	        	{
	        		ids += selectedIds[i]+((selectedIds.length>i+1)?",":"");
	        	}
	        	selectUrl.addParameter("id",ids);
	        	
	        }else if (selectedIds==null || selectedIds.length == 0){
	        	throw new WcmException(locale, "server.DeclareRecordsSelectOperation.VersionNotSelect",
	        			"No items selected");
	        }
	    
	        // Reassigns the field to the "SelectTemplate" state, so the template store and id
	        // added below come from the records template, and later reads of authorState in this
	        // object see that state too.
	        WcmAuthoringState.setKey("SelectTemplate", this);
	        authorState = WcmAuthoringState.getInstance(authoringDataProvider);
	        
	        if (authorState.objectStoreName != null)
	        {
	            selectUrl.addParameter("templateObjectStoreName", authorState.objectStoreName,true);
	        }
	        if (authorState.objectID != null)
	        {
	            selectUrl.addParameter("templateId", authorState.objectID);
	        }
	        
	        // Classification ids and "ids" are forwarded unchanged when the current request
	        // carries them.
	        String classificationsIds = 
	        	getController().getPageParameter("classificationIds");
	        if ((classificationsIds != null) && (classificationsIds.length() > 0))
	        {
	            selectUrl.addParameter("classificationIds", classificationsIds);
	        }
	        String ids = getController().getPageParameter("ids");
	        if (ids != null)
	            selectUrl.addParameter("ids", ids);
	        // StartWizard makes the wizard page treat this as a first entry and read these
	        // parameters.
	        selectUrl.addParameter("op","StartWizard");
	        getController().sendRedirect(selectUrl.toString());
    	}
    }
            
    /**
     * Integration client windows get a cancelled response; a popup with no return URL is closed;
     * otherwise the user is redirected to the return URL.
     */
    public void onExit (HttpServletRequest request,HttpServletResponse response)
    throws Exception
    {
    	WcmController controller = getController();    	 
        if (IntegrationUtil.isClientWindow(controller))
        {
            IntegrationUtil.sendCancelledResponse(controller);                       
        }
        else
        {
            boolean isPopup = WcmController.isPopup(request);
            
            if (isPopup && (returnUrl == null) )
            {   
                controller.closeWindow(response);
                
            }
            else
            {
                
                if (returnUrl == null)
                {
                	returnUrl = (String)getModuleProperty(getName()+"returnUrl");                	
                }
                // A return URL the controller does not consider a local target is replaced by null
                // before the redirect.
                if (returnUrl != null && !controller.isLocalTarget(returnUrl))
                    returnUrl = null;
                
                controller.sendRedirect(returnUrl);           
            }
        }  
    }
        
    public String getFormName()
    {
        return FORM_NAME;
    }
    
    /**
     * Fills the "SelectTemplate" state from the document's entry template, but only when that
     * state has no store yet and both template arguments are non-empty; it resolves the current
     * version of the template through its version series before loading it.
     */
    private void loadEntryTemplate(
        String templateId, String templateObjectStore) throws Exception 
    {
        WcmAuthoringState.setKey("SelectTemplate", this);
        WcmAuthoringState entryTemplateAuthorState = 
        	WcmAuthoringState.getInstance(authoringDataProvider);
        
        // find out that we don't already have an entry template stored, and that we have
        // an entry template, otherwise bail
        if (entryTemplateAuthorState.objectStoreName == null 
                && templateObjectStore != null && templateObjectStore.length() > 0
                && templateId != null && templateId.length() > 0)
        {
            WcmEntryTemplate entryTemplate = null;
            try
            {
                String sVerSerId;
                sVerSerId = 
                    authoringDataProvider.getVersionSeriesIDFromDocID(
                            templateObjectStore, templateId);
                templateId = 
                	authoringDataProvider.getCurrentVersionDocID(templateObjectStore, sVerSerId);       
                // try to load the current version of the entry template
                entryTemplate = new WcmEntryTemplate();
                entryTemplate.setAuthoringDataProvider(authoringDataProvider);
                entryTemplate.doLoadFromId(templateObjectStore, templateId);
            }
            catch(Exception e)
            {
                // the entry template cannot be loaded; leave the state untouched
                return;
            }
            
            // now setup everything up in the authorState so that we can use it later,
            // just like we picked it ourselves
            entryTemplateAuthorState.objectStoreName = entryTemplate.getRecordsTemplateObjectStoreName();
            entryTemplateAuthorState.objectID = entryTemplate.getRecordsTemplateId();
            entryTemplateAuthorState.objectLabel = entryTemplate.getRecordsTemplateName();
            entryTemplateAuthorState.selectedLabel = entryTemplateAuthorState.objectLabel;
            entryTemplateAuthorState.mimeType = "application/x-filenet-declarerecordentrytemplate";
            // force docs
            entryTemplateAuthorState.objectType = BaseObject.TYPE_DOCUMENT;
            // The recordstemplate instruction stored here is what onStartPage and
            // callSecurityClassificationWizard read to decide the classify behavior.
            entryTemplateAuthorState.setValue("recordstemplate", 
            		entryTemplate.getInstructionValue("recordstemplate"));

            // Version details of the records template are read only when both its store and id are
            // non-empty.
            if ((entryTemplateAuthorState.objectStoreName != null)
                && (entryTemplateAuthorState.objectStoreName.length() > 0)
                && (entryTemplateAuthorState.objectID != null)
                && (entryTemplateAuthorState.objectID.length() > 0))
            {
                String[] props = { "VersionStatus", "MajorVersionNumber",
                		"MinorVersionNumber", "MimeType" };
                try
                {
                    Hashtable propValues = 
                    	authoringDataProvider.getPropertyValue(
                            entryTemplateAuthorState.objectStoreName, 
                            entryTemplateAuthorState.objectID, 
                            entryTemplateAuthorState.objectType, props);

                    if (propValues.containsKey("VersionStatus"))
                    {
                        entryTemplateAuthorState.versionStatus = (Integer) propValues.get("VersionStatus");
                        entryTemplateAuthorState.majorVersion = (Integer) propValues.get("MajorVersionNumber");
                        entryTemplateAuthorState.minorVersion = (Integer) propValues.get("MinorVersionNumber");
                    }                	
	
                }
                catch (Exception e)
                {
                    // the records template cannot be read; drop the stored template data
                    entryTemplateAuthorState.clearObjectStoreData();
                    return;
                }                	

            }

        }
    }

    /**
     * Builds the integration command URL for the classification wizard and redirects to it; the
     * response comes back to onFinishClassify through the FinishClassify event URL sent as
     * _responseURL.
     */
    public void callSecurityClassificationWizard(
        HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WcmController controller = getController();
        
        WcmAuthoringState.setKey("SelectTemplate", this);
        WcmAuthoringState recordState = 
            WcmAuthoringState.getInstance(authoringDataProvider);
        
        // get the configured base URL, or if not conifgured, default to the 
        // current URL
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
        String rmBaseURL = config.getSitePrefs().getRMbaseURL();
        // With no configured records base URL, this application's own base URL is used.
        if (rmBaseURL == null || rmBaseURL.length() == 0)
            rmBaseURL = getBaseUrl();
        WcmURLBuilder classifyUrl = 
            new WcmURLBuilder(rmBaseURL + "/integrationWebBasedCommand");
        classifyUrl.addParameter("_commandId", "1065");
        classifyUrl.addParameter("op","StartWizard");
        classifyUrl.addParameter("objectStoreName", 
        		WcmEncodingUtil.encodeLabel(authorState.objectStoreName));
        classifyUrl.addParameter("objectType", authorState.objectType);
        classifyUrl.addParameter("label", 
        		WcmEncodingUtil.encodeLabel(authorState.selectedLabel));
        // Selected ids are comma-joined; with none selected the single document id from
        // authorState is sent instead.
        if (selectedIds!=null && selectedIds.length > 0){
        	String ids = "";
        	for (int i=0;i<selectedIds.length;i++)
        	{
        		ids += selectedIds[i]+((selectedIds.length>i+1)?",":"");
        	}
        	classifyUrl.addParameter("id",ids);
        }else{
        	classifyUrl.addParameter("id", authorState.selectedID);
        }        
        // Template store and id are sent only when non-empty, so the wizard starts without a
        // template otherwise.
        if (recordState.objectStoreName != null 
                && recordState.objectStoreName.length() > 0)
            classifyUrl.addParameter("templateObjectStoreName", 
            		WcmEncodingUtil.encodeLabel(recordState.objectStoreName));
        if (recordState.objectID != null 
                && recordState.objectID.length() > 0)
            classifyUrl.addParameter("templateId", recordState.objectID);
        
        // get user token, encode it and include it
        classifyUrl.setParameter("ut", WcmEncodingUtil.encodeURL(
                controller.generateUserToken()));
        
        // include time zone to support date formatting
        TimeZone timeZone = DateControlUtil.getTimeZone(controller);
        
        // Sent only when a time zone is known, so the wizard can format dates for the user.
        if (timeZone != null)
            classifyUrl.addParameter("timeZone", timeZone.getID());        
        
        CommandCall cc = IntegrationUtil.getCommandCall(controller);
        // An auto-confirm value from the current integration call is passed through to the wizard.
        if (cc != null)
        {
            String autoConfirm = cc.getAutoConfirm();
            if (autoConfirm != null)
                classifyUrl.addParameter("_autoConfirm", autoConfirm);
        }
        
        //determine if wizard should happen based upon template
        String classifyBehavior = (String)recordState.getValue("recordstemplate");
        // recordstemplate "2" adds a mode parameter for the wizard; other values send no mode.
        if (classifyBehavior != null && classifyBehavior.equalsIgnoreCase("2"))
        {
            classifyUrl.addParameter("mode", "1");
        }
        
        
        
        // The response URL carries the window id and an encoded returnUrl, and the whole URL is
        // encoded again so its own query string stays one parameter value.
        String responseUrl = WcmUi.encodeWindowId(request,getEventUrl("FinishClassify"));
        responseUrl = responseUrl + "&returnUrl=" + WcmEncodingUtil.encodeURL(returnUrl);
   
        classifyUrl.addParameter("_responseURL", WcmEncodingUtil.encodeURL(responseUrl));               
        
        controller.sendRedirect(classifyUrl.toString());
    }
    
    /**
     * Handles the classification wizard's return: a cancel goes back to the caller, otherwise the
     * result is sent to an integration caller or the user is sent to the confirm prompt.
     */
    public void onFinishClassify(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        WcmController controller = getController();     
        
        // The return URL is taken from the request, then from the page parameters, and otherwise
        // the cached field is kept.
        if ((request.getParameter("returnUrl") != null) && (request.getParameter("returnUrl").length() > 0))
        	returnUrl = request.getParameter("returnUrl");
        else if ((controller.getPageParameter("returnUrl") != null) && (controller.getPageParameter("returnUrl").length() > 0))
        	returnUrl = controller.getPageParameter("returnUrl");
        
        
        // The return code is compared as a string against "1020".
        String returnCode = request.getParameter("_returnCode");
        // 1020: the classification wizard was cancelled
        if (returnCode.equals(String.valueOf(1020)))
        {
            // Thick client, client and web-based windows receive a cancelled response; a plain
            // browser session goes through onExit.
            if (IntegrationUtil.isThickClientWindow(controller)
            		|| IntegrationUtil.isClientWindow(controller)
            		|| IntegrationUtil.isWebBasedWindow(controller))
            {
                ResponseCall rc = IntegrationUtil.createCancelledResponse(controller);
                IntegrationUtil.sendResponse(controller, rc);
            }
            else
            {
            	onExit(request, response);
            }                                               
        }
        else
        {
            // grab parameters from response
        	String objectStoreName = 
        		WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        	String objectId = request.getParameter("recordInfoId");
        	String objectLabel = 
        		WcmEncodingUtil.decodeLabel(request.getParameter("label"));
            String filePlan = 
            	WcmEncodingUtil.decodeLabel(request.getParameter("filePlan"));
            String recordClass = 
            	WcmEncodingUtil.decodeLabel(request.getParameter("recordClass"));
            String finalResponse = request.getParameter("finalResponse");
            // When the wizard sent no label, it is looked up from the record's document name
            // property, and only when that record has a non-zero version status.
            if ((objectLabel == null || objectLabel.length() == 0) 
            	&& (objectStoreName != null) 
            	&& (objectStoreName.length() > 0 ) && objectId != null && 
            	objectId.length() > 0)
            {
                WcmObjectStorePrefs osp = config.getObjectStorePrefs(objectStoreName);
                String docNameProp = osp.getDocumentNameProperty();
                String[] props = {"VersionStatus", "MajorVersionNumber","MinorVersionNumber",
                		"MimeType", docNameProp};
                Hashtable propValues = authoringDataProvider.getPropertyValue(objectStoreName, 
                        objectId, BaseObject.TYPE_DOCUMENT, props);
                
                if (propValues.containsKey("VersionStatus"))
                {
                    Integer status = (Integer)propValues.get("VersionStatus");
                    if ((status!=null)&&(status.intValue()!=0))
                    {
                        String[] versionStatus = 
                            authoringDataProvider.getVersionStatusLookups(objectStoreName);
                        Integer major = (Integer)propValues.get("MajorVersionNumber");
                        Integer minor = (Integer)propValues.get("MinorVersionNumber");
                        objectLabel = (propValues.get(docNameProp)==null)
                            ?wsUndefinedName.toString():(String)propValues.get(docNameProp);
                    }
                }
            }
            
            // build confirm prompt URL
            String confirmUrl = getBasePath() + 
                    "/operations/WcmConfirmPrompt.jsp?" +
                    "op" + "=" + "startWizard" + "&" +
                    "id" + "=" + objectId + "&" +
                    "label" + "=" + WcmEncodingUtil.encodeLabel(objectLabel) + "&" +
                    "objectType" + "=" + WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT) + "&" +
                    "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(objectStoreName) + "&" +
                    "mode" + "=" + 4096 + "&" + 
                    "filePlan" + "=" + WcmEncodingUtil.encodeURL(filePlan) + "&" + 
                    "recordClass" + "=" + WcmEncodingUtil.encodeURL(recordClass) + "&" + 
                    "canDeclare" + "=" + "off&" +
                    "returnUrl" + "=" + WcmEncodingUtil.encodeURL(returnUrl);
            
            // check auto confirm, if true, bypass the confirm page
            CommandCall cc = IntegrationUtil.getCommandCall(getController());
            String temp = (cc == null) ? null : cc.getAutoConfirm();
            // Auto-confirm holds only for the value "true", case ignored; a missing call or value
            // means confirm as usual.
            boolean autoConfirm = (temp != null) && temp.equalsIgnoreCase("true");
            Map parameters = new HashMap();
            
            // A thick client without auto-confirm receives only finalResponse "true".
            if (IntegrationUtil.isThickClientWindow(controller) && !autoConfirm)
            {
                parameters.put("finalResponse", "true");
                
                // send response
                ResponseCall rc = IntegrationUtil.createResponseCall(controller, parameters);
                IntegrationUtil.sendResponse(controller, rc);                                    
            }
            else if (!autoConfirm && (IntegrationUtil.isClientWindow(controller) 
            		|| IntegrationUtil.isWebBasedWindow(controller)))
            {
                // pass the record details and the confirm prompt URL back to the caller
                parameters.put("objectStoreName", objectStoreName);
                parameters.put("label", objectLabel);
                parameters.put("id", objectId);
                parameters.put("finalResponse", finalResponse);
               
                if( request.getMethod().equals("POST"))
                	parameters.put("confirmationURL", confirmUrl);
            	else
            		parameters.put("confirmationURL", WcmEncodingUtil.encodeURL(confirmUrl));
                ResponseCall rc = IntegrationUtil.createResponseCall(controller, parameters);
                IntegrationUtil.sendResponse(controller, rc);                                    
            }
            else
            {
                // redirect to confirm prompt
                controller.sendRedirect(confirmUrl);
            }            
        }
    }
    
    /**
     * Writes breakLines "<br />" tags; initialize builds it with 1, and zero or a negative count
     * writes nothing.
     */
    public class UiSeperator extends WcmUiModule
    {
    	int breakLines;

    	public  UiSeperator(int breakLines)
    	{
    		this.breakLines = breakLines;
    	}

    	public void render(Writer w) throws Exception
    	{ 
    		for(int i=0; i<breakLines; i++)
    		{
    			w.write("<br />");
    		}
    	}
    }
    
    /**
     * Writes one right-aligned button whose submit event goes to onSelect in SELECTION_MODE or
     * onPrevious in STATUS_MODE; other page modes leave the cell empty.
     */
    public class UiButton extends WcmUiModule 
    {
    	public void render(Writer w) throws Exception
        {
    		String url = getFormSubmitUrl(FORM_NAME, getParent().getName(),"Select",null);	
    		w.write("<table align='center' border='0' cellPadding='0' cellSpacing='0' width='100%'>");
    		w.write("<tr>");
    		w.write("<td align='right'>");
    		switch (pageMode)
    		{
    		case SELECTION_MODE:    			
    			w.write("<button onClick=\"" + url + "\">" + wsSelectText.toString(locale) + "</button>");
    			break;
    		case STATUS_MODE:
    			url = getFormSubmitUrl(FORM_NAME, getParent().getName(),"Previous",null);
    			w.write("<button onClick=\"" + url + "\">" + wsUnSelectText.toString(locale) + "</button>");
    			break;  
    		default:
    			break;
    		}
    		w.write("</td>");
    		w.write("</tr>");
    		w.write("</table>");
        }     
    }
    
    /**
     * Version list that adds RecordInformation and CanDeclare to every queried version, so render
     * and onSelect can tell which versions may be declared.
     */
    public class UiListView extends WcmVersionSeriesInfoPage 
    {	
    	
    	/**
    	 * Last version list loaded, restored in initialize from the "latestXML" property and saved
    	 * each time getVersionSeriesXML runs; render and onSelect read it.
    	 */
    	protected Document latestXML = null;
    	
    	
    	public void initialize() throws Exception
    	{   
    		// Uses the same key as the outer module, so super.initialize sees the same authoring
    		// state.
    		WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
    		
    		super.initialize();
    		
    		latestXML = 
    			(Document) getModuleProperty("latestXML");

        	// java handles multi-select checkboxes differently than single 
        	// checkboxes
        	setXSLParameter("showCheckboxColumn",true);
        	// Naming the checkboxes "id" is what lets onSelect read the choices with
        	// getParameterValues("id").
        	setXSLParameter("checkboxName","id");
    	}

    	protected Document getVersionSeriesXML(boolean refresh) throws Exception   {

    		// The array holds the configured version query properties plus two more, e.g. 3
    		// configured properties give length 5 with RecordInformation at index 3 and CanDeclare
    		// at index 4.
    		String[] props = new String[objectStorePrefs.getVersionQueryProps().length+2];
    		for (int i=0;i<objectStorePrefs.getVersionQueryProps().length;i++)
    		{
    			props[i] = objectStorePrefs.getVersionQueryProps()[i];
    		}
    		
    		props[objectStorePrefs.getVersionQueryProps().length] = "RecordInformation";
    		props[objectStorePrefs.getVersionQueryProps().length+1] = "CanDeclare";

    		if (useVersionSeriesId)
    		{
    			// Versions are fetched with the extended property list for the selected document
    			// in its store.
    			latestXML = dp.getDocumentVersions(authorState.objectStoreName,authorState.selectedID,props,refresh);
    		}
    		else
    		{
    			latestXML = dp.getDocumentVersions(authorState.objectStoreName,authorState.selectedID,props,refresh); 
    		}
    		// Reservation objects are removed from the list, so only real versions are shown and
    		// checked.
    		latestXML = WcmAuthoringUtil.removeReservationObjectFromList(latestXML);
    		
    		// Saving the list as a module property lets initialize restore latestXML on later
    		// requests.
    		setModuleProperty("latestXML",latestXML,false);

    		return latestXML;
    	}
    	
    	public void render(Writer w) throws Exception
    	{
    		// A heading table, then a thin toolbar strip, then a table whose second column holds
    		// the base class's list output.
    		w.write("<table align='center' border='0' cellPadding='5' cellSpacing='0' width='100%'>");
    		w.write("<tr>");
    		w.write("<td class='wcmPathLabel' colspan='2'>");
    		w.write(wsSelectedVersion.toString(locale));
    		w.write("</td>");
    		w.write("</tr>");
    		w.write("</table>");

    		w.write("<table align='center' border='0' cellPadding='0' cellSpacing='0' width='100%'>");
    		w.write("<tr>");
    		w.write("<td class='wcmToolBarTop'>");
    		w.write("<img src='images/web/common/Spacer.gif' alt='' width='1' height='1'></td>");
    		w.write("</td>");
    		w.write("</tr>");
    		w.write("</table>");

    		w.write("<table align='center' border='0' cellPadding='0' cellSpacing='0' width='100%'>");
    		w.write("<tr>");
    		w.write("<td width='100%' colspan='2'>");
    		w.write("<img title='' src='images/web/common/Spacer.gif' height='5' width='1' />");
    		w.write("</td>");
    		w.write("</tr>");
    		w.write("<tr>");
    		w.write("<td width='25'>");
    		w.write("<img title='' src='images/web/common/Spacer.gif' height='1' width='1' />");
    		w.write("</td>");
    		w.write("<td>");
    		super.render(w);
    		w.write("</td>");
    		w.write("</tr>");
    		w.write("</table>");
    	}
    }
        
}
