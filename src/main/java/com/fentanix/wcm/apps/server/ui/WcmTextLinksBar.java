package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmURL;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * WcmTextLinksBar reders the link bar that normally appears under the header
 * bar.
 * 
 */
public class WcmTextLinksBar extends WcmUiModule
{
	
	/**
	 * Holds either finished HTML strings or WcmItem objects; render() writes each with string
	 * concatenation, so a WcmItem becomes HTML only at render time.
	 */
	private List items = new ArrayList();

	private boolean renderSeparator = true;
	private boolean noExit = false;
	private String tableStyle;
	
	public WcmTextLinksBar() {
		super();
	}
	
	public void setTableStyle(String s) {
		tableStyle = s;
	}

	/**
	 * Adds an item to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the link of the resulting text
	 */
	public void addItem(WcmString wsText, String url) {
		// The button name comes from the text without a locale and the label from the localized
		// text; both must contain "{0}" before "{1}".
		String sHTML = getHTML(url, wsText, null, locale);
		items.add(sHTML);
	}
	
	

	/**
	 * Adds an item to the links bar.
	 * 
	 * @param text
	 * 	            the text that is replaced
	 * @param url
	 *            the link of the resulting text
	 * @param addSubmit
	 * 				true if the button is a submit button and will submit the form
	 */
	public void addSubmitItem(String text, String url, boolean addSubmit) {
		this.addItem(text, url, addSubmit);
	}

	/**
	 * Adds an item to the links bar.
	 * 
	 * @param text
	 * 	            the text that is replaced
	 * @param url
	 *            the link of the resulting text
	 */
	public void addItem(String text, String url)
	{
		this.addItem(text, url, false);
	}
	
	
	/**
	 * Adds an item to the links bar.
	 * 
	 * @param text
	 * 	            the text that is replaced
	 * @param url
	 *            the link of the resulting text
	 * @param addSubmit
	 * 				true if the button is a submit button and will submit the form
	 */
	private void addItem(String text, String url, boolean addSubmit)
	{
		String sHTML;
		if (addSubmit){
			// Only this branch marks the button type="submit"; the other builds an ordinary
			// button.
			sHTML = this.getHTML(url, text, null, addSubmit);
		}
		else {
			sHTML = this.getHTML(url, text, null);
		}
		items.add(sHTML);
	}
	
	/**
	 * Adds an item to the links bar.
	 * 
	 * @param text
	 *            the text that is replaced
	 * @param tooltip
	 *            the tooltip of the resulting button
	 * @param url
	 *            the link of the resulting text
	 */
	public void addItem(String text, String tooltip, String url)
	{
		this.addItem(text, tooltip, url, null);
	}
	
	/**
	 * Adds an item to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the link of the resulting text
	 */
	public void addItem(int index, WcmString wsText, String url)
	{
		this.addItem(index, wsText, url, null);
	}

	/**
	 * Adds an item to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the link of the resulting text
	 * @param id
	 *            the id for the button element
	 */
	public void addItemWithId(WcmString wsText, String url, String id)
	{
		this.addItemWithId(wsText, url, null, id);
	}
	
	/**
	 * Adds an item to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the link of the resulting text
	 * @param id
	 *            the id for the button element
	 */
	public void addItemWithId(int index, WcmString wsText, String url, String id)
	{
		this.addItemWithId(index, wsText, url, null, id);
	}
	
	/**
	 * Adds an item to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the link of the resulting text
	 * @param id
	 *            the id for the button element
	 */
	public void addItemWithId(WcmString wsText, String url, String target, String id)
	{
		String sHTML = this.getHTMLwithId(url, wsText, target, id);
		items.add(sHTML);
	}
	
	/**
	 * Adds an item to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the link of the resulting text
	 * @param id
	 *            the id for the button element
	 */
	public void addItemWithId(int index, WcmString wsText, String url, String target, String id)
	{
		String sHTML = this.getHTMLwithId(url, wsText, target, id);
		// List.add(index, ...) throws IndexOutOfBoundsException when index is negative or greater
		// than the current item count.
		items.add(index, sHTML);
	}

	/**
	 * Adds an item to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the link of the resulting text
	 * @param target
	 *            the target of the resulting text
	 */
	public void addItem(WcmString wsText, String url, String target) {
		// The text is localized before building, so the name attribute is the localized label
		// here, unlike addItem(WcmString, String).
		String sHTML = this.getHTML(url, wsText.toString(locale), target);
		items.add(sHTML);
	}
	
