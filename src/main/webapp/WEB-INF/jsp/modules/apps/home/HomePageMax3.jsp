<%@ page trimDirectiveWhitespaces="true" %>
<%
    // The portal page in home skin 3 (PortalModule: max view).
    int skin = 3;
    String view = "max";
%>
<%@ include file="HomePortlets.jspf" %>
