<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.list.TasksListViewContainer,
            com.fentanix.wcm.apps.server.ui.nav.TasksNavigation,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
            com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider" %>
<%
    // The Inbox portlet, included in a home page: the work items of the user's inbox, under a
    // controller named by the portlet's id (controllerName).
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.setName(request.getParameter("controllerName"));
    controller.configurePage(application, request);

    WcmEProcessDataProvider eProcessDataProvider = new WcmEProcessDataProvider();
    controller.addDataProvider(eProcessDataProvider);
    controller.registerModule(eProcessDataProvider, "eProcessDataProvider");

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    // the navigation, not shown, selects the user's inbox for the list, as on the Tasks page
    controller.registerModule(new TasksNavigation(), "tasksNavigation");
    TasksListViewContainer inbox = new TasksListViewContainer();
    controller.registerModule(inbox, "tasksListViewContainer");

    if (!controller.handleEvent(application, request, response))
        return;
    inbox.renderJSP(out);
%>
