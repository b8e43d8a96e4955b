package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;

import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A document's link in the Browse list (list/WcmSelectableListView.xsl) opens its content. */
public class WcmWorkplaceGetContentServletTest
{
	private ContentServer server = new ContentServer();

	@Before
	public void start() throws Exception
	{
		server.start();
	}

	@After
	public void stop() throws Exception
	{
		server.stop();
	}

	@Test
	public void documentLinkSignsInAndSendsTheContent() throws Exception
	{
		Document doc = ContentServer.document("Minutes", "minutes.txt", "text/plain", "minutes of the meeting");
		String link = "/getContent?objectStoreName=" + ContentServer.encodedObjectStoreName() + "&id=" + doc.getId() + "&objectType=document";

		// not signed in: to the sign-in page, which comes back to the link
		ContentServer.Response r = server.get(link);
		assertEquals(302, r.status);
		String location = URLDecoder.decode(r.header("Location"), "UTF-8");
		assertTrue(location, location.contains("/WcmSignIn.jsp?") && location.contains("targetUrl=" + link.substring(1)));

		r = server.get(link + "&" + ContentServer.token());
		assertEquals(200, r.status);
		assertEquals("minutes of the meeting", r.text());
		assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("text/plain"));
		assertEquals("filename=\"minutes.txt\"", r.header("Content-Disposition"));

		// the download link of the checkout and the viewer: as an attachment
		r = server.get(link + "&mode=download");
		assertEquals("minutes of the meeting", r.text());
		assertEquals("application/octet-stream", r.header("Content-Type"));
		assertEquals("attachment;filename=\"minutes.txt\"", r.header("Content-Disposition"));
	}
}
