/*
 * Drives the viewer controller servlet with Java-serialized Properties requests, and reads each
 * answer as a serialized String. ask() builds a getFormUrl request naming an object store, a
 * folder and a form title, and formUrl() posts it and deserializes the reply. The tests file a
 * form in a named folder and check that the returned URL downloads it, and that an unknown title
 * gets a reply starting with "none ". They also check that two sessions asking at once each get
 * their own server address, and that a failed search gets HTTP 500.
 */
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
	/**
	 * An instance field, so each test gets a fresh client and signs it in itself.
	 */
	private final Client client = server.client();

	@Test
	public void backgroundFormIsFoundByTitleInItsFolder() throws Exception
	{
		// The folder name is the one formUrl() always asks for; the form filed here is what the
		// search by title must find.
		Folder folder = WebAppServer.objectStore().getRootFolder().addSubFolder("Viewer forms", com.fentanix.wcm.api.ObjectFactory.getProperties(), null);
		Document form = WebAppServer.document("Claim form", "claim.tif", "image/tiff", "claim form image");
		form.file(folder, false);
		client.signIn("/getContent", "author", "author123");

		String url = formUrl("Claim form");
		// The reply must be a /getContent URL carrying the form's id and a download mode.
		assertTrue(url, url.contains("/getContent?") && url.contains("&id=" + form.getId()) && url.contains("mode=download"));
		// Drops the scheme, host and port so the client fetches the path from its own base; the
		// body is the content given when the form was created.
		Response r = client.get(url.substring(url.indexOf("/getContent")));
		assertEquals("claim form image", r.body);

		// Nothing with this title is filed, so the reply is a string starting with "none " rather
		// than an HTTP error.
		url = formUrl("Expense form");
		assertTrue(url, url.startsWith("none "));
	}

	@Test
	public void twoUsersAskingAtOnceEachGetTheFormAtTheirOwnAddress() throws Exception
	{
		Folder folder = WebAppServer.objectStore().getRootFolder().addSubFolder("Viewer letters", com.fentanix.wcm.api.ObjectFactory.getProperties(), null);
		WebAppServer.document("Letter form", "letter.tif", "image/tiff", "letter form image").file(folder, false);
		client.signIn("/getContent", "author", "author123");
		// The other client uses the server's other address in a separate session, so the two
		// replies can be told apart by their base URLs.
		Client other = server.otherClient();
		other.signIn("/getContent", "administrator", "admin123");

		// the author's request is still arriving when the administrator's is answered
		byte[] ask = ask("Viewer letters", "Letter form");
		// A raw connection instead of the client helper, so the body can be sent in two halves
		// with a pause between; the cookie puts it in the author's session.
		HttpURLConnection slow = (HttpURLConnection) new URL(server.base() + "/ViewerControllerServlet").openConnection();
		slow.setRequestProperty("Cookie", "JSESSIONID=" + client.sessionCookie());
		slow.setRequestProperty("Content-Type", "application/octet-stream");
		slow.setDoOutput(true);
		// With a fixed length set, the request stays incomplete until every byte of ask is
		// written, so the server cannot finish reading after the first half.
		slow.setFixedLengthStreamingMode(ask.length);
		OutputStream out = slow.getOutputStream();
		out.write(ask, 0, ask.length / 2);
		out.flush();
		// Gives the server time to begin on the half-sent request before the other client's
		// request is sent and answered.
		Thread.sleep(1000);
		String theirs = (String) new ObjectInputStream(new ByteArrayInputStream(other.post("/ViewerControllerServlet", "application/octet-stream", ask).bytes)).readObject();
		// The second write takes the remainder: a 301-byte request goes as 150 bytes and then 151.
		out.write(ask, ask.length / 2, ask.length - ask.length / 2);
		out.close();
		String mine = (String) new ObjectInputStream(slow.getInputStream()).readObject();
		// Each answer must start with the base address its own request came in on.
		assertTrue(theirs, theirs.startsWith(server.otherBase() + "/getContent?"));
		assertTrue(mine, mine.startsWith(server.base() + "/getContent?"));
	}

	/** A search that fails answers with an error, not an empty response the viewer cannot read. */
	@Test
	public void failedSearchAnswersWithAnError() throws Exception
	{
		client.signIn("/getContent", "author", "author123");
		// The three-argument ask names object store OS9 here, where every other request names OS1.
		Response r = client.post("/ViewerControllerServlet", "application/octet-stream", ask("No such folder", "Claim form", "OS9"));
		assertEquals(500, r.status);
	}

	private String formUrl(String title) throws Exception
	{
		Response r = client.post("/ViewerControllerServlet", "application/octet-stream", ask("Viewer forms", title));
		// The reply is a single serialized String; readObject rebuilds it, and the cast fails with
		// a ClassCastException if the servlet writes any other type.
		return (String)new ObjectInputStream(new ByteArrayInputStream(r.bytes)).readObject();
	}

	/** The viewer's request for the form with the title in the folder. */
	private static byte[] ask(String folderName, String title) throws Exception
	{
		return ask(folderName, title, "OS1");
	}

	/**
	 * Serializes a Properties object holding the command, store id, folder, title and a mime type;
	 * the body is a Java object stream, not form encoding.
	 */
	private static byte[] ask(String folderName, String title, String objectStoreId) throws Exception
	{
		Properties request = new Properties();
		request.setProperty("command", "getFormUrl");
		request.setProperty("objectStoreId", objectStoreId);
		request.setProperty("folderName", folderName);
		request.setProperty("formName", title);
		request.setProperty("mimetype", "application/x-no-such-type");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(request);
		out.close();
		return bytes.toByteArray();
	}
}
