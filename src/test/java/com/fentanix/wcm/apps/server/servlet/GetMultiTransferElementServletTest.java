package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fentanix.wcm.api.Document;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The download of several content elements of one document (MultiTransferElementDownloadOperation's
 * Download event with more than one element checked) comes as one zip.
 */
public class GetMultiTransferElementServletTest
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
	public void checkedElementsComeAsOneZip() throws Exception
	{
		Document doc = ContentServer.document("Scan", "page.tif", "image/tiff", "page one", "page two", "page three");
		server.signIn();

		ContentServer.Response r = server.get("/downloadMultiTransferElement?objectStoreName=" + ContentServer.encodedObjectStoreName()
			+ "&id=" + doc.getId() + "&documentIDs=1,3");
		assertEquals(200, r.status);
		assertEquals("application/octet-stream", r.header("Content-Type"));
		assertEquals("attachment;filename=page.zip", r.header("Content-Disposition"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("page.tif", entry.getName());
		assertEquals("page one", new String(zip.readAllBytes(), "UTF-8"));
		entry = zip.getNextEntry();
		assertEquals("page(1).tif", entry.getName());
		assertEquals("page three", new String(zip.readAllBytes(), "UTF-8"));
		assertNull(zip.getNextEntry());
	}
}
