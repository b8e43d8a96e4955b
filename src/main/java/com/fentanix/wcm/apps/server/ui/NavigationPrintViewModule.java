/*
 * Assembles a printable page for the current navigation location, stacked in the layout's top
 * region: a banner without its image, a breadcrumb path, the list of folders and searches, the
 * saved search criteria when present, and the contents of the selected object. Its inputs come
 * from the data store: the global navigation state and a saved print-view search state. Every
 * child is added and configured before super.initialize() runs at the end of initialize.
 * createLayout supplies a PrintViewLayout, which renderLayout relies on when it casts the layout
 * back to draw the page.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.list.WcmSearchPrintViewContentsListView;
import com.fentanix.wcm.apps.server.ui.nav.BrowseNavigation;
import com.fentanix.wcm.apps.server.util.PrintViewLayout;
import com.fentanix.wcm.apps.server.util.SimpleSearchState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmLayoutModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.set.ListOrderedSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NavigationPrintViewModule extends WcmLayoutModule {
  private static final String KEY_DIRECTION = "sortDirection";
  private static final WcmString wsFolderSearches = new WcmString("server.NavigationPrintViewModule.FolderSearches", "Folders and Searches:");    
  private WcmNavigationDataProvider ndp;
  private WcmNavigationState navState;
  private WcmSearchPrintViewContentsListView listView;
  private WcmBannerBar bannerModule = new WcmBannerBar();
  /**
   * Parallel arrays filled by readStoredSearchSettings, holding one symbolic property name and one
   * alignment per distinct column of a stored search.
   */
  private String[]         sPropNames;
  private String[]         sPropAlignments;

  public void initialize() throws Exception 
  {
    WcmController controller = getController();
    WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(controller);
    WcmDataStore ds = getDataStore();
    
    // navState is used without a null check below, so it must be present. A null search state only
    // leaves out the criteria section.
    navState = (WcmNavigationState) ds.getValue("global.navigationState");
    SimpleSearchState state = (SimpleSearchState) ds.getValue("_mySearchPrintViewState");

    ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
    WcmAuthoringDataProvider adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

    WcmNavigationState copyState = WcmNavigationState.getInstance(ndp);
		copyState.copyData(navState);

    addChild(bannerModule,"bannerModule");
    layout.addModule("banner",bannerModule);
    bannerModule.setRenderImage(false);

    PathView pathView = new PathView();
    addChild(pathView,"pathView");
    layout.addModule("top", pathView);
    BrowseNavigation.WcmNavigationPath navigationVector = navState.getCurrentPath();

    String objectStoresLabel = LabelConfiguration.getConfiguredLabelResource("ObjectStores",locale);

    // The first breadcrumb is a disabled anchor with the object stores label. It is followed by
    // one non-link anchor per path entry, in order, so a path of two folders gives three crumbs.
    WcmAnchor osAnchor = new WcmAnchor("",objectStoresLabel);
    osAnchor.setDisabled(true);
    pathView.addAnchor(osAnchor);

    int len = navigationVector.size();
    for (int i = 0; i < len; i++) {
      BrowseNavigation.WcmPathEntry oEntry = (BrowseNavigation.WcmPathEntry)navigationVector.get(i);
      WcmAnchor anchor = oEntry.getNonURLAnchor();
      pathView.addAnchor(anchor);
    }

		NavigationPrintListView navListView = new NavigationPrintListView();
		addChild(navListView,"navListView");
		layout.addModule("top",navListView);

		if (navState.objectStoreName != null)
		{
			WcmObjectStorePrefs osp = config.getObjectStorePrefs(navState.objectStoreName);
			//Configure navigation list view per object store prefs
			navListView.configNameProperties(osp);
		}

		navListView.setXSLParameter("showLinks", false);

		// At the root, with no store chosen, the title is the object stores label plus a colon.
		// Inside a store it is the localized Folders and Searches text.
		if (navState.objectStoreName == null)
		{
			navListView.setTitle(objectStoresLabel + ":");
		}
		else
		{
			navListView.setTitle(wsFolderSearches);
		}

		// Search criteria are printed only when a saved print-view search state exists and the
		// navigation object is a folder.
		if (state != null && navState.objType == BaseObject.TYPE_FOLDER)
		{
			SearchFormPrintView searchCriteria = new SearchFormPrintView(state);
			addChild(searchCriteria,"searchCriteria");
			layout.addModule("top",searchCriteria);
		}

		if (navState.objectStoreName != null)
		{
			WcmObjectStorePrefs osp = config.getObjectStorePrefs(navState.objectStoreName);

			listView = new WcmSearchPrintViewContentsListView();
			addChild(listView,"listView");
			layout.addModule("top", listView);
      listView.configNameProperties(osp);
      listView.setXSLParameter("parentEventURL", getEventUrl());
      listView.setEnableSorting(true);

			// Apply sort info from last nav page load if previous direction & column not set!
			if (listView.getSortColumn() == null){
        listView.setSortColumn(navState.sortColumn);
      }

      // The direction comes from the list view's own sortDirection property. The navigation
      // state's order applies only when that property is absent, so an existing direction is kept.
      Boolean sortOrder = (Boolean)listView.getModuleProperty(KEY_DIRECTION);
			if (sortOrder == null){
        listView.setSortOrder(navState.sortOrder);
      }

			listView.setShowItemsFound(true);

			listView.setXSLParameter("showInfoLink",false);
			listView.setXSLParameter("addItemLinkUrl", false);
			listView.setXSLParameter("headerClass", "wcmPlainPrintView");

			// Ranking starts off. readStoredSearchSettings may switch it on for a stored search
			// whose definition asks for rank.
			listView.setShowRankingColumn(false);

			// Mode 1 gives the detail grid. Every other value, zero included, falls to the
			// magazine layout with its format string.
			int nListViewMode = config.getCommonPrefs().getListViewMode();
			switch (nListViewMode)
			{
				case 1: // detail view

					// A stored search takes its columns from its own definition instead
					// of the object store's detailed properties.
					if (navState.objType == BaseObject.TYPE_STORED_SEARCH)
					{
						// Need to read stored searches definition for custom props to display in grid.
                  this.readStoredSearchSettings();

                  // Column labels come from looking up the stored search's names in the object
                  // store, not from the definition's name attributes. Alignments come from the
                  // definition.
                  listView.setDisplayedProperties(sPropNames);
                  String[] labels = WcmPropertyNameUtil.lookupPropertyNames(sPropNames, ds, navState.objectStoreName);

						listView.setColumnLabels(labels);
						listView.setColumnAlignments(sPropAlignments);
					}
					else
					{
						listView.setDetailedView(true);
						String[] detailedProps = osp.getDetailedProps();
						listView.setDisplayedProperties(detailedProps);
              String[] detailedLabels = WcmPropertyNameUtil.lookupPropertyNames(detailedProps, ds, navState.objectStoreName);
						listView.setColumnLabels(detailedLabels);
					}
					break;

				default: // magazine view
					listView.setDetailedView(false);
					listView.setDisplayedProperties(osp.getMagazineProps());
					listView.setMagazineViewFormatString(osp.getMagazineFormatString(locale));
					break;
			}

			listView.setVersionStatusLabels(adp.getVersionStatusLookups(navState.objectStoreName));
			listView.configureDisplayNameUtil();
			listView.objectStoreName = navState.objectStoreName;
		}

		super.initialize();
  }

	public static class SearchFormPrintView extends SimpleSearchRenderingModule
	{
		public SearchFormPrintView(SimpleSearchState myState)
		{
			state = myState;
		}

		/**
		 * Writes the criteria as one HTML table: the object type row, then either the full
		 * property and content criteria or just the filter property.
		 */
		public void render(Writer w) throws Exception {
			w.write("<table cellpadding='0' cellspacing='0' border='0'>\n");
			renderObjectTypeDropDown(w, state.objectType, false, true);

			boolean showJoin = true;
			if (state.showFull)
			{
				showJoin = renderPropertyCriteria(w);
				renderContentCriteria(w, true, showJoin);
			}
			else
				renderFilterProperty(w);

			String filterClassShow = state.query.getFilterClassShow();
			// The read-only filter class row appears only for the full form, and only when
			// filterClassShow is set and is either "1" or the object type was set.
			if ((filterClassShow != null) && (filterClassShow.equals("1") || state.setObjectType) && state.showFull)
			{
				w.write("<tr><td colspan='3'><br></td></tr>\n");
				renderFilterClassReadOnly(w);
			}
			w.write("</table>\n");
		}
	}


  /**
   * Reads the definition of the selected stored search and keeps one column per distinct
   * selectprop symname, taking the label and alignment of its first occurrence in document order.
   * For example, symnames A, B, A give sPropNames [A, B] with the alignments of the first A and of
   * B. It must run after listView is created, since the rank check writes to it.
   */
  private void readStoredSearchSettings() throws Exception {
    // Read the definition
    org.w3c.dom.Document definition = ndp.getSearchDefinition(navState.objectStoreName, navState.selectedID, false);
    NodeList nodes = definition.getElementsByTagName("selectprop");

    int count = nodes.getLength();
    ListOrderedSet names = new ListOrderedSet();
    List labels = new ArrayList();
    List alignments = new ArrayList();

    for (int i = 0; i < count; i++) {
      Element element = (Element) nodes.item(i);
      String symName = element.getAttribute("symname");
      boolean included = names.contains(symName);
      if (!included) {
        names.add(symName);
        labels.add(element.getAttribute("name"));
        alignments.add(element.getAttribute("alignment"));
      }
    }

    count = names.size();
    this.sPropNames = new String[count];
    String[] sPropLabels = new String[count];
    this.sPropAlignments = new String[count];

    names.toArray(this.sPropNames);
    labels.toArray(sPropLabels);
    alignments.toArray(this.sPropAlignments);

    //Configure the Rank column
    nodes = definition.getElementsByTagName("veritycontent");
    // With no veritycontent element, the ranking column stays as it was set before this call.
    if (nodes == null || nodes.getLength() == 0){
      return;
    }

    Element oContentElement = (Element) nodes.item(0);
    String sRank = oContentElement.getAttribute("rank");

    // Only the first veritycontent element counts, and only the exact text true enables ranking.
    // An absent attribute yields an empty string, which leaves ranking off.
    if (sRank != null && sRank.equals("true")) {
      listView.setShowRankingColumn(true);
    }
  }


  protected WcmLayout createLayout(){
    return new PrintViewLayout();
  }

  /**
   * The cast depends on layout having come from createLayout above.
   */
  protected void renderLayout(Writer w) throws Exception {
    PrintViewLayout pvl = (PrintViewLayout) layout;
    pvl.render(w);
  }
}
