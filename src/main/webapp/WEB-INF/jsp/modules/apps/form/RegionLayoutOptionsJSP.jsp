<%@ page import="com.fentanix.wcm.apps.server.ui.table.RegionLayoutTable,
                 com.fentanix.wcm.toolkit.server.util.form.RegionRef,
                 com.fentanix.wcm.toolkit.server.util.form.RouterRef,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.Hashtable" %>
<%!
    private static String value(String s)
    {
        return s == null ? "" : WcmEncodingUtil.encodeHTML(s);
    }
%>
<%
    // The default region layout of a form policy (RegionLayoutTable): each region around the form, its
    // page and its height or width; for a workflow step also the router and what it shows.
    RegionLayoutTable table = (RegionLayoutTable) request.getAttribute("currentModule");
    Hashtable regions = table.getRegionRefs();
    if (regions == null) regions = new Hashtable();
    String[][] rows = { {RegionRef.NOTICE, "Notice", "height"}, {RegionRef.BANNER, "Banner", "height"},
        {RegionRef.LEFT, "Left", "width"}, {RegionRef.RIGHT, "Right", "width"}, {RegionRef.BOTTOM, "Bottom", "height"} };
%>
<form name="<%= table.getFormName() %>" method="POST" action="<%= table.getBaseUrl() %>">
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><th>Region</th><th>Page</th><th>Height / Width</th></tr>
<%  for (int i = 0; i < rows.length; i++) {
        RegionRef region = (RegionRef) regions.get(rows[i][0]); %>
<tr>
<td><%= rows[i][1] %></td>
<td><input type="text" name="<%= rows[i][0] %>.url" value="<%= region == null ? "" : value(region.url) %>"></td>
<td><input type="text" name="<%= rows[i][0] %>.<%= rows[i][2] %>" value="<%= region == null ? "" : value("height".equals(rows[i][2]) ? region.height : region.width) %>"></td>
</tr>
<%  } %>
</table>
<%  if (!"Document".equalsIgnoreCase(table.getPolicyType())) {
        RegionRef routerRegion = (RegionRef) regions.get(RegionRef.ROUTER);
        RouterRef router = routerRegion == null ? null : routerRegion.router;
        String[][] options = { {"ShowInstructions", "Instructions"}, {"ShowSubject", "Subject"}, {"ShowDeadline", "Deadline"},
            {"ShowReceivedOn", "Received On"}, {"ShowLaunchedOn", "Launched On"}, {"ShowLaunchedBy", "Launched By"},
            {"ShowResponses", "Responses"}, {"ShowComments", "Comments"} };
        boolean[] shown = router == null ? new boolean[options.length] : new boolean[] { router.showInstructions, router.showSubject,
            router.showDeadline, router.showReceivedOn, router.showLaunchedOn, router.showLaunchedBy, router.showResponses, router.showComments }; %>
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><td><input type="checkbox" name="ShowRouter" value="1"<%= routerRegion != null ? " checked" : "" %>> Show Router</td>
<td><input type="checkbox" name="ReadOnly" value="1"<%= router != null && router.readOnly ? " checked" : "" %>> Read Only</td>
<td>Location <select name="Location">
<option value="<%= RouterRef.TOP %>">Top</option>
<option value="<%= RouterRef.BOTTOM %>"<%= router != null && RouterRef.BOTTOM.equals(router.location) ? " selected" : "" %>>Bottom</option>
</select></td></tr>
<%      for (int i = 0; i < options.length; i++) { %>
<tr><td colspan="3"><input type="checkbox" name="<%= options[i][0] %>" value="1"<%= shown[i] ? " checked" : "" %>> <%= options[i][1] %></td></tr>
<%      } %>
</table>
<%  } %>
</form>
