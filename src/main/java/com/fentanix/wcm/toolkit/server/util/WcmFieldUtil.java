package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Validation methods add messages to this instance, one message per failure, each ending in
 * "<br>". They go on adding across calls until setExceptionMessage replaces the text. The
 * formatting helpers are static and add nothing.
 */
public class WcmFieldUtil
{

	private static final WcmString sInvalidInteger = new WcmString("server.WcmFieldUtil.InvalidInteger", "Invalid Integer value entered: {0}, Data Field = {1}");

	private static final WcmString sInvalidDouble = new WcmString("server.WcmFieldUtil.InvalidDouble", "Invalid Double value entered: {0}, Data Field = {1}");

	private static final WcmString sInvalidDate = new WcmString("server.WcmFieldUtil.InvalidDate", "Invalid Date value entered: {0}, Data Field = {1}");

	private String sException = new String();

	private static final TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone("GMT");

	private static final TimeZone TIME_ZONE_LOCAL = TimeZone.getDefault();

	private static final String DATETIME_MASK = "yyyyMMdd'T'HHmmss'Z'";

	/**
	 * @return Returns the sException.
	 */
	public String getExceptionMessage()
	{
		return sException;
	}

	/**
	 * Overwrite the sException
	 * 
	 * @param message
	 */
	public void setExceptionMessage(String message)
	{
		sException = message;
	}

	/**
	 * Valdate the Integer field
	 * 
	 * @param fieldName
	 * @param value
	 */
	public void validateInteger(String fieldName, String value)
	{
		Integer nInt = null;

		try
		{
			// The parsed value is not kept. The only result is a message added when value is null,
			// empty, not numeric or beyond int range.
			nInt = new Integer(value);
		}
		catch (Exception e)
		{
			// Currently trap the exception and build a handled exception to
			// report
			sException = sException + sInvalidInteger.toString(value, fieldName) + "<br>";
		}
	}

	/**
	 * Valdate the Double field
	 * 
	 * @param fieldName
	 * @param value
	 */
	public String validateDouble(String fieldName, String value, Locale locale)
	{
		// On failure the caller gets the input back unchanged, so it must check
		// getExceptionMessage to tell success from failure.
		String result = value;

		try
		{
			result = WcmValidate.validateDouble(value, null, null, locale);
		}
		catch (Exception e)
		{
			sException = sException + sInvalidDouble.toString(value, fieldName) + "<br>";
		}
		return result;
	}

	/**
	 * Valdate the Date field
	 * 
	 * @param fieldName
	 * @param month
	 * @param day
	 * @param year
	 * @param hour
	 * @param minute
	 * @param second
	 * @param zone
	 * @return
	 */
	public String validateDate(String fieldName, String month, String day, String year, String hour, String minute, String second, String zone)
	{

		// Stays null unless every part parses and passes its range check.
		String sDate = null;

		// See if data is valid for each piece first
		boolean formatDate = true;

		int iMonth = 0;
		int iDay = 0;
		int iYear = 0;
		int iHour = 0;
		int iMinute = 0;
		int iSecond = 0;

		try
		{

			iMonth = Integer.parseInt(month);
			iDay = Integer.parseInt(day);
			iYear = Integer.parseInt(year);

			// The date is checked before hour, minute and second are parsed. An invalid date
			// therefore adds exactly one message, even if the time is also bad.
			boolean bResult = WcmDateUtil.validateMonthDayYear(iMonth, iDay, iYear);
			if (bResult == false)
			{
				String currentDate = formatDateDisplay(month, day, year, hour, minute, second, zone);

				sException = sException + sInvalidDate.toString(currentDate, fieldName) + "<br>";
				formatDate = false;
			}
			else
			{

				iHour = Integer.parseInt(hour);
				iMinute = Integer.parseInt(minute);
				iSecond = Integer.parseInt(second);

				bResult = validateHourMinuteSecond(iHour, iMinute, iSecond);

				if (bResult == false)
				{
					String currentDate = formatDateDisplay(month, day, year, hour, minute, second, zone);

					sException = sException + sInvalidDate.toString(currentDate, fieldName) + "<br>";
					formatDate = false;
				}

			}
		}
		catch (Exception e)
		{
			// Any parse failure, from the date or the time parts, ends here with a single message.
			String currentDate = formatDateDisplay(String.valueOf(month), String.valueOf(day), String.valueOf(year), String.valueOf(hour),
					String.valueOf(minute), String.valueOf(second), zone);

			sException = sException + sInvalidDate.toString(currentDate, fieldName) + "<br>";
			formatDate = false;

		}

		if (formatDate == true)
		{

			Date theDate = null;

			// The calendar uses the default time zone, so the fields are read as local time. The
			// GMT formatter then shifts them by the local offset.
			Calendar cal = Calendar.getInstance();

			// Calendar months count from zero, hence month - 1.
			cal.set(iYear, iMonth - 1, iDay, iHour, iMinute, iSecond);

			OptimizedDateFormat odf = new OptimizedDateFormat(DATETIME_MASK);

			odf.setTimeZone(TIME_ZONE_GMT);

			theDate = cal.getTime();

			sDate = odf.format(theDate);

		}
		return sDate;
	}

