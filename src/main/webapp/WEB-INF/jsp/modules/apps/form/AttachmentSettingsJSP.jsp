<%@ page import="com.fentanix.wcm.apps.server.ui.select.form.AttachmentCommands,
                 com.fentanix.wcm.apps.server.ui.select.form.AttachmentSettings,
                 com.fentanix.wcm.toolkit.server.base.WcmModuleInterface,
                 com.fentanix.wcm.toolkit.server.base.WcmUiModule,
                 com.fentanix.wcm.toolkit.server.util.form.CommandRef,
                 com.fentanix.wcm.toolkit.server.util.form.StepRef,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.net.URLEncoder,
                 java.util.List" %>
<%
    // The attachment settings of a workflow step's form (AttachmentSettings): each attachment of the
    // selected steps with its alias, the entry template that adds a new one (Assign, Remove) and the
    // commands the form offers on it (Configure opens the attachment commands).
    WcmModuleInterface p = (WcmUiModule) request.getAttribute("currentModule");
    while (!(p instanceof AttachmentSettings)) p = ((WcmUiModule) p).getParent();
    AttachmentSettings settings = (AttachmentSettings) p;
    AttachmentSettings.LineItem[] items = settings.getLineItems();
%>
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><th>Attachment</th><th>Alias</th><th>Entry Template</th><th>Commands</th></tr>
<%  for (int i = 0; i < items.length; i++) {
        AttachmentSettings.LineItem item = items[i];
        StepRef step = settings.getDisplayedAttachmentStepRef(item);
        String name = "attachmentName=" + URLEncoder.encode(item.getAttachmentName(), "UTF-8");
        List commands = item.getCommands();
        StringBuffer names = new StringBuffer();
        for (int c = 0; c < commands.size(); c++) {
            CommandRef command = (CommandRef) commands.get(c);
            names.append(c == 0 ? "" : ", ").append(AttachmentCommands.getLocalizedCommandName(command.commandName, request.getLocale()));
        } %>
<tr>
<td><%= WcmEncodingUtil.encodeHTML(item.getAttachmentName()) %><% if (item.getWarning() != null) { %><br><%= WcmEncodingUtil.encodeHTML(item.getWarning()) %><% } %></td>
<td><%= item.getAttachmentAlias() == null ? "" : WcmEncodingUtil.encodeHTML(item.getAttachmentAlias()) %></td>
<td><%= item.getEntryTemplateRef() == null ? "" : WcmEncodingUtil.encodeHTML(item.getEntryTemplateRef().objectLabel) %>
<a href="<%= settings.getEventUrl("AssignEntryTemplate", name) %>">Assign</a>
<a href="<%= settings.getEventUrl("RemoveEntryTemplate", name) %>">Remove</a></td>
<td><%= WcmEncodingUtil.encodeHTML(names.toString()) %>
<a href="<%= settings.getEventUrl("ConfigureCommands", name + "&stepId=" + step.stepId + "&stepName=" + WcmEncodingUtil.encodeLabel(step.stepName)
    + "&sheetName=" + WcmEncodingUtil.encodeLabel(step.sheetName)) %>">Configure</a></td>
</tr>
<%  } %>
</table>
