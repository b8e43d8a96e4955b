package com.fentanix.wcm.toolkit.server.util.ui;

import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Locale;

/**
 * Utility class to represent an &lt;A&gt; tag. The tag can be rendered in localized or
 * non-localized form.
 */
public class WcmAnchor
{
	/**
	 * URL for the anchor as a WcmURL. 
	 */
	protected WcmURL urlObject;
	/**
	 * URL for the anchor as a String. 
	 * Takes precedence over urlObject when both are set.
	 */
	protected String urlString;
	/**
	 * Label for the anchor as a String.
	 */
	protected String label;
	/**
	 * Label for the anchor as a WcmString.
	 * This label is used to provide a WcmString instance if it is available
	 * at construction time. 
	 */
	protected WcmString locLabel;
	/**
	 * Tool tip message that is rendered as the title attribute of the anchor.
	 */
	protected String toolTip;
	protected String extraAttributes;
	protected boolean popup;
	protected boolean disabled;
	protected boolean hidden;
	protected String id;
	protected String onContextMenu;
	protected String onClick;
	protected int windowHeight;
	protected int windowWidth;

	/**
	 * Protected default constructor for derivatives and static factory methods.
	 */
	protected WcmAnchor()
	{}
	/**
	 * Constructor that accepts a URL in String form and a WcmString as the label.
	 * @param url URL to associate with the anchor.
	 * @param localizedLabel label to use for the anchor. 
	 * This WcmString will also be used at render time to determine the locale to use.
	 */
	public WcmAnchor(String url, WcmString localizedLabel)
	{
		this(url, localizedLabel, (Locale) null);
	}
	/**
	 * Constructor that accepts a URL in String form, a WcmString as the label, 
	 * and a Locale at construct time.
	 * @param url URL to associate with the anchor.
	 * @param localizedLabel label to use for the anchor. 
	 * @param locale Locale to use for the label when rendering the anchor.
	 */
	public WcmAnchor(String url, WcmString localizedLabel, Locale locale)
	{
		urlString = url;
		locLabel = localizedLabel;
		label = localizedLabel.toString(locale);
	}
	/**
	 * Constructor that accepts a URL in String form, a WcmString as the label, 
	 * and a String as an id.
	 * @param url URL to associate with the anchor.
	 * @param localizedLabel label to use for the anchor. 
	 * This WcmString will also be used at render time to determine the locale to use.
	 * @param id String to use for the anchor's id. 
	 */
	public WcmAnchor(String url, WcmString localizedLabel, String id)
	{
		this(url, localizedLabel, (Locale) null);
		this.id = id;
	}

	/**
	 * Constructor that accepts a WcmURL and a WcmString as the label.
	 * @param url URL to associate with the anchor.
	 * @param localizedLabel label to use for the anchor. 
	 * This WcmString will also be used at render time to determine the locale to use.
	 */
	public WcmAnchor(WcmURL url, WcmString localizedLabel)
	{
		urlObject = url;
		locLabel = localizedLabel;
		label = localizedLabel.toString();
	}
	/**
	 * Constructor that accepts a WcmURL, a WcmString as the label, 
	 * and a Locale at construct time.
	 * @param url URL to associate with the anchor.
	 * @param localizedLabel label to use for the anchor. 
	 * @param locale Locale to use for the label when rendering the anchor.
	 */
	public WcmAnchor(WcmURL url, WcmString localizedLabel, Locale locale)
	{
		urlObject = url;
		locLabel = localizedLabel;
		label = localizedLabel.toString(locale);
	}
	/**
	 * Constructor that accepts a WcmURL and a String as the label.
	 * @param url URL to associate with the anchor.
	 * @param label label to use for the anchor. 
	 */
	public WcmAnchor(WcmURL url, String label)
	{
		urlObject = url;
		this.label = label;
	}
	/**
	 * Constructor that accepts String for URL and a String the label.
	 * @param url URL to associate with the anchor.
	 * @param label label to use for the anchor. 
	 */
	public WcmAnchor(String url, String label)
	{
		this.urlString = url;
		this.label = label;
	}
	
	/**
	 * Constructor that accepts String for the url, a String for the label, 
	 * and a String for an id.
	 * @param url URL to associate with the anchor.
	 * @param label label to use for the anchor. 
	 * @param id String to use for the anchor's id. 
	 */
	public WcmAnchor(String url, String label, String id)
	{
		this(url, label);
		this.id = id;
	}

