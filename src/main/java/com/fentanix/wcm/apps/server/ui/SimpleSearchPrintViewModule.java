package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.util.PrintViewLayout;
import com.fentanix.wcm.apps.server.util.SimpleSearchState;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmLayoutModule;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;

import java.io.Writer;

/**
 * Renders a Simple Search Print View page
 *  
 */
public class SimpleSearchPrintViewModule extends WcmLayoutModule {

    // Keys for storing data in the DataStore
    public static final String STATE_KEY = "_mySearchPrintViewState";
    
    private WcmAuthoringDataProvider adp;
    private SimpleSearchState state;
    
    public void initialize() throws Exception {
      WcmDataStore ds = getDataStore();
      // The state is read once and then removed; the view keeps it as its own for its later
      // requests (a sort of its list).
      this.state = (SimpleSearchState) ds.getValue(STATE_KEY, getModuleProperty(STATE_KEY));
      this.adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      
      // delete the search state so it doesn't hang around
      ds.remove(STATE_KEY);
      setModuleProperty(STATE_KEY, state);

      // add banner bar
      WcmBannerBar bannerModule = new WcmBannerBar();
      addChild(bannerModule, "bannerModule");
      bannerModule.setRenderImage(false);
      // The banner is rendered without its image.
      layout.addModule("banner", bannerModule);
      
      // add search criteria
      SearchFormPrintView searchCriteria = new SearchFormPrintView(state);
      addChild(searchCriteria,"searchCriteria");
      // The criteria and the results share the "top" slot and appear in the order they were added.
      layout.addModule("top", searchCriteria);
      
      // add list of search results
      SearchResultsPrintViewListView listView = new SearchResultsPrintViewListView();
      addChild(listView, "resultsListview");
      layout.addModule("top", listView);
    
    }
    
    protected WcmLayout createLayout() {
      // renderLayout casts the layout to PrintViewLayout, so this must keep returning one.
      return new PrintViewLayout();
    }
    
    protected void renderLayout(Writer w) throws Exception {
      PrintViewLayout pvl = (PrintViewLayout) layout;
      pvl.render(w);
    }
    
    /**
     * ListView for Simple Search Results Print View page
     */
    public class SearchResultsPrintViewListView extends WcmItemsListView
    {

      public void initialize() throws Exception
      {
        super.initialize();

        setShowPageSizeDropDown(false);

        /*
         * Configure sorting
         */
        setEnableSorting(true);

        // Show items found string.
        this.setShowItemsFound(true);

        // Do not allow switching between basic/detailed views.
        setInfoLinkMode(false);

        // Do not show 'Add Item' or 'Browse Repository' links
        setAddItemLinkUrl(false);

        // Do not show Content Menu links
        setXSLParameter("showContextMenu", false);

        // Specify the styleclass to use for table headers
        setXSLParameter("headerClass", "wcmPlainPrintView");

        setShowRankingColumn(state.relevancyShow);


        /*
         * Configure XML data
         */
        if (state.results != null)
          this.setXML(state.results);
        else
          setXML("<?xml version='1.0'?>\n" +
              "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
              "<objectset><count>0</count></objectset>\n" +
              "</response>\n");


        /*
         * Configure the name properties
         */
        this.configNameProperties(state.objectStoreName);
        
        int listViewMode;
        // Show-summary forces mode 2, which is not 1, so the magazine branch runs and applies the
        // summary setting.
        if (state.query.getShowSummary()) {
        	listViewMode = 2;
        } else {
        	listViewMode = config.getCommonPrefs().getListViewMode();
        }
        if (listViewMode == 1) {
          setDetailedView(true);

          // start by copying the propertyset to a String array
          String[] detailedProps = new String[state.detailedPropSet.size()];
          state.detailedPropSet.toArray(detailedProps);
          String[] detailedLabels = WcmPropertyNameUtil
              .lookupPropertyNames(detailedProps, getDataStore(),
                  state.objectStoreName);
          // Copy properties for display
          this.setDisplayedProperties(detailedProps);
          this.setColumnLabels(detailedLabels);
        } else {
          setDetailedView(false);
          WcmObjectStorePrefs osp = config
              .getObjectStorePrefs(state.objectStoreName);
          this.setDisplayedProperties(osp.getMagazineProps());
          setShowSummary(state.query.getShowSummary());
          setMagazineViewFormatString(osp.getMagazineFormatString(locale));
         }
        
        /*
         * Configure the version status data lookup table
         */
        this.setVersionStatusLabels(adp.getVersionStatusLookups(state.objectStoreName));
        
        /*
         * Configure the wrapper class utility
         */
        configureDisplayNameUtil();
      }
      
      /**
       * Handles sort events for search results if they are being used in print view mode but does not update
       * the response property - the sorted XML is used directly
       */
      public void sort(String sortProperty, boolean order)
      {
        try
        {
          WcmXMLSorter sorter = new WcmXMLSorter();
          // A null property or "!" means sort by the object store's name properties instead of a
          // given column.
          if (sortProperty == null || sortProperty.equals("!"))
          {
            // Sort by the Custom Object Name Property,
            // Folder Name Property, or
            // the Document Name Property
            WcmObjectStorePrefs osc = config
                .getObjectStorePrefs(state.objectStoreName);
            sorter.setCustomObjectNameProperty(osc.getCustomObjectNameProperty());
            sorter.setFolderNameProperty(osc.getFolderNameProperty());
            sorter.setDocumentNameProperty(osc.getDocumentNameProperty());
          }
          else
          {
            // Sort by the given property
            sorter.setVersionStatusLabels(adp
                .getVersionStatusLookups(state.objectStoreName));
            sorter.setKeyProperty(sortProperty);
          }
          sorter.setSortOrder(order);
          // Any sort failure is swallowed, and the results keep their previous order.
          sorter.sortXML(state.results);
        }
        catch (Exception e)
        {
          // Ignore
        }
      }
    }

    public static class SearchFormPrintView extends SimpleSearchRenderingModule {
      
      public SearchFormPrintView(SimpleSearchState myState) {
        this.state = myState;
      }
      
      public void render(Writer w) throws Exception {

        renderPathAndToolBar(w, true, null);
        
        w.write("<table cellpadding='0' cellspacing='0' border='0' style='margin-left: 2px'>\n");

        renderObjectTypeDropDown(w, state.objectType, true, true);
        
        // The read-only filter class is rendered either before the property criteria (choice list
        // from XML) or after the version dropdown, but never both.
        if(state.isChoiceListFromXML){
          renderFilterClassReadOnly(w);
        }

        // The returned join flag decides whether the content criteria render a join between the
        // two criteria.
        boolean showJoin = renderPropertyCriteria(w);
  
        renderContentCriteria(w, true, showJoin);
  
        renderVersionOptionDropDown(w, true);
        
        if(!state.isChoiceListFromXML){
          renderFilterClassReadOnly(w);
        }
        w.write("</table>\n");
        
        // Any value for "hideCheckboxes", even an empty one, suppresses the checkboxes.
        if (controller.getPageParameter("hideCheckboxes") == null) {
          renderCheckboxes(w, true);
        }
      }


    }

}
