/*
 * Checks three security-dialog servlets with one signed-in client that the tests share: the realm
 * list, the user and group search by the start of a name, and the permissions a new annotation
 * gets. A fresh client is used once, to show that the realm list answers a session with no
 * credentials in plain text rather than XML.
 */
package com.fentanix.wcm.apps.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The servlets behind the security dialogs, for a signed-in session: the realms, the users and
 * groups found in a realm, and the permissions a new annotation gets.
 */
public class SecurityDialogServletsTest
{
    @ClassRule
    public static final WebAppServer server = new WebAppServer();
    private static final Client client = server.signedIn("author", "author123");

    @Test
    public void realmsOfTheSession() throws Exception
    {
        String realms = client.get("/GetRealmsServlet").body;
        assertTrue(realms, realms.contains("<realms>\n<realm name=\"ContentDomain\"/>\n</realms>"));
        // server.client() returns a client that is not signed in, so the body is a plain message
        // instead of the realms document.
        assertEquals("No credentials", server.client().get("/GetRealmsServlet").body);
    }

    @Test
    public void usersAndGroupsFoundByTheStartOfTheirNames() throws Exception
    {
        // "Doc" matches the display name "Document Author", while the account name is "author";
        // the search is limited to the ContentDomain realm.
        String users = client.get("/SearchUsersGroupsServlet?query=Doc&type=users&realm=ContentDomain").body;
        assertTrue(users, users.contains("size=\"1\"") && users.contains("display_name=\"Document Author\"") && users.contains("name=\"author\""));
        // No realm parameter here; exactly the two groups whose names start with "Content" are
        // expected.
        String groups = client.get("/SearchUsersGroupsServlet?query=Content&type=groups").body;
        assertTrue(groups, groups.contains("size=\"2\"") && groups.contains("name=\"ContentAdministrators\"") && groups.contains("name=\"ContentUsers\""));
    }

    @Test
    public void newAnnotationGetsTheClassPermissionsWithTheUserAsOwner() throws Exception
    {
        // Asks with id=current; the answer must be a permissions document listing the signed-in
        // user with owner control allowed.
        String xml = client.get("/SecurityServlet?objectStoreName=OS1&vsId=%7B00000000-0000-0000-0000-000000000000%7D&id=current").body;
        assertTrue(xml, xml.startsWith("<permissions>"));
        assertTrue(xml, xml.contains("<permission><name>author</name>") && xml.contains("<owner_ctrl>allow</owner_ctrl>"));
    }
}
