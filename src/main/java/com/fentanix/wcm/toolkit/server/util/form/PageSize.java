/*
 * Width and height of a page, both 0 when built with the empty constructor.
 */
package com.fentanix.wcm.toolkit.server.util.form;

public class PageSize
{
	public int width;
	public int height;	
	
	public PageSize()
	{}	
	
	public PageSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}	
}
