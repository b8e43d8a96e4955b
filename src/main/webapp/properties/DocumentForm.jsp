<%@ page contentType="text/html;charset=UTF-8" errorPage="../WcmError.jsp" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.apps.server.controller.WcmWorkplaceController,
            com.fentanix.wcm.apps.server.ui.info.form.DocumentFormModule,
            com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider" %>
<%
    // A form template filled in under its document policy (or on its own, without one): the form writes the whole page.
    WcmWorkplaceController controller = new WcmWorkplaceController();
    controller.configurePage(application, request);

    WcmAuthoringDataProvider authoringDataProvider = new WcmAuthoringDataProvider();
    controller.addDataProvider(authoringDataProvider);
    controller.registerModule(authoringDataProvider, "authoringDataProvider");

    DocumentFormModule documentForm = new DocumentFormModule();
    controller.registerModule(documentForm, "documentForm");

    if (!controller.handleEvent(application, request, response))
        return;
    out.flush();
    documentForm.render(response.getWriter());
%>
