package com.fentanix.wcm.apps.server.ui.bar;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of label and value under an optional "Summary" heading.
 */
public class WcmSummaryBar extends WcmUiModule
{
	public static WcmString wsSummary =
			new WcmString("server.WcmSummaryBar.Summary", "Summary");
			
	private List summaryList = new ArrayList();
	private boolean renderHeader = true;
	
	/**
	 * Adds an item to the summary bar.  The item
	 * label is a resourced string.  
	 * @param label the label
	 * @param value the value
	 */
	public void addItem(WcmString label, String value)
	{
		// The label is resolved now with the client locale, so a later locale change does not
		// affect items already added.
		Locale locale = getController().getClientLocale();
		WcmSummaryItem item = new WcmSummaryItem();
		item.label = label.toString(locale);
		item.label = label.toString(locale);
		item.value = value;
		summaryList.add(item);
	}

	/**
	 * Adds an item to a summary bar.  The item
	 * label is an unresourced string.  
	 * @param label the label
	 * @param value the value
	 */
	public void addItem(String label, String value)
	{
		WcmSummaryItem item = new WcmSummaryItem();
		item.label = label;
		item.label = label;
		item.value = value;
		summaryList.add(item);
	}
	
	public void render (Writer w) throws Exception
	{
		int count = summaryList.size();
		
		// With no items nothing is written, not even the heading.
		if (count > 0) 
		{
        // Render Bar Heading
			if (renderHeader)
			{
				w.write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>\n");
				w.write("<tr>\n");
				w.write("<td colspan='2' class='wcmSummaryBarMainHeadingText'>"
					+ wsSummary.toString() + ":</td>\n");
				w.write("</tr>\n");
				w.write("<tr>\n");                
				w.write("<td width='20%' class='wcmSeparator'><img alt='' src='images/web/common/Spacer.gif' height='1'></td>\n");
				w.write("<td width='80%' ><img alt='' src='images/web/common/Rightfade.gif' height='1'></td>");
				w.write("</tr>\n");
				w.write("</table>\n");
	        }
	        //Render Bar Items
			w.write("<table border='0' cellpadding='0' cellspacing='0' width='100%'>\n");
	        for ( int i=0; i < count; ++i )
	        {
	        	WcmSummaryItem item = (WcmSummaryItem) summaryList.get(i);
	        	w.write("<tr>\n");
	        	// Only the value is HTML-encoded; the label is written as given.
	        	w.write("<td class='wcmSummaryBarItemHeadingText' >&nbsp;"
	        		+ item.label + ":<span class='wcmSummaryBarItemValueText'>"
	        		+ WcmEncodingUtil.encodeHTML(item.value)
	        		+ "</span></td>\n");	
				w.write("</tr>\n");
	            
	        }
	        w.write("</table>\n");	
		}
	}
	
	/**
	 * Sets if the header is displayed or not.
	 * 
	 * @param on whether the header is rendered
	 */
	public void setRenderHeader(boolean on)
	{
		renderHeader = on;
	}
	
	/**
	 * Both fields start as empty strings.
	 */
	private static class WcmSummaryItem
	{
		private String label = "";
		private String value = "";
	}

}
