package com.fentanix.wcm.toolkit.server.util.ui;

import com.fentanix.wcm.toolkit.util.WcmString;

/**
 * Specialized WcmAnchor rendered with an image that depends on its selected state. 
 */
public class WcmImageAnchor extends WcmAnchor
{
	public static final WcmString LOCALIZED_IMAGE_PATH = new WcmString("toolkit.WcmImageAnchor.localizedImagePath", "images/web/localized/US_EN/");

	protected String selectedImageUrl;
	protected String unSelectedImageUrl;
	protected String altSelectedImageLabel;
	protected String altUnSelectedImageLabel;
	protected String imageAttributes;
	protected boolean selected = false;

	/**
	 * Construct a WcmImageAnchor with a localized label.
	 * 
	 * @param selectedImageURL URL to the image to be rendered when the anchor is selected. 
	 * @param unSelectedImageURL URL to the image to be rendered when the anchor is not selected. 
	 */
	public WcmImageAnchor(String url, WcmString localizedLabel, String selectedImageURL, String unSelectedImageURL)
	{
		super(url, localizedLabel);

		this.selectedImageUrl = selectedImageURL;
		this.unSelectedImageUrl = unSelectedImageURL;
	}
	
	/**
	 * Construct a WcmImageAnchor with a non-localized label.
	 * 
	 * @param selectedImageURL URL to the image to be rendered when the anchor is selected. 
	 * @param unSelectedImageURL URL to the image to be rendered when the anchor is not selected. 
	 */
	public WcmImageAnchor(String url, String label, String selectedImageURL, String unSelectedImageURL)
	{
		super(url, label);

		this.selectedImageUrl = selectedImageURL;
		this.unSelectedImageUrl = unSelectedImageURL;
	}

	/**
	 * Return the HTML representing the link, using the given attributes for the image tag.
	 * @param imageAttributes HTML attributes added to the image tag
	 */
	public String getHTML(String imageAttributes)
	{
		this.imageAttributes = imageAttributes;
		return getHTML();
	}
	
	/**
	 * Set extra custom HTML attributes to be rendered for the image tag and 
	 * the anchor tag, and return the HTML representing the link.
	 * The following syntax is used:
	 * <pre>
	 * 		&lt;a $extraAttributes&gt;
	 * </pre>
	 * @param anchorAttributes HTML attributes added to the anchor tag
	 * @param imageAttributes HTML attributes added to the image tag
	 */
	public String getHTML(String anchorAttributes, String imageAttributes)
	{
		this.extraAttributes = anchorAttributes;
		this.imageAttributes = imageAttributes;
		return getHTML();
	}
	
	/**
	 * Return the HTML representing the link. The HTML is composed 
	 * of a link containing the image, followed by a separate link containing the 
	 * anchor text in the form:
	 * <pre>
	 * 		&lt;a href='???'&gt;&lt;img ...&gt;&lt;/a&gt;&amp;nbsp;&lt;a href='???'&gt;link&lt;/a&gt;
	 * </pre>		
	 */
	public String getHTML() 
	{
		String openAnchorTag = getOpenTagHTML();
		String closeAnchorTag = getCloseTagHTML();
		String imageTag = getImageElementHTML();
		String html = new StringBuffer()
			.append(openAnchorTag)
			.append(imageTag)
			.append(closeAnchorTag)
			.append("&nbsp;")
			.append(openAnchorTag)
			.append(label)
			.append(closeAnchorTag)
			.toString();
		return html;
	}

	/**
	 * Return a localized image tag for this anchor based on the 
	 * selected state.
	 * <pre>
	 * 		&lt;img alt='&lt;local-text&gt;' border='0' src='???' align='texttop'&gt;
	 * </pre>		
	 */
	public String getImageElementHTML()
	{
		if (selected)
		{
			return getImageElementHTML(selectedImageUrl, altSelectedImageLabel);
		}
		else
		{
			return getImageElementHTML(unSelectedImageUrl, altUnSelectedImageLabel);
		}
	}

	/**
	 * Sets the alternate image label to be used for the alt attribute when the selected image is rendered
	 * @param localizedAltImageLabel localized alt text for the selected image
	 */
	public void setAltSelectedImageLabel(WcmString localizedAltImageLabel)
	{
		altSelectedImageLabel = localizedAltImageLabel.toString();
	}

	/**
	 * Sets the alternate image label to be used for the alt attribute when the unselected image is rendered
	 * @param localizedAltImageLabel localized alt text for the unselected image
	 */
	public void setAltUnSelectedImageLabel(WcmString localizedAltImageLabel)
	{
		altUnSelectedImageLabel = localizedAltImageLabel.toString();
	}

	/**
	 * Return a localized image tag for this anchor based on the 
	 * selected state.
	 * <pre>
	 * 		&lt;img $imageAttributes alt='&lt;local-text&gt;' border='0' src='???' align='texttop'&gt;
	 * </pre>		
	 * @param imageAttributes string of attributes to be directly rendered into the 
	 * &lt;img&gt; tag.
	 */
	public String getImageElementHTML(String imageAttributes)
	{
		this.imageAttributes = imageAttributes;
		return getImageElementHTML();
	}

	/**
	 * Return the alt image label for this anchor based on the selected state.
	 */
	public String getAltImageLabel()
	{
		if (selected)
		{
			return altSelectedImageLabel;
		}
		else
		{
			return altUnSelectedImageLabel;
		}
	}
	
	/**
	 * Mark the anchor as selected or not-selected.
	 * When marked as selected the selected image and its alt label are rendered.
	 */
	public void setSelected(boolean on)
	{
		selected = on;
	}
	
	/**
	 * Return the selected state of the image anchor.
	 * @return true if this anchor will render in the selected state, 
	 * else false.
	 */
	public boolean isSelected()
	{
		return selected;
	}
	
	private String getImageElementHTML(String imageUrl, String altImageLabel)
	{
		StringBuffer sb = new StringBuffer();
		if (imageUrl != null)
		{
			sb.append("<img ");
			if (imageAttributes != null)
				sb.append(imageAttributes);
			if (altImageLabel != null)
				sb.append(" alt='" + escapeAttribute(altImageLabel) + "' ");
			sb.append(" border='0' src='" + escapeAttribute(LOCALIZED_IMAGE_PATH + imageUrl) + "' align='texttop'>");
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
}
