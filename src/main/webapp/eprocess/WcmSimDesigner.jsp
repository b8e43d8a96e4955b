<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.AppletModule,
            com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
            java.util.Enumeration" %>
<%
    // The Process Simulation Designer: its applet's tag (applet settings "WcmSimDesigner" in appletParameters.properties) with
    // the parameters the content servlet hands this page for the simulation scenario the content servlet opens here (its mime type's page): object store, id, version series, ...
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Process Simulation Designer");

    AppletModule designer = new AppletModule();
    designer.setConfigurationName("WcmSimDesigner");
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); )
    {
        String name = (String) names.nextElement();
        designer.setAppletParameter(WcmEncodingUtil.encodeHTML(name), WcmEncodingUtil.encodeHTML(request.getParameter(name)));
    }
    controller.registerModule(designer, "designer");

    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
<script>
// The applet module writes the applet's tag for Internet Explorer through this.
function write(html) { document.write(html); }
// The applet module calls this after the applet's tag: the applet fills the window.
function resizeApplet()
{
    var applet = document.getElementsByName('designer')[0];
    if (applet)
    {
        applet.width = document.body.clientWidth;
        applet.height = document.body.clientHeight;
    }
}
</script>
</head>
<body>
<% designer.render(out); %>
</body>
</html>
