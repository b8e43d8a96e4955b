package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.apps.server.ui.list.WcmAttachmentsListView;
import com.fentanix.wcm.apps.server.ui.nav.WcmAttachmentNavigation;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.WcmAttachmentUtil;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Attachments assignment
 */
public class WcmAttachmentInfoPage extends WcmUiModule implements WcmViewPanelInterface {

    private WcmEProcessDataProvider eProcessDataProvider = null;
    private WcmAuthoringDataProvider authoringDataProvider = null;
    private WcmStepElementState stepElementState = null;
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;
    private WcmAttachmentNavigation attachmentNav = null;;
    private WcmAttachmentsListView attachmentsList = null;;
    private boolean applyButtonRequired = true;
    private int  processorType;
    private WcmEProcessUtil eProcessUtil = null;
    private WcmController controller = null;
    private Locale locale;

    /**
     * Crreates the info page instance.
     * @param processorType  The eProcess Processor type (Workflow Launch or Step Processor)
     * @throws Exception  Any errors occurred.
     */
    public WcmAttachmentInfoPage(int processorType) throws Exception {
        // The children are built here, so the getters return them even before initialize runs.
        this.processorType = processorType;
        attachmentNav = new WcmAttachmentNavigation(processorType);
        attachmentsList = new WcmAttachmentsListView();
    }

