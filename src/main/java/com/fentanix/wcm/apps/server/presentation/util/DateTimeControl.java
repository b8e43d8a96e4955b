package com.fentanix.wcm.apps.server.presentation.util;

import com.fentanix.wcm.apps.server.presentation.ui.HeaderModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmHeaderModuleInterface;
import com.fentanix.wcm.toolkit.server.util.ClientTimeZoneUtil;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

/*****************************************************************************
 * This class is used to generate the HTML for a date/time control that allows
 * for both the editing and displaying of date and time values.  Note: It is
 * assumed here that the Zapatec date/time editing control is used but this
 * really is irrelevant because this class is responsible for dynamically
 * generating all of the HTML.
 * <p>
 * This class also provides a limited set of methods that allow for reading and
 * parsing HTML elements that are generated.
 * <p>
 * This is a very "utility" oriented class.  Addtionally, some of the local
 * Locale based classes and the associated processing is somewhat complex (but
 * so is Locale), so reading the associated code may take some time and
 * involves digging into the details of how date times formats are structured
 * and how date times are supported on the web.
 *****************************************************************************/
public class DateTimeControl
{
  /**
   * Set of pre-calculated label information for all of the different types style on a per-locale basis.
   */
  private static Map lengths = new Hashtable();

  /**
   * Set of pre-calculated simple patterns for Locales and SimpleDateFormats (Dates and DateTimes).
   */
  private static Map simplePatterns = new Hashtable();

  /**
   *  The localized Strings for the date formats on a per-locale basis.
   */
  private static Map dateStyleStrings = new Hashtable();

  /**
   *  The localized Strings for the time formats on a per-locale basis.
   */
  private static Map timeStyleStrings = new Hashtable();

  // The various WcmStrings.
  private static final WcmString wsShort = new WcmString("server.DateTimeControl.short", "Short");
  private static final WcmString wsMedium = new WcmString("server.DateTimeControl.medium", "Medium");
  private static final WcmString wsLong = new WcmString("server.DateTimeControl.long", "Long");
  private static final WcmString wsFull = new WcmString("server.DateTimeControl.full", "Full");
  private static final WcmString wsClear = new WcmString("server.DateTimeControl.clear", "Clear");

  // Some private String constants.
  private static final String HIDDEN_PREFIX = "_";
  private static final String FORMAT_SUFFIX = "_F";
  private static final String BUTTON_SUFFIX = "_B";
  private static final String TIMEZONE_SUFFIX = "_TZ";
  private static final String YEAR_TYPE_SUFFIX = "_YY";

  public static final WcmString[] FORMAT_LABELS = { wsShort, wsMedium, wsLong, wsFull };
  /**
   * The index order is SHORT to FULL, and FORMAT_LABELS and both style-string arrays are matched
   * by index. The index is not the style value: SHORT sits at index 0 but its DateFormat value is
   * 3. Both arrays must keep the same length and order.
   */
  public static final int[] FORMAT_STYLES = { SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM, SimpleDateFormat.LONG, SimpleDateFormat.FULL };

//** Constructor *************************************************************

  /**
   * Only supports static methods so the default constructor is private.
   */
  private DateTimeControl()
  {
  }

//** API Methods **************************************************************

   /**
   * Includes the HTML headers required by a date and time control.  It is
   * important to note that this simply configures the header module _if_ the
   * current header module is an instance of <code>HeaderModule</code>.
   *
   * @param     controller    The controller for this request.
   * @param     locale        The locale to retrieve headers for.
   */
  public static void includeHeaders(
    WcmController controller,
    Locale locale)
  {
    includeHeaders(controller, locale, null);
  }

   /**
   * Includes the HTML headers required by a date and time control.  It is
   * important to note that this simply configures the header module _if_ the
   * current header module is an instance of <code>HeaderModule</code>.
   *
   * @param     controller    The controller for this request.
   * @param     locale        The locale to retrieve headers for.
   * @param     style         The date/time style to use (may be null).
   */
  public static void includeHeaders(
    WcmController controller,
    Locale locale,
    String style )
  {
    WcmHeaderModuleInterface hm = controller.getHeaderModule();
    // A header module of any other type is left untouched, with no error.
    if (hm instanceof HeaderModule)
    {
      HeaderModule headerModule = (HeaderModule)hm;
      headerModule.setIncludeDateTimeHeaders(true);

      // A null locale or style leaves the module's current setting as it was.
      if (locale != null)
      {
        headerModule.setDateTimeLocale(locale);
      }

      if (style != null)
      {
        headerModule.setDateTimeStyle(style);
      }
    }
  }

  /***************************************************************************
   * A class that contains all of the important information about a name/value
   * pair provided by the specified input field.
   ***************************************************************************/
  public static class FormValues
  {
    private String elementName;
    private String rawValue;
    private String pattern;
    private TimeZone timeZone;
    private boolean hasTwoDigitYear;

    protected FormValues(
      String elementName,
      String rawValue,
      String pattern,
      TimeZone timeZone,
      boolean hasTwoDigitYear)
    {
      this.elementName = elementName;
      this.rawValue = rawValue;
      this.pattern = pattern;
      this.timeZone = timeZone;
      this.hasTwoDigitYear = hasTwoDigitYear;
    }

    public String getElementName()
    {
      return elementName;
    }

    public String getRawValue()
    {
      return rawValue;
    }

    public String getPattern()
    {
      return pattern;
    }

    public TimeZone getTimeZone()
    {
      return timeZone;
    }

    public boolean hasTwoDigitYear()
    {
      return hasTwoDigitYear;
    }
  }

  /**
   * This method is used to get all of the important information about a
   * particular date/time pair from the HTTP request.  This method takes
   * into account the localized pattern and timezone information.
   * <p>
   * If the input name-value does not exist or if the value
   * associated with the name is the empty string this method
   * returns null.
   * <p>
   * Note: This only returns information about a single date/time field.
   * It would need to be called multiple times for forms that contain
   * more than one date/time field.
   *
   * @param     request         The relevant HTTP request.
   * @param     elementName     The name of the element.
   *
   * @return    FormValues  An object containing all of the important
   *                        information about the specified element.
   */
  public static FormValues getFormValues(
    HttpServletRequest request,
    String             elementName )
  {
    return getFormValues( new RequestMap(request), elementName );
  }

  /**
   * This method is used to get all of the important information about a
   * particular date/time pair from the HTTP request.  This method takes
   * into account the localized pattern and timezone information.
   * <p>
   * If the input name-value does not exist or if the value
   * associated with the name is the empty string this method
   * returns null.
   * <p>
   * Note: This only returns information about a single date/time field.
   * It would need to be called multiple times for forms that contain
   * more than one date/time field.
   *
   * @param     requestMap      The parameters to examine.
   * @param     elementName     The name of the element.
   *
   * @return    FormValues  An object containing all of the important
   *                        information about the specified element.
   */
  public static FormValues getFormValues(
    Map    requestMap,
    String elementName )
  {
    return getFormValues( new RequestMapMap(requestMap), elementName );
  }
  
  private static FormValues getFormValues(
    RequestMap requestMap,
    String     elementName )
  {
    FormValues formValues = null;
    
    String rawValue = requestMap.getParameter(elementName);
    // A missing or empty main value yields null. The hidden fields are only read when the main
    // value is present.
    if (rawValue != null && rawValue.length() > 0)
    {
      // These must match the names written by the HTML builder; element "due" reads "_due_F",
      // "_due_TZ" and "_due_YY".
      String patternFieldName = HIDDEN_PREFIX + elementName + FORMAT_SUFFIX;
      String pattern = requestMap.getParameter(patternFieldName);

      String timezoneFieldName = HIDDEN_PREFIX + elementName + TIMEZONE_SUFFIX;
      String timeZoneId = requestMap.getParameter(timezoneFieldName);
      // TimeZone.getTimeZone yields GMT for an ID it does not recognize.
      TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);

      String twoDigitYearFieldName = HIDDEN_PREFIX + elementName + YEAR_TYPE_SUFFIX;
      String twoDigitYear = requestMap.getParameter(twoDigitYearFieldName);

      // Boolean.valueOf is true only for "true", ignoring case, so a missing _YY field means
      // false.
      formValues = new FormValues( elementName,
                                   rawValue,
                                   pattern,
                                   timeZone,
                                   Boolean.valueOf(twoDigitYear).booleanValue() );
    }

