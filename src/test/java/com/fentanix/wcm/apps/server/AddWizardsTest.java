package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.attribute;
import static com.fentanix.wcm.toolkit.server.WebAppServer.file;
import static com.fentanix.wcm.toolkit.server.WebAppServer.link;
import static com.fentanix.wcm.toolkit.server.WebAppServer.match;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Adding folders, documents and custom objects from Browse, as administrator in OS1, with the add
 * wizards and with an entry template made in the entry template designer.
 */
public class AddWizardsTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	private final Client browser = server.signedIn("administrator", "admin123");

	@Test
	public void addsAFolderInTheRootThatBrowseLists() throws Exception
	{
		Response page = browser.open(browser.action(browser.openStore(), "Object Store One", "addFolder"));
		browser.click(page, "Finish", "FolderName=Invoices");
		assertTrue(browser.paged(browser.openStore(), "Invoices").body.contains(">Invoices</a>"));
	}

	@Test
	public void addsDocumentsWithContentAndRefusesAnEmptyRequiredProperty() throws Exception
	{
		Folder bills = WebTestSupport.folder(WebAppServer.objectStore(), "/Bills");
		addDocument("March bill", file("march.txt", "text/plain", "March total 100"));
		addDocument("April bill", file("april.pdf", "application/pdf", "%PDF-1.4 April"));
		Response list = browser.openFolder("Bills");
		assertEquals("March total 100", browser.get(link(list.body, "March bill")).body);
		Response pdf = browser.get(link(list.body, "April bill"));
		assertEquals("%PDF-1.4 April", pdf.body);
		assertEquals("application/pdf", pdf.header("Content-Type"));

		Response page = browser.open(browser.action(browser.openFolder("Bills"), "Bills", "addDocument"));
		page = browser.submit(page, "WcmPropertiesInfoPage", setClass(page, "Memo"), "DocumentTitle=Memo");
		page = browser.click(page, "Next", "Subject=");
		Matcher warning = Pattern.compile("createWindowEx\\('([^']*ExceptionPage.jsp[^']*)'").matcher(page.body);
		assertTrue(page.body, warning.find());
		assertTrue(browser.open(warning.group(1)).body.contains("[Property Name:Subject] This Required Property was not set"));
		Matcher back = Pattern.compile("window.location='([^']*)'").matcher(page.body);
		assertTrue(back.find() && browser.open(back.group(1)).body.contains("name=\"Subject\""));
		assertEquals(2, bills.getContainees().size());
	}

	@Test
	public void addsACustomObject() throws Exception
	{
		Folder cases = WebTestSupport.folder(WebAppServer.objectStore(), "/Cases");
		// custom objects are offered once the site preferences enable them
		enableCustomObjects("true");
		try
		{
			browser.click(browser.open(browser.action(browser.openFolder("Cases"), "Cases", "addCustomObject")), "Finish");
			assertEquals(1, cases.getContainees().size());
			String id = ((BaseObject) cases.getContainees().get(0)).getId();
			assertTrue(browser.openFolder("Cases").body.contains(id));
		}
		finally
		{
			enableCustomObjects("false");
		}
	}

	/** Applies the site preferences with custom objects on or off. */
	private void enableCustomObjects(String on) throws Exception
	{
		browser.click(browser.open("/WcmSitePreferences.jsp"), "Apply", "showCustomObjects=" + on);
	}

	@Test
	public void designsAnEntryTemplateAndAddsADocumentWithIt() throws Exception
	{
		Folder receipts = WebTestSupport.folder(WebAppServer.objectStore(), "/Receipts");
		Response page = designer("Receipts");
		page = browser.click(page, "Next");
		page = browser.submit(page, "WcmPropertiesInfoPage", setClass(page, "Memo"));
		page = browser.click(page, "Next", "DocumentTitle=Receipt ", "Subject=Receipt", "SubjectEdit=2");
		saveTemplate(browser.click(browser.click(browser.click(page, "Next"), "Next"), "Next"), "Receipt template");

		page = addWithTemplate("Receipts", "Receipt template");
		assertTrue(page.body, page.body.contains("value=\"Receipt \" name=\"DocumentTitle\""));
		page = browser.click(page, "Next", "DocumentTitle=Receipt May");
		browser.click(browser.click(page, "Next"), "Finish", "inputType=document", "fileName=" + file("may.txt", "text/plain", "May receipt"));
		assertEquals(1, receipts.getContainees().size());
		Document added = (Document) receipts.getContainees().get(0);
		assertEquals("Receipt May", added.getPropertyStringValue("DocumentTitle"));
		assertEquals(classId("Memo"), added.getClassId());
		assertEquals("Receipt", added.getPropertyStringValue("Subject"));
	}

	@Test
	public void aPlainAddAfterAReadOnlyTemplateStillAsksForTheSubject() throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Orders");
		Response page = designer("Orders");
		page = browser.click(page, "Next");
		page = browser.submit(page, "WcmPropertiesInfoPage", setClass(page, "Memo"));
		page = browser.click(page, "Next", "Subject=Note", "SubjectEdit=2");
		saveTemplate(browser.click(browser.click(browser.click(page, "Next"), "Next"), "Next"), "Note template");
		page = addWithTemplate("Orders", "Note template");
		browser.click(browser.click(browser.click(page, "Next", "DocumentTitle=Note 1"), "Next"), "Finish", "inputType=empty");

		page = browser.open(browser.action(browser.openFolder("Orders"), "Orders", "addDocument"));
		page = browser.submit(page, "WcmPropertiesInfoPage", setClass(page, "Memo"), "DocumentTitle=Note 2");
		assertTrue(page.body, page.body.contains("name=\"Subject\""));
	}

	@Test
	public void theSetPropertiesStepShowsAllItsRowsAfterGoingBackToIt() throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Notes");
		Response page = designer("Notes");
		page = browser.click(page, "Next");
		page = browser.submit(page, "WcmPropertiesInfoPage", setClass(page, "Memo"));
		// the object-valued Security Policy row came first and cut the table short
		page = browser.click(browser.click(page, "Next", "Subject=Note"), "Previous");
		assertTrue(page.body, page.body.contains("<td>Subject:</td>") && page.body.contains("<td>Regions:</td>"));
	}

	@Test
	public void selectClassOpensTheClassTreeAsABrowserRunsItsLinkInTheAddWizardAndTheDesigner() throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Letters");
		Response page = browser.open(browser.action(browser.openFolder("Letters"), "Letters", "addDocument"));
		assertTrue(chooseClass(page, "Memo").body.contains("name=\"Subject\""));
		page = browser.click(designer("Letters"), "Next");
		assertTrue(chooseClass(page, "Memo").body.contains("<td>Subject:</td>"));
	}

	@Test
	public void entryTemplateWithAWorkflowLaunchesItAfterTheAdd() throws Exception
	{
		ObjectStore os = ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
		Folder orders = WebTestSupport.folder(os, "/Orders");
		WebTestSupport.folder(os, "/Templates");
		// the review workflow of the test file, transferred from its Actions menu
		Document workflow = (Document) os.createObject("WorkflowDefinition", WebTestSupport.titled("Order approval"), null);
		TransportInputStream content = new TransportInputStream(new FileInputStream("src/test/resources/workflows/DocumentReview.xml"));
		content.setMimeType("application/x-filenet-workflowdefinition");
		content.setContentElement(1);
		workflow.setContent(content, false, false);
		workflow.checkin(false, true);
		((Document) os.getObject(1, workflow.getId())).file(orders, false);
		browser.go(browser.open(browser.action(browser.openFolder("Orders"), "Order approval", "transfer")), "Transfer");
		Response page = designer("Orders");
		page = browser.click(browser.click(browser.click(page, "Next"), "Next"), "Next");
		page = browser.open(link(page.body, "Select Existing"));
		page = browser.open(link(browser.open(link(page.body, "Object Store One")).body, "Order approval"));
		saveTemplate(browser.click(browser.click(page, "Next"), "Next"), "Order template");

		page = addWithTemplate("Orders", "Order template");
		page = browser.click(browser.click(browser.click(page, "Next", "DocumentTitle=Order 1"), "Next"), "Finish", "inputType=empty");
		assertTrue(page.url, page.url.contains("/operations/WcmConfirmPrompt.jsp"));
		assertTrue(page.body, page.body.contains("Order approval") && page.body.contains("eventName=Launch"));
		page = browser.go(browser.go(page, "Launch"), "SelectPanel&page=2", "WORKFLOW_SUBJECT=Order 1 review");
		browser.go(page, "Launch", "WORKFLOW_SUBJECT=Order 1 review");
		Response inbox = server.signedIn("author", "author123").open("/Tasks.jsp?eventName=SelectTab&nodeId=tasks_0");
		assertTrue(inbox.body, inbox.body.contains(">Order 1 review</a>"));
	}

	// ---- the steps the tests share

	/** Adds a document with the title and the file to the Bills folder through its Add Document action. */
	private void addDocument(String title, String file) throws Exception
	{
		Response page = browser.click(browser.open(browser.action(browser.openFolder("Bills"), "Bills", "addDocument")), "Next", "DocumentTitle=" + title);
		browser.click(page, "Finish", "inputType=document", "fileName=" + file);
	}

	/** The entry template designer on a new document template, with the folder picked as where documents go. */
	private Response designer(String folder) throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Templates");
		Response page = browser.open("/operations/WcmSelectEntryType.jsp");
		page = browser.open(link(page.body, "Document Entry Template"));
		page = browser.open(link(browser.paged(browser.open(link(page.body, "Object Store One")), folder).body, folder));
		return browser.submit(page, "WcmEntryDesignerFolderForm", radio(page, "HideShow", 1));
	}

	/** The designer's last steps: saves the template under the title in the folder Templates. */
	private void saveTemplate(Response page, String title) throws Exception
	{
		page = browser.open(link(browser.paged(browser.open(link(page.body, "Object Store One")), "Templates").body, "Templates"));
		browser.click(browser.click(page, "Next"), "Finish", "DocumentTitle=" + title);
	}

	/** Picks the template through the folder's Add Using Entry Template action: the entry wizard's first page. */
	private Response addWithTemplate(String folder, String template) throws Exception
	{
		Response page = browser.open(browser.action(browser.openFolder(folder), folder, "addUsingEntryTemplate"));
		page = browser.open(link(browser.open(link(browser.paged(browser.open(link(page.body, "Object Store One")), "Templates").body, "Templates")).body, template));
		assertTrue(page.url, page.url.contains("/wizards/WcmEntryWizard.jsp"));
		return page;
	}

	/** The address the class chooser hands the class to: where the page's form is posted with it. */
	private String setClass(Response page, String className) throws Exception
	{
		String chooser = match(page.body, "SelectClass.jsp\\?[^']*returnUrl=([^&']*)");
		return java.net.URLDecoder.decode(chooser, "UTF-8") + "&id=" + URLEncoder.encode(classId(className), "UTF-8");
	}

	/** Chooses the class in the class tree that the page's Select Class link opens, its address as a browser runs the link (a javascript: address decoded once): the tree posts the page's form back. */
	private Response chooseClass(Response page, String className) throws Exception
	{
		String link = match(page.body, "<a ([^>]*)>Select Class</a>"), href = attribute(link, "href");
		String script = href.startsWith("javascript:") ? URLDecoder.decode(href.replace("+", "%2B"), "UTF-8") : attribute(link, "onclick");
		Response tree = browser.open(match(script, "window.open\\('([^']*)'"));
		String back = attribute(match(tree.body, "(redirectUrl=\"[^\"]*\")"), "redirectUrl");
		return browser.submit(page, "WcmPropertiesInfoPage", back + "&id=" + URLEncoder.encode(classId(className), "UTF-8"));
	}

	private static String classId(String name) throws Exception
	{
		for (Object c : WebAppServer.objectStore().getClassDescriptions())
			if (name.equals(((ClassDescription) c).getPropertyStringValue("SymbolicName")))
				return ((ClassDescription) c).getId();
		throw new AssertionError(name);
	}

	// ---- a browser's steps

	/** The address the radio button (the position-th of its group, from 0) posts its form to. */
	private static String radio(Response page, String name, int position)
	{
		Matcher m = Pattern.compile("name='" + name + "' onClick=\"[^\"]*action='([^']*)'").matcher(page.body);
		for (int i = 0; i <= position; i++)
			assertTrue(page.body, m.find());
		return m.group(1);
	}
}
