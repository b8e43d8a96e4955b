package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmSummaryModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.bar.WcmSummaryBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.nav.WcmFilterFolderNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmTreeNode;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This operation displays the list of folders referenced by a selected object.
 * <p>
 * The user can select a folder from the list to <b>Remove From Web</b> the
 * object, or <b>Remove All From Web</b> if the item is found in multiple Web
 * folders.
 */
public class WcmRemoveFromWebOperation extends WcmWorkplaceLayoutModule
{
    private static final WcmString wsSteps = new WcmString("server.WcmRemoveFromWebOperation.Steps", "Steps");
    private static final WcmString wsSelectFolder = new WcmString("server.WcmRemoveFromWebOperation.SelectFolder", "1.  Select Folder");
    private static final WcmString wsUnPublishLabel = new WcmString("server.WcmRemoveFromWebOperation.unPublishLabel", "Remove From Web");
    private static final WcmString wsDocumentLabel = new WcmString("server.WcmRemoveFromWebOperation.documentLabel", "Document to Remove From Web");
    private static final WcmString wsObjectStore = new WcmString("server.WcmRemoveFromWebOperation.objectStore", "From {0}");
    private static final WcmString wsUnPublish = new WcmString("server.WcmRemoveFromWebOperation.Unpublish", "Remove From Web");
    private static final WcmString wsFinishText = new WcmString("server.WcmRemoveFromWebOperation.FinishText", "To Remove All From Web Folder, click {0}Remove All From Web{1}");
    private static final WcmString wsExitText = new WcmString("server.WcmRemoveFromWebOperation.ExitText", "To exit Remove From Web, click {0}Exit{1}");
    private static final WcmString wsNoItemMessage = new WcmString("server.WcmRemoveFromWebOperation.NoItemMessage", "There are no folders to display");


    /** The data provider. */
    private WcmAuthoringDataProvider adp;

    /** The navigation data provider. */
    private WcmNavigationDataProvider ndp;

    /** Object that manages the state of the current authoring session. */
    private WcmAuthoringState authState;

    /** An object that manages the state of the current navigation site. */
    private WcmNavigationState naviState;

    /** The view responsible for displaying the list of folders. */
    private WcmItemsListView itemsListView;

    /** The summary module responsible for displaying the links bar and document summary. */
    private WcmSummaryModule summaryModule;

    /** The controller for this operation. */
    private WcmController controller;

    /** This Anchor tree is where the steps of this operation are maintained. */
    private WcmAnchorTree anchorTree;

    /** The ID of the object that is being viewed. */
    private String sObjectID;

    /** The name of the objectstore. */
    private String sObjectStoreName;

    /** The object type. */
    private String sObjectType;

    /** The return URL, specifying the page to return to when an operation is complete. */
    private String sReturnUrl;

    /** Custom properties to be included in the query. */
    private String[] sQueryProps;

    /** The symbolic name of the folder name property. */
    private String sFolderNameProp;

    /** The FileNet P8 object type. */
    private int iObjectType;

    /** The xml listing the folders the object is filed in. */
    private Document xml;

