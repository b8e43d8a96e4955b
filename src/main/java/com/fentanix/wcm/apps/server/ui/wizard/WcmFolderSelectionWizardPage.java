package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.list.BrowseListView;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class is more complex that most sequence pages because it is a
 * view which will always be submitted.  Its rendering will change based
 * on whether a row is selected or not.  We need to know what row is selected.
 * We also need to know what row will be the first row displayed, because
 * the selected row will be the new root folder.
 */
public class WcmFolderSelectionWizardPage extends WcmUiModule implements WcmSequencePanelInterface, WcmPanelValidationInterface
{
	private static final String moduleName = "WcmFolderSelectionWizardPage";

	// These are our sub-modules
	private BrowseNavigation folderView;
	private BrowseListView listView;

	private WcmAuthoringDataProvider authoringDataProvider;
	private WcmNavigationDataProvider navigationDataProvider;
	private WcmNavigationState nState;
	private WcmAuthoringState aState;
	private int nType; //wizard page type
	/**
	 * Whether to render the action list links.
	 */
	private boolean bShowActions = true;  //default is on
	
	/**
	 * Whether a folder must be selected.
	 */
	protected boolean requireFolderSelection = true;

	/**
	 * The sub-modules exist from construction, so setFolderNavigation and setRenderActionLinks can
	 * be called before initialize.
	 */
	public WcmFolderSelectionWizardPage(int type)
		throws Exception
	{
		setName(moduleName);
		nType = type;
		folderView = new BrowseNavigation();
		listView = new BrowseListView();
	}

	public void initialize()
		throws Exception
	{
		authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
		navigationDataProvider = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class.getName());
		// Both providers are required. Without either one the page throws before the base
		// initialize runs.
		if  ((authoringDataProvider != null) && (navigationDataProvider != null))
		{
			nState = WcmNavigationState.getInstance(navigationDataProvider);
			aState = WcmAuthoringState.getInstance(authoringDataProvider);

			folderView.setName("BrowseNavigation");
			folderView.setShowOnlyFolders(true);
			folderView.setShowContentsLink(true);
			folderView.setShowAddBookmarkLink(false);
			folderView.setShowAddShortCutLink(false);
			folderView.setShowCustomObjects(false);
			folderView.setShowAddDocumentLink(false);
			folderView.setShowAddCustomObjectLink(false);
			
			// bShowActions is read only here, so setRenderActionLinks has an effect only if it is
			// called before initialize.
			if (!bShowActions)
			{
				folderView.setRenderActionLinks(false);
			}			
			folderView.setHideButtonsInInfo(true);
			folderView.setRenderPathLinks(true);
			folderView.setMode("readonly");

			listView.setName("ShowFolderContents");
			listView.setShowMultiActions(false);  //this is a wizard, so don't allow any massive actions on everything!
			listView.setHideButtonsInInfo(true);
			listView.setMode("readonly");

			// Only the folder view gets the navigation provider. The list view is only parented to
			// this page.
			folderView.addDataProvider(navigationDataProvider);
			folderView.setParent(this);
			listView.setParent(this);

			WcmString wsInfoViewMessage = new WcmString("server.WcmFolderSelectionWizardPage.Title", "Select the {0} and a folder from the list below, and then click Next.", LabelConfiguration.getConfiguredLabelResource("ObjectStore", locale));
			setModuleProperty("PageText", wsInfoViewMessage.toString(locale));
			requireFolderSelection = isRequireFolderSelection();  //only get this property once
		}

		else
		{
			throw new WcmException(locale,"server.WcmFolderSelectionWizardPage.NoDataProvider", "No data provider",getName());
		}
		
