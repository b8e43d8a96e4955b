<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.select.SubscribedEventSelect,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" %>
<%
    // The events a workflow subscription listens for, chosen from the object store's event classes.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Select Subscribed Events");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    SubscribedEventSelect layout = new SubscribedEventSelect();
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
