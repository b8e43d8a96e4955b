package com.fentanix.wcm.apps.server;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	private final Client browser = server.signedIn("administrator", "admin123");

	@Test
	public void checksOutCancelsAndChecksInANewMajorVersion() throws Exception
	{
		Document doc = filedDocument("Report", "report.txt", "first text");
		doc.promoteVersion();
		Response page = follow(action("checkout", "Report"));
		assertTrue(page.body, text(page).contains("Checked Out:") && !text(page).contains("failed"));
		assertEquals(Boolean.TRUE, reload(doc).getPropertyValue("IsReserved"));
		page = follow("/operations/CheckoutList.jsp?objectStoreName=Object~0020Store~0020One");
		assertTrue(page.body, page.body.contains(">Report<"));

		click(follow(action("cancelCheckout", "Report")), "Apply");
		assertEquals(Boolean.FALSE, reload(doc).getPropertyValue("IsReserved"));

		follow(action("checkout", "Report"));
		page = click(follow(action("checkin", "Report")), "Next", "promoteVersion=1");
		click(page, "Finish", "inputType=document", "fileName=@new.txt@second text");
		assertEquals("1.0 2.0", versions(doc));
		assertEquals("second text", browser.get(action("download", "Report")).body);
	}

	@Test
	public void downloadsOneDocumentAndTwoAsAZip() throws Exception
	{
		filedDocument("First", "first.txt", "first content");
		filedDocument("Second", "second.txt", "second content");
		assertEquals("first content", browser.get(action("download", "First")).body);

		Response zip = click(multiSelect("download", "First", "Second"), "Accept");
		ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.bytes));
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
		doc = (Document) reload(doc).getVersionSeries().getCurrentVersion();
		assertEquals("0.1 1.0", versions(doc));

		click(follow(action("demoteVersion", "Versions")), "Apply");
		assertEquals("0.1 0.2", versions(doc));

		click(follow(action("promoteVersion", "Versions")), "Accept");
		assertEquals("0.1 1.0", versions(doc));

		Response page = click(follow(action("deleteVersion", "Versions")), "Accept", "id=" + first);
		assertTrue(page.body, text(page).contains("Status:&nbsp;&nbsp;Succeeded"));
		assertEquals("1.0", versions(doc));
	}

	@Test
	public void filesUnfilesMovesAndDeletes() throws Exception
	{
		Document doc = filedDocument("Filed", "filed.txt", "filed");
		WebTestSupport.folder(objectStore(), "/Operations/Second");
		Response page = follow(link(follow(action("file", "Filed")), "label=Operations"));
		click(follow(link(page, "label=Second")), "Finish");
		assertEquals("[/Operations, /Operations/Second]", filedIn(doc));

		click(follow(link(follow(action("unfile", "Filed")), "label=Second")), "Finish");
		assertEquals("[/Operations]", filedIn(doc));

		page = click(follow(link(follow(action("move", "Filed")), "label=Operations")), "Next");
		click(follow(link(follow(link(page, "label=Operations")), "label=Second")), "Finish");
		assertEquals("[/Operations/Second]", filedIn(doc));

		// a version in process while the document has a released one cannot be filed
		Document other = filedDocument("Released", "released.txt", "released");
		other.promoteVersion();
		other.checkout();
		reload(other).getReservation().checkin(false, true);
		page = follow(action("file", "Released"));
		assertTrue(page.body, text(page).contains("This object cannot be filed in a folder.") && !page.body.contains("name=\"Finish\""));
		assertEquals("[/Operations]", filedIn(other));

		click(follow(action("delete", "Released")), "Apply");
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
		String linkClass = ((BaseObject) objectStore().getClassDescriptions(new int[] { BaseObject.TYPE_LINK }).get(0)).getId();
		// as the site preferences page sets them: link objects shown, Link the class OS1 makes links of
		follow("/Browse.jsp");
		WcmWorkplaceConfig config = configuration();
		boolean shown = config.getSitePrefs().getShowLinkObjects();
		config.getSitePrefs().setShowLinkObjects(true);
		WcmObjectStorePrefs os = config.getObjectStorePrefs("Object Store One");
		os.setLinkClassIDs(new String[] { linkClass });
		os.setincludeLinkSubclasses(new boolean[] { false });
		os.setAllowCreate(new boolean[] { true });
		os.setAllowModify(new boolean[] { true });
		os.setAllowDelete(new boolean[] { true });
		try
		{
			follow(action("createLink", "Link tail"));
			// the class and the head document, as their choosers hand them back to the properties
			String properties = "/wizards/WcmCreateLink.jsp?eventTarget=wizard!WcmPropertiesWizardPage!WcmPropertiesInfoPage";
			follow(properties + "&eventName=SetClass&id=" + URLEncoder.encode(linkClass, "UTF-8"));
			Response page = follow(properties + "&eventName=SetObject&propertySymname=Head&objectType=document"
				+ "&objectStoreName=Object~0020Store~0020One&id=" + URLEncoder.encode(head.getId(), "UTF-8") + "&label=Link~0020head");
			click(page, "Finish");
		}
		finally
		{
			// the site preferences are shared by every session: other tests' information pages have no Links tab
			config.getSitePrefs().setShowLinkObjects(shown);
		}
		String from = reload(tail).getTailLinksXML(null);
		String to = reload(head).getHeadLinksXML(null);
		assertTrue(from, from.contains("<count>1</count>") && from.contains("<name>Link</name>"));
		assertEquals(linkName(from), linkName(to));
	}

	@Test
	public void sendsADocumentByMail() throws Exception
	{
		filedDocument("Mailed", "mailed.txt", "mailed content");
		Response page = follow(action("sendMail", "Mailed"));
		assertTrue(page.body, text(page).contains("You must first provide your Email Address in your user preferences"));

		// as the user preferences page sets it
		configuration().getUserPrefs().setEmailAddress("administrator@example.com");
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try
		{
			page = follow(action("sendMail", "Mailed"));
			Response warning = click(page, "Send as Attachment", "toAddress=");
			assertTrue(warning.body, text(warning).contains("Must set To: address to mail."));
			assertEquals(0, smtp.getReceivedMessages().length);

			click(page, "Send as Attachment", "toAddress=one@example.com;two@example.com", "subject=Report", "comment=See the attachment.");
			// one message, delivered to each of its two recipients
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(2, received.length);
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
	public void checksOutTwoDocumentsInABatch() throws Exception
	{
		Document one = filedDocument("Batch one", "one.txt", "one");
		Document two = filedDocument("Batch two", "two.txt", "two");
		Response page = click(multiSelect("checkout", "Batch one", "Batch two"), "Accept");
		assertTrue(page.body, text(page).contains("Batch Check Out:&#160;Succeeded"));
		assertTrue(page.body, text(page).contains("Batch oneSucceeded") && text(page).contains("Batch twoSucceeded"));
		assertEquals(Boolean.TRUE, reload(one).getPropertyValue("IsReserved"));
		assertEquals(Boolean.TRUE, reload(two).getPropertyValue("IsReserved"));
	}

	@Test
	public void batchReportsTheItemThatFailed() throws Exception
	{
		filedDocument("Batch reserved", "reserved.txt", "reserved").checkout();
		filedDocument("Batch free", "free.txt", "free");
		Response page = click(multiSelect("checkout", "Batch reserved", "Batch free"), "Accept");
		assertTrue(page.body, text(page).contains("Batch Check Out:&#160;Partial Failure"));
		assertTrue(page.body, text(page).contains("Batch freeSucceeded") && text(page).contains("Batch reservedFailed"));
		Response warning = follow(link(page, "WcmWarningPrompt.jsp"));
		assertTrue(warning.body, text(warning).contains("Check Out failed with this error") && text(warning).contains("is already checked out"));
	}

	// ---- a browser's steps

	/**
	 * The folder /Operations on Browse, opened from the object stores through its links and
	 * refreshed, as the list is kept while the documents change through the client API.
	 */
	private Response folder() throws Exception
	{
		Response page = follow("/Browse.jsp?eventName=Reset");
		page = follow(link(page, "objectType=objectstore&"));
		page = follow(link(page, "label=Operations"));
		return follow(link(page, "eventName=RefreshPage"));
	}

	/**
	 * The address of the action that the Actions menu of the document's row offers, with the row's
	 * values in place of the tokens, as the menu script fills them in.
	 */
	private String action(String actionId, String title) throws Exception
	{
		Response list = folder();
		Matcher row = Pattern.compile(">" + Pattern.quote(title) + "</a> <a class=\"wcmActionsMenu\"[^>]*showContextMenu\\(event, this, \\{(.*?)\\}\\s*, \\[\\[([^\\]]*)\\]", Pattern.DOTALL)
			.matcher(list.body);
		assertTrue(list.body, row.find());
		assertTrue(row.group(2), row.group(2).contains("'" + actionId + "'"));
		Matcher template = Pattern.compile("<tr id='action_" + actionId + "'\\s+url='([^']*)'").matcher(list.body);
		assertTrue(list.body, template.find());
		String url = template.group(1).replace("&amp;", "&");
		Matcher value = Pattern.compile("'(\\{[A-Z_]+\\})' : '([^']*)'").matcher(row.group(1));
		while (value.find())
			url = url.replace(value.group(1), value.group(2).equals("null") ? "" : URLEncoder.encode(value.group(2), "UTF-8").replace("%7E", "~"));
		String back = URLEncoder.encode(server.base() + "/Browse.jsp", "UTF-8");
		return "/" + url.replace("{RETURN_URL}", back).replace("{TARGET_URL}", back).replace("{FOLDER_ID}", "");
	}

	/** Checks the documents' rows in the folder's list and picks the multi-select action. */
	private Response multiSelect(String actionId, String... titles) throws Exception
	{
		Response list = folder();
		StringBuilder checked = new StringBuilder("multiSelectAction=" + actionId);
		for (int i = 0; i < titles.length; i++)
		{
			Matcher box = Pattern.compile("<input value=\"([^\"]*)\" name=\"selectCheckBox\" type=\"checkbox\"></td><td><a [^>]*>" + Pattern.quote(titles[i]) + "<")
				.matcher(list.body);
			assertTrue(list.body, box.find());
			checked.append("&selectCheckBox=").append(URLEncoder.encode(box.group(1), "UTF-8"));
		}
		Matcher form = Pattern.compile("<form id='actionForm'[^>]* action='([^']*)'").matcher(list.body);
		assertTrue(list.body, form.find());
		return browser.follow(browser.post(form.group(1), "application/x-www-form-urlencoded", checked.toString()));
	}

	/** The page's first link address that holds the text. */
	private static String link(Response page, String text)
	{
		Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(text.replace("&", "&amp;")) + "[^\"]*)\"").matcher(page.body);
		assertTrue(page.body, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	/** Clicks the button: goes to its address, or posts its form to the address its script sets. */
	private Response click(Response page, String button, String... fields) throws Exception
	{
		Matcher m = Pattern.compile("<button[^>]*\\sname=\"" + button + "\"[^>]*onClick=\"([^\"]*)\"").matcher(page.body);
		assertTrue(page.body, m.find());
		String script = m.group(1).replace("&#39;", "'");
		Matcher go = Pattern.compile("window.location='([^']*)'").matcher(script);
		if (go.find())
			return follow(go.group(1).replace("&amp;", "&"));
		Matcher submit = Pattern.compile("document.forms.(\\w+).action='([^']*)'").matcher(script);
		assertTrue(script, submit.find());
		return post(page, submit.group(1), submit.group(2).replace("&amp;", "&"), fields);
	}

	/**
	 * Posts the form's fields, with the given name=value pairs in place of its own values; a
	 * multipart form sends a value "@name@text" as a file of that name and content.
	 */
	private Response post(Response page, String form, String url, String... fields) throws Exception
	{
		Matcher f = Pattern.compile("<form([^>]*name=['\"]" + form + "['\"][^>]*)>(.*?)</form>", Pattern.DOTALL).matcher(page.body);
		assertTrue(page.body, f.find());
		Map values = new LinkedHashMap();
		Matcher in = Pattern.compile("<(input|textarea)([^>]*)>").matcher(f.group(2));
		while (in.find())
		{
			String name = attribute(in.group(2), "name");
			String type = attribute(in.group(2), "type");
			if (name != null && !"file".equals(type) && (!"checkbox".equals(type) && !"radio".equals(type) || in.group(2).toLowerCase().contains("checked")))
				values.put(name, String.valueOf(attribute(in.group(2), "value")).replace("null", ""));
		}
		for (int i = 0; i < fields.length; i++)
			values.put(fields[i].substring(0, fields[i].indexOf('=')), fields[i].substring(fields[i].indexOf('=') + 1));
		boolean multipart = f.group(1).contains("multipart/form-data");
		StringBuilder body = new StringBuilder();
		for (Iterator it = values.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry e = (Map.Entry) it.next();
			String value = (String) e.getValue();
			if (!multipart)
				body.append(URLEncoder.encode((String) e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
			else if (value.startsWith("@"))
				body.append("--B\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append("\"; filename=\"")
					.append(value.substring(1, value.indexOf('@', 1))).append("\"\r\nContent-Type: text/plain\r\n\r\n")
					.append(value.substring(value.indexOf('@', 1) + 1)).append("\r\n");
			else
				body.append("--B\r\nContent-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n").append(value).append("\r\n");
		}
		if (multipart)
			body.append("--B--\r\n");
		return browser.follow(browser.post(url, multipart ? "multipart/form-data; boundary=B" : "application/x-www-form-urlencoded", body.toString()));
	}

	private static String attribute(String tag, String name)
	{
		Matcher m = Pattern.compile("\\b" + name + "=(['\"])(.*?)\\1", Pattern.DOTALL).matcher(tag);
		return m.find() ? m.group(2).replace("&amp;", "&") : null;
	}

	private Response follow(String url) throws Exception
	{
		return browser.follow(browser.get(url));
	}

	/** The page's text without its tags. */
	private static String text(Response page)
	{
		return page.body.replaceAll("<[^>]*>", "");
	}

	/** The preferences of the browser's session. */
	private WcmWorkplaceConfig configuration() throws Exception
	{
		return (WcmWorkplaceConfig) server.dataStore(browser).getValue("global.WcmController.baseConfiguration");
	}

	// ---- the repository, through the client API

	/** A document of the administrator filed in /Operations, with one content element, version 0.1. */
	private static Document filedDocument(String title, String filename, String text) throws Exception
	{
		ObjectStore os = objectStore();
		Document doc = (Document) os.createObject("Document", WebTestSupport.titled(title), null);
		TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")));
		content.setFilename(filename);
		content.setMimeType("text/plain");
		content.setContentElement(1);
		doc.setContent(content, false, false);
		doc.checkin(false, true);
		doc = (Document) os.getObject(1, doc.getId());
		doc.file(WebTestSupport.folder(os, "/Operations"), false);
		return doc;
	}

	/** OS1 as the administrator sees it. */
	private static ObjectStore objectStore() throws Exception
	{
		return ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
	}

	private static Document reload(Document doc) throws Exception
	{
		return (Document) objectStore().getObject(1, doc.getId());
	}

	/** The paths of the folders the document's current version is filed in. */
	private static String filedIn(Document doc) throws Exception
	{
		Folders folders = ((Document) reload(doc).getVersionSeries().getCurrentVersion()).getContainers();
		List paths = new ArrayList();
		for (int i = 0; i < folders.size(); i++)
			paths.add(((Folder) folders.get(i)).getPropertyStringValue("PathName"));
		Collections.sort(paths);
		return paths.toString();
	}

	/** The numbers of the document's versions, as its versions tab lists them. */
	private static String versions(Document doc) throws Exception
	{
		Matcher m = Pattern.compile("<majorvernum>(\\d+)</majorvernum>\\s*<minorvernum>(\\d+)</minorvernum>").matcher(reload(doc).getVersionsXML(null));
		StringBuilder numbers = new StringBuilder();
		while (m.find())
			numbers.append(numbers.length() == 0 ? "" : " ").append(m.group(1)).append('.').append(m.group(2));
		return numbers.toString();
	}

	/** The name of the first link in a links list. */
	private static String linkName(String links)
	{
		return links.replaceAll("(?s).*?<link>\\s*<name>([^<]*)<.*", "$1");
	}
}
