<%@ page contentType="text/html;charset=UTF-8" errorPage="WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.SearchForm,
            com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule,
            com.fentanix.wcm.apps.server.ui.list.BrowseListView,
            com.fentanix.wcm.apps.server.ui.list.SearchResultsListView,
            com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider,
            java.net.URLEncoder" %>
<%
    // An object's bookmark: a folder or stored search opens in Browse as the root of the navigation;
    // a search template shows its form and the results of its run; a document (or any other object)
    // opens its content.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);
    controller.getHeaderModule().setTitle("Browse");

    String objectType = controller.getPageParameter("objectType");
    boolean template = "searchtemplate".equals(objectType);
    boolean container = "folder".equals(objectType) || "storedsearch".equals(objectType);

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
    layout.setTabBarSelection("browse");
    layout.setAddContextMenu(true);
    if (container)
    {
        BrowseNavigation navigation = new BrowseNavigation();
        navigation.setRootFromPageParameters(true);
        navigation.setBookmarkPage(true);
        navigation.setShowPrintView(true);
        layout.addModule(navigation, "browseNavigation");
        // named as the navigation's print view link names it on the bookmark page
        layout.addModule(new BrowseListView(), "contents");
    }
    if (template)
    {
        SearchForm searchForm = new SearchForm();
        searchForm.setInitializeFromPageParams(true);
        layout.addModule(searchForm, "searchForm");
        layout.addModule(new SearchResultsListView(), "listView");
    }
    controller.registerModule(layout, "layout");

    if (!controller.handleEvent(application, request, response))
        return;
    if (!container && !template)
    {
        StringBuilder content = new StringBuilder("getContent?objectType=" + URLEncoder.encode(objectType, "UTF-8"));
        for (String name : new String[] { "objectStoreName", "id", "vsId" })
            if (request.getParameter(name) != null)
                content.append('&').append(name).append('=').append(URLEncoder.encode(request.getParameter(name), "UTF-8"));
        response.sendRedirect(content.toString());
        return;
    }
%>
<html>
<head>
<% controller.getHeaderModule().render(out); %>
</head>
<body>
<% layout.render(out); %>
</body>
</html>
