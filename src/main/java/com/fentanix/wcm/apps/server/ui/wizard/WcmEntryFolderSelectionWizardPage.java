package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The WcmEntryFolderSelectionWizardPage class is a renderer that
 * can be used inside an iframe wizard or the side panel. This class
 * provides a way for users to select the folder of the entry they are adding.
 *
 */
public class WcmEntryFolderSelectionWizardPage extends WcmFolderSelectionWizardPage
{
	/**
	 * folderBrowsingMode value that keeps the root entry disabled, so only subfolders can be
	 * selected.
	 */
	public static final int FOLDER_BROWSING_SUBFOLDERS_ONLY = 1;

	/**
	 * Defines mode for how to browse the folders.
	 * <br>FOLDER_BROWSING_SUBFOLDERS_ONLY : the root is not enabled, only subfolders might be selected.
	 */
	protected Integer folderBrowsingMode;

	/**
	 * This constructor allows a integer to set the type
	 * of the WcmFolderSelectionWizardPage.
	 *
	 * @param category Defines type of panel.
	 */
	public WcmEntryFolderSelectionWizardPage(int category) throws Exception
	{
		super(category);
	}

	/**
	 * Initialize the WcmWizardPage module by calling initialize on children.
	 *
	 * @exception Exception if any module initialization problems occur.
	 */
	public void initialize() throws Exception
	{
		locale = getController().getClientLocale();
		//get the navigationState
		WcmNavigationDataProvider navigationDataProvider = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		// The key must be set before getInstance so the navigation state is fetched under the
		// entry wizard's key.
		WcmNavigationState.setKey("_entryWizardNaviState",this);
		WcmNavigationState navState = WcmNavigationState.getInstance(navigationDataProvider);

		super.initialize();

		//Set the navigation state's object as the root of the tree
		if(getFolderNavigation().getCurrentPath().size() == 0 && navState.objectStoreName != null ){
			// The tree is rooted at the navigation state's object only when no path exists yet and
			// an object store name is known. Otherwise the root is hidden.
			getFolderNavigation().setRoot(navState.objectStoreName, navState.selectedID, navState.objType,navState.selectedLabel);
		}
		//Otherwise do not show the root
		else
			getFolderNavigation().setShowRoot(false);

		// A mode set through setFolderBrowsingMode takes precedence over the window property.
		if ( folderBrowsingMode == null ) {
			folderBrowsingMode = (Integer)getWindowProperty("folderbrowsingmode");
		}

		if ( folderBrowsingMode != null ) {
			// The mode is stored in the window so a later initialize in the same window picks it
			// up. cleanup clears it.
			setWindowProperty("folderbrowsingmode", folderBrowsingMode, false);
		}

		//Unless browsing subfolders only, make the root selectable.
		if ( folderBrowsingMode == null || (folderBrowsingMode.intValue() != FOLDER_BROWSING_SUBFOLDERS_ONLY) ) {
			// The first path entry is the root. It is enabled unless the mode is subfolders only,
			// and an empty path changes nothing.
			BrowseNavigation.WcmNavigationPath navPath = getFolderNavigation().getCurrentPath();

			//Enabled the root
			if ( !navPath.isEmpty() ) {
				BrowseNavigation.WcmPathEntry pathEntry = (BrowseNavigation.WcmPathEntry)navPath.firstElement();
				pathEntry.disabled = false;
			}
		}
	}

	/**
	 * Called when the page is about to be rendered.
	 * Turns off rendering of the tree module.
	 *
	 * @param request   - The http request calling the page.
	 * @param response  - The http response from the page.
	 * @exception Exception if any event conflicts or other problems occur
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The tree module is turned off before the base onStartPage handles events.
		getFolderNavigation().setRenderTreeModule(false);
		super.onStartPage(request,response);
	}

	/**
	 * Called when the side panel in the web client is set visible.
	 *
	 * @exception Exception on error.
	 */
	public void panelInit() throws Exception
	{
		//Nothing to do at this time.
	}

	/**
	 *	Called when the iframe wizard is finished running
	 *
	 * @param request   - The http request calling the page.
	 * @param response  - The http response from the panel.
	 *
	 * @exception Exception on error
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		//Nothing to do at this time.
	}

	/**
	 * Set mode for browsing the folders
	 * @param mode - browsing mode, e.g. FOLDER_BROWSING_SUBFOLDERS_ONLY
	 *
	 */
	public void setFolderBrowsingMode(int mode) throws Exception {
		// This only takes effect when called before initialize, where the field is read and stored
		// in the window.
		folderBrowsingMode = new Integer(mode);
	}

	/**
	 * Cleanup unusual window properties and call super.cleanup().
	 *
	 * @exception Exception is thrown if error clearing module memory
	 */
	public void cleanup() throws Exception
	{
		// Clearing the property stops the browsing mode from carrying over to the next wizard in
		// the same window.
		setWindowProperty("folderbrowsingmode", null, false);
		super.cleanup();
	}



}
