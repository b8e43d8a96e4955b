package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.ui.bar.WcmSummaryBar;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;

import java.io.Writer;

/**
 * Renders the summary container consisting of a WcmSummaryBar and a WcmTextLinksBar.
 */
public class WcmSummaryModule extends WcmUiModule
{
	// Child modules
	private WcmTextLinksBar textLinksBarModule = new WcmTextLinksBar();
	/**
	 * Both bars are created with this module but are only registered as children in initialize.
	 */
	private WcmSummaryBar summaryBarModule = new WcmSummaryBar();
    
	// Module Properties
	private boolean showSummary = true;

	/**
	 * Set boolean property to indicate to the summary module whether to render
	 * in text link only mode or in a summary mode.
	 */
	public void setShowSummary(boolean yes)
	{
		showSummary = yes;
	}
 
	/**
	 * Add child modules.
	 */
	public void initialize() throws Exception
	{
		// The base initialization runs before the children are added.
		super.initialize();

		addChild(textLinksBarModule, "textLinksBarModule");
		addChild(summaryBarModule, "summaryBarModule");
	}

	/**
	 * Render using an HTML table.
	 */
	public void render(Writer w) throws Exception
	{
	    w.write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>\n");

	    if (showSummary)
	    {
    		// In summary mode this module writes its own heading and fade rules, so the bars' own
    		// separator and header are switched off. Text-link-only mode switches them back on.
    		textLinksBarModule.setRenderSeparator(false);
    		summaryBarModule.setRenderHeader(false);
    
    		// Add the header for the bar
    		w.write("<tr>\n");
    		// A colspan of 4 matches the four fade-rule cells below, whose widths add up to 100%
    		// (20 + 30 + 30 + 20).
    		w.write(new StringBuffer().append("<td colspan='4' class='wcmSummaryBarMainHeadingText'>").append(WcmSummaryBar.wsSummary.toString(locale)).append(":</td>\n").toString());
    		w.write("</tr>\n");
    
    		// Add the fade rules
    		w.write("<tr>\n");
    		w.write("<td width='20%' class='wcmSeparator'><img alt='' src='images/web/common/Spacer.gif' height='1'></td>\n");
    		w.write("<td width='30%' ><img alt='' src='images/web/common/Rightfade.gif' height='1'></td>");
    		w.write("<td width='30%' align='right'><img alt='' src='images/web/common/Leftfade.gif' height='1'></td>");
    		w.write("<td width='20%' class='wcmSeparator'><img alt='' src='images/web/common/Spacer.gif' height='1'></td>\n");
    		w.write("</tr>\n");
    
    		// Add the table row holding the two bars
    		w.write("<tr>\n");
    		// Each bar spans two of the four columns. The summary bar takes the left 50% (20 + 30)
    		// and the text links the right 50%.
    		w.write("<td colspan='2' valign='top'>\n");
    		summaryBarModule.render(w);
    		w.write("</td>\n");
    		w.write("<td colspan='2' valign='top'>\n");
    		textLinksBarModule.render(w);
    		w.write("</td>\n");
    		w.write("</tr>\n");
	    }
	    else
	    {
    		textLinksBarModule.setRenderSeparator(true);
    		summaryBarModule.setRenderHeader(true);

    		// Add the table row holding the text links bar
    		w.write("<tr>\n");
    		// In text-link-only mode the table has a single cell and no heading.
    		w.write("<td valign='top'>\n");
    		textLinksBarModule.render(w);
    		w.write("</td>\n");
    		w.write("</tr>\n");
	    }
	    w.write("</table>\n");
	}
	
	/**
	 * Gets the TextLinksBarModule
	 */
	public WcmTextLinksBar getTextLinksBar()
	{
		return textLinksBarModule;
	}
	
	/**
	 * Gets the SummaryBarModule
	 */
	public WcmSummaryBar getSummaryBar()
	{
		return summaryBarModule;
	}
}
