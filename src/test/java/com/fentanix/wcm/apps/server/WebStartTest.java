package com.fentanix.wcm.apps.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application as its users start it: src/main/webapp in Jetty at /Workplace. A user of the
 * content repository stand-in's settings signs in through the sign-in page and reaches Browse,
 * which lists the object store OS1 ("Object Store One"); opening it shows its folders.
 */
public class WebStartTest
{
	private static Server server;
	private static String base;

	/** The URL the last request ended at, after the redirects. */
	private String lastUrl;

	@BeforeClass
	public static void startWebApp() throws Exception
	{
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext context = new WebAppContext("src/main/webapp", "/Workplace");
		// the project's classes and libraries come from the test class path
		context.setParentLoaderPriority(true);
		// the JSP engine, which the container would find on its own
		context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/Workplace/";
	}

	@AfterClass
	public static void stopWebApp() throws Exception
	{
		CookieHandler.setDefault(null);
		server.stop();
	}

	@Test
	public void signsInAndBrowsesTheObjectStore() throws Exception
	{
		String page = signIn("administrator", "admin123");
		assertTrue(lastUrl, lastUrl.contains("/Browse.jsp"));
		Matcher objectStore = Pattern.compile("href=\"([^\"]*objectType=objectstore[^\"]*)\">Object Store One<").matcher(page);
		assertTrue(page, objectStore.find());

		page = send(objectStore.group(1).replace("&amp;", "&"), null);
		assertTrue(page, page.contains("objectType=folder") && page.contains("label=Preferences"));
	}

	@Test
	public void wrongPasswordShowsTheSignInPageAgain() throws Exception
	{
		String page = signIn("administrator", "wrong");
		assertTrue(lastUrl, lastUrl.contains("/WcmSignIn.jsp"));
		assertTrue(page, page.contains("name='loginForm'") && page.contains("Credentials Exception"));
		assertFalse(page, page.contains("Object Store One"));
	}

	/** Opens the application, fills in the sign-in form and posts it, in a new session. */
	private String signIn(String user, String password) throws Exception
	{
		CookieHandler.setDefault(new CookieManager());
		String page = send(base, null);
		assertTrue(lastUrl, lastUrl.contains("/WcmSignIn.jsp"));
		Matcher form = Pattern.compile("<form name='loginForm'[^>]* action='([^']*)'").matcher(page);
		assertTrue(page, form.find());
		StringBuilder body = new StringBuilder();
		Matcher hidden = Pattern.compile("<input type='hidden' name='([^']*)'\\s+value='([^']*)'>").matcher(page);
		while (hidden.find())
			body.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
		body.append("userId=").append(URLEncoder.encode(user, "UTF-8"));
		body.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
		return send(form.group(1), body.toString());
	}

	/** A GET, or a form POST when there is a body; redirects are followed. */
	private String send(String url, String body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		in.transferTo(page);
		in.close();
		lastUrl = c.getURL().toString();
		return page.toString("UTF-8");
	}
}
