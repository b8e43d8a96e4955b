package com.fentanix.wcm.apps.server.ui.operation;

import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The Class WcmSelectEntryTypeOperation.
 */
public class WcmSelectEntryTypeOperation extends WcmWorkplaceLayoutModule
{

    /**
     * Constant defining the mode used in operating in add mode.
     */
    public static final String MODE_ADD_NEW = "Add";

    /**
     * Constant defining the mode used in operating in modify mode.
     */
    public static final String MODE_MODIFY_EXISTING = "Modify";

    /**
     * Label String for document
     */
    protected static final WcmString wsDocument = new WcmString("server.WcmSelectEntryTypeOperation.Document", "Document Entry Template");

    /**
     * Label String for folder
     */
    protected static final WcmString wsFolder = new WcmString("server.WcmSelectEntryTypeOperation.Folder", "Folder Entry Template");

    /**
     * Label String for custom object
     */
    protected static final WcmString wsCustomObject = new WcmString("server.WcmSelectEntryTypeOperation.CustomObject",
            "Custom Object Entry Template");

    /**
     * Label String for form data
     */
    protected static final WcmString wsFormData = new WcmString("server.WcmSelectEntryTypeOperation.FormData", "Form Data Entry Template");

    /**
     * Label String for records
     */
    protected static final WcmString wsRecords = new WcmString("server.WcmSelectEntryTypeOperation.Records", "Declare as Record Entry Template");

    /**
     * Title of the select link.
     */
    protected static final WcmString wsSelect = new WcmString("server.WcmSelectEntryTypeOperation.Select", "Select");

    /**
     * Label String for a page
     */
    protected static final WcmString wsPage = new WcmString("server.WcmSelectEntryTypeOperation.page", "Page Entry Template");

    /**
     * Label String for a section
     */
    protected static final WcmString wsSection = new WcmString("server.WcmSelectEntryTypeOperation.section", "Section Entry Template");

    /**
     * Label String for a local section
     */
    protected static final WcmString wsLocalSection = new WcmString("server.WcmSelectEntryTypeOperation.localSection", "Local Section Entry Template");

    /**
     * Label String for a document to convert for web
     */
    protected static final WcmString wsConvertForWeb = new WcmString("server.WcmSelectEntryTypeOperation.convertForWeb",
            "Convert For Web Entry Template");

    /**
     * Description String for document
     */
    protected static final WcmString wsDocumentDesc = new WcmString("server.WcmSelectEntryTypeOperation.DocumentDescr",
            "Document Entry Template used to add new Documents.  Can specify the location, Document {0}, property and security settings and optionally an associated Workflow.");

    /**
     * Description String for folder
     */
    protected static final WcmString wsFolderDesc = new WcmString("server.WcmSelectEntryTypeOperation.FolderDescr",
            "Folder Entry Template used to add new Folders.  Can specify the location, Folder {0}, property and security settings and optionally an associated Workflow.");

    /**
     * Description String for custom object
     */
    protected static final WcmString wsCustomObjectDesc = new WcmString("server.WcmSelectEntryTypeOperation.CustomObjectDescr",
            "Entry Template used to add new Custom Objects.  Can specify the location, Custom Object {0}, property and security settings and optionally an associated Workflow.");

    /**
     * Description String for form data
     */
    protected static final WcmString wsFormDataDesc = new WcmString("server.WcmSelectEntryTypeOperation.FormDataDesc",
            "Form Data Entry Template used to add new Form Data Objects.  Can specify the location, Form Data {0}, property and security settings and optionally an associated Workflow.");

    /**
     * Description String for records
     */
    protected static final WcmString wsRecordsDesc = new WcmString("server.WcmSelectEntryTypeOperation.RecordsDesc",
            "Entry Template used to declare a Record. Can specify the Record Class, {0} category, {1} record folder and record properties.");

    /**
     * Description String for a page
     */
    protected static final WcmString wsPageDesc = new WcmString("server.WcmSelectEntryTypeOperation.pageDesc",
            "Entry Template used to add pages to a site. Can specify the location, properties, component reference behavior and values and security settings.");

    /**
     * Description String for a section
     */
    protected static final WcmString wsSectionDesc = new WcmString("server.WcmSelectEntryTypeOperation.sectionDesc",
            "Entry Template used to add sections to a site. Can specify the location, properties, component reference behavior and values and security settings.");

