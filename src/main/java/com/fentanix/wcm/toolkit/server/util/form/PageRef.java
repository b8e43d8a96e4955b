/*
 * Holds a page's symbolic name, display name and description as public fields; clearData sets all
 * three to null.
 */
package com.fentanix.wcm.toolkit.server.util.form;

public class PageRef
{
	public String symName;
	public String dispName;	
	public String description;
	
	public PageRef(String symName, String dispName, String description)
	{
		this.symName = symName;	
		this.dispName = dispName;	
		this.description = description;
	}	
	
	public void clearData()
	{
		symName = null;
		dispName = null;
		description = null;
	}	
	

}
