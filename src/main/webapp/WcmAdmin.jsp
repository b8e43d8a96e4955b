<%@ page contentType="text/html;charset=UTF-8" errorPage="WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.WcmAdminModule,
            com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule,
            com.fentanix.wcm.apps.server.util.AccessRoles,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.util.WcmException" %>
<%
    // The Admin page: the site preferences, the workflow administration applets and the site's
    // admin links, for the roles the Admin tab is shown to.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Admin");

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmEProcessDataProvider eProcessDataProvider = new WcmEProcessDataProvider();
    controller.addDataProvider(eProcessDataProvider);
    controller.registerModule(eProcessDataProvider, "eProcessDataProvider");

    WcmWorkplaceLayoutModule layout = new WcmWorkplaceLayoutModule();
    layout.setTabBarSelection("admin");
    WcmAdminModule admin = new WcmAdminModule();
    admin.setTree(layout.getAnchorTree());
    layout.addModule(admin, "admin");
    controller.registerModule(layout, "layout");

    if (!controller.handleEvent(application, request, response))
        return;
    if (!WcmWorkplaceLayoutModule.isAdminLinkAvailable(AccessRoles.getInstance(controller.getDataStore())))
        throw new WcmException(controller.getClientLocale(), "server.WcmAdmin.accessDenied",
            "Access Denied: the Admin page is open to the administrators of the application and of the workflow system only");
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% layout.render(out); %>
</body>
</html>
