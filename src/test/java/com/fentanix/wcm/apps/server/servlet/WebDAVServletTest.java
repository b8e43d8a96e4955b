/*
 * Drives the web application's WebDAV folder over HTTP with the JDK's HttpClient. Each test builds
 * its requests through the send helpers, which add Basic credentials for the administrator and,
 * for PROPFIND, a Depth of 1. Each test first makes a folder of its own under OS1 with MKCOL and
 * then works inside it, so tests that share the one server never touch the same documents. Most
 * checks read the PROPFIND multistatus XML as plain text and look for exact href, length or name
 * fragments, so they depend on the server's exact markup and percent-escaping.
 */
package com.fentanix.wcm.apps.server.servlet;

import static com.fentanix.wcm.toolkit.server.WebAppServer.href;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The web application's WebDAV folder (/Workplace/webdav/) as a WebDAV client uses it, with Basic
 * authentication: the object stores are listed, a folder is made, a document is put, saved again
 * and read back, and deleted.
 */
public class WebDAVServletTest
{
	/**
	 * Started once for the whole class, so every test talks to the same server and object store;
	 * the distinct folder names keep one test's MKCOL from meeting another's.
	 */
	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	/**
	 * A client from newHttpClient has no cookie handler, so no session cookie is carried over and
	 * each request authenticates by its own Authorization header.
	 */
	private static final HttpClient client = HttpClient.newHttpClient();

	@Test
	public void listsPutsReadsAndDeletes() throws Exception
	{
		// A PROPFIND of the WebDAV root lists the object stores; 207 is the multistatus answer,
		// and the body is the assertion message so a failure shows what came back.
		HttpResponse<String> r = send("PROPFIND", "", null, "admin123");
		assertEquals(r.body(), 207, r.statusCode());
		// The store appears by its display name with the space encoded as %20, while later paths
		// address it as OS1; the href is absolute, beginning with the server base.
		assertTrue(r.body(), r.body().contains("<D:href>" + dav() + "Object%20Store%20One/</D:href>"));

		// MKCOL answers 201 Created for the new folder, and the first PUT creates the document
		// inside it.
		assertEquals(201, send("MKCOL", "OS1/WebDAV%20Test", null, "admin123").statusCode());
		assertEquals(201, send("PUT", "OS1/WebDAV%20Test/notes.txt", "first", "admin123").statusCode());
		// saved again: a new version
		assertEquals(201, send("PUT", "OS1/WebDAV%20Test/notes.txt", "second text", "admin123").statusCode());

		// In the listing the content length 11 is the byte count of "second text", not the 5 of
		// "first", so the second PUT replaced the content.
		r = send("PROPFIND", "OS1/WebDAV%20Test/", null, "admin123");
		assertTrue(r.body(), r.body().contains("<D:href>" + dav() + "OS1/WebDAV%20Test/notes.txt</D:href>"));
		assertTrue(r.body(), r.body().contains("<D:getcontentlength M:dt=\"int\">11</D:getcontentlength>"));
		// Only the opening of the date element is matched, because its value depends on when the
		// test runs.
		assertTrue(r.body(), r.body().contains("<D:getlastmodified M:dt=\"dateTime.rfc1123\">"));

		r = send("GET", "OS1/WebDAV%20Test/notes.txt", null, "admin123");
		assertEquals(200, r.statusCode());
		assertEquals("second text", r.body());
		// The whole header map is the failure message, showing what came back when Last-Modified
		// is missing.
		assertTrue(r.headers().map().toString(), r.headers().firstValue("Last-Modified").isPresent());

		// DELETE answers 204 No Content, and the GET that follows must then find nothing.
		assertEquals(204, send("DELETE", "OS1/WebDAV%20Test/notes.txt", null, "admin123").statusCode());
		assertEquals(404, send("GET", "OS1/WebDAV%20Test/notes.txt", null, "admin123").statusCode());
	}

