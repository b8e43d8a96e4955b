package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.list.form.DocumentFieldMapListView;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmDpContainer;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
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
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the PanelSequence Wizard page for defining the property
 * mapping of an entry template class for an entry or workflow step form.
 *
 */
public class DefinePropertyMapWizardPage extends WcmUiModule implements
        WcmSequencePanelInterface, WcmPanelValidationInterface {
    private static final String NAME = "DefinePropertyMapWizardPage";

    private static final WcmString wsStepPathTitle = new WcmString(
            "server.DefinePropertyMapWizardPage.StepPathTitle", "Workflow Step Name");
    private static final WcmString wsEntryPathTitle = new WcmString(
            "server.DefinePropertyMapWizardPage.EntryPathTitle", "Class");
    private static final WcmString wsNoneSelected = new WcmString(
            "server.DefinePropertyMapWizardPage.NoneSelected", "(None Selected)");

    private WcmAuthoringDataProvider adp = null;
    private FormState formState = null;
    private WcmAuthoringState authorState = null;
    private PathView stepPathView = null;
    private PathView entryPathView = null;
    private DocumentFieldMapListView pubFieldListView = null;

    private int mode = 0;
    private int type = 0;

    /**
     * Constructor
     * 
     * @param mode
     * @param type
     *            1 for a workflow form, otherwise an entry form.
     * @exception Exception
     */
    public DefinePropertyMapWizardPage(int mode, int type) throws Exception {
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
     * If the initialization is successful, the logic goes to the children
     * modules initializations. All the instances of this class must use this
     * procedure.
     * 
     * @exception Exception
     */
    public void initialize() throws Exception {
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        // Only the authoring provider is required. This page uses no eProcess provider for either
        // form type.
        if (adp != null) {
            WcmAuthoringState.setKey("_entryMapAuthorPageState", this);
            WcmNavigationState.setKey("_entryMapNavigationPageState", this);

            formState = FormState.getInstance(adp);
            authorState = WcmAuthoringState.getInstance(adp);

            // stepPathView exists only for workflow forms. onStartPage and render use it only
            // under the same type test, which is safe because type is fixed at construction.
            if (type == 1) {
                stepPathView = new PathView();
                stepPathView.setTitle(wsStepPathTitle);
                addChild(stepPathView, "stepPathView");
            }

            entryPathView = new PathView();
            entryPathView.setTitle(wsEntryPathTitle);
            addChild(entryPathView, "entryPathView");

            // The list view receives the form type itself, so it can tell a workflow form from an
            // entry form.
            pubFieldListView = new DocumentFieldMapListView(type);
            ((WcmDpContainer) pubFieldListView).addDataProvider(adp);
            addChild(pubFieldListView, "pubFieldListView");

            super.initialize();
        } else {
            // an exception will be thrown if adp is null
            throw (new WcmException(locale,
                    "server.DefinePropertyMapWizardPage.NoDataProvider", "No data provider"));
        }
    }

    /**
     * Set the path for the view of the current Step or class
     * 
     * @param request
     * @param response
     * @exception Exception
     */
    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // retrieve the title from the entry template
        String title = null;
        // entryTemplate stays null when no template data is found, and the entry path then shows
        // "(None Selected)".
        BaseTemplate entryTemplate = null;

        // if this is the workflow form, put the current workflow step
        // name in PathView
        if (type == 1) {

            String stepTitles = null;
            ArrayList stepRefs = formState.getStepReferences();
            for (int i = 0; i < stepRefs.size(); i++) {
                if (stepTitles == null) {
                    stepTitles = ((StepRef) (stepRefs.get(i))).stepName;
                } else {
                    stepTitles = stepTitles + ", " + ((StepRef) (stepRefs.get(i))).stepName;
                }
            }

            WcmAnchor stepAnchor = new WcmAnchor((String) null, stepTitles);
            stepAnchor.setDisabled(true);
            ((WcmAnchorList) (stepPathView)).addAnchor(stepAnchor);

            // retrieve the template for the first selected step
            WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
            StepRef stepRef = null;
            // This requires at least one step reference. Only the first step's template supplies
            // the class title, so with steps A and B only A's template is read.
            stepRef = (StepRef) (stepRefs.get(0));

            ObjectRef entryTemplateData = 
                workflowPolicy.getStepEntryTemplateData(stepRef);
            // Null template data leaves entryTemplate null instead of failing.
            if (entryTemplateData != null) {
                WorkflowUtil workflowUtil = new WorkflowUtil();
                workflowUtil.setAuthoringDataProvider(adp);
                // In the workflow branch the selected id replaces the object id only for this
                // call, and the ObjectRef itself is not changed.
                if (authorState.selectedID != null) {
                    entryTemplate = workflowUtil.getEntryTemplate(
                            entryTemplateData.objectStoreName, authorState.selectedID,
                            entryTemplateData.versionId, true);
                } else {
                    entryTemplate = workflowUtil.getEntryTemplate(
                            entryTemplateData.objectStoreName, entryTemplateData.objectId,
                            entryTemplateData.versionId, true);
                }
            }
        } else {

            DocumentPolicy documentPolicy = formState.getDocumentPolicy();

            // get a DocumentUtil for retrieving the template
            // and setup the adp
            DocumentUtil documentUtil = new DocumentUtil();
            documentUtil.setAuthoringDataProvider(adp);

            // if there is entry template data then get
            // the object store and object id to retrieve 
            // the template data.
            ObjectRef entryTemplateData = 
                documentPolicy.getEntryTemplateData();
            // In the entry branch the selected id is assigned into the ObjectRef returned by
            // getEntryTemplateData before the template is read.
            if (entryTemplateData != null) {
                if (authorState.selectedID != null) {
                    entryTemplateData.objectId = authorState.selectedID;
                }
                entryTemplate = documentUtil.getEntryTemplate(
                    entryTemplateData.objectStoreName, entryTemplateData.objectId,
                    entryTemplateData.versionId, true);
            }
        }

        // The class name is shown as a disabled anchor, so it can be displayed but not followed.
        if (entryTemplate != null) {
            title = entryTemplate.getClassDescName();
            WcmAnchor entryAnchor = new WcmAnchor((String) null, title);
            entryAnchor.setDisabled(true);
            ((WcmAnchorList) (entryPathView)).addAnchor(entryAnchor);
        } else {
            // set the label to "(None Selected) if no template was found
            entryPathView.setLabelInfo(wsNoneSelected);
        }

        super.onStartPage(request, response);
    }

    /**
     * Render the step pathView for a workflow form, the entry pathView and
     * the field map list.
     * 
     * @param out
     * @exception Exception
     */
    public void render(Writer out) throws Exception {
        // The step path and its line break are written only for workflow forms.
        if (type == 1) {
            ((WcmAnchorList) (stepPathView)).render(out);
            out.write("<br/>");
        }
        ((WcmAnchorList) (entryPathView)).render(out);
        out.write("<br/>");

        // render the field map grid
        ((WcmXSLModule) (this.pubFieldListView)).render(out);
    }

    /**
     * Clean up the temporary buffers
     * 
     * @exception Exception
     */
    public void cleanup() throws Exception {
        // This requires initialize to have run, because pubFieldListView is created only there.
        pubFieldListView.cleanup();
    }

    /**
     * Initialize this panel when it is first time to display. cleanup will be
     * called in this method to reset the temporary buffer.
     * 
     * @exception Exception
     */
    public void panelInit() throws Exception {
        // always re-initialize
        cleanup();
    }

    /**
     * Do nothing.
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
     * Does nothing, and this page keeps no marker to clear on finish.
     */
    public void panelFinish(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
    }

    /**
     * Do nothing
     * 
     * @param request
     * @param response
     * @exception Exception
     */
    public void panelCancel(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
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
