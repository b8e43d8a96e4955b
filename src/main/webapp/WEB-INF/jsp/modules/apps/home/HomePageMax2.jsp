<%@ page trimDirectiveWhitespaces="true" %>
<%
    // The portal page in home skin 2 (PortalModule: max view).
    int skin = 2;
    String view = "max";
%>
<%@ include file="HomePortlets.jspf" %>
