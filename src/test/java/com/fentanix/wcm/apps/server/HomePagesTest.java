/*
 * Tests drive the home page, the user and site preferences and the Admin page of the web
 * application through signed-in client sessions. Each step pulls a link, a popup address, an
 * opener address or a form action out of the HTML it gets back and requests it, so a wizard runs
 * as a chain of requests. The private helpers build these chains: add page, then the page info
 * popup, then the design popup, then one alias popup per portlet, each returning to the page that
 * opened it. A change shows on the home page only after the Apply link of its preferences panel is
 * requested.
 */
package com.fentanix.wcm.apps.server;

import static com.fentanix.wcm.toolkit.server.WebAppServer.after;
import static com.fentanix.wcm.toolkit.server.WebAppServer.href;
import static com.fentanix.wcm.toolkit.server.WebAppServer.link;
import static com.fentanix.wcm.toolkit.server.WebAppServer.match;
import static com.fentanix.wcm.toolkit.server.WebAppServer.opener;
import static com.fentanix.wcm.toolkit.server.WebAppServer.popup;
import static com.fentanix.wcm.toolkit.server.WebAppServer.script;
import static com.fentanix.wcm.toolkit.server.WebAppServer.text;
import static com.fentanix.wcm.toolkit.server.WebAppServer.unescape;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;
import com.fentanix.wcm.toolkit.server.WebTestSupport;

import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The Home (My Workplace) page as a new user meets it: portal pages designed in the preferences
 * with the registered portlets (Browse, Search), organized, maximized; group pages of the site
 * preferences for an access role; and the Admin page.
 */
public class HomePagesTest
{
    /**
     * One server serves the whole class, so pages and group pages applied by one test stay for the
     * tests run after it; the tests that would put a page on every later home page delete it at
     * their end.
     */
    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    @Test
    public void designedPageShowsItsTwoPortletsInTwoColumns() throws Exception
    {
        Client admin = user("administrator", "admin123");
        Response prefs = designPage(admin, myWorkplace(admin), "Overview", "Find");
        // The new page lives only in the preferences panel until its Apply link is requested;
        // without this the home page would not show it.
        admin.get(href(prefs.body, "eventName=Apply"));

        String home = admin.follow(admin.get("/HomePage.jsp")).body;
        // The slice from the Browse title to the Find title covers the left column; if either
        // title is missing, indexOf gives -1 and substring throws, failing the test.
        String left = home.substring(home.indexOf(">Browse</b>"), home.indexOf(">Find</b>"));
        // The column break inside the slice shows that Find starts a new top-aligned cell, that
        // is, the right column.
        assertTrue(home, left.contains(">Object Store One<") && left.contains("</td>\n<td valign=\"top\""));
        assertTrue(home, after(home, ">Find</b>").contains("Content Contains"));
    }

    @Test
    public void pagesAreAddedRenamedReorderedAndAPortletMaximized() throws Exception
    {
        Client author = user("author", "author123");
        // A null search title designs a page with Browse alone.
        Response prefs = designPage(author, myWorkplace(author), "Daily", null);
        prefs = designPage(author, prefs, "Second", null);
        // rename the second page
        Response info = author.get(popup(author.get(href(after(prefs.body, ">Second<"), "eventName=Modify")).body, "PortalPageInfo.jsp"));
        // Accepting posts the new label; the reply's opener address reloads the preferences panel,
        // which is then checked for the new name.
        prefs = author.get(opener(author.go(info, "Accept", "label=Reports").body));
        assertTrue(prefs.body, prefs.body.contains(">Reports<") && !prefs.body.contains(">Second<"));
        // move it to the top
        Response organize = author.follow(author.get(href(prefs.body, "eventName=Organize")));
        // The organize form is sent to ShuffleUp with the Reports page's option value selected in
        // the page list.
        organize = button(author, organize, "PrefOrganizePageForm", "ShuffleUp", "pageList=" + option(organize.body, "Reports"));
        prefs = author.follow(author.get(href(organize.body, "eventName=Continue")));
        author.get(href(prefs.body, "eventName=Apply"));

        String home = author.follow(author.get("/HomePage.jsp")).body;
        assertTrue(home, home.indexOf(">Reports<") < home.indexOf(">Daily<"));
        // The first link carrying mode=max maximizes a portlet; the maximized view offers no
        // minimize link, and mode=reset brings back both links.
        Response max = author.get(href(home, "mode=max"));
        assertTrue(max.body, max.body.contains(">Object Store One<") && !max.body.contains("mode=min"));
        Response back = author.get(href(max.body, "mode=reset"));
        assertTrue(back.body, back.body.contains("mode=min") && back.body.contains("mode=max"));
    }

