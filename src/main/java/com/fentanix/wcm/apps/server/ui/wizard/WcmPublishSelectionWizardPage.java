/*
 * Runs the first page of a publish wizard, where the user picks how a source document is to be
 * published. panelInit checks the selected document: it resolves the "current" and "release"
 * aliases, checks permissions, rejects some mime types and stores the document's title and version
 * in the shared authoring state. onStartPage fills the list view according to the option held in
 * the navigation state, either republishing the document or picking a publish template. render
 * draws a header for the source document, then the options navigation, then the list while nothing
 * is chosen. onSelect and onChoose write the user's option and chosen item into authoring state
 * keys such as "publishType" and "publishSelectedObjectId", and isFinished reports completion once
 * an id and a label are both stored.
 */
package com.fentanix.wcm.apps.server.ui.wizard;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.ui.nav.WcmPublishOptionsNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmSequencePanelInterface;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Implements the sequence panel interface, so the wizard drives it through panelInit, isFinished,
 * panelCancel, panelFinish and panelSave.
 */
public class WcmPublishSelectionWizardPage extends WcmUiModule implements WcmSequencePanelInterface {

    /**
     * These localized labels are given to the options navigation and are also compared with
     * navState.selectedID in onStartPage, so both sides must use the same locale for an option to
     * be recognised.
     */
    public static final WcmString wsRepublish = new WcmString("server.WcmPublishSelectionWizardPage.Republish", "Republish Existing");
    public static final WcmString wsPublishNew = new WcmString("server.WcmPublishSelectionWizardPage.PublishNew", "Publish New");

    private static final String moduleName = "WcmPublishSelectionWizardPage";
    private static final String PUBLISH_TEMPLATE = "publishtemplate";
    private static final String LABEL = "label";
    /**
     * TYPE1 and TYPE2 match publishType values 1 and 2. checkedType starts at TYPE2 until onSelect
     * replaces it with the request's selectMode value.
     */
    private static final String TYPE1 = "1";
    private static final String TYPE2 = "2";

    private static final WcmString wsSourceDoc = new WcmString("server.WcmPublishSelectionWizardPage.SourceDoc", "Source Document");
    private static final WcmString wsVersion = new WcmString("server.WcmPublishSelectionWizardPage.Version", "v");
    private static final WcmString wsUndefined = new WcmString("server.WcmPublishSelectionWizardPage.Undefined name", "undefined name");
    private static final WcmString wsDescription = new WcmString("server.WcmPublishSelectionWizardPage.Description", "Description: {0}");
    
    private WcmPublishOptionsNavigation itemsView = null;
    private WcmItemsListView listView = null;
    private WcmAuthoringDataProvider adp = null;
    private WcmNavigationDataProvider ndp = null;
    private WcmAuthoringState authState = null;
    private WcmNavigationState navState = null;
    private String checkedType = TYPE2;
    private String sFormName = "";    
    private String sSelectedTitle = "";
    private String sSelectedVersion = "";    
    /**
     * bInited keeps init from running twice, since both initialize and panelInit call it; without
     * the flag the child views would be added a second time. bFirstTime is set by panelInit and
     * read by onStartPage.
     */
    private boolean bInited = false;
    private boolean bFirstTime = false;
    private WcmWorkplaceConfig config;
    /**
     * Path view used as the header that shows the source document's title and its Get Info action.
     */
    private WcmPathNavigation sourceDocPath = new WcmPathNavigation();
    
    public WcmPublishSelectionWizardPage() throws Exception {
        setName(moduleName);
        // The form name is the same as the module name.
        sFormName = moduleName;

    }

    public void initialize() throws Exception {
        listView = new WcmItemsListView();
        listView.setName("PublishDocumentListView");
        // The two labels shown here are the strings onStartPage later matches against the selected
        // navigation id.
        itemsView = new WcmPublishOptionsNavigation(wsRepublish.toString(locale), wsPublishNew.toString(locale));
        itemsView.setName("PublishDocumentOptionView");
        config = WcmWorkplaceConfig.getInstance(getController());

        sourceDocPath.setParent(this);
        // The views must be created before init, because init registers listView and itemsView as
        // children. The parent's initialize runs last, after the children are attached.
        init();
        super.initialize();
    }
    
