/*
 * Describes one home page: an id, a label, a description, a lockdown value, access role ids, page
 * settings and a list of portlets. initialize() and persist() move these between the fields and
 * the inherited preference store, and persist sets the element key to "MultiHomePages". clone()
 * copies the settings, roles and portlets so the copy is independent; PrefGroupPages relies on
 * this when it clones its layouts. The static getXML() wraps a list of pages in a response
 * document and has each page write itself through writeXML.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Preference object for Multiple Home Pages           
 */
public class PrefMultiHomePages extends WcmPrefsObject 
{         
  private String        id;
  private String        label;
  private String        description;
  private String        lockdown;
  private String[]      accessRoles;
  /**
   * Settings and portlet list start non-null, so clone and getXML can use them when the store has
   * no matching entries.
   */
  private PrefsHomePageSettings groupPageSettings    = new PrefsHomePageSettings();
  private List               groupPagePortletsList = new ArrayList();

  protected void initialize()
  {               

    id          = (String) remove("id");
    label       = (String) remove("label");
    description = (String) remove("description");
    lockdown    = (String) remove( "lockdown" );    
    // The settings value is held in value while accessRoles is read, then value is reused for the
    // portlet list.
    Object value= remove("homepagesettings");
    
    accessRoles     = (String[])remove("accessRoles");
    
    if(value != null)
    {
      groupPageSettings = (PrefsHomePageSettings) value;
    }
    value = remove("homepageportletslist");
    if(value != null)
    {
      groupPagePortletsList = (List) value;
    }
  }
  
  protected void persist()
  {
    put("id", id);
    put("label", label);
    put("description",description);
    put("lockdown", lockdown );
    
    put("homepagesettings", groupPageSettings);
    put("homepageportletslist", groupPagePortletsList);
    
    put("accessRoles", accessRoles);
    setElementKey("MultiHomePages");
  }
  
  public Object clone() throws CloneNotSupportedException
  {
    PrefMultiHomePages newHomePages = (PrefMultiHomePages) super.clone();
        
    // The settings are cloned, so changes to the copy's settings do not reach this object.
    newHomePages.groupPageSettings = (PrefsHomePageSettings) groupPageSettings.clone();
    
    // Only a non-empty role array is copied; a null or empty array is shared with the original.
    if( accessRoles != null && accessRoles.length > 0 ) {
      String newAccessGroups[] = new String[accessRoles.length];
      for( int i=0; i<accessRoles.length; i++ ) {
        newAccessGroups[i] = accessRoles[i];
      }
      
      newHomePages.accessRoles = newAccessGroups;
    }
    
    List newList = new ArrayList( groupPagePortletsList.size() );
    for( int i=0; i<groupPagePortletsList.size(); i++ )
    {
      // Every portlet must be a PrefsHomePagePortlet; any other element type throws
      // ClassCastException.
      PrefsHomePagePortlet item = (PrefsHomePagePortlet) groupPagePortletsList.get(i);
      newList.add(item.clone());
    }
    newHomePages.groupPagePortletsList = newList;    
    
    return newHomePages;
  }
  
  /**
   *  Get XML for Multiple Home Pages
   */
  public static String getXML( List homePages, AccessRoles roles ) throws Exception
  {
    StringWriter sw = new StringWriter(512);
    
    sw.write("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">\n");
    sw.write("<objectset>\n");        
    
    if( homePages != null ) {
      sw.write("<count>"+homePages.size()+"</count>\n");
      sw.write("<homepages>\n");
      
      Iterator iter = homePages.iterator();
      PrefMultiHomePages p = null;
      while( iter.hasNext() ) {
        p = (PrefMultiHomePages) iter.next();
        p.writeXML( sw );
      }
      
      sw.write("</homepages>\n");
    }
    
    sw.write("</objectset>\n");
    sw.write("</response>\n");
    
    return( sw.toString() );
  }

  public String getId()
  {
    return id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public void setLockdown(String lockdown)
  {
    this.lockdown = lockdown;
  }
  
  public String getLockdown()
  {
    return lockdown;
  }
  
  public String getLabel()
  {
    return label;
  }
  
  public void setLabel(String label)
  {
    this.label = label;
  }
  
  public PrefsHomePageSettings getPageSettings()
  {
    return groupPageSettings;
  }
  
  public void setPageSettings(PrefsHomePageSettings settings)
  {
    this.groupPageSettings = settings;
  }
  
  public List getPagePortletsList()
  {
    return groupPagePortletsList;
  }
  
  public void setPagePortletsList(List layouts)
  {
    this.groupPagePortletsList = layouts;
  }
  
  /**
   * Returns the field's own array, so changes to its elements show up in this page.
   */
  public String[] getAccessRoles()
  {
    return( accessRoles );
  }

  public void setAccessRoles( String[] accessRoles )
  {
    this.accessRoles = accessRoles;
  }
}
