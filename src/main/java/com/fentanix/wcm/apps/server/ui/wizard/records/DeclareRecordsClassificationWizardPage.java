/*
 * Drives the classification step of the declare-records template wizard, where the user picks the
 * record class and builds the list of selected classifications. initialize looks up the authoring,
 * records and navigation data providers and reads the template stored as a window property. Unless
 * list access is "4", it also adds the list view child. onStartPage builds the classification XML
 * once and keeps it in the page data store, where render, panelValidate and isFinished read it
 * back. The window properties RecordClassAccess and ClassificationListAccess decide what is shown
 * and editable. onStartPage also copies the template's folder settings into window properties that
 * addAdditionalParameters later appends to URLs.
 */
package com.fentanix.wcm.apps.server.ui.wizard.records;

import com.fentanix.wcm.apps.server.ui.info.records.RMInfoPage;
import com.fentanix.wcm.apps.server.ui.list.SelectedClassificationListView;
import com.fentanix.wcm.apps.server.util.WPRMUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * DeclareRecordsClassificationWizardPage provides the panel to set classifications properties
 * for <code>DeclareRecordsTemplateWizard</code>.
 */
public class DeclareRecordsClassificationWizardPage extends RMClassificationWizardPage {

    /**
     * Localized strings with default texts; the {0} placeholders are filled with configured
     * labels, for instance wsRecordClass with a class label of Class gives "Record Class:".
     */
    protected static final WcmString wsNone = new WcmString("server.DeclareRecordsClassificationWizardPage.none","None Selected");
    protected static final WcmString wsAddNew = new WcmString("server.DeclareRecordsClassificationWizardPage.addNew","Add New");
    protected static final WcmString wsRemove = new WcmString("server.DeclareRecordsClassificationWizardPage.remove", "Remove");
    protected static final WcmString wsClassifications = new WcmString("server.DeclareRecordsClassificationWizardPage.classifications","{0}:");
    protected static final WcmString wsRecordClass = new WcmString("server.DeclareRecordsClassificationWizardPage.recordClass", "Record {0}:");
    protected static final WcmString wsProperty = new WcmString("server.DeclareRecordsClassificationWizardPage.property", "Property");
    protected static final WcmString wsDefaultValue = new WcmString("server.DeclareRecordsClassificationWizardPage.defaultValue", "Default Value");
    protected static final WcmString wsAccess = new WcmString("server.DeclareRecordsClassificationWizardPage.access", "Access");

    /**
     * Window property name whose value decides in render whether the record class row is shown and
     * whether it offers a selection event.
     */
    protected static final String RECORD_CLASS_ACCESS = "RecordClassAccess"; //$NON-NLS-1$

    protected String sMode;

    protected WcmWorkplaceConfig config;
    protected WcmSitePrefs sitePrefs;
    protected WcmUserPrefs userPrefs;
    
    // data providers
    protected WcmNavigationDataProvider ndp;
    
    /**
     * Set in initialize from the window; when null, onStartPage starts from an empty
     * classification document and render offers a record class selection.
     */
    protected DeclareRecordsTemplate template;
    /**
     * Mode given to the constructor; the no-argument constructor passes 0.
     */
    protected int mode;

    private static final String MODULE_NAME = "DeclareRecordsClassificationWizardPage";

    /**
     * Returned by getFormName and handed to the list view in onStartPage.
     */
    private static final String FORM_NAME = "RMClassificationForm"; //$NON-NLS-1$

    /**
     * Creates a new instance.
     */
    public DeclareRecordsClassificationWizardPage( int mode ) throws Exception {
        super();
        this.mode = mode;
        setName("DeclareRecordsClassificationWizardPage");
    }

    /**
     * Creates a new instance.
     */
    public DeclareRecordsClassificationWizardPage() throws Exception {
        this(0);
    }

