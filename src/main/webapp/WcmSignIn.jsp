<%@ page contentType="text/html;charset=UTF-8" errorPage="WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.WcmSignInModule" %>
<%
    // The sign-in page of p8controller.xml: the controller gives it no window id.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Sign In");

    WcmSignInModule signIn = new WcmSignInModule();
    controller.registerModule(signIn, "signIn");

    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% signIn.renderJSP(out); %>
</body>
</html>
