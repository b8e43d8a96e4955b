/*
 * Base module for the category info pages. It holds the controller, config, data providers,
 * navigation state, locale and two XML documents that subclasses use, plus the event handlers
 * their buttons and list links submit to. initialize fills these fields, so subclasses call
 * super.initialize before creating their children, and the handlers depend on it. The handlers
 * change either domTempSelectedCategories, a document taken from the grandparent module's
 * properties rather than created here, or the user's Frequently Used shortcuts. Preferences are
 * saved only when a shortcut was actually added or removed.
 */
package com.fentanix.wcm.apps.server.ui.info.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.CategoryUtil;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/************************************************************************************
 *
 *  An infoPage is a super class for other info pages, like the browse and
 *    favorites pages.
 *
 ***********************************************************************************/
public class InfoPage extends WcmXSLModule
{
  /**
   * Folder properties requested in category-folder searches, passed by FavoritesInfoPage to
   * prepareCatFolderSQLStatement.
   */
  public static final String[] WCM_PROPERTIES = {"FolderName", "PathName", "ContainerType", "ClassDescription", "OIID"};

  // Resource string variables
  protected static final WcmString wsRemove =
  	new WcmString("server.InfoPage.remove",
  	                   "Remove");  

  protected static final WcmString wsAddToSelection =
  	new WcmString("server.InfoPage.addToSelection",
  	                   "Add to Selection");  

  protected static final WcmString wsAddToShortcuts =
  	new WcmString("server.InfoPage.addToShortcuts",
  	                   "Add to Frequently Used");  

  protected static final WcmString wsBrowseLabel =
  	new WcmString("server.InfoPage.browseLabel",
  	                   "Selected Categories:");  

  protected WcmController controller;
  protected WcmWorkplaceConfig config;
  protected WcmAuthoringDataProvider adp;
  protected RecordsManageDataProvider rdp;
  protected WcmNavigationDataProvider ndp;
  /**
   * Navigation state from the navigation data provider. Subclasses read objectStoreName, objType,
   * selectedID and selectedLabel from it.
   */
  protected WcmNavigationState state;
  /**
   * Last favorites result. It is set by FavoritesInfoPage.render and read by onAddToSelection.
   */
  protected Document latestXML;
  /**
   * Selected-categories document shared with the parent modules. onAddToSelection adds to it and
   * onRemove replaces it.
   */
  protected Document domTempSelectedCategories;
  protected Locale locale;
 
  public void initialize() throws Exception {
    controller = getController();
    config = WcmWorkplaceConfig.getInstance(controller);
    locale = controller.getClientLocale();
    // Both providers are looked up by class name, and both must be found or initialize throws.
    adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    ndp = (WcmNavigationDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
    if ( (adp != null) && (ndp != null) )
    {
      state = WcmNavigationState.getInstance(ndp);
      String temp = controller.getNewPageParameter("objectStoreName");
      // A non-empty objectStoreName parameter resets the navigation to the store itself. It sets
      // objType to the object store type, and uses the decoded store name as both the selected
      // id and the label.
      if ( (temp != null) && (temp.length() > 0) )
      {
        // The parameter is decoded before being used as store name, selected id and label.
        state.objectStoreName = WcmEncodingUtil.decodeLabel(temp);
        state.objType = BaseObject.TYPE_OBJECT_STORE;
        state.selectedID = state.objectStoreName;
        state.selectedLabel = state.objectStoreName;
      }
      // Requires a parent and a grandparent module; if either is missing, this dereference throws
      // a NullPointerException.
      domTempSelectedCategories = (Document)getParent().getParent().getModuleProperty("domTempSelectedCategories");
    }
    else
    {
      // Without either data provider, the module fails to initialize with a localized error.
      throw new WcmException(locale, "server.RMInfoPage.NoDataProvider", "No data provider");
    }
  }

  public void onAddToSelection(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    // "selectCheckBox" is the checkbox name FavoritesInfoPage gives its favorites list.
    List folderList = CategoryUtil.getCheckboxList(req, "selectCheckBox");
    if (latestXML == null) {
      // Falls back to the copy FavoritesInfoPage.render stored for this window.
      latestXML = (Document)getWindowProperty(getName()+"latestXML");
    }
    // With nothing checked or no favorites XML, the selection is left unchanged.
    if ( (folderList.size() > 0) && (latestXML != null) )
    {
      for (int i = 0; i < folderList.size(); ++i) {
        String id = (String)folderList.get(i);
      }
      Document domFolders = latestXML;
      // The checked ids are marked in the favorites document and then copied into the shared
      // selection.
      CategoryUtil.markSelectedFolders(folderList, domFolders, false);
      CategoryUtil.copySelectedFolders(folderList, domTempSelectedCategories, domFolders);
    }
  }

  /**
   *  Remove the checked folders from the frequently used shortcuts
   **/
  public void onRemoveFavorites(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    List folderList = CategoryUtil.getCheckboxList(req, "selectCheckBox");
    WcmUserPrefs userPrefs = config.getUserPrefs();
    boolean any = false;
    for (int i = 0; i < folderList.size(); ++i) {
      String id = (String)folderList.get(i);
      // The key uses the same store, null third part and "webcat"+folderId category as
      // onAddToShortcuts, so it finds shortcuts added there.
      String key = WcmShortcut.getKey(state.objectStoreName, id, null,
                                      "webcat" + controller.getPageParameter("folderId"));
      WcmShortcut shortcut = userPrefs.removeShortcut(key);
      // A non-null return counts as a removal. Ids with no matching shortcut are skipped.
      if (shortcut != null) {
        any = true;
      }
    }
    // Preferences are saved once, and only if at least one shortcut was removed.
    if (any) {
      config.saveUserPreferences();
    }
  }

  // Remove this folder from the selected categories
  public void onRemove(HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    String id = req.getParameter("id");
    // A missing or empty id parameter leaves the selection unchanged.
    if ( (id != null) && (id.length() > 0) )
    {
      // The field is replaced by the document removeFolder returns.
      domTempSelectedCategories = CategoryUtil.removeFolder(id, domTempSelectedCategories);
    }
  }

  // Add this object to the shortcuts list
  public void onAddToShortcuts(HttpServletRequest req, HttpServletResponse resp) throws Exception
  {
    String id = req.getParameter("id");
    if ( (id != null) && (id.length() > 0) )
    {
      WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
      WcmUserPrefs userPrefs = config.getUserPrefs();
      String key = WcmShortcut.getKey(state.objectStoreName, id, null,
                                      "webcat" + controller.getPageParameter("folderId"));
      // If a shortcut with this key already exists, nothing is added or saved, so repeated clicks
      // create no duplicates.
      WcmShortcut shortcut = userPrefs.getShortcut(key);
      if (shortcut == null)
      {
        shortcut = new WcmShortcut();
        // The folder's label serves as both the alias and the original name.
        String name = config.getObjectLabel(state.objectStoreName, id, BaseObject.TYPE_FOLDER);
        shortcut.setAlias(name);
        shortcut.setObjectStoreName(state.objectStoreName);
        shortcut.setId(id);
        shortcut.setOriginalName(name);
        shortcut.setObjectType(2);
        shortcut.setMimeType("");
        // The same category that getWCMCategoriesFavoritesXML queries, so the new shortcut appears
        // in the Frequently Used list.
        shortcut.setCategory("webcat" + controller.getPageParameter("folderId"));
        userPrefs.addShortcut(shortcut);
        config.saveUserPreferences();
      }
    }
  }

}
