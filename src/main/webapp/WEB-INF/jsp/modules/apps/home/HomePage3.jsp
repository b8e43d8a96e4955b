<%@ page trimDirectiveWhitespaces="true" %>
<%
    // The portal page in home skin 3 (PortalModule: page view).
    int skin = 3;
    String view = "page";
%>
<%@ include file="HomePortlets.jspf" %>
