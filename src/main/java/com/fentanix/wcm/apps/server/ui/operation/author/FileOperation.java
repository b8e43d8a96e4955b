/*
 * Runs a one-step wizard that files the selected object into a folder chosen on a file wizard
 * page, or shows why the object cannot be filed. initialize decides up front whether filing is
 * allowed and builds one of two layouts. When filing is allowed, it builds the wizard page and a
 * Steps tree in the left bar. When it is not, it shows the document's path and an error message
 * and hides the summary. onStartPage fills the link and summary bars, and onFile completes the
 * wizard page and redirects to returnUrl; the authoring state supplies the object and the
 * navigation state supplies the chosen folder label.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmOperationPathViewModule;
import com.fentanix.wcm.apps.server.ui.WcmSummaryModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.apps.server.ui.bar.WcmSummaryBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.wizard.WcmFileWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileOperation extends WcmWorkplaceLayoutModule {
    
    private static final WcmString wsCannotFiled = new WcmString("server.FileOperation.CannotFile", "This object cannot be filed in a folder.");
    private static final WcmString wsSteps = new WcmString("server.FileOperation.Steps", "Steps");
    private static final WcmString wsSelectFolder = new WcmString("server.FileOperation.SelectFolder", "1.  Select Folder");
    private static final WcmString wsFileLabel = new WcmString("server.FileOperation.FileLabel", "File");
    private static final WcmString wsDocumentLabel = new WcmString("server.FileOperation.documentLabel", "Document to file");
    private static final WcmString wsFileToFolder = new WcmString("server.FileOperation.fileToFolder", "Selected folder");
    private static final WcmString wsNotSelected = new WcmString("server.FileOperation.notSelected", "(Not Selected)");
    private static final WcmString wsFinishText = new WcmString("server.FileOperation.FinishText", "To File in the selected folder, click {0}Finish{1}");
    private static final WcmString wsCancelText = new WcmString("server.FileOperation.CancelText", "To exit File, click {0}Cancel{1}");
   
    private WcmAuthoringDataProvider adp;
    private WcmNavigationDataProvider ndp;
    private WcmAuthoringState authState;
    private WcmNavigationState navState;
    
    private WcmOperationPathViewModule filePathview = new WcmOperationPathViewModule();
    private WcmSummaryModule summaryModule = new WcmSummaryModule();
    
    /**
     * Null when filing is not allowed; onStartPage tests it to choose between the wizard layout
     * and the message layout.
     */
    private WcmFileWizardPage fileWizardPage;
    private WcmTreeView anchorTree;
    private WcmController controller;
    
    public FileOperation() {
    }
    
    public void initialize() throws Exception {
        controller = getController();
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        authState = WcmAuthoringState.getInstance(adp, controller);
        navState = WcmNavigationState.getInstance(ndp);
        // Disallow filing when the version series already has a current major version
        boolean canFile = true;
        // Stored searches, custom objects and objects whose versionStatus is 1 skip the lookup and
        // stay fileable; for any other object a non-null current major version ID blocks filing.
        if ((authState.objectType != BaseObject.TYPE_STORED_SEARCH)
         && (authState.objectType != BaseObject.TYPE_CUSTOMOBJECT)
         && (authState.versionStatus != 1)) {
            String releasedId = adp.getCurrentMajorVersionDocID(authState.objectStoreName, authState.verSerID);
            if (releasedId != null) {
                canFile = false;
            }
        }
        if (canFile) {
            fileWizardPage = new WcmFileWizardPage();
            addModule(fileWizardPage, "fileWizardPage");
            // Turns on the left bar that holds the Steps tree built below.
            renderLeftBar = true;
        }
        else {
            addModule(filePathview, "filePathview");
            filePathview.setTitle(wsDocumentLabel);
            String [] versionStatus = adp.getVersionStatusLookups(authState.objectStoreName);
            // versionStatus is one-based here as well, so a status of 3 reads element 2 of the
            // lookup array.
            WcmString wsSelectedLabel = new WcmString(locale, 
                    "server.WcmFileOperation.SelectedLabel", 
                    "(Version {0}.{1}, {2})",
                    new Object [] {
                        String.valueOf(authState.majorVersion),
                        String.valueOf(authState.minorVersion),
                        versionStatus[authState.versionStatus - 1]
                    } );
            // The disabled anchor shows the selected label as plain text rather than as a link.
            WcmAnchor pathAnchor = new WcmAnchor((String) null, authState.selectedLabel);
            pathAnchor.setDisabled(true);
            filePathview.addAnchor(pathAnchor);
            filePathview.setLabelInfo(wsSelectedLabel);
            filePathview.setMessage(wsCannotFiled);
            // Hides the summary, whose bar is filled only in the wizard layout.
            summaryModule.setShowSummary(false);             
        }
        // Added as a child here; onStartPage places it into the bottomspan slot of the layout.
        addChild(summaryModule, "summaryModule");
        setOperationTitle(wsFileLabel);
        setMode(OPERATION_MODE);
        // Tree setups here
        if (fileWizardPage!=null) {
            // The tree gets a single Steps root with one Select Folder step, which is selected and
            // shown in wizard mode.
            anchorTree = (WcmTreeView)getAnchorTree();
            WcmAnchor anchor = new WcmAnchor((String) null, wsSteps.toString(locale));
            WcmTreeNode rootNode = new WcmTreeNode(anchor);
            anchorTree.addRootNode(rootNode);
            WcmAnchor treeAnchor = new WcmAnchor((String) null, wsSelectFolder, locale);
            WcmTreeNode treeNode = new WcmTreeNode(treeAnchor);
            rootNode.addChild(treeNode);
            anchorTree.setSelectedNode(treeNode);
            anchorTree.setWizardMode(true);
        }
        super.initialize();
    }
    
    public void onStartPage(HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        WcmTextLinksBar textLinksBar = summaryModule.getTextLinksBar();
        // Set up the Links bar
        String url = controller.getPageParameter("returnUrl");
        // The Finish link, bound to the File event, appears only after the wizard page reports it
        // is finished, so onFile is offered only from that state.
        if (fileWizardPage!=null) {
            if (fileWizardPage.isFinished()) {
            	textLinksBar.addItem(wsFinishText, new WcmEventURL(this, "File", null));
            }
        }
        // The Cancel link closes a popup window, or on a regular page goes to returnUrl.
        if (controller.isPopup()){
            textLinksBar.addItem(wsCancelText, "javascript:window.close();");
        }else{
        	textLinksBar.addItem(wsCancelText, url);
        }
        // Set up the Summary bar
        if (fileWizardPage!=null) {
            // Both summary entries fall back to the Not Selected text: the document when the
            // authoring state has no label, and the folder until the wizard page is finished,
            // after which the navigation state's selected label is shown.
            String selectedDocument = authState.selectedLabel;
            WcmSummaryBar summaryBar = summaryModule.getSummaryBar();
            summaryBar.addItem(wsDocumentLabel, (selectedDocument==null) ? wsNotSelected.toString(locale) : selectedDocument);
            String sFileFolder = null;
            if (fileWizardPage != null) {
               if (fileWizardPage.isFinished()) {
                   sFileFolder = navState.selectedLabel;
               }
            }
            summaryBar.addItem(wsFileToFolder, (sFileFolder==null) ? wsNotSelected.toString(locale) : sFileFolder);                    
        }
        layout.addModule("bottomspan", summaryModule);
    }
    
    public void onFile(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Lets the wizard page complete its work with the current request before the redirect to
        // returnUrl.
        fileWizardPage.panelFinish(request, response);

		String url = controller.getPageParameter("returnUrl");
		controller.sendRedirect(url);
	}
    
}
