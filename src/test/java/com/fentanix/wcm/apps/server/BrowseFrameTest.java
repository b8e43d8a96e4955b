/*
 * Drives the Browse web application over HTTP as a signed-in administrator and checks the pages of
 * its shared frame: the tab bar, a row's Actions menu and the multi-select form, object bookmarks,
 * favorites, the print view, the error page for an unknown id and the help redirect. A class-wide
 * rule starts one server for all tests. The @BeforeClass method then files two text documents in
 * one folder, which the tests find by title. Each test builds its next request from addresses it
 * scrapes out of the returned HTML with regular expressions, so these patterns must follow the
 * pages' markup.
 */
package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.href;
import static com.fentanix.wcm.toolkit.server.WebAppServer.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The shared frame of Browse as a new user meets it, signed in as administrator: the tabs, the
 * Actions and multi-select menus, bookmarks, favorites, the print view and the error page.
 */
public class BrowseFrameTest
{
	/**
	 * As a class rule it wraps the whole class, so every test shares one running server and its
	 * repository.
	 */
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/**
	 * The object store name in the form the pages' URLs carry it; it is compared verbatim with the
	 * multi-select redirect's location.
	 */
	private static final String OS = "Object~0020Store~0020One";
	private static Folder folder;
	private static Document invoice;

	/**
	 * JUnit makes a new instance for each test method, so each test signs in afresh with a session
	 * of its own.
	 */
	private final Client browser = server.signedIn("administrator", "admin123");

	@BeforeClass
	public static void folderWithTwoDocuments() throws Exception
	{
		folder = WebTestSupport.folder(WebAppServer.objectStore(), "/Frame Test");
		invoice = WebAppServer.document("Invoice March", "march.txt", "text/plain", "march figures");
		invoice.file(folder, true);
		WebAppServer.document("Invoice April", "april.txt", "text/plain", "april figures").file(folder, true);
	}

	@Test
	public void tabBarShowsEveryPrimaryPageAndEachOpens() throws Exception
	{
		Response browse = browser.open("/Browse.jsp");
		List<String> tabs = new ArrayList<String>();
		// Group 1 is the tab's id and group 2 its address as written in the HTML, where query
		// separators are still escaped.
		Matcher tab = Pattern.compile("class='tabBarLink' id=\"(\\w+)\"\\s+href=\"([^\"]+)\"").matcher(browse.body);
		while (tab.find())
		{
			tabs.add(tab.group(1));
			// Unescaping "&amp;" keeps the query parameters apart; otherwise every parameter after
			// the first would reach the server with a name starting "amp;".
			Response page = browser.open("/" + tab.group(2).replace("&amp;", "&"));
			assertFalse(tab.group(1) + ": " + page.body, page.body.contains("Error Message"));
		}
		// Comparing lists checks both which tabs exist and the order they appear in the markup.
		assertEquals(List.of("home", "browse", "search", "mySearch", "tasks", "author", "favorites", "admin"), tabs);
		assertTrue(browse.body, browse.body.contains("class='treeViewLinkRoot'>Favorites<"));
		// Browse is opened again after every tab has been visited, to show that those visits left
		// the session able to render it.
		Response again = browser.open("/Browse.jsp");
		assertEquals(200, again.status);
		assertTrue(again.body.contains("Object Store One"));
	}

