<%@ page trimDirectiveWhitespaces="true"
    import="java.util.Locale,
            com.fentanix.wcm.apps.server.ui.WcmAuthorModule,
            com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
            com.fentanix.wcm.toolkit.util.WcmString" %>
<%
    // The Author page's general tools: publish the selected document (or select one), add a
    // document, folder or custom object with an entry template, and the checkout list.
    WcmAuthorModule.WcmGeneralModule general = (WcmAuthorModule.WcmGeneralModule) request.getAttribute("currentModule");
    Locale locale = general.getController().getClientLocale();
    String title = WcmEncodingUtil.encodeHTML(general.getTitle());
    WcmAuthorModule.renderAuthorLink(general.getSelectionUrl(), "images/author/Publish32.gif",
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.Publish", "Publish Document"),
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.PublishDesc", "Select a document and publish it with a publish template. Selected document: {0}", title), out);
    if (general.isObjectSelected())
        WcmAuthorModule.renderAuthorLink(general.getPublishUrl(), "images/author/Publish32.gif",
            WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.PublishSelected", "Publish {0}", title),
            WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.PublishSelectedDesc", "Publish or republish the selected document."), out);
    WcmAuthorModule.renderAuthorLink(general.getEntryTemplateSelectionUrl("document"), "images/author/AddDocument32.gif",
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.AddDocument", "Add Document Using a Template"),
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.AddDocumentDesc", "Select a document entry template and add a document with it."), true, out, 800, 600);
    WcmAuthorModule.renderAuthorLink(general.getEntryTemplateSelectionUrl("folder"), "images/author/AddFolder32.gif",
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.AddFolder", "Add Folder Using a Template"),
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.AddFolderDesc", "Select a folder entry template and add a folder with it."), true, out, 800, 600);
    WcmAuthorModule.renderAuthorLink(general.getEntryTemplateSelectionUrl("customobject"), "images/author/AddCustomObject32.gif",
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.AddCustomObject", "Add Custom Object Using a Template"),
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.AddCustomObjectDesc", "Select a custom object entry template and add a custom object with it."), true, out, 800, 600);
    WcmAuthorModule.renderAuthorLink(general.getCheckoutListSelectionUrl(), "images/author/CheckoutList32.gif",
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.CheckoutList", "Checkout List"),
        WcmString.localize(locale, "server.WcmAuthorGeneralModuleJSP.CheckoutListDesc", "List the documents you have checked out."), true, out, 800, 600);
%>