    private void init() throws Exception {
        if (!bInited) {
            // Both data providers are looked up by class name. authState is the global instance,
            // so its values are shared with the other wizard pages.
            adp = (WcmAuthoringDataProvider) queryDataProvider(WcmAuthoringDataProvider.class.getName());
            ndp = (WcmNavigationDataProvider) queryDataProvider(WcmNavigationDataProvider.class.getName());
            authState = WcmAuthoringState.getGlobalInstance(adp);
            navState = WcmNavigationState.getInstance(ndp);
            addChild(listView);
            addChild(itemsView);    
            bInited = true;
        }
    }
 
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {     
        // onChoose runs here only until panelInit has set bFirstTime, and nothing shown clears
        // that flag again.
        if(!bFirstTime) {
            onChoose(request, response);
        }
        String sNavSelectedID = "";
        Document d = null;
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(authState.objectStoreName);

        listView.setDetailedView(false);
        // A user magazine page size of 0 means no preference, so the site's navigation row size is
        // used instead; for example, 0 gives the site value and 20 gives 20 rows.
        if (config.getUserPrefs().getMagazinePageSize() == 0) {
            listView.setPageSize(config.getSitePrefs().getNavigationRowSize());
        }
        else {
            listView.setPageSize(config.getUserPrefs().getMagazinePageSize());
        }

        // Select links lead back to this page and carry the URL-encoded returnUrl page parameter,
        // so the wizard's return target survives a selection.
        listView.setSelectLinkURL(getBaseUrl() + "?" + "returnUrl" + "=" + WcmEncodingUtil.encodeURL(getController().getPageParameter("returnUrl")));

        //Show items number text
        listView.setShowItemsFound(true);
        listView.setDocumentNameProperty(osp.getDocumentNameProperty());
        listView.setShowStripesInMagazineView(true);

        sNavSelectedID = navState.selectedID;
        // When no option is chosen yet, the list gets an empty XML document and page 1.
        // publishType is set to 0 and any earlier selection is cleared.
        if (sNavSelectedID == null || sNavSelectedID.length() == 0) {
            d = WcmXMLUtil.getNewDocument();
            listView.setXML(d);
            listView.setCurrentPage(1);
            authState.setValue("publishType", new Integer(0));
            authState.setValue("publishSelectedObjectId", null);
            authState.setValue("publishSelectedObjectLabel", null);
        }
        else if (sNavSelectedID.equalsIgnoreCase(wsRepublish.toString(locale))) {
            authState.setValue("publishType", new Integer(1));
            //Update format string and magazine properties for this object store
            listView.setMagazineViewFormatString(osp.getMagazineFormatString(locale));
            listView.setDisplayedProperties(osp.getMagazineProps());
            listView.setInfoLinkMode(true);
            // prepareMagazineProperties makes sure the document name property is among the
            // properties fetched for each listed item.
            d = adp.getCurrentPublishingDocument(authState.objectStoreName, authState.objectID, prepareMagazineProperties(), true);
            listView.setXML(d);
        }
        else if (sNavSelectedID.equalsIgnoreCase(wsPublishNew.toString(locale))) {
            authState.setValue("publishType", new Integer(2));
            //List publish templates, showing their description
            listView.setDefaultPropertyFormatString(wsDescription.toString(locale));
            listView.setMagazineViewDefaultProperty("Description");
            listView.setSelectedObjects(PUBLISH_TEMPLATE);
            listView.setInfoLinkMode(true);
            d = adp.getPublishingTemplate(authState.objectStoreName, authState.objectID, prepareMagazineProperties(), true);
            listView.setXML(d);
        }
        else {
            // Any other navigation id is rejected with an exception that carries the unknown
            // value.
            throw new WcmException(locale, "server.WcmPublishSelectionWizardPage.SelectedIDUnknown", "Selected option unknown: {0}", sNavSelectedID);
        }
    }
    
    public void render(Writer w) throws Exception { 
        renderModuleInfo(w);
        
        // publishType is 0, 1 or 2, as set by onStartPage or onSelect.
        int publishType = ((Integer)authState.getValue("publishType")).intValue();
        String selectedId = (String)authState.getValue("publishSelectedObjectId");
        // Because && binds tighter than ||, the list is drawn when selectedId is null, or when it
        // is empty and publishType is above 0. Once an item is chosen, only the header and the
        // options are drawn.
        if (selectedId == null || selectedId.length() == 0 && publishType > 0) {
            
            // For publishType 0, the no-items text is left as it was.
            switch(publishType) {
            case 1:
                listView.setNoItemsText(new WcmString(locale, "server.WcmPublishSelectionWizardPage.NoVersionsText", "There are no versions to display"));
                break;
            case 2:
                listView.setNoItemsText(new WcmString(locale, "server.WcmPublishSelectionWizardPage.NoPublishTemplatesText", "There are no publish templates to display"));
                break;
            }
            
            listView.render(w);
        }
    }
    
