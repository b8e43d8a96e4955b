/*
 * Drives the security pages as two signed-in browser clients, administrator and author, and checks
 * the outcome both in the pages author then sees and directly in object store OS1. Each test
 * creates its own documents in /Security Test through the API, then administrator either edits
 * access in the object's Security tab or builds a security policy through its wizard and template
 * pop-ups. The step helpers chain requests in the order the pages expect: a pop-up is opened from
 * the address its launching page names, and after it closes the page named as its opener is loaded
 * again. The click helper stands in for pressing a button, either following the address its script
 * sets or posting the form the script targets.
 */
package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.hidden;
import static com.fentanix.wcm.toolkit.server.WebAppServer.href;
import static com.fentanix.wcm.toolkit.server.WebAppServer.match;
import static com.fentanix.wcm.toolkit.server.WebAppServer.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * An object's security, security policies and their templates, as administrator sets them in the
 * pages and author then finds them: documents of administrator's in the folder /Security Test.
 */
public class SecurityPagesTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/**
	 * The object store's name as the page addresses carry it, each space written as ~0020; every
	 * address built here uses it.
	 */
	private static final String OS = "Object~0020Store~0020One";
	private static final String FORM = "application/x-www-form-urlencoded";

	/**
	 * JUnit makes a new instance for each test, so both clients sign in again for every test.
	 */
	private final Client admin = server.signedIn("administrator", "admin123");
	private final Client author = server.signedIn("author", "author123");

	@Test
	public void aReaderOpensTheDocumentButItsChangeIsRefused() throws Exception
	{
		String id = document("Reader memo");
		// Author is left with only the view-content access a new grantee gets, so the properties
		// page must show the title without an editable field or an Apply button.
		grantAuthorOnly(id);
		Response page = author.open(info(id));
		assertTrue(page.body, page.body.contains("Reader memo") && !page.body.contains("name=\"DocumentTitle\"") && !page.body.contains("name=\"Apply\""));
		// Posting Apply anyway is expected to fail with status 500, and the title read straight
		// from the store proves nothing was changed.
		Response refused = author.post("/properties/ObjectInfo.jsp?eventTarget=objectInfo&eventName=Apply&page=0", FORM, "DocumentTitle=Changed");
		assertEquals(500, refused.status);
		assertEquals("Reader memo", ((Document) store().getObject(1, id)).getPropertyStringValue("DocumentTitle"));
	}

	@Test
	public void withoutAccessTheDocumentIsNoLongerListed() throws Exception
	{
		String id = document("Hidden memo");
		document("Open memo");
		grantAuthorOnly(id);
		// Removing author's row as well leaves author with no entry on the hidden memo, while the
		// untouched open memo stays listed.
		Response page = admin.get(href(row(securityTab(id), "Document Author"), "SelectRemove"));
		click(admin, page, "Apply");
		String list = folderList(author);
		assertTrue(list, list.contains(">Open memo<") && !list.contains(">Hidden memo<"));
	}

	@Test
	public void aPolicyWhoseTemplateGivesAuthorFullControlLetsAuthorChangeBothDocuments() throws Exception
	{
		String first = document("Policy memo one");
		String second = document("Policy memo two");
		Response wizard = newPolicy("Authors Policy");
		Response template = admin.open(popup(admin.get(href(row(wizard, "Released"), "LaunchTemplate")).body, "WcmSecurityTemplate.jsp"));
		template = click(admin, template, "Next", "DisplayName=Authors+edit");
		template = addAuthor(template);
		Response access = admin.open(popup(admin.get(href(row(template, "Document Author"), "SelectItem")).body, "WcmSecurityAccessSelect.jsp"));
		// The access chooser offers each level as a link. The one carrying these event parameters
		// is taken, and its &amp; entities are turned back into & before it is requested.
		Matcher ownerControl = Pattern.compile("location.href='([^']*eventParam1=986583&amp;eventParam2=1[^']*)'").matcher(access.body);
		assertTrue(access.body, ownerControl.find());
		access = admin.get(ownerControl.group(1).replace("&amp;", "&"));
		template = opener(click(admin, access, "Accept"));
		assertTrue(template.body, row(template, "Document Author").contains("Owner Control"));
		wizard = opener(click(admin, template, "Finish"));
		assertTrue(wizard.body, row(wizard, "Released").contains("Authors edit"));
		// Next and then Finish complete the policy wizard after its template is defined.
		click(admin, click(admin, wizard, "Next"), "Finish");

		Response assign = selectAndAct("setSecurityPolicy", "Policy memo one", "Policy memo two");
		Response policies = admin.open(popup(assign.body, "WcmSelectSecurityPolicy.jsp"));
		// The policy chooser links the policy by its name encoded with ~0020, as the object store
		// is.
		assign = opener(admin.follow(admin.get(href(policies.body, "Authors~0020Policy"))));
		assertTrue(click(admin, assign, "Accept").body.contains("Succeeded"));
		// Each of the two documents must accept author's change, which only the policy's Owner
		// Control grant makes possible.
		for (String id : new String[] { first, second })
		{
			Response page = author.open(info(id));
			click(author, page, "Apply", "DocumentTitle=Changed+by+author");
			assertEquals("Changed by author", ((Document) store().getObject(1, id)).getPropertyStringValue("DocumentTitle"));
		}
	}

	@Test
	public void aTemplateWithoutANameIsRefusedAndNoTemplateIsDefined() throws Exception
	{
		Response wizard = newPolicy("Nameless Policy");
		Response template = admin.open(popup(admin.get(href(row(wizard, "Released"), "LaunchTemplate")).body, "WcmSecurityTemplate.jsp"));
		// An empty DisplayName must be refused with status 500 and the description message.
		Response refused = click(admin, template, "Next", "DisplayName=");
		assertEquals(500, refused.status);
		assertTrue(refused.body, refused.body.contains("You must enter a Description"));
		// Reopening the wizard shows the Released row still offering Add, which means no template
		// was stored.
		wizard = admin.open("/wizards/WcmSecurityPolicy.jsp");
		assertTrue(wizard.body, row(wizard, "Released").contains(">Add<"));
	}

	@Test
	public void theWizardGoesOnWithTheTemplateWhenTheClosingTemplateWindowSendsItBack() throws Exception
	{
		Response wizard = newPolicy("Referred Policy");
		Response template = admin.open(popup(admin.get(href(row(wizard, "Released"), "LaunchTemplate")).body, "WcmSecurityTemplate.jsp"));
		Response closed = click(admin, addAuthor(click(admin, template, "Next", "DisplayName=Readers")), "Finish");
		// the browser sends the closing window's address as the Referer of the wizard's page
		wizard = admin.openFrom(closed, WebAppServer.opener(closed.body));
		assertTrue(wizard.body, row(wizard, "Released").contains("Readers"));
	}

	// ---- the steps

	/** Administrator's security of the document: ContentUsers removed, author added (with the access a new grantee gets: view content). */
	private void grantAuthorOnly(String id) throws Exception
	{
		Response page = securityTab(id);
		// ContentUsers is removed first, so that author's entry becomes the only access besides
		// administrator's.
		page = admin.get(href(row(page, "ContentUsers"), "SelectRemove"));
		page = addAuthor(page);
		assertTrue(page.body, row(page, "Document Author").contains("View Content"));
		click(admin, page, "Apply");
	}

	/** Add Users and Groups, the chooser's search for author and its Accept: the page it returns to. */
	private Response addAuthor(Response page) throws Exception
	{
		Response chooser = admin.open(popup(admin.get(href(page.body, "AddNew")).body, "SelectGrantee.jsp"));
		String action = match(chooser.body, "<form name='granteeSelect'[^>]* action='([^']*)'");
		// Searching users for the pattern Doc returns a list in which the option named author is
		// found. Its value is then posted as granteeName with Accept, after which the chooser
		// closes and its opener page is reloaded.
		chooser = admin.post(action, FORM, "eventTarget=selectGrantee&eventName=Search&domain=o%3DContentDomain&granteeType=2000&SearchType=2&SearchPattern=Doc");
		String option = match(chooser.body, "<option name=\"author\" value=\"([^\"]*)\"");
		return opener(admin.follow(admin.post(action, FORM, "eventTarget=selectGrantee&eventName=Accept&granteeType=2000&granteeName=" + option)));
	}

	/** The object store's Add Security Policy action, the policy's class and name: the wizard's Define Templates step. */
	private Response newPolicy(String name) throws Exception
	{
		Response store = admin.open("/Browse.jsp?eventTarget=layout!browseNavigation&eventName=Select&objectType=objectstore&objectStoreName=" + OS);
		Response wizard = admin.open(admin.action(store, "Object Store One", "addSecurityPolicy"));
		// what the class chooser returns: the object store and the Security Policy class
		String setClass = URLDecoder.decode(match(wizard.body, "SelectClass.jsp\\?[^']*returnUrl=([^&']*)"), "UTF-8");
		wizard = admin.open(setClass + "&objectStoreName=" + OS + "&id=" + URLEncoder.encode("{9C78F00D-E098-419A-AE10-5D854757EC79}", "UTF-8"));
		// Next with the policy's name moves the wizard on to its Define Templates step.
		return click(admin, wizard, "Next", "DisplayName=" + URLEncoder.encode(name, "UTF-8"));
	}

	/** The folder's list with the documents checked and the multi-select action picked. */
	private Response selectAndAct(String actionId, String... titles) throws Exception
	{
		return admin.multiSelect(admin.open(folderUrl()), actionId, titles);
	}

	private Response securityTab(String id) throws Exception
	{
		// The SelectPanel address carries no id, so the object's info page must be opened first
		// for the panel switch to apply to this document.
		admin.open(info(id));
		return admin.open("/properties/ObjectInfo.jsp?eventTarget=objectInfo&eventName=SelectPanel&page=1");
	}

	private String folderList(Client c) throws Exception
	{
		return c.open(folderUrl()).body;
	}

	private static String folderUrl() throws Exception
	{
		// The folder is looked up on every call, so its id is used directly in the Browse address.
		return "/Browse.jsp?eventTarget=layout!browseNavigation&eventName=Select&objectType=folder&objectStoreName=" + OS + "&id="
			+ URLEncoder.encode(WebTestSupport.folder(store(), "/Security Test").getId(), "UTF-8");
	}

	private static String info(String id) throws Exception
	{
		return "/properties/ObjectInfo.jsp?objectStoreName=" + OS + "&objectType=document&id=" + URLEncoder.encode(id, "UTF-8");
	}

	// ---- a browser's means

	/** Clicks the button: goes to the address its script sets, or posts its form (hidden fields and the given ones) there. */
	private static Response click(Client c, Response page, String button, String... fields) throws Exception
	{
		// The first element with this name whose onClick follows is taken, and only its script is
		// examined.
		String script = match(page.body, "name=\"" + button + "\"[^>]*onClick=\"([^\"]*)\"");
		Matcher go = Pattern.compile("window.location='([^']*)'").matcher(script);
		// A script that sets window.location becomes a GET whose redirects are followed.
		if (go.find())
			return c.follow(c.get(go.group(1)));
		// Otherwise the script must set a form's action: group 1 is the form's name and group 2 is
		// the address. For example, Apply with DocumentTitle=Changed posts that form's hidden
		// fields followed by DocumentTitle=Changed.
		Matcher post = Pattern.compile("document.forms.(\\w+).action='([^']*)'").matcher(script);
		assertTrue(script, post.find());
		String hidden = hidden(match(page.body, "(?s)(<form name='" + post.group(1) + "'.*?</form>)"));
		return c.follow(c.post(post.group(2), FORM, hidden + String.join("&", fields)));
	}

	/** The page a closed pop-up sends its opener to. */
	private Response opener(Response closed) throws Exception
	{
		return admin.open(WebAppServer.opener(closed.body));
	}

	/** The table row that holds the text. */
	private static String row(Response page, String text)
	{
		// Because of (?s), rows may span lines. The text must fill a whole element, as in
		// >Released<. The tempered part stops the match from starting at an earlier <tr>, so the
		// result is only the row holding the text.
		return match(page.body, "(?s)(<tr>(?:(?!<tr>).)*?>" + Pattern.quote(text) + "<.*?</tr>)");
	}

	private static ObjectStore store() throws Exception
	{
		// A new administrator session is opened on every call and is shared by nothing else.
		return ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, "administrator", "admin123"));
	}

	/** A released document of administrator's filed in /Security Test. */
	private static String document(String title) throws Exception
	{
		Folder folder = WebTestSupport.folder(store(), "/Security Test");
		Document doc = (Document) store().createObject("Document", WebTestSupport.titled(title), null);
		// The check-in followed by promoteVersion gives a released version before the document is
		// filed.
		doc.checkin(false, true);
		doc.promoteVersion();
		doc.file(folder, true);
		// The id returned is what info and the store lookups use to reach this document.
		return doc.getId();
	}
}
