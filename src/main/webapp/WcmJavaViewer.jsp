<%@ page contentType="text/html;charset=UTF-8" errorPage="WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.AppletModule,
            com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
            java.util.Enumeration" %>
<%
    // The image viewer: the viewer applet's tag (applet settings "WcmJavaViewer" in appletParameters.properties)
    // with the parameters the content servlet hands this page (document, object store, docName, ...).
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Viewer");

    AppletModule viewer = new AppletModule();
    viewer.setConfigurationName("WcmJavaViewer");
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); )
    {
        String name = (String) names.nextElement();
        viewer.setAppletParameter(WcmEncodingUtil.encodeHTML(name), WcmEncodingUtil.encodeHTML(request.getParameter(name)));
    }
    controller.registerModule(viewer, "viewer");

    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
<script>
// The applet module calls this after the applet's tag: the applet fills the window.
function resizeApplet()
{
    var applet = document.getElementsByName('viewer')[0];
    if (applet)
    {
        applet.width = document.body.clientWidth;
        applet.height = document.body.clientHeight;
    }
}
</script>
</head>
<body>
<% viewer.render(out); %>
</body>
</html>
