<%@ page contentType="text/html;charset=UTF-8" errorPage="/WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.WcmSimpleSearchPage,
            com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider" %>
<%
    // The My Search page: a search by the user's own query settings, for documents, folders or custom objects.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("My Search");

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmSearchDataProvider searchDataProvider = new WcmSearchDataProvider();
    controller.addDataProvider(searchDataProvider);
    controller.registerModule(searchDataProvider, "searchDataProvider");

    WcmWorkplaceLayoutModule layout = new WcmWorkplaceLayoutModule();
    layout.setTabBarSelection("mySearch");
    layout.setAddContextMenu(true);
    layout.addModule(new WcmSimpleSearchPage(), "mySearch");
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
