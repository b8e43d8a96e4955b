/*
 * Shows the form policies attached to a form template in a popup dialog and opens the chosen
 * policy for editing. initialize reads the page parameters and builds three child modules: a path
 * header, a policy list and a Close link bar. It also saves the template's store, id, label and
 * mode as module properties, and keeps the return URL in a data-provider module property.
 * onStartPage configures the list and loads it with policy XML from PolicyUtil. onSelectPolicy
 * turns the chosen policy into a getContent redirect, and onClose shuts the popup.
 */
package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmIcons;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.PolicyUtil;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Form Policy Selection Dialog.
 */
public class FormPolicySelect extends WcmWorkplaceLayoutModule {
    private final static WcmString wsTitle = new WcmString(
            "server.FormPolicySelect.Title", "Select Form Policy");
    private final static WcmString wsCloseText = new WcmString(
            "server.FormPolicySelect.CloseText",
            "To exit Select Form Policy, click {0}Close{1}");
    private final static WcmString wsPathTitle = new WcmString(
            "server.FormPolicySelect.pathTitle", "Form Template");

    /**
     * One authoring data provider backs the policy list, the FormState, the PolicyUtil and the
     * stored return URL.
     */
    private WcmAuthoringDataProvider adp = null;
    private WcmItemsListView policyList = null;
    private WcmTextLinksBar linksBar = null;
    private PathView pathView = null;

    private WcmWorkplaceConfig config = null;
    private PolicyUtil policyUtil = null;
    private FormState formState = null;

    /**
     * These identify the form template. They are filled from page parameters in initialize, and
     * onSelectPolicy reloads them from module properties when the store name is empty.
     */
    private String objectStoreName;
    private String objectId;
    private String objectLabel;
    private String mode;
    private String returnUrl;

    public void initialize() throws Exception {
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        formState = FormState.getInstance(adp);

        WcmController control = getController();
        config = WcmWorkplaceConfig.getInstance(control);

        // A non-empty returnUrl parameter is saved on the data provider so later requests without
        // it still have it; otherwise the previously saved value is read back, which may be null.
        returnUrl = control.getPageParameter("returnUrl");
        if (returnUrl != null && returnUrl.length() > 0) {
            adp.setModuleProperty("returnUrl", returnUrl, false);
        } else {
            returnUrl = (String) adp.getModuleProperty("returnUrl");
        }

        pathView = new PathView();
        pathView.setTitle(wsPathTitle);
        addModule(pathView, "pathView");

        // The path label is shown through a disabled anchor, so it reads as plain text in the
        // header rather than a link.
        String path =  WcmEncodingUtil.decodeLabel(control.getPageParameter("path"));
        if (path != null && path.length() > 0) {
            WcmAnchor anchor = new WcmAnchor(getEventUrl(), new WcmString(
                    control.getClientLocale(), "server.FormPolicySelect.pathLabel",
                    "{0}", path));
            anchor.setDisabled(true);
            pathView.addAnchor(anchor);

            // get the mimetype
            String mimeType = URLDecoder.decode(control.getPageParameter("mimeType"));
            // The header icon is set only for a non-empty mime type, and only when a path was
            // given.
            if (mimeType != null && mimeType.length() > 0) {
                pathView.setIcon(WcmIcons.getSmallIcon(mimeType));
            }
        }

        // create an ItemsListView to display the list of available policies
        policyList = new WcmItemsListView();
        policyList.addDataProvider(adp);
        addModule(policyList, "policyList");

        mode = control.getPageParameterString("mode");

        // links bar at bottom
        linksBar = new WcmTextLinksBar();
        // The Close link posts the "Close" event, which reaches onClose, and carries the encoded
        // window id.
        linksBar.addItem(wsCloseText.toString(locale),
                WcmUi.encodeWindowId(control.getWindowId(), getEventUrl("Close")));
        addModule(linksBar, "LinksBar");

        objectStoreName = WcmEncodingUtil.decodeLabel(control.getPageParameterString("objectStoreName"));
        objectId = control.getPageParameterString("id");
        objectLabel = WcmEncodingUtil.decodeLabel(control.getPageParameterString("label"));

        // save doc object info
        if (objectStoreName != null && objectStoreName.length() > 0
                && objectId != null && objectId.length() > 0) {
            setModuleProperty("formTemplate.objectStoreName", objectStoreName);
            setModuleProperty("formTemplate.objectId", objectId);
            setModuleProperty("formTemplate.objectLabel", objectLabel);
            setModuleProperty("formTemplate.mode", mode);
        }

        // Mode and title are set before super.initialize runs.
        setMode(OPERATION_MODE);
        setOperationTitle(wsTitle);

        // initialize policy utility
        policyUtil = new PolicyUtil();
        policyUtil.setAuthoringDataProvider(adp);

        super.initialize();
    }

    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The template's object store preferences supply the displayed properties, magazine format
        // and document name property used below.
        WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(objectStoreName);

