package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/*********************************************************************
 * WebDAV preferences.
 * This is a container that holds WebDAV folder template associations,
 * kept as part of the site preferences.
 * 
 * Each folder template association holds the following elements:
 *    folderObjectStoreName
 *    folderPath
 *    templateVersionSeriesId
 *    templateObjectStoreName
 *    templateTargetObjectStoreName
 *    templateLabel
 * 
 * The associations are looked up by the folder object store name
 * followed by the folder path.
 * */
public class WebDAVPrefs extends WcmPrefsObject implements Cloneable
{
   //
   // Elements keys
   //
   private ArrayList folderTemplateAssociations = new ArrayList();
   /**
    * Keyed by folder object store name directly followed by folder path, with no separator: "OS1"
    * and "/Docs" give "OS1/Docs".
    */
   private Hashtable folderTemplateAssociationsTable = new Hashtable();

   /**
    * Initialize indices into arrays.
    */
   protected void initialize()
   {
      // Take the folder template associations out of the prefs element.
      folderTemplateAssociations = (ArrayList) remove("folderTemplateAssociations");
      // remove takes the list out of the element map; it lives only in the field until persist
      // puts it back.
      if (folderTemplateAssociations == null)
      {
         // No associations stored; start with an empty list.
         folderTemplateAssociations = new ArrayList();
      }


      if (folderTemplateAssociationsTable == null)
         folderTemplateAssociationsTable = new Hashtable();

      // This hashtable is used to find a template
      // for the given folder.
      for (int i=0; i < folderTemplateAssociations.size(); ++i)
      {
         WcmPrefsObject association = (WcmPrefsObject) folderTemplateAssociations.get(i);
         // A missing element is concatenated as "null", so a missing store name with path "/Docs"
         // gives "null/Docs".
         String key = association.getString("folderObjectStoreName") + association.getString("folderPath");
         // With duplicate keys the later association wins in the table; both stay in the list.
         folderTemplateAssociationsTable.put(key, association);
      }
   }

   /* Return a clone of this object with copies of all its
    * folder template associations.
    */
   public Object clone()
      throws CloneNotSupportedException
   {
      // Only the association list is carried into the new instance; each association is rebuilt
      // from its six named fields, so editing the clone leaves the original unchanged.
      super.clone();

      // Get a new instance of this object
      WebDAVPrefs clonedWebDAVPrefs = new WebDAVPrefs();
      WcmPrefsObject realAssociation;
      WcmPrefsObject clonedAssociation;

      // Get all the folder template associations and
      // create the same folder template association data structure
      Iterator iterator = folderTemplateAssociations.iterator();
      while (iterator.hasNext())
      {
         realAssociation = (WcmPrefsObject) iterator.next();
         
         clonedAssociation = new WcmPrefsObject();
         clonedAssociation.put("folderObjectStoreName", (String) realAssociation.get("folderObjectStoreName"));
         clonedAssociation.put("folderPath", (String)  realAssociation.get("folderPath"));
         clonedAssociation.put("templateVersionSeriesId", (String)  realAssociation.get("templateVersionSeriesId"));
         clonedAssociation.put("templateObjectStoreName", (String)  realAssociation.get("templateObjectStoreName"));
         clonedAssociation.put("templateTargetObjectStoreName", (String)  realAssociation.get("templateTargetObjectStoreName"));
         clonedAssociation.put("templateLabel", (String)  realAssociation.get("templateLabel"));
         clonedWebDAVPrefs.folderTemplateAssociations.add(clonedAssociation);
      }

      return clonedWebDAVPrefs;
   
   }
   /**
    * Return the folder template associations list which can
    * be used to find  the target location, template id, and
    * objectstore id, and template label.
    */
   public ArrayList getFolderTemplateAssociationsList()
   {
      // Returns the live list; edits show in lookups only after persist rebuilds the table.
      return folderTemplateAssociations;
   }

   /**
    * Remove all folder template associations and reset the lookup table.
    */
   public void clearFolderTemplateAssociations()
   {
      // Nothing is written to the stored element until persist runs.
      folderTemplateAssociations = new ArrayList();
      folderTemplateAssociationsTable = new Hashtable();
   }

   /**
    * Return the associated template for a given folder.
    * @param key The folder object store name followed by the folder path
    * @return WcmPrefsObject for a given folder path.
    */
   public WcmPrefsObject getAssociatedTemplateForFolder(String key)
   {
      // Returns null when no association exists; the key must be built as in initialize.
      if (folderTemplateAssociationsTable != null && !folderTemplateAssociationsTable.containsKey(key))
         return  null;
      else
         return (WcmPrefsObject) folderTemplateAssociationsTable.get(key);
   }

   /**
    * Persist changes.
    * 
    */
   protected void persist()
   {
      // Persist the changes
      put("folderTemplateAssociations", folderTemplateAssociations);
      // Rebuilding from the list drops lookups for associations that were removed from it.
      folderTemplateAssociationsTable = new Hashtable();

      // Rebuild the hashtable used to find a template
      // for the given folder.
      for (int i=0; i < folderTemplateAssociations.size(); ++i)
      {
         WcmPrefsObject association = (WcmPrefsObject) folderTemplateAssociations.get(i);
         String key = association.getString("folderObjectStoreName") + association.getString("folderPath");
         folderTemplateAssociationsTable.put(key, association);
      }
   }
}
