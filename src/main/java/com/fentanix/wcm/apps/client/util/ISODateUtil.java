package com.fentanix.wcm.apps.client.util;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts between Date and two text forms: compact "YYYYMMDDThhmmss[,f]Z", always GMT, and
 * hyphenated W3C form with a zone offset.
 */
public class ISODateUtil {

	// Timezones need to be accounted for. Time zones are relied on when setting, and 
	// retriving dates from Calendar.
	public static final TimeZone TIME_ZONE_GMT = TimeZone.getTimeZone("GMT");

    //  constants used by convertDateToW3CDate
    private static final int nMilliSeconsPerHour   = 60*60*1000;              
    private static final int nMilliSeconsPerMinute = 60*1000;                 
	/**
	 * Begin/end substring offsets for year, month, day, hour, minute and second. Index 12 is the
	 * length from which an offset suffix is looked for, and index 13 the length from which the
	 * time is parsed. For example, "2004-03-05T07:08:09" has 19 characters, so its time is read.
	 */
	private static int[] longForm = { 
			0, 4,		// YYYY
			5, 7,		// MM
			8, 10,		// DD
			11, 13,		// hh 
			14, 16,		// mm
			17, 19,		// ss
			16, 19,		// zzz
			19, // minimum length for the time to be parsed
		};

	/**
	 * Same layout for the form without separators.
	 */
	private static int[] shortForm = { 
			0, 4,		// YYYY
			4, 6,		// MM
			6, 8,		// DD
			9, 11,		// hh 
			11, 13,		// mm
			13, 15,		// ss
			16, 14,		// zzz
			14, // minimum length for the time to be parsed
	};

	/**
	 * Accepts a Date, returned as is, or a compact string read as GMT. Any other type throws; null
	 * fails at getClass.
	 */
	public static Date convertISODateToDate(Object metaPropVal)
     throws WcmException 
    {
        Date retDate = null;

        if (metaPropVal instanceof Date) 
        {
            //  this method can be called more than once with the same
            //  parameter.
            retDate = (Date) metaPropVal;
        }
        else if (metaPropVal instanceof String) 
        {
            String strInput = (String) metaPropVal;

            try 
            {
                //  Parse input string into different fields.
                String subStr = strInput.substring(0, 15);

                // Reads the first 15 characters, e.g. "20040305T070809", strictly and in GMT.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

                formatter.setLenient(false);
                formatter.setTimeZone(TIME_ZONE_GMT);

                // With a ParsePosition a failed parse yields null instead of throwing. The fields
                // are then re-read only to choose the error message.
                Date dt = formatter.parse(subStr, new ParsePosition(0));

                if (dt == null) 
                {
                    int year = Integer.parseInt(subStr.substring(0, 4));
                    int month = Integer.parseInt(subStr.substring(4, 6));
                    int date = Integer.parseInt(subStr.substring(6, 8));

                    // Feb 29 of a non-leap year gets its own message, and every other failure the
                    // generic one. Both throw, so dt is never null below.
                    if (!isLeapYear(year) && (month == 2) && (date == 29)) 
                    {
                        throwInvalidLeapYearBadString(year);
                    } 
                    else 
                    {
                        throwConvertDateFromISODateErrorBadString();
                    }

                }

                Calendar cal = Calendar.getInstance();

                cal.setTime(dt);

                // After ',' the digits up to the last character, which must be 'Z', are taken as a
                // millisecond count. ",5Z" gives 5 ms, matching convertDateToISODate, which writes
                // the count without padding.
                if (strInput.charAt(15) == ',') 
                {
                    subStr = strInput.substring(16, strInput.length() - 1);

                    int intVal = Integer.parseInt(subStr);

                    // The calendar is lenient, so a count above 999 carries into the seconds:
                    // ",1500Z" adds 1.5 s.
                    cal.set(Calendar.MILLISECOND, intVal);

                    if (strInput.charAt(strInput.length() - 1) != 'Z') 
                    {    
                    	throwConvertDateFromISODateErrorBadString();
                    }

                } else if(strInput.length() == 16 && strInput.charAt(15) == 'Z') {
                	// We're good
                }
                else 
                {
                    // Anything else after the seconds, such as "+01:00", is rejected.
                    throwConvertDateFromISODateErrorBadString();
                }

                retDate = cal.getTime();

            } 
            catch (IndexOutOfBoundsException ibe) 
            {
            	// Input shorter than 16 characters, or a non-numeric fraction, ends in the same
            	// bad-string error.
            	throwConvertDateFromISODateErrorBadString();
            } 
            catch (NumberFormatException nfe) 
            {
            	throwConvertDateFromISODateErrorBadString();
            }
        }
        else 
        {
            throw new WcmException("client.ISODateUtil.convertDateFromISODateErrorBadType",
                "Don''t know how to parse date from {0}", metaPropVal.getClass());

        }

        return retDate;
    }    

