package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

/**
 * A Prefs object holding the default objects
 */
public class DefaultPrefsObjects extends WcmPrefsObject
{
    private WcmObjectStorePrefs defaultObjectStorePrefs;
    private WcmUserQuery defaultDocumentQuery;
    private WcmUserQuery defaultFolderQuery;
    private WcmUserQuery defaultCustomObjectQuery;
    private WcmUserQuery defaultFilterDocumentQuery;
    private WcmUserQuery defaultFilterCustomObjectQuery;
    private InboxPrefs defaultInboxPrefs;

    public WcmObjectStorePrefs getDefaultObjectStorePrefs()
    {
        return defaultObjectStorePrefs;
    }
    
    public InboxPrefs getDefaultInboxPrefs()
    {
        return defaultInboxPrefs;
    }

    // objectType: 0 = document, 1 = folder, 2 = custom object
    public WcmUserQuery getDefaultUserQueryPrefs(int objectType, boolean isFolderFilter)
    {
        // With the filter flag, any type other than 0 or 2 gives the folder query; without it, any
        // type other than 0 or 1 gives the custom object query. For example, type 5 gives the
        // folder query when filtering and the custom object query otherwise.
        if (isFolderFilter) {
            if (objectType == 0) {
                return defaultFilterDocumentQuery;
            } else if (objectType == 2) {
                return defaultFilterCustomObjectQuery;
            } else { // folder
                return defaultFolderQuery;
            }
        } else {
            if (objectType == 0) {
                return defaultDocumentQuery;
            } else if (objectType == 1) {
                return defaultFolderQuery;
            } else { // custom object
                return defaultCustomObjectQuery;
            }
        }
    }

    /**
     * get leaves every entry in the underlying map, unlike remove; a missing key leaves its field
     * null.
     */
    protected void initialize()
    {
        // Initialize the default document filter query.
        defaultFilterDocumentQuery = (WcmUserQuery) get("defaultFilterDocumentQuery");

        // Initialize the default custom object filter query.
        defaultFilterCustomObjectQuery = (WcmUserQuery) get("defaultFilterCustomObjectQuery");

        // Initialize the default object store preferences (if any).
        defaultObjectStorePrefs = (WcmObjectStorePrefs) get("defaultObjectStore");

        // Initialize the default document query.
        defaultDocumentQuery = (WcmUserQuery) get("defaultDocumentQuery");

        // Initialize the default folder query.
        defaultFolderQuery = (WcmUserQuery) get("defaultFolderQuery");

        // Initialize the default custom object query.
        defaultCustomObjectQuery = (WcmUserQuery) get("defaultCustomObjectQuery");
        
        // Initialize the default inbox preferences.
        defaultInboxPrefs = (InboxPrefs) get("defaultInbox");
    }
}
