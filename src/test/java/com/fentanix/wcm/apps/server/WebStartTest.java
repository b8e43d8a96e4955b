package com.fentanix.wcm.apps.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The web application as its users start it: src/main/webapp in Jetty at /Workplace. A user of the
 * content repository stand-in's settings signs in through the sign-in page and reaches Browse,
 * which lists the object store OS1 ("Object Store One"); opening it shows its folders.
 */
public class WebStartTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();

	/** A new browser session. */
	private final Client browser = server.client();

	@Test
	public void signsInAndBrowsesTheObjectStore() throws Exception
	{
		Response page = signIn("administrator", "admin123");
		assertTrue(page.url, page.url.contains("/Browse.jsp"));
		Matcher objectStore = Pattern.compile("href=\"([^\"]*objectType=objectstore[^\"]*)\">Object Store One<").matcher(page.body);
		assertTrue(page.body, objectStore.find());

		page = browser.follow(browser.get(objectStore.group(1).replace("&amp;", "&")));
		assertTrue(page.body, page.body.contains("objectType=folder") && page.body.contains("label=Preferences"));
	}

	@Test
	public void wrongPasswordShowsTheSignInPageAgain() throws Exception
	{
		Response page = signIn("administrator", "wrong");
		assertTrue(page.url, page.url.contains("/WcmSignIn.jsp"));
		assertTrue(page.body, page.body.contains("name='loginForm'") && page.body.contains("Credentials Exception"));
		assertFalse(page.body, page.body.contains("Object Store One"));
	}

	/** With internal tokens turned off, the sign-in page signs in with the user's credentials. */
	@Test
	public void signsInWithInternalTokensTurnedOffInTheControllerSettings() throws Exception
	{
		browser.follow(browser.get("/"));
		java.lang.reflect.Field all = com.fentanix.wcm.toolkit.server.base.ConfigurableController.class.getDeclaredField("p8ControllerPrefs");
		all.setAccessible(true);
		com.fentanix.wcm.toolkit.server.util.prefs.ControllerPrefs prefs
			= ((com.fentanix.wcm.toolkit.server.util.prefs.AllControllerPrefs) all.get(null)).getControllerPrefs("default");
		// p8controller.xml's internalTokensEnabled false
		prefs.put("internalTokensEnabled", false);
		try
		{
			Response page = signIn("author", "author123");
			assertTrue(page.url, page.url.contains("/Browse.jsp") && page.body.contains(">Object Store One<"));
		}
		finally
		{
			prefs.put("internalTokensEnabled", true);
		}
	}

	/** Opens the application, fills in the sign-in form and posts it; redirects are followed. */
	private Response signIn(String user, String password) throws Exception
	{
		Response page = browser.follow(browser.get("/"));
		assertTrue(page.url, page.url.contains("/WcmSignIn.jsp"));
		return browser.submitSignIn(page, user, password);
	}
}