    return formValues;
  }

  /**
   * Returns the date entered in the specified field, parsed with the
   * pattern and time zone submitted along with it.
   *
   * @param     locale        The locale.
   * @param     request       The relevant HTTP request.
   * @param     elementName   The name for the expected date.
   *
   * @return    A Calendar representing the specified date.
   *
   * @throws    ParseException If the field is unparsable.
   */
  public static Calendar getLocalDate(
    Locale             locale,
    HttpServletRequest request,
    String             elementName)
    throws ParseException
  {
    // This returns null when the field is missing or empty. The calendar stays in the submitted
    // zone, with no conversion to GMT.
    return parseDate(locale, request, elementName, false);
  }

  /**
   * Returns an ISO 8601 string for the local date that corresponds to
   * the input value.  The default W3C format will be returned unless
   * <code>basicFormat</code> is <code>true</code> in which case the
   * result will be in 'basic' format (see ISO 8601).
   *
   * @param     locale        The locale.
   * @param     request       The relevant HTTP request.
   * @param     elementName   The name for the expected date.
   * @param     basicFormat   True for 'basic' ISO 8601 or false for
   *                          normal W3C ISO 8601.
   *
   * @return    An ISO 8601 formatted date string.
   *
   * @throws    ParseException If the field is unparsable.
   */
  public static String getISODate(
    Locale             locale,
    HttpServletRequest request,
    String             elementName,
    boolean            basicFormat )
    throws ParseException
  {
    return getISODate(locale, new RequestMap(request), elementName, basicFormat);
  }

  /**
   * Returns an ISO 8601 string for the local date that corresponds to
   * the input value.  The default W3C format will be returned unless
   * <code>basicFormat</code> is <code>true</code> in which case the
   * result will be in 'basic' format (see ISO 8601).
   *
   * @param     locale        The locale.
   * @param     requestMap    The parameters to examine.
   * @param     elementName   The name for the expected date.
   * @param     basicFormat   True for 'basic' ISO 8601 or false for
   *                          normal W3C ISO 8601.
   *
   * @return    An ISO 8601 formatted date string.
   *
   * @throws    ParseException If the field is unparsable.
   */
  public static String getISODate(
    Locale  locale,
    Map     requestMap,
    String  elementName,
    boolean basicFormat )
    throws ParseException
  {
    return getISODate(locale, new RequestMapMap(requestMap), elementName, basicFormat);
  }

  private static String getISODate(
    Locale     locale,
    RequestMap requestMap,
    String     elementName,
    boolean    basicFormat )
    throws ParseException
  {
    String isoDate = requestMap.getParameter(elementName);

    // If the value is null or empty string it is returned as-is.
    if (isoDate != null && isoDate.length() > 0)
    {
      // The value is non-empty here, so getFormValues returns an object and parseDate does not
      // return null.
      Calendar localDate = parseDate(locale, requestMap, elementName, true);

      isoDate = buildISODate(localDate, basicFormat);
    }

    return isoDate;
  }

  /**
   * Returns an ISO 8601 string for the local date that corresponds to
   * the input value.  The default W3C format will be returned unless
   * <code>basicFormat</code> is <code>true</code> in which case the
   * result will be in 'basic' format (see ISO 8601).
   *
   * @param     locale        The locale.
   * @param     dateValue     The input date string.
   * @param     pattern       The pattern.
   * @param     timeZone      The timezone.
   * @param     basicFormat   True for 'basic' ISO 8601 or false for
   *                          normal W3C ISO 8601.
   *
   * @return    An ISO 8601 formatted date string.
   *
   * @throws    ParseException If the field is unparsable.
   */
  public static String getISODate(
    Locale     locale,
    String     dateValue,
    String     pattern,
    TimeZone   timeZone,
    boolean    basicFormat )
    throws ParseException
  {
    String isoDate = dateValue;

    // If the value is null or empty string it is returned as-is.
    if (isoDate != null && isoDate.length() > 0)
    {
      Calendar localDate = parseDate(locale,
                                     timeZone,
                                     dateValue, pattern,
                                     SimplePattern.getSimplePattern(locale, pattern, timeZone).hasTwoDigitYear());


      isoDate = buildISODate(localDate, basicFormat);
    }

    return isoDate;
  }

  /**
   * The method that actually builds the correct ISO 8601 String.
   */
  private static String buildISODate(
    Calendar date,
    boolean  basicFormat )
  {
    // Make sure the date format is UTC ("Zulu") time.
    String dateFormat = basicFormat ? "yyyyMMdd'T'HHmmss'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";
    // The literal 'Z' is correct only because the zone is set to GMT below. Basic output is 16
    // characters (yyyyMMdd T HHmmss Z) and the other form is 20.
    OptimizedDateFormat format = new OptimizedDateFormat(dateFormat);
    format.setTimeZone(WcmDateUtil.TIME_ZONE_GMT);

    // Only the calendar's instant is used, so its own zone has no effect on the result.
    return format.format(date.getTime());
  }

  /**
   * Returns an array of localized Strings that correspond to the date
   * formats supported by the date/time control.  Note that the index
   * of the localized strings in the return array is the same as in the
   * FORMAT_STYLES integer array.
   *
   * @param     locale      The Locale to use for display purposes.
   *
   * @return    The array of localized Strings.
   */
  public static String[] getDateStyleStrings(Locale locale)
  {
    // Look up the cached String[] for this locale.
    String encodedLocale = WcmUi.encodeLocale(locale);
    // The returned array is the cached one shared by every caller for this locale, so callers must
    // not modify it. Its indexes follow FORMAT_STYLES.
    String[] styleStrings = (String[])dateStyleStrings.get(encodedLocale);

    // If they are not already stored in the cache we need to calculate them.
    if (styleStrings == null)
    {
      styleStrings = new String[FORMAT_STYLES.length];

      for (int t = 0; t < FORMAT_STYLES.length; t++)
      {
        // Get the pattern for the current style.
        String patternFromFormat = OptimizedDateFormat.getDateInstance(FORMAT_STYLES[t], locale).toPattern();
        // With a null zone the pattern is cached under the default zone's ID.
        SimplePattern simplePattern = SimplePattern.getSimplePattern(locale, patternFromFormat, null);

        // Construct a string value of the form: <Localized Style> (<Localized Pattern>).
        String value = FORMAT_LABELS[t].toString(locale) + " (" + simplePattern.getLocalizedPattern() + ")";
        styleStrings[t] = value;
      }

      // Store the String in the cache for future uses.
      dateStyleStrings.put(encodedLocale, styleStrings);
    }

    return styleStrings;
  }

  /**
   * Returns an array of localized Strings that correspond to the time
   * formats supported by the date/time control.  Note that the index
   * of the localized strings in the return array is the same as in the
   * FORMAT_STYLES integer array.
   *
   * @param     locale      The Locale to use for display purposes.
   *
   * @return    The array of localized Strings.
   */
  public static String[] getTimeStyleStrings(Locale locale)
  {
    // Look up the cached String[] for this locale.
    String encodedLocale = WcmUi.encodeLocale(locale);
    // The returned array is cached and shared per locale in the same way as the date array, so
    // callers must not modify it.
    String[] styleStrings = (String[])timeStyleStrings.get(encodedLocale);

    if (styleStrings == null)
    {
      styleStrings = new String[FORMAT_STYLES.length];

      for (int t = 0; t < FORMAT_STYLES.length; t++)
      {
        // Get the pattern for the current style.
        String patternFromFormat = OptimizedDateFormat.getTimeInstance(FORMAT_STYLES[t], locale).toPattern();
        SimplePattern simplePattern = SimplePattern.getSimplePattern(locale, patternFromFormat, null);

        // Construct a string value of the form: <Localized Style> (<Localized Pattern>).
        String value = FORMAT_LABELS[t].toString(locale) + " (" + simplePattern.getLocalizedPattern() + ")";
        styleStrings[t] = value;
      }

      // Store the String in the cache for future uses.
      timeStyleStrings.put(encodedLocale, styleStrings);
    }

    return styleStrings;
  }