	/**
	 * Static factory method that returns a WcmAnchor with a non-localized label.
	 * @param url URL to associate with the anchor.
	 * @param label label to use for the anchor. 
	 * @return WcmAnchor instance configured with the given String for the url, a String
	 * for the label. 
	 */
	public static WcmAnchor createNonLocalized(String url, String label)
	{
		WcmAnchor anchor = new WcmAnchor();
		anchor.label = label;
		anchor.urlString = url;
		return anchor;
	}

	/**
	 * Sets the URL for the anchor as a String.
	 * @param url URL to associate with the anchor. 
	 * The URL is not required to be of a well formed "valid" format.
	 */
	public void setURL(String url)
	{
		urlString = url;
		urlObject = null;
	}

	/**
	 * Sets the URL for the anchor as a WcmURL.
	 * @param wcmUrl WcmURL to use for the anchor's url.
	 */
	public void setURL(WcmURL wcmUrl)
	{
		urlObject = wcmUrl;
		urlString = null;
	}

	/**
	 * Returns the anchor's URL.
	 * In situations where the anchor's URL has been set as a WcmURL, the WcmURL object's toString()
	 * method is invoked to obtain the String representation.
	 * @return String representing the anchor's URL
	 */
	public String getURL()
	{
		if(urlString != null)
		{
			return urlString;
		}
		else if(urlObject != null)
		{
			return urlObject.toString();
		}
		return null;
	}

	/**
	 * Returns a string containing the HTML for the anchor.  
	 * Indicates the Locale to use to get the label String.
	 * @param extraAttributes A String containing additional attributes to be installed into the tag.
	 * If this String is not correctly formatted HTML, unpredictable results are to be expected.
	 * @param locale Locale to use to retrieve an appropriate String corresponding to the label.
	 * @return A String containing the rendered anchor.
	 */
	public String getHTML(String extraAttributes, Locale locale)
	{
		this.extraAttributes = extraAttributes;
		return getHTML(locale);
	}
	/**
	 * Returns a string containing the HTML for the anchor.  
	 * @param extraAttributes A String containing additional attributes to be installed into the tag.
	 * If this String is not correctly formatted HTML, unpredictable results are to be expected.
	 * @return A String containing the rendered anchor.
	 */
	public String getHTML(String extraAttributes) 
	{
		this.extraAttributes = extraAttributes;
		return getHTML();
	}

	/**
	 * Returns a string containing the HTML for the anchor.
	 * @return A String containing the rendered anchor.
	 */
	public String getHTML() 
	{
		return new StringBuffer()
			.append(getOpenTagHTML())
			.append(label)
			.append(getCloseTagHTML())
			.toString();
	}
	
	/**
	 * Returns a string containing the HTML for the anchor. 
	 * Indicates the Locale to use to get the label String.
	 * @param locale Locale to use to retrieve an appropriate String corresponding to the label.
	 * @return A String containing the rendered anchor.
	 */
	public String getHTML(Locale locale) 
	{
		return new StringBuffer()
			.append(getOpenTagHTML())
			.append(getLabel(locale))
			.append(getCloseTagHTML())
			.toString();
	}

	/**
	 * Returns a string containing the opening HTML tag for the anchor.
	 * Allows for the passing in of extra attributes on the tag so that the tag can be
	 * configured.
	 * @param extraAttributes Tag attributes to be installed into the tag.
	 * @return A String containing the rendered opening tag.
	 */
	public String getOpenTagHTML(String extraAttributes)
	{
		this.extraAttributes = extraAttributes;
		return getOpenTagHTML();
	}
	
	/**
	 * Returns a string containing the opening HTML for tag for the anchor. 
	 * Does NOT include text that follows the href and before the closing "&lt;/a&gt;"
	 * @return a String containing the rendered anchor.
	 */
	public String getOpenTagHTML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(disabled ? "<span" : "<a");
		if (extraAttributes != null)
			sb.append(" " + extraAttributes);

		if(onContextMenu != null)
		{
			sb.append(" oncontextmenu=\"" + escapeAttribute(onContextMenu) + "\" ");
		}
		
		if(onClick != null)
		{
			sb.append(" onclick=\"" + escapeAttribute(onClick) + "\" ");
		}
		
		if(id != null)
		{
			sb.append(" id=\"" + escapeAttribute(id) + "\" ");
		}

