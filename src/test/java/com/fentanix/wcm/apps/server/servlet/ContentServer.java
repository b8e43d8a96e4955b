package com.fentanix.wcm.apps.server.servlet;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.util.SSLSignInToken;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The content servlets in an embedded Jetty at /Workplace, at the paths web.xml maps them to, over
 * the web application's own settings (src/main/webapp); a client that keeps its session cookie; and
 * documents made for the tests through the client API in the repository stand-in's OS1. Signing in
 * goes the way the sign-in page ends: a request carries the internal sign-in token (iut) of a user.
 */
class ContentServer
{
	static final String USER = "author";
	static final String PASSWORD = "author123";

	private Server server;
	private ServletContextHandler context;
	private String base;
	private String cookie;

	/** A response: status, headers and body. */
	static class Response
	{
		int status;
		HttpURLConnection connection;
		byte[] body;

		String header(String name)
		{
			return connection.getHeaderField(name);
		}

		String text() throws Exception
		{
			return new String(body, "UTF-8");
		}
	}

	void start() throws Exception
	{
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/Workplace");
		context.setResourceBase("src/main/webapp");
		context.setInitParameter("uiRoot", "WEB-INF");
		context.setInitParameter("uploadDir", System.getProperty("java.io.tmpdir"));
		context.setInitParameter("downloadDir", System.getProperty("java.io.tmpdir"));
		context.addServlet(WcmWorkplaceGetContentServlet.class, "/getContent/*");
		context.addServlet(GetMultiContentServlet.class, "/getMultiContent");
		context.addServlet(GetMultiTransferElementServlet.class, "/downloadMultiTransferElement");
		context.addServlet(WorkplaceGetPreviewServlet.class, "/getPreview");
		context.addServlet(PutContentServlet.class, "/PutContentServlet");
		context.addServlet(ViewerControllerServlet.class, "/ViewerControllerServlet");
		context.addServlet(WcmCEAnnotServlet.class, "/WcmCEAnnotServlet");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/Workplace";
	}

	void stop() throws Exception
	{
		server.stop();
	}

	/** The parameter that signs the session in as the test user on the request that carries it. */
	static String token() throws Exception
	{
		return "iut=" + URLEncoder.encode(SSLSignInToken.getToken(USER, PASSWORD, new WcmRequestMap(), 300), "UTF-8");
	}

	/** Signs the client's session in, with a request to a content servlet that carries the token. */
	void signIn() throws Exception
	{
		get("/getContent?" + token());
	}

	Response get(String path) throws Exception
	{
		return send(path, "GET", null, null);
	}

	Response post(String path, String contentType, byte[] body) throws Exception
	{
		return send(path, "POST", contentType, body);
	}

	private Response send(String path, String method, String contentType, byte[] body) throws Exception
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
		Response r = new Response();
		r.status = c.getResponseCode();
		r.connection = c;
		InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(bytes);
		r.body = bytes.toByteArray();
		return r;
	}

	/** The data store of the client's session, as the pages see it. */
	WcmDataStore dataStore()
	{
		String id = context.getSessionHandler().getSessionIdManager().getId(cookie.substring(cookie.indexOf('=') + 1));
		final HttpSession session = context.getSessionHandler().getSession(id);
		HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { HttpServletRequest.class }, (proxy, m, a) -> m.getName().equals("getSession") ? session : null);
		return WcmDataStore.get(request);
	}

	/** The object store OS1, as the test user sees it through the client API. */
	static ObjectStore objectStore() throws Exception
	{
		return ObjectFactory.getObjectStore("OS1", ObjectFactory.getSession("test", null, USER, PASSWORD));
	}

	/** OS1 as the lists name it in their links. */
	static String encodedObjectStoreName() throws Exception
	{
		return WcmEncodingUtil.encodeLabel(objectStore().getName());
	}

	/** A checked-in document with the file as its content, one element per text. */
	static Document document(String title, String filename, String mimeType, String... elements) throws Exception
	{
		ObjectStore os = objectStore();
		Properties props = ObjectFactory.getProperties();
		Property p = ObjectFactory.getProperty("DocumentTitle");
		p.setValue(title);
		props.add(p);
		Document doc = (Document)os.createObject("Document", props, null);
		for (int i = 0; i < elements.length; i++)
		{
			TransportInputStream content = new TransportInputStream(new ByteArrayInputStream(elements[i].getBytes("UTF-8")));
			content.setFilename(filename);
			content.setMimeType(mimeType);
			content.setContentElement(i + 1);
			doc.setContent(content, false, false);
		}
		doc.checkin(false, true);
		return (Document)os.getObject(1, doc.getId());
	}
}
