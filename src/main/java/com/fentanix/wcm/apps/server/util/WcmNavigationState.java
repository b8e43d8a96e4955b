/*
 * Holds the browse selection of a page, such as object store, selected object, class, navigation
 * path, sort and update flags, as one mutable object. getInstance keeps it in the data provider's
 * module properties under a key that a window can choose through setKey, creating it on first use;
 * moveToParent, clearData, copyData and clone then change or duplicate that shared selection.
 */
package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;

/**
 *  WcmNavigationState maintains the navigation state of a page
  *
 */
public class WcmNavigationState
    implements Cloneable
{
//////////////////////////////////////////////////////////////////////////
// Constants
//////////////////////////////////////////////////////////////////////////

    /** key used to get page */
    private static final String KEY = "_navigationPageState";


//////////////////////////////////////////////////////////////////////////
// Public instance attributes
//////////////////////////////////////////////////////////////////////////

    /** Has information been validated */
    public boolean validated = false;

    /** Selected object type. */
    public int            objType;

    /** Update navigation pane in response */
    public boolean        updateNavigation;
    /** Update frame in response */
    public boolean        updateContents;
    /** Update definition pane in response */
    public boolean        updateDefinition;

    /** Selected object store. */
    public String         objectStoreName;


    /** Selected object. */
    public String         selectedID;

    /** Selected object label. */
    public String         selectedLabel;

    /** Selected object Class. */
    public String         classID;

    /** Selected Path . */
    public String         pathName;

    /** Selected Version Series. */
    public String         vsID;

    /** Selected objects mime type */
    public String         mimeType;

    /** navigation path */
    public BrowseNavigation.WcmNavigationPath     navigationPath;

    /** Sort column in file area. */
    public String         sortColumn;

    /** Sort ascending in file area. */
    public boolean        sortOrder;

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

    /**
     * Instances are obtained through getInstance.
     */
    private WcmNavigationState(){}


//////////////////////////////////////////////////////////////////////////
// Public methods
//////////////////////////////////////////////////////////////////////////

    /**
     * Clears any data previously set.
     */
    public void clearData()
    {
        // Resets only the selection fields; the update flags, pathName, vsID, mimeType and sort
        // settings keep their values.
        validated = false;
        objType = 0;
        objectStoreName = null;
        selectedID  = null;
        selectedLabel  = null;
        classID     = null;
        navigationPath = null;
    }

    public void copyData( WcmNavigationState fromState )
    {
        // Copies the selection except selectedLabel; navigationPath is assigned by reference, so
        // both states then share one path object.
        this.validated = fromState.validated;
        this.objType = fromState.objType;
        this.objectStoreName = fromState.objectStoreName;
        this.selectedID = fromState.selectedID;
        this.classID = fromState.classID;
        this.navigationPath = fromState.navigationPath;
    }

    public void moveToParent() throws Exception {
        BrowseNavigation.WcmNavigationPath path = getCurrentPath();
        int iSize = path.size();
        if ( iSize > 1 )
        {
            // Index iSize-2 is the parent of the last entry; e.g. with 3 entries, entry 1 becomes
            // selected and the path is cut to 2.
            BrowseNavigation.WcmPathEntry entry = (BrowseNavigation.WcmPathEntry)path.get( iSize-2 );
            path.setSize( iSize-1 );
            this.objType = entry.objectType;
            this.selectedID = entry.id;
            this.selectedLabel = entry.label;
        }
        else if ( iSize == 1 )
        {
            // A single entry has no parent, so the root entry stays selected and the path keeps
            // its one element.
            BrowseNavigation.WcmPathEntry entry = (BrowseNavigation.WcmPathEntry)path.get( 0 );
            path.setSize( 1 );
            this.objType = entry.objectType;
            this.selectedID = entry.id;
            this.selectedLabel = entry.label;
        }
        else
        {
            // Empty path: reset the state
            this.navigationPath = null;
            // With no entries the selection is reset; the next getCurrentPath call creates a fresh
            // empty path.
            clearData();
            path.setSize( 0 );
        }
    }

    public BrowseNavigation.WcmNavigationPath getCurrentPath()
    {
        // Created lazily so callers such as moveToParent never get null; edits to the returned
        // path change this state.
        if ( navigationPath == null )
        {
            navigationPath = new BrowseNavigation.WcmNavigationPath();
        }
        return( navigationPath );
    }


//////////////////////////////////////////////////////////////////////////
// Instance access
//////////////////////////////////////////////////////////////////////////

    public static WcmNavigationState getInstance(WcmNavigationDataProvider dp)
                        throws Exception        {
        // The data provider serves as the WcmModule here, so the key a window chose through setKey
        // picks the stored state.
        String key = getKey(dp );
        WcmNavigationState state = (WcmNavigationState) dp.getModuleProperty( key );
        // First request for this key: create the state and store it so later calls with the same
        // key return this object.
        if (state == null)
        {
            state = new WcmNavigationState();
            dp.setModuleProperty( key, state );
        }
        return( state );
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares navigationPath; implementing
        // Cloneable keeps the exception from being thrown.
        return super.clone();
    }

    public static void setKey(String key, WcmModule module )
                        throws Exception        {
        module.getController().setWindowProperty( KEY, key );
    }

    private static String getKey(WcmModule module )
                throws Exception        {
        String key = (String) module.getController().getWindowProperty( KEY );
        // No key was set for this window, so it falls back to the default key shared by all such
        // windows.
        if ( key == null)
        {
            key = KEY;
        }
        return( key );
    }

}  // WcmNavigationState
