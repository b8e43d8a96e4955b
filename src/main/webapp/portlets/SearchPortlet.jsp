<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.presentation.ui.HeaderModule,
            com.fentanix.wcm.apps.server.ui.SearchModule,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider" %>
<%
    // The Search portlet, included in a home page: the simple search or a search template with
    // its results, under a controller named by the portlet's id (controllerName).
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

    SearchModule search = new SearchModule();
    controller.registerModule(search, "search");

    if (!controller.handleEvent(application, request, response))
        return;
    search.renderJSP(out);
%>
