package com.fentanix.wcm.appint.server;

import com.fentanix.wcm.toolkit.server.util.SSLSignInToken;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The application-integration servlets in an embedded Jetty at /Workplace, over the web
 * application's own settings (src/main/webapp), and an integration client that keeps its session
 * cookie. Signing in goes the way the sign-in page ends: the first request carries the internal
 * sign-in token (iut) of a user.
 */
class IntegrationServer
{
	private Server server;
	private String base;
	private String cookie;

	void start() throws Exception
	{
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/Workplace");
		context.setResourceBase("src/main/webapp");
		context.setInitParameter("uiRoot", "WEB-INF");
		// the folder uploads are cached in, which the site administrator must set
		context.setInitParameter("uploadDir", System.getProperty("java.io.tmpdir"));
		context.addServlet(WcmTransport.class, "/WcmTransport");
		context.addServlet(WcmUpload.class, "/WcmUpload");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/Workplace";
	}

	void stop() throws Exception
	{
		server.stop();
	}

	/** The query that signs the session in as the user on its first request. */
	static String signIn(String user, String password) throws Exception
	{
		return "?iut=" + URLEncoder.encode(SSLSignInToken.getToken(user, password, new WcmRequestMap(), 300), "UTF-8");
	}

	String get(String path) throws Exception
	{
		return send(path, "GET", null, null);
	}

	String post(String path, String contentType, byte[] body) throws Exception
	{
		return send(path, "POST", contentType, body);
	}

	private String send(String path, String method, String contentType, byte[] body) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		String setCookie = c.getHeaderField("Set-Cookie");
		if (setCookie != null)
			cookie = setCookie.substring(0, setCookie.indexOf(';') < 0 ? setCookie.length() : setCookie.indexOf(';'));
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}
}
