/*
 * Lets the user pick one of two form template policy types, then starts the matching wizard.
 * initialize reads the "op" and "mode" page parameters, adds a list view and a links bar as child
 * modules, and picks the title by mode. onStartPage fills the list with two entries built by
 * getTypeXML, and each entry's select link fires the SelectType event. onSelectType either
 * redirects straight to a wizard or opens an object-selection popup, whose choice comes back
 * through onSelectObject. The handlers use the controller and mode fields set in initialize, so
 * initialize must run before any event.
 */
package com.fentanix.wcm.apps.server.ui.operation.form;

import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Operation to select the type of form template policy to add or modify.
 */

public class SelectFormMapTypeOperation extends WcmWorkplaceLayoutModule
{
    public SelectFormMapTypeOperation()
    {
        super();
    }

    public void initialize() throws Exception
    {
        // Cached here because both event handlers read page parameters through it.
        controller = getController();
        // A missing "op" falls back to "StartWizard".
        command = controller.getPageParameterString("op");
        if (command == null)
        {
            command = "StartWizard";
        }
        // A missing "mode" means add; only "Modify", in any case, gets the modify title below.
        mode = controller.getPageParameterString("mode");
        if (mode == null)
        {
            mode = MODE_ADD_NEW;
        }
        itemsListView = new WcmItemsListView();
        addModule(itemsListView, "FormTemplateTypeListView");
        linksBar = new WcmTextLinksBar();
        linksBar.addItem(wsCloseMessage.toString(locale), "javascript: window.close();");
        addModule(linksBar, "TextLinksBar");
        // Child modules and the title are set before super.initialize, and the banner and footer
        // are adjusted only after it returns.
        setMode(OPERATION_MODE);
        if (mode.equalsIgnoreCase(MODE_MODIFY_EXISTING))
        {
            setOperationTitle(wsModifyTitle);
        }
        else
        {
            setOperationTitle(wsAddTitle);
        }
        super.initialize();
        ((BannerBar)bannerModule).setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
        footerLinksBarModule.setHideLeftAnchors(true);
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Non-detailed view, eight rows per page, showing each entry's "description" property
        // under its "name".
        itemsListView.setDetailedView(false);
        itemsListView.setPageSize(8);
        itemsListView.setMagazineViewDefaultProperty("description");
        itemsListView.setDefaultPropertyFormatString("{0}");
        itemsListView.setShowItemsFound(true);
        itemsListView.setShowStripesInMagazineView(true);
        itemsListView.setInfoLinkMode(false);
        itemsListView.setDocumentNameProperty("name");
        itemsListView.setAddItemLinkUrl(false);
        itemsListView.setHideButtonsInInfo(true);
        // Each entry's select link posts the SelectType event back to this module, which
        // onSelectType handles.
        itemsListView.setSelectLinkEventURL(getEventUrl("SelectType"));
        itemsListView.setSelectVersionLinkURL("");
        itemsListView.setXSLParameter("showSelectReleasedVersionLink", false);
        itemsListView.setXSLParameter("selectLinkTitle", wsSelect.toString());
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset>");
        // Both entries use the element name "document"; only the name and mime type tell them
        // apart, and the mime type is what onSelectType later passes to the popup as its filter.
        sb.append(getTypeXML("document", wsDocument, "application/x-filenet-documentpolicy",
                wsDocumentDesc));
        sb.append(getTypeXML("document", wsWorkflow, "application/x-filenet-workflowpolicy",
                wsWorkflowDesc));
        // The count of 2 is written by hand and must match the number of getTypeXML entries
        // appended above.
        sb.append("<").append("count").append(">").append(2).append("</").append("count")
                .append(">");
        sb.append("</objectset></response>");
        itemsListView.setXML(sb.toString());
    }

