package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The image viewer asks for the URL of a background form, found by its title in a folder, and
 * loads it from there.
 */
public class ViewerControllerServletTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	private final Client client = server.client();

	@Test
	public void backgroundFormIsFoundByTitleInItsFolder() throws Exception
	{
		Folder folder = WebAppServer.objectStore().getRootFolder().addSubFolder("Viewer forms", com.fentanix.wcm.api.ObjectFactory.getProperties(), null);
		Document form = WebAppServer.document("Claim form", "claim.tif", "image/tiff", "claim form image");
		form.file(folder, false);
		client.signIn("/getContent", "author", "author123");

		String url = formUrl("Claim form");
		assertTrue(url, url.contains("/getContent?") && url.contains("&id=" + form.getId()) && url.contains("mode=download"));
		Response r = client.get(url.substring(url.indexOf("/getContent")));
		assertEquals("claim form image", r.body);

		url = formUrl("Expense form");
		assertTrue(url, url.startsWith("none "));
	}

	private String formUrl(String title) throws Exception
	{
		Properties request = new Properties();
		request.setProperty("command", "getFormUrl");
		request.setProperty("objectStoreId", "OS1");
		request.setProperty("folderName", "Viewer forms");
		request.setProperty("formName", title);
		request.setProperty("mimetype", "application/x-no-such-type");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(request);
		out.close();
		Response r = client.post("/ViewerControllerServlet", "application/octet-stream", bytes.toByteArray());
		return (String)new ObjectInputStream(new ByteArrayInputStream(r.bytes)).readObject();
	}
}
