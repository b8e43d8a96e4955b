package com.fentanix.wcm.apps.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest;
import com.fentanix.wcm.toolkit.client.util.WcmCoordinatorApplet;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import appletplugin.AppletHost;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JList;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The Author page and what it leads to, as a new user meets them signed in as administrator:
 * its tools, publishing, records, compound documents and the designer applets.
 */
public class AuthorPagesTest
{
    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    private final Client browser = server.signedIn("administrator", "admin123");

    @Test
    public void authorPageListsItsLinksAndOpensTheAddAndEntryTemplatePages() throws Exception
    {
        Response general = open("/WcmAuthor.jsp");
        for (String link : new String[] { "Publish Document", "Add Document Using a Template", "Add Folder Using a Template",
                "Add Custom Object Using a Template", "Checkout List" })
            assertTrue(link, general.body.contains(">" + link + "</a>"));
        Response add = open(href(general, "operations/SelectEntryTemplate.jsp?path=Add~0020Document"));
        assertTrue(add.body, add.body.contains("Add Document Using a Template - Select Item"));

        Response advanced = open("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1");
        assertTrue(advanced.body.contains(">Search Designer</a>") && advanced.body.contains(">Publish Designer</a>"));
        Response entryTemplate = open(href(advanced, "operations/WcmSelectEntryType.jsp?mode=Add"));
        assertTrue(entryTemplate.body, entryTemplate.body.contains("Add Entry Template - Select Type"));
    }

    @Test(timeout = 120000)
    public void designerAppletOpensTheSearchDesigner() throws Exception
    {
        Assume.assumeTrue("no display (run under xvfb-run)", System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());
        Response advanced = open("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1");
        Matcher tag = Pattern.compile("<applet name=\"coordinator\" code=\"([^\"]+)\"").matcher(advanced.body);
        assertTrue(advanced.body, tag.find());
        Map<String, String> params = new HashMap<String, String>();
        Matcher param = Pattern.compile("<param name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(advanced.body);
        while (param.find())
            params.put(param.group(1), WcmEncodingUtil.decodeHTML(param.group(2)));

        WcmCoordinatorApplet coordinator = (WcmCoordinatorApplet) AppletHost.open(tag.group(1), params);
        // as the page's Search Designer link calls it
        coordinator.doShowSearchApplication();
        Frame designer = null;
        while (designer == null)
        {
            WcmSearchAuthCoreTest.idle();
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && "Search Designer".equals(f.getTitle()))
                    designer = f;
        }
        try
        {
            // signed on through the page's session: the designer lists the user's object store
            JList stores = (JList) WcmSearchAuthCoreTest.component(designer, JList.class);
            while (stores.getModel().getSize() == 0)
                WcmSearchAuthCoreTest.idle();
            assertEquals("Object Store One", String.valueOf(stores.getModel().getElementAt(0)));
        }
        finally
        {
            designer.dispose();
        }
    }

    @Test
    public void compoundDocumentKeepsTheChildLeft() throws Exception
    {
        Document manual = document("Manual");
        String q = "objectStoreName=" + OS + "&objectType=document&id=" + enc(manual.getId())
                + "&label=Manual&majorVersion=0&minorVersion=1&versionStatus=2&returnUrl=" + enc(server.base() + "/Browse.jsp");
        open(location(open("/operations/ChangeCompoundDocument.jsp?" + q), "eventName=Accept"));

        // the information page keeps what its window read, so the children are seen in a new session
        Client later = server.signedIn("administrator", "admin123");
        String tab = "/properties/ObjectInfo.jsp?" + q + "&pageNumber=11";
        for (String title : new String[] { "Introduction", "Appendix" })
        {
            open(later, href(open(later, tab), "wizards/AddChildDocument.jsp"));
            // the document chooser hands the chosen document to the page's SelectDocument event
            open(later, "/wizards/AddChildDocument.jsp?eventTarget=wizard!ComponentRelationshipPropertiesInfoPage&eventName=SelectDocument&_returnCode=1&objectStoreName="
                    + OS + "&id=" + enc(document(title).getId()));
            Response added = later.post("/wizards/AddChildDocument.jsp?eventTarget=wizard&eventName=Finish&eventParam1=0", "application/x-www-form-urlencoded",
                    "childType=ceFile&linkTo=1&cascadeDelete=0&docPreventDelete=0&copyToReservation=1");
            assertEquals(302, added.status);
        }
        Response children = open(later, tab);
        Matcher child = Pattern.compile("value=\"(\\{[^:]+\\}):componentrelationship:[^\"]*\" name=\"selectCheckBox\"").matcher(children.body);
        assertTrue(children.body, children.body.contains("2 item(s) found") && child.find());
        String removed = child.group(1);
        assertTrue(child.find());
        String kept = child.group(1);

        // Remove Child on the first child: the removal page for the child at its place in the list
        Response remove = open(later, "/operations/RemoveChildren.jsp?objectStoreName=" + OS + "&compoundDocumentStateKey=" + enc(manual.getId())
                + "&id=" + enc(removed) + "&element=0&returnUrl=" + enc(server.base() + tab));
        Response left = later.follow(later.get(location(remove, "eventName=Remove")));
        assertTrue(left.body, left.body.contains("1 item(s) found") && left.body.contains(kept) && !left.body.contains(removed));
    }