    /**
     * Description String for a local section
     */
    protected static final WcmString wsLocalSectionDesc = new WcmString("server.WcmSelectEntryTypeOperation.localSectionDesc",
            "Entry Template used to add local sections in a page or section. Can specify the component reference behavior and values and security settings.");

    /**
     * Description String for a document to convert for web
     */
    protected static final WcmString wsConvertToWebDesc = new WcmString("server.WcmSelectEntryTypeOperation.convertToWebDesc",
            "Entry Template used to convert a document for web. Can specify the component reference behavior and values and security settings.");

    /**
     * The operation title.
     */
    private static final WcmString wsAddTitle = new WcmString("server.WcmSelectEntryTypeOperation.AddTitle", "Add Entry Template - Select Type");

    /**
     * The operation title when modify mode is being used.
     */
    private static final WcmString wsModifyTitle = new WcmString("server.WcmSelectEntryTypeOperation.ModifyTitle",
            "Modify Entry Template - Select Type");

    /**
     * Textual instructions on canceling <b>Add</b> mode.
     */
    private static final WcmString wsCancelAdd = new WcmString("server.WcmSelectEntryTypeOperation.CancelAddTemplate",
            "To close Add Entry Template, click {0}Close{1}");

    /**
     * Textual instructions on canceling <b>Modify</b> mode.
     */
    private static final WcmString wsCancelModify = new WcmString("server.WcmSelectEntryTypeOperation.CancelModifyTemplate",
            "To close Modify Entry Template, click {0}Close{1}");

    /**
     * Textual string 'Document' used as the mime type of the document entry template
     */
    private static final WcmString wsDocumentMimeType = new WcmString("server.WcmSelectEntryTypeOperation.DocumentMimeType", "Document");

    /**
     * The popup page title when selecting a document entry template for modification.
     */
    private static final WcmString wsSelectDocumentEntryTemplate = new WcmString("server.WcmSelectEntryTypeOperation.SelectDocumentEntryTemplate", "Document Entry Template");

    /**
     * The popup page title when selecting a folder entry template for modification.
     */
    private static final WcmString wsSelectFolderEntryTemplate = new WcmString("server.WcmSelectEntryTypeOperation.SelectFolderEntryTemplate", "Folder Entry Template");

    /**
     * The popup page title when selecting a custom object entry template for modification.
     */
    private static final WcmString wsSelectCustomObjectEntryTemplate = new WcmString("server.WcmSelectEntryTypeOperation.SelectCustomObjectEntryTemplate", "Custom Object Entry Template");

    /**
     * The popup page title when selecting a form data entry template for modification.
     */
    private static final WcmString wsSelectFormDataEntryTemplate = new WcmString("server.WcmSelectEntryTypeOperation.SelectFormDataEntryTemplate", "Form Data Entry Template");

    /**
     * The popup page title when selecting a document entry template for declare records
     */
    private static final WcmString wsSelectDeclareRecordEntryTemplate = new WcmString("server.WcmSelectEntryTypeOperation.SelectDeclareRecordEntryTemplate", "Declare Record Entry Template");
    /**
     * The popup page title when selecting a page entry template for modification.
     */
    private static final WcmString wsSelectPageEntryTemplate = new WcmString("server.WcmSelectEntryTypeOperation.SelectPageEntryTemplate", "Page Entry Template");

    /**
     * The popup page title when selecting a Section entry template for modification.
     */
    private static final WcmString wsSelectSectionEntryTemplate = new WcmString("server.WcmSelectEntryTypeOperation.SelectSectionEntryTemplate", "Section Entry Template");
    /**
     * The popup page title when selecting a LocalSection entry template for modification.
     */
    private static final WcmString wsSelectLocalSectionEntryTemplate = new WcmString("server.WcmSelectEntryTypeOperation.SelectLocalSectionEntryTemplate",
            "Local Section Entry Template");

    /**
     * The popup page title when selecting a convert for web entry template for modification.
     */
    private static final WcmString wsSelectConvertForWebEntryTemplate = new WcmString("server.WcmSelectEntryTypeOperation.SelectConvertForWebEntryTemplate",
            "Convert For Web Entry Template");

    /**
     * A references to the WcmWorkplaceConfig module.
     */
    private WcmWorkplaceConfig config = null;

    /**
     * A list view module used to display the operation used for selecting an
     * entry template type.
     */
    private WcmItemsListView itemsListView = null;

