package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.apps.client.util.ISODateUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the servers exchange them. The ISO form is the one of the content engine,
 * yyyy-MM-dd'T'HH:mm:ss'Z'; the compressed ISO form is the one of the process engine,
 * yyyyMMdd'T'HHmmss'Z'. Both are in GMT. "NoShift" parsing takes the time as written (its zone
 * suffix, else GMT) and does not move it to the user's time zone. The W3C form is the ISO form
 * with any zone offset, as XML schema dates have it.
 */
public class WcmDateUtil
{
    public static final TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone("GMT");

    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String COMPRESSED_ISO_PATTERN = "yyyyMMdd'T'HHmmss'Z'";

    /**
     * Parses an ISO date time; a value without a zone suffix is read as GMT.
     */
    public static Date parseISODateTimeNoShift(String value) throws ParseException
    {
        return parse(value, true);
    }

    /**
     * Parses a compressed ISO date time; a value without a zone suffix is read as GMT.
     */
    public static Date parseCompressedISODateTimeNoShift(String value) throws ParseException
    {
        return parse(value, false);
    }

    /**
     * Midnight GMT of the given day as ISO date time, e.g. "2004-03-05T00:00:00Z" for month 3.
     */
    public static String formatISODateTime(String month, String day, String year)
    {
        return pad(year, 4) + "-" + pad(month, 2) + "-" + pad(day, 2) + "T00:00:00Z";
    }

    /**
     * Midnight GMT of the given day as compressed ISO date time, e.g. "20040305T000000Z".
     */
    public static String formatCompressedISODateTime(String month, String day, String year)
    {
        return pad(year, 4) + pad(month, 2) + pad(day, 2) + "T000000Z";
    }

    /**
     * The value in ISO form when it is a valid date time within min and max (each in ISO form;
     * null or empty for no limit), else "".
     */
    public static String validateISODateTime(String value, String min, String max)
    {
        return validate(value, min, max, true);
    }

    /**
     * The value in compressed ISO form when it is a valid date time within min and max (each in
     * compressed ISO form; null or empty for no limit), else "".
     */
    public static String validateCompressedISODateTime(String value, String min, String max)
    {
        return validate(value, min, max, false);
    }

    /**
     * The value in ISO form. Throws a WcmException when it is no valid date time or lies outside
     * min and max (ISO form; null or empty for no limit); the message shows the dates in the
     * user's locale and time zone.
     */
    public static String validateISODateTimeNoShift(String value, String min, String max, Locale locale, TimeZone tz)
        throws WcmException
    {
        Date date;
        try {
            date = parse(value, true);
        } catch (ParseException e) {
            throw new WcmException(locale, "server.WcmDateUtil.invalidDate", "Invalid date value entered: {0}", value);
        }
        DateFormat display = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        display.setTimeZone(tz != null ? tz : TIME_ZONE_GMT);
        try {
            if (min != null && min.length() > 0 && date.before(parse(min, true)))
                throw new WcmException(locale, "server.WcmDateUtil.dateMinimum",
                        "Date value entered: {0} is before the earliest acceptable date: {1}",
                        display.format(date), display.format(parse(min, true)));
            if (max != null && max.length() > 0 && date.after(parse(max, true)))
                throw new WcmException(locale, "server.WcmDateUtil.dateMaximum",
                        "Date value entered: {0} is after the latest acceptable date: {1}",
                        display.format(date), display.format(parse(max, true)));
        } catch (ParseException e) {
            throw new WcmException(locale, "server.WcmDateUtil.invalidDateLimit", "Invalid date limit: {0}", e.getMessage());
        }
        return format(date, true);
    }

    public static boolean validateMonthDayYear(int month, int day, int year)
    {
        if (year < 1 || year > 9999)
            return false;
        Calendar cal = new GregorianCalendar();
        cal.setLenient(false);
        cal.clear();
        cal.set(year, month - 1, day);
        try {
            cal.getTime();
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * Whether two ISO date times fall on the same day (GMT); the times of day are ignored.
     */
    public static boolean compareDates(String first, String second) throws ParseException
    {
        Calendar c1 = Calendar.getInstance(TIME_ZONE_GMT);
        c1.setTime(parse(first, true));
        Calendar c2 = Calendar.getInstance(TIME_ZONE_GMT);
        c2.setTime(parse(second, true));
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The date in W3C form in the default time zone, e.g. "2004-03-05T07:08:09+01:00", or
     * "2004-03-05+01:00" with dateOnly.
     */
    public static String convertDateToW3CDate(Date date, boolean dateOnly)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return convertDateToW3CDate(cal, dateOnly);
    }

    /**
     * The calendar's time in W3C form in the calendar's time zone.
     */
    public static String convertDateToW3CDate(Calendar cal, boolean dateOnly)
    {
        SimpleDateFormat f = new SimpleDateFormat(dateOnly ? "yyyy-MM-ddXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(cal.getTimeZone());
        return f.format(cal.getTime());
    }

    /**
     * Parses a W3C date; without a zone suffix it is read in the default time zone.
     */
    public static Date convertW3CDateToDate(String value) throws WcmException
    {
        return ISODateUtil.convertW3CDateToDate(value, null);
    }

    /**
     * Parses a date in W3C form (hyphenated) or compressed form; without a zone suffix it is read
     * in defaultTimeZone (null for the default time zone).
     */
    public static Calendar convertW3CDateToCalendar(String value, boolean hyphenated, TimeZone defaultTimeZone)
    {
        return ISODateUtil.convertW3CDateToCalendar(value, hyphenated, defaultTimeZone);
    }

    private static Date parse(String value, boolean hyphenated) throws ParseException
    {
        if (value == null)
            throw new ParseException("No date", 0);
        try {
            return ISODateUtil.convertW3CDateToCalendar(value.trim(), hyphenated, TIME_ZONE_GMT).getTime();
        } catch (RuntimeException e) {
            throw new ParseException("Invalid date: " + value, 0);
        }
    }

    private static String format(Date date, boolean hyphenated)
    {
        SimpleDateFormat f = new SimpleDateFormat(hyphenated ? ISO_PATTERN : COMPRESSED_ISO_PATTERN, Locale.US);
        f.setTimeZone(TIME_ZONE_GMT);
        return f.format(date);
    }

    private static String validate(String value, String min, String max, boolean hyphenated)
    {
        try {
            Date date = parse(value, hyphenated);
            if (min != null && min.length() > 0 && date.before(parse(min, hyphenated)))
                return "";
            if (max != null && max.length() > 0 && date.after(parse(max, hyphenated)))
                return "";
            return format(date, hyphenated);
        } catch (ParseException e) {
            return "";
        }
    }

    private static String pad(String number, int length)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = number.length(); i < length; i++)
            sb.append('0');
        return sb.append(number).toString();
    }
}
