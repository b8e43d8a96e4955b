<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.info.form.RegionProcessor,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" %>
<%
    // A form shown in the regions of its policy's layout (processorType document, launch or step; formUrl: the form's own page, shown in the form region).
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    RegionProcessor regions = new RegionProcessor();
    controller.registerModule(regions, "regions");

    if (!controller.handleEvent(application, request, response))
        return;
    controller.getHeaderModule().setTitle(regions.getTitle());
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% regions.render(out); %>
</body>
</html>
