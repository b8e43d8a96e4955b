<%@ page import="com.fentanix.wcm.apps.server.ui.select.form.DocumentDisplaySettings,
                 com.fentanix.wcm.toolkit.server.base.WcmModuleInterface,
                 com.fentanix.wcm.toolkit.server.base.WcmUiModule,
                 com.fentanix.wcm.toolkit.server.util.form.ToolbarButton,
                 com.fentanix.wcm.toolkit.server.util.prefs.PolicyProcessorPrefs,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.List" %>
<%
    // The display settings of a document policy (DocumentDisplaySettings): the processor, where the
    // toolbar goes, each button's display, alias and tooltip, and Region Settings (the layout properties).
    WcmModuleInterface p = (WcmUiModule) request.getAttribute("currentModule");
    while (!(p instanceof DocumentDisplaySettings)) p = ((WcmUiModule) p).getParent();
    DocumentDisplaySettings settings = (DocumentDisplaySettings) p;
    String formName = settings.getFormName();
    String processor = settings.getSelectedProcessor();
    List processors = settings.getProcessors();
    List commands = settings.getToolbarCommands();
    String location = settings.getToolbarLocation();
%>
<form name="<%= formName %>" method="POST" action="<%= settings.getBaseUrl() %>">
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><td>Form Template:</td><td><%= WcmEncodingUtil.encodeHTML(settings.getFormTemplateName()) %></td></tr>
<tr><td>Processor:</td><td><select name="DOCUMENT_PROCESSOR">
<option value="Form (FileNet)">Form (FileNet)</option>
<%  for (int i = 0; i < processors.size(); i++) {
        String name = ((PolicyProcessorPrefs) processors.get(i)).getName(); %>
<option value="<%= WcmEncodingUtil.encodeHTML(name) %>"<%= name.equals(processor) ? " selected" : "" %>><%= WcmEncodingUtil.encodeHTML(name) %></option>
<%  } %>
</select></td></tr>
<tr><td>Toolbar Location:</td><td><select name="TOOLBAR_LOCATION">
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
<a href="<%= settings.getFormSubmitUrl(formName, "RegionSettings", null) %>">Region Settings</a><%= settings.isModified("Regions") ? " (modified)" : "" %>
</form>
