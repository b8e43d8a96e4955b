/*
 * Runs a multi-panel wizard that creates or modifies an entry template for documents, folders or
 * custom objects. On the first "StartWizard" request, initialize builds a shared WcmEntryTemplate,
 * decides mode and type, and stores all three as window properties; in modify mode it also checks
 * out the stored template. Every request then reloads them and adds the panels in a fixed order.
 * Designer panel names are grouped in three hashtables, which drive summary thresholds and
 * step-tree placement. onStartPage copies a stored template's settings into page state, and
 * onFinish saves panels, stores the workflow, then adds or checks in the template document.
 * Authoring and navigation state are keyed, so setKey must precede getInstance to pick which state
 * object is read or written.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmWorkflowState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowGenerator;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWSession;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Multi-Panel Tabbed Wizard for entry designer
 */
public class WcmEntryDesignerWizard extends WcmWizardModule
{
	
	
	/**
	 * Title set after super.initialize when the wizard runs in add mode.
	 */
	private static final WcmString wsAddTitle = new WcmString(
    "server.WcmEntryDesignerWizard.addtitle",
    "Add Entry Template");

	/**
	 * Title used instead of wsAddTitle when the mode is MODIFY.
	 */
	private static final WcmString wsModifyTitle = new WcmString(
			"server.WcmEntryDesignerWizard.modifytitle",
			"Modify Entry Template");
	
	/**
	 * Entry type labels shown as the last summary item; configureSummary picks one from sType and,
	 * for documents, from the targetObjectClassId page parameter.
	 */
	private static final WcmString wsDocumentType = new WcmString(
		    "server.WcmEntryDesignerWizard.documentType",
		    "Document");

	private static final WcmString wsFolderType = new WcmString(
		    "server.WcmEntryDesignerWizard.folderType",
		    "Folder");
		    
	private static final WcmString wsCustomObjectType = new WcmString(
		    "server.WcmEntryDesignerWizard.customObjectType",
		    "Custom Object");
	
	/**
	 * Chosen only for document templates whose targetObjectClassId parameter matches the fixed
	 * class id compared throughout this class.
	 */
	private static final WcmString wsFormDataType = new WcmString(
		    "server.WcmEntryDesignerWizard.formDataType",
		    "Form Data");

	/**
	 * The {0} in these class labels is filled with the configured "Class" label; the document form
	 * is also used for folder and custom object templates once the summary is past the designer
	 * panels.
	 */
	private static final WcmString wsDocumentClass = new WcmString(
		    "server.WcmEntryDesignerWizard.documentClass",
		    "Document {0}");

	private static final WcmString wsFolderClass = new WcmString(
		    "server.WcmEntryDesignerWizard.folderClass",
		    "Folder {0}");
		    
	private static final WcmString wsCustomObjectClass = new WcmString(
		    "server.WcmEntryDesignerWizard.customObjectClass",
		    "Custom Object {0}");

	/**
	 * The whole label is the configured "ObjectStore" label substituted into {0}.
	 */
	private static final WcmString wsObjectStore = new WcmString(
		    "server.WcmEntryDesignerWizard.objectstore",
		    "{0}");

	private static final WcmString wsFolder = new WcmString(
		    "server.WcmEntryDesignerWizard.folder",
		    "Folder");
		    
	private static final WcmString wsEntryType = new WcmString(
		    "server.WcmEntryDesignerWizard.entryType",
		    "Entry Type");

	/**
	 * Default label for both the saved document name and the folder name in onFinish when no value
	 * is found.
	 */
	private static final WcmString wsNone = new WcmString(
		    "server.WcmEntryDesignerWizard.none",
		    "None");

	/**
	 * Labels for the root nodes of the step tree that addPanelSelectionAnchor builds once.
	 */
	private static final WcmString wsAddSteps = new WcmString(
		    "server.WcmEntryDesignerWizard.define",
		    "Define Template");

	private static final WcmString wsModifySteps = new WcmString(
		    "server.WcmEntryDesignerWizard.modify",
		    "Modify Template");

	private static final WcmString wsWorkflowSteps = new WcmString(
		    "server.WcmEntryDesignerWizard.workflow",
		    "Define Workflow");

	private static final WcmString wsRecordsSteps = new WcmString(
		    "server.WcmEntryDesignerWizard.records",
		    "Define Declare Records");

	private static final WcmString wsSaveSteps = new WcmString(
		    "server.WcmEntryDesignerWizard.save",
		    "Save Template");

	/**
	 * Shown as the class name in the summary once the current panel is past all designer panels.
	 */
	private static final WcmString wsEntryClass = new WcmString(
		    "server.WcmEntryDesignerWizard.entryClass",
		    "Entry Template");

	/**
	 * Placeholder for a summary value that is still null, such as no object store, folder or
	 * class.
	 */
	private static final WcmString wsNotSelected = new WcmString(
		    "server.WcmEntryDesignerWizard.notSelected",
		    "(Not Selected)");
	
	/**
	 * The two placeholders surround the word Cancel in the text the wizard shows for cancelling;
	 * the mode picks which string is used.
	 */
	private static final WcmString wsCancelAddText = 
	        new WcmString("server.WcmEntryDesignerWizard.CancelAddText",  "To cancel Add Entry Template, click {0}Cancel{1}");

	private static final WcmString wsCancelModText = 
	        new WcmString("server.WcmEntryDesignerWizard.CancelModText",  "To cancel Modify Entry Template, click {0}Cancel{1}");

	/**
	 * Passed to the text links bar by addFinishButton; its placeholders surround the word Finish.
	 */
	private static final WcmString wsFinishText = 
	        new WcmString("server.WcmEntryDesignerWizard.FinishText",  "To save, click {0}Finish{1}");

	/**
	 * Mode values are always compared with equalsIgnoreCase, so callers may pass either case.
	 */
	public static final String MODE_ADD = "ADD";
	public static final String MODE_MODIFY = "MODIFY";	
	
	/**
	 * Looked up by class name in initialize, which throws if any of the three is missing; cleanup
	 * looks adp up again when it is still null.
	 */
	private WcmAuthoringDataProvider adp = null;
	private WcmNavigationDataProvider ndp = null;
	private WcmEProcessDataProvider edp = null;

	/**
	 * Designer panels, rebuilt by the configure methods on every initialize; recordsPage stays
	 * null when records management is not available to the user.
	 */
	private WcmEntryDesignerFolderWizardPage folderPage;
	private WcmEntryDesignerPropertiesWizardPage propertyPage;
	private WcmEntryDesignerSecurityWizardPage securityPage;
	private WcmEntryDesignerWorkflowWizardPage workflowPage;
	private WcmEntryDesignerWorkflowPropsWizardPage workflowPropsPage;
	private EntryDesignerRecordsWizardPage recordsPage;


	/**
	 * Panels for the template document itself; folderAddEntryPage exists only in add mode, and
	 * securityAddEntryPage only when site preferences show the security page, so onFinish branches
	 * on whether it is null.
	 */
	private WcmEntryTempFolderWizardPage folderAddEntryPage;
	private WcmEntryTempPropertiesWizardPage propertyAddEntryPage;
	private WcmEntryTempSecurityWizardPage securityAddEntryPage;
	
	/**
	 * Sets of designer panel names; only their keys and sizes are read, to group step-tree nodes
	 * and to tell designer panels from the template's own panels by index.
	 */
	private Hashtable templateWizard = new Hashtable();
	private Hashtable workflowWizard = new Hashtable();
	private Hashtable recordsWizard = new Hashtable();
	
	/**
	 * The template being edited, kept as the "_entryTemplate" window property and reloaded from it
	 * on every initialize.
	 */
	private WcmEntryTemplate entryTemplate;
	
	/**
	 * Defaults only; initialize overwrites both from the "mode" and "objectType" window properties
	 * on each request.
	 */
	private String sMode = MODE_ADD; 
	private String sType = "document";
    
	/**
	 * Step-tree roots, created once on the first addPanelSelectionAnchor call; recordsRootNode
	 * stays null when no records step is offered.
	 */
	private WcmTreeNode templateRootNode;
	private WcmTreeNode workflowRootNode;
	private WcmTreeNode recordsRootNode;
	private WcmTreeNode saveRootNode;

	/**
	 * Configured display names for object store and class, substituted into summary and page
	 * texts.
	 */
	private PrefsLabel objectStoreLabel;
	private PrefsLabel classLabel;

