/*
 * Wizard page for choosing a workflow definition and then one of its versions. The choice is
 * recorded in the shared authoring state and in the "OutputXML" subscription document that the
 * authoring data provider keeps as a window property. initialize must run first, because it finds
 * the data provider, gets the state and wires up the child views. Each selection event writes
 * objectID, objectLabel and "documentVersion". onStartPage then builds the path anchors and loads
 * the version list when a definition is chosen but no version is. render shows the definitions
 * list until an id is set, then the version list until a version is set. setWorkflowDefinition can
 * lock one definition, which hides the root anchor and makes SelectRoot do nothing. Finishing and
 * validation both depend on the subscription's source id, which only the two version events set.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.list.WcmWorkflowDefinitionsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmWorkflowDefinitionSelectionWizardPage extends WcmUiModule
implements WcmSequencePanelInterface, WcmPanelValidationInterface {

    private static final String moduleName = "WcmWorkflowDefinitionSelectionWizardPage";
    /**
     * Module property that holds Boolean.TRUE once setWorkflowDefinition has locked a definition;
     * panelInit and panelCancel set it to null.
     */
    private static final String FIXED_WORKFLOW_DEFINITION_KEY = "_FIXED_WORKFLOW_DEFINITION_KEY_";

    // UI elements
    private WcmWorkflowDefinitionsListView listView = null;
    /**
     * Lists the versions of the selected definition; setupVersionItemList fills it.
     */
    private WcmItemsListView versions = null;

    private PathView pathView  = null;

    // Data Provider and state information
    private WcmAuthoringDataProvider authoringDataProvider = null;
    private WcmAuthoringState authorState = null;
    /**
     * Set when the page is constructed with page number 10; onStartPage then recovers an earlier
     * selection from the subscription document.
     */
    private boolean isModify;
    private String sObjectStoreName = null;
    /**
     * Copied from the module property in initialize, so a lock set during one request only takes
     * effect at the next initialize.
     */
    private boolean isFixed = false;

    public WcmWorkflowDefinitionSelectionWizardPage(int page) throws Exception {
        setName(moduleName);
        isModify = (page == 10);

        pathView = new PathView();
        pathView.setName("WorkflowDefinitionPathView");
        listView = new WcmWorkflowDefinitionsListView();
        listView.setName("WorkflowDefinitionsListView");
        versions = new WcmItemsListView();
        versions.setName("VersionsListView");
    }

    public PathView getPathView() {
        return pathView;
    }

    public WcmWorkflowDefinitionsListView getWorkflowDefinitionsListView() {
        return listView;
    }

    public WcmItemsListView getItemsListView() {
        return versions;
    }

    public void render(java.io.Writer w) throws Exception {
        pathView.render(w);
        // Only the path is rendered until the authoring state has an object store name.
        if (authorState.objectStoreName != null && !authorState.objectStoreName.equals("")) {
            String documentVersion = (String) authorState.getValue("documentVersion");
            if (authorState.objectID != null && !authorState.objectID.equals("")) {
                // The version list is shown while a definition is chosen and documentVersion is
                // null or empty; once a version is picked, neither list is rendered.
                if (documentVersion == null || documentVersion.equals("")) {
                    // If we've picked a workflow definition, we need to render a list of the versions
                    versions.render(w);
                }
            }
            else {
                // render the list of workflow definitions
                listView.render(w);
            }
        }
    }

    public void initialize() throws Exception {
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if (authoringDataProvider==null)
            throw new WcmException(locale, "server."+moduleName+".NoDataProvider", "No data provider", getName());

        authorState =  WcmAuthoringState.getInstance(authoringDataProvider);
        sObjectStoreName = authorState.objectStoreName;

        // Each child gets this page as its parent and the same authoring data provider, so all of
        // them share one authoring state.
        listView.setParent(this);
        listView.addDataProvider(authoringDataProvider);

        pathView.setParent(this);
        pathView.addDataProvider(authoringDataProvider);

        versions.setParent(this);
        versions.addDataProvider(authoringDataProvider);

        Boolean fixed = (Boolean) getModuleProperty(FIXED_WORKFLOW_DEFINITION_KEY);
        // When the property is absent, isFixed keeps its current value, which starts as false.
        if (fixed != null) {
            isFixed = fixed.booleanValue();
        }

        super.initialize();
    }

    public void onSelectRoot(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Reset the selected document version
        if (!isFixed) {
            authorState.objectID = null;
            authorState.objectLabel = null;
            authorState.setValue("documentVersion", null);

            Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");
            WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
            // The source id and label are both cleared, so isFinished is false and panelValidate
            // throws until a version is picked again.
            subscriptionXML.setSourceId(null);
            subscriptionXML.setSourceLabel(null);

        }
    }

    /**
     * Lets a caller preselect a definition and lock it; from then on the root anchor is not added
     * and SelectRoot has no effect.
     */
    public void setWorkflowDefinition(String id, String label) throws Exception{
        selectWorkflowDefinition(id, label);
        //lock this fixed wf def
        setModuleProperty(FIXED_WORKFLOW_DEFINITION_KEY, Boolean.TRUE);
    }

    private void selectWorkflowDefinition(String Id, String label) throws Exception {
        // Select a workflow definition by setting the id and label
        authorState.objectID = Id;
         authorState.objectLabel = label;
        authorState.setValue("documentVersion", null);

        Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");
        WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
        // The source id is cleared while the label is set, so choosing a definition alone does not
        // finish the page; a version event has to set the id.
        subscriptionXML.setSourceId(null);
        subscriptionXML.setSourceLabel(label);

    }

    public void onSelectDefinition(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Select a workflow definition by setting the id and label
        String id = request.getParameter("id");
        String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));

        selectWorkflowDefinition(id, label);
    }

    public void onSelectVersion(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Select a version by setting the id and the version number
        authorState.objectID = request.getParameter("id");
        // For example, majorVersion=2 and minorVersion=1 give "2.1"; a missing parameter is
        // concatenated as the text "null".
        String version = request.getParameter("majorVersion")+"."+request.getParameter("minorVersion");
        authorState.setValue("documentVersion", version);

        Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");
        WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
        // Setting the source id here is what makes isFinished return true.
        subscriptionXML.setSourceId(authorState.objectID);
    }

    public void onSelectVersionNumber(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Select a version by setting the id and the version series mode
        authorState.objectID = request.getParameter("id");
        // Stores the version series mode value as documentVersion in place of a major.minor
        // number; onStartPage puts it back into SelectVersionNumber anchors.
        String version = request.getParameter("versionSeriesMode");
        authorState.setValue("documentVersion", version);

        Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");
        WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
        subscriptionXML.setSourceId(authorState.objectID);
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WcmAnchor rootAnchor = null;
        if (!isFixed) {
            WcmString wsRoot = new WcmString(locale, "server."+moduleName+".RootText", "All Workflow Definitions");
            rootAnchor = new WcmAnchor(getEventUrl("SelectRoot"), wsRoot.toString());
            pathView.addAnchor(rootAnchor);
        }
        // In modify mode with no label yet, the earlier selection is rebuilt from the
        // subscription: the id and version number come from it, and the label comes from the
        // document name property.
        if (isModify && (authorState.objectLabel == null || authorState.objectLabel.equals("")) ) {
            // Get workflow definition from OuputXML
            Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");
            WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
            authorState.objectID = subscriptionXML.getSourceId();
            if (authorState.objectID != null && !authorState.objectID.equals("") ) {
                authorState.setValue("documentVersion", subscriptionXML.getSourceVernum());
                WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
                WcmObjectStorePrefs osp = config.getObjectStorePrefs(sObjectStoreName);
                String sDocumentNameProperty = osp.getDocumentNameProperty();
                String[] propNames = new String[] {sDocumentNameProperty};
                Map props = authoringDataProvider.getPropertyValue(sObjectStoreName, authorState.objectID, BaseObject.TYPE_DOCUMENT, propNames);
                // When the name property is not returned, the object id is used as the label.
                if (props.containsKey(sDocumentNameProperty)) {
                    authorState.objectLabel = (String) props.get(sDocumentNameProperty);
                }
                else {
                    authorState.objectLabel = authorState.objectID;
                }
            }
        }

        if (authorState.objectLabel != null && !authorState.objectLabel.equals("") ) {
            // render just this workflow definition if selected or fixed.
            rootAnchor = new WcmAnchor(getEventUrl("SelectDefinition", ("id=" + authorState.objectID + "&" + "label" + "=" + WcmEncodingUtil.encodeLabel(authorState.objectLabel))), authorState.objectLabel) ;
            pathView.addAnchor(rootAnchor);
            String documentVersion = (String) authorState.getValue("documentVersion");

            if (documentVersion != null && !documentVersion.equals("") ) {
                // render just this version of this workflow definition if selected or fixed.
                rootAnchor = new WcmAnchor(getEventUrl("SelectVersionNumber", ("versionSeriesMode="+documentVersion+"&"+ "id" +"="+authorState.objectID)), authorState.objectLabel) ;
                rootAnchor.setDisabled(true);
                pathView.addAnchor(rootAnchor);
                WcmString wsVersion = new WcmString(locale, "server."+moduleName+".Version", "(Version {0})", documentVersion);
                pathView.setLabelInfo(wsVersion);
            }
            else {
                // Versions are fetched only when a definition is chosen without a version, which
                // matches the case where render shows the version list.
                setupVersionItemList();
            }
        }

        // Set on every start page, whether or not the version list was loaded.
        versions.setXSLParameter("redirectURL",getControllerEventUrl("GetInfo"));
    }

    /**
     * Setup WcmItemsListView for the list of workflow definition versions
     * @throws Exception
     */
    private void setupVersionItemList() throws Exception {

        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(sObjectStoreName);

        versions.setDetailedView(false);
        // The page size and displayed properties come from the common and object store magazine
        // preferences.
        versions.setPageSize(config.getCommonPrefs().getMagazinePageSize());
        versions.setDisplayedProperties(osp.getMagazineProps());
        versions.setMagazineViewFormatString(osp.getMagazineFormatString(locale));
        versions.setSelectedObjects("document");
        versions.setShowItemsFound(true);
        versions.setShowStripesInMagazineView(true);
        versions.setInfoLinkMode(true);
        String docNameProp = osp.getDocumentNameProperty();
        versions.setDocumentNameProperty(docNameProp);
        versions.setHideButtonsInInfo(true);
        versions.setVersionNumbers(true);
        versions.setXSL("list" + File.separator + "WcmTransferredListView.xsl");

        // Selecting a row in the version list fires SelectVersion, with the page's base URL passed
        // as returnUrl.
        String sSelectUrl = getEventUrl("SelectVersion", "returnUrl="+getBaseUrl());
        versions.setSelectLinkEventURL(sSelectUrl);
        versions.setSelectVersionLinkURL("");

        // Get the list of document versions
        String[] props = new String[] {docNameProp, "Creator", "LastModifier", "DateLastModified", "VWVersion"};
        Document docVersions = authoringDataProvider.getDocumentVersions(sObjectStoreName, authorState.objectID, props, false);

        versions.setXML(docVersions);
    }

    public boolean panelValidate() throws Exception {

        Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");
        WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
        String source = subscriptionXML.getSourceId();

        // A missing or empty source id throws "No Workflow Definition selected"; otherwise the
        // user's right with mask 131089L on the definition decides between returning true and
        // throwing.
        if (source != null && source.length() != 0) {
            String objectStore = subscriptionXML.getObjectStoreId();
            boolean rights = authoringDataProvider.getSecurityRight(objectStore, source, BaseObject.TYPE_WORKFLOWDEFINITION, 131089L, "Permissions");
            if (rights) {
                return true;
            }
            else {
                throw new WcmException(locale, "server."+moduleName+".validate", "User does not have permission to use this Workflow Definition");
            }
        }
        else {
            throw new WcmException(locale, "server."+moduleName+".nosource", "No Workflow Definition selected.");
        }
    }

    /**
     * Always returns null; panelValidate reports problems by throwing WcmException instead.
     */
    public Iterator getValidationErrors() {
        return null;
    }

    public void panelInit() throws Exception {
        // A full reset: clears the path anchors, the list cache, the object store data, the chosen
        // version and the lock.
        pathView.clear();
        listView.clearCache();
        authorState.clearObjectStoreData();
        authorState.setValue("documentVersion", null);
        setModuleProperty(FIXED_WORKFLOW_DEFINITION_KEY, null);
    }

    public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Unlike panelInit, cancel keeps the path and the object store data and only clears the
        // cache, the version and the lock.
        listView.clearCache();
        authorState.setValue("documentVersion", null);
        setModuleProperty(FIXED_WORKFLOW_DEFINITION_KEY, null);
    }

    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {

    }

    /**
     * Finished exactly when the subscription has a non-empty source id, whether set by a version
     * pick or already present in the subscription.
     */
    public boolean isFinished() throws Exception {
        Document subDoc = (Document) authoringDataProvider.getWindowProperty("OutputXML");
        WcmXMLSubscription subscriptionXML = WcmXMLSubscription.getXMLSubscription(subDoc);
        String sourceId = subscriptionXML.getSourceId();
        if (sourceId != null && !sourceId.equals("")) {
            return true;
        }
        else {
            return false;
        }
    }

}
