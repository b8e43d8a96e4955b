/*
 * Holds the workplace display preferences shared by site and user preference objects, and
 * registers the element keys that map preference names to their classes. Class loading runs the
 * registration once through the static block, and the flag turns later calls into no-ops.
 * initialize moves each named setting out of the inherited settings store into a typed field,
 * saveToXML writes the same eleven names back, and getters and setters sit in between. Absent
 * values keep marker defaults: 0 for most ints, -1 for date and time formats, and a null time zone
 * that the getter reports as "useDefaultTimeZone".
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.IOException;
import java.io.Writer;

public class WcmBasePrefs extends WcmPrefsObject
{
    /**
     * Compared with timeZoneID by useServerTimeZone and by WcmCommonPrefs to choose where times
     * are shown.
     */
    public final static String USE_SERVER_TIMEZONE = "useServerTimeZone";
    public final static String USE_CLIENT_TIMEZONE = "useClientTimeZone";
    
    //Supported Class Registration
    private static boolean classesRegistred = false; // have we registered?
    
    /**
     * Runs once per class load, so the keys are registered before any instance or subclass is
     * used.
     */
    static
    {
        registerWorkplacePrefsClasses();
    }
    
    /**
     * Public so callers can force registration. The flag means only the first call registers,
     * whether that comes from the static block or from outside.
     */
    public static void registerWorkplacePrefsClasses()
    {
        if (!classesRegistred)
        {
            registerKey(
                "defaultObjects", DefaultPrefsObjects.class);

            registerKey(
                "sitePreferences", WcmSitePrefs.class);

            registerKey(
                "userPreferences", WcmUserPrefs.class);

            registerKey(
                "shortcut", WcmShortcut.class);

            // Four different keys share WcmUserQuery and two share WcmObjectStorePrefs, so the
            // key, not the class, tells one element from another.
            registerKey(
                "defaultDocumentQuery", WcmUserQuery.class);

            registerKey(
                "defaultFolderQuery", WcmUserQuery.class);

            registerKey(
                "defaultCustomObjectQuery", WcmUserQuery.class);

            registerKey(
                "query", WcmUserQuery.class);

            registerKey(
                "defaultObjectStore", WcmObjectStorePrefs.class);

            registerKey(
                "objectStore", WcmObjectStorePrefs.class);

            registerKey(
                "authorPageLink", WcmAuthorPageLink.class);

            registerKey(
                "referenceService", WcmReferenceService.class);  

            registerKey(
                "restrictedFeature", WcmSitePrefs.RestrictedFeature.class);

            registerKey(
                "outlookProfiles", OutlookProfile.class);
            
            registerKey(
			    "appIntPrefs", AppIntPrefs.class);
            registerKey(
                "palette", WcmSitePrefs.Palette.class);
            
            registerKey(
                "defaultInbox", InboxPrefs.class);
            
            registerKey(
                "selectedSearchTemplate", WcmUserPrefs.SelectedSearchTemplate.class);
            
            registerKey(
            	"webDAVPrefs", WebDAVPrefs.class);
            
            registerKey(
            	"compoundDocumentPrefs",
            	CompoundDocumentPrefs.class);
            
            registerKey(
            	"compoundDocumentAccess", 
            	CompoundDocumentAccess.class);
            
            registerKey(
            	"compoundDocumentObjectStorePrefs", 
            	CompoundDocumentObjectStorePrefs.class);
            // Set only after every key is registered, so a later call skips the whole block.
            classesRegistred = true;
        }
    }
    
    // Workplace Preferences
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
    

    protected DefaultPrefsObjects defaultPrefsObjects;
    
    public void setDefaultPrefsObjects(DefaultPrefsObjects defaultPrefsObjects)
    {
        this.defaultPrefsObjects = defaultPrefsObjects;
    }
    
    /**
     * Each name is removed, so the store no longer holds a setting once its field owns it.
     */
    protected void initialize()
    {
        // move the stored settings out of the generic settings map into the fields
        listViewMode = convertToInt(remove("listViewMode"));
        homePageView = convertToInt(remove("homePageView"));
        displayConfirmation = convertToInt(remove("displayConfirmation"));
        expandSystemProperties = convertToInt(remove("expandSystemProperties"));
        
        // Page sizes are assigned only when present, so an absent value leaves the field as it was
        // (0 on a new object), which WcmCommonPrefs reads as unset.
        Object value = remove("magazinePageSize");
        if (value != null)
            magazinePageSize = convertToInt(value);
        
        value = remove("detailedPageSize");
        if (value != null)
            detailedPageSize = convertToInt(value);
        
        value = remove("dateFormat");
        // -1 marks an absent format so that 0 can remain a real choice. For example, a stored "0"
        // gives 0, and no entry gives -1, which makes WcmCommonPrefs fall back to the site value.
        dateFormat = (value != null) ? convertToInt(value) : -1;
        
        value = remove("timeFormat");
        timeFormat = (value != null) ? convertToInt(value) : -1;
        
        defaultSearchMode = convertToInt(remove("defaultSearchMode"));
        selectionTreeMode = convertToInt(remove("selectionTreeMode"));
        
        // Left null when absent; the cast expects a String value.
        value = remove("timeZoneID");
        if (value != null)
            timeZoneID = (String)value;
    }
    
    /**
     * Writes the same eleven names that initialize reads, so saved settings load back into the
     * same fields.
     */
    protected void saveToXML(Writer w) throws IOException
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
    
    public int getListViewMode()
    {
        return listViewMode;
    }

    public int getDefaultSearchMode()
    {
        return defaultSearchMode;
    }
    
    public void setDefaultSearchMode(int defaultSearchMode)
    {
        this.defaultSearchMode = defaultSearchMode;
    }
    
    public int getSelectionTreeMode()
    {
        return selectionTreeMode;
    }
    
    public void setSelectionTreeMode(int selectionTreeMode)
    {
        this.selectionTreeMode = selectionTreeMode;
    }

    public int getHomePageView()
    {
        return homePageView;
    }

    public int getConfirmView()
    {
        return displayConfirmation;
    }

    public int getExpandSystemProperties()
    {
        return expandSystemProperties;
    }

    public void setHomePageView(int homePageView)
    {
        this.homePageView = homePageView;
    }

    public void setListViewMode(int listViewMode)
    {
        this.listViewMode = listViewMode;
    }

    /**
     * Maps to the displayConfirmation field and its stored name "displayConfirmation".
     */
    public void setConfirmView(int confirmView)
    {
        this.displayConfirmation = confirmView;
    }

    public void setExpandSystemProperties(int expandProperties)
    {
        this.expandSystemProperties = expandProperties;
    }

    public int getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(int value)
    {
        this.dateFormat = value;
        
    }

    public int getTimeFormat()
    {
        return timeFormat;
    }

    public void setTimeFormat(int value)
    {
        this.timeFormat = value;
    }

    public void setMagazinePageSize(int newMagazinePageSize)
    {
        this.magazinePageSize = newMagazinePageSize;
    }

    public int getMagazinePageSize()
    {
        return magazinePageSize;
    }

    public void setDetailedPageSize(int newDetailedPageSize)
    {
        this.detailedPageSize = newDetailedPageSize;
    }

    public int getDetailedPageSize()
    {
        return detailedPageSize;
    }

    /**
     * Replaces null with "useDefaultTimeZone" in the field itself, so after this call saveToXML
     * writes that marker instead of null.
     */
    public String getTimeZoneID()
    {
        if (timeZoneID == null)
            timeZoneID = "useDefaultTimeZone";
            
        return timeZoneID;
    }
    
    public void setTimeZoneID(String timeZoneID)
    {
        this.timeZoneID = timeZoneID;
    }

    /**
     * Reads the field directly rather than the getter. A null zone gives false, because equals is
     * called on the constant.
     */
    public boolean useServerTimeZone()
    {
        return USE_SERVER_TIMEZONE.equals(timeZoneID);
    }
    
    public boolean useClientTimeZone()
    {
        return USE_CLIENT_TIMEZONE.equals(timeZoneID);
    }
}