    private void renderModuleInfo(Writer w) throws Exception {
    	
        // A missing label also resets the stored type and id, so a chosen id without a label is
        // dropped before rendering.
        String selectedLabel = (String)authState.getValue("publishSelectedObjectLabel");
        if (selectedLabel == null || selectedLabel.length() == 0) {
            authState.setValue("publishSelectedObjectType", new Integer(0));
            authState.setValue("publishSelectedObjectId", null);
        }
        
        //Source document header with its title and version
        sourceDocPath.getPathView().setTitle(wsSourceDoc);
        String title = "";
        String documentVersion = (String) authState.getValue("documentVersion");
        if (documentVersion != null && documentVersion.length() != 0) {
            // For example, a label of "Report" with documentVersion "2.1" gives "Report v2.1",
            // using the localized version prefix.
            title = authState.objectLabel + " " + wsVersion.toString(locale) + documentVersion;
        }
        else {
            title = authState.objectLabel;
        }
        // The anchor has a null link and is disabled, so the title shows as plain text. It is
        // HTML-encoded first because it comes from document data.
        WcmAnchor pathAnchor = new WcmAnchor((String) null, WcmEncodingUtil.encodeHTML(title));
        pathAnchor.setDisabled(true);
        sourceDocPath.getPathView().addAnchor(pathAnchor);
        
      //create a WorkplaceActionConfiguration object
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmDataStore ds = getDataStore();
        WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());


