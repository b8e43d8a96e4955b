/*
 * Exercises the integration servlet over HTTP against a web app server started once for the class,
 * through one signed-in client that every test shares. Each thick-client test posts an XML command
 * call built by command() and reads the numeric code of the answer with returnCode(). The check-in
 * test follows the redirects from the command post through the command proxy to the wizard page.
 * It then calls the response proxy as a finished wizard would, and checks that the answer echoes
 * the client's unique id, the command id and the reservation's id.
 */
package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.net.URLEncoder;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The application integration servlet at its five paths: a thick client posts a command document
 * to /integrationCommand and reads the answer from /integrationResponse; pages and web-based
 * clients call /integrationWebBasedCommand with the command's id and parameters.
 */
public class IntegrationServletTest
{
    /**
     * Declared before the client field, so Java initializes it first; the client's initializer
     * calls signedIn on it.
     */
    @ClassRule
    public static final WebAppServer server = new WebAppServer();
    /**
     * Static, so all tests run in one signed-in session; each test passes its own unique id (41 to
     * 44), which keeps their window ids apart.
     */
    private static final Client client = server.signedIn("author", "author123");

    @Test
    public void thickClientChecksInACheckedOutDocument() throws Exception
    {
        // Creates a document, checks it in to get a released version, then checks it out; the
        // command targets the released id, while the answer must carry the reservation's id.
        Document released = (Document) WebAppServer.objectStore().createObject("Document", WebTestSupport.titled("Quarterly report"), null);
        released.checkin(false, false);
        Document reservation = released.checkout();
        // The released version and the reservation share this version series id, which ties the
        // command and the later response-proxy call to the same document.
        String vsId = released.getVersionSeries().getId();

        // Command id 1030 with unique id 41; the expected locations below embed 41 in the window
        // id, so changing it means changing those assertions.
        Response r = client.post("/integrationCommand", "text/xml", command(1030, "41",
            "<parameter><name>fileName</name><value>report.doc</value></parameter>"
            + "<parameter><name>objectStoreName</name><value>OS1</value></parameter>"
            + "<parameter><name>id</name><value>" + released.getId() + "</value></parameter>"
            + "<parameter><name>vsId</name><value>" + vsId + "</value></parameter>"
            + "<parameter><name>objectType</name><value>document</value></parameter>"
            + "<parameter><name>rootDocClass</name><value>Document</value></parameter>"
            + "<parameter><name>restrictDocClass</name><value>false</value></parameter>"
            + "<parameter><name>propertiesXml</name><properties/></parameter>"
            + "<parameter><name>declareRecordOn</name><value>false</value></parameter>"
            + "<parameter><name>documentIDs</name></parameter>"));
        assertEquals(server.base() + "/integrationCommandProxy?setWindowId=C_THICK!41", r.location);
        // the command service opens the checkin wizard on the reservation (after the controller
        // has settled the window id)
        while (r.location.contains("/integrationCommandProxy?"))
            r = client.get(r.location);
        assertEquals(server.base() + "/wizards/WcmCheckinDocument.jsp?setWindowId=C_THICK!41", r.location);

        // the wizard, done, returns to the proxy with the new version; the client reads the answer
        r = client.follow(client.get("/integrationResponseProxy?setWindowId=C_THICK!41&objectStoreName=OS1&id="
            + reservation.getId() + "&vsId=" + vsId + "&label=" + URLEncoder.encode("Quarterly report", "UTF-8")));
        // Return code 0 here, against the nonzero codes of the error tests; 41 and 1030 are echoed
        // from the request's uniqueid and command id.
        assertTrue(r.body, r.body.contains("<uniqueid>41</uniqueid>") && r.body.contains("<id>1030</id>")
            && r.body.contains("<returncode>0</returncode>"));
        // Whitespace-sensitive: the id parameter must come back as a name element, one newline,
        // then a value element holding the reservation's id.
        assertTrue(r.body, r.body.contains("<name>id</name>\n<value>" + reservation.getId() + "</value>"));
    }

