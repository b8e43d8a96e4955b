package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * /setCredentials: the sign-in page asks it for the internal token when the page that sent the user
 * to sign in is on another server; integration clients sign their session in by posting their
 * credentials as XML; the error page's links sign out.
 */
public class WcmWorkplaceCredentialsServletTest
{
    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    @Test
    public void signInPageOfAnotherServerGetsTheTokenFromSetCredentials() throws Exception
    {
        // The application sends the user to sign in; the sign-in form is posted to the server's
        // other address, in a session of its own there, as to a separate sign-in host.
        Client browser = server.client();
        Response page = browser.follow(browser.get("/Browse.jsp"));
        StringBuilder form = new StringBuilder();
        Matcher hidden = Pattern.compile("<input type='hidden' name='([^']*)'\\s+value='([^']*)'>").matcher(page.body);
        while (hidden.find())
            form.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
        form.append("userId=author&password=author123");
        Response signedIn = server.otherClient()
            .post("/WcmSignIn.jsp", "application/x-www-form-urlencoded", form.toString());

        assertTrue(signedIn.location, signedIn.location.startsWith(server.base() + "/Browse.jsp?iut="));
        page = browser.follow(browser.get(signedIn.location));
        assertTrue(page.body, page.body.contains("Object Store One"));
    }

    @Test
    public void signingInAgainWithThePasswordInOtherLetterCaseIsRefused() throws Exception
    {
        Client browser = server.client();
        browser.submitSignIn(browser.follow(browser.get("/Browse.jsp")), "author", "author123");
        assertEquals("session is valid", browser.get("/setCredentials").body);
        Response page = browser.submitSignIn(browser.follow(browser.get("/WcmSignIn.jsp")), "author", "AUTHOR123");
        assertTrue(page.url, page.body.contains("name='loginForm'"));
        assertFalse(browser.get("/setCredentials").body.equals("session is valid"));
    }

    @Test
    public void integrationClientSignsItsSessionInWithPostedCredentials() throws Exception
    {
        // The client learns its session from the routing information, then posts the credentials
        // to the sign-in address, which signs that session in through the session's own server.
        Client client = server.client();
        String routing = client.get("/setCredentials").body;
        assertTrue(routing, routing.contains("<tokenurl>" + server.base() + "/setCredentials?op=getUserToken</tokenurl>"));
        Client signIn = server.otherClient();

        String failed = signIn.post("/setCredentials", "text/xml", auth(routing, "author", "wrong")).body;
        assertTrue(failed, failed.contains("<code>-2147467259</code>"));
        assertFalse(client.get("/setCredentials").body.equals("session is valid"));

        String done = signIn.post("/setCredentials", "text/xml", auth(routing, "author", "author123")).body;
        assertTrue(done, done.contains("<code>0</code>"));
        assertEquals("session is valid", client.get("/setCredentials").body);
    }

    @Test
    public void signOutLinkEndsTheSession() throws Exception
    {
        Client browser = server.signedIn("author", "author123");
        assertEquals("session is valid", browser.get("/setCredentials").body);
        Response out = browser.get("/setCredentials?op=signOut");
        assertEquals(server.base() + "/WcmDefault.jsp", out.location);
        assertTrue(browser.get("/setCredentials").body.contains("<originip>"));
    }

    @Test
    public void integrationClientSignsInWithCredentialsXmlLongerThanOneReadBlock() throws Exception
    {
        Client client = server.client();
        String xml = auth(client.get("/setCredentials").body, "author", "author123");
        // an indented document of more than 4096 bytes, the 4096th ending inside the user name
        int declEnd = xml.indexOf('\n') + 1;
        int pad = 4096 - (xml.indexOf("<wcm:username>") + "<wcm:username>".length() + 3);
        xml = xml.substring(0, declEnd) + " ".repeat(pad) + xml.substring(declEnd);

        String done = server.otherClient().post("/setCredentials", "text/xml", xml).body;
        assertTrue(done, done.contains("<code>0</code>"));
        assertEquals("session is valid", client.get("/setCredentials").body);
    }

    @Test
    public void routingInformationOfASessionNotSignedInIsAnXmlDocument() throws Exception
    {
        String routing = server.client().get("/setCredentials").body;
        assertEquals("response", javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new org.xml.sax.InputSource(new java.io.StringReader(routing))).getDocumentElement().getNodeName());
    }

    /** The sign-in request of an integration client, from the routing information of its session. */
    private static String auth(String routing, String user, String password)
    {
        return "<?xml version=\"1.0\"?>\n<wcm:auth xmlns:wcm=\"http://fentanix.com/namespaces/wcm/apps/integration/1.0\"><wcm:response><wcm:session>"
            + "<wcm:originip>" + element(routing, "originip") + "</wcm:originip>"
            + "<wcm:originport>" + element(routing, "originport") + "</wcm:originport>"
            + "<wcm:sessionid>" + element(routing, "sessionid") + "</wcm:sessionid>"
            + "<wcm:encodedsessionid>" + element(routing, "encodedsessionid") + "</wcm:encodedsessionid>"
            + "</wcm:session><wcm:credentials><wcm:username>" + user + "</wcm:username><wcm:password>" + password
            + "</wcm:password></wcm:credentials></wcm:response></wcm:auth>";
    }

    private static String element(String xml, String name)
    {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        assertTrue(xml, m.find());
        return m.group(1);
    }
}
