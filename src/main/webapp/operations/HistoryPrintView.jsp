<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.HistoryPrintViewModule,
            com.fentanix.wcm.toolkit.server.dp.HistoryDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" %>
<%
    // The printable view of an object's history (the history page's "Printable View").
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("History");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    HistoryDataProvider historyDataProvider = new HistoryDataProvider();
    controller.addDataProvider(historyDataProvider);
    controller.registerModule(historyDataProvider, "historyDataProvider");

    HistoryPrintViewModule printView = new HistoryPrintViewModule();
    controller.registerModule(printView, "printView");

    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% printView.render(out); %>
</body>
</html>