	/**
	 * Called on every request; only the "StartWizard" request creates the template and checks it
	 * out, while later requests rebuild panels from state stored in window properties.
	 */
	public void initialize() throws Exception
	{
		WcmController controller = getController();
        locale = controller.getClientLocale();
		
		// Each data provider is resolved by its fully qualified class name; a null result means it
		// is not registered for this module.
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		
		if (adp == null || ndp == null || edp == null)
		{
			throw new WcmException(locale, "server.WcmEntryDesignerWizard.NoDataProvider", "No data provider");	
		}
		
		String mode = null;
		String sObjectType = null;
		
		// if called from the start page perform the following...
		String sPageParam = controller.getNewPageParameter("op");

		// check the state of the wizard and perform some steps
		if (sPageParam != null && sPageParam.equals("StartWizard"))
		{

			// Clears both the entry-template and the page-level authoring and navigation state so
			// nothing from an earlier run leaks into this one.
			initialStateData();

			// create an entry template
			entryTemplate = new WcmEntryTemplate();
			// The template needs both providers to load itself and to resolve workflow data.
			entryTemplate.setAuthoringDataProvider(adp);
			entryTemplate.setEProcessDataProvider(edp);

			// get the invocation modality - mode could be add/modify
			mode = controller.getNewPageParameter("mode");
			// A missing "mode" parameter means add mode, so the checks below never see null.
			if (mode == null)
			{
				mode = WcmEntryDesignerWizard.MODE_ADD;
			}

			if (mode != null && mode.equalsIgnoreCase(WcmEntryDesignerWizard.MODE_MODIFY))
			{
				// The object store name arrives encoded as a label and must be decoded before use
				// with the data provider.
				String objectStoreName = WcmEncodingUtil.decodeLabel( controller.getPageParameter("objectStoreName") );
				String objectId = controller.getPageParameter("id");
				
                // The return URL is attached to every exception thrown below, so an error page can
                // send the user back; without a parameter it falls back to the window-closing
                // page.
                String returnUrl = controller.getPageParameter("returnUrl");
                if (returnUrl == null)
                {
                    returnUrl = getBasePath() + "/WcmCloseWindow.jsp";                
                }
				
				// A version series id takes precedence over "id": it is resolved to the current
				// version's document id, so the newest version is edited.
				String verSerId = controller.getNewPageParameter("vsId");
				if (verSerId != null && verSerId.length() > 0)  
				{
				  objectId = adp.getCurrentVersionDocID(objectStoreName, verSerId);
				}			
				
				String reservationId = null;
				try
				{
					// Checks out the template; the reservation id returned becomes the object that
					// is later checked in or cancelled, while objectId is still used to load
					// content.
					reservationId = adp.doCheckoutDocument(objectStoreName, objectId, 1, 32);
				} catch(VersioningException e)
				{
					// A versioning failure is allowed only when this same user already holds the
					// checkout, in which case the existing reservation is reused; otherwise the
					// user is told another user holds it.
					boolean bCheckedout = adp.isCheckedOutByCurrenUser(objectStoreName,objectId,1);
					if (!bCheckedout)
					{
                        WcmException ce = new WcmException(locale, "server.WcmEntryDesignerWizard.CheckedOutByAnotherUser", "This entry template is already checked out by another user.");
                        ce.setTargetException(e);
                        ce.setReturnUrl(returnUrl);
                        throw ce;
					} else {
						reservationId = adp.getReservationID(objectStoreName, objectId);
					}												
				} catch(Exception e)
		        {
                    // Any other checkout failure is wrapped with the exception class name and the
                    // return URL.
                    WcmException we = new WcmException(locale, "server.WcmEntryDesignerWizard.CheckoutError", "Checkout Exception: {0}", e.getClass().getName());
                    we.setTargetException(e);
                    we.setReturnUrl(returnUrl);
                    throw we;
		        }
				
				// check for sufficient permission to modify the security
		        boolean canChange = adp.getSecurityRight(objectStoreName, reservationId, BaseObject.TYPE_DOCUMENT, 4L, "Permissions");
		        if (!canChange)
		        {                   
		           // cancel check out
		            boolean canCancelCheckout = adp.canCancelCheckout(objectStoreName, reservationId );
		            if (canCancelCheckout)
		            {
		            	adp.doCancelCheckout(objectStoreName, reservationId, 1);
		            }
                    WcmException  e = new WcmException (locale, "server.WcmEntryDesignerWizard.DoNotHavePermissionError", "User does not have permission to change this entry template");
                    e.setReturnUrl(returnUrl);
                    throw e;
		        }				
				
				// Content and settings are loaded from the original document id, not from the
				// reservation.
				entryTemplate.doLoadFromId(objectStoreName, objectId);
				
				sObjectType = entryTemplate.getTypeName();
				
				// Keys are prefixed with the module name; onCancel and onFinish read these two
				// values to cancel or check in the reservation.
				adp.setWindowProperty(getName()+"objectStoreName", objectStoreName, false);
				adp.setWindowProperty(getName()+"objectId", reservationId, false);

				// Selects the entry-template-specific state objects, so the getInstance calls
				// below return those rather than the page-level ones.
				WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
				WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);
				
				WcmAuthoringState authorState = WcmAuthoringState.getInstance (adp);
				WcmNavigationState navState = WcmNavigationState.getInstance (ndp);
				
				String templateObjectStoreName = entryTemplate.getObjectStoreName();
				
				// The navigation root starts at the template's object store; when a folder id is
				// stored, it replaces both the selected id and the object type, so the folder
				// wins.
				if (templateObjectStoreName != null && templateObjectStoreName.length() > 0)
				{
					navState.objectStoreName = templateObjectStoreName;
					navState.objType = WcmParameter.getObjectTypeInt("objectstore");
				}
				
 			  	String folderId = entryTemplate.getFolderId();
				if (folderId != null && folderId.length() > 0)
				{
					navState.selectedID = folderId;
					navState.objType = WcmParameter.getObjectTypeInt("folder");
				}
				
				// selectedID is the literal "EntryTemplate", which onStartPage and cleanup use in
				// the "OutputXML" window-property key.
				authorState.objectStoreName = templateObjectStoreName;
 			  	authorState.objectType = WcmParameter.getObjectTypeInt(sObjectType);
 			  	authorState.selectedID = "EntryTemplate";
 			    authorState.originalClassID = entryTemplate.getClassDescId();
 			    
			} else if (mode != null && mode.equalsIgnoreCase(WcmEntryDesignerWizard.MODE_ADD))
			{
				// In add mode the type comes from the "objectType" request parameter; only the
				// three known values set the template type.
				sObjectType = controller.getNewPageParameter("objectType");
  			  	
  			  	if (sObjectType.equalsIgnoreCase("document"))
  			    {
  			  		entryTemplate.setType("document");  			  		
  			    } else if (sObjectType.equalsIgnoreCase("folder")) {
	  			  	entryTemplate.setType("folder");
  			    } else if (sObjectType.equalsIgnoreCase("customobject")) {
	  			  	entryTemplate.setType("customobject");
  			    }				
				
				// New document templates ask the user to select a file unless later changed.
				if (sObjectType.equalsIgnoreCase("document"))
				{
					entryTemplate.setInstruction("selectfile", "1");						
				}
			
			}
			
			// Stored so later requests, which skip this block, can reload the same template
			// object.
			adp.setWindowProperty("_entryTemplate", entryTemplate, false);				            
  			// sType is replaced only by a non-empty type; otherwise the stored "objectType" is
  			// left unchanged.
  			if (sObjectType != null && sObjectType.length() > 0)
  			{
  				sType = sObjectType;
  				adp.setWindowProperty("objectType", sType, false);
  			}
  			
            sMode = mode;
          	adp.setWindowProperty("mode", sMode, false);
			// Resets a flag kept by the class selection page so a new run starts without a
			// preselected class.
			adp.setModuleProperty("classWizardPage.classAlreadySelected", null);
		}

		// Read back on every request, including the first, so all later logic depends on the
		// values stored above.
		sMode = (String) adp.getWindowProperty("mode");
		
		sType = (String) adp.getWindowProperty("objectType");
  		entryTemplate = (WcmEntryTemplate)adp.getWindowProperty("_entryTemplate");

        objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");

