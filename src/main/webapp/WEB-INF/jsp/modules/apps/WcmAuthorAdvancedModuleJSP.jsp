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
    WcmAuthorModule.renderAuthorLink(base + "/operations/WcmSelectEntryType.jsp?mode=Add&windowIdMode=CREATE_POPUP", "images/author/EntryTemplate32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddEntryTemplate", "Add Entry Template"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddEntryTemplateDesc", "Design an entry template for adding documents, folders or custom objects, or for declaring records."), true, out, 800, 600);
    WcmAuthorModule.renderAuthorLink(base + "/operations/WcmSelectEntryType.jsp?mode=Modify&windowIdMode=CREATE_POPUP", "images/author/EntryTemplate32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.ModifyEntryTemplate", "Modify Entry Template"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.ModifyEntryTemplateDesc", "Select an entry template and change it."), true, out, 800, 600);
    String authorPage = WcmEncodingUtil.encodeURL(base + "/WcmAuthor.jsp");
    // the subscription wizards close their own window when done, and their workflow chooser reports back to it
    WcmAuthorModule.renderAuthorLink(base + "/wizards/WcmWorkflowSubscription.jsp?op=StartWizard&windowIdMode=CREATE_POPUP", "images/author/WorkflowSubscription32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddWorkflowSubscription", "Add Workflow Subscription"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddWorkflowSubscriptionDesc", "Launch a workflow when an event happens to the objects of a class."), true, out, 800, 600);
    WcmAuthorModule.renderAuthorLink(base + "/wizards/WcmWorkflowSubscription.jsp?op=ModifyWizard&windowIdMode=CREATE_POPUP", "images/author/WorkflowSubscription32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.ModifyWorkflowSubscription", "Modify Workflow Subscription"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.ModifyWorkflowSubscriptionDesc", "Select a workflow subscription and change it."), true, out, 800, 600);
    WcmAuthorModule.renderAuthorLink(base + "/operations/WcmDeleteSubscription.jsp?op=DeleteWizard&returnUrl=" + authorPage, "images/author/WorkflowSubscription32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.DeleteWorkflowSubscription", "Delete Workflow Subscription"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.DeleteWorkflowSubscriptionDesc", "Select a workflow subscription and delete it."), out);
    // the form policy wizards, each in its own window, which their choosers' pop-ups report back to
    WcmAuthorModule.renderAuthorLink(base + "/wizards/DocumentManager.jsp?op=StartWizard&mode=ADD&windowIdMode=CREATE_POPUP", "images/author/FormPolicy32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddDocumentPolicy", "Add Document Policy"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddDocumentPolicyDesc", "Design a policy that saves a form template's data as documents."), true, out, 800, 600);
    WcmAuthorModule.renderAuthorLink(base + "/wizards/WorkflowManager.jsp?op=StartWizard&mode=ADD&windowIdMode=CREATE_POPUP", "images/author/FormPolicy32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddWorkflowPolicy", "Add Workflow Policy"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.AddWorkflowPolicyDesc", "Design a policy that runs a workflow on a form template's data."), true, out, 800, 600);
    WcmAuthorModule.renderAuthorLink("javascript:document.coordinator.doShowSearchApplication();", "images/author/SearchDesigner32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.SearchDesigner", "Search Designer"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.SearchDesignerDesc", "Design search templates."), out);
    WcmAuthorModule.renderAuthorLink("javascript:document.coordinator.doShowPublishApplication();", "images/author/PublishDesigner32.gif",
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.PublishDesigner", "Publish Designer"),
        WcmString.localize(locale, "server.WcmAuthorAdvancedModuleJSP.PublishDesignerDesc", "Design publish templates."), out);
%>
