/*
 * Shows one work item (identified by a work object number) as a multi-panel info module and offers
 * actions on it. initialize reads the page parameters and resolves a return URL. It stores the
 * return URL, wobNum and queueName as class properties on the shared eProcess data provider, then
 * adds a properties panel and an attachments panel that both use that provider. onStartPage
 * fetches the translated step element, turns known fetch failures into user-facing errors, adds
 * breadcrumb labels and builds action buttons from the queue type and step element attributes. The
 * event handlers act on the step element and then leave through the stored return URL.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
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

public class WcmQueueInfo extends WcmInfoModule {

    /**
     * Localized strings, each a resource key plus default English text; the title and the two
     * panel labels are fixed once for the module.
     */
    private static final WcmString wsTitle = new WcmString("server.WcmQueueInfo.TaskInformation", "Task Information");
    private static final WcmString wsProperties = new WcmString("server.WcmQueueInfo.PropertiesView", "Properties");
    private static final WcmString wsAttachments = new WcmString("server.WcmQueueInfo.AttachmentsView", "Attachments");

    private static final WcmString wsEmptySubject = new WcmString("server.WcmQueueInfo.UndefinedSubject",
    "[undefined subject]");

    private static final WcmString wsEmptyStepName = new WcmString("server.WcmQueueInfo.UndefinedStepName",
    "[undefined step name]");

    /**
     * Given to setExitLinkText in initialize; its {0} and {1} placeholders sit around the word
     * Exit.
     */
    private static final WcmString wsExitMessage = new WcmString("server.WcmQueueInfo.ExitMessage",
    "To exit Task Information, click {0}Exit{1}");

    // Helper data provider
    private WcmEProcessDataProvider eProcessDataProvider;
    /**
     * Created in initialize from the eProcess provider and the client locale; onStartPage uses it
     * to fetch the step element in that locale.
     */
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;
    private WcmAuthoringDataProvider authoringDataProvider;
    // view panels
    private WcmQueuePropsInfoPage queuePropsInfoPage;
    private WcmAttachmentInfoPage attachmentInfoPage;

    /**
     * Copied from page parameters in initialize; queueName and stepName are stored decoded and are
     * encoded again when the processor URL is built.
     */
    private String queueName;
    private String wobNum;
    private String queueType;
    private String stepProcId;
    private String stepName;
    /**
     * Raw request strings, parsed only when the open-processor popup is sized; null or empty falls
     * back to 600 high by 800 wide.
     */
    private String height;
    private String width;

    private Locale locale;


    @Override
    public void initialize() throws Exception {
        // Both providers are looked up by fully qualified class name.
        eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        WcmController controller = getController();
        locale = controller.getClientLocale();
        eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);
        queueName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("queueName"));
        wobNum = controller.getPageParameter("wobNum");
        queueType = controller.getPageParameter("queueType");
        stepProcId = controller.getPageParameter("stepProcId");
        stepName = WcmEncodingUtil.decodeLabel(controller.getPageParameter("stepName"));
        height = controller.getPageParameter("height");
        width = controller.getPageParameter("width");
        // An explicit returnUrl parameter wins over _responseURL, and a URL that isControllerlocal
        // does not accept as a local target is discarded, so only local targets are ever stored.
        String returnUrl = controller.getPageParameter("returnUrl");
        if (returnUrl == null) {
            returnUrl = controller.getPageParameter("_responseURL");
        }
        if (returnUrl != null && !controller.isLocalTarget(returnUrl)) {
            returnUrl = null;
        }
        // A work object number is mandatory; the check runs before any class property is written,
        // so a failed request leaves the stored state untouched.
        if (wobNum == null) {
            throw new WcmException(locale, "server.WcmWcmQueueInfo.NoWorkObjectNumber", "No work object number.");
        }
        // A new return URL is persisted as a class property so that later event requests (move,
        // return, exit, complete), which do not carry it, can still redirect; without one, the
        // previously stored value is read back.
        if (returnUrl != null) {
            eProcessDataProvider.setClassProperty("queueinfo.returnurl", returnUrl);
        } else {
            returnUrl = (String) eProcessDataProvider.getClassProperty("queueinfo.returnurl");
        }
        // WcmQueuePropsInfoPage reads these two class properties in its own initialize to choose
        // between step element and roster element display, so they must be set before the panels
        // are added.
        eProcessDataProvider.setClassProperty("wobNum", wobNum);
        eProcessDataProvider.setClassProperty("queueName", queueName);
        setMultiPanelModuleTitle(wsTitle);
        setExitLinkText(wsExitMessage);
        // The constructor's default name is replaced with "stepProps"; the panel shares this
        // module's eProcess provider.
        queuePropsInfoPage = new WcmQueuePropsInfoPage();
        queuePropsInfoPage.setName("stepProps");
        queuePropsInfoPage.addDataProvider(eProcessDataProvider);
        addPanel(queuePropsInfoPage, wsProperties, wsProperties);
        // The attachments panel needs both the eProcess and the authoring provider and shows no
        // apply button.
        attachmentInfoPage = new WcmAttachmentInfoPage(3);
        attachmentInfoPage.setApplyButtonRequired(false);
        attachmentInfoPage.setName("stepAttachments");
        attachmentInfoPage.addDataProvider(eProcessDataProvider);
        attachmentInfoPage.addDataProvider(authoringDataProvider);
        addPanel(attachmentInfoPage, wsAttachments, wsAttachments);

        // Runs only after both panels are added, so the base initialization sees them.
        super.initialize();

        // Subscribes to the global Complete event, which is handled by onComplete below.
        subscribeGlobalEvent("Complete");
    }

    @Override
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        WcmController controller = getController();
        // Read from this request rather than from the stored class property, and used only as the
        // back link on error pages; a non-local value is dropped as in initialize.
        String returnURL = controller.getPageParameter("returnUrl");
        if (returnURL != null && !controller.isLocalTarget(returnURL)) {
            returnURL = null;
        }

        Document documentXML = null;
        try {
            documentXML = (Document) eProcessMultilingualUtil.getStepElementTranslated(
            		queueName, wobNum, true, false);
        } catch (WcmException e) {
            WcmException we = null;
            // Maps provider error keys: a missing roster or step element becomes "task no longer
            // available" with queue name and wob number; a failed lock-owner lookup is re-raised
            // under the same key with the wob number; a locked-by error is re-keyed but keeps the
            // original message; any other key, including null, is rethrown unchanged.
            String key = e.getKey();
            if (key != null && (key.equals("toolkit.WcmEProcessDataProvider.UnableRosterElement")
            || key.equals("toolkit.WcmEProcessDataProvider.UnableStepElement"))) {
                we = new WcmException(locale, "server.WcmMilestoneInfo.WorkItemNotAvailable",
                "The task is no longer available; it might have already been processed. Return and refresh the {0}.(wob number:{1})",
                queueName, wobNum);
                // The error page links back to the request's local return URL with the window id
                // encoded, or otherwise offers a script link that closes the window.
                if (returnURL != null) {
                    we.setReturnUrl(WcmUi.encodeWindowId(controller.getWindowId(), returnURL));
                } else {
                    we.setReturnUrl("javascript:window.close()");
                }
                throw we;
            } else if (key != null && key.equals("toolkit.WcmEProcessDataProvider.StepElementFailureLocked")) {
                we = new WcmException(locale, "toolkit.WcmEProcessDataProvider.StepElementFailureLocked",
                "Unable to retrieve the locked user name for step element (wob number:{0}).", wobNum);
                if (returnURL != null) {
                    we.setReturnUrl(WcmUi.encodeWindowId(controller.getWindowId(), returnURL));
                } else {
                    we.setReturnUrl("javascript:window.close()");
                }
                throw we;
            } else if (key != null && key.equals("toolkit.WcmEProcessDataProvider.StepElementIsLockedBy")) {
                we = new WcmException(locale, "server.WcmQueueInfo.StepElementIsLockedBy",
                e.getMessage());
                if (returnURL != null) {
                    we.setReturnUrl(WcmUi.encodeWindowId(controller.getWindowId(), returnURL));
                } else {
                    we.setReturnUrl("javascript:window.close()");
                }
                throw we;
            } else {
                throw e;
            }
        }
        // Breadcrumb labels are added only when a step element was obtained.
        if (documentXML != null) {
            String eventUrl = getEventUrl();
            String fieldSubject = "F_Subject";
            // The subject is the first value of the authored field F_Subject; a null array or a
            // null first value shows the undefined-subject placeholder instead.
            String[] subject = eProcessDataProvider.getParameterValuesByAuthoredName(documentXML, fieldSubject);
            WcmAnchor subjectAnchor;
            if (subject != null && subject[0] != null) {
                // Wrapping the raw value in a "{0}" WcmString lets it take the same WcmString type
                // as the placeholder strings.
                subjectAnchor = new WcmAnchor(eventUrl, new WcmString(locale, "server.WcmQueueInfo.Name", "{0}", subject[0]));
            } else {
                subjectAnchor = new WcmAnchor(eventUrl, wsEmptySubject);
            }
            // Disabled, so the subject and step name act as plain path labels rather than links.
            subjectAnchor.setDisabled(true);
            getPathView().addAnchor(subjectAnchor);
            WcmAnchor stepAnchor;
            // An empty step name shows the undefined-step-name placeholder.
            if (stepName.length() > 0) {
                stepAnchor = new WcmAnchor(eventUrl, new WcmString(locale, "server.WcmQueueInfo.Name", "{0}", stepName));
            } else {
                stepAnchor = new WcmAnchor(eventUrl, wsEmptyStepName);
            }
            stepAnchor.setDisabled(true);
            getPathView().addAnchor(stepAnchor);
        }
        //add actions
        WcmURLBuilder basePathUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(),
        getBasePath() + "/WcmCloseWindow.jsp"));
        // This close-window page becomes the processor's returnUrl and carries this module's
        // encoded base URL as its refreshUrl parameter.
        basePathUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getBaseUrl()));

        // Built by concatenation: queueName and stepName go through encodeLabel and the
        // close-window URL through encodeURL, while wobNum and stepProcId are appended as
        // received.
        String url = getBasePath() + "/getProcessor" + "?" + "processorType" + "=" + "step" + "&" +
        "queueName" + "=" + WcmEncodingUtil.encodeLabel(queueName) + "&" +
        "wobNum" + "=" + wobNum + "&" + "stepName" + "=" + WcmEncodingUtil.encodeLabel(stepName) + "&" + "stepProcId" + "=" + stepProcId + "&" +
        "returnUrl" + "=" + WcmEncodingUtil.encodeURL(basePathUrl.toString());

        WcmIconAnchor openAnchor = new WcmIconAnchor(url, WcmCommandString.OPEN_PROCESSOR, "images/action/OpenProcessor16.gif", locale);
        openAnchor.setToolTip(WcmCommandString.OPEN_PROCESSOR);
        openAnchor.setAltImageLabel(WcmCommandString.OPEN_PROCESSOR);
        // The processor opens in a popup window, sized below from the height and width parameters.
        openAnchor.setPopup(true);

        // A non-numeric height or width makes Integer.parseInt throw NumberFormatException, which
        // aborts page setup.
        if ((height == null) || (height.length() <= 0)) {
            openAnchor.setWindowHeight(600);
        } else {
            int iHeight = (Integer.parseInt(height));
            openAnchor.setWindowHeight(iHeight);
        }

        if ((width == null) || (width.length() <= 0)) {
            openAnchor.setWindowWidth(800);
        } else {
            int iWidth = (Integer.parseInt(width));
            openAnchor.setWindowWidth(iWidth);
        }

        addActionButton(openAnchor);

        // Move to inbox is offered only when queueType equals "Process" exactly, case-sensitively;
        // its event URL carries eventName=Move, which reaches onMove.
        if (queueType != null && queueType.equals("Process")) {
            WcmIconAnchor iconAnchor = new WcmIconAnchor(getEventUrl() + "&eventName=Move",
            WcmCommandString.MOVE_TO_INBOX,
            "images/action/MoveToInbox16.gif",
            locale);
            iconAnchor.setAltImageLabel(WcmCommandString.MOVE_TO_INBOX);
            iconAnchor.setToolTip(WcmCommandString.MOVE_TO_INBOX);
            this.addActionButton(iconAnchor);
        }

        //determine if action is available to allow reassign
        Element stepElement = documentXML == null ? null : (Element) eProcessDataProvider.getStepElementNode(documentXML);
        // With no document there is no step element, so neither the reassign nor the return button
        // is added; an absent DOM attribute yields an empty string, which does not match "true".
        String sAttribute = stepElement == null ? null : stepElement.getAttribute("CanReassign");
        if (sAttribute != null && WcmString.compare(sAttribute, "true") == 0) {
            // The Reassign event URL routes a click to onReassign.
            WcmEventURL reassignUrl = new WcmEventURL(this, "Reassign", null);
            WcmIconAnchor reassignAnchor = new WcmIconAnchor(reassignUrl.toString(),
            WcmCommandString.REASSIGN,
            "images/action/Reassign16.gif",
            locale);
            addActionButton(reassignAnchor);
        }

       //determine if action is available to allow Return to sender
       sAttribute = stepElement == null ? null : stepElement.getAttribute("CanReturnToSource");
       if (sAttribute != null && WcmString.compare(sAttribute, "true") == 0) {
           // Registered by event name "ReturnToSender", which is handled by onReturnToSender.
           addActionButton(WcmCommandString.RETURN, "images/action/Return16.gif",
          		 "ReturnToSender", null);
       }

        // Called last, after all path labels and action buttons are registered.
        super.onStartPage(request, response);
    }

    @Override
    public void render(Writer w) throws Exception {
        super.render(w);
    }

    public void onMove(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The return URL is read before resetClassProperties runs; the step element is then locked
        // before it is moved to the inbox.
        String returnUrl = (String) eProcessDataProvider.getClassProperty("queueinfo.returnurl");
        WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
        stepElementState.getVWStepElement().doLock(true);
        eProcessDataProvider.doStepElementMoveToInbox();
        eProcessDataProvider.resetClassProperties(true);
        getController().sendRedirect(returnUrl);
    }

    /**=====================================================
    * Method onReturnToSender returns the locked step element to its source
    * and redirects to the stored return url.
    =======================================================*/
    public void onReturnToSender(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Follows the same order as onMove: read the return URL, lock the step element, return it to
    // its source, reset the class properties, redirect.
    String returnUrl = (String) eProcessDataProvider.getClassProperty("queueinfo.returnurl");
    WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
    stepElementState.getVWStepElement().doLock(true);
     eProcessDataProvider.doStepElementReturn();
     eProcessDataProvider.resetClassProperties(true);
     getController().sendRedirect(returnUrl);
    }


    public void onReassign(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The current panel is saved, validated and finished before the step element parameters
        // are set, so panel edits are applied first; the properties panel's save and finish do
        // nothing.
        getCurrentViewPanel().panelSave(request, response);
        if (currentModule instanceof WcmPanelValidationInterface) {
            ((WcmPanelValidationInterface) currentModule).panelValidate();
        }
        getCurrentViewPanel().panelFinish(request, response);
        eProcessDataProvider.setStepElementParameters("allTypes");
        WcmURLBuilder returnUrl = null;
        WcmURLBuilder refreshUrl = null;
        String basePath = getBasePath();
        // Call the WcmStepReassign.jsp
        String sStepReassignUrl = getPageUrl(basePath + "/eprocess/stepprocs/html/ootb/WcmStepReassign.jsp", null);
        WcmURLBuilder reassignUrl = new WcmURLBuilder(sStepReassignUrl);
        // refresh url fires the Reassigned event on this module
        refreshUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), this.getBaseUrl()));
        refreshUrl.addParameter("eventTarget", getName());
        refreshUrl.addParameter("eventName", "Reassigned");
        //return url
        returnUrl = new WcmURLBuilder(this.getBasePath() + "/WcmCloseWindow.jsp");
        returnUrl.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(refreshUrl.toString()));
        reassignUrl.setParameter("returnUrl", WcmEncodingUtil.encodeURL(returnUrl.toString()));
        // Opens the reassign page in a popup named Step_Reassign, 800 wide and 500 high.
        getController().openPopup(reassignUrl.toString(), "Step_Reassign", 800, 500, true);

    }

    public void onReassigned(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String returnUrl = null;
        WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
        // Acts only when the global step element state no longer holds a step element; otherwise
        // the page stays as it is. A web-based window gets a cancelled response; otherwise the
        // user is redirected to the stored return URL if one exists.
        if (stepElementState.getVWStepElement() == null) {
            if (IntegrationUtil.isWebBasedWindow(controller)) {
                IntegrationUtil.sendCancelledResponse(controller);
            } else {
                returnUrl = (String) eProcessDataProvider.getClassProperty("queueinfo.returnurl");
                if (returnUrl != null) {
                    getController().sendRedirect(returnUrl);
                }
            }
        }
    }

    public void onComplete(GlobalEvent ge) throws Exception {
        // In a non-web-based window the redirect is requested through the global event rather than
        // sent directly.
        if (IntegrationUtil.isWebBasedWindow(controller)) {
            IntegrationUtil.sendCancelledResponse(controller);
        } else {
            String returnUrl = (String) eProcessDataProvider.getClassProperty("queueinfo.returnurl");
            ge.requestRedirect(returnUrl);
        }
    }

    public void onExit(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Passes false to resetClassProperties, where onMove and onReturnToSender pass true, and
        // reads the return URL after the reset.
        eProcessDataProvider.resetClassProperties(false);
        if (IntegrationUtil.isWebBasedWindow(controller)) {
            IntegrationUtil.sendCancelledResponse(controller);
        } else {
            String returnUrl = (String) eProcessDataProvider.getClassProperty("queueinfo.returnurl");
            controller.sendRedirect(returnUrl);
        }
    }


    // Accessors for WcmQueueInfo associated view panels

    public WcmQueuePropsInfoPage getQueuePropsInfoPage() {
        return queuePropsInfoPage;
    }

    public WcmAttachmentInfoPage getAttachmentInfoPage() {
        return attachmentInfoPage;
    }


}
