package com.fentanix.wcm.toolkit.server.util.prefs;

/**
 * Preferences for a policy processor.
 */
public class PolicyProcessorPrefs extends WcmPrefsObject 
{
	String	name;
	String	type;
	String	style;
	String	url;

	/**
	 * These four attributes are copied into fields once. The getters return these copies until
	 * initialize runs again.
	 */
	protected void initialize() 
	{
		name = (String) get("name");
		type = (String) get("type");
		style = (String) get("style");
		url = (String) get("url");
    }

	/**
	 * @return Returns the name.
	 */
	public String getName() 
	{
		return name;
	}
	/**
	 * @return Returns the type.
	 */
	public String getType() 
	{
		return type;
	}
	/**
	 * @return Returns the style.
	 */
	public String getStyle() 
	{
		return style;
	}
	/**
	 * @return Returns the url.
	 */
	public String getUrl() 
	{
		return url;
	}
}
