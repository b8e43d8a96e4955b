package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.VersioningException;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryDesignerSecurityWizardPage;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryTempFolderWizardPage;
import com.fentanix.wcm.apps.server.ui.wizard.WcmEntryTempSecurityWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.webcontent.WebContentPropertiesUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmPanel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.webcontent.DpLayout;
import com.fentanix.wcm.toolkit.server.util.webcontent.ReferenceDefinitionValidator;
import com.fentanix.wcm.toolkit.server.util.webcontent.WebContentEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * UI Module for the entry template add wizard
 *
 */
public class WebContentEntryDesigner extends WcmWizardModule 
{
	public static final WcmString wsAddTitle    = new WcmString ("server.WebContentEntryDesigner.addtitle","Add {0} Entry Template");
	private static final WcmString wsModifyTitle = new WcmString ("server.WebContentEntryDesigner.modifytitle","Modify {0} Entry Template");
	private static final WcmString wsSite       = new WcmString ("server.WebContentEntryDesigner.site","Site");
	private static final WcmString wsFolder     = new WcmString ("server.WebContentEntryDesigner.folder","Folder");
	private static final WcmString wsEntryType  = new WcmString ("server.WebContentEntryDesigner.entryType","Entry Type");
	private static final WcmString wsNone       = new WcmString ("server.WebContentEntryDesigner.none","None");
	private static final WcmString wsAddSteps   = new WcmString ("server.WebContentEntryDesigner.define","Define Template");
	private static final WcmString wsModifySteps   = new WcmString ("server.WebContentEntryDesigner.modify","Modify Template");
	private static final WcmString wsLayout     = new WcmString ("server.WebContentEntryDesigner.layout","Layout");
	private static final WcmString wsSaveSteps   = new WcmString ("server.WebContentEntryDesigner.save","Save Template");
	private static final WcmString wsNotSelected = new WcmString ("server.WebContentEntryDesigner.notSelected","(Not Selected)");
	private static final WcmString wsCancelAddText = new WcmString ("server.WebContentEntryDesigner.CancelText","To cancel Add Site Publisher Entry Template, click {0}Cancel{1}");
	private static final WcmString wsCancelModText = new WcmString ("server.WebContentEntryDesigner.CancelModText","To cancel Modify Site Publisher Entry Template, click {0}Cancel{1}");
	private static final WcmString wsPage  =  new WcmString ("server.WebContentEntryDesigner.page","Page");	
	private static final WcmString wsSection  =  new WcmString ("server.WebContentEntryDesigner.section","Section");
	private static final WcmString wsLocalSection =  new WcmString ("server.WebContentEntryDesigner.localSection","Local Section");
	private static final WcmString wsText  =  new WcmString ("server.WebContentEntryDesigner.text","Text");
	private static final WcmString wsCFW = new WcmString ("server.WebContentEntryDesigner.convertForWeb","Convert For Web");
	private static final WcmString wsCFWPage = new WcmString ("server.WebContentEntryDesigner.convertForWebPage","Convert for web page");
	private static final WcmString wsCFWSection = new WcmString ("server.WebContentEntryDesigner.convertForWebSection","Convert for web section");
	private static final WcmString wsCFWText = new WcmString ("server.WebContentEntryDesigner.convertForWebText","Convert for web text");
	private static final WcmString wsFinishText = new WcmString ("server.WebContentEntryDesigner.FinishText","To save, click {0}Finish{1}");


	/**
	 * Keys under which this wizard keeps its own authoring and navigation state. The default keys
	 * below select the shared state used by onFinish and cleanup.
	 */
	public static final String WEB_CONTENT_AUTHORING_STATE_KEY = "_entryTemplateAuthorPageState";
	public static final String WEB_CONTENT_NAVIGATION_STATE_KEY = "_entryTemplateNavigationPageState";


	public static final String DEFAULT_AUTHORING_STATE_KEY = "_authorPageState";
	public static final String DEFAULT_NAVIGATION_STATE_KEY = "_navigationPageState";


	// To forward to the create entry template wizard.
	public static final String MODE_ADD = "Add";

	// To forward to the modify entry template wizard.
	public static final String MODE_MODIFY = "Modify";

	private WcmAuthoringDataProvider adp = null;
	private WcmNavigationDataProvider ndp = null;


	private WcmEProcessDataProvider edp = null;
	private WebContentDataProvider wcdp = null;


	private WcmAuthoringState authorState = null;
	private WcmAuthoringState contentAuthState = null;
	private WcmNavigationState navState = null;



	private WebContentEntryDesignerFolderWizardPage sitePage;
	private WebContentEntryDesignerPropertiesWizardPage propertyPage;
	private WebContentEntryDesignerContentPage contentPage;
	private WcmEntryDesignerSecurityWizardPage securityPage;

	private WcmEntryTempFolderWizardPage folderAddEntryPage;
	private WebContentEntryDesignerTempPropertiesPage propertyAddEntryPage;
	private WcmEntryTempSecurityWizardPage securityAddEntryPage;

	// Wizard Hashtable.
	private Hashtable templateWizard = new Hashtable();

	// Entry Template
	private WebContentEntryTemplate entryTemplate;


	/**
	 * These defaults hold only until initialize reads "mode" and "type" back from the window
	 * store.
	 */
	private String sMode = MODE_ADD; //Default to add mode.
	private String sType = "page";   //Default to page.

	private WcmTreeNode templateRootNode;
	private WcmTreeNode saveRootNode;

	private PrefsLabel objectStoreLabel;

	public WebContentEntryDesigner() 
	{
		super();
	}

