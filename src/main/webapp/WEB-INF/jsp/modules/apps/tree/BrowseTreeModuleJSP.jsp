<%@ page import="com.fentanix.wcm.toolkit.server.base.WcmUiModule" %>
<%
    // The browse tree (BrowseTreeModule): its scripts and items, as the module writes them.
    ((WcmUiModule) request.getAttribute("currentModule")).render(out);
%>
