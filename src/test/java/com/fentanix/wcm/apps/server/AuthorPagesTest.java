/*
 * End-to-end tests of the authoring side of a web content application, driven from outside. HTTP
 * clients open pages, follow links and pop-up addresses pulled out of the returned HTML with
 * regular expressions, and post forms. The designer applets are hosted locally and driven through
 * their Swing windows. Fixture documents, folders and records are made directly through the client
 * API, and results are checked either in the page HTML or by reading objects back through that
 * API. Tests that change site or store preferences set them back in finally blocks, so later tests
 * in the shared server start from the default settings.
 */
package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.button;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.click;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.clickWhenEnabled;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.component;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.content;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.dialog;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.find;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.finish;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.idle;
import static com.fentanix.wcm.toolkit.server.WebAppServer.href;
import static com.fentanix.wcm.toolkit.server.WebAppServer.match;
import static com.fentanix.wcm.toolkit.server.WebAppServer.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryView;
import com.fentanix.wcm.apps.server.util.prefs.PrimaryViewConfiguration;
import com.fentanix.wcm.toolkit.client.util.WcmCoordinatorApplet;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import appletplugin.AppletHost;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The Author page and what it leads to, as a new user meets them signed in as administrator:
 * its tools, publishing, records, compound documents and the designer applets.
 */
public class AuthorPagesTest
{
    /**
     * JUnit applies a ClassRule once around the whole class. Every test therefore runs against
     * this one server and sees whatever earlier tests stored in it, which is why titles are reused
     * freely and one folder name is made random.
     */
    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    /**
     * JUnit builds a new instance for each test, so each test gets its own signed-in client
     * session. The class rule has already started the server by the time this initializer runs.
     */
    private final Client browser = server.signedIn("administrator", "admin123");

    @Test
    public void authorPageListsItsLinksAndOpensTheAddAndEntryTemplatePages() throws Exception
    {
        Response general = open("/WcmAuthor.jsp");
        // Each link must appear as an anchor's whole text, so a label that shows up only in plain
        // text or inside another link's text fails the check.
        for (String link : new String[] { "Publish Document", "Add Document Using a Template", "Add Folder Using a Template",
                "Add Custom Object Using a Template", "Checkout List" })
            assertTrue(link, general.body.contains(">" + link + "</a>"));
        // the pop-up links' javascript: addresses, as a browser runs them: decoded once
        Response add = open(URLDecoder.decode(popup(general.body, "operations/SelectEntryTemplate.jsp?path=Add~0020Document"), "UTF-8"));
        assertTrue(add.body, add.body.contains("Add Document Using a Template - Select Item"));

        // The nodeId author_1 selects the advanced tab and author_0 selects the general tab, as
        // the later tests use them.
        Response advanced = open("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1");
        assertTrue(advanced.body.contains(">Search Designer</a>") && advanced.body.contains(">Publish Designer</a>"));
        // Like the Add link above, this pop-up address is URL-decoded once before it is opened.
        Response entryTemplate = open(URLDecoder.decode(popup(advanced.body, "operations/WcmSelectEntryType.jsp?mode=Add"), "UTF-8"));
        assertTrue(entryTemplate.body, entryTemplate.body.contains("Add Entry Template - Select Type"));
    }

    @Test
    public void authorPageShowsTheGeneralToolsWhenTheAdvancedToolsAreHidden() throws Exception
    {
        // Keeps the exact advanced-tab link the page offers, so that the same address can be
        // reopened after the view is hidden.
        String advancedTools = href(open("/WcmAuthor.jsp").body, "nodeId=author_1");
        assertTrue(open(advancedTools).body.contains(">Search Designer</a>"));
        // the site's PrimaryViews.xml hides the advanced tools (visibility false), as a site may set it
        PrimaryView advanced = PrimaryViewConfiguration.getConfiguredPage("advancedAuthor");
        // The configured view is changed in the same JVM that serves the pages, so the pages see
        // the change without a restart. The finally block restores it so other tests still get the
        // advanced tab.
        advanced.setVisible(false);
        try
        {
            // The default page and the direct link to the advanced tab must both fall back to the
            // general tools once that tab is hidden.
            for (String url : new String[] { "/WcmAuthor.jsp", advancedTools })
            {
                Response page = open(url);
                assertTrue(page.body, page.body.contains(">Publish Document</a>") && !page.body.contains(">Search Designer</a>"));
            }
        }
        finally
        {
            advanced.setVisible(true);
        }
    }

    @Test(timeout = 120000)
    public void designerAppletOpensTheSearchDesigner() throws Exception
    {
        Frame designer = designer("Search Designer");
        try
        {
            // signed on through the page's session: the designer lists the user's object store
            JList stores = (JList) component(designer, JList.class);
            // The store list fills in asynchronously after sign-on. The loop polls until the list
            // has an entry, and the test timeout bounds the wait if it never fills.
            while (stores.getModel().getSize() == 0)
                idle();
            assertEquals("Object Store One", String.valueOf(stores.getModel().getElementAt(0)));
        }
        finally
        {
            // Disposing the frame in finally keeps a failed assertion from leaving the designer
            // window open for the next test.
            designer.dispose();
        }
    }

