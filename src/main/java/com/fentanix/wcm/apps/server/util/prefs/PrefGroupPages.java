/*
 * Describes one group page: an id, a title, a lockdown value, the group ids it applies to, and a
 * list of PrefMultiHomePages layouts. initialize() and persist() move these between the fields and
 * the inherited preference store under matching keys. clone() copies the layout list and the group
 * array so the copy can be edited on its own. getXML() renders a list of group pages into one
 * response document, and writeGroupPageXML() writes each entry, turning group ids into role names
 * for the description.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Preference object for group pages      
 */
public class PrefGroupPages extends WcmPrefsObject 
{  
  /**
   * Localized "Group: " prefix written at the start of each entry's description.
   */
  private static final WcmString wsGroup    = new WcmString( "server.PrefGroupPages.Group",    "Group: " );
    
  private String        id;
  private String        title;
  private String        lockDown;
  private String[]   groupPageGroups;
  /**
   * Starts as an empty list so that clone and callers still have a list when the store has no
   * "groupPagePageList" entry.
   */
  private List      groupPageLayouts = new ArrayList();
  private AccessRoles roles;

  protected void initialize()
  {               
    id             = (String)    remove( "id" );
    title          = (String)    remove( "groupPageTitle" );
    lockDown            = (String)    remove( "lockdown" );
        
    groupPageGroups     = (String[])remove( "groupPageGroups" );
    
    // When the key is absent, the empty default list is kept instead of being set to null.
    Object value = remove( "groupPagePageList" );
    if( value != null )
    {
      groupPageLayouts = (List) value;          
    }
  }

  protected void persist()
  {
    put( "id", id );
    put( "groupPageTitle", title );
    put( "lockdown", lockDown );
    put( "groupPageGroups", groupPageGroups );
    put( "groupPagePageList", groupPageLayouts );
    setElementKey("groupPage");
  }

  public Object clone() throws CloneNotSupportedException
  {
    // super.clone() copies fields shallowly, so the layout list and group array are replaced
    // below.
    PrefGroupPages newGroupPages = (PrefGroupPages) super.clone();
    
    List newList = new ArrayList( groupPageLayouts.size() );
    for( int i=0; i<groupPageLayouts.size(); i++ )
    {
      // Every layout must be a PrefMultiHomePages; any other element type throws
      // ClassCastException here.
      PrefMultiHomePages item = (PrefMultiHomePages) groupPageLayouts.get(i);
      newList.add(item.clone());
    }
    newGroupPages.groupPageLayouts = newList;
    
    // A null group array stays null in the copy; the strings themselves are shared, which is safe
    // because String is immutable.
    if( groupPageGroups != null ) {
      String newAccessGroups[] = new String[groupPageGroups.length];
      for( int i=0; i<groupPageGroups.length; i++ ) {
        newAccessGroups[i] = groupPageGroups[i];
      }
      newGroupPages.groupPageGroups = newAccessGroups;
    }
    
    return newGroupPages;
  }
  
  /**
   *  Get XML for grouppages
   */
  public String getXML( List groups, AccessRoles roles, Locale locale ) throws Exception
  {
    StringWriter sw = new StringWriter(512);
    StringWriter entries = new StringWriter(512);
    int count = 0;
    
    Iterator iter = groups.iterator();
    while( iter.hasNext() ) {
      try {
        PrefGroupPages rp = (PrefGroupPages) iter.next();
        // Each entry is rendered into its own writer and only added after it finishes, so an entry
        // that throws part-way leaves no partial XML in the output.
        StringWriter one = new StringWriter(256);
        rp.writeGroupPageXML( one, roles, locale );
        entries.write( one.toString() );
        count++;
      }
      catch( Exception ex ) {
        // entries that fail to render are skipped
      }
    }
    
    sw.write("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">\n");
    sw.write("<objectset>\n");        
    // The count is the number of entries written; skipped entries are not counted.
    sw.write("<count>"+count+"</count>\n");
    sw.write("<grouppages>\n");
    // Entries are gathered first because the count must be written before them.
    sw.write( entries.toString() );
        
    sw.write("</grouppages>\n");
    sw.write("</objectset>\n");
    sw.write("</response>\n");
    
    return( sw.toString() );
  }
  
  /**
   * Writes one grouppage element; the description joins the role names of the page's groups, for
   * example ids {"a","b"} whose role names are "Sales" and "HR" give "Group: Sales, HR".
   */
  protected void writeGroupPageXML( Writer sw, AccessRoles roles, Locale locale ) throws IOException {
    sw.write("<grouppage>\n");
    // Field values are escaped before being written.
    sw.write("<id>" + WcmXMLUtil.encodeForXML(id) + "</id>");
    sw.write("<title>" + WcmXMLUtil.encodeForXML(title) + "</title>\n");
    sw.write("<lockdown>"+ WcmXMLUtil.encodeForXML(lockDown) + "</lockdown>");
    
    StringBuffer buf = new StringBuffer(200);
    
    // With no groups the description is the prefix alone; roles is only used when there is at
    // least one group.
    if( groupPageGroups != null && groupPageGroups.length > 0 ) 
    {
      for( int i=0; i<groupPageGroups.length; i++ )
      {
        // Adds a separator before every name except the first.
        if( buf.length() > 0 ) {
          buf.append(", ");
        }
        buf.append( roles.getRoleName(groupPageGroups[i]) );
      }
    }
    
    // The whole description, prefix included, is escaped in one call.
    sw.write("<description>"+ WcmXMLUtil.encodeForXML(wsGroup.toString(locale)+ buf) +"</description>\n");
    
    sw.write("</grouppage>\n");
  }

  public String getId()
  {
    return id;
  }
  
  public void setId(String id)
  {
    this.id = id;
  }
  
  public String getLockDown() {
    return( lockDown );
  }

  public void setLockDown( String lockDown ) {
    this.lockDown = lockDown;
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public String[] getGroups()
  {
    return( groupPageGroups );
  }
  
  public void setGroups(String[] groups)
  {
    this.groupPageGroups = groups;
  }
  
  public List getGroupPagePageList()
  {
    return groupPageLayouts;
  }
  
  public void setGroupPagePageList(List layouts)
  {
    this.groupPageLayouts = layouts;
  }
  
}
