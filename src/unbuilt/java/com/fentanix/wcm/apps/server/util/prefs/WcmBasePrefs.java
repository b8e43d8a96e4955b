package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.IOException;
import java.io.Writer;

/**
 * This class represents WcmBasePrefs object, which is common to both
 * Site and User preferences.
 * 
 */
public class WcmBasePrefs extends WcmPrefsObject
{
  // Special values of time zone
  public static final String USE_SERVER_TIMEZONE = "useServerTimeZone";
  /**
   * These are the only values useServerTimeZone and useClientTimeZone recognise.
   */
  public static final String USE_CLIENT_TIMEZONE = "useClientTimeZone";
  
  // Prefrences
	protected int listViewMode;
	protected int homePageView;
	protected int displayConfirmation;
	protected int expandSystemProperties;
	protected int dateFormat;
	protected int timeFormat;
	private int magazinePageSize;
	private int detailedPageSize;
	private int defaultSearchMode;
	private int selectionTreeMode;
	protected String timeZoneID;
 
  // Register mapings from element name to class that parses it
  private static boolean classesRegistred = false;
  static {registerWorkplacePrefsClasses();}
  /**
   * Maps XML element names to the classes that parse them. The static block runs this once when
   * the class loads, and the flag makes later calls do nothing.
   */
  public static void registerWorkplacePrefsClasses()
  {
    if (!classesRegistred)
    {
      registerKey("defaultObjects", DefaultPrefsObjects.class);
      registerKey("sitePreferences", WcmSitePrefs.class);
      registerKey("defaultObjectStore", WcmObjectStorePrefs.class);
      registerKey("objectStore", WcmObjectStorePrefs.class);
      registerKey("restrictedFeature", WcmSitePrefs.RestrictedFeature.class);
      registerKey("palette", WcmSitePrefs.Palette.class);
      classesRegistred = true;
    }
  }
 
  protected DefaultPrefsObjects defaultPrefsObjects;
	/**
	 * Set the default prefs objects.
	 */
	public void setDefaultPrefsObjects(DefaultPrefsObjects defaultPrefsObjects) 
	{
    this.defaultPrefsObjects = defaultPrefsObjects;
	}
	
	/**
	 * Each setting is taken out of the parsed map as it is read. Page sizes keep their current
	 * value (0 initially) when absent. Date and time formats become -1 when absent. The other ints
	 * pass whatever remove returns straight to convertToInt.
	 */
	protected void initialize()
	{
		// Read data from an XML file
	  listViewMode = convertToInt(remove("listViewMode"));
		homePageView = convertToInt(remove("homePageView"));
		displayConfirmation = convertToInt(remove("displayConfirmation"));
		expandSystemProperties = convertToInt(remove("expandSystemProperties"));
    Object value;
    value = remove("magazinePageSize");
    if (value != null)
      magazinePageSize = convertToInt(value);
    value = remove("detailedPageSize");
    if (value != null)
      detailedPageSize = convertToInt(value);
    value = remove("dateFormat");
    dateFormat = (value != null) ? convertToInt(value) : -1;
    value = remove("timeFormat");
    timeFormat = (value != null) ? convertToInt(value) : -1;
    defaultSearchMode = convertToInt(remove("defaultSearchMode"));
    selectionTreeMode = convertToInt(remove("selectionTreeMode"));
    value = remove("timeZoneID");
    // When absent, timeZoneID stays null and getTimeZoneID substitutes a default.
    if (value != null)
      timeZoneID = (String) value;
	}
	
	/**
	 * Writes the same keys that initialize reads, so a saved file loads back into the same fields.
	 * timeZoneID may be null here unless getTimeZoneID has been called.
	 */
	protected void saveToXML(Writer w)
	throws IOException
	{
	  writeSetting(w, "listViewMode", listViewMode);
	  writeSetting(w, "homePageView", homePageView);
	  writeSetting(w, "displayConfirmation", displayConfirmation);
	  writeSetting(w, "expandSystemProperties", expandSystemProperties);
	  writeSetting(w, "dateFormat", dateFormat);
    writeSetting(w, "timeFormat", timeFormat);
    writeSetting(w, "magazinePageSize", magazinePageSize);
    writeSetting(w, "detailedPageSize", detailedPageSize);
    writeSetting(w, "defaultSearchMode", defaultSearchMode);
    writeSetting(w, "selectionTreeMode", selectionTreeMode);
    writeSetting(w, "timeZoneID", timeZoneID);
	}

	/** Get list view mode
	 *
	 *  @return The list view mode setting
	 */
	public int getListViewMode()
	{
	  return listViewMode;
	}
	
	/**
	 * Get the default search mode.
	 * 
	 * @return The default search mode.
	 */
	public int getDefaultSearchMode() 
	{
	  return defaultSearchMode;
	}

