/*
 * Checks that getPreview sends a document's own content when it is not web content. The client
 * signs in first to get a session, then requests the preview by document id, store and site.
 */
package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import org.junit.ClassRule;
import org.junit.Test;

/** The preview of an object that is not web content shows its content, through getContent. */
public class WorkplaceGetPreviewServletTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	private final Client client = server.client();

	@Test
	public void documentPreviewShowsItsContent() throws Exception
	{
		Document doc = WebAppServer.document("Banner", "banner.html", "text/html", "<h1>Welcome</h1>");
		// The sign-in targets /getContent only to open a session; its response is not used.
		client.signIn("/getContent", "author", "author123");

		Response r = client.get("/getPreview?id=" + doc.getId() + "&objectType=document&objectStoreName="
			+ WebAppServer.encodedObjectStoreName() + "&siteName=Intranet");
		assertEquals(200, r.status);
		// The body must be the stored HTML unchanged.
		assertEquals("<h1>Welcome</h1>", r.body);
	}
}
