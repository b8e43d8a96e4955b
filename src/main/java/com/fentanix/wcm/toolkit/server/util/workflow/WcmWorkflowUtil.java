/*
 * Decides how a workflow starts for an object by following an entry template's instructions. It
 * either redirects the browser to a prompt page, a participant-selection page or a launch step
 * processor, or has the entry template launch the workflow directly. The chain runs
 * doProcessWorkflow, then doProcessParticipants, then a direct launch; doLaunchWorkflow is a
 * separate entry that first checks for the Designer style. A true return means a redirect was sent
 * through the controller. It also stores a launched workflow's number on a document, checks
 * whether a workflow number is still active by querying every roster, and builds participant-list
 * XML. Both data providers must be set through their setters before calling, because most methods
 * throw WcmException when either is missing; getParticipantsXML needs only the eProcess provider.
 */
package com.fentanix.wcm.toolkit.server.util.workflow;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import filenet.vw.api.VWException;
import filenet.vw.api.VWRoster;
import filenet.vw.api.VWRosterQuery;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;

import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import com.fentanix.wcm.api.BaseObject;

/**
 * Gets its data store and controller from WcmModule; the page paths below can be overridden by
 * setters.
 */
public class WcmWorkflowUtil extends WcmModule {

    //
    //  Data providers
    //
    private WcmAuthoringDataProvider authoringDataProvider = null;

    /**
     * Neither provider is checked when set; the check happens in each public operation.
     */
    private WcmEProcessDataProvider eProcessDataProvider = null;

    //
    //  URLs
    //
    private String workflowPromptUrl = "/operations/WcmWorkflowPrompt.jsp";

    /**
     * Relative path; the participant and launch paths prefix it with the data store's
     * global.baseUrl.
     */
    private String createWorkflowUrl = "/properties/WcmMoreWorkflow.jsp";

    //------------------------------------------------------------------------
    public WcmWorkflowUtil() {

    }

    //------------------------------------------------------------------------
    public void setAuthoringDataProvider(WcmAuthoringDataProvider dp) {

        authoringDataProvider = dp;
    }

    //------------------------------------------------------------------------
    public void setEProcessDataProvider(WcmEProcessDataProvider dp) {

        eProcessDataProvider = dp;
    }

    //------------------------------------------------------------------------
    public void setWorkflowPromptUrl(String url) {

        workflowPromptUrl = url;
    }

    //------------------------------------------------------------------------
    public void setCreateWorkflowUrl(String url) {

        createWorkflowUrl = url;
    }

    //------------------------------------------------------------------------
    public void setObjectWorkflowNumber(String osName, String id, int objectType, String prop) throws Exception {

        // Both providers are required here even though only the authoring provider writes the
        // property.
        if (authoringDataProvider == null || eProcessDataProvider == null) {

            throw new WcmException("server.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
        }

        String workflowNumber = "";

        // Only documents are handled; any other object type returns without doing anything.
        if (objectType == BaseObject.TYPE_DOCUMENT) {

            WcmStepElementState steState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);

            // Without global step element state or a current step element, nothing is written and
            // no error is raised.
            if (steState != null) {

                VWStepElement se = steState.getVWStepElement();
                if (se != null) {

                    workflowNumber = se.getWorkflowNumber();
                    // Writes the current step element's workflow number into the object's
                    // EntryTemplateLaunchedWorkflowNumber property.
                    authoringDataProvider.setProperty(osName, id, objectType, "EntryTemplateLaunchedWorkflowNumber", workflowNumber);
                }
            }
        }
    }

