<%@ page import="com.fentanix.wcm.apps.server.ui.info.form.RouterFormModule,
                 com.fentanix.wcm.toolkit.server.util.form.RouterRef,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil" %>
<%!
    private static String row(boolean shown, String label, String value)
    {
        return shown && value != null ? "<tr><td>" + label + "</td><td>" + WcmEncodingUtil.encodeHTML(value) + "</td></tr>\n" : "";
    }
%>
<%
    // The router of a launch or step form (RouterFormModule): the step's details its policy's router settings show.
    RouterFormModule router = (RouterFormModule) request.getAttribute("currentModule");
    RouterRef settings = router.getRouterSettings();
    boolean step = "step".equalsIgnoreCase(router.getProcessorType());
    String[] responses = settings.showResponses ? router.getStepResponses() : null;
%>
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<%= row(settings.showInstructions, "Instructions:", router.getStepInstructions()) %>
<%= row(settings.showSubject, "Subject:", router.getStepSubject()) %>
<%= row(step && settings.showDeadline, "Deadline:", router.getStepDeadline()) %>
<%= row(step && settings.showReceivedOn, "Received On:", router.getStepReceivedOn()) %>
<%= row(step && settings.showLaunchedOn, "Launched On:", router.getStepLaunchedOn()) %>
<%= row(step && settings.showLaunchedBy, "Launched By:", router.getStepLaunchedBy()) %>
<%  if (responses != null && responses.length > 0) { %>
<tr><td>Responses:</td><td><%  for (int i = 0; i < responses.length; i++) { %><%= i > 0 ? ", " : "" %><%= WcmEncodingUtil.encodeHTML(responses[i]) %><% } %></td></tr>
<%  } %>
<%= row(settings.showComments, "Comments:", router.getComment()) %>
</table>
