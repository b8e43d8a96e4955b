package com.fentanix.wcm.apps.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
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
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/** A detailed list has a header row, a magazine list has none. */
	private static final Pattern DETAILED = Pattern.compile("class=\"wcmList\">\\s*<tr>\\s*<th");

	@BeforeClass
	public static void twoFoldersAtTheTop() throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Preferences Test");
	}

	@Test
	public void userPreferencesSetTheStartPageAndTheListViewOfTheNextSignIn() throws Exception
	{
		Client author = server.signedIn("author", "author123");
		Response prefs = openPreferences(author);
		Map<String, String> before = fields(prefs.body, "userPrefsForm");
		try
		{
			submit(author, prefs, "Apply", Map.of("startPage", "search", "listViewMode", "2"));
			Response home = author.follow(author.get(href(openPreferences(author).body, "SignOut")));
			assertTrue(home.url, home.url.contains("/WcmSignIn.jsp"));

			home = author.follow(author.signIn("/WcmDefault.jsp", "author", "author123"));
			assertTrue(home.url, home.url.contains("/Search.jsp"));
			Response list = openFolder(author, "Preferences");
			assertFalse(list.body, DETAILED.matcher(list.body).find());
		}
		finally
		{
			submit(author, openPreferences(author), "Apply", before);
		}
	}

	@Test
	public void sitePreferencesSetTheFoldersPerPageAndTheDefaultViewOfEveryUser() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		Response site = admin.get("/WcmSitePreferences.jsp");
		Map<String, String> before = fields(site.body, "generalPrefsForm");
		String preferences = folderLink(openObjectStore(server.signedIn("author", "author123")), "Preferences");
		try
		{
			submit(admin, site, "Apply", Map.of("navigationRowSize", "1", "listViewMode", "2"));

			Client author = server.signedIn("author", "author123");
			Response top = openObjectStore(author);
			Matcher folders = Pattern.compile("class=\"wcmNavigationList\">(.*?)</table>", Pattern.DOTALL).matcher(top.body);
			assertTrue(top.body, folders.find());
			assertEquals(folders.group(1), 1, folders.group(1).split("objectType=folder").length - 1);
			Response list = author.get(preferences);
			assertFalse(list.body, DETAILED.matcher(list.body).find());
			// the Apply kept the workflow connection point: the new sign-in reaches the inbox
			Response inbox = author.follow(author.get("/Tasks.jsp"));
			assertTrue(inbox.body, inbox.body.contains("My Inbox") && !inbox.body.contains("No Process Engine connection points"));
		}
		finally
		{
			submit(admin, admin.get("/WcmSitePreferences.jsp"), "Apply", before);
			admin.get(href(admin.get("/WcmSitePreferences.jsp").body, "Exit"));
		}
		assertTrue(DETAILED.matcher(openFolder(server.signedIn("author", "author123"), "Preferences").body).find());
	}

	@Test
	public void anAccessRoleDecidesWhichObjectStoresBrowseShows() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		Response roles = submit(admin, admin.get("/WcmSitePreferences.jsp"), "SelectPanel&page=3", Map.of());
		// the Add Role pop-up's Accept puts the name into the page's form and submits it to the page
		String addRole = script(admin.follow(admin.get(popup(roles.body, "/operations/RoleProperties.jsp?formName"))).body, "parentForm.action = '");
		roles = post(admin, addRole, fields(roles.body, "accessRolesPrefsForm"), Map.of("newName", ROLE));
		roles = admin.get(href(after(roles.body, ROLE), "eventName=RemoveGrantee"));
		submit(admin, roles, "Apply", Map.of());
		String roleId = null;
		try
		{
			Response store = openStorePreferences(admin);
			Response choice = admin.follow(admin.get(popup(store.body, "/operations/SelectRoles.jsp")));
			roleId = match(choice.body, "<option value='([^']*)'>" + ROLE + "<");
			store = post(admin, script(choice.body, "var u = '") + "&id=" + URLEncoder.encode(roleId, "UTF-8"),
					fields(store.body, "objectStorePropertyForm"), Map.of());
			submit(admin, store, "Apply", Map.of());
			assertFalse(browse("author").contains("Object Store One"));

			roles = submit(admin, store, "SelectPanel&page=3", Map.of());
			Response chooser = admin.follow(admin.get(popup(after(roles.body, ROLE), "/operations/SelectGrantee.jsp")));
			chooser = post(admin, match(chooser.body, "<form name='granteeSelect'[^>]* action='([^']*)'"), fields(chooser.body, "granteeSelect"),
					Map.of("granteeType", "2000", "SearchPattern", "Document"));
			Response closed = submit(admin, chooser, "Accept", Map.of("granteeName", match(chooser.body, "<option name=\"author\" value=\"([^\"]*)\"")));
			roles = admin.get(script(closed.body, "window.opener.location = '"));
			assertTrue(roles.body, after(roles.body, ROLE).contains("Document Author"));
			submit(admin, roles, "Apply", Map.of());
			assertTrue(browse("author").contains("Object Store One"));
		}
		finally
		{
			Response store = openStorePreferences(admin);
			if (roleId != null)
				store = submit(admin, store, "RemoveRole&id=" + roleId, Map.of());
			store = submit(admin, store, "Apply", Map.of());
			roles = submit(admin, store, "SelectPanel&page=3", Map.of());
			roles = admin.get(href(after(roles.body, ROLE), "eventName=DeleteRole"));
			submit(admin, roles, "Apply", Map.of());
			admin.get(href(roles.body, "eventName=Exit"));
		}
		assertTrue(browse("administrator").contains("Object Store One"));
	}

	@Test
	public void sitePreferencesRefuseFoldersPerPageOutOfRangeAndKeepTheirValue() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		Response site = admin.get("/WcmSitePreferences.jsp");
		String before = fields(site.body, "generalPrefsForm").get("navigationRowSize");
		Response refused = submit(admin, site, "Apply", Map.of("navigationRowSize", "26"));
		assertTrue(refused.body, refused.body.contains("The value you entered (26) for Navigation row size is out of range"));
		admin.get(href(admin.get("/WcmSitePreferences.jsp").body, "eventName=Exit"));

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
		assertFalse(page.body, page.body.contains("generalPrefsForm"));
	}

	@Test
	public void setPasswordRefusesTwoEntriesThatDiffer() throws Exception
	{
		Client admin = server.signedIn("administrator", "admin123");
		Response general = admin.get("/WcmSitePreferences.jsp");
		Response opener = submit(admin, general, "SetPasswordPopup", Map.of());
		Matcher popup = Pattern.compile("createWindowEx\\('([^']*/operations/SetPassword\\.jsp[^']*)'").matcher(opener.body);
		assertTrue(opener.body, popup.find());
		Response form = admin.get(popup.group(1));
		Matcher action = Pattern.compile("<form name='actionForm' method='POST' action='([^']*)'").matcher(form.body);
		assertTrue(form.body, action.find());

		Response refused = admin.post(action.group(1), FORM, "password=one&confirmpassword=two");
		assertTrue(refused.body, refused.body.contains("Passwords do not match."));
		Response accepted = admin.follow(admin.post(action.group(1), FORM, "password=same&confirmpassword=same"));
		assertTrue(accepted.url, accepted.url.contains("/WcmCloseWindow.jsp") && accepted.body.contains("password=same"));
		admin.get(href(admin.get("/WcmSitePreferences.jsp").body, "Exit"));
	}

	private static final String FORM = "application/x-www-form-urlencoded";
	private static final String ROLE = "Preferences Test Readers";

	/** The Browse page of a new session of the user. */
	private static String browse(String user) throws Exception
	{
		Client c = server.signedIn(user, user.equals("author") ? "author123" : "admin123");
		return c.follow(c.get("/Browse.jsp")).body;
	}

	/** The site preferences of OS1: the Object Stores panel with OS1 selected in it (as it stays once selected). */
	private static Response openStorePreferences(Client admin) throws Exception
	{
		Response stores = submit(admin, admin.get("/WcmSitePreferences.jsp"), "SelectPanel&page=2", Map.of());
		if (stores.body.contains("/operations/SelectRoles.jsp"))
			return stores;
		return admin.get(href(stores.body, "objectType=objectstore&objectStoreName=Object~0020Store~0020One"));
	}

	/** The Preferences link of the banner, followed. */
	private static Response openPreferences(Client c) throws Exception
	{
		return c.get(href(c.follow(c.get("/Browse.jsp")).body, "/WcmUserPreferences.jsp"));
	}

	private static Response openObjectStore(Client c) throws Exception
	{
		Response browse = c.follow(c.get("/Browse.jsp"));
		Matcher store = Pattern.compile("href=\"([^\"]*objectType=objectstore[^\"]*)\">Object Store One<").matcher(browse.body);
		assertTrue(browse.body, store.find());
		return c.get(unescape(store.group(1)));
	}

	private static Response openFolder(Client c, String name) throws Exception
	{
		return c.get(folderLink(openObjectStore(c), name));
	}

	private static String folderLink(Response top, String name)
	{
		Matcher folder = Pattern.compile("href=\"([^\"]*objectType=folder[^\"]*)\">" + name + "<").matcher(top.body);
		assertTrue(top.body, folder.find());
		return unescape(folder.group(1));
	}

	/** The first link or button whose URL contains the text. */
	private static String href(String body, String part)
	{
		Matcher a = Pattern.compile("(?:href=[\"']|window\\.location=')([^\"']*" + Pattern.quote(part) + "[^\"']*)[\"']").matcher(unescape(body));
		assertTrue(body, a.find());
		return a.group(1);
	}

	/** Submits the form a page's link or button sends to the event, with some fields changed. */
	private static Response submit(Client c, Response page, String event, Map<String, String> changes) throws Exception
	{
		Matcher link = Pattern.compile("document\\.forms\\.(\\w+)\\.action='([^']*eventName=" + Pattern.quote(event) + "[^']*)'")
				.matcher(unescape(page.body));
		assertTrue(page.body, link.find());
		return post(c, link.group(2), fields(page.body, link.group(1)), changes);
	}

	private static Response post(Client c, String url, Map<String, String> values, Map<String, String> changes) throws Exception
	{
		values.putAll(changes);
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet())
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
		return c.follow(c.post(url, FORM, body.toString()));
	}

	/** The URL of the pop-up a link opens (createNewWindow). */
	private static String popup(String body, String part)
	{
		return match(body, "createNewWindow\\('([^']*" + Pattern.quote(part) + "[^']*)'");
	}

	/** The string a page's script gives after the text, its escapes undone. */
	private static String script(String body, String before)
	{
		Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})|\\\\(.)").matcher(match(body, Pattern.quote(before) + "((?:[^'\\\\]|\\\\.)*)'"));
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? String.valueOf((char) Integer.parseInt(m.group(1), 16)) : m.group(2)));
		return m.appendTail(sb).toString();
	}

	private static String match(String body, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(body);
		assertTrue(body, m.find());
		return unescape(m.group(1));
	}

	/** The page from the text on. */
	private static String after(String body, String text)
	{
		assertTrue(body, body.contains(text));
		return body.substring(body.indexOf(text));
	}

	/** The values a browser sends for the named form: its selects, inputs and text areas. */
	private static Map<String, String> fields(String body, String form)
	{
		Matcher f = Pattern.compile("<form name='" + form + "'.*?</form>", Pattern.DOTALL).matcher(body);
		assertTrue(body, f.find());
		Map<String, String> values = new LinkedHashMap<String, String>();
		Matcher select = Pattern.compile("<select[^>]*name=['\"]([^'\"]*)['\"][^>]*>(.*?)</select>", Pattern.DOTALL).matcher(f.group());
		while (select.find())
		{
			Matcher option = Pattern.compile("<option[^>]*?value=['\"]([^'\"]*)['\"]([^>]*)>").matcher(select.group(2));
			while (option.find())
				if (!values.containsKey(select.group(1)) || option.group(0).contains("selected"))
					values.put(select.group(1), unescape(option.group(1)));
		}
		Matcher input = Pattern.compile("<input([^>]*)>").matcher(f.group());
		while (input.find())
		{
			Matcher name = Pattern.compile("name=['\"]([^'\"]*)").matcher(input.group(1));
			Matcher value = Pattern.compile("value=['\"]([^'\"]*)").matcher(input.group(1));
			boolean choice = input.group(1).matches("(?s).*type=['\"](checkbox|radio)['\"].*");
			if (name.find() && (!choice || input.group(1).contains("checked")))
				values.put(name.group(1), value.find() ? unescape(value.group(1)) : "");
		}
		return values;
	}

	private static String unescape(String s)
	{
		return s.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"");
	}
}