    @Test
    public void thickClientErrorsComeBackAsResponses() throws Exception
    {
        // Even a body that is not XML gets a response document, reached by following the redirect,
        // so returnCode() can read 1067 from it.
        assertEquals("1067", returnCode(client.follow(client.post("/integrationCommand", "text/xml", "not a command"))));
        // a command without the parameters its version needs
        assertEquals("1065", returnCode(client.follow(client.post("/integrationCommand", "text/xml", command(1030, "42", "")))));
        // a command no page or service is configured for
        assertEquals("1063", returnCode(client.follow(client.post("/integrationCommand", "text/xml", command(4242, "43", "")))));
    }

    @Test
    public void checkinWhoseFileNameHasNoValueAnswers1066() throws Exception
    {
        // Same parameters as the successful check-in, except that fileName has a name element and
        // no value element.
        Response r = client.follow(client.post("/integrationCommand", "text/xml", command(1030, "44",
            "<parameter><name>fileName</name></parameter>"
            + "<parameter><name>objectStoreName</name><value>OS1</value></parameter>"
            + "<parameter><name>id</name><value>{1}</value></parameter>"
            + "<parameter><name>vsId</name><value>{2}</value></parameter>"
            + "<parameter><name>objectType</name><value>document</value></parameter>"
            + "<parameter><name>rootDocClass</name><value>Document</value></parameter>"
            + "<parameter><name>restrictDocClass</name><value>false</value></parameter>"
            + "<parameter><name>propertiesXml</name><properties/></parameter>"
            + "<parameter><name>declareRecordOn</name><value>false</value></parameter>"
            + "<parameter><name>documentIDs</name></parameter>")));
        assertEquals("1066", returnCode(r));
        // Accepts the quotes around fileName either XML-escaped or plain, so the check does not
        // depend on how the message is escaped in the body.
        assertTrue(r.body, r.body.contains("name = &quot;fileName&quot;") || r.body.contains("name = \"fileName\""));
    }

    @Test
    public void webBasedCommandOpensItsPageInTheCommandsWindow() throws Exception
    {
        // as the author module links to the checked-out documents
        Response r = client.get("/integrationWebBasedCommand?_commandId=2037&_autoConfirm=true&setWindowId=7");
        // Command id 2037 selects the checkout list page, and the window id 7 from the query comes
        // back with a prefix added.
        assertEquals(server.base() + "/operations/CheckoutList.jsp?setWindowId=C_WB!7", r.location);
        // without a command id, the commands are listed
        r = client.get("/integrationWebBasedCommand");
        // Each listed command is a table row of id and page path; this row pairs 2037 with the
        // page the redirect above went to.
        assertTrue(r.body, r.body.contains("<td>2037</td><td>operations/CheckoutList.jsp</td>"));
    }

    /**
     * Builds a command call with the given id, a name made from it, version 1.0 and the parameter
     * elements inserted verbatim, plus request info whose uniqueid the server echoes back;
     * parameters are not escaped, so callers must pass well-formed XML.
     */
    static String command(int id, String uniqueId, String parameters)
    {
        return "<?xml version=\"1.0\"?>\n<commandcall><command><id>" + id + "</id><name>Command " + id
            + "</name><version>1.0</version><parameters>" + parameters + "</parameters></command>"
            + "<clientrequestinfo><requestinfo><requestid>1</requestid><sequencenumber>1</sequencenumber>"
            + "<timestamp><date>2024-01-02</date><time>10:00</time></timestamp></requestinfo>"
            + "<clientinfo><clientname>Test client</clientname><clientid>T</clientid><applicationname>Test</applicationname>"
            + "<applicationid>T</applicationid><uniqueid>" + uniqueId + "</uniqueid><authentication><token/></authentication>"
            + "</clientinfo></clientrequestinfo></commandcall>";
    }

    /**
     * Returns the text between the first returncode tags, and fails with the whole body as the
     * message when the opening tag is missing.
     */
    static String returnCode(Response r)
    {
        int start = r.body.indexOf("<returncode>");
        assertTrue(r.body, start >= 0);
        // Skips the 12 characters of the opening tag; for "<returncode>1067</returncode>" the
        // result is "1067".
        return r.body.substring(start + "<returncode>".length(), r.body.indexOf("</returncode>"));
    }
}