		// Call order fixes panel numbering: folder, properties, security, workflow, workflow
		// properties, optional records, then the template's own folder (add mode only), properties
		// and optional security. An add-mode document with records and security yields designer
		// panels 0 to 5 and template panels 6 to 8.
		configureFolderSelectionPage();
		configurePropertiesSelectionPage();
		configureSecuritySelectionPage();
		configureWorkflowSelectionPage();
		configureWorkflowPropsSelectionPage();
		// The records step is skipped when the target class id equals the fixed class id that the
		// summary treats as form data.
		String targetObjectClassId = getController().getPageParameterString("targetObjectClassId");
	    if (sType.equalsIgnoreCase("document") && (targetObjectClassId == null || 
	    	!targetObjectClassId.equalsIgnoreCase("{F007569B-B179-40CB-8EE8-D236AEA6C157}")))
	    {
		    	configureRecordsTemplateSelectionPage();
  	    }
		// The template's own folder page exists only in add mode; a modified template keeps its
		// current filing.
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
		  configureAddEntryFolderSelectionPage();
		}
		configureAddEntryPropertiesSelectionPage();
		configureAddEntrySecuritySelectionPage();

		// call the initialize method on the super class
		super.initialize();
		// replace the text for page title based on the mode
		if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			setMultiPanelModuleTitle(wsModifyTitle);
			setCancelLinkText(wsCancelModText);
			// Modify mode re-selects the entry-template state keys after super.initialize, so
			// later calls in this request use that state.
			WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
			WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);
		} else
		{
			setMultiPanelModuleTitle(wsAddTitle);
			setCancelLinkText(wsCancelAddText);
		}
	}

	/**
	 * This method is called when the wizard is started.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		
		// All setup here runs only on the "StartWizard" request; later requests go straight to the
		// root-node setting and the superclass.
		String sPageParam = getController().getNewPageParameter("op");

		// check the state of the wizard and perform some steps
		if (sPageParam != null && sPageParam.equals("StartWizard"))
		{
			// Only modify mode needs preloading; add mode starts with the template created in
			// initialize.
			if (sMode.equalsIgnoreCase(WcmEntryDesignerWizard.MODE_MODIFY))
			{
				WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
				WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);

				WcmNavigationState navState = WcmNavigationState.getInstance (ndp);
				WcmAuthoringState authorState = WcmAuthoringState.getInstance(adp);

				// Each "setXxx"-style instruction value is passed to its page only when the stored
				// template has one, keeping the page default otherwise.
				String sHideShow;
				
				//-------------------------------------------------------------------------------
				// Setup folder page
				//-------------------------------------------------------------------------------

				sHideShow = entryTemplate.getInstructionValue("selectfolder");
				// Empty or missing instruction values leave the folder page's hide/show setting
				// unchanged.
				if (sHideShow != null && sHideShow.length() > 0)
				{
					folderPage.getEditPage().setHideShow(sHideShow);
				}

				// Make sure user has minimal view access rights
				// to the root folder being displayed in the navigation tree  
  			  	int mask = adp.getUserAccess (navState.objectStoreName, navState.selectedID, navState.objType, true);
  			  	// A zero access mask means the user cannot see the stored folder, so the tree is
  			  	// rooted at the object store itself, using its name as both id and label.
  			  	if (mask != 0)
  			  	{
 			  		folderPage.getFolderNavigation().setRoot (navState.objectStoreName, navState.selectedID, navState.objType, navState.selectedLabel);
  			  	} else
  			  	{
 			  		folderPage.getFolderNavigation().setRoot (navState.objectStoreName, navState.objectStoreName, 4, navState.objectStoreName);
  			  	}
  			    // enable the root folder node
  			  	BrowseNavigation.WcmNavigationPath navPath = folderPage.getFolderNavigation().getCurrentPath();
  			  	BrowseNavigation.WcmPathEntry pathEntry = (BrowseNavigation.WcmPathEntry) navPath.firstElement();
  			  	pathEntry.disabled = false;
  			  	
				// A "constrainfolder" value of "1" limits browsing to subfolders via the
				// "subfolderbrowsing" window property.
				String subfolderBrowsingOnly = entryTemplate.getInstructionValue("constrainfolder");
				if (subfolderBrowsingOnly != null && subfolderBrowsingOnly.equals("1"))
				{
					adp.setWindowProperty("subfolderbrowsing", "on", false);
				}

				//-------------------------------------------------------------------------------
				// Setup properties page
				//-------------------------------------------------------------------------------

				String classId = entryTemplate.getClassDescId();
				// Class and object store come from the stored template, not from the authoring
				// state.
				String className = entryTemplate.getClassDescName();
				String objectStoreName = entryTemplate.getObjectStoreName();

				//get the propdescs from Content Engine
				Document docPropDescsCE = adp.getClassProperties(objectStoreName, classId,true);

				//get the propdescs from ET
				Document docPropDescsET = entryTemplate.getPropDescsNormalized();
				

				// The merge and reorder run on the freshly fetched class property descriptions, so
				// current class definitions are kept but values and order come from the stored
				// template; an empty order list leaves the fetched order.
				WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();
	
				//update current values in docPropDescsCE - from ET
				propertiesUtil.updatePropDescs(docPropDescsCE, docPropDescsET, false);
					
				//check and organize the property descriptions in our desired order		
				String[] propDescsOrderList = WcmDesignerPropertiesUtil.getPropDescsList(docPropDescsET);
				
				if (propDescsOrderList != null && propDescsOrderList.length > 0)
				{
					propertiesUtil.organizePropertyDescritionsBySymbolicName(docPropDescsCE, propDescsOrderList);
				}			
				
				//cache the propdescs for the properties page
				adp.setClassProperty ("classProps" + authorState.objectStoreName + classId, docPropDescsCE, false);
				
				//get properties from ET for restoring; set it as normalized output values
				//because it will be used later
				List propDescs = XPathUtil.selectNodes (docPropDescsET.getDocumentElement(), "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc", XPathUtil.WCM_NS);
				// Property values are normalized against the template's own property descriptions
				// and stored under the key the properties page restores from ("OutputXML" + store
				// + "EntryTemplate").
				Document docProperties = entryTemplate.getPropertiesNormalized(propDescs, false);
				if (docProperties != null)
				{
					adp.setWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID, docProperties, false);
					
					if (classId != null && classId.length() > 0)
					{
						// authorState.classID is set only when properties were found and the class
						// id is non-empty.
						authorState.classID = classId;
					}
					
				}
				
			    
				// Hide/show for the properties page comes from the "setproperties" instruction.
				String setproperties = entryTemplate.getInstructionValue("setproperties");
				if (setproperties != null && setproperties.length() > 0)
				{
					propertyPage.getEditPage().setHideShow(setproperties);
				}
				
				String sAutoClassify = entryTemplate.getInstructionValue("autoclassify");
				// Only the value "1" turns on auto classification; onFinish writes the instruction
				// back from this window property.
				if (sAutoClassify != null && sAutoClassify.equalsIgnoreCase("1"))
				{
					adp.setWindowProperty("autoClassify", "on", false);
				}
				//-------------------------------------------------------------------------------
				// Setup security page update permissions if needed
				//-------------------------------------------------------------------------------

				if (entryTemplate.isPermissionUpgradeNeeded())
				{
					// Permissions are upgraded before being normalized, so the stored copy below
					// is in the upgraded form.
					entryTemplate.upgradePermissions();
				}
				
				//get permissions from ET and set them as output values, so these permissions
				//could be restored later.
				Document docPermissions = WcmAuthoringUtil.getPermissionsNormalized(adp, entryTemplate);
				// Stored under "objPerms" plus object store and class id so the security page can
				// restore them.
				adp.setWindowProperty("objPerms" + objectStoreName + classId, docPermissions, false);
				
				String setsecurity = entryTemplate.getInstructionValue("setsecurity");
				if (setsecurity != null && setsecurity.length() > 0)
				{
					securityPage.getEditPage().setHideShow(setsecurity);
				}

				//-------------------------------------------------------------------------------
				// Setup workflow page
				//-------------------------------------------------------------------------------

				String promptworkflow = entryTemplate.getInstructionValue("promptworkflow");
				// Hide/show for the workflow page comes from "promptworkflow"; participant
				// prompting is enabled only by the value "1".
				if (promptworkflow != null && promptworkflow.length() > 0)
				{
					workflowPage.getEditPage().setHideShow(promptworkflow);
				}
		
				String PromptParticipant = entryTemplate.getInstructionValue("selectparticipant");
				if (PromptParticipant != null && PromptParticipant.equals("1"))
				{
					adp.setWindowProperty("PromptParticipant", "on", false);
				}			
				
				// A fresh template is rebuilt with only the carried-over pieces, namely type,
				// class, permissions, stored search and, for documents, file, version, policy, web
				// and records data. Other instructions survive through the page state set above.
				WcmEntryTemplate modifyEntryTemplate = new WcmEntryTemplate();
				modifyEntryTemplate.setType(sType);

				modifyEntryTemplate.setClassDesc(classId, className);
				
 				// The permission nodes are taken from the normalized document, so the rebuilt
 				// template gets the upgraded form.
 				NodeList permissionList = WcmAuthoringUtil.getPermissionsNodeList(docPermissions);
				modifyEntryTemplate.setPermissions(permissionList);

				Node storedSearch = entryTemplate.getStoredSearch();
				if (storedSearch != null)				
				{
					modifyEntryTemplate.setStoredSearch(storedSearch);
				}

				// File, version, security policy, web publishing and records data exist only for
				// document templates.
				if (sType.equalsIgnoreCase("document"))
				{
					// The stored "selectfile" value is kept; a template without one gets "1".
					String selectFile = entryTemplate.getInstructionValue("selectfile");
					if (selectFile != null && selectFile.length() > 0)
					{
						modifyEntryTemplate.setInstruction("selectfile", selectFile);
					} else 
					{
						modifyEntryTemplate.setInstruction("selectfile", "1");						
					}

					String filePath = entryTemplate.getFilePath();
					if (filePath != null && filePath.length() > 0)
					{
						modifyEntryTemplate.setFile(filePath);
					}

					Node version = entryTemplate.getVersion ();
					if (version != null)
					{
						modifyEntryTemplate.setVersion (version);
					}
  			      
					// set checkinAsMajorVersion state value
					authorState.setValue("checkinAsMajorVersion", Boolean.FALSE); 
					
					// checkinAsMajorVersion starts false and becomes true only when the stored
					// version value is exactly "0".
					String versionValue = entryTemplate.getVersionValue ();
					if (versionValue != null && versionValue.equals("0"))
					{
                        authorState.setValue("checkinAsMajorVersion", Boolean.TRUE); 
					}
										
					String securityPolicyName = entryTemplate.getSecurityPolicyName ();
					String securityPolicyId = entryTemplate.getSecurityPolicyId ();
					// A policy is copied only when its id is non-empty, and it is also preloaded
					// into the security page's policy module so the page shows it.
					if (securityPolicyId != null && securityPolicyId.length() > 0)
					{
						modifyEntryTemplate.setSecurityPolicyData (securityPolicyId, securityPolicyName);
						securityPage.getSecurityInfoPage().getSecurityPolicyModule().setSecurityPolicyId(securityPolicyId);
						securityPage.getSecurityInfoPage().getSecurityPolicyModule().setSecurityPolicyName(securityPolicyName);
					}

  			  		// Web publishing settings are copied into the template and mirrored in the
  			  		// global "webPublishing" state, which cleanup clears.
  			  		Node wcm = entryTemplate.getWeb();
					if (wcm != null)
					{
						modifyEntryTemplate.setWeb(wcm);

						WcmAuthoringState gState = WcmAuthoringState.getGlobalInstance(adp, "webPublishing");
						gState.setValue("addToWebOptions", modifyEntryTemplate.getWebDefined());
						gState.setValue("addToWebBehavior", modifyEntryTemplate.getWebBehavior());
						gState.setValue("convertDocument", modifyEntryTemplate.getWebConvert());						
					}
					// The records instruction is copied only when non-empty; records data is
					// copied when either the id or the object store is present.
					String classifyRecordInstruction = entryTemplate.getInstructionValue ("recordstemplate");
					if (classifyRecordInstruction != null && classifyRecordInstruction.length() > 0)
					{
						modifyEntryTemplate.setInstruction ("recordstemplate", classifyRecordInstruction);
					}
		  			String recordTemplateId = entryTemplate.getRecordsTemplateId();
					String recordTemplateOS = entryTemplate.getRecordsTemplateObjectStoreName();
					String recordTemplateName = entryTemplate.getRecordsTemplateName();
					if (recordTemplateId != null || recordTemplateOS != null)
					{
						modifyEntryTemplate.setRecordsManageData(recordTemplateId, recordTemplateName, recordTemplateOS);			  
					}
				}												
             
				// Replaces both the field and the window property, so every later request works on
				// the rebuilt template.
				entryTemplate = modifyEntryTemplate;
				adp.setWindowProperty("_entryTemplate", entryTemplate, false);
			}
		}
		
		// turn off the navigation tree root in modify mode
		if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			// In modify mode the tree root is hidden on every request, not only the first.
			folderPage.getFolderNavigation().setShowRoot(false);
		}
		
		// The superclass runs last so it sees the prepared pages and state.
		super.onStartPage (request, response);
	}

	/**
	 * This method is used to populate the summary page
	 */
	protected void configureSummary() throws Exception
	{

		// Builds the summary; the current panel index is compared with the total number of
		// designer panels. With 3 template, 2 workflow and 1 records panels, panels 0 to 5
		// describe the designer and panel 6 onward describe the template document.
		WcmString objClass = null;
		WcmString objType  = null;

		String className  = null;
		
		boolean bEntryTemplateAsClassName = false;
		
		// Designer panels read the entry-template state and the class chosen on the properties
		// page, falling back to the template's stored class.
		if (currentPanelNumber < (templateWizard.size() + recordsWizard.size() + workflowWizard.size()))
			{
				// class name
				WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
				
				WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);
				
				className = getEntryDesignerPropertiesWizardPage().getPropertiesInfoPage().getClassName();
				if (className == null || className.length() == 0 )
				{
					className = entryTemplate.getClassDescName();
				}
			}
			else
			{
				// set the entry template name as the class name
				WcmAuthoringState.setKey("_authorPageState", this);
				// Past the designer panels the page-level state is used and the class shown is the
				// fixed "Entry Template" label.
				WcmNavigationState.setKey("_navigationPageState", this);
				className = wsEntryClass.toString(locale);
				
				bEntryTemplateAsClassName = true;
	        }

			// getInstance returns whichever state the branch above selected with setKey.
			WcmAuthoringState authorState = WcmAuthoringState.getInstance (adp);
			WcmNavigationState navState = WcmNavigationState.getInstance (ndp);

			// An unset authoring object store falls back to the navigation one, and then to the
			// "(Not Selected)" label.
			String sObjectStore = authorState.objectStoreName;

			if (sObjectStore == null)
			{
				sObjectStore = navState.objectStoreName;
			}
			addSummaryItem (wsObjectStore.toString(locale, objectStoreLabel.getResource(locale)), (sObjectStore == null) ? wsNotSelected.toString(locale) : sObjectStore);

	        // The folder item is shown only for designer panels, where it is the folder the
	        // template will point at.
	        if (currentPanelNumber < (templateWizard.size() + workflowWizard.size() + recordsWizard.size() ))
			{
				// folder selected
				String sFolder = navState.selectedLabel;
				addSummaryItem (wsFolder, (sFolder == null) ? wsNotSelected.toString(locale) : sFolder);
			}
			
			if (sType.equalsIgnoreCase("document"))
			{
				objClass = wsDocumentClass;
				// For documents, the fixed class id in the request selects the form data entry
				// type.
				String targetObjectClassId = getController().getPageParameterString("targetObjectClassId");
	            if (targetObjectClassId != null && targetObjectClassId.equalsIgnoreCase("{F007569B-B179-40CB-8EE8-D236AEA6C157}"))
	            {
	            	objType = wsFormDataType;
	            } else
	            {
				    objType = wsDocumentType;
	            }				
			} else if (sType.equalsIgnoreCase("folder"))
			{
		        // Past the designer panels the template itself is saved as a document, so folder
		        // and custom object templates show the document class label there.
		        if (currentPanelNumber < (templateWizard.size() + workflowWizard.size() + recordsWizard.size() ))
				{
					objClass = wsFolderClass;
				} else
				{
					objClass = wsDocumentClass;
				}
				objType = wsFolderType;
			} else if (sType.equalsIgnoreCase("customobject"))
			{
		        if (currentPanelNumber < (templateWizard.size() + workflowWizard.size() + recordsWizard.size() ))
				{
					objClass = wsCustomObjectClass;
				} else
				{
					objClass = wsDocumentClass;
				}
                objType = wsCustomObjectType;				
			}
	
			// Only the designer path can leave className null; the other path always sets the
			// fixed label.
			if (!bEntryTemplateAsClassName && className == null)
			{
				className = wsNotSelected.toString(locale);
			}
			
			addSummaryItem (objClass.toString(locale, classLabel.getResource(locale)), className);
			// The class name is also kept as module property "class", which onFinish puts into the
			// confirmation redirect.
			setModuleProperty ("class", className);
			addSummaryItem (wsEntryType, objType.toString(locale));
	}

	/**
	 * Create folder page
	 */
	protected void configureFolderSelectionPage() throws Exception
	{
		// Each object type gets its own constructor value for the folder page.
		if (sType.equalsIgnoreCase("document"))
		{
			folderPage = new WcmEntryDesignerFolderWizardPage (1);
		} else if (sType.equalsIgnoreCase("folder"))  {
			folderPage = new WcmEntryDesignerFolderWizardPage (4);
		} else if (sType.equalsIgnoreCase("customobject"))  {
			folderPage = new WcmEntryDesignerFolderWizardPage (8);
		}
		folderPage.setMode(sMode);
		folderPage.addDataProvider (adp);
		folderPage.addDataProvider (ndp);

		WcmString sFolderPageTitle = new WcmString (locale,
				"server.WcmEntryDesignerWizard.FolderPageTitle",
				"Select Folder");
        WcmString sFolderPageText = new WcmString (locale,
				"server.WcmEntryDesignerWizard.FolderPageText",
				"Select the Show Select Folder step setting if you want the user to have the ability to edit the folder selection before continuing to the next step in the wizard.  Select the {0} and a folder from the list below, and then click Next", 
				objectStoreLabel.getResource(locale));
		
		// addPanel order sets the panel index; the page name is recorded so its step node goes
		// under the template root.
		addPanel (folderPage, sFolderPageTitle, sFolderPageText);
		templateWizard.put(folderPage.getName(),folderPage);
	}

	/**
	 * Create props page
	 */
	protected void configurePropertiesSelectionPage() throws Exception
	{
		// The constructor value depends on both mode and type; an unknown type in either known
		// mode throws.
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			if (sType.equalsIgnoreCase("document"))
			{
				propertyPage = new WcmEntryDesignerPropertiesWizardPage(1);
			} else if (sType.equalsIgnoreCase("folder"))
			{
				propertyPage = new WcmEntryDesignerPropertiesWizardPage(4);
			} else if (sType.equalsIgnoreCase("customobject"))
			{
				propertyPage = new WcmEntryDesignerPropertiesWizardPage(8);
			} else {
				throw new WcmException (locale, "server.WcmEntryDesignerWizard.InvalidType", "unknown operation type");
			}
		} else if (sMode.equalsIgnoreCase(MODE_MODIFY))	
		{
			if (sType.equalsIgnoreCase("document"))
			{
				propertyPage = new WcmEntryDesignerPropertiesWizardPage(2);
			} else if (sType.equalsIgnoreCase("folder")) {
				propertyPage = new WcmEntryDesignerPropertiesWizardPage(22);
			} else if (sType.equalsIgnoreCase("customobject")) {
				propertyPage = new WcmEntryDesignerPropertiesWizardPage(23);
			} else {
				throw new WcmException (locale, "server.WcmEntryDesignerWizard.InvalidType", "unknown operation type");
			}
		}
		propertyPage.addDataProvider (adp);

		WcmString sPropPageTitle = new WcmString (locale,
				"server.WcmEntryDesignerWizard.PropPageTitle",
				"Set Properties");

		WcmString sPropPageText = new WcmString (locale,
				"server.WcmEntryDesignerWizard.PropPageText",
				"Set Properties on the new object. Click Next to proceed.");

		// Registered as a template-step panel by name, as with the folder page.
		addPanel (propertyPage, sPropPageTitle, sPropPageText);
		templateWizard.put(propertyPage.getName(),propertyPage);
	}

	/**
	 * Create security page
	 */
	protected void configureSecuritySelectionPage() throws Exception
	{
		
		// Same mode and type selection as the properties page, with an unknown type rejected the
		// same way.
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			if (sType.equalsIgnoreCase("document"))
			{
				securityPage = new WcmEntryDesignerSecurityWizardPage(1);
			} else if (sType.equalsIgnoreCase("folder")) {
				securityPage = new WcmEntryDesignerSecurityWizardPage(4);
			} else if (sType.equalsIgnoreCase("customobject")) {
				securityPage = new WcmEntryDesignerSecurityWizardPage(8);
			} else {
				throw new WcmException (locale, "server.WcmEntryDesignerWizard.InvalidType", "unknown operation type");
			}
		} else if (sMode.equalsIgnoreCase(MODE_MODIFY))	
		{
			if (sType.equalsIgnoreCase("document"))
			{
				securityPage = new WcmEntryDesignerSecurityWizardPage(19);
			} else if (sType.equalsIgnoreCase("folder")) {
				securityPage = new WcmEntryDesignerSecurityWizardPage(20);
			} else if (sType.equalsIgnoreCase("customobject")) {
				securityPage = new WcmEntryDesignerSecurityWizardPage(21);
			} else {
				throw new WcmException (locale, "server.WcmEntryDesignerWizard.InvalidType", "unknown operation type");
			}
		}

		securityPage.addDataProvider (adp);

		WcmString sSecurityPageTitle = new WcmString (locale,
				"server.WcmEntryDesignerWizard.SecurityPageTitle",
				"Set Security");

		WcmString sSecurityPageText = new WcmString (locale,
				"server.WcmEntryDesignerWizard.SecurityPageText",
				"Set security on the new object. If needed, add users or groups, change the current settings, or remove users or groups from the list. Click Next to proceed.");

		addPanel (securityPage, sSecurityPageTitle, sSecurityPageText);
		templateWizard.put(securityPage.getName(),securityPage);
	}

	/**
	 * Create workflow page
	 */
	protected void configureWorkflowSelectionPage() throws Exception
	{
		// Workflow pages vary only by mode, not by object type.
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			workflowPage = new WcmEntryDesignerWorkflowWizardPage(1);
		} else if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			workflowPage = new WcmEntryDesignerWorkflowWizardPage(2);
		}
		workflowPage.addDataProvider (adp);
		workflowPage.addDataProvider (ndp);

		WcmString sWorkflowPageTitle = new WcmString (locale,
				"server.WcmEntryDesignerWizard.WorkflowPageTitle",
				"Select Workflow");
		WcmString sWorkflowPageText = new WcmString (locale,
				"server.WcmEntryDesignerWizard.WorkflowPageText",
				"Select an existing custom workflow to associate with the entry template or define a new workflow. Click Next to proceed.");				

		addPanel (workflowPage, sWorkflowPageTitle, sWorkflowPageText);
		// Registered in workflowWizard so its step node is placed under the workflow root.
		workflowWizard.put(workflowPage.getName(),workflowPage);
	}

	/**
	 * Create workflow properties page
	 */
	protected void configureWorkflowPropsSelectionPage() throws Exception
	{
		// Mode picks the constructor value; the page shares both providers with the workflow page.
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			workflowPropsPage = new WcmEntryDesignerWorkflowPropsWizardPage(1);
		} else if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			workflowPropsPage = new WcmEntryDesignerWorkflowPropsWizardPage(2);
		}
		workflowPropsPage.addDataProvider (adp);
		workflowPropsPage.addDataProvider (ndp);

		WcmString sWorkflowPropsPageTitle = new WcmString (locale,
				"server.WcmEntryDesignerWizard.WorkflowPropsPageTitle",
				"Set Properties");
		WcmString sWorkflowPropsPageText = new WcmString (locale,
				"server.WcmEntryDesignerWizard.WorkflowPropsPageText",
				"Select an existing custom workflow to associate with the entry template or define a new workflow. Click Next to proceed.");				

		addPanel (workflowPropsPage, sWorkflowPropsPageTitle, sWorkflowPropsPageText);
		workflowWizard.put(workflowPropsPage.getName(),workflowPropsPage);
	}

	/**
	 * Create declare records page
	 */
	protected void configureRecordsTemplateSelectionPage() throws Exception
	{
		// The records page is added only when records management is installed and the user holds
		// one of the configured roles; otherwise recordsWizard stays empty and the designer panel
		// count drops by one.
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
		Set msRoles = config.getSitePrefs().getRMAuthorRecordTemplateAccess();
	    if (config.getSitePrefs().getIsRecordsManagementInstalled() && accessRoles.checkRoleAccess(msRoles))
	    {
			if (sMode.equalsIgnoreCase(MODE_ADD))
			{
				recordsPage = new EntryDesignerRecordsWizardPage(1);
			} else if (sMode.equalsIgnoreCase(MODE_MODIFY))
			{
				recordsPage = new EntryDesignerRecordsWizardPage(2);
			}
			recordsPage.addDataProvider (adp);
			recordsPage.addDataProvider (ndp);

			WcmString recordsPageTitle = new WcmString (locale,
					"server.WcmEntryDesignerWizard.recordsPageTitle",
					"Set Declare Records");
			WcmString recordsPageText = new WcmString (locale,
					"server.WcmEntryDesignerWizard.recordsPageText",
					"Select an existing declare records template to associate with the entry template or define a new template. Click Next to proceed.");				

			addPanel (recordsPage, recordsPageTitle, recordsPageText);
			recordsWizard.put(recordsPage.getName(),recordsPage);
	    }
	}
	
	/**
	 * Create folder page
	 */
	protected void configureAddEntryFolderSelectionPage() throws Exception
	{
		// Explicit names are set on the template's own pages; they are in no hashtable, so their
		// step nodes fall through to the save root.
		folderAddEntryPage = new WcmEntryTempFolderWizardPage(1);
		folderAddEntryPage.setName("folderAddEntryPage");
		folderAddEntryPage.addDataProvider (adp);
		folderAddEntryPage.addDataProvider (ndp);

		WcmString sFolderPageTitle = new WcmString (locale,
				"server.WcmEntryDesignerWizard.EntryFolderPageTitle",
				"Select Folder");
        WcmString sFolderPageText = new WcmString (locale,
				"server.WcmEntryDesignerWizard.EntryFolderPageText",
				"Select the {0} and a folder from the list below. Click Next to proceed.", 
				objectStoreLabel.getResource(locale));
		
		addPanel (folderAddEntryPage, sFolderPageTitle, sFolderPageText);
	}

	/**
	 * Create props page
	 */
	protected void configureAddEntryPropertiesSelectionPage() throws Exception
	{
		// Built in both modes; onFinish uses it directly when no template security page exists.
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			propertyAddEntryPage = new WcmEntryTempPropertiesWizardPage(1);
		} else if (sMode.equalsIgnoreCase(MODE_MODIFY))	
		{
			propertyAddEntryPage = new WcmEntryTempPropertiesWizardPage(2);
		}
		propertyAddEntryPage.setName("propertyAddEntryPage");
		propertyAddEntryPage.addDataProvider (adp);
		propertyAddEntryPage.addDataProvider (ndp);

		WcmString sPropPageTitle = new WcmString (locale,
				"server.WcmEntryDesignerWizard.EntryPropPageTitle",
				"Set Properties");

		WcmString sPropPageText = new WcmString (locale,
				"server.WcmEntryDesignerWizard.EntryPropPageText",
				"Set the properties on the entry template.  You must fill in all required properties (indicated with *). Click Next to proceed.");

		addPanel (propertyAddEntryPage, sPropPageTitle, sPropPageText);
	}

	/**
	 * Create security page
	 */
	protected void configureAddEntrySecuritySelectionPage() throws Exception
	{
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());

		// The template's security page is optional, driven by a site preference; when it is
		// absent, securityAddEntryPage stays null.
		if (config.getSitePrefs().getShowSecurityPage())
		{

			if (sMode.equalsIgnoreCase(MODE_ADD))
			{
				securityAddEntryPage = new WcmEntryTempSecurityWizardPage(1);
			} else if (sMode.equalsIgnoreCase(MODE_MODIFY))	
			{
				securityAddEntryPage = new WcmEntryTempSecurityWizardPage(2);
			}
			securityAddEntryPage.setName("securityAddEntryPage");
			securityAddEntryPage.addDataProvider (adp);
			securityAddEntryPage.addDataProvider (ndp);

			WcmString sSecurityPageTitle = new WcmString (locale,
					"server.WcmEntryDesignerWizard.EntrySecurityPageTitle",
					"Set Security");

			WcmString sSecurityPageText = new WcmString (locale,
					"server.WcmEntryDesignerWizard.EntrySecurityPageText",
					"Set security on the new document. If needed, add new users or groups, change the current settings for a user or group, or remove users or groups from the list. Click Finish.");

			addPanel (securityAddEntryPage, sSecurityPageTitle, sSecurityPageText);
		}
	}

     /**
     * Retrieve folder page
     */
    public WcmEntryDesignerFolderWizardPage getEntryDesignerFolderWizardPage () 
    {
    	return folderPage;
    }

    /**
     * Retrieve property page 
     */
    public WcmEntryDesignerPropertiesWizardPage getEntryDesignerPropertiesWizardPage () 
    {
    	// Also used by configureSummary and setIsFinished, which read its class name and compare
    	// its page name.
    	return propertyPage;
    }

    /**
     * Retrieve security page
     */
    public WcmEntryDesignerSecurityWizardPage getEntryDesignerSecurityWizardPage () 
    {
    	return securityPage;
    }

    /**
     * Retrieve workflow page
     */
    public WcmEntryDesignerWorkflowWizardPage getEntryDesignerWorkflowWizardPage () 
    {
    	return workflowPage;
    }
    
    public WcmEntryDesignerWorkflowPropsWizardPage getEntryDesignerWorkflowPropsWizardPage () 
    {
    	return workflowPropsPage;
    }

    /**
     * Retrieve declare record template page
     */
    public EntryDesignerRecordsWizardPage getEntryDesignerRecordsWizardPage () 
    {
    	// Returns null when the records page was not added.
    	return recordsPage;
    }

	/**
	 * Custom Cancel handler
	 */
	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		// Release the entry template document if checked  out
		String objectStoreName = (String)adp.getWindowProperty(getName()+"objectStoreName");
		// Both values are set only in modify mode; onFinish clears them first, so its call to
		// onCancel after a check-in does not cancel anything.
		String objectId = (String)adp.getWindowProperty(getName()+"objectId");
		if ( objectStoreName != null && objectStoreName.length() > 0 &&
			   objectId != null  && objectId.length() > 0 )
		{
			// Releases the reservation taken in initialize so the template is no longer checked
			// out.
			adp.doCancelCheckout(objectStoreName, objectId, 1);
		}
		
		// Clear all objects in the data store so that they will not stay
        // in the session data.
		cleanup();

		// Propagate the cancel and cleanly exit the wizard.
		super.onCancel(request, response);

        // Flag the overall wizard/module as inactive.
        setActive(false);
    }
	
	 /** 
	  * Saves the given panel unless skip is true, then validates it.
	  */
	protected boolean saveModuleProperties(HttpServletRequest request, HttpServletResponse response, int panelNumber, boolean skip) throws Exception
	{
		// A panel index without a panel counts as valid.
		WcmPanel panel = getPanel(panelNumber);
		
		if (panel != null)
		{
			WcmUiModule module = panel.uiModule;
			WcmSequencePanelInterface ui = null;
			// With skip true the panel is not saved, only validated; onFinish uses this for panels
			// after the current one.
			if (!skip)
			{
				if (module instanceof WcmSequencePanelInterface)
				{
					ui = (WcmSequencePanelInterface)module;
					ui.panelSave (request, response);
				}
			}
			// Modules without the validation interface always pass.
			if (module instanceof WcmPanelValidationInterface)
			{
				return ((WcmPanelValidationInterface)module).panelValidate();
			}
		}
		//return true as default
		return true;
	}
	
    
	/**
	 * Finish handler
	 * Saves the entry template to Content Engine
	 */
	public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Selects the page-level state keys, so authorState and navState here are not the
		// entry-template ones used by the designer panels.
		WcmAuthoringState.setKey("_authorPageState", this);
		WcmNavigationState.setKey("_navigationPageState", this);

		WcmNavigationState navState = WcmNavigationState.getInstance (ndp);
		WcmAuthoringState authorState = WcmAuthoringState.getInstance (adp);
        
		// The instruction is always rewritten, as "1" when the window property is "on" and "0"
		// otherwise.
		String sAutoClassify = (String)adp.getWindowProperty ("autoClassify");
        boolean bAutoClassify =  (sAutoClassify != null && sAutoClassify.equalsIgnoreCase("on")); 
        if (bAutoClassify )
        {
        	entryTemplate.setInstruction ("autoclassify", "1");
        } else {
        	entryTemplate.setInstruction ("autoclassify", "0");
        }

        Document entryDesignerProperties = null;
        Document entryDesingerPermissions = null;

		// the file contents, properties and permissions are saved here
        String preservedDirectPermission = (String)authorState.getValue("PreservedDirectPermissions");

        // Modify mode saves the remaining panels, handles the workflow and checks the reservation
        // in.
        if ( sMode.equalsIgnoreCase(WcmEntryDesignerWizard.MODE_MODIFY) == true)
        {
        	//finish all the panels on the list.
        	int lastPanelIndex = (panelList.size() - 1);
        	// Saves the current panel and only validates the rest; any failing validation returns
        	// before anything is written. With 9 panels and current panel 4, panel 4 is saved and
        	// panels 5 to 8 are validated.
        	if (currentPanelNumber <= lastPanelIndex)
        	{
        		for (int i = currentPanelNumber; i <= lastPanelIndex; i++)
        		{
        			//save the current panel; later panels are only validated
        			if (saveModuleProperties(request, response, i, (i != currentPanelNumber)) == false)
        				//Panel validation failed, just return
        				return;
        		}
        	}
        	// save the workflow    			
        	WcmWorkflowState workflowState = WcmWorkflowState.getInstance (ndp);                
        	// A "Designer" style links the selected existing workflow; without a version series a
        	// new workflow is saved from the stored template; otherwise a new version of the
        	// existing workflow is checked in.
        	if (workflowState.selectedStyle != null && workflowState.selectedStyle.equals("Designer"))
        	{
        		entryTemplate.setInstruction("runworkflow", "1");
        		entryTemplate.setWorkflowData(null, workflowState.objectStoreName, workflowState.selectedId, workflowState.verSerId, workflowState.selectedLabel, workflowState.selectedStyle);
        	} else if (workflowState.verSerId == null)
        	{
        		addWorkflowTemplate (sMode);
        	} else
        	{
        		checkinWorkflowTemplate ();
        	}
        
        	// check in entry template        	        	    				
	        String sObjectStoreName = (String)adp.getWindowProperty(getName()+"objectStoreName");
	        // Check-in happens only when initialize stored both the object store and the
	        // reservation id.
	        String sObjectId = (String)adp.getWindowProperty(getName()+"objectId");
	        
	        if ( sObjectStoreName !=null && sObjectStoreName.length() > 0 &&
	        	 sObjectId !=null && sObjectId.length() > 0 )
	        {
	           // The template document's properties, as collected by its properties page.
	           entryDesignerProperties = (Document)adp.getWindowProperty("OutputXMLentryTemplate");
		  
			   // Security policy and permissions are applied only when the template security page
			   // exists and the preserved-permissions value was set.
			   if (securityAddEntryPage != null && preservedDirectPermission != null)
			   {
					//apply security policy if user has the right to modify entry template security
					String securityId = securityAddEntryPage.getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyId();
					String securityName = securityAddEntryPage.getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyName();
					
					// The right is checked on the reservation; without it the policy property in
					// the collected properties is left as it is.
					boolean modifyPermission = adp.getSecurityRight( sObjectStoreName, sObjectId, BaseObject.TYPE_DOCUMENT, 262144L, "Permissions" );
		        	
		        	if (entryDesignerProperties != null && modifyPermission)
		        	{
		        		WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties ( entryDesignerProperties );
		        		// A non-empty policy id sets the SecurityPolicy property, while an empty
		        		// one removes it.
		        		if (securityId != null && securityId.length() != 0)
		        		{
		        			propsXML.setObjectElement("SecurityPolicy", securityId, securityName, BaseObject.TYPE_SECURITY_POLICY);
		        		} else
		        		{
		        			propsXML.removePropertyByName("SecurityPolicy");
		        		}
		        	}	
		        					
				    // check if the user set security for the entry template
				    if (preservedDirectPermission.equalsIgnoreCase("1") )
				    {					    	
				    	// set the permissions
				    	entryDesingerPermissions = (Document)adp.getWindowProperty( "objPerms" + sObjectStoreName + sObjectId);
				    }
			   }
			   
	           // check in process			   
	           authorState.objectID = adp.doCheckinDocument(sObjectStoreName, sObjectId, 1, 
	        		                                          entryDesignerProperties, entryDesingerPermissions, entryTemplate.getContents(), 
	        		                                          null, getMimeType (entryTemplate), false, false);
	        }
        } else
        {
        	// save the workflow    			
        	WcmWorkflowState workflowState = WcmWorkflowState.getInstance (ndp);
          	// In add mode there is no version-series check: every non-"Designer" choice goes
          	// through addWorkflowTemplate, which does nothing when no workflow template is stored.
          	if (workflowState.selectedStyle != null && workflowState.selectedStyle.equals("Designer"))
        	{
        		entryTemplate.setInstruction("runworkflow", "1");
        		entryTemplate.setWorkflowData(null, workflowState.objectStoreName, workflowState.selectedId, workflowState.verSerId, workflowState.selectedLabel, workflowState.selectedStyle);
        	} else
        	{
        		addWorkflowTemplate (sMode);
        	}       		

        	// add entry template        	        	    				
		    if (securityAddEntryPage != null)
		    {
    	        // The properties are copied to "OutputXML" before the security page's panelSave
    	        // runs, and permissions are taken only when the preserved-permissions value is
    	        // "1".
    	        entryDesignerProperties = (Document)adp.getWindowProperty("OutputXMLentryTemplate");
    			adp.setWindowProperty ("OutputXML", entryDesignerProperties, false);		    	
    	        securityAddEntryPage.panelSave (request, response);
 	
				// check if the user set security for the entry template
				if (preservedDirectPermission != null && preservedDirectPermission.equalsIgnoreCase("1") )
				{					    	
				    	// set the permissions
				    	entryDesingerPermissions = (Document)adp.getWindowProperty( "objPerms" + authorState.objectStoreName + authorState.classID );
				}		    	
		    } else
		    {
		        // Without a security page, the properties page is saved and validated here; a
		        // failing validation returns before the document is added.
		        propertyAddEntryPage.panelSave (request, response);
                if (propertyAddEntryPage.panelValidate() == false)
                {
                	return;
                }
                entryDesignerProperties = (Document)adp.getWindowProperty("OutputXMLentryTemplate");
		    }
			// The serialized template becomes the content of the new document.
			TransportInputStream tis = entryTemplate.getContents();
			                      
			                      
            // add process			   
            authorState.objectID = adp.addDocument (authorState.objectStoreName, authorState.selectedID, authorState.classID, 
                                                    entryDesignerProperties, entryDesingerPermissions, tis, 
                                                    getMimeType (entryTemplate), false, false);
        }
        
        // clear workflow data from the entry designer wizard state
        edp.setClassProperty("_workflowTemplate", null);

		// The document label is read from the name property configured for the default object
		// store, and is "None" when no properties were collected.
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
	    WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();
		String label = wsNone.toString(locale);

		if (entryDesignerProperties != null)
		{
				WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties (entryDesignerProperties);
				label = xmlProperties.getPropertyValueByName(prefs.getDocumentNameProperty());
		}
			
		authorState.objectLabel = label;

        // keep a copy of the authoring state globally when requested
		String setGlobalState =  controller.getPageParameterString("setGlobalState");
        // A "setGlobalState" value of "1" publishes a clone of the authoring state, so later
        // changes to this state do not alter the global one.
        if (setGlobalState != null && setGlobalState.equals("1"))
        {
		    WcmAuthoringState.setGlobalInstance (adp, (WcmAuthoringState)authorState.clone());
        } 

        // A confirm-view preference of 1 redirects to a confirmation page; any other value ends
        // the wizard directly.
        if (config.getCommonPrefs().getConfirmView() == 1 )
	    {
		
			// The folder label is used only when both the object store and the folder id are
			// known.
			String folderLabel = wsNone.toString(locale);
			if (navState.objectStoreName != null && navState.selectedID != null)
			{
				folderLabel = navState.selectedLabel;	            			
			}
			// The redirect carries the new id, label, type, store, class, folder and a mode code
			// that differs between modify and add.
			String returnUrl = getController().getPageParameter("returnUrl");

			String url = getControllerEventUrl("ChangePage") +
							 "&op=startWizard";

    		//append the return url page parameter            
            if (returnUrl != null)
            {
               url += "&returnUrl=" + WcmEncodingUtil.encodeURL(returnUrl);
            }
			
			url +=  "&id=" + authorState.objectID +
		    			"&label=" + WcmEncodingUtil.encodeLabel(authorState.objectLabel) +
					    "&objectType=" + WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT) +
					    "&objectStoreName=" + WcmEncodingUtil.encodeLabel(authorState.objectStoreName) +
					    "&class=" + WcmEncodingUtil.encodeLabel((String)getModuleProperty ("class")) +
					    "&folderName=" + WcmEncodingUtil.encodeLabel(folderLabel) +
					    "&folderId=" + navState.selectedID +
					    "&mode=" + ((sMode.equalsIgnoreCase(MODE_MODIFY)) ? 32 : 16) +
			            "&targetUrl=" + getBasePath() + "/operations/WcmConfirmPrompt.jsp";

			// Cleanup runs after the redirect is issued, removing the wizard's window and class
			// properties.
			getController().sendRedirect(url);

            cleanup();
			
		} else
		{
				
		    // Clearing the reservation keys first keeps onCancel from cancelling the checkout that
		    // was just checked in; onCancel then cleans up and deactivates.
		    adp.setWindowProperty(getName()+"objectStoreName", null, false);
		    adp.setWindowProperty(getName()+"objectId", null, false);
		    
	        onCancel (request, response);
		}

	}
	
	/*
	 *  return mime type for entry template 
	 */
    private String getMimeType (WcmEntryTemplate entryTemplate) throws Exception
    {
		// The default content type for a document template; document templates whose class is a
		// subclass of the fixed class id get the form data type instead.
		String mimeType = "application/x-filenet-documententrytemplate";
        String type = entryTemplate.getTypeName();        

  	    // Folder and custom object templates each have their own type string; any other type name
  	    // keeps the default.
  	    if (type.equals("document"))
  	    {
			boolean isSubClass = adp.isSubclassOf (entryTemplate.getObjectStoreName(), "{F007569B-B179-40CB-8EE8-D236AEA6C157}", entryTemplate.getClassDescId());
            if (isSubClass)
            {
            	mimeType = "application/x-filenet-formdataentrytemplate";
            }
  	    } else if (type.equals("folder"))
  	    {
            mimeType = "application/x-filenet-folderentrytemplate";
  	    } else if (type.equals("customobject"))
  	    {
            mimeType = "application/x-filenet-customobjectentrytemplate";
  	    }
    	
    	return mimeType;
    	
    }

	/**
	 * Saves a new workflow from the template stored in edp under "_workflowTemplate", transfers
	 * it, and points the entry template at its version series; it does nothing when no workflow
	 * template is stored.
	 */
	private void addWorkflowTemplate (String mode) throws Exception
	{
		// getInstance uses whichever authoring key was last set; from onFinish that is the
		// page-level state.
		WcmAuthoringState authorState = WcmAuthoringState.getInstance (adp);       
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)edp.getClassProperty ("_workflowTemplate");          
	    if (workflowTemplate != null)
	    {
	    	WcmDataStore ds = getDataStore();
	    	// Both sessions come from the credentials kept under "global.userCredentials" in the
	    	// data store.
	    	WcmServerCredentials sc = (WcmServerCredentials)ds.getValue("global.userCredentials");
            Session session = sc.getSession ();
		    VWSession vwSession = sc.getVWSession ();
        
		    // A missing workflow session is reported by throwing the exception the credentials
		    // recorded.
		    if (vwSession == null)
		    {
			   throw sc.getVWSessionException();
		    }				    	
		    
		    WcmWorkflowGenerator workflowGenerator = new WcmWorkflowGenerator ();
		    workflowGenerator.setAuthoringDataProvider (adp);

			// in modify mode, save the workflow to the folder the entry template is filed in
			String folderId = authorState.selectedID;
			// For modify-mode document templates, the workflow is saved into the first folder the
			// template is filed in, taken from the "id" request parameter's filings; otherwise it
			// goes to the authoring state's selected id.
			if (mode.equalsIgnoreCase(WcmEntryDesignerWizard.MODE_MODIFY) && authorState.objectType == BaseObject.TYPE_DOCUMENT)
			{
				String objectId = controller.getPageParameter("id");
				Document domFolders = adp.getFoldersFiledIn(authorState.objectStoreName, objectId, null,
						authorState.objectType, true, false);
				if (domFolders != null)
				{
					Element elemFolders = domFolders.getDocumentElement();
					// Only the first folder element is used; its wcm:id child's text replaces
					// folderId, and if any step finds nothing the earlier folder id is kept.
					NodeList nodeList = elemFolders.getElementsByTagNameNS("http://fentanix.com/namespaces/wcm/apps/1.0", "folder");
					Node nodeFolder = nodeList.item(0);
					if (nodeFolder != null)
					{
						String xpathExpression = "wcm:id";
						Node nodeFolderId = XPathUtil.selectSingleNode(nodeFolder, xpathExpression, XPathUtil.WCM_NS);
						if (nodeFolderId != null)
						{
							folderId = nodeFolderId.getFirstChild().getNodeValue();
						}
					}
				}
			}
			
            // The version series id of the saved workflow is what the template records, so it
            // keeps referring to later versions too.
            String workflowId = workflowGenerator.saveWorkflow (workflowTemplate, authorState.objectStoreName, folderId, "");
            String vsId = adp.getVersionSeriesIDFromDocID (authorState.objectStoreName, workflowId);
            workflowGenerator.transferWorkflow (session, vwSession, authorState.objectStoreName, workflowId,vsId, workflowTemplate);				                           
		   
		    entryTemplate.setInstruction ("runworkflow", "1");
		    entryTemplate.setWorkflowData (null, authorState.objectStoreName, null, vsId, workflowTemplate.getName(), workflowTemplate.getStyle());
	    }
	}

	/**
	 * Checks in a new version of the existing workflow named by the workflow state, transfers it,
	 * and points the template at the same version series; it does nothing when no workflow
	 * template is stored.
	 */
	private void checkinWorkflowTemplate () throws Exception
	{
			
		WcmWorkflowState workflowState = WcmWorkflowState.getInstance (ndp);            			                    
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate)edp.getClassProperty ("_workflowTemplate");         
	    if (workflowTemplate != null)
	    {
	    	WcmDataStore ds = getDataStore();
	    	WcmServerCredentials sc = (WcmServerCredentials)ds.getValue("global.userCredentials");
            Session session = sc.getSession ();
		    VWSession vwSession = sc.getVWSession ();
        
		    if (vwSession == null)
		    {
			   throw sc.getVWSessionException();
		    }				    	
		    
		    WcmWorkflowGenerator workflowGenerator = new WcmWorkflowGenerator ();
		    workflowGenerator.setAuthoringDataProvider (adp);
		    
		    // check out
		    String selectedId = adp.getCurrentVersionDocID (workflowState.objectStoreName, workflowState.verSerId);
		    // Checks out the current version of the series, then checks the edited workflow in
		    // against that reservation.
		    String reservationId = adp.doCheckoutDocument (workflowState.objectStoreName, selectedId, 1);
			String workflowId = workflowGenerator.checkinWorkflow (vwSession, workflowTemplate, workflowState.objectStoreName, reservationId, "");
			workflowGenerator.transferWorkflow (session, vwSession, workflowState.objectStoreName, workflowId, workflowState.verSerId, workflowTemplate);				                           
		   
		    entryTemplate.setInstruction ("runworkflow", "1");
		    // The template keeps the unchanged version series id, so no template update is needed
		    // beyond the workflow name and style.
		    entryTemplate.setWorkflowData (null, workflowState.objectStoreName, null, workflowState.verSerId, workflowTemplate.getName(), workflowTemplate.getStyle());
	    }
	}
	/**
	 *  Adds a finish link as the first item before any of the
	 *  panel links.
	 */
	private void addFinishButton () throws Exception
	{
		WcmTextLinksBar textLinksBar = getTextLinksBar ();
		
		// disable the link once it is clicked.
		String formName=getFormName();
		String anchor="";
		anchor = getAnchor("Finish", formName, currentPanelNumber);
		// The script that clears the link's href is appended only when the form has a name.
		if (formName != null)
			anchor += "document.getElementById('finishWizard').href='';";
		
		textLinksBar.addItemWithId(0, wsFinishText, anchor, "finishWizard");
	}
	
    /**
     * Builds the step tree: on the first call it creates the root nodes for the mode, then adds
     * one numbered node for the given panel under the root matching its group.
     */
    protected void addPanelSelectionAnchor(int panelNumber) throws Exception
    {
        // The records root is created under the same role and installation checks as the records
        // page, plus the document type and fixed class id conditions.
        if(templateRootNode == null || saveRootNode == null)
        {
			WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());		    
			AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
			Set msRoles = config.getSitePrefs().getRMAuthorRecordTemplateAccess();
			String targetObjectClassId = getController().getPageParameterString("targetObjectClassId");		    	
			
			if(sMode.equalsIgnoreCase(MODE_ADD))
			{
				templateRootNode = stepTreeModule.addRootNode(null, wsAddSteps, wsAddSteps.toString(locale));
				workflowRootNode = stepTreeModule.addRootNode(null, wsWorkflowSteps, wsWorkflowSteps.toString(locale));
			    if (sType.equalsIgnoreCase("document") && 
				    config.getSitePrefs().getIsRecordsManagementInstalled() && 
				    accessRoles.checkRoleAccess(msRoles) && 
				    (targetObjectClassId == null || !targetObjectClassId.equalsIgnoreCase("{F007569B-B179-40CB-8EE8-D236AEA6C157}")))
			    {
				    recordsRootNode = stepTreeModule.addRootNode(null, wsRecordsSteps, wsRecordsSteps.toString(locale));
			    }
				saveRootNode = stepTreeModule.addRootNode(null, wsSaveSteps, wsSaveSteps.toString(locale));
			} else if (sMode.equalsIgnoreCase(MODE_MODIFY))
			{				
				templateRootNode = stepTreeModule.addRootNode(null, wsModifySteps, wsModifySteps.toString(locale));
				workflowRootNode = stepTreeModule.addRootNode(null, wsWorkflowSteps, wsWorkflowSteps.toString(locale));
			    if (sType.equalsIgnoreCase("document") &&
				    config.getSitePrefs().getIsRecordsManagementInstalled() && 
				    accessRoles.checkRoleAccess(msRoles) && 
				    (targetObjectClassId == null || !targetObjectClassId.equalsIgnoreCase("{F007569B-B179-40CB-8EE8-D236AEA6C157}")))
		        {
				    recordsRootNode = stepTreeModule.addRootNode(null, wsRecordsSteps, wsRecordsSteps.toString(locale));
			    }
				saveRootNode = stepTreeModule.addRootNode(null, wsSaveSteps, wsSaveSteps.toString(locale));
			}
        }
        
        // Step labels number panels from one, so panel 0 reads "1." followed by its title; the
        // node is disabled when the panel is not yet enabled.
        WcmWizardPanel panel = (WcmWizardPanel)getPanel(panelNumber);
        
        String tabURL = getAnchor("SelectPanel", getFormName(), currentPanelNumber, panelNumber);
        WcmString stepName = new WcmString (locale, "server.WcmEntryDesignerWizard.StepName",
		"{0}. {1}", new Integer(panelNumber+1),  panel.title.toString(locale));
        WcmAnchor a = new WcmAnchor(tabURL, stepName);
        a.setDisabled(!isPanelEnabled(panelNumber, false));
        WcmTreeNode node = new WcmTreeNode(a, Integer.toString(panelNumber));
        // Module names may carry a prefix ending in "!"; only the text after the first "!" is
        // matched, so "x!y" is looked up as "y".
        String name = panel.uiModule.getName();
        int index = name.indexOf("!");
        if(index != -1)
        {
            name = name.substring(index+1);
        }
        if(templateWizard.containsKey(name))
        {
        	templateRootNode.addChild(node);
        } else if (workflowWizard.containsKey(name))
        {
        	workflowRootNode.addChild(node);
        } else if (recordsWizard.containsKey(name))
		{
        	// A records panel without a records root goes under the save root.
        	if(recordsRootNode != null)
        	{
        		recordsRootNode.addChild(node);
        	} else
        	{
        		saveRootNode.addChild(node);
        	}
        }
        else
        {
        	// The template's own folder, properties and security pages match no group, so they
        	// land under the save root.
        	saveRootNode.addChild(node);
        }
    }

	/**
	 *  Marks the finished panels and, in modify mode, adds a finish link
	 *  when the remaining panels are finished.
	 */
	protected void setIsFinished() throws Exception
	{
		// assume that we can or we are finished
		boolean isFinished = true;
		// Walks all sequence panels: those before the current one are marked finished. From the
		// current one on, the first unfinished panel stops the loop and blocks finishing.
		int count = panelList.size();
		WcmWizardPanel panel = null;
		WcmUiModule panelModule = null;
		
		for (int i = 0; i < count; i++)
		{
			panel = (WcmWizardPanel)getPanel(i);
			panelModule = panel.uiModule;

			if (panelModule instanceof WcmSequencePanelInterface)
            {			
			       // The current designer properties page never blocks; when the current panel is
			       // the template's properties page, no panel blocks. Panels reached before a
			       // block are marked finished.
			       if (i >= currentPanelNumber)
					   {
							   //the current entry designer properties page does not block finishing
						       if ((i!= currentPanelNumber) || (!getPanel(currentPanelNumber).uiModule.getName().equals(propertyPage.getName())))
						       {
								   //nor does the current entry template properties page
								   if ((!getPanel(currentPanelNumber).uiModule.getName().equals(propertyAddEntryPage.getName())) &&
									 !((WcmSequencePanelInterface)panel.uiModule).isFinished())
								   {
									 isFinished = false;
									 break;
								   }
						       }
					   }
			       panel.isFinished = true;
            }
		}
		
		// Modify mode offers the finish link only when at least one panel follows the current one
		// and nothing blocked.
		if (sMode.equalsIgnoreCase(MODE_MODIFY) == true && (currentPanelNumber < count-1) && isFinished)
		{
			addFinishButton();
		}
	}
	
	 /**
	 * Sets the mode of the wizard, ADD or MODIFY;
	 * the default is ADD. 
	 */
	public void setMode (String mode)
	{
		// Not validated; values other than ADD and MODIFY leave the configure methods without a
		// matching branch.
		sMode = mode;
	}
	
    /**
     * Cleanup any custom state that this module wrote to the data
     * providers.
     */
    public void cleanup() throws Exception
    {
    	  // try and get data provider
    	  if (adp == null)
     	  {
		      // Cleanup may run before initialize has looked up the provider, so adp is fetched
		      // here if needed.
		      adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
     	  }
    	  	
  		  adp.setWindowProperty("OutputXMLentryDesigner", null, false);
  		  adp.setWindowProperty("OutputXMLentryTemplate", null, false);
  		  adp.setWindowProperty("OutputXML", null, false);
  		  adp.setWindowProperty("autoClassify", null, false) ;
  		  
  		  // Same flag that initialize resets at the start of a run.
  		  adp.setModuleProperty ("classWizardPage.classAlreadySelected", null);
		  
		  // The "OutputXML" and "classProps" keys depend on the keyed state, so they are cleared
		  // under the entry-template key and then under the page key.
		  WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
		  
		  WcmAuthoringState aState = WcmAuthoringState.getInstance (adp);
		  adp.setWindowProperty("OutputXML" + aState.objectStoreName + aState.selectedID, null, false);
		  adp.setClassProperty("classProps" + aState.objectStoreName + aState.classID, null, false);

		  WcmAuthoringState.setKey("_authorPageState", this);
		  aState = WcmAuthoringState.getInstance (adp);
		  adp.setWindowProperty("OutputXML" + aState.objectStoreName + aState.selectedID, null, false);

		  // remove organized property list
          getController().getDataStore().remove("organizePropertiesList");
    		
	      // Drops the global "webPublishing" state filled by onStartPage and the stored template,
	      // then lets the superclass clean up.
	      WcmAuthoringState.setGlobalInstance(adp, null, "webPublishing");		 		
    	  adp.setWindowProperty("_entryTemplate", null, false);
    	  super.cleanup();
    }
	
	/**
	 * Initialize information that is attached to the top-level 
	 * authoring and navigation page state data providers.
	 */
	protected void initialStateData() throws Exception
	{
        // clear the authoring and navigation state
        WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
        // Each keyed state is cleared by selecting its key and then fetching it, covering both
        // authoring states and both navigation states.
        WcmAuthoringState authorState = WcmAuthoringState.getInstance (adp);
        authorState.clearObjectStoreData();
        
        WcmAuthoringState.setKey("_authorPageState", this);
        authorState = WcmAuthoringState.getInstance (adp);
        authorState.clearObjectStoreData();
	
        // Also removes any global authoring state left by a previous "setGlobalState" finish.
        WcmAuthoringState.setGlobalInstance(adp, null);
        
        WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);
        
        // Navigation state is reset for both the entry-template and the page-level keys, mirroring
        // the authoring state above.
        WcmNavigationState navState = WcmNavigationState.getInstance (ndp);
        navState.clearData();
        
        WcmNavigationState.setKey("_navigationPageState", this);
        navState = WcmNavigationState.getInstance (ndp);
        navState.clearData();
 
	}

}
