package com.fentanix.ae.toolkit.server.servlet.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import java.net.URLEncoder;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The web application started with container sign-on (src/main/jetty/container-sign-on.xml): Jetty
 * signs the users of its realm in on the challenge page, ContainerBasedFilter signs them in to the
 * application, PostprocessorFilter replays the request that the challenge interrupted, and a user token
 * still signs a session in without the container.
 */
public class ContainerSignOnTest
{
    @ClassRule
    public static final WebAppServer server = new WebAppServer("src/main/jetty/container-sign-on.xml");

    @Test
    public void containerUserReachesBrowseWithoutTheSignInPage() throws Exception
    {
        Response page = signOnFrom("/Browse.jsp");
        assertTrue(page.url, page.url.endsWith("/Browse.jsp"));
        assertTrue(page.body, page.body.contains("Object Store One"));
    }

    @Test
    public void deepLinkOpensAfterTheContainerSignIn() throws Exception
    {
        Document doc = WebAppServer.document("Deep link target", "deep.txt", "text/plain", "deep");
        Response page = signOnFrom("/properties/ObjectInfo.jsp?objectStoreName=" + WebAppServer.encodedObjectStoreName()
            + "&id=" + enc(doc.getId()) + "&objectType=document");
        assertTrue(page.body, page.body.contains("Deep link target"));
    }

    @Test
    public void userTokenSignsInWithoutTheContainer() throws Exception
    {
        String token = server.client().get("/setCredentials?op=getUserToken&userId=author&password=author123").body;
        Response page = server.client().get("/Browse.jsp?ut=" + enc(token));
        assertTrue(page.body, page.body.contains("Object Store One"));
        Response wrong = server.client().get("/Browse.jsp?ut=" + enc(token.substring(0, token.length() - 8)));
        assertTrue(wrong.location, wrong.location.startsWith(server.base() + "/ContainerSignin.jsp?returnUrl="));
    }

    /** Opens the page in a new browser, which the filter sends to the container's challenge; the user answers it. */
    private static Response signOnFrom(String path) throws Exception
    {
        Client browser = server.client();
        Response challenge = browser.get(path);
        assertTrue(challenge.location, challenge.location.startsWith(server.base() + "/ContainerSignin.jsp?returnUrl="));
        assertEquals(401, browser.get(challenge.location).status);
        browser.signOn("author", "author123");
        return browser.follow(browser.get(challenge.location));
    }

    private static String enc(String s) throws Exception
    {
        return URLEncoder.encode(s, "UTF-8");
    }
}
