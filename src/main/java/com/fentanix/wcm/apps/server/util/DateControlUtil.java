/*
 * Turns workplace preferences and client request data into date and time display settings. Each
 * method fetches the shared WcmWorkplaceConfig for the controller and reads its common and site
 * preferences. The time zone is chosen in one place, getUseServerTimezone, which getTimeZone,
 * getDateInfo and getDateTimeControlSettings all call. Format preferences are indices into
 * DateTimeControl.FORMAT_STYLES, which maps them to style ints. setXSLParameters pushes the
 * resulting settings into an XSL module as separate values and as one object.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControlSettings;
import com.fentanix.wcm.apps.server.util.prefs.WcmCommonPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;

import java.util.Locale;
import java.util.TimeZone;

/**
 * DateControlUtil
 * Class for maintain date-related settings.<br>
 */
public class DateControlUtil {

    /**
     * Returns the timezone based upon the user's preference for using the server
     * timezone or the client timezone.
     * @param controller
     * @return timezone
     * @throws Exception
     */
    public static TimeZone getTimeZone(WcmController controller) throws Exception
    {
        WcmWorkplaceConfig wcmConfig = WcmWorkplaceConfig.getInstance(controller);
        TimeZone value = null;
        // Falls back to the JVM default zone only when the server-zone preference is on and the
        // client has not made its own zone explicit.
        if (getUseServerTimezone(wcmConfig.getCommonPrefs(), controller.getDataStore()))
            value = TimeZone.getDefault();
        else
            value = controller.getClientTimeZone();

        return value;
    }

    /**
     * An explicit client time zone in the data store overrides the server-zone preference; with
     * the preference off the result is false whatever the data store holds.
     */
    private static boolean getUseServerTimezone(WcmCommonPrefs commonPrefs, WcmDataStore ds)
    {
        return commonPrefs.useServerTimeZone() && ! ClientTimeZoneUtil.isTimeZoneExplicit(ds);
    }

    /**
     * Returns the client locale.
     * @param controller
     * @return client locale
     * @throws Exception
     */
    public static Locale getLocale(WcmController controller) throws Exception
    {
        return controller.getClientLocale();
    }
    /**
     * Returns the date format.
     * @param controller
     * @return date format
     * @throws Exception
     */
    public static int getDateFormat(WcmController controller) throws Exception
    {
        WcmWorkplaceConfig wcmConfig = WcmWorkplaceConfig.getInstance(controller);
        WcmCommonPrefs commonPrefs = wcmConfig.getCommonPrefs();

        // The stored preference is used as an array index, so it must lie within FORMAT_STYLES or
        // an ArrayIndexOutOfBoundsException is thrown.
        return DateTimeControl.FORMAT_STYLES[commonPrefs.getDateFormat()];
    }
    /**
     * Returns the time format.
     * @param controller
     * @return time format
     * @throws Exception
     */
    public static int getTimeFormat(WcmController controller) throws Exception
    {
        WcmWorkplaceConfig wcmConfig = WcmWorkplaceConfig.getInstance(controller);
        WcmCommonPrefs commonPrefs = wcmConfig.getCommonPrefs();

        // Same index lookup as the date format, using the time-format preference.
        return DateTimeControl.FORMAT_STYLES[commonPrefs.getTimeFormat()];
    }
    /**
     * Sets the xsl parameters used for date and time operations.
     * @param controller
     * @param module
     * @param parameterNames
     * @throws Exception
     */
    public static void setXSLParameters(WcmController controller, WcmXSLModule module, String[] parameterNames) throws Exception
    {
    	DateTimeControlSettings dateTimeControlSettings = getDateTimeControlSettings(controller);
    	// Caller names are used only if at least four are given, in the order locale, time zone,
    	// date format, time format; any beyond the fourth are ignored. Null or fewer than four
    	// falls back to the fixed names below.
    	if (parameterNames != null && parameterNames.length >= 4) {
    		module.setXSLParameter(parameterNames[0], dateTimeControlSettings.getLocaleString());
    		module.setXSLParameter(parameterNames[1], dateTimeControlSettings.getTimeZoneString());
    		module.setXSLParameter(parameterNames[2], dateTimeControlSettings.getDateFormat());
    		module.setXSLParameter(parameterNames[3], dateTimeControlSettings.getTimeFormat());
    	} else {
    		module.setXSLParameter("locale", dateTimeControlSettings.getLocaleString());
    		module.setXSLParameter("timeZone", dateTimeControlSettings.getTimeZoneString());
    		module.setXSLParameter("dateFormat", dateTimeControlSettings.getDateFormat());
    		module.setXSLParameter("timeFormat", dateTimeControlSettings.getTimeFormat());
    	}
    	// Set on both paths, so stylesheets can always read the full settings object under this
    	// fixed name.
    	module.setXSLParameter("dateTimeControlSettings", dateTimeControlSettings);
    }