        // configure the list module
        policyList.setVersionNumbers(true);
        policyList.setInfoLinkMode(true);
        policyList.setHideButtonsInInfo(true);
        policyList.setDetailedView(false);
        policyList.setPageSize(config.getSitePrefs().getDetailedPageSize());
        policyList.setDisplayedProperties(osPrefs.getMagazineProps());
        policyList.setMagazineViewFormatString(osPrefs.getMagazineFormatString(locale));
        policyList.setDocumentNameProperty(osPrefs.getDocumentNameProperty());
        policyList.setShowSelectCurrentVersionLink(true);
        policyList.setShowSelectReleasedVersionLink(false);
        // Each row's select link posts the "SelectPolicy" event, handled by onSelectPolicy, which
        // reads the row's objectStoreName, id and mimeType parameters.
        policyList.setSelectLinkEventURL(getEventUrl("SelectPolicy"));
        policyList.setAddItemLinkUrl(false);

        // get the list XML from the form policy related document
        boolean fromDoc = getController().peekNewPageParameters();
        Document xmlDoc = policyUtil.getFormPoliciesFromPropertyXML(objectStoreName, objectId, fromDoc);
        policyList.setXML(xmlDoc);

        super.onStartPage(request, response);

        // The banner and footer are adjusted after super.onStartPage, using modules held by the
        // base class.
        bannerModule.setRenderImage(false);
        bannerModule.setVisibleLinks(true, false, false, false, true);
        footerLinksBarModule.setHideLeftAnchors(true);
    }

    public void onSelectPolicy(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        String policyStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        String policyId = request.getParameter("id");
        String mimeType = URLDecoder.decode(request.getParameter("mimeType"));
        String policyLabel = null;

        // When this instance has no store name, the template identity and mode saved in initialize
        // are restored before the URL is built.
        if (objectStoreName == null || objectStoreName.length() == 0) {
            objectStoreName = (String) getModuleProperty("formTemplate.objectStoreName");
            objectId = (String) getModuleProperty("formTemplate.objectId");
            objectLabel = (String) getModuleProperty("formTemplate.objectLabel");
            mode = (String) getModuleProperty("formTemplate.mode");
        }

        // redirect to edit policy page
        String url;
        // Both branches build the same getContent URL for the policy document. For example, store
        // "OS1" and id "{A}" give ".../getContent?objectStoreName=<encoded
        // OS1>&id=%7BA%7D&objectType=document".
        if (mimeType.equals("application/x-filenet-workflowpolicy")) {
            // redirect to the edit workflow policy page
            url = getBasePath() + "/getContent" + "?"
                        + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(policyStoreName) + "&"
                        + "id" + "=" + URLEncoder.encode(policyId, "UTF-8") + "&"
                        + "objectType" + "=" + "document";
        } else {
            // redirect to the edit document policy page
            url = getBasePath() + "/getContent" + "?"
                        + "objectStoreName" + "=" + WcmEncodingUtil.encodeLabel(policyStoreName) + "&"
                        + "id" + "=" + URLEncoder.encode(policyId, "UTF-8") + "&"
                        + "objectType" + "=" + "document";
        }

        // Mode is appended only when non-empty, URL-encoded as UTF-8.
        if (mode != null && mode.length() > 0) {
            url += "&" + "mode" + "=" + URLEncoder.encode(mode, "UTF-8");
        }

        // add a return url.
        returnUrl = (String) adp.getModuleProperty("returnUrl");
        if (returnUrl != null && returnUrl.length() > 0) {
            url += "&" + "returnUrl" + "=" + URLEncoder.encode(returnUrl, "UTF-8");
        }

        getController().sendRedirect(url);
    }

    /**
     * Rendering is left entirely to the layout base class.
     */
    public void render(Writer out) throws Exception {
        super.render(out);
    }

    /**
     * This is reached through the Close link set up in initialize.
     */
    public void onClose(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // close the popup
        getController().closeWindow();
    }
}
