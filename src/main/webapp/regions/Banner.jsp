<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.banner.WcmPageBanner" %>
<%
    // The banner region of a form's layout (a form policy's Layout Properties): the banner, the user and the date.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Banner");

    WcmPageBanner banner = new WcmPageBanner();
    banner.setVisibleLinks(false, false, false, false);
    controller.registerModule(banner, "banner");

    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% banner.render(out); %>
</body>
</html>
