/*
 * Holds a group page's layout as two values taken from the inherited preference store: page
 * settings and a list of portlets. initialize() removes both from the store, and persist() writes
 * them back and sets the element key to "groupPagePortlets".
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.util.List;

/**
 * Preference object for group page layout 
 */
public class PrefGroupPageLayout extends WcmPrefsObject 
{    
  private PrefsHomePageSettings groupPageSettings;
  private List               groupPagePortletsList;

  protected void initialize()
  {               
    // The settings are read from and written to the key "homepagesettings", not a group-specific
    // key; a value of any other type makes the cast throw ClassCastException.
    groupPageSettings         = (PrefsHomePageSettings) remove( "homepagesettings" );
        
    groupPagePortletsList     = (List)               remove( "groupPagePortletsList" );
  }

  protected void persist()
  {
    put( "homepagesettings", groupPageSettings );
    put( "groupPagePortletsList", groupPagePortletsList );
    // Sets the element key after the values are put, in the same way the other preference classes
    // here set theirs.
    setElementKey("groupPagePortlets");
  }

  public PrefsHomePageSettings getGroupPageSettings()
  {
    return groupPageSettings;
  }
  
  public void setGroupPageSettings(PrefsHomePageSettings settings)
  {
    groupPageSettings = settings;
  }
  
  public List getGroupPagePortletsList()
  {
    return groupPagePortletsList;
  }
  
  public void setGroupPagePortletsList(List layouts)
  {
    groupPagePortletsList = layouts;
  }
}
