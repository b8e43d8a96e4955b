/*
 * Carries the locale, time zone, date and time format codes and a show-time flag for a date-time
 * control. The public constructor sets them all once through init, and getters return them, with
 * the locale encoded by WcmUi and the time zone given by its ID.
 */
package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.toolkit.server.util.WcmUi;

import java.util.Locale;
import java.util.TimeZone;

public class DateTimeControlSettings
{
    Locale locale;
    TimeZone timeZone;
    int dateFormat;
    int timeFormat;
    boolean showTime;

    /**
     * Leaves locale and time zone null, both formats 0 and showTime false; getTimeZoneString then
     * throws NullPointerException until a time zone is set.
     */
    protected DateTimeControlSettings(){}

    public DateTimeControlSettings(Locale locale, TimeZone timeZone,
                                   int dateFormat, int timeFormat, boolean showTime)
    {
        init(locale,timeZone,dateFormat,timeFormat,showTime);
    }

    private void init(Locale locale, TimeZone timeZone, int dateFormat, int timeFormat, boolean showTime)
    {
        this.locale = locale;
        this.timeZone = timeZone;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.showTime = showTime;
    }

    public String getLocaleString()
    {
        return WcmUi.encodeLocale(locale);
    }
    public String getTimeZoneString()
    {
        return timeZone.getID();
    }
    public int getDateFormat()
    {
        return dateFormat;
    }
    public Locale getLocale()
    {
        return locale;
    }
    public boolean isShowTime()
    {
        return showTime;
    }
    public int getTimeFormat()
    {
        return timeFormat;
    }
    public TimeZone getTimeZone()
    {
        return timeZone;
    }
}