    public void onSelectType(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        String op = getController().getPageParameter("op");
        // The label of the clicked entry, decoded, is the only thing that decides which policy
        // type was picked.
        String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
        String sMode = "ADD";
        String mimeType = null;
        WcmURLBuilder url = null;
        String path = null;
        // The label is matched against the localized document policy name, so it must use the same
        // locale as onStartPage. Any other label, including an unexpected one, takes the workflow
        // branch.
        if (WcmString.compare(label, wsDocument.toString(locale)) == 0)
        {
            url = new WcmURLBuilder(getBasePath() + "/wizards/DocumentManager.jsp");
            mimeType = "application/x-filenet-documentpolicy";
            path = wsSelectDocumentPolicy.toString();
        }
        else
        {
            url = new WcmURLBuilder(getBasePath() + "/wizards/WorkflowManager.jsp");
            sMode = "ADD";
            mimeType = "application/x-filenet-workflowpolicy";
            path = wsSelectWorkflowPolicy.toString();
        }
        // Only a mode equal to "Add", ignoring case, redirects to the wizard. Every other value,
        // not just "Modify", opens the selection popup.
        if (mode.equalsIgnoreCase(MODE_ADD_NEW))
        {
            // With "UsePageParams", the object store, vsId and id from the page are passed on so
            // the wizard starts with that object. Otherwise the wizard starts empty.
            if (op != null && op.equalsIgnoreCase("UsePageParams"))
            {
                String objectStoreName = controller.getPageParameter("objectStoreName");
                String vsId = controller.getPageParameter("vsId");
                String id = controller.getPageParameter("id");
                String returnUrl = controller.getPageParameterString("returnUrl");
                url.addParameter("op", op);
                url.addParameter("objectStoreName", objectStoreName);
                url.addParameter("vsId", vsId);
                url.addParameter("id", id);
                url.addParameter("mode", sMode);
                if (returnUrl != null)
                {
                    // returnUrl is itself a URL carried as a parameter, so it is encoded before
                    // being nested.
                    url.addParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl));
                }
            }
            else
            {
                url.addParameter("mode", sMode);
                url.addParameter("op", "StartWizard");
            }
            getController().sendRedirect(url.toString());
        }
        else
        {
            // The popup lets the user pick an existing policy document. It is limited to documents
            // of the chosen mime type, with subclasses included and the search tab hidden.
            WcmURLBuilder popup = new WcmURLBuilder(getBasePath() + "/operations/WcmSelectObject.jsp");
            popup.addParameter("windowId", controller.getWindowId());
            popup.addParameter("path", path, true);
            popup.addParameter("selectMode", "documentsOnly");
            popup.addParameter("hiddenTab", "search");
            popup.addParameter("showSelectReleased", "false");
            popup.addParameter("showSelectFromVersions", "false");
            popup.addParameter("hideMySearchFilterClass", "true");
            popup.addParameter("includeSubClass", "true");
            popup.addParameter("mimeTypes", mimeType);
            popup.addParameter("showTabs", true);
            // The popup returns its choice to this page's base URL, with the window id encoded in,
            // and the URL is encoded because it is nested as a parameter.
            popup.addParameter("selectUrl",
                    WcmEncodingUtil.encodeURL(WcmUi.encodeWindowId(request, getBaseUrl())));
            // Names this module and the SelectObject event as the target, so the popup's choice
            // arrives in onSelectObject.
            popup.addParameter("selectEventTarget", getName());
            popup.addParameter("selectEventName", "SelectObject");
            controller.openPopup(popup.toString(), "Select_Object", 800, 600, true);
        }
    }

    public void onSelectObject(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // The request must carry mimeType: a null value makes the equalsIgnoreCase call below
        // throw.
        String mimeType = request.getParameter("mimeType");
        WcmURLBuilder url = null;
        // The workflow policy mime type opens the workflow wizard; any other value opens the
        // document wizard. Both open in MODIFY mode.
        if (mimeType.equalsIgnoreCase("application/x-filenet-workflowpolicy"))
        {
            url = new WcmURLBuilder(getBasePath() + "/wizards/WorkflowManager.jsp");
            url.addParameter("mode", "MODIFY");
        }
        else
        {
            url = new WcmURLBuilder(getBasePath() + "/wizards/DocumentManager.jsp");
            url.addParameter("mode", "MODIFY");
        }
        // The chosen object's store, ids, type, label, mime type and version fields are passed on
        // unchanged.
        url.addParameter("op", "StartWizard");
        url.addParameter("objectStoreName", request
                .getParameter("objectStoreName"));
        url.addParameter("id", request.getParameter("id"));
        url.addParameter("vsId", request.getParameter("vsId"));
        url.addParameter("objectType", request
                .getParameter("objectType"));
        url.addParameter("label", request.getParameter("label"));
        url.addParameter("mimeType", request
                .getParameter("mimeType"));
        url.addParameter("majorVersion", request
                .getParameter("majorVersion"));
        url.addParameter("minorVersion", request
                .getParameter("minorVersion"));
        url.addParameter("versionStatus", request
                .getParameter("versionStatus"));
        // Instead of going straight to the wizard, the popup goes to a close-window page, with the
        // wizard URL (window id encoded, then URL-encoded) as its refreshUrl.
        WcmURLBuilder closeWindow = new WcmURLBuilder(getBasePath() + "/" + "WcmCloseWindow.jsp");
        closeWindow.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(WcmUi
                .encodeWindowId(request, url.toString())));
        getController().sendRedirect(closeWindow.toString());
    }

    /**
     * Returns the links bar made in initialize; it is null before then.
     */
    public WcmTextLinksBar getTextLinksBar()
    {
        return linksBar;
    }

    /**
     * Returns the list view made in initialize; it is null before then.
     */
    public WcmItemsListView getItemsListView()
    {
        return itemsListView;
    }

    /**
     * Builds one list entry as an XML fragment. For example, baseType "document" with name
     * "Document Policy" gives a document element that holds the name, the mimetype and a
     * properties block. That block has a "name" property equal to the display name and a
     * "description" property carrying the datatype value 8.
     */
    private String getTypeXML(String baseType, WcmString name, String mimeType,
            WcmString description) throws Exception
    {
        // Both texts are resolved in the module's locale, so the "name" value matches what
        // onSelectType compares the clicked label against.
        String docTypeName = name.toString(locale);
        String docTypeDesc = description.toString(locale);
        String xml = "<" + baseType + ">" + "<" + "name" + ">" + docTypeName + "</" + "name"
                + ">";
        // A null mimeType leaves out the mimetype element; both callers here pass a value.
        if (mimeType != null)
        {
            xml += "<mimetype>" + mimeType + "</" + "mimetype" + ">";
        }
        xml += "<properties>"
                + "<property>"
                + "<symname>name</symname>"
                + "<value>"
                + docTypeName
                + "</"
                + "value"
                + ">"
                + "</"
                + "property"
                + ">"
                + "<"
                + "property"
                + ">"
                + "<"
                + "symname"
                + ">"
                + "description"
                + "</"
                + "symname"
                + ">"
                + "<"
                + "value"
                + ">"
                + docTypeDesc
                + "</"
                + "value"
                + ">"
                + "<"
                + "datatype"
                + ">"
                + "8"
                + "</"
                + "datatype"
                + ">" + "</" + "property" + ">" + "</" + "properties" + ">" + "</" + baseType
                + ">";
        return xml;
    }

    private WcmItemsListView itemsListView = null;

    private WcmTextLinksBar linksBar = null;

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset>";

    private static final String XML_FOOTER = "</objectset></response>";

    /**
     * Holds the "op" page parameter, or "StartWizard" when it is absent.
     */
    private String command;

    /**
     * Set once in initialize. It chooses both the title and the branch in onSelectType.
     */
    private String mode;

    private WcmController controller;

    /**
     * The mode constants are always compared ignoring case.
     */
    public static final String MODE_ADD_NEW = "Add";

    public static final String MODE_MODIFY_EXISTING = "Modify";

    /**
     * Its localized text is both the displayed entry name and the key that onSelectType matches
     * the clicked label against.
     */
    protected static final WcmString wsDocument = new WcmString(
            "server.SelectFormMapTypeOperation.DocumentPolicy", "Document Policy");

    protected static final WcmString wsWorkflow = new WcmString(
            "server.SelectFormMapTypeOperation.WorkflowPolicy", "Workflow Policy");

    protected static final WcmString wsSelect = new WcmString(
            "server.SelectFormMapTypeOperation.Select", "Select");

    /**
     * The description texts appear as each entry's "description" property in the list.
     */
    protected static final WcmString wsDocumentDesc = new WcmString(
            "server.SelectFormMapTypeOperation.DocumentDesc",
            "A Document Policy specification maps form template fields to document class properties.");

    protected static final WcmString wsWorkflowDesc = new WcmString(
            "server.SelectFormMapTypeOperation.WorkflowDesc",
            "A Workflow Policy specification maps form template fields to workflow step parameters and optionally, can map form template fields to document class properties.");

    private static final WcmString wsAddTitle = new WcmString(
            "server.SelectFormMapTypeOperation.AddTitle",
            "Add Form Template Policy - Select Type");

    private static final WcmString wsModifyTitle = new WcmString(
            "server.SelectFormMapTypeOperation.ModifyTitle",
            "Modify Form Template Policy - Select Type");

    /**
     * {0} and {1} mark where the Close link text starts and ends in the message.
     */
    private static final WcmString wsCloseMessage = new WcmString(
            "server.SelectFormMapTypeOperation.CloseMessage",
            "To exit Add Form Template Policy, click {0}Close{1}");

    /**
     * Passed to the selection popup as its "path" parameter in modify mode.
     */
    private static final WcmString wsSelectWorkflowPolicy = new WcmString(
            "server.SelectFormMapTypeOperation.SelectWorkPolicy", "Select Workflow Policy");

    private static final WcmString wsSelectDocumentPolicy = new WcmString(
            "server.SelectFormMapTypeOperation.SelectDocPolicy", "Select Document Policy");
}
