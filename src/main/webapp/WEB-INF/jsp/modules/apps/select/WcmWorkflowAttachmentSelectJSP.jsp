<%@ page import="com.fentanix.wcm.apps.server.ui.select.WcmWorkflowAttachmentSelect,
                 com.fentanix.wcm.toolkit.server.base.WcmModuleInterface,
                 com.fentanix.wcm.toolkit.server.base.WcmUiModule,
                 com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowParameter,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.Iterator" %>
<%
    // The attachments of a simple workflow (WcmWorkflowAttachmentSelect): each attachment's name, its type
    // (the chooser's option numbers) and Remove; Add New adds one, Accept keeps them.
    WcmUiModule module = (WcmUiModule) request.getAttribute("currentModule");
    WcmModuleInterface p = module;
    while (!(p instanceof WcmWorkflowAttachmentSelect)) p = ((WcmUiModule) p).getParent();
    WcmWorkflowAttachmentSelect select = (WcmWorkflowAttachmentSelect) p;
    WcmEProcessDataProvider edp = (WcmEProcessDataProvider) module.queryDataProvider(WcmEProcessDataProvider.class.getName());
    WcmWorkflowTemplate template = (WcmWorkflowTemplate) edp.getClassProperty("_workflowTemplate");
    String[][] types = { {"1","Attachment"},{"2","Attachment list"} };
    int index = 1;
%>
<form name="<%= select.getFormName() %>" method="POST" action="<%= select.getBaseUrl() %>">
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><th>Name</th><th>Type</th><th>Remove</th></tr>
<%  for (Iterator it = template.getAttachments(); it.hasNext(); index++) {
        WcmWorkflowParameter parameter = (WcmWorkflowParameter) it.next();
        String type = select.getSelectedAttachmentOptionType(parameter); %>
<tr>
<td><input type="text" name="Attachment<%= index %>" value="<%= WcmEncodingUtil.encodeHTML(parameter.getName()) %>"></td>
<td><select name="TypeAttachment<%= index %>">
<%      for (int i = 0; i < types.length; i++) { %><option value="<%= types[i][0] %>"<%= types[i][0].equals(type) ? " selected" : "" %>><%= types[i][1] %></option><% } %>
</select></td>
<td><input type="checkbox" name="RemoveAttachment<%= index %>" value="1"></td>
</tr>
<%  } %>
</table>
</form>
