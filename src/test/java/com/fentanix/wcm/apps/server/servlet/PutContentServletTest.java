/*
 * Posts a multipart file upload to the put-content servlet for a checked-out document, first with
 * no session and then signed in. The first post must be refused with an XML error code. The second
 * must store the file as content element 2 of the reservation, while element 1 keeps its original
 * content.
 */
package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;

import org.junit.ClassRule;
import org.junit.Test;

/** An integration client saves a file as a content element of the document it has checked out. */
public class PutContentServletTest
{
	/**
	 * Must match the boundary named in the Content-Type header; the body's closing delimiter is
	 * the same text with two hyphens added after it.
	 */
	private static final String BOUNDARY = "----putcontent5e1";

	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	/**
	 * Starts without a session; only the signIn call further down turns the second post into a
	 * success.
	 */
	private final Client client = server.client();

	@Test
	public void fileIsSavedInTheReservation() throws Exception
	{
		Document doc = WebAppServer.document("Budget", "budget.csv", "text/csv", "a,b\n");
		Document reservation = doc.checkout();
		// Addresses the document by version series rather than by the reservation's id; element=2
		// picks which content element to write.
		String path = "/PutContentServlet?objectStoreName=" + WebAppServer.encodedObjectStoreName()
			+ "&vsId=" + doc.getVersionSeries().getId() + "&element=2";
		byte[] body = ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\nnotes on the budget\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

		String out = client.post(path, "multipart/form-data; boundary=" + BOUNDARY, body).body;
		assertTrue(out, out.contains("<errorcode>4</errorcode><description>Not logged in.</description>"));

		client.signIn("/getContent", "author", "author123");
		out = client.post(path, "multipart/form-data; boundary=" + BOUNDARY, body).body;
		assertTrue(out, out.contains("<errorcode>0</errorcode><description>Success</description>"));
		// Reads the reservation back by its id to see what the servlet stored.
		Document saved = (Document)WebAppServer.objectStore().getObject(1, reservation.getId());
		TransportInputStream element = saved.getContentElement(2);
		assertEquals("notes.txt", element.getFilename());
		assertEquals("notes on the budget", new String(element.readAllBytes(), "UTF-8"));
		// Element 1 must still hold the original CSV, so writing element 2 leaves the other
		// elements as they were.
		assertEquals("a,b\n", new String(saved.getContentElement(1).readAllBytes(), "UTF-8"));
	}
}
