package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.WcmValidate;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A collection of utility methods for property handling.
 */
public class FieldUtil {  
	public FieldUtil()
	{
		super();
	}
	
	/** Get the list of exceptions built up during validateXXX methods.
	 * @return The list of exceptions.
	 **/
	public ArrayList getExceptions()
	{
		// The list belongs to this instance and grows with every failed validateXXX call; errors
		// from earlier calls stay in it until clearExceptions is called.
		return exceptions;
	}
	
	/** Clear the list of previous exceptions.*/
	public void clearExceptions()
	{
		exceptions.clear();
	}
	
	private static final WcmString sInvalidInteger = new WcmString("server.WcmFieldUtil.invalidInteger", "{0}, Invalid Integer value entered: {1}"); 
	private static final WcmString sInvalidDouble = new WcmString("server.WcmFieldUtil.invalidDouble", "{0}, Invalid Double value entered: {1}"); 
	private static final WcmString sInvalidDate = new WcmString("server.WcmFieldUtil.invalidDate", "{0}, Invalid Date value entered: {1}"); 
	
	//**** Methods for validation and conversion
	
	/** 
	 * The collection of exceptions that occured during validation.
	 */
	private ArrayList exceptions = new ArrayList();

	
	/**
	 * Validate an input Integer.  We set a WcmException in the ArrayList if it is invalid.
	 * @param locale The locale to use for error generation.
	 * @param propertyName The name of the property being validated, to include in the generation of an error if needed.
	 * @param fld The field containing the Integer.
	 * @return The Integer, or null if invalid.
	 */
	public Integer validateInteger (Locale locale, String propertyName, String fld) {
        Integer iValue = null;
	    try {
 			// A null, empty or non-numeric fld, or one outside int range such as "2147483648",
 			// throws here and is recorded instead of propagating.
 			iValue = new Integer(fld);
	    }
	    catch ( Exception e ) {
			String error = sInvalidInteger.toString(locale, propertyName, fld);
 			exceptions.add( new WcmException( locale, "server.WcmFieldUtil.invalidIntegerValue", "{0}", error ) );
	    }
		// Null means the input was rejected and an exception was added to the list.
		return iValue;
	}
	
	/**
	 * Validate an input Double.  We set a WcmException in the ArrayList if it is invalid.
	 * @param propertyName The name of the property being validated, to include in the generation of an error if needed.
	 * @param fld The field containing the Double.
	 * @param locale The locale to use for error generation.
	 * @return The validated Double string, or the unchanged input if invalid.
	 */
	public String validateDouble(String propertyName, String fld, Locale locale) {
        String dValue = fld;
	    try {
            // On failure the caller gets fld back unchanged, so the return value alone does not
            // show whether the input was valid; check getExceptions.
            dValue = WcmValidate.validateDouble(fld, null, null, locale);
	    }
	    catch ( Exception e ) {
		    String error = sInvalidDouble.toString(locale, propertyName, fld);
		    exceptions.add ( new WcmException(locale, "server.WcmFieldUtil.invalidDoubleValue", "{0}", error));
	    }
		return dValue;
	}
	
