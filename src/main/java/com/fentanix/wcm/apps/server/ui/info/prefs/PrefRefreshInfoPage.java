/*
 * Renders a preferences panel for refreshing server caches and setting the workplace base URL, and
 * handles the events its links raise. The page has four sections. The display name and property
 * name sections each show a cache size and a refresh link. The class description and configuration
 * file sections each show a refresh or reload link. The base URL section is a text box with helper
 * links and a submit link. Each refresh handler clears one cache. onRefreshHostName validates the
 * submitted base URL and saves it into the site preferences. The panel interface methods report
 * nothing to save or apply, because every action here takes effect in its own event handler.
 * initialize must run before render, because render draws every header and table through the
 * helper it creates.
 */
package com.fentanix.wcm.apps.server.ui.info.prefs;

import com.fentanix.wcm.apps.server.ui.prefs.WcmPreferenceSetting;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.util.CacheManager;
import com.fentanix.wcm.toolkit.server.util.DisplayNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefRefreshInfoPage extends WcmUiModule implements WcmViewPanelInterface
{
	//The title for the entire control

    private static final WcmString wsRefreshHeader = new WcmString(
    	"server.PrefRefreshInfoPage.refreshUserNames",
    	"Refresh");
	// The title for the refresh names link
    private static final WcmString wsRefreshNames = new WcmString(
    	"server.PrefRefreshInfoPage.refreshDisplayNameCache",
        "Refresh display name cache");
	// The title for the refresh properties link
    private static final WcmString wsRefreshProperties = new WcmString(
        "server.PrefRefreshInfoPage.refreshProperties",
        "Refresh property name cache");
	// The message showing the property name cache size
    private static final WcmString wsDisplayPropertyValues = new WcmString(
		"server.PrefRefreshInfoPage.propertyCacheMessage",
    	"Property name cache contains {0} item(s)");
	// The message showing the display name cache size
    private static final WcmString wsDisplayNameValues = new WcmString(
		"server.PrefRefreshInfoPage.dispNameCacheMessage",
    	"Display name cache contains {0} item(s)");

	// The title for the user name cache header
    private static final WcmString wsUserDisplayNameCache = new WcmString(
		"server.PrefRefreshInfoPage.userDispNameCache",
		"User Display Name Cache");
	// The title for the configuration cache header
    private static final WcmString wsConfiguration = new WcmString(
    	"server.PrefRefreshInfoPage.configurationCache",
    	"Configuration Files");
	// The title for the refresh configuration files link
    private static final WcmString wsRefreshConfig = new WcmString(
      "server.PrefRefreshInfoPage.refreshConfigurationFiles",
        "Reload configuration files");

	// The label for the workplace base url text box
    private static final WcmString wsWorkplaceBaseURL = new WcmString(
      "server.PrefRefreshInfoPage.workPlaceBaseURL",
        "Workplace Base URL");
	// The label for the refresh base url link
    private static final WcmString wsRefreshBaseURL = new WcmString(
      "server.PrefRefreshInfoPage.refreshBaseURL",
        "Refresh with new value");
	// The title for the property name cache header
    private static final WcmString wsPropertyNameValues = new WcmString(
        "server.PrefRefreshInfoPage.propertyNameCache",
        "Property Name Cache");
	// The title for the reset base url link
    private static final WcmString wsResetBaseURL = new WcmString(
        "server.PrefRefreshInfoPage.resetBaseURL",
        "Reset");
	// The title for the use current url link
    private static final WcmString wsUseCurrentURL = new WcmString(
        "server.PrefRefreshInfoPage.useCurrentURL",
        "Use current");
	// The title for the class cache header
    private static final WcmString wsClassDescriptionCache = new WcmString(
        "server.PrefRefreshInfoPage.classDescriptionCache",
        "Class Description Cache");
	// The title for the refresh class descriptions link
    private static final WcmString wsRefreshClassDescriptions = new WcmString(
        "server.PrefRefreshInfoPage.refreshClassDescriptions",
        "Refresh class description cache");

    /**
     * Helper used only to draw the main header, sub-headers and table start and end; it is created
     * inactive in initialize.
     */
    private WcmPreferenceSetting s;

    /**
     * The helper is built before super.initialize so it exists by the time render runs.
     */
    public void initialize() throws Exception
    {
        s = new WcmPreferenceSetting();
        s.setParent(this);
        s.setActive(false);

        super.initialize();
    }

    public void render(Writer w) throws Exception
    {
   		s.renderMainHeader(w, wsRefreshHeader);
        // The form opened here is closed at the end of render; the base URL text box sits inside
        // it, so the RefreshHostName submit carries its value.
        w.write(getEventFormTag("POST"));
        s.renderStartTable(w);
        String event;
        String cacheSize;
       	event = getEventUrl("RefreshNames");
        s.renderSubHeader(w, wsUserDisplayNameCache);
        w.write("<tr><td class='wcmPrefsRow  wcmPrefsDescription'>");
		// Cache sizes are read on every render, so the counts reflect the cache contents at the
		// moment the page is drawn.
		cacheSize = Integer.toString(DisplayNameUtil.getCacheSize());
		w.write("<span class='wcmFormText'>" +
			wsDisplayNameValues.toString(locale, cacheSize) + "</span><br>\n");
		w.write("<a href='" + event  + "' class='wcmFormLink'>" + wsRefreshNames.toString(locale) + "</a><br><br>");
 		w.write("</td></tr>");
       	event = getEventUrl("RefreshPropertyNames");
        s.renderSubHeader(w, wsPropertyNameValues);
        w.write("<tr><td class='wcmPrefsRow  wcmPrefsDescription'>");
		cacheSize = Integer.toString(WcmPropertyNameUtil.getCacheSize());
		w.write("<span class='wcmFormText'>" +
			wsDisplayPropertyValues.toString(locale, cacheSize) + "</span><br>\n");
    	w.write("<a href='" + event  + "' class='wcmFormLink'>" + wsRefreshProperties.toString(locale) + "</a><br><br>");
 		w.write("</td></tr>");
       	event = getEventUrl("RefreshClassDescriptions");
        s.renderSubHeader(w, wsClassDescriptionCache);
        w.write("<tr><td class='wcmPrefsRow  wcmPrefsDescription'>");
    	w.write("<a href='" + event  + "' class='wcmFormLink'>" + wsRefreshClassDescriptions.toString(locale) + "</a><br><br>");
 		w.write("</td></tr>");
        // Unlike the other links, this one is built with getControllerEventUrl, and this class has
        // no handler for ReloadConfigFiles.
        event = getControllerEventUrl("ReloadConfigFiles");
        s.renderSubHeader(w, wsConfiguration);
        w.write("<tr><td class='wcmPrefsRow  wcmPrefsDescription'>");
    	w.write("<a href='" + event  + "' class='wcmFormLink'>" + wsRefreshConfig.toString(locale) + "</a>");
        w.write("<br><br>");
        w.write("</td></tr>");
        // The configuration here comes from the controller's getConfiguration cast to
        // WcmWorkplaceConfig, while onRefreshHostName uses WcmWorkplaceConfig.getInstance.
        WcmWorkplaceConfig config = (WcmWorkplaceConfig)getController().getConfiguration();
        WcmSitePrefs sitePrefs = config.getSitePrefs();
        String prefValue = sitePrefs.getWorkplaceBaseURL();
        // A missing stored base URL is shown as an empty text box instead of failing on length().
        if (prefValue == null) {
        	prefValue = "";
        }
        String currentValue = getController().getWebappRootURL();
        // The box width is the longer of the stored and current URLs plus 3; e.g. a stored length
        // of 24 and a current length of 30 give size 33.
        int textSize = prefValue.length();
        if (textSize < currentValue.length()) {
        	textSize = currentValue.length();
        }
        textSize = textSize + 3;	// add a little room.
		// Built with the form name so the link submits the form, and with it the workplaceBaseURL
		// field, to the RefreshHostName handler.
		event = getFormSubmitUrl(getFormName(), "RefreshHostName", "");
        s.renderSubHeader(w, wsWorkplaceBaseURL);
        w.write("<tr><td class='wcmPrefsRow  wcmPrefsDescription'>");
        // The id lets the Reset / Use current links find the text box
        w.write("<input type='text' class='wcmFormText' id='workplaceBaseURL' name='workplaceBaseURL' size='" + textSize + "'" +
                " value=\"");
        // Encoded because the value goes inside a double-quoted attribute, where a raw quote would
        // end the attribute early.
        w.write(WcmXMLUtil.encodeForXML(prefValue));
        w.write("\">");
        w.write("&nbsp;<a class='wcmFormLink' href='#' onClick=\"document.getElementById('workplaceBaseURL').value='");
        // Reset puts back the stored value. The value is first escaped as a single-quoted script
        // string, then XML-encoded for the double-quoted onClick attribute. This order matters
        // because the browser decodes the attribute before the script parses it.
        w.write(WcmXMLUtil.encodeForXML(escapeForScriptString(sitePrefs.getWorkplaceBaseURL())));
        w.write("'; return false;\">");
        w.write(wsResetBaseURL.toString(locale));
        w.write("</a>&nbsp;");
        w.write("&nbsp;<a class='wcmFormLink' href='#' onClick=\"document.getElementById('workplaceBaseURL').value='");
        // Use current fills the box with the running web application's root URL.
        w.write(WcmXMLUtil.encodeForXML(escapeForScriptString(getController().getWebappRootURL())));
        w.write("'; return false;\">");
        w.write(wsUseCurrentURL.toString(locale));
        w.write("</a>");
        w.write("<br>\n");
    	w.write("<a href=\"" + event  + "\" class='wcmFormLink'>" + wsRefreshBaseURL.toString(locale) + "</a>");
        w.write("<br><br>");
        w.write("</td></tr>");
    	s.renderEndTable(w);
        w.write("</form>");
    }

    /**
     * Returns "" for null. Otherwise it walks the string one character at a time, so each
     * backslash is doubled exactly once and escapes added for later characters are never escaped
     * again. For example, O'Neil becomes O\'Neil.
     */
    private static String escapeForScriptString(String value)
    {
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"':  sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<':  sb.append("\\u003c"); break;
                case '>':  sb.append("\\u003e"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    public void onRefreshNames(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	DisplayNameUtil.clearCache();
    }

    public void onRefreshPropertyNames(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	WcmPropertyNameUtil.clearCache();
    }

    public void onRefreshClassDescriptions(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
    	// The class description link clears CacheManager's static cache.
    	CacheManager.clearStaticCache();
    }

	public void onRefreshHostName(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// The value comes from the text box rendered inside the form.
		String sBaseURL = request.getParameter("workplaceBaseURL");
		// A missing or empty field is rejected before parsing.
		if (sBaseURL == null || sBaseURL.length() <= 0) {
			throw new WcmException(locale, "server.prefRefreshInfoPage.unspecifiedURL",
				"A base URL value must be specified.");
		}
		// java.net.URL throws MalformedURLException for text without a known protocol, e.g.
		// "example"; that exception propagates out of the handler.
		URL baseURL = new java.net.URL(sBaseURL);
		// Validate the host name.
		if (!WcmValidate.validateHostName(baseURL.getHost())) {
    		throw new WcmException(locale, "server.prefRefreshInfoPage.invalidHostName",
				"The host name cannot be ''localhost'' or an IP value.  Please use a valid host name.");
		}
		WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
		WcmSitePrefs sitePrefs = config.getSitePrefs();
		String currentURL = sitePrefs.getWorkplaceBaseURL();
		// Only save if it has changed.
		if (currentURL == null || !currentURL.equals(baseURL.toString())) {
			sitePrefs.setWorkplaceBaseURL(sBaseURL);
			config.saveSitePreferences(true);
		}
	}

	/**
	 * Returns the name of the form used on this page.
	 *
	 * @return The name of the form
	 */
	public String getFormName() {
		// This name is passed to getFormSubmitUrl in render, so the submit link targets this
		// page's form.
		return "refreshForm";
	}

	/**
	 * Save handler; this page has nothing to save
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response)
    	throws Exception
	{
	}

	/**
	 * Called when the panel is checked for unsaved modifications
	 */
	public boolean isModified() {
		// Always false because nothing is held pending; the base URL is saved directly in
		// onRefreshHostName.
		return false;
	}


	 /**
	 * Finish handler; this page has nothing to finish
	 **/
	public void panelFinish(HttpServletRequest request, HttpServletResponse response)
	    throws Exception
	{
	}

	/**
	 * Is the apply button required
	 */
	public boolean isApplyButtonRequired()
	    throws Exception
	{
	    // No apply button is needed since every action on this page applies itself through its own
	    // event.
	    return false;
	}
}