    @Test(timeout = 180000)
    public void publishesWithADesignerTemplateAndRepublishesANewVersion() throws Exception
    {
        // The first eight characters of a random UUID are hex digits, for example "Web 3f2a9c01".
        // This keeps the folder, and so the lookup of "Report" inside it, unique in the shared
        // store.
        String name = "Web " + UUID.randomUUID().toString().substring(0, 8);
        Folder web = store().getRootFolder().addSubFolder(name, null, null);
        // the Publish Designer's new template: publish into the folder, properties from the source, security from the folder
        Frame designer = designer("Publishing Designer");
        try
        {
            // Like the list in the Search Designer, the store combo box is filled asynchronously,
            // so the test waits for an item before selecting it.
            final JComboBox stores = (JComboBox) component(designer, JComboBox.class);
            while (stores.getItemCount() == 0)
                idle();
            // Swing components are changed on the event dispatch thread. invokeAndWait blocks
            // until the selection is made, so the folder choice that follows sees the selected
            // store.
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { stores.setSelectedIndex(0); } });
            // Both the designer's destination and the new template's folder are set to the folder
            // just made. The publication must land in that folder for the find further down to
            // succeed.
            chooseFolder(designer, "Select Destination Folder", name);
            clickWhenEnabled(button(designer, "Add New..."));
            Window wizard = dialog("Add a new template");
            chooseFolder(wizard, "Select a Folder", name);
            click(button(wizard, "Next >"));
            // The template is named "Web Copy" here, and publish picks it later by its encoded
            // label "Web~0020Copy".
            finish(wizard, "Web Copy");
        }
        finally
        {
            designer.dispose();
        }

        Document report = document("Report");
        // Publish New with the template makes a fresh copy named after the source in the
        // template's folder. The checks then compare its content and mime type with the text
        // document made by document().
        publish(report, "Publish~0020New", "Web~0020Copy");
        Document publication = (Document) find(web.getContainees(), "Report");
        assertEquals("Report", content(publication.getContent()));
        assertEquals("text/plain", publication.getPropertyStringValue("MimeType"));

        // a new version of the source, republished into the publication: its next version
        Document reservation = report.checkout();
        // The new content goes into the reservation. The version that checkin makes is reread by
        // its id, so the wizard is opened on the new version and not on the one first published.
        reservation.setContent(text("Report, second edition"), false, false);
        reservation.checkin(false, true);
        // Republish Existing picks the earlier publication by its label, "Report", and the test
        // expects it to move to its second major version rather than a second copy to be made.
        publish((Document) store().getObject(1, reservation.getId()), "Republish~0020Existing", "Report");
        Document republished = (Document) find(web.getContainees(), "Report");
        assertEquals(2, republished.getPropertyIntValue("MajorVersionNumber"));
        assertEquals("Report, second edition", content(republished.getContent()));
    }

    @Test
    public void compoundDocumentKeepsTheChildLeft() throws Exception
    {
        Document manual = document("Manual");
        // The query carries the version fields that the compound-document pages are opened with.
        // The same string later opens the information page, so both pages address the same
        // document.
        String q = "objectStoreName=" + OS + "&objectType=document&id=" + enc(manual.getId())
                + "&label=Manual&majorVersion=0&minorVersion=1&versionStatus=2&returnUrl=" + enc(server.base() + "/Browse.jsp");
        // Following the Accept link of the Change Compound Document page is what makes Manual
        // compound. Without it the information page offers no Child Documents tab.
        open(href(open("/operations/ChangeCompoundDocument.jsp?" + q).body, "eventName=Accept"));

        // the information page keeps what its window read, so the children are seen in a new session
        Client later = server.signedIn("administrator", "admin123");
        // pageNumber=11 selects the Child Documents tab of the information page, as every
        // compound-document test here uses it.
        String tab = "/properties/ObjectInfo.jsp?" + q + "&pageNumber=11";
        for (String title : new String[] { "Introduction", "Appendix" })
        {
            // The tab is opened first and its Add Child link followed after it, so the wizard
            // starts from the tab's own link in this session.
            open(later, href(open(later, tab).body, "wizards/AddChildDocument.jsp"));
            // the document chooser hands the chosen document to the page's SelectDocument event
            open(later, "/wizards/AddChildDocument.jsp?eventTarget=wizard!ComponentRelationshipPropertiesInfoPage&eventName=SelectDocument&_returnCode=1&objectStoreName="
                    + OS + "&id=" + enc(document(title).getId()));
            // The Finish post carries the child settings as form fields. The wizard answers a
            // successful finish with a redirect, so the test expects 302 rather than a page.
            Response added = later.post("/wizards/AddChildDocument.jsp?eventTarget=wizard&eventName=Finish&eventParam1=0", "application/x-www-form-urlencoded",
                    "childType=ceFile&linkTo=1&cascadeDelete=0&docPreventDelete=0&copyToReservation=1");
            assertEquals(302, added.status);
        }
        Response children = open(later, tab);
        // Group 1 is a row checkbox's whole value and group 2 is its leading brace-delimited part
        // with no colon inside. For example, value="{A}:x" gives "{A}:x" and "{A}". Only group 2
        // is searched for in the later page.
        Matcher child = Pattern.compile("value=\"((\\{[^:]+\\})[^\"]*)\" name=\"selectCheckBox\"").matcher(children.body);
        assertTrue(children.body, children.body.contains("2 item(s) found") && child.find());
        // The first row found becomes the child to remove and the second row the child to keep, so
        // the test depends on the tab listing two rows.
        String removed = child.group(2);
        String checkbox = child.group(1);
        assertTrue(child.find());
        String kept = child.group(2);

        // Remove Child from the multi-select menu with the first child checked: the removal page for the checked children
        Response checked = later.follow(later.post(match(children.body, "name='actionForm' method='POST' action='([^']*)'"),
                "application/x-www-form-urlencoded", "multiSelectAction=removeChild&selectCheckBox=" + enc(checkbox)));
        Response remove = open(later, popup(checked.body, "operations/RemoveChildren.jsp"));
        later.follow(later.get(href(remove.body, "eventName=Remove")));
        Response left = open(later, tab);
        // After the removal, only the second row's id may remain and the item count must drop to
        // one.
        assertTrue(left.body, left.body.contains("1 item(s) found") && left.body.contains(kept) && !left.body.contains(removed));
    }

    @Test
    public void childDocumentsTabShowsAChildAddedThroughAddDocument() throws Exception
    {
        // The Sections folder receives the Preface through the browser's Add Document wizard
        // rather than the API, so the child comes from a page-made document.
        Folder sections = WebTestSupport.folder(WebAppServer.objectStore(), "/Sections");
        Response page = browser.click(browser.open(browser.action(browser.openFolder("Sections"), "Sections", "addDocument")), "Next", "DocumentTitle=Preface");
        browser.click(page, "Finish", "inputType=document", "fileName=" + WebAppServer.file("preface.txt", "text/plain", "Preface"));
        String q = "objectStoreName=" + OS + "&objectType=document&id=" + enc(document("Book").getId())
                + "&label=Book&majorVersion=0&minorVersion=1&versionStatus=2&returnUrl=" + enc(server.base() + "/Browse.jsp");
        open(href(open("/operations/ChangeCompoundDocument.jsp?" + q).body, "eventName=Accept"));
        Client later = server.signedIn("administrator", "admin123");
        String tab = "/properties/ObjectInfo.jsp?" + q + "&pageNumber=11";
        open(later, href(open(later, tab).body, "wizards/AddChildDocument.jsp"));
        // The first containee of Sections is taken as the Preface just added. That only holds
        // while the folder contains no other document.
        later.click(open(later, "/wizards/AddChildDocument.jsp?eventTarget=wizard!ComponentRelationshipPropertiesInfoPage&eventName=SelectDocument&_returnCode=1&objectStoreName="
                + OS + "&id=" + enc(((BaseObject) sections.getContainees().get(0)).getId())), "Finish");
        // the tree of the tab, read in a new session, shows the child
        Client reader = server.signedIn("administrator", "admin123");
        Response children = open(reader, tab);
        assertTrue(children.body, children.body.contains("1 item(s) found") && children.body.contains(">Preface</a>"));
        // its list row names the child document and shows its version
        assertTrue(children.body, children.body.contains("<td>Preface <a class=\"wcmActionsMenu\"") && children.body.contains("Actions</a></td><td>0</td><td>1</td>"));
        // under labeled version columns; the row's Actions › Properties opens the child's properties
        assertTrue(children.body, children.body.contains(">Major Version Number</th><th align=\"left\">Minor Version Number</th>"));
        // action returns the address of the row's Actions menu entry. It must carry the object
        // store name, and opening it must show the Preface's properties heading.
        String info = reader.action(children, "Preface", "information");
        assertTrue(info, info.contains("objectStoreName=" + OS + "&") && open(reader, info).body.contains("Document&nbsp;<b>Preface</b>"));
    }

    @Test
    public void informationPageShowsTheTabsOfEachDocumentsOwnCompoundState() throws Exception
    {
        // These queries have no version fields. Letter and Memo are separate documents, so a state
        // change on one must not show up on the other.
        String letter = "/properties/ObjectInfo.jsp?" + query(document("Letter")), memo = "/properties/ObjectInfo.jsp?" + query(document("Memo"));
        Response plain = open(letter);
        assertTrue(plain.body, !plain.body.contains(">Child Documents</a>"));
        // Compound Document State 1 applied on its Properties tab: reopened in the same session, it has a Child Documents tab, and the next document its own tabs
        browser.click(plain, "Apply", "CompoundDocumentState=1");
        // Both pages are reopened in the same session that applied the state. The test expects the
        // tab to appear there without a new session.
        assertTrue(open(letter).body.contains(">Child Documents</a>"));
        assertTrue(!open(memo).body.contains(">Child Documents</a>"));
    }

    @Test
    public void childDocumentsRowModifiesItsChildAndInsertsOneBeforeIt() throws Exception
    {
        String q = "objectStoreName=" + OS + "&objectType=document&id=" + enc(document("Guide").getId())
                + "&label=Guide&majorVersion=0&minorVersion=1&versionStatus=2&returnUrl=" + enc(server.base() + "/Browse.jsp");
        open(href(open("/operations/ChangeCompoundDocument.jsp?" + q).body, "eventName=Accept"));
        Client later = server.signedIn("administrator", "admin123");
        String tab = "/properties/ObjectInfo.jsp?" + q + "&pageNumber=11";
        // The chooser's SelectDocument address is completed with a document id. Each child added
        // this way arrives as if picked in the document chooser.
        String chosen = "/wizards/AddChildDocument.jsp?eventTarget=wizard!ComponentRelationshipPropertiesInfoPage&eventName=SelectDocument&_returnCode=1&objectStoreName=" + OS + "&id=";
        open(later, href(open(later, tab).body, "wizards/AddChildDocument.jsp"));
        later.click(open(later, chosen + enc(document("Chapter").getId())), "Finish");
        // the row's Modify Child opens its relationship's properties, and the change is kept
        Response modify = open(later, WebAppServer.link(open(later, tab).body, "Modify Child"));
        // The docName input must come prefilled with the child's title followed by a space, which
        // shows that the wizard opened on Chapter's relationship.
        assertTrue(modify.body, modify.body.contains("Modify Child Document") && modify.body.contains("name=\"docName\" size=\"70\" value=\"Chapter "));
        // linkTo=2 is changed on the existing relationship. The final check expects the Chapter
        // row to read Current Version, which shows the change was kept.
        later.click(modify, "Finish", "linkTo=2");
        // the row's Insert Child adds a child before it
        open(later, WebAppServer.link(open(later, tab).body, "Insert Child"));
        later.click(open(later, chosen + enc(document("Foreword").getId())), "Finish");
        // A fresh session reads the tab so that nothing cached in the editing session affects the
        // listed rows.
        String rows = open(server.signedIn("administrator", "admin123"), tab).body;
        // indexOf gives -1 for a missing row, so foreword > 0 also proves that Foreword is listed.
        // foreword < chapter proves it was inserted before Chapter.
        int foreword = rows.indexOf("<td>Foreword <a"), chapter = rows.indexOf("<td>Chapter <a");
        // The check looks only at Chapter's row, from its cell up to its closing </tr>, so a
        // Current Version in another row cannot satisfy it.
        assertTrue(rows, rows.contains("2 item(s) found") && foreword > 0 && foreword < chapter
                && rows.substring(chapter, rows.indexOf("</tr>", chapter)).contains("<td>Current Version</td>"));
    }

    @Test
    public void removeChildWindowListsTheCheckedChildAndClosesAndTheTabListsTheChildrenLeft() throws Exception
    {
        String q = "objectStoreName=" + OS + "&objectType=document&id=" + enc(document("Manual").getId())
                + "&label=Manual&majorVersion=0&minorVersion=1&versionStatus=2&returnUrl=" + enc(server.base() + "/Browse.jsp");
        open(href(open("/operations/ChangeCompoundDocument.jsp?" + q).body, "eventName=Accept"));
        Client later = server.signedIn("administrator", "admin123");
        String tab = "/properties/ObjectInfo.jsp?" + q + "&pageNumber=11";
        String chosen = "/wizards/AddChildDocument.jsp?eventTarget=wizard!ComponentRelationshipPropertiesInfoPage&eventName=SelectDocument&_returnCode=1&objectStoreName=" + OS + "&id=";
        for (String child : new String[] { "Part one", "Part two" })
        {
            open(later, href(open(later, tab).body, "wizards/AddChildDocument.jsp"));
            // Both children are linked with linkTo=2, the same setting the modify test uses.
            later.click(open(later, chosen + enc(document(child).getId())), "Finish", "linkTo=2");
        }
        // Part one checked, the Actions Menu's Remove Child: its window lists Part one alone, and its Remove closes it and refreshes the tab
        Response list = open(later, tab);
        // The checkbox value is taken from the row whose title cell begins with "Part one". Only
        // that child is checked in the multi-select post.
        Response window = later.submit(list, "actionForm", null, "multiSelectAction=removeChild",
                "selectCheckBox=" + match(list.body, "value=\"([^\"]*)\" name=\"selectCheckBox\" type=\"checkbox\"></td><td>Part one "));
        Response removing = open(later, popup(window.body, "RemoveChildren.jsp"));
        assertTrue(removing.body, removing.body.contains("Part one") && !removing.body.contains("Part two"));
        // The Remove click answers with the closing window. opener pulls from it the address of
        // the tab that the window reloads, and openFrom reopens that tab from it.
        Response closed = later.click(removing, "Remove");
        String rows = later.openFrom(closed, WebAppServer.opener(closed.body)).body;
        assertTrue(rows, rows.contains("1 item(s) found") && rows.contains("<td>Part two <a") && !rows.contains("<td>Part one <a"));
    }

    @Test
    public void actionsMenuOffersRemoveChildOnTheChildDocumentsTabAlone() throws Exception
    {
        WebTestSupport.folder(WebAppServer.objectStore(), "/Shelf");
        // Two documents are added to Shelf through the browser wizard, so the folder listing has
        // two rows whose Actions menus can be inspected.
        for (String title : new String[] { "Leaf one", "Leaf two" })
            browser.click(browser.click(browser.open(browser.action(browser.openFolder("Shelf"), "Shelf", "addDocument")), "Next", "DocumentTitle=" + title),
                    "Finish", "inputType=document", "fileName=" + WebAppServer.file("leaf.txt", "text/plain", title));
        String q = "objectStoreName=" + OS + "&objectType=document&id=" + enc(document("Binder").getId())
                + "&label=Binder&majorVersion=0&minorVersion=1&versionStatus=2&returnUrl=" + enc(server.base() + "/Browse.jsp");
        open(href(open("/operations/ChangeCompoundDocument.jsp?" + q).body, "eventName=Accept"));
        Client later = server.signedIn("administrator", "admin123");
        String tab = "/properties/ObjectInfo.jsp?" + q + "&pageNumber=11";
        // each check box hands the Actions Menu the multi-select actions of its row: a folder's documents take File in Folder, not Remove Child
        Pattern box = Pattern.compile("<input actions=\"\\[\\[[^\\]]*\\],\\s*\\[([^\\]]*)\\]\\]\" value=\"(\\{[^:]*)[^\"]*\" name=\"selectCheckBox\"");
        // Each folder row is checked and then added as a child of Binder under its id, so the loop
        // makes as many children as the folder lists.
        for (Matcher row = box.matcher(browser.openFolder("Shelf").body); row.find(); )
        {
            assertTrue(row.group(1), row.group(1).contains("'file'") && !row.group(1).contains("'removeChild'"));
            open(later, href(open(later, tab).body, "wizards/AddChildDocument.jsp"));
            later.click(open(later, "/wizards/AddChildDocument.jsp?eventTarget=wizard!ComponentRelationshipPropertiesInfoPage&eventName=SelectDocument&_returnCode=1&objectStoreName="
                    + OS + "&id=" + enc(row.group(2))), "Finish");
        }
        // the Child Documents rows, component relationships, take Remove Child alone
        String rows = open(later, tab).body;
        Matcher child = box.matcher(rows);
        // Both child rows must have exactly 'removeChild' as their multi-select list, no more and
        // no less.
        assertTrue(rows, rows.contains("2 item(s) found") && child.find() && child.group(1).equals("'removeChild'") && child.find() && child.group(1).equals("'removeChild'"));
    }

    @Test
    public void recordInformationIsSetToTheRecordChosenInItsFilePlanFolder() throws Exception
    {
        // a record filed in its file plan folder, as Declare as Record files it
        ObjectStore os = store();
        // A RecordInfo object with a title is made, checked in, reread and then filed, so the
        // chooser finds it in the Leases folder by that title.
        Document record = (Document) os.createObject("RecordInfo", WebTestSupport.titled("Lease record"), null);
        record.checkin(false, true);
        ((Document) os.getObject(1, record.getId())).file(WebTestSupport.folder(os, "/Records Management/Leases"), true);
        Document lease = document("Lease");
        // Record Information's Select, the record in its folder: the chooser sends the page back, its own address the Referer
        Response page = browser.go(open("/properties/ObjectInfo.jsp?" + query(lease)), "SelectObject&propertySymname=RecordInformation");
        // The chooser is walked as a user would walk it: the store, the paged listing until
        // Records Management shows, that folder, Leases, and then the record, whose link closes
        // the chooser.
        Response list = open(WebAppServer.link(open(popup(page.body, "WcmSelectObject.jsp")).body, "Object Store One"));
        list = open(WebAppServer.link(open(WebAppServer.link(browser.paged(list, "Records Management").body, "Records Management")).body, "Leases"));
        Response closed = open(WebAppServer.link(list.body, "Lease record"));
        // The properties page is reopened from the closing window's opener address and applied.
        // The property is then checked through the API, not in the HTML.
        browser.click(browser.openFrom(closed, WebAppServer.opener(closed.body)), "Apply");
        assertEquals(record.getId(), ((BaseObject) ((Document) store().getObject(1, lease.getId())).getPropertyValue("RecordInformation")).getId());
    }

    @Test
    public void publishWizardOffersItsBehaviorsAndRefusesADocumentWithoutContent() throws Exception
    {
        Response wizard = open("/wizards/WcmPublishDocument.jsp?op=StartWizard&" + query(document("Report")));
        assertTrue(wizard.body, wizard.body.contains("1. Select Behavior") && wizard.body.contains("Source Document")
                && wizard.body.contains(">Republish Existing</a>") && wizard.body.contains(">Publish New</a>"));

        ObjectStore os = store();
        // This document is checked in without setContent, so it has no content. The wizard must
        // refuse it with the external-document message.
        Document empty = (Document) os.createObject("Document", WebTestSupport.titled("No Content"), null);
        empty.checkin(false, true);
        // Here the answer is followed without the status check that open makes. The refusal is
        // looked for only in the body that is reached.
        Response refused = browser.follow(browser.get("/wizards/WcmPublishDocument.jsp?op=StartWizard&" + query((Document) os.getObject(1, empty.getId()))));
        assertTrue(refused.body, refused.body.contains("Can not publish an external document"));
    }

    @Test
    public void declareAsRecordWizardOpensOnTheDocument() throws Exception
    {
        // The test ensures the Records Management folder and an Invoices subfolder exist, through
        // WebTestSupport.folder, before the wizard is opened.
        WebTestSupport.folder(WebAppServer.objectStore(), "/Records Management/Invoices");
        Response wizard = open("/wizards/DeclareRecords.jsp?" + query(document("March")));
        assertTrue(wizard.body, wizard.body.contains("1. Catalog Record") && wizard.body.contains("Select File Plan Location"));
    }

    @Test
    public void declaresTwoDocumentsAsARecordThatFindRecordTargetOpens() throws Exception
    {
        // a file plan folder, as the records product makes them
        Properties open = ObjectFactory.getProperties();
        Property type = ObjectFactory.getProperty("ContainerType");
        type.setValue("application/x-filenet-rm-folder");
        open.add(type);
        Folder contracts = WebTestSupport.folder(store(), "/Records Management").addSubFolder("Contracts", "RecordFolder", open, null);
        Document lease = document("Lease");
        Document annex = document("Annex");
        // ids adds Annex and the query adds Lease, so a single wizard run declares both documents.
        Response wizard = open("/wizards/DeclareRecords.jsp?op=StartWizard&ids=" + enc(annex.getId()) + "&" + query(lease));

        // Select Class opens the class chooser, which hands the chosen class to the page's SetClass event
        Response chooser = open(popup(post(formAction(wizard, "RecordClass"), "").body, "operations/SelectClass.jsp"));
        assertTrue(chooser.body, chooser.body.contains("Object Store One"));
        // The chooser's redirectUrl, after &amp; is unescaped and the value URL-decoded once, is
        // the SetClass address that the wizard is posted to.
        String setClass = URLDecoder.decode(match(chooser.body.replace("&amp;", "&"), "redirectUrl=\"([^\"]*)\""), "UTF-8");
        String tree = match(chooser.body, "eventURL='([^']*)'");
        // The class tree is expanded one level at a time and each node id is read by its label. If
        // Document's id were D and Record Info's were R, the path would be OS + "/D/R".
        String documentClass = match(open(tree + "&eventName=Expand&path=" + enc(OS + "/")).body, "lbl='Document'[^>]*id='([^']*)'");
        String path = OS + "/" + documentClass + "/";
        path += match(open(tree + "&eventName=Expand&path=" + enc(path)).body, "lbl='Record~0020Info'[^>]*id='([^']*)'");
        wizard = post(setClass, "objectStoreName=" + OS + "&label=Record~0020Info&classSymName=RecordInfo&path=" + enc(path));

        // Select File Plan Location: the folder checked, added to the selection, accepted
        Response plan = open(popup(post(formAction(wizard, "AddNew"), "").body, "operations/SelectClassification.jsp"));
        // The checkbox whose value ends in ":Contracts" is the file plan folder made above, and
        // its whole value is posted back as the selection.
        String folder = match(plan.body, "value=\"([^\"]*:Contracts)\" name=\"browseCheckbox\"");
        plan = post(formAction(plan, "AddToSelection"), "browseCheckbox=" + enc(folder));
        assertTrue(plan.body, plan.body.contains("Contracts") && !plan.body.contains("There are no selected File Plan Locations"));
        Response closed = browser.get(href(plan.body, "eventName=Accept"));
        // The Accept answer redirects, and its Location carries the wizard's address in
        // refreshUrl. That address is decoded once and reopened to continue.
        wizard = open(URLDecoder.decode(match(closed.location, "refreshUrl=([^&]*)"), "UTF-8"));

        Response properties = post(formAction(wizard, "eventParam2=1"), "");
        // The Finish post expects a 302 redirect, the same status the other wizards give on
        // success.
        Response declared = browser.post(formAction(properties, "eventName=Finish"), "application/x-www-form-urlencoded", "");
        assertEquals(declared.body, 302, declared.status);

        // both documents carry the record's information; FindRecordTarget on the record downloads both in one zip
        BaseObject record = (BaseObject) ((Document) store().getObject(1, annex.getId())).getPropertyValue("RecordInformation");
        assertEquals(record.getId(), ((BaseObject) ((Document) store().getObject(1, lease.getId())).getPropertyValue("RecordInformation")).getId());
        // The record made by the declaration is filed in Contracts under the name "Lease", and it
        // must be the same object both documents point to.
        assertEquals(record.getId(), find(contracts.getContainees(), "Lease").getId());
        Response target = browser.get("/FindRecordTarget?objectStoreName=" + OS + "&id=" + enc(record.getId()));
        assertTrue(target.location, target.location.endsWith("/getMultiContent"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(browser.get(target.location).bytes));
        List<String> names = new ArrayList<String>();
        // Collects every entry name in the downloaded zip. The assertion shows the names if the
        // count is wrong.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            names.add(e.getName());
        // Two entries are expected, one for each declared document.
        assertEquals(names.toString(), 2, names.size());
    }

    @Test
    public void declareAsRecordWithTheFilePlanOnChoosesAmongTheRecordClasses() throws Exception
    {
        WebTestSupport.folder(store(), "/Records Management");
        // The file-plan support is turned on only for this check and set back to false in finally,
        // so the shared store returns to that setting.
        storePreferences("supportFilePlan=true");
        try
        {
            Response wizard = open("/wizards/DeclareRecords.jsp?op=StartWizard&" + query(document("Deed")));
            Response chooser = open(popup(post(formAction(wizard, "RecordClass"), "").body, "operations/SelectClass.jsp"));
            // With file-plan support on, the class chooser must list both Record Info and Marker.
            assertTrue(chooser.body, chooser.body.contains("lbl='Record~0020Info'") && chooser.body.contains("lbl='Marker'"));
        }
        finally
        {
            storePreferences("supportFilePlan=false");
        }
    }

    @Test
    public void documentWithoutContentOpensItsPropertiesFromItsFolder() throws Exception
    {
        ObjectStore os = store();
        Document empty = (Document) os.createObject("Document", WebTestSupport.titled("Blank form"), null);
        empty.checkin(false, true);
        ((Document) os.getObject(1, empty.getId())).file(WebTestSupport.folder(os, "/Blank forms"), true);
        // Blank form has no content, so its folder link is expected to open the properties page
        // rather than a content download.
        Response properties = open(WebAppServer.link(browser.openFolder("Blank forms").body, "Blank form"));
        assertTrue(properties.url, properties.url.contains("/properties/ObjectInfo.jsp?"));
        assertTrue(properties.body, properties.body.contains("Blank form"));
    }

    @Test
    public void declareAsRecordIsNotOfferedOnADeclaredDocument() throws Exception
    {
        // a declared document: its RecordInformation is the record, as the records stand-in sets it
        ObjectStore os = store();
        // A RecordInfo is checked in with no properties and then set, as a reread object, as the
        // RecordInformation value of the Declared deed.
        Document record = (Document) os.createObject("RecordInfo", null, null);
        record.checkin(false, false);
        Properties declared = ObjectFactory.getProperties();
        Property information = ObjectFactory.getProperty("RecordInformation");
        information.setValue(os.getObject(1, record.getId()));
        declared.add(information);
        Folder deeds = WebTestSupport.folder(os, "/Deeds");
        Document deed = document("Declared deed");
        deed.setProperties(declared);
        deed.file(deeds, true);
        document("Open deed").file(deeds, true);
        // Records are turned on for the site and the store only while the folder is checked, and
        // turned off again in finally.
        records("true");
        try
        {
            Response list = browser.openFolder("Deeds");
            // The undeclared deed's menu must still offer Declare as Record, so the feature itself
            // is on.
            assertTrue(browser.action(list, "Open deed", "declareAsRecord").contains("DeclareRecords.jsp"));
            // After &#39; is turned back into quotes, group 1 is the first bracketed list of the
            // Declared deed's context-menu actions, its single-row actions.
            String actions = match(list.body.replace("&#39;", "'"), ">Declared deed</a> <a class=\"wcmActionsMenu\"[^>]*showContextMenu\\(event, this, \\{[^>]*?\\}\\s*, \\[\\[([^\\]]*)\\]");
            assertTrue(actions, actions.contains("'publish'") && !actions.contains("declareAsRecord"));
        }
        finally
        {
            records("false");
        }
    }

    @Test
    public void modifyEntryTemplateOpensItsClassAndDefaultAndKeepsThem() throws Exception
    {
        WebTestSupport.folder(store(), "/Memo templates");
        String memo = null;
        // Finds the Memo class id by name. If the name occurs more than once the last match is
        // kept, and if there is none memo stays null.
        for (Object c : store().getClassDescriptions())
            if ("Memo".equals(((BaseObject) c).getName()))
                memo = ((BaseObject) c).getId();
        // Add Entry Template: a document template of class Memo with a Subject default, saved in Memo templates
        Response advanced = open("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1");
        Response page = open(WebAppServer.link(open(URLDecoder.decode(popup(advanced.body, "WcmSelectEntryType.jsp?mode=Add"), "UTF-8")).body, "Document Entry Template"));
        page = browser.click(open(WebAppServer.link(browser.paged(open(WebAppServer.link(page.body, "Object Store One")), "Memo templates").body, "Memo templates")), "Next");
        // The properties form is submitted to the class chooser's returnUrl with the Memo id
        // appended. This stands in for choosing the class in the chooser.
        page = browser.submit(page, "WcmPropertiesInfoPage", URLDecoder.decode(match(page.body, "SelectClass.jsp\\?[^']*returnUrl=([^&']*)"), "UTF-8") + "&id=" + enc(memo));
        // Subject gets its Weekly default and the later steps are passed with Next until the
        // save-location step.
        page = browser.click(browser.click(browser.click(browser.click(page, "Next", "Subject=Weekly"), "Next"), "Next"), "Next");
        page = open(WebAppServer.link(browser.paged(open(WebAppServer.link(page.body, "Object Store One")), "Memo templates").body, "Memo templates"));
        browser.click(browser.click(page, "Next"), "Finish", "DocumentTitle=Weekly memo template");

        // Modify Entry Template, the template chosen: its Set Properties step shows the class and the default, and Finish keeps them
        page = open(URLDecoder.decode(popup(advanced.body, "WcmSelectEntryType.jsp?mode=Modify"), "UTF-8"));
        Response chooser = open(popup(open(WebAppServer.link(page.body, "Document Entry Template")).body, "SelectEntryTemplate.jsp"));
        chooser = open(WebAppServer.link(browser.paged(open(WebAppServer.link(chooser.body, "Object Store One")), "Memo templates").body, "Memo templates"));
        Response chosen = open(WebAppServer.link(chooser.body, "Weekly memo template"));
        // The chooser closes with the template chosen. The wizard is reopened from the opener
        // address and moved on to its Set Properties step.
        page = browser.click(browser.openFrom(chosen, WebAppServer.opener(chosen.body)), "Next");
        assertTrue(page.body, page.body.contains("<td>Class:</td><td colspan=\"3\">Memo") && page.body.contains("value=\"Weekly\" name=\"Subject\""));
        browser.click(page, "Finish");
        // Add Document Using a Template with it: the Subject default
        chooser = open(URLDecoder.decode(popup(open("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_0").body, "SelectEntryTemplate.jsp"), "UTF-8"));
        chooser = open(WebAppServer.link(browser.paged(open(WebAppServer.link(chooser.body, "Object Store One")), "Memo templates").body, "Memo templates"));
        page = browser.click(open(WebAppServer.link(chooser.body, "Weekly memo template")), "Next");
        assertTrue(page.body, page.body.contains("value=\"Weekly\" name=\"Subject\""));
    }

    /** Turns records on or off: the site's Records Management Installed and OS1's Support Declare Records. */
    private void records(String on) throws Exception
    {
        // Panel 0 of the site preferences holds the records-installed flag. The store's
        // declare-records flag is then set to the same value.
        browser.go(browser.go(browser.get("/WcmSitePreferences.jsp"), "SelectPanel&page=0"), "Apply", "IsRecordsManagementInstalled=" + on);
        storePreferences("supportDeclareRecords=" + on);
    }

    /** Applies OS1's site preferences (the Object Stores panel with OS1 selected) with the changes. */
    private void storePreferences(String... changes) throws Exception
    {
        // Each change is a name=value form field applied on the store preferences page.
        browser.go(browser.openStorePreferences(), "Apply", changes);
    }

    private String query(Document doc) throws Exception
    {
        // Unlike the compound-document queries this one has no version fields, and the label is
        // taken from the document's name.
        return "objectStoreName=" + OS + "&objectType=document&id=" + enc(doc.getId()) + "&label=" + enc(doc.getName()) + "&returnUrl=" + enc(server.base() + "/Browse.jsp");
    }

    /** The designer the Author page's Advanced Tools link opens: the page's coordinator applet, hosted as the plug-in does, shows it. */
    private Frame designer(String title) throws Exception
    {
        // Without a display the test is skipped, not failed, because the designers need real
        // windows.
        Assume.assumeTrue("no display (run under xvfb-run)", System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());
        Response advanced = open("/WcmAuthor.jsp?eventName=SelectTab&nodeId=author_1");
        // The applet tag's code attribute names the coordinator's class, which AppletHost loads
        // with the page's parameters.
        Matcher tag = Pattern.compile("<applet name=\"coordinator\" code=\"([^\"]+)\"").matcher(advanced.body);
        assertTrue(advanced.body, tag.find());
        Map<String, String> params = new HashMap<String, String>();
        // The parameter values come HTML-escaped in the page and are decoded before the applet
        // receives them.
        Matcher param = Pattern.compile("<param name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(advanced.body);
        while (param.find())
            params.put(param.group(1), WcmEncodingUtil.decodeHTML(param.group(2)));

        WcmCoordinatorApplet coordinator = (WcmCoordinatorApplet) AppletHost.open(tag.group(1), params);
        // as the page's Search Designer and Publish Designer links call it
        if (title.startsWith("Search"))
            coordinator.doShowSearchApplication();
        else
            coordinator.doShowPublishApplication();
        // The loop polls until a showing frame has exactly the requested title. The calling test's
        // timeout ends it if no such frame appears.
        while (true)
        {
            idle();
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && title.equals(f.getTitle()))
                    return f;
        }
    }

    /** Picks the folder in the chooser that the window's Browse... button opens. */
    private static void chooseFolder(Window window, String chooserTitle, String folder) throws Exception
    {
        click(button(window, "Browse..."));
        Window chooser = dialog(chooserTitle);
        final JList list = (JList) component(chooser, JList.class);
        // Polls until the asynchronously filled list has an entry containing the folder name. The
        // match is a substring test, and the last matching entry wins.
        int index = -1;
        while (index < 0)
        {
            idle();
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (String.valueOf(list.getModel().getElementAt(i)).contains(folder))
                    index = i;
        }
        // The index is copied into a final local because the anonymous Runnable can only capture
        // final variables.
        final int chosen = index;
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { list.setSelectedIndex(chosen); } });
        click(button(chooser, "Select"));
    }

    /** Runs the publish wizard on the document: the behavior, then the listed item (template or publication), Next, Finish. */
    private void publish(Document doc, String behavior, String item) throws Exception
    {
        // The publish wizard is driven in order: the behavior link by id, the item link by label,
        // the step link, and then the Finish post.
        Response page = open(href(open("/wizards/WcmPublishDocument.jsp?op=StartWizard&" + query(doc)).body, "id=" + behavior));
        page = open(href(page.body, "label=" + item));
        open(href(page.body, "eventParam1=0&eventParam2=1"));
        // publishDocName is posted empty. The test expects the 302 of a successful finish and
        // shows the body if it gets something else.
        Response done = browser.post("/wizards/WcmPublishDocument.jsp?eventTarget=wizard&eventName=Finish&eventParam1=1",
                "application/x-www-form-urlencoded", "publishDocName=");
        assertEquals(done.body, 302, done.status);
    }

    /** A checked-in text document of administrator's in OS1, made through the client API. */
    private static Document document(String title) throws Exception
    {
        ObjectStore os = store();
        // The document is created with a title, given text content equal to that title, and
        // checked in.
        Document doc = (Document) os.createObject("Document", WebTestSupport.titled(title), null);
        doc.setContent(text(title), false, false);
        doc.checkin(false, true);
        // The checked-in document is reread by its id so that the caller gets the stored version
        // rather than the object used for the check-in.
        return (Document) os.getObject(1, doc.getId());
    }

    private static TransportInputStream text(String text) throws Exception
    {
        // The bytes are UTF-8, and the file name is the text plus ".txt", for example
        // "Report.txt".
        TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")));
        content.setFilename(text + ".txt");
        content.setMimeType("text/plain");
        return content;
    }

    /** OS1 as administrator sees it through the client API. */
    private static ObjectStore store()
    {
        // Each call opens a new session, so objects read through it reflect what the pages have
        // stored up to that moment.
        return ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
    }

    /**
     * The object store's name, in the form the page query strings carry it.
     */
    private static final String OS = "Object~0020Store~0020One";

    private static String enc(String s) throws Exception
    {
        // URL-encodes ids and addresses so that their reserved characters survive inside a query
        // string.
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The address a link or button of the page submits its form to (form.action) that holds the text. */
    private static String formAction(Response page, String part)
    {
        // &amp; and &#39; are unescaped so the regex can match the script assignment.
        // Pattern.quote makes part a literal, so "eventParam2=1" matches as written.
        return match(page.body.replace("&amp;", "&").replace("&#39;", "'"), "forms\\.\\w+\\.action='([^']*" + Pattern.quote(part) + "[^']*)'");
    }

    /** A form post of the body, its answer followed. */
    private Response post(String url, String body) throws Exception
    {
        // The post's redirect is followed, and the page finally reached must answer 200.
        Response r = browser.follow(browser.post(url, "application/x-www-form-urlencoded", body));
        assertEquals(r.body, 200, r.status);
        return r;
    }

    /** The page at the address, opened in the client's session: its status is OK. */
    private static Response open(Client client, String url) throws Exception
    {
        // The body is the assertion message, so a failed status shows the page's own error text.
        Response r = client.open(url);
        assertEquals(r.body, 200, r.status);
        return r;
    }

    private Response open(String url) throws Exception
    {
        return open(browser, url);
    }
}
