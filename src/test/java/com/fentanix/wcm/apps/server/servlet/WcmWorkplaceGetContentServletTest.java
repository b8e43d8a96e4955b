package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import java.net.URLDecoder;

import org.junit.ClassRule;
import org.junit.Test;

/** A document's link in the Browse list (list/WcmSelectableListView.xsl) opens its content. */
public class WcmWorkplaceGetContentServletTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	private final Client client = server.client();

	@Test
	public void documentLinkSignsInAndSendsTheContent() throws Exception
	{
		Document doc = WebAppServer.document("Minutes", "minutes.txt", "text/plain", "minutes of the meeting");
		String link = "/getContent?objectStoreName=" + WebAppServer.encodedObjectStoreName() + "&id=" + doc.getId() + "&objectType=document";

		// not signed in: to the sign-in page, which comes back to the link
		Response r = client.get(link);
		assertEquals(302, r.status);
		String location = URLDecoder.decode(r.header("Location"), "UTF-8");
		assertTrue(location, location.contains("/WcmSignIn.jsp?") && location.contains("targetUrl=" + link.substring(1)));

		r = client.signIn(link, "author", "author123");
		assertEquals(200, r.status);
		assertEquals("minutes of the meeting", r.body);
		assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("text/plain"));
		assertEquals("filename=\"minutes.txt\"", r.header("Content-Disposition"));

		// the download link of the checkout and the viewer: as an attachment
		r = client.get(link + "&mode=download");
		assertEquals("minutes of the meeting", r.body);
		assertEquals("application/octet-stream", r.header("Content-Type"));
		assertEquals("attachment;filename=\"minutes.txt\"", r.header("Content-Disposition"));
	}

	/** A client without a User-Agent header gets the content as any other. */
	@Test
	public void documentLinkOpenedWithoutAUserAgentHeaderSendsTheContent() throws Exception
	{
		Document doc = WebAppServer.document("Agenda", "agenda.txt", "text/plain", "agenda of the meeting");
		String link = "/getContent?objectStoreName=" + WebAppServer.encodedObjectStoreName() + "&id=" + doc.getId() + "&objectType=document";
		client.signIn(link, "author", "author123");
		// a client that sends no User-Agent header (HttpURLConnection always sends one)
		java.net.URL url = new java.net.URL(server.base() + link);
		try (java.net.Socket s = new java.net.Socket(url.getHost(), url.getPort()))
		{
			s.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nCookie: JSESSIONID="
				+ client.sessionCookie() + "\r\n\r\n").getBytes("ISO-8859-1"));
			String answer = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
			assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("agenda of the meeting"));
		}
	}

	/** A Word document whose content has no file name is sent as any other, and answers HEAD. */
	@Test
	public void wordDocumentWithoutAFileNameIsSent() throws Exception
	{
		Document doc = WebAppServer.document("Report", null, "application/msword", "report of the meeting");
		String link = "/getContent?objectStoreName=" + WebAppServer.encodedObjectStoreName() + "&id=" + doc.getId() + "&objectType=document";
		Response r = client.signIn(link, "author", "author123");
		assertEquals(200, r.status);
		assertEquals("report of the meeting", r.body);
		assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("application/msword"));
		java.net.URL url = new java.net.URL(server.base() + link);
		try (java.net.Socket s = new java.net.Socket(url.getHost(), url.getPort()))
		{
			s.getOutputStream().write(("HEAD " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nCookie: JSESSIONID="
				+ client.sessionCookie() + "\r\n\r\n").getBytes("ISO-8859-1"));
			String answer = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
			assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.contains("Content-Length: 21"));
		}
	}
}
