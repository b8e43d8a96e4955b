<%@ page contentType="text/html;charset=UTF-8" errorPage="/WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.operation.author.MultiDeleteOperation" %>
<%
    // Deletes the checked objects.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Delete");

    MultiDeleteOperation operation = new MultiDeleteOperation();
    controller.registerModule(operation, "multiDelete");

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
