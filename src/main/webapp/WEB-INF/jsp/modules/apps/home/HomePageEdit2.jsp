<%@ page trimDirectiveWhitespaces="true" %>
<%
    // The portal page in home skin 2 (PortalModule: edit view).
    int skin = 2;
    String view = "edit";
%>
<%@ include file="HomePortlets.jspf" %>
