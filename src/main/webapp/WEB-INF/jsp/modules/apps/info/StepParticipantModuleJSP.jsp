<%@ page import="com.fentanix.wcm.apps.server.ui.info.processors.StepParticipantModule,
                 com.fentanix.wcm.toolkit.server.base.WcmUiModule,
                 com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider,
                 com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowStep,
                 com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.Iterator" %>
<%
    // The steps of the workflow an entry template creates (StepParticipantModule): each step with
    // its participants and a link that opens the participant page for it (the form's SelectStep event).
    StepParticipantModule module = (StepParticipantModule) request.getAttribute("currentModule");
    WcmEProcessDataProvider edp = (WcmEProcessDataProvider) module.queryDataProvider(WcmEProcessDataProvider.class.getName());
    WcmWorkflowTemplate template = (WcmWorkflowTemplate) edp.getClassProperty("_workflowTemplate");
    String parent = ((WcmUiModule) module.getUiParent()).getName();
%>
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<%  for (Iterator steps = template.getSteps(); steps.hasNext();) {
        WcmWorkflowStep step = (WcmWorkflowStep) steps.next();
        StringBuilder names = new StringBuilder();
        for (Iterator p = step.getParticipants(); p.hasNext();) {
            ParticipantRef ref = (ParticipantRef) p.next();
            names.append(names.length() > 0 ? ", " : "").append(ref.displayName != null ? ref.displayName : ref.shortName);
        } %>
<tr>
<td><%= WcmEncodingUtil.encodeHTML(step.getName()) %>:</td>
<td><%= WcmEncodingUtil.encodeHTML(names.toString()) %></td>
<td><a href="<%= module.getFormSubmitUrl(module.getFormName(), parent, "SelectStep", "stepName=" + WcmEncodingUtil.encodeURL(step.getName())) %>">Participants</a></td>
</tr>
<%  } %>
</table>
