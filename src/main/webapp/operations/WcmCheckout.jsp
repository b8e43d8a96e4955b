<%@ page contentType="text/html;charset=UTF-8" errorPage="/WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.operation.author.CheckoutOperation,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" %>
<%
    // Checks the chosen document out.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Check Out");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    CheckoutOperation operation = new CheckoutOperation();
    controller.registerModule(operation, "checkout");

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