    /**
     * A text links bar module used to show the textual instructions on either
     * canceling <b>Add</b> or <b>Modify</b> mode.
     */
    private WcmTextLinksBar linksBar = null;

    /**
     * The mode that the operation <b>is started</b> with.
     */
    private String sMode = WcmSelectEntryTypeOperation.MODE_ADD_NEW;

    /**
     * XML header used in displaying the entry template type list.
     */
    private String XML_HEADER = "<?xml " + "version=\"1.0\" encoding=\"" + "UTF-8" + "\"?>" +

    "<" + "response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">" +

    "<" + "objectset>";

    /**
     * XML footer used in displaying the entry template type list.
     */
    private String XML_FOOTER = "<" + "/objectset>" +

    "<" + "/response>";

    private PrefsLabel classificationLabel;
    private PrefsLabel classLabel;

    /**
     * Reads the mode, registers the list view and links bar, and sets the title that matches the
     * mode.
     */
    public void initialize() throws Exception
    {
        // Tell the framework that this operation makes use of the WCM
        // Authoring and navigation data provider
        WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        WcmNavigationDataProvider ndp = (WcmNavigationDataProvider) this.queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

        // Get the workplace congfiguration module
        config = WcmWorkplaceConfig.getInstance(this.getController());

        // Both labels are resolved once here and reused each time the page starts.
        classificationLabel = LabelConfiguration.getConfiguredLabel("Classification");
        classLabel = LabelConfiguration.getConfiguredLabel("Class");

        // A missing mode falls back to Add. Any other value that is not "Add", ignoring case, is
        // handled as modify everywhere in this class.
        sMode = this.getController().getPageParameterString("mode");

        // Protect from getting a null mode
        if (sMode == null)
        {
            sMode = WcmSelectEntryTypeOperation.MODE_ADD_NEW;
        }

        // Add the list view used in this operation
        itemsListView = new WcmItemsListView();
        // Both data providers are attached before the list view is registered as a module.
        itemsListView.addDataProvider(adp);
        itemsListView.addDataProvider(ndp);
        this.addModule(itemsListView, "EntryTemplateTypeListView");

        // Add the links bar
        linksBar = new WcmTextLinksBar();
        this.setMode(OPERATION_MODE);
        this.addModule(linksBar, "TextLinksBar");

        // set the title based on mode
        if (sMode.equalsIgnoreCase(WcmSelectEntryTypeOperation.MODE_ADD_NEW))
        {
            // Only an exact "Add", ignoring case, gets the add title; a missing mode was already
            // turned into Add above.
            this.setOperationTitle(wsAddTitle);
        }
        else
        {
            this.setOperationTitle(wsModifyTitle);
        }

        // Kept last, after the modules are registered and the title is set; moving it earlier
        // would run it before they exist.
        super.initialize();
    }