	public void initialize() throws Exception 
	{
		WcmController controller = getController();
		locale = controller.getClientLocale();

		// The Authoring DataProvider
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		// Get the Navigation DataProvider 
		ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

		// Get the e-process DataProvider
		edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

		// Get the web content DataProvider
		wcdp = (WebContentDataProvider) queryDataProvider(WebContentDataProvider.TYPE);

		// You should now have all four dataproviders queried
		if (adp == null || ndp == null || edp == null || wcdp == null)
		{
			//throw exception if no data provider found
			throw new WcmException("server.WebContentEntryDesigner.NoDataProvider","No data provider");
		}

		// Get the configured object store label
		objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");

		//Set the check key for content authoring for use as original for this class
		WcmAuthoringState.setKey("_contentPageAuthorPageState", this);
		// WcmAuthoringState.getInstance returns the state object for the key most recently passed
		// to setKey. Each setKey/getInstance pair in this class picks one of several separate
		// state objects, so swapping or dropping a setKey makes later reads and writes hit a
		// different state.
		contentAuthState = WcmAuthoringState.getInstance(adp);

		// this page can be called to start the entire process of creating a document or to initialize this page, or 
		// as a result of a form submission in which case the operation parameter below is set to one of the submit buutton values
		String sPageParam = controller.getNewPageParameter("op");
		if (sPageParam != null && sPageParam.equals("StartWizard"))
		{   
			// Reset any existing state kept in memory by this module when it is first initialized to start out fresh each time
			// Make sure the state objects in the session start out empty
			initialStateData();

			entryTemplate = new WebContentEntryTemplate();
			entryTemplate.setAuthoringDataProvider(adp);
			entryTemplate.setEProcessDataProvider(edp);

			// Get the Mode
			sMode =  controller.getNewPageParameter("mode");

			// Get the type of Entry Template to create
			String mimeType = controller.getNewPageParameter("mimeType");

			if (mimeType.equals("application/x-filenet-pageentrytemplate"))
			{
				sType = "page";
			}
			else if (mimeType.equals("application/x-filenet-sectionentrytemplate"))
			{
				sType = "section";
			}
			else if(mimeType.equalsIgnoreCase("application/x-filenet-localsectionentrytemplate"))
			{
				sType = "localsection";
			}
			else if (mimeType.equalsIgnoreCase("application/x-filenet-cfwpageentrytemplate"))
			{
				sType = "convertforwebpage";
			}
			else if (mimeType.equalsIgnoreCase("application/x-filenet-cfwsectionentrytemplate"))
			{
				sType = "convertforwebsection";
			}
			else{
				sType = "convertforwebtext";
			}

			if (sMode.equalsIgnoreCase(MODE_MODIFY))
			{
				String objectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
				String id = controller.getPageParameter("id");
				String returnUrl = controller.getPageParameter("returnUrl");
				if (returnUrl == null) {
					returnUrl = this.getBasePath() + "/WcmCloseWindow.jsp";
				}
				String reservationId;
				try{
					// The reservation id returned here, not the original id, is what the
					// permission check, onCancel and onFinish's check-in work on.
					reservationId = adp.doCheckoutDocument(objectStoreName, id, 1, 32);
				} catch (VersioningException ve) {
					if (adp.isCheckedOutByCurrenUser(objectStoreName, id, 1)) {
						// we allow opening an already checked out entry template 
						// it should check out by current user
						reservationId = adp.getReservationID(objectStoreName, id);
					} else {
						// another user checked out this entry template
						WcmException ce = new WcmException( locale, 
								"server.WebContentEntryDesigner.CheckedOutByAnotherUser", 
						"This entry template is already checked out by another user." );
						ce.setTargetException(ve);
						ce.setReturnUrl(returnUrl);
						throw ce;
					}
				}  catch (Exception e)  {
					WcmException we = new WcmException( locale, 
							"server.WebContentEntryDesigner.CheckoutError", 
					"Checkout Exception: {0}", e.getClass().getName() );
					we.setTargetException(e);
					we.setReturnUrl(returnUrl);
					throw we;
				}


				boolean canChange = adp.getSecurityRight(objectStoreName, reservationId, 
						BaseObject.TYPE_DOCUMENT, 4L, "Permissions");

				// Without the right checked just above, the checkout taken above is undone when
				// the server allows it, so no reservation is left behind. The error is thrown
				// either way.
				if (!canChange) {
					// if the user does not have permission to modify the ET, we will cancel checkout of the ET
					boolean canCancelCheckout = adp.canCancelCheckout(objectStoreName, reservationId);
					if (canCancelCheckout)
						adp.doCancelCheckout(objectStoreName, reservationId, 1);
					// throw exception to manifest that user does not have permission to modify ET
					WcmException e = new WcmException(locale, 
							"server.WebContentEntryDesigner.DoNotHavePermissionError", 
					"User does not have permission to change this entry template");
					e.setReturnUrl(returnUrl);
					throw e;
				}

				// The template content is loaded by the original id, while the reservation id is
				// kept for saving.
				entryTemplate.doLoadFromId(objectStoreName, id);
				// In modify mode the stored template's own type replaces whatever the mimeType
				// parameter gave, so the mimeType only decides the type when adding.
				sType = entryTemplate.getTypeName();


				//save the dialog properties
				adp.setWindowProperty(getName() + "objectStoreName", objectStoreName, false);
				adp.setWindowProperty(getName() + "objectId", reservationId, false);			



				//setup original authoring and navigation states
				WcmAuthoringState.setKey(WEB_CONTENT_AUTHORING_STATE_KEY, this);
				WcmNavigationState.setKey(WEB_CONTENT_NAVIGATION_STATE_KEY, this);
				authorState = WcmAuthoringState.getInstance(adp);
				navState = WcmNavigationState.getInstance(ndp);

				// set the selected object store and objecttype for nav
				String settingsObjectStore =  entryTemplate.getObjectStoreName();
				if (settingsObjectStore!=null && settingsObjectStore.length()>0)
				{
					//set the navstate
					navState.objectStoreName = settingsObjectStore;
					// When a folder is also set below, objType is overwritten with the folder
					// type, so the folder wins over the object store.
					navState.objType = WcmParameter.getObjectTypeInt("objectstore");
				}

				// set the selected site
				authorState.setValue("SiteIdKey", entryTemplate.getSiteId());
				authorState.setValue("siteLabelKey", entryTemplate.getSiteName());


				// set the selected folder for nav
				String settingsFolderId =  entryTemplate.getFolderId();
				if (settingsFolderId!=null && settingsFolderId.length()>0)
				{
					//set the navstate
					navState.selectedID = settingsFolderId;
					navState.objType = WcmParameter.getObjectTypeInt("folder");
				}

				//set the selected objectstore
				authorState.objectStoreName = settingsObjectStore;

				//setup original Selected ObjectType and ID
				authorState.objectType =  BaseObject.TYPE_DOCUMENT;
				authorState.selectedID = "EntryTemplate";

				// set the selected class
				authorState.originalClassID =  entryTemplate.getClassDescId();

				// Save the Selected Layout Information
				Node layoutSelection = entryTemplate.getLayout();
				String layoutId = null;
				String layoutLabel = null;
				String layoutVersion = null;
				// Without a layout node all three layout values stay null.
				// setEntryTemplateProperties then writes no LayoutId or LayoutVersionSeriesId.
				if (layoutSelection != null)
				{
					layoutId = XMLNodeUtil.getChildNodeText(layoutSelection, "id");
					layoutLabel = XMLNodeUtil.getChildNodeText(layoutSelection, "name");
					layoutVersion = XMLNodeUtil.getChildNodeText(layoutSelection, "verserid");
				}

				// Set the Selected Layout in all the different states
				contentAuthState.objectStoreName = entryTemplate.getObjectStoreName();
				contentAuthState.objectID        = layoutId;
				contentAuthState.objectLabel     = layoutLabel;
				contentAuthState.verSerID        = layoutVersion;
				contentAuthState.objectType      = BaseObject.TYPE_DOCUMENT;

			}
			else if (sMode.equalsIgnoreCase(MODE_ADD))
			{
				//add mode
				adp.setWindowProperty("type", sType, false);
				entryTemplate.setType(sType);
			}

			// Save mode
			adp.setWindowProperty("mode", sMode, false);
			// Written again after the mode branch because modify mode may have replaced sType with
			// the loaded template's type.
			adp.setWindowProperty("type", sType, false);

		}//initial start of wizard


		// Get the current operation mode
		sMode = (String) adp.getWindowProperty("mode"); 

		// Get the current operation type
		sType = (String) adp.getWindowProperty("type"); 

		if (entryTemplate ==null)
		{
			//Get the current entry template
			entryTemplate = (WebContentEntryTemplate) adp.getWindowProperty("_entryTemplate");
		}

		// The order of these configure calls fixes each panel's index. onFinish validates panels
		// by fixed index (0 site, 1 properties, then 2 to 4), so adding, removing or reordering a
		// panel here shifts what those indexes mean. Skipping the content or security page for
		// some types also shifts every later index.
		configureSiteSelectionPage();
		configurePropertiesSelectionPage(); //Set properties

		// Content is not set for the convertForWebText Entry Template type 
		if(!sType.equalsIgnoreCase("convertforwebtext") )
		{
			configureContentSelectionPage(); //Set content	
		}

		if(!sType.equalsIgnoreCase("localsection"))		// no security page for localsection
			configureSecuritySelectionPage();

		// You should pick the parent folder only at the entry template creation time.
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			configureAddEntryFolderSelectionPage(); //Select parent folder
		}