    @Test
    public void groupPageOfAnAccessRoleShowsToItsMembers() throws Exception
    {
        Client admin = user("administrator", "admin123");
        String role = "Home Readers";
        // The panel number is looked up by its label instead of being written out.
        Response site = admin.go(admin.get("/WcmSitePreferences.jsp"), "SelectPanel&page=" + panel(admin, "Access Roles"));
        // The role dialog sets the form action in a script; that action, sent with a new name
        // through the site form, creates the role.
        String addRole = script(admin.follow(admin.get(popup(site.body, "/operations/RoleProperties.jsp?formName"))).body, "parentForm.action = '");
        site = admin.submit(site, "accessRolesPrefsForm", addRole, "newName=" + role);
        // Searching after the role's name picks the grantee chooser link of the new role's row.
        Response chooser = admin.follow(admin.get(popup(after(site.body, role), "/operations/SelectGrantee.jsp")));
        // The chooser's own form action is read from the unescaped page and the search is sent
        // with the pattern Content.
        chooser = admin.submit(chooser, "granteeSelect", match(unescape(chooser.body), "<form name='granteeSelect'[^>]* action='([^']*)'"),
                "granteeType=2001", "SearchPattern=Content");
        // The ContentUsers option's value becomes the grantee; accepting closes the chooser, whose
        // opener reloads the site panel before Apply.
        Response closed = admin.go(chooser, "Accept", "granteeName=" + match(unescape(chooser.body), "<option name=\"ContentUsers\" value=\"([^\"]*)\""));
        site = admin.go(admin.get(opener(closed.body)), "Apply");

        site = admin.go(site, "SelectPanel&page=" + panel(admin, "Portlets and Pages"));
        // The tab=1 link selects the Pages tab, where designGroupPage adds its pages.
        site = admin.get(href(site.body, "eventName=SelectTab&tab=1"));
        // a page for the role and one for a role the author does not hold
        site = designGroupPage(admin, site, "Team", role);
        site = designGroupPage(admin, site, "Designers", "PWDesigner");
        admin.get(href(site.body, "eventName=Apply"));

        Client author = user("author", "author123");
        String home = author.get("/HomePage.jsp").body;
        assertFalse(home, home.contains(">Designers<"));
        // The Team tab link is found by the link text; following it shows the page's Browse
        // portlet under the title the group page gave it.
        String team = author.get("/" + match(unescape(home), "href=\"([^\"]*eventName=SelectTab[^\"]*)\"[^>]*>Team<")).body;
        assertTrue(team, team.contains(">Team Browse</b>") && team.contains(">Object Store One<"));
    }

    @Test
    public void groupPagesPanelSavesAGroupPageWithItsPagesAndRoles() throws Exception
    {
        Client admin = user("administrator", "admin123");
        // addGroupPage leaves the panel unapplied, so Apply is requested on its returned page.
        admin.get(href(addGroupPage(admin, "Group One", "Group Start").body, "eventName=Apply"));

        // A second session reads only what was saved, not what the first session holds in its
        // pages.
        Client other = user("administrator", "admin123");
        Response site = other.go(other.get("/WcmSitePreferences.jsp"), "SelectPanel&page=" + panel(other, "Group Pages"));
        assertTrue(site.body, after(site.body, ">Group One<").contains("Group: PWDesigner"));
        assertTrue(user("author", "author123").get("/HomePage.jsp").body.contains(">Group Start<"));
    }