    /**
     * Initialize this operation. This method configures the module and caches
     * state from sessions or the request.
     * 
     * @throws Exception
     *             if an exception occurs
     */
    public void initialize() throws Exception
    {
        controller = getController();

        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        authState = WcmAuthoringState.getInstance(adp, controller);
        naviState = WcmNavigationState.getInstance(ndp);
        naviState.objType = BaseObject.TYPE_FOLDER;

        // Read the page parameters
        sObjectID = controller.getPageParameter("id");
        sReturnUrl = controller.getPageParameter("returnUrl");
        // The store name and object type arrive encoded and must be decoded before they are used
        // for lookups and shown in the summary.
        sObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectStoreName"));
        naviState.objectStoreName = sObjectStoreName;
        sObjectType = WcmEncodingUtil.decodeLabel(controller.getPageParameter("objectType"));
        // The numeric type is derived from the decoded string and is passed to every folder query
        // and unfile call.
        iObjectType = WcmParameter.getObjectTypeInt(sObjectType);

        // Create the folder list view
        itemsListView = new WcmItemsListView();
        itemsListView.addDataProvider(adp);
        itemsListView.addDataProvider(ndp);
        addModule(itemsListView, "WCMUnPublishListView");

        // Setup summary module
        summaryModule = new WcmSummaryModule();
        addModule(summaryModule, "summaryModule");

        // Set the label of the operation
        setOperationTitle(wsUnPublishLabel);

        // Set the mode
        setMode(OPERATION_MODE);

        // Set the anchor tree
        setAnchorTree();

        // Get the object store preferences
        WcmWorkplaceConfig oConfig = WcmWorkplaceConfig.getInstance(controller);
        WcmObjectStorePrefs osp = oConfig.getObjectStorePrefs(sObjectStoreName);
        sFolderNameProp = osp.getFolderNameProperty();
        // Only the folder name property is requested, and the list view is told the same name so
        // it can label each folder.
        sQueryProps = new String[]
        {sFolderNameProp};

        // Initialize the operation
        super.initialize();
    }

    /**
     * Called when the web page opens. This method loads the folders the object
     * is filed in and configures the list view and summary.
     * 
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     * 
     * @exception Exception
     *                if an error occurs
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Set the view with the xml
        xml = adp.getFoldersFiledIn(sObjectStoreName, sObjectID, sQueryProps, iObjectType, true, true);

        // Filter the web folders
        xml = ( new WcmFilterFolderNavigation() ).filterContent(xml, "{2A85CC24-D56C-4CDB-BBCD-4A08B0932C8C}");

        // The list shows only the filtered folders, so non-web folders never appear as choices.
        itemsListView.setXML(xml);

        // Generate the select URL
        StringBuffer strBuff = new StringBuffer();
        strBuff.append(getEventUrl("Select"));
        strBuff.append("&");
        strBuff.append("returnUrl");
        strBuff.append("=");
        // A null return URL still produces an empty "returnUrl=" parameter. A non-null one is
        // URL-encoded so it survives as one value, for example "/a?b=1" becomes "%2Fa%3Fb%3D1".
        if (sReturnUrl != null)
        {
            strBuff.append(URLEncoder.encode(sReturnUrl, "UTF-8"));
        }
        String selectUrl = strBuff.toString();

        itemsListView.setFolderNameProperty(sFolderNameProp);
        itemsListView.setDetailedView(false);
        // The list shows eight folders per page.
        itemsListView.setPageSize(8);
        itemsListView.setSelectedObjects("folder");
        itemsListView.setShowItemsFound(true);
        itemsListView.setShowStripesInMagazineView(false);
        itemsListView.setInfoLinkMode(true);
        itemsListView.setHideButtonsInInfo(true);
        itemsListView.setXSLParameter("versionSeriesMode", true);
        itemsListView.setSelectLinkEventURL(selectUrl);
        itemsListView.setXSLParameter("selectLinkTitle", wsUnPublish);
        itemsListView.setXSLParameter("wsNoItemsMessage", wsNoItemMessage);
        // An empty URL suppresses the version selection link.
        itemsListView.setSelectVersionLinkURL(""); // No link for selecting versions

        addLinksBar();
        configureSummary();
    }

    /** Handles the event when the "Remove From Web" link is clicked. */
    public void onUnPublish(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Removal happens through onSelect or onUnPublishAll. This event only leaves the
        // operation.
        onCancel(request, response);
    }

