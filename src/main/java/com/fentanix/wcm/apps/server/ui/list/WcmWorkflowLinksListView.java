/*
 * Shows workflow information for the object selected in the shared authoring state: either the
 * workflow definition document itself or the workflow subscriptions attached to it. initialize
 * gets the authoring, eProcess and search data providers, builds and registers one helper module
 * fed by them, and sets the XSL. onStartPage then reads the selected object's properties, uses its
 * MimeType to choose a branch, adds processor IDs where they are missing, and passes the XML and
 * XSL parameters to the base list view. onStartPage relies on fields that initialize sets, so
 * initialize must run first.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.PolicyProcessorsConfig;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;

import java.io.File;
import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmWorkflowLinksListView extends WcmItemsListView {

    private WcmAuthoringDataProvider authoringDataProvider = null;

    private WcmEProcessDataProvider eProcessDataProvider = null;

    /**
     * Created once in initialize, registered with the controller under a fixed name, and exposed
     * through getEProcessUtil.
     */
    private WcmEProcessUtil eProcessUtil = null;

    private WcmAuthoringState authoringState = null;

    public void initialize() throws Exception {

        super.initialize();

        // Retrieve handles to the data providers
        authoringDataProvider = (WcmAuthoringDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // The search provider is kept only as a local, because it is needed just to seed the
        // helper module below.
        eProcessDataProvider = (WcmEProcessDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        WcmSearchDataProvider searchDataProvider = (WcmSearchDataProvider)this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

        // The null check stops a repeated initialize on the same instance from creating and
        // registering a second helper module.
        if (eProcessUtil == null) {
            eProcessUtil = new WcmEProcessUtil();
            eProcessUtil.setName("WcmEProcessUtilList");
            getController().registerModule(eProcessUtil);

            eProcessUtil.addDataProvider(eProcessDataProvider);
            eProcessUtil.addDataProvider(authoringDataProvider);
            eProcessUtil.addDataProvider(searchDataProvider);
        }
        
        // Initialize the view with an XSL
        setXSL(new StringBuffer().append("list")
                                 .append(File.separator)
                                 .append("WcmWorkflowLinksListView.xsl")
                                 .toString());

        // Retrieve handles to the state and settings classes
        authoringState = WcmAuthoringState.getInstance(authoringDataProvider);

    }

    public void onStartPage(HttpServletRequest request,
                            HttpServletResponse response)
                                throws Exception {

        // Get the configuration settings
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        // The object store name, selectedID, objectType and verSerID are all read from the
        // authoring state, which this view does not set; osp is used only in the workflow
        // definition branch.
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(authoringState.objectStoreName);

        // Pass the launchable workflows to the view
        Document domLaunchProcessorsXML = (Document)eProcessDataProvider.getLaunchProcessorInfo(false);
        // When the provider returns null, the launchProcessors parameter is not set at all.
        if (domLaunchProcessorsXML != null) {
            NodeList listLaunchProcsXML = domLaunchProcessorsXML.getElementsByTagName("StepProcessorInfo");
            setXSLParameter("launchProcessors", listLaunchProcsXML);
        }

        // Get the selected object and set it into the view
        Document objectXML = authoringDataProvider.getProperties(authoringState.objectStoreName,
                                                                authoringState.selectedID,
                                                                authoringState.objectType,
                                                                null,
                                                                false);
        // When no properties come back, neither the XML nor redirectURL is set, and only the page
        // size and the items-found flag below apply.
        if (objectXML != null) {

            // Check the MimeType property to determine whether we
            // are showing workflow subscriptions or a workflow definition
            boolean isWorkflowDefinition = false;
            boolean isXPDL = false;
            // Stays null for non-document types and for unmatched lookups, and is still stored on
            // the eProcess provider further down.
            String mimeType = null;
            Node nodeDocument = null;
            // MimeType is read only for documents. Any other type always takes the
            // subscriptions branch. nodeDocument stays null then, and it is used only in the
            // definition branch, which needs a document.
            if(authoringState.objectType == BaseObject.TYPE_DOCUMENT) {
                nodeDocument = XMLNodeUtil.getSelectNode(objectXML.getDocumentElement(), "objectset/document");
                String[] props = new String[] {"MimeType"};
                Hashtable hash = authoringDataProvider.getPropertyValue(authoringState.objectStoreName, 
                                                                        authoringState.selectedID, 
                                                                        authoringState.objectType, 
                                                                        props);
                // The table is read only when it holds exactly one entry, the single property
                // requested. An empty or larger table leaves mimeType null, which sends the page
                // to the subscriptions branch.
                if ((hash != null) && (hash.size() == 1)) {
                    mimeType = (String)hash.get("MimeType");
                    if (mimeType != null) {
                        // The comparison ignores case, so
                        // "APPLICATION/X-FILENET-WORKFLOWDEFINITION" also counts as a definition.
                        // The XPDL type sets both flags, and any other value, such as
                        // "text/plain", falls through to subscriptions.
                        if (mimeType.equalsIgnoreCase("application/x-filenet-workflowdefinition")) {
                            isWorkflowDefinition = true;
                        } else if(mimeType.equalsIgnoreCase("application/x-filenet-xpdlworkflowdefinition")) {
                            isWorkflowDefinition = true;
                            isXPDL = true;
                        }
                    }
                }
            }
            if(isWorkflowDefinition) {

                this.setDisplayedProperties(osp.getMagazineProps());
                this.setMagazineViewFormatString(osp.getMagazineFormatString(locale));

                // ProcessorId is looked for as a child of the document node. When it is absent,
                // the helper adds processor information to objectXML, using the configured policy
                // processors.
                Node nodeProcessorId = XMLNodeUtil.getChildNode(nodeDocument, "ProcessorId");
                // Add the processor ID for this object
                if (nodeProcessorId == null) {
                    eProcessUtil.addProcessorInformation(objectXML, nodeDocument, PolicyProcessorsConfig.getProcessors());
                }

                setXML(objectXML);
                // In this branch the list shows the definition document itself, with subscriptions
                // hidden.
                this.setXSLParameter("selectedObjects", "xmlns:wcmdocument");
                this.setXSLParameter("showSubscriptions", false);
                // isXPDL is set only when true, so the non-XPDL case leaves the parameter at
                // whatever the XSL or earlier calls gave it.
                if(isXPDL){
                    this.setXSLParameter("isXPDL", true);
                }
                this.setDocumentNameProperty(osp.getDocumentNameProperty());

            } else {

                // Get a list of the subscriptions for the selected document version
                String[] propDescs = new String[2];
                // These two properties are requested for each subscription returned.
                propDescs[0] = "PropertyMap";
                propDescs[1] = "IsEnabled";

                // Retrieve all the subscriptions for the specified object
                Document subscriptionXML = authoringDataProvider.getWorkflowSubscriptionsXML(authoringState.objectStoreName,
                                                                                             authoringState.selectedID,
                                                                                             authoringState.objectType,
                                                                                             eProcessDataProvider.getIsolatedRegion(),
                                                                                             true,
                                                                                             propDescs,
                                                                                             false);

                // Get the node for the first subscription, if there is one
                Node nodeObjectSet = XMLNodeUtil.getChildNode(subscriptionXML.getDocumentElement(), "objectset");
                // Only the first subscription's ProcessorId is checked. If it is present,
                // doProcessSubscriptions is skipped for the whole set.
                Node nodeProcessorId = XMLNodeUtil.getSelectNode(nodeObjectSet, "workflowsubscription/ProcessorId");
                if (nodeProcessorId == null) {
                    // Process subscriptions (will add processor ID)
                    eProcessUtil.doProcessSubscriptions(subscriptionXML, 
                                                        authoringState.objectStoreName, 
                                                        authoringState.selectedID,
                                                        authoringState.verSerID,
                                                        authoringState.objectType,
                                                        PolicyProcessorsConfig.getProcessors());
                }
                                                        
                setXML(subscriptionXML);
            }
            // Recorded on the eProcess provider in both branches, including the null case.
            eProcessDataProvider.setClassProperty("mimetype", mimeType);
            setXSLParameter("redirectURL", this.getControllerEventUrl("GetInfo"));
        }

        // The page size comes from the common preferences and is applied whether or not the
        // selected object's properties were found.
        setPageSize(config.getCommonPrefs().getMagazinePageSize());

        setShowItemsFound(true);

    }

    /**
     * Renders the view to the specified Writer.
     *
     * @param w  a handle to a Writer.
     * @throws Exception
     */
    public void render(Writer w) throws Exception {

        super.render(w);

    }

    public void cleanup() throws Exception {

        super.cleanup();

    }
    
    //  Return the eProcessUtil instance.
    public WcmEProcessUtil getEProcessUtil() {
        // Callers get the same helper module that was registered with the controller in
        // initialize.
        return eProcessUtil;
    }

}
