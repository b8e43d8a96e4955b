package com.fentanix.wcm.apps.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.toolkit.server.WebAppServer;
import com.fentanix.wcm.toolkit.server.WebAppServer.Client;
import com.fentanix.wcm.toolkit.server.WebAppServer.Response;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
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
    @ClassRule
    public static final WebAppServer server = new WebAppServer();

    private static final String FORM = "application/x-www-form-urlencoded";

    @Test
    public void designedPageShowsItsTwoPortletsInTwoColumns() throws Exception
    {
        Client admin = user("administrator", "admin123");
        Response prefs = designPage(admin, myWorkplace(admin), "Overview", "Find");
        admin.get(href(prefs.body, "eventName=Apply"));

        String home = admin.follow(admin.get("/HomePage.jsp")).body;
        String left = home.substring(home.indexOf(">Browse</b>"), home.indexOf(">Find</b>"));
        assertTrue(home, left.contains(">Object Store One<") && left.contains("</td>\n<td valign=\"top\""));
        assertTrue(home, after(home, ">Find</b>").contains("Content Contains"));
    }

    @Test
    public void pagesAreAddedRenamedReorderedAndAPortletMaximized() throws Exception
    {
        Client author = user("author", "author123");
        Response prefs = designPage(author, myWorkplace(author), "Daily", null);
        prefs = designPage(author, prefs, "Second", null);
        // rename the second page
        Response info = author.get(popup(author.get(href(after(prefs.body, ">Second<"), "eventName=Modify")).body, "PortalPageInfo.jsp"));
        prefs = author.get(refresh(submit(author, info, "Accept", Map.of("label", "Reports")).body));
        assertTrue(prefs.body, prefs.body.contains(">Reports<") && !prefs.body.contains(">Second<"));
        // move it to the top
        Response organize = author.follow(author.get(href(prefs.body, "eventName=Organize")));
        organize = button(author, organize, "PrefOrganizePageForm", "ShuffleUp", Map.of("pageList", option(organize.body, "Reports")));
        prefs = author.follow(author.get(href(organize.body, "eventName=Continue")));
        author.get(href(prefs.body, "eventName=Apply"));

        String home = author.follow(author.get("/HomePage.jsp")).body;
        assertTrue(home, home.indexOf(">Reports<") < home.indexOf(">Daily<"));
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
        Response site = submit(admin, admin.get("/WcmSitePreferences.jsp"), "SelectPanel&page=" + panel(admin, "Access Roles"), Map.of());
        String addRole = script(admin.follow(admin.get(popup(site.body, "/operations/RoleProperties.jsp?formName"))).body, "parentForm.action = '");
        site = post(admin, addRole, fields(site.body, "accessRolesPrefsForm"), Map.of("newName", role));
        Response chooser = admin.follow(admin.get(popup(after(site.body, role), "/operations/SelectGrantee.jsp")));
        chooser = post(admin, match(chooser.body, "<form name='granteeSelect'[^>]* action='([^']*)'"), fields(chooser.body, "granteeSelect"),
                Map.of("granteeType", "2001", "SearchPattern", "Content"));
        Response closed = submit(admin, chooser, "Accept", Map.of("granteeName", match(chooser.body, "<option name=\"ContentUsers\" value=\"([^\"]*)\"")));
        site = submit(admin, admin.get(refresh(closed.body)), "Apply", Map.of());

        site = submit(admin, site, "SelectPanel&page=" + panel(admin, "Portlets and Pages"), Map.of());
        site = admin.get(href(site.body, "eventName=SelectTab&tab=1"));
        // a page for the role and one for a role the author does not hold
        site = designGroupPage(admin, site, "Team", role);
        site = designGroupPage(admin, site, "Designers", "PWDesigner");
        admin.get(href(site.body, "eventName=Apply"));

        Client author = user("author", "author123");
        String home = author.get("/HomePage.jsp").body;
        assertFalse(home, home.contains(">Designers<"));
        String team = author.get("/" + match(home, "href=\"([^\"]*eventName=SelectTab[^\"]*)\"[^>]*>Team<")).body;
        assertTrue(team, team.contains(">Team Browse</b>") && team.contains(">Object Store One<"));
    }

    @Test
    public void groupPagesPanelSavesAGroupPageWithItsPagesAndRoles() throws Exception
    {
        Client admin = user("administrator", "admin123");
        Response site = submit(admin, admin.get("/WcmSitePreferences.jsp"), "SelectPanel&page=" + panel(admin, "Group Pages"), Map.of());
        Response group = admin.follow(admin.get(href(site.body, "eventName=Add")));
        assertTrue(group.body, group.body.contains(">Design Pages</a>") && group.body.contains(">Select access roles</a>"));
        Response pages = designPage(admin, submit(admin, group, "Design", Map.of("Title", "Group One")), "Group Start", null);
        group = admin.follow(admin.get(href(pages.body, "eventName=Continue")));
        Response opened = submit(admin, group, "AddSecurity", Map.of("Title", "Group One"));
        Response choice = admin.follow(admin.get(popup(opened.body, "/operations/SelectRoles.jsp")));
        String roleId = match(choice.body, "<option value='([^']*)'>PWDesigner<");
        group = post(admin, script(choice.body, "var u = '") + "&id=" + URLEncoder.encode(roleId, "UTF-8"), fields(group.body, "GroupPageSettingsForm"), Map.of());
        site = submit(admin, group, "Continue", Map.of());
        admin.get(href(site.body, "eventName=Apply"));

        Client other = user("administrator", "admin123");
        site = submit(other, other.get("/WcmSitePreferences.jsp"), "SelectPanel&page=" + panel(other, "Group Pages"), Map.of());
        assertTrue(site.body, after(site.body, ">Group One<").contains("Group: PWDesigner"));
        assertTrue(user("author", "author123").get("/HomePage.jsp").body.contains(">Group Start<"));
    }

    @Test
    public void adminPageListsItsLinksToAdministratorsOnly() throws Exception
    {
        Response admin = user("administrator", "admin123").get("/WcmAdmin.jsp");
        for (String link : new String[] { "Site Preferences", "Process Administrator", "Process Configuration Console" })
            assertTrue(link, admin.body.contains(">" + link + "</a>"));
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
        Response refused = submit(admin, info, "Accept", Map.of("label", "Empty Page"));
        assertTrue(refused.body, refused.body.contains("Field Design Page is required."));

        assertFalse(myWorkplace(admin).body.contains("Empty Page"));
        assertFalse(admin.follow(admin.get("/HomePage.jsp")).body.contains("Empty Page"));
    }

    /** A new session of the user, on the page the sign-in page leads to. */
    private static Client user(String name, String password) throws Exception
    {
        Client c = server.signedIn(name, password);
        c.follow(c.get("/WcmDefault.jsp"));
        return c;
    }

    /** The My Workplace panel of the user preferences (the panel it shows, or the one it selects). */
    private static Response myWorkplace(Client c) throws Exception
    {
        Response prefs = c.get("/WcmUserPreferences.jsp");
        return prefs.body.contains("eventName=AddNew") ? prefs : submit(c, prefs, "SelectPanel&page=3", Map.of());
    }

    /**
     * Adds a page to the portal pages panel: Browse in the left column and, with a title for it,
     * Search in the right column under that title.
     */
    private static Response designPage(Client c, Response panel, String label, String searchTitle) throws Exception
    {
        Response info = c.follow(c.get(popup(c.get(href(panel.body, "eventName=AddNew")).body, "PortalPageInfo.jsp")));
        return accept(c, design(c, info, label, searchTitle == null ? new String[] { "browse", "" } : new String[] { "browse", "", "search", searchTitle }), label);
    }

    /** Adds a site page for the role to the Pages tab: Browse, titled label Browse. */
    private static Response designGroupPage(Client c, Response panel, String label, String role) throws Exception
    {
        Response info = c.follow(c.get(popup(c.get(href(panel.body, "eventName=AddNew")).body, "PortalPageInfo.jsp")));
        Response opened = submit(c, info, "AddSecurity", Map.of("label", label));
        Response choice = c.follow(c.get(popup(opened.body, "/operations/SelectRoles.jsp")));
        String roleId = match(choice.body, "<option value='([^']*)'>" + role + "<");
        info = post(c, script(choice.body, "var u = '") + "&id=" + URLEncoder.encode(roleId, "UTF-8"), fields(info.body, "prefPortalPageInfo"), Map.of("label", label));
        return accept(c, design(c, info, label, "browse", label + " Browse"), label);
    }

    /** Designs the page: each portlet id with its title on the page ("" keeps its own), the last of two moved right. */
    private static Response design(Client c, Response info, String label, String... portlets) throws Exception
    {
        Response design = c.follow(c.get(popup(submit(c, info, "Design", Map.of("label", label)).body, "PortalPageDesign.jsp")));
        for (int i = 0; i < portlets.length; i += 2)
        {
            Response alias = c.follow(c.get(href(design.body, "PortletAlias.jsp?op=startWizard&windowIdMode=CREATE_POPUP&id=" + portlets[i])));
            design = c.follow(c.get(refresh(submit(c, alias, "Accept", Map.of("Create title for:", portlets[i + 1])).body)));
        }
        if (portlets.length == 4)
            design = button(c, design, "PrefPortletsManagementInfoPage", "MiddleMoveRight", Map.of("LeftChoices", option(design.body, portlets[3])));
        return c.follow(c.get(refresh(submit(c, design, "Accept", Map.of()).body)));
    }

    /** Accepts the page: the preferences page that opened it, refreshed. */
    private static Response accept(Client c, Response info, String label) throws Exception
    {
        return c.follow(c.get(refresh(submit(c, info, "Accept", Map.of("label", label)).body)));
    }

    /** The number of the site preferences panel with the label. */
    private static String panel(Client c, String label) throws Exception
    {
        return match(c.get("/WcmSitePreferences.jsp").body, "eventName=SelectPanel&page=(\\d+)[^>]*class='treeViewLink'>" + label + "<");
    }

    /** The first link or button whose URL contains the text. */
    private static String href(String body, String part)
    {
        return match(body, "(?:href=[\"']|window\\.location=')([^\"']*" + Pattern.quote(part) + "[^\"']*)[\"']");
    }

    /** The URL of the pop-up the page opens. */
    private static String popup(String body, String part)
    {
        return match(body, "create(?:WindowEx|NewWindow)\\('([^']*" + Pattern.quote(part) + "[^']*)'");
    }

    /** The URL a closing pop-up sends its opener to. */
    private static String refresh(String body)
    {
        return script(body, "window.opener.location = '");
    }

    /** The value of a list's option by its text. */
    private static String option(String body, String text)
    {
        return match(body, "<option value=\"([^\"]*)\">" + Pattern.quote(text) + "<");
    }

    /** Submits the form a page's link sends to the event, with some fields changed. */
    private static Response submit(Client c, Response page, String event, Map<String, String> changes) throws Exception
    {
        Matcher link = Pattern.compile("document\\.forms\\.(\\w+)\\.action='([^']*eventName=" + Pattern.quote(event) + "[^']*)'")
                .matcher(unescape(page.body));
        assertTrue(page.body, link.find());
        return post(c, link.group(2), fields(page.body, link.group(1)), changes);
    }

    /** Submits the form through a button that sends it to the event. */
    private static Response button(Client c, Response page, String form, String event, Map<String, String> changes) throws Exception
    {
        return post(c, match(page.body, "this\\.form\\.action='([^']*eventName=" + event + ")'"), fields(page.body, form), changes);
    }

    private static Response post(Client c, String url, Map<String, String> values, Map<String, String> changes) throws Exception
    {
        values.putAll(changes);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet())
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        return c.follow(c.post(url, FORM, body.toString()));
    }

    /** The string a page's script gives after the text, its escapes undone. */
    private static String script(String body, String before)
    {
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})|\\\\(.)").matcher(match(body, Pattern.quote(before) + "((?:[^'\\\\]|\\\\.)*)'"));
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) != null ? String.valueOf((char) Integer.parseInt(m.group(1), 16)) : m.group(2)));
        return m.appendTail(sb).toString();
    }

    private static String match(String body, String regex)
    {
        Matcher m = Pattern.compile(regex).matcher(unescape(body));
        assertTrue(body, m.find());
        return m.group(1);
    }

    /** The page from the text on. */
    private static String after(String body, String text)
    {
        assertTrue(body, body.contains(text));
        return body.substring(body.indexOf(text));
    }

    /** The values a browser sends for the named form: its selects, inputs and text areas. */
    private static Map<String, String> fields(String body, String form)
    {
        Matcher f = Pattern.compile("<form name=['\"]" + form + "['\"].*?</form>", Pattern.DOTALL).matcher(body);
        assertTrue(body, f.find());
        Map<String, String> values = new LinkedHashMap<String, String>();
        Matcher select = Pattern.compile("<select[^>]*name=['\"]([^'\"]*)['\"][^>]*>(.*?)</select>", Pattern.DOTALL).matcher(f.group());
        while (select.find())
        {
            Matcher option = Pattern.compile("<option[^>]*?value=['\"]([^'\"]*)['\"]([^>]*)>").matcher(select.group(2));
            while (option.find())
                if (!values.containsKey(select.group(1)) || option.group(0).contains("selected"))
                    values.put(select.group(1), unescape(option.group(1)));
        }
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(f.group());
        while (input.find())
        {
            Matcher name = Pattern.compile("name=['\"]([^'\"]*)").matcher(input.group(1));
            Matcher value = Pattern.compile("value=['\"]([^'\"]*)").matcher(input.group(1));
            boolean skip = input.group(1).matches("(?s).*type=['\"](checkbox|radio|submit)['\"].*") && !input.group(1).contains("checked");
            if (name.find() && !skip)
                values.put(name.group(1), value.find() ? unescape(value.group(1)) : "");
        }
        Matcher area = Pattern.compile("<textarea[^>]*name=['\"]([^'\"]*)['\"][^>]*>(.*?)</textarea>", Pattern.DOTALL).matcher(f.group());
        while (area.find())
            values.put(area.group(1), unescape(area.group(2)));
        return values;
    }

    private static String unescape(String s)
    {
        return s.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"");
    }
}