    /**
     * On operation startup
     *
     * @param request
     *            The http request.
     * @param response
     *            The http response.
     * @throws Exception
     *             the exception
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Populate the address bar with instructions on canceling this operation
        if (sMode.equalsIgnoreCase(WcmSelectEntryTypeOperation.MODE_ADD_NEW))
        {
            linksBar.addItem(wsCancelAdd.toString(this.locale), "javascript: window.close();");
        }
        else
        {
            linksBar.addItem(wsCancelModify.toString(this.locale), "javascript: window.close();");
        }

        // Init the list view module
        itemsListView.setDetailedView(false);
        // At most 9 types can be listed, so a page size of 10 keeps the whole list on one page.
        itemsListView.setPageSize(10);
        itemsListView.setMagazineViewDefaultProperty("description");
        itemsListView.setDefaultPropertyFormatString("{0}");
        itemsListView.setShowItemsFound(false);
        itemsListView.setShowStripesInMagazineView(true);
        itemsListView.setInfoLinkMode(false);
        itemsListView.setFolderNameProperty("name");
        itemsListView.setDocumentNameProperty("name");
        itemsListView.setCustomObjectNameProperty("name");
        itemsListView.setAddItemLinkUrl(false);
        itemsListView.setHideButtonsInInfo(true);
        // Clicking Select raises the SelectType event, handled by onSelectType.
        itemsListView.setSelectLinkEventURL(this.getEventUrl("SelectType"));
        itemsListView.setSelectVersionLinkURL("");

        // Configure the header of the list view.
        itemsListView.setXSLParameter("showSelectReleasedVersionLink", false);
        itemsListView.setXSLParameter("selectLinkTitle", wsSelect.toString(this.locale));

        // The object kinds the list view may select, separated by spaces.
        itemsListView.setSelectedObjects("wcm:document wcm:folder wcm:customobject");

        // Set the XML data that contain the list of entry template types
        int count = 2;
        // The document entry carries the localized "Document" text as its mimetype; the folder and
        // custom object entries are written with none.
        String xml = XML_HEADER + this.getTypeXML("document", wsDocument, wsDocumentMimeType.toString(this.locale), wsDocumentDesc.toString(this.locale, this.classLabel.getResource(this.locale)));
        xml += this.getTypeXML("folder", wsFolder, null, wsFolderDesc.toString(this.locale, this.classLabel.getResource(this.locale)));
        if (config.getSitePrefs().getShowCustomObjects())
        {
            xml += this.getTypeXML("customobject", wsCustomObject, null, wsCustomObjectDesc.toString(this.locale, this.classLabel.getResource(this.locale)));
            count++;
        }
        if (config.getSitePrefs().getIsEformsInstalled())
        {
            xml += this.getTypeXML("document", wsFormData, "application/x-filenet-formdata",
                    wsFormDataDesc.toString(this.locale, this.classLabel.getResource(this.locale)));
            count++;
        }

        AccessRoles accessRoles = AccessRoles.getInstance(this.getDataStore());
        // The role set comes from site preferences and is checked against the current data store's
        // access roles.
        Set msRoles = config.getSitePrefs().getRMAuthorRecordTemplateAccess();
        // The records entry is listed only when records management is installed and the user
        // passes the role check against the configured access set.
        if (config.getSitePrefs().getIsRecordsManagementInstalled() && accessRoles.checkRoleAccess(msRoles)) 
    	{
        	// Both placeholders of wsRecordsDesc are filled with the classification label.
        	xml += this.getTypeXML("document", wsRecords, "application/x-filenet-declarerecordentrytemplate", wsRecordsDesc.toString(this.locale, this.classificationLabel.getResource(this.locale), this.classificationLabel.getResource(this.locale)));
            count ++;
        }
        if (config.getSitePrefs().getIsWebContentManagementInstalled())
        {
            // Web content descriptions have no placeholders, so they go through the WcmString
            // overload.
            xml += this.getTypeXML("document", wsPage, "application/x-filenet-pageentrytemplate", wsPageDesc);

            xml += this.getTypeXML("document", wsSection, "application/x-filenet-sectionentrytemplate", wsSectionDesc);

            xml += this.getTypeXML("document", wsLocalSection, "application/x-filenet-localsectionentrytemplate", wsLocalSectionDesc);

            xml += this.getTypeXML("document", wsConvertForWeb, "application/x-filenet-cfwpageentrytemplate", wsConvertToWebDesc);

            // One each for the page, section, local section and convert-for-web entries appended
            // above.
            count += 4;
            // All three convert-for-web mime types go to the XSL, though only the page type is
            // listed as its own entry.
            itemsListView.setXSLParameter("cfwPageMimeType", "application/x-filenet-cfwpageentrytemplate");
            itemsListView.setXSLParameter("cfwSectionMimeType", "application/x-filenet-cfwsectionentrytemplate");
            itemsListView.setXSLParameter("cfwTextMimeType", "application/x-filenet-cfwtextentrytemplate");

        }

        // Must equal the number of type fragments appended above. That is 2 for document and
        // folder, plus 1 each for custom object, form data and records, plus 4 for the web content
        // set. With every option enabled the count is 2 + 1 + 1 + 1 + 4 = 9.
        xml += "<" + "count" + ">" + Integer.toString(count) + "<" + "/" + "count" + ">";
        xml += XML_FOOTER;

        // Set the XSL/XML for the list view
        itemsListView.setXSL("list" + File.separator + "EntryTemplateTypeListView.xsl");
        itemsListView.setXML(xml);
    }

    /**
     * On the user choosing an entry template type.
     *
     * @param request
     *            the http request.
     * @param response
     *            the http response.
     * @throws Exception
     *             the exception
     */
    public void onSelectType(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        String mimeType = request.getParameter("mimeType");
        String objectType = request.getParameter("objectType");

        // An absent mimeType becomes empty, so it matches no mime branch below; add mode then uses
        // the generic designer and modify mode filters by object type.
        if (mimeType == null)
        {
            mimeType = "";
        }

        // Form data and section entry templates target a fixed object class
        String targetObjectClassId = null;
        // Form data is recognised by its display label, not its mime type. The decoded label must
        // equal wsFormData in the current locale, or the class ID stays null for a form data
        // entry.
        if (WcmString.compare(label, wsFormData.toString(this.locale)) == 0)
        {
            targetObjectClassId = "{F007569B-B179-40CB-8EE8-D236AEA6C157}";
        }
        else if (mimeType.equalsIgnoreCase("application/x-filenet-sectionentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-cfwsectionentrytemplate"))
        {
            // Plain section and convert-for-web section templates share this one class ID.
            targetObjectClassId = "{3821592A-FFCE-4A5D-9C57-40D31019D0E8}";
        }

        // if in add mode redirct to entry designer right away
        if (sMode.equalsIgnoreCase(WcmSelectEntryTypeOperation.MODE_ADD_NEW))
        {
            String url = this.getBasePath();
            // Record templates go to the records designer, page, section, local section and
            // convert-for-web types go to the web content designer, and everything else goes to
            // the generic designer.
            if (mimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate"))
                url += "/wizards/RecordsTemplateDesigner.jsp";
            else if (mimeType.equals("application/x-filenet-pageentrytemplate") || mimeType.equals("application/x-filenet-sectionentrytemplate")
                    || mimeType.equalsIgnoreCase("application/x-filenet-localsectionentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-cfwpageentrytemplate")
                    || mimeType.equalsIgnoreCase("application/x-filenet-cfwsectionentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-cfwtextentrytemplate"))
                url += "/wizards/WebContentEntryDesigner.jsp";
            else
                url += "/wizards/WcmEntryDesigner.jsp";

            // The mode is passed on exactly as received, so the designer sees the same add-mode
            // string.
            url += "?" + "op" + "=" + "StartWizard" + "&" + "mode" + "=" + sMode + "&"
                    + "objectType" + "=" + objectType;

            // If we know the mime type, use it.
            // This is used later to determine the type of the object to be
            // created in this wizard.
            if (mimeType != null)
            {
                url += "&" + "mimeType" + "=" + mimeType;
            }

            if (targetObjectClassId != null)
            {
                url += "&" + "targetObjectClassId" + "=" + targetObjectClassId;
            }
            getController().sendRedirect(url);
        }
        // Else select the entry template regardless of the type and redirect to
        // the selection page that will redirect the selected object with
        // information about its type to the designer
        else
        {
            // The title is chosen by mime type first, then by object type; the raw label is used
            // when neither matches.
            String title = this.getSelectionOperationPageTitle(mimeType, objectType);
            if (title == null)
            {
                title = label;
            }

            WcmURLBuilder selectUrl = new WcmURLBuilder(this.getBasePath() + "/operations/SelectEntryTemplate.jsp");
            selectUrl.addParameter("path", title, true);

            selectUrl.addParameter("showSelectReleased", "false");
            selectUrl.addParameter("showSelectFromVersions", "false");
            // The opener's URL, tagged with its window ID, is encoded into a single parameter so
            // the popup can send its selection back to this window.
            selectUrl.addParameter("selectUrl", WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(request, this.getBaseUrl())));
            selectUrl.addParameter("selectEventTarget", this.getName());
            // Pairs with onSelectObject below, which builds the designer URL from the picked
            // template.
            selectUrl.addParameter("selectEventName", "SelectObject");
            selectUrl.addParameter("windowIdMode", "CREATE_POPUP");

            if (mimeType != null)
            {
                // Record and web content templates are filtered by mime type, form data by the
                // "formdata" type, and all others by object type.
                if (mimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate"))
                    selectUrl.addParameter("mimeTypes", mimeType);
                else if (mimeType.equalsIgnoreCase("application/x-filenet-formdata"))
                    selectUrl.addParameter("type", "formdata");
                else if (mimeType.equalsIgnoreCase("application/x-filenet-pageentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-sectionentrytemplate")
                        || mimeType.equalsIgnoreCase("application/x-filenet-localsectionentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-cfwpageentrytemplate")
                        || mimeType.equalsIgnoreCase("application/x-filenet-cfwsectionentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-cfwtextentrytemplate"))
                    selectUrl.addParameter("mimeTypes", mimeType);
                else
                    selectUrl.addParameter("type", objectType);
            }
            else
            {
                selectUrl.addParameter("type", objectType);
            }

            if (targetObjectClassId != null)
            {
                // In modify mode the class ID is not put on the popup URL. It is kept as a class
                // property until onSelectObject reads it back and clears it, after the user has
                // picked a template.
                this.setClassProperty("targetObjectClassId", targetObjectClassId);
            }
            else
            {
                this.setClassProperty("targetObjectClassId", null);
            }

            // The selection popup opens at 800 by 500.
            getController().openPopup(selectUrl.toString(), "Select_Object", 800, 500, true);
        }
    }

    /**
     * On selecting an entry template that needs to be modified.
     *
     * @param request
     *            the http request.
     * @param response
     *            the http response.
     * @throws Exception
     *             the exception
     */
    public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        WcmURLBuilder url;

        // we know the mime type, use it.
        // This is used later to determine the type of the object to be
        // modified in this wizard.
        String mimeType = request.getParameter("mimeType");
        // A missing mimeType routes to the generic designer, the same as an unrecognised one.
        if (mimeType != null)
        {
            if (mimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate"))
                url = new WcmURLBuilder(this.getBasePath() + "/wizards/RecordsTemplateDesigner.jsp");
            else if (mimeType.equalsIgnoreCase("application/x-filenet-pageentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-sectionentrytemplate")
                    || mimeType.equalsIgnoreCase("application/x-filenet-localsectionentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-cfwpageentrytemplate")
                    || mimeType.equalsIgnoreCase("application/x-filenet-cfwsectionentrytemplate") || mimeType.equalsIgnoreCase("application/x-filenet-cfwtextentrytemplate"))
                url = new WcmURLBuilder(this.getBasePath() + "/wizards/WebContentEntryDesigner.jsp");
            else
                url = new WcmURLBuilder(this.getBasePath() + "/wizards/WcmEntryDesigner.jsp");
        }
        else
        {
            url = new WcmURLBuilder(this.getBasePath() + "/wizards/WcmEntryDesigner.jsp");

        }

        // Redirect back to the design wizard in modify mode
        url.addParameter("op", "StartWizard");
        // Always modify here, whatever mode this operation was started with, since only modify
        // mode opens the selection popup.
        url.addParameter("mode", WcmSelectEntryTypeOperation.MODE_MODIFY_EXISTING);

        // Pass the obtained object information to the wizard
        url.addParameter("objectStoreName", request.getParameter("objectStoreName"));
        // The identity and version values are forwarded as received from the popup request.
        url.addParameter("id", request.getParameter("id"));
        url.addParameter("vsId", request.getParameter("vsId"));
        url.addParameter("objectType", request.getParameter("objectType"));
        url.addParameter("label", request.getParameter("label"));
        url.addParameter("mimeType", request.getParameter("mimeType"));
        url.addParameter("majorVersion", request.getParameter("majorVersion"));
        url.addParameter("minorVersion", request.getParameter("minorVersion"));
        url.addParameter("versionStatus", request.getParameter("versionStatus"));

        // Pass the window ID token
        url.addParameter("windowId", WcmController.getWindowId(request));

        // Set only by onSelectType for form data or section types; null for every other type.
        String targetObjectClassId = (String) this.getClassProperty("targetObjectClassId");
        if (targetObjectClassId != null)
        {
            url.addParameter("targetObjectClassId", targetObjectClassId);
            // Cleared once it has been forwarded, so a later selection in this operation does not
            // inherit the class ID of an earlier form data or section type.
            this.setClassProperty("targetObjectClassId", null);
        }

        // Refresh the opener page with a URL pointing to the wizard and then
        // close the popup
        WcmURLBuilder closeUrl = new WcmURLBuilder(this.getBasePath() + "/WcmCloseWindow.jsp");
        // The wizard URL is encoded into one refreshUrl value so its own query parameters are not
        // read as parameters of the close page.
        closeUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(url.toString()));
        getController().sendRedirect(closeUrl.toString());
    }

