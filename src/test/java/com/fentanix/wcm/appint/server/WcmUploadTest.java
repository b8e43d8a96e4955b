package com.fentanix.wcm.appint.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

public class WcmUploadTest
{
	private static final String BOUNDARY = "----appint7d3a";

	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	private final Client client = server.client();

	@Test
	public void addDocumentStoresTheUploadedFileInTheFolder() throws Exception
	{
		client.signIn("/WcmTransport", "author", "author123");
		String folder = client.post("/WcmTransport", "text/xml; charset=UTF-8",
			"<method>CreateFolder</method>\n<parameters><objectstoreid>OS1</objectstoreid><foldername>Integration client uploads</foldername></parameters>\n").body;
		String folderId = id(folder);

		String xml = "<request><method>AddDocument</method><objectstoreid>OS1</objectstoreid><folderid>" + folderId + "</folderid>"
			+ "<classid>Document</classid><filename>notes.txt</filename><isminorversion>false</isminorversion>"
			+ "<propxml><response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\"><objectset><document><classdesc><id>Document</id></classdesc><objectstore><id>OS1</id></objectstore>"
			+ "<properties><property><symname>DocumentTitle</symname><datatype>8</datatype><state>1</state><value>Notes</value></property></properties>"
			+ "</document></objectset></response></propxml></request>";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"XML\"\r\n\r\n" + xml + "\r\n"
			+ "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\n"
			+ "first line of the notes\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		String out = client.post("/WcmUpload", "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray()).body;

		assertTrue(out, out.contains("<method>AddDocument</method>\n<code>0</code>\n<description>Success</description>"));
		Document doc = (Document)WebAppServer.objectStore().getObject(1, id(out));
		assertEquals("Notes", doc.getPropertyStringValue("DocumentTitle"));
		assertEquals(folderId, ((Folder)doc.getContainers().get(0)).getId());
		InputStream in = doc.getContent();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			content.write(b);
		assertEquals("first line of the notes", content.toString("UTF-8"));
	}

	private static String id(String response)
	{
		Matcher m = Pattern.compile("<response>\\s*(\\{[0-9A-F-]{36}\\})\\s*</response>").matcher(response);
		assertTrue(response, m.find());
		return m.group(1);
	}
}