	/**
	 * Validate a Date.  We set a WcmException in the ArrayList if it is invalid.
	 * @param locale The locale to use for error generation.
	 * @param propertyName The name of the property being validated, to include in the generation of an error if needed.
	 * @param month The month portion of the input date.
	 * @param day The day portion of the input date.
	 * @param year The year portion of the input date.
	 * @param hour The hour portion of the input date.
	 * @param minute The minute portion of the input date.
	 * @param second The second portion of the input date.
	 * @param zone The time zone of the input date.
	 * @return The Date as an ISO string, or null if invalid.
	 */
	public String validateDate (Locale locale, String propertyName, String month, String day, String year, String hour, String minute, String second, String zone) {
		String dateString = null;

		// These start at zero and are only used when dateValid stays true, which means every field
		// parsed and passed its range check.
		boolean dateValid = true;
		int monthVal = 0;
		int dayVal = 0;
		int yearVal = 0;
		int hourVal = 0;
		int minuteVal = 0;
		int secondVal = 0;
		
	    // Month, day and year are parsed and checked before hour, minute and second, so an invalid
	    // date never parses the time. A non-numeric part in any field lands in the catch below.
	    // Each call adds at most one exception.
	    try {
	        monthVal = Integer.parseInt(month);
		    dayVal = Integer.parseInt(day);
		    yearVal = Integer.parseInt(year);
		    // Validate month/day/year
		    if(!WcmDateUtil.validateMonthDayYear(monthVal, dayVal, yearVal)) {
			    // Set exception for invalid date
				String dateString1 = formatDateDisplay(month, day, year, hour, minute, second, zone);
				String error = sInvalidDate.toString(locale, propertyName, dateString1);
	 			exceptions.add( new WcmException( locale, "server.WcmFieldUtil.invalidDateValue", "{0}", error ) );
	 			dateValid = false;
	 			// If month/day/year are invalid, skip validating hour/minute/second
	 		}
		    else {
				// Validate hour/minute/second
				hourVal = Integer.parseInt(hour);
				minuteVal = Integer.parseInt(minute);
				secondVal = Integer.parseInt(second);
				// Hours must be 0-23 and minutes and seconds 0-59, so a second value of 60 is
				// rejected.
				if(!validateHourMinuteSecond(hourVal, minuteVal, secondVal)) {
	 			    // Set exception for invalid date
					String dateString1 = formatDateDisplay(month, day, year, hour, minute, second, zone);
					String error = sInvalidDate.toString(locale, propertyName, dateString1);
 	 			    exceptions.add( new WcmException( locale, "server.WcmFieldUtil.invalidDateValue", "{0}", error ) );
 	 			    dateValid = false;
		        }
		   	}
	    }
		catch(Exception x) {
		    // Set exception for invalid date
			String dateString1 = formatDateDisplay(String.valueOf(month), String.valueOf(day), String.valueOf(year), String.valueOf(hour),
					String.valueOf(minute), String.valueOf(second), zone);
			String error = sInvalidDate.toString(locale, propertyName, dateString1);
 			exceptions.add( new WcmException( locale, "server.WcmFieldUtil.invalidDateValue", "{0}", error ) );
	        dateValid = false;	
		}
		
		// If the date is valid, convert it to ISO format using the GMT timezone
		if(dateValid) {
		    Calendar cal = null;
	        cal = Calendar.getInstance(); 
			// The fields are read in the JVM default time zone and written out in GMT, so the
			// result shifts by the server's offset. With a default zone five hours behind GMT,
			// 12/31/2000 20:00:00 becomes "20010101T010000Z".
			cal.set(yearVal, monthVal-1, dayVal, hourVal, minuteVal, secondVal);		         
		    OptimizedDateFormat dateFormat = new OptimizedDateFormat(DATETIME_MASK);
		    dateFormat.setTimeZone(TIME_ZONE_GMT);
		    dateString = dateFormat.format(cal.getTime());
		}
		return dateString;   
	}
	
	/**
	 * Only a ParseException is caught and recorded, giving a null result; any other exception
	 * propagates to the caller.
	 */
	public String validateDate(String propertyName, String fld, String timeZoneStr, Locale locale, TimeZone tz) throws ParseException {
		String isoDate = null;
		try {
		    isoDate =  DateTimeControl.getISODate(locale, fld, timeZoneStr, tz, true);
		}
		catch ( ParseException e ) {
			String error = sInvalidDate.toString(locale, propertyName, fld);
 	 		exceptions.add(new WcmException( locale, "server.WcmFieldUtil.invalidDateValue", "{0}", error ) );
		}
		return isoDate;   
		}
	
	private static final TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone("GMT");
	private static final TimeZone TIME_ZONE_LOCAL = TimeZone.getDefault();
	/**
	 * Quoted T and Z are literals, so the pattern writes e.g. "20001231T200000Z".
	 */
	private static final String DATETIME_MASK = "yyyyMMdd'T'HHmmss'Z'";

	
	/**
	 * Format a date value for redisplay to the user.
	 * @param month The month portion of the date field.
	 * @param day The day portion of the date field.
	 * @param year The year portion of the date field.
	 * @param hour The hour portion of the date field.
	 * @param minute The minute portion of the date field.
	 * @param second The second portion of the date field.
	 * @param zone The time zone portion of the date field.
	 * @return An unlocalized date/time string in the format mm/dd/yyyy hh:mm:ss
	 */
	public static String formatDateDisplay(String month, String day, String year, String hour, String minute, String second, String zone) {
	    // Format for display
   	    int yearLen = year.length();
 		// Each part is left-padded with zeros to its width (year 4, the others 2); longer values
 		// pass through unchanged. For "7","4","99","9","5","0" the result is "07/04/0099 09:05:00
 		// " with a trailing space. A null part throws NullPointerException.
 		for (int i=0;i<4-yearLen;i++) {
 			year = new StringBuffer().append("0").append(year).toString();
 		}
 		int monthLen = month.length();
 		for (int i=0;i<2-monthLen;i++) {
 			month = new StringBuffer().append("0").append(month).toString();
 		}
 		int dayLen = day.length();
 		for (int i=0;i<2-dayLen;i++) {
 			day = new StringBuffer().append("0").append(day).toString();
 		}
 		int hourLen = hour.length();
 		for (int i=0;i<2-hourLen;i++) {
 			hour = new StringBuffer().append("0").append(hour).toString();
 		}
 		int minuteLen = minute.length();
 		for (int i=0;i<2-minuteLen;i++) {
 			minute = new StringBuffer().append("0").append(minute).toString();
 		}
 		int secondLen = second.length();
 		for (int i=0;i<2-secondLen;i++) {
 			second = new StringBuffer().append("0").append(second).toString();
 		}
 		
 		StringBuffer tmp = new StringBuffer();
 		tmp.append(month);
 		tmp.append("/");
 		tmp.append(day);
 		tmp.append("/");
 		tmp.append(year);
 		tmp.append(" ");	
 		tmp.append(hour);
		tmp.append(":");
 		tmp.append(minute);
		tmp.append(":");
		tmp.append(second);
 		tmp.append(" ");
   return tmp.toString();
	}

