<%@ page import="com.fentanix.wcm.apps.server.ui.select.form.AttachmentCommands,
                 com.fentanix.wcm.apps.server.ui.select.form.AttachmentSettings,
                 com.fentanix.wcm.toolkit.server.base.WcmModuleInterface,
                 com.fentanix.wcm.toolkit.server.base.WcmUiModule,
                 com.fentanix.wcm.toolkit.server.util.form.CommandRef,
                 com.fentanix.wcm.toolkit.server.util.form.FormState,
                 com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.Map" %>
<%
    // The commands of an attachment of a workflow step's form (AttachmentCommands): the attachment's alias,
    // whether it shows expanded, and the commands offered on it, each with its alias.
    WcmModuleInterface p = (WcmUiModule) request.getAttribute("currentModule");
    while (!(p instanceof AttachmentCommands)) p = ((WcmUiModule) p).getParent();
    AttachmentCommands commands = (AttachmentCommands) p;
    AttachmentSettings.LineItem item = (AttachmentSettings.LineItem) FormState.getInstance(
        (WcmAuthoringDataProvider) commands.queryDataProvider(WcmAuthoringDataProvider.class.getName())).getValue("selectedLineItem");
    Map selected = commands.getSelectedAttachmentCommandsMap();
    String[] available = commands.getAvailableCommands();
%>
<form name="<%= commands.getFormName() %>" method="POST" action="<%= commands.getBaseUrl() %>">
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><td>Attachment:</td><td><%= WcmEncodingUtil.encodeHTML(item.getAttachmentName()) %></td></tr>
<tr><td>Alias:</td><td><input type="text" name="alias_<%= WcmEncodingUtil.encodeLabel(item.getAttachmentName()) %>" value="<%= item.getAttachmentAlias() == null ? "" : WcmEncodingUtil.encodeHTML(item.getAttachmentAlias()) %>"></td></tr>
<tr><td></td><td><input type="checkbox" name="Expanded" value="true"<%= item.getExpanded() ? " checked" : "" %>> Always expanded</td></tr>
</table>
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><th>Display</th><th>Command</th><th>Alias</th></tr>
<%  for (int i = 0; i < available.length; i++) {
        String name = WcmEncodingUtil.encodeLabel(available[i]);
        CommandRef command = (CommandRef) selected.get(available[i]); %>
<tr>
<td><input type="checkbox" name="select_<%= name %>" value="ON"<%= command != null ? " checked" : "" %>></td>
<td><%= AttachmentCommands.getLocalizedCommandName(available[i], request.getLocale()) %></td>
<td><input type="text" name="alias_<%= name %>" value="<%= command == null || command.commandAlias == null ? "" : WcmEncodingUtil.encodeHTML(command.commandAlias) %>"></td>
</tr>
<%  } %>
</table>
</form>
