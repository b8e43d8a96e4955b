<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.operation.WcmWorkflowTransferOperation,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider" %>
<%
    // Transfer Workflow: the document's workflow definition transferred to the workflow engine, under its name or another.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Transfer Workflow");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmEProcessDataProvider eProcessDataProvider = new WcmEProcessDataProvider();
    controller.addDataProvider(eProcessDataProvider);
    controller.registerModule(eProcessDataProvider, "eProcessDataProvider");

    WcmSearchDataProvider searchDataProvider = new WcmSearchDataProvider();
    controller.addDataProvider(searchDataProvider);
    controller.registerModule(searchDataProvider, "searchDataProvider");

    WcmWorkflowTransferOperation layout = new WcmWorkflowTransferOperation();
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
