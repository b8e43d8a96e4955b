package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.apps.server.presentation.util.PulldownLink;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The PathView class displays a navigation path as a row of anchors, with an optional title, icon, label and action anchor.
 * 
 */
public class PathView extends WcmAnchorList
{
	/**
	 * The default pattern puts a colon after the title, giving for example "Path:". The
	 * pathHandler pattern takes a second argument as well.
	 */
	protected static final WcmString wsTitleFormat = new WcmString("server.PathView.titleFormat", "{0}:");
	
	protected static final WcmString wsPathHandlerTitleFormat = new WcmString("server.PathView.pathHandlerTitleFormat", "{0} {1}:");
	
	protected static final WcmString wsTitle= new WcmString("server.PathView.defaultTitle","Path");

    protected String title = null;
    protected WcmString wsLabelInfo;
    protected WcmIconAnchor iconAnchor;   
    protected WcmAnchor actionAnchor;
    protected String pathHandler;
    protected boolean alignRight = false;
    protected String titleCss = "wcmLink";

    /**
     * When no title was set before initialize, the title comes from LabelConfiguration's "Path"
     * label, looked up by reflection. If that fails, the localized wsTitle is used.
     */
    public void initialize() throws Exception
    {
        super.initialize();
        if (title == null)
        {
        	// Use the configured label if LabelConfiguration is available, otherwise the default title
        	try 
        	{
		        // Reflection keeps this class free of a compile-time dependency on
		        // LabelConfiguration.
		        Class labelClass = Class.forName("com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration");
		        Method getConfiguredLabelMethod=labelClass.getMethod("getConfiguredLabel", new Class[]{String.class});
		        PrefsLabel label=(PrefsLabel) getConfiguredLabelMethod.invoke(new Object(), new Object[]{"Path"});
           		// This line is reached only if the class and the method were found and invoke
           		// returned a label.
           		title = label.getResource(locale);
        	}
        	catch (Exception e)
        	{
        		// Any exception in the lookup falls back to the localized default title. That
        		// includes a missing class, a missing method, or a null label.
        		title=wsTitle.toString(locale);
        	}
        }
    }

    /**
     * Gets the path title.
     * 
     * @return The path title.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Gets the information label shown at the end of the path.
     * 
     * @return The WcmString that indicates the information about the path.
     */
    public WcmString getLabelInfo()
    {
        return wsLabelInfo;
    }

    /**
     * Gets the path's icon.
     * 
     * @return The path icon.
     */
    public WcmIconAnchor getIconAnchor()
    {
        return iconAnchor;
    }

    /**
     * Gets the action anchor shown after the path.
     * 
     * @return The action anchor.
     */
    public WcmAnchor getActionAnchor()
    {
        return actionAnchor;
    }

    /**
     * Sets the action anchor shown after the path.
     * 
     * @param anchor
     * The action anchor.
     */
    public void setActionAnchor(WcmAnchor anchor)
    {
        this.actionAnchor = anchor;
    }

    /**
     * Returns the pathHandler class name.
     * 
     * @return The pathHandler class name.
     */
    public String getPathHandler()
    {
        return pathHandler;
    }

    /**
     * Sets the icon representing the path.
     * 
     * @param iconAnchor
     * The icon representing the path.
     * 
     */
    public void setIcon(String iconAnchor)
    {
        setIcon(iconAnchor, null);
    }

    /**
     * Sets the icon and URL to use when a user selects the icon. The URL opens in a popup; without a URL the icon is disabled.
     * 
     * @param icon
     * The address of the icon to display.
     * 
     * @param url
     * The URL to open when a user clicks the icon.
     * 
     */
    public void setIcon(String icon, String url)
    {
        iconAnchor = new WcmIconAnchor(url, icon);
        if (url == null)
        {
        	iconAnchor = new WcmIconAnchor("", icon);
        	iconAnchor.setDisabled(true);
        }
        else
        {
            iconAnchor = new WcmIconAnchor(url, icon);
            iconAnchor.setPopup(true);
        }
    }

    /**
     * Sets the icon and URL to use when a user selects the icon. The URL opens in a popup; without a URL the icon is disabled.
     * 
     * @param icon
     * The address of the icon to display.
     * 
     * @param url
     * The URL to open when a user clicks the icon.
     * 
     * @param label
     * The label for the icon.
     * 
     */
    public void setIcon(String icon, String url, WcmString label)
    {
        // Without a URL, the icon gets an empty URL and is disabled. With a URL, the icon opens it
        // in a popup.
        if (url == null)
        	{
        		iconAnchor = new WcmIconAnchor("", label, icon);
        		iconAnchor.setDisabled(true);
        	}
        else
        {
            iconAnchor = new WcmIconAnchor(url, label, icon);
            iconAnchor.setPopup(true);
        }
    }

