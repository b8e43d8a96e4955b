package com.fentanix.wcm.toolkit.server.util.ui;

/**
 * Utility class that can be used to represent URL's.
 */
public class WcmURL
{
	protected String url;

	/**
	 * Protected default constructor for derivatives.
	 */
	protected WcmURL()
	{}
	/**
	 * Construct a WcmURL for the given String representing a URL.
	 *
	 * @param hrefURL string representing a URL
	 */
	public WcmURL(String hrefURL)
	{
		url = hrefURL;
	}

	/**
	 * String representation of the URL.
	 */
	public String toString()
	{
		return url;
	}
}
