<%@ page contentType="text/html;charset=UTF-8" errorPage="../../../../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.select.WcmFieldSelect,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider" %>
<%
    // The values of an array data field of the open step: added, changed and removed.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Modify Field");

    WcmEProcessDataProvider eProcessDataProvider = new WcmEProcessDataProvider();
    controller.addDataProvider(eProcessDataProvider);
    controller.registerModule(eProcessDataProvider, "eProcessDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmFieldSelect layout = new WcmFieldSelect();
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
