<%@ page trimDirectiveWhitespaces="true" %>
<%
    // The portal page in home skin 2 (PortalModule: page view).
    int skin = 2;
    String view = "page";
%>
<%@ include file="HomePortlets.jspf" %>