    @Test
    public void groupPageIsPreviewedOnceAppliedAndTheSitePagesAreNoGroupPage() throws Exception
    {
        Client admin = user("administrator", "admin123");
        Response site = admin.go(admin.get("/WcmSitePreferences.jsp"), "SelectPanel&page=" + panel(admin, "Portlets and Pages"));
        // A site page for PWDesigner is added and applied in Portlets and Pages first, so the
        // Group Pages panel then holds both kinds.
        admin.get(href(designGroupPage(admin, admin.get(href(site.body, "eventName=SelectTab&tab=1")), "Site Start", "PWDesigner").body, "eventName=Apply"));
        Client other = user("administrator", "admin123");
        site = addGroupPage(other, "Group Two", "Two Start");
        // Preview of the group page before Apply must answer with the apply-first message.
        Response preview = other.follow(other.get(href(after(site.body, ">Group Two<"), "PreviewAndSetup=1")));
        assertTrue(preview.body, preview.body.contains("You must apply the changes to this page prior to running preview and setup."));
        other.get(href(site.body, "eventName=Apply"));

        Client later = user("administrator", "admin123");
        site = later.go(later.get("/WcmSitePreferences.jsp"), "SelectPanel&page=" + panel(later, "Group Pages"));
        // The site page must not show in Group Pages as a row with a null title.
        assertFalse(site.body, site.body.contains(">null<"));
        preview = later.follow(later.get(href(after(site.body, ">Group Two<"), "PreviewAndSetup=1")));
        assertTrue(preview.body, preview.body.contains(">Object Store One<") && !preview.body.contains("You must apply"));
    }

    @Test
    public void adminPageListsItsLinksToAdministratorsOnly() throws Exception
    {
        Response admin = user("administrator", "admin123").get("/WcmAdmin.jsp");
        for (String link : new String[] { "Site Preferences", "Process Administrator", "Process Configuration Console" })
            assertTrue(link, admin.body.contains(">" + link + "</a>"));
        // Besides the links, the process administrator applet must be embedded at 800 by 600.
        assertTrue(admin.body, admin.body.contains("<applet name=\"processAdministrator\"") && admin.body.contains("width=\"800\" height=\"600\""));

        Response author = user("author", "author123").get("/WcmAdmin.jsp");
        assertTrue(author.body, author.body.contains("Access Denied: the Admin page is open to the administrators"));
        assertFalse(author.body.contains("Process Administrator"));
    }

    @Test
    public void pageWithoutPortletsIsRefusedAndNotSaved() throws Exception
    {
        Client admin = user("administrator", "admin123");
        Response prefs = myWorkplace(admin);
        Response info = admin.follow(admin.get(popup(admin.get(href(prefs.body, "eventName=AddNew")).body, "PortalPageInfo.jsp")));
        // The label alone, with no design, is refused with the required-field message.
        Response refused = admin.go(info, "Accept", "label=Empty Page");
        assertTrue(refused.body, refused.body.contains("Field Design Page is required."));

        // Both the preferences panel and the home page are checked, so the refused page was
        // neither kept in the panel nor saved.
        assertFalse(myWorkplace(admin).body.contains("Empty Page"));
        assertFalse(admin.follow(admin.get("/HomePage.jsp")).body.contains("Empty Page"));
    }

    /** The Browse portlet's Actions Menu opens the entry's page for the checked rows, which returns to My Workplace. */
    @Test
    public void browsePortletActionsMenuOpensItsPageForTheCheckedRows() throws Exception
    {
        // Two text documents are filed in the folder before the page is designed, so the Browse
        // portlet lists them.
        Folder folder = WebTestSupport.folder(WebAppServer.objectStore(), "/Home Actions");
        for (String title : new String[] { "Home one", "Home two" })
            WebAppServer.document(title, "home.txt", "text/plain", title).file(folder, false);
        Client admin = user("administrator", "admin123");
        admin.get(href(designPage(admin, myWorkplace(admin), "Actions Page", null).body, "eventName=Apply"));

        String home = admin.follow(admin.get("/HomePage.jsp")).body;
        // The tab link is found by the page label; in it the object store link of the Browse
        // portlet opens the root list.
        Response list = admin.open(link(admin.open(match(unescape(home), "href=\"([^\"]*eventName=SelectTab[^\"]*)\"[^>]*>Actions Page<")).body, "Object Store One"));
        // paged finds the folder's row in the list before its link is opened.
        list = admin.open(link(admin.paged(list, "Home Actions").body, "Home Actions"));
        // Both rows are checked for checkout; the reply leads on through a location.replace
        // script, whose address is opened.
        Response checkout = admin.open(script(admin.multiSelect(list, "checkout", "Home one", "Home two").body, "location.replace('"));
        assertTrue(checkout.body, text(checkout.body).contains("Home one") && text(checkout.body).contains("Home two"));
        Response back = admin.click(checkout, "Close");
        // Closing the checkout page must land back on the home page, which still lists the
        // documents.
        assertTrue(back.url, back.url.contains("/HomePage.jsp") && back.body.contains(">Home one<"));

        // the page is deleted, so it shows on no other test's My Workplace
        admin.get(href(admin.follow(admin.get(href(after(myWorkplace(admin).body, ">Actions Page<"), "eventName=Delete"))).body, "eventName=Apply"));
    }

