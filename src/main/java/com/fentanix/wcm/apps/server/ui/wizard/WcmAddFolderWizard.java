/*
 * Runs a multi-page wizard that creates a folder under a parent folder or object store, then
 * either shows a confirmation page or finishes normally. initialize requires both data providers.
 * When the caller passes the parent through page parameters, it checks the add right on it. It
 * registers the parent selection page only on a fresh start, then the properties page, then the
 * security page when site preferences allow it. configureSummary picks the object store and parent
 * from navigation or authoring state according to that start mode, and records the class as module
 * property "class". onFinish saves the current panel, reads the folder name through the object
 * store's configured name property, adds the folder, and turns a uniqueness violation into a
 * localized error.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.UniquenessConstraintException;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Wizard for adding folder.
 */
public class WcmAddFolderWizard extends WcmWizardModule {

	private static final WcmString wsClass = 
		new WcmString("server.WcmAddFolderWizard.Class", "Folder {0}");
	private static final WcmString wsAddFolder = 
		new WcmString("server.WcmAddFolderWizard.addFolder", "Add Folder");
	private static final WcmString wsFolder = 
		new WcmString("server.WcmAddFolderWizard.folder", "Parent Folder");
	private static final WcmString wsNotSelected = 
		new WcmString("server.WcmAddFolderWizard.notSelected", "(Not Selected)");
 	/**
 	 * The {0} and {1} placeholders wrap the clickable word; popup mode selects this text and
 	 * non-popup mode selects the exit text.
 	 */
 	private static final WcmString wsCancelText = 
 			new WcmString("server.WcmAddFolderWizard.CancelTxt", 
 				"To cancel Add Folder, click {0}Cancel{1}");
 		private static final WcmString wsExitText = 
 			new WcmString("server.WcmAddFolderWizard.ExitTxt", 
 				"To exit Add Folder, click {0}Exit{1}");

	private WcmAuthoringDataProvider authoringDataProvider;
	private WcmNavigationDataProvider navigationDataProvider;
	/**
	 * Session authoring state; its selectedID and objectType describe the preselected parent when
	 * the caller supplies one.
	 */
	private WcmAuthoringState authState;
	private WcmFolderSelectionWizardPage folderPage; //folder selection page
	private WcmPropertiesWizardPage propertyPage; //properties page
	private WcmSecurityWizardPage securityPage; //security page
	private String sRetURL;
	/**
	 * True when op is missing or equals StartWizard; it controls both whether the parent page is
	 * added and which state the summary reads.
	 */
	private boolean bAddFirstPage = false;

    /**
     * The labels are loaded in initialize and substituted into page texts and summary captions.
     */
    PrefsLabel objectStoreLabel;
    PrefsLabel classLabel;

