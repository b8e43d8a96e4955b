<%@ page contentType="text/html;charset=UTF-8" errorPage="/WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.operation.WcmSaveOperation,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" %>
<%
    // Saves new content into the reservation of the chosen checked-out document.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Save");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmSaveOperation operation = new WcmSaveOperation();
    controller.registerModule(operation, "save");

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