		if (!disabled)
		{
			if (toolTip != null)
				sb.append(" title=\"" + escapeAttribute(toolTip) + "\"");

			if (popup)
				sb.append(" target='_blank'");
			
			sb.append(" href=\"" + escapeAttribute(getURL()) + "\"");
		}
		sb.append(">");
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
	 * Returns a string containing the closing HTML tag for the anchor.
	 * @return A String containing the rendered anchor closing tag.
	 */
	public String getCloseTagHTML()
	{
		if (disabled)
			return "</span>";
		else
			return "</a>";
	}

	/**
	 * Sets the contents of the "oncontextmenu" attribute.
	 * @param javaScript a brief snippet of JavaScript.
	 */
	public void setOnContextMenu(String javaScript)
	{
		onContextMenu = javaScript;
	}

	/**
	 * Sets the contents of the "onclick" attribute.
	 * @param javaScript a brief snippet of JavaScript.
	 */
	public void setOnClick(String javaScript)
	{
		onClick = javaScript;
	}

	/**
	 * Returns the label of the anchor that can be rendered into the html page.
	 * @return The screen-ready label for the anchor.
	 */
	public String getLabel()
	{
		return label;
	}
	/**
	 * Returns the label of the anchor that can be rendered into the html page.
	 * If the anchor was created with a localized label, the given Locale is used
	 * to obtain the label String; otherwise the plain label is returned.
	 * @param locale Locale to use for the localized label.
	 * @return The screen-ready label for the anchor
	 */
	public String getLabel(Locale locale)
	{
		if(locLabel != null)
		{
			return locLabel.toString(locale);
		}
		return label;
	}
	/**
	 * Sets the label of the anchor.
	 * Allows a previously created anchor to be re-purposed.
	 * @param newLabel A pre-localized label to be used with the anchor.
	 */
	public void setNonLocalizedLabel(String newLabel)
	{
		label = newLabel;
	}	
	
	/**
	 * Returns the tool tip of the anchor.
	 * @return the tool tip, or null if none is set
	 */
	public String getToolTip()
	{
		return toolTip;
	}
	
	/**
	 * Sets the custom tool tip associated with the anchor to a localized version of the label.
	 * @param localizedToolTip WcmString to use for the new tooltip. 
	 */
	public void setToolTip(WcmString localizedToolTip)
	{
		if (localizedToolTip != null)
			toolTip = localizedToolTip.toString();
	}
	
	/**
	 * Sets the custom tool tip associated with the anchor to a Locale sensitive label.
	 * @param localizedToolTip WcmString to use for the new tooltip.
	 * @param locale Locale to use for rendering the tooltip.
	 */
	public void setToolTip(WcmString localizedToolTip, Locale locale)
	{
		if (localizedToolTip != null)
			toolTip = localizedToolTip.toString(locale);
	}

	/**
	 * Sets the custom tool tip associated with the anchor.
	 * A null value leaves the current tool tip unchanged.
	 *
	 * @param toolTip The tool tip to be associated with the anchor.
	 */
	public void setToolTip(String toolTip)
	{
		if (toolTip != null) 
			this.toolTip = toolTip;
	}

	public boolean isPopup()
	{
		return popup;
	}

	public void setPopup(boolean popup)
	{
		this.popup = popup;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	public boolean isDisabled()
	{
		return disabled;
	}

	public void setDisabled(boolean disabled)
	{
		this.disabled = disabled;
	}

	/**
	 * String representation of the anchor for debugging.
	 */
	public String toString()
	{
		return new StringBuffer().append(label).append(" (").append(getURL()).append(")").toString();
	}
	/**
	 * Returns the id for the anchor which might be null.
	 * @return String representing the id 
	 */
	public String getId()
	{
		return id;
	}
	/**
	 * Sets the id for the anchor.
	 * @param id String to use for the anchor's id. 
	 */
	public void setId(String id)
	{
		this.id = id;
	}
	/**
	 * Returns the initial height in pixels of the popup window.
	 * @return initial height in pixels of the popup window
	 */
	public int getWindowHeight()
	{
		return windowHeight;
	}
	/**
	 * Sets the initial height in pixels of the popup window.
	 * @param windowHeight initial height in pixels
	 */
	public void setWindowHeight(int windowHeight)
	{
		this.windowHeight = windowHeight;
	}
	/**
	 * Returns the initial width in pixels of the popup window.
	 * @return initial width in pixels of the popup window
	 */
	public int getWindowWidth()
	{
		return windowWidth;
	}
	/**
	 * Sets the initial width in pixels of the popup window.
	 * @param windowWidth initial width in pixels
	 */
	public void setWindowWidth(int windowWidth)
	{
		this.windowWidth = windowWidth;
	}
	
}