	@Test
	public void actionsMenuReachesPropertiesAndMultiSelectReachesItsPage() throws Exception
	{
		Response page = browser.openFolder("Frame Test");
		// Group 1 is the object id the first Actions menu passes for {OBJECT_ID}, and group 2 is
		// the text between the double brackets, which lists the menu's action ids.
		Matcher menu = Pattern.compile("class=\"wcmActionsMenu\" href=\"#\" onclick=\"[^\"]*'\\{OBJECT_ID\\}' : '([^']+)'[^\"]*\\[\\[([^\\]]*)\\]").matcher(page.body);
		assertTrue(page.body, menu.find());
		assertTrue(menu.group(2), menu.group(2).contains("'information'"));
		Matcher information = Pattern.compile("<tr id='action_information'\\s+url='([^']+)'").matcher(page.body);
		assertTrue(information.find());
		// Fills the URL template as the menu script would; any other {UPPER_CASE} placeholder is
		// removed, so "ObjectInfo.jsp?a={OBJECT_ID}&b={X}" becomes "ObjectInfo.jsp?a=<encoded
		// id>&b=".
		String url = information.group(1).replace("{OBJECT_STORE_NAME}", OS).replace("{OBJECT_ID}", URLEncoder.encode(menu.group(1), "UTF-8"))
				.replace("{OBJECT_TYPE}", "document").replaceAll("\\{[A-Z_]+\\}", "");
		assertTrue(url, url.startsWith("properties/ObjectInfo.jsp?"));
		assertNotEquals(404, browser.get("/" + url).status);

		// The form body selects every checkbox on the page, one selectCheckBox parameter per row,
		// together with the checkout action.
		StringBuilder post = new StringBuilder("multiSelectAction=checkout");
		Matcher box = Pattern.compile("value=\"([^\"]+)\" name=\"selectCheckBox\"").matcher(page.body);
		while (box.find())
			post.append("&selectCheckBox=").append(URLEncoder.encode(box.group(1), "UTF-8"));
		Matcher form = Pattern.compile("<form id='actionForm' name='actionForm' method='POST' action='([^']+)'").matcher(page.body);
		assertTrue(form.find());
		Response multi = browser.post(form.group(1), "application/x-www-form-urlencoded", post.toString());
		assertTrue(multi.location, multi.location.contains("/operations/WcmMultiCheckout.jsp?") && multi.location.contains("objectStoreName=" + OS));
	}

	@Test
	public void documentBookmarkOpensItInANewSessionAfterSignIn() throws Exception
	{
		String bookmark = "/WcmObjectBookmark.jsp?objectStoreName=" + OS + "&objectType=document&id=" + URLEncoder.encode(invoice.getId(), "UTF-8");
		// A client with no session, so the bookmark must first send it to sign-in.
		Client newSession = server.client();
		Response first = newSession.get(bookmark);
		// The redirect names both the sign-in page and the bookmark, which is what lets sign-in
		// return to the bookmark.
		assertTrue(first.location, first.location.contains("/WcmSignIn.jsp?") && first.location.contains("WcmObjectBookmark.jsp"));
		// Sign-in answers with a redirect back to the bookmark; following it must yield the
		// document's raw content.
		Response content = newSession.follow(newSession.signIn(bookmark, "administrator", "admin123"));
		assertEquals("march figures", content.body);
	}

	@Test
	public void favoritesAddRenameAndRemove() throws Exception
	{
		addShortcut("objectType=folder&id=" + URLEncoder.encode(folder.getId(), "UTF-8") + "&label=Frame+Test", "Frame folder");
		addShortcut("objectType=document&id=" + URLEncoder.encode(invoice.getId(), "UTF-8") + "&vsId="
				+ URLEncoder.encode(invoice.getVersionSeries().getId(), "UTF-8") + "&label=Invoice+March&mimeType=text%2Fplain", "March invoice");
		Response bucket = browser.open("/Favorites.jsp?eventName=SelectBucket&bucket=browse");
		assertTrue(bucket.body, bucket.body.contains(">Frame folder</a>") && bucket.body.contains(">March invoice</a>"));

		// Renames the folder favorite to "Invoices folder", then removes the document favorite
		// from its own page.
		Response shortcut = browser.open(link(bucket.body, "Frame folder"));
		browser.open(href(shortcut.body, "operations/WcmRenameShortcut.jsp"));
		// The post carries only the new alias; the shortcut it renames is the one whose rename
		// page was opened just before.
		browser.post("/operations/WcmRenameShortcut.jsp?eventTarget=layout&eventName=Rename", "application/x-www-form-urlencoded", "alias=Invoices+folder");
		shortcut = browser.open(link(browser.open("/Favorites.jsp?eventName=SelectBucket&bucket=browse").body, "March invoice"));
		browser.open(href(shortcut.body, "Favorites.jsp?eventName=RemoveShortcut"));

		Response left = browser.open("/Favorites.jsp?eventName=SelectBucket&bucket=browse");
		assertTrue(left.body, left.body.contains(">Invoices folder</a>"));
		assertFalse(left.body.contains(">March invoice</a>") || left.body.contains(">Frame folder</a>"));
	}

