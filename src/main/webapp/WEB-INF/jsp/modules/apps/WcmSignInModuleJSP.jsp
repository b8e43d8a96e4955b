<%@ page trimDirectiveWhitespaces="true"
    import="java.util.Locale,
            com.fentanix.wcm.apps.server.ui.WcmSignInModule,
            com.fentanix.wcm.toolkit.util.WcmEncodingUtil" %>
<%
    // The sign-in form of WcmSignInModule: user and password, posted to the module's SignIn
    // event together with the origin fields the module carries over.
    WcmSignInModule signIn = (WcmSignInModule) request.getAttribute("currentModule");
    Locale locale = signIn.getController().getClientLocale();
    String errorMessage = signIn.getErrorMessage();
%>
<%= signIn.getEventFormTag("POST") %>
<%= signIn.getEventFormFields("SignIn", null, null, null) %>
<%= signIn.getHiddenFields() %>
<table border="0">
<tr>
<td align="right"><%= WcmSignInModule.USER_LABEL.toString(locale) %></td>
<td><input name="userId" type="text" value="<%= WcmEncodingUtil.encodeHTML(signIn.getLastUser()) %>" size="32"></td>
</tr>
<tr>
<td align="right"><%= WcmSignInModule.PASSWORD_LABEL.toString(locale) %></td>
<td><input name="password" type="password" size="32"></td>
</tr>
<tr>
<td></td>
<td><input type="submit" value="<%= WcmSignInModule.SUBMIT_LABEL.toString(locale) %>"></td>
</tr>
</table>
</form>
<% if (errorMessage != null) { %>
<p>
<%= WcmSignInModule.ERR_LABEL.toString(locale) %>
<%= errorMessage %>
<% if (signIn.isTokenException() || signIn.isSessionLocal()) { %>
<a href="<%= WcmEncodingUtil.encodeHTML(signIn.getErrorPage()) %>">Click here</a> for details.
<% } %>
</p>
<% } %>
