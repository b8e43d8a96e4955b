/*
 * Renders a printable page for a search template and its latest results from a WcmSearchState kept
 * in the data store under STATE_KEY. initialize loads that state and adds a banner and a path
 * label with version information. It then adds two inner modules: a read-only criteria form and a
 * results list. Both inner classes read the outer fields state, adp, ds and controller, so those
 * fields must be set before the inner modules initialize. Sorting replaces state.results with the
 * sorted XML, so the new order lives on in that shared state object.
 */
package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.StoredSearch;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.PrintViewLayout;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmLayoutModule;
import com.fentanix.wcm.toolkit.server.ui.WcmXSLModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import org.w3c.dom.Document;

public class SearchTemplatePrintViewModule extends WcmLayoutModule {

   /**
    * Data-store key of the WcmSearchState this page prints; the state must be stored under it
    * beforehand.
    */
   public static final String STATE_KEY = "_searchTemplatePrintView";

   private static final WcmString wsSearchTemplate = new WcmString(
            "server.SearchPrintViewModule.SearchTemplate", "Search Template");

   private static final WcmString wsReleased = new WcmString(
            "server.SearchPrintViewModule.released", "Released");

   private WcmController controller;

   private WcmAuthoringDataProvider adp;

   /** The search state read from the data store * */
   private WcmSearchState state;

   private WcmDataStore ds;

   public void initialize() throws Exception {
      controller = getController();
      ds = getDataStore();

      // state is used below without a null check, so a missing entry fails on the first field
      // access.
      state = (WcmSearchState) ds.getValue(STATE_KEY);
      
      adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      WcmAuthoringState authState = WcmAuthoringState.getInstance(adp, controller);

      WcmBannerBar bannerModule = new WcmBannerBar();
      addChild(bannerModule, "bannerModule");
      bannerModule.setRenderImage(false);
      layout.addModule("banner", bannerModule);

      // The shared authoring state is forced to the stored search type whatever the request carried.
      authState.objectType = BaseObject.TYPE_STORED_SEARCH;

      WcmPathLabel pathLabel = new WcmPathLabel(5);
      addChild(pathLabel, "pathLabel");
      layout.addModule("top", pathLabel);
      pathLabel.setPathTitle(wsSearchTemplate);
      pathLabel.setStateIcons(false);
      pathLabel.setXSLParameter("addItemLinkUrl", false);
      pathLabel.setXSLParameter("showID", true);

      // A major version of 0 causes a fetch from the object store using the server credentials'
      // session; the value is written back into state, so later initializations skip the fetch.
      if (state.majorVersion == 0) {
         ObjectStore os = ObjectFactory.getObjectStore(state.objectStoreName,
                  ds.getServerCredentials().getSession());
         StoredSearch search = (StoredSearch) os.getObject(BaseObject.TYPE_STORED_SEARCH, state.searchID);
         state.majorVersion = search.getPropertyIntValue("MajorVersionNumber");
      }

      // The minor version is always "0" and the status always Released; for example, major 3 gives
      // "(Version 3.0, Released)".
      WcmString wsLabelInfo = new WcmString(locale,
               "server.PrintViewModule.TitleInfo", "(Version {0}.{1}, {2})",
               new Object[] { Integer.toString(state.majorVersion), "0",
                        wsReleased.toString(locale) });
      pathLabel.setLabelInfo(wsLabelInfo);

      SearchFormPrintView searchCriteria = new SearchFormPrintView();
      addChild(searchCriteria, "searchCriteria");
      // The criteria module is added to the top slot before the results list, so it comes first
      // there.
      layout.addModule("top", searchCriteria);

      SearchResultsPrintViewListView listView = new SearchResultsPrintViewListView();
      addChild(listView, "resultsListview");

      layout.addModule("top", listView);

   }

   protected WcmLayout createLayout() {
      return new PrintViewLayout();
   }

   protected void renderLayout(Writer w) throws Exception {
      PrintViewLayout pvl = (PrintViewLayout) layout;
      pvl.render(w);
   }

   /**
    * Declared as an inner, non-static class so it can read state, adp, ds and config through the
    * outer instance.
    */
   public class SearchResultsPrintViewListView extends WcmItemsListView {

