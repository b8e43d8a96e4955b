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
}
