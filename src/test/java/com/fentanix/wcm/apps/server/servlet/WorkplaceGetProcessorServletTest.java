/*
 * Follows the redirects by which /getProcessor hands a work item or a workflow definition to its
 * processor page. Both tests share one client signed in as author and check each redirect's
 * location. The launch test first builds a workflow on the process engine and transfers it, then
 * stores a WorkflowDefinition document that carries the transferred version. It then follows the
 * launch servlet's redirect once to reach the second hop.
 */
package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowFactory;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowGenerator;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWWorkflowDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The step and launch processors of the workflow engine, opened through /getProcessor: from a work
 * item's page, and from the launch servlet for a transferred workflow definition.
 */
public class WorkplaceGetProcessorServletTest
{
    @ClassRule
    public static final WebAppServer server = new WebAppServer();
    /**
     * Static and signed in once when the class loads, so both tests use the same session.
     */
    private static final Client client = server.signedIn("author", "author123");

    @Test
    public void workItemOpensInItsStepProcessor() throws Exception
    {
        // as the queue item page links to it
        Response r = client.get("/getProcessor?processorType=step&queueName=Inbox&wobNum=A1B2&stepName=Review&stepProcId=2&returnUrl="
            + WcmEncodingUtil.encodeURL(server.base() + "/WcmCloseWindow.jsp"));
        // Only the start and the end of the location are fixed: queueName, wobNum and stepName
        // lead in that order, returnUrl closes it still encoded, and whatever lies between is not
        // checked.
        assertTrue(r.location, r.location.startsWith(server.base() + "/eprocess/stepprocs/html/ootb/WcmStep.jsp?queueName=Inbox&wobNum=A1B2&stepName=Review&"));
        assertTrue(r.location, r.location.endsWith("&returnUrl=" + WcmEncodingUtil.encodeURL(server.base() + "/WcmCloseWindow.jsp")));
    }

    @Test
    public void workflowDefinitionLaunchesInItsLaunchProcessor() throws Exception
    {
        VWSession vw = new VWSession();
        // The process engine session logs on as the same author the web client signed in as.
        vw.logon("author", "author123", "rmi://localhost:32771/CP1");
        WcmWorkflowTemplate template = WcmWorkflowFactory.createWorkflow(vw, "Sequence", Locale.US);
        // The template from the factory is generated into a full definition before it is written
        // out.
        WcmWorkflowGenerator.createWorkflow(vw, template);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        template.getWorkflowDefinition().write(out);
        // The definition is written to bytes and read back as a fresh VWWorkflowDefinition before
        // transfer; the version the transfer returns feeds both the document and the expected
        // launch address.
        String version = vw.transfer(VWWorkflowDefinition.read(new ByteArrayInputStream(out.toByteArray())), "3:3:OS1:{V}:{D}", false, false).getVersion();
        Properties properties = ObjectFactory.getProperties();
        Property mimeType = ObjectFactory.getProperty("MimeType");
        mimeType.setValue("application/x-filenet-workflowdefinition");
        properties.add(mimeType);
        Property vwVersion = ObjectFactory.getProperty("VWVersion");
        vwVersion.setValue(version);
        properties.add(vwVersion);
        // The document gets the workflow definition MIME type and that version, and is checked in
        // before the launch servlet is asked for it.
        Document definition = (Document) WebAppServer.objectStore().createObject("WorkflowDefinition", properties, null);
        definition.checkin(false, false);

        Response r = client.get("/WorkplaceLaunchServlet?objectStoreName=OS1&objectType=document&id=" + definition.getId());
        // The launch servlet sends the client back to /getProcessor with processorType launch and
        // step processor id 1.
        assertTrue(r.location, r.location.startsWith(server.base() + "/getProcessor?") && r.location.contains("processorType=launch")
            && r.location.contains("stepProcId=1"));
        // Requesting that location yields the second redirect, to the launch page: the version is
        // encoded with encodeLabel, subject, attachmentId and propertyMap are empty, and ut must
        // be present.
        r = client.get(r.location);
        // with the user's token, for a launch processor that signs in on its own
        assertTrue(r.location, r.location.startsWith(server.base() + "/eprocess/launchprocs/html/ootb/WcmLaunch.jsp?workflowVersion="
            + WcmEncodingUtil.encodeLabel(version) + "&subject=&attachmentId=&propertyMap=&") && r.location.contains("&ut="));
    }
}