    //------------------------------------------------------------------------
    public boolean isWorkflowRunning(String workflowNumber) throws Exception {

        if (authoringDataProvider == null || eProcessDataProvider == null) {

            throw new WcmException("server.WcmWorkflowUtil.NoDataProvider", "No data provider set");
        }

		boolean running = false;

        WcmController controller = eProcessDataProvider.getController();
        WcmDataStore ds = controller.getDataStore();
        // The session comes from the user credentials stored under global.userCredentials in the
        // controller's data store; the cast requires that value to be WcmServerCredentials.
        WcmServerCredentials sc = (WcmServerCredentials)ds.getValue("global.userCredentials");

        VWSession vwSession = sc.getVWSession();
		String[] rosterNames = vwSession.fetchRosterNames(false);

		// This filter string is passed with every roster query alongside the workflow-number
		// bounds.
		String queryString = "F_TrackerStatus=0";
		Object[] WfnumObj = new Object[1];
		// When getDatabaseType returns 2 the number gets a "0x" prefix, so "A1B2" is sent as
		// "0xA1B2"; otherwise it is used unchanged.
		if (vwSession.getDatabaseType() == 2)
		{
			WfnumObj[0] = "0x" + workflowNumber;
		}
		else
		{
			WfnumObj[0] = workflowNumber;
		}
        // These flag and option values are passed to createQuery unchanged.
        int queryFlags = 100;
        int queryOptions = 4;
        VWRosterQuery query = null;
        String rosterName;
        VWRoster vwRoster;
        for (int i = 0; i < rosterNames.length; i++) {

            rosterName = rosterNames[i];
            vwRoster = vwSession.getRoster(rosterName);
            try  {
                // The same one-element array is used as both the minimum and the maximum, so only
                // rows with exactly this workflow number match.
                query = vwRoster.createQuery("F_WorkFlowNumber", WfnumObj,
                        WfnumObj, queryFlags, queryString, null, queryOptions);
                // The first roster with a matching row ends the loop with true; if there are no
                // rosters or none match, the result is false.
                if (query != null && query.hasNext() == true) {
                    running = true;
                    break;
                }
            } catch(VWException ex) {
                String key = ex.getKey();
				System.out.println(rosterName + ": " + ex.getLocalizedMessage() + ", Key=" + key);
                // A QueryFetchFailed error is logged and that roster is skipped; any other key is
                // rethrown as a WcmException with a null key and the localized message.
                if (!key.equals("vw.server.QueryFetchFailed")) {
                    throw new WcmException(null, ex.getLocalizedMessage());
                }
            }
        }
        return running;
    }