	/**
	 * Adds an item to the links bar.
	 * 
	 * @param text
	 *            the text that is replaced
	 * @param tooltip
	 *            the tooltip of the resulting button
	 * @param url
	 *            the link of the resulting text
	 * @param target
	 *            the target of the resulting text
	 */
	public void addItem(String text, String tooltip, String url, String target) {
		String sHTML = this.getHTML(url, text, tooltip, target);
		items.add(sHTML);
	}

	/**
	 * Adds an item to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the link of the resulting text
	 * @param target
	 *            the target of the resulting text
	 */
	public void addItem(int index, WcmString wsText, String url, String target) {
		String sHTML = this.getHTML(url, wsText.toString(locale), target);
		items.add(index, sHTML);
	}

	/**
	 * Adds a url to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the url object to be added
	 */
	public void addItem(WcmString wsText, WcmURL url) {
		// Stored unbuilt; its HTML is produced from url.toString() when the bar renders, not now.
		WcmItem item = new WcmItem();
		item.text = wsText.toString(locale);
		item.url = url;
		items.add(item);
	}

	/**
	 * Adds a url to the links bar.
	 * 
	 * @param text
	 *            the text
	 * @param url
	 *            the url object to be added
	 */
	public void addItem(String text, WcmURL url) {
		WcmItem item = new WcmItem();
		item.text = text;
		item.url = url;
		items.add(item);
	}

	/**
	 * Adds a url to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the url object to be added
	 */
	public void addItem(int index, WcmString wsText, WcmURL url) {
		WcmItem item = new WcmItem();
		item.text = wsText.toString(locale);
		item.url = url;
		items.add(index, item);
	}

	/**
	 * Adds a url to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the url object to be added
	 * @param target
	 *            the target of the url
	 */
	public void addItem(WcmString wsText, WcmURL url, String target) {
		WcmItem item = new WcmItem();
		item.text = wsText.toString(locale);
		item.url = url;
		item.target = target;
		items.add(item);
	}

	/**
	 * Adds a url to the links bar.
	 * 
	 * @param wsText
	 *            the WcmString that contains the localized text and is replaced
	 *            with the WcmString version of the id passed in
	 * @param url
	 *            the url object to be added
	 * @param target
	 *            the target of the url
	 */
	public void addItem(int index, WcmString wsText, WcmURL url, String target) {
		WcmItem item = new WcmItem();
		item.text = wsText.toString(locale);
		item.url = url;
		item.target = target;
		items.add(index, item);
	}

	/**
	 * Sets the flag that controls the rendering of the separator under the
	 * links bar.
	 * 
	 * @param on
	 *            the flag that controls the rendering of the separator
	 */
	public void setRenderSeparator(boolean on) {
		this.renderSeparator = on;
	}

	/**
	 * Sets the optional no exit flag on and off
	 * @param on
	 *           If on = true then the WcmTextLinksBar will always display all
	 *           links horizontally on one line. Toggle this for simple links
	 *           bar draws. The default is false.
	 */
	public void setNoExit(boolean on) {
		this.noExit = on;
	}

	/**
	 * Adds an item to the links bar.
	 * 
	 * @param sLinkHTML
	 *            the HTML string that produces the link
	 */
	protected void addItem(String sLinkHTML) {
		// The string is written into the cell exactly as given, with no escaping or wrapping.
		items.add(sLinkHTML);
	}

	/**
	 * Returns a list of the current items.
	 */
	public List getItems() {
		// This is the live list, so callers that add or remove entries change what render()
		// writes.
		return items;
	}

