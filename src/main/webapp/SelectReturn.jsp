<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" import="java.net.URLEncoder, java.util.Enumeration" %>
<%
    // Where a chooser opened in the same window hands back its choice: goes to refreshUrl with the
    // chosen object's parameters.
    StringBuilder url = new StringBuilder(request.getParameter("refreshUrl"));
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); )
    {
        String name = (String) names.nextElement();
        if (name.equals("refreshUrl") || name.startsWith("windowId"))
            continue;
        String[] values = request.getParameterValues(name);
        for (int i = 0; i < values.length; i++)
            url.append(url.indexOf("?") < 0 ? '?' : '&').append(name).append('=').append(URLEncoder.encode(values[i], "UTF-8"));
    }
    response.sendRedirect(url.toString());
%>
