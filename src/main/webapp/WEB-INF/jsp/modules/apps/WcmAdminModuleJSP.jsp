<%@ page trimDirectiveWhitespaces="true"
    import="java.awt.Dimension,
            java.util.Locale,
            com.fentanix.wcm.apps.server.ui.WcmAdminModule,
            com.fentanix.wcm.apps.server.ui.WcmAuthorModule,
            com.fentanix.wcm.apps.server.util.AppletConfig,
            com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig,
            com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
            com.fentanix.wcm.toolkit.util.WcmString" %>
<%
    // The Admin page's links: the site preferences, the workflow system's Process Administrator
    // and Process Configuration Console (applets installed with that system, their code as its
    // installation sets it in appletParameters.properties, opened in a window of their size with
    // the connection point and the locale), and the site's admin links.
    WcmAdminModule admin = (WcmAdminModule) request.getAttribute("currentModule");
    Locale locale = admin.getController().getClientLocale();
    String base = admin.getBasePath();
    String router = WcmWorkplaceConfig.getInstance(admin.getController()).getSitePrefs().getConnectionPoint();
    String[][] applets = {
        { WcmAdminModule.processAdministrator,
          WcmString.localize(locale, "server.WcmAdminModuleJSP.ProcessAdministrator", "Process Administrator"),
          WcmString.localize(locale, "server.WcmAdminModuleJSP.ProcessAdministratorDesc", "Find and change the work items and workflows in progress.") },
        { WcmAdminModule.processConfigurationConsole,
          WcmString.localize(locale, "server.WcmAdminModuleJSP.ProcessConfigurationConsole", "Process Configuration Console"),
          WcmString.localize(locale, "server.WcmAdminModuleJSP.ProcessConfigurationConsoleDesc", "Configure the workflow system's queues, rosters and event logs.") },
    };
%>
<script>
function openAdminApplet(name, width, height)
{
    var w = window.open('', name, 'width=' + width + ',height=' + height + ',resizable=yes');
    w.document.write(document.getElementById(name).text);
    w.document.close();
}
</script>
<%
    WcmAuthorModule.renderAuthorLink(base + "/WcmSitePreferences.jsp?returnUrl=" + WcmEncodingUtil.encodeURL(base + "/WcmAdmin.jsp"), "images/admin/SitePreferences32.gif",
        WcmString.localize(locale, "server.WcmAdminModuleJSP.SitePreferences", "Site Preferences"),
        WcmString.localize(locale, "server.WcmAdminModuleJSP.SitePreferencesDesc", "Set the preferences of all the users of this site."), out);
    for (int i = 0; i < applets.length; i++) {
        Dimension size = admin.getAppletDimension(applets[i][0]);
        String code = AppletConfig.getValue(AppletConfig.CODE_PARAM, applets[i][0]);
%>
<script type="text/html" id="<%= applets[i][0] %>">
<applet name="<%= applets[i][0] %>" code="<%= code == null ? "" : code %>" codebase="<%= base %>/" width="<%= size.width %>" height="<%= size.height %>">
<param name="router" value="<%= WcmEncodingUtil.encodeHTML(router == null ? "" : router) %>">
<param name="browserlocale" value="language=<%= locale.getLanguage() %>,country=<%= locale.getCountry() %>">
</applet>
</script>
<%
        WcmAuthorModule.renderAuthorLink("javascript:openAdminApplet('" + applets[i][0] + "', " + size.width + ", " + size.height + ");",
            "images/admin/" + applets[i][0] + "32.gif", applets[i][1], applets[i][2], out);
    }
    WcmAuthorModule.renderAdditionalLinks(admin.filterByView("admin"), out, admin);
%>