	/**
	 * Renders the links bar into the provided writer.
	 * 
	 * @param w
	 *            the writer to recieve the generated html
	 * @throws Exception
	 */
	public void render(Writer w) throws Exception
	{
		if (renderSeparator)
		{
			w
					.write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>\n");
			w.write("<tr>\n");

			w
					.write("<td width='80%' align='right'><img alt='' src='images/web/common/Leftfade.gif' height='1'></td>\n");
			w
					.write("<td width='20%' class='wcmSeparator'><img alt='' src='images/web/common/Spacer.gif' height='1'></td>\n");
			w.write("</tr>\n");
			w.write("</table>\n");
		}

		// Render items bar
		int len = items.size();
		// With no items only the separator is written; no empty table is emitted.
		if (len == 0)
			return;

		String style =  tableStyle != null ? "style='" + tableStyle + "' " : "";
			
		w.write("<table " + style + " width='100%' cellspacing='2' cellpadding='0' border='0'>\n");
		w.write("<tr style=\"white-space: nowrap\">\n");
		// Only the first cell written gets width 100%, which pushes the remaining cells to the
		// right edge.
		String addOns = " width='100%' ";
		if( noExit )
		{
			// Items are written last to first, so with three items the cells appear as item 2,
			// item 1, item 0.
			for (int i=len-1; i>=0; --i)
			{
				w.write("<td valign='top' align='right' "+addOns+">" +
						items.get(i) + 
						"</td>\n");
				addOns = "";
			}
			w.write("<td><img alt='' src='images/web/common/Spacer.gif' width='2'></td>\n");
		}
		else
		{
			// All but the last item go in the first row, in reverse order; the last item gets a
			// row of its own in a second table below.
			for (int i=len-2; i>=0; --i)
			{
				w.write("<td valign='top' align='right' "+addOns+">" +
						items.get(i) + 
						"</td>\n");
				addOns = "";
			}
			// The spacer is skipped when the first row has no cells, i.e. a single item.
			if( len > 1 )
				w.write("<td><img alt='' src='images/web/common/Spacer.gif' width='2'></td>\n");
			
			w.write("</tr>\n");
			w.write("</table>\n");
			
			w.write("<table width='100%' cellspacing='2' cellpadding='0' border='0'>\n");
			w.write("<tr>\n");
			w.write("<td align='right' width='100%'>" + items.get(len - 1) + "</td>\n");
			w.write("<td><img alt='' src='images/web/common/Spacer.gif' width='2'></td>\n");
		}
		
		// Closes the single table in the noExit case, or the second table otherwise.
		w.write("</tr>\n");
		w.write("</table>\n");
	}

	/**
	 * A class for internal use only.
	 */
	private static class WcmItem
	{
		private String text;
		private WcmURL url;
		private String target;

		/**
		 * Throws NullPointerException if text was never set.
		 */
		public String getText() {
			return text.toString();
		}

		public String toString() {
			String sHTML = WcmTextLinksBar.getHTML(url.toString(), text,
					target);
			return sHTML;
		}
	}
	
	//---------------------------------------------------------------------------
	// Builds a button element whose onClick either runs the given javascript
	// or navigates to the given URL.
	//---------------------------------------------------------------------------
	protected static String getButtonElement(String attributes, String url, String buttonText) {
		return getButtonElement(attributes, url, buttonText, false); 
	}

	//---------------------------------------------------------------------------
	// Same as getButtonElement() above, optionally rendering a submit button.
	//---------------------------------------------------------------------------
	private static String getButtonElement(String attributes, String url, String buttonText, boolean addSubmit) {
		StringBuffer buttonElement = new StringBuffer();
		buttonElement.append("<button ");
		buttonElement.append(attributes);
		if (addSubmit)
			buttonElement.append(" type=\"submit\" ");
		buttonElement.append(" onClick=\"");
		
		// A "javasc" prefix is taken to be "javascript:", whose 11 characters are cut so only the
		// script goes into onClick.
		if(url.startsWith("javasc")) {
			// strip the "javascript:" prefix
			buttonElement.append(url.substring(11));
		} else {
			buttonElement.append("window.location='");
			buttonElement.append(url);
			buttonElement.append("'");
		}
		// include ';' if not present
		if (!url.trim().endsWith(";")){
			buttonElement.append(";");
		}
		// Disable the button once clicked for finish actions
		if (url.indexOf("eventName=Finish")> -1 || attributes.indexOf("Finish") > -1) {
			buttonElement.append("this.disabled=true; ");
		}
		// The handler always returns false, so the element does its own navigation or script only.
		buttonElement.append("return false;\">");
		buttonElement.append(buttonText);
		buttonElement.append("</button>");
		return buttonElement.toString();				
		}
		