	@Test
	public void fileOfUnknownTypeIsReadAndListedInItsFolder() throws Exception
	{
		assertEquals(201, send("MKCOL", "OS1/WebDAV%20Unknown", null, "admin123").statusCode());
		// Passing false for typed sends the body with no Content-Type, and the name README has no
		// extension, so neither a header nor a suffix gives the server a type.
		assertEquals(201, send("PUT", "OS1/WebDAV%20Unknown/README", "read me", "admin123", false).statusCode());
		HttpResponse<String> r = send("GET", "OS1/WebDAV%20Unknown/README", null, "admin123");
		assertEquals(200, r.statusCode());
		assertEquals("read me", r.body());
		r = send("PROPFIND", "OS1/WebDAV%20Unknown/", null, "admin123");
		assertEquals(r.body(), 207, r.statusCode());
		// The parent name is matched with its slash encoded as lower-case %2f and its space as
		// %20, directly after the name element.
		assertTrue(r.body(), r.body().contains("<D:name>README</D:name><D:parentname>OS1%2fWebDAV%20Unknown</D:parentname>"));
	}

	@Test
	public void listsAFolderWithADocumentAddedWithoutContent() throws Exception
	{
		assertEquals(201, send("MKCOL", "OS1/WebDAV%20Empty", null, "admin123").statusCode());
		// A browser session signs in through the web pages with the same password, then opens the
		// add-document wizard in the folder that WebDAV made.
		Client browser = server.signedIn("administrator", "admin123");
		Response page = browser.open(browser.action(browser.openFolder("WebDAV Empty"), "WebDAV Empty", "addDocument"));
		// The inner click fills the title and presses Next; the outer click chooses empty input
		// and presses Finish, so the document has no content at all.
		browser.click(browser.click(page, "Next", "DocumentTitle=No content"), "Finish", "inputType=empty");
		HttpResponse<String> r = send("PROPFIND", "OS1/WebDAV%20Empty/", null, "admin123");
		assertEquals(r.body(), 207, r.statusCode());
		// Listing a folder that holds a content-less document must still answer 207 and include
		// the folder's own href.
		assertTrue(r.body(), r.body().contains("<D:href>" + dav() + "OS1/WebDAV%20Empty/</D:href>"));
	}

