package com.fentanix.wcm.toolkit.server.servlet;

import static org.junit.Assert.assertEquals;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.toolkit.client.util.AppletSessionTunnel;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The servlets the applets of a signed-in page call: the keep-alive ping, the repository tunnel the
 * designers' API calls go through, and the column names of the applet list views.
 */
public class AppletServletsTest
{
    @ClassRule
    public static final WebAppServer server = new WebAppServer();
    private static final Client client = server.signedIn("author", "author123");

    @Test
    public void keepAliveAnswers() throws Exception
    {
        assertEquals(200, client.get("/keepAlive").status);
    }

    @Test
    public void tunnelRunsTheDesignersCallsAsThePagesUser() throws Exception
    {
        // as the designers connect: the tunnel URL and the session cookie the page hands them
        AppletSessionTunnel tunnel = new AppletSessionTunnel(server.base() + "/ceTunnel", new String[] { "JSESSIONID=" + client.sessionCookie() });
        Session session = tunnel.createSourceSession("Designer", null);
        assertEquals("author", session.verify().getPropertyStringValue("ShortName"));
        assertEquals("Object Store One", ObjectFactory.getObjectStore("OS1", session).getName());
    }

    @Test
    public void columnNamesAreTheDisplayNamesOfTheProperties() throws Exception
    {
        String names = client.post("/AEAppletServlet", "application/x-www-form-urlencoded",
            "method=getLocalizedColumnNames&objectStoreName=OS1&columnNames=DocumentTitle,DateLastModified").body;
        assertEquals("Document Title,Date Last Modified", names);
    }
}