	/**
	 * Convert the date value into ISO format without validation.
	 * @param month The month portion of the date field.
	 * @param day The day portion of the date field.
	 * @param year The year portion of the date field.
	 * @param hour The hour portion of the date field.
	 * @param minute The minute portion of the date field.
	 * @param second The second portion of the date field.
	 * @param zone The time zone portion of the date field.
	 * @return An language neutral ISO date string (e.g. "20001231T200000")
	 */
	public static String formatDateISONoValidation(String month, String day, String year, String hour, String minute, String second, String zone) {
	   	// Uses the same zero padding as formatDateDisplay, but nothing is parsed or range-checked
	   	// and no time zone is applied. So "2000","12","31","20","0","0" yields "20001231T200000"
	   	// with no Z, and non-digits pass through as text.
	   	int yearLen = year.length();
 		for (int i=0;i<4-yearLen;i++) {
 			year = new StringBuffer().append("0").append(year).toString();
 		}
 		int monthLen = month.length();
 		for (int i=0;i<2-monthLen;i++) {
 			month = new StringBuffer().append("0").append(month).toString();
 		}
 		int dayLen = day.length();
 		for (int i=0;i<2-dayLen;i++) {
 			day = new StringBuffer().append("0").append(day).toString();
 		}
 		int hourLen = hour.length();
 		for (int i=0;i<2-hourLen;i++) {
 			hour = new StringBuffer().append("0").append(hour).toString();
 		}
 		int minuteLen = minute.length();
 		for (int i=0;i<2-minuteLen;i++) {
 			minute = new StringBuffer().append("0").append(minute).toString();
  		}
 		int secondLen = second.length();
 		for (int i=0;i<2-secondLen;i++) {
 			second = new StringBuffer().append("0").append(second).toString();
 		}
 		StringBuffer temp = new StringBuffer();
 		temp.append(year);
 		temp.append(month);
 		temp.append(day);
 		temp.append("T");
 		temp.append(hour);
 		temp.append(minute);
 		temp.append(second);
 		return temp.toString();
	}	

