package com.fentanix.wcm.apps.server.ui.wizard.webcontent;

import com.fentanix.wcm.apps.server.ui.list.BrowseListView;
import com.fentanix.wcm.apps.server.ui.nav.webcontent.WebContentSiteNavigation;
import com.fentanix.wcm.apps.server.ui.select.WcmEditPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.util.webcontent.WebContentEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * This wizard page allows a user to select a folder for an IBM FileNet
 * Web Content object entry template. It consists of a site browser,
 * a folder contents view, and a 'constrain to folder selected or its
 * sub-folders' checkbox.  This class is used to render the 'Select Folder'
 * page for the Web Content entry template designer and other editing
 * wizards for Web Content entry templates.
 * 
 */
public class WebContentEntryDesignerFolderWizardPage extends
    WcmUiModule implements WcmSequencePanelInterface, WcmPanelValidationInterface
{
    
    /**
     * Localized strings: the first argument is the resource key and the second the fallback text.
     * The display, show and hide messages feed the WcmEditPage step header built in the
     * constructor.
     */
    protected WcmString wsDisplay = new WcmString(
        "server.WebContentEntryDesignerFolderWizardPage.display", 
        "Select Folder step display setting");
    
    protected WcmString wsHideMsg = new WcmString(
        "server.WebContentEntryDesignerFolderWizardPage.hide",
        "Hide Select Folder step");
    
    protected WcmString wsShowMsg = new WcmString(
        "server.WebContentEntryDesignerFolderWizardPage.show", 
        "Show Select Folder step");

    protected WcmString wsBrowseMsg = new WcmString(
       "server.WebContentEntryDesignerFolderWizardPage.browse",
       "Constrain to folder selected or its sub-folders.");

    /**
     * Used both as this module's name and as the edit page's name, so event URLs built from
     * getName() come back to this module.
     */
    private final static String sName = "WebContentEntryDesignerFolderWizardPage";
    private final static String sFormName = "WebContentEntryDesignerFolderForm";
    
    /**
     * Only ADD_MODE is tested in this class. panelSave and panelFinish copy navigation state only
     * when adding, and panelValidate falls back to the per-object document only when not adding.
     */
    public static final int ADD_MODE = 1;
    public static final int MODIFY_MODE = 2;
    public static final int DELETE_MODE = 3;
       
    private WcmEditPage editPage = null;
    
    protected WcmAuthoringDataProvider authoringDataProvider;
    protected WcmNavigationDataProvider navigationDataProvider;
    protected WebContentDataProvider wcdp;
    
    protected WcmAuthoringState authState;
    protected WcmNavigationState navState;

    protected WebContentSiteNavigation siteNavigation;
    protected BrowseListView listView;
    protected String subFolderBrowsing;

    protected int nMode;
    
    protected String wcmType;

    /**
     * Creates a new <CODE>WebContentEntryDesignerFolderWizardPage</CODE>
     * object.
     * 
     * @param nMode The mode that determines whether the template is
     *        added, modified, or deleted.
     * @param wcmType String describing the content that this entry
     *        designer object supports. "section" and
     *        "convertforwebsection" select section navigation,
     *        "convertforwebtext" selects text navigation, any other
     *        value selects the default navigation.
     * @throws Exception If any error occurs.
     */
    public WebContentEntryDesignerFolderWizardPage(int nMode, String wcmType)
        throws Exception
    {
        setName(sName);
        this.nMode = nMode;
        this.editPage = new WcmEditPage(sName, wsDisplay, wsShowMsg, wsHideMsg); 
        this.wcmType = wcmType;

        // wcmType must not be null. These comparisons are case-sensitive, while the "localsection"
        // checks elsewhere ignore case.
        if (wcmType.equals("section") || wcmType.equals("convertforwebsection")) {
            this.siteNavigation = new WebContentSiteNavigation(1);
        }
        else if (wcmType.equals("convertforwebtext")) {
            this.siteNavigation = new WebContentSiteNavigation(2);
        }
        else {
            this.siteNavigation = new WebContentSiteNavigation(0);
        }
        this.listView = new BrowseListView();
    }
    
    /**
     * Retrieves the site navigation module.
     * 
     * @return The site navigation.
     * @throws Exception If any error occurs.
     */
    public WebContentSiteNavigation getsiteNavigation() throws Exception {
        return this.siteNavigation;
    }

    /**
     * Renders HTML code that specifies the 'Select Folder' page for
     * the Web Content entry template type.
     * 
     * @param writer The writer to use for rendering the HTML.
     * @throws Exception If any error occurs.
     */
    public void render(Writer writer) throws Exception {
        // Reads getFormName() rather than the static field, so a subclass override reaches the
        // edit page and the checkbox submit URL.
        String sFormName = this.getFormName();
        String value = null;
        
        // The form opened here is closed at the end on every path.
        writer.write(this.getEventFormTag(null));
        writer.write(this.getEventFormFields());

        // Render the site navigation module
        this.siteNavigation.render(writer);
        
        // Show contents list view if the contents link is enabled.
        if (siteNavigation.getShowContentsLink()) {
            listView.render(writer);
        }
        
        // Local sections get no step header and no checkbox. panelValidate writes "0" for both
        // instructions in that case.
        if (!this.wcmType.equalsIgnoreCase("localsection")){
        
            writer.write("<br/>");

            // Render the Select Folder step header
            this.editPage.setFormName(sFormName);
            this.editPage.render(writer);
                    
            // The constrain checkbox is offered only once a folder is selected.
            if ((this.navState.selectedID != null) && 
                (this.navState.selectedID.length() > 0))
                    
            {
                writer.write("<br />");
                    
                //  write out a checkbox
                writer.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
                writer.write("<tr>");
                writer.write("<td width='2%'><img alt='' height='1' width='24' src='images/web/common/Spacer.gif'></td>");
                writer.write("<td class='wcmFormText'>");
                writer.write("<input type='checkbox' ");
        
                // Reads the value that onPick stores. A checked box submits "off" and an unchecked
                // one submits "on", so each click toggles it. For example, a stored "on" renders
                // checked and a click sends subfolderbrowsing=off.
                this.subFolderBrowsing = 
                    (String)this.authoringDataProvider.getWindowProperty("subfolderbrowsing");
        
                if ((this.subFolderBrowsing != null) &&
                    this.subFolderBrowsing.equalsIgnoreCase("on"))
                {
                    writer.write(" checked ");
                    value = "off";
                } else
                    value = "on";
                
                // Submits event "Pick" to this module, which is handled by onPick.
                writer.write("name='SubFolderBrowsing' onClick=\"" + this.getFormSubmitUrl(
                        sFormName, this.getName(), 
                        "Pick", "subfolderbrowsing=" + value) + "\">");
                writer.write(this.wsBrowseMsg.toString(this.locale));
                writer.write("</input>");
                writer.write("</td>");
                writer.write("</tr>");
                writer.write("</table>");
            }
        }
        writer.write("</form>\n");
    }
    
    public void initialize() throws Exception {
      
        // The keys are set before the getInstance calls below, so the states fetched are the ones
        // stored under these entry-template keys.
        WcmAuthoringState.setKey("_entryTemplateAuthorPageState", this);
        WcmNavigationState.setKey("_entryTemplateNavigationPageState", this);
        
        this.authoringDataProvider = (WcmAuthoringDataProvider)
                this.queryDataProvider
                    (WcmAuthoringDataProvider.class.getName());
        
        this.navigationDataProvider = (WcmNavigationDataProvider)
                this.queryDataProvider
                    (WcmNavigationDataProvider.class.getName());
        
        this.wcdp = (WebContentDataProvider)
                this.queryDataProvider(WebContentDataProvider.TYPE);
        // All three providers are required. The check fails before any child module is wired up.
        if (this.authoringDataProvider == null ||
                this.navigationDataProvider == null ||
                this.wcdp == null) {
            throw new WcmException(this.locale, 
                "server.WebContentEntryDesignerFolderWizardPage.NoDataProvider",
                "No data provider", getName());
        }

        // Children get their providers and parent before super.initialize runs at the end.
        this.editPage.addDataProvider(this.authoringDataProvider);
        this.editPage.setParent(this);
        
        this.siteNavigation.setName("siteNavigation");
        this.siteNavigation.setParent(this);
        this.siteNavigation.addDataProvider(this.authoringDataProvider);
        this.siteNavigation.addDataProvider(this.navigationDataProvider);
        // The contents link is turned on here, so onStartPage unregisters the list view only if it
        // is turned off later.
        this.siteNavigation.setShowContentsLink(true);

        this.listView.setName("showFolderContents");
        this.listView.setShowMultiActions(false);
        this.listView.setHideButtonsInInfo(true);
        this.listView.setMode("readonly");
        this.listView.setParent(this);
        
        this.navState = WcmNavigationState.getInstance
            (this.navigationDataProvider);
        this.authState = WcmAuthoringState.getInstance
            (this.authoringDataProvider);
        
        super.initialize();
    }
        
    /**
     * Event handler for initializing the 'Select Folder' page for an
     * IBM FileNet Web Content object entry template.
     * 
     * @param request The HTTP servlet request from the browser.
     * @param response The HTTP servlet response to the browser.
     * @throws Exception If any error occurs.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Matches render, which also skips the list view when the contents link is off.
        if (!this.siteNavigation.getShowContentsLink()){
             getController().unRegisterModule(this.listView);
        }
        // Note: don't show site navigation for content designing on local
        // section.
        if (this.wcmType.equalsIgnoreCase("localsection") && 
                (this.siteNavigation.getSiteId() != null)) {
            this.siteNavigation.setRenderNavigation(false);
        }
        // "this.navState.selectedID" specifies the currently selected folder;
        // clear the authoring object when no folder is selected.
        if (this.navState.selectedID == null || this.navState.selectedID.equals("")) {
            this.authState.objectID = null;
            this.authState.objectLabel = null;
        }
        
        // Routes the edit page's events to this module's name.
        this.editPage.setEventModuleName(getName());
    }
    
    public void onPick(HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        // A missing parameter stores null, which render and panelValidate treat as unchecked.
        this.subFolderBrowsing = request.getParameter("subfolderbrowsing");
        
        this.authoringDataProvider.setWindowProperty("subfolderbrowsing", subFolderBrowsing, false);
    }
    
    /**
     * Event handler for selecting a folder in the taxonomy.
     * @param request The HTTP servlet request from the browser.
     * @param response The HTTP servlet response to the browser.
     * @throws Exception If any error occurs.
     */
    public void onSelect(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        this.editPage.onSelect(request, response);
    }
    
    public void panelInit() throws Exception
    {
    }
    
    public boolean panelValidate() throws Exception
    {
        // Get the entry template from the authoring data provider
        WebContentEntryTemplate webContentEntryTemplate = (WebContentEntryTemplate)
            this.authoringDataProvider.getWindowProperty("_entryTemplate");
        
        // The navigation object store name is passed for both arguments.
        webContentEntryTemplate.setObjectStore(this.navState.objectStoreName, this.navState.objectStoreName);
        
        String newSiteId = this.siteNavigation.getSiteId();
        String oldSiteId = webContentEntryTemplate.getSiteId();
        // Clearing happens only when the template already had a site that differs, ignoring case.
        // The first selection (oldSiteId null) clears nothing. A null new site against an existing
        // old one counts as a change.
        if (oldSiteId != null && !oldSiteId.equalsIgnoreCase(newSiteId)) {
            // Clear the properties since we selected a different site
            // We need to clear for both Add and Modify
            Document document = (Document)this.authoringDataProvider.getWindowProperty("OutputXMLentryDesigner");
            // In add mode only "OutputXMLentryDesigner" is consulted. Other modes fall back to
            // "OutputXML" + store + ID, the same per-object key the properties page uses.
            if (document == null && this.nMode != ADD_MODE) {
                String selectedObjStore = this.authState.objectStoreName;
                String selectedObjEntrydp = this.authState.selectedID;
                document = (Document)this.authoringDataProvider.getWindowProperty(
                        "OutputXML" + selectedObjStore + selectedObjEntrydp);
            }
            if (document != null) {
                // Clear the class ID property.
                WcmXMLProperties wcmXMLProperties = WcmXMLProperties.getXMLProperties(document);
                wcmXMLProperties.setPropertyElement(
                    null, // Don't need for class ID property
                    "{498f44c0-62ae-3359-9ddc-1b82b8c0be15}", // Class ID path
                    "", // Don't need for class ID property
                    String.valueOf(8), // Type of property
                    false, // Not multi value property
                    null); // No extra attributes 
            }
            // The layout is reset together with the class ID, because both depend on the old site.
            webContentEntryTemplate.setLayout(null, null, null);
            // Also need to clear content page properties.
            WcmAuthoringState.setKey("_contentPageAuthorPageState", this);
            WcmAuthoringState contentPageState = WcmAuthoringState.getInstance(authoringDataProvider);
            contentPageState.clearObjectStoreData();
        }
        
        // Set the site ID and site name in the entry template
        webContentEntryTemplate.setSite(newSiteId,
            this.siteNavigation.getSiteName());
        
        // Set the folder ID in the entry template
        webContentEntryTemplate.setFolder(this.navState.selectedID);

        // Set whether to display this page in the entry template.
        if (this.wcmType.equalsIgnoreCase("localsection")){
            webContentEntryTemplate.setInstruction(
                    "selectfolder", "0");
            webContentEntryTemplate.setInstruction(
                    "constrainfolder", "0");
        } else {
            // getHideShow decides whether the step is shown to users of the template.
            webContentEntryTemplate.setInstruction(
                    "selectfolder", this.editPage.getHideShow());
            this.subFolderBrowsing = 
                (String)this.authoringDataProvider.getWindowProperty("subfolderbrowsing");
        
            // If 'Constrain to folder selected or its sub-folders' is checked:
            //   set 'constrainfolder' flag to 1
            webContentEntryTemplate.setInstruction(
                    "constrainfolder",
                     ((this.subFolderBrowsing != null) && 
                     (this.subFolderBrowsing.equals("on"))) ? "1" : "0");
        }
         
        // Always succeeds, so getValidationErrors has nothing to report.
        return true;
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface#getValidationErrors()
     */
    public Iterator getValidationErrors()
    {
        // No errors are ever collected, because panelValidate never fails.
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface#getFormName()
     */
    public String getFormName()
    {
        return sFormName;
    }
    
    public boolean isFinished() throws Exception
    {
        // Only a site is required. A folder selection is not needed to finish.
        if (this.siteNavigation.isSiteSelected()) {
            return true;
        } else {
            return false;
        }
    }

    public void panelCancel(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
    }
   
    public void panelSave(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        // Only add mode copies navigation into the authoring state. Other modes keep the authoring
        // object already selected.
        if (this.nMode == ADD_MODE) {
            updateStateProperties();
        }
    }
   
    public void panelFinish(HttpServletRequest request,
        HttpServletResponse response)
        throws Exception
    {
        if (this.nMode == ADD_MODE) {
            updateStateProperties();
        }
    }
    
    /**
     * Copies the folder chosen in navigation into the authoring state so later steps create the
     * object there.
     */
    private void updateStateProperties() throws Exception {
        // Set navigation state
        this.authState.objectStoreName = this.navState.objectStoreName;
        this.authState.selectedID = this.navState.selectedID;
        this.authState.selectedLabel = this.navState.selectedLabel;
        this.authState.path = this.siteNavigation.getCurrentPath().toString();
        this.authState.objectType = this.navState.objType;
    }
    
    public void cleanup() throws Exception {
        
        // Resets the hide/show choice and the checkbox value, so the next run of the wizard starts
        // from defaults.
        if (this.editPage != null) {
            this.editPage.setHideShow(null);
        }
        
        this.authoringDataProvider.setWindowProperty(
            "subfolderbrowsing", null, false);
        
        super.cleanup();
    }
    
    /**
     * Retrieves the site navigation module.
     * 
     * @return The site navigation module.
     * @throws Exception If any error occurs.
     */
    public WebContentSiteNavigation getFolderNavigation()
        throws Exception
    {
        return this.siteNavigation;
    }
    
    public WcmEditPage getEditPage() throws Exception
    {
        return this.editPage;
    }
    
    /**
     * Retrieves the list view for contents of <CODE>WcmContainer</CODE>
     * objects.
     * 
     * @return The list view of container contents.
     * @throws Exception If any error occurs.
     */
    public BrowseListView getContainerContentsListView()
        throws Exception
    {
        return this.listView;
    }
}
