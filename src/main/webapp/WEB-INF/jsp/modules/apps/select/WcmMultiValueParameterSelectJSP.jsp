<%@ page import="com.fentanix.wcm.apps.server.ui.select.WcmMultiValueParameterSelect,
                 com.fentanix.wcm.toolkit.server.base.WcmModuleInterface,
                 com.fentanix.wcm.toolkit.server.base.WcmUiModule,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowParameter,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.ArrayList" %>
<%
    // The workflow's fields or attachments (WcmMultiValueParameterSelect, type) that a step uses:
    // the available ones and the step's, moved by Add, Add All, Remove and Remove All (by position).
    WcmUiModule module = (WcmUiModule) request.getAttribute("currentModule");
    WcmModuleInterface p = module;
    while (!(p instanceof WcmMultiValueParameterSelect)) p = ((WcmUiModule) p).getParent();
    WcmMultiValueParameterSelect select = (WcmMultiValueParameterSelect) p;
    String form = select.getFormName();
    ArrayList[] lists = { select.getAvailableParameters(), select.getCurrentParameters() };
    String[] names = { "AvailableParameters", "SelectedParameters" };
    String[][] buttons = { { "Add", "Add >" }, { "AddAll", "Add All >>" }, { "Remove", "< Remove" }, { "RemoveAll", "<< Remove All" } };
%>
<form name="<%= form %>" method="POST" action="<%= select.getBaseUrl() %>">
<p>Step: <%= WcmEncodingUtil.encodeHTML(select.getStepName()) %></p>
<table border="0" cellspacing="0" cellpadding="4"><tr>
<% for (int l = 0; l < 2; l++) { %>
<td valign="top"><%= l == 0 ? "Available" : "Selected" %> <%= WcmEncodingUtil.encodeHTML(select.getParameterType()) %>:<br>
<select name="<%= names[l] %>" multiple size="10">
<%  for (int i = 0; lists[l] != null && i < lists[l].size(); i++) { %><option value="<%= i %>"><%= WcmEncodingUtil.encodeHTML(((WcmWorkflowParameter) lists[l].get(i)).getName()) %></option><% } %>
</select></td>
<%  if (l == 0) { %><td valign="middle"><% for (int b = 0; b < buttons.length; b++) { %><a href="<%= select.getFormSubmitUrl(form, buttons[b][0], null) %>"><%= WcmEncodingUtil.encodeHTML(buttons[b][1]) %></a><br><% } %></td><% } %>
<% } %>
</tr></table>
</form>
