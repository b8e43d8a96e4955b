/*
 * Title bar that holds one item at a time: each addAnchor clears the list, disables the anchor and
 * updates a title path kept in the window property "titlePath". A PRIMARY_TITLE bar replaces the
 * path with the new title and renders the anchor. A SECONDARY_TITLE bar extends or trims the
 * stored path and renders that path text instead. A pathValue given through the two-argument
 * overloads stays on the instance and overrides the anchor label in later path updates.
 */
package com.fentanix.wcm.apps.server.ui.bar;

import com.fentanix.wcm.apps.server.presentation.ui.TabBar;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

public class WcmLayoutTitleBar extends TabBar
{
	public static final int PRIMARY_TITLE = 0;
	public static final int SECONDARY_TITLE = 1;

	private String titlePath;
	/**
	 * An empty value means the anchor label is used as the path segment.
	 */
	private String pathValue = "";
	private int type;

	public WcmLayoutTitleBar()
	{
		this(PRIMARY_TITLE);
	}

	public WcmLayoutTitleBar(int type)
	{
		this.type = type;
	}

	public void setType(int newType)
	{
		type = newType;
	}

	public int addAnchor(WcmString title, String pathValue)
	{
		this.pathValue = pathValue;
		return addAnchor(title);
	}

	public int addAnchor(String title, String pathValue)
	{
		this.pathValue = pathValue;
		return addAnchor(title);
	}

	public int addAnchor(WcmString title)
	{
		WcmAnchor anchor = new WcmAnchor((String) null, title, this.locale);
		return this.addAnchor(anchor);
	}

	public int addAnchor(String title)
	{
		WcmAnchor anchor = new WcmAnchor((String) null, title);
		return this.addAnchor(anchor);
	}

	/**
	 * Returns 1 regardless of the list's earlier contents.
	 */
	public int addAnchor(WcmAnchor a)
  	{
  		// Do not allow more than one item on title bar
 		this.anchorList.clear();

  		// Mark title as disabled
  		a.setDisabled(true);

  		// Add at front
  		this.anchorList.add(0, a);
  		// If the path update throws, the exception is dropped and the anchor stays in the list.
  		try
  		{
 			setTitlePath(a);
  		}
  		catch (Exception e)
  		{
  		}
  		return 1;
  	}

	/**
	 * The opening and closing hooks write nothing because renderAnchor emits a complete table for
	 * the single item.
	 */
	@Override
	protected void renderOpeningHTML(Writer w) throws Exception
	{
	}

	@Override
	protected void renderClosingHTML(Writer w) throws Exception
	{
	}

	@Override
	protected void renderAnchor(Writer w, int idx, int max, WcmAnchor a)
			throws Exception
	{
		w.write("<table height='18' cellspacing='0' cellpadding='0' border='0'>\n");
		w.write("<tr>\n");

		if (type == PRIMARY_TITLE)
		{
			w.write("<td nowrap class='tabBarSelected'>&nbsp;&nbsp;");
			w.write(a.getHTML("class='tabBarLink'"));
		}
		else
		{
			w.write("<td nowrap class='tabBarSelected'>&nbsp;&nbsp;");
			w.write("<span class='tabBarLink'>" + titlePath + "</span>");
		}
		w.write("&nbsp;&nbsp;</td>\n");
		w.write("</tr>\n");
		w.write("</table>\n");
	}
	
	/**
	 * Returns an empty string when the window has no stored path.
	 */
	public String getTitlePath() throws Exception
	{
		Object path = getWindowProperty("titlePath");
		
		if (path != null)
		{
			return (String)path;
		}
		
		return "";
	}

	public void setTitlePath(String newTitlePath) throws Exception
	{
		setWindowProperty("titlePath", newTitlePath, true);
	}
	
	public void setTitlePath(String newTitlePath, WcmString title) throws Exception
	{
		setWindowProperty("titlePath", newTitlePath, true);
		addAnchor(new WcmAnchor((String) null, title, this.locale));
	}

	private void setTitlePath(WcmAnchor a) throws Exception
	{
		String newTitle = pathValue.length() > 0 ? pathValue : a.getLabel();

		if (type == PRIMARY_TITLE)
		{
			titlePath = newTitle;
		}
		else
		{
			titlePath = getTitlePath();
			if (titlePath.length() > 0)
			{
				// With the stored path "Home - Docs - Edit" and the new title "Docs", the index is
				// 4 and substring(0, 11) gives "Home - Docs"; if "Docs" is not present, " - Docs"
				// is appended instead.
				int index = titlePath.lastIndexOf(" - " + newTitle);
				if (index != -1)
				{
					titlePath = titlePath.substring(0, index + 3 + newTitle.length());
				}
				else
				{
					titlePath += " - " + newTitle;
				}
			}
			else
			{
				titlePath = newTitle;
			}
		}
		// Stored so the next secondary title bar in the same window builds on this path.
		setWindowProperty("titlePath", titlePath, true);
	}
}