    /**
     * Initializes this module.
     * @throws Exception  Any errors occurred.
     */
    public void initialize() throws Exception {

        // Both providers are found by class name, and the page cannot work without either one.
        eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        authoringDataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        if (eProcessDataProvider == null || authoringDataProvider == null)
            throw new WcmException(locale, "server.WcmAttachmentInfoPage.NoDataProvider", "No data provider", getName());
        // The attachment name and the Attachments.modified flag live in this shared step element
        // state, not in the page.
        stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
        attachmentNav.addDataProvider(eProcessDataProvider);
        attachmentsList.addDataProvider(eProcessDataProvider);
        attachmentsList.addDataProvider(authoringDataProvider);

        addChild(attachmentNav,"WcmAttachmentNavigation");
        addChild(attachmentsList,"WcmAttachmentsListView");

        controller = getController();
        locale = controller.getClientLocale();
        eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);
        // This guard registers the helper module only once per page instance, even if initialize
        // runs again. Name properties are applied only after the helper is registered and has its
        // providers.
        if (eProcessUtil == null)
        {
            eProcessUtil = new WcmEProcessUtil();
            eProcessUtil.setName("WcmEProcessUtilInfo");
            controller.registerModule(eProcessUtil);
            eProcessUtil.addDataProvider(eProcessDataProvider);
            eProcessUtil.addDataProvider(authoringDataProvider);
            setNameProperties();
        }
        // Info link mode with a returnURL of this page's base URL, so list links lead back here.
        attachmentsList.setInfoLinkMode(true);
        attachmentsList.setXSLParameter("returnURL",getBaseUrl());
        super.initialize();
    }

    /**
     * Called when the page is first retrieved from the server.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Only processor types 1 and 2 build event links or pick up an entry wizard result. Any
        // other type goes straight to the base start-page handling.
        if (processorType == 2 || processorType == 1 ) {
            String attachmentName = (String)stepElementState.getValue("attachmentName");
            if (attachmentName != null) {
                String mode = null;

                // get launch template attachments mode flag.
                Document documentXML = (Document)eProcessMultilingualUtil.getStepElementTranslated(false);
                Element elemNode = (Element)eProcessDataProvider.getParameterNode(documentXML, attachmentName);
                if (elemNode != null) mode = elemNode.getAttribute("Mode");

                // building event urls...
                if (mode != null && !mode.equals("in")) {
                    String eventURL = getEventUrl();
                    attachmentsList.setAssignLinkURL(eventURL +  "&eventName=" + "Assign");
                    attachmentsList.setAssignExternalLinkURL(eventURL +  "&eventName=" + "AssignReference");
                    attachmentsList.setUnassignLinkURL(eventURL + "&eventName=" + "Unassign");
                    // Remove, AddTemplate and AddFormTemplate are offered only for array
                    // attachments. The add handlers also throw for a non-array attachment.
                    if (eProcessUtil.getAttachmentArrayType(attachmentName)) {
                        attachmentsList.setRemoveLinkURL(eventURL + "&eventName=" + "Remove");
                        attachmentsList.setAddTemplateLinkURL(eventURL + "&eventName=" + "AddTemplate");
                        attachmentsList.setAddFormTemplateLinkURL(eventURL + "&eventName=" + "AddFormTemplate");
                    }
                    attachmentsList.setReplaceTemplateLinkURL(eventURL + "&eventName=" + "ReplaceTemplate");
                    attachmentsList.setReplaceFormTemplateLinkURL(eventURL + "&eventName=" + "ReplaceFormTemplate");
                    Document formTemplateXML = eProcessUtil.getDocumentFormTemplateAttachmentsXML(attachmentName);
                    if (formTemplateXML != null)
                        attachmentsList.setXSLParameter("formTemplateXML", formTemplateXML);
                }

                // process object from authoring entry wizard...
                WcmAuthoringState authorState = WcmAuthoringState.getGlobalInstance(authoringDataProvider,"_entryWizardAuthState");
                // The key is scoped per launch or step, for example "launch.<workflow
                // version>.executedAdd" or "step.<work object number>.executedAdd". An override
                // that returns null or empty falls back to plain "executedAdd".
                String executeAddKey = getExecuteKey();
                if (executeAddKey != null && executeAddKey.length() > 0)
                    executeAddKey = executeAddKey + ".executedAdd";
                else
                    executeAddKey = "executedAdd";
                // The entry wizard state is one global instance under "_entryWizardAuthState", so
                // the per-key flag keeps each launch or step to its own result.
                Boolean executeAdd = (Boolean)authorState.getValue(executeAddKey);
                if (executeAdd != null && executeAdd.booleanValue()) {
                    // The flag is cleared before the add, so a page refresh cannot add the same
                    // object twice. If addAttachment throws, the flag still stays cleared and the
                    // object is not retried.
                    authorState.setValue(executeAddKey,null);
                    String objectStoreName = authorState.objectStoreName;
                    String objectId = authorState.selectedID;
                    String verSerId = null;
                    String objectType = WcmParameter.getObjectTypeString(authorState.objectType);
                    if (objectStoreName != null && objectType != null) {
                        // A document is stored by its version series with the object id "current",
                        // so the doc id is first resolved to its version series id. Other object
                        // types keep their id and get a null version series id.
                        if (objectType.equals("document")) {
                            verSerId = authoringDataProvider.getVersionSeriesIDFromDocID(objectStoreName, objectId);
                            objectId = "current";
                        }
                        addAttachment(attachmentName,objectStoreName,objectId,verSerId,objectType);
                    }
                }
            }
        }

        super.onStartPage(request,response);
    }

    /**
     * The same key goes into the entry wizard URL and the form template mode. onStartPage then
     * looks for the wizard's completion flag under this key plus ".executedAdd". Type 2 keys by
     * workflow version, and every other type by work object number.
     */
    protected String getExecuteKey() {
        String executeAddKey = null;
        if (processorType == 2)
            executeAddKey =  "launch." + stepElementState.getWorkflowVersion();
        else
            executeAddKey =  "step." + stepElementState.getWorkObjectNumber();
        return executeAddKey;
    }

    /**
     * Renders the top level html for this module.
     * @param w The output writer
     * @throws Exception  Any errors found
     */
    public void render(Writer w) throws Exception {
        attachmentNav.render(w);
        w.write("<br>");
        attachmentsList.render(w);
    }

    /**
     * Handles the Assign attachment link.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onAssign(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String id = request.getParameter("id");
        // attitemId marks which list item the chosen object will fill. addAttachment and
        // addReferenceAttachment read it as the reference id and clear it once the item is added.
        eProcessDataProvider.setModuleProperty("attitemId", id);
        setApplyButtonRequired(true);
        // A random window name gives each assignment its own popup.
        getController().openPopup(buildSelectObjectURL(), WcmEncodingUtil.getRandomNumber(), 800, 600, true);
    }

    /**
     * Handles the assign reference link.
     * @param request The servlet request
     * @param response The servlet response
     * @throws Exception Any errors occurred.
     */
    public void onAssignReference(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String id = request.getParameter("id");
        eProcessDataProvider.setModuleProperty("attitemId", id);
        setApplyButtonRequired(true);
        getController().openPopup(buildSelectFileURL(), WcmEncodingUtil.getRandomNumber(), 800, 360, true);
    }

    /**
     * Handles the AddTemplate link.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onAddTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String attachmentName = (String)stepElementState.getValue("attachmentName");
        if (attachmentName != null) {
            if (!eProcessUtil.getAttachmentArrayType(attachmentName))
                throw new WcmException(locale, "server.WcmAttachmentInfoPage.NotAttachmentArray", "Attachment must be of type array", attachmentName);

            // get parameters
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            String mimeType = request.getParameter("mimeType");
            // An add clears attitemId, so the new object is not tied to an existing item.
            eProcessDataProvider.setModuleProperty("attitemId",null);


            getController().openPopup(WcmAttachmentUtil.getEntryWizardURL(this, objectStoreName, verSerId, objectId, objectType, mimeType, getExecuteKey()), WcmEncodingUtil.getRandomNumber(), 800, 600, true);
        }
    }

    /**
     * Handles the ReplaceTemplate link.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onReplaceTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String attachmentName = (String)stepElementState.getValue("attachmentName");
        if (attachmentName != null) {

            // get parameters
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            String mimeType = request.getParameter("mimeType");
            // A replace targets the existing item, taking its id and falling back to the version
            // series id when the id is missing or empty.
            if (objectId != null && objectId.length() > 0)
                eProcessDataProvider.setModuleProperty("attitemId",objectId);
            else
                eProcessDataProvider.setModuleProperty("attitemId",verSerId);

            getController().openPopup(WcmAttachmentUtil.getEntryWizardURL(this, objectStoreName, verSerId, objectId, objectType, mimeType, getExecuteKey()), WcmEncodingUtil.getRandomNumber(), 800, 600, true);
        }
    }

    /**
     * Handles the AddFormTemplate link.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onAddFormTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String attachmentName = (String)stepElementState.getValue("attachmentName");
        if (attachmentName != null) {
            if (!eProcessUtil.getAttachmentArrayType(attachmentName))
                throw new WcmException(locale, "server.WcmAttachmentInfoPage.NotAttachmentArray", "Attachment must be of type array", attachmentName);

            // get parameters
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            eProcessDataProvider.setModuleProperty("attitemId",null);

            // launch add form window...
            String randomNumber = WcmEncodingUtil.getRandomNumber();
            String executeAddKey = getExecuteKey();
            // For example, an execute key "step.42" gives the mode "attachments.step.42".
            String mode = "attachments." + executeAddKey;
            String formUrl = WcmAttachmentUtil.getFormTemplateURL(this, objectStoreName, verSerId, objectId, objectType, mode, randomNumber);
            getController().openPopup(formUrl, randomNumber, 660, 800, true);
        }
    }

    /**
     * Handles the ReplaceFormTemplate link.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onReplaceFormTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String attachmentName = (String)stepElementState.getValue("attachmentName");
        if (attachmentName != null) {

            // get parameters
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");

            // launch replace form window...
            String randomNumber = WcmEncodingUtil.getRandomNumber();
            String executeAddKey = getExecuteKey();
            String mode = "attachments." + executeAddKey;
            String formUrl = WcmAttachmentUtil.getFormTemplateURL(this, objectStoreName, verSerId, objectId, objectType, mode, randomNumber);
            // Same rule as the template replace: the item id wins, and the version series id is
            // used only when the id is missing or empty.
            if (objectId != null && objectId.length() > 0)
                eProcessDataProvider.setModuleProperty("attitemId",objectId);
            else
                eProcessDataProvider.setModuleProperty("attitemId",verSerId);

            getController().openPopup(formUrl, randomNumber, 660, 800, true);
        }
    }

    /**
     * Handles the Unassign attachment link.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onUnassign(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String attachmentName = (String)stepElementState.getValue("attachmentName");
        if (attachmentName != null) {
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            String position = request.getParameter("position");

            removeAttachment(attachmentName,objectStoreName,objectId,verSerId,objectType,position,true);
            setApplyButtonRequired(true);
        }
    }

    /**
     * Handles the Remove link.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onRemove(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String attachmentName = (String)stepElementState.getValue("attachmentName");
        if (attachmentName != null) {
            String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
            String verSerId = request.getParameter("vsId");
            String objectId = request.getParameter("id");
            String objectType = request.getParameter("objectType");
            String position = request.getParameter("position");

            removeAttachment(attachmentName,objectStoreName,objectId,verSerId,objectType,position,false);
            setApplyButtonRequired(true);
        }
    }
    /**
     * Adds the current attachment
     * @param attachmentName The attachment name
     * @param objectStoreName The object store name
     * @param objectId The document id
     * @param verSerId The version series id
     * @param objectType The object type
     * @throws Exception Any errors occurred
     */
    public void addAttachment(String attachmentName, String objectStoreName, String objectId, String verSerId, String objectType) throws Exception {
        // Only the data provider is looked up lazily here. stepElementState and eProcessUtil must
        // already have been set by initialize.
        if (eProcessDataProvider == null)
            eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        // This throws when the step element has no list under this name. On success it sets
        // Attachments.modified, which is what makes panelFinish and setPageInfo write the list
        // back.
        Document attachListXML = (Document)stepElementState.getAttachmentList(attachmentName);
        if (attachListXML != null) {
            String refId = (String)eProcessDataProvider.getModuleProperty("attitemId");
            eProcessUtil.addAttachmentItemXML(objectStoreName,objectId,verSerId,objectType,refId,attachmentName,attachListXML);
            stepElementState.setValue("Attachments.modified",Boolean.TRUE);
            eProcessDataProvider.setModuleProperty("attitemId",null);
        } else {
            throw new WcmException(locale, "server.WcmAttachmentInfoPage.NoAttachment", "No attachment.");
        }
    }

    /**
     * Adds an external attachment
     * @param attachmentName The attachment name
     * @param type The external type
     * @param path The path or url
     * @throws Exception Any errors occurred
     */
    public void addReferenceAttachment(String attachmentName, String type, String path) throws Exception {
        if (eProcessDataProvider == null)
            eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        Document attachListXML = (Document)stepElementState.getAttachmentList(attachmentName);
        if (attachListXML != null) {
            String refId = (String)eProcessDataProvider.getModuleProperty("attitemId");
            eProcessUtil.addReferenceAttachmentItemXML(type,path,refId,attachmentName,attachListXML);
            stepElementState.setValue("Attachments.modified",Boolean.TRUE);
            eProcessDataProvider.setModuleProperty("attitemId",null);
        } else {
            throw new WcmException(locale, "server.WcmAttachmentInfoPage.NoAttachment", "No attachment.");
        }
    }

    /**
     * Removes an attachment
     * @param attachmentName The attachment name
     * @param objectStoreName The object store name
     * @param objectId The document id
     * @param verSerId The version series id
     * @param objectType The object type
     * @param position The position of the item in the attachment list
     * @param unassign Whether to only unassign the item instead of removing it
     * @throws Exception Any errors occurred
     */
    public void removeAttachment(String attachmentName, String objectStoreName, String objectId, String verSerId, String objectType, String position, boolean unassign) throws Exception {
        // Unlike the add methods, removal neither reads nor clears attitemId.
        Document attachListXML = (Document)stepElementState.getAttachmentList(attachmentName);
        if (attachListXML != null) {
            eProcessUtil.removeAttachmentItemXML(objectStoreName,objectId,verSerId,objectType,position,unassign,attachmentName,attachListXML);
            stepElementState.setValue("Attachments.modified",Boolean.TRUE);
        } else {
            throw new WcmException(locale, "server.WcmAttachmentInfoPage.NoAttachment", "No attachment.");
        }
    }

    /**
     * Handles the selected object.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onSelectObject(HttpServletRequest request, HttpServletResponse response) throws Exception {

        WcmURLBuilder url;

        // get parameters
        String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
        String objectId = request.getParameter("id");
        String verSerId = request.getParameter("vsId");
        String objectType = request.getParameter("objectType");

         // Without a store name and object type nothing is added, but the popup is still closed
         // through the redirect below.
         if (objectStoreName != null && objectType != null) {
            String attachmentName = (String)stepElementState.getValue("attachmentName");
            if (attachmentName == null)
                throw new WcmException(locale, "server.WcmAttachmentInfoPage.NoAttachment", "No attachment.");

            addAttachment(attachmentName,objectStoreName,objectId,verSerId,objectType);

        }
        // redirect to close window page
        url = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), getBasePath() + "/WcmCloseWindow.jsp"));
        // For example, base?eventTarget=X&eventName=pseudo, plus &windowId=w2 for any window other
        // than "mainWindow". The whole URL is encoded again as one parameter of the close window
        // page.
        String refreshUrl =  getBaseUrl() + "?" +
                "eventTarget" + "=" + getModuleProperty("eventTarget") + "&" +
                "eventName" + "=" + "pseudo";
        String windowId = controller.getWindowId();
        if (!windowId.equals("mainWindow")) {
            refreshUrl = refreshUrl + "&" + "windowId" + "=" + windowId;
        }
        url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl));
        response.sendRedirect(url.toString());
    }

    /**
     * Handles the selected File.
     * @param request  The servlet request
     * @param response The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void onSelectFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // get parameter
        String type = request.getParameter("type");
        String path = WcmEncodingUtil.decodeLabel(request.getParameter("path"));

        // A null type or path adds nothing and throws nothing. No redirect is sent either way.
        if (type != null && path != null) {
            String attachmentName = (String)stepElementState.getValue("attachmentName");
            if (attachmentName == null)
                throw new WcmException(locale, "server.WcmAttachmentInfoPage.NoExtAttachment", "No external attachment.");

            addReferenceAttachment(attachmentName,type,path);
        }
    }

    /**
     * Generates a URL to this module that will select an object packaged in process data.
     * @return The URL
     * @throws Exception   Any errors found
     */
    public String buildSelectObjectURL() throws Exception {
        WcmString titlePath = new WcmString(locale, "server.WcmAttachmentInfoPage.AssignAttachment", "Assign Attachment");
        // Only the title is encoded. selectUrl is appended as is.
        return getPageUrl(getBasePath() + "/operations/WcmSelectObject.jsp",
                "selectUrl" + "=" + getBaseUrl() + "&" +
                "selectEventName" + "=" + "SelectObject" + "&" +
                "selectEventTarget" + "=" + getName() + "&" +
                "selectMode" + "=" + "allObjects" + "&" +
                "path" + "=" +  WcmEncodingUtil.encodeLabel(titlePath.toString()));
    }

    /**
     * Generates a URL to this module that will select a file for external reference.
     * @return The URL
     * @throws Exception   Any errors found
     */
    public String buildSelectFileURL() throws Exception {
        WcmString titlePath = new WcmString(locale, "server.WcmAttachmentInfoPage.AssignUNCAttachment", "Assign UNC/URL Attachment");
        return getPageUrl(getBasePath() + "/operations/WcmSelectFile.jsp",
                "selectUrl" + "=" + getBaseUrl() + "&" +
                "selectEventName" + "=" + "SelectFile" + "&" +
                "selectEventTarget" + "=" + getName() + "&" +
                "path" + "=" +  WcmEncodingUtil.encodeLabel(titlePath.toString()));
    }

    /**
     * Returns whether the attachment is for an array of attachments.
     * @param attachmentName   The name of the attachment
     * @return True if an array of attachments
     */
    public boolean getAttachmentIsArray(String attachmentName)  throws Exception {
        return eProcessUtil.getAttachmentArrayType(attachmentName);
    }

    /**
     * Sets the submit button required flag.
     * @param applyButtonRequired   The submit button required flag
     */
    public void setApplyButtonRequired(boolean applyButtonRequired) {
        this.applyButtonRequired = applyButtonRequired;
    }

    /**
     * Returns the attachment navigation object.
     * @return The attachment navigation object
     */
    public WcmAttachmentNavigation getAttachmentNavigation() {
        return attachmentNav;
    }

    /**
     * Returns the attachment list object.
     * @return The attachment list object
     */
    public WcmAttachmentsListView getAttachmentsListView() {
        return attachmentsList;
    }

    /**
     * Saves the state of this module.
     * @param request   The servlet request
     * @param response   The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    /**
     * Finishes the page, package data for return to the process engine.
     * @param request   The servlet request
     * @param response   The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Processor type 1 passes true and every other type passes false. The flag is reset
        // afterwards, so a second finish without new changes writes nothing.
        if (isModified()) {
            if (processorType == 1)
                eProcessMultilingualUtil.setStepElementAttachmentsTranslated(true);
            else
                eProcessMultilingualUtil.setStepElementAttachmentsTranslated(false);
            stepElementState.setValue("Attachments.modified",Boolean.FALSE);
        }
    }

    /**
     * Convenience method to set the context information for the page.
     * @param request   The servlet request
     * @param response   The servlet response
     * @throws Exception  Any errors occurred.
     */
    public void setPageInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (eProcessDataProvider == null)
            eProcessDataProvider = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        if (stepElementState == null)
            stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
        // The locale and multilingual helper are rebuilt only when missing, so an existing helper
        // keeps its locale.
        if (eProcessMultilingualUtil == null) {
            locale = controller.getClientLocale();
            eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);
        }
        // Unlike panelFinish, this always passes false, whatever the processor type.
        if (isModified()) {
            eProcessMultilingualUtil.setStepElementAttachmentsTranslated(false);
            stepElementState.setValue("Attachments.modified",Boolean.FALSE);
        }
    }

    /**
     * The name properties come from the site's default object store preferences and are passed to
     * the helper only when it exists.
     */
    private void setNameProperties() throws Exception {
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        WcmObjectStorePrefs prefs = config.getSitePrefs().getDefaultObjectStorePrefs();
        if (eProcessUtil != null)
            eProcessUtil.setNameProperties(prefs.getDocumentNameProperty(), prefs.getFolderNameProperty(), prefs.getCustomObjectNameProperty());
    }

    /**
     * Returns whether the page XML has been modified by the user.
     * @return True if modified
     */
    public boolean isModified() throws Exception {
         // An absent flag counts as unmodified.
         Boolean modified = (Boolean)stepElementState.getValue("Attachments.modified");
        if (modified != null)
            return modified.booleanValue();
        return false;
    }

    /**
     * Returns whether the submit button required flag.
     * @return True if required
     */
    public boolean isApplyButtonRequired() throws Exception {
        // Processor type 1 always uses the flag. Other types use it only when a FormState exists
        // for the authoring provider, and otherwise report false. The flag starts true and is only
        // ever set to true here.
        if (processorType == 1 || FormState.getGlobalInstance(authoringDataProvider) != null)
            return applyButtonRequired;
        else
            return false;
    }
}