    /**
     * Writes GMT fields. For example, 5 Mar 2004 07:08:09.005 GMT gives "20040305T070809,5Z", and
     * the comma part is left out when the milliseconds are zero.
     */
    public static String convertDateToISODate(Date metaPropVal)
    {
    	String strISOTime = "";
    	Calendar cal = Calendar.getInstance();
    	
    	// Set the time zone to GMT, so we can use simple calls to get the components
    	// of the date/time
    	cal.setTimeZone(TIME_ZONE_GMT);
    	cal.setTime(metaPropVal);
    	
    	// First YYYY
    	strISOTime = strISOTime + cal.get(Calendar.YEAR);
    	
    	// Then MM
    	int nMonth = cal.get(Calendar.MONTH) - Calendar.JANUARY + 1;
    	// Calendar months are zero-based.
    	if(nMonth < 10)
    		strISOTime = strISOTime + "0" + nMonth;
    	else
    		strISOTime = strISOTime + nMonth;

    	// Then DD
    	if(cal.get(Calendar.DAY_OF_MONTH) < 10)
    		strISOTime = strISOTime + "0" + cal.get(Calendar.DAY_OF_MONTH);
    	else
    		strISOTime = strISOTime + cal.get(Calendar.DAY_OF_MONTH);
    	
    	// Then T as a delimiter
    	strISOTime = strISOTime + "T";
    	
    	// Then hh
    	if(cal.get(Calendar.HOUR_OF_DAY) < 10)
    		strISOTime = strISOTime + "0" + cal.get(Calendar.HOUR_OF_DAY);
    	else
    		strISOTime = strISOTime + cal.get(Calendar.HOUR_OF_DAY);
    	
    	// Then mm
    	if(cal.get(Calendar.MINUTE) < 10)
    		strISOTime = strISOTime + "0" + cal.get(Calendar.MINUTE);
    	else
    		strISOTime = strISOTime + cal.get(Calendar.MINUTE);
    	
    	// Then ss
    	if(cal.get(Calendar.SECOND) < 10)
    		strISOTime = strISOTime + "0" + cal.get(Calendar.SECOND);
    	else
    		strISOTime = strISOTime + cal.get(Calendar.SECOND);
    	
    	// Then comma, if any, followed by zzz
    	if(cal.get(Calendar.MILLISECOND) > 0)
    		strISOTime = strISOTime + "," + cal.get(Calendar.MILLISECOND);

    	// Then the Z, and we're done
    	strISOTime = strISOTime + "Z";
    	
    	return strISOTime;
    }
    
    private static void throwConvertDateFromISODateErrorBadString() throws WcmException
    {
        throw new WcmException("client.ISODateUtil.convertDateFromISODateErrorBadString",
             "Don''t know how to parse date from input. The String input must be in ''YYYYMMDDThhmmss[,f]Z'' format.");
    }
	
	private static void throwConvertDateFromW3CDateErrorBadString() throws WcmException 
	{
        throw new WcmException("client.ISODateUtil.convertDateFromW3CDateErrorBadString",
            "Don''t know how to parse input data. The input format must be " +
			"''YYYY-MM-DDThh:mm:ss[.ss][Z|((+|-)hh:mm)]'' " +
			"or ''YYYY-MM-DD[Z|((+|-)hh:mm)]''.");
	}
	
	private static void throwInvalidLeapYearBadString(int yr) throws WcmException {
        throw new WcmException("client.ISODateUtil.invalidLeapYearBadString",
                "The input String is invalid because " + yr + " is not a leap year.");
	}

