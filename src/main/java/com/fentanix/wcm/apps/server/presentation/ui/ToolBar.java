/*
 * Renders a toolbar as HTML: a row of buttons or links, with an optional second row of buttons in
 * a right-aligned cell. renderOpeningHTML, renderAnchor and renderClosingHTML each write part of
 * the markup, so their tags must match up. When the right toolbar has anchors, the opening writes
 * an outer two-cell table and the closing fills the right cell by rendering rightToolBar. Both
 * toolbars wrap their anchors in an inner button table of their own.
 */
package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.toolkit.server.ui.WcmAnchorList;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

/**
 * The ToolBar class renders a row of buttons or links, with an optional toolbar aligned to the right.
 * 
 */
public class ToolBar extends WcmAnchorList
{

	/**
	 * Nested list whose output goes into the right-aligned cell. It only overrides renderAnchor,
	 * so all it writes is its own button table.
	 */
	public static class RightToolBar extends WcmAnchorList
	{
	
		protected void renderAnchor(Writer writer, int index, int max, WcmAnchor anchor) throws Exception
	    {
		
			// The button table opens before the first anchor and closes after the anchor at index
			// max, so an empty list writes no table at all.
			if (index == 0)
	        {
	        	writer.write("<table cellspacing='2' cellpadding='0' border='0' class='wcmToolBarTable'>\n");
	            writer.write("<tr>\n");
	        }
	        
	        writer.write("<td>");
	        if(anchor instanceof WcmIconAnchor)
	        {
	            WcmIconAnchor iconAnchor=(WcmIconAnchor)anchor;
	            // Icon anchors get the shared "Action" alt label and a 16x16 size, and their label
	            // also becomes the tooltip.
	            iconAnchor.setAltImageLabel(wsAltAttribute);
	            writer.write(iconAnchor.getHTML(null,"border='0' width='16' height='16' title=\"" + iconAnchor.getLabel() + "\""));
        	}
        	else
        		writer.write(anchor.getHTML());
        	writer.write("</td>\n");
        
        	if (index == max)
        	{
        	    writer.write("</tr>\n");
        	    writer.write("</table>\n");
        	}
	    }
	}
    protected static final WcmString wsAltAttribute = new WcmString("server.ToolBar.action", "Action");
    protected RightToolBar rightToolBar=new RightToolBar();
	/**
	 * When true, the wrapping div is written even if both toolbars are empty.
	 */
	protected boolean showLine=false;

    /**
     * Returns the toolBar on the right side.
     * 
     * @return The right-aligned toolbar.
     */
    public RightToolBar getRightToolBar()
    {
    	return rightToolBar;
    }

    /**
     * Renders the closing HTML.
     * 
     * @param writer
     * The <code>java.io.Writer</code> to which the output must be written.
     */
    protected void renderClosingHTML(Writer writer) throws Exception
    {            
	    // Same test as the one in renderOpeningHTML, so the outer table and its left cell are
	    // closed only if they were opened.
	    if ((rightToolBar != null && rightToolBar.getLength() > 0))
        {
            writer.write("</td>");
	        writer.write("<td align='right'>");
	        rightToolBar.render(writer);
	        writer.write("</td>");
	        writer.write("</tr>\n");
	        writer.write("</table>\n");
        }
        // Same test as the one in renderOpeningHTML, so the div is closed only if it was opened.
        if ((rightToolBar != null && rightToolBar.getLength() > 0) || getLength() > 0 || showLine)
        	writer.write("</div>\n");
    }   

    /**
     * Renders the opening HTML.
     * 
     * @param writer
     * The <code>java.io.Writer</code> to which the output must be written.
     */
    protected void renderOpeningHTML(Writer writer) throws Exception
    {   
        if ((rightToolBar != null && rightToolBar.getLength() > 0) || getLength() > 0 || showLine)
        	writer.write("<div class='wcmToolBarDiv'>\n");
        if(rightToolBar != null && rightToolBar.getLength() > 0)
        {
	        writer.write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>\n");
	        writer.write("<tr>\n");
	        writer.write("<td>");
        }
    }   
    
    protected void renderAnchor(Writer writer, int index, int max, WcmAnchor anchor) throws Exception
    {
            
        // Same table scheme as RightToolBar, but here the tooltip label is looked up in the view's
        // locale.
        if (index == 0)
        {
            writer.write("<table cellspacing='2' cellpadding='0' border='0' class='wcmToolBarTable'>\n");
            writer.write("<tr>\n");
        }
        
        writer.write("<td>");
        if(anchor instanceof WcmIconAnchor)
        {
            WcmIconAnchor iconAnchor=(WcmIconAnchor)anchor;
            iconAnchor.setAltImageLabel(wsAltAttribute);
            writer.write(iconAnchor.getHTML(null,"border='0' width='16' height='16' title=\"" + iconAnchor.getLabel(locale) + "\""));
        }
        else
            writer.write(anchor.getHTML());
        writer.write("</td>\n");
        
        if (index == max)
        {
            writer.write("</tr>\n");
            writer.write("</table>\n");
        }
    }

	public void setShowLine(boolean showLine)
	{
		this.showLine=showLine;
	}
}