    /**
     * Returns the page title when selecting an entry template for modification.
     * The title is specific to the selected template type.
     *
     * @param sMimeType
     *            The mimeType of the selected entry template.
     * @param sObjectType
     *            The object type of the selected entry template.
     * @return The title of the page that is used to select an entry template
     *         for modification.
     */
    private String getSelectionOperationPageTitle(String sMimeType, String sObjectType)
    {
        String sRet = null;

        if (sMimeType != null)
        {
            if (sMimeType.equalsIgnoreCase("application/x-filenet-declarerecordentrytemplate"))
            {
                sRet = wsSelectDeclareRecordEntryTemplate.toString(this.locale);
            }
            else if (sMimeType.equalsIgnoreCase("application/x-filenet-formdata"))
            {
                sRet = wsSelectFormDataEntryTemplate.toString(this.locale);
            }

            else if (sMimeType.equalsIgnoreCase("application/x-filenet-pageentrytemplate"))
            {
                sRet = wsSelectPageEntryTemplate.toString(this.locale);
            }

            else if (sMimeType.equalsIgnoreCase("application/x-filenet-sectionentrytemplate"))
            {
                sRet = wsSelectSectionEntryTemplate.toString(this.locale);
            }

            else if (sMimeType.equalsIgnoreCase("application/x-filenet-localsectionentrytemplate"))
            {
                sRet = wsSelectLocalSectionEntryTemplate.toString(this.locale);
            }
            else if (sMimeType.equalsIgnoreCase("application/x-filenet-cfwpageentrytemplate") || sMimeType.equalsIgnoreCase("application/x-filenet-cfwsectionentrytemplate")
                    || sMimeType.equalsIgnoreCase("application/x-filenet-cfwtextentrytemplate"))
            {
                sRet = wsSelectConvertForWebEntryTemplate.toString(this.locale);
            }
        }

        if (sRet == null)
        {
            // Reached only when no mime type matched. Returns null for an object type other than
            // document, folder or customobject.
            if (sObjectType.equalsIgnoreCase("document"))
            {
                sRet = wsSelectDocumentEntryTemplate.toString(this.locale);
            }
            else if (sObjectType.equalsIgnoreCase("folder"))
            {
                sRet = wsSelectFolderEntryTemplate.toString(this.locale);
            }
            else if (sObjectType.equalsIgnoreCase("customobject"))
            {
                sRet = wsSelectCustomObjectEntryTemplate.toString(this.locale);
            }
        }

        return sRet;
    }

