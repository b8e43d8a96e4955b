<%@ page import="com.fentanix.wcm.apps.server.ui.table.CustomLayoutTable,
                 com.fentanix.wcm.toolkit.server.util.form.RegionRef,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil,
                 java.util.Hashtable" %>
<%!
    private static String value(RegionRef region, boolean height)
    {
        String s = region == null ? null : height ? region.height : region.url;
        return s == null ? "" : WcmEncodingUtil.encodeHTML(s);
    }
%>
<%
    // A custom region layout of a form policy (CustomLayoutTable): the layout page that places the regions,
    // the banner's page and height, and for a workflow step the router's page and height.
    CustomLayoutTable table = (CustomLayoutTable) request.getAttribute("currentModule");
    Hashtable regions = table.getRegionRefs();
    if (regions == null) regions = new Hashtable();
    RegionRef layout = (RegionRef) regions.get(RegionRef.LAYOUT);
    RegionRef banner = (RegionRef) regions.get(RegionRef.BANNER);
    RegionRef router = (RegionRef) regions.get(RegionRef.ROUTER);
%>
<form name="<%= table.getFormName() %>" method="POST" action="<%= table.getBaseUrl() %>">
<table class="wcmProperties" border="0" cellspacing="0" cellpadding="2">
<tr><th>Region</th><th>Page</th><th>Height</th></tr>
<tr><td>Layout</td><td><input type="text" name="<%= RegionRef.LAYOUT %>.url" value="<%= value(layout, false) %>"></td><td></td></tr>
<tr><td>Banner</td><td><input type="text" name="<%= RegionRef.BANNER %>.url" value="<%= value(banner, false) %>"></td>
<td><input type="text" name="<%= RegionRef.BANNER %>.height" value="<%= value(banner, true) %>"></td></tr>
<%  if (!"Document".equalsIgnoreCase(table.getPolicyType())) { %>
<tr><td>Router</td><td><input type="text" name="<%= RegionRef.ROUTER %>.url" value="<%= value(router, false) %>"></td>
<td><input type="text" name="<%= RegionRef.ROUTER %>.height" value="<%= value(router, true) %>"></td></tr>
<%  } %>
</table>
</form>
