<%@ page import="com.fentanix.wcm.apps.server.ui.info.form.RegionProcessor,
                 com.fentanix.wcm.toolkit.server.util.form.RegionRef,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil" %>
<%
    // The custom region layout that Layout Properties gives a policy first (RegionProcessor): the banner
    // above the form and, for a workflow step, the router under it; the form closes the window through closeWindow().
    RegionProcessor regions = (RegionProcessor) request.getAttribute("currentModule");
    String[] names = { RegionRef.BANNER, RegionRef.FORM, RegionRef.ROUTER };
    // the form's frame takes the height the window leaves it: less the regions above and below it and the page's margins (8 px each)
    int bands = 0;
    for (int i = 0; i < names.length; i++)
        if (!RegionRef.FORM.equals(names[i]) && regions.getRegion(names[i]).url != null)
            bands += Integer.parseInt(regions.getRegion(names[i]).height);
%>
<script>function closeWindow() { window.close(); }</script>
<style>iframe[name='form'] { height: calc(100vh - <%= bands %>px - 16px); }</style>
<table border="0" cellspacing="0" cellpadding="0" width="100%">
<%  for (int i = 0; i < names.length; i++) {
        RegionRef region = regions.getRegion(names[i]);
        String height = RegionRef.FORM.equals(names[i]) ? null : region.height;
        if (region.url != null) { %>
<tr><td><iframe name="<%= names[i] %>" src="<%= WcmEncodingUtil.encodeHTML(region.url) %>" frameborder="0" width="100%"<%= height != null ? " height=\"" + height + "\"" : "" %>></iframe></td></tr>
<%      }
    } %>
</table>
