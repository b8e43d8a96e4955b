<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.presentation.ui.HeaderModule,
            com.fentanix.wcm.apps.server.ui.list.BrowseListView,
            com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider" %>
<%
    // The Browse portlet, included in a home page: the object stores, their folders and the
    // folders' contents, under a controller named by the portlet's id (controllerName).
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.setName(request.getParameter("controllerName"));
    controller.configurePage(application, request);
    // the home page that includes the portlet has the menus its rows' Actions links open
    ((HeaderModule) controller.getHeaderModule()).setIncludeContextMenu(true);

    WcmNavigationDataProvider navigationDataProvider = new WcmNavigationDataProvider();
    controller.addDataProvider(navigationDataProvider);
    controller.registerModule(navigationDataProvider, "navigationDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    WcmSearchDataProvider searchDataProvider = new WcmSearchDataProvider();
    controller.addDataProvider(searchDataProvider);
    controller.registerModule(searchDataProvider, "searchDataProvider");

    BrowseNavigation navigation = new BrowseNavigation();
    controller.registerModule(navigation, "browseNavigation");
    BrowseListView contents = new BrowseListView();
    controller.registerModule(contents, "folderContents");

    if (!controller.handleEvent(application, request, response))
        return;
    navigation.render(out);
    contents.render(out);
%>
