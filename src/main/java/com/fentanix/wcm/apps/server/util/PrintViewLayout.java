package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;

import java.io.Writer;
import java.util.List;

/**
 * Print Layout for Print View of documents.
 * @see com.fentanix.wcm.toolkit.server.util.ui.WcmLayout
 */
public class PrintViewLayout extends WcmLayout
{
	/**
	 * Region for the banner that sits at the top of the page.
	 */
	public static final String BANNER_REGION = "banner";

	/**
	 * Region for the main content, rendered inside a padded div.
	 */
	public static final String TOP_REGION = "top";

	/**
	 * Renders the banner region, then the TOP_REGION inside a div, i.e. the main content.
	 * 
	 * @see com.fentanix.wcm.toolkit.server.util.ui.WcmLayout#render(java.io.Writer)
	 */
	public void render(java.io.Writer w) throws Exception
	{
		renderRegion(BANNER_REGION, w); // Render the banner into the banner region at the top

		List moduleList = getModuleList(BANNER_REGION);
		// The break is written only when the banner has modules, so an empty banner adds no blank
		// line above the content.
		if (moduleList != null && moduleList.size() != 0)
		{
			w.write("<br>\n"); // Do this only if the banner has modules added.
		}

		// The main content sits in a full-width div with 10px side padding. TOP_REGION must render
		// between the opening and closing writes.
		w.write("<div style='width: 100%; padding-left: 10px; padding-right: 10px;'>"); // inside the div, put the main content.
		renderRegion(TOP_REGION, w);
		w.write("</div>\n"); // close the div
	}
}