	protected static String getHTML(String url, WcmString wsText,
			String target, Locale locale)
	{
		String text = wsText.toString();

		// The button text is the part between the markers, e.g. "{0}Open{1}" gives start 3, end 7,
		// "Open". If "{0}" is missing start is 2; if "{1}" is missing end is -1 and substring
		// throws.
		int start = text.indexOf("{0}") + 3;
		int end = text.indexOf("{1}");

		String buttonName = text.substring(start, end);
		
		String textLocalized = wsText.toString(locale);
		// The tooltip is the whole text with both markers replaced by empty strings, e.g.
		// "{0}Open{1}" gives "Open".
		String tooltipText = WcmStringEditor.replace(textLocalized, "{0}", "", true);
		tooltipText = WcmStringEditor.replace(tooltipText, "{1}", "", true);
		
		start = textLocalized.indexOf("{0}") + 3;
		end = textLocalized.indexOf("{1}");

		String buttonText = textLocalized.substring(start, end);
		
		StringBuffer attributes = new StringBuffer(128);
		if (target != null)
		{
			attributes.append(" target=" + target);
		}
		
		if (buttonText != null)
		{
			attributes.append(" name=\"" + buttonName + "\" ");
		}
		if (tooltipText != null)
		{
			attributes.append(" title=\"" + tooltipText + "\" ");
		}
		
		return getButtonElement(attributes.toString(), url, buttonText);
	}

	protected static String getHTML(String url, WcmString text, Locale locale) {
		return getHTML(url, text.toString(locale), null);
	}
	
	/**
	 * Instance method because it reads the module's locale field; the id is written without any
	 * check for null or duplicates.
	 */
	protected String getHTMLwithId(String url, WcmString text, String target, String id) 
	{
		String sText = text.toString(locale);

		int start = sText.indexOf("{0}") + 3;
		int end = sText.indexOf("{1}");

		String buttonText = sText.substring(start, end);		
		String tooltipText = WcmStringEditor.replace(sText, "{0}", "", true);
		tooltipText = WcmStringEditor.replace(tooltipText, "{1}", "", true);

		String targetstr = " id=\"" + id + "\" ";
		if (target != null)
		{
			targetstr += " target=" + target;
		}
		
		if (buttonText != null)
		{
			targetstr += " name=\"" + buttonText + "\" ";
		}
		
		if (tooltipText != null)
		{
			targetstr += " title=\"" + tooltipText + "\" ";
		}
		
		return getButtonElement(targetstr, url, buttonText);
	}

	protected static String getHTML(String url, WcmString text, String target) {
		return getHTML(url, text.toString(), target);
	}

	protected static String getHTML(String url, String text, String target) {
		 return getHTML(url, text, target, false);		 
	}	
	
	private static String getHTML(String url, String text, String target, boolean addSubmit) {
		String tooltipText = WcmStringEditor.replace(text, "{0}", "", true);
		tooltipText = WcmStringEditor.replace(tooltipText, "{1}", "", true);

		if (addSubmit){
			return getHTML(url, text, tooltipText, target, addSubmit);
		}
		else{
			return getHTML(url, text, tooltipText, target);
		}
	}
	
	protected static String getHTML(String url, String sText, String tooltipText, String target) {
		 return getHTML(url, sText, tooltipText, target, false);
	}
	
	private static String getHTML(String url, String sText, String tooltipText, String target, boolean addSubmit) {
		StringBuffer attributes = new StringBuffer(128);
		if (target != null)
		{
			attributes.append(" target=" + target);
		}
		
		// Same marker rule as above: the text must contain "{0}" followed later by "{1}",
		// otherwise substring throws.
		int start = sText.indexOf("{0}") + 3;
		int end = sText.indexOf("{1}");
		String buttonText = sText.substring(start, end);
		
		if (buttonText != null)
		{
			attributes.append(" name=\"" + buttonText + "\" ");
		}
		
		if (tooltipText != null)
		{
			attributes.append(" title=\"" + tooltipText + "\" ");
		}
		
		if (addSubmit){
			return getButtonElement(attributes.toString(), url, buttonText, addSubmit);
		}
		else {
			return getButtonElement(attributes.toString(), url, buttonText);
		}
	}


	protected static String getHTML(WcmURL url, WcmString text, Locale locale)
	{
		return getHTML(url.toString(), text.toString(locale), null);
	}

	protected static String getHTML(WcmURL url, WcmString text, String target, Locale locale)
	{
		return getHTML(url.toString(), text.toString(locale), target);
	}
	
}