		// You can set the properties both at the entry template creation time and the entry template modification time.
		configureAddEntryPropertiesSelectionPage(); // Set properties

		// You can set the security both at the entry template creation time and the entry template modification time.
		configureAddEntrySecuritySelectionPage(); //Set security



		//set back to default key for parent
		WcmAuthoringState.setKey(WEB_CONTENT_AUTHORING_STATE_KEY, this);
		WcmNavigationState.setKey(WEB_CONTENT_NAVIGATION_STATE_KEY, this);

		//Finish up
		super.initialize();

		//Set the title text and the cancel text
		if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			setMultiPanelModuleTitle(getEntryTemplateTitle(wsModifyTitle));
			setCancelLinkText(wsCancelModText);

			//Reset to the local instance as a result of the getName() call in WcmWizardModule
			WcmAuthoringState.setKey(WEB_CONTENT_AUTHORING_STATE_KEY, this);
			WcmNavigationState.setKey(WEB_CONTENT_NAVIGATION_STATE_KEY, this);
		}
		else
		{
			setMultiPanelModuleTitle(getEntryTemplateTitle(wsAddTitle));
			setCancelLinkText(wsCancelAddText);
		}


		//Get latest state
		authorState = WcmAuthoringState.getInstance(adp);
		navState = WcmNavigationState.getInstance(ndp);

	}

	/**
	 * In the modify entry template scenario, prepares the panels from the loaded entry template
	 * (hide/show settings, properties, security and content references),
	 * then calls super.onStartPage() to reset the page.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		String sPageParam = getController().getNewPageParameter("op");
		// This block runs only on the request that starts the wizard in modify mode. Every other
		// request just stores the current template and hands over to the superclass.
		if (sPageParam != null && sPageParam.equals("StartWizard") && sMode.equalsIgnoreCase(MODE_MODIFY)) 
		{
			// This initialization is needed if it is a modification. 

			//Get current authoring and navigation state
			authorState = WcmAuthoringState.getInstance(adp);
			navState = WcmNavigationState.getInstance(ndp);


			// ----------- Set the other panels according to the restored entry template save data ----------
			// ----------- Site / Folder Selection Panel ----------------------		
			// Reset site panel hide show if applicable  
			String sHideShow = entryTemplate.getInstructionValue("selectfolder");
			if(sHideShow!=null && sHideShow.length() > 0)
			{
				sitePage.getEditPage().setHideShow(sHideShow);
			}
			
			// Reset site panel root node 
			// and enable the first folder in path
			sitePage.getFolderNavigation().setRoot(navState.objectStoreName,navState.selectedID, navState.objType, 
					navState.selectedLabel);
			BrowseNavigation.WcmNavigationPath navPath = sitePage.getFolderNavigation().getCurrentPath();
			BrowseNavigation.WcmPathEntry pathEntry = (BrowseNavigation.WcmPathEntry)navPath.firstElement();
			// The first entry of the path just rooted above is enabled so the root itself can be
			// chosen.
			pathEntry.disabled = false;

			// Logic for display allowed folders only (subfolder browsing is false).
			String subfolderBrowsingOnly = entryTemplate.getInstructionValue("constrainfolder");
			// Subfolder browsing is switched on only for the exact value "1". Any other value
			// leaves the window property as it already was.
			if (subfolderBrowsingOnly != null && subfolderBrowsingOnly.equals("1")) {
				adp.setWindowProperty("subfolderbrowsing", "on", false);
			}
			
			// ----------- Properties Selection Panel -------------------------										
           	// Retrieve the entry template creation time artifacts.
			WebContentEntryTemplate modifyEntryTemplate = new WebContentEntryTemplate();
			//Get Entry Class description
			String classId = entryTemplate.getClassDescId();
			String className   = entryTemplate.getClassDescName();
			String objectStoreName = entryTemplate.getObjectStoreName();		
			
			if(!sType.equals("localsection")){
				// Get the Entry Security Artifacts.
				//set Entry permissions for later use
				Document docPermissions = WcmAuthoringUtil.getPermissionsNormalized(adp, entryTemplate);
				// The permissions are stored under "objPerms" plus object store name plus class
				// id, so they can be fetched again later in the wizard.
				adp.setWindowProperty("objPerms" + objectStoreName + classId, docPermissions, false);

				/////////////////////////// Security pane ////////////////////////////////////////////////////		

				sHideShow = entryTemplate.getInstructionValue("setsecurity");
				if(sHideShow!=null && sHideShow.length() > 0){
					securityPage.getEditPage().setHideShow(sHideShow);
				}

				// Get the permissions and prepare the modifyEntryTemplate
				modifyEntryTemplate.setClassDesc(classId, className);
				NodeList permissionList = WcmAuthoringUtil.getPermissionsNodeList(docPermissions);
				modifyEntryTemplate.setPermissions(permissionList);
			}			

				/////////////////////////// Properties pane //////////////////////////////////////////////////				
				// Save the entry template to restore the class properties label as well as the sub section in case of modification
				Document docPropDescsCE = entryTemplate.getPropDescsXML(getController().getClientLocale(), wcdp, objectStoreName, classId);

				// Organize the properties if it exists the invisible properties list.
				WebContentPropertiesUtil propertiesUtil = new WebContentPropertiesUtil();
				Document docPropDescsET = entryTemplate.getPropDescsNormalized();

				// Compare CE modified properties with the properties saved at entry template creation time. 
				propertiesUtil.updateWCMPropDescs(docPropDescsCE, docPropDescsET, false);				
				String[] propDescsOrderList = WcmDesignerPropertiesUtil.getPropDescsList(docPropDescsET);
				if(propDescsOrderList!=null && propDescsOrderList.length > 0)
				{
					// Put the properties in expected place according to the order.
					propertiesUtil.organizePropertyDescritionsBySymbolicName(docPropDescsCE, propDescsOrderList);
				}				
				// Store the properties descriptions
				authorState.setValue("WebContentPropDescsInfoPage_classProps"+authorState.objectStoreName+classId+sType, docPropDescsCE);


				//Set the output XMLDoc for the properties page for future in case it is accessed
				Document docProperties = entryTemplate.getPropertiesNormalized();
				if(docProperties!=null)
				{
					// selectedID was set to "EntryTemplate" in initialize. For object store OS1
					// the key is therefore "OutputXMLOS1EntryTemplate", the same key cleanup
					// clears under the entry-template state.
					adp.setWindowProperty("OutputXML" + authorState.objectStoreName + authorState.selectedID, docProperties, false);
					// The class id reaches the authoring state only when the template has saved
					// properties and a non-empty class id.
					if (classId!=null && classId.length() > 0)
					{

						authorState.classID = classId;						

					}
				}
				
				// Get properties panel hide show info if applicable                                
				sHideShow = entryTemplate.getInstructionValue("setproperties");
				if(sHideShow!=null && sHideShow.length() > 0)
				{
					propertyPage.getEditPage().setHideShow(sHideShow);
				}
                
           
			modifyEntryTemplate.setType(sType);
			// Get entry template version. 
			Node nodeVersion = entryTemplate.getVersion();
			if(nodeVersion!=null)
			{
				modifyEntryTemplate.setVersion(nodeVersion);				
			}			
			// The default is a minor check-in. It becomes major only when the stored version value
			// is exactly "0".
			authorState.setValue("checkinAsMajorVersion", Boolean.FALSE);
			String versionValue = entryTemplate.getVersionValue();
			if (versionValue != null && versionValue.equals("0"))
			{
				authorState.setValue("checkinAsMajorVersion", Boolean.TRUE);
			}		

			// Security Policy
			String sSecurityPolicyName = entryTemplate.getSecurityPolicyName(); 
			String sSecurityPolicyId = entryTemplate.getSecurityPolicyId(); 
			// A security policy is carried over only when the template names one by id.
			if(sSecurityPolicyId!=null && sSecurityPolicyId.length() > 0)
			{
				modifyEntryTemplate.setSecurityPolicyData(sSecurityPolicyId, sSecurityPolicyName);
				securityPage.getSecurityInfoPage().getSecurityPolicyModule().setSecurityPolicyId(sSecurityPolicyId);
				securityPage.getSecurityInfoPage().getSecurityPolicyModule().setSecurityPolicyName(sSecurityPolicyName);
			}

			////////// Content pane //////////////
			//Save Layout Info
			modifyEntryTemplate.setLayout(contentAuthState.objectID, contentAuthState.objectLabel, contentAuthState.verSerID);
			
			////////// Site pane //////////////
			// Set site to entry template object
			String siteID = entryTemplate.getSiteId();
			modifyEntryTemplate.setSite(entryTemplate.getSiteId(),entryTemplate.getSiteName());
			
			// If entry template not convert for web text, it has reference to other entry template.
			if (!sType.equalsIgnoreCase("convertforwebtext"))
			{
				// Copy component references
				modifyEntryTemplate.copyComponentReferences(entryTemplate.getReferenceDefinitionsNode());
				// get dplayout to retrieve component references
				DpLayout dpLayout = wcdp.getLayout(contentAuthState.objectStoreName, siteID, contentAuthState.objectID, false);
				Document refDefsXML = dpLayout.getReferenceDefinitionsXML(false);
				Document refValuesXML = dpLayout.getReferenceValuesXML(false);

				// Validate reference values to find modified reference definitions 
				List modifiedRefDefList = ReferenceDefinitionValidator.validateReferenceValues(modifyEntryTemplate, refDefsXML, refValuesXML);
				// Save the list in session data store
				contentPage.setWindowProperty("modifiedRefDefList", modifiedRefDefList, false);

				// check if a new layout is approved  

				String newLayoutId = dpLayout.getApprovedLayoutId();
				// A newly approved layout that differs from the current one marks the content
				// panel as not finished. So does any modified component reference. setIsFinished
				// reads this flag and keeps the Finish button hidden while it is set.
				if(newLayoutId != null && !newLayoutId.equals(contentAuthState.objectID))
				{
					// update new layout and set href to select component reference
					contentPage.setWindowProperty("newLayoutAvailable", "newLayoutAvailable", false);
					contentPage.setWindowProperty("notFinished", "notFinished", false);
				} else
				// check if there is any component reference is modified
					if(modifiedRefDefList.size()>0)
					{
						contentPage.setWindowProperty("notFinished", "notFinished", false);
					}
			}

			// From here on the wizard works with the rebuilt template, not the one loaded from the
			// repository.
			entryTemplate = modifyEntryTemplate;
		}
		// Stored on every start-page request so that initialize on a later request can restore the
		// template from the window store when the field is null.
		adp.setWindowProperty("_entryTemplate", entryTemplate, false);
		super.onStartPage(request,response);
	}
	/**
	 * Returns true if a folder other than the site definition folder of the given site is selected.
	 */
	public static boolean isSiteFolderSelected(WebContentDataProvider wcdp,
			WcmNavigationState navState,
			String siteID)
	{
		//Default to not selected
		boolean siteSelected = false;

		//Try and compare the navstate value to the site definition folder of the site id
		if (siteID != null)
		{
			// Any failure here, including a null selectedID, is treated as no folder selected.
			try{
				siteSelected = !navState.selectedID.equals(wcdp.getSiteDefinitionFolderID(navState.objectStoreName,
						siteID));
			}catch(Exception exc){
				//Set siteSelected to false
				siteSelected = false;
			}
		}
		return siteSelected;
	}

	/**
	 * Adds the site, folder, class, layout and entry type to the summary.
	 */
	protected void configureSummary() throws Exception 
	{
		//Set the state objects for this wizard
		WcmAuthoringState.setKey(WEB_CONTENT_AUTHORING_STATE_KEY, this);
		WcmNavigationState.setKey(WEB_CONTENT_NAVIGATION_STATE_KEY, this);

		WcmAuthoringState authorState = WcmAuthoringState.getInstance(adp);
		WcmNavigationState navState = WcmNavigationState.getInstance(ndp);

		// site
		String siteLabel = (String) authorState.getValue("siteLabelKey");
		addSummaryItem(wsSite, siteLabel == null ? wsNotSelected.toString(locale) : siteLabel);

		if (!sType.equalsIgnoreCase("localsection"))		
		{


			// folder
			String selectedFolder;
			String siteID = (String) authorState.getValue("SiteIdKey");

			//Use the isSiteFolderSelected to determine if really not selected
			if (!WebContentEntryDesigner.isSiteFolderSelected(wcdp, navState, siteID))
			{
				selectedFolder = wsNotSelected.toString(locale);
			}
			else
			{
				//Show the selected label value
				if (navState.selectedLabel == null)
					selectedFolder = siteLabel;
				else
					selectedFolder = navState.selectedLabel;
			}
			addSummaryItem(wsFolder, selectedFolder);
		}

		// entry type
		WcmString wsTypeLabel = null;
		WcmString wsTypeClass;
		if (sType.equalsIgnoreCase("page")) {
			wsTypeLabel = wsPage;
			// File page ="Page"
			wsTypeClass = wsPage;
		}
		else if (sType.equalsIgnoreCase("section")) 
		{
			wsTypeLabel = wsSection;
			//File Type = Section
			wsTypeClass = wsSection;
		}
		else if (sType.equalsIgnoreCase("localsection")) 
		{
			wsTypeLabel = wsLocalSection;
			wsTypeClass = wsLocalSection;
		}
		else if (sType.equalsIgnoreCase("convertforwebpage")) 
		{
			//File type
			wsTypeClass = wsPage;
			wsTypeLabel = wsCFWPage;		
		}
		else if (sType.equalsIgnoreCase("convertforwebsection")) 
		{	

			//File Type = Section
			wsTypeClass = wsSection;
			wsTypeLabel = wsCFWSection;			
		}
		else{
			//File type
			wsTypeClass = wsText;
			wsTypeLabel = wsCFWText;
		}

		if (!sType.equalsIgnoreCase("localsection"))		
		{


			//class
			String cteClass = propertyPage.getPropertiesInfoPage().getClassName();
			// When the properties panel has no class name yet, the class name stored in the entry
			// template is shown instead.
			if ((cteClass == null) || (cteClass.length() == 0))
				cteClass = entryTemplate.getClassDescName();
			WcmString wsClass = new WcmString(locale,"server.WebContentEntryDesigner.typeClass","{0} class",wsTypeClass);
			addSummaryItem(wsClass, cteClass == null ? wsNotSelected.toString(locale) : cteClass);


			// onFinish reads this "class" property back for the confirmation URL. Local sections
			// never set it, which is why onFinish uses a fixed label for them.
			this.setModuleProperty("class", cteClass);
		}


		if(!sType.equalsIgnoreCase("convertforwebtext"))
		{
			//layout
			String layoutName = this.entryTemplate.getLayoutName();
			addSummaryItem(wsLayout, layoutName != null ? layoutName : wsNotSelected.toString(locale) );

		}
		addSummaryItem(wsEntryType, wsTypeLabel.toString(locale));

	}

	protected void configureSiteSelectionPage() throws Exception 
	{
		if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			sitePage = new WebContentEntryDesignerFolderWizardPage(2,sType);
		}
		else
		{
			sitePage = new WebContentEntryDesignerFolderWizardPage(1,sType); 
		}
		sitePage.addDataProvider(adp);
		sitePage.addDataProvider(ndp);
		WcmString sSiteTitle;
		WcmString sSiteText;

		//Change the text, since for a local section, just choosing a site not a folder
		if ( sType.equals("localsection") )
		{
			sSiteTitle = new WcmString(locale,"server.WebContentEntryDesigner.selectSite","Select Site");
			sSiteText = new WcmString(locale,"server.WebContentEntryDesigner.selectSiteText","Select the {0} and site from the list below, and then click Next", objectStoreLabel.getResource(locale));
		}
		else
		{
			sSiteTitle = new WcmString(locale,"server.WebContentEntryDesigner.selectFolder","Select Folder");
			sSiteText = new WcmString(locale,"server.WebContentEntryDesigner.siteFolderText","Select the Show Select Folder step setting if you want the user to have the ability to change the folder selection.");
		}

		addPanel(sitePage,sSiteTitle,sSiteText);

		// Save panel to hashtable;
		templateWizard.put(sitePage.getName(), sitePage);
	}

	protected void configurePropertiesSelectionPage() throws Exception 
	{
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			propertyPage = new WebContentEntryDesignerPropertiesWizardPage(1);
		}
		else if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			propertyPage = new WebContentEntryDesignerPropertiesWizardPage(2);
		}
		propertyPage.addDataProvider(adp);
		WcmString sPropPageTitle = new WcmString(locale,"server.WebContentEntryDesigner.PropPageTitle","Set Properties");
		WcmString sPropPageText = new WcmString(locale,"server.WebContentEntryDesigner.PropPageText","Set Properties on the new object. Click Next to proceed.");

		addPanel(propertyPage,sPropPageTitle,sPropPageText);

		// Save panel to hashtable;
		templateWizard.put(propertyPage.getName(), propertyPage);
	}

	protected void configureContentSelectionPage() throws Exception 
	{
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			contentPage = new WebContentEntryDesignerContentPage(1);
		}
		else if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			contentPage = new WebContentEntryDesignerContentPage(2);
		}
		contentPage.addDataProvider(adp);
		WcmString sContentPageTitle = new WcmString(locale,"server.WebContentEntryDesigner.contentPageTitle","Set Content");
		WcmString sContentPageText = new WcmString(locale,"server.WebContentEntryDesigner.contentPageText","Set Content on the new object. Click Next to proceed.");

		addPanel(contentPage,sContentPageTitle,sContentPageText);

		// Save panel to hashtable;
		templateWizard.put(contentPage.getName(), contentPage);
	}

	protected void configureSecuritySelectionPage() throws Exception 
	{
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			securityPage = new WcmEntryDesignerSecurityWizardPage(1);
		}
		else if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			securityPage = new WcmEntryDesignerSecurityWizardPage(19);
		}
		securityPage.addDataProvider(adp);
		WcmString sSecurityPageTitle = new WcmString(locale,"server.WebContentEntryDesigner.SecurityPageTitle","Set Security");
		WcmString sSecurityPageText = new WcmString(locale,"server.WebContentEntryDesigner.SecurityPageText","Set security on the new object. If needed, add users or groups, change the current settings, or remove users or groups from the list. Click Next to proceed.");

		addPanel(securityPage,sSecurityPageTitle,sSecurityPageText);

		// Save panel to hashtable;
		templateWizard.put(securityPage.getName(), securityPage);
	}


	/**
	 * Add panel to select a folder and objectstore to save entry template.
	 *
	 */
	protected void configureAddEntryFolderSelectionPage() throws Exception 
	{		
		folderAddEntryPage = new WcmEntryTempFolderWizardPage(1);
		folderAddEntryPage.setName("folderAddEntryPage");
		folderAddEntryPage.addDataProvider(adp);
		folderAddEntryPage.addDataProvider(ndp);

		WcmString sfolderPageTitle = new WcmString(locale,"server.WebContentEntryDesigner.EntryfolderPageTitle","Select Folder");
		WcmString sfolderPageText = new WcmString(locale,"server.WebContentEntryDesigner.EntryfolderPageText","Select the {0} and a folder from the list below. Click Next to proceed.", objectStoreLabel.getResource(locale));

		addPanel(folderAddEntryPage,sfolderPageTitle,sfolderPageText);
	}

	protected void configureAddEntryPropertiesSelectionPage() throws Exception 
	{
		if (sMode.equalsIgnoreCase(MODE_ADD))
		{
			propertyAddEntryPage = new WebContentEntryDesignerTempPropertiesPage(1);
		}
		else if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{
			propertyAddEntryPage = new WebContentEntryDesignerTempPropertiesPage(2);
		}
		propertyAddEntryPage.setName("propertyAddEntryPage");
		propertyAddEntryPage.addDataProvider(adp);
		propertyAddEntryPage.addDataProvider(ndp);
		WcmString sPropPageTitle = new WcmString(locale,"server.WebContentEntryDesigner.EntryPropPageTitle","Set Properties");
		WcmString sPropPageText = new WcmString(locale,"server.WebContentEntryDesigner.EntryPropPageText","Set the properties on the entry template.  You must fill in all required properties (indicated with *). Click Next to proceed.");

		addPanel(propertyAddEntryPage,sPropPageTitle,sPropPageText);
	}

	protected void configureAddEntrySecuritySelectionPage() throws Exception 
	{
		/* 
		 * Don't display security panel if the site preferences hide the security page
		 */
		WcmWorkplaceConfig wConfig = WcmWorkplaceConfig.getInstance(getController());	
		if (wConfig.getSitePrefs().getShowSecurityPage())
		{
			if (sMode.equalsIgnoreCase(MODE_ADD))
			{
				securityAddEntryPage = new WcmEntryTempSecurityWizardPage(1);
			}
			else if (sMode.equalsIgnoreCase(MODE_MODIFY))
			{
				securityAddEntryPage = new WcmEntryTempSecurityWizardPage(2);
			}
			securityAddEntryPage.setName("securityAddEntryPage");
			securityAddEntryPage.addDataProvider(adp);
			securityAddEntryPage.addDataProvider(ndp);
			WcmString sSecurityPageTitle = new WcmString(locale,"server.WebContentEntryDesigner.EntrySecurityPageTitle","Set Security");
			WcmString sSecurityPageText = new WcmString(locale,"server.WebContentEntryDesigner.EntrySecurityPageText","Set security on the new document. If needed, add new users or groups, change the current settings for a user or group, or remove users or groups from the list. Click Finish.");

			addPanel(securityAddEntryPage,sSecurityPageTitle,sSecurityPageText);
		}
	}

	public WebContentEntryDesignerFolderWizardPage getWebContentEntryDesignerFolderWizardPage()
	{
		return sitePage;
	}

	public WebContentEntryDesignerPropertiesWizardPage getEntryDesignerPropertiesWizardPage()
	{
		return propertyPage;
	}

	public WcmEntryDesignerSecurityWizardPage getEntryDesignerSecurityWizardPage()
	{
		return securityPage;
	}

	/**
	 * Cancel the entry template creation wizard.
	 */
	public void onCancel(HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		String objectStoreName = (String)adp.getWindowProperty(getName() +
		"objectStoreName");
		String id = (String)adp.getWindowProperty(getName() + "objectId");
		// A cancel-checkout failure is ignored so that cleanup and deactivation below always run.
		// Nothing is cancelled unless modify mode stored both values.
		try {
			if (objectStoreName != null && objectStoreName.length() > 0
					&& id != null && id.length() > 0) {
				// cancel checkout on entrytemplate
				adp.doCancelCheckout(objectStoreName, id, 1);
			}
		} catch (Exception e){
		}

		cleanup();
		super.onCancel(request,response);
		setActive(false);
	}







	/**
	 * Finish the entry template creation wizard.
	 */
	public void onFinish(HttpServletRequest request, HttpServletResponse response)
	throws Exception 
	{
		// Create entry template after the security information collected.
		// XML document stores the information of the properties.
		// Set the key for this class as the original the state objects for this wizard
		WcmAuthoringState.setKey(DEFAULT_AUTHORING_STATE_KEY, this);
		WcmNavigationState.setKey(DEFAULT_NAVIGATION_STATE_KEY, this);
		WcmNavigationState navState = WcmNavigationState.getInstance(ndp);
		WcmAuthoringState authorState = WcmAuthoringState.getInstance(adp);

		//This section is to handle incoming Auto Classification settings
		String sAutoClassify = (String)adp.getWindowProperty("autoClassify");
		// Only a value of "on", in any case, turns on auto classification. A missing or other
		// value writes "0".
		boolean bAutoClassify = sAutoClassify!=null && sAutoClassify.equalsIgnoreCase("on");	
		if (bAutoClassify)    //entryTemplate setInstruction autoclassify
		{
			entryTemplate.setInstruction("autoclassify","1");
		}
		else
		{
			entryTemplate.setInstruction("autoclassify","0");
		}


		// Retrieve the entry template creation information
		Document entryDesignerProperties = null;
		Document entryDesingerPermissions = null;
		// Direct permissions are passed on only when this value is "1". Otherwise the permissions
		// document stays null in the add or check-in call.
		String preservedDirectPermission = (String)authorState.getValue("PreservedDirectPermissions");

		// If it's modification, get the modified content and properties from the content editor template.
		if (sMode.equalsIgnoreCase(MODE_MODIFY))
		{  

			// ---------------------------------------------
			// --------- Perform Modification --------------
			// ---------------------------------------------  


			// Save the current panel unless it is the last one
			int panleCount = panelList.size();
			if (currentPanelNumber < panleCount -1 ){
				this.saveModuleProperties(request,response,currentPanelNumber,false);
			}


			// validate child modules for the required panels
			if (sType.equalsIgnoreCase("localsection")){
				saveModuleProperties(request, response, 0, true); // Save Site Modules
				saveModuleProperties(request, response, 1, true); // Save Property Modules

			}else{
				// Save each panels
				saveModuleProperties(request, response, 0, true); // Save Site Modules
				saveModuleProperties(request, response, 1, true); // Save Property Modules
				saveModuleProperties(request, response, 2, true); // Save Content Modules
				saveModuleProperties(request, response, 3, true); // Save Security1 Modules
				saveModuleProperties(request, response, 4, true); // Save Security2 Modules


			}


			String sObjectStoreName = (String)adp.getWindowProperty(getName() + "objectStoreName");
			String sObjectId        = (String)adp.getWindowProperty(getName() + "objectId");

			//Verify that object store name and Id are set
			if (sObjectStoreName != null && sObjectStoreName.length() > 0 &&
					sObjectId != null && sObjectId.length() > 0)

			{
				//Save
				if (securityAddEntryPage != null)
				{
					// Set Entry template properties document.
					entryDesignerProperties = (Document) adp.getWindowProperty("OutputXMLentryTemplate");

					//Get site policy change all together with properties;
					String sSecurityPolicyId = this.securityAddEntryPage.getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyId();
					String sSecurityPolicyName = this.securityAddEntryPage.getSecurityInfoPage().getSecurityPolicyModule().getSecurityPolicyName();

					boolean canSetSecurityPolicy = adp.getSecurityRight(sObjectStoreName, sObjectId,
							BaseObject.TYPE_DOCUMENT, 262144L, "Permissions");

					// The property XML is changed only when the user holds the right checked
					// above. Otherwise any existing SecurityPolicy property goes through
					// unchanged.
					if (entryDesignerProperties != null && canSetSecurityPolicy)
					{
						WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(entryDesignerProperties);

						// An empty policy id removes a SecurityPolicy property already in the XML,
						// so clearing the policy in the UI clears it on check-in.
						if (sSecurityPolicyId!=null && sSecurityPolicyId.length()!=0) {
							propsXML.setObjectElement("SecurityPolicy", sSecurityPolicyId, sSecurityPolicyName, BaseObject.TYPE_SECURITY_POLICY);
						} else {
							// Remove if there is already a security policy element in the property XML
							propsXML.removePropertyByName("SecurityPolicy");							
						}
					}

					if (preservedDirectPermission != null && preservedDirectPermission.equalsIgnoreCase("1")) {
						// Get security artifacts.
						entryDesingerPermissions = (Document) adp.getWindowProperty("objPerms"+sObjectStoreName+sObjectId);
					}
				}
				else
				{       
					// Save properties wizard and get output document.
					propertyAddEntryPage.panelSave(request, response);
					propertyAddEntryPage.panelValidate();

					entryDesignerProperties = (Document) adp.getWindowProperty("OutputXMLentryTemplate");
				}

				// Entry Template collected.
				setEntryTemplateProperties(entryDesignerProperties);

				// The check-in uses the reservation id. The id it returns replaces objectID and is
				// sent in the confirmation URL below. When either stored value is missing, nothing
				// is checked in and objectID keeps its old value.
				authorState.objectID = adp.doCheckinDocument(sObjectStoreName, sObjectId,
						1, entryDesignerProperties,
						entryDesingerPermissions, entryTemplate.getContents(), null, 
						entryTemplate.getMimeType(), false, false);
			}	
		}
		else
		{

			// ---------------------------------------------
			// --------- Perform Creation ------------------
			// ---------------------------------------------

			if (securityAddEntryPage != null)
			{
				// Set Entry template properties document.
				entryDesignerProperties = (Document) adp.getWindowProperty("OutputXMLentryTemplate");
				// The properties document is also stored under the plain "OutputXML" key before
				// the security panel is saved.
				adp.setWindowProperty("OutputXML", entryDesignerProperties, false);

				// Save security wizard to Collect security information.
				securityAddEntryPage.panelSave(request, response);
				if (preservedDirectPermission != null && preservedDirectPermission.equalsIgnoreCase("1")) {
					entryDesingerPermissions = (Document) adp.getWindowProperty("objPerms"+ authorState.objectStoreName+authorState.classID);
				}	
			}
			else
			{       
				// Save properties wizard and get output document.
				propertyAddEntryPage.panelSave(request, response);
				propertyAddEntryPage.panelValidate();

				entryDesignerProperties = (Document) adp.getWindowProperty("OutputXMLentryTemplate");
			}

			// Entry Template collected.
			setEntryTemplateProperties(entryDesignerProperties);

			// Add properties and security to selected folder
			TransportInputStream tis = entryTemplate.getContents();
			// The new template is filed under the object store, folder and class held by the
			// default authoring state.
			authorState.objectID = adp.addDocument(authorState.objectStoreName, authorState.selectedID,
					authorState.classID, entryDesignerProperties, entryDesingerPermissions, 
					tis, entryTemplate.getMimeType(), false, false);
		}

		//Get the Wcm Workplace config
		WcmWorkplaceConfig wConfig = WcmWorkplaceConfig.getInstance(getController());
		//Get the default objectstore prefs
		WcmObjectStorePrefs objStore = wConfig.getSitePrefs().getDefaultObjectStorePrefs();

		// Confirm View
		if(wConfig.getCommonPrefs().getConfirmView() == 1)
		{
			//Determine the folder label
			String sFolderName  =  wsNone.toString(locale);
			// The folder label comes from the navigation state first, then from the authoring
			// state, and is "None" when neither has an object store.
			if (navState.objectStoreName != null)
			{
				sFolderName  =  navState.selectedLabel;
			}else 
				if (authorState.objectStoreName != null)
			{
				sFolderName = authorState.selectedLabel;
			}

			String sDocName =  wsNone.toString(locale);

			if (entryDesignerProperties!= null)
			{
				WcmXMLProperties xmlProps = WcmXMLProperties.getXMLProperties(entryDesignerProperties);
				sDocName = xmlProps.getPropertyValueByName(objStore.getDocumentNameProperty());
			}
			authorState.objectLabel = sDocName;

			String sClass;
			if ( sType.equalsIgnoreCase("localsection") )
				sClass =  wsLocalSection.toString();
			else
				sClass  = (String)this.getModuleProperty("class");

			String returnUrl = getController().getPageParameter("returnUrl");
			if (returnUrl != null)
			{
				// The return URL is encoded because it travels as a single query value inside the
				// next URL.
				returnUrl = URLEncoder.encode(returnUrl, "UTF-8");
			}

			String sNextURL = getControllerEventUrl("ChangePage") + "&" +
			"op" + "=" + "startWizard" + "&" +
			"returnUrl" + "=" + returnUrl + "&" + 
			"id" + "=" + authorState.objectID + "&" +
			"label" + "=" + WcmEncodingUtil.encodeLabel(authorState.objectLabel) + "&" +
			"objectType" + "=" + 
			WcmParameter.getObjectTypeString(BaseObject.TYPE_DOCUMENT) + "&" +
			"objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(authorState.objectStoreName) + "&" +
			"class" + "=" + sClass + "&" + 
			"folderName" + "=" + WcmEncodingUtil.encodeLabel(sFolderName) + "&" +
			"folderId" + "=" + navState.selectedID + "&" +
			"mode" + "=" + (sMode.equalsIgnoreCase(MODE_MODIFY) ? 32 : 16) + "&" +  
			"targetUrl" + "=" + getBasePath() + "/operations/WcmConfirmPrompt.jsp";

			//Redirect to summary URL event
			getController().sendRedirect(sNextURL);		

		}
		else
		{
			//No confirmation desired - call onCancel
			onCancel(request,response);
		}
	}

	/**
	 * Add each panel with a tree node to be displayed in the left side,
	 * under the define/modify template root node or the save template root node.
	 */
	protected void addPanelSelectionAnchor(int panelNumber) throws Exception 
	{
		// Both root nodes are created once, on the first call, and their captions depend on the
		// mode at that time.
		if ((this.templateRootNode == null) || (this.saveRootNode == null)) {
			if (sMode.equalsIgnoreCase(MODE_ADD)) {
				templateRootNode = stepTreeModule.addRootNode(null,wsAddSteps,wsAddSteps.toString(locale));
				saveRootNode = stepTreeModule.addRootNode(null,wsSaveSteps,wsSaveSteps.toString(locale));
			}
			else if (sMode.equalsIgnoreCase(MODE_MODIFY)) {
				templateRootNode = stepTreeModule.addRootNode(null,wsModifySteps,wsModifySteps.toString(locale));
				saveRootNode = stepTreeModule.addRootNode(null,wsSaveSteps,wsSaveSteps.toString(locale));
			}
		}

		WcmWizardPanel wizardPanel = (WcmWizardPanel)getPanel(panelNumber);

		// Get url anchor used to display next panel and construct tree node based on i
		String sURL = getAnchor("SelectPanel",getFormName(),currentPanelNumber,panelNumber); 

		// Get the step value and message: step number. title 
		WcmString ws = new WcmString(locale,"server.WebContentEntryDesigner.StepName","{0}. {1}",new Integer(panelNumber+1),wizardPanel.title.toString(locale));

		WcmAnchor a = new WcmAnchor(sURL,ws);
		a.setDisabled(!isPanelEnabled(panelNumber,false)); //Make disabled if it is not enabled by now

		WcmTreeNode node = new WcmTreeNode(a,Integer.toString(panelNumber));

		// node is added under the template root node if the panel module belongs to the template wizard,
		// otherwise under the save root node.

		String name = wizardPanel.uiModule.getName();
		// Everything up to and including the first "!" is dropped, so the bare panel name can be
		// matched against the names stored in templateWizard.
		int nArIndex = name.indexOf("!");
		if (nArIndex != -1) {
			name = name.substring(nArIndex + 1);
		}

		if (templateWizard.containsKey(name))
			templateRootNode.addChild(node);
		else 
			saveRootNode.addChild(node);				
	}


	/**
	 * check if any page of the entry designer wizard is still not executed 
	 */
	protected void setIsFinished() throws Exception 
	{
		int n = panelList.size();
		boolean isFinished = true;

		for(int i = 0; i < n ; i++) {
			WcmWizardPanel panel = (WcmWizardPanel) getPanel(i);
			WcmUiModule uiModule = panel.uiModule;
			if (uiModule instanceof WcmSequencePanelInterface) {
				// The "notFinished" flag set in onStartPage overrides the panel's own finished
				// state.
				if (uiModule.getWindowProperty("notFinished")!=null) {
					panel.isFinished = false;
					isFinished = false;
				} else {
					// A panel at or after the current one that is not finished keeps the wizard unfinished,
					// unless the current panel is the properties page (at its own position)
					// or the entry template properties page.
					if (i >= currentPanelNumber
							&& (i != currentPanelNumber || propertyPage == null
									|| !getPanel(currentPanelNumber).uiModule.getName().equals(propertyPage.getName()))
							&& !getPanel(currentPanelNumber).uiModule.getName().equals(propertyAddEntryPage.getName())
							&& !((WcmSequencePanelInterface) panel.uiModule).isFinished()) {  
						isFinished = false;
						break;
					}
					panel.isFinished = true;
				}
			}
		}
		// The extra Finish link appears only in modify mode, only before the last panel, and only
		// when every panel counts as finished.
		if (sMode.equalsIgnoreCase(MODE_MODIFY)) {
			// for entry templates modification we add the "Finish" button to the web page like the 
			// "Next" button or "Previous" button if at least we are not in the last panel page and if all the panel pages are finished
			if (currentPanelNumber < n-1) {
				if (isFinished) {
					addFinishButton();
				}
			}
		}
	}

	private WcmString getEntryTemplateTitle(WcmString titleMessage) 
	{
		WcmString entTmplTitle;
		// Use the new object type's name.
		if (sType.equalsIgnoreCase("page")) {
				entTmplTitle = new WcmString("server.WebContentEntryDesigner.newText","{0}",titleMessage.toString(wsPage.toString()));
		}
		else if (sType.equalsIgnoreCase("section")) {
			entTmplTitle = new WcmString("server.WebContentEntryDesigner.newText","{0}",titleMessage.toString(wsSection.toString()));
		}else if (sType.equalsIgnoreCase("localsection"))
		{
		 entTmplTitle = new WcmString("server.WebContentEntryDesigner.newText","{0}",titleMessage.toString(wsLocalSection.toString()));
		}
		else {
			// for the "convert for web" entry template types
			entTmplTitle = new WcmString("server.WebContentEntryDesigner.newText","{0}",titleMessage.toString(wsCFW.toString()));
		}
		return entTmplTitle;
	}
	private void addFinishButton() throws Exception {
		WcmTextLinksBar textLinksBar = getTextLinksBar();
		String targetFormName = getFormName();
		String showPanelAnchor = getAnchor("Finish",targetFormName,currentPanelNumber);
		// When a form exists, the script also empties the href of the element with id
		// "finishWizard", the id this item is given below, so the link has no target once it has
		// run.
		if (targetFormName != null)	showPanelAnchor = showPanelAnchor + "document.getElementById('finishWizard').href='';";
		textLinksBar.addItemWithId(0, wsFinishText, showPanelAnchor, "finishWizard");
	}

	/**
	 * From the collected properties, get the layout information from layout panel to set properties
	 * @param propertiesXML
	 * @throws Exception
	 */
	private void setEntryTemplateProperties(Document propertiesXML) throws Exception 
	{
		WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(propertiesXML);

		String siteId = this.entryTemplate.getSiteId();

		// TargetSiteId is always written, even when the template has no site id. The layout
		// properties below are written only when a value exists.
		xmlProperties.setPropertyElement(null, "TargetSiteId", siteId, String.valueOf(8), false, null);

		// Set layout
		String layoutId = contentAuthState.objectID;
		if (layoutId!=null)
		{
			xmlProperties.setPropertyElement(null, "LayoutId", layoutId, String.valueOf(8), false, null);
		}
		
		// also the layout version series has to be set as property
		String layoutVsId = contentAuthState.verSerID;
		if (layoutVsId!=null)
		{
			xmlProperties.setPropertyElement(null, "LayoutVersionSeriesId", layoutVsId, String.valueOf(8), false, null);
		}
	}
	public void setMode(String mode) {
		sMode = mode;
	}

	public void cleanup() throws Exception 
	{
		// cleanup can run before initialize has set adp, so the provider is queried here if
		// needed.
		if (this.adp==null)
		{
			this.adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		}

		// Output XML Document
		adp.setWindowProperty("OutputXMLentryDesigner", null, false);
		adp.setWindowProperty("OutputXMLentryTemplate", null, false);
		adp.setWindowProperty("OutputXML", null, false);
		adp.setWindowProperty("autoClassify", null, false);

		// Reset for right cleanup 
		WcmAuthoringState.setKey(WEB_CONTENT_AUTHORING_STATE_KEY, this);
		WcmAuthoringState aState = WcmAuthoringState.getInstance(adp);
		adp.setWindowProperty("OutputXML" + aState.objectStoreName + aState.selectedID, null, false);
		adp.setClassProperty("WebContentPropDescsInfoPage_classProps"+aState.objectStoreName+aState.classID+sType, null,false);

		WcmAuthoringState.setKey(DEFAULT_AUTHORING_STATE_KEY, this);
		aState = WcmAuthoringState.getInstance(adp);
		adp.setWindowProperty("OutputXML" + aState.objectStoreName + aState.selectedID, null, false);

		
		// Cleanup organizePropertyDescritionsBySymbolicName
		getController().getDataStore().remove("organizePropertiesList");

		WcmAuthoringState.setGlobalInstance(adp, null); 

		super.cleanup();
	}

	// Initialize or clean these state objects
	protected void initialStateData()
	throws Exception 
	{

		// All three authoring states and both navigation states are cleared, so a new wizard does
		// not inherit data from an earlier one. The content-page key is left selected at the end.
		WcmAuthoringState.setKey(WEB_CONTENT_AUTHORING_STATE_KEY, this);
		WcmAuthoringState authorState = WcmAuthoringState.getInstance(adp);
		authorState.clearObjectStoreData();

		WcmAuthoringState.setKey(DEFAULT_AUTHORING_STATE_KEY, this);
		authorState = WcmAuthoringState.getInstance(adp);
		authorState.clearObjectStoreData();

		WcmNavigationState.setKey(WEB_CONTENT_NAVIGATION_STATE_KEY, this);
		WcmNavigationState navState = WcmNavigationState.getInstance(ndp);
		navState.clearData();

		WcmNavigationState.setKey(DEFAULT_NAVIGATION_STATE_KEY, this);
		navState = WcmNavigationState.getInstance(ndp);
		navState.clearData();

		WcmAuthoringState.setKey("_contentPageAuthorPageState", this);
		authorState = WcmAuthoringState.getInstance(adp);
		authorState.clearObjectStoreData();
	}

	// Save (unless readOnly) and validate the module of the given panel
	protected void saveModuleProperties(HttpServletRequest request, 
			HttpServletResponse response,
			int currentPanel,
			boolean readOnly)
	throws Exception 
	{
		WcmPanel panel = getPanel(currentPanel);
		// A missing panel is skipped. readOnly skips saving but still runs validation.
		if (panel != null){
			WcmUiModule module = panel.uiModule;
			if (!readOnly){
				if (module instanceof WcmSequencePanelInterface) 
				{
					((WcmSequencePanelInterface)module).panelSave(request,response);
				}
			} // endif if not readOnly
			if (module instanceof WcmPanelValidationInterface) 
			{
				((WcmPanelValidationInterface)module).panelValidate();
			}
		}
	}
}
