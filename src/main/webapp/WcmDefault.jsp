<%@ page contentType="text/html;charset=UTF-8" errorPage="WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController" %>
<%
    // The default page of p8controller.xml: after sign-in it sends the user to the home page.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);

    if (!controller.handleEvent(application, request, response))
        return;
    if (controller.onHome(request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
</body>
</html>
