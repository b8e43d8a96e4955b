<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%
    // Closes a popup window; with refreshUrl, its opener first goes to that URL, with the values
    // the popup hands back (the other parameters, but the popup's windowId) added to it.
    String refreshUrl = request.getParameter("refreshUrl");
    for (java.util.Enumeration names = request.getParameterNames(); refreshUrl != null && names.hasMoreElements();) {
        String name = (String) names.nextElement();
        if (!name.equals("refreshUrl") && !name.equals("windowId"))
            refreshUrl += (refreshUrl.indexOf('?') < 0 ? "?" : "&") + name + "=" + java.net.URLEncoder.encode(request.getParameter(name), "UTF-8");
    }
%>
<html>
<head>
<script>
<% if (refreshUrl != null && refreshUrl.length() > 0) { %>
if (window.opener)
    window.opener.location = '<%= refreshUrl.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c") %>';
<% } %>
window.close();
</script>
</head>
<body>
</body>
</html>
