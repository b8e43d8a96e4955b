/*
 * Lists the current object store's Frequently Used category shortcuts with checkboxes, and below
 * them the shared list of selected categories. render queries the favorites on each call and
 * stores the result as a window property, so InfoPage.onAddToSelection can still find it when its
 * latestXML field is null. The Remove Frequently Used and Add to Selection buttons are written
 * only when the query returns a document with a root element. Both buttons submit the form to
 * handlers inherited from InfoPage, which read the "selectCheckBox" checkboxes that this page sets
 * on the favorites list.
 */
package com.fentanix.wcm.apps.server.ui.info.webcontent;

import com.fentanix.wcm.apps.server.ui.list.webcontent.SelectedCategoriesListView;
import com.fentanix.wcm.apps.server.util.CategoryUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmShortcut;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class FavoritesInfoPage extends InfoPage
{
  protected static final WcmString wsCurrentFavorites =
    new WcmString("server.FavoritesInfoPage.Favorites",
                       "Current Favorites:");
  /**
   * Text the favorites list shows when it has no items.
   */
  protected static final WcmString wsNoTemplates =
    new WcmString("server.FavoritesInfoPage.NoTemplates",
                       "There are no Frequently Used to display");
  protected static final WcmString wsFavoritesLabel =
    new WcmString("server.FavoritesInfoPage.favoritesLabel",
                       "Frequently Used Categories:");
  protected static final WcmString wsRemoveFavorites =
    new WcmString("server.FavoritesInfoPage.RemoveFavorites",
                       "Remove Frequently Used");
  private static final String FORM_NAME = "FavoritesInfoPageForm";
  private static final String MODULE_NAME = "FavoritesInfoPage";
  /**
   * Its checkbox name must stay "selectCheckBox", the name InfoPage.onAddToSelection and
   * onRemoveFavorites read.
   */
  protected SelectedCategoriesListView favoritesListView;
  protected SelectedCategoriesListView selectedListView;
  protected String formName;

  public FavoritesInfoPage() throws Exception {
    setName(MODULE_NAME);
  }

  public void initialize()  throws Exception {
    super.initialize();
    favoritesListView = new SelectedCategoriesListView(1, "selectCheckBox");
    addChild(favoritesListView, "favoritesListView");
    selectedListView = new SelectedCategoriesListView(2, "classificationCheckbox");
    addChild(selectedListView, "SelectedClassifications");
  }

  public void onStartPage(HttpServletRequest request, HttpServletResponse response)  throws Exception {
    super.onStartPage(request, response);
    favoritesListView.setFormName(getFormName());
    favoritesListView.setXSLParameter("checkboxName", "selectCheckBox");
    // The checkbox column is turned on so favorites can be checked for removal or for adding to
    // the selection.
    favoritesListView.setXSLParameter("showCheckboxColumn", true);

    selectedListView.setFormName(getFormName());
    WcmURLBuilder removeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), this.getEventUrl("Remove")));
    selectedListView.setRemoveUrl(wsRemove.toString(locale), removeUrl.toString());
    WcmURLBuilder addToShortcutsUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), this.getEventUrl("AddToShortcuts")));
    selectedListView.setAddToShortcutsUrl(wsAddToShortcuts.toString(locale), addToShortcutsUrl.toString());
    // The selected list renders the shared domTempSelectedCategories document, so it shows the
    // same selection as the browse page.
    selectedListView.setXML(domTempSelectedCategories);
  }

  public void render(Writer w) throws Exception {
    String url;

    w.write("<br />");

    // Without an object store, the favorites section is skipped and only the selected list is
    // written.
    if ( (state.objectStoreName != null) && (state.objectStoreName.length() > 0) ) {
      latestXML = getWCMCategoriesFavoritesXML();
      // The result is saved for the window so a later onAddToSelection request can use it when its
      // latestXML field is null.
      setWindowProperty(getName()+"latestXML", latestXML, false);
      w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
      w.write("<tr>");
      w.write("<td align='Left' valign='bottom' class='wcmNavigationLabel'>");
      w.write(this.wsFavoritesLabel.toString(locale));
      w.write("</td>");
      w.write("</tr>");
      w.write("</table>");
      favoritesListView.setNoItemsText(this.wsNoTemplates);
      // A null or empty result is replaced by an empty objectset with count 0, so the list shows the
      // no-items text. The Remove and Add buttons are then not written.
      if ((latestXML == null) || (latestXML.getDocumentElement() == null)) {
        latestXML = WcmXMLUtil.getDocumentFromString("<?xml version='1.0'?>\n<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n<objectset><count>0</count></objectset>\n</response>\n");
        favoritesListView.setXML(latestXML);
        favoritesListView.render(w);
      }
      else {
        favoritesListView.setXML(latestXML);
        favoritesListView.render(w);
        // This local shadows the field. It holds the value getFormName returns, which is the
        // default when none was set.
        String formName = getFormName();
        w.write("<table align='right' height='27'' border='0' cellPadding='2' cellSpacing='2'>");
        w.write("<tr>");
        // Add Remove from Frequently Used button
        url = getFormSubmitUrl(formName, getName(), "RemoveFavorites", null);
        w.write("<td valign='center' nowrap>");
        w.write("<button onClick=\"" + url + "\">"
                + wsRemoveFavorites.toString(locale)
                + "</button>");
        w.write("</td>");
        
        // Add Add to Selection button
        url = getFormSubmitUrl(formName, getName(), "AddToSelection", null);
        w.write("<td valign='center' nowrap>");
        w.write("<button onClick=\"" + url + "\">"
                + wsAddToSelection.toString(locale)
                + "</button>");
        w.write("</td>");
        w.write("</tr>");
        w.write("</table>");

        w.write("<br />");
        w.write("<br />");
      }
    }
    w.write("<br />");

    w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
    w.write("<tr>");
    w.write("<td align='Left' valign='bottom' class='wcmNavigationLabel'>");
    w.write(this.wsBrowseLabel.toString(locale));
    w.write("</td>");
    w.write("</tr>");
    w.write("</table>");
    // Written whether or not a store is selected.
    selectedListView.render(w);
  }

  /**
   *   Return the Category Folder XML of the current object store's "webcat" shortcuts (e.g. Frequently Used)
   *
   * @return an XML documents of Category folders
   *
   **/
  protected Document getWCMCategoriesFavoritesXML() throws Exception {
    // Favorites are the user's shortcuts in the category "webcat" plus the folderId page
    // parameter, filtered to the current store. This must match the category InfoPage uses when it
    // adds and removes them.
    WcmUserPrefs userPrefs = config.getUserPrefs();
    // Keyed by folder id, so two shortcuts with the same id give one entry, holding the alias of
    // the later one.
    HashMap ids = new HashMap(40);
    // Example: a folderId of "abc" gives the category "webcatabc". If the parameter is null, Java
    // string concatenation gives "webcatnull".
    Collection shortcuts = userPrefs.getShortcuts("webcat" + controller.getPageParameter("folderId"));
    Iterator iter = shortcuts.iterator();
    while (iter.hasNext()) {
      WcmShortcut shortcut = (WcmShortcut)iter.next();
      // Names are compared ignoring case. state.objectStoreName must be non-null here, which
      // render checks before it calls this method.
      if (state.objectStoreName.equalsIgnoreCase(shortcut.getObjectStoreName())) {
        ids.put(shortcut.getId(), shortcut.getAlias());
      }
    }
    // The array follows the HashMap's iteration order, which is unspecified.
    String[] folderIds = new String[ids.size()];
    ids.keySet().toArray(folderIds);
    
    Document domResult;
    if (folderIds.length > 0) {
      String sqlStatement = CategoryUtil.prepareCatFolderSQLStatement(
                                               state.objectStoreName, WCM_PROPERTIES, folderIds, 0);
      // The search returns the folders with the WCM_PROPERTIES columns, which the favorites list
      // then renders.
      domResult = ndp.executeSearch(sqlStatement, 2);
    } else {
      // When this document has no root element, render replaces it with the count-0 placeholder,
      // so the no-items text shows.
      domResult = WcmXMLUtil.getNewDocument();
    }

		return domResult;
  }


  public void setFormName(String aFormName)  {
    formName = aFormName;
  }

  /**
   * Returns "FavoritesInfoPageForm" when no form name, or an empty one, has been set.
   */
  public String getFormName() {
    if ( (formName==null) || (formName.length()==0) ) {
      formName = FORM_NAME;
    }
    return formName;
  }
}
