<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.info.StepInfo,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider" %>
<%
    // A step's attachments, workflow groups and milestones (mode: which of them).
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Step Information");

    WcmEProcessDataProvider eProcessDataProvider = new WcmEProcessDataProvider();
    controller.addDataProvider(eProcessDataProvider);
    controller.registerModule(eProcessDataProvider, "eProcessDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    StepInfo stepInfo = new StepInfo();
    controller.registerModule(stepInfo, "stepInfo");

    if (!controller.handleEvent(application, request, response))
        return;
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% stepInfo.render(out); %>
</body>
</html>
