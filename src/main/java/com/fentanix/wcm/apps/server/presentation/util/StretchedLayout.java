package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;

import java.io.Writer;
import java.util.List;

/**
 * Layout of a page that fills its window, such as a small popup operation: the banner, top (title
 * bar), center, buttons and footer regions one below the other, with the center stretched so the
 * buttons and the footer stay at the bottom of the window. Empty regions other than the center are
 * left out.
 * @see com.fentanix.wcm.toolkit.server.util.ui.WcmLayout
 */
public class StretchedLayout extends WcmLayout
{
    public void render(Writer w) throws Exception
    {
        w.write("<table width='100%' height='100%' cellpadding='0' cellspacing='0' border='0'>\n");
        renderRow("banner", w);
        renderRow("top", w);
        w.write("<tr>\n");
        w.write("<td height='100%' valign='top' style='padding-left: 10px; padding-right: 10px;'>\n");
        renderRegion("center", w);
        w.write("</td>\n");
        w.write("</tr>\n");
        renderRow("buttons", w);
        renderRow("footer", w);
        w.write("</table>\n");
    }

    /**
     * Renders a region in a row of its own; an empty region adds no row.
     */
    protected void renderRow(String region, Writer w) throws Exception
    {
        List modules = getModuleList(region);
        if (modules == null || modules.isEmpty())
            return;
        w.write("<tr>\n");
        w.write("<td>\n");
        renderRegion(region, w);
        w.write("</td>\n");
        w.write("</tr>\n");
    }
}
