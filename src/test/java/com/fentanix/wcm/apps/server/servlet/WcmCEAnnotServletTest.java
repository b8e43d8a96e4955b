package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The image viewer saves the annotations of a document and reads them back. */
public class WcmCEAnnotServletTest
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
	public void annotationIsStoredReadBackAndRemoved() throws Exception
	{
		Document doc = ContentServer.document("Invoice", "invoice.tif", "image/tiff", "invoice image");
		String query = "objectStoreName=" + ContentServer.encodedObjectStoreName() + "&id=" + doc.getId();
		server.signIn();

		// a sticky note the viewer made, its text in hexadecimal UTF-16
		String out = save(query, "<FnDocAnnoList><FnPageAnnoList><FnAnno STATE=\"add\"><PropDesc F_ID=\"viewer1\" F_CLASSNAME=\"StickyNote\""
			+ " F_PAGENUMBER=\"1\" F_LEFT=\"1.5\" F_TOP=\"2\"><F_TEXT Encoding=\"unicode\">004F004B</F_TEXT></PropDesc></FnAnno></FnPageAnnoList></FnDocAnnoList>");
		Matcher saved = Pattern.compile("^RESPONSE\nviewer1=(\\{[0-9A-F-]{36}\\})\n$").matcher(out);
		assertTrue(out, saved.find());
		String id = saved.group(1);

		String ini = server.get("/WcmCEAnnotServlet?" + query).text();
		assertTrue(ini, ini.startsWith("[StickyNote]\n"));
		assertTrue(ini, ini.contains("F_ID = " + id + "\n") && ini.contains("F_LEFT = 1.5\n") && ini.contains("F_TEXT = OK\n"));

		out = save(query, "<FnDocAnnoList><FnPageAnnoList><FnAnno STATE=\"remove\"><PropDesc F_ID=\"" + id + "\" F_CLASSNAME=\"StickyNote\"/>"
			+ "</FnAnno></FnPageAnnoList></FnDocAnnoList>");
		assertEquals("OK\n", out);
		assertEquals("", server.get("/WcmCEAnnotServlet?" + query).text());
	}

	/** Posts the annotations as the viewer does: the XML in numbered fields with its size. */
	private String save(String query, String xml) throws Exception
	{
		String body = query + "&FnAnnoSize=" + xml.length() + "&FnNumOfFields=1&FnAnnoData01=" + URLEncoder.encode(xml, "UTF-8");
		return server.post("/WcmCEAnnotServlet", "application/x-www-form-urlencoded", body.getBytes("UTF-8")).text();
	}
}
