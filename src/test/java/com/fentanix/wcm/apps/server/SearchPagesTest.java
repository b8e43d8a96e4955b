package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.link;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Search as a new user tries it on the Search page, as administrator, with three documents in OS1:
 * two whose title begins with "Invoice", one text file holding the word "quarterly".
 */
public class SearchPagesTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	private static final String SIMPLE = "/Search.jsp?eventTarget=layout!search!simpleSearch&eventName=";
	/** This run's word, so that documents of other tests are told apart. */
	private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

	private final Client browser = server.signedIn("administrator", "admin123");

	@BeforeClass
	public static void documents() throws Exception
	{
		// each released as a major version, as a search template looks for them by default
		for (Document doc : new Document[] {
			WebAppServer.document("Invoice " + RUN + " March", "march.txt", "text/plain", "Invoice for March " + RUN),
			WebAppServer.document("Invoice " + RUN + " April", "april.txt", "text/plain", "Invoice for April " + RUN),
			WebAppServer.document("Report " + RUN, "report.txt", "text/plain", "The quarterly report " + RUN + " is ready.") })
			doc.checkout().checkin(false, false);
	}

	@Test
	public void simpleSearchByClassAndTitleListsTheInvoices() throws Exception
	{
		browser.get("/Search.jsp");
		// the class chooser returns the chosen class to the SetClass event
		String id = null;
		for (Iterator it = WebAppServer.objectStore().getClassDescriptions().iterator(); it.hasNext(); )
		{
			ReadableMetadataObject c = (ReadableMetadataObject) it.next();
			if ("Document".equals(c.getPropertyStringValue("SymbolicName")))
				id = ((BaseObject) c).getId();
		}
		browser.get(SIMPLE + "SetClass&label=Document&classSymName=Document&id=" + URLEncoder.encode(id, "UTF-8"));
		String page = search("prop_typestring_0_editable=" + URLEncoder.encode("Invoice " + RUN, "UTF-8") + "&oper_0=10");
		assertTrue(page, page.contains("Invoice " + RUN + " March") && page.contains("Invoice " + RUN + " April"));
		assertFalse(page, page.contains("Report " + RUN));
	}

	@Test
	public void fullTextSearchListsTheTextFile() throws Exception
	{
		browser.get("/Search.jsp");
		String page = search("documentcontains=quarterly");
		assertTrue(page, page.contains("Report " + RUN));
		assertFalse(page, page.contains("Invoice " + RUN));
	}

	@Test
	public void resultsPageHasTheMenusOfItsActionsLinks() throws Exception
	{
		browser.get("/Search.jsp");
		String page = search("documentcontains=quarterly");
		assertTrue(page, page.contains("class=\"wcmActionsMenu\"") && page.contains("/js/ContextMenu.js")
			&& page.contains("id='menuObject'") && page.contains("id='multiSelectMenu'") && page.contains("showMultiSelectMenu(event, this)"));
	}

	@Test
	public void aSearchWithoutResultSaysSo() throws Exception
	{
		browser.get("/Search.jsp");
		String page = search("documentcontains=nothing" + RUN);
		assertTrue(page, page.contains("0 item(s) found"));
	}

	@Test
	public void printViewListsTheResults() throws Exception
	{
		browser.get("/Search.jsp");
		search("documentcontains=quarterly");
		browser.get(SIMPLE + "PrintView");
		String page = browser.get("/operations/SimpleSearchPrintView.jsp").body;
		assertTrue(page, page.contains("Report " + RUN));
	}

	@Test
	public void twoWordsFindTheTextFileForAUserWhoNeverSetSearchPreferences() throws Exception
	{
		Client author = server.signedIn("author", "author123");
		Response page = author.click(author.open("/Search.jsp"), "Search", "documentcontains=quarterly " + RUN);
		assertTrue(page.body, page.body.contains("Report " + RUN) && !page.body.contains("Invoice " + RUN));
	}

	@Test
	public void printViewOfMySearchListsItsResults() throws Exception
	{
		Response page = browser.click(browser.open("/MySearch.jsp"), "Search", "oper_0=6", "prop_typestring_0_editable=%" + RUN + "%");
		assertTrue(page.body, page.body.contains("3 item(s) found"));
		page = browser.open(WebAppServer.popup(browser.open(WebAppServer.href(page.body, "eventName=PrintView")).body, "SearchPrintView.jsp"));
		assertTrue(page.body, page.body.contains("3 item(s) found") && page.body.contains("Invoice " + RUN + " April") && page.body.contains("Report " + RUN));
	}

	/**
	 * A template saved as the Search Designer saves it (released versions of documents whose title
	 * starts with the value the user enters; a version number that must be a whole number; a date
	 * created after the date entered), opened
	 * from its folder in Browse, filled in and run.
	 */
	@Test
	public void searchTemplateRunsWithTheValueEntered() throws Exception
	{
		template("Invoices " + RUN);
		String store = link(browser.get("/Browse.jsp").body, "Object Store One");
		String folder = link(browser.follow(browser.get(store)).body, "Search " + RUN);
		String form = browser.follow(browser.get(link(browser.follow(browser.get(folder)).body, "Invoices " + RUN))).body;
		Matcher title = Pattern.compile("name=\"(prop_typestring_1_editable_document_[a-z]+)\"").matcher(form);
		Matcher action = Pattern.compile("<form action=\"([^\"]+)\"[^>]*name=\"searchForm\"").matcher(form);
		Matcher id = Pattern.compile("value=\"([^\"]+)\" name=\"searchID\"").matcher(form);
		assertTrue(form, title.find() && action.find() && id.find());
		String run = action.group(1).replace("&amp;", "&");
		String hidden = "&eventName=ExecuteSearch&searchID=" + URLEncoder.encode(id.group(1), "UTF-8") + "&currentObjectStoreName=OS1";

		String page = browser.follow(browser.post(run, "application/x-www-form-urlencoded",
			title.group(1) + "=" + URLEncoder.encode("Invoice " + RUN, "UTF-8") + "&prop_typelong_2_editable_document_eq="
				+ hidden + "&maxRecords=50")).body;
		assertTrue(page, page.contains("Invoice " + RUN + " March") && page.contains("Invoice " + RUN + " April"));
		assertFalse(page, page.contains("Report " + RUN));

		page = browser.follow(browser.post(run, "application/x-www-form-urlencoded",
			"prop_typelong_2_editable_document_eq=one" + hidden)).body;
		assertTrue(page, page.contains("invalid integer: one"));
	}

	/** The template's Date Created is entered in a date control, its calendar with it, and the search keeps to the date. */
	@Test
	public void searchTemplateDateIsEnteredInTheDateControlAndUsed() throws Exception
	{
		template("Dated " + RUN);
		Response form = browser.open(link(browser.openFolder("Search " + RUN).body, "Dated " + RUN));
		String date = "prop_typedate_3_editable_document_gt", title = WebAppServer.match(form.body, "name=\"(prop_typestring_1_editable_document_[a-z]+)\"");
		assertTrue(form.body, form.body.contains("inputField : \"" + date + "\""));
		Response page = browser.submit(form, "searchForm", null, title + "=Invoice " + RUN, date + "=1/1/20");
		assertTrue(page.body, page.body.contains("Invoice " + RUN + " March") && page.body.contains("Invoice " + RUN + " April"));
		page = browser.submit(page, "searchForm", null, title + "=Invoice " + RUN, date + "=12/31/44");
		assertTrue(page.body, page.body.contains("0 item(s) found"));
	}

	/** My Search refuses a maximum of results that is no number, and opens again afterwards. */
	@Test
	public void mySearchOpensAgainAfterAMaximumThatIsNoNumber() throws Exception
	{
		Response page = browser.click(browser.open("/MySearch.jsp"), "Search", "maxResults=ten");
		assertTrue(page.body, page.body.contains("invalid integer: ten"));
		page = browser.open("/MySearch.jsp");
		assertTrue(page.body, page.body.contains("name='maxResults'") && !page.body.contains("invalid integer"));
	}

	/** Posts the simple search form with the criteria and answers the page of results. */
	private String search(String criteria) throws Exception
	{
		return browser.follow(browser.post(SIMPLE + "ExecuteSearch", "application/x-www-form-urlencoded",
			"objectClassSelect=0&versionOptionSelect=2&" + criteria)).body;
	}

	/** A stored search document with the XML the Search Designer writes for such a template, filed in the folder "Search RUN". */
	private static void template(String title) throws Exception
	{
		String xml = "<?xml version=\"1.0\"?><storedsearch xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">"
			+ "<version dtd=\"3.0\" searchobject=\"3\"/><product name=\"Search Designer\" version=\"3.0\"/>"
			+ "<searchspec versionselection=\"releasedversion\"><searchtype><template showandorconditions=\"true\" "
			+ "showmaxrecords=\"true\" showoperators=\"true\"/></searchtype><objectstores mergeoption=\"union\">"
			+ "<objectstore id=\"OS1\" name=\"Object Store One\"/></objectstores><searchcriteria><folders></folders>"
			+ "<searchclauses><searchclause><select><selectpropall/></select><from><class symname=\"document\"/></from>"
			+ "<where><and><and><like><whereprop symname=\"DocumentTitle\" name=\"Document Title\" objecttype=\"document\" "
			+ "editproperty=\"editable\" itemid=\"1\"><propdesc symname=\"DocumentTitle\" name=\"Document Title\" "
			+ "datatype=\"typestring\"/></whereprop><literal>%</literal></like>"
			+ "<eq><whereprop symname=\"MajorVersionNumber\" name=\"Major Version Number\" objecttype=\"document\" "
			+ "editproperty=\"editable\" itemid=\"2\"><propdesc symname=\"MajorVersionNumber\" name=\"Major Version Number\" "
			+ "datatype=\"typelong\"/></whereprop><literal></literal></eq></and>"
			+ "<gt><whereprop symname=\"DateCreated\" name=\"Date Created\" objecttype=\"document\" editproperty=\"editable\" itemid=\"3\">"
			+ "<propdesc symname=\"DateCreated\" name=\"Date Created\" datatype=\"typedate\"/></whereprop><literal></literal></gt></and></where>"
			+ "<subclasses></subclasses></searchclause></searchclauses></searchcriteria><options maxrecords=\"100\"/>"
			+ "</searchspec></storedsearch>";
		ObjectStore os = WebAppServer.objectStore();
		Document doc = (Document) os.createObject("StoredSearch", WebTestSupport.titled(title), null);
		TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		content.setFilename(title + ".xml");
		content.setMimeType("application/x-filenet-searchtemplate");
		content.setContentElement(1);
		doc.setContent(content, false, false);
		doc.checkin(false, true);
		doc.file(WebTestSupport.folder(os, "/Search " + RUN), true);
	}

	/** File in Folder of two rows of the Search tab's results files both, in the object store the search scoped them to. */
	@Test
	public void fileInFolderOfTwoResultsFilesBoth() throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Search " + RUN);
		Response results = browser.click(browser.open("/Search.jsp"), "Search", "documentcontains=Invoice " + RUN);
		Response folders = browser.multiSelect(results, "file", "Invoice " + RUN + " March", "Invoice " + RUN + " April");
		String page = WebAppServer.text(browser.click(browser.open(link(browser.paged(folders, "Search " + RUN).body, "Search " + RUN)), "File").body);
		assertTrue(page, page.contains("Invoice " + RUN + " MarchSucceeded") && page.contains("Invoice " + RUN + " AprilSucceeded"));
	}

	/** Cancel Checkout of two rows of a search template's results (all their properties) lists each row by its name alone. */
	@Test
	public void cancelCheckoutOfTemplateResultsListsEachItemOnce() throws Exception
	{
		template("Receipts " + RUN);
		Response form = browser.open(link(browser.openFolder("Search " + RUN).body, "Receipts " + RUN));
		Response results = browser.submit(form, "searchForm", null,
			WebAppServer.match(form.body, "name=\"(prop_typestring_1_editable_document_[a-z]+)\"") + "=Invoice " + RUN);
		String page = browser.multiSelect(results, "cancelCheckout", "Invoice " + RUN + " March", "Invoice " + RUN + " April").body;
		assertTrue(page, page.contains("Invoice " + RUN + " March") && page.contains("Invoice " + RUN + " April"));
		assertFalse(page, page.contains("<td>{"));
	}
}