    /** My Workplace opens on its first page once a page is deleted while the last tab is selected. */
    @Test
    public void homePageOpensAfterAPageIsDeletedWhileTheLastTabIsSelected() throws Exception
    {
        Client admin = user("administrator", "admin123");
        admin.get(href(designPage(admin, designPage(admin, myWorkplace(admin), "Tab One", null), "Tab Two", null).body, "eventName=Apply"));
        // Every tab link of the home page is matched; the loop keeps the last one, so opening it
        // selects the last tab.
        java.util.regex.Matcher tabs = Pattern.compile("href=\"([^\"]*eventName=SelectTab[^\"]*)\"").matcher(unescape(admin.follow(admin.get("/HomePage.jsp")).body));
        String last = null;
        while (tabs.find())
            last = tabs.group(1);
        admin.open(last);
        // The row text Tab Two picks that row's Delete link; the delete reply is then applied.
        admin.get(href(admin.follow(admin.get(href(after(myWorkplace(admin).body, "<td>Tab Two</td>"), "eventName=Delete"))).body, "eventName=Apply"));

        String home = admin.follow(admin.get("/HomePage.jsp")).body;
        // With the selected tab gone, the home page must still open on a selected page that shows
        // the object store.
        assertTrue(home, home.contains("class='treeViewSelected'") && home.contains(">Object Store One<") && !home.contains(">Tab Two<"));
        // Tab One is deleted too, so neither page stays for later tests.
        admin.get(href(admin.follow(admin.get(href(after(myWorkplace(admin).body, "<td>Tab One</td>"), "eventName=Delete"))).body, "eventName=Apply"));
    }

    /** A new session of the user, on the page the sign-in page leads to. */
    private static Client user(String name, String password) throws Exception
    {
        Client c = server.signedIn(name, password);
        // The default page is requested and its redirects followed, as a fresh sign-in would.
        c.follow(c.get("/WcmDefault.jsp"));
        return c;
    }

    /** The My Workplace panel of the user preferences (the panel it shows, or the one it selects). */
    private static Response myWorkplace(Client c) throws Exception
    {
        Response prefs = c.get("/WcmUserPreferences.jsp");
        // The panel is returned as it is when it already offers the AddNew link; otherwise panel 3
        // is selected and returned.
        return prefs.body.contains("eventName=AddNew") ? prefs : c.go(prefs, "SelectPanel&page=3");
    }

    /**
     * Adds a page to the portal pages panel: Browse in the left column and, with a title for it,
     * Search in the right column under that title.
     */
    private static Response designPage(Client c, Response panel, String label, String searchTitle) throws Exception
    {
        Response info = c.follow(c.get(popup(c.get(href(panel.body, "eventName=AddNew")).body, "PortalPageInfo.jsp")));
        // Titles come in pairs with portlet ids; with a search title the array is browse, empty
        // title, search, title.
        return accept(c, design(c, info, label, searchTitle == null ? new String[] { "browse", "" } : new String[] { "browse", "", "search", searchTitle }), label);
    }

    /** Adds a site page for the role to the Pages tab: Browse, titled label Browse. */
    private static Response designGroupPage(Client c, Response panel, String label, String role) throws Exception
    {
        Response info = c.follow(c.get(popup(c.get(href(panel.body, "eventName=AddNew")).body, "PortalPageInfo.jsp")));
        // AddSecurity is posted with the label so the typed label is kept while the role chooser
        // opens.
        Response opened = c.go(info, "AddSecurity", "label=" + label);
        Response choice = c.follow(c.get(popup(opened.body, "/operations/SelectRoles.jsp")));
        // The role's id is taken from the chooser option whose text is the role name.
        String roleId = match(unescape(choice.body), "<option value='([^']*)'>" + role + "<");
        // The info form is sent to the address the chooser's script builds, with the role id
        // URL-encoded and the label posted again.
        info = c.submit(info, "prefPortalPageInfo", script(choice.body, "var u = '") + "&id=" + URLEncoder.encode(roleId, "UTF-8"), "label=" + label);
        return accept(c, design(c, info, label, "browse", label + " Browse"), label);
    }

