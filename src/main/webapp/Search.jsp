<%@ page contentType="text/html;charset=UTF-8" errorPage="WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.SearchModule,
            com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider" %>
<%
    // The Search page: simple search, or a search template with its results.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Search");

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
    layout.setTabBarSelection("search");
    layout.setAddContextMenu(true);
    layout.addModule(new SearchModule(), "search");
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
