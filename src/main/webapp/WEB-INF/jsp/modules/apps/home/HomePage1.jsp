<%@ page trimDirectiveWhitespaces="true" %>
<%
    // The portal page in home skin 1 (PortalModule: page view).
    int skin = 1;
    String view = "page";
%>
<%@ include file="HomePortlets.jspf" %>