	@Test
	public void copyOrMoveOfAMissingDocumentIsNotFound() throws Exception
	{
		assertEquals(201, send("MKCOL", "OS1/WebDAV%20Missing", null, "admin123").statusCode());
		// Neither none.txt nor other.txt was ever put, so both methods must answer 404 for the
		// missing source.
		for (String method : new String[] { "COPY", "MOVE" })
		{
			// Built by hand because send has no way to add the Destination header that COPY and
			// MOVE need.
			HttpRequest request = HttpRequest.newBuilder(URI.create(dav() + "OS1/WebDAV%20Missing/none.txt"))
				.method(method, HttpRequest.BodyPublishers.noBody()).header("Destination", dav() + "OS1/WebDAV%20Missing/other.txt")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:admin123".getBytes("UTF-8"))).build();
			assertEquals(method, 404, client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
		}
	}

	/** A document copied or moved onto the object store itself is refused, also where the store's address has no closing slash. */
	@Test
	public void copyOrMoveOntoTheObjectStoreIsRefused() throws Exception
	{
		assertEquals(201, send("MKCOL", "OS1/WebDAV%20Store", null, "admin123").statusCode());
		assertEquals(201, send("PUT", "OS1/WebDAV%20Store/notes.txt", "notes", "admin123").statusCode());
		for (String method : new String[] { "COPY", "MOVE" })
		{
			// The Destination is the store address with no closing slash; both methods must be
			// refused with 403 Forbidden.
			HttpRequest request = HttpRequest.newBuilder(URI.create(dav() + "OS1/WebDAV%20Store/notes.txt"))
				.method(method, HttpRequest.BodyPublishers.noBody()).header("Destination", dav() + "OS1")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:admin123".getBytes("UTF-8"))).build();
			assertEquals(method, 403, client.send(request, HttpResponse.BodyHandlers.ofString()).statusCode());
		}
	}

	/** HEAD dates a document in RFC 1123 form, whose weekday agrees with its date. */
	@Test
	public void headDatesADocumentWithItsWeekday() throws Exception
	{
		assertEquals(201, send("MKCOL", "OS1/WebDAV%20Head", null, "admin123").statusCode());
		assertEquals(201, send("PUT", "OS1/WebDAV%20Head/dated.txt", "dated", "admin123").statusCode());
		HttpResponse<String> r = send("HEAD", "OS1/WebDAV%20Head/dated.txt", null, "admin123");
		assertEquals(200, r.statusCode());
		String modified = r.headers().firstValue("Last-Modified").get();
		ZonedDateTime date = ZonedDateTime.parse(modified, DateTimeFormatter.RFC_1123_DATE_TIME);
		// The weekday of the parsed date is compared with today's weekday in UTC, since the
		// document was put moments before.
		assertEquals(modified, date.getDayOfWeek(), ZonedDateTime.now(ZoneOffset.UTC).getDayOfWeek());
	}

	@Test
	public void documentWithAPercentSignInItsNameKeepsItsName() throws Exception
	{
		assertEquals(201, send("MKCOL", "OS1/WebDAV%20Percent", null, "admin123").statusCode());
		// In the path, %25 encodes a percent sign, so the name is 50%41.txt; the listing must
		// return the same encoded href, and GET by that href must find the document.
		assertEquals(201, send("PUT", "OS1/WebDAV%20Percent/50%2541.txt", "half", "admin123").statusCode());
		HttpResponse<String> r = send("PROPFIND", "OS1/WebDAV%20Percent/", null, "admin123");
		assertTrue(r.body(), r.body().contains("<D:href>" + dav() + "OS1/WebDAV%20Percent/50%2541.txt</D:href>"));
		assertEquals("half", send("GET", "OS1/WebDAV%20Percent/50%2541.txt", null, "admin123").body());
	}

	@Test
	public void wrongPasswordIsChallenged() throws Exception
	{
		// A wrong password gets 401 and a challenge that is exactly "Basic", with no realm or
		// other parameters.
		HttpResponse<String> r = send("PROPFIND", "", null, "wrong");
		assertEquals(401, r.statusCode());
		assertEquals("Basic", r.headers().firstValue("WWW-Authenticate").orElse(null));
	}

	@Test
	public void aClientOfferingAnotherSchemeIsAskedForBasic() throws Exception
	{
		// The Authorization header offers the Negotiate scheme with a fixed token; the server must
		// still answer 401 and ask for Basic.
		HttpRequest request = HttpRequest.newBuilder(URI.create(dav())).method("PROPFIND", HttpRequest.BodyPublishers.noBody())
			.header("Depth", "1").header("Authorization", "Negotiate TlRMTVNTUAABAAAAl4II4gAAAAAAAAAAAAAAAAAAAAAKAO5CAAAADw==").build();
		HttpResponse<String> r = client.send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(401, r.statusCode());
		assertEquals("Basic", r.headers().firstValue("WWW-Authenticate").orElse(null));
	}

	@Test
	public void informationPagesOpenWhenAWebDAVRequestCameFirst() throws Exception
	{
		// as after a start, the controllers' one-time settings are read by the first request's: a WebDAV client's
		WebTestSupport.forgetStaticSetup();
		assertEquals(207, send("PROPFIND", "", null, "admin123").statusCode());
		Client browser = server.signedIn("administrator", "admin123");
		// href picks the link on the store page whose address carries eventName=GetInfo; the
		// information page must open with 200 and without the error text.
		Response info = browser.open(href(browser.openStore().body, "eventName=GetInfo"));
		assertTrue(info.body, info.status == 200 && !info.body.contains("Error Message"));
	}

	private static String dav()
	{
		// Base of the WebDAV folder with its closing slash; send appends paths without a leading
		// slash, and an empty path addresses the root.
		return server.base() + "/webdav/";
	}

	/** A request of the administrator with the given password, in a session of its own; PROPFIND with Depth 1. */
	private HttpResponse<String> send(String method, String path, String body, String password) throws Exception
	{
		// Sends a typed request, so any body goes with Content-Type text/plain.
		return send(method, path, body, password, true);
	}

	/** As above; a body is sent with or without its type. */
	private HttpResponse<String> send(String method, String path, String body, String password, boolean typed) throws Exception
	{
		// A null body becomes noBody, so MKCOL, GET, DELETE and PROPFIND send nothing. The user is
		// always administrator and only the password varies, which lets wrongPasswordIsChallenged
		// fail authentication.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(dav() + path))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
			.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("administrator:" + password).getBytes("UTF-8")));
		// Depth 1 limits the listing to the target and its direct children.
		if (method.equals("PROPFIND"))
			b.header("Depth", "1");
		if (body != null && typed)
			b.header("Content-Type", "text/plain");
		// The body is read as a String whatever the status, so assertions can print it on failure.
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}
}
