/*
 * Runs Browse's document operations end to end as the administrator: check out, cancel and check
 * in, downloads, version promote, demote and delete, filing, moving and deleting, links, sending
 * mail, batch checkout, and pages revisited in the same window. Documents are created directly
 * through the client API in /Operations of OS1, and the results are read back through that API
 * with a fresh fetch each time. folder() reopens and refreshes the list so that rows made through
 * the API appear in it, and action() reads a row's Actions menu address from that list, after
 * which the pages' buttons and forms are followed. Mail tests run a GreenMail SMTP server on port
 * 25 of the loopback address for their duration, and tests that change the shared site preferences
 * put them back in finally blocks.
 */
package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.attribute;
import static com.fentanix.wcm.toolkit.server.WebAppServer.file;
import static com.fentanix.wcm.toolkit.server.WebAppServer.href;
import static com.fentanix.wcm.toolkit.server.WebAppServer.link;
import static com.fentanix.wcm.toolkit.server.WebAppServer.match;
import static com.fentanix.wcm.toolkit.server.WebAppServer.opener;
import static com.fentanix.wcm.toolkit.server.WebAppServer.popup;
import static com.fentanix.wcm.toolkit.server.WebAppServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.FileTypeMap;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The document operations of Browse's Actions menu, run as a user does, as administrator on
 * documents in the folder /Operations of OS1: an action is picked on a document's row of the folder's
 * list (its page opened with the row's values, as the menu script does) or on checked rows, and the
 * pages' buttons and forms are followed.
 */
public class DocumentOperationsTest
{
	/**
	 * One server for the whole class; the documents of every test accumulate in /Operations, so
	 * each test uses titles of its own.
	 */
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/**
	 * JUnit creates one instance per test, so each test gets a fresh signed-in session.
	 */
	private final Client browser = server.signedIn("administrator", "admin123");

	@Test
	public void checksOutCancelsAndChecksInANewMajorVersion() throws Exception
	{
		Document doc = filedDocument("Report", "report.txt", "first text");
		// Promoting makes the first version 1.0, so the major check-in below gives 2.0 and the
		// versions read "1.0 2.0".
		doc.promoteVersion();
		Response page = browser.open(action("checkout", "Report"));
		assertTrue(page.body, text(page.body).contains("Checked Out:") && !text(page.body).contains("failed"));
		// reload fetches a fresh copy, because doc's own properties predate the checkout done
		// through the web pages.
		assertEquals(Boolean.TRUE, reload(doc).getPropertyValue("IsReserved"));
		page = browser.open("/operations/CheckoutList.jsp?objectStoreName=Object~0020Store~0020One");
		assertTrue(page.body, page.body.contains(">Report<"));

		browser.click(browser.open(action("cancelCheckout", "Report")), "Apply");
		assertEquals(Boolean.FALSE, reload(doc).getPropertyValue("IsReserved"));

		browser.open(action("checkout", "Report"));
		// the wizard's own version choice: Major version
		page = browser.open(action("checkin", "Report"));
		// match returns the attributes of the input labelled "Major version"; its own name and
		// value are posted, so the test follows whatever the page uses.
		String major = match(page.body, "<input([^>]*)>Major version");
		page = browser.click(page, "Next", attribute(major, "name") + "=" + attribute(major, "value"));
		browser.click(page, "Finish", "inputType=document", "fileName=" + file("new.txt", "text/plain", "second text"));
		assertEquals("1.0 2.0", versions(doc));
		assertEquals("second text", browser.get(action("download", "Report")).body);
	}

	@Test
	public void downloadsOneDocumentAndTwoAsAZip() throws Exception
	{
		filedDocument("First", "first.txt", "first content");
		filedDocument("Second", "second.txt", "second content");
		assertEquals("first content", browser.get(action("download", "First")).body);

		// Checks both rows and accepts; the response bytes are a zip with one entry per document.
		Response zip = browser.click(browser.multiSelect(folder(), "download", "First", "Second"), "Accept");
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.bytes));
		// A TreeMap orders entries by name, so the map's toString is stable whatever order the zip
		// uses.
		Map contents = new TreeMap();
		for (ZipEntry e = entries.getNextEntry(); e != null; e = entries.getNextEntry())
			contents.put(e.getName(), new String(entries.readAllBytes(), "UTF-8"));
		assertEquals("{first.txt=first content, second.txt=second content}", contents.toString());
	}

	@Test
	public void demotesPromotesAndDeletesVersions() throws Exception
	{
		Document doc = filedDocument("Versions", "v.txt", "v");
		String first = doc.getId();
		doc.checkout();
		reload(doc).getReservation().checkin(false);
		// After check-in the current version is a separate object, so doc is moved to it; first
		// still holds the original's id.
		doc = reload(doc).getVersionSeries().getCurrentVersion();
		// The check-out and check-in through the API leave two versions, 0.1 and 1.0; the steps
		// below demote 1.0 to 0.2, promote it back to 1.0, then delete the 0.1.
		assertEquals("0.1 1.0", versions(doc));

		browser.click(browser.open(action("demoteVersion", "Versions")), "Apply");
		assertEquals("0.1 0.2", versions(doc));

		browser.click(browser.open(action("promoteVersion", "Versions")), "Accept");
		assertEquals("0.1 1.0", versions(doc));

		// The extra id field picks the version to delete, here the first one.
		Response page = browser.click(browser.open(action("deleteVersion", "Versions")), "Accept", "id=" + first);
		assertTrue(page.body, text(page.body).contains("Status:&nbsp;&nbsp;Succeeded"));
		assertEquals("1.0", versions(doc));
	}

	@Test
	public void filesUnfilesMovesAndDeletes() throws Exception
	{
		Document doc = filedDocument("Filed", "filed.txt", "filed");
		WebTestSupport.folder(objectStore(), "/Operations/Second");
		// The file page's folder chooser is paged to Operations and opened, and clicking Second
		// followed by Finish files the document there as well.
		Response page = browser.open(href(browser.paged(browser.open(action("file", "Filed")), "Operations").body, "label=Operations"));
		browser.click(browser.open(href(page.body, "label=Second")), "Finish");
		assertEquals("[/Operations, /Operations/Second]", filedIn(doc));

		browser.click(browser.open(href(browser.open(action("unfile", "Filed")).body, "label=Second")), "Finish");
		assertEquals("[/Operations]", filedIn(doc));

		// In the move wizard the first chooser picks /Operations and Next is clicked; the second
		// then walks into /Operations to pick Second as the destination.
		page = browser.click(browser.open(href(browser.open(action("move", "Filed")).body, "label=Operations")), "Next");
		browser.click(browser.open(href(browser.open(href(browser.paged(page, "Operations").body, "label=Operations")).body, "label=Second")), "Finish");
		assertEquals("[/Operations/Second]", filedIn(doc));

		// a version in process while the document has a released one (the version the folder holds) cannot be filed
		Document other = filedDocument("Released", "released.txt", "released");
		other.promoteVersion();
		other.checkout();
		reload(other).getReservation().checkin(false, true);
		// The row comes from search results rather than the folder list, so the file action is
		// offered on the version the search returns.
		Response current = browser.click(browser.open("/Search.jsp"), "Search", "prop_typestring_0_editable=Released", "versionOptionSelect=1");
		page = browser.open(browser.action(current, "Released", "file"));
		// The refusal is shown and the page offers no Finish button.
		assertTrue(page.body, text(page.body).contains("This object cannot be filed in a folder.") && !page.body.contains("name=\"Finish\""));
		assertEquals("[/Operations]", filedIn(other));

		// After the delete, reading a property of the reloaded object must throw
		// BadReferenceException; if it returns, the test fails.
		browser.click(browser.open(action("delete", "Released")), "Apply");
		try
		{
			reload(other).getPropertyValue("DocumentTitle");
			fail("not deleted");
		}
		catch (BadReferenceException deleted)
		{
		}
	}

	@Test
	public void linksTwoDocuments() throws Exception
	{
		Document tail = filedDocument("Link tail", "tail.txt", "tail");
		Document head = filedDocument("Link head", "head.txt", "head");
		// The id of the first class description of the link type, used below as the only class the
		// link preferences allow.
		String linkClass = ((BaseObject) objectStore().getClassDescriptions(new int[] { BaseObject.TYPE_LINK }).get(0)).getId();
		// as the site preferences page sets them: link objects shown, Link the class OS1 makes links of
		browser.open("/Browse.jsp");
		WcmWorkplaceConfig config = configuration();
		boolean shown = config.getSitePrefs().getShowLinkObjects();
		config.getSitePrefs().setShowLinkObjects(true);
		WcmObjectStorePrefs os = config.getObjectStorePrefs("Object Store One");
		// These arrays are parallel, one entry per link class id: subclasses excluded, and create,
		// modify and delete allowed.
		os.setLinkClassIDs(new String[] { linkClass });
		os.setincludeLinkSubclasses(new boolean[] { false });
		os.setAllowCreate(new boolean[] { true });
		os.setAllowModify(new boolean[] { true });
		os.setAllowDelete(new boolean[] { true });
		try
		{
			// the head document, picked in the object chooser that the Head property opens, which hands it back to the wizard
			Response page = browser.go(browser.open(action("createLink", "Link tail")), "SelectObject&propertySymname=Head");
			// popup takes the object chooser's address from the page's script; the chooser is
			// walked to the object store, paged to Operations, and then to the "Link head" row.
			Response chooser = browser.open(link(browser.open(popup(page.body, "WcmSelectObject.jsp")).body, "Object Store One"));
			chooser = browser.open(link(browser.open(link(browser.paged(chooser, "Operations").body, "Operations")).body, "Link head"));
			// opener gives the address the chooser hands back to the wizard window, which sets
			// Head before Finish.
			browser.click(browser.open(opener(chooser.body)), "Finish");
			// the tail's Links tab (its Actions menu's Links) lists the head under the link's class
			page = browser.open(action("infoLinks", "Link tail"));
			assertTrue(page.body, page.body.contains("class='treeViewLink'>Links<"));
			page = browser.open(link(page.body, "Link"));
			// text strips the markup, so the row's cells run together: head title, link class and
			// the Remove action.
			assertTrue(page.body, text(page.body).contains("Link headLinkRemove"));
			String from = reload(tail).getTailLinksXML(null);
			String to = reload(head).getHeadLinksXML(null);
			assertTrue(from, from.contains("<count>1</count>") && from.contains("<name>Link</name>"));
			// Both sides must name the same first link: the one seen from the tail is the one seen
			// from the head.
			assertEquals(linkName(from), linkName(to));
			// the row's Remove deletes the link
			browser.open(href(page.body, "eventName=RemoveLink"));
			assertTrue(reload(head).getHeadLinksXML(null).contains("<count>0</count>"));
		}
		finally
		{
			// the site preferences are shared by every session: other tests' information pages have no Links tab
			config.getSitePrefs().setShowLinkObjects(shown);
		}
	}

	@Test
	public void createLinkRefusesAnEmptyHead() throws Exception
	{
		Document tail = filedDocument("Headless tail", "headless.txt", "headless");
		browser.open("/Browse.jsp");
		boolean shown = configuration().getSitePrefs().getShowLinkObjects();
		configuration().getSitePrefs().setShowLinkObjects(true);
		try
		{
			// Finish with the Head left empty: the page's warning, and no link stored
			Response page = browser.click(browser.open(action("createLink", "Headless tail")), "Finish");
			// The wizard's error appears in a popup whose address popup finds on the returned
			// page.
			assertTrue(browser.open(popup(page.body, "ExceptionPage.jsp")).body.contains("[Property Name:Link To] This Required Property was not set"));
		}
		finally
		{
			configuration().getSitePrefs().setShowLinkObjects(shown);
		}
		// Checked after the preference is restored: the failed Finish must have stored no link on
		// the tail.
		assertTrue(reload(tail).getTailLinksXML(null).contains("<count>0</count>"));
	}

	@Test
	public void sendsADocumentByMail() throws Exception
	{
		filedDocument("Mailed", "mailed.txt", "mailed content");
		Response page = browser.open(action("sendMail", "Mailed"));
		assertTrue(page.body, text(page.body).contains("You must first provide your Email Address in your user preferences"));

		// as the user preferences page sets it
		configuration().getUserPrefs().setEmailAddress("administrator@example.com");
		// The SMTP server takes port 25 of the loopback address for the test and is stopped in
		// finally, even when an assertion fails.
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			page = browser.open(action("sendMail", "Mailed"));
			// Posting an empty To field must only warn, and nothing may reach the server.
			Response warning = browser.click(page, "Send as Attachment", "toAddress=");
			assertTrue(warning.body, text(warning.body).contains("Must set To: address to mail."));
			assertEquals(0, smtp.getReceivedMessages().length);

			// The two addresses are separated by a semicolon in one field.
			browser.click(page, "Send as Attachment", "toAddress=one@example.com;two@example.com", "subject=Report", "comment=See the attachment.");
			// one message, delivered to each of its two recipients
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(2, received.length);
			// GreenMail stores one copy per recipient, so two received copies with the same
			// Message-ID are a single message sent to both.
			assertEquals(received[0].getMessageID(), received[1].getMessageID());
			assertEquals("[one@example.com, two@example.com]", Arrays.toString(received[0].getAllRecipients()));
			assertEquals("Report", received[0].getSubject());
			String body = GreenMailUtil.getBody(received[0]);
			assertTrue(body, body.contains("See the attachment.") && body.contains("filename=mailed.txt") && body.contains("mailed content"));
		}
		finally
		{
			smtp.stop();
		}
	}

	@Test
	public void sendsADocumentAsALinkWithItsIconAndTheCommentAsTyped() throws Exception
	{
		filedDocument("Mailed link", "link.txt", "link");
		browser.open(action("sendMail", "Mailed link"));
		configuration().getUserPrefs().setEmailAddress("administrator@example.com");
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			Response page = browser.open(action("sendMail", "Mailed link"));
			// The comment holds "<", "%" and "&" to check that the link mail escapes it as HTML.
			browser.click(page, "Send as Link", "toAddress=one@example.com", "subject=Link", "comment=Costs <10% & fees");
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(1, received.length);
			String body = (String) received[0].getContent();
			// The escaped comment must appear, along with an icon whose address starts at the
			// server's own /images/ path.
			assertTrue(body, body.contains("Costs &lt;10% &amp; fees") && body.contains("<img  src='" + server.base() + "/images/"));
		}
		finally
		{
			smtp.stop();
		}
	}

	@Test
	public void sendsTwoDocumentsAsLinksWithTheirIcons() throws Exception
	{
		filedDocument("Mailed one", "one.txt", "one");
		filedDocument("Mailed two", "two.txt", "two");
		Response list = folder();
		configuration().getUserPrefs().setEmailAddress("administrator@example.com");
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			Response page = browser.multiSelect(list, "sendMail", "Mailed one", "Mailed two");
			browser.click(page, "Send as Link", "toAddress=one@example.com", "subject=Links");
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(1, received.length);
			String body = (String) received[0].getContent();
			// each link with its type's icon, from the application's images
			assertTrue(body, body.contains(">Mailed one</a>") && body.contains(">Mailed two</a>")
				&& body.split("<img  src='" + server.base() + "/images/").length == 3);
		}
		finally
		{
			smtp.stop();
		}
	}

	@Test
	public void sendingAttachmentsLeavesTheServersFileTypes() throws Exception
	{
		filedDocument("Attached one", "one.txt", "one");
		filedDocument("Attached two", "two.txt", "two");
		Response list = folder();
		configuration().getUserPrefs().setEmailAddress("administrator@example.com");
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			// one document from its own Send Mail page, then both checked on the list
			browser.click(browser.open(action("sendMail", "Attached one")), "Send as Attachment", "toAddress=one@example.com", "subject=One");
			// The JVM-wide default FileTypeMap must map .txt to text/plain both before and after
			// the batch send, so sending leaves it as it was.
			assertEquals("text/plain", FileTypeMap.getDefaultFileTypeMap().getContentType("notes.txt"));
			Response page = browser.click(browser.multiSelect(list, "sendMail", "Attached one", "Attached two"), "Send as Attachment", "toAddress=one@example.com", "subject=Both");
			// Accept on the batch page sends one message for both documents; with the single send
			// before it, the server holds two.
			browser.click(page, "Accept");
			assertEquals(2, smtp.getReceivedMessages().length);
			assertEquals("text/plain", FileTypeMap.getDefaultFileTypeMap().getContentType("notes.txt"));
		}
		finally
		{
			smtp.stop();
		}
	}

	@Test
	public void checksOutTwoDocumentsInABatch() throws Exception
	{
		Document one = filedDocument("Batch one", "one.txt", "one");
		Document two = filedDocument("Batch two", "two.txt", "two");
		Response page = browser.click(browser.multiSelect(folder(), "checkout", "Batch one", "Batch two"), "Accept");
		assertTrue(page.body, text(page.body).contains("Batch Check Out:&#160;Succeeded"));
		// text joins each row's cells, so every title is followed directly by its outcome.
		assertTrue(page.body, text(page.body).contains("Batch oneSucceeded") && text(page.body).contains("Batch twoSucceeded"));
		assertEquals(Boolean.TRUE, reload(one).getPropertyValue("IsReserved"));
		assertEquals(Boolean.TRUE, reload(two).getPropertyValue("IsReserved"));
	}

	@Test
	public void batchCheckoutOpenedWithoutAReturnAddressClosesToTheApplication() throws Exception
	{
		Document kept = filedDocument("Batch kept", "kept.txt", "kept");
		// Selecting the row only fills the session's batch checkout list; the page is then opened
		// directly, with no return address.
		browser.multiSelect(folder(), "checkout", "Batch kept");
		Response page = browser.open("/operations/WcmMultiCheckout.jsp?objectStoreName=Object~0020Store~0020One");
		assertTrue(page.body, page.body.contains(">Batch kept<"));
		// get lets the test read the redirect Cancel answers with: the application root, with
		// nothing checked out.
		Response closed = browser.get(href(page.body, "eventName=Cancel"));
		assertTrue(closed.body, closed.location != null && closed.location.endsWith("/Workplace/"));
		assertEquals(Boolean.FALSE, reload(kept).getPropertyValue("IsReserved"));
	}

	@Test
	public void batchReportsTheItemThatFailed() throws Exception
	{
		// Checked out through the API beforehand, so the batch checkout of this row fails while
		// the other succeeds.
		filedDocument("Batch reserved", "reserved.txt", "reserved").checkout();
		filedDocument("Batch free", "free.txt", "free");
		Response page = browser.click(browser.multiSelect(folder(), "checkout", "Batch reserved", "Batch free"), "Accept");
		assertTrue(page.body, text(page.body).contains("Batch Check Out:&#160;Partial Failure"));
		assertTrue(page.body, text(page.body).contains("Batch freeSucceeded") && text(page.body).contains("Batch reservedFailed"));
		// The failed row links to a warning prompt that carries the repository's error.
		Response warning = browser.open(href(page.body, "WcmWarningPrompt.jsp"));
		assertTrue(warning.body, text(warning.body).contains("Check Out failed with this error") && text(warning.body).contains("is already checked out"));
	}

	// ---- a page reached again in the same window shows the object of its new visit

	@Test
	public void copyLinkAfterAnotherDocumentsExitShowsItsOwnDocument() throws Exception
	{
		filedDocument("Linked one", "one.txt", "one").promoteVersion();
		Document two = filedDocument("Linked two", "two.txt", "two");
		two.promoteVersion();
		// The first document's Copy Link page is left with Exit before the second's is opened in
		// the same window.
		browser.click(browser.open(action("showLink", "Linked one")), "Exit");
		Response page = browser.open(action("showLink", "Linked two"));
		assertTrue(page.body, page.body.contains("getContent?id=" + URLEncoder.encode(two.getId(), "UTF-8")));
		// ShowReleased switches to the released version's link, addressed by version series; the
		// bold title must still be the second document's.
		page = browser.go(page, "ShowReleased");
		assertTrue(page.body, page.body.contains("<b>Linked two</b>") && page.body.contains("getContent?id=release&amp;vsId="
			+ URLEncoder.encode(two.getVersionSeries().getId(), "UTF-8")));
	}

	@Test
	public void multiSelectPageAfterAnotherListsUseNamesItsOwnRows() throws Exception
	{
		filedDocument("Picked one", "picked1.txt", "picked one");
		filedDocument("Picked two", "picked2.txt", "picked two");
		filedDocument("/Operations/Other rows", "Other reserved", "reserved.txt", "reserved").checkout();
		filedDocument("/Operations/Other rows", "Other free", "free.txt", "free");
		// A first batch fills the session's multi-select page; the second, from another folder's
		// list, must show only its own rows.
		browser.click(browser.multiSelect(folder(), "checkout", "Picked one", "Picked two"), "Accept");

		// The subfolder is reached from the /Operations list, paged to its row and opened.
		Response list = browser.open(link(browser.paged(folder(), "Other rows").body, "Other rows"));
		Response page = browser.multiSelect(list, "checkout", "Other reserved", "Other free");
		assertTrue(page.body, page.body.contains(">Other reserved<") && page.body.contains(">Other free<"));
		page = browser.click(page, "Accept");
		assertTrue(page.body, text(page.body).contains("Other freeSucceeded") && text(page.body).contains("Other reservedFailed"));
	}

	@Test
	public void foldersFiledInListsTheFolderOfADocumentCheckedInThreeTimes() throws Exception
	{
		// The folder must exist before addDocument, because folder() walks to it.
		WebTestSupport.folder(objectStore(), "/Operations");
		addDocument("Thrice", "first");
		// The document was added as 0.1; three check-ins make it 1.0, 1.1 and 1.2, each through a
		// fresh list.
		checkIn("Thrice", "Major version");
		checkIn("Thrice", "Minor version");
		checkIn("Thrice", "Minor version");
		String page = text(browser.open(action("infoFoldersFiledIn", "Thrice")).body);
		assertTrue(page, page.contains("/Operations") && !page.contains("This object is not filed in any folder"));
	}

	@Test
	public void browseListsItsFolderAfterTheSearchTabsPrintView() throws Exception
	{
		WebTestSupport.folder(objectStore(), "/Operations");
		// addFolder on the Operations row creates an empty subfolder Slips.
		browser.click(browser.open(browser.action(folder(), "Operations", "addFolder")), "Finish", "FolderName=Slips");
		addDocument("Printed slip", "slip");
		Response found = browser.click(browser.open("/Search.jsp"), "Search", "prop_typestring_0_editable=Printed slip", "versionOptionSelect=1");
		assertTrue(found.body, found.body.contains(">Printed slip<"));
		// Printable View, its window not opened yet: the empty folder lists its own contents
		Response printing = browser.go(found, "PrintView");
		Response slips = browser.open(href(folder().body, "label=Slips"));
		assertTrue(slips.body, slips.body.contains("0 item(s) found") && !slips.body.contains(">Printed slip<"));
		// The print view, opened only now, must still list the search hit.
		assertTrue(browser.open(popup(printing.body, "SimpleSearchPrintView.jsp")).body.contains(">Printed slip<"));
	}

	// ---- a browser's steps

	/**
	 * The folder /Operations on Browse, opened from the object stores through its links (paged to, as
	 * other tests' folders may push it past the first page) and
	 * refreshed, as the list is kept while the documents change through the client API.
	 */
	private Response folder() throws Exception
	{
		// Reset starts Browse from its top, so the object store link is on the page whatever the
		// session showed before.
		Response page = browser.open("/Browse.jsp?eventName=Reset");
		page = browser.open(href(page.body, "objectType=objectstore&"));
		page = browser.open(href(browser.paged(page, "Operations").body, "label=Operations"));
		// The refresh makes the list reread the folder, which picks up documents created since the
		// last visit.
		return browser.open(href(page.body, "eventName=RefreshPage"));
	}

	/** Adds a document with a text file to /Operations through its Actions menu's Add Document, as the wizard's minor version. */
	private void addDocument(String title, String text) throws Exception
	{
		// The first wizard page takes the title and Next; the second takes the file and Finish.
		Response page = browser.click(browser.open(browser.action(folder(), "Operations", "addDocument")), "Next", "DocumentTitle=" + title);
		browser.click(page, "Finish", "inputType=document", "fileName=" + file(title + ".txt", "text/plain", text));
	}

	/** Checks the document out and in again through its row's Actions menu, choosing the version ("Major version", "Minor version"). */
	private void checkIn(String title, String version) throws Exception
	{
		Response list = folder();
		browser.open(browser.action(list, title, "checkout"));
		Response page = browser.open(browser.action(list, title, "checkin"));
		String option = match(page.body, "<input([^>]*)>" + version);
		page = browser.click(page, "Next", attribute(option, "name") + "=" + attribute(option, "value"));
		browser.click(page, "Finish", "inputType=document", "fileName=" + file(title + ".txt", "text/plain", version));
	}

	/** The address of the action that the Actions menu of the document's row in the folder's list offers. */
	private String action(String actionId, String title) throws Exception
	{
		// Every call reloads and refreshes the folder list, so the address comes from the current
		// rows.
		return browser.action(folder(), title, actionId);
	}

	/** The preferences of the browser's session. */
	private WcmWorkplaceConfig configuration() throws Exception
	{
		// a preference set here lives in memory only: the controller's 20-minute reload from the stored site preferences is put off
		java.lang.reflect.Field reloaded = com.fentanix.wcm.apps.server.controller.WcmWorkplaceController.class.getDeclaredField("prefsLastUpdated");
		// The field is private and static, so access is opened and it is set with a null target;
		// setting it to the current time restarts the reload timer.
		reloaded.setAccessible(true);
		reloaded.setLong(null, System.currentTimeMillis());
		// The object stored under this key is the session's live configuration, so changes to it
		// take effect on the next page.
		return (WcmWorkplaceConfig) server.dataStore(browser).getValue("global.WcmController.baseConfiguration");
	}

	// ---- the repository, through the client API

	/** A document of the administrator filed in /Operations, with one content element, version 0.1. */
	private static Document filedDocument(String title, String filename, String text) throws Exception
	{
		return filedDocument("/Operations", title, filename, text);
	}

	/** The same, filed in the folder with the path. */
	private static Document filedDocument(String path, String title, String filename, String text) throws Exception
	{
		ObjectStore os = objectStore();
		// WebTestSupport.titled supplies the properties that carry the title.
		Document doc = (Document) os.createObject("Document", WebTestSupport.titled(title), null);
		TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")));
		content.setFilename(filename);
		content.setMimeType("text/plain");
		content.setContentElement(1);
		doc.setContent(content, false, false);
		// With these arguments the checked-in document is version 0.1, as the helper's javadoc
		// states.
		doc.checkin(false, true);
		// Fetched again by id after the check-in, before it is filed.
		doc = (Document) os.getObject(1, doc.getId());
		doc.file(WebTestSupport.folder(os, path), false);
		return doc;
	}

	/** OS1 as the administrator sees it. */
	private static ObjectStore objectStore() throws Exception
	{
		// Each call opens a new session on OS1 as the administrator.
		return ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
	}

	private static Document reload(Document doc) throws Exception
	{
		// A fresh copy by id, so properties changed through the web pages are seen.
		return (Document) objectStore().getObject(1, doc.getId());
	}

	/** The paths of the folders the document is filed in. */
	private static String filedIn(Document doc) throws Exception
	{
		Folders folders = reload(doc).getContainers();
		List paths = new ArrayList();
		for (int i = 0; i < folders.size(); i++)
			paths.add(((Folder) folders.get(i)).getPropertyStringValue("PathName"));
		// Sorted, so the string does not depend on container order: for example "[/Operations,
		// /Operations/Second]".
		Collections.sort(paths);
		return paths.toString();
	}

	/** The numbers of the document's versions, as its versions tab lists them. */
	private static String versions(Document doc) throws Exception
	{
		// Pairs each major number with the minor number after it, in document order; versions 0.1
		// and 1.0 give "0.1 1.0".
		Matcher m = Pattern.compile("<majorvernum>(\\d+)</majorvernum>\\s*<minorvernum>(\\d+)</minorvernum>").matcher(reload(doc).getVersionsXML(null));
		StringBuilder numbers = new StringBuilder();
		while (m.find())
			numbers.append(numbers.length() == 0 ? "" : " ").append(m.group(1)).append('.').append(m.group(2));
		return numbers.toString();
	}

	/** The name of the first link in a links list. */
	private static String linkName(String links)
	{
		// (?s) lets ".*" cross line breaks, and the lazy ".*?" stops at the first <link>, so the
		// whole text is replaced by that link's name; with no <link> the pattern does not match
		// and the text comes back unchanged.
		return links.replaceAll("(?s).*?<link>\\s*<name>([^<]*)<.*", "$1");
	}
}
