package com.fentanix.wcm.toolkit.server.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Provides a more optimized alternative to java.text.SimpleDateFormat to format Dates.
 */
public class OptimizedDateFormat {
	/**
	 * Creates a OptimizedDateFormat using the given pattern.
	 * 
	 * @param pattern A non-localized date pattern.
	 */
	public OptimizedDateFormat(String pattern) {
		this.pattern = pattern;
		initialize(PATTERN_MODE);
	}
	
	/**
	 * Creates a OptimizedDateFormat using the given pattern and locale.
	 * 
	 * @param pattern A non-localized date pattern.
	 * @param locale The Locale to create the OptimizedDateFormat for.
	 */
	public OptimizedDateFormat(String pattern, Locale locale) {
		this.pattern = pattern;
		this.locale = locale;
		initialize(PATTERN_MODE);
	}
	
	
	/**
	 * Creates a OptimizedDateFormat with the specified DateFormat styles and Locale.
	 * 
	 * @param dateStyle The DateFormat date style.
	 * @param timeStyle The DateFormat time style.
	 * @param locale The Locale to use.
	 */
	protected OptimizedDateFormat(int dateStyle, int timeStyle, Locale locale) {
		this.dateStyle = dateStyle;
		this.timeStyle = timeStyle;
		this.locale = locale;
	}
	
	
	/**
	 * Gets a date formatter for the specified style using the supplied locale.
	 * 
	 * @param dateStyle The DateFormat date style.
	 * @param locale The Locale to use. If null, then the Default locale for this
	 *     instance of the Java Virtual Machine will be used.
	 * @return A date formatter for the specified style using the supplied locale.
	 */
	public static OptimizedDateFormat getDateInstance(int dateStyle, Locale locale) {
		OptimizedDateFormat odf = new OptimizedDateFormat(dateStyle, -1, locale);
		odf.initialize(DATE_STYLE_MODE);
		return(odf);
	}
	
	
	/**
	 * Gets a time formatter for the specified style using the supplied locale.
	 * 
	 * @param timeStyle The DateFormat time style.
	 * @param locale The Locale to use. If null, then the Default locale for this
	 *     instance of the Java Virtual Machine will be used.
	 * @return A time formatter for the specified style using the supplied locale.
	 */
	public static OptimizedDateFormat getTimeInstance(int timeStyle, Locale locale) {
		OptimizedDateFormat odf = new OptimizedDateFormat(-1, timeStyle, locale);
		odf.initialize(TIME_STYLE_MODE);
		return(odf);
	}
	
	
	/**
	 * Gets a date/time formatter for the specified styles using the supplied locale.
	 * 
	 * @param dateStyle The DateFormat date style.
	 * @param timeStyle The DateFormat time style.
	 * @param locale The Locale to use. If null, then the Default locale for this
	 *     instance of the Java Virtual Machine will be used.
	 * @return A date/time formatter for the specified styles using the supplied locale.
	 */
	public static OptimizedDateFormat getDateTimeInstance(int dateStyle, int timeStyle, Locale locale) {
		OptimizedDateFormat odf = new OptimizedDateFormat(dateStyle, timeStyle, locale);
		odf.initialize(DATE_TIME_STYLE_MODE);
		return(odf);
	}
	
	
	/**
	 * Sets whether or not to use Jakarta Commons' FastDateFormat in formatting to improve
	 * run-time performance.
	 * 
	 * @param value True to use Jakarta Commons' FastDateFormat in formatting to improve
	 * run-time performance.
	 */
	public static void setUseFastDateFormat(boolean value) {
		useFastDateFormat = value;
	}
	/**
	 * Gets the current pattern for formatting date and time values.
	 * 
	 * @return The current pattern for formatting date and time values.
	 */
	public String toPattern() {
		String pattern;
		
		if (useFastDateFormat) {
		  pattern = getFDF().getPattern();
		}
		else {
		  pattern = getSDF().toPattern();
		}
		
		return pattern;
	}
	
	
	/**
	 * Gets the current localized pattern for formatting date and time values.
	 * 
	 * @return The current localized pattern for formatting date and time values.
	 */
	public String toLocalizedPattern() {
		return getSDF().toLocalizedPattern();
	}
	
	
	/**
	 * Sets the TimeZone to be used with this OptimizedDateFormat.
	 * 
	 * @param timeZone The new TimeZone to use with this OptimizedDateFormat.
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
		this.sdf = null;
		this.fdf = null;
	}
	
	
	/**
	 * Formats the given Date into a date/time string.
	 * 
	 * @param date The Date to format into a date/time string.
	 * @return The formatted date/time string.
	 */
	public String format(Date date) {
    String formatValue;
    
    if (useFastDateFormat) {
      formatValue = getFDF().format(date);
    } 
    else {
		  formatValue = getSDF().format(date);
		}
    
		return formatValue;
	}
		
	
	/**
	 * Parses text from the beginning of the given string to produce a date.
	 * (Non-lenient for user input use-cases only!)
	 * <p>
	 * Note that using this method will result in the SimpleDateFormat returned by
	 * getSDF to be used. FastDateFormat is not used.
	 * 
	 * @param dateTimeString A String whose beginning should be parsed.
	 * @return A Date parsed from the string.
	 */
	public Date parse(String dateTimeString) throws ParseException {
		SimpleDateFormat sdf = getSDF();
		sdf.setLenient(false);
		Date date = sdf.parse(dateTimeString);
		return(date);
	}
	
	
	//----------------------------------------------------------------------------------
	
	
	/**
	 * Initializes this instance using the OptimizedDateFormat instantiation method as
	 * represented by the mode parameter that was used to create this instance.
	 * 
	 * @param mode The instantiation mode, 0 for OptimizedDateFormat(pattern), 1
	 * for OptimizedDateFormat(dateStyle, null), 2 for OptimizedDateFormat(timeStyle, null),
	 * and 3 for OptimizedDateFormat(dateStyle, timeStyle).
	 */
	protected void initialize(int mode) {
		this.mode = mode;
		
		if (timeZone == null)
			timeZone = TimeZone.getDefault();
		if (locale == null)
			locale = Locale.getDefault();
	}
	
	
	/**
	 * Gets the SimpleDateFormat instance, used when toPattern, or toLocalizedPattern
   * is called. If useFastDateFormat is false, then SimpleDateFormat will also be used
   * for formatting and parsing.
	 * 
	 * @return The SimpleDateFormat instance.
	 */
	private SimpleDateFormat getSDF() {
		if (sdf == null) {
			switch (mode) {
        case PATTERN_MODE:
          sdf = new SimpleDateFormat(pattern, locale);
          ResetLocalPatternChars(sdf, locale);
          
          break;
        
        case DATE_STYLE_MODE:
          sdf = (SimpleDateFormat) DateFormat.getDateInstance(dateStyle, locale);
          
          break;
			
        case TIME_STYLE_MODE:
          sdf = (SimpleDateFormat) DateFormat.getTimeInstance(timeStyle, locale);
          
          break;
				
        case DATE_TIME_STYLE_MODE:
          sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
          
          break;
    
        default: 
          break;
			}
			
			if ((timeZone != null) && (sdf != null)) {
				sdf.setTimeZone(timeZone);
			}
		}
		
		return sdf;
	}
	
