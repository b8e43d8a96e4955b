<%@ page contentType="text/html;charset=UTF-8" errorPage="WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.portal.apps.server.controller.WcmWorkplacePortalController,
            com.fentanix.wcm.apps.server.presentation.util.DateTimeControl,
            com.fentanix.wcm.apps.server.ui.PortalModule,
            com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider" %>
<%
    // The Home (My Workplace) page: the user's portal pages and the group pages of the user's
    // roles, one per tree node, each showing its portlets in the layout of the user's home skin.
    WcmWorkplacePortalController controller = new WcmWorkplacePortalController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("My Workplace");
    // the calendar of the date fields of a Search portlet, which is included after the head is written
    DateTimeControl.includeHeaders(controller, null);

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmWorkplaceLayoutModule layout = new WcmWorkplaceLayoutModule();
    layout.setTabBarSelection("home");
    layout.setAddContextMenu(true);
    PortalModule portal = new PortalModule();
    portal.setTree(layout.getAnchorTree());
    layout.addModule(portal, "portal");
    controller.registerModule(layout, "layout");

    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% layout.render(out); %>
</body>
</html>
