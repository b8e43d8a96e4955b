<%@ page contentType="text/html;charset=UTF-8" errorPage="/WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.operation.WcmSelectEntryTypeOperation,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider" %>
<%
    // The entry template designer's first step: the type of the template to add, or the template to modify.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Entry Template Type");

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmSearchDataProvider searchDataProvider = new WcmSearchDataProvider();
    controller.addDataProvider(searchDataProvider);
    controller.registerModule(searchDataProvider, "searchDataProvider");

    WcmSelectEntryTypeOperation layout = new WcmSelectEntryTypeOperation();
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
