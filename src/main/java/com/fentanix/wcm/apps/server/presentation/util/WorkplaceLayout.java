package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.List;
import java.util.Locale;

/**
 * Page layout of the application pages. Its regions, from the top of the page down:
 * <LI>banner: the page banner.
 * <LI>top: the tab bar or the title bar of an operation.
 * <LI>left: the tree, in a column to the left of the content and the bottom region.
 * <LI>instructions and center: the content of the page.
 * <LI>bottom: the links bar below the content.
 * <LI>bottomspan: a row as wide as the page, below the bottom region.
 * <LI>footer: the page footer.
 * Empty regions are left out.
 * @see com.fentanix.wcm.toolkit.server.util.ui.WcmLayout
 */
public class WorkplaceLayout extends WcmLayout
{
    private static final WcmString wsUploadStatus = new WcmString("server.WorkplaceLayout.uploadStatus", "In progress");

    protected Locale locale;
    protected boolean renderTabBar = true;
    protected boolean renderLeftRegionElements = false;
    protected boolean renderLeftBar = false;
    protected String leftBarCSSClass;
    protected boolean renderUploadStatusImage = false;

    public WorkplaceLayout(Locale locale)
    {
        this.locale = locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    /**
     * Whether the top region (the tab bar) is rendered; it is by default.
     */
    public void setRenderTabBar(boolean renderTabBar)
    {
        this.renderTabBar = renderTabBar;
    }

    /**
     * Whether the left column with the modules of the left region is rendered.
     */
    public void setRenderLeftRegionElements(boolean renderLeftRegionElements)
    {
        this.renderLeftRegionElements = renderLeftRegionElements;
    }

    /**
     * Renders the left column as a bar in the given style class, down to the bottom region, with
     * the modules of the left region at its top.
     */
    public void renderLeftRegionBar(boolean render, String cssClass)
    {
        this.renderLeftBar = render;
        this.leftBarCSSClass = cssClass;
    }

    /**
     * Whether an image showing that the work (an upload, a deletion) is in progress is rendered
     * below the content.
     */
    public void setRenderUploadStatusImage(boolean renderUploadStatusImage)
    {
        this.renderUploadStatusImage = renderUploadStatusImage;
    }

    public void render(Writer w) throws Exception
    {
        boolean renderLeft = renderLeftRegionElements || renderLeftBar;
        String colspan = renderLeft ? " colspan='2'" : "";

        w.write("<table width='100%' cellpadding='0' cellspacing='0' border='0'>\n");
        renderRow("banner", colspan, w);
        if (renderTabBar)
            renderRow("top", colspan, w);

        w.write("<tr>\n");
        if (renderLeft)
        {
            // The left column also spans the bottom row, so its bar reaches the links bar.
            w.write("<td valign='top' nowrap rowspan='2'");
            if (renderLeftBar && leftBarCSSClass != null && leftBarCSSClass.length() > 0)
                w.write(" class='" + leftBarCSSClass + "'");
            w.write(">\n");
            renderRegion("left", w);
            w.write("</td>\n");
        }
        w.write("<td valign='top' width='100%'>\n");
        renderRegion("instructions", w);
        renderRegion("center", w);
        if (renderUploadStatusImage)
        {
            String alt = wsUploadStatus.toString(locale);
            w.write("<div align='center'><img src='images/web/common/UploadStatus.gif' border='0' alt='"
                + alt + "' title='" + alt + "'></div>\n");
        }
        w.write("</td>\n");
        w.write("</tr>\n");

        w.write("<tr>\n");
        w.write("<td valign='bottom'>\n");
        renderRegion("bottom", w);
        w.write("</td>\n");
        w.write("</tr>\n");

        renderRow("bottomspan", colspan, w);
        renderRow("footer", colspan, w);
        w.write("</table>\n");
    }

    /**
     * Renders a region in a row of its own, as wide as the layout; an empty region adds no row.
     */
    protected void renderRow(String region, String colspan, Writer w) throws Exception
    {
        List modules = getModuleList(region);
        if (modules == null || modules.isEmpty())
            return;
        w.write("<tr>\n");
        w.write("<td" + colspan + ">\n");
        renderRegion(region, w);
        w.write("</td>\n");
        w.write("</tr>\n");
    }
}