    /** Handles the event when the "exit" link is clicked. */
    public void onCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Go back to the return URL
        String returnURL = getPageUrl(controller.getPageParameter("returnUrl"), null);
        controller.sendRedirect(returnURL);
    }

    /** Sets the operation steps in the Anchor Tree. */
    private void setAnchorTree() throws Exception
    {
        anchorTree = getAnchorTree();
        WcmTreeNode rootNode = anchorTree.addRootNode(wsSteps);
        WcmAnchor treeAnchor = new WcmAnchor((String)null, wsSelectFolder);
        WcmTreeNode treeNode = new WcmTreeNode(treeAnchor);
        rootNode.addChild(treeNode);
        anchorTree.setSelectedNode(treeNode);
    }

    /** Handles the event when a folder is selected. */
    public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The folder id comes from the raw request, not the page parameters. This handler unfiles
        // from that one folder and does not redirect.
        String sCurrentFolderId = request.getParameter("id");
        adp.doUnfileObject(sObjectStoreName, sCurrentFolderId, sObjectID, iObjectType);
    }

    /** Handles the event when a "Remove All From Web" link is selected. */
    public void onUnPublishAll(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The folder list is fetched again instead of reusing the field, so the removal covers the
        // folders the object is filed in now, including any changes made through single selections
        // since the page loaded.
        xml = adp.getFoldersFiledIn(sObjectStoreName, sObjectID, sQueryProps, iObjectType, true, true);
        // Filter the web folders
        xml = ( new WcmFilterFolderNavigation() ).filterContent(xml, "{2A85CC24-D56C-4CDB-BBCD-4A08B0932C8C}");

        WcmDocumentImpl xmlWebFolders = new WcmDocumentImpl(xml);
        // Only the id elements of folders directly under the response's object set are visited. A
        // folder without an id element is skipped rather than failing the loop.
        NodeList webFolders = xmlWebFolders.getNodeList("/wcm:response/wcm:objectset/wcm:folder/wcm:id");
        for (int i = 0; i < webFolders.getLength(); i++)
        {
            Node folder = webFolders.item(i);

            // Unfile the object from each folder with a non-empty ID
            String folderId = WcmXMLUtil.getElementText((Element)folder);
            // Null or empty ids are never passed to the unfile call. An empty result makes the
            // loop do nothing, and the user is still redirected.
            if (folderId != null && folderId.length() > 0)
            {
                adp.doUnfileObject(sObjectStoreName, folderId, sObjectID, iObjectType);
            }
        }
        // The redirect comes only after every unfile call has returned. An exception part way
        // through leaves the earlier folders already unfiled.
        onCancel(request, response);
    }

    /**
     * Adds links to the links bar. This method adds links to the summary
     * module's links bar. These links will appear in the links bar on the
     * summary module.
     */
    private void addLinksBar() throws Exception
    {
        // Add the finished and exit links
        WcmTextLinksBar textLinksBar = summaryModule.getTextLinksBar();
        // The event names match the handlers onUnPublishAll and onCancel.
        textLinksBar.addItem(wsFinishText, new WcmEventURL(this, "UnPublishAll", null));
        textLinksBar.addItem(wsExitText, new WcmEventURL(this, "Cancel", null));
    }

    /**
     * Configures the summary bar. This method adds the label of the selected
     * document and the name of the object store to the summary bar.
     */
    private void configureSummary() throws Exception
    {
        // The document label comes from the authoring session state, not from a lookup by the
        // object id.
        String selectedDocument = authState.selectedLabel;

        WcmSummaryBar summaryBar = summaryModule.getSummaryBar();
        summaryBar.addItem(wsDocumentLabel, selectedDocument);
        // The configured object store label for the current locale fills the placeholder in "From
        // {0}".
        summaryBar.addItem(wsObjectStore.toString(locale, LabelConfiguration.getConfiguredLabelResource("ObjectStore", locale)), sObjectStoreName);
    }

    /**
     * Helper method. This method will expose the summary module to the
     * framework.
     * 
     * @return The summary module for this operation.
     */
    public WcmSummaryModule getSummaryModule() throws Exception
    {
        return summaryModule;
    }
}
