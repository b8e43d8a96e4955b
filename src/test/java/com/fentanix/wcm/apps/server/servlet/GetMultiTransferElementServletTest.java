/*
 * Checks /downloadMultiTransferElement on a document with three content elements. The elements
 * named in documentIDs come back as one zip, which is named after the document's file name.
 */
package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The download of several content elements of one document (MultiTransferElementDownloadOperation's
 * Download event with more than one element checked) comes as one zip.
 */
public class GetMultiTransferElementServletTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	private final Client client = server.client();

	@Test
	public void checkedElementsComeAsOneZip() throws Exception
	{
		Document doc = WebAppServer.document("Scan", "page.tif", "image/tiff", "page one", "page two", "page three");
		client.signIn("/getContent", "author", "author123");

		// documentIDs=1,3 picks the first and third elements, so page two must not appear in the
		// zip.
		Response r = client.get("/downloadMultiTransferElement?objectStoreName=" + WebAppServer.encodedObjectStoreName()
			+ "&id=" + doc.getId() + "&documentIDs=1,3");
		assertEquals(200, r.status);
		assertEquals("application/octet-stream", r.header("Content-Type"));
		// Unlike the multi-select download, this file name is not quoted.
		assertEquals("attachment;filename=page.zip", r.header("Content-Disposition"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("page.tif", entry.getName());
		assertEquals("page one", new String(zip.readAllBytes(), "UTF-8"));
		entry = zip.getNextEntry();
		// Both elements share page.tif, so the second entry is numbered page(1).tif.
		assertEquals("page(1).tif", entry.getName());
		assertEquals("page three", new String(zip.readAllBytes(), "UTF-8"));
		assertNull(zip.getNextEntry());
	}
}