	//
	// Sets fixed local pattern characters for the French, German and Italian locales
	//
	private void  ResetLocalPatternChars(SimpleDateFormat simpleDateFormat, Locale locale) {
    String strLocale = locale.toString();
    
    DateFormatSymbols symbols = simpleDateFormat.getDateFormatSymbols();
    
    // fr
    if (strLocale.equalsIgnoreCase("fr") || strLocale.equalsIgnoreCase("fr_FR") ||
    	  strLocale.equalsIgnoreCase("fr_CH") || strLocale.equalsIgnoreCase("fr_CA") ) {
    	symbols.setLocalPatternChars("GamjkHmsSEDFwWahKzZ");
    	simpleDateFormat.setDateFormatSymbols(symbols);
    }
    // de
    else if (strLocale.equalsIgnoreCase("de") || strLocale.equalsIgnoreCase("de_DE") ||
    		     strLocale.equalsIgnoreCase("de_CH")) {
    	symbols.setLocalPatternChars("GjMtkHmsSEDFwWahKzZ");
    	simpleDateFormat.setDateFormatSymbols(symbols);
    }
    // it
    else if (strLocale.equalsIgnoreCase("it") || strLocale.equalsIgnoreCase("it_IT") ||
    		     strLocale.equalsIgnoreCase("it_CH")) {
    	symbols.setLocalPatternChars("GamgkHmsSEDFwWahKzZ");
    	simpleDateFormat.setDateFormatSymbols(symbols);
    }
	}
	

  
  /**
   * Gets the key used to cache the FastDateFormat. 
   * 
   * @return The String cache key.
   */
	private String getFDFCacheKey() {
	  StringBuffer key = new StringBuffer().append(mode);
	  
	  switch (mode) {
      case PATTERN_MODE:
        key.append(pattern);
        
        break;
      
      case DATE_STYLE_MODE:
        key.append(dateStyle);
        
        break;
    
      case TIME_STYLE_MODE:
        key.append(timeStyle);
        
        break;
        
      case DATE_TIME_STYLE_MODE:
        key.append(dateStyle).append(timeStyle);
        
        break;
  
      default: 
        break;
	   }
	   
	   key.append(timeZone != null ? timeZone.getID() : "unknownTimeZone");
	   key.append(locale != null ? WcmUi.encodeLocale(locale) : "unknownLocale");
	   
	  return key.toString();
	}
  
  
	/**
   * Gets the FastDateFormat instance, used when format or toPattern is called
   * and useFastDateFormat is true.
   * 
   * @return The FastDateFormat instance.
   */
  private FastDateFormat getFDF() {
    if (fdf == null) {
      String key = getFDFCacheKey();
      fdf = (FastDateFormat) fastDateFormats.get(key);
      
      if (fdf == null) {
        switch (mode) {
          case PATTERN_MODE:
            fdf = FastDateFormat.getInstance(pattern, timeZone, locale);
            
            break;
          
          case DATE_STYLE_MODE:
            fdf = FastDateFormat.getDateInstance(dateStyle, timeZone, locale);
            
            break;
      
          case TIME_STYLE_MODE:
            fdf = FastDateFormat.getTimeInstance(timeStyle, timeZone, locale);
            
            break;
        
          case DATE_TIME_STYLE_MODE:
            fdf = FastDateFormat.getDateTimeInstance(dateStyle, timeStyle, timeZone, locale);
            
            break;
      
          default: 
            break;
        }
        
        // Throw the new instance into our cache.
        fastDateFormats.put(key, fdf);
      }
    }
    
    return fdf;
  }
	
	
	//----------------------------------------------------------------------------------
	
	
	/** The SimpleDateFormat instance, used to respond to calls to toLocalizedPattern
	and parse throughout the lifespan of this OptimizedDateFormat. If
	useFastDateFormat is false, then SimpleDateFormat will also be used for formatting
	and toPattern. */
	protected SimpleDateFormat sdf;
	
