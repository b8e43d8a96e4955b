<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.operation.WcmSelectFileOperation" %>
<%
    // A UNC file or a URL, assigned to the page that opened this pop-up.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Assign File");

    WcmSelectFileOperation layout = new WcmSelectFileOperation();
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