	/**
	 * Object constructor
	 */
	public WcmAddFolderWizard() throws Exception{
		super(); 
		// The pages are created once per wizard instance; initialize attaches their providers and
		// registers them.
		folderPage = new WcmFolderSelectionWizardPage(4);
		propertyPage = new WcmPropertiesWizardPage(4);
	    securityPage = new WcmSecurityWizardPage(4);
	}//constructor

	
	/** 
	 * initialize
	 */
	public void initialize() throws Exception{
		WcmController controller = getController();

		// Setup the data providers
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider(
								"com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider(
								"com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

		// Both providers are required: the authoring one backs the state lookup, the security
		// check and addFolder, and the navigation one backs the summary and the confirmation
		// folder id.
		if(authoringDataProvider == null || navigationDataProvider == null){
			throw new WcmException(locale, "server.WcmAddFolderWizard.NoDataProvider", "No data provider");
		}
		// Get the authoring state
		authState = WcmAuthoringState.getInstance(authoringDataProvider, controller);
        objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");
                
		// UsePageParams on the new-page parameters means the parent came from the caller, so the
		// add right on it is checked before any panel is shown.
		String sPageParam = controller.getNewPageParameter("op");
		if(sPageParam != null && sPageParam.equals("UsePageParams")){
			sequenceInit = true;
			// check for folder security			
			boolean canWrite = authoringDataProvider.getSecurityRight(authState.objectStoreName, 
							authState.selectedID, authState.objectType, 512L, null);
			if(!canWrite){
				WcmException we = new WcmException(locale, "server.WcmAddFolderWizard.folderPermissionError",
					"User does not have permission to add to this folder");
				if(controller.isPopup()){
					// A popup gets a return link that closes its window rather than one that
					// navigates.
					we.setReturnUrl("javascript:window.close()");
				}
				throw we;
			}
		}		
		


		// check query for startWizard
		sPageParam = controller.getPageParameter("op");
		// This reads the regular page parameters. For example, a missing op gives true,
		// StartWizard gives true, and UsePageParams gives false, which leaves the parent page out.
		bAddFirstPage = (sPageParam == null || sPageParam.equals("StartWizard"));
		sRetURL = controller.getPageParameter("returnUrl");

		if(bAddFirstPage){
			// object store/folder selection page
			folderPage.addDataProvider(authoringDataProvider);
			folderPage.addDataProvider(navigationDataProvider);

			WcmString sFolderPageTitle = new WcmString(locale, "server.WcmAddFolderWizard.FolderPageTitle", "Select Parent");
			WcmString sFolderPageText = new WcmString(locale, "server.WcmAddFolderWizard.FolderPageText", "Select the {0} or parent folder from the list below, and then click Next.", objectStoreLabel.getResource(locale));

			addPanel(folderPage, sFolderPageTitle, sFolderPageText);
		}

		// properties page
		propertyPage.addDataProvider(authoringDataProvider);

		WcmString sPropPageTitle = new WcmString(locale, "server.WcmAddFolderWizard.PropPageTitle", "Set Properties");
		WcmString sPropPageText = new WcmString(locale, "server.WcmAddFolderWizard.PropPageText", "Select a Folder {0}, then set the properties on the new folder. Click Show Properties if the properties are not visible. You must fill in all required properties (indicated with *). Click Next to proceed.", classLabel.getResource(locale));

		addPanel(propertyPage, sPropPageTitle, sPropPageText);

		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( getController() );
		// The security page is registered only when site preferences enable it, so the properties
		// panel may be the last one.
		if (config.getSitePrefs().getShowSecurityPage()) {
			// security page
			securityPage.addDataProvider(authoringDataProvider);

			WcmString sSecurityPageTitle = new WcmString(locale, "server.WcmAddFolderWizard.SecurityPageTitle", "Set Security");
			WcmString sSecurityPageText = new WcmString(locale, "server.WcmAddFolderWizard.SecurityPageText", "Set security on the new folder. If needed, add users or groups, change the current settings, or remove users or groups from the list. Click Finish.");
			
			addPanel(securityPage, sSecurityPageTitle, sSecurityPageText);
		} 

		setMultiPanelModuleTitle(wsAddFolder);

	    if(controller.isPopup()){
	      setCancelLinkText(wsCancelText);
	    }else{
	      setCancelLinkText(wsExitText);
	    } 

		// The superclass initialize runs only after all panels, the title and the cancel text are
		// registered.
		super.initialize();

	}//initialize


	/** 
	 * configureSummary
	 */
	protected void configureSummary() throws Exception{

		// The navigation state holds the parent chosen on the parent page, and it is used only on
		// a fresh start.
		WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
		
		String sObjectStore = null;
		String sFolder = null;
		
		// determine object store and folder entries
		if (bAddFirstPage) {
			sObjectStore = navState.objectStoreName;
			if (sObjectStore != null) {
				sFolder = navState.selectedLabel;
			}
		} else {
			sObjectStore = authState.objectStoreName;
			// With a preselected target, the parent entry shows its label only if that object is a
			// folder; an object store alone leaves the parent as (Not Selected).
			if (authState.objectType == BaseObject.TYPE_FOLDER) {
				sFolder = authState.selectedLabel;
			}
		}
		
		// determine class and folder entries
		addSummaryItem(objectStoreLabel.getResource(locale), 
				(sObjectStore == null)? wsNotSelected.toString(locale): sObjectStore);
		addSummaryItem(wsFolder, 
				(sFolder == null)? wsNotSelected.toString(locale) : sFolder);			
		String sClass = propertyPage.getPropertiesInfoPage().getClassName();
		addSummaryItem(wsClass.toString(locale, classLabel.getResource(locale)), 
				(sClass == null)? wsNotSelected.toString(locale) : sClass);
		// onFinish reads this stored class back for the confirmation URL's class parameter.
		setModuleProperty("class", sClass);

	}//configureSummary

	/** 
	 * onFinish
	 */
	public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception{

		// Save changes made so far
		WcmSequencePanelInterface ui = (WcmSequencePanelInterface)this.currentModule;
		// The current panel's entries are saved first and validated only if the panel implements
		// the validation interface, so the properties read below include them.
		ui.panelSave(request, response);

		if(this.currentModule instanceof WcmPanelValidationInterface){
			WcmPanelValidationInterface validUI = (WcmPanelValidationInterface)this.currentModule;
			validUI.panelValidate();
		}
		
		/*
		 * Get session state. 
		 */
		WcmAuthoringState aState = WcmAuthoringState.getInstance(authoringDataProvider);
		WcmNavigationState nState = WcmNavigationState.getInstance(navigationDataProvider);

		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( getController() );
		WcmObjectStorePrefs osp = config.getObjectStorePrefs(aState.objectStoreName);
		// This configured property name is passed to getNamePropertyFromProperties, which supplies
		// the name used both for addFolder and for the confirmation label.
		String folderNameProp = osp.getFolderNameProperty();

		/*
		 * get name property 
		 */
		String folderName = this.authoringDataProvider.getNamePropertyFromProperties(folderNameProp);

		/*
		 * Add folder. 
		 */
		try {
			// aState.selectedID is the parent here. It is reassigned to the new folder's id, so the
			// confirmation URL's id and label both describe the new folder.
			aState.selectedID = authoringDataProvider.addFolder(
					aState.objectStoreName,
					aState.selectedID,
					folderName,
					aState.classID);
		} catch (UniquenessConstraintException e) {
			// A name clash from addFolder becomes a localized duplicate-name error that keeps the
			// original exception as its target.
			WcmException newEx = new WcmException(locale, "server.WcmAddFolderWizard.duplicatekey",
					"Folder already exists with this name.");
    		newEx.setTargetException(e);
    		throw newEx;
		}

		// Configure confirmation page, based on confirmation view option.  
		
		if (config.getCommonPrefs().getConfirmView() == 1) {
			// This builds a ChangePage event URL aimed at the confirmation prompt. id is the new
			// folder's id, label is its name, folderName is the session's selected label, and
			// folderId comes from the navigation state. Labels and the return URL are encoded,
			// while ids and mode 1 are appended as they are.
			String url = new StringBuffer()
				.append(getControllerEventUrl("ChangePage"))
				.append("&")
				.append("op").append("=").append("startWizard")
				.append("&")
				.append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(sRetURL))
				.append("&")
				.append("id").append("=").append(aState.selectedID)
				.append("&")
				.append("label").append("=").append(WcmEncodingUtil.encodeLabel(folderName))
				.append("&")
				.append("objectType").append("=").append(WcmParameter.getObjectTypeString(BaseObject.TYPE_FOLDER))
				.append("&")
				.append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(aState.objectStoreName))
				.append("&")
				.append("folderName").append("=").append(WcmEncodingUtil.encodeLabel(aState.selectedLabel))
				.append("&")
				.append("class").append("=").append(WcmEncodingUtil.encodeLabel((String)getModuleProperty("class")))
				.append("&")
				.append("folderId").append("=").append(nState.selectedID)
				.append("&")
				.append("mode").append("=").append(1)
				.append("&")
				.append("targetUrl").append("=").append(this.getBasePath()).append("/operations/WcmConfirmPrompt.jsp")
				.toString();
			// With any other confirm view value the redirect is skipped, and the superclass
			// onFinish runs instead.
			getController().sendRedirect(url);
		} else {		
			// cleanup and destruction functions
			super.onFinish(request, response);
		}
	}//onFinish
	
	/**
	 * @return the WcmFolderSelectionWizardPage associated with this wizard
	 */
	public WcmFolderSelectionWizardPage getFolderSelectionWizardPage() {
		return folderPage;
	}
	/**
	 * @return the WcmPropertiesWizardPage associated with this wizard
	 */
	public WcmPropertiesWizardPage getPropertiesWizardPage() {
		return propertyPage;
	}
	/**
	 * @return the WcmSecurityWizardPage associated with this wizard
	 */
	public WcmSecurityWizardPage getSecurityWizardPage() {
		return securityPage;
	}
	/**
	 * cleanup 
	 */
	public void cleanup() throws Exception {
		// The superclass cleanup runs first; after it, the folderName module property is reset to
		// null.
		super.cleanup();
		setModuleProperty("folderName", null);
	}//cleanup

}
