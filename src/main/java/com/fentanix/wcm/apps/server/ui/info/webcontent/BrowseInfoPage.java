/*
 * Shows a category browse tree for the current object store and lets the user move checked
 * category folders into the shared list of selected categories. initialize creates the tree and
 * the selected-categories list as child modules. onStartPage then gives both the same form name
 * and event URLs, and sets the tree root only once per window. render writes the tree, an Add to
 * Selection button when a store is set, and then the selected list. The button submits the form to
 * onAddToSelection, which hands the checked folders from the tree's latest XML to CategoryUtil so
 * they reach domTempSelectedCategories, the inherited document the list view shows.
 */
package com.fentanix.wcm.apps.server.ui.info.webcontent;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.list.webcontent.SelectedCategoriesListView;
import com.fentanix.wcm.apps.server.ui.nav.webcontent.SelectableCatBrowseNavigation;
import com.fentanix.wcm.apps.server.util.CategoryUtil;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class BrowseInfoPage extends InfoPage {

  /**
   * Title given to the browse tree in render.
   */
  protected static final WcmString wsCategoryAndRecords =
    new WcmString("server.BrowseInfoPage.CategoryRecords",
                       "Category Folders:");
  /**
   * Default form name, used by getFormName whenever formName is null or empty.
   */
  private static final String FORM_NAME = "BrowseInfoPageForm";
  private static final String MODULE_NAME = "BrowseInfoPage";
  protected String formName;
  protected SelectedCategoriesListView itemsListView;
  protected SelectableCatBrowseNavigation browseNav;

  public BrowseInfoPage()
    throws Exception
  {
    setName(MODULE_NAME);
  }

  public void initialize()
    throws Exception
  {
    super.initialize();
    // Created here rather than in the constructor, after super.initialize has set up state, config
    // and locale.
    browseNav = new SelectableCatBrowseNavigation();
    addChild(browseNav, "Browse");
    // The list uses "classificationCheckbox" while the tree uses "browseCheckbox", so
    // onAddToSelection reads only boxes checked in the tree.
    itemsListView = new SelectedCategoriesListView(2, "classificationCheckbox");
    addChild(itemsListView, "SelectedCategories");

  }

  public void onStartPage(
                           HttpServletRequest request,
                           HttpServletResponse response
                         )
    throws Exception
  {
    super.onStartPage(request, response);
    browseNav.setFormName(getFormName());
    browseNav.setXSLParameter("checkboxName", "browseCheckbox");
    // The window property named after this module plus "init" is a once-per-window flag. After the
    // first page start with a store name, later requests skip setRoot.
    String init = (String) getWindowProperty(getName() + "init");
    if ( (state.objectStoreName != null) && (state.objectStoreName.length() > 0) &&
         (init == null) )
    {
      config.getObjectStorePrefs(state.objectStoreName);
      browseNav.setRoot(state.objectStoreName, state.selectedID, 2, state.selectedLabel);
      setWindowProperty(getName() + "init", "1", false);
    }

    itemsListView.setFormName(getFormName());
    // The window id is encoded into this module's "Remove" event URL so the list's remove links
    // reach InfoPage.onRemove in the same window.
    WcmURLBuilder removeUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), this.getEventUrl("Remove")));
    itemsListView.setRemoveUrl(wsRemove.toString(locale), removeUrl.toString());
    WcmURLBuilder addToShortcutsUrl = new WcmURLBuilder(WcmUi.encodeWindowId(getController().getWindowId(), this.getEventUrl("AddToShortcuts")));
    itemsListView.setAddToShortcutsUrl(wsAddToShortcuts.toString(locale), addToShortcutsUrl.toString());
    // Rebound on every request, so folders added by onAddToSelection show up on the next render.
    itemsListView.setXML(domTempSelectedCategories);
  }


  public void render(
                      Writer w
                    )
    throws Exception
  {
    browseNav.setTitle(wsCategoryAndRecords);
    // Only with a store selected is the root anchor (path index 0) disabled, so the root is not
    // shown as a link.
    if ( (state.objectStoreName != null) && (state.objectStoreName.length() > 0) )
    {
      PathView path = browseNav.getPathView();
      WcmAnchor anchorRoot = path.getAnchor(0);
      if (anchorRoot != null)
      {
        anchorRoot.setDisabled(true);
      }
    }

    browseNav.render(w);
    if ( (state.objectStoreName != null) && (state.objectStoreName.length() > 0) )
    {
      w.write("<table align='right' height='27'' border='0' cellPadding='2' cellSpacing='2'>");
      w.write("<tr>");
      w.write("<td valign='center' nowrap>");
      // The submit URL names this module and the "AddToSelection" event, which dispatches to
      // onAddToSelection.
      w.write("<button onClick=\"" + getFormSubmitUrl(getFormName(), getName(), "AddToSelection", null) + "\">" +
        this.wsAddToSelection.toString(locale) + "</button>");
      w.write("</td>");
      w.write("</tr>");
      w.write("</table>");
      w.write("<br /><br /><br />");
    }
    else
    {
      w.write("<br />");
    }

    w.write("<table align='center' border='0' cellPadding='3' cellSpacing='1' width='100%'>");
    w.write("<tr>");
    w.write("<td align='Left' valign='bottom' class='wcmNavigationLabel'>");
    w.write(this.wsBrowseLabel.toString(locale));
    w.write("</td>");
    w.write("</tr>");
    w.write("</table>");
    itemsListView.render(w);

  }

  public void onAddToSelection(
                                HttpServletRequest req, 
                                HttpServletResponse resp
                               )
    throws Exception
  {
    // Ids of the folders checked in the tree, read from the "browseCheckbox" request parameters.
    List folderList = CategoryUtil.getCheckboxList(req, "browseCheckbox");
    // Nothing checked: fall back to the currently selected category
    if ( (folderList.size() == 0) && (state.objType == BaseObject.TYPE_FOLDER) &&
         (state.selectedID != null) && (state.selectedID.length() > 0) )
    {
      // Example: with no boxes checked, objType TYPE_FOLDER and selectedID "F1", the list becomes
      // ["F1"], so the folder being viewed is added.
      folderList.add(state.selectedID);
    }

    if (folderList.size() > 0)
    {
      // With no browse XML, nothing is added even when folders were checked.
      Document domFolders = browseNav.getLastestBrowsingXML();
      if (domFolders != null)
      {
        CategoryUtil.markSelectedFolders(folderList, domFolders, false);
        CategoryUtil.copySelectedFolders(folderList, domTempSelectedCategories, domFolders);
      }
    }

  }

  public void setFormName(String aFormName)
  {
    formName = aFormName;
  }

  /**
   * Example: after setFormName(""), this returns "BrowseInfoPageForm" and stores it in formName.
   */
  public String getFormName()
  {
    if ( (formName==null) || (formName.length()==0) )
    {
      formName = FORM_NAME;
    }
    return formName;
  }

}
