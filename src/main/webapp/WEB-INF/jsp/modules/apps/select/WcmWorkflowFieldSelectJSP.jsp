<%@ page import="com.fentanix.wcm.apps.server.ui.select.WcmWorkflowFieldSelect,
                 com.fentanix.wcm.toolkit.server.base.WcmModuleInterface,
                 com.fentanix.wcm.toolkit.server.base.WcmUiModule,
                 com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowParameter,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.Iterator" %>
<%
    // The fields of a simple workflow (WcmWorkflowFieldSelect): each field's name, its type
    // (the chooser's option numbers) and Remove; Add New adds one, Accept keeps them.
    WcmUiModule module = (WcmUiModule) request.getAttribute("currentModule");
    WcmModuleInterface p = module;
    while (!(p instanceof WcmWorkflowFieldSelect)) p = ((WcmUiModule) p).getParent();
    WcmWorkflowFieldSelect select = (WcmWorkflowFieldSelect) p;
    WcmEProcessDataProvider edp = (WcmEProcessDataProvider) module.queryDataProvider(WcmEProcessDataProvider.class.getName());
    WcmWorkflowTemplate template = (WcmWorkflowTemplate) edp.getClassProperty("_workflowTemplate");
    String[][] types = { {"1","Boolean"},{"2","Boolean list"},{"3","Float"},{"4","Float list"},{"5","Integer"},{"6","Integer list"},{"7","String"},{"8","String list"},{"9","Time"},{"10","Time list"} };
    int index = 1;
%>
<form name="<%= select.getFormName() %>" method="POST" action="<%= select.getBaseUrl() %>">
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><th>Name</th><th>Type</th><th>Remove</th></tr>
<%  for (Iterator it = template.getFields(); it.hasNext(); index++) {
        WcmWorkflowParameter parameter = (WcmWorkflowParameter) it.next();
        String type = select.getSelectedFieldOptionType(parameter); %>
<tr>
<td><input type="text" name="Field<%= index %>" value="<%= WcmEncodingUtil.encodeHTML(parameter.getName()) %>"></td>
<td><select name="TypeField<%= index %>">
<%      for (int i = 0; i < types.length; i++) { %><option value="<%= types[i][0] %>"<%= types[i][0].equals(type) ? " selected" : "" %>><%= types[i][1] %></option><% } %>
</select></td>
<td><input type="checkbox" name="RemoveField<%= index %>" value="1"></td>
</tr>
<%  } %>
</table>
</form>
