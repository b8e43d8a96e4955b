package com.fentanix.wcm.toolkit.server.util.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;

/**
 * Utility class that can be used to represent special URL's that invoke
 * event handler methods on a WcmUiModule.
 */
public class WcmEventURL extends WcmURL
{
	protected WcmUiModule module;
	protected String eventName;
	protected String requestParameters;
	
	/**
	 * Construct a WcmEventURL for the given module.
	 *
	 * @param targetModule associated WcmUiModule
	 * @param event String event name
	 * @param params string representing a set of request parameters to pass in the url  
	 */
	public WcmEventURL(WcmUiModule targetModule, String event, String params) 
		throws Exception
	{
		module = targetModule;
		eventName = event;
		requestParameters = params;
	}
	
	/**
	 * String representation of the URL, or null if it cannot be built.
	 */
	public String toString()
	{
		try 
		{
			String formName = module.getFormName();
			String url = module.getFormSubmitUrl(formName, eventName, requestParameters);
			return url;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