//** Internal Date Processing Methods *****************************************

  /**
   * This method converts a W3C date string (in GMT) into the corresponding
   * calendar.
   *
   * @param   date    The input string.
   *
   * @return  Calendar    The corresponding Calendar.
   *
   * @throws WcmException    If the original string cannot be parsed.
   */
  private static Calendar convertDate(
    String date)
    throws WcmException
  {
    // Parse the date string and generate the calendar.  The string is only
    // treated as a full W3C date if the first '-' follows a four digit year.
    boolean ignoreTime = (date.indexOf('-') != 4);
    // The second argument is true only when the first '-' sits at index 4, as in yyyy-MM-dd. A
    // string with no '-' gives -1 and passes false. Parsing is always in GMT.
    Calendar isoCalendar = WcmDateUtil.convertW3CDateToCalendar(date, !ignoreTime, WcmDateUtil.TIME_ZONE_GMT);

    return isoCalendar;
  }

  /**
   * Parses the value submitted for the Date-Time Control.  This method uses
   * the current HttpServletRequest as the source of the value to process.
   *
   * @param   locale            The locale to use for formatting.
   * @param   request           The request containing the submitted value.
   * @param   elementName       The name of the field for the control.
   * @param   convertToUTC      Convert to UTC when processing the date?
   *
   * @return  A Calendar that represents the specified date.
   *
   * @throws ParseException      If the original string cannot be parsed.
   */
  private static Calendar parseDate(
    Locale             locale,
    HttpServletRequest request,
    String             elementName,
    boolean            convertToUTC)
    throws ParseException
  {
    return parseDate(locale, new RequestMap(request), elementName, convertToUTC);
  }

  /**
   * Parses the value submitted for the Date-Time Control.  This method uses
   * the current parameter map as the source of the value to process and the
   * submitted pattern and time zone for processing.
   *
   * @param   locale      The locale to use for formatting.
   * @param   requestMap  The parameters to examine.
   * @param   elementName The name of the field for the control.
   * @param   convertToUTC  Convert to UTC when processing the date?
   *
   * @return  A Calendar that represents the specified date.
   *
   * @throws ParseException      If the original string cannot be parsed.
   */
  private static Calendar parseDate(
    Locale     locale,
    RequestMap requestMap,
    String     elementName,
    boolean    convertToUTC)
    throws ParseException
  {
    FormValues formValues = getFormValues(requestMap, elementName);

    // If the specified element does not contain any data we can not
    // process it and jut return null.
    Calendar date = null;

    if (formValues != null)
    {
      date = parseDate(locale,
                       formValues.timeZone,
                       formValues.getRawValue(),
                       formValues.getPattern(),
                       formValues.hasTwoDigitYear());
    }

    if( convertToUTC && date!=null )
    {
      // setTimeZone keeps the instant and changes only the zone the fields are computed in.
      date.setTimeZone(WcmDateUtil.TIME_ZONE_GMT);
    }

    return date;
  }

  /**
   * This method processes the input formatted date string and generates the
   * corresponding Calendar that represents this date.
   *
   * @param   locale          The locale to use for formatting.
   * @param   timeZone        The timezone to use for formatting.
   * @param   dateValue       The input date string.
   * @param   pattern         The format of the input date string.
   * @param   hasTwoDigitYear True if the pattern is a 2-digit year pattern.
   *
   * @return  Calendar    The corresponding Calendar.
   *
   * @throws ParseException    If the original string cannot be parsed.
   */
  private static Calendar parseDate(
    Locale   locale,
    TimeZone timeZone,
    String   dateValue,
    String   pattern,
    boolean  hasTwoDigitYear )
    throws ParseException
  {
    // Set up the format parser.
    OptimizedDateFormat format = new OptimizedDateFormat(pattern, locale);

    // Set up the calendar instance.
    Calendar calendar = Calendar.getInstance();

    // The format and the calendar share the submitted zone, so the fields read from the calendar
    // are in the user's zone.
    format.setTimeZone(timeZone);
    calendar.setTimeZone(timeZone);

    // Parse the formatted date string.
    try
    {
      // For the "d/MM/yyyy" pattern a two-digit year after the last '/'
      // is rejected instead of being parsed as an early year.
      if (pattern.equals("d/MM/yyyy"))
      {
        // For example, "5/03/07" ends in "/07" and is rejected, while "5/03/2007" passes. The i >
        // 2 guard keeps the three charAt calls in range.
        int i = dateValue.length();
        if (i > 2)
        {
          char c3 = dateValue.charAt(i - 1);
          char c2 = dateValue.charAt(i - 2);
          char c1 = dateValue.charAt(i - 3);

          if (Character.isDigit(c3) && Character.isDigit(c2) && c1 == '/')
          {
            // The empty message is replaced in the catch below by the localized text, with offset
            // 0.
            throw new ParseException("", 0);
          }
        }
      }

      // If all of the preliminary checks pass we can actually parse
      // and use the date.
      calendar.setTime(format.parse(dateValue));

      // If the pattern uses a 2-digit year and the parsed year is below
      // 10, re-parse the year with a "yy" pattern so that it is mapped
      // into the century window used by the date format.
      int year = calendar.get(Calendar.YEAR);
      // SimpleDateFormat applies its century window only to a year of exactly two digits. A
      // one-digit entry such as "5" stays year 5, so it is re-parsed as "05" with "yy", which
      // lands in the window of 80 years before to 20 years after now. A four-digit pattern does
      // not set hasTwoDigitYear and is left alone.
      if (year < 10 && hasTwoDigitYear)
      {
        // Only YEAR is read from this calendar, so its default time zone does not matter.
        Calendar tmpCal = Calendar.getInstance();
        String yearString = "0" + year;
        String yearPattern = "yy";

        tmpCal.setTime( (new OptimizedDateFormat(yearPattern, locale)).parse(yearString) );

        int newYear = tmpCal.get(Calendar.YEAR);

        // Reset the year in the date.
        calendar.set(Calendar.YEAR, newYear);

        // Calling getTime here recalculates the calendar fields.
        calendar.getTime();
      }
    }
    catch (java.text.ParseException pe)
    {
      String errorText = (new WcmString(locale, "server.DateTimeControl.UnparseableDate",
                                                "Unparseable date: {0}",
                                                dateValue)).toString();
      // The parser's error offset is kept, and only the message is localized.
      throw new ParseException(errorText, pe.getErrorOffset());
    }

    return calendar;
  }