	@Test
	public void addToFavoritesListsTheCurrentShortcutsByName() throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Favorite One");
		WebTestSupport.folder(WebAppServer.objectStore(), "/Favorite Two");
		// Adds "Favorite One" to favorites through its row's Actions menu, then opens the same
		// page for "Favorite Two", which must list the existing shortcut by its alias.
		browser.go(browser.open(browser.action(browser.openFolder("Favorite One"), "Favorite One", "addToShortcuts")), "AddTo", "alias=First favorite");
		Response add = browser.open(browser.action(browser.openFolder("Favorite Two"), "Favorite Two", "addToShortcuts"));
		assertTrue(add.body, add.body.contains("Current Shortcuts:") && add.body.contains(">First favorite</a>"));
	}

	@Test
	public void documentFavoriteOpensTheDocumentAsItsRowDoes() throws Exception
	{
		browser.go(browser.open(browser.action(browser.openFolder("Frame Test"), "Invoice April", "addToShortcuts")), "AddTo", "alias=April favorite");
		Response favorite = browser.open(link(browser.open("/Favorites.jsp?eventName=SelectBucket&bucket=browse").body, "April favorite"));
		// The favorite's page leads to the bookmark address, which must serve the document's
		// content just as opening its row does.
		assertEquals("april figures", browser.open(href(favorite.body, "WcmObjectBookmark.jsp")).body);
	}

	@Test
	public void printViewOfAFolderListsItsItems() throws Exception
	{
		// The PrintView link answers with a page whose script calls createWindowEx; its first
		// argument is the print page's address.
		Response popup = browser.open(href(browser.openFolder("Frame Test").body, "eventName=PrintView"));
		Matcher view = Pattern.compile("createWindowEx\\('([^']+)'").matcher(popup.body);
		assertTrue(popup.body, view.find());
		Response print = browser.open("/" + view.group(1));
		assertTrue(print.body, print.body.contains("Invoice March") && print.body.contains("Invoice April"));
	}

	@Test
	public void bookmarkOfAMissingObjectShowsTheErrorPage() throws Exception
	{
		// The id in the query is URL-encoded with its braces; the error page must name it back,
		// braces included.
		Response page = browser.open("/WcmObjectBookmark.jsp?objectStoreName=" + OS + "&objectType=folder&id=%7B00000000-0000-0000-0000-000000000017%7D");
		assertTrue(page.body, page.body.contains("<title>Error") && page.body.contains("{00000000-0000-0000-0000-000000000017} was not found"));
	}

	@Test
	public void helpFollowsTheHelpMap() throws Exception
	{
		// get is used, not open, so the redirect's location can be read.
		Response help = browser.get("/Browse.jsp?eventTarget=WcmController&eventName=Help");
		assertTrue(help.location, help.location.endsWith("/ecm_help/help/Browse.htm"));
	}

	/** Adds the object as a favorite under the name through the add shortcut page. */
	private void addShortcut(String object, String alias) throws Exception
	{
		// The add page is opened first with the object's parameters; the AddTo post that follows
		// carries only the alias, and a 302 is its answer on success.
		assertEquals(200, browser.open("/operations/WcmAddShortcut.jsp?objectStoreName=" + OS + "&" + object + "&returnUrl=Browse.jsp").status);
		Response added = browser.post("/operations/WcmAddShortcut.jsp?eventTarget=layout&eventName=AddTo", "application/x-www-form-urlencoded",
				"alias=" + URLEncoder.encode(alias, "UTF-8"));
		assertEquals(302, added.status);
	}
}
