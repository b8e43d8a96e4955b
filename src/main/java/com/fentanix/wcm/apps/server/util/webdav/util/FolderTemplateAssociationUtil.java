package com.fentanix.wcm.apps.server.util.webdav.util;

import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.apps.server.controller.WebDAVController;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.apps.server.util.prefs.WebDAVPrefs;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

/**
 * FolderTemplateAssociationUtil class.
 */
public class FolderTemplateAssociationUtil 
{
  /**
   * initialize must be called before any lookup. Until then both fields are null.
   */
  private WcmAuthoringDataProvider authoringDataProvider;
  private WcmWorkplaceConfig config;

  /**
   * Set controller and authoring data provider.
   *
   * @param controller The controller
   * @param authoringDataProvider The authoring data provider
   */
  public void initialize(WebDAVController controller, WcmAuthoringDataProvider authoringDataProvider) throws Exception 
  {
    this.authoringDataProvider = authoringDataProvider;
    config = WcmWorkplaceConfig.getInstance(controller);

  }

  /**
   * See if the preferences have an association for this key
   *
   * @param key The key
   * @return The association 
   */
  private WcmPrefsObject checkPreferencesForAssociation(String key) throws Exception {
    WebDAVPrefs wp = config.getWebDAVPrefs();
    return wp.getAssociatedTemplateForFolder(key);
  }
  
  /**
   * Walk the hierarchy to find the closest parent with existing association
   *
   * @param objectStore The object store
   * @param path The path
   * @return The association
   */
  private WcmPrefsObject walkHierarchyForEntryTemplate(ObjectStore objectStore, String path) throws Exception {
    // The key is the object store name followed by the path. For "/a/b/c" the keys tried are for
    // "/a/b/c", "/a/b" and "/a". The root itself is never checked, because lastIndexOf("/") is 0
    // at "/a".
    WcmPrefsObject association = checkPreferencesForAssociation(objectStore.getName() + path);
    if (association == null && path.lastIndexOf("/") > 0) {
      association = walkHierarchyForEntryTemplate(objectStore, path.substring(0, path.lastIndexOf("/")));
    }
    return association;
  }

  /**
   * Get the association for the folder.
   *
   * @param objectStore The object store
   * @param folder The folder
   * @return The association
   */
  public WcmPrefsObject getAssociationForFolder(ObjectStore objectStore, Folder folder) throws Exception {
    
    WcmPrefsObject association = getEntryTemplateFromFolderAssociation(objectStore, folder);
    if (association != null) {
      // The template attribute is cleared so only the association data is returned, even though
      // the entry template was loaded.
      association.setAttribute("template",null);
    }
    return association;
  }

  /**
   * Get the entry template for this folder if an association is set. 
   * If an association is not set, step up the heirarchy.
   *
   * @return The association with the loaded entry template set
   */
  public WcmPrefsObject getEntryTemplateFromFolderAssociation(ObjectStore objectStore, Folder folder) throws Exception {

    String path = folder.getPropertyStringValue ("PathName");
    boolean walk = true;

    // walk the hierarchy 
    while (walk) { 
      // The folder's own association is checked first, then its ancestors.
      WcmPrefsObject association = checkPreferencesForAssociation(objectStore.getName()+path);
      if (association == null && path.lastIndexOf("/") > 0) {
        // walk the folder hierarchy for the closest parent with an existing association
        association = walkHierarchyForEntryTemplate (objectStore, path.substring (0, path.lastIndexOf("/")) );
      }
      
      // process the association if one is found
      if (association != null) {
        String templateObjectStoreName = (String)association.get("templateObjectStoreName");
        String templateVersionSeriesId = (String)association.get("templateVersionSeriesId");
	
        if (templateObjectStoreName != null && !templateObjectStoreName.equals("") 
            && templateVersionSeriesId != null && !templateVersionSeriesId.equals("")) {
          try {
  	    // The association stores a version series, so the current version of the template is
  	    // always loaded.
  	    String templateId = authoringDataProvider.getCurrentVersionDocID(templateObjectStoreName, templateVersionSeriesId);
	    
	    // get the entry template in the object store
	    WcmEntryTemplate entryTemplate = new WcmEntryTemplate();
	    entryTemplate.setAuthoringDataProvider(authoringDataProvider);
  	    entryTemplate.doLoadFromId(templateObjectStoreName, templateId);
	    
  	    association.setAttribute("template", entryTemplate);
	    return association;
	  
          } 
          catch (Exception e) {
            // The association has a template that cannot be found. Keep walking up
	    path = (String)association.get("folderPath");
	    path = path.substring(0, path.lastIndexOf("/"));
		
	    if(path.equals(""))
	      walk = false;
	  }
        }
        else {
	  // An association without an object store name or version series id ends the search instead
	  // of continuing upward.
	  walk = false;
	}
      }
      else {
        walk = false;
      }
    }
    // Null when no usable association was found.
    return null;
  }
}