    private static boolean isLeapYear(int yr) {
        boolean bLeapYear = false;

        if ((yr % 4) == 0) {
            bLeapYear = (((yr % 100) != 0) || ((yr % 400) == 0));
        }

        return bLeapYear;
     }
    
    /**
     * Converts the given date to W3C date format. If the date-only argument is true, then only
     * convert the date portion of the date and not the time portion.
     *  @param metaPropVal date property.
     *  @param bDateOnly  flag indicating date or time format.
     *  @return W3C formated date string.
     */
    public static String convertDateToW3CDate(Date metaPropVal, boolean bDateOnly)
    {
		// Fields and offset come from the default time zone of the JVM.
		Calendar cal = Calendar.getInstance();
		cal.setTime(metaPropVal);
		
		// We'll build the value in here
		StringBuilder sb = new StringBuilder(30);
		
		// Get the bits from the calendar
		int year  = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		
		sb.append(year);
		sb.append('-');
		
		if (month < 10) {
			sb.append('0');
		}
		sb.append(month);
		
		sb.append('-');
		if (dayOfMonth < 10) {
			sb.append('0');
		}
		sb.append(dayOfMonth);
        
		// The date-only form still gets an offset, e.g. "2004-03-05+01:00".
		if(!bDateOnly) {
        //time
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			int sec = cal.get(Calendar.SECOND);
			int msec = cal.get(Calendar.MILLISECOND);
			
			sb.append('T');
			if (hour < 10) {
				sb.append('0');
			}
			sb.append(hour);
			
			sb.append(':');
			if (min < 10) {
				sb.append('0');
			}
			sb.append(min);
			
			sb.append(':');
			if (sec < 10) {
				sb.append('0');
			}
			sb.append(sec);
			
			if (msec != 0) {
				sb.append('.');
				if (msec < 100) {
					sb.append('0');
				}
				if (msec < 10) {
					sb.append('0');
				}
				sb.append(msec);
			}
		}

		// time zone
		int offset =
			cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		// Offset includes daylight saving at this date. The sign is written first, then the size
		// as hh:mm: -19800000 ms gives "-05:30".
		if (offset < 0) {
			offset = -offset;
			sb.append('-');
		} else {
			sb.append('+');
		}
		// given minutes
		int offsetHour = offset / nMilliSeconsPerHour;  
		int offsetMin = (offset - offsetHour * nMilliSeconsPerHour) / nMilliSeconsPerMinute; 

		if (offsetHour < 10) {
			sb.append('0');
		}
		sb.append(offsetHour);

		sb.append(':');
		if (offsetMin < 10) {
			sb.append('0');
		}
		sb.append(offsetMin);

		return sb.toString();
    }
    
    /**
 * Method convertW3CDateToDate.
 * 
 * @param metaPropVal Either a <code>Date</code>
 * or String representing a date a W3C format.
 * 
 * @param bDateOnlyVal A <code>BooleanRef</code>; not used.
 * 
 * @return Date
 */
public static Date convertW3CDateToDate (Object metaPropVal,
                     BooleanRef bDateOnlyVal)
     throws WcmException 
    {

        // Date input is returned unchanged; bDateOnlyVal is neither read nor set.
        String dateTimeStr;
        Date retDate;
        
        // if the incoming value is a String then we need to 
        // to parse through the string here
        if (metaPropVal instanceof Date) 
        {
            retDate = (Date) metaPropVal;
            return retDate;
        }
        else if (metaPropVal instanceof String) 
        {
            dateTimeStr = (String) metaPropVal;
        }
        else
        {
            throw new WcmException("client.ISODateUtil.convertDateFromW3CDateErrorBadType",
                    "Don''t know how to parse date from {0}", metaPropVal.getClass());
        }
        // Strings are always parsed as the hyphenated form. Without a zone suffix the default zone
        // applies.
        try
        {
            return convertW3CDateToCalendar (dateTimeStr, true, null).getTime();
        }
        catch (IndexOutOfBoundsException ibe)
        {
            throwConvertDateFromW3CDateErrorBadString();
        }
        catch (IllegalArgumentException iae)
        {
            throwConvertDateFromW3CDateErrorBadString();
        }
        return null;

    }

