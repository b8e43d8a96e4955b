package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmWorkflowDefinitionsListView extends WcmItemsListView {

    /**
     * This is the key prefix for cached workflow definition results. The object store name is
     * appended to it.
     */
    public static final String WorkflowDefinitionsCache = "_WORKFLOW_DEFINITIONS_CACHE_";

    private WcmAuthoringDataProvider authoringDataProvider = null;

    private WcmNavigationDataProvider navDataProvider = null;

    private String workflowDefCacheKey = null;

    protected Document workflowDefXML = null;

    private WcmAuthoringState authorState = null;

    private WcmNavigationState navState = null;

    private String sObjectStoreName = null;

    public void initialize() throws Exception {

        super.initialize();

        // Retrieve handles to the data providers
        authoringDataProvider = (WcmAuthoringDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        navDataProvider = (WcmNavigationDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

        // Retrieve handles to the state and settings classes
        authorState  = WcmAuthoringState.getInstance(authoringDataProvider);
        navState     = WcmNavigationState.getInstance(navDataProvider);

        // Initialize the view with an XSL
        setXSL(new StringBuffer().append("list")
                                 .append(File.separator)
                                 .append("WcmTransferredListView.xsl")
                                 .toString());

        // Copy the navigation object store name into the authoring state
        sObjectStoreName = authorState.objectStoreName = navState.objectStoreName;
        
        // The cache key is the prefix plus the store name, so each object store has its own cached
        // list. For example, store "OS1" gives "_WORKFLOW_DEFINITIONS_CACHE_OS1". A null name
        // appends "null".
        workflowDefCacheKey = 
            new StringBuffer().append(WorkflowDefinitionsCache)
                              .append(sObjectStoreName)
                              .toString();
        
        workflowDefXML = (Document)getModuleProperty(workflowDefCacheKey);

    }

    /**
     * This clears only the module property. The workflowDefXML field keeps its document, so the
     * query runs again only after initialize reads the now empty property.
     */
    public void clearCache() throws Exception {

        this.setModuleProperty(workflowDefCacheKey, null);

    }

    /**
     * The authoring window must already hold an "OutputXML" subscription document. The decoded
     * label becomes that subscription's source label.
     */
    public void onSelectTransferred(HttpServletRequest request,
                                    HttpServletResponse response)
                                        throws Exception {

        // Get the ID and label of the selected workflow definition
        authorState.objectID    = request.getParameter("id");
        authorState.objectLabel = WcmEncodingUtil.decodeLabel(request.getParameter("label"));

        // Get the subscription document
        Document subDoc = (Document)authoringDataProvider.getWindowProperty("OutputXML");
        WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);

        // Set the source label (workflow name) on the subscription
        subscriptionXML.setSourceLabel(authorState.objectLabel);

    }

    /*********************************************************************************************
     *
     * This function is called for every page exposed via this class and sets the various 
     * properties to render a list of Workflow Definition objects.  
     *
     * @param  request           the corresponding HttpServletRequest
     * @param  response          the corresponding HttpServletResponse
     *
     * @exception Exception if there is a communications or application error.
     *
     *********************************************************************************************/
    public void onStartPage(HttpServletRequest request,
                            HttpServletResponse response)
                                throws Exception {

        super.onStartPage(request, response);

        // Get the configuration settings
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(sObjectStoreName);
        WcmSitePrefs sitePrefs = config.getSitePrefs();

        //  Don't display the detailed view
        setDetailedView(false);

        //  Set and override page size with current magazine size setting
        setPageSize(sitePrefs.getMagazinePageSize());

        //  Set the properties/columns to show for the objects
        setDisplayedProperties(osp.getMagazineProps());
        // Columns and format come from the preferences of the navigation object store copied in
        // initialize.
        setMagazineViewFormatString(osp.getMagazineFormatString(locale));

        //  Set the selectable object type
        setSelectedObjects("document");

        //  Show the "x items found" text
        setShowItemsFound(true);

        //  Show the stripes in the magazine view
        setShowStripesInMagazineView(true);

        //  Use info link mode and hide the buttons in the Info layer
        setInfoLinkMode(true);
        setDocumentNameProperty(osp.getDocumentNameProperty());
        setHideButtonsInInfo(true);
        setShowSelectReleasedVersionLink(false);
        setXSLParameter("showNoVersionsLabel", false);

        // Only the version link is set, and it fires the SelectTransferred event with returnUrl
        // set to this page's base URL. The plain and event select links are cleared.
        String sSelectUrl =
            getEventUrl("SelectTransferred", new StringBuffer()
                                                      .append("returnUrl=")
                                                      .append(getBaseUrl())
                                                      .toString());
        setSelectLinkEventURL(null);
        setSelectLinkURL(null);
        setSelectVersionLinkURL(sSelectUrl);

        // The query runs only when no document was cached for this store and a store name is set.
        // It fetches at most 500 current versions of the WorkflowDefinition class, sorted by
        // title, and caches the result for later pages.
        if ((workflowDefXML == null) && (sObjectStoreName != null) && !sObjectStoreName.equals("")) {
            // Execute a query against the specified object store
            String sql =
                new StringBuffer()
                .append("<request>\n<objectstores mergeoption='union'>\n<objectstore id='")
                .append(sObjectStoreName)
                .append("'/>\n")
                .append("</objectstores>\n")
                .append("<querystatement tablealias='d'>")
                .append("select VersionSeries, OIID, Id, MimeType, ObjectType, IsReserved, IsCurrentVersion, Creator, DateCreated, LastModifier, DateLastModified, DocumentTitle, VWVersion, MajorVersionNumber, MinorVersionNumber")
                .append(" from document d where " 
                        + "IsClass(d, WorkflowDefinition) and IsCurrentVersion=true")
                .append(" order by DocumentTitle").append("</querystatement>\n")
                .append("<options maxrecords='500' cursorlocation='client' objectasid='false' />\n")
                .append("</request>").toString();
            workflowDefXML = navDataProvider.executeSearch(sql, 1);
            setModuleProperty(workflowDefCacheKey, workflowDefXML);
        }
        
        if (workflowDefXML == null) {
            // With no result, this empty set with a count of 0 is rendered instead, so the view
            // still has a response document to transform.
            setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset><count>0</count></objectset></response>");
        } else {
            setXML(workflowDefXML);
        }
        
        setXSLParameter("redirectURL", this.getControllerEventUrl("GetInfo"));

    }

}
