package com.fentanix.wcm.toolkit.server.util.ui;

import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Locale;

/**
 * Class that represents an anchor tag rendered with an icon (image) followed by its label.
 */
public class WcmIconAnchor extends WcmAnchor
{
	protected String iconURL;
	protected String altImageLabel;
	protected String imageAttributes;

	/**
	 * A static factory method to create a WcmIconAnchor whose label consists of a prelocalized String.
	 * Note that the label is never localized if the method is used.
	 * @param url URL to associate with the anchor.
	 * @param label label to use for the anchor. 
	 * @param iconURL URL to the icon to be rendered.
	 * @return WcmIconAnchor instance configured with the given String for the URL, a String
	 * for the label. 
	 */
	public static WcmIconAnchor createNonLocalized(String url, String label, String iconURL)
	{
		WcmIconAnchor anchor = new WcmIconAnchor(url, iconURL);
		anchor.label = label;
		return anchor;
	}
	
	public WcmIconAnchor(String url, String label, String iconURL)
	{
		super(url, label);
		this.iconURL = iconURL;		
	}
	
	public WcmIconAnchor(String url, WcmString localizedLabel, String iconURL)
	{
		super(url, localizedLabel);
		this.iconURL = iconURL;		
	}
	
	public WcmIconAnchor(String url, WcmString localizedLabel, String iconURL, Locale locale)
	{
		super(url, localizedLabel, locale);
		this.iconURL = iconURL;		
	}
	
	public WcmIconAnchor(String url, String iconURL)
	{
		this.urlString = url;
		this.iconURL = iconURL;
	}

	public String getHTML(String imageAttributes)
	{
		this.imageAttributes = imageAttributes;
		return getHTML();
	}
	
	public String getHTML(String anchorAttributes, String imageAttributes)
	{
		this.extraAttributes = anchorAttributes;
		this.imageAttributes = imageAttributes;
		return getHTML();
	}
	
	public String getHTML() 
	{
		String openAnchorTag = getOpenTagHTML();
		String closeAnchorTag = getCloseTagHTML();
		String imageTag = getImageElementHTML();
		String labelString = label == null ? "" : label;
		
		String html = new StringBuffer()
			.append(openAnchorTag)
			.append(imageTag)
			.append(closeAnchorTag)
			.append("&nbsp;")
			.append(openAnchorTag)
			.append(labelString)
			.append(closeAnchorTag)
			.toString();
		return html;
	}
	
	public String getImageElementHTML(String imageAttributes)
	{
		this.imageAttributes = imageAttributes;
		return getImageElementHTML();
	}

	public String getImageElementHTML()
	{
		StringBuffer sb = new StringBuffer();
		if (iconURL != null)
		{
			sb.append("<img border='0' ");
			if (imageAttributes != null)
				sb.append(imageAttributes);
			if (altImageLabel != null)
				sb.append(" alt=\"" + escapeAttribute(altImageLabel) + "\" ");
			else
				sb.append(" alt='' ");
			sb.append(" src='" + escapeAttribute(iconURL) + "' align='texttop'>");
		}
		return sb.toString();
	}

	private static String escapeAttribute(String value)
	{
		if (value == null)
			return null;
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
		
	/**
	 * Sets the alt text of the icon image of the link.
	 * @param localizedAltImageLabel localized alt text for the icon image
	 */
	public void setAltImageLabel(WcmString localizedAltImageLabel)
	{
		altImageLabel = localizedAltImageLabel.toString();
	}
	
	public String getAltImageLabel()
	{
		return altImageLabel;
	}

	public String getIconUrl()
	{
		return iconURL;
	}
	
	/**
	 * Indicates whether or not the icon is defined.
	 * @return true if the icon url has been defined; otherwise, false.
	 */
	public boolean isImageDefined()
	{
		return iconURL != null;
	}
}