    //------------------------------------------------------------------------
    public boolean doProcessWorkflow(WcmEntryTemplate entryTemplate, String redirectUrl, String osName, String label, String id, int objectType) throws Exception {

        if (authoringDataProvider == null || eProcessDataProvider == null) {

            throw new WcmException("server.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
        }

		boolean redirected = false;

        String buffer = entryTemplate.getInstructionValue("runworkflow");
        // Only the exact instruction value "1" enables a workflow; null or any other value returns
        // false with no action.
        if (buffer != null && buffer.equals("1")) {

            // The providers go to the entry template before either branch, so a direct launch
            // further down the chain can use them.
            entryTemplate.setEProcessDataProvider(eProcessDataProvider);
            entryTemplate.setAuthoringDataProvider(authoringDataProvider);

            buffer = entryTemplate.getInstructionValue("promptworkflow");
            if (buffer != null && buffer.equals("1")) {

                WcmDataStore ds = getDataStore();

                String baseUrl = (String)ds.getValue("global.baseUrl");

                String url ;
                // Without a redirectUrl the prompt path is sent as it stands, with no base URL.
                // With one, base "/app" and redirect "/a?b=1" give
                // "/app/operations/WcmWorkflowPrompt.jsp?returnUrl=%2Fa%3Fb%3D1".
                if (redirectUrl == null) {

                    url = workflowPromptUrl;
                }
                else {

                    url = baseUrl + workflowPromptUrl;
                    url += "?";
                    url += "returnUrl";
                    url += "=";
                    url += URLEncoder.encode(redirectUrl);
                }

                WcmController controller = getController();
                controller.sendRedirect(url);
                redirected = true;
            }
            else {

                // With no prompt requested, the participant step decides between a redirect and a
                // direct launch.
                redirected = doProcessParticipants(entryTemplate, osName, label, id, objectType, redirectUrl);
            }
        }

        return redirected;
    }

    //------------------------------------------------------------------------
    public boolean doProcessParticipants(WcmEntryTemplate entryTemplate, String osName, String label, String id, int objectType, String redirectUrl) throws Exception {

        if (authoringDataProvider == null || eProcessDataProvider == null) {

            throw new WcmException("server.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
        }

		boolean redirected = false;

        String buffer = entryTemplate.getInstructionValue("selectparticipant");
        // Participant selection is the exact value "1"; any other value leads to a direct launch
        // in the else branch.
        if (buffer != null && buffer.equals("1")) {

            WcmDataStore ds = getDataStore();
            String baseUrl = (String)ds.getValue("global.baseUrl");

            // get information about the entry template object store name. and id
            String entryTemplateOSName = (String)authoringDataProvider.getWindowProperty("EntryTemplateObjectStoreName");
            String entryTemplateId = (String)authoringDataProvider.getWindowProperty("EntryTemplateId");

            // For example
            // mode=Launch&objectStoreName=OS1&id=T1&attachmentObjectStoreName=OS2&attachmentId=D1&attachmentObjectType=<type
            // string>. Only returnUrl goes through URLEncoder.
            String url = baseUrl + createWorkflowUrl;
            url += "?";
            url += "mode";
            url += "=";
            url += "Launch";
            url += "&";
            url += "objectStoreName";
            url += "=";
            url += entryTemplateOSName;
            url += "&";
            url += "id";
            url += "=";
            url += entryTemplateId;

            url += "&";
            url += "attachmentObjectStoreName";
            url += "=";
            url += osName;
            url += "&";
            url += "attachmentId";
            url += "=";
            url += id;
            url += "&";
            url += "attachmentObjectType";
            url += "=";
            url += WcmParameter.getObjectTypeString(objectType);

            String windowId = getController().getWindowId();
            // windowId is added only for windows other than "mainWindow", so the main window gets
            // no windowId parameter.
            if (!windowId.equals("mainWindow")) {
                url += "&";
                url += "windowId";
                url += "=";
                url += windowId;
            }
            if (redirectUrl != null) {
                url += "&";
                url += "returnUrl";
                url += "=";
                url += URLEncoder.encode(redirectUrl);
            }

            WcmController controller = getController();
            controller.sendRedirect(url);
            redirected = true;
        }
        else {

            // The entry template launches the workflow itself, and false tells the caller that no
            // redirect was sent.
            entryTemplate.doLaunchWorkflow(osName, label, id, objectType);
            redirected = false;
        }
        return redirected;
    }

    //------------------------------------------------------------------------
    public boolean doLaunchWorkflow(WcmEntryTemplate entryTemplate, String osName, String label, String id, int objectType, String redirectUrl) throws Exception {

        if (authoringDataProvider == null || eProcessDataProvider == null) {

            throw new WcmException("server.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
        }

		boolean redirected = false;

		// A Designer style, matched case-insensitively, redirects to a launch step processor;
		// every other style follows the same logic as doProcessParticipants.
		String style = entryTemplate.getWorkflowStyle();

        if (style.equalsIgnoreCase(WcmWorkflowTemplate.STYLE_DESIGNER)) {	// get LaunchProcessor and start it

            String wfId = entryTemplate.getWorkflowId();
            String wfVersionSeriesId = entryTemplate.getWorkflowVersionSeriesId();
            String wfObjectStoreName = entryTemplate.getWorkflowObjectStoreName();
            // The version is the VWVersion property of the workflow definition object, read with
            // the literal object type 1.
            String version = entryTemplate.getPropertyValue(wfObjectStoreName, wfId, 1, "VWVersion");
            // The workflow object store name is passed twice, and the result is cast to a DOM
            // Document; a null result means no launch processor, which throws.
            Object object = eProcessDataProvider.getLaunchProcessorInfo(version, wfObjectStoreName, wfObjectStoreName, wfId, wfVersionSeriesId, false);
            Document srcDoc = (Document)object;
            if (srcDoc == null) {
                throw new WcmException("server.WcmWorkflowUtil.UnknownLaunchProcessor", "Undefined Launch processor");
            }
            Node node1 = XMLNodeUtil.getChildNode(srcDoc.getDocumentElement(), "StepProcessorInfo");
            NamedNodeMap nodeMap1 = node1.getAttributes();
            node1 = nodeMap1.getNamedItem("Id");
            // The step processor id is the Id attribute of the document element's
            // StepProcessorInfo child.
            String stepProcId = XMLNodeUtil.getNodeText(node1);

            String attachmentId = entryTemplate.getWorkflowAttachmentId(osName, id, label, objectType);

            WcmDataStore ds = getDataStore();
            String baseUrl = (String)ds.getValue("global.baseUrl");
            // The launch URL carries the version, the attachment id, an empty subject and property
            // map, the step processor id and processor type "launch".
            WcmURLBuilder url = new WcmURLBuilder(baseUrl + "/getProcessor");
            url.addParameter("workflowVersion", version, true);
            url.addParameter("attachmentId", attachmentId);
            url.addParameter("subject", "");
            url.addParameter("propertyMap", "");
            url.addParameter(	"stepProcId", stepProcId);
            url.addParameter(	"processorType", "launch");
            String windowId = getController().getWindowId();
            if (!windowId.equals("mainWindow")) {
                url.addParameter("windowId", windowId);
            }
            if (redirectUrl != null) {
                // Unlike the other parameters, returnUrl is URL-encoded here before it is handed
                // to the builder.
                url.addParameter("returnUrl", URLEncoder.encode(redirectUrl));
            }

            WcmController controller = getController();
            controller.sendRedirect(url.toString());
            redirected = true;
        }
        else {
            String buffer = entryTemplate.getInstructionValue("selectparticipant");

            // This branch duplicates doProcessParticipants, with the same URL and the same
            // direct-launch fallback, so a change to one usually needs the same change in the
            // other.
            if (buffer != null && buffer.equals("1")) {

                WcmDataStore ds = getDataStore();
                String baseUrl = (String)ds.getValue("global.baseUrl");

                // get information about the entry template object store name. and id
                String entryTemplateOSName = (String)authoringDataProvider.getWindowProperty("EntryTemplateObjectStoreName");
                String entryTemplateId = (String)authoringDataProvider.getWindowProperty("EntryTemplateId");

                String url = baseUrl + createWorkflowUrl;

                url += "?";
                url += "mode";
                url += "=";
                url += "Launch";

                url += "&";
                url += "objectStoreName";
                url += "=";
                url += entryTemplateOSName;

                url += "&";
                url += "id";
                url += "=";
                url += entryTemplateId;

                url += "&";
                url += "attachmentObjectStoreName";
                url += "=";
                url += osName;

                url += "&";
                url += "attachmentId";
                url += "=";
                url += id;

                url += "&";
                url += "attachmentObjectType";
                url += "=";
                url += WcmParameter.getObjectTypeString(objectType);

                String windowId = getController().getWindowId();
                if (!windowId.equals("mainWindow")) {
                    url += "&";
                    url += "windowId";
                    url += "=";
                    url += windowId;
                }
                if (redirectUrl != null) {
                    url += "&";
                    url += "returnUrl";
                    url += "=";
                    url += URLEncoder.encode(redirectUrl);
                }

                WcmController controller = getController();
                controller.sendRedirect(url);
                redirected = true;
            }
            else {

                entryTemplate.doLaunchWorkflow(osName, label, id, objectType);
                redirected = false;
            }
        }
        return redirected;
    }

    //------------------------------------------------------------------------
    public String getParticipantsXML(int ptype) throws Exception {

        if (eProcessDataProvider == null) {

            throw new WcmException("server.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
        }

        // Initial capacity only; the buffer grows as needed for long lists.
        StringBuffer xml = new StringBuffer(4096);

        // A null result returns an empty string, while an empty array gives a response element
        // holding an empty participants element.
        String[] participants = eProcessDataProvider.fetchParticipants(ptype, false);
        if (participants != null) {

            xml.append("<response")
                .append(" xmlns=\"")
                .append("http://fentanix.com./namespaces/wcm/apps/workflow/1.0")
                .append("\">");
            xml.append("<participants>");

            int count = participants.length;
            for (int i = 0; i < count; i++) {

                // Each participant name is XML-encoded before it is wrapped in its element.
                xml.append("<participant>")
                    .append(WcmXMLUtil.encodeForXML(participants[i]))
                    .append("</participant>");
            }

            xml.append("</participants>");
            xml.append("</response>");
        }
        return xml.toString();
    }

}
