/*
 * Renders a titled block with two radio buttons that switch a show/hide setting between "1" and
 * "0", and keeps that setting as a module property keyed by the module's name. Constructors take
 * plain or localized strings. initialize turns the localized strings into text for the module
 * locale, then loads the stored setting or saves the default. Clicking a radio submits the form
 * sFormName to the Select event with a HideShow parameter, which onSelect stores. Other code reads
 * or changes the setting through getHideShow and setHideShow.
 */
package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Edit page html page generator class
 * 
 */
public class WcmEditPage extends com.fentanix.wcm.toolkit.server.base.WcmUiModule
{

	/**
	 * Data Members
	 */
	public static final String SHOW = "1";
	/**
	 * Values written to the HideShow parameter and stored as the module property.
	 */
	public static final String HIDE = "0";


	protected String sTitle;
	protected String sHideMsg;
	protected String sShowMsg;
	protected WcmString wsTitle;
	protected WcmString wsHideMsg;
	protected WcmString wsShowMsg;
	/**
	 * Text placed after and before the title in render; the defaults give "Title:".
	 */
	protected WcmString wsAfter = new WcmString("server.WcmEditPage.after", ":");
	protected WcmString wsBefore = new WcmString("server.WcmEditPage.before", "");

	protected String sFormName;

	protected String sHideShow = SHOW;
	protected String sEventModuleName;
	/**
	 * Static, so the names are shared by every instance.
	 */
	protected static String sEventName = "Select";
	protected static String sEventParameter = "HideShow";
	private WcmAuthoringDataProvider adp = null;
	
	// ================================================================
	//	Constructor
	// ================================================================
	public WcmEditPage(String formName, String title, String showMsg, String hideMsg) throws Exception
   {
      setName("WcmEditPage");   // applications can change this if needed

	   sTitle = title;
      sHideMsg = hideMsg;
      sShowMsg = showMsg;
      sFormName = formName;
   }

	/**
	 * Localized arguments are kept apart and replace the plain fields in initialize.
	 */
	public WcmEditPage(String formName, String title, WcmString showMsg, WcmString hideMsg) throws Exception
   {
      setName("WcmEditPage");   // applications can change this if needed

	   sTitle = title;
      wsHideMsg = hideMsg;
      wsShowMsg = showMsg;
      sFormName = formName;
   }

	public WcmEditPage(String formName, WcmString title, WcmString showMsg, WcmString hideMsg) throws Exception
   {
      setName("WcmEditPage");   // applications can change this if needed

	   wsTitle = title;
      wsHideMsg = hideMsg;
      wsShowMsg = showMsg;
      sFormName = formName;
   }
   
	public void initialize() throws Exception
   {
		// query the data provider
		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		// Fails early when no authoring provider is found; the message names this module.
		if (adp == null)
			throw new WcmException(getController().getClientLocale(), "server.WcmEditPage.DataProviderUndefined", "DataProviderUndefined undefined: {0}", getName());

		// A localized value, when present, takes precedence over the plain string of the same
		// role.
		if (wsTitle != null)
			sTitle = wsTitle.toString(locale);
		if (wsHideMsg != null)
			sHideMsg = wsHideMsg.toString(locale);
		if (wsShowMsg != null)
			sShowMsg = wsShowMsg.toString(locale);
			
		// A stored setting wins over the default SHOW; if none exists the default is stored, so
		// getHideShow has a value after initialize.
		String value = (String)getModuleProperty(getName());
		if (value != null)
		{
			sHideShow = value;
		}
		else
		{
			setModuleProperty(getName(), sHideShow);
		}
   }

	/**
	 * Write the HTML output.
	 * 
	 * @param w where the page HTML output is written.
	 * @throws Exception throws any unhandled exception.
	 */

   public void render(Writer w) throws Exception
	{
		// Submits go to sEventModuleName when it is non-empty, otherwise to this module.
		String name = (  (null != sEventModuleName) && ( 0 != sEventModuleName.length() ) ) ? sEventModuleName : getName();

		w.write("<br />");
		w.write("<table align='center' border='0' cellspacing='0' cellpadding='2' width='100%'>");
		w.write("<tr>");
		w.write("<td width='100%' valign='middle' class='wcmPathLabel'>"); 
		// Uses the client locale, while initialize used the module locale for the messages.
		w.write(wsBefore.toString( getController().getClientLocale() ) + sTitle + wsAfter.toString( getController().getClientLocale() )); 
		w.write("</td>");
		w.write("</tr>\n");
		w.write("<tr>");
		w.write("<td>");
		//
		// Header table for form. Looks like Dialog, but is not.
		//
		w.write("<table width='100%' cellspacing='0' cellpadding='0' border='0'>\n");
		w.write("<tr>\n");
		w.write("<td class='wcmToolBarTop'><img alt='' src='images/web/common/Spacer.gif' width='1' height='1'></td>\n");
		w.write("</tr>\n");
		w.write("</table>\n");

		w.write("</td>");
		w.write("</tr>\n");
		w.write("<tr>");
		w.write("<td width='100%' valign='middle'>");
		w.write("<table border='0' cellspacing='0' cellpadding='0' width='100%'>");
		w.write("<tr>");
		w.write("<td width='2%'><img alt='' height='1' width='32' src='images/web/common/Spacer.gif'></td>");
		w.write("<td width='49%' class='wcmFormText'>");
		w.write("<input type='radio' ");
		// Comparison ignores case; a setting other than "1" or "0" leaves both radios unchecked.
		if (sHideShow.equalsIgnoreCase(SHOW))
			w.write(" checked ");
		// The click submits the form to the Select event with HideShow=1; the second radio sends
		// HideShow=0.
		w.write("name='HideShow' onClick=\"" + getFormSubmitUrl(sFormName, name, sEventName, "HideShow=" + SHOW) + "\">");
			w.write(sShowMsg);
		w.write("</input>");
		w.write("</td>");

		w.write("<td width='49%' class='wcmFormText'>");
		w.write("<input type='radio' ");
		if (sHideShow.equalsIgnoreCase(HIDE))
			w.write(" checked ");
		w.write("name='HideShow' onClick=\"" +  getFormSubmitUrl(sFormName, name, sEventName, "HideShow=" + HIDE) + "\">");
			w.write(sHideMsg);
		w.write("</input>");
		w.write("</td>");
		w.write("</tr>\n");
		w.write("</table>");
		w.write("</td>");
		w.write("</tr>\n");
		w.write("</table>");

	}

	public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// A missing or empty parameter keeps the previous setting; any other non-empty value is
		// stored as is.
		String temp = request.getParameter(sEventParameter);
		if ((temp != null) && (temp.length() >  0))
		{
			sHideShow = temp;
			setModuleProperty(getName(), sHideShow);
		}
	}

	public void setFormName(String formName) 
	{
		sFormName = formName;
	}
	
	public String getHideShow() throws Exception
	{
		// Re-reads the stored property and overwrites the field, so a value set elsewhere under
		// this name is picked up.
		sHideShow = (String)getModuleProperty(getName());
		return sHideShow;
	}
	
	public void setHideShow(String sMode) throws Exception
	{
		// Stores the property first, then updates the field.
		setModuleProperty(getName(), sMode);
		sHideShow = sMode;
	} 

	public String getEventName()
	{
		return sEventName;
	}

	public String getEventParameter()
	{
		return sEventParameter;
	}

	/**
	 * Used when another module should receive the Select event instead of this one.
	 */
	public void setEventModuleName(String name) throws Exception
	{
		sEventModuleName = name;
	}
}
