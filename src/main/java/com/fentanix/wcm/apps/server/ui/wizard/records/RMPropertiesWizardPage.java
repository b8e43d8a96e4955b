package com.fentanix.wcm.apps.server.ui.wizard.records;

import com.fentanix.wcm.apps.server.ui.info.records.RMRecordsClassInfoPage;
import com.fentanix.wcm.apps.server.ui.select.WcmEditPage;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The record properties page for the records declaration wizard.
 */
public class RMPropertiesWizardPage extends WcmUiModule implements WcmSequencePanelInterface,
        WcmPanelValidationInterface {

    private static final WcmString wsDisplay = new WcmString(
            "server.RMPropertiesWizardPage.display",
            "Select Record Properties step display setting");
    private static final WcmString wsHideMsg = new WcmString(
            "server.RMPropertiesWizardPage.hide",
            "Hide Set Record Properties step");
    private static final WcmString wsShowMsg = new WcmString(
            "server.RMPropertiesWizardPage.show",
            "Show Set Record Properties step");

    /**
     * Module name.
     */
    private static final String MODULE_NAME = "RMPropertiesWizardPage";

    /**
     * Name of the form.
     */
    private static final String FORM_NAME = "EntryDesignerRMPropertiesForm";

    /*--- class data --------------------------------------------------------*/

    /**
     * The WcmAuthoringDataProvider.
     */
    protected WcmAuthoringDataProvider adp;

    /**
     * The RecordsManageDataProvider.
     */
    protected RecordsManageDataProvider rdp;

    /**
     * The WcmAuthoringState.
     */
    protected WcmAuthoringState authorState;

    /**
     * The Edit Page for the hide/show.
     */
    protected WcmEditPage editPage;

    /**
     * The Properties Info Page.
     */
    protected RMRecordsClassInfoPage ui;

    /**
     * The Entry Template Type.
     */
    protected int nType = 0;

    /**
     * Record Class Name.
     */
    protected String className;

    /*--- constructor -------------------------------------------------------*/

    /**
     * Constructor.
     * 
     * @param type
     *        the entry template type.
     * @throws Exception
     */
    public RMPropertiesWizardPage(int type)
            throws Exception {

        // The name set here is later passed to the edit page as its event module name in
        // onStartPage.
        setName(MODULE_NAME);

        // The info page is built with the same entry template type that is stored in nType below.
        ui = new RMRecordsClassInfoPage(type);

        editPage = new WcmEditPage(FORM_NAME, wsDisplay, wsShowMsg, wsHideMsg);

        nType = type;
    }

    /*--- WcmUiModule methods -----------------------------------------------*/

    /**
     * Called after site initialization.
     * 
     * @throws Exception
     */
    public void initialize()
            throws Exception {

        // Set the state keys.
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this);
        WcmNavigationState.setKey("_declareRecordsTemplateRMClassificationNaviState", this);

        // Both providers are required. If either lookup returns null, initialization stops with a
        // WcmException naming this module.
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        rdp = (RecordsManageDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider");
        if (adp == null || rdp == null) {
            throw new WcmException("server.RMPropertiesWizardPage.DataProviderUndefined",
                    "DataProviderUndefined undefined: {0}", getName());
        }

        // Initialize user state provider name
        adp.setModuleProperty("authoringStateKey", "_declareRecordsTemplateRMClassificationAuthState");

        editPage.addDataProvider(adp);
        editPage.setParent(this);

        ui.setParent(this);

        // The authoring state is fetched while the authoringStateKey override set above is still
        // in effect.
        authorState = WcmAuthoringState.getInstance(adp);
        className = (String) authorState.getValue("className");

        super.initialize();

        // Clearing the key after super.initialize() limits the override to this module's own
        // initialization.
        adp.setModuleProperty("authoringStateKey", null);

        // must do this after super.initialize()
        restorePropObject();
    }

    /*--- listeners called on page refresh --------------------------------*/

    /**
     * On start page event.
     * 
     * @param request
     *        servlet request
     * @param response
     *        servlet response
     * @throws Exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // ShowProps is reset to TRUE on every page start. panelInit may later change it for some
        // types.
        adp.setClassProperty("ShowProps", Boolean.TRUE);
        adp.setClassProperty("usePropDesc", "true");

        editPage.setEventModuleName(getName());

        // must do this after super.initialize()
        restorePropObject();
    }

    /**
     * Render.
     * 
     * @param w
     *        writer.
     * @throws Exception
     */
    public void render(Writer w)
            throws Exception {

        // With a null class name the XSL parameter is left unset rather than set to null.
        if (className != null) {
            ui.setXSLParameter("className", className);
        }
        ui.render(w);

        w.write("<br/>"); // add empty line.

        // Get the FORM Name for the hide/show selection.
        String formName = getFormName();

        // The properties form.
        w.write("<form class='wcmFormText'>\n");

        // The form name comes from the info page, or falls back to FORM_NAME when that is null or
        // empty.
        editPage.setFormName(formName);
        editPage.render(w);

        // add empty line.
        w.write("<br />");

        // End of form.
        w.write("</form>\n");

    }

    /*--- listeners called on page submit --------------------------------*/

    /**
     * On select event.
     * 
     * @param request
     *        servlet request
     * @param response
     *        servlet response
     * @throws Exception
     */
    public void onSelect(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // The hide/show selection is processed before the info page handles the submitted property
        // values.
        editPage.onSelect(request, response);

        ui.onSubmit(request, response);
    }

    /**
     * On show properties event.
     * 
     * @param request
     *        servlet request
     * @param response
     *        servlet response
     * @throws Exception
     */
    public void onShowProps(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ui.onSubmit(request, response);
    }

    /*--- implementation of wizard interfaces -------------------------------*/

    /**
     * Called each time the panel is made visible as next step.
     * 
     * @throws Exception
     */
    public void panelInit()
            throws Exception {

        // ui may be a WcmSequencePanelInterface, so just call panelInit on it.
        if (ui instanceof WcmSequencePanelInterface) {
            ((WcmSequencePanelInterface) ui).panelInit();
        }

        // Types 1, 4 and 8 hide the properties and type 2 shows them. Any other type leaves
        // ShowProps as it already was.
        switch (nType) {
            case 1:
            case 4:
            case 8:
                adp.setClassProperty("ShowProps", Boolean.FALSE);
                break;
            case 2:
                adp.setClassProperty("ShowProps", Boolean.TRUE);
                break;
            default: // do nothing
        }

    }

    /**
     * Called when the wizard is canceled by user.
     * 
     * @param request
     *        servlet request
     * @param response
     *        servlet response
     * @throws Exception
     */
    public void panelCancel(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // must do this after super.initialize()
        restorePropObject();

        // ui may be a WcmSequencePanelInterface, so just call panelCancel on it.
        if (ui instanceof WcmSequencePanelInterface) {
            ((WcmSequencePanelInterface) ui).panelCancel(request, response);
        }
    }

    /**
     * Called when the wizard is saved by user.
     * 
     * @param request
     *        servlet request
     * @param response
     *        servlet response
     * @throws Exception
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // must do this after super.initialize()
        restorePropObject();

        ui.panelSave(request, response);
    }

    /**
     * Return true if user input validates, now all data is collected from
     * previous panels.
     * 
     * @return true if panel's data validate.
     * @throws Exception
     */
    public boolean panelValidate()
            throws Exception {

        // must do this after super.initialize()
        restorePropObject();

        // The template is dereferenced below without a null check, so it must already be stored in
        // the window property.
        DeclareRecordsTemplate declareRecordsTemplate = (DeclareRecordsTemplate) adp.getWindowProperty("_declareRecordsTemplate");

        // Check whether hide/show is "0"
        String showHide = editPage.getHideShow();
        // Only a value of "0", in any case, turns on strict validation. Nothing here sets
        // strictness back to false.
        if (showHide != null && showHide.equalsIgnoreCase("0")) {
            // Use strict validation of the attribute list for this selection
            ui.setStrick(true);
        }

        boolean correct = ui.panelValidate();
        // On failure the template and the stored property object are left untouched.
        if (!correct) {
            return false;
        }

        // The template is updated only after validation succeeds, with the current prop descs and
        // the hide/show choice.
        declareRecordsTemplate.setPropDescs(getPropDescs());
        declareRecordsTemplate.setInstruction("recordsproperties", getEditPage().getHideShow());

        // must do this after validation is complete
        savePropObject();

        return true;
    }

    /**
     * This wizard page is not responsible for ensuring global
     * WcmEntryTemplate validity as a whole, subpages are validated and
     * validation errors obtained from the properties page ui object.
     * 
     * @return errors from prior validation
     */
    public Iterator getValidationErrors() {

        // Returns null. Errors are reported by the info page during panelValidate.
        return null; // errors already gathered in prior validation.
    }

    /**
     * Called when the wizard is finished by user.
     * 
     * @param request
     *        servlet request
     * @param response
     *        servlet response
     * @throws Exception
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // ui may be a WcmSequencePanelInterface, so just call panelCancel on it.
        if (ui instanceof WcmSequencePanelInterface) {
            ((WcmSequencePanelInterface) ui).panelCancel(null, null);
        }
    }

    /**
     * Return true if this page has correct data to finish the wizard.
     * 
     * @return true if the wizard may be finished.
     * @throws Exception
     */
    public boolean isFinished()
            throws Exception {

        DeclareRecordsTemplate declareRecordsTemplate = (DeclareRecordsTemplate) adp.getWindowProperty("_declareRecordsTemplate");

        String value = null;
        if (declareRecordsTemplate != null) {
            value = declareRecordsTemplate.getInstructionValue("setproperties");
        }

        // If the template has a non-empty "setproperties" instruction, it must also carry a class
        // description name. Otherwise the authoring state must hold a non-empty classID. A missing
        // template always takes the classID branch.
        if ((value != null) && !(value.length() == 0)) {
            // Check the Class Description of the template.
            value = declareRecordsTemplate.getClassDescName();
            if (value == null || value.length() == 0) {
                return false;
            }
        } else if (authorState.classID == null || authorState.classID.length() == 0) {
            // Check the class selected in the authoring state.
            return false;
        }

        return true;
    }

    /*--- implementation part -----------------------------------------------*/

    /**
     * Get the form name for the Hide/Show property
     * 
     * @return The form name to be used for the Hide/Show
     */
    public String getFormName() {

        String name = ui.getFormName();
        // A null or empty name from the info page falls back to FORM_NAME.
        if (name == null || name.length() == 0) {
            return FORM_NAME;
        }

        return name;
    }

    /**
     * Gets the Property Descriptions.
     * 
     * @return The Property Descriptions
     */
    public NodeList getPropDescs()
            throws Exception {

        // get properties object from ui module and create DOM nodes
        String propCacheKey = "OutputXML";
        // For types 2, 22 and 23 the cache key adds the object store name and the selected ID. For
        // example, "OS1" and "{A}" give "OutputXMLOS1{A}". A null part is appended as the text
        // "null".
        if (nType == 2
                || nType == 22
                || nType == 23) {
            propCacheKey += (authorState.objectStoreName + authorState.selectedID);
        }
        Document propertiesDoc = (Document) adp.getWindowProperty(propCacheKey);
        Document propDescsDoc = ui.getPropertiesXML();

        Document newPropDescs = WcmDesignerPropertiesUtil.createPropDescs(propertiesDoc, propDescsDoc);
        // When no merged document is produced, null is returned and passed on to the template as
        // its prop descs.
        if (newPropDescs != null) {
            WcmXMLPropDescs propDescs = new WcmXMLPropDescs(newPropDescs);
            // The double slash matches propdesc elements at any depth below propdescs.
            return propDescs.getNodeList("/wcm:response/wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs//wcm:propdesc");
        } else {
            return null;
        }

    }

    /**
     * Gets the Properties Info Page
     * 
     * @return The Properties Info Page
     * @throws Exception
     */
    public RMRecordsClassInfoPage getPropertiesInfoPage()
            throws Exception {

        return ui;
    }

    /**
     * Set the Properties Info Page
     * 
     * @param ui
     *        The Properties Info Page
     * @throws Exception
     */
    public void setPropertiesInfoPage(RMRecordsClassInfoPage ui)
            throws Exception {

        this.ui = ui;
    }

    /**
     * Gets the Edit Page for the Hide/Show option
     * 
     * @return The Edit Page.
     * @throws Exception
     */
    public WcmEditPage getEditPage()
            throws Exception {

        return editPage;
    }

    /*------------------------------------------------------------------------*/

    /**
     * Location hint event.
     * 
     * @param objectStoreName
     *        Name of the Object Store
     * @return the Location
     * @throws Exception
     */
    public String onGetLocation(String objectStoreName)
            throws Exception {

        // Returns null when rdp is missing, when there is no classification root for the store, or
        // when the subfolder query returns nothing.
        if (rdp != null) {
            String classificationRoot = rdp.getClassificationSchemeRootPath(objectStoreName);
            if (classificationRoot != null) {
                String results = rdp.getContainerSubfolders(objectStoreName, classificationRoot, 2, null, false);
                if (results != null) {
                    return WPRMUtil.findLocationContainer(WcmXMLUtil.getDocumentFromString(results));
                }
            }
        }

        return null;
    }

    /**
     * Restores the Property Object data.
     */
    protected void restorePropObject()
            throws Exception {

        Document entryDesignerProperties = (Document) adp.getWindowProperty("recordTemplateProperties");
        Document entryDesignerPropDescs = (Document) adp.getWindowProperty("recordTemplatePropDescs");
        // Copies the saved documents back into the working keys. Type 23 uses the per-object key,
        // and prop descs are stored under the store name plus classID. With nothing saved, only
        // the plain OutputXML entry is cleared and classProps is left as it was.
        if (entryDesignerProperties != null) {
            if (nType == 23) {
                adp.setWindowProperty("OutputXML"
                        + (authorState.objectStoreName + authorState.selectedID), entryDesignerProperties, false);
            } else {
                adp.setWindowProperty("OutputXML", entryDesignerProperties, false);
            }
            adp.setClassProperty("classProps" + authorState.objectStoreName + authorState.classID,
                    entryDesignerPropDescs, false);
        } else {
            adp.setWindowProperty("OutputXML", null, false);
        }
    }

    /**
     * Saves the Property Object data.
     */
    protected void savePropObject()
            throws Exception {

        Document entryDesignerProperties = null;
        // This is the reverse of restorePropObject. The working document is moved to
        // recordTemplateProperties, and then the plain OutputXML entry is cleared even for type
        // 23.
        if (nType == 23) {
            entryDesignerProperties = (Document) adp.getWindowProperty("OutputXML"
                    + (authorState.objectStoreName + authorState.selectedID));
        } else {
            entryDesignerProperties = (Document) adp.getWindowProperty("OutputXML");
        }
        adp.setWindowProperty("recordTemplateProperties", entryDesignerProperties, false);
        adp.setWindowProperty("OutputXML", null, false);
    }

    /**
     * Clean up method
     */
    @Override
    public void cleanup() throws Exception
    {
        if (editPage != null)
        {
            // The hide/show selection is reset before the base cleanup runs.
            editPage.setHideShow(null);
        }
        super.cleanup();
    }
}
