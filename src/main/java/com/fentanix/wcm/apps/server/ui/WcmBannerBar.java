/*
 * Renders the page banner, but only when the current command call does not ask for the banner to
 * be removed. initialize reads the banner image path, width and height from the bootstrap
 * preferences. It then looks up a CommandCall stored under "_COMMAND" and caches that call's
 * remove-banner value. render, renderTopAnchors and renderButtomAnchors each test the cached value
 * before delegating to the superclass. Until initialize has run the value is null, so the banner
 * renders. The user display name falls back to a localized guest label, or to an "Undefined" label
 * when the credentials cannot be read.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.BannerBar;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControlSettings;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.DisplayNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class WcmBannerBar extends BannerBar
{
  protected static final WcmString wsGuestUserLabel     = new WcmString("server.WcmBannerBar.guestUserLabel",     "Guest User");
  protected static final WcmString wsNoCredentials      = new WcmString("server.WcmBannerBar.undefinedLabel",     "Undefined");
 
  protected String bannerSrc;
  protected String bannerWidth;
  protected String bannerHeight;

  protected String removeBanner = null;

  public void initialize() throws Exception
  {

     // The three banner settings are kept as the strings the preferences return, and the getters
     // hand them back unchanged.
     WcmBootstrapPrefs bootstrap = WcmWorkplaceConfig.getBootstrapPrefs();
     bannerSrc = bootstrap.getBannerImagePath();
     bannerWidth= bootstrap.getBannerImageWidth();
     bannerHeight= bootstrap.getBannerImageHeight();

     // The command call is looked up on the window first, then in the data store.
	CommandCall cc;
	cc = (CommandCall) getController().getWindowProperty("_COMMAND");
	if (cc == null)
		cc = (CommandCall) getController().getDataStore().getValue("_COMMAND");

    // Reset before the lookup so that a second initialize with no command call clears a value left
    // over from an earlier command.
    removeBanner = null;

    if (cc != null)
	removeBanner = cc.getRemoveBanner(); 
  }
  
  
  /**
   * Takes the current instant on a GMT calendar and formats it with the locale and time zone from
   * the date control settings resolved for this controller and the given locale. Conversion to the
   * user's zone therefore happens only inside getDisplayDate.
   */
  protected String formatDate(Locale locale) throws Exception
  {
    DateTimeControlSettings dateSettings = DateControlUtil.getDateTimeControlSettings(getController(), locale);
    Calendar utcDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    return DateTimeControl.getDisplayDate(
          utcDate, dateSettings.getLocale(), dateSettings.getTimeZone(), 0, 0, false);
  }
  
  public String getBannerSrc() {
    return bannerSrc;
  }
  
  public String getBannerWidth() {
    return bannerWidth;
  }
  
  public String getBannerHeight() {
    return bannerHeight;  
  }
  
  /**
   * Guests get the localized guest label. Other users get their short name resolved to a display
   * name against the data store. Any exception, including failing to read the credentials, yields
   * the localized "Undefined" label instead of propagating.
   */
  public String getUserDisplayName()
  {
    String returnValue;
    
    try
    {
      // Get the server's credentials.
      WcmServerCredentials creds = getDataStore().getServerCredentials();
      
      if (creds.isGuest())
        returnValue = wsGuestUserLabel.toString(locale);
      else
      {
        String shortName = creds.getUserShortName();
        WcmDataStore ds = getDataStore();
        returnValue = DisplayNameUtil.lookupDisplayName(shortName, ds);
      }
    }
    catch (Exception e)
    {
      returnValue = wsNoCredentials.toString(locale);
    }
    
    return returnValue;
  }
 
  public void render(Writer w) throws Exception
  {
	// Only a case-insensitive "true" suppresses output: "TRUE" hides the banner, while null,
	// "false" or "yes" let it render.
	if (removeBanner == null || removeBanner.compareToIgnoreCase("true") != 0)
          super.render(w);
  }

  protected void renderTopAnchors(Writer w) throws Exception  
  {
	if (removeBanner == null || removeBanner.compareToIgnoreCase("true") != 0) 	
		super.renderTopAnchors(w);
  }

  protected void renderButtomAnchors(Writer w) throws Exception
  {

	if (removeBanner == null || removeBanner.compareToIgnoreCase("true") != 0)
	{
          // Thick client windows and sub windows also get an invisible zero-size, borderless
          // iframe loading utils/PingSession.jsp, written ahead of the superclass's bottom
          // anchors.
          if (IntegrationUtil.isThickClientWindow(getController()) || IntegrationUtil.isThickSubWindow(getController()))
          {
            w.write ("<IFRAME SRC='utils/PingSession.jsp' width='0' height='0' frameborder='0'></IFRAME>");
          }

          super.renderButtomAnchors(w);
	}
  }
}
