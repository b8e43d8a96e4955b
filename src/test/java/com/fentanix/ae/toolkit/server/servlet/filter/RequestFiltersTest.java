/*
 * Runs the web application with its default settings and drives it through new clients from the
 * class rule, checking that the request filters sign a session in from a valid user token and
 * refuse requests their checks forbid. Each test opens its own clients, so no session carries over
 * between tests. The token helper fetches a token from /setCredentials and checks its ResultXml
 * header before any page uses it.
 */
package com.fentanix.ae.toolkit.server.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import java.net.URLEncoder;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The request filters of the web application as it is started by default: user tokens from
 * /setCredentials sign a new session in, and the checks of SecurityFilter and of the plug-ins of
 * SecurityFilter.xml refuse what their settings forbid.
 */
public class RequestFiltersTest
{
    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    @Test
    public void userTokenSignsANewSessionIn() throws Exception
    {
        Response page = server.client().get("/Browse.jsp?ut=" + token("author", "author123"));
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("Object Store One"));

        // The helper still asserts errorcode 0 here, so /setCredentials hands out a token even for
        // a wrong password; only its use on a page fails, which ends in a redirect to the sign-in
        // page.
        Response wrong = server.client().get("/Browse.jsp?ut=" + token("author", "wrong"));
        assertTrue(wrong.location, wrong.location.startsWith(server.base() + "/WcmSignIn.jsp?"));
    }

    @Test
    public void scriptInACheckedParameterIsRefused() throws Exception
    {
        Client browser = server.client();
        // The redirect to sign-in carries the original query URL-encoded, so "x=1" shows up as
        // x%3D1 and can be swapped for a script-bearing value in the next request.
        String signIn = browser.get("/Browse.jsp?x=1").location;
        assertEquals(200, browser.get(signIn).status);
        assertEquals(500, browser.get(signIn.replace("x%3D1", enc("x=<script>alert(1)</script>"))).status);
    }

    @Test
    public void urlOutsideTheWhitelistIsRefused() throws Exception
    {
        Client browser = server.client();
        // A return URL on another host is refused with 500, while one under the server's own base
        // is answered with a redirect to exactly that URL.
        assertEquals(500, browser.get("/ContainerSignin.jsp?returnUrl=" + enc("http://example.com/Workplace/Browse.jsp")).status);
        Response allowed = browser.get("/ContainerSignin.jsp?returnUrl=" + enc(server.base() + "/Browse.jsp"));
        assertEquals(server.base() + "/Browse.jsp", allowed.location);
    }

    @Test
    public void eachPluginRefusesWhatItsSettingsForbid() throws Exception
    {
        Client browser = server.client();
        String signIn = browser.get("/Browse.jsp").location;
        // Two checks are exercised: an originPort that is not all digits in the sign-in query, and
        // a script tag in a posted userId field.
        assertEquals(500, browser.get(signIn.replaceFirst("originPort=\\d+", "originPort=80a")).status);
        assertEquals(500, browser.post("/WcmSignIn.jsp", "application/x-www-form-urlencoded", "userId=" + enc("<script>x")).status);
    }

    /** The user token that /setCredentials hands out for the user and password, URL-encoded. */
    private static String token(String user, String password) throws Exception
    {
        Response r = server.client().get("/setCredentials?op=getUserToken&userId=" + user + "&password=" + password);
        // The header is checked before the body is used, so a failed token request stops the test
        // here rather than on a later page.
        assertTrue(r.header("ResultXml"), r.header("ResultXml").contains("<errorcode>0</errorcode>"));
        return enc(r.body);
    }

    private static String enc(String s) throws Exception
    {
        return URLEncoder.encode(s, "UTF-8");
    }
}