		// The base initialize runs last, after the sub-modules are configured.
		super.initialize();
	}

	/**
	 * onStartPage goes through the standard disabling link routine.  
	 * However, if we are coming from a client add command and the objecttype is 
	 * folder, then we turn off showExcludedFolderTypes.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{		
		// With the contents link off, the list view is unregistered here and is also skipped by
		// render.
		if(!folderView.getShowContentsLink())
		{
			//this will remove the listView from the sub modules
			getController().unRegisterModule(listView);
		}	
		//if this page is cascading from a Client or Client SubWindow with command 1015,
		//then check the requested object type.
		if(IntegrationUtil.isClientWindow(getController()) || IntegrationUtil.isClientSubWindow(getController()))
		{			
			CommandCall cc = IntegrationUtil.getCommandCall(getController());
			if (cc!=null && cc.getId() == 1015)
			{
				//if objecttype = folder then don't show the excluded folder types
				Map commandParameters = cc.getParameters();
				// Expects the objectType parameter to hold at least one value. The comparison
				// ignores case.
				String[] objectType = (String[])commandParameters.get("objectType");
				if(objectType[0].equalsIgnoreCase("folder"))
				{
					folderView.setShowExcludedFolderTypes(false);
				}
			}
		}	
		// The base start page runs after the folder view settings have been adjusted for this
		// request.
		super.onStartPage(request, response);
	}
	
	/**
	 * Renders the folder navigation and, if enabled, the folder contents list.
	 */
	public void render(Writer w)
		throws Exception
	{
		folderView.render(w);
		if(folderView.getShowContentsLink())
		{
			listView.render(w);
		}
	}

	/**
	 * Initialize the panel.
	 */
	public void panelInit()
		throws Exception
	{
		// Clearing the navigation state means each entry to this page starts without a previous
		// selection.
		nState.clearData(); //User wants to return to the original state.  
	}

	/**
	 * Method called when the user cancel's the wizard.
	 */
	public void panelCancel(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
	}

	/**
	 * Method called when the user asks to "Save" the wizard.
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// Save and finish both copy the current navigation choice into the authoring state.
		updateStateProperties();
	}

	/**
	 * Check to make sure that the user has add rights.
	 * @return false if it fails validation. 
	 */
	public boolean panelValidate()
		throws Exception
	{
		boolean canWrite;
		//the security right to check depends on the page type
		if(nType == 4)
		{
			canWrite = authoringDataProvider.getSecurityRight(aState.objectStoreName, aState.selectedID, aState.objectType, 512L, null);
		}
		else
		{
			canWrite = authoringDataProvider.getSecurityRight(aState.objectStoreName, aState.selectedID, aState.objectType, 16L, null);
		}
		
		// On a refusal the exception page is opened, and returning false stops the wizard from
		// moving on.
		if(canWrite == false)
		{
			ArrayList exceptions = new ArrayList();
			WcmException e = new WcmException(locale, "server.WcmFolderSelectionWizardPage.validate", "User does not have permission to add to this folder");
			exceptions.add(e);
			WcmPropertiesUtil.openExceptionPage(exceptions, getController(), getName());
			return false;
		}
		return true;
	}

	/**
	 * Get any validation errors.
	 * This method is required to enforce that a String field is required and 
	 * is non-blank, and for validation of specific attributes/properties.
	 * Since none of those apply here, this method is not used.
	 */
	public Iterator getValidationErrors()
	{
		return null;
	}
	
	/**
	 * The wizard is completed.
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		updateStateProperties();
	}
	
	/**
	 * Update the state's properties.
	 */
	private void updateStateProperties()
		throws Exception
	{	
		// The object store, selection, label and type come from the navigation state. The path
		// comes from the folder view's current path.
		aState.objectStoreName = nState.objectStoreName;
		aState.selectedID = nState.selectedID;
		aState.selectedLabel = nState.selectedLabel;
		aState.path = folderView.getCurrentPath().toString();
		aState.objectType = nState.objType;
	}

	/**
	 * Should we continue to the next page?
	 */
	public boolean isFinished()
		throws Exception
	{
		String rootFolderId = null;
		//if the user has traversed into a folder;
		//we only set the rootFolder if this module property has not already been set.  
		//Otherwise if you drilled into folder A, then back up, then into folder B, 
		//then the rootFolder will be set to B and you can not go back to A.
		if(nState.selectedID != null && nState.selectedID.length() > 0 
			&& nState.objType == BaseObject.TYPE_FOLDER)
		{
			rootFolderId = (String)getModuleProperty("rootFolder");
			if(rootFolderId == null)
			{
				setModuleProperty("rootFolder", nState.selectedID);
				aState.setValue("rootFolder", nState.selectedID);
			}
		}
		//no folder is selected at this point - the user is under the root "OS".  
		//now, at this point, we need to set rootFolder to be the OS name
		else if(nState.objectStoreName != null && nState.objectStoreName.length() > 0)
		{
			rootFolderId = (String)getModuleProperty("rootFolder");
			if(rootFolderId == null)
			{
				setModuleProperty("rootFolder", nState.objectStoreName);
				aState.setValue("rootFolder", nState.objectStoreName);
				// Re-read so that rootFolderId is set when this call stored the object store name.
				rootFolderId = (String)getModuleProperty("rootFolder");
			}
		}
		
		//for this page type, an object store selection is enough
		if (nType == 4)
		{

			if (nState.objectStoreName != null && nState.objectStoreName.length() > 0)
			{
				return true;
			}
		}		
		else if (nType == 1 || nType == 8)
		{
			//the OS has to be selected in any case
			if(nState.objectStoreName != null && nState.objectStoreName.length() > 0)
			{
				//return true if a folder is not required, or if a folder is selected
				if(requireFolderSelection == false)
				{
					// When the site preferences do not require a folder, a selected object store
					// is enough.
					return true;
				}
				else if(nState.selectedID != null && nState.selectedID.length() > 0 
						&& nState.objType == BaseObject.TYPE_FOLDER)
				{ 
					return true;
				}
				else if(nState.selectedID != null && nState.selectedID.length() > 0)
				{
					// An item other than a folder is selected while a folder is required, so the
					// page cannot finish yet.
					return false;
				}
				else	//just OS - no folder (nState.selectedID = null)
				{
					//reset rootFolderId to null - so we can browse other Object Stores
					setModuleProperty("rootFolder", null);
				}
			}
		}
		// Page types other than 1, 4 and 8 never finish here.
		return false;
	}

	public BrowseNavigation getFolderNavigation()
		throws Exception
	{
		return folderView;
	}

	public void setFolderNavigation(BrowseNavigation newFolderView)
		throws Exception
	{
		folderView = newFolderView;
	}

	public BrowseListView getContainerContentsListView()
		throws Exception
	{
		return listView;
	}

	public void cleanup() 
			throws Exception	{
					// Clearing rootFolder lets the next use of this page record a new root.
					setModuleProperty("rootFolder", null);
					super.cleanup();
	}
			
	/** 
	 * Whether to render the action list links.
	 */
	public void setRenderActionLinks(boolean on) 
		throws Exception
	{
		this.bShowActions = on;
	}
	
	/**
	 * Whether a folder must be selected, read from the site preferences.
	 * This is a protected method so that subclasses may load this property
	 * in a different way.
	 */
	protected boolean isRequireFolderSelection()
		throws Exception
	{
		// Read from the site preferences of the controller's workplace configuration.
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		WcmSitePrefs sitePrefs = config.getSitePrefs();
		return sitePrefs.getRequireFolderSelection();
	}
	
}