    /**
    short form is "YYYYMMDDThhmmssZ" or "YYYYMMDDThhmmss+hh:mm"
    long form is "YYYY-MM-DDThh:mm:ss+hh:mm" or variations (eg., no "ss" or "+hh:mm", or "Z" on the end)
    
    Return the calendar including the parsed date and time.
    @param str A string in one of the above formats
    @param hyphenated If the string passed in is in long form.
    @param defaultTimeZone The time zone to assume if none given.  
    Can be null, in which case the machines default time zone will be used.
    */
   public static Calendar convertW3CDateToCalendar(String str, boolean hyphenated, TimeZone defaultTimeZone)
   {
       // Initialize all the time parts to zero so that we don't have to do a whole
       // of dancing later
       int hour = 0, min = 0, sec = 0, msec = 0;
       int[] form = hyphenated ? longForm : shortForm;
       
       int len = str.length();
       
       Calendar cal = Calendar.getInstance();
       // Non-lenient, so a field out of range, e.g. month 13, throws IllegalArgumentException when
       // the time is computed, not at set.
       cal.setLenient(false);
        
	   // Parse the bits we know have to be there
	   int year = Integer.parseInt(str.substring(form[0], form[1]));
	   int month = Integer.parseInt(str.substring(form[2], form[3]));
	   int day = Integer.parseInt(str.substring(form[4], form[5]));
	
	   // Shorter strings such as "2004-03-05" keep the time at midnight.
	   if (len >= form[13]) 
	   {
		   // There's more than just the date here
		   hour = Integer.parseInt(str.substring(form[6], form[7]));
		   min = Integer.parseInt(str.substring(form[8], form[9]));
		   sec = Integer.parseInt(str.substring(form[10], form[11]));
		
		   if (hyphenated)
		   {
			   // Do we have milliseconds?
			   msec = parseMilliseconds(str, len);
		   }
	   }
	
	    // What's the time zone we're looking at?
	    TimeZone tz = defaultTimeZone == null ? TimeZone.getDefault() : defaultTimeZone;
			
	    // Find the last character of the string
	    if (str.charAt(len - 1) == 'Z')
	   	{
	   		// This is GMT
	        tz = TIME_ZONE_GMT;
	     }
	     else if (len >= form[12])
	    {
	   		// Is there something that indicates the time offset?
	    	int i = len - 6;
	   		// An offset must be the last six characters. In "2004-03-05T07:08:09+01:00" index 19
	   		// is '+', giving zone "GMT+01:00". Without a sign there, tz keeps its default.
	   		char ch = str.charAt(i);
			
	   		if ((ch == '+') || (ch == '-')) 
	   		{
	   			String timeZone = str.substring(i);
	   			tz = TimeZone.getTimeZone("GMT" + timeZone);
	   		}
	   	}
	   	
	   	cal.setTimeZone(tz);
	   	// Calendar months are zero-based; every time field is overwritten, so nothing from the
	   	// current time remains.
	   	cal.set(year, month-1, day, hour, min, sec);
	   	cal.set(Calendar.MILLISECOND, msec);
	   	return cal;
   }

   /**
    * Long form only: the digits after a '.' at index 19 are read as a fraction. ".5" gives 500,
    * ".05" gives 50 and ".123" gives 123; reading stops at the first non-digit, and digits past
    * the third are ignored.
    */
   private static int parseMilliseconds(String str, int len)
   {
	   int msec = 0;
	   // Let's see if we even have any milliseconds
	   if (len >= 21 && str.charAt(19) == '.')
	   {
		   // There are milliseconds present. Is there a valid digit there?
		   int d = Character.digit(str.charAt(20), 10);
		   if(d == -1) 
			   return msec;
		   
		   // There is a valid digit here, so we trust the user. Add it to the 
		   // milliseconds with the appropriate scaling
		   msec = d * 100;
		   
		   // Check the second character
		   if(len >= 22)
		   {
			   d = Character.digit(str.charAt(21), 10);
			   if(d == -1)
				   return msec;
			   msec += d * 10;
			   
			   // Check the third character
			   if(len >= 23)
			   {
				   d = Character.digit(str.charAt(22), 10);
				   if(d == -1)
					   return msec;
				   msec += d;
			   }
		   }
	   }
	   
	   return msec;
   }
}
