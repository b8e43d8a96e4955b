package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.list.form.DocumentLinkMapListView;
import com.fentanix.wcm.apps.server.ui.list.form.WorkflowLinkMapListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmDpContainer;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.BaseTemplate;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.DocumentUtil;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.form.XMLFormObject;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * This panel will present entry/step view link field mappings by a list view.
 * It will contain a header panel and an item list panel rendered by XSL.
 * A toolbar will be displayed as the action panel on the top of the page.
 * A pathview will be displayed on the top to show the current workflow step
 * name or the class name.
 */
public class DefineLinkMapWizardPage extends WcmUiModule implements
        WcmSequencePanelInterface, WcmPanelValidationInterface {
    private static final String NAME = "DefineLinkMapWizardPage";

    private WcmAuthoringDataProvider adp = null;
    private WcmEProcessDataProvider edp = null;
    private FormState formState = null;
    private WcmAuthoringState authorState = null;
    private WorkflowUtil workflowUtil = null;

    private PathView pathView = null;
    private ToolBar toolBar = null;
    private WcmItemsListView pubFieldListView = null;

    private int mode = 0;
    private int type = 0;

    /**
     * Constructor
     * 
     * @param mode
     *            The edit mode on the panelsequence.
     * @param type
     *            The type of form that will be edited: 1 for a workflow
     *            form, otherwise an entry form.
     * @exception Exception
     */
    public DefineLinkMapWizardPage(int mode, int type) throws Exception {
        super();
        setName(NAME);
        this.mode = mode;
        this.type = type;
    }

    /**
     * Initialize the module properties
     * <p>
     * Query the DataProvider from its parent and store to local variable.
     * Because the entry field values may need used in the constructor, the
     * DataProvider can not be set to local variable in the constructor. The
     * adp is checked before it is used. If it is null, an exception is thrown.
     * <p>
     * If the ePorcess data provider is missing for a workflow form, throw an
     * exception to be caught by the upper layer.
     * <p>
     * If the initialization is successful, the logic goes to the children
     * modules initializations. All the instances of this class must use this
     * procedure.
     * 
     * @exception Exception
     */
    public void initialize() throws Exception {
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        // The authoring data provider is always required. The eProcess provider is required only
        // when type is 1, so an entry form passes this test with edp null.
        if ((adp != null) && ((type != 1) || (edp != null))) {
            // These keys are specific to the link map page and differ from the keys registered by
            // the parameter, property and folder pages.
            WcmAuthoringState.setKey("_linkMapAuthorPageState", this);
            WcmNavigationState.setKey("_linkMapNavigationPageState", this);
            // get the FormState instance for the FormManager
            formState = FormState.getInstance(adp);
            // get an instance of WcmAuthoringState
            authorState = WcmAuthoringState.getInstance(adp);

            pathView = new PathView();
            addChild(pathView, "pathView");

            toolBar = new ToolBar();
            addChild(toolBar, "toolBar");

            // The list view class follows the form type. The workflow view gets both providers,
            // but the document view gets only adp because edp may be null for an entry form.
            if (type == 1) {
                pubFieldListView = new WorkflowLinkMapListView();
                ((WcmDpContainer) pubFieldListView).addDataProvider(adp);
                ((WcmDpContainer) pubFieldListView).addDataProvider(edp);
            } else {
                pubFieldListView = new DocumentLinkMapListView();
                ((WcmDpContainer) pubFieldListView).addDataProvider(adp);
            }
            addChild(pubFieldListView, "pubFieldListView");

            // This runs only after pathView, toolBar and pubFieldListView have been added, so the
            // child initialization covers all three.
            super.initialize();
        } else {
            // an exception will be thrown if a required data provider is null
            throw (new WcmException(locale,
                    "server.DefineLinkMapWizardPage.NoDataProvider", "No data provider"));
        }
    }

    /**
     * Prepare this panel for display. The pathView will be set up in this method.
     * 
     * @param request
     * @param response
     * @exception Exception
     */
    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        if (type == 1) {
            // if this is the workflow form, put the current workflow step
            // name in PathView
            String stepTitles = null;
            // Step names are joined with ", " in list order, so steps "Review" and "Approve" give
            // "Review, Approve". With no step references, stepTitles stays null and is passed to
            // the anchor as it is.
            ArrayList stepRefs = formState.getStepReferences();
            for (int i = 0; i < stepRefs.size(); i++) {
                if (stepTitles == null) {
                    stepTitles = ((StepRef) (stepRefs.get(i))).stepName;
                } else {
                    stepTitles = stepTitles + ", " + ((StepRef) (stepRefs.get(i))).stepName;
                }
            }

            pathView.setTitle(new WcmString(locale,
                    "server.DefineLinkMapWizardPage.StepNameTitle", "Step Name"));
            ((WcmAnchorList) (pathView)).addAnchor(null, new WcmString(locale,
                    "server.DefineLinkMapWizardPage.StepName", "{0}", stepTitles));
    
            // build the link field view if it is needed
            WorkflowPolicy viewPolicy = (WorkflowPolicy) adp.getClassProperty("viewPolicy");
            // The link field view is built only when a workflow view policy is already stored on
            // adp. It is also built only once per page visit: the "linkFieldView" marker skips the
            // rebuild on later page starts until panelFinish or panelCancel clears it.
            if (viewPolicy != null) {
                String moduleProperty = (String) getModuleProperty("linkFieldView");
                if (moduleProperty == null) {
                    // The WorkflowUtil is created on first use and reused on later page starts.
                    if (workflowUtil == null) {
                        workflowUtil = new WorkflowUtil();
                        workflowUtil.setAuthoringDataProvider(adp);
                    }
                    workflowUtil.createFormMapLinkFieldView(viewPolicy,
                        formState.getStepReferences(), formState.getWorkflowDefinition());
                    // Only a non-null value matters here, because the marker is tested against
                    // null alone.
                    setModuleProperty("linkFieldView", "linkFieldView");
                }
            }
        } else {
            // retrieve the class name from the entry template
            String classDescName = null;
            DocumentPolicy documentPolicy = formState.getDocumentPolicy();
            // get a DocumentUtil for retrieving the template
            // and setup the adp
            DocumentUtil documentUtil = new DocumentUtil();
            documentUtil.setAuthoringDataProvider(adp);

            // get the object store and object id to retrieve 
            // the template data.
            ObjectRef entryTemplateData = 
                documentPolicy.getEntryTemplateData();
            // A selected id from the authoring state replaces the template's object id. The
            // assignment goes into the ObjectRef returned by getEntryTemplateData.
            if (authorState.selectedID != null) {
                entryTemplateData.objectId = authorState.selectedID;
            }
            BaseTemplate template = documentUtil.getEntryTemplate(
                entryTemplateData.objectStoreName, entryTemplateData.objectId,
                entryTemplateData.versionId, true);
            classDescName = template.getClassDescName();

            pathView.setTitle(new WcmString(locale,
                    "server.DefineLinkMapWizardPage.ClassTitle", "Class"));

            ((WcmAnchorList) (pathView)).addAnchor(null, new WcmString(locale,
                    "server.DefineLinkMapWizardPage.ClassName", "{0}", classDescName));

            // build the entry view from a copy of the document policy
            DocumentPolicy viewPolicy = (DocumentPolicy) adp.getClassProperty("viewPolicy");
            // The entry view is built once and cached on adp as the "viewPolicy" class property.
            // It is built on a deep DOM clone of the document policy, so work on the view does not
            // touch the policy's own document.
            if (viewPolicy == null) {
                Document doc = (Document) ((XMLFormObject) (documentPolicy)).getDocumentElement().cloneNode(true);
                viewPolicy = new DocumentPolicy(doc);
                documentUtil.createEntryMapLinkFieldView(viewPolicy);
                adp.setClassProperty("viewPolicy", viewPolicy);
            }
        }
        // The base start-page handling runs after the path view and the view policy are in place.
        super.onStartPage(request, response);
    }

    /**
     * Render the entry/step view link field mappings.
     * <p>
     * The pathView, the toolbar and the list view are rendered. The whole
     * output is HTML.
     * 
     * @param out
     * @exception Exception
     */
    public void render(Writer out) throws Exception {
        // Only pathView is null-checked. toolBar and pubFieldListView are cast and rendered
        // directly, so render requires initialize to have completed.
        if (pathView != null) {
            ((WcmAnchorList) (this.pathView)).render(out);
        }
        ((WcmAnchorList) (this.toolBar)).render(out);
        // Output order is path view, toolbar, a line break, then the list.
        out.write("<br/>");
        ((WcmXSLModule) (this.pubFieldListView)).render(out);
    }

    /**
     * Do nothing.
     * 
     * @exception Exception
     */
    public void panelInit() throws Exception {
    }

    /**
     * Toggle the "DisplayFields" module property between "Show" and "Hide".
     * 
     * @param request
     * @param response
     * @exception Exception
     */
    public void onDisplayFields(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String moduleProperty = (String) getModuleProperty("DisplayFields");
        // A missing property counts as "Hide", so the first toggle gives "Show". Any value other
        // than "Hide" switches to "Hide".
        if ((moduleProperty == null) || moduleProperty.equals("Hide")) {
            setModuleProperty("DisplayFields", "Show");
        } else {
            setModuleProperty("DisplayFields", "Hide");
        }
   }

    /**
     *  Do nothing.
     * 
     * @param request
     * @param response
     * @exception Exception
     */
    public void panelSave(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    }

    /**
     * Do nothing.
     * 
     * @return boolean
     * @exception Exception
     */
    public boolean panelValidate() throws Exception {
        return true;
    }

    /**
     * Clear the link field view marker.
     */
    public void panelFinish(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Clearing the marker makes the next onStartPage rebuild the link field view.
        setModuleProperty("linkFieldView", null);
    }

    /**
     * Clear the link field view marker.
     * 
     * @param request
     * @param response
     * @exception Exception
     */
    public void panelCancel(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // As in panelFinish, clearing the marker forces a rebuild of the link field view on the
        // next page start.
        setModuleProperty("linkFieldView", null);
    }

    /**
     * @return boolean
     * @exception Exception
     */
    public boolean isFinished() throws Exception {
        return true;
    }

    /**
     * @return Iterator
     */
    public Iterator getValidationErrors() {
        // No errors are collected, and callers get null rather than an empty iterator.
        return null;
    }
}
