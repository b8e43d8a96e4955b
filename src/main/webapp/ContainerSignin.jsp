<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%
    // The challenge page of container sign-on (ContainerBasedFilter's challengeProxyURI): the container
    // signs the user in to reach it, and the browser goes back to the page it asked for.
    response.sendRedirect(request.getParameter("returnUrl"));
%>
