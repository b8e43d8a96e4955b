package com.fentanix.wcm.apps.server.presentation.ui;

import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;

import java.util.Locale;

/**
 * The DateTimeHeader is a JSP module which includes the files required by the
 * DateTimeControl client control.  It is included in the WcmHeaderModule.
 */
public class DateTimeHeader extends WcmJSPModule {

    // Where the zpcalendar files live (must include traileng slash)
    public static final String JSCALENDAR_LOCATION = "js/zpcalendar/";

    //  The dir containing the date time control style format files.
    public static final String CSS_FORMAT = JSCALENDAR_LOCATION + "system.css";

    // The main code files that must be included for the DatetimeControl  client control.
    public static final String JSCALENDAR = JSCALENDAR_LOCATION + "calendar.js";
    /**
     * Each path is the location plus a file name, e.g. js/zpcalendar/calendar-setup.js; this is
     * why the location needs its trailing slash.
     */
    public static final String JSCALENDAR_SETUP = JSCALENDAR_LOCATION + "calendar-setup.js";
    public static final String JSCALENDAR_UTILS = JSCALENDAR_LOCATION + "utils.js";

    // The default locale.
    protected Locale  locale = Locale.getDefault();

    // The default style.
    protected String style[] = { "system" };

    public DateTimeHeader() {
    }

    /**
     * Overrides the locale property.  Set this value if you want to fix
     * on the locale that is used for rendering.
     */
    public void setLocale(Locale newLocale) {
        // Replaces the JVM default locale that was read when this instance was created.
        this.locale = newLocale;
    }

    /**
     * Used in order to retrieve the current default locale.
     *
     * @return The default locale.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Set the style to use for rendering the DateTimeControl. If no style is set,
     * "system" style will be used.
     *
     * @param styleName The name of the style.
     */
    public void setStyle(String styleName) {
        // Replaces the array with a single entry; a style set earlier is dropped, not kept
        // alongside.
        this.style = new String[1];
        this.style[0] = styleName;
    }

    /**
     * Gets the active datetime control style.
     *
     * @return The active datetime control style.
     */
    public String[] getStyle() {
        // Returns the array itself, so changing an element changes the style used.
        return style;
    }

    /**
     * Initialize the module to use a JSP that generates Javascript and HTML snippets
     * containing localized strings for the DateTimeControl client control.
     */
    public void initialize() throws Exception {
        super.initialize();
        // This module renders through the JSP path set here, after the base initialization.
        setJSP("apps/presentation/DateTimeControlStringsJSP.jsp");
    }

}