    /** Designs the page: each portlet id with its title on the page ("" keeps its own), the last of two moved right. */
    private static Response design(Client c, Response info, String label, String... portlets) throws Exception
    {
        Response design = c.follow(c.get(popup(c.go(info, "Design", "label=" + label).body, "PortalPageDesign.jsp")));
        // The loop steps two at a time over id and title pairs, so an odd-length array would fail
        // at index i + 1.
        for (int i = 0; i < portlets.length; i += 2)
        {
            // Each portlet goes through its own alias wizard, created in a popup window for the
            // portlet id.
            Response alias = c.follow(c.get(href(design.body, "PortletAlias.jsp?op=startWizard&windowIdMode=CREATE_POPUP&id=" + portlets[i])));
            // Accepting the alias returns through the opener to the refreshed design page, which
            // the next pair uses.
            design = c.follow(c.get(opener(c.go(alias, "Accept", "Create title for:=" + portlets[i + 1]).body)));
        }
        if (portlets.length == 4)
            design = button(c, design, "PrefPortletsManagementInfoPage", "MiddleMoveRight", "LeftChoices=" + option(design.body, portlets[3]));
        return c.follow(c.get(opener(c.go(design, "Accept").body)));
    }

    /** Accepts the page: the preferences page that opened it, refreshed. */
    private static Response accept(Client c, Response info, String label) throws Exception
    {
        // The page is accepted under its label and the preferences page that opened the info popup
        // is reloaded.
        return c.follow(c.get(opener(c.go(info, "Accept", "label=" + label).body)));
    }

    /** Adds a group page for PWDesigner in the Group Pages panel, its page the label with Browse: the panel, not yet applied. */
    private static Response addGroupPage(Client c, String title, String label) throws Exception
    {
        Response site = c.go(c.get("/WcmSitePreferences.jsp"), "SelectPanel&page=" + panel(c, "Group Pages"));
        Response group = c.follow(c.get(href(site.body, "eventName=Add")));
        // The group form must offer both the page design and the access role links before they are
        // used.
        assertTrue(group.body, group.body.contains(">Design Pages</a>") && group.body.contains(">Select access roles</a>"));
        // The group's Design link opens the same portal pages panel that designPage fills.
        Response pages = designPage(c, c.go(group, "Design", "Title=" + title), label, null);
        // Continue returns from the pages to the group form.
        group = c.follow(c.get(href(pages.body, "eventName=Continue")));
        Response opened = c.go(group, "AddSecurity", "Title=" + title);
        Response choice = c.follow(c.get(popup(opened.body, "/operations/SelectRoles.jsp")));
        String roleId = match(unescape(choice.body), "<option value='([^']*)'>PWDesigner<");
        // The role id goes to the group settings form through the chooser's script address,
        // URL-encoded.
        group = c.submit(group, "GroupPageSettingsForm", script(choice.body, "var u = '") + "&id=" + URLEncoder.encode(roleId, "UTF-8"));
        // Continue saves the group into the Group Pages panel, which is returned without Apply.
        return c.go(group, "Continue");
    }

    /** The number of the site preferences panel with the label. */
    private static String panel(Client c, String label) throws Exception
    {
        // The digits before the link of that label are captured; a link with page=5 before the
        // text Group Pages gives "5".
        return match(unescape(c.get("/WcmSitePreferences.jsp").body), "eventName=SelectPanel&page=(\\d+)[^>]*class='treeViewLink'>" + label + "<");
    }

    /** The value of a list's option by its text. */
    private static String option(String body, String text)
    {
        // The text is quoted so titles with regular expression characters match literally.
        return match(unescape(body), "<option value=\"([^\"]*)\">" + Pattern.quote(text) + "<");
    }

    /** Submits the form through a button that sends it to the event. */
    private static Response button(Client c, Response page, String form, String event, String... changes) throws Exception
    {
        // The button's onclick sets the form action ending in the event; the form is submitted to
        // that action with the changed fields.
        return c.submit(page, form, match(unescape(page.body), "this\\.form\\.action='([^']*eventName=" + event + ")'"), changes);
    }
}
