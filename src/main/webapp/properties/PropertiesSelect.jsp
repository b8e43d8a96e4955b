<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.select.PropertiesSelect,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" %>
<%
    // A value of a property for a desktop application: goes on to the page that picks it, which returns here.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Select Values");

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    PropertiesSelect select = new PropertiesSelect();
    controller.registerModule(select, "propertiesSelect");

    if (!controller.handleEvent(application, request, response))
        return;
    if (controller.peekNewPageParameters())
    {
        select.sendRedirect(response);
        return;
    }
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
</body>
</html>
