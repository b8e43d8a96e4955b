<%@ page trimDirectiveWhitespaces="true" %>
<%
    // The portal page in home skin 3 (PortalModule: edit view).
    int skin = 3;
    String view = "edit";
%>
<%@ include file="HomePortlets.jspf" %>
