package com.fentanix.wcm.appint.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WcmTransportTest
{
	private IntegrationServer server = new IntegrationServer();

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
	public void getAnswersIsLoggedOnForTheSession() throws Exception
	{
		String out = server.get("/WcmTransport");
		assertTrue(out, out.contains("<method>IsLoggedOn</method>") && out.contains("<code>-2147352571</code>\n<description>Not Logged in</description>"));
		server.get("/WcmTransport" + IntegrationServer.signIn("author", "author123"));
		out = server.get("/WcmTransport");
		assertTrue(out, out.contains("<method>IsLoggedOn</method>") && out.contains("<code>0</code>\n<description>Success</description>"));
	}

	@Test
	public void postRunsTheMethodCall() throws Exception
	{
		server.get("/WcmTransport" + IntegrationServer.signIn("author", "author123"));
		String out = server.post("/WcmTransport", "text/xml; charset=UTF-8",
			"<method>CreateFolder</method>\n<parameters><objectstoreid>OS1</objectstoreid><foldername>Integration client reports</foldername></parameters>\n".getBytes("UTF-8"));
		assertTrue(out, out.contains("<method>CreateFolder</method>\n<code>0</code>\n<description>Success</description>"));
		Matcher m = Pattern.compile("<response>(\\{[0-9A-F-]{36}\\})</response>").matcher(out);
		assertTrue(out, m.find());
		Session session = ObjectFactory.getSession("test", null, "author", "author123");
		ObjectStore os = ObjectFactory.getObjectStore("OS1", session);
		Folder folder = (Folder)os.getObject(2, m.group(1));
		assertEquals("Integration client reports", folder.getName());
		assertEquals(os.getRootFolder().getId(), folder.getParentFolder().getId());
	}
}
