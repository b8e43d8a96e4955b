package com.fentanix.wcm.toolkit.server.util;

/**
 * Interface for defining special functionality for maintaining 
 * WindowIDs to a client page.
 * 
 *
 */

public interface WindowIDContext {
 	//Return back the page id being inspected for new window stuff
  	public String getPageId();
 	//Get an attribute of the page
	public Object getPageProperty(String key);
	//Set an attribute of the page
	public void setPageProperty(String key, Object value);
	//Get the current request map
	public WcmRequestMap getRequestMap();
	//Cleanup (remove from data store and clear popups) all popups for a given id
	public void cleanupWindowId(String windowId);
}