    /**
     * Initializes data providers, state objects.
     */
    public void initialize() throws Exception{
        // The client locale is kept in a field because every later label, string and exception in
        // this page is resolved with it.
        locale = getController().getClientLocale();

        classificationsLabel = LabelConfiguration.getConfiguredLabel("Classifications");
        classificationLabel = LabelConfiguration.getConfiguredLabel("Classification");
        primaryLabel = LabelConfiguration .getConfiguredLabel("PrimaryClassificationKey");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");
        
        config = WcmWorkplaceConfig.getInstance( getController());
        sitePrefs = config.getSitePrefs();
        
        // Both state keys are set before the getInstance calls below; the properties page
        // registers the same authoring key.
        WcmAuthoringState.setKey("_declareRecordsTemplateRMClassificationAuthState", this); //$NON-NLS-1$
        WcmNavigationState.setKey("_declareRecordsTemplateRMClassificationNaviState", this); //$NON-NLS-1$
        
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider"); //$NON-NLS-1$
        rdp = (RecordsManageDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider"); //$NON-NLS-1$
        ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider"); //$NON-NLS-1$
        
        // If any of the three providers is missing, initialization stops with an exception naming
        // this page.
        if (ndp == null || adp == null || rdp == null){
            throw new WcmException(locale, "server.DeclareRecordsClassificationWizardPage.DataProviderUndefined",
                "DataProviderUndefined undefined: {0}", getName()); //$NON-NLS-1$
        }
        
        navState = WcmNavigationState.getInstance(rdp);
        authState = WcmAuthoringState.getInstance(adp);

        // template should already have been created.
        template = (DeclareRecordsTemplate)adp.getWindowProperty("_declareRecordsTemplate");
        
        // Access value "4" skips creating the list view, so listView stays null and onStartPage
        // skips all list view setup.
        String value = (String)adp.getWindowProperty("ClassificationListAccess");

        // Set up the list view unless its accessibility is none.        
        if (value == null || !value.equalsIgnoreCase("4")) { //$NON-NLS-1$
            listView = new SelectedClassificationListView(2, null);
            addChild(listView, "listView");  //$NON-NLS-1$
        }
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception{
        // The classification document is cached in the data store, so it is built only on the
        // first start of the page and reused on later requests.
        domSelectedClassification = (Document) getDataStore().getValue("domSelectedClassification"); //$NON-NLS-1$ 
        if (domSelectedClassification == null) {
            if (template != null){
                String[] rmProperties = null;

                WcmObjectStorePrefs objectStorePref = WcmWorkplaceConfig.getInstance(getController()).getSitePrefs().getObjectStorePrefs(template.getObjectStoreName() );
                
                // A stored value of 0 means the supported containee type is not known yet: type 2
                // is tried first, and a failing lookup records 1 instead, so later starts with the
                // same prefs object skip the probe.
                if ( objectStorePref.getAllowedRMContainees() == 0 ){
                    // probe which containee type the object store supports
                    rmProperties = RMInfoPage.getRMProperties( 2 );
                    try{
                        domSelectedClassification = template.getClassifications( ndp, rmProperties );
                        objectStorePref.setAllowedRMContainees(2);
                    }catch( Exception e ){
                        objectStorePref.setAllowedRMContainees(1);
                    }
                }

                // Properties now follow the recorded containee type; if the probe already produced
                // the document it is not fetched a second time.
                rmProperties = RMInfoPage.getRMProperties( objectStorePref.getAllowedRMContainees() );
                if ( domSelectedClassification == null ) {
                    domSelectedClassification = template.getClassifications( ndp, rmProperties );
                }
            }
            else {
                // Without a template the page starts from an empty document supplied by the
                // records provider.
                domSelectedClassification = rdp.getEmptyXMLDoc();
            }
            getDataStore().setValue("domSelectedClassification",domSelectedClassification); //$NON-NLS-1$
        }
        // Runs on every start, whether the document was just built or came from the data store.
        setupPrimaryClassfication();

        if (listView != null) {
            listView.setFormName(getFormName());
            String value = (String)adp.getWindowProperty("ClassificationListAccess");

            // The value is compared with the numeric editable code "1" and with the client-locale
            // text of wsEditable. The remove link is added only when the property is absent or
            // matches either.
            if (value == null || value.equalsIgnoreCase("1") || value.equalsIgnoreCase(wsEditable.toString(locale))) { //$NON-NLS-1$
                // Set up the remove url
                WcmURLBuilder removeUrl = new WcmURLBuilder (WcmUi.encodeWindowId( getController().getWindowId(), getEventUrl("Remove")));
                listView.setRemoveUrl(wsRemove.toString(locale), removeUrl.toString());
            }
            listView.setXML (domSelectedClassification);
            setupPrimaryLinkURL();
        }

        if (template != null) {
        	// These window properties are read back by addAdditionalParameters; subfolderbrowsing
        	// takes the template's constrainfolder instruction value.
        	adp.setWindowProperty("startingFolderId", template.getFolderId(), false);  //$NON-NLS-1$
        	adp.setWindowProperty("subfolderbrowsing", template.getInstructionValue("constrainfolder"), false); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }


    public void render(Writer w) throws Exception {
        // All output goes inside one event form, which is closed at the end of this method.
        w.write(getEventFormTag(null));
        w.write(getEventFormFields());

        // A missing RecordClassAccess value or one equal to the localized read-only text shows the
        // record class row; any other value leaves it out.
        String value = (String)adp.getWindowProperty(RECORD_CLASS_ACCESS);

        // Render Record Class (Declared Record Class)
        if (value == null || value.equalsIgnoreCase(wsReadonly.toString(locale))) {
            w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>");

            // The title and separator rows appear only when there is no template.
            if ( template == null ){
                w.write("<tr>");
                w.write("<td>");
                renderTitle(w, wsRecordClass.toString(locale, classLabel.getResource(locale)), null, null, 0);
                w.write("</td>");
                w.write("</tr>");

                w.write("<tr>");
                w.write("<td>");
                renderSeperator(w);
                w.write("</td>");
                w.write("</tr>");
            }

            w.write("<tr>");
            w.write("<td>");
            if ( template == null ) {
                // The RecordClass event is passed only when the access property is absent; with
                // read-only access null is passed instead.
                renderCommand(w, true, value == null ? "RecordClass" : null, wsSelectClass.toString(locale, classLabel.getResource(locale)),
                    (String)authState.getValue("className"));
            }
            else{
                // With a template, the record class is shown through the local overload as a plain
                // label and value row.
                renderCommand(w, wsRecordClass.toString(locale, classLabel.getResource(locale)), (String)authState.getValue("className"));
            }
            w.write("</td>");
            w.write("</tr>");
            w.write("</table>");
            w.write("<br /><br />");
        }

        // Set up the list view unless its accessibility is none.
        value = (String)adp.getWindowProperty("ClassificationListAccess");
        // Values "1" and "2", or no value, render the classification block; any other value skips
        // it entirely.
        if (value == null || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("2")){ //$NON-NLS-1$ //$NON-NLS-2$
            // Classification List has either editable or read-only access
            w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>"); //$NON-NLS-1$

            listView.setXSLParameter("mainTitle", //$NON-NLS-1$
              wsClassifications.toString(locale, classificationsLabel.getResource(locale)));
            listView.setXSLParameter("primaryTitle", wsPrimary.toString(locale)); //$NON-NLS-1$
            // hide the error message while no classification is selected
            if ( domSelectedClassification == null || WPRMUtil.getClassificationCount( domSelectedClassification ) == 0 ) {
                listView.setXSLParameter("showErrorMessage", false );
            }
            listView.render(w);

            // Display an Add New button if the classification access is not read-only.
            value = (String)adp.getWindowProperty("ClassificationListAccess");
            // An empty list always gets the select-classification command; a non-empty list gets
            // the Add New button only when access is "1" or absent.
            if ( domSelectedClassification == null || WPRMUtil.getClassificationCount( domSelectedClassification ) == 0 ) {
                renderCommand(w, true, "AddNew", wsSelectClassification.toString(locale, classificationLabel.getResource(locale)),null);
            }
            else if (value == null || value.equalsIgnoreCase("1")) //$NON-NLS-1$
            {
                renderButton(w, "AddNew", wsAddNew.toString(locale)); //$NON-NLS-1$
            }
            w.write("</table>"); //$NON-NLS-1$
        }
        w.write("</form>\n"); //$NON-NLS-1$
    }

    /**
     * Resolves the label for the client locale and delegates to the String overload.
     */
    protected void renderCommand(Writer w, WcmString label, String selectedItem )throws Exception
    {
        renderCommand( w, label.toString(locale), selectedItem );
    }
    
    /**
     * Writes a one-row table with the label cell at 1% width and the value cell at 99%; both
     * strings are written exactly as given.
     */
    protected void renderCommand(Writer w, String label, String selectedItem )throws Exception
    {
        // Render Record Class (Declared Record Class)
        w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>");

        w.write("<tr>");
        // render label
        w.write("<td class='wcmFormText' width='1%' nowrap='true'>");
        w.write(label);
        w.write("</td>");

        // render value
        w.write("<td class='wcmPathLinkEnd' width='99%'>");
        w.write(selectedItem);
        w.write("</td>");
        w.write("</tr>");
        w.write("</table>");
    }
    
    
    /**
     * Gathers every missing requirement into one comma-separated string and throws a single
     * exception listing them; with no classifications and no class ID, and labels Classifications
     * and Class, the list reads "Classifications:, Record Class:". Returns true only when nothing
     * is missing.
     */
    public boolean panelValidate() throws Exception {
        domSelectedClassification = (Document) getDataStore().getValue("domSelectedClassification");
        String reqValues = ""; //$NON-NLS-1$
        
        // the min classification number is 1
        if ( domSelectedClassification == null ||  WPRMUtil.getClassificationCount( domSelectedClassification ) == 0 ) {
            reqValues += wsClassifications.toString(locale, classificationsLabel.getResource(locale));
        }

        // The record class counts as missing when the class ID is null or empty, or when the
        // authoring state has no className value.
        if ( authState.classID == null || authState.classID.length() == 0 || authState.getValue("className") == null) {
            reqValues += reqValues.length() == 0 ? "" : ", "; //$NON-NLS-1$ //$NON-NLS-2$
            reqValues += wsRecordClass.toString(locale, classLabel.getResource(locale));
        }

        if (reqValues.length() > 0){
            throw new WcmException(locale, "server.DeclareRecordsClassificationWizardPage.RequiredPropsMissing", //$NON-NLS-1$
                "The following Required Properties were not set:<br>{0}", reqValues); //$NON-NLS-1$
        }

        return true;
    }

    /**
     * Applies the same two checks as panelValidate but reports failure as false rather than
     * throwing.
     */
    public boolean isFinished() throws Exception {
        domSelectedClassification = (Document) getDataStore().getValue("domSelectedClassification");
        
        if ( authState.classID == null || authState.classID.length() == 0 || authState.getValue("className") == null
             || domSelectedClassification == null ||  WPRMUtil.getClassificationCount( domSelectedClassification ) == 0 ) {
            return false;
        }
        else {
            return true;
        }
    }


    /**
     * Appends parameters with a leading ampersand, so url should already hold a query string. For
     * example, "page?x=1" with startingFolderId "F1" and subfolderbrowsing "1" becomes
     * "page?x=1&folderId=F1&accessLevel=true". Any other subfolderbrowsing value, or none, gives
     * accessLevel=false.
     */
    protected String addAdditionalParameters(String url) throws Exception
    {
        String startingFolderId = (String)adp.getWindowProperty("startingFolderId"); //$NON-NLS-1$
        if (startingFolderId != null && startingFolderId.length() > 0) {
            url += "&folderId=" + startingFolderId;  //$NON-NLS-1$
        }
        
        String constrainFolder = (String)adp.getWindowProperty("subfolderbrowsing");  //$NON-NLS-1$
        if (constrainFolder != null && constrainFolder.equalsIgnoreCase("1")){          //$NON-NLS-1$
            url += "&accessLevel=true";  //$NON-NLS-1$
        }
        else {
            url += "&accessLevel=false";  //$NON-NLS-1$
        }
        
        return url;
    }

    public String getFormName() {
        return FORM_NAME;
    }

}