  /**
   * Set the default search mode.
   * 
   * @param defaultSearchMode The default search mode.
   */
	public void setDefaultSearchMode(int defaultSearchMode)
	{
	  this.defaultSearchMode = defaultSearchMode;
	}

  /**
   * Get the selection tree mode.
   * 
   * @return The selection tree mode.
   */
  public int getSelectionTreeMode()
  {
    return selectionTreeMode;
  }

  /**
   * Set the selection tree mode.
   * 
   * @param selectionTreeMode The selection tree mode.
   */
  public void setSelectionTreeMode(int selectionTreeMode)
  {
    this.selectionTreeMode = selectionTreeMode;
  }

  /** Get home page view
	 *
	 *  @return The home page view setting
	 */
	public int getHomePageView()
	{
		return homePageView;
	}

	/** Get confirmation view
	 *
	 *  @return The confirmation view setting
	 */
	public int getConfirmView()
	{
		return displayConfirmation;
	}

	/** Get expand system properties
	 *
	 *  @return The expand system properties setting
	 */
	public int getExpandSystemProperties()
	{
	  return expandSystemProperties;
	}
	
  /** Set home page view
   *
   *  @param i The home page view setting
   */
  public void setHomePageView(int i)
  {
    homePageView = i;
  }

	/** Set list view mode
	 *
	 *  @param i The list view mode setting
	 */
	public void setListViewMode(int i)
	{
		listViewMode = i;
	}

	/** Set confirmation view
	 *
	 *  @param i The confirmation view setting
	 */
	public void setConfirmView(int i)
	{
		displayConfirmation = i;
	}

	/** Set expand system properties
	 *
	 *  @param i The expand system properties setting
	 */
	public void setExpandSystemProperties(int i)
	{
	  expandSystemProperties = i;
	}

	/**
	 * Get Date Format  (long, short or custom) 
	 * 
	 * @return Get Date Format  (long, short or custom) 
	 */
	public int getDateFormat()
	{
	  return dateFormat;	  
	}

  /** 
   * Set Date Format  (long, short or custom)
   *
   *  @param i The Date Format  (long, short or custom)
   */
  public void setDateFormat(int i)
  {
    dateFormat = i;
  }

  /**
   * Get Time Format  (long, short or custom) 
   * 
   * @return Get Time Format  (long, short or custom) 
   */
  public int getTimeFormat()
  {
    return timeFormat;    
  }

  /** 
   * Set Time Format  (long, short or custom)
   *
   *  @param i The Time Format  (long, short or custom)
   */
  public void setTimeFormat(int i)
  {
    timeFormat = i;
  }
  
  /** 
   * Set magazine view page size
   *
   *  @param newMagazinePageSize The Magazine Page Size 
   */
  public void setMagazinePageSize(int newMagazinePageSize)
  {
    magazinePageSize = newMagazinePageSize;
  }
  
  /** 
   * Get magazine view page size
   */
  public int getMagazinePageSize()
  {
    return magazinePageSize;
  }
  
  /** 
   * Set detailed view page size
   *
   *  @param newDetailedPageSize The detailed view page size 
   */
  public void setDetailedPageSize(int newDetailedPageSize)
  {
    detailedPageSize = newDetailedPageSize;
  }
  
  /** 
   * Get detailed view page size
   */
  public int getDetailedPageSize()
  {
    return detailedPageSize;
  }
  
  /** Get time zone ID
   * 
   * If there are no time zone settings, it will return
   * "useDefaultTimeZone"
   *
   *  @return The timeZoneID
   */
  public String getTimeZoneID()
  {
    // Stores the default in the field, so after this call saveToXML writes "useDefaultTimeZone"
    // instead of null. That value matches neither special constant, so both useServerTimeZone and
    // useClientTimeZone return false.
    if (null == timeZoneID)
      timeZoneID = "useDefaultTimeZone";
    return timeZoneID;
  }
  
  /** 
   * Set time zone ID
   * 
   *  @param newTimeZoneID The new time zone ID
   */
  public void setTimeZoneID(String newTimeZoneID)
  {
    timeZoneID = newTimeZoneID;
  }
  
  /**
   * Is using server time zone for date/time formatting.
   * 
   * @return true if using server time zone
   */
  public boolean useServerTimeZone()
  {
    // Checks the raw field, so a null time zone counts as neither server nor client.
    return USE_SERVER_TIMEZONE.equals(timeZoneID);
  }

  /**
   * Is using client time zone for date/time formatting.
   * 
   * @return true if using client time zone
   */
  public boolean useClientTimeZone()
  {
    return USE_CLIENT_TIMEZONE.equals(timeZoneID);
  }
}
