/*
 * Runs a multi-page wizard that creates a custom object in a folder, then may redirect to a
 * confirmation page. initialize builds the panels in call order: a folder selection page only when
 * the wizard starts fresh, then a properties page, then a security page when site preferences
 * enable it. configureSummary reads the object store and folder from navigation state when the
 * folder page was shown, and from authoring state otherwise. It stores the chosen class as the
 * module property "class". onFinish saves the current panel, creates the object from the authoring
 * state, and reads that stored class back when it builds the confirmation URL.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmWizardModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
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

public class WcmAddCustomObjectWizard extends WcmWizardModule {

	private static final WcmString wsAddCustomObject = 
		new WcmString("server.WcmAddCustomObjectWizard.addCustomObject", "Add Custom Object");
	private static final WcmString wsClass = 
		new WcmString("server.WcmAddCustomObjectWizard.Class", "Custom Object {0}");
	private static final WcmString wsFolder = 
		new WcmString("server.WcmAddCustomObjectWizard.folder", "Folder");
	private static final WcmString wsNotSelected = 
		new WcmString("server.WcmAddCustomObjectWizard.notSelected", "(Not Selected)");
	/**
	 * The {0} and {1} placeholders wrap the clickable word; initialize picks this text or the exit
	 * text depending on whether the controller runs as a popup.
	 */
	private static final WcmString wsCancelText = 
			new WcmString("server.WcmAddCustomObjectWizard.CancelTxt", 
				"To cancel Add Custom Object, click {0}Cancel{1}");
		private static final WcmString wsExitText = 
			new WcmString("server.WcmAddCustomObjectWizard.ExitTxt", 
				"To exit Add Custom Object, click {0}Exit{1}");

	private WcmAuthoringDataProvider authoringDataProvider;
	private WcmNavigationDataProvider navigationDataProvider;
	/**
	 * Session authoring state: before onFinish its selectedID names the target folder, and
	 * onFinish overwrites it with the new object's id.
	 */
	private WcmAuthoringState authState;
	private WcmFolderSelectionWizardPage folderPage;
	private WcmPropertiesWizardPage propertyPage;
	private WcmSecurityWizardPage securityPage;
	private String sRetURL;
	private PrefsLabel objectStoreLabel;
	private PrefsLabel classLabel;
	/**
	 * True on a fresh start; it decides both whether the folder page is registered and which state
	 * configureSummary reads.
	 */
	private boolean bAddFirstPage = false;
	
	/**
	 * Object constructor
	 */
	public WcmAddCustomObjectWizard() throws Exception{
		super();
		// The pages are built once here, and initialize only attaches data providers and registers
		// them as panels.
		folderPage = new WcmFolderSelectionWizardPage(8);
		propertyPage = new WcmPropertiesWizardPage(8);
		securityPage = new WcmSecurityWizardPage(8);
	}//constructor
	
	/** 
	 * initialize
	 */
	public void initialize() throws Exception{
		WcmController controller = getController();
		
		//get locale
		locale = controller.getClientLocale();
		// These labels are loaded before any page text is built, because the folder and properties
		// page texts substitute them into {0}.
		objectStoreLabel = LabelConfiguration.getConfiguredLabel("ObjectStore");
		classLabel = LabelConfiguration.getConfiguredLabel("Class");

		// Setup the data providers
		authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider(
								"com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider(
								"com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

		// Get the authoring state
		authState = WcmAuthoringState.getInstance(authoringDataProvider, controller);
		
		// An op of UsePageParams on the new-page parameters means the caller supplied the target,
		// so the write right on authState's selected object is checked before any page is shown.
		String sPageParam = controller.getNewPageParameter("op");
		if(sPageParam!= null && sPageParam.equals("UsePageParams")){
			sequenceInit = true;
			// check for folder security
			boolean canWrite = authoringDataProvider.getSecurityRight(authState.objectStoreName, 
				authState.selectedID, authState.objectType, 16L, null);
			if(!canWrite){
				WcmException we = new WcmException(locale, "server.WcmAddCustomObjectWizard.folderPermissionError",
					"User does not have permission to add to this folder");
				if(controller.isPopup()){
					// In a popup, the error's return link closes the window instead of navigating.
					we.setReturnUrl("javascript:window.close()");
				}
				throw we;
			}
		}

		// check query for startWizard
		sPageParam = controller.getPageParameter("op");
		// This reads the page parameters, not the new-page ones checked above. For example, a
		// missing op gives true, StartWizard gives true, and UsePageParams gives false, which
		// skips the folder page.
		bAddFirstPage = (sPageParam == null || sPageParam.equals("StartWizard"));

		sRetURL = controller.getPageParameter("returnUrl");
		

		if(bAddFirstPage){
			// object store/folder selection page
			folderPage.addDataProvider(authoringDataProvider);
			folderPage.addDataProvider(navigationDataProvider);

			WcmString sFolderPageTitle = new WcmString(locale, "server.WcmAddCustomObjectWizard.FolderPageTitle", "Select Folder");
			WcmString sFolderPageText = new WcmString(locale, "server.WcmAddCustomObjectWizard.FolderPageText", "Select the {0} and a folder from the list below, and then click Next.", objectStoreLabel.getResource(locale));

			// Panels appear in the order addPanel is called, so the folder page, when present,
			// comes first.
			addPanel(folderPage, sFolderPageTitle, sFolderPageText);
		}

		// properties page
		propertyPage.addDataProvider(authoringDataProvider);
		propertyPage.addDataProvider(navigationDataProvider);
		
		
		WcmString sPropPageTitle = new WcmString(locale, "server.WcmAddCustomObjectWizard.PropPageTitle", "Set Properties");
		WcmString sPropPageText = new WcmString(locale, "server.WcmAddCustomObjectWizard.PropPageText", "Select a Custom Object {0}, then click Show Properties to set the properties on the new custom object.  You must fill in all required properties (indicated with *). Click Next to proceed.", classLabel.getResource(locale));
		
		addPanel(propertyPage, sPropPageTitle, sPropPageText);

		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
		// The security page is registered only when the site preferences enable it, so a wizard
		// may have as few as one panel.
		if (config.getSitePrefs().getShowSecurityPage()) {
			// security page
			securityPage.addDataProvider(authoringDataProvider);

			WcmString sSecurityPageTitle = new WcmString(locale, "server.WcmAddCustomObjectWizard.SecurityPageTitle", "Set Security");
			WcmString sSecurityPageText = new WcmString(locale, "server.WcmAddCustomObjectWizard.SecurityPageText", "Set security on the new custom object. If needed, add new users or groups, change the current settings for a user or group, or remove users or groups from the list. Click Next to proceed.");

			addPanel(securityPage, sSecurityPageTitle, sSecurityPageText);
		}		
    
		setMultiPanelModuleTitle(wsAddCustomObject);

        if(controller.isPopup()){
          setCancelLinkText(wsCancelText);
        }else{
          setCancelLinkText(wsExitText);
        } 
            
		// The superclass initialize runs last, after every panel, the title and the cancel text
		// are set.
		super.initialize();
		
	}//initialize
	
	
	/** 
	 * configureSummary
	 */
	protected void configureSummary() throws Exception{
		WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
		
		String sFolder = null;
		String sObjectStore;
		
		// A fresh start means the folder was chosen on the folder page, held in navigation state,
		// so the folder label is read only once an object store is set.
		if (bAddFirstPage) {
			sObjectStore = navState.objectStoreName;
			if (sObjectStore != null) {
				sFolder = navState.selectedLabel;
			}
		} else {
			sObjectStore = authState.objectStoreName;
			// When the folder page was skipped, the folder entry shows a label only if the
			// preselected object is a folder; otherwise it falls back to (Not Selected).
			if (authState.objectType == BaseObject.TYPE_FOLDER) {
				sFolder = authState.selectedLabel;
			}
		}
		
		
		// determine class and folder entries
		addSummaryItem(objectStoreLabel.getResource(locale), 
				(sObjectStore == null)? wsNotSelected.toString(locale): sObjectStore);
		addSummaryItem(wsFolder, (sFolder == null)? wsNotSelected.toString(locale) : sFolder);
		String sClass = propertyPage.getPropertiesInfoPage().getClassName();
		addSummaryItem(wsClass.toString(locale, classLabel.getResource(locale)), 
				(sClass == null)? wsNotSelected.toString(locale) : sClass);		
		// onFinish reads this module property to put the class name into the confirmation URL.
		setModuleProperty("class", sClass);
		
	}//configureSummary
	
	
	/** 
	 * onFinish
	 */
	public void onFinish(HttpServletRequest request, HttpServletResponse response) throws Exception{

		// Save changes made so far
		WcmSequencePanelInterface ui = (WcmSequencePanelInterface)this.currentModule;
		// The current panel's input is saved before the object is created, and it is validated
		// only when the panel implements the validation interface.
		ui.panelSave(request, response);

		if(this.currentModule instanceof WcmPanelValidationInterface){
			WcmPanelValidationInterface validUI = (WcmPanelValidationInterface)this.currentModule;
			validUI.panelValidate();
		}
		// The folder id is captured first because the next call replaces authState.selectedID with
		// the new object's id.
		String folderId = authState.selectedID;
		// Add custom object
		authState.selectedID = authoringDataProvider.addCustomObject(authState.objectStoreName, 
					authState.selectedID, 
					authState.classID);
		
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance( getController() );
		WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);
		
		// The confirmation redirect happens only with an object store set and confirm view equal
		// to 1; either way, the superclass cancel handler runs afterwards for cleanup.
		if ((authState.objectStoreName != null) && 
			(config.getCommonPrefs().getConfirmView() == 1)) {
			
			// The folder name stays (Not Selected) when the captured folder id is null or empty;
			// otherwise it takes authState's selected label.
			String sFolder = wsNotSelected.toString(locale);
			if (folderId != null && folderId.length() > 0)
				sFolder = authState.selectedLabel;
			// This builds a ChangePage event URL that restarts a wizard at the confirmation prompt
			// under the base path. The return URL and the labels are encoded, while the ids and
			// the mode value 1 are appended as they are.
			String url = new StringBuffer()
				.append(getControllerEventUrl("ChangePage"))
				.append("&")
				.append("op").append("=").append("startWizard")
				.append("&")
				.append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(sRetURL))
				.append("&")
				.append("id").append("=").append(authState.selectedID)
				.append("&")
				.append("label").append("=").append(WcmEncodingUtil.encodeLabel(authState.selectedID))
				.append("&")
				.append("objectType").append("=").append(WcmParameter.getObjectTypeString(BaseObject.TYPE_CUSTOMOBJECT))
				.append("&")
				.append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(authState.objectStoreName))
				.append("&")
				.append("class").append("=").append(WcmEncodingUtil.encodeLabel((String)getModuleProperty("class")))
				.append("&")
				.append("folderName").append("=").append(WcmEncodingUtil.encodeLabel(sFolder))
				.append("&")
				.append("folderId").append("=").append(folderId)
				.append("&")
				.append("mode").append("=").append(1)
				.append("&")
				.append("targetUrl").append("=").append(this.getBasePath()).append("/operations/WcmConfirmPrompt.jsp")
				.toString();
			getController().sendRedirect(url);
		}
		// cleanup and destruction functions
		super.onCancel(request, response);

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

}//class
