<%@ page trimDirectiveWhitespaces="true" %>
<%
    // The portal page in home skin 1 (PortalModule: max view).
    int skin = 1;
    String view = "max";
%>
<%@ include file="HomePortlets.jspf" %>
