/*
 * Builds the unfile page for the selected object. initialize asks the authoring data provider
 * whether the object is filed. For objects that are neither custom objects nor stored searches, it
 * also refuses when the version status is not 1 and a current major version ID exists. If unfiling
 * is allowed, it adds a wizard page and a one-step tree, and each page start adds Finish and
 * Cancel links and a summary. Otherwise it shows a disabled path view with a message and a hidden
 * summary. The unfileWizardPage field doubles as the switch between the two paths. onUnfile hands
 * the request to the wizard page and then redirects to the returnUrl page parameter.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmSummaryModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.apps.server.ui.bar.WcmSummaryBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmUnfileWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs in operation mode; whether the wizard exists is decided once, in initialize, and every
 * later method follows that choice.
 */
public class UnfileOperation extends WcmWorkplaceLayoutModule 
{

    /**
     * Set as the path-view message whenever initialize ends with canUnFile false, whichever check
     * refused it.
     */
    private static final WcmString wsNotFiled =
        new WcmString("server.UnfileOperation.notFiled", "This object is not filed in any folder.");

    private static final WcmString wsSteps =
        new WcmString("server.UnfileOperation.Steps", "Steps");

    private static final WcmString wsSelectFolder =
        new WcmString("server.UnfileOperation.SelectFolder", "1.  Select Folder");

    private static final WcmString wsUnfileLabel =
        new WcmString("server.UnfileOperation.UnfileLabel", "Unfile");

    private static final WcmString wsDocumentLabel =
        new WcmString("server.UnfileOperation.documentLabel", "Document to unfile");

    private static final WcmString wsCustomObjectLabel =
        new WcmString("server.UnfileOperation.customObjectLabel", "Custom object to unfile");

    private static final WcmString wsSelectedFolder =
        new WcmString("server.UnfileOperation.selectedFolder", "Selected folder");

    private static final WcmString wsNotSelected =
        new WcmString("server.UnfileOperation.notSelected", "(Not Selected)");

    /**
     * Added with an event URL in addLinksBar, and only once the wizard page reports itself
     * finished.
     */
    private static final WcmString wsFinishText =
        new WcmString("server.UnfileOperation.FinishUnfileText", "To Unfile from the selected folder, click {0}Finish{1}");

    private static final WcmString wsExitText =
        new WcmString("server.UnfileOperation.ExitText", "To exit Unfile, click {0}Cancel{1}");

    /**
     * Filled by WcmAuthoringState.getInstance in initialize; supplies the store name, selected ID,
     * object type, label and version numbers used throughout.
     */
    private WcmAuthoringState  authState;
    
    /**
     * Stays null on the refused path; onStartPage, setAnchorTree and addLinksBar all test it for
     * null to tell the two paths apart.
     */
    private WcmUnfileWizardPage unfileWizardPage;
    
    private WcmOperationPathViewModule unfilePathview = new WcmOperationPathViewModule();
    
    private WcmSummaryModule summaryModule = new WcmSummaryModule();

    /**
     * Cached in initialize; onUnfile, onCancel and addLinksBar read it, so they depend on
     * initialize having run first.
     */
    private WcmController controller;

    
    public void initialize() throws Exception 
    {
        controller = getController();
        WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
        authState = WcmAuthoringState.getInstance(adp,controller);
        
        // Starting value of the decision; the version check below can only turn it from true to
        // false, never the reverse.
        boolean canUnFile = adp.isFiled(authState.objectStoreName, authState.selectedID,authState.objectType);

        // object types 15 and -100 are not versioned documents
        if (canUnFile && authState.objectType != BaseObject.TYPE_CUSTOMOBJECT &&  authState.objectType != BaseObject.TYPE_STORED_SEARCH) 
        {
            // For documents ...

            // unfile not allowed on pre-released versions
			//
            if (authState.versionStatus != 1) 
            {
                // Reached only when the status differs from 1; any non-null ID refuses. For
                // example, status 2 with an ID returned means the path view branch is taken.
                String releasedId = adp.getCurrentMajorVersionDocID(authState.objectStoreName, authState.verSerID);
                if (releasedId != null)
                    canUnFile = false;
            }
        }

        if (canUnFile) 
        {
            //----------------------------------------------------------------------
            // Begin wizard processing.
            //----------------------------------------------------------------------
            unfileWizardPage = new WcmUnfileWizardPage();
            // renderLeftBar is set so the step tree built in setAnchorTree is shown beside the
            // wizard.
            addModule(unfileWizardPage,"unfileWizardPage");
            renderLeftBar = true;
            //----------------------------------------------------------------------
        } 
        else 
        {
            addModule(unfilePathview,"unfilePathview");
            unfilePathview.setTitle( wsDocumentLabel );

            // A null URL plus setDisabled makes the selected label show as plain text rather than
            // a link.
            WcmAnchor pathAnchor = new WcmAnchor((String) null, authState.selectedLabel);
            pathAnchor.setDisabled(true);
            unfilePathview.addAnchor(pathAnchor);

            // Custom objects get no version label; stored searches still do.
            if (authState.objectType != BaseObject.TYPE_CUSTOMOBJECT) 
            {
                String versionStatus[] = adp.getVersionStatusLookups(authState.objectStoreName);
                // The lookup array is indexed by status minus one. For example, major 2, minor 0
                // and status 1 produce "(Version 2.0, " followed by versionStatus[0] and ")".
                WcmString wsSelectedLabel = new WcmString(locale, "server.WcmUnFileOperation.SelectedLabel", "(Version {0}.{1}, {2})",
                        new Object[]{ String.valueOf(authState.majorVersion), String.valueOf(authState.minorVersion), versionStatus[authState.versionStatus-1]});
                unfilePathview.setLabelInfo (wsSelectedLabel);
            }

            unfilePathview.setMessage(wsNotFiled);
            // On the refused path the summary module is still added below, but with its summary
            // hidden; addLinksBar still uses its links bar.
            summaryModule.setShowSummary(false);
        }
        
        addModule(summaryModule,"summaryModule");

        setOperationTitle(wsUnfileLabel);

        setMode(OPERATION_MODE);
        // Must follow the wizard decision above, since setAnchorTree builds the tree only when
        // unfileWizardPage is set; both calls precede super.initialize.
        setAnchorTree();

        super.initialize();
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse
			    response) throws Exception {
		// Add buttons & links to the links bar.
		//
		addLinksBar();

		// configureSummary calls methods on unfileWizardPage, so it runs only on the wizard path.
		if ( unfileWizardPage != null )
		    configureSummary();
    }