//** Internal Generation Methods **********************************************

  public static String getHTML(
    String     localeString,
    String     timezoneString,
    String     dateStyleString,
    String     timeStyleString,
    String     controlName,
    String     canonicalDate,
    String     tagClassName,
    boolean    displayTime )
  {
    TimeZone   timeZone = ((timezoneString != null && timezoneString.length() > 0) ? getTimeZone(timezoneString) : TimeZone.getDefault());
    Locale     locale   = ((localeString != null && localeString.length() > 0) ? WcmUi.decodeLocale(localeString) : Locale.getDefault());
    // Style strings must be the integer text of a DateFormat style constant, since Integer.valueOf
    // throws NumberFormatException otherwise. Null or empty falls back to FORMAT_STYLES[0], which
    // is SHORT.
    int        dateStyle = ((dateStyleString != null && dateStyleString.length() > 0) ? Integer.valueOf(dateStyleString).intValue() : FORMAT_STYLES[0]);
    int        timeStyle = ((timeStyleString != null && timeStyleString.length() > 0) ? Integer.valueOf(timeStyleString).intValue() : FORMAT_STYLES[0]);

    return getHTML(locale, timeZone, dateStyle, timeStyle, controlName, canonicalDate, tagClassName, displayTime);
  }

  /**
   * This is the low level HTML generation method for the date and time control
   * that takes an explicit format for the displayed text.
   *
   * @param     locale       The locale to use for formatting.
   * @param     timeZone     The time zone to localize as.
   * @param     textPattern  The display format for the value.
   * @param     controlName  The baseline name for all of the HTML elements.
   * @param     rawValue     The raw source date string.
   * @param     tagClassName The CSS class for the text field (may be null).
   *
   * @return  The date-time control HTML string.
   */
  public static String getHTML(
    Locale     locale,
    TimeZone   timeZone,
    String     textPattern,
    String     controlName,
    String     rawValue,
    String     tagClassName)
  {
    // A null zone here is keyed and built as the default zone.
    SimplePattern simplePattern = SimplePattern.getSimplePattern(locale, textPattern, timeZone);

    // Get the SimpleDateFormat so that we can use it to fille the text portion
    // of the field.
    OptimizedDateFormat format = getFormat(locale, timeZone, textPattern);

    String textValue = null;
    try
    {
      // Convert the date if possible.  This will often be te case.
      Calendar cal = ((rawValue != null && rawValue.length() != 0) ? convertDate(rawValue) : null);

      // Get the formatted value of the date.
      textValue = ((cal != null) ? format.format(cal.getTime()) : "");
    }
    catch (Exception e)
    {
      // Any failure in conversion or formatting shows the raw string unchanged, so a value that
      // cannot be read is still displayed and posted back as is.
      textValue = rawValue;
    }

    // Build the HTML string for all of the fields.
    return getHTML(controlName, textValue, simplePattern, locale, timeZone, tagClassName, simplePattern.showsTime());
  }

  /**
   * This is the low level HTML generation method for the date and time control
   * that uses the input Locale, TimeZone, and date and time style for
   * processing.
   *
   * @param     locale      The locale to use for formatting.
   * @param     timeZone    The time zone to localize as.
   * @param     dateStyle   The date style parameter (must be one of the FORMAT_STYLES values).
   * @param     timeStyle   The time style parameter (must be one of the FORMAT_STYLES values).
   * @param     controlName The baseline name for all of the HTML elements.
   * @param     rawValue    The raw source date string.
   *
   * @return  The date-time control HTML string.
   */
  public static String getHTML(
    Locale     locale,
    TimeZone   timeZone,
    int        dateStyle,
    int        timeStyle,
    String     controlName,
    String     rawValue,
    String     tagClassName,
    boolean    displayTime)
  {
    String html = null;

    try
    {
      Calendar cal = ((rawValue != null && rawValue.length() != 0) ? convertDate(rawValue) : null);

      html = getHTML(locale, timeZone, dateStyle, timeStyle, controlName, cal, tagClassName, displayTime);
    }
    catch (Exception e)
    {
      // We have gotten some odd value so create a standard basic date pattern
      // and set the text version to the raw date.
      String textPattern = getFormat(locale, timeZone, dateStyle, timeStyle, displayTime).toPattern();
      SimplePattern simplePattern = SimplePattern.getSimplePattern(locale, textPattern, timeZone);

      // In the fallback the raw string is the display text, in the standard pattern for the given
      // styles.
      html = getHTML(controlName, rawValue, simplePattern, locale, timeZone, tagClassName, displayTime);
    }

    return html;
  }

  /**
   * This is the low level HTML generation method for the date and time control
   * that explicitly supports the use of a settings object.
   *
   * @param     settings    The settings defining the locale, format, etc.
   * @param     controlName The baseline name for all of the HTML elements.
   * @param     rawValue    The raw source date string.
   *
   * @return  The date-time control HTML string.
   */
  public static String getHTML(
    DateTimeControlSettings settings,
    String                  controlName,
    String                  rawValue,
    String                  tagClassName)
  {
    return getHTML(settings.locale, settings.timeZone, settings.dateFormat, settings.timeFormat, controlName, rawValue, tagClassName, settings.showTime);
  }

  /**
   * This is the low level HTML generation method for the date and time control.
   *
   * @param     locale      The locale to use for formatting.
   * @param     timeZone    The time zone to localize as.
   * @param     dateStyle   The date style parameter (must be one of the FORMAT_STYLES values).
   * @param     timeStyle   The time style parameter (must be one of the FORMAT_STYLES values).
   * @param     controlName The baseline name for all of the HTML elements.
   * @param     cal         The source date represented as a calendar.
   *
   * @return  The date-time control HTML string.
   */
  private static String getHTML(
    Locale     locale,
    TimeZone   timeZone,
    int        dateStyle,
    int        timeStyle,
    String     controlName,
    Calendar   cal,
    String     tagClassName,
    boolean    displayTime)
  {
    // Get the type-specific format of the GUI field based upon the style.
    OptimizedDateFormat format = getFormat(locale, timeZone, dateStyle, timeStyle, displayTime);

    // Get the SimplePattern for the GUI field passing in the type-specific pattern.
    SimplePattern simplePattern = SimplePattern.getSimplePattern(locale, format.toPattern(), timeZone);

    // Get the formatted value of the date.
    String textValue = ((cal != null) ? format.format(cal.getTime()) : "");

    // Build the HTML string for all of the fields.
    return getHTML(controlName, textValue, simplePattern, locale, timeZone, tagClassName, displayTime);
  }

  private static OptimizedDateFormat getFormat(
    Locale   locale,
    TimeZone timeZone,
    int      dateStyle,
    int      timeStyle,
    boolean  displayTime)
  {
    // timeStyle is ignored when displayTime is false.
    OptimizedDateFormat format = displayTime ? OptimizedDateFormat.getDateTimeInstance(dateStyle, timeStyle, locale)
                                             : OptimizedDateFormat.getDateInstance(dateStyle, locale);
    format.setTimeZone(timeZone);
    return format;
  }

  private static OptimizedDateFormat getFormat(
    Locale   locale,
    TimeZone timeZone,
    String   pattern)
  {
    OptimizedDateFormat format = new OptimizedDateFormat(pattern, locale);
    format.setTimeZone(timeZone);
    return format;
  }

  /**
   * This is the low level HTML generation method for the date and time control.
   *
   * @param     simplePattern The SimplePattern used to generate the javascript and pattern display.
   * @param     controlName   The baseline name for all of the HTML elements.
   * @param     dateString    The display date string.
   * @param     timeZone      The time zone to localize as.
   * @param     displayTime   If this is set to true instead of just a date control a date / time control is returned.
   *
   * @return    The date-time control HTML string.
   */
  private static String getHTML(
    String        controlName,
    String        dateString,
    SimplePattern simplePattern,
    Locale        locale,
    TimeZone      timeZone,
    String        tagClassName,
    boolean       displayTime)
  {
    // The control consists of a text field holding the displayed date,
    // hidden fields (prefixed with "_") carrying the pattern, the time zone
    // and the two-digit-year flag so that the submitted value can be parsed,
    // a button that opens the Zapatec calendar and a link that clears the
    // text field.

    StringBuffer buffer = new StringBuffer();
    // These names must match those built in getFormValues. Control "due" gives "_due_B", "_due_F",
    // "_due_TZ" and "_due_YY".
    String buttonName = HIDDEN_PREFIX + controlName + BUTTON_SUFFIX;
    String patternFieldName = HIDDEN_PREFIX + controlName + FORMAT_SUFFIX;
    String timezoneFieldname = HIDDEN_PREFIX + controlName + TIMEZONE_SUFFIX;
    String yearTypeFieldName = HIDDEN_PREFIX + controlName + YEAR_TYPE_SUFFIX;

    buffer.append("<input type=\"text\"");

    // Both size and maxlength equal the summed token widths of the pattern.
    addParameter(buffer, "size", String.valueOf(simplePattern.getMaxDisplayLength()));
    addParameter(buffer, "maxlength", String.valueOf(simplePattern.getMaxDisplayLength()));
    addParameter(buffer, "name", controlName);
    addParameter(buffer, "id", controlName);

    if (dateString != null)
    {
      addParameter(buffer, "value", dateString);
    }

    if (tagClassName != null)
    {
      addParameter(buffer, "class", tagClassName);
    }

    buffer.append("/>&#160;");
    buffer.append("<input type=\"hidden\"");
    addParameter(buffer, "name", patternFieldName);
    addParameter(buffer, "id", patternFieldName);
    // The normalized pattern, not the localized one, is posted back, because the server parses the
    // value with OptimizedDateFormat(pattern, locale). The localized form is only shown as the
    // hint in parentheses.
    addParameter(buffer, "value", simplePattern.getNormalizedPattern() );
    buffer.append("/>");
    buffer.append("<input type=\"hidden\"");
    addParameter(buffer, "name", timezoneFieldname);
    addParameter(buffer, "id", timezoneFieldname);
    // The zone ID is posted back and resolved with TimeZone.getTimeZone, which yields GMT for an
    // ID it does not recognize.
    addParameter(buffer, "value", timeZone.getID() );
    buffer.append("/>");
    buffer.append("<input type=\"hidden\"");
    addParameter(buffer, "name", yearTypeFieldName);
    addParameter(buffer, "id", yearTypeFieldName);
    // This is written as "true" or "false" and read back with Boolean.valueOf.
    addParameter(buffer, "value", String.valueOf(simplePattern.hasTwoDigitYear()) );
    buffer.append("/>");

    buffer.append("<nobr>");
    buffer.append("<button");
    addParameter(buffer, "id", buttonName);
    // Set the button style to alow for image rollovers.  We explicitly include the width
    // so that it will be easier to fix the table layout use fixed as well.
    addParameter(buffer, "style", "padding: 0px; border-width: 0px; width: 22px; background-color: transparent;");
    buffer.append(">");
    buffer.append("<img id='" + buttonName + "' src=\"images/application/Calendar16.gif\" border=\"0\" align=\"bottom\" />");
    buffer.append("</button>&#160;");
    buffer.append("<a");
    addParameter(buffer, "class", "wcmFormLink");
    addParameter(buffer, "href", "#");
    // The Clear link empties only the text field. The hidden fields remain, and an empty value
    // makes getFormValues return null.
    addParameter(buffer, "onClick", "document.getElementById('" + controlName + "').value=''; return false;");
    buffer.append(">");
    buffer.append(wsClear.toString(locale));
    buffer.append("</a>&#160;");
    buffer.append("</nobr>");

    if (tagClassName != null)
    {
      buffer.append("<span");
      addParameter(buffer, "class", tagClassName);
      buffer.append(">");
    }

    buffer.append("<nobr>");
    buffer.append("(");
    buffer.append(simplePattern.getLocalizedPattern());
    buffer.append(")");
    buffer.append("</nobr>");

    if (tagClassName != null)
    {
      buffer.append("</span>");
    }

    buffer.append("<script type=\"text/javascript\">");
    buffer.append("Zapatec.Calendar.setup( { inputField : \"");
    buffer.append(controlName);
    buffer.append("\", ifFormat : \"");
    buffer.append(simplePattern.getJSPattern());
    buffer.append("\", button : \"");
    buffer.append(buttonName);
    buffer.append("\", timeFormat : \"");
    // The widget gets 24 when any H or k token is present, and 12 otherwise.
    buffer.append(simplePattern.has24HourClock() ? 24 : 12);
    buffer.append("\", showsTime : ");
    // The widget's time display follows displayTime, whether or not the pattern contains time
    // tokens.
    buffer.append(String.valueOf(displayTime));

    // For 2-digit year patterns restrict the calendar to the range from
    // 80 years before to 19 years after the current year.
    if (simplePattern.hasTwoDigitYear())
    {
      // The range matches the two-digit-year window used when parsing. For a current year Y it
      // runs from Y-80 to Y+19, a span of 100 years.
      Calendar day = Calendar.getInstance( timeZone );

      int year = day.get( Calendar.YEAR );

      buffer.append(", range : [");
      buffer.append( (year - 80) );
      buffer.append(",");
      buffer.append( (year + 19) );
      buffer.append("]");
    }

    buffer.append(" } );");
    buffer.append("</script>");

    return buffer.toString();
  }



