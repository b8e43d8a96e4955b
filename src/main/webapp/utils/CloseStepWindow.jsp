<%@ page contentType="text/html;charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%
    // Closes a step processor's window; with refreshUrl, its opener (the task list) first goes to that URL.
    // A form step processor sends its opener here: the task list, with no opener, goes to that URL itself and stays open.
    String refreshUrl = request.getParameter("refreshUrl");
%>
<html>
<head>
<script>
<% if (refreshUrl != null && refreshUrl.length() > 0) { %>
if (window.opener)
    window.opener.location = '<%= refreshUrl.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c") %>';
else
    window.location.replace('<%= refreshUrl.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c") %>');
<% } %>
if (window.opener)
    window.close();
</script>
</head>
<body>
</body>
</html>
