<%@ page import="com.fentanix.wcm.apps.server.ui.WcmWorkflowModule,
                 com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider,
                 com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowStep,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.Iterator" %>
<%
    // A simple workflow (WcmWorkflowModule): in Design mode its name, routing back to the author,
    // and its steps with their participants, each opening its step information, fields and
    // attachments, and removable; in Launch mode the steps open their participant choosers.
    WcmWorkflowModule module = (WcmWorkflowModule) request.getAttribute("currentModule");
    WcmEProcessDataProvider edp = (WcmEProcessDataProvider) module.queryDataProvider(WcmEProcessDataProvider.class.getName());
    WcmWorkflowTemplate template = (WcmWorkflowTemplate) edp.getClassProperty("_workflowTemplate");
    boolean design = WcmWorkflowModule.MODE_DESIGN.equals(module.getDisplayMode());
    String form = module.getFormName();
%>
<form name="<%= form %>" method="POST" action="<%= module.getBaseUrl() %>">
<% if (design) { %>
<p>Workflow name: <input type="text" name="WorkflowName" size="40" value="<%= WcmEncodingUtil.encodeHTML(template.getName()) %>">
<input type="checkbox" name="Routing" value="Author"<%= template.getRouteToEditor() ? " checked" : "" %>> Route rejected work to the author</p>
<p><a href="<%= module.getFormSubmitUrl(form, "SelectField", "stepName=") %>">Data Fields</a>
 | <a href="<%= module.getFormSubmitUrl(form, "SelectAttachment", "stepName=") %>">Attachments</a></p>
<% } %>
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><th>Step</th><th>Participants</th><th></th><% if (design) { %><th>Remove</th><% } %></tr>
<%  for (Iterator steps = template.getSteps(); steps.hasNext();) {
        WcmWorkflowStep step = (WcmWorkflowStep) steps.next();
        StringBuilder names = new StringBuilder();
        for (Iterator p = step.getParticipants(); p.hasNext();) {
            ParticipantRef ref = (ParticipantRef) p.next();
            names.append(names.length() > 0 ? ", " : "").append(ref.displayName != null ? ref.displayName : ref.shortName);
        }
        String name = WcmEncodingUtil.encodeURL(step.getName());
        boolean editor = WcmWorkflowStep.TYPE_IMPLICIT.equals(step.getType()); %>
<tr>
<td><%= WcmEncodingUtil.encodeHTML(step.getName()) %></td>
<td><%= WcmEncodingUtil.encodeHTML(names.toString()) %></td>
<td><% if (!editor || !design) { %><a href="<%= module.getFormSubmitUrl(form, "SelectStep", "stepName=" + name) %>"><%= design ? "Step Information" : "Participants" %></a><% } %></td>
<% if (design) { %><td><% if (!editor) { %><input type="checkbox" name="remove" value="<%= name %>"><% } %></td><% } %>
</tr>
<%  } %>
</table>
</form>
