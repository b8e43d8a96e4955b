<%@ page trimDirectiveWhitespaces="true"
    import="java.net.URLEncoder,
            java.util.Locale,
            com.fentanix.wcm.apps.server.ui.WcmAuthorModule,
            com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig,
            com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration,
            com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
            com.fentanix.wcm.toolkit.util.WcmString" %>
<%
    // The Author page's advanced tools: add or modify entry templates, and the search and publish
    // designers, which the hidden coordinator applet opens in their own windows. The applet's
    // parameters are those the designer applets read: the session they reach the repository
    // through (tunnel, session cookie), the preferences, the locale and the help address.
    WcmAuthorModule.WcmAdvancedModule advanced = (WcmAuthorModule.WcmAdvancedModule) request.getAttribute("currentModule");
    Locale locale = advanced.getController().getClientLocale();
    String base = advanced.getBasePath();
    WcmWorkplaceConfig workplaceConfig = WcmWorkplaceConfig.getInstance(advanced.getController());
    String[][] params = {
        { "token", advanced.getDataStore().getServerCredentials().getUserId() },
        { "sessionId", "JSESSIONID=" + session.getId() },
        { "sessionTunnelURL", base + "/ceTunnel" },
        { "baseURL", base + "/" },
        { "sitePreferences", URLEncoder.encode(workplaceConfig.getSitePrefs().toXML(), "UTF-8") },
        { "defaultPrefsObjects", URLEncoder.encode(WcmWorkplaceConfig.getDefaultPrefsObjects().toXML(), "UTF-8") },
        { "browserlocale", "language=" + locale.getLanguage() + ",country=" + locale.getCountry() },
        { "documentServerURL", WcmConfiguration.getBootstrapPrefs().getDocumentationServer() },
    };
%>
<applet name="coordinator" code="com.fentanix.wcm.toolkit.client.util.WcmCoordinatorApplet" codebase="<%= base %>/" width="1" height="1">
<% for (int i = 0; i < params.length; i++) if (params[i][1] != null && params[i][1].length() > 0) { %>
<param name="<%= params[i][0] %>" value="<%= WcmEncodingUtil.encodeHTML(params[i][1]) %>">
<% } %>
</applet>
<%
    WcmAuthorModule.renderAuthorLink(base + "/operations/WcmSelectEntryType.jsp?mode=Add", "images/author/EntryTemplate32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddEntryTemplate", "Add Entry Template"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddEntryTemplateDesc", "Design an entry template for adding documents, folders or custom objects, or for declaring records."), out);
    WcmAuthorModule.renderAuthorLink(base + "/operations/WcmSelectEntryType.jsp?mode=Modify", "images/author/EntryTemplate32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.ModifyEntryTemplate", "Modify Entry Template"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.ModifyEntryTemplateDesc", "Select an entry template and change it."), out);
    WcmAuthorModule.renderAuthorLink("javascript:document.coordinator.doShowSearchApplication();", "images/author/SearchDesigner32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.SearchDesigner", "Search Designer"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.SearchDesignerDesc", "Design search templates."), out);
    WcmAuthorModule.renderAuthorLink("javascript:document.coordinator.doShowPublishApplication();", "images/author/PublishDesigner32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.PublishDesigner", "Publish Designer"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.PublishDesignerDesc", "Design publish templates."), out);
%>
