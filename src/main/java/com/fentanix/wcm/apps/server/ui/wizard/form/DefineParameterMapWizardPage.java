package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.list.form.WorkflowFieldMapListView;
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
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is the PanelSequence Wizard page for defining a parameter
 * mapping for a workflow step.
 *
 */
public class DefineParameterMapWizardPage extends WcmUiModule implements
        WcmSequencePanelInterface, WcmPanelValidationInterface {
    private static final String NAME = "DefineParameterMapWizardPage";

    private static final WcmString wsPathTitle = new WcmString(
            "server.DefineParameterMapWizardPage.pathTitle", "Workflow Step Name");
    private WcmAuthoringDataProvider adp = null;
    private WcmEProcessDataProvider edp = null;
    private FormState formState = null;
    private PathView pathView = null;
    private WorkflowFieldMapListView pubFieldListView = null;

    private int mode = 0;

    /**
     * Constructor
     * 
     * @param mode
     * @exception Exception
     */
    public DefineParameterMapWizardPage(int mode) throws Exception {
        super();
        setName(NAME);
        this.mode = mode;
    }

    /**
     * Initialize the module properties
     * <p>
     * Query the DataProvider from its parent and store to local variable.
     * Because the entry field values may need used in the constructor, the
     * DataProvider can not be set to local variable in the constructor. The
     * adp is checked before it is used. If it is null, an exception is thrown.
     * <p>
     * If the ePorcess data provider is missing, throw an exception to be caught by
     * the upper layer.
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
        // Both providers are required here for every form, because the workflow field map list
        // view is always given adp and edp.
        if ((adp != null) && (edp != null)) {
            WcmAuthoringState.setKey("_parameterMapAuthorPageState", this);
            WcmNavigationState.setKey("_parameterMapNavigationPageState", this);
            // get the FormState instance
            formState = FormState.getInstance(adp);

            pathView = new PathView();
            // The title is set once at initialization from a static string that every instance of
            // the page shares.
            pathView.setTitle(wsPathTitle);
            addChild(pathView, "pathView");

            // The list view receives adp first and edp second.
            pubFieldListView = new WorkflowFieldMapListView();
            ((WcmDpContainer) pubFieldListView).addDataProvider(adp);
            ((WcmDpContainer) pubFieldListView).addDataProvider(edp);
            addChild(pubFieldListView, "pubFieldListView");

            super.initialize();
        } else {
            // an exception will be thrown if the required data providers are null
            throw (new WcmException(locale,
                    "server.DefineParameterMapWizardPage.NoDataProvider", "No data provider"));
        }
    }

    /**
     * Set the path for the view of the current Workflow step.  If there
     * is one step, the name will be displayed, otherwise "name1,
     * name2, ..." will be displayed.
     * 
     * @param request
     * @param response
     * @exception Exception
     */
    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // put the current workflow step names in PathView
        String stepTitles = null;
        // Step names are joined with ", " in list order, so steps "Review" and "Approve" give
        // "Review, Approve". With no step references, stepTitles stays null and is passed to the
        // anchor as null.
        ArrayList stepRefs = formState.getStepReferences();
        for (int i = 0; i < stepRefs.size(); i++) {
            if (stepTitles == null) {
                stepTitles = ((StepRef) (stepRefs.get(i))).stepName;
            } else {
                stepTitles = stepTitles + ", " + ((StepRef) (stepRefs.get(i))).stepName;
            }
        }
        // the step names are shown as a disabled, non-localized anchor
        WcmAnchor anchor = WcmAnchor.createNonLocalized(null, stepTitles);
        anchor.setDisabled(true);
        ((WcmAnchorList) (pathView)).addAnchor(anchor);

        // The base start-page handling runs after the step anchor is added.
        super.onStartPage(request, response);
    }

    /**
     * Render the pathView and the field map list.
     * 
     * @param out
     * @exception Exception
     */
    public void render(Writer out) throws Exception {
        ((WcmAnchorList) (pathView)).render(out);
        // The path view and the field map list are separated by a line break.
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
        // A missing property counts as "Hide", so the first toggle gives "Show". Any other value
        // except "Hide" switches to "Hide".
        if ((moduleProperty == null) || moduleProperty.equals("Hide")) {
            setModuleProperty("DisplayFields", "Show");
        } else {
            setModuleProperty("DisplayFields", "Hide");
        }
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
     * Make sure that the eProcess data provider is set.
     * 
     * @return boolean
     * @exception Exception
     */
    public boolean panelValidate() throws Exception {
        // A successful initialize has already set edp. Validation returns true whether or not this
        // second query finds a provider.
        if (edp == null) {
            edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        }
        return true;
    }

    /**
     * Do nothing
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
