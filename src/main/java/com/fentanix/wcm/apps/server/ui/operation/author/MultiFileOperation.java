/*
 * Runs a one-step wizard that files a multiple-item selection into a folder chosen through the
 * navigation state. initialize wires up several parts: the navigation data provider and its state,
 * the folder wizard page, the selected-items list and the summary module. It also builds a
 * left-side step tree with a single folder step. On each render, onStartPage fills the summary
 * module's links bar and summary bar, and offers the File link only once the wizard page reports
 * it is finished. The File event passes the selected folder id and the return URL to the batch
 * action page, and the Cancel event closes the popup or redirects away.
 */
package com.fentanix.wcm.apps.server.ui.operation.author;

import com.fentanix.wcm.apps.server.ui.WcmSummaryModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.WcmTreeView;
import com.fentanix.wcm.apps.server.ui.bar.WcmSummaryBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.MultiSelectOperationListView;
import com.fentanix.wcm.apps.server.ui.wizard.WcmFileWizardPage;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MultiFileOperation extends WcmWorkplaceLayoutModule
{
	/**
	 * The summary bar shows this as the document label, because a multi-item operation has no
	 * single document name to display.
	 */
	private static final WcmString wsMulti  = new WcmString("server.MultiFileOperation.Multi",  "multiple item list");
	
	private static final WcmString wsSteps  		    = new WcmString("server.MultiFileOperation.Steps",             "Steps");
	/**
	 * Label of the only step node, which initialize places under the Steps root of the anchor
	 * tree.
	 */
	private static final WcmString wsSelectFolder       = new WcmString("server.MultiFileOperation.SelectFolder",      "1.  Select Folder");
	
	private static final WcmString wsFileLabel          = new WcmString("server.MultiFileOperation.FileLabel",         "File");

	private static final WcmString wsDocumentLabel      = new WcmString("server.MultiFileOperation.documentLabel",     "Document to file");
	private static final WcmString wsFileToFolder       = new WcmString("server.MultiFileOperation.fileToFolder",      "Selected folder");
	private static final WcmString wsNotSelected        = new WcmString("server.MultiFileOperation.notSelected",       "(Not Selected)");
	
	/**
	 * onStartPage adds this only when the wizard page is finished; its link fires the File event
	 * that onFile handles.
	 */
	private static final WcmString wsFinishText          = new WcmString("server.MultiFileOperation.FinishFileText",      "To File in the selected folder, click {0}File{1}");
	private static final WcmString wsExitText            = new WcmString("server.MultiFileOperation.ExitTxt", "To exit File, click {0}Exit{1}");
	private static final WcmString wsCancelText          = new WcmString("server.MultiFileOperation.CancelTxt", "To cancel File, click {0}Cancel{1}");

	private WcmNavigationDataProvider ndp;
	/**
	 * Holds the folder selection: onStartPage reads selectedLabel from it and onFile reads
	 * selectedID.
	 */
	private WcmNavigationState        navState;

	private WcmFileWizardPage fileWizardPage;

	private WcmSummaryModule         summaryModule   = new WcmSummaryModule();

	private MultiSelectOperationListView    selectedItemsList = new MultiSelectOperationListView();
	
	private WcmTreeView        anchorTree;
	private WcmController      controller;
	/**
	 * Read from the returnUrl page parameter in initialize and may be null; onCancel falls back to
	 * the base path in that case.
	 */
	private String sReturnURL;

	public void initialize() throws Exception
	{
		controller = this.getController();

		// navState is obtained for this provider, so the provider must be queried before
		// getInstance is called.
		ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
		navState = WcmNavigationState.getInstance(ndp);

		fileWizardPage   = new WcmFileWizardPage();

		addModule(fileWizardPage,   "fileWizardPage");
		
		sReturnURL   = controller.getPageParameter("returnUrl");

		this.addModule(selectedItemsList, "selectedItemsList");
		this.addModule(summaryModule, "summaryModule");

		this.setOperationTitle(wsFileLabel);
		this.setMode(OPERATION_MODE);

		if ( fileWizardPage != null )
		{
			// The layout module supplies the anchor tree; the single step goes under one Steps
			// root and is marked as the selected node.
			anchorTree = (WcmTreeView)this.getAnchorTree();

			// Both anchors pass a null target cast to String, and the cast is what picks that
			// constructor overload.
			WcmTreeNode rootNode = new WcmTreeNode(new WcmAnchor((String)null, wsSteps, locale));

			anchorTree.addRootNode(rootNode);

			WcmAnchor treeAnchor = new WcmAnchor((String)null, wsSelectFolder, locale);

			WcmTreeNode treeNode = new WcmTreeNode(treeAnchor);

			rootNode.addChild(treeNode);

			anchorTree.setSelectedNode(treeNode);
		}

		// Runs last, after every child module has been added and the step tree has been built.
		super.initialize();
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		WcmTextLinksBar textLinksBar = summaryModule.getTextLinksBar();
		if ( fileWizardPage != null )
		{

			if ( fileWizardPage.isFinished() )
				textLinksBar.addItem(wsFinishText, new WcmEventURL(this, "File", null));
		}
		// Both links fire the same Cancel event; only the wording differs, Cancel in a popup and
		// Exit on a full page.
		if ( controller.isPopup() )
			textLinksBar.addItem(wsCancelText, new WcmEventURL(this, "Cancel", null));
		else
			textLinksBar.addItem(wsExitText, new WcmEventURL(this, "Cancel", null));

		if ( fileWizardPage != null )
		{
			WcmSummaryBar summaryBar = summaryModule.getSummaryBar();

			summaryBar.addItem(wsDocumentLabel, wsMulti.toString(locale));

			String sFileFolder = null;

			// The folder label is shown only after the wizard page finishes; until then
			// sFileFolder stays null and the summary shows the not-selected text.
			if ( fileWizardPage != null && fileWizardPage.isFinished() )
			{
				sFileFolder = navState.selectedLabel;
			}

			summaryBar.addItem(wsFileToFolder, sFileFolder == null ? wsNotSelected.toString(locale) : sFileFolder);
		}

		renderLeftBar = true;
		anchorTree.setWizardMode(true);
	}

	public void onFile(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Builds base/operations/WcmBatchAction.jsp with returnUrl URL-encoded, id set to the
		// selected folder id and op fixed at 3; for folder id F1 the query reads
		// returnUrl=(encoded)&id=F1&op=3.
		String sFileURL = this.getPageUrl(new StringBuffer().append(getBasePath()).append("/").append("operations/WcmBatchAction.jsp?").toString(),
				new StringBuffer().append("returnUrl=").append(WcmEncodingUtil.encodeURL(sReturnURL)).append("&")
								.append("id").append("=").append(navState.selectedID).append("&")
								.append("op").append("=").append(3).toString());

		controller.sendRedirect(sFileURL);
	}

	public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A popup is closed; otherwise the return URL is followed only when it is present and
		// isLocalTarget accepts it, and in every other case the user goes to the base path root.
		if ( controller.isPopup() )
			controller.closeWindow();
		else if ( sReturnURL != null && controller.isLocalTarget(sReturnURL) )
			controller.sendRedirect(sReturnURL);
		else
			controller.sendRedirect(getBasePath() + "/");
	}
}
