/*
 * Checks /getMultiContent, which zips the documents held in the session's MultiSelectState. Each
 * test creates documents, signs the client in, fills the selection directly and reads the
 * response's zip entries one by one through assertEntry, so the order of the addItem calls is the
 * expected order of the entries. When a file name repeats, the later entry gets (n) before its
 * extension.
 */
package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The multi-select download's Accept link: the documents checked in a list (the selection the list's
 * Action event keeps in the session) come as one zip, named after the first file.
 */
public class GetMultiContentServletTest
{
	/**
	 * One server serves the whole class, so documents from one test remain for the next; the
	 * client field is new for each test instance.
	 */
	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	private final Client client = server.client();

	@Test
	public void selectedDocumentsComeAsOneZip() throws Exception
	{
		Document first = WebAppServer.document("Plan", "plan.txt", "text/plain", "the plan");
		Document second = WebAppServer.document("Plan, revised", "plan.txt", "text/plain", "the revised plan");
		client.signIn("/getContent", "author", "author123");
		MultiSelectState selection = MultiSelectState.getInstance(server.dataStore(client));
		// Emptied first, so the zip can hold only the documents added below.
		selection.clear();
		selection.addItem("OS1", first.getId(), "document");
		selection.addItem("OS1", second.getId(), "document");

		Response r = client.get("/getMultiContent");
		assertEquals(200, r.status);
		assertEquals("application/octet-stream", r.header("Content-Type"));
		// The zip is named after the first file: plan.txt becomes plan.zip. Here the name is
		// quoted.
		assertEquals("attachment;filename=\"plan.zip\"", r.header("Content-Disposition"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes));
		assertEntry(zip, "plan.txt", "the plan");
		// a second file of the same name is numbered
		assertEntry(zip, "plan(1).txt", "the revised plan");
		assertNull(zip.getNextEntry());
	}

	@Test
	public void aNumberedNameIsNotGivenTwice() throws Exception
	{
		Document first = WebAppServer.document("Notes", "notes.txt", "text/plain", "the notes");
		// This document's own file name is the one the second notes.txt would get first, so that
		// name is already in use.
		Document numbered = WebAppServer.document("Notes, numbered", "notes(1).txt", "text/plain", "numbered notes");
		Document again = WebAppServer.document("Notes, again", "notes.txt", "text/plain", "the notes again");
		client.signIn("/getContent", "author", "author123");
		MultiSelectState selection = MultiSelectState.getInstance(server.dataStore(client));
		selection.clear();
		selection.addItem("OS1", first.getId(), "document");
		selection.addItem("OS1", numbered.getId(), "document");
		selection.addItem("OS1", again.getId(), "document");

		Response r = client.get("/getMultiContent");
		assertEquals(200, r.status);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.bytes));
		assertEntry(zip, "notes.txt", "the notes");
		assertEntry(zip, "notes(1).txt", "numbered notes");
		// The third document skips (1), which is already taken, and gets (2).
		assertEntry(zip, "notes(2).txt", "the notes again");
		assertNull(zip.getNextEntry());
	}

	/**
	 * Reads the next entry's name, then its bytes up to the end of that entry, decoded as UTF-8.
	 */
	private static void assertEntry(ZipInputStream zip, String name, String content) throws Exception
	{
		ZipEntry entry = zip.getNextEntry();
		assertEquals(name, entry.getName());
		assertEquals(content, new String(zip.readAllBytes(), "UTF-8"));
	}
}
