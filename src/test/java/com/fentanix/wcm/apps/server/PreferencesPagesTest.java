/*
 * Integration tests that drive the user preferences page and the administrators' site preferences
 * through signed-in HTTP clients, against one web server shared by every test in the class. Most
 * tests read a form's current fields, post a change with one of its buttons, and then sign in a
 * fresh session to see the stored effect. Where a test changes stored settings, a finally block
 * posts the saved fields or removes what was added. The helpers below find links by matching
 * regular expressions against page HTML, starting from the Browse page's banner and object store
 * list.
 */
package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.after;
import static com.fentanix.wcm.toolkit.server.WebAppServer.fields;
import static com.fentanix.wcm.toolkit.server.WebAppServer.href;
import static com.fentanix.wcm.toolkit.server.WebAppServer.link;
import static com.fentanix.wcm.toolkit.server.WebAppServer.match;
import static com.fentanix.wcm.toolkit.server.WebAppServer.opener;
import static com.fentanix.wcm.toolkit.server.WebAppServer.popup;
import static com.fentanix.wcm.toolkit.server.WebAppServer.script;
import static com.fentanix.wcm.toolkit.server.WebAppServer.unescape;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The user preferences (the banner's Preferences link) and the site preferences of the
 * administrators, kept in OS1, as a new user meets them. Each test puts back what it changed, as
 * the preferences stay in the repository for the JVM's life.
 */
public class PreferencesPagesTest
{
	/**
	 * JUnit needs a static field for a class rule, so the server and the repository behind it are
	 * shared by all tests here.
	 */
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/** A detailed list has a header row, a magazine list has none. */
	private static final Pattern DETAILED = Pattern.compile("class=\"wcmList\">\\s*<tr>\\s*<th");

	/**
	 * Runs once before any test, creating the folder through the server's object store rather than
	 * through the pages.
	 */
	@BeforeClass
	public static void twoFoldersAtTheTop() throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Preferences Test");
	}

	@Test
	public void userPreferencesSetTheStartPageAndTheListViewOfTheNextSignIn() throws Exception
	{
		// Every call to signedIn gives a separate session, so its preferences are read fresh from
		// the repository.
		Client author = server.signedIn("author", "author123");
		Response prefs = openPreferences(author);
		// Taken before the change so the finally block can post exactly these values back,
		// whatever the test does in between.
		Map<String, String> before = fields(prefs.body, "userPrefsForm");
		try
		{
			// The two named values override the form's fields; the other fields go with the Apply
			// as the page shows them.
			author.go(prefs, "Apply", "startPage=search", "listViewMode=2");
			// The SignOut link is taken from a freshly opened preferences page so the new sign-in
			// below has to load the stored preferences again.
			Response home = author.follow(author.get(href(openPreferences(author).body, "SignOut")));
			assertTrue(home.url, home.url.contains("/WcmSignIn.jsp"));

			// Signing in to the default page must redirect to Search.jsp, because startPage=search
			// was applied.
			home = author.follow(author.signIn("/WcmDefault.jsp", "author", "author123"));
			assertTrue(home.url, home.url.contains("/Search.jsp"));
			Response list = openFolder(author, "Preferences");
			// DETAILED finds no header row, so the applied listViewMode=2 gave the magazine list.
			assertFalse(list.body, DETAILED.matcher(list.body).find());
		}
		finally
		{
			// The map replaces every field of the form, which also undoes the start page and list
			// view set above.
			author.go(openPreferences(author), "Apply", before);
		}
	}

	@Test
	public void sitePreferencesSetTheFoldersPerPageAndTheDefaultViewOfEveryUser() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		Response site = admin.get("/WcmSitePreferences.jsp");
		Map<String, String> before = fields(site.body, "generalPrefsForm");
		Client reader = server.signedIn("author", "author123");
		// Resolved before the change, while the old page size still holds, so the later check only
		// has to fetch this address.
		String preferences = folderLink(reader, openObjectStore(reader), "Preferences");
		try
		{
			// Applying navigationRowSize=1 should limit the top folder list to one folder per
			// page.
			admin.go(site, "Apply", "navigationRowSize=1", "listViewMode=2");

			// A new session, so it picks up the site preferences that were just stored.
			Client author = server.signedIn("author", "author123");
			Response top = openObjectStore(author);
			// DOTALL lets the lazy group span line breaks and stop at the first closing table tag
			// after the navigation list.
			Matcher folders = Pattern.compile("class=\"wcmNavigationList\">(.*?)</table>", Pattern.DOTALL).matcher(top.body);
			assertTrue(top.body, folders.find());
			// Counts folder links by splitting: text with one link, such as "a objectType=folder
			// b", splits into two pieces, so one link gives 2 - 1 = 1.
			assertEquals(folders.group(1), 1, folders.group(1).split("objectType=folder").length - 1);
			Response list = author.get(preferences);
			assertFalse(list.body, DETAILED.matcher(list.body).find());
			// the Apply kept the workflow connection point: the new sign-in reaches the inbox
			Response inbox = author.follow(author.get("/Tasks.jsp"));
			// A shown inbox with no missing-connection message means the Apply left the workflow
			// settings in place.
			assertTrue(inbox.body, inbox.body.contains("My Inbox") && !inbox.body.contains("No Process Engine connection points"));
		}
		finally
		{
			// The form is fetched again because the one in site is stale after the Apply above.
			admin.go(admin.get("/WcmSitePreferences.jsp"), "Apply", before);
			// Exit leaves the site preferences page for this admin session.
			admin.get(href(admin.get("/WcmSitePreferences.jsp").body, "Exit"));
		}
		// Checked after the restore: a new session sees the header row of the detailed list again.
		assertTrue(DETAILED.matcher(openFolder(server.signedIn("author", "author123"), "Preferences").body).find());
	}

	@Test
	public void sitePreferencesApplyKeepsConfirmationPagesHiddenAndTheTemplateChooserATree() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		Response site = admin.get("/WcmSitePreferences.jsp");
		Map<String, String> before = fields(site.body, "generalPrefsForm");
		try
		{
			// Only keepAliveInterval changes; the test checks that the rest of the posted form
			// keeps its old behaviour.
			admin.go(site, "Apply", "keepAliveInterval=11");
			Client author = server.signedIn("author", "author123");
			// Opens the Add Folder action of Object Store One and finishes it with a name; the
			// result must not be the confirmation prompt.
			Response added = author.click(author.open(author.action(author.openStore(), "Object Store One", "addFolder")), "Finish", "FolderName=Preferences Applied");
			assertFalse(added.url, added.url.contains("/operations/WcmConfirmPrompt.jsp"));
			Response templates = author.open(href(author.open("/Search.jsp").body, "SwitchSearchMode"));
			// The template chooser's pop-up address must ask for the tree view.
			assertTrue(popup(templates.body, "/operations/SelectInTree.jsp").contains("flatView=false"));
		}
		finally
		{
			admin.go(admin.get("/WcmSitePreferences.jsp"), "Apply", before);
			admin.get(href(admin.get("/WcmSitePreferences.jsp").body, "Exit"));
		}
	}

	@Test
	public void authorLinkModifiedAfterAnApplyIsNotShownBeforeItIsApplied() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		Response links = panel(admin, "Author Links");
		try
		{
			// AddNew on the Author Links panel writes a pop-up call; its address opens the link
			// editor.
			Response edit = admin.open(popup(admin.go(links, "AddNew").body, "AuthorPageLinkProperties.jsp"));
			// Save closes the editor and points back to its opener; the Apply there stores the new
			// link.
			links = admin.go(admin.open(opener(admin.go(edit, "Save", "label=Vendor portal", "icon=vendor.gif", "description=Vendor", "url=Browse.jsp").body)), "Apply");
			// The stored link is changed through its Modify link at pos=1 and saved, but no Apply
			// follows.
			edit = admin.open(popup(admin.get(href(links.body, "eventName=Modify&pos=1")).body, "AuthorPageLinkProperties.jsp"));
			admin.open(opener(admin.go(edit, "Save", "label=Vendor site").body));
			// A new author session shows the links as they were stored, so it must show the first
			// label and not the unapplied one.
			String authorPage = server.signedIn("author", "author123").get("/WcmAuthor.jsp").body;
			assertTrue(authorPage, authorPage.contains("Vendor portal") && !authorPage.contains("Vendor site"));
		}
		finally
		{
			links = admin.get("/WcmSitePreferences.jsp");
			// unescape turns encoded ampersands into plain ones so the check can match; the row
			// exists only if the add above got as far as storing it.
			if (unescape(links.body).contains("eventName=Remove&pos=1"))
				admin.go(admin.get(href(links.body, "eventName=Remove&pos=1")), "Apply");
			admin.get(href(admin.get("/WcmSitePreferences.jsp").body, "Exit"));
		}
	}

	@Test
	public void anAccessRoleDecidesWhichObjectStoresBrowseShows() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		// Panel 3 is the one holding accessRolesPrefsForm, which the steps below post.
		Response roles = admin.go(admin.get("/WcmSitePreferences.jsp"), "SelectPanel&page=3");
		// the Add Role pop-up's Accept puts the name into the page's form and submits it to the page
		String addRole = script(admin.follow(admin.get(popup(roles.body, "/operations/RoleProperties.jsp?formName"))).body, "parentForm.action = '");
		// The role's name goes in as newName, posted to the address taken from the pop-up's
		// script.
		roles = admin.submit(roles, "accessRolesPrefsForm", addRole, "newName=" + ROLE);
		// after cuts the page at the role's name, so the first RemoveGrantee link found is the new
		// role's.
		roles = admin.get(href(after(roles.body, ROLE), "eventName=RemoveGrantee"));
		admin.go(roles, "Apply");
		// Stays null until the role is found in the store's chooser; the cleanup removes it from
		// the store only then.
		String roleId = null;
		try
		{
			Response store = admin.openStorePreferences();
			Response choice = admin.follow(admin.get(popup(store.body, "/operations/SelectRoles.jsp")));
			// The option whose text is the role's name gives its id, escaped in the page and
			// unescaped here.
			roleId = unescape(match(choice.body, "<option value='([^']*)'>" + ROLE + "<"));
			// The chooser's script builds the address in var u and adds the id; the test posts the
			// store form to that address the same way.
			store = admin.submit(store, "objectStorePropertyForm", script(choice.body, "var u = '") + "&id=" + URLEncoder.encode(roleId, "UTF-8"));
			admin.go(store, "Apply");
			// The role now has no grantees, so an author's new session must not see the store in
			// Browse.
			assertFalse(browse("author").contains("Object Store One"));

			roles = admin.go(store, "SelectPanel&page=3");
			Response chooser = admin.follow(admin.get(popup(after(roles.body, ROLE), "/operations/SelectGrantee.jsp")));
			// Posts the chooser's own search form, with its action taken from the page, for
			// grantees matching Document.
			chooser = admin.submit(chooser, "granteeSelect", unescape(match(chooser.body, "<form name='granteeSelect'[^>]* action='([^']*)'")),
					"granteeType=2000", "SearchPattern=Document");
			// Accepting with the author entry's value should add that grantee to the role.
			Response closed = admin.go(chooser, "Accept", "granteeName=" + unescape(match(chooser.body, "<option name=\"author\" value=\"([^\"]*)\"")));
			roles = admin.get(opener(closed.body));
			// The text after the role's name must now show the added grantee.
			assertTrue(roles.body, after(roles.body, ROLE).contains("Document Author"));
			admin.go(roles, "Apply");
			// With the author granted through the role, Browse shows the store again.
			assertTrue(browse("author").contains("Object Store One"));
		}
		finally
		{
			// Cleanup: drop the role from the store, apply, then delete the role itself on panel 3
			// and apply again.
			Response store = admin.openStorePreferences();
			if (roleId != null)
				store = admin.go(store, "RemoveRole&id=" + roleId);
			store = admin.go(store, "Apply");
			roles = admin.go(store, "SelectPanel&page=3");
			roles = admin.get(href(after(roles.body, ROLE), "eventName=DeleteRole"));
			admin.go(roles, "Apply");
			admin.get(href(roles.body, "eventName=Exit"));
		}
		// After cleanup, a new administrator session still sees the store.
		assertTrue(browse("administrator").contains("Object Store One"));
	}

	@Test
	public void sitePreferencesRefuseFoldersPerPageOutOfRangeAndKeepTheirValue() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		Response site = admin.get("/WcmSitePreferences.jsp");
		// Only this one field is saved, as it is the only one this test posts.
		String before = fields(site.body, "generalPrefsForm").get("navigationRowSize");
		// 26 is out of range, so the page answers with an error message naming the value.
		Response refused = admin.go(site, "Apply", "navigationRowSize=26");
		assertTrue(refused.body, refused.body.contains("The value you entered (26) for Navigation row size is out of range"));
		// Exit leaves the page without a second Apply.
		admin.get(href(admin.get("/WcmSitePreferences.jsp").body, "eventName=Exit"));

		// A second session shows the stored value, proving the refused Apply did not store 26.
		Client other = server.signedIn("administrator", "admin123");
		site = other.get("/WcmSitePreferences.jsp");
		assertEquals(before, fields(site.body, "generalPrefsForm").get("navigationRowSize"));
		other.get(href(site.body, "eventName=Exit"));
	}

	@Test
	public void sitePreferencesAreRefusedToAnAuthor() throws Exception
	{
		Response page = server.signedIn("author", "author123").get("/WcmSitePreferences.jsp");
		assertTrue(page.body, page.body.contains("Access Denied: only members of Application Engine Administrators role"));
		// The form's name must be missing as well as the message present, so the page showed none
		// of the preferences.
		assertFalse(page.body, page.body.contains("generalPrefsForm"));
	}

	@Test
	public void setPasswordRefusesTwoEntriesThatDiffer() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		Response general = admin.get("/WcmSitePreferences.jsp");
		Response opener = admin.go(general, "SetPasswordPopup");
		// The button's response opens the pop-up with createWindowEx; the group captures the
		// SetPassword address.
		Matcher popup = Pattern.compile("createWindowEx\\('([^']*/operations/SetPassword\\.jsp[^']*)'").matcher(opener.body);
		assertTrue(opener.body, popup.find());
		Response form = admin.get(popup.group(1));
		Matcher action = Pattern.compile("<form name='actionForm' method='POST' action='([^']*)'").matcher(form.body);
		assertTrue(form.body, action.find());

		// Posting straight to the form's action bypasses any page script, so the check of the two
		// entries is done by the server.
		Response refused = admin.post(action.group(1), FORM, "password=one&confirmpassword=two");
		assertTrue(refused.body, refused.body.contains("Passwords do not match."));
		Response accepted = admin.follow(admin.post(action.group(1), FORM, "password=same&confirmpassword=same"));
		// Matching entries end on the close-window page, which carries the password back in its
		// body.
		assertTrue(accepted.url, accepted.url.contains("/WcmCloseWindow.jsp") && accepted.body.contains("password=same"));
		// Leaves the site preferences page that the pop-up came from.
		admin.get(href(admin.get("/WcmSitePreferences.jsp").body, "Exit"));
	}

	@Test
	public void groupPagesAddOffersItsTitleAndAddsTheTitledGroupPage() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		// The Add link of the Group Pages panel opens the settings of a new group page.
		Response group = admin.open(href(panel(admin, "Group Pages").body, "eventName=Add"));
		assertTrue(group.body, fields(group.body, "GroupPageSettingsForm").containsKey("Title"));
		// Design takes the title and goes on to the list of the group's pages.
		Response pages = admin.go(group, "Design", "Title=Harbour Ops");
		// its page: Ops start with the Browse portlet
		Response info = admin.open(popup(admin.get(href(pages.body, "eventName=AddNew")).body, "PortalPageInfo.jsp"));
		Response design = admin.open(popup(admin.go(info, "Design", "label=Ops start").body, "PortalPageDesign.jsp"));
		// Starts the portlet wizard for the browse portlet, accepts it and returns to the design
		// page that opened it.
		design = admin.open(opener(admin.go(admin.open(href(design.body, "PortletAlias.jsp?op=startWizard&windowIdMode=CREATE_POPUP&id=browse")), "Accept").body));
		info = admin.open(opener(admin.go(design, "Accept").body));
		// Each Accept returns to its opener; Continue then goes back to the group's settings.
		group = admin.open(href(admin.open(opener(admin.go(info, "Accept").body)).body, "eventName=Continue"));
		// the role chooser's Accept posts the page's form to its address with the chosen role
		Response roles = admin.open(popup(admin.go(group, "AddSecurity").body, "/operations/SelectRoles.jsp"));
		// The role chooser's script address, plus the PWDesigner role's id, is posted with the
		// group's form.
		group = admin.submit(group, "GroupPageSettingsForm", script(roles.body, "var u = '") + "&id="
				+ URLEncoder.encode(unescape(match(roles.body, "<option value='([^']*)'>PWDesigner<")), "UTF-8"));
		Response site = admin.go(group, "Continue");
		// The new group page's link on the site page must carry its group id.
		assertTrue(site.body, link(site.body, "Harbour Ops").contains("groupId="));
		admin.get(href(site.body, "eventName=Exit"));
	}

	@Test
	public void visitingTheTasksPanelLeavesMyInboxColumnsAsTheyWere() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		// going on to another panel posts the Tasks form as the panel shows it, and Apply stores it
		admin.go(admin.go(panel(admin, "Tasks"), "SelectPanel&page=0"), "Apply");
		// A new session reads the stored columns; the first three must still be the default ones.
		Map<String, String> columns = fields(panel(server.signedIn("administrator", "admin123"), "Tasks").body, "prefTasksForm");
		assertEquals("StepName * string|F_EnqueueTime * (time)|F_Overdue * (int)",
				columns.get("inboxField_0") + "|" + columns.get("inboxField_1") + "|" + columns.get("inboxField_2"));
	}

	@Test
	public void restoreDefaultsSetsTheDateAndTimeFormatsToTheDefault() throws Exception
	{
		Client author = server.signedIn("author", "author123");
		Response restored = author.go(openPreferences(author), "RestoreDefaults");
		Map<String, String> fields = fields(restored.body, "userPrefsForm");
		// The three fields are joined so one assertion shows all of them on failure.
		assertEquals("-1|-1|useDefaultTimeZone", fields.get("dateFormat") + "|" + fields.get("timeFormat") + "|" + fields.get("timeZoneID"));
	}

	@Test
	public void searchPreferencesKeepAnEditWhenTheirTabAndStoreAreOpenedAgain() throws Exception
	{
		Client author = server.signedIn("author", "author123");
		// Panel 1 is the search preferences, and tab 0 lists the object stores.
		Response search = author.go(author.go(openPreferences(author), "SelectPanel&page=1"), "SelectTab&tab=0");
		// Switching tabs posts the form, so maxResults=37 goes in with the move to tab 1.
		search = author.go(author.open(link(search.body, "Object Store One")), "SelectTab&tab=1", "maxResults=37");
		search = author.go(search, "SelectTab&tab=0");
		search = author.open(link(search.body, "Object Store One"));
		// Reopening the store from the list must show the edited value, not the stored one.
		assertEquals("37", fields(search.body, "queryPropertyForm").get("maxResults"));
	}

	/** The site preferences panel with the label, picked from the panel list. */
	private static Response panel(Client c, String label) throws Exception
	{
		// The panel list is read each time so labels, not fixed page numbers, pick the panel.
		Response site = c.get("/WcmSitePreferences.jsp");
		// The optional group allows an icon before the label; for a link like
		// "eventName=SelectPanel&page=4'>Tasks<", the label Tasks gives page 4.
		return c.go(site, "SelectPanel&page=" + match(unescape(site.body), "eventName=SelectPanel&page=(\\d+)'[^>]*>(?:<img[^>]*>)?" + label + "<"));
	}

	/**
	 * Content type for the raw form posts.
	 */
	private static final String FORM = "application/x-www-form-urlencoded";
	/**
	 * The role's name, shared by the add, by every after() cut and by the cleanup.
	 */
	private static final String ROLE = "Preferences Test Readers";

	/** The Browse page of a new session of the user. */
	private static String browse(String user) throws Exception
	{
		// Only author and administrator are handled; any other name gets the administrator's
		// password.
		Client c = server.signedIn(user, user.equals("author") ? "author123" : "admin123");
		return c.follow(c.get("/Browse.jsp")).body;
	}

	/** The Preferences link of the banner, followed. */
	private static Response openPreferences(Client c) throws Exception
	{
		// The banner on Browse carries the Preferences link; following it returns the user
		// preferences page.
		return c.get(href(c.follow(c.get("/Browse.jsp")).body, "/WcmUserPreferences.jsp"));
	}

	private static Response openObjectStore(Client c) throws Exception
	{
		Response browse = c.follow(c.get("/Browse.jsp"));
		// The href of the link whose text is Object Store One and whose address names an object
		// store.
		return c.get(unescape(match(browse.body, "href=\"([^\"]*objectType=objectstore[^\"]*)\">Object Store One<")));
	}

	private static Response openFolder(Client c, String name) throws Exception
	{
		// Goes to the store's top list and then to the named folder's link in it.
		return c.get(folderLink(c, openObjectStore(c), name));
	}

	/** The folder's link in OS1's list, paged to as other tests' folders may push it past the first page. */
	private static String folderLink(Client c, Response top, String name) throws Exception
	{
		// The folder's name must be followed directly by "<", so a longer name beginning with it
		// does not match.
		return unescape(match(c.paged(top, name).body, "href=\"([^\"]*objectType=folder[^\"]*)\">" + name + "<"));
	}
}