//** Display-Only Methods ******************************************************

  public static TimeZone getTimeZone(
    String timezoneId)
  {
    return ClientTimeZoneUtil.getTimeZone(timezoneId);
  }

  /**
   * Returns the localized date string for the specified raw value.
   *
   * @param     dateValue        The date string value.
   * @param     locale           The encoded Locale to use for display purposes.
   * @param     timezone         The ID of the time zone to localize as.
   * @param     dateStyleString  The date style parameter (must be one of the FORMAT_STYLES values).
   * @param     timeStyleString  The time style parameter (must be one of the FORMAT_STYLES values).
   * @param     displayTime      Whether this is a Date and time pattern or date only.
   *
   * @return    The display-only date string.
   */
  public static String getDisplayDate(
    String   dateValue,
    String   locale,
    String   timezone,
    String   dateStyleString,
    String   timeStyleString,
    boolean  displayTime )
    throws WcmException
  {
    // Empty input returns "" before any parsing, so convertDate never sees an empty string.
    if (dateValue == null || dateValue.length() == 0)
    {
      return "";
    }

    TimeZone timeZone = ((timezone != null && timezone.length() > 0) ? getTimeZone(timezone) : TimeZone.getDefault());
    Locale   localeObj = ((locale != null && locale.length() > 0) ? WcmUi.decodeLocale(locale) : Locale.getDefault());
    // Same rules as the HTML entry point: a style string must be integer text, and null or empty
    // gives SHORT.
    int      dateStyle = ((dateStyleString != null && dateStyleString.length() > 0) ? Integer.valueOf(dateStyleString).intValue() : FORMAT_STYLES[0]);
    int      timeStyle = ((timeStyleString != null && timeStyleString.length() > 0) ? Integer.valueOf(timeStyleString).intValue() : FORMAT_STYLES[0]);
    Calendar cal = convertDate(dateValue);

    return getDisplayDate(cal, localeObj, timeZone, dateStyle, timeStyle, displayTime);
  }

  /**
   * Returns the localized date string for the specified raw value.
   *
   * @param     dateValue   The date string value.
   * @param     locale      The Locale to use for display purposes.
   * @param     timeZone    The time zone to localize as.
   * @param     dateStyle   The date style parameter (must be one of the FORMAT_STYLES values).
   * @param     timeStyle   The time style parameter (must be one of the FORMAT_STYLES values).
   * @param     displayTime Whether this is a Date and time pattern or date only.
   *
   * @return    The display-only date string.
   */
  public static String getDisplayDate(
    String   dateValue,
    Locale   locale,
    TimeZone timeZone,
    int      dateStyle,
    int      timeStyle,
    boolean  displayTime )
    throws WcmException
  {
    if (dateValue == null || dateValue.length() == 0)
    {
      return "";
    }

    Calendar cal = convertDate(dateValue);

    return getDisplayDate(cal, locale, timeZone, dateStyle, timeStyle, displayTime);
  }

  /**
   * Returns the localized date string for the specified Calendar value.
   *
   * @param     cal         The Calendar containing the date value.
   * @param     locale      The Locale to use for display purposes.
   * @param     timeZone     The time zone to localize as.
   * @param     dateStyle    The date style parameter (must be one of the FORMAT_STYLES values).
   * @param     timeStyle    The time style parameter (must be one of the FORMAT_STYLES values).
   * @param     displayTime  Whether this is a Date and time pattern or date only.
   *
   * @return    The display-only date string.
   */
  public static String getDisplayDate(
    Calendar cal,
    Locale   locale,
    TimeZone timeZone,
    int      dateStyle,
    int      timeStyle,
    boolean  displayTime )
  {
    // Format the date, and the time if requested, for the display string.
    OptimizedDateFormat format = null;

    if (displayTime)
    {
      format = OptimizedDateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
    }
    else
    {
      format = OptimizedDateFormat.getDateInstance(dateStyle, locale);
    }

    format.setTimeZone(timeZone);

    // cal must not be null, since it is dereferenced without a check.
    return format.format(cal.getTime());
  }

