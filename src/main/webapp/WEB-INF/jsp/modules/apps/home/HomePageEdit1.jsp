<%@ page trimDirectiveWhitespaces="true" %>
<%
    // The portal page in home skin 1 (PortalModule: edit view).
    int skin = 1;
    String view = "edit";
%>
<%@ include file="HomePortlets.jspf" %>
