package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The image viewer asks for the URL of a background form, found by its title in a folder, and
 * loads it from there.
 */
public class ViewerControllerServletTest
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
	public void backgroundFormIsFoundByTitleInItsFolder() throws Exception
	{
		Folder folder = ContentServer.objectStore().getRootFolder().addSubFolder("Viewer forms", com.fentanix.wcm.api.ObjectFactory.getProperties(), null);
		Document form = ContentServer.document("Claim form", "claim.tif", "image/tiff", "claim form image");
		form.file(folder, false);
		server.signIn();

		String url = formUrl("Claim form");
		assertTrue(url, url.contains("/getContent?") && url.contains("&id=" + form.getId()) && url.contains("mode=download"));
		ContentServer.Response r = server.get(url.substring(url.indexOf("/getContent")));
		assertEquals("claim form image", r.text());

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
		ContentServer.Response r = server.post("/ViewerControllerServlet", "application/octet-stream", bytes.toByteArray());
		return (String)new ObjectInputStream(new ByteArrayInputStream(r.body)).readObject();
	}
}
