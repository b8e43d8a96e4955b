/*
 * Checks the servlets that serve an image-server library's documents: content, annotations and
 * security. workplaceUser signs a client in and sets the bootstrap image-server URL to this
 * server's /ISRA path. imageServerUser also completes the image server's own sign-in, which the
 * content servlet asks for. The bootstrap setting is global, so it stays set for every later test.
 */
package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The documents of an image-server library (the stand-in served at /ISRA, as under jetty:run):
 * their content after the image server's own sign-in, their annotations and the user's security.
 */
public class ImageServicesTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/**
	 * The library and document parameters that all three servlets take.
	 */
	private static final String DOCUMENT = "libraryName=Archive:Scans&id=100100";
	private static final String CONTENT = "/WcmISGetContentServlet?" + DOCUMENT + "&objectType=document";

	@Test
	public void contentAsksForTheImageServerSignInFirst() throws Exception
	{
		// The administrator's image-server password differs from the one used here, so the content
		// request leads to the image server's sign-in page.
		Client browser = workplaceUser("administrator", "admin123");
		Response page = browser.follow(browser.get(CONTENT + "&pageNumber=2"));
		assertTrue(page.url, page.url.contains("/is/WcmISSignIn.jsp"));
		assertTrue(page.body, page.body.contains("Sign in to Archive:Scans"));

		page = browser.submitSignIn(page, "administrator", "wrong");
		// A failed sign-in shows a details link, and its target holds the message of the failure.
		Matcher details = Pattern.compile("Credentials Exception<a href=\"([^\"]*)\">Click here</a> for details").matcher(page.body);
		assertTrue(page.body, details.find());
		String error = browser.get(details.group(1)).body;
		assertTrue(error, error.contains("Connection to IS server failed: Invalid user name or password."));

		// After sign-in, the request that led to the sign-in page (page 2) is served.
		page = browser.submitSignIn(page, "administrator", "image123");
		assertEquals("Claim 4711, page 2: repair invoice.", page.body);
		assertEquals("text/plain", page.header("Content-Type"));
		// The sign-in lasts for the session: page 1 comes without being asked for again.
		assertEquals("Claim 4711, page 1: damage report.", browser.get(CONTENT + "&pageNumber=1").body);
	}

	@Test
	public void annotationsAreReadAndASavedOneIsReadBack() throws Exception
	{
		Client browser = imageServerUser();
		String ini = browser.get("/WcmISAnnotServlet?" + DOCUMENT).body;
		// Annotations come back as sections headed by their class, with each key on its own line
		// as KEY = value.
		assertTrue(ini, ini.startsWith("[StickyNote]\n") && ini.contains("F_TEXT = Check the date\n"));

		// a new note on page 2, its text in hexadecimal UTF-16 as the viewer sends it
		String xml = "<FnDocAnnoList><FnPageAnnoList><FnAnno STATE=\"add\"><PropDesc F_ID=\"viewer1\" F_CLASSNAME=\"Text\" F_PAGENUMBER=\"2\">"
			+ "<F_TEXT Encoding=\"unicode\">004F004B</F_TEXT></PropDesc><security><securityobject>" + permission("read") + permission("write")
			+ permission("append") + "</securityobject></security></FnAnno></FnPageAnnoList></FnDocAnnoList>";
		// FnAnnoSize is the length of the XML before URL encoding; the single field goes in
		// FnAnnoData01.
		String body = DOCUMENT + "&FnAnnoSize=" + xml.length() + "&FnNumOfFields=1&FnAnnoData01=" + URLEncoder.encode(xml, "UTF-8");
		assertEquals("OK\n", browser.post("/WcmISAnnotServlet", "application/x-www-form-urlencoded", body).body);

		ini = browser.get("/WcmISAnnotServlet?" + DOCUMENT).body;
		// The earlier note stays, and the new one is read back as a Text section with its keys in
		// the order shown.
		assertTrue(ini, ini.contains("F_TEXT = Check the date\n") && ini.contains("[Text]\nF_CLASSNAME = Text\nF_ID = viewer1\nF_PAGENUMBER = 2\nF_TEXT = OK\n"));
	}

	@Test
	public void securityIsTheUsersImageServerGroups() throws Exception
	{
		Response security = imageServerUser().get("/WcmISSecurityServlet?" + DOCUMENT);
		assertEquals("<security><group id=\"1\" name=\"Everyone\"/><group id=\"2\" name=\"Archive Administrators\"/></security>", security.body);
	}

	@Test
	public void withoutImageServerSignInAnnotationsAndSecurityAreRefused() throws Exception
	{
		Client browser = workplaceUser("administrator", "admin123");
		// Without the image server's sign-in, these two servlets answer with an error text instead
		// of a sign-in page.
		assertEquals("NOT OK: Couldn't connect to IS server", browser.get("/WcmISAnnotServlet?" + DOCUMENT).body);
		assertEquals("NOT OK: Couldn't connect to IS server", browser.get("/WcmISSecurityServlet?" + DOCUMENT).body);
	}

	@Test
	public void theSameUserAndPasswordOnBothServersNeedNoImageServerSignIn() throws Exception
	{
		Client browser = workplaceUser("author", "author123");
		// The same credentials on both servers: content comes at once, and with no pageNumber it
		// is page 1.
		assertEquals("Claim 4711, page 1: damage report.", browser.get(CONTENT).body);
	}

	@Test
	public void aMissingDocumentOrPageIsReported() throws Exception
	{
		Client browser = imageServerUser();
		// The content request with 999 in place of 100100; the error is read from the body.
		Response missing = browser.get(CONTENT.replace("100100", "999") + "&ignoreRedirect=true");
		assertTrue(missing.body, missing.body.contains("Document with ID 999 does not exist."));
		// Pages 1 and 2 exist, so page 3 is out of range.
		Response beyond = browser.get(CONTENT + "&pageNumber=3");
		assertTrue(beyond.body, beyond.body.contains("The page you requested is out of range"));
	}

	/** A Workplace session of the user, with the image-server address pointed at this server's stand-in. */
	private static Client workplaceUser(String user, String password) throws Exception
	{
		Client browser = server.client();
		browser.signIn("/WcmDefault.jsp", user, password);
		// Swapping /Workplace for /ISRA in base() points the image-server interface at this same
		// server. It is set after sign-in and before any image-server request.
		WcmConfiguration.getBootstrapPrefs().setIsraInterfaceServletURL(server.base().replace("/Workplace", "/ISRA"));
		return browser;
	}

	/** Administrator's Workplace session, signed in to the image server through its sign-in page. */
	private static Client imageServerUser() throws Exception
	{
		Client browser = workplaceUser("administrator", "admin123");
		// Follows the content request to the sign-in page and submits it. The returned page is
		// dropped; only the session's sign-in matters.
		browser.submitSignIn(browser.follow(browser.get(CONTENT)), "administrator", "image123");
		return browser;
	}

	/** An annotation permission of the level for the group Everyone, as the viewer sends it. */
	private static String permission(String level)
	{
		// Group id 1 is Everyone, as the security servlet lists it.
		return "<permission level=\"" + level + "\" name=\"Everyone\" type=\"group\" id=\"1\"/>";
	}
}
