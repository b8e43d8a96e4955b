/*
 * Integration tests for the information pages of objects in OS1 and for the chooser pop-ups those
 * pages and wizards open, all run as administrator. A class setup creates a folder and two
 * checked-in memos through the repository API, and some tests add memos of their own. Each test
 * fetches pages by address, picks pop-up addresses and form actions out of the HTML with regular
 * expressions, posts forms, and checks stored values through a new session. The tab requests and
 * the APPLY address name no object, so each acts on the object that open last loaded in the same
 * session; open must come before them.
 */
package com.fentanix.wcm.apps.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The information pages of OS1's objects, as administrator opens them from Browse: a folder with
 * two memos (the class OS1's settings add: a required Subject and a list of Keywords).
 */
public class PropertiesPagesTest
{
	/**
	 * One server for the whole class; JUnit requires a class rule to be a static field.
	 */
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/**
	 * Set once in the class setup and read by the tests that open the folder or the first two
	 * memos.
	 */
	private static String folderId;
	private static String memoId;
	private static String otherMemoId;

	/**
	 * JUnit makes a new instance for each test, so each test starts with its own signed-in
	 * session.
	 */
	private final Client browser = server.signedIn("administrator", "admin123");

	@BeforeClass
	public static void addFolderAndMemos() throws Exception
	{
		// Created through the repository API, not the pages, so the tests start from known
		// objects.
		ObjectStore os = ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
		Folder folder = WebTestSupport.folder(os, "/Properties Test");
		folderId = folder.getId();
		memoId = memo(os, folder, "Budget memo");
		otherMemoId = memo(os, folder, "Travel memo");
	}

	@Test
	public void objectStoreFolderAndDocumentOpenWithTheirTabs() throws Exception
	{
		// The store is opened by its name OS1, and its page must show the root folder security
		// tab.
		Response page = open("objectstore", "OS1");
		assertTrue(page.body, page.body.contains(">Root Folder Security<") && page.body.contains(">OS1<"));

		page = open("folder", folderId);
		assertTrue(page.body, page.body.contains("Properties Test") && page.body.contains(">History<"));

		page = open("document", memoId);
		for (String tab : new String[] { ">Properties<", ">Versions<", ">Folders Filed In<", ">History<" })
			assertTrue(tab, page.body.contains(tab));
		// Accepts either order of the value and name attributes.
		assertTrue(page.body, page.body.contains("value=\"Budget memo\" name=\"DocumentTitle\"") || page.body.contains("name=\"DocumentTitle\" value=\"Budget memo\""));

		// Tab 4 lists the folders the memo is filed in, so its path appears there.
		page = tab(4);
		assertTrue(page.body, page.body.contains("/Properties Test"));
		// Tab 3 is the versions list, which shows the memo's title.
		page = tab(3);
		assertTrue(page.body, page.body.contains("Budget memo"));
	}

	@Test
	public void versionsTabHasNoActionsLinkForTheMenuItLacks() throws Exception
	{
		open("document", memoId);
		Response page = tab(3);
		// The versions list must show the memo but no actions menu.
		assertTrue(page.body, page.body.contains("Budget memo") && !page.body.contains("class=\"wcmActionsMenu\""));
	}

	@Test
	public void titleAndKeywordsAreSavedAndAnEmptySubjectIsRefused() throws Exception
	{
		Response page = open("document", otherMemoId);
		// The edit button of the Keywords property posts the page's form to this action.
		Matcher edit = Pattern.compile("action='([^']*propertySymname=Keywords[^']*)'").matcher(page.body);
		assertTrue(page.body, edit.find());
		// Posting the current title and subject with it returns a page that opens the keyword
		// editor.
		page = browser.post(edit.group(1).replace("&amp;", "&"), FORM, "DocumentTitle=Travel+plans&Subject=Trips");
		Matcher popup = Pattern.compile("createWindowEx\\('([^']*)'").matcher(page.body);
		assertTrue(page.body, popup.find());
		page = browser.follow(browser.get(popup.group(1)));
		// the editor's own form, as its Add and Remove buttons post it
		for (String keyword : new String[] { "rail", "air", "sea" })
			page = browser.submit(page, "WcmMultiValueDataInput", null, "eventName=Add", "Keywords=" + keyword);
		// Removes the chosen entry; the check after shows which of the three is gone.
		page = browser.submit(page, "WcmMultiValueDataInput", null, "eventName=Remove", "Chosen=2");
		assertTrue(page.body, page.body.contains(">rail<") && page.body.contains(">sea<") && !page.body.contains(">air<"));
		page = browser.get(WebAppServer.href(page.body, "eventName=Save"));
		// Save answers with a redirect to the close-window page, seen in the location header.
		assertTrue(page.location, page.location.contains("WcmCloseWindow.jsp"));

		// The Apply stores the title, subject and the keywords the editor kept.
		page = browser.post(APPLY, FORM, "DocumentTitle=Travel+plans&Subject=Trips");
		page = server.signedIn("administrator", "admin123").get(info("document", otherMemoId));
		assertTrue(page.body, page.body.contains("value=\"Travel plans\" name=\"DocumentTitle\"") || page.body.contains("name=\"DocumentTitle\" value=\"Travel plans\""));
		// The stored list shows as rail and sea joined by a comma.
		assertTrue(page.body, page.body.contains("rail, sea"));

		// An empty Subject must be refused, as OS1 makes it required.
		page = browser.post(APPLY, FORM, "DocumentTitle=Travel+plans&Subject=");
		Matcher exceptions = Pattern.compile("createWindowEx\\('([^']*ExceptionPage.jsp[^']*)'").matcher(page.body);
		assertTrue(page.body, exceptions.find());
		// The exception pop-up names the property at fault.
		assertTrue(browser.get(exceptions.group(1)).body.contains("Subject"));
		page = server.signedIn("administrator", "admin123").get(info("document", otherMemoId));
		// A new session still shows the old subject, so nothing was stored by the refused Apply.
		assertTrue(page.body, page.body.contains("value=\"Trips\" name=\"Subject\"") || page.body.contains("name=\"Subject\" value=\"Trips\""));
	}

	@Test
	public void historyListsTheCreationAndThePropertyChange() throws Exception
	{
		ObjectStore os = ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
		Folder folder = WebTestSupport.folder(os, "/Properties Test");
		// A memo of its own, so its history holds only this test's events.
		String id = memo(os, folder, "History memo");
		open("document", id);
		browser.post(APPLY, FORM, "DocumentTitle=History+memo+2&Subject=Past");
		Response page = tab(5);
		Matcher query = Pattern.compile("<form action=\"([^\"]*eventName=Query)\"").matcher(page.body);
		assertTrue(page.body, query.find());
		// Asks for both event types, up to 25 results.
		page = browser.post(query.group(1).replace("&amp;", "&"), FORM, "eventBox=CreationEvent&eventBox=UpdateEvent&MaxResults=25");
		assertTrue(page.body, page.body.contains(">Creation Event<") && page.body.contains(">Update Event<"));
	}

	@Test
	public void historyWithTheReferencedObjectsListsTheEventsOfADocumentWithASecurityPolicy() throws Exception
	{
		ObjectStore os = ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
		Properties policyProps = ObjectFactory.getProperties();
		Property name = ObjectFactory.getProperty("DisplayName");
		name.setValue("History Policy");
		policyProps.add(name);
		Property policy = ObjectFactory.getProperty("SecurityPolicy");
		// The security policy is created first and then set as the memo's property value.
		policy.setValue((com.fentanix.wcm.api.ValueObject) os.createObject("SecurityPolicy", policyProps, null));
		Properties props = WebTestSupport.titled("Policy memo");
		Property subject = ObjectFactory.getProperty("Subject");
		subject.setValue("Quarterly");
		props.add(subject);
		props.add(policy);
		Document doc = (Document) os.createObject("Memo", props, null);
		doc.checkin(false, true);
		open("document", doc.getId());
		Response page = tab(5);
		Matcher query = Pattern.compile("<form action=\"([^\"]*eventName=Query)\"").matcher(page.body);
		assertTrue(page.body, query.find());
		// IncludeReferenced=yes also lists the events of objects the memo refers to, such as its
		// policy.
		page = browser.post(query.group(1).replace("&amp;", "&"), FORM, "eventBox=CreationEvent&IncludeReferenced=yes&MaxResults=25");
		assertTrue(page.body, page.body.contains(">Creation Event<"));
	}

	@Test
	public void printViewShowsTheValues() throws Exception
	{
		Response page = browser.get("/operations/PropertyPrintView.jsp?objectStoreName=Object~0020Store~0020One&objectType=document&id=" + memoId);
		// The Subject set by memo appears as plain text.
		assertTrue(page.body, page.body.contains("Budget memo") && page.body.contains("Subject:") && page.body.contains("Quarterly"));
		// No inputs, so the page is read-only.
		assertFalse(page.body, page.body.contains("<input"));
	}

	@Test
	public void classChooserOfTheAddWizardSetsTheChosenClass() throws Exception
	{
		Response page = browser.follow(browser.get("/wizards/WcmAddDocument.jsp?op=UsePageParams&objectStoreName=Object~0020Store~0020One&objectType=folder&id="
			+ folderId + "&folderId=" + folderId + "&returnUrl=Browse.jsp"));
		Matcher chooser = Pattern.compile("window.open\\('(operations/SelectClass.jsp[^']*)'").matcher(page.body);
		// Before a class is chosen the wizard shows no Subject field.
		assertTrue(page.body, chooser.find() && !page.body.contains("name=\"Subject\""));
		Response tree = browser.follow(browser.get("/" + chooser.group(1).replace("&amp;", "&")));
		// the chosen class goes to the wizard's form as the tree's script sends it
		Matcher memo = Pattern.compile("<div objectStoreName='([^']*)' objectType='class' lbl='Memo' name='Memo'[^>]*id='([^']*)'").matcher(tree.body);
		Matcher back = Pattern.compile("redirectUrl=\"([^\"]*)\"").matcher(tree.body);
		assertTrue(tree.body, memo.find() && back.find() && tree.body.contains("selectClass(this)"));
		// The class's id and store are posted back to the redirect address, as the tree's
		// selectClass script does.
		page = browser.follow(browser.post(back.group(1).replace("&amp;", "&") + "&id=" + memo.group(2) + "&objectStoreName=" + memo.group(1)
			+ "&label=Memo&classSymName=Memo", FORM, ""));
		// After the choice, the wizard shows Memo's Subject field and names the class.
		assertTrue(page.body, page.body.contains("name=\"Subject\"") && page.body.contains("<td>Class:</td><td>Memo "));
	}

	@Test
	public void versionChooserOfTheLinkPageShowsTheChosenVersion() throws Exception
	{
		ObjectStore os = ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
		Document first = (Document) os.getObject(1, memo(os, WebTestSupport.folder(os, "/Properties Test"), "Versioned memo"));
		Document reservation = first.checkout();
		// A checkout and checkin give the memo a second version, the one opened below.
		reservation.checkin(false, true);
		Response page = browser.get("/operations/WcmShowLink.jsp?objectStoreName=Object~0020Store~0020One&objectType=document&id="
			+ reservation.getId() + "&vsId=" + first.getVersionSeries().getId() + "&label=Versioned~0020memo");
		page = browser.follow(browser.get("/operations/WcmShowLink.jsp?eventTarget=layout&eventName=SelectFromVersions"));
		Matcher popup = Pattern.compile("createWindowEx\\('([^']*SelectVersion.jsp[^']*)'").matcher(page.body);
		assertTrue(page.body, popup.find());
		page = browser.follow(browser.get(popup.group(1)));
		// Pattern.quote keeps characters in the id from acting as regex syntax; the link selects
		// the first version.
		Matcher select = Pattern.compile("href=\"([^\"]*eventName=SelectVersion[^\"]*id=" + Pattern.quote(first.getId()) + "[^\"]*)\"").matcher(page.body);
		assertTrue(page.body, select.find() && page.body.contains(reservation.getId()));
		page = browser.get(select.group(1).replace("&amp;", "&"));
		// The selection answers with a redirect whose address carries the page to refresh.
		Matcher refresh = Pattern.compile("refreshUrl=([^&]*)").matcher(page.location);
		assertTrue(page.location, refresh.find());
		page = browser.follow(browser.get(java.net.URLDecoder.decode(refresh.group(1), "UTF-8")));
		// The refreshed page links to the first version's content, not the current one.
		assertTrue(page.body, page.body.contains("getContent?id=" + java.net.URLEncoder.encode(first.getId(), "UTF-8")));
	}

	@Test
	public void folderChooserOfTheSearchPageSetsWhereToSearch() throws Exception
	{
		Response page = browser.follow(browser.get("/Search.jsp"));
		// The page escapes the quote around the address, so it is unescaped before matching.
		Matcher chooser = Pattern.compile("createNewWindow\\('([^']*SelectInTree.jsp[^']*)'").matcher(page.body.replace("&#39;", "'"));
		assertTrue(page.body, chooser.find());
		Response tree = browser.follow(browser.get(chooser.group(1).replace("&amp;", "&")));
		Matcher store = Pattern.compile("<div[^>]*objectType='objectstore'[^>]*id='([^']*)'").matcher(tree.body);
		Matcher back = Pattern.compile("redirectURL=\"([^\"]*)\"").matcher(tree.body);
		assertTrue(tree.body, store.find() && back.find());
		// the object store's folders, as the tree's script asks for them when it is expanded
		Matcher expand = Pattern.compile("eventURL='([^']*)'").matcher(tree.body);
		assertTrue(expand.find());
		// The trailing slash ends the path of the store node being expanded.
		tree = browser.get(expand.group(1) + "&eventName=Expand&path=" + store.group(1) + "/");
		Matcher folder = Pattern.compile("objectType='folder' lbl='Properties~0020Test'[^>]*id='([^']*)'").matcher(tree.body);
		assertTrue(tree.body, folder.find() && tree.body.contains("selectItem(this)"));
		page = browser.follow(browser.post(back.group(1).replace("&amp;", "&") + "&id=" + folder.group(1)
			+ "&objectType=folder&objectStoreName=Object~0020Store~0020One&label=Properties~0020Test", FORM, ""));
		assertTrue(page.body, page.body.contains("Properties Test"));
	}

	@Test
	public void valueOfAChoiceListWithGroupsIsChosenInItsTree() throws Exception
	{
		ObjectStore os = ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
		String id = memo(os, WebTestSupport.folder(os, "/Properties Test"), "Regional memo");
		Response page = open("document", id);
		// The memo's page shows a plain choice list as options.
		assertTrue(page.body, page.body.contains("<option value=\"Normal\">Normal</option>"));
		// The "&" after Region keeps a longer property name from matching.
		Matcher edit = Pattern.compile("action='([^']*propertySymname=Region&[^']*)'").matcher(page.body);
		assertTrue(page.body, edit.find());
		page = browser.post(edit.group(1).replace("&amp;", "&"), FORM, "DocumentTitle=Regional+memo&Subject=Quarterly");
		Matcher popup = Pattern.compile("createWindowEx\\('([^']*)'").matcher(page.body);
		assertTrue(page.body, popup.find());
		Response tree = browser.follow(browser.get(popup.group(1)));
		Matcher group = Pattern.compile("lbl='Europe'[^>]*id='([^']*)'").matcher(tree.body);
		// The expand address and the return address sit in the same tag.
		Matcher events = Pattern.compile("eventURL='([^']*)'[^>]*redirectURL=\"([^\"]*)\"").matcher(tree.body);
		assertTrue(tree.body, group.find() && events.find());
		// the group's values, as the tree's script asks for them when the group is expanded
		tree = browser.get(events.group(1) + "&eventName=Expand&path=" + group.group(1) + "/");
		Matcher france = Pattern.compile("lbl='France'[^>]*id='([^']*)'").matcher(tree.body);
		assertTrue(tree.body, france.find() && tree.body.contains("selectChoice(this)"));
		// Picking France closes the pop-up, with the choice kept for the next Apply.
		page = browser.get(events.group(2).replace("&amp;", "&") + "&id=" + france.group(1));
		assertTrue(page.location, page.location.contains("WcmCloseWindow.jsp"));
		// The Apply stores the chosen value with the same title and subject.
		browser.post(APPLY, FORM, "DocumentTitle=Regional+memo&Subject=Quarterly");
		page = server.signedIn("administrator", "admin123").get(info("document", id));
		assertTrue(page.body, page.body.contains("France"));
	}

	@Test
	public void deleteFromTheInformationPageGoesBackToTheList() throws Exception
	{
		ObjectStore os = ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
		memo(os, WebTestSupport.folder(os, "/Properties Test"), "Obsolete memo");
		// Opens the memo's information action from its row in the folder list.
		Response info = browser.open(browser.action(browser.openFolder("Properties Test"), "Obsolete memo", "information"));
		Response done = browser.click(browser.open(WebAppServer.href(info.body, "operations/WcmDelete.jsp")), "Apply");
		// Deleting from the information page lands on Browse, not on the deleted memo's page.
		assertTrue(done.url, done.url.contains("/Browse.jsp"));
	}

	private static final String FORM = "application/x-www-form-urlencoded";
	/**
	 * Names no object, so it applies to the one last opened in the session.
	 */
	private static final String APPLY = "/properties/ObjectInfo.jsp?eventTarget=objectInfo&eventName=Apply&page=0";

	private Response open(String type, String id) throws Exception
	{
		// follow is needed because the information page can redirect before showing.
		return browser.follow(browser.get(info(type, id)));
	}

	private static String info(String type, String id)
	{
		return "/properties/ObjectInfo.jsp?objectStoreName=Object~0020Store~0020One&objectType=" + type + "&id=" + id;
	}

	private Response tab(int panel) throws Exception
	{
		// Switches panels of the object already open in this session.
		return browser.follow(browser.get("/properties/ObjectInfo.jsp?eventTarget=objectInfo&eventName=SelectPanel&page=" + panel));
	}

	/** A checked-in memo filed in the folder. */
	private static String memo(ObjectStore os, Folder folder, String title) throws Exception
	{
		// Every memo gets Subject Quarterly, which the required field needs and several tests look
		// for.
		Properties props = WebTestSupport.titled(title);
		Property subject = ObjectFactory.getProperty("Subject");
		subject.setValue("Quarterly");
		props.add(subject);
		Document doc = (Document) os.createObject("Memo", props, null);
		doc.checkin(false, true);
		// Filed only after checkin, so the folder holds a checked-in memo.
		doc.file(folder, true);
		return doc.getId();
	}
}
