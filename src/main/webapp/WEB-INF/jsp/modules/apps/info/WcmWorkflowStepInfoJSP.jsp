<%@ page import="com.fentanix.wcm.apps.server.ui.info.WcmWorkflowStepInfoPage,
                 com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider,
                 com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowParameter,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowStep,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.ArrayList,
                 java.util.Iterator" %>
<%
    // A step of a simple workflow (WcmWorkflowStepInfoPage): in Design mode its name,
    // reassignment, deadline and instructions; its participants, fields and attachments, each with
    // the link that opens its chooser (the form's SelectParticipants, SelectFields, SelectAttachments).
    WcmWorkflowStepInfoPage info = (WcmWorkflowStepInfoPage) request.getAttribute("currentModule");
    WcmEProcessDataProvider edp = (WcmEProcessDataProvider) info.queryDataProvider(WcmEProcessDataProvider.class.getName());
    WcmWorkflowTemplate template = (WcmWorkflowTemplate) edp.getClassProperty("_workflowTemplate");
    WcmWorkflowStep step = template.getStep(info.getStepName());
    boolean design = "Design".equals(info.getDisplayMode());
    String form = info.getFormName();
%>
<form name="<%= form %>" method="POST" action="<%= info.getBaseUrl() %>">
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<% if (design) { %>
<tr><td>Step name:</td><td><input type="text" name="StepName" value="<%= WcmEncodingUtil.encodeHTML(step.getName()) %>"></td></tr>
<tr><td colspan="2"><input type="checkbox" name="Reassign" value="ON"<%= step.getCanReassign() ? " checked" : "" %>> Allow reassign</td></tr>
<tr><td>Deadline:</td><td><input type="text" name="Duration" size="4" value="<%= step.getDeadline() %>">
<select name="Deadline"><option value="1">minutes</option><option value="60">hours</option><option value="1440">days</option></select></td></tr>
<tr><td>Instructions:</td><td><textarea name="Instructions" rows="3" cols="40"><%= step.getInstructions() == null ? "" : WcmEncodingUtil.encodeHTML(step.getInstructions()) %></textarea></td></tr>
<% } %>
<tr><td valign="top"><a href="<%= info.getFormSubmitUrl(form, "SelectParticipants", null) %>">Participants:</a></td><td>
<%  for (Iterator p = info.getParticipants().iterator(); p.hasNext();) {
        ParticipantRef ref = (ParticipantRef) p.next(); %>
<div><%= WcmEncodingUtil.encodeHTML(ref.displayName != null ? ref.displayName : ref.shortName) %></div>
<%  } %>
</td></tr>
<% if (design) { %>
<tr><td valign="top"><a href="<%= info.getFormSubmitUrl(form, "SelectFields", null) %>">Fields:</a></td><td>
<%  for (Iterator f = step.getFields(); f.hasNext();) { %><div><%= WcmEncodingUtil.encodeHTML(((WcmWorkflowParameter) f.next()).getName()) %></div><% } %>
</td></tr>
<tr><td valign="top"><a href="<%= info.getFormSubmitUrl(form, "SelectAttachments", null) %>">Attachments:</a></td><td>
<%  for (Iterator a = step.getAttachments(); a.hasNext();) { %><div><%= WcmEncodingUtil.encodeHTML(((WcmWorkflowParameter) a.next()).getName()) %></div><% } %>
</td></tr>
<% } %>
</table>
</form>
