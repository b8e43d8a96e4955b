/*
 * Holds the state of one event as it is dispatched: the servlet request and response, the event
 * name, the subscriber list and a redirect URL that any handler may set; currentModule starts at
 * -1.
 */
package com.fentanix.wcm.toolkit.server.util.event;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GlobalEvent is an object that contains Global Event state information.
 */
public class GlobalEvent 
{
	public HttpServletRequest request;
	public HttpServletResponse response;
	public String eventName;
	public ArrayList subscribers;
	public int currentModule = -1;
	protected String redirectURL = null;

	public GlobalEvent(HttpServletRequest request, HttpServletResponse response, String eventName, ArrayList subscribers)
	{
		this.request = request;
		this.response = response;
		this.eventName = eventName;
		this.subscribers = subscribers;
		
		return;
	}
	
	/**
	 * Returns the URL it replaced, which is null on the first request.
	 */
	public String requestRedirect(String url)
	{
		String oldURL = redirectURL;
		redirectURL = url;
		return oldURL;
	}
	
	public String getRedirectURL() { return redirectURL; }
}