	/**
	 * Convert the date value into ISO format, using GMT time zone regardless of input time zone.
	 * @param month The month portion of the date field.
	 * @param day The day portion of the date field.
	 * @param year The year portion of the date field.
	 * @param hour The hour portion of the date field.
	 * @param minute The minute portion of the date field.
	 * @param second The second portion of the date field.
	 * @param zone The time zone portion of the date field.
	 * @return An language neutral ISO date string (e.g. "20001231T200000Z")
	 */
	public static String formatDateISO(String month, String day, String year, String hour, String minute, String second, String zone) throws Exception {
	    Calendar cal = null;
	    cal = Calendar.getInstance();
	    int mon = Integer.parseInt(month);
		int monthVal = mon-1;  // Month is set to zero based, and 'mon' is 1 based
		int dayVal = Integer.parseInt(day);
		// Calendar is lenient by default, so out-of-range parts roll over instead of failing:
		// month "13" of 2000 becomes January 2001. Non-numeric parts throw NumberFormatException
		// to the caller. The fields are taken in the JVM default zone and written in GMT.
		cal.set(Integer.parseInt(year), monthVal, dayVal, Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));
	    OptimizedDateFormat dateFormat = new OptimizedDateFormat(DATETIME_MASK);
	    dateFormat.setTimeZone(TIME_ZONE_GMT);
	    return dateFormat.format(cal.getTime());
	}	
	
	// **** INTERNAL METHODS **** //

	/** Validate the hour, miunute and second of a date.
	 * @param hour The hour (0-23)
	 * @param minute The minute (0-59)
	 * @param second The second (0-59)
	 * @return True if it can be converted, false if it cannot.
	 */
	private static boolean validateHourMinuteSecond(int hour, int minute, int second) {
		if(hour < 0 || hour > 23) {
			return false;
		}	
		if(minute < 0 || minute > 59) {
			return false;
		}	
		if(second < 0 || second > 59) {
			return false;
		}
		return true;
	}

	/** Format a date string.  Return it in the correct format in
	 * the correct locale.  So we are not just validating, per se,
	 * we are formatting, so that we can show the user a valid date string.
	 * 
	 * @param loc	Locale: Required.
	 * @param dateString	String: A date in ISO 8601 format, "yyyyMMdd" or
	 * 				"yyyyMMdd'T'HHmmss". The zulu character 'Z' or
	 * 				a timezone shift such as "-06:00" may appear at the end.
	 * 
	 * @return String
	 * @throws Exception
	 */
     public static String getFormattedDateTime (Locale loc, String dateString)
    	throws Exception
    {
        Date dateInstance = convertDateStringToDate(loc, dateString);

        String dateTimeFormatted = DateFormat.getDateTimeInstance(
   				DateFormat.MEDIUM, DateFormat.MEDIUM, loc).format(dateInstance);
   		
        return dateTimeFormatted;
    }

    public static String getFormattedDateTime (String localeString, String dateString)
	throws Exception
    {
    	String dateTimeFormatted;
    	
        // A null or empty dateString gives "" without decoding the locale or parsing.
        if (dateString == null || dateString.length() == 0)
        	dateTimeFormatted = "";
        else {
           	Locale loc = WcmUi.decodeLocale(localeString);
           	dateTimeFormatted = getFormattedDateTime(loc, dateString);
        }
        
        return dateTimeFormatted;
    }
    
    /** Format a date.
     */
    public static String localISODateTime ( Locale loc, String dateString )
        throws Exception
    {
        Date date = convertDateStringToDate(loc, dateString);

        OptimizedDateFormat dateFormat = new OptimizedDateFormat(DATETIME_MASK);
        dateFormat.setTimeZone(TIME_ZONE_GMT);

    	return dateFormat.format ( date );
    }

 
    public static Date convertDateStringToDate(Locale loc, String dateString)
    	throws WcmException
    {
     	try {
		    Calendar cal = Calendar.getInstance();
            // Non-lenient, so an impossible field such as day 32 or hour 25 is rejected when
            // getTime is called. It is then wrapped below rather than rolled over.
            cal.setLenient(false);

         	int len = dateString.length();
        	int hour = 0;
        	int min = 0;
        	int sec = 0;

			// An empty string fails here on charAt(-1) and is reported through the wrapping
			// WcmException like any other bad input.
			if ( dateString.charAt(len-1) == 'Z' ) {
                // GMT
                cal.setTimeZone(TIME_ZONE_GMT);
			} else if ( len >= 14 ) {
				// An offset needs at least 14 characters and must fill the last six. For example,
				// "20001231T200000-06:00" gives zone "GMT-06:00". Without a trailing Z or an
				// offset, the calendar stays in the JVM default zone.
				char c = dateString.charAt(len-6);
				if ( c == '+' || c == '-' ) {
					String zone = dateString.substring(len-6);
					cal.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
					len -= 6;
				}
			}

            int year = Integer.parseInt(dateString.substring(0,4));
            int mon = Integer.parseInt(dateString.substring(4,6));
            int day = Integer.parseInt(dateString.substring(6,8));

            // Time digits are read after index 8, and that character is not checked for 'T'. A
            // plain "yyyyMMdd" keeps hour, minute and second at zero, i.e. midnight.
            if ( len >= 14 ) {
                hour = Integer.parseInt(dateString.substring(9,11));
                min = Integer.parseInt(dateString.substring(11,13));
                sec = Integer.parseInt(dateString.substring(13,15));
            }

            cal.set(year, mon-1, day, hour, min, sec);
            cal.set(Calendar.MILLISECOND, 0);

	    	return cal.getTime();
    	} catch (Exception e) {
    		// Every failure, including NumberFormatException and out-of-range fields, is rethrown
    		// as a WcmException carrying the input string and the cause.
    		throw new WcmException( loc, "server.WcmFieldUtil.convertDateError", 
    				"Unable parse date - ''{0}''. The input format is incorrect.  Root cause: {1}.", 
    				dateString, e);
    	}
   	}
}
