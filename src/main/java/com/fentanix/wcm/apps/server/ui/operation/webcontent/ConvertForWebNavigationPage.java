/*
 * Drives a page that converts one source document for the web, either by reconverting chosen
 * existing target links or by converting anew through a template picked in a popup. initialize()
 * builds the child views and looks up data providers and states, onStartPage() loads the version
 * and sets up the mode's list and links, and render() draws a single form around them. The mode is
 * navState.selectedID, compared without case against the localized labels of wsReconvert and
 * wsConvertNew. Event handlers run when forms or popups come back, and they share data across
 * requests through the window properties targetLinksXML, selectedIds, PropertiesXMLKey and
 * _web_template_state.
 */
package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.apps.server.ui.SelectObjectModule;
import com.fentanix.wcm.apps.server.ui.WcmPathNavigation;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.list.webcontent.ConvertListView;
import com.fentanix.wcm.apps.server.ui.nav.webcontent.ConvertForWebNavigation;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.webcontent.CFWUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WebContentDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConvertForWebNavigationPage extends WcmUiModule {

    /**
     * This label also serves as an option value: navState.selectedID is matched case-insensitively
     * against its localized text to pick the reconvert mode.
     */
    public static final WcmString wsReconvert =
        new WcmString("server.ConvertToWebNavigationPage.ReConvert", "Reconvert Existing");

    /**
     * This label also serves as an option value: a selectedID equal to its localized text,
     * ignoring case, picks the template-based convert-new mode.
     */
    public static final WcmString wsConvertNew =
        new WcmString("server.ConvertToWebNavigationPage.ConvertNew", "Convert New");

    public static final WcmString wsTemplateSearch =
        new WcmString("server.ConvertWebNavigationPage.TemplateSearch",
            "Browse/Search for Convert for Web Template");

    /**
     * The module name doubles as the form name; the constructor copies it into sFormName, and that
     * name is what the list XSL and the Accept submit link use.
     */
    private static final String moduleName = "convertToWebNavigationPage";

    private static final WcmString wsSourceDoc =
        new WcmString("server.ConvertToWebNavigationPage.SourceDoc", "Source Document");

    private static final WcmString wsSelectedTemplate =
        new WcmString("server.ConvertToWebNavigationPage.SelectedTemplate", "Selected Template:");

    private static final WcmString wsVersion =
        new WcmString("server.ConvertToWebNavigationPage.Version", "v");

    /**
     * The text links bar gets this pattern together with the Accept target, which is a form submit
     * in reconvert mode and a plain event URL in convert-new mode.
     */
    private static final WcmString wsAcceptText =
        new WcmString("server.ConvertToWebNavigationPage.AcceptText", "To accept changes, click {0}Accept{1}");

    private static final WcmString wsCloseText =
        new WcmString("server.ConvertToWebNavigationPage.CloseText", "To close, click {0}Close{1}");

    private static final WcmString wsSelectTemplate =
        new WcmString("server.ConvertToWebNavigationPage.SelectTemplate", "Select Template");

    private static final WcmString wsNameUndefined =
        new WcmString("global.nameUndefined", "undefined name");

    private ConvertForWebNavigation itemsView = null;

    private ConvertListView listView = null;

    private WcmTextLinksBar textLinksBar = null;

    private WcmAuthoringDataProvider adp = null;

    private WcmNavigationDataProvider ndp = null;

    private WebContentDataProvider wcdp = null;

    private WcmAuthoringState authState = null;

    /**
     * Template authoring state published by SelectTemplate.onSelectObject under
     * _web_template_state; it stays null until a template has been picked, so convert-new shows
     * Accept only once it is set.
     */
    private WcmAuthoringState tAuthorState = null;

    private WcmNavigationState navState = null;

    private SelectTemplate selectObject = null;

    private String sFormName = "";

    private WcmWorkplaceConfig config;

    private String documentVersion;

    private String returnUrl;

    /**
     * Working copy of the source's target links, kept in a window property so that edits merged by
     * onUpdateSettings and the reconvert in onAccept act on the same document across requests.
     */
    private Document targetLinksXML;

    private WcmController controller;

    /**
     * Checked link ids as a NodeList, saved in the selectedIds window property so that checkbox
     * state survives the GetInfo round trips and goes back to the list XSL.
     */
    private NodeList selectedIds;
    
    private WcmPathNavigation sourceDocPath = new WcmPathNavigation();
    /**
     * Constructs the convert for web page module.
     */
    public ConvertForWebNavigationPage() throws Exception {
        super();
        setName(moduleName);
        sFormName = moduleName;
    }

    /**
     * listView and itemsView must be built before init(), because init() adds them as children.
     * super.initialize() runs after every child except sourceDocPath has been added.
     * targetLinksXML is null here until a reconvert view has first stored it.
     */
    public void initialize() throws Exception {
        listView = new ConvertListView();
        listView.setName("ConvertDocumentListView");
        itemsView =
            new ConvertForWebNavigation(wsReconvert.toString(locale), wsConvertNew
                .toString(locale));
        itemsView.setName("ConvertDocumentOptionView");

        controller = getController();
        config = WcmWorkplaceConfig.getInstance(controller);
        init();
        super.initialize();

        targetLinksXML = (Document) getWindowProperty("targetLinksXML");

        returnUrl = controller.getPageParameter("returnUrl");

        addChild(sourceDocPath,"sourceDocPath");
    }

    /**
     * Looks up the three data providers and the global authoring and navigation states, then sets
     * up the template selector. Its popup select page gets type=convertforweb and the encoded
     * object store name of the current source document.
     */
    private void init() throws Exception {
        adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        wcdp = (WebContentDataProvider) queryDataProvider(WebContentDataProvider.TYPE);

        authState = WcmAuthoringState.getGlobalInstance(adp);
        tAuthorState = (WcmAuthoringState) adp.getWindowProperty("_web_template_state");

        navState = WcmNavigationState.getInstance(ndp);

        addChild(listView);
        addChild(itemsView);

        textLinksBar = new WcmTextLinksBar();
        addChild(textLinksBar,"textLinksBar");

        selectObject = new SelectTemplate();
        selectObject.addDataProvider(adp);
        selectObject.addDataProvider(ndp);
        addChild(selectObject,"selectObject");
        selectObject.setLabel(wsSelectedTemplate);
        selectObject.setSelectLinkLabel(wsTemplateSearch);
        selectObject.setEventTargetName(getName());

        WcmURLBuilder selectPageUrl =
            new WcmURLBuilder(getBasePath() + "/operations/SelectEntryTemplate.jsp");
        selectPageUrl.addParameter("type", "convertforweb");
        selectPageUrl.addParameter("TargetObjectStoreName", WcmEncodingUtil.encodeLabel(authState.objectStoreName));
        selectObject.setSelectPageUrl(selectPageUrl.toString());

        selectObject.setHideVersionSeries(true);
        selectObject.setHideSelectLinks(false);
        selectObject.setTitle(wsSelectTemplate);
        selectObject.setUsePopupWindow(true);
    }

    /**
     * Fills in the source version, sets up the list view, then fills the text links bar for the
     * current mode. Reconvert shows Accept and Close; convert-new shows Close and, once a template
     * is chosen, Accept; no selection shows only Close; any other value raises WcmException.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A version of 0.0 means not yet loaded, so both numbers are read from the repository and
        // written back into the shared authState. Later requests skip the query, though a document
        // whose version really is 0.0 is queried every time.
        if (authState.majorVersion == 0 && authState.minorVersion == 0) {
            Map propMap = adp.getPropertyValue(authState.objectStoreName, authState.selectedID, authState.objectType, new String[] {
                "MajorVersionNumber", "MinorVersionNumber"
            });
            authState.majorVersion = ((Integer) propMap.get("MajorVersionNumber")).intValue();
            authState.minorVersion = ((Integer) propMap.get("MinorVersionNumber")).intValue();
        }
        // For example, major 2 and minor 1 give the string 2.1, which renderModuleInfo appends to
        // the title.
        documentVersion = "" + authState.majorVersion + "." + authState.minorVersion;

        WcmObjectStorePrefs osp = config.getObjectStorePrefs(authState.objectStoreName);

        listView.setDetailedView(false);
        listView.setPageSize(config.getSitePrefs().getNavigationRowSize());
        // The returnUrl page parameter is passed on encoded in the select link.
        String pageReturnUrl = controller.getPageParameter("returnUrl");
        listView.setSelectLinkURL(getBaseUrl() + "?" + "returnUrl" + "=" + (pageReturnUrl != null ? WcmEncodingUtil.encodeURL(pageReturnUrl) : pageReturnUrl));
        listView.setShowItemsFound(true);
        listView.setDocumentNameProperty(osp.getDocumentNameProperty());
        listView.setShowStripesInMagazineView(true);

        if (navState.selectedID != null && navState.selectedID.length() != 0) {
            if (navState.selectedID.equalsIgnoreCase(wsReconvert.toString(locale))) {
                // Target links are loaded only when no window copy exists, so later requests keep
                // merged edits. A fresh load also clears selectedIds, since old checkbox ids would
                // not match the new links.
                if (targetLinksXML == null) {
                    Document linksXML = wcdp.getTargetLinksXML(authState.objectStoreName, authState.selectedID, true);

                    // clone document before it gets written into window props
                    targetLinksXML = (Document)linksXML.cloneNode(true);

                    setWindowProperty("targetLinksXML", targetLinksXML, false);
                    setWindowProperty("selectedIds", null, false);
                }

                // These XSL parameters give the list checkboxes and tell it which event target and
                // form name to post to.
                listView.setShowCheckboxColumn(true);
                listView.setXSLParameter("isCFWLinks",true);
                listView.setXSLParameter("eventTarget",getName());
                listView.setXSLParameter("formName",getFormName());
                listView.setXML(targetLinksXML);

                selectedIds = (NodeList)getWindowProperty("selectedIds",null,false,false);
                if(selectedIds != null)
                    listView.setXSLParameter("selectedIds",selectedIds);

                // In this mode Accept submits the whole form, so the checked selectCheckBox values
                // reach onAccept; a plain event URL would lose them.
                textLinksBar.addItem(wsAcceptText, getFormSubmitUrl(getFormName(),"Accept", null));
                textLinksBar.addItem(wsCloseText, getEventUrl("Close"));
            }
            else if (navState.selectedID.equalsIgnoreCase(wsConvertNew.toString(locale))) {
                // Accept appears only after a template with an object id has been selected,
                // because onAccept's wizard URL needs that template's ids.
                if (tAuthorState != null && tAuthorState.objectID != null) {
                    textLinksBar.addItem(wsAcceptText, getEventUrl("Accept"));
                }
                textLinksBar.addItem(wsCloseText, getEventUrl("Close"));
            }
            else {
                throw new WcmException(locale, "server.ConvertForWebNavigationPage.SelectedIDUnknown", "Selected option unknown: {0}", navState.selectedID);
            }
        }
        else {
            // the default view
            textLinksBar.addItem(wsCloseText, getEventUrl("Close"));
        }
    }

    /**
     * Every part is written inside one POST form, so the list checkboxes and the links bar submit
     * together. The mode test repeats the one in onStartPage; with no selection only the module
     * info and links bar are drawn.
     */
    public void render(Writer w) throws Exception {
        w.write(getEventFormTag("POST"));
        w.write(getEventFormFields());

        renderModuleInfo(w);

        if (navState.selectedID != null && navState.selectedID.equalsIgnoreCase(wsReconvert.toString(locale))) {
            listView.render(w);
        }
        else if (navState.selectedID != null && navState.selectedID.equalsIgnoreCase(wsConvertNew.toString(locale))) {
            selectObject.render(w);
        }

        textLinksBar.render(w);
        w.write("</form>");
    }

    /**
     * Builds the Source Document path line, with the label or the undefined-name text plus the
     * version, for example a label, two non-breaking spaces, the v prefix and 2.1. It adds a Get
     * Info command carrying this page as returnUrl, then draws the option view between spacer
     * images.
     */
    private void renderModuleInfo(Writer w) throws Exception {       
        sourceDocPath.getPathView().setTitle(wsSourceDoc);

        String docTitle = authState.selectedLabel;

        if (docTitle == null || docTitle.length() == 0)
            docTitle = wsNameUndefined.toString(locale);

        // include the document version
        if (documentVersion != null && documentVersion.length() > 0)
            docTitle = docTitle + "&nbsp;&nbsp;" + wsVersion + documentVersion;
        
        // The anchor has no URL and is disabled, so the document title shows as plain text rather
        // than a link.
        WcmAnchor pathAnchor = new WcmAnchor((String) null, docTitle);
        pathAnchor.setDisabled(true);
        sourceDocPath.getPathView().addAnchor(pathAnchor);
          
        // add the get info action to the path navigation title
        String sURL =
            getControllerEventUrl("GetInfo",
                "returnUrl"
                + "="
                + WcmEncodingUtil.encodeURL(getPageUrl(getBaseUrl()))
                + "&"
                + "id"
                + "="
                + authState.selectedID
                + "&"
                + "objectType"
                + "="
                + WcmParameter.getObjectTypeString(authState.objectType)
                + "&"
                + "objectStoreName"
                + "="
                + WcmEncodingUtil.encodeLabel(authState.objectStoreName));
        sourceDocPath.getCommandBar().addAnchor(sURL,
            WcmCommandString.GET_INFO,
            "images/action/GetInfo16.gif");
        // Only the title and command bar of the path view are wanted, not its navigation links.
        sourceDocPath.setRenderNavigation(false);      
        sourceDocPath.render(w);    

        // spacer
        w.write("<img alt='' border='0' width='4' height='10' src='images/web/common/Spacer.gif'/>");

        itemsView.render(w);

        w.write("<img alt='' border='0' width='4' height='16' src='images/web/common/Spacer.gif'/>");
    }

    /**
     * In reconvert mode, the ticked link ids select a subset of targetLinksXML that is
     * reconverted, and then the page closes; if nothing is ticked the request does nothing. Any
     * other mode opens the web content wizard in a popup for the chosen template and this source.
     */
    public void onAccept(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        if (navState.selectedID.equalsIgnoreCase(wsReconvert.toString(locale))) {
            String[] selectedLinkIds = request.getParameterValues("selectCheckBox");

            if( selectedLinkIds != null && selectedLinkIds.length > 0 ) {
                // The selection is saved before reconverting, so the checkboxes stay ticked if the
                // page is drawn again.
                selectedIds= WcmXSLModule.convertToNodeList(selectedLinkIds);
                setWindowProperty("selectedIds", selectedIds, false);

                // Only the ticked targets are kept in the XML passed on, so unticked links are not
                // reconverted.
                Document reconTargetLinksXML = CFWUtil.getTargetLinksXML(targetLinksXML, selectedLinkIds);
                wcdp.doReconvertExistingTargets(authState.objectStoreName, authState.selectedID, reconTargetLinksXML);
                onClose(request, response);
            }
        }
        else {
            String sTargetUrl = getBasePath() + "/wizards/WebContentEntryRunTime.jsp";

            WcmURLBuilder url =
                    new WcmURLBuilder(WcmUi.encodeWindowId(controller.getWindowId(), sTargetUrl));
            url.addParameter("objectStoreName", tAuthorState.objectStoreName, true);
            url.addParameter("id", tAuthorState.objectID);

            url.addParameter("vsId", tAuthorState.verSerID);
            url.addParameter("sourceId", authState.selectedID);

            String sourceLabel = getSourceLabel();
            if (sourceLabel != null) {
                url.addParameter("sourceLabel", sourceLabel, true);
            }

            url.addParameter("op", "StartWizard");

            url.addParameter("windowIdMode", "CREATE_POPUP");

            // for return URL
            WcmURLBuilder retUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
            retUrl.addParameter("refreshUrl", getEventUrl( "ConvertForWeb",null));

            url.addParameter("returnUrl",WcmEncodingUtil.encodeURL(retUrl.toString()));

            controller.openPopup( url.toString() );
        }
    }

    /**
     * Looks up the source document's display name, caching it per object store and source id in a
     * window property so the repository is queried only once.
     */
    private String getSourceLabel() throws Exception {
        // The cache key joins the object store name and the source id with no separator, and the
        // value is kept in a window property so the repository is read once per window.
        String sourceLabel = (String) getWindowProperty(authState.objectStoreName + authState.selectedID);

        if (sourceLabel == null) {
            WcmSitePrefs sitePrefs = config.getSitePrefs();
            // The name property is chosen per object store and object type by the site
            // preferences, so it can differ between stores.
            String nameProperty = sitePrefs.getNameProperty(authState.objectStoreName, authState.objectType);

            Document propertiesXML = adp.getProperties(authState.objectStoreName, authState.selectedID, authState.objectType,
                new String[] { nameProperty }, false);

            // Only the properties of the returned document element are searched, and the label is
            // the value of the property whose symname equals nameProperty.
            ArrayList propNodeList =
                XMLNodeUtil.getSelectNodeList(propertiesXML.getDocumentElement(),
                    "objectset/document/properties/property");

            Node labelNode = XMLNodeUtil.getChildNodeWithValue(propNodeList, "symname", nameProperty);
            sourceLabel = XMLNodeUtil.getChildNodeText(labelNode, "value");

            setWindowProperty(authState.objectStoreName + authState.selectedID, sourceLabel, false);
        }

        return sourceLabel;
    }

    /**
     * Keeps the current checkbox selection, cuts the links XML down to the one target being
     * inspected, and parks it in the controller data store. It then opens the GetInfo popup, which
     * returns through WcmCloseWindow.jsp to the UpdateSettings event so that onUpdateSettings can
     * merge the edits.
     */
    public void onGetInfo(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        String[] selectedLinkIds = request.getParameterValues("selectCheckBox");

        if( selectedLinkIds != null ) {
            selectedIds= WcmXSLModule.convertToNodeList(selectedLinkIds);
            setWindowProperty("selectedIds", selectedIds, false);
        }

        String encObjectStoreName = request.getParameter("objectStoreName");
        String objectStoreName = WcmEncodingUtil.decodeLabel(encObjectStoreName);
        String objectId = request.getParameter("id");
        String objectType = request.getParameter("objectType");
        String refernceObjectId = request.getParameter("referenceObjectId");
        String refernceObjectType = request.getParameter("referenceObjectType");

        Document linksXML = CFWUtil.getTargetLinksXML(targetLinksXML, objectId);
        // The current time makes the key unique on each call even for the same object, for example
        // objProps, the store name, the id and then the milliseconds joined together.
        String cfwXMLKey = "objProps" + objectStoreName + objectId + System.currentTimeMillis();
        controller.getDataStore().setValue(cfwXMLKey,linksXML);

        // onUpdateSettings reads the key back from this window property, since the popup's return
        // does not carry it.
        setWindowProperty("PropertiesXMLKey",cfwXMLKey , false);

        WcmURLBuilder url = new WcmURLBuilder(getControllerEventUrl("GetInfo"));
        url.addParameter("objectStoreName", encObjectStoreName);
        url.addParameter("id", objectId);
        url.addParameter("objectType", objectType);
        url.addParameter("referenceObjectId", refernceObjectId);
        url.addParameter("referenceObjectType", refernceObjectType);
        url.addParameter("PropertiesXMLKey", cfwXMLKey);
        url.addParameter("mode", 27);
        url.addParameter("windowIdMode", "CREATE_POPUP");

        WcmURLBuilder returnUrl = new WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
        returnUrl.addParameter("refreshUrl", getEventUrl( "UpdateSettings",null));

        url.addParameter("returnUrl",WcmEncodingUtil.encodeURL(returnUrl.toString()));

        controller.openPopup( url.toString() );
    }

    /**
     * Like onGetInfo it keeps the checkbox selection, but it opens GetInfo in the same window with
     * no parked links XML and passes this page's URL back as returnUrl.
     */
    public void onGetTargetInfo(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        String[] selectedLinkIds = request.getParameterValues("selectCheckBox");

        if( selectedLinkIds != null ) {
            selectedIds= WcmXSLModule.convertToNodeList(selectedLinkIds);
            setWindowProperty("selectedIds", selectedIds, false);
        }

        String encObjectStoreName = request.getParameter("objectStoreName");
        String objectId = request.getParameter("id");
        String objectType = request.getParameter("objectType");
        String mimeType = request.getParameter("mimeType");

        WcmURLBuilder url = new WcmURLBuilder(getControllerEventUrl("GetInfo"));
        url.addParameter("objectStoreName", encObjectStoreName);
        url.addParameter("id", objectId);
        url.addParameter("objectType", objectType);
        url.addParameter("mimeType", mimeType);

        url.addParameter("returnUrl",WcmEncodingUtil.encodeURL(getPageUrl()));

        controller.sendRedirect( url.toString() );
    }

    /**
     * The merge happens only when the request carries op. It takes the links XML parked by
     * onGetInfo under the key in PropertiesXMLKey and hands it with targetLinksXML to
     * CFWUtil.updateTargetLinkXML.
     */
    public void onUpdateSettings(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        String command = request.getParameter("op");
        if (command != null) {
            String cfwXMLkey = (String)getWindowProperty("PropertiesXMLKey");

            Document linksXML= (Document)controller.getDataStore().getValue(cfwXMLkey);

            CFWUtil.updateTargetLinkXML(targetLinksXML, linksXML);
        }
    }

    /**
     * Reached through the refreshUrl built in onAccept after the wizard window closes; when op is
     * present this page closes as well.
     */
    public void onConvertForWeb(HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        String command = request.getParameter("op");
        if (command != null) {
            onClose(request,response);
        }
    }

    public String getFormName() {
        return sFormName;
    }

    /**
     * Clearing the navigation state first means the next visit starts at the default view.
     * Integration client windows get a response call, where thick clients receive only
     * finalResponse and other clients receive the object identifiers from the page parameters.
     * Otherwise the page redirects to returnUrl when isLocalRedirect accepts it, and closes the
     * window when it does not.
     */
    public void onClose(HttpServletRequest request, HttpServletResponse response)
        throws Exception {

        WcmNavigationState.getInstance(ndp).clearData();

        if(IntegrationUtil.isClientWindow(controller)){
            String objectStoreName = controller.getPageParameter("objectStoreName");
            String objectId = controller.getPageParameter("id");
            String objectLabel = controller.getPageParameter("label");
            String folderId = controller.getPageParameter("folderId");
            String objectType = controller.getPageParameter("objectType");
            String vsId = controller.getPageParameter("vsId");

            Map parameters = new HashMap();
            if(IntegrationUtil.isThickClientWindow(controller)){
                parameters.put("finalResponse", "true");
            } else {
                parameters.put("objectStoreName", objectStoreName);
                parameters.put("label", objectLabel);
                parameters.put("id", objectId);
                parameters.put("objectType", objectType);
                parameters.put("folderId", folderId);
                parameters.put("vsId", vsId);
            }
            ResponseCall responseCall = IntegrationUtil.createResponseCall(controller, parameters);
            IntegrationUtil.sendResponse(controller, responseCall);
        } else {
            if (returnUrl != null && isLocalRedirect(returnUrl, request)) {
                controller.sendRedirect(returnUrl.toString());
            }
            else {
                controller.closeWindow();
            }
        }
    }

    /**
     * Accepts a URL with neither scheme nor authority, such as a relative path. It rejects any
     * scheme other than http or https. For a URL with a host it accepts only a host equal,
     * ignoring case, to the request's server name, and a URL that does not parse counts as not
     * local.
     */
    private static boolean isLocalRedirect(String url, HttpServletRequest request) {
        try {
            URI uri = new URI(url.trim());
            // A scheme-relative URL starting with two slashes has an authority but no scheme, so
            // it skips this branch and is judged by its host below.
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return true;
            }
            String scheme = uri.getScheme();
            if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            String host = uri.getHost();
            return host != null && host.equalsIgnoreCase(request.getServerName());
        }
        catch (URISyntaxException e) {
            return false;
        }
    }

    public ConvertForWebNavigation getConvertForWebNavigation() throws Exception {
        return itemsView;
    }

    public ConvertListView getItemsListView() throws Exception {
        return listView;
    }

    /*
     * Template selector that stores the selected template's authoring state
     * in a window property so that it can be used when the conversion is accepted.
     */
    public class SelectTemplate extends SelectObjectModule {
        public SelectTemplate() throws Exception {
            super();
        }

        public void initialize() throws Exception {
            super.initialize();
        }

        /**
         * infoUrl is set by the base class's onStartPage, so the hideButtons parameter can be
         * added only after that call, and only when it produced a URL.
         */
        public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
            super.onStartPage(request, response);

            if (infoUrl != null) {
                infoUrl.addParameter("hideButtons", "true");
            }
        }

        /**
         * After the base class records the selection, its authorState is published under
         * _web_template_state. That is the property init() reads into tAuthorState, which turns on
         * Accept in convert-new mode.
         */
        public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
            super.onSelectObject(request, response);
            adp.setWindowProperty("_web_template_state", authorState, false);
        }
    }
}