	public static String formatDateDisplay(String month, String day, String year, String hour, String minute, String second, String zone)
	{
		// Format for display
		int length = year.length();

		// Pads each part to its minimum width and leaves longer parts as they are. For example,
		// year "99" becomes "0099" and month "3" becomes "03". zone is ignored.
		for (int i = 0; i < 4 - length; i++)
		{
			year = "0" + year;
		}

		length = month.length();

		for (int i = 0; i < 2 - length; i++)
		{
			month = "0" + month;
		}

		length = day.length();

		for (int i = 0; i < 2 - length; i++)
		{
			day = "0" + day;
		}

		length = hour.length();

		for (int i = 0; i < 2 - length; i++)
		{
			hour = "0" + hour;

		}
		length = minute.length();

		for (int i = 0; i < 2 - length; i++)
		{
			minute = "0" + minute;

		}
		length = second.length();

		for (int i = 0; i < 2 - length; i++)
		{
			second = "0" + second;

		}

		// Month, day, year and time "03", "07", "0099", "04", "05", "06" give "03/07/0099 04:05:06
		// ", with a trailing space.
		String date = month + "/" + day + "/" + year + " ";
		date = date + hour + ":" + minute + ":" + second + " ";

		return date;
	}

	/**
	 * Pads only, with no parsing and no time zone shift, and the result has no trailing 'Z'. The
	 * same parts give "00990307T040506".
	 */
	public static String formatDateISONoValidation(String month, String day, String year, String hour, String minute, String second, String zone)
	{

		String date = null;

		// Format for 8601
		int length = year.length();

		for (int i = 0; i < 4 - length; i++)
		{
			year = "0" + year;
		}

		length = month.length();

		for (int i = 0; i < 2 - length; i++)
		{
			month = "0" + month;
		}

		length = day.length();

		for (int i = 0; i < 2 - length; i++)
		{
			day = "0" + day;
		}

		length = hour.length();

		for (int i = 0; i < 2 - length; i++)
		{
			hour = "0" + hour;

		}
		length = minute.length();

		for (int i = 0; i < 2 - length; i++)
		{
			minute = "0" + minute;

		}
		length = second.length();

		for (int i = 0; i < 2 - length; i++)
		{
			second = "0" + second;

		}

		date = year + month + day;
		date = date + "T";
		date = date + hour + minute + second;

		return date;
	}

	/**
	 * Throws NumberFormatException on a non-numeric part. The calendar is lenient, so out-of-range
	 * fields roll over: month 13 becomes January of the next year.
	 */
	public static String formatDateISO(String month, String day, String year, String hour, String minute, String second, String zone) throws Exception
	{

		Date theDate = null;

		Calendar cal = Calendar.getInstance();

		int iMonth = Integer.parseInt(month);
		int iDay = Integer.parseInt(day);
		int iYear = Integer.parseInt(year);
		int iHour = Integer.parseInt(hour);
		int iMinute = Integer.parseInt(minute);
		int iSecond = Integer.parseInt(second);

		cal.set(iYear, iMonth - 1, iDay, iHour, iMinute, iSecond);

		OptimizedDateFormat odf = new OptimizedDateFormat(DATETIME_MASK);

		odf.setTimeZone(TIME_ZONE_GMT);

		theDate = cal.getTime();

		String date = odf.format(theDate);

		return date;
	}