    @Test
    public void publishWizardOffersItsBehaviorsAndRefusesADocumentWithoutContent() throws Exception
    {
        Response wizard = open("/wizards/WcmPublishDocument.jsp?op=StartWizard&" + query(document("Report")));
        assertTrue(wizard.body, wizard.body.contains("1. Select Behavior") && wizard.body.contains("Source Document") && wizard.body.contains("Publish"));

        ObjectStore os = store();
        Document empty = (Document) os.createObject("Document", WebTestSupport.titled("No Content"), null);
        empty.checkin(false, true);
        Response refused = browser.follow(browser.get("/wizards/WcmPublishDocument.jsp?op=StartWizard&" + query((Document) os.getObject(1, empty.getId()))));
        assertTrue(refused.body, refused.body.contains("Can not publish an external document"));
    }

    @Test
    public void declareAsRecordWizardOpensOnTheDocument() throws Exception
    {
        WebTestSupport.folder(WebAppServer.objectStore(), "/Records Management/Invoices");
        Response wizard = open("/wizards/DeclareRecords.jsp?" + query(document("March")));
        assertTrue(wizard.body, wizard.body.contains("1. Catalog Record") && wizard.body.contains("Select File Plan Location"));
    }

    private String query(Document doc) throws Exception
    {
        return "objectStoreName=" + OS + "&objectType=document&id=" + enc(doc.getId()) + "&label=" + enc(doc.getName()) + "&returnUrl=" + enc(server.base() + "/Browse.jsp");
    }

    /** A checked-in text document of administrator's in OS1, made through the client API. */
    private static Document document(String title) throws Exception
    {
        ObjectStore os = store();
        Document doc = (Document) os.createObject("Document", WebTestSupport.titled(title), null);
        TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(title.getBytes("UTF-8")));
        content.setFilename(title + ".txt");
        content.setMimeType("text/plain");
        doc.setContent(content, false, false);
        doc.checkin(false, true);
        return (Document) os.getObject(1, doc.getId());
    }

    /** OS1 as administrator sees it through the client API. */
    private static ObjectStore store()
    {
        return ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
    }

    private static final String OS = "Object~0020Store~0020One";

    private static String enc(String s) throws Exception
    {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The address a button of the page goes to (window.location) that holds the text. */
    private static String location(Response page, String part)
    {
        Matcher m = Pattern.compile("window.location='([^']*" + Pattern.quote(part) + "[^']*)'").matcher(page.body);
        assertTrue(page.body, m.find());
        return m.group(1);
    }

    private static Response open(Client client, String url) throws Exception
    {
        Response r = client.follow(client.get(url));
        assertEquals(r.body, 200, r.status);
        return r;
    }

    private Response open(String url) throws Exception
    {
        Response r = browser.follow(browser.get(url.startsWith("/") || url.startsWith("http") ? url : "/" + url));
        assertEquals(r.body, 200, r.status);
        return r;
    }

    /** The first link of the page whose address holds the text. */
    private static String href(Response page, String part)
    {
        Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(page.body);
        assertTrue(page.body, m.find());
        return m.group(1).replace("&amp;", "&");
    }
}
