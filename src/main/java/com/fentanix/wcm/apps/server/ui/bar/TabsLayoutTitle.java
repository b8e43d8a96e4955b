/*
 * Pairs a tab bar with a title bar and registers both as child modules in initialize. Selection
 * and anchors are forwarded to the tab bar, and render writes only the tab bar. The nested
 * TitleBar draws its anchors as cells in a full-width table row, with 18-pixel white separators
 * around each label and a trailing filler cell.
 */
package com.fentanix.wcm.apps.server.ui.bar;

import com.fentanix.wcm.apps.server.presentation.ui.TabBar;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

public class TabsLayoutTitle extends WcmUiModule
{

	private TabBar tabBar = new TabBar();
	private TitleBar titleBar = new TitleBar();

	public void initialize() throws Exception
	{
		super.initialize();
		// Both children are registered under fixed names during initialization.
		addChild(this.tabBar, "TabsLayoutTitleTabBar");
		addChild(this.titleBar, "TabsLayoutTitleTitleBar");
	}

	public void setSelection(String Tab)
	{
		this.tabBar.setSelection(Tab);
	}

	public void addAnchor(WcmAnchor Anchor)
	{
		this.tabBar.addAnchor(Anchor);
	}

	public TabBar getTabBar()
	{
		return this.tabBar;
	}

	/**
	 * The title bar is not written by this method.
	 */
	public void render(Writer w) throws Exception
	{
		this.tabBar.render(w);
	}

	public void setTitle(WcmString title)
	{
		// The title is a disabled anchor with no URL, so it shows as a label rather than a link.
		WcmAnchor a = new WcmAnchor((String) null, title);
		a.setDisabled(true);
		titleBar.addAnchor(a);
	}

	private static class TitleBar extends TabBar
	{

		protected void renderOpeningHTML(Writer w) throws Exception
		{
			w
					.write("<table width = 100% height='18' cellspacing='0' cellpadding='0' border='0'>\n");
			w.write("<tr class='tabBarSelected'>\n");
		}

		protected void renderClosingHTML(Writer w) throws Exception
		{
			// Deal with the fact that the table was not filled.
			w.write("<td width='100%'></td>\n");
			w.write("</tr>\n");
			w.write("</table>\n");
		}

		protected void renderSeparator(Writer w, boolean bLong)
				throws Exception
		{
			// Long separators are 18 pixels high and short ones 11; renderAnchor always asks for
			// long ones.
			int nHeight = (bLong ? 18 : 11);

			w.write("<td>"
					+ "<img src='images/web/common/WhitePixel.gif' alt='' width='1' height='"
					+ nHeight + "'></td>\n");
		}

		protected void renderAnchor(Writer w, int idx, int max, WcmAnchor a)
				throws Exception
		{
			String cssClass = "tabBarSelected";

			renderSeparator(w, true);
			w.write("<td nowrap class='" + cssClass + "'>");
			w.write("&nbsp;&nbsp;");
			w.write(a.getOpenTagHTML("class='tabBarLink'"));
			w
					.write("<img src='images/web/common/Spacer.gif' width='1' height='1' border='0' alt=''>");
			w.write(a.getLabel() + a.getCloseTagHTML());
			w.write("&nbsp;&nbsp;</td>\n");
			renderSeparator(w, true);
		}

	}
}
