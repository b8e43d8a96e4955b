package com.fentanix.wcm.apps.server.util.prefs;

/**
 * Resolves each setting by letting the user value win unless it is the "not set" marker. The
 * marker is 0 for most settings, -1 for date and time format, and "useDefaultTimeZone" for the
 * time zone.
 */
public class WcmCommonPrefs 
{
    private WcmSitePrefs sitePrefs;
    private WcmUserPrefs userPrefs;
    
    public WcmCommonPrefs(WcmSitePrefs sitePrefsObject, WcmUserPrefs userPrefsObject)
    {
        sitePrefs = sitePrefsObject;
        userPrefs = userPrefsObject;
    }
    
    public int getListViewMode()
    {
        int value = userPrefs.getListViewMode();
        if (value == 0) // if user level value is not set, get site level value
            value = sitePrefs.getListViewMode();
        
        return value;
    }

    public int getConfirmView()
    {
        int value = userPrefs.getConfirmView();
        if (value == 0)  // if user level value is not set, get site level value
            value = sitePrefs.getConfirmView();
        
        return value;
    }

    public int getExpandSystemProperties()
    {
        int value = userPrefs.getExpandSystemProperties();
        if (value == 0) // if user level value is not set, get site level value
            value = sitePrefs.getExpandSystemProperties();
        
        return value;
    }

    public int getMagazinePageSize()
    {
        int value = userPrefs.getMagazinePageSize();
        if (value == 0) // if user level value is not set, get site level value
            value = sitePrefs.getMagazinePageSize();
        
        return value;
    }

    public int getDetailedPageSize()
    {
        int value = userPrefs.getDetailedPageSize();
        if (value == 0)  // if user level value is not set, get site level value
            value = sitePrefs.getDetailedPageSize();
        
        return value;
    }

    public int getDateFormat()
    {
        // A user value of 0 is kept here and does override the site value.
        int value = userPrefs.getDateFormat();
        if (value == -1)  // if user level value is not set, get site level value
            value = sitePrefs.getDateFormat();
        
        return value;
    }

    public int getTimeFormat()
    {
        int value = userPrefs.getTimeFormat();
        if (value == -1)  // if user level value is not set, get site level value
            value = sitePrefs.getTimeFormat();
        
        return value;
    }

    public int getDefaultSearchMode()
    {
        int value = userPrefs.getDefaultSearchMode();
        if (value == 0)   // if user level value is not set, get site level value
            value = sitePrefs.getDefaultSearchMode();
        
        // The default is also written into sitePrefs, so later reads of the site object return 1
        // and saving the site object would store it.
        if (value == 0)   // if site level value is not set either, default to 1
        {
            value = 1;
            sitePrefs.setDefaultSearchMode(value);
        }
        
        return value;
    }

    public int getSelectionTreeMode()
    {
        int value = userPrefs.getSelectionTreeMode();
        if (value == 0)  // if user level value is not set, get site level value
            value = sitePrefs.getSelectionTreeMode();
        
        return value;
    }

    public String getTimeZoneID()
    {
        // Only this getter tolerates a null userPrefs; the others would throw
        // NullPointerException, and sitePrefs must never be null. Example: user
        // "useDefaultTimeZone" with site "useServerTimeZone" makes useServerTimeZone() true.
        String value = (userPrefs != null) ? userPrefs.getTimeZoneID() : "useDefaultTimeZone";
        if (value.equals("useDefaultTimeZone")) // if user level value is not set, get site level value
            value = sitePrefs.getTimeZoneID();
        
        return value;
    }

    public boolean useServerTimeZone()
    {
        return getTimeZoneID().equals(WcmBasePrefs.USE_SERVER_TIMEZONE);
    }
    
    public boolean useClientTimeZone()
    {
        return getTimeZoneID().equals(WcmBasePrefs.USE_CLIENT_TIMEZONE);
    }
}
