<%@ page import="com.fentanix.wcm.apps.server.ui.select.form.FormTemplatePageSelect,
                 com.fentanix.wcm.toolkit.server.base.WcmModuleInterface,
                 com.fentanix.wcm.toolkit.server.base.WcmUiModule,
                 com.fentanix.wcm.toolkit.server.util.form.PageRef,
                 com.fentanix.wcm.toolkit.server.util.form.ToolbarButton,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.List" %>
<%
    // The display settings of a workflow step's form (FormTemplatePageSelect): the form's pages the step
    // shows (Add, Add All, Remove, Remove All), where the toolbar goes, each button's display, alias and
    // tooltip, Region Settings (the layout properties) and Attachment Settings.
    WcmModuleInterface p = (WcmUiModule) request.getAttribute("currentModule");
    while (!(p instanceof FormTemplatePageSelect)) p = ((WcmUiModule) p).getParent();
    FormTemplatePageSelect select = (FormTemplatePageSelect) p;
    String formName = select.getFormName();
    List available = select.getAvailablePages();
    List displayed = select.getDisplayedPages();
    List commands = select.getToolbarCommands();
    String location = select.getToolbarLocation();
%>
<form name="<%= formName %>" method="POST" action="<%= select.getBaseUrl() %>">
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><td>Step Name:</td><td colspan="2"><%= WcmEncodingUtil.encodeHTML(select.getStepName()) %></td></tr>
<tr><th>Available Pages</th><th></th><th>Displayed Pages</th></tr>
<tr>
<td><select name="AvailablePages" multiple size="6">
<%  for (int i = 0; i < available.size(); i++) { %><option value="<%= i %>"><%= WcmEncodingUtil.encodeHTML(((PageRef) available.get(i)).dispName) %></option>
<%  } %></select></td>
<td>
<a href="<%= select.getFormSubmitUrl(formName, "Add", null) %>">Add</a><br>
<a href="<%= select.getFormSubmitUrl(formName, "AddAll", null) %>">Add All</a><br>
<a href="<%= select.getFormSubmitUrl(formName, "Remove", null) %>">Remove</a><br>
<a href="<%= select.getFormSubmitUrl(formName, "RemoveAll", null) %>">Remove All</a>
</td>
<td><select name="SelectedPages" multiple size="6">
<%  for (int i = 0; i < displayed.size(); i++) { %><option value="<%= i %>"><%= WcmEncodingUtil.encodeHTML(((PageRef) displayed.get(i)).dispName) %></option>
<%  } %></select></td>
</tr>
<tr><td>Toolbar Location:</td><td colspan="2"><select name="TOOLBAR_LOCATION">
<option value="top"<%= "top".equals(location) ? " selected" : "" %>>Top</option>
<option value="bottom"<%= "bottom".equals(location) ? " selected" : "" %>>Bottom</option>
</select></td></tr>
</table>
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><th>Display</th><th>Button</th><th>Alias</th><th>Tooltip</th></tr>
<%  for (int i = 0; i < commands.size(); i++) {
        ToolbarButton button = (ToolbarButton) commands.get(i); %>
<tr>
<td><%  if (button.configDisplay) { %><input type="checkbox" name="<%= button.name %>_DISPLAY" value="1"<%= button.display ? " checked" : "" %>><% } %></td>
<td><%= button.label.toString(request.getLocale()) %></td>
<td><input type="text" name="<%= button.name %>_ALIAS" value="<%= button.alias == null ? "" : button.alias %>"></td>
<td><input type="text" name="<%= button.name %>_TOOLTIP" value="<%= button.tooltip == null ? "" : button.tooltip %>"></td>
</tr>
<%  } %>
</table>
<a href="<%= select.getFormSubmitUrl(formName, "RegionSettings", null) %>">Region Settings</a><%= select.isModified("Regions") ? " (modified)" : "" %>
<a href="<%= select.getFormSubmitUrl(formName, "AttachmentSettings", null) %>">Attachment Settings</a><%= select.isModified("Attachments") ? " (modified)" : "" %>
</form>