//** Utility Methods **********************************************************

  private static void addParameter(
    StringBuffer buffer,
    String       key,
    String       value)
  {
    buffer.append(" ");
    buffer.append(key);

    // A null value writes the bare attribute name with no "=".
    if (value != null)
    {
      // "&" is replaced first so the ampersands of the later entities are not escaped again;
      // a<b&"c becomes a&lt;b&amp;&quot;c.
      buffer.append("=\"");
      // Escape the value so that it cannot break out of the attribute.
      buffer.append(value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"));
      buffer.append("\"");
    }
  }

//** Internal Methods *********************************************************

  /**
   * This maintains the maximum length for the abbreviated months and days of
   * the week on a per-locale basis because it is somewhat expensive to
   * calculate the proper values and it is only done once per locale.
   */
  private static class MaxLengths
  {
    public int shortMonthMaxLength;
    public int longMonthMaxLength;
    public int shortDayMaxLength;
    public int longDayMaxLength;
    public Locale locale;

    private MaxLengths(
      Locale locale)
    {
      // One Calendar serves all four measurements. Each call resets the fields first, so the
      // results do not depend on call order.
      Calendar cal = Calendar.getInstance(locale);

      shortMonthMaxLength = getMaxMonthLength(new OptimizedDateFormat("MMM", locale), cal);
      longMonthMaxLength = getMaxMonthLength(new OptimizedDateFormat("MMMM", locale), cal);
      shortDayMaxLength = getMaxMonthLength(new OptimizedDateFormat("EEE", locale), cal);
      longDayMaxLength = getMaxMonthLength(new OptimizedDateFormat("EEEE", locale), cal);
    }

    public static MaxLengths getMaxLengths(
      Locale locale )
    {
      // This cache is keyed by the Locale object, while the style-string caches use the encoded
      // locale string.
      MaxLengths maxLengths = (MaxLengths)lengths.get(locale);

      if (maxLengths == null)
      {
        maxLengths = new MaxLengths(locale);
        lengths.put(locale, maxLengths);
      }

      return maxLengths;
    }

    private int getMaxMonthLength(
      OptimizedDateFormat dateFormat,
      Calendar        calendar)
    {
      // A width is found by formatting twelve dates and taking the longest result.
      int maxLength = 0;

      // Starting on day 15 means adding a month never clamps to a month end, so the twelve steps
      // fall in twelve different months.
      calendar.set(Calendar.YEAR, 2003);
      calendar.set(Calendar.MONTH, 0);
      calendar.set(Calendar.DAY_OF_MONTH, 15);
      calendar.set(Calendar.HOUR_OF_DAY, 1);
      calendar.set(Calendar.MINUTE, 1);
      calendar.set(Calendar.SECOND, 0);

      // Twelve samples cover every month name. When this is called with "EEE" or "EEEE", the
      // weekday names of these same twelve dates are measured instead.
      for (int t = 0; t < 12; t++)
      {
        Date date = calendar.getTime();
        int length = dateFormat.format(date).length();

        if (maxLength < length)
        {
          maxLength = length;
        }

        calendar.add(Calendar.MONTH, 1);
      }

      return maxLength;
    }
  }

  /**
   * This class represents a pattern token and a very useful function is that
   * it already "knows" about the proper javascript pattern equivalent for a
   * standard java pattern token and it can handle converting these character
   * strings.
   */
  private static class PatternToken
  {
    // The individual token type definitions.
    public static final char LITERAL_TYPE = '\'';
    public static final char ERA_TYPE = 'G';
    public static final char YEAR_TYPE = 'y';
    public static final char MONTH_TYPE = 'M';
    public static final char DAY_TYPE = 'd';
    public static final char HOUR_24_TYPE = 'H';
    public static final char HOUR_12_TYPE = 'h';
    public static final char MINUTE_TYPE = 'm';
    public static final char SECOND_TYPE = 's';
    public static final char MILLISECOND_TYPE = 'S';
    public static final char DAY_WEEK_TYPE = 'E';
    public static final char DAY_YEAR_TYPE = 'D';
    public static final char DAY_WEEK_MONTH_TYPE = 'F';
    public static final char WEEK_YEAR_TYPE = 'w';
    public static final char WEEK_MONTH_TYPE = 'W';
    public static final char AMPM_MARKER_TYPE = 'a';
    public static final char HOUR_24_2_TYPE = 'k';
    public static final char HOUR_12_2_TYPE = 'K';
    public static final char TIME_ZONE_TYPE = 'z';

    private char type;
    private int length;
    private int maxDisplayLength;
    private String tokenValue;
    private String normalizedTokenValue;
    private String jsTokenValue;
    private Locale locale;
    private TimeZone timeZone;
    private boolean isTwoDigitYear = false;
    private boolean is24HourType = false;
    private boolean showsTime = false;

    /**
     * This constructor takes a SimpleDateFormat token and its localized
     * Locale and stroes this format information.
     */
    public PatternToken(
      char     type,
      String   tokenValue,
      Locale   locale,
      TimeZone timeZone)
    {
      this.type = type;
      this.tokenValue = tokenValue;
      this.length = tokenValue.length();
      this.locale = locale;
      // A null zone falls back to the default. Only time-zone tokens read it.
      this.timeZone = (timeZone != null ? timeZone : TimeZone.getDefault());

      configureTokenValues();
    }

    public boolean isTwoDigitYear()
    {
      return isTwoDigitYear;
    }

    public boolean is24HourType()
    {
      return is24HourType;
    }

    public boolean showsTime()
    {
      return showsTime;
    }

    public int getType()
    {
      return type;
    }

    public int getLength()
    {
      return length;
    }

    public int getMaxDisplayLength()
    {
      return maxDisplayLength;
    }

    public String getTokenValue(
      boolean normalized)
    {
      return normalized ? normalizedTokenValue : tokenValue;
    }

    public String getJSTokenValue()
    {
      return jsTokenValue;
    }

    /**
     * This method calculates the JavaScript token, the normalized token and
     * the maximum display length for the token's type.
     *
     * Because some of the patterns that are used cannot be parsed by the
     * JavaScript we must use simple string replacements in these cases.
     */
    private void configureTokenValues()
    {
      // By default the normalized value is the same as the token value.  We
      // only modify this for some of the token types.
      normalizedTokenValue = tokenValue;

      switch (type)
      {
        case PatternToken.ERA_TYPE:
        {
          // The era is fixed text. Quoting it as 'AD' in the normalized pattern makes the parser
          // expect the letters AD, and the widget writes AD.
          jsTokenValue = "AD";
          normalizedTokenValue = "'AD'";
          maxDisplayLength = 2;
          break;
        }
        case PatternToken.YEAR_TYPE:
        {
          // The format of a year value depends upon the number of fields that
          // are used.
          if (length <= 2)
          {
            // Both "y" and "yy" count as two-digit years. "yy" has width 2, while "y" formats the
            // full year and has width 4. This flag drives the hidden _YY field and the widget's
            // year range.
            jsTokenValue = "%y";
            maxDisplayLength = (length == 1) ? 4 : 2;
            isTwoDigitYear = true;
          }
          else
          {
            // Three or more letters give a full year, with width equal to the letter count; "yyyy"
            // gives width 4.
            jsTokenValue = "%Y";
            maxDisplayLength = length;
            isTwoDigitYear = false;
          }
          break;
        }
        case PatternToken.MONTH_TYPE:
        {
          // The month number has only two fields, the month name may have more.
          if (length <= 2)
          {
            jsTokenValue = "%m";
            // "M" and "MM" are both normalized to "MM" to match %m, a two-digit month.
            normalizedTokenValue = "MM";
            maxDisplayLength = 2;
          }
          else if (length == 3)
          {
            jsTokenValue = "%b";
            maxDisplayLength = MaxLengths.getMaxLengths(locale).shortMonthMaxLength;
          }
          else
          {
            int longMonthMaxLength = MaxLengths.getMaxLengths(locale).longMonthMaxLength;
            jsTokenValue = "%B";
            // The long-month width is never below 10. A longest name of 9 characters gives 10, and
            // one of 12 gives 12.
            maxDisplayLength = longMonthMaxLength > 10 ? longMonthMaxLength : 10;
          }
          break;
          }

        case PatternToken.DAY_TYPE:
        {
          // The day is a display value of 1 or 2 digits depending upon the supplied
          // length of the text field that will contain the date.
          jsTokenValue = length <= 1 ? "%e" : "%d";
          maxDisplayLength = 2;
          break;
        }
        case PatternToken.HOUR_24_TYPE:
        {
          // This type is really the zero-based hour of the day.
          jsTokenValue = length <= 1 ? "%k" : "%H";
          maxDisplayLength = 2;
          is24HourType = true;
          showsTime = true;
          break;
        }
        case PatternToken.HOUR_12_TYPE:
        {
          jsTokenValue = length <= 1 ? "%l" : "%I";
          maxDisplayLength = 2;
          is24HourType = false;
          showsTime = true;
          break;
        }
        case PatternToken.MINUTE_TYPE:
        {
          // Minutes is always 2 digits.
          jsTokenValue = "%M";
          maxDisplayLength = 2;
          showsTime = true;
          break;
        }
        case DAY_YEAR_TYPE:
        {
          // This type is the number of the day in the year.
          jsTokenValue = "%j";
          maxDisplayLength = 3;
          break;
        }
        case AMPM_MARKER_TYPE:
        {
          jsTokenValue = "%p";
          maxDisplayLength = 2;
          showsTime = true;
          break;
        }
        case DAY_WEEK_TYPE:
        {
          // This type is really the full/abbreivated day of the week.
          jsTokenValue = length <= 3 ? "%a" : "%A";
          maxDisplayLength = length <= 3 ? MaxLengths.getMaxLengths(locale).shortDayMaxLength : MaxLengths.getMaxLengths(locale).longDayMaxLength;
          break;
        }
        case WEEK_YEAR_TYPE:
        {
          // This type is really the week number in the year.
          jsTokenValue = "%W";
          maxDisplayLength = 2;
          break;
        }

        case WEEK_MONTH_TYPE:
        case DAY_WEEK_MONTH_TYPE:
        {
          // These types don't make sense in JavaScript so they just map to the
          // date pattern.
          jsTokenValue = tokenValue;
          // Quoting turns the letters into literal text in the normalized pattern, so "W" becomes
          // "'W'" and parsing expects the letter itself.
          normalizedTokenValue = "'" + tokenValue + "'";
          maxDisplayLength = tokenValue.length();
          break;
        }

        case PatternToken.SECOND_TYPE:
        {
          // Seconds is always 2 digits.
          jsTokenValue = "00";
          maxDisplayLength = 2;
          break;
        }
        case PatternToken.MILLISECOND_TYPE:
        {
          // Milliseconds is always 3 digits.
          jsTokenValue = "000";
          // Likewise "000" is written for milliseconds, and the normalized pattern keeps the "S"
          // letters.
          maxDisplayLength = 3;
          break;
        }
        case PatternToken.TIME_ZONE_TYPE:
        {
          // The time zone is written out as its display name for the
          // current daylight saving state.
          boolean useGMT = timeZone.inDaylightTime( new Date() );
          // "z" to "zzz" give the short name and "zzzz" or longer gives the long name. The width
          // is that name's exact length.
          int style = (length <= 3) ? TimeZone.SHORT : TimeZone.LONG;

          // The first argument is the daylight flag. The name is fixed when the token is built,
          // and tokens live inside cached SimplePatterns, so the text reflects the daylight state
          // at the time the pattern was first built for that key.
          jsTokenValue = timeZone.getDisplayName( useGMT, style, locale );
          maxDisplayLength = jsTokenValue.length();
          break;
        }

        case PatternToken.HOUR_24_2_TYPE:
        {
          // This type is really the one-based hour of the day.
          // It is normalized to the zero-based hour type.
          jsTokenValue = length <= 1 ? "%k" : "%H";
          maxDisplayLength = 2;
          // For example "kk" becomes "HH", with the same JavaScript token as H.
          normalizedTokenValue = tokenValue.replace(HOUR_24_2_TYPE, HOUR_24_TYPE);
          is24HourType = true;
          showsTime = true;
          break;
        }
        case PatternToken.HOUR_12_2_TYPE:
        {
          // This type is really the zero-based hour in am/pm.
          jsTokenValue = length <= 1 ? "%l" : "%I";
          maxDisplayLength = 2;
          // For example "KK" becomes "hh", with the same JavaScript token as h.
          normalizedTokenValue = tokenValue.replace(HOUR_12_2_TYPE, HOUR_12_TYPE);
          is24HourType = false;
          showsTime = true;
          break;
        }
        case PatternToken.LITERAL_TYPE:
        default:
        {
          // Anything that does not map to a pattern where type = length.

          // If the tokenValue begins and ends with a single quote, remove
          // them before we convert the tokenValue to a jsTokenValue.
          if (tokenValue.startsWith("'") && tokenValue.endsWith("'"))
          {
            // For example "'o''clock'" becomes "o''clock", and the replace below turns it into
            // "o\'clock" for embedding in the script string.
            jsTokenValue = tokenValue.substring(1, tokenValue.length() - 1);
          }
          else
          {
            jsTokenValue = tokenValue;
          }

          // Replace all doubled single quotes with a backslash followed
          // by a single quote.
          jsTokenValue = WcmStringEditor.replace(jsTokenValue, "''", "\\'", true);

          // Use the length of the tokenValue (which includes
          // the leading and trailing quotes), to determine the
          // maximum display length.
          maxDisplayLength = length;
          break;
        }
      }
    }
  }

  /**
   * The JavaScript date format uses a similar set of tokens but parsing
   * them is a different process.  This class is used to parse a supplied
   * SimpleDateFormat pattern and then it returns a population of PatternTokens
   * that represent both the SimpleDateFormat and corresponding JavaScript
   * format patterns for the given pattern.
   *
   * Extracting the patterns is fairly complex because the patterns involved
   * are quite geometric in nature.  For example, to specify two ticks literally
   * in a pattern you have to write the following: ''''.  The last 3 ticks
   * represent a literal tick and are properly recognized as such.
   */
  public static class SimplePattern
  {
    /**
     * This will only be true if HOUR_24_TYPE or HOUR_24_2_TYPE is used.
     */
    private boolean has24HourClock = false;

    /**
     * True if any token of the pattern shows a time value.
     */
    private boolean showsTime = false;

    /**
     * This will only be true if YEAR_TYPE is used and the length <= 2.
     */
    private boolean hasTwoDigitYear = false;

    /**
     * The actual date pattern.
     */
    private String pattern = null;

    /**
     * The calculated maximum width the date can take.
     */
    private int maxLength;

    /**
     * The string based normalized pattern for the object.
     */
    private StringBuffer normalizedPattern = null;

    /**
     * The string based localized pattern for the object.
     */
    private String localizedPattern = null;

    /**
     * The string based JavaScript pattern.
     */
    private StringBuffer jsPattern = null;

    /**
     * An int representation of the current parse position (-1 means parsing
     * has not started).
     */
    private int pos;

    /**
     * The internal list of the acceptable type characters for the SimpleDateFormat
     * class.
     */
    private ArrayList typeChars = null;

    /**
     * The Locale in which this object exists.
     */
    private Locale locale;

    /**
     * The TimeZone used to generate date presentation
     */
    private TimeZone timeZone;

    //** Constructor ************************************************************

    private SimplePattern(
      Locale locale,
      String pattern,
      TimeZone timeZone)
    {
      this.locale = locale;
      this.pattern = pattern;
      this.timeZone = timeZone;

      // typeChars must be filled before parse(), because getNextToken and isPatternChar look every
      // character up in it.
      initializeTypeChars();
      parse();
    }

    //** Static Public Methods ***********************************************

    /**
     * This method returns a key for the supplied parameters that will be the
     * same for all objects that belong together.  This value must be stored in
     * the cached hash map and used to retrieve elements.
     */
    private static String getSimplePatternKey(
      Locale locale,
      TimeZone timeZone,
      String pattern)
    {
      // The key is country, language, zone ID and pattern joined with no separators. Locale en_US,
      // zone "UTC" and pattern "M/d/yy" give "USenUTCM/d/yy".
      StringBuffer buffer = new StringBuffer(locale.getCountry());
      buffer.append(locale.getLanguage());

      // A null time zone is keyed as the default time zone.
      buffer.append((timeZone != null ? timeZone : TimeZone.getDefault()).getID());

      buffer.append(pattern);

      return buffer.toString();
    }

    /**
     * Returns a cached instance of this object if the pattern was initialized
     * for the current Locale.
     */
    public static SimplePattern getSimplePattern(
      Locale locale,
      String pattern,
      TimeZone timeZone)
    {
      String patternKey = getSimplePatternKey(locale, timeZone, pattern);
      // The cache never evicts and grows with each distinct locale, zone and pattern. Two threads
      // can both miss and build an instance, and the later put replaces the earlier one with an
      // equivalent object. Because cached instances are shared, they must not change after parse()
      // except for the lazily built localized pattern.
      SimplePattern sp = (SimplePattern)simplePatterns.get(patternKey);

      if (sp == null)
      {
        sp = new SimplePattern(locale, pattern, timeZone);
        simplePatterns.put(patternKey, sp);
      }

      return sp;
    }

    //** Public Methods *******************************************************

    /**
     * Returns true if the calculated pattern is a 2-digit year pattern.
     *
     * @return      boolean True if 2-digit year.
     */
    public boolean hasTwoDigitYear()
    {
      return hasTwoDigitYear;
    }

    /**
     * Returns true if the calculated pattern is a 24-hour clock pattern.  This will
     * only be true if HOUR_24_TYPE or HOUR_24_2_TYPE is used during parsing.
     *
     * @return      boolean     True if there is a 24-hour clock.
     */
    public boolean has24HourClock()
    {
      return has24HourClock;
    }

    public boolean showsTime()
    {
      return showsTime;
    }

    /**
     * As the pattern is parsed it is converted to a String that the JavaScript
     * component can still understand.
     *
     * @return     String The corresponding JavaScript date pattern.
     */
    public String getJSPattern()
    {
      return jsPattern.toString();
    }

    /**
     * Returns the pattern in a form that is normalized to the current Locale.
     *
     * @return String The normalized pattern for the current Locale.
     */
    public String getNormalizedPattern()
    {
      return normalizedPattern.toString();
    }

    /**
     * Returns the pattern that would be displayed in the current Locale.  The
     * fact that the pattern is only generated if requested means that the
     * pattern can be localized as needed and still appear properly for the
     * Locale that was specified.
     *
     * @return String The display form of the pattern for the current Locale.
     */
    public String getLocalizedPattern()
    {
      // This is built once per instance from the normalized pattern. Concurrent first calls may
      // both compute it and arrive at the same string.
      if (localizedPattern == null)
      {
        localizedPattern = new OptimizedDateFormat(normalizedPattern.toString(), locale).toLocalizedPattern();
      }

      return localizedPattern;
    }

    /**
     * Returns the maximum that the display value can take.
     *
     * @return Int  The maximum length that the display value can take.
     */
    public int getMaxDisplayLength()
    {
      return maxLength;
    }

    //** Private Methods ********************************************************

    /**
     * Initializes the internal lookup list for type characters.
     */
    private void initializeTypeChars()
    {
      typeChars = new ArrayList();

      typeChars.add(String.valueOf(PatternToken.ERA_TYPE));
      typeChars.add(String.valueOf(PatternToken.YEAR_TYPE));
      typeChars.add(String.valueOf(PatternToken.MONTH_TYPE));
      typeChars.add(String.valueOf(PatternToken.DAY_TYPE));
      typeChars.add(String.valueOf(PatternToken.HOUR_24_TYPE));
      typeChars.add(String.valueOf(PatternToken.HOUR_12_TYPE));
      typeChars.add(String.valueOf(PatternToken.MINUTE_TYPE));
      typeChars.add(String.valueOf(PatternToken.SECOND_TYPE));
      typeChars.add(String.valueOf(PatternToken.MILLISECOND_TYPE));
      typeChars.add(String.valueOf(PatternToken.DAY_WEEK_TYPE));
      typeChars.add(String.valueOf(PatternToken.DAY_YEAR_TYPE));
      typeChars.add(String.valueOf(PatternToken.DAY_WEEK_MONTH_TYPE));
      typeChars.add(String.valueOf(PatternToken.WEEK_YEAR_TYPE));
      typeChars.add(String.valueOf(PatternToken.WEEK_MONTH_TYPE));
      typeChars.add(String.valueOf(PatternToken.AMPM_MARKER_TYPE));
      typeChars.add(String.valueOf(PatternToken.HOUR_24_2_TYPE));
      typeChars.add(String.valueOf(PatternToken.HOUR_12_2_TYPE));
      typeChars.add(String.valueOf(PatternToken.TIME_ZONE_TYPE));
    }

    /**
     * Internal method that parses and counts legal characters in a date format.
     * Additionally, during the parse the internal normalized and js patterns
     * are generated.
     */
    private void parse()
    {
      // Start at position -1.
      pos = -1;
      maxLength = 0;
      jsPattern = new StringBuffer();
      normalizedPattern = new StringBuffer();

      // Continue to process tokens until all have been consumed.
      PatternToken token = getNextToken();
      while (token != null)
      {
        normalizedPattern.append(token.getTokenValue(true));
        jsPattern.append(token.getJSTokenValue());
        // The field width is the sum of token widths. "MM/dd/yy" gives 2+1+2+1+2 = 8, because each
        // "/" literal has width 1.
        maxLength += token.getMaxDisplayLength();
        // These flags are sticky: once any token sets one, it stays true for the whole pattern.
        hasTwoDigitYear = (token.isTwoDigitYear() ? true : hasTwoDigitYear);
        has24HourClock = (token.is24HourType() ? true : has24HourClock);
        showsTime |= token.showsTime();
        
        token = getNextToken();
      }
    }

    private boolean isClosingQuote(
      StringBuffer buffer,
      String       value,
      int          index)
    {
      boolean closingQuote = false;
      char currentChar = value.charAt(index);

      // If the character is a quote, check to see if the next character
      // is a quote as well.  If it is, we are NOT at the closing quote.
      // When a quote is encountered and a second quote is not
      // present, this marks the closing quote.
      if (currentChar == '\'')
      {
        if (index+1 != value.length() && value.charAt(index+1) == '\'')
        {
          // This moves pos onto the first quote of a doubled pair and keeps that quote in the
          // buffer. The caller's loop then appends the second quote, so a doubled quote inside a
          // literal reaches the token still doubled.
          buffer.append(value.charAt(++pos));
        }
        else
        {
          closingQuote = true;
        }
      }
      return closingQuote;
    }

    /**
     * Internal method that retrieves the next token in the pattern, starting
     * after the current parse position, and advances the position past it.
     *
     * @return PatternToken The next token in the pattern, or null at the end.
     */
    private PatternToken getNextToken()
    {
      char patternCharacter;
      StringBuffer textBuffer = new StringBuffer();
      PatternToken token = null;

      // Only continue if the end of the pattern has not been reached.
      if (pos+1 < pattern.length())
      {
        // Save the current character.
        patternCharacter = pattern.charAt(++pos);
        textBuffer.append(patternCharacter);

        // If the current character is a Java-defined type character,
        // process all of the current non-escaped matching
        // consecutive characters.
        if (typeChars.contains(String.valueOf(patternCharacter)))
        {
          // Consecutive identical type letters form one token, so "yyyy" is one token of length 4,
          // and "MMMd" gives "MMM" and then "d".
          while (pos+1 < pattern.length() && patternCharacter == pattern.charAt(pos + 1))
          {
            textBuffer.append(pattern.charAt(++pos));
          }
          token = new PatternToken(patternCharacter, textBuffer.toString(), locale, timeZone);
        }

        // If the current character is a quote, process all non-escaped
        // characters until the closing non-escaped quote is found.
        // NOTE:  If the closing quote is the second quote of a double
        // quote set, those quotes will be escaped and this loop will
        // continue.
        else if (patternCharacter == '\'')
        {
          // Process all of the characters until either the end of the
          // pattern or the closing quote.
          while (pos+1 < pattern.length() && !isClosingQuote(textBuffer, pattern, pos + 1))
          {
            textBuffer.append(pattern.charAt(++pos));
          }
          // The loop stops just before the closing quote, so the quote is added here rather than
          // read. If the pattern ends with no closing quote, one is still appended, and the pos++
          // below moves past the end so the next call returns null.
          textBuffer.append('\'');

          // Increment past the last character so that the
          // next call to getNextToken processes characters
          // behind the ending quote.
          pos++;

          token = new PatternToken(PatternToken.LITERAL_TYPE, textBuffer.toString(), locale, timeZone);
        }

        // The character is not a Java-defined type character and it is not
        // an opening quote.  In this case, we append all of the characters
        // until we reach a Java-defined type character, a quote or the end
        // of the pattern.
        else
        {
          // When the next character is not a Java-defined type
          // or an opening quote character, append and
          // advance the position.
          while (pos+1 < pattern.length()
              && !isPatternChar(pattern.charAt(pos + 1))
              && pattern.charAt(pos + 1) != '\'')
          {
            // Text that is neither a type letter nor a quote becomes a literal token with no
            // quotes, such as "/" or ", ". It is copied unquoted into the normalized pattern.
            textBuffer.append(pattern.charAt(++pos));
          }

          // Create a literal token.
          token = new PatternToken('\'', textBuffer.toString(), locale, timeZone);
        }
      }

      return token;
    }

    private boolean isPatternChar(
      char c)
    {
      // Type letters are stored as one-character strings, so each lookup wraps the char the same
      // way.
      return typeChars.contains(String.valueOf(c));
    }
  }

  private static class RequestMap
  {
    HttpServletRequest request;

    public RequestMap(
      HttpServletRequest request)
    {
      this.request = request;
    }

    public String getParameter(
      String name)
    {
      return request.getParameter(name);
    }
  }

  private static class RequestMapMap extends RequestMap
  {
    Map parameterMap;

    public RequestMapMap(
      Map parameterMap)
    {
      // No request backs this subclass, so every lookup must go through the overriding
      // getParameter below.
      super(null);
      this.parameterMap = parameterMap;
    }

    public String getParameter(
      String name)
    {
      return WcmRequestMap.getString(parameterMap, name);
    }
  }
}