      /**
       * This routine initializes the ViewModule. It also sets the search
       * results, and the magazine view properties depending on the default
       * properties.
       */
      public void initialize() throws Exception {
         super.initialize();
         setShowPageSizeDropDown(false);
         setEnableSorting(true);
         setShowItemsFound(true);
         setInfoLinkMode(false);
         setAddItemLinkUrl(false);
         setXSLParameter("headerClass", "wcmPlainPrintView");

         setShowRankingColumn(state.showRanking);

         // Without stored results, an empty objectset with count 0 is supplied so the list still
         // renders.
         if (state.results != null)
            setXML(state.results);
         else
            setXML("<?xml version='1.0'?>\n"
                     + "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n"
                     + "<objectset><count>0</count></objectset>\n"
                     + "</response>\n");

         configNameProperties(state.objectStoreName);

         int listViewMode = 0;

         // showSummary forces mode 2; otherwise the common preference decides, and only mode 1
         // gives the detailed view, while every other value takes the magazine branch.
         if (state.showSummary)
            listViewMode = 2;
         else
            listViewMode = config.getCommonPrefs().getListViewMode();

         if (listViewMode == 1) {
            setDetailedView(true);
            // Detailed columns come from the state's property names, with display labels looked up
            // for the object store and alignments taken from the state.
            setDisplayedProperties(state.propNames);
            setColumnLabels(WcmPropertyNameUtil.lookupPropertyNames(
                     state.propNames, ds, state.objectStoreName));
            setColumnAlignments(state.propAlignments);
         } else {
            setDetailedView(false);
            // Magazine view takes its properties and format string from the object store
            // preferences.
            WcmObjectStorePrefs osp = config
                     .getObjectStorePrefs(state.objectStoreName);
            setDisplayedProperties(osp.getMagazineProps());
            setShowSummary(state.showSummary);
            setMagazineViewFormatString(osp.getMagazineFormatString(locale));
         }

         // The same lookup that sort passes to the sorter when sorting by a given property.
         setVersionStatusLabels(adp.getVersionStatusLookups(state.objectStoreName));

         configureDisplayNameUtil();

      }

      /**
       * Sorts the search results and resets the list view XML.
       * 
       * @param sortProperty
       *           String of the property to sort on
       * @param order
       *           the sort order
       */
      public void sort(String sortProperty, boolean order) {
         try {
            WcmXMLSorter sorter = new WcmXMLSorter();
            // A null key or "!" sorts by each object type's configured name property; any other
            // key sorts on that property, with version status labels supplied to the sorter.
            if (sortProperty != null && !sortProperty.equals("!")) {
               sorter.setVersionStatusLabels(adp.getVersionStatusLookups(state.objectStoreName));
               sorter.setKeyProperty(sortProperty);
            } else {
               WcmObjectStorePrefs osc = config
                        .getObjectStorePrefs(state.objectStoreName);
               sorter.setCustomObjectNameProperty(osc
                        .getCustomObjectNameProperty());
               sorter.setFolderNameProperty(osc.getFolderNameProperty());
               sorter.setDocumentNameProperty(osc.getDocumentNameProperty());
            }
            sorter.setSortOrder(order);

            // The stored results are parsed, sorted in place and serialized back to a string.
            Document resultsDoc = WcmXMLUtil.getDocumentFromString(state.results);
            sorter.sortXML(resultsDoc);

            String sortedResults = WcmXMLUtil.saveToString(resultsDoc);
            // The stored results and list XML are replaced only when serialization produced a string.
            if (sortedResults != null) {
               // The sorted XML replaces the string on the state object read from the data store,
               // and the list is refreshed from it.
               state.results = sortedResults;
               setXML(state.results);
            }
         } catch (Exception e) {
            // just don't sort, nothing to do
         }
      }
   }

   /**
    * Shows the template definition as a read-only form, rendered with SearchForm.xsl.
    */
   private class SearchFormPrintView extends WcmXSLModule {

      public void initialize() throws Exception {
         setXSL("SearchForm.xsl");
         // The saved request, search ID, choice list and object store let the stylesheet reproduce
         // the criteria as they were executed.
         setXSLParameter("executeData", state.request);
         setXSLParameter("searchID", state.searchID);
         setXSLParameter("choiceList", state.choiceList);
         setXSLParameter("objectStoreName", state.objectStoreName);
         setXSLParameter("readonlyView", true);
         setXSLParameter("showTime", state.showTime);
         if (state.fullDefinition != null)
            setXSLParameter("fullDefinition", state.fullDefinition);
         // The template definition is the XML that the stylesheet transforms.
         setXML(state.definition);
         setXSLParameter("readonlyView", true);

         // The date and time headers and parameters are added so date criteria render through the
         // shared date control.
         DateTimeControl.includeHeaders(controller, locale);
         DateControlUtil.setXSLParameters(controller, this, null);
         setXSLParameter("showChoiceValue", WcmConfiguration
                  .getBootstrapPrefs().getShowChoiceValue());
      }
   }

}