    /**
     * Sets the title.
     * 
     * @param title
     * The title.
     */
    public void setTitle(WcmString title)
    {
        // The title is resolved to a String with the locale current at this call. A later locale
        // change does not re-resolve it.
        setTitle(title.toString(locale));
    }

    /**
     * Sets the title.
     * 
     * @param title
     * The title.
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Style class used for pathview title bar.
     * 
     * @param titleCss
     * The style class to be used in pathview title bar.
     */
    public void setPathTitleCssClass(String titleCss)
    {
        this.titleCss = titleCss;
    }

    /**
     * Places the icon in a right-aligned cell instead of after the title.
     * 
     * @param alignRight
     * If this is true the icon is aligned to the right.
     * 
     */
    public void setAlignRight(boolean alignRight)
    {
        this.alignRight = alignRight;
    }

    /**
     * Sets the information label shown at the end of the path.
     * 
     * @param label
     * The information label.
     * 
     */
    public void setLabelInfo(WcmString label)
    {
        wsLabelInfo = label;
    }

    /**
     * Sets the pathHandler class name.
     * 
     * @param pathHandler
     * The name of the pathHandler.
     * 
     */
    public void setPathHandler(String pathHandler)
    {
        this.pathHandler = pathHandler;
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        super.onStartPage(request, response);
        // The pulldown headers are included only when a path handler is set. This matches
        // renderOpeningHTML, which uses PulldownLink only in that case.
        if (pathHandler != null)
        {
            PulldownLink.includeHeaders(getController());
        }           
    }

    protected void renderOpeningHTML(Writer writer) throws Exception
    {
        writer.write("<table width='100%' cellpadding='2' cellspacing='0' border='0'>\n");
        writer.write("<tr>\n");
        writer.write("<td class='wcmPathText'>");
        if (title != null)
        {
            if (pathHandler != null)
                writer.write(PulldownLink.getHTML(wsPathHandlerTitleFormat, title, pathHandler, "pathPulldownLink", locale));
            else
            {
                writer.write("<span href='' class='"+ titleCss +"'>");
                writer.write(wsTitleFormat.toString(title));
                writer.write("</span>");
            }
          	writer.write("&nbsp;&nbsp;");
        }
        // With alignRight, the icon is written in renderClosingHTML, in its own right-aligned
        // cell, instead of here.
        if (!alignRight)
        {
            if (iconAnchor != null)
                writer.write(iconAnchor.getHTML("border='0'"));
        }
    }

    protected void renderClosingHTML(Writer writer) throws Exception
    {
        if (wsLabelInfo != null)
            writer.write("<i><span class='wcmPathLabelEnd'>" + wsLabelInfo.toString(locale) + "&nbsp;</span></i>");
        if (actionAnchor != null)
        {
        	writer.write("&nbsp;&nbsp;");
        	writer.write(actionAnchor.getHTML("class='wcmFormLink'", locale));
        }
        // When alignRight is set, this closes the main cell and opens a right-aligned one. The
        // final "</td>" below closes whichever cell is open.
        if (alignRight)
        {
            writer.write("</td>");
            writer.write("<td align='right' class='wcmPathText'>");
            if (iconAnchor != null)
                writer.write(iconAnchor.getHTML("border='0'"));
        }

        writer.write("</td>\n");
        writer.write("</tr>\n");
        writer.write("</table>\n");
    }

    protected void renderAnchor(Writer writer, int index, int max, WcmAnchor anchor) throws Exception
    {
        // index == max marks the last anchor, which gets the wcmPathLinkEnd style. Every anchor
        // except the first gets a separator image before it. Example: anchors A, B, C (max 2)
        // render as "A > B > C", with C styled as the end.
        boolean last = (index == max);
        String cssName = (last) ? "wcmPathLinkEnd" : "wcmPathLink";
        if (index != 0)
        {
            writer.write("<img src='images/web/common/GreaterThanSign.gif' border='0' height='14' width='14'/>");
        }
        String cssAttr = "class='" + cssName + "'";
        if (anchor instanceof WcmIconAnchor)
            writer.write(((WcmIconAnchor)anchor).getHTML(cssAttr, (String) null));
        else
            writer.write(anchor.getHTML(cssAttr));
        writer.write("&nbsp;");
    }
}
