<%@ page contentType="text/html;charset=UTF-8" errorPage="/WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmISController,
            com.fentanix.wcm.apps.server.ui.WcmISSignInModule" %>
<%
    // The sign-in page of WcmISController: the user and password of the image server whose
    // documents the page that sent the user here asked for.
    WcmISController controller = new WcmISController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Sign In");

    WcmISSignInModule signIn = new WcmISSignInModule();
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
