/*
 * Holds one attachment's name and alias, plus two flags kept as strings that default to "false"
 * for array and "true" for expanded. The getters turn each flag into a boolean, and clearData puts
 * every field back to these defaults.
 */
package com.fentanix.wcm.toolkit.server.util.form;

public class AttachmentRef
{
	static private String KEY = "_AttachmentRef";

	public String attachmentName;
	public String attachmentAlias;
	public String attachmentIsArray  = "false";
	public String attachmentExpanded = "true";

	public AttachmentRef()
	{
	}

	public AttachmentRef(String name, String alias, String isArray, String expanded) throws Exception
	{
		attachmentName = name;
		attachmentAlias = alias;
		attachmentIsArray = isArray;
		attachmentExpanded = expanded;
	}

	public boolean getIsArray()
	{
		// Only the exact lowercase "true" gives true, so "TRUE" or "yes" count as false.
		if(attachmentIsArray.equals("true"))
			return true;
		else
			return false;
	}

	public boolean getIsExpanded()
	{
		if(attachmentExpanded.equals("true"))
			return true;
		else
			return false;
	}

	public void clearData()
	{
		attachmentName = null;
		attachmentAlias = null;
		attachmentIsArray  = "false";
		attachmentExpanded = "true";

	}

}
