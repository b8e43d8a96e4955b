<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.operation.WcmConfirmOperation,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider" %>
<%
    // The confirmation after an operation (add, check in, declare, ...), or a prompt given by the page parameters.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Confirm");

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    // the workflow data provider that Launch (and OK's automatic launch) starts the entry template's workflow with
    WcmEProcessDataProvider eProcessDataProvider = new WcmEProcessDataProvider();
    controller.addDataProvider(eProcessDataProvider);
    controller.registerModule(eProcessDataProvider, "eProcessDataProvider");

    WcmConfirmOperation layout = new WcmConfirmOperation();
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