	/**
	 * Seconds run only from 0 to 59, so 60 is rejected.
	 */
	private static boolean validateHourMinuteSecond(int iHour, int iMinute, int iSecond)
	{

		if (iHour < 0 || iHour > 23)
		{
			return false;
		}
		if (iMinute < 0 || iMinute > 59)
		{
			return false;
		}
		if (iSecond < 0 || iSecond > 59)
		{
			return false;
		}

		return true;

	}

	/***************************************************************************
	 * Takes in a datestring in ISO format and converts it into a display date
	 * time format for the given locale
	 * 
	 * @return a date with the format lang setting
	 * @param the
	 *            string representation of the date in ISO
	 * @param
	 */
	public static String getFormattedDateTime(Locale locale, String isoDateTime) throws Exception
	{
		// convert the date string to date object
		Date d = convertDateStringToDate(isoDateTime);

		// get the date format for the locale
		DateFormat sdt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		String str = sdt.format(d);

		return str;
	}

	public static String getFormattedDateTime(String locale, String isoDateTime) throws Exception
	{
		// empty date string gives an empty result
		if (isoDateTime == null || isoDateTime.length() == 0)
		{
			return "";
		}
		else
		{
			Locale oLocale = WcmUi.decodeLocale(locale);
			return getFormattedDateTime(oLocale, isoDateTime);
		}
	}

	/*************************************************************************************
	 * Converts an ISO 8601 date string and formats it again with the
	 * date/time mask in GMT, as its trailing Z says.
	 * 
	 * The date without time is expected as YYYYMMDD, the date/time as
	 * YYYYMMDDThhmmss, optionally followed by 'Z' or a time zone offset
	 * (+hh:mm or -hh:mm).
	 **************************************************************************************/
	public static String localISODateTime(String isoDateTime) throws Exception
	{
		Date d = convertDateStringToDate(isoDateTime);
		OptimizedDateFormat odf = new OptimizedDateFormat(DATETIME_MASK);
		odf.setTimeZone(TIME_ZONE_GMT);
		String str = odf.format(d);
		return str;
	}

	public static Date convertDateStringToDate(String str) throws WcmException
	{
		try
		{
			// new calendar object
			Calendar cal = Calendar.getInstance();
			// Non-lenient, so an out-of-range field such as month 13 throws when getTime is
			// called, and the error is rethrown as WcmException.
			cal.setLenient(false);

			// get length of the entire datestring
			int len = str.length();

			int hour = 0;
			int minute = 0;
			int second = 0;

			// if the datestr ends with 'Z' then its in GMT
			// otherwise may have time zone offset in ISO 8601
			if (str.charAt(len - 1) == 'Z')
			{
				cal.setTimeZone(TIME_ZONE_GMT);
			}

			// Time zone given ?
			else if (len >= 16 /* only if date and time is given */)
			{
				// The offset must be the last six characters in the form +hh:mm. In
				// "20010203T040506+05:30" (length 21), the sign is at index 15. Sixteen is the
				// 15-character date/time plus at least one more character.
				int signPosition = len - 6;

				char sign = str.charAt(signPosition);
				if (sign == '+' || sign == '-')
				{
					String timeZone = str.substring(signPosition);

					TimeZone tz = TimeZone.getTimeZone("GMT" + timeZone);

					cal.setTimeZone(tz);
				}
			}

			// parse out the date part of the datestring
			int year = Integer.parseInt(str.substring(0, 4));
			int month = Integer.parseInt(str.substring(4, 6));
			int day = Integer.parseInt(str.substring(6, 8));

			// parse the time part if the string also holds a time
			if (len >= 14)
			{
				// The time starts after the separator at index 8, which is not checked. A string
				// of exactly 14 characters throws at the seconds substring.
				hour = Integer.parseInt(str.substring(9, 11));
				minute = Integer.parseInt(str.substring(11, 13));
				second = Integer.parseInt(str.substring(13, 15));
			}

			// set the calendar
			cal.set(year, month - 1, day, hour, minute, second);
			cal.set(Calendar.MILLISECOND, 0);

			return cal.getTime();
		}
		catch (Exception e)
		{
			throw new WcmException("server.WcmFieldUtil.convertDateError",
					"Unable parse date - ''{0}''. The input format is incorrect.  Root cause: {1}.", str, e);
		}
	}
}
