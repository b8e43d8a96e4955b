<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController" %>
<%
    // Keeps the session of a client window alive (WcmBannerBar loads it in a hidden frame): the
    // page asks again every ten minutes.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head><meta http-equiv="refresh" content="600"></head>
<body></body>
</html>
