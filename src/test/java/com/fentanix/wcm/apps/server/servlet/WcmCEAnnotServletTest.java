/*
 * Tests the annotation servlet the way the image viewer uses it. save() posts annotations as
 * URL-encoded XML in numbered form fields, and a GET reads them back as INI-style sections of
 * "name = value" lines. Adding an annotation answers with a RESPONSE block that maps the viewer's
 * own id to a braced server id. Removing it by that id answers "OK" and leaves the read-back
 * empty.
 */
package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/** The image viewer saves the annotations of a document and reads them back. */
public class WcmCEAnnotServletTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	/**
	 * Fresh for each test; each test signs it in before its first save.
	 */
	private final Client client = server.client();

	@Test
	public void annotationIsStoredReadBackAndRemoved() throws Exception
	{
		Document doc = WebAppServer.document("Invoice", "invoice.tif", "image/tiff", "invoice image");
		// Used by both the save post and the read-back GET, so they address the same document.
		String query = "objectStoreName=" + WebAppServer.encodedObjectStoreName() + "&id=" + doc.getId();
		client.signIn("/getContent", "author", "author123");

		// a sticky note the viewer made, its text in hexadecimal UTF-16
		String out = save(query, "<FnDocAnnoList><FnPageAnnoList><FnAnno STATE=\"add\"><PropDesc F_ID=\"viewer1\" F_CLASSNAME=\"StickyNote\""
			+ " F_PAGENUMBER=\"1\" F_LEFT=\"1.5\" F_TOP=\"2\"><F_TEXT Encoding=\"unicode\">004F004B</F_TEXT></PropDesc></FnAnno></FnPageAnnoList></FnDocAnnoList>");
		// The whole reply must be RESPONSE, a newline, viewer1 mapped to a braced 36-character id
		// of uppercase hex digits and hyphens, and a trailing newline.
		Matcher saved = Pattern.compile("^RESPONSE\nviewer1=(\\{[0-9A-F-]{36}\\})\n$").matcher(out);
		assertTrue(out, saved.find());
		// Later requests use this server id in place of the viewer's own id, as the removal below
		// does.
		String id = saved.group(1);

		String ini = client.get("/WcmCEAnnotServlet?" + query).body;
		assertTrue(ini, ini.startsWith("[StickyNote]\n"));
		// The text sent as hexadecimal is read back as plain text, and the left offset keeps its
		// decimal part.
		assertTrue(ini, ini.contains("F_ID = " + id + "\n") && ini.contains("F_LEFT = 1.5\n") && ini.contains("F_TEXT = OK\n"));

		// STATE "remove" with the server id deletes the annotation; only the id and the class name
		// are sent.
		out = save(query, "<FnDocAnnoList><FnPageAnnoList><FnAnno STATE=\"remove\"><PropDesc F_ID=\"" + id + "\" F_CLASSNAME=\"StickyNote\"/>"
			+ "</FnAnno></FnPageAnnoList></FnDocAnnoList>");
		assertEquals("OK\n", out);
		// After the removal the read-back body is empty, with no section header left.
		assertEquals("", client.get("/WcmCEAnnotServlet?" + query).body);
	}

	@Test
	public void annotationOnTheSecondPageOfAOneElementDocumentIsStored() throws Exception
	{
		Document doc = WebAppServer.document("Scan", "scan.tif", "image/tiff", "two page image");
		String query = "objectStoreName=" + WebAppServer.encodedObjectStoreName() + "&id=" + doc.getId();
		client.signIn("/getContent", "author", "author123");

		// Page 2 on a document with a single content element; the read-back below must show the
		// page number as sent.
		String out = save(query, "<FnDocAnnoList><FnPageAnnoList><FnAnno STATE=\"add\"><PropDesc F_ID=\"viewer2\" F_CLASSNAME=\"StickyNote\""
			+ " F_PAGENUMBER=\"2\" F_LEFT=\"1\" F_TOP=\"1\"><F_TEXT Encoding=\"unicode\">004F004B</F_TEXT></PropDesc></FnAnno></FnPageAnnoList></FnDocAnnoList>");
		assertTrue(out, out.startsWith("RESPONSE\nviewer2={"));
		String ini = client.get("/WcmCEAnnotServlet?" + query).body;
		assertTrue(ini, ini.contains("F_PAGENUMBER = 2\n") && ini.contains("F_TEXT = OK\n"));
	}

	/** Posts the annotations as the viewer does: the XML in numbered fields with its size. */
	private String save(String query, String xml) throws Exception
	{
		// FnAnnoSize is the XML's length before URL encoding, and the whole XML goes in the single
		// field FnAnnoData01, so FnNumOfFields is 1.
		String body = query + "&FnAnnoSize=" + xml.length() + "&FnNumOfFields=1&FnAnnoData01=" + URLEncoder.encode(xml, "UTF-8");
		return client.post("/WcmCEAnnotServlet", "application/x-www-form-urlencoded", body.getBytes("UTF-8")).body;
	}
}
