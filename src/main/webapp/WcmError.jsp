<%@ page contentType="text/html;charset=UTF-8" isErrorPage="true" trimDirectiveWhitespaces="true"
    import="com.fentanix.wcm.toolkit.server.ui.WcmErrorMessageBox,
            com.fentanix.wcm.toolkit.server.util.FrameworkException,
            com.fentanix.wcm.toolkit.server.util.WcmDataStore" %>
<%
    // The error page of p8controller.xml: shows the exception a page threw, or else the last one
    // the controller kept (a failed sign-in, for instance).
    WcmDataStore dataStore = WcmDataStore.get(application, request);
    Throwable error = exception;
    if (error == null)
        error = (Throwable) dataStore.getValue("global.WcmError.lastException");
%>
<html>
<head>
<title>Error</title>
</head>
<body>
<%
    if (error instanceof FrameworkException)
        ((FrameworkException) error).renderErrorMessageBox(request, out);
    else if (error != null)
        new WcmErrorMessageBox(request, dataStore, error).render(out);
%>
</body>
</html>
