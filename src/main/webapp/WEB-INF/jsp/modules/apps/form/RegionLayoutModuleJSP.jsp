<%@ page import="com.fentanix.wcm.apps.server.ui.info.form.RegionProcessor,
                 com.fentanix.wcm.toolkit.server.util.form.RegionRef,
                 com.fentanix.wcm.toolkit.server.util.form.RouterRef,
                 com.fentanix.wcm.toolkit.util.WcmEncodingUtil" %>
<%!
    // A region's page in a frame of the given size, or nothing when the layout has no such region.
    private static String frame(RegionRef region, String height, String width)
    {
        if (region.url == null)
            return "";
        return "<iframe name='" + region.name + "' src='" + WcmEncodingUtil.encodeHTML(region.url) + "' frameborder='0'"
            + (height != null ? " height='" + height + "'" : "") + " width='" + (width != null ? width : "100%") + "'></iframe>";
    }

    // The height a region's frame takes above or below the form, none when the layout has no such region.
    private static int height(RegionRef region)
    {
        return region.url == null ? 0 : Integer.parseInt(region.height);
    }
%>
<%
    // The default region layout (RegionProcessor): notice and banner above, the router above or below the
    // form, the left and right regions beside it and the bottom region under it; the form closes the window
    // through closeWindow().
    RegionProcessor regions = (RegionProcessor) request.getAttribute("currentModule");
    RegionRef router = regions.getRegion(RegionRef.ROUTER);
    boolean routerOnTop = router.router == null || !RouterRef.BOTTOM.equals(router.router.location);
    RegionRef notice = regions.getRegion(RegionRef.NOTICE), banner = regions.getRegion(RegionRef.BANNER);
    RegionRef left = regions.getRegion(RegionRef.LEFT), right = regions.getRegion(RegionRef.RIGHT);
    RegionRef bottom = regions.getRegion(RegionRef.BOTTOM), form = regions.getRegion(RegionRef.FORM);
    // the form's frame takes the height the window leaves it: less the regions above and below it and the page's margins (8 px each)
%>
<script>function closeWindow() { window.close(); }</script>
<style>iframe[name='form'] { height: calc(100vh - <%= height(notice) + height(banner) + height(router) + height(bottom) %>px - 16px); }</style>
<table border="0" cellspacing="0" cellpadding="0" width="100%">
<tr><td colspan="3"><%= frame(notice, notice.height, null) %></td></tr>
<tr><td colspan="3"><%= frame(banner, banner.height, null) %></td></tr>
<% if (routerOnTop) { %><tr><td colspan="3"><%= frame(router, router.height, null) %></td></tr><% } %>
<tr>
<td valign="top"><%= frame(left, null, left.width) %></td>
<td valign="top"><%= frame(form, null, null) %></td>
<td valign="top"><%= frame(right, null, right.width) %></td>
</tr>
<% if (!routerOnTop) { %><tr><td colspan="3"><%= frame(router, router.height, null) %></td></tr><% } %>
<tr><td colspan="3"><%= frame(bottom, bottom.height, null) %></td></tr>
</table>