	/** The Jakarta Commons' FastDateFormat instance, if useFastDateFormat is true, then
  FastDateFormat is used for formatting and toPattern. */
  protected FastDateFormat fdf;

  
  /** The non-localized date and time pattern, only used if created with that
	constructor. */
	protected String pattern;
	
	/** The Locale used for this OptimizedDateFormat. */
	protected Locale locale;
	
	/** The TimeZone used for this OptimizedDateFormat. */
	protected TimeZone timeZone;
	
	/** The DateFormat date style used. */
	protected int dateStyle;
	
	/** The DateFormat time style used. */
	protected int timeStyle;
	
	/** The style in which this OptimizedDateFormat was created. Use PATTERN_MODE for
	OptimizedDateFormat(pattern), DATE_STYLE_MODE for OptimizedDateFormat(dateStyle, null),
	TIME_STYLE_MODE for OptimizedDateFormat(timeStyle, null), and DATE_TIME_STYLE_MODE
	for OptimizedDateFormat(dateStyle, timeStyle). */
	protected int mode;


	/** Indicates the PATTERN_MODE mode as described in the constructor. */
	protected static final int PATTERN_MODE = 0;
	
	/** Indicates the DATE_STYLE_MODE mode as described in the constructor. */
	protected static final int DATE_STYLE_MODE = 1;
	
	/** Indicates the TIME_STYLE_MODE mode as described in the constructor. */
	protected static final int TIME_STYLE_MODE = 2;
	
	/** Indicates the DATE_TIME_STYLE_MODE mode as described in the constructor. */
	protected static final int DATE_TIME_STYLE_MODE = 3;
	
  /** A pool of FastDateFormat instances for re-use. */ 
  protected static Hashtable fastDateFormats = new Hashtable();

  /** Whether or not to use Jakarta Commons' FastDateFormat in formatting to improve
  run-time performance. */
  protected static boolean useFastDateFormat = false;
}
