package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;

import com.fentanix.wcm.api.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The preview of an object that is not web content shows its content, through getContent. */
public class WorkplaceGetPreviewServletTest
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
	public void documentPreviewShowsItsContent() throws Exception
	{
		Document doc = ContentServer.document("Banner", "banner.html", "text/html", "<h1>Welcome</h1>");
		server.signIn();

		ContentServer.Response r = server.get("/getPreview?id=" + doc.getId() + "&objectType=document&objectStoreName="
			+ ContentServer.encodedObjectStoreName() + "&siteName=Intranet");
		assertEquals(200, r.status);
		assertEquals("<h1>Welcome</h1>", r.text());
	}
}
