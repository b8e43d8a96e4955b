/*
 * Integration tests for the WcmTransport servlet, run against one WebAppServer started once for
 * the whole class. Tests sign their client in as author and post method calls as XML to
 * /WcmTransport, mostly through the call helper. They check the reply text for its method, code,
 * description and response parts, and some read the shared object store directly to confirm what a
 * call created.
 */
package com.fentanix.wcm.appint.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;

import java.io.ByteArrayInputStream;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.ClassRule;
import org.junit.Test;

public class WcmTransportTest
{
	@ClassRule
	public static final WebAppServer server = new WebAppServer();
	/**
	 * JUnit builds a new test instance for each test, so each test gets its own client and must
	 * sign in itself.
	 */
	private final Client client = server.client();

	@Test
	public void getAnswersIsLoggedOnForTheSession() throws Exception
	{
		Response r = client.get("/WcmTransport");
		String out = r.body;
		// Before sign-in, the error code and its description must sit on consecutive lines.
		assertTrue(out, out.contains("<method>IsLoggedOn</method>") && out.contains("<code>-2147352571</code>\n<description>Not Logged in</description>"));
		assertEquals("text/plain;charset=utf-8", r.header("Content-Type"));
		// The body is sent as text/plain but must still parse as XML; a parse error fails the
		// test.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.bytes));
		// The same client then gets Success, so the sign-in is kept for its later requests.
		client.signIn("/WcmTransport", "author", "author123");
		out = client.get("/WcmTransport").body;
		assertTrue(out, out.contains("<method>IsLoggedOn</method>") && out.contains("<code>0</code>\n<description>Success</description>"));
	}

	@Test
	public void postRunsTheMethodCall() throws Exception
	{
		client.signIn("/WcmTransport", "author", "author123");
		String out = client.post("/WcmTransport", "text/xml; charset=UTF-8",
			"<method>CreateFolder</method>\n<parameters><objectstoreid>OS1</objectstoreid><foldername>Integration client reports</foldername></parameters>\n").body;
		assertTrue(out, out.contains("<method>CreateFolder</method>\n<code>0</code>\n<description>Success</description>"));
		// The new folder's id comes back in braces, as 36 hex digits and dashes.
		Matcher m = Pattern.compile("<response>(\\{[0-9A-F-]{36}\\})</response>").matcher(out);
		assertTrue(out, m.find());
		ObjectStore os = WebAppServer.objectStore();
		Folder folder = (Folder)os.getObject(2, m.group(1));
		assertEquals("Integration client reports", folder.getName());
		assertEquals(os.getRootFolder().getId(), folder.getParentFolder().getId());
	}

	@Test
	public void folderListsCarryTheNames() throws Exception
	{
		Folder folder = WebTestSupport.folder(WebAppServer.objectStore(), "/Transport lists/Drafts");
		WebAppServer.document("Quarterly figures", "q.txt", "text/plain", "1").file(folder, true);
		client.signIn("/WcmTransport", "author", "author123");
		String out = call("GetTopFolders", "");
		assertTrue(out, out.contains("<value>Transport lists</value>"));
		out = call("GetSubFolders", "<folderid>" + folder.getParentFolder().getId() + "</folderid>");
		assertTrue(out, out.contains("<value>Drafts</value>"));
		out = call("GetFolderContents", "<folderid>" + folder.getId() + "</folderid>");
		assertTrue(out, out.contains("<value>Quarterly figures</value>"));
	}

	@Test
	public void folderNameWithAnAmpersandIsKept() throws Exception
	{
		client.signIn("/WcmTransport", "author", "author123");
		// The ampersand goes into the body unescaped, and the stored name must still keep it.
		Matcher m = Pattern.compile("<response>(\\{[0-9A-F-]{36}\\})</response>").matcher(call("CreateFolder", "<foldername>Q&A notes</foldername>"));
		assertTrue(m.find());
		assertEquals("Q&A notes", ((Folder)WebAppServer.objectStore().getObject(2, m.group(1))).getName());
	}

	@Test
	public void topSearchesCountWhatTheyList() throws Exception
	{
		WebTestSupport.folder(WebAppServer.objectStore(), "/Transport searches");
		client.signIn("/WcmTransport", "author", "author123");
		String out = call("GetTopSearches", "");
		// the root's folders are left out of the list, so out of its count too
		assertTrue(out, out.contains("<count>" + (out.split("<objectstore>", -1).length - 1) + "</count>"));
	}

	@Test
	public void bootstrapPreferencesLeaveOutTheGuestAccount() throws Exception
	{
		WcmBootstrapPrefs bp = WcmConfiguration.getBootstrapPrefs();
		// Guest settings are put into the bootstrap preferences so the replies can be checked for
		// leaving them out.
		bp.setProperty("allowGuest", "true");
		bp.setProperty("guestUser", "Z3Vlc3Q=");
		bp.setProperty("guestPassword", "Z3Vlc3Q0NTY=");
		try
		{
			client.signIn("/WcmTransport", "author", "author123");
			String out = call("getPreferences", "<preftype>BOOTSTRAP</preftype>");
			// getPreferences lists settings as key=value text, while getBootstrapPreferences names
			// each key in a quoted attribute; neither may mention guest.
			assertTrue(out, out.contains("<code>0</code>") && out.contains("objectStoreId=") && !out.contains("guest"));
			out = call("getBootstrapPreferences", "");
			assertTrue(out, out.contains("<code>0</code>") && out.contains("\"objectStoreId\"") && !out.contains("guest"));
		}
		finally
		{
			// Removing the settings in finally means later tests, such as the next one, see no
			// guest settings even if an assertion fails.
			bp.remove("allowGuest");
			bp.remove("guestUser");
			bp.remove("guestPassword");
		}
	}

	@Test
	public void bootstrapPreferencesWithoutGuestSettingsAreAnswered() throws Exception
	{
		client.signIn("/WcmTransport", "author", "author123");
		String out = call("getBootstrapPreferences", "");
		assertTrue(out, out.contains("<code>0</code>") && out.contains("<setting key=\"objectStoreId\">"));
	}

	/**
	 * Wraps a method name and its parameter elements in the request body, always putting
	 * objectstoreid OS1 ahead of them, and returns only the reply body.
	 */
	private String call(String method, String parameters) throws Exception
	{
		return client.post("/WcmTransport", "text/xml; charset=UTF-8", "<method>" + method
			+ "</method>\n<parameters><objectstoreid>OS1</objectstoreid>" + parameters + "</parameters>\n").body;
	}
}