    public void onUnfile(HttpServletRequest request, HttpServletResponse
            response) throws Exception
    {
        // The wizard performs the unfile; if panelFinish throws, the redirect below is never
        // reached.
        unfileWizardPage.panelFinish(request, response);

        //----------------------------------------------------------------------
        // Finish processing
        //----------------------------------------------------------------------
        String url = controller.getPageParameter("returnUrl");
        controller.sendRedirect(url);
    }

    public void onCancel(HttpServletRequest request, HttpServletResponse
            response) throws Exception
    {
        // Closes the window instead of redirecting; the exit link added in addLinksBar goes to
        // returnUrl instead.
        controller.closeWindow();
    }

    //--------------------------------------------------------------------------
    // Private Methods of This Class
    //--------------------------------------------------------------------------

    private void setAnchorTree () throws Exception
    {
        // On the refused path the anchor tree is left empty.
        if ( unfileWizardPage != null )
        {
            WcmTreeView anchorTree = (WcmTreeView) getAnchorTree();

            WcmAnchor anchor = new WcmAnchor((String) null, wsSteps.toString(locale));
            WcmTreeNode rootNode = new WcmTreeNode(anchor);
            anchorTree.addRootNode(rootNode);
            
            WcmAnchor treeAnchor = new WcmAnchor((String) null, wsSelectFolder.toString(locale));
            WcmTreeNode treeNode = new WcmTreeNode(treeAnchor);
            rootNode.addChild(treeNode);
            
            // The single step is selected and the tree switched to wizard mode.
            anchorTree.setSelectedNode(treeNode);
            anchorTree.setWizardMode(true);
        }
    }

    private void addLinksBar() throws Exception
    {
        WcmTextLinksBar textLinksBar = summaryModule.getTextLinksBar();

        // The event is named "Unfile", matching onUnfile; before the wizard is finished, only the
        // exit link appears.
        if ( unfileWizardPage != null && unfileWizardPage.isFinished() )
        {
            textLinksBar.addItem(wsFinishText, new WcmEventURL(this, "Unfile",null));
        }

        String url = controller.getPageParameter("returnUrl");
        // Added on both paths and on every page start, after the optional Finish link.
        textLinksBar.addItem(wsExitText, url );
    }

	private void configureSummary() throws Exception {

		WcmSummaryBar summaryBar = summaryModule.getSummaryBar();

		// A null label is shown as "(Not Selected)"; the type only chooses the row caption.
		String selectedObject = authState.selectedLabel;

		if (authState.objectType == BaseObject.TYPE_CUSTOMOBJECT) 
		    {
			summaryBar.addItem(wsCustomObjectLabel, selectedObject == null ? wsNotSelected
					.toString(locale) : selectedObject);
		    }
	    else 
		    {
			summaryBar.addItem(wsDocumentLabel, selectedObject == null ? wsNotSelected
					.toString(locale) : selectedObject);
		    }
		
		String sUnfileFromFolder = null;
		// The folder name is read from the wizard's module property only after it finishes; until
		// then, or if the property is null, "(Not Selected)" is shown.
		if ( unfileWizardPage.isFinished() )
		    sUnfileFromFolder = (String) unfileWizardPage.getModuleProperty("currentFolderName");
		
		summaryBar.addItem(wsSelectedFolder, sUnfileFromFolder == null ? wsNotSelected.toString(locale) : sUnfileFromFolder);
	}
}
