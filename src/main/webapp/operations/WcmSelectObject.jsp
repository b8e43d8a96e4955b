<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.operation.select.SelectOperation,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider" %>
<%
    // Chooses an object by browsing, from the shortcuts or by searching, for the page that opened this pop-up.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Select Item");

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmSearchDataProvider searchDataProvider = new WcmSearchDataProvider();
    controller.addDataProvider(searchDataProvider);
    controller.registerModule(searchDataProvider, "searchDataProvider");

    SelectOperation operation = new SelectOperation();
    controller.registerModule(operation, "selectObject");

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
