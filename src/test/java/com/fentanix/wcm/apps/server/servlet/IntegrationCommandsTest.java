/*
 * Drives integration commands as a client would. An XML command from
 * IntegrationServletTest.command(code, uniqueId, params) is posted to /integrationCommand, and the
 * redirect opens the command's window, C_THICK! followed by the unique id, or C_WB! followed by
 * the window number for web-based calls. Pages are walked by scraping links, buttons and form
 * actions with regular expressions. The answer's return code and parameters are read from the
 * final response. Where a file is needed, finalResponse false sends the test to put it through
 * PutContentServlet for the window and then open finishURL. Two tests change configuration files
 * and reload them, restoring them in finally.
 */
package com.fentanix.wcm.apps.server.servlet;

import static com.fentanix.wcm.toolkit.server.WebAppServer.link;
import static com.fentanix.wcm.toolkit.server.WebAppServer.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The commands of Integration.xml as an integration client runs them, signed in as administrator:
 * the command posted to /integrationCommand (or called at /integrationWebBasedCommand), its page in
 * the command's window, and the answer read back from /integrationResponse.
 */
public class IntegrationCommandsTest
{
    /**
     * Shared by all tests, so documents, folders and templates persist; each test uses its own
     * titles and folders.
     */
    @ClassRule
    public static final WebAppServer server = new WebAppServer();
    /**
     * Administrator by default; tests that check a document in or cancel a checkout replace it
     * with the author's session.
     */
    private Client client = server.signedIn("administrator", "admin123");

