<%@ page contentType="text/html;charset=UTF-8" errorPage="/WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.portal.apps.server.controller.WcmWorkplacePortalController,
            com.fentanix.wcm.apps.server.ui.operation.prefs.PrefPortalPagePreviewOperation,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider" %>
<%
    // A group or site portal page as its users will see it.
    WcmWorkplacePortalController controller = new WcmWorkplacePortalController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Preview and Setup");

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    PrefPortalPagePreviewOperation operation = new PrefPortalPagePreviewOperation();
    controller.registerModule(operation, "PrefPortalPagePreviewOperation");

    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% operation.render(out); %>
</body>
</html>