        //get info link
        if (helper.getInfoLinkRenderingAllowed()) {
            // Builds the event query as returnUrl, id, objectType and objectStoreName parameters
            // joined by "&". The return URL and the store name are encoded, and the id is appended
            // as it is.
            String sURL = getControllerEventUrl("GetInfo", new StringBuffer().append("returnUrl").append("=").append(WcmEncodingUtil.encodeURL(getPageUrl(getBaseUrl()))).append("&").append("id").append("=").append(authState.objectID).append("&").append("objectType").append("=").append(WcmParameter.getObjectTypeString(authState.objectType)).append("&").append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(authState.objectStoreName)).toString());
            sourceDocPath.getCommandBar().addAnchor(sURL, WcmCommandString.GET_INFO, "images/action/GetInfo16.gif");
        }
        
        // Navigation rendering is turned off, so the header shows only the title anchor and the
        // command bar.
        sourceDocPath.setRenderNavigation(false);
        sourceDocPath.render(w);

        // Fixed-size spacer images put vertical space around the options navigation.
        w.write("<img alt='' border='0' width='4' height='10' src='images/web/common/Spacer.gif'/>");
        itemsView.render(w);
        w.write("<img alt='' border='0' width='4' height='16' src='images/web/common/Spacer.gif'/>");
    }
    
    /**
     * Writes its results into sSelectedTitle and sSelectedVersion rather than returning them;
     * panelInit reads both right after the call.
     */
    private void getTitleAndVersion(String objectStoreID, String docID, int type) throws Exception {
    	WcmObjectStorePrefs prefs = config.getObjectStorePrefs(authState.objectStoreName);
    	String sDocumentNameProperty = prefs.getDocumentNameProperty();
        String majorNumber = null;
        String minorNumber = null;

        //get the major and minor version numbers
        Hashtable ht = adp.getPropertyValue(objectStoreID, docID, type, new String[] {sDocumentNameProperty, "MajorVersionNumber", "MinorVersionNumber"});

        //get document's title
        if (ht.containsKey(sDocumentNameProperty)) {
        	sSelectedTitle = (String)ht.get(sDocumentNameProperty);
            // A missing or empty name falls back to the localized "undefined name" text.
            if (sSelectedTitle == null || sSelectedTitle.length() == 0) {
                sSelectedTitle = wsUndefined.toString(locale);
            }
        }
        else {
            sSelectedTitle = wsUndefined.toString(locale);
        }

        if (ht.containsKey("MajorVersionNumber")) {
            // The version values are cast to Integer.
            Integer temp = (Integer)ht.get("MajorVersionNumber");
            majorNumber = temp.toString();
        }
        if (ht.containsKey("MinorVersionNumber")) {
            Integer temp = (Integer)ht.get("MinorVersionNumber");
            minorNumber = temp.toString();
        }

        // A missing number counts as 0. For example, major 3 with no minor gives "3.0", and
        // neither gives "0.0".
        if (majorNumber == null) majorNumber = "0";
        if (minorNumber == null) minorNumber = "0";

        sSelectedVersion = majorNumber + "." + minorNumber;
    }

    /**
     * Handle the event that the user select a source document type
     * @param request
     * @param response
     * @throws Exception
     */
    public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // selectMode is parsed by the Integer constructor, so a missing or non-numeric value
        // throws NumberFormatException before authState is changed.
        checkedType = request.getParameter("selectMode");
        
        authState.setValue("publishType", new Integer(checkedType));
        // Switching the option discards any item chosen under the previous option.
        authState.setValue("publishSelectedObjectType", new Integer(0));
        authState.setValue("publishSelectedObjectId", null);
    }

    /**
     * handle the event when user click the Choose button besides version object.
     * @param request
     * @param response
     * @throws Exception
     */
    public void onChoose(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String sLabel = "";
        
        //get parameters
        String sSelectedID = request.getParameter("id");
        String sObjectType = request.getParameter("objectType");
        // The label is decoded from the request. A missing label becomes "", which keeps
        // isFinished false even if an id is stored.
        sLabel = WcmEncodingUtil.decodeLabel(request.getParameter(LABEL));
        if (sLabel == null) {
            sLabel = "";
        }

        //Nothing to do unless an item was chosen
        if (sSelectedID != null && sSelectedID.length() > 0) {
            
            //User must have use permission to select a template
            boolean canUseThisTemplate = adp.getSecurityRight(
            		authState.objectStoreName, sSelectedID, 
            		WcmParameter.getObjectTypeInt(sObjectType), 
            		128L, "Permissions");
            
            // When the right is refused, a warning is thrown before anything is written, so an
            // earlier choice stays in place.
            if (!canUseThisTemplate) {
                WcmException exp = new WcmException(locale, "server.WcmPublishSelectionWizardPage.CannotUseThisTemplate", "User does not have permission to use this template");
                exp.setStatus(WcmException.STATUS_WARNING);
                throw exp;
            }
            
            authState.setValue("publishSelectedObjectId", sSelectedID);
            authState.setValue("publishSelectedObjectLabel", sLabel);
            // With no objectType parameter, the stored type is 0.
            if (sObjectType == null) {
                authState.setValue("publishSelectedObjectType", new Integer(0));
            }
            else {
                int objectType = WcmParameter.getObjectTypeInt(sObjectType);
                authState.setValue("publishSelectedObjectType", new Integer(objectType));
            }
        }
    }

    /************************************************* 
     * Interface methods
     *************************************************/
    public void panelInit() throws Exception {
        // Marks that the panel was started by the wizard, which stops onStartPage from calling
        // onChoose.
        bFirstTime = true;
        init();
        // authState is fetched again after init, which may already have set it.
        authState = WcmAuthoringState.getGlobalInstance(adp);
        String returnUrl = getController().getPageParameter("returnUrl");

        if (locale == null) {
            locale = getController().getClientLocale();
        }
        
        // The aliases "current" and "release" are turned into concrete document ids through the
        // version series id. "release" fails when the series has no major version.
        if (authState.selectedID.equals("current") && (authState.verSerID != null)) {
            authState.selectedID = adp.getCurrentVersionDocID(authState.objectStoreName, authState.verSerID);
        }
        else if (authState.selectedID.equals("release") && (authState.verSerID != null)) {
            authState.selectedID = adp.getCurrentMajorVersionDocID(authState.objectStoreName, authState.verSerID);
            if (authState.selectedID == null || authState.selectedID.length() == 0) {
                throw new WcmException(locale, "server.WcmPublishSelectionWizardPage.NoReleaseDocument", "There is no released version for this document", getName());
            }
        }
        
        // The store name and the resolved id must both be present. The returnUrl is attached so
        // the user can be sent back from the warning.
        if (authState.objectStoreName == null || authState.objectStoreName.length() == 0 ||
                authState.selectedID == null || authState.selectedID.length() == 0) {
            WcmException exp = new WcmException(locale, "server.WcmPublishSelectionWizardPage.NoDocumentSelected", "Document not selected", getName());
            exp.setStatus(WcmException.STATUS_WARNING);
            exp.setReturnUrl(returnUrl);
            throw exp;
        }
        
        //Check ACL, user must have publish permission 
        boolean canPublish = adp.getSecurityRight(authState.objectStoreName, authState.selectedID, authState.objectType, 133265L, "Permissions");
        // Publishing needs the rights checked against the selected document; a refusal raises a
        // warning that carries the returnUrl.
        if (!canPublish) {
            WcmException exp = new WcmException(locale, "server.WcmPublishSelectionWizardPage.CannotPublish", "User does not have permission to publish this document");
            exp.setStatus(WcmException.STATUS_WARNING);
            exp.setReturnUrl(returnUrl);
            throw exp;
        }

        //do not publish external, publish template or workflow definition documents
        String sMimeType = null;
        // When MimeType is absent, sMimeType stays null, and the first check below then rejects
        // the document.
        Hashtable ht = adp.getPropertyValue(authState.objectStoreName, authState.selectedID, authState.objectType, new String[] {"MimeType"});
        if (ht.containsKey("MimeType")) {
            sMimeType = (String)ht.get("MimeType");
        }
        // External documents, recognised by two external mime types, cannot be published.
        if (sMimeType == null || sMimeType.length() == 0 || 
                sMimeType.equalsIgnoreCase("application/x-filenet-external") || 
                sMimeType.equalsIgnoreCase("multipart/x-filenet-external")) {
            WcmException exp = new WcmException(locale, "server.WcmPublishSelectionWizardPage.ExternalDocument", "Can not publish an external document", getName());
            exp.setStatus(WcmException.STATUS_WARNING);
            exp.setReturnUrl(returnUrl);
            throw exp;
        }
        // Publish templates and workflow definitions are rejected as sources.
        if (sMimeType == null || sMimeType.length() == 0 || 
                sMimeType.equalsIgnoreCase("application/x-filenet-publishtemplate") ||
                sMimeType.equalsIgnoreCase("application/x-filenet-workflowdefinition")) {
            WcmException exp = new WcmException(locale, "server.WcmPublishSelectionWizardPage.InvalidDocument", "Can not publish an workflow definition or entry template type of document", getName());
            exp.setStatus(WcmException.STATUS_WARNING);
            exp.setReturnUrl(returnUrl);
            throw exp;
        }
        
        //Get doc Title and set as object label
        getTitleAndVersion(authState.objectStoreName, authState.selectedID, authState.objectType);
        // The document's version and title become the state that renderModuleInfo shows. objectID
        // is set to the resolved id, which onStartPage passes to the data provider.
        authState.setValue("documentVersion", sSelectedVersion);
        authState.objectLabel = sSelectedTitle;
        authState.objectID = authState.selectedID;
        
        //Default types
        authState.setValue("publishSelectedObjectType", new Integer(BaseObject.TYPE_FOLDER));
        // Starts with no item chosen. Clearing navState.selectedID makes onStartPage take its
        // empty-list branch on the first display.
        authState.setValue("publishSelectedObjectId", null);
        authState.setValue("publishSelectedObjectLabel", null);
        navState.selectedID = "";       
    }

    public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Cancelling clears all data in the shared navigation state, including the selected
        // option.
        WcmNavigationState.getInstance(ndp).clearData();
    }

    /**
     * Finish and save do nothing here; the chosen item stays in authState for later pages.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    /**
     * The panel is not modal.
     */
    public boolean isModal() {
        return false;
    }

    public boolean isFinished() throws Exception {
        String selectedId = (String)authState.getValue("publishSelectedObjectId");
        String selectedLabel = (String)authState.getValue("publishSelectedObjectLabel");

        // Both a non-empty id and a non-empty label are needed; onChoose stores them together.
        if (selectedId != null && selectedId.length() != 0 && selectedLabel != null && selectedLabel.length() != 0) {
            return true;
        }
        return false;
    }
    
    /**
     * These accessors hand out the child views this page created in initialize.
     */
    public WcmPublishOptionsNavigation getPublishOptionsNavigation() throws Exception {
        return itemsView;
    }
    
    public WcmItemsListView getItemsListView() throws Exception {
        return listView;
    }
    
    /**
     * Returns the magazine properties with the document name property added when it is absent, or
     * null when there are none.
     */
    protected String[] prepareMagazineProperties() throws Exception {
        WcmObjectStorePrefs osp = config.getObjectStorePrefs(authState.objectStoreName);
        String[] props = osp.getMagazineProps();
        
        if (props != null) {
            String documentTitle = osp.getDocumentNameProperty();
            for (int i=0; i<props.length; i++) {
                // When the name property is already listed, the same array is returned unchanged.
                if (documentTitle.equals(props[i])) {
                    return props;
                }
            }
            // Otherwise a copy one element longer gets the name at its end. For example,
            // {"Title","Date"} with name property "DocName" becomes {"Title","Date","DocName"}.
            String[] newProps = new String[props.length + 1];
            for (int j=0; j<props.length; j++) {
                newProps[j] = props[j];
            }
            newProps[props.length] = documentTitle;
            return newProps;
        }
         
        // With no magazine properties configured, null is passed on to the data provider.
        return null;
    }
}
