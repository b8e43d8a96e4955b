<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%
    // Sign-out in container (JAAS) mode (WcmController.onSignOut): the container's sign-in is ended
    // too, then the browser goes on to the page sign-out chose.
    request.logout();
    String targetUrl = request.getParameter("targetUrl");
    response.sendRedirect(targetUrl != null ? targetUrl : "WcmDefault.jsp");
%>