    /**
     * Gets the XML fragment representing an entry template type.
     *
     * @param sElement
     *            the element name of the entry template type.
     * @param wsName
     *            the entry template type display label.
     * @param sMimeType
     *            the mime type, or null if none.
     * @param wsDescription
     *            the entry template description.
     * @throws Exception
     *             the exception
     */
    private String getTypeXML(String sElement, WcmString wsName, String sMimeType, WcmString wsDescription) throws Exception
    {
        // Resolves the description in the current locale with no arguments; only for descriptions
        // without placeholders.
        return this.getTypeXML(sElement, wsName, sMimeType, wsDescription.toString(locale));
    }

    /**
     * Gets the XML fragment representing an entry template type.
     *
     * @param sElement
     *            the element name of the entry template type.
     * @param wsName
     *            the entry template type display label.
     * @param sMimeType
     *            the mime type, or null if none.
     * @param sDescription
     *            the entry template description.
     * @throws Exception
     *             the exception
     */
    private String getTypeXML(String sElement, WcmString wsName, String sMimeType, String sDescription) throws Exception
    {
        // Name and description text is concatenated as-is, so label and description resources must
        // be valid XML character data.
        String sRet = "<" + sElement + ">" + "<" + "name" + ">" + wsName.toString(locale) + "<" + "/" + "name" + ">";

        if (sMimeType != null)
            sRet += "<mimetype>" + sMimeType + "<" + "/mimetype>";

        // The name is written twice: as the name element and as the "name" property the list view
        // reads through its name-property settings. The "description" property feeds the magazine
        // view default property.
        sRet += "<properties>" + "<property>" + "<symname>" + "name" + "<" + "/symname><value>"
                + wsName.toString(locale) + "<" + "/value>" + "<" + "/property>" + "<" + "property>" + "<" + "symname>"
                + "description" + "<" + "/symname>" + "<" + "value>" + sDescription + "<" + "/value>" + "<" + "datatype" + ">"
                + "8" + "<" + "/" + "datatype" + ">" + "<" + "/" + "property" + ">" + "<" + "/" + "properties"
                + ">" + "<" + "/" + sElement + ">";

        return sRet;
    }
}