    /**
     * Returns the date format info necessary for showing dates in the right locale.
     * @param controller
     * @return date info
     * @throws Exception
     */
    public static DateInfo getDateInfo(WcmController controller) throws Exception
    {
    	WcmWorkplaceConfig wcmConfig = WcmWorkplaceConfig.getInstance(controller);
        WcmSitePrefs sitePrefs = wcmConfig.getSitePrefs();
    	WcmCommonPrefs commonPrefs = wcmConfig.getCommonPrefs();

    	Locale locale = controller.getClientLocale();
    	// Same rule as getUseServerTimezone used by getTimeZone, so both methods give the same
    	// zone for one request.
    	TimeZone timeZone = getUseServerTimezone(commonPrefs, controller.getDataStore()) ? TimeZone.getDefault() : controller.getClientTimeZone();
        return new DateInfo(
                locale,
        		timeZone,
        		DateTimeControl.FORMAT_STYLES[commonPrefs.getDateFormat()],
        		DateTimeControl.FORMAT_STYLES[commonPrefs.getTimeFormat()],
                sitePrefs.getShowTime() );
    }
    
    public static DateTimeControlSettings getDateTimeControlSettings(WcmController controller) throws Exception {
    	return getDateTimeControlSettings(controller, null);
    }

    /**
     * A null locale means the client locale; any other locale replaces it while the time zone and
     * formats still come from preferences.
     */
    public static DateTimeControlSettings getDateTimeControlSettings(WcmController controller, Locale locale) throws Exception {
    	WcmWorkplaceConfig wcmConfig = WcmWorkplaceConfig.getInstance(controller);
        WcmSitePrefs sitePrefs = wcmConfig.getSitePrefs();
    	WcmCommonPrefs commonPrefs = wcmConfig.getCommonPrefs();
    	if (locale == null)
    		locale = controller.getClientLocale();
    	TimeZone timeZone = getUseServerTimezone(commonPrefs, controller.getDataStore()) ? TimeZone.getDefault() : controller.getClientTimeZone();
        return new DateTimeControlSettings(
                locale,
        		timeZone,
        		DateTimeControl.FORMAT_STYLES[commonPrefs.getDateFormat()],
        		DateTimeControl.FORMAT_STYLES[commonPrefs.getTimeFormat()],
                sitePrefs.getShowTime() );
    }
    
    /**
     * Keeps the same values that are passed to the DateTimeControlSettings constructor also in
     * public fields, so callers can read them directly. The fields are separate copies, so
     * assigning them later does not touch what the superclass received.
     */
    public static class DateInfo extends DateTimeControlSettings {
    	public Locale locale;
    	public TimeZone timeZone;
    	public int dateFormat;
    	public int timeFormat;
    	public boolean showTime;
    	
    	/**
    	 * Without a showTime argument, showTime is false in both the superclass and the public
    	 * field.
    	 */
    	protected DateInfo(Locale locale, TimeZone timeZone, int dateFormat, int timeFormat) {
    		super(locale, timeZone, dateFormat, timeFormat, false);
    		init(locale, timeZone, dateFormat, timeFormat, false);
    	}
    	protected DateInfo(Locale locale, TimeZone timeZone, int dateFormat, int timeFormat, boolean showTime) {
            super(locale, timeZone, dateFormat, timeFormat, showTime);
    		init(locale, timeZone, dateFormat, timeFormat, showTime);
    	}
    	
    	/**
    	 * Runs after super so that the public fields hold exactly the constructor arguments.
    	 */
    	private void init(Locale locale, TimeZone timeZone, int dateFormat, int timeFormat, boolean showTime) {
    		this.locale = locale;
    		this.timeZone = timeZone;
    		this.dateFormat = dateFormat;
    		this.timeFormat = timeFormat;
    		this.showTime = showTime;
    	}
    }
}