    @Test
    public void getInfoShowsTheDocumentsPropertiesAndAnswersWhenClosed() throws Exception
    {
        Document doc = WebAppServer.document("Delivery note", "note.txt", "text/plain", "Delivered");
        // Command 3010 with unique id 51 runs in window C_THICK!51, which the redirect opens on
        // the properties page.
        Response page = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(3010, "51",
            param("objectStoreName", "OS1") + param("id", doc.getId()) + param("vsId", doc.getVersionSeries().getId())
            + param("objectType", "document") + param("mimeType", "text/plain"))));
        assertTrue(page.url, page.url.contains("/properties/ObjectInfo.jsp?requestedWindowId=C_THICK!51"));
        assertTrue(page.body, page.body.contains("Delivery note"));
        // Closing the page answers the client, here with return code 0.
        Response answer = client.open(button(page, "Close"));
        assertEquals("0", IntegrationServletTest.returnCode(answer));
    }

    @Test
    public void selectPropertiesAnswersThePickedPropertyWithItsValue() throws Exception
    {
        Document doc = WebAppServer.document("Freight rates", "rates.txt", "text/plain", "Rates");
        // Command 3020 shows the document's properties as checkboxes named selectCheckBox.
        Response page = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(3020, "59",
            param("objectStoreName", "OS1") + param("id", doc.getId()) + param("vsId", doc.getVersionSeries().getId())
            + param("objectType", "document") + param("columnMode", "1") + param("filterTypes", "8"))));
        // The captured value starts with sn:=DocumentTitle and is posted back unchanged as the
        // picked property.
        Matcher title = Pattern.compile("<input value=\"(sn:=DocumentTitle[^\"]*)\" type=\"checkbox\" name=\"selectCheckBox\">").matcher(page.body);
        assertTrue(page.body, title.find());
        Response answer = client.follow(client.post(formAction(page, "Accept"), "application/x-www-form-urlencoded",
            "selectCheckBox=" + URLEncoder.encode(title.group(1), "UTF-8")));
        // a thick client gets the property under its name, symbolic and data type, with the object's id and class
        assertEquals("0", IntegrationServletTest.returnCode(answer));
        // The answer's parameter name joins the sn:=, dn:= and dt:= parts with no separator.
        assertEquals("Freight rates", value(answer, "sn:=DocumentTitledn:=Document Titledt:=8"));
        assertEquals(doc.getId(), value(answer, "id"));
        assertEquals("Document", value(answer, "class"));
    }

    @Test
    public void selectDocumentAnswersTheOneTheUserPicks() throws Exception
    {
        Document doc = WebAppServer.document("Packing list", "list.txt", "text/plain", "Boxes");
        // Filed into /Shipping, so the browse below can reach it.
        doc.file(WebTestSupport.folder(WebAppServer.objectStore(), "/Shipping"), true);
        // Command 2010 with documentsOnly; the mimeTypes parameter is sent with no value element.
        Response page = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(2010, "52",
            param("selectMode", "documentsOnly") + param("allowCheckout", "false") + "<parameter><name>mimeTypes</name></parameter>")));
        // Opens the object store, passes its listing to paged with the folder name and opens the
        // Shipping link from the result; the other tests reach folders the same way.
        page = client.open(link(client.paged(client.open(link(page.body, "Object Store One")), "Shipping").body, "Shipping"));
        // Clicking the document ends the command, with no further page.
        Response answer = client.open(link(page.body, "Packing list"));
        assertEquals("0", IntegrationServletTest.returnCode(answer));
        assertTrue(answer.body, answer.body.contains("<name>id</name>\n<value>" + doc.getId() + "</value>"));
    }

    @Test
    public void addDocumentTakesTheClientsFileAndAnswersTheNewId() throws Exception
    {
        // The folder exists before the add, so its first containee is the new document, and the
        // size check rules out any other.
        Folder orders = WebTestSupport.folder(WebAppServer.objectStore(), "/Client orders");
        Response answer = add("53", "Client orders", "Order 7", "order.txt", "12 chairs");
        assertEquals("0", IntegrationServletTest.returnCode(answer));
        Document added = (Document) orders.getContainees().get(0);
        assertEquals(1, orders.getContainees().size());
        assertEquals("Order 7", added.getPropertyStringValue("DocumentTitle"));
        assertEquals(added.getId(), value(answer, "id"));
        assertEquals("12 chairs", new String(added.getContent().readAllBytes(), "UTF-8"));
    }

    @Test
    public void choiceListServletAnswersTheValuesOfTheMergeDocumentTheSiteNames() throws Exception
    {
        // the administrator adds the choice-list document to the preferences folder
        String xml = "<objectstores><objectstore><name>OS1</name><defaultlocale>en_US</defaultlocale><classdescs>"
            + "<classdesc><symname>ALLCLASSES</symname><propdescs><propdesc><symname>Region</symname><choices>"
            + "<choice><resource locale='en_US'>South</resource><value>S</value></choice>"
            + "<choice><resource locale='en_US'>North</resource><value>N</value></choice>"
            + "</choices></propdesc></propdescs></classdesc></classdescs></objectstore></objectstores>";
        // add files the XML into Preferences under command 1010 with unique id 56. The answer's id
        // gives the document, and the setting below names its version series id.
        String id = value(add("56", "Preferences", "Search choice lists", "choices.xml", xml), "id");
        String vsId = ((Document) WebAppServer.objectStore().getObject(1, id)).getVersionSeries().getId();
        String choices = "/SearchChoiceListServlet?method=getChoiceValuesList&objectStoreName=OS1&propName=Region&classNames=";
        // Before a setting names a merge document, the servlet answers with an empty body.
        assertEquals("", client.post(choices, "text/plain", "").body);
        // and names it in the bootstrap settings of the site, which the site preferences' refresh reloads
        File bootstrap = new File(System.getProperty("workplace.configurationDirectory", "target/configuration"), "bootstrap.properties");
        // Kept so that finally can write the file back exactly and reload it, leaving the original
        // settings for later tests.
        byte[] settings = Files.readAllBytes(bootstrap.toPath());
        try
        {
            Files.write(bootstrap.toPath(), ("scvlMergeFileVersionSeriesId=" + vsId + "\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
            // The reload makes the site read the appended setting.
            client.get("/WcmSitePreferences.jsp?eventTarget=WcmController&eventName=ReloadConfigFiles");
            assertEquals("true", client.post("/SearchChoiceListServlet?method=isSearchChoiceListXMLExisted", "text/plain", "").body);
            // Pairs come as display name=value, separated by commas; North comes before South
            // although the XML lists South first.
            assertEquals("North=N,South=S", client.post(choices, "text/plain", "").body);
        }
        finally
        {
            Files.write(bootstrap.toPath(), settings);
            client.get("/WcmSitePreferences.jsp?eventTarget=WcmController&eventName=ReloadConfigFiles");
        }
    }

    @Test
    public void formCommandServiceSavesTheUploadedFileUnchanged() throws Exception
    {
        // a command of the site's BpfIntegration.xml saves the file a page posts for its servlet
        File bpf = new File(System.getProperty("workplace.configurationDirectory", "target/configuration"), "BpfIntegration.xml");
        // Writes a whole BpfIntegration.xml with command 9059, whose service is
        // FormCommandService. finally deletes this file rather than restoring an earlier one, then
        // reloads.
        Files.write(bpf.toPath(), ("<object key=\"integration\"><list key=\"commands\"><object key=\"command\"><setting key=\"id\">9059</setting>"
            + "<object key=\"commandService\"><setting key=\"className\">com.fentanix.wcm.apps.server.util.integration.FormCommandService</setting>"
            + "<setting key=\"servlet\">WcmCloseWindow.jsp</setting></object></object></list></object>").getBytes("UTF-8"));
        try
        {
            // Reload, so that command 9059 is known before it is called.
            client.get("/WcmSitePreferences.jsp?eventTarget=WcmController&eventName=ReloadConfigFiles");
            // a text whose "\u00e9" (two bytes) straddles the first 4096 bytes
            String text = "a".repeat(4095) + "\u00e9t\u00e9";
            // The text's 4095 one-byte a characters put the two bytes of the first é at offsets
            // 4095 and 4096, on either side of the 4096 mark; in UTF-8 the whole text is 4100
            // bytes. The file goes in the multipart part named fileName.
            Response r = client.post("/integrationWebBasedCommand?_commandId=9059&setWindowId=9", "multipart/form-data; boundary=B",
                "--B\r\nContent-Disposition: form-data; name=\"fileName\"; filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\n" + text + "\r\n--B--\r\n");
            // The saved file's path is read from the redirect's filePath parameter and
            // URL-decoded; its bytes must decode to the very same text.
            File saved = new File(URLDecoder.decode(WebAppServer.match(r.location, "[?&]filePath=([^&]*)"), "UTF-8"));
            assertEquals(text, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        }
        finally
        {
            bpf.delete();
            client.get("/WcmSitePreferences.jsp?eventTarget=WcmController&eventName=ReloadConfigFiles");
        }
    }

    @Test
    public void entryTemplateServicesOpenTheEntryWizardOnTheTemplate() throws Exception
    {
        Document template = entryTemplate("Intake template", "");
        // Empty parameters such as linkDescriptors and documentIDs are sent as a name with no
        // value element.
        String params = param("fileName", "intake.txt") + param("templateObjectStoreName", "Object Store One") + param("templateId", template.getId())
            + param("templateVsId", template.getVersionSeries().getId()) + "<parameter><name>propertiesXml</name><properties/></parameter>"
            + "<parameter><name>linkDescriptors</name></parameter>" + param("declareRecordOn", "false") + "<parameter><name>documentIDs</name></parameter>";
        // Both commands run with the same parameters. The unique id is 6 followed by the command,
        // so 1020 gives window C_THICK!61020.
        for (int command : new int[] { 1020, 1050 })
        {
            Response r = client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(command, "6" + command, params));
            // Redirects through /integrationCommandProxy are followed until one leads elsewhere.
            while (r.location.contains("/integrationCommandProxy"))
                r = client.get(r.location);
            assertEquals(server.base() + "/wizards/WcmEntryWizard.jsp?setWindowId=C_THICK!6" + command, r.location);
            // the template shows no step: the entry wizard asks the client for its file at once
            Response answer = client.follow(r);
            // finalResponse false means the command is not finished: the client must put its file
            // and then open finishURL, as add does.
            assertEquals("false", value(answer, "finalResponse"));
            // finishURL is the wizard address with requestedWindowId and hasContent=1.
            assertEquals(server.base() + "/wizards/WcmEntryWizard.jsp?requestedWindowId=C_THICK!6" + command + "&hasContent=1", value(answer, "finishURL"));
        }
    }

    @Test
    public void pickedEntryTemplateAddsTheClientsFileAndAnswers1012() throws Exception
    {
        // the template, filed in Warranty claims, adds a Document there, with the properties that name the template
        String classId = WebAppServer.document("Claim form", "form.txt", "text/plain", "form").getClassId();
        String propdescs = "";
        // Two string properties, datatype 8 and cardinality 0, for the template's id and its
        // object store name.
        for (String name : new String[] { "EntryTemplateId", "EntryTemplateObjectStoreName" })
            propdescs += "<propdesc><symname>" + name + "</symname><datatype>8</datatype><cardinality>0</cardinality></propdesc>";
        Folder claims = WebTestSupport.folder(WebAppServer.objectStore(), "/Warranty claims");
        // A throwaway document supplies the class id. The template targets OS1, class Document and
        // the claims folder, and is filed there itself so the browse finds it.
        entryTemplate("Claim template", "<instructions><instruction><name>autoclassify</name><value>0</value></instruction></instructions><objectstore><name>OS1</name></objectstore><classdesc><id>"
            + classId + "</id><name>Document</name></classdesc><folder><id>" + claims.getId() + "</id></folder><propdescs>" + propdescs + "</propdescs>").file(claims, true);
        // Command 1012 with unique id 71 lets the user pick the template.
        Response page = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(1012, "71", param("fileName", "claim.txt")
            + "<parameter><name>propertiesXml</name><properties/></parameter><parameter><name>linkDescriptors</name></parameter>"
            + param("declareRecordOn", "false") + "<parameter><name>documentIDs</name></parameter>")));
        page = client.open(link(client.paged(client.open(link(page.body, "Object Store One")), "Warranty claims").body, "Warranty claims"));
        // the picked template's wizard runs in the command's window: it asks the client for its file
        Response answer = client.open(link(page.body, "Claim template"));
        assertEquals("false", value(answer, "finalResponse"));
        // The file goes to window C_THICK!71 before finishURL is opened; the answer then carries
        // the new document's id.
        put("C_THICK!71", "claim.txt", "claim 1");
        answer = client.open(value(answer, "finishURL"));
        assertEquals(answer.body, "0", IntegrationServletTest.returnCode(answer));
        Document added = (Document) WebAppServer.objectStore().getObject(1, value(answer, "id"));
        assertEquals("claim 1", new String(added.getContent().readAllBytes(), "UTF-8"));
    }

    @Test
    public void webBasedAddFolderReturnsToTheClientsResponseUrl() throws Exception
    {
        Folder parent = WebTestSupport.folder(WebAppServer.objectStore(), "/Design projects");
        // Web-based command 1015 called by GET: setWindowId 8 becomes window C_WB!8, and
        // _responseURL is where the answer goes. client.invalid is a reserved name that never
        // resolves, and it is never requested.
        Response r = client.get("/integrationWebBasedCommand?_commandId=1015&objectType=folder&setWindowId=8&_responseURL="
            + URLEncoder.encode("http://client.invalid/done", "UTF-8"));
        assertEquals(server.base() + "/wizards/WcmAddObject.jsp?setWindowId=C_WB!8", r.location);
        Response page = client.open(link(client.paged(client.open(link(client.follow(r).body, "Object Store One")), "Design projects").body, "Design projects"));
        page = client.open(button(page, "Next"));
        r = client.post(formAction(page, "Finish"), "application/x-www-form-urlencoded", "FolderName=Design+drafts");
        // Follows the server's redirects until one points at the response URL, which is not
        // opened.
        while (!r.location.startsWith("http://client.invalid/"))
            r = client.get(r.location);
        Folder added = (Folder) parent.getContainees().get(0);
        // the label, a label parameter of Integration.xml, comes encoded
        String answer = r.location.replace("http://client.invalid/done?", "&") + "&";
        // Replacing the prefix with & and adding one at the end puts & on both sides of every
        // pair, so contains matches whole pairs: done?_returnCode=0&id=x becomes
        // &_returnCode=0&id=x&. The space in the label comes as ~0020.
        assertTrue(answer, answer.contains("&_returnCode=0&") && answer.contains("&_commandId=1015&")
            && answer.contains("&label=Design~0020drafts&") && answer.contains("&id=" + added.getId() + "&"));
    }

    @Test
    public void checkinWithoutItsVersionSeriesAnswers1065() throws Exception
    {
        // Check-in command 1030 without vsId answers 1065, and the body names the missing
        // parameter.
        Response answer = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(1030, "57",
            param("fileName", "a.txt") + param("objectStoreName", "OS1") + param("id", "{1}") + param("objectType", "document"))));
        assertEquals("1065", IntegrationServletTest.returnCode(answer));
        assertTrue(answer.body, answer.body.contains("[name = &quot;vsId&quot;]"));
    }

    @Test
    public void emailProfileCommandOpensTheProfilePageAndAnswersItsCancel() throws Exception
    {
        // Command 1040 opens the profile page, and its Cancel answers 1020.
        Response page = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(1040, "58",
            param("invalidcharacters", "/") + param("subject", "Invoice") + param("attach", "invoice.pdf"))));
        assertTrue(page.url, page.url.contains("/wizards/SelectProfile.jsp?requestedWindowId=C_THICK!58"));
        assertTrue(page.body, page.body.contains("Select Profile"));
        assertEquals("1020", IntegrationServletTest.returnCode(client.follow(client.post(formAction(page, "Cancel"), "application/x-www-form-urlencoded", ""))));
    }

    @Test
    public void checkinServiceChecksTheClientsFileInAsANewVersion() throws Exception
    {
        Document doc = WebAppServer.document("Price list", "prices.txt", "text/plain", "old prices");
        // checkout returns the reservation; after check-in the new version is found under the
        // reservation's id, as the lookup below shows.
        Document reservation = doc.checkout();
        // checked out by the author, who checks it in
        client = server.signedIn("author", "author123");
        // Runs in window C_THICK!54. Finish posts the title, then the file is put and finishURL is
        // opened, as in add.
        Response page = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(1030, "54",
            param("fileName", "prices.txt") + param("objectStoreName", "OS1") + param("id", doc.getId())
            + param("vsId", doc.getVersionSeries().getId()) + param("objectType", "document") + param("rootDocClass", "Document")
            + param("restrictDocClass", "false") + "<parameter><name>propertiesXml</name><properties/></parameter>"
            + param("declareRecordOn", "false") + "<parameter><name>documentIDs</name></parameter>")));
        assertTrue(page.url, page.url.contains("/wizards/WcmCheckinDocument.jsp?requestedWindowId=C_THICK!54"));
        Response answer = client.follow(client.post(formAction(page, "Finish"), "application/x-www-form-urlencoded", "DocumentTitle=Price+list"));
        put("C_THICK!54", "prices.txt", "new prices");
        answer = client.open(value(answer, "finishURL"));
        assertEquals("0", IntegrationServletTest.returnCode(answer));
        // Fetched by the reservation's id, which now holds the new content.
        Document version = (Document) WebAppServer.objectStore().getObject(1, reservation.getId());
        assertEquals("new prices", new String(version.getContent().readAllBytes(), "UTF-8"));
        assertTrue(answer.body, answer.body.contains("<name>id</name>\n<value>" + reservation.getId() + "</value>"));
    }

    @Test
    public void cancelCheckoutFromTheCheckedOutList() throws Exception
    {
        Document doc = WebAppServer.document("Draft contract", "contract.txt", "text/plain", "terms");
        doc.checkout();
        client = server.signedIn("author", "author123");
        // Command 2035 with no parameters lists checked-out documents. The document's link opens
        // it, and the Accept button of its pop-up cancels the checkout.
        Response page = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(2035, "55", "")));
        page = client.open(link(client.paged(client.open(link(page.body, "Object Store One")), "Draft contract").body, "Draft contract"));
        page = client.open(popup(page.body, ""));
        page = client.open(button(page, "Accept"));
        // the pop-up closes and shows its opener the list again, without the document
        Matcher opener = Pattern.compile("window.opener.location = '([^']*)'").matcher(page.body);
        assertTrue(page.body, opener.find());
        page = client.open(opener.group(1));
        // After the cancel, the list no longer shows the document, and its Close answers 0.
        assertTrue(page.body, !page.body.contains("Draft contract"));
        assertEquals("0", IntegrationServletTest.returnCode(client.open(button(page, "Close"))));
    }

    @Test
    public void checkinCancelledFromTheCheckedOutListAnswers1020() throws Exception
    {
        Document doc = WebAppServer.document("Draft lease", "lease.txt", "text/plain", "terms");
        doc.checkout();
        client = server.signedIn("author", "author123");
        // Command 2037 also lists checked-out documents, but picking one opens the check-in
        // wizard.
        Response page = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(2037, "73", "")));
        page = client.open(link(client.paged(client.open(link(page.body, "Object Store One")), "Draft lease").body, "Draft lease"));
        assertTrue(page.url, page.url.contains("/wizards/WcmCheckinDocument.jsp"));
        // the check-in wizard's Cancel comes back to the list, which answers the client's command
        Response answer = client.follow(client.post(formAction(page, "Cancel"), "application/x-www-form-urlencoded", ""));
        assertEquals(answer.body, "1020", IntegrationServletTest.returnCode(answer));
    }

    /** Adds a document with the file into the folder through the add page, as command 1010 does it: the answer. */
    private Response add(String uniqueId, String folder, String title, String fileName, String content) throws Exception
    {
        // Command 1010: the properties XML sets DocumentTitle, which fills in the form. Finish
        // then gives finalResponse false, the file is put, and finishURL completes the add.
        Response page = client.follow(client.post("/integrationCommand", "text/xml", IntegrationServletTest.command(1010, uniqueId,
            param("fileName", fileName) + param("rootDocClass", "Document") + param("restrictDocClass", "false")
            + "<parameter><name>propertiesXml</name><properties><property><name>DocumentTitle</name><value>" + title + "</value></property></properties></parameter>"
            + "<parameter><name>linkDescriptors</name></parameter>" + param("declareRecordOn", "false")
            + "<parameter><name>documentIDs</name></parameter>")));
        page = client.open(link(client.paged(client.open(link(page.body, "Object Store One")), folder).body, folder));
        page = client.open(button(page, "Next"));
        // the client's properties fill the form in
        assertTrue(page.body, page.body.contains("<input value=\"" + title + "\" name=\"DocumentTitle\""));
        // Finish: the wizard asks the client for its file, then finishes once it is put
        Response answer = client.follow(client.post(formAction(page, "Finish"), "application/x-www-form-urlencoded", "DocumentTitle=" + URLEncoder.encode(title, "UTF-8")));
        assertEquals("false", value(answer, "finalResponse"));
        put("C_THICK!" + uniqueId, fileName, content);
        return client.open(value(answer, "finishURL"));
    }

    /** A document entry template in OS1 that shows no step, with the settings (e.g. its class and folder). */
    private static Document entryTemplate(String title, String settings) throws Exception
    {
        // Titled properties plus TargetObjectStoreName OS1, created as an EntryTemplate object.
        Properties props = WebTestSupport.titled(title);
        Property store = ObjectFactory.getProperty("TargetObjectStoreName");
        store.setValue("OS1");
        props.add(store);
        Document template = (Document) WebAppServer.objectStore().createObject("EntryTemplate", props, null);
        // The content is an entrytemplate of type document with the settings inserted as given; a
        // filename and a mime type go with it.
        TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(("<entrytemplate><type>document</type>" + settings + "</entrytemplate>").getBytes("UTF-8")));
        content.setFilename("intake.xml");
        content.setMimeType("application/x-filenet-documententrytemplate");
        template.setContent(content, false, false);
        // Checked in, then fetched again by id, so the caller holds the stored object.
        template.checkin(false, true);
        return (Document) WebAppServer.objectStore().getObject(1, template.getId());
    }

    /** Puts the client's file for the command's window. */
    private void put(String windowId, String fileName, String content) throws Exception
    {
        // A multipart body with boundary B and the file in the part named file.
        String body = "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
            + "\"\r\nContent-Type: text/plain\r\n\r\n" + content + "\r\n--B--\r\n";
        // The reply must carry errorcode 0.
        assertTrue(client.post("/PutContentServlet?windowId=" + windowId, "multipart/form-data; boundary=B", body).body.contains("<errorcode>0</errorcode>"));
    }

    private static String param(String name, String value)
    {
        // The value is inserted as given, with no XML escaping.
        return "<parameter><name>" + name + "</name><value>" + value + "</value></parameter>";
    }

    /** The address the page's button with the text goes to. */
    private static String button(Response page, String text)
    {
        // &#39; is turned back into an apostrophe before matching, so onclick code written either
        // way matches; in the captured address, &amp; is turned back into &.
        Matcher m = Pattern.compile("window.location='([^']*)';return false;\">" + Pattern.quote(text) + "</button>").matcher(page.body.replace("&#39;", "'"));
        assertTrue(page.body, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** The address the page's form button with the text posts its form to. */
    private static String formAction(Response page, String text)
    {
        // Captures the address that the button's onclick assigns to the form's action; the button
        // is found by its exact text.
        Matcher m = Pattern.compile("\\.action='([^']*)';[^\"]*\">" + Pattern.quote(text) + "</button>").matcher(page.body);
        assertTrue(page.body, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** The value of the answer's parameter. */
    private static String value(Response answer, String name)
    {
        // Each parameter comes as a name line, then a value line; [^<]* stops at the closing tag,
        // and the first match wins.
        Matcher m = Pattern.compile("<name>" + name + "</name>\n<value>([^<]*)</value>").matcher(answer.body);
        assertTrue(answer.body, m.find());
        return m.group(1).replace("&amp;", "&");
    }
}
