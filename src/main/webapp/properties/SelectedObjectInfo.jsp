<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.info.WcmSelectedObjectInfo,
            com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider,
            com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider" %>
<%
    // An object's properties for a client to pick from (integration command 3020, selectProperties).
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Select Properties");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmSearchDataProvider searchDataProvider = new WcmSearchDataProvider();
    controller.addDataProvider(searchDataProvider);
    controller.registerModule(searchDataProvider, "searchDataProvider");

    CompoundDocumentDataProvider compoundDocumentDataProvider = new CompoundDocumentDataProvider();
    controller.addDataProvider(compoundDocumentDataProvider);
    controller.registerModule(compoundDocumentDataProvider, "compoundDocumentDataProvider");

    HistoryDataProvider historyDataProvider = new HistoryDataProvider();
    controller.addDataProvider(historyDataProvider);
    controller.registerModule(historyDataProvider, "historyDataProvider");

    WcmSelectedObjectInfo objectInfo = new WcmSelectedObjectInfo();
    controller.registerModule(objectInfo, "objectInfo");

    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% objectInfo.render(out); %>
</body>
</html>
