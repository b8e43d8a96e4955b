package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.list.WcmSimpleSearchResultsListView;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.PropertyNameUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.File;
import java.util.StringTokenizer;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Search page module. Each request rebuilds the page state, list-view columns, "Search In" path
 * and shared search state from module properties and preferences.
 */
public class WcmSimpleSearchPage extends WcmUiModule {

    protected WcmAnchorTree treeModule;
    protected static final WcmString wsSearchIn = new WcmString("server.WcmSimpleSearchPage.searchin", "Search In");
    protected static final WcmString wsSeparator = new WcmString("server.PrefQueryInfoPage.separator", " > ");

    protected WcmController controller;
    protected WcmWorkplaceConfig config;
    protected WcmDataStore ds;
    protected WcmSitePrefs sitePrefs;
    protected WcmNavigationDataProvider ndp;

    protected WcmPageState pageState;

    protected WcmSimpleSearchResultsListView listView;
    protected WcmSearchState searchState;

    protected ToolBar topToolBar = new ToolBar();

    protected String sSearchInURL;
    protected String sSearchIn;
    protected boolean setObjectType;
    protected String filterClass;
    protected String filterClassID;
    protected PathView pathModule = new PathView();
    private String[] detailedProps;

    /**
     * Matched case-insensitively against the "updateNeeded" module property, so "yes" also
     * triggers a re-search.
     */
    protected static String UPDATENEEDED = "YES";
    protected String[] props;
    protected String[] labels;

    protected boolean alwaysMagazine = false;

    /**
     * Creates the results list and registers it as child "resultsListview". onStartPage
     * dereferences listView without a null check, so this must run first.
     */
    protected void configureListView() throws Exception {
        listView = new WcmSimpleSearchResultsListView();
        this.addChild(listView, "resultsListview");

        listView.setXSLParameter("showCheckboxColumn", true);
        listView.setXSLParameter("parentEventURL", getEventUrl());
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String sURL;

        pageState = (WcmPageState)getModuleProperty("state");
        // A missing state is rebuilt from defaults with no object type or object store.
        if (pageState == null) {
            // could be from stored searches or from add to
            pageState = loadState(null, null);
        }

        String objectType = pageState.objectType;
        if (treeModule!=null) {
            treeModule.setSelectedNode("mySearch_"+objectType);
        }

        boolean forceMagazine = alwaysMagazine;

        listView.setDefaultListViewMode();
        // list view mode 2 is the magazine mode
        if (listView.getListViewMode() == 2) {
            forceMagazine = true;
        }

        // Re-Load stored search, OR
        // new search (succeeds in locating OS, when user-prefs target OS is present)
        if (searchState.isUpdatePrefs()) {
            WcmUserPrefs userPrefs = config.getUserPrefs();

            // These values are copied out now because loadState below replaces pageState. They are
            // restored onto the new state only when an object type was set.
            setObjectType = pageState.setObjectType;
            filterClass = pageState.filterClassValue;
            filterClassID = pageState.filterClassID;
            String userPrefsOS = userPrefs.getSearchInObjectStore();
            String searchInObjectStore = pageState.searchInObjectStore;

            setModuleProperty("state", null);
            setModuleProperty("results", null);
            String criteriaOS = (String)getModuleProperty("criteriaObjectStore");
            // The user-preference object store wins only when it is non-empty and no criteria
            // object store was given.
            if (userPrefsOS!=null && userPrefsOS.length()>0 && criteriaOS==null) {
                searchInObjectStore = userPrefsOS;
            }
            pageState = loadState(objectType, searchInObjectStore);
            // Cleared so the preference reload runs once, not on every request.
            searchState.setUpdatePrefs(false);

            if (setObjectType) {
                pageState.setObjectType =true;
                pageState.filterClassValue = filterClass;
                pageState.filterClassID = filterClassID;
                pageState.searchInObjectStore = searchInObjectStore;
                pageState.searchInFolderPath = null;
                pageState.searchInFolderName = null;
            }

        }

        // Values handed over through the navigation provider take priority over the stored state.
        // They are cleared below so a later request does not apply them again.
        sURL = (String)ndp.getClassProperty("searchInObjectStore");
        String searchInFolderPath = (String)ndp.getClassProperty("searchInFolderPath");
        String searchInFolderName = (String)ndp.getClassProperty("folderPath");
        if (sURL!=null && sURL.length()>0) {
            setModuleProperty("state", null);
            pageState = loadState(objectType, sURL);
            pageState.searchInObjectStore = sURL;
            pageState.searchInFolderPath = searchInFolderPath;
            pageState.searchInFolderName = searchInFolderName;
            ndp.setClassProperty("searchInObjectStore", null);
            ndp.setClassProperty("searchInFolderPath", null);
            ndp.setClassProperty("folderPath", null);
        }

        String update = (String)getModuleProperty("updateNeeded");
        // Re-searches only when results already exist. Without results the flag is left set and is
        // tried again on the next request.
        if (update!=null && update.compareToIgnoreCase(UPDATENEEDED)==0) {
            if (getModuleProperty("results")!=null) {
                doSearch();
                setModuleProperty("updateNeeded", null);
            }
        }

        sSearchInURL = WcmEncodingUtil.encodeURL(getFormSubmitUrl(getFormName(), "SelectSearchIn", null) );

        // An empty object store falls back to the bootstrap preferences object store.
        if (pageState.searchInObjectStore == null || pageState.searchInObjectStore.length() == 0) {
            WcmBootstrapPrefs bootstrapPrefs = WcmConfiguration.getBootstrapPrefs();
            pageState.searchInObjectStore = bootstrapPrefs.getPrefsObjectStoreName();
        }

        if (pageState.searchInFolderName != null && pageState.searchInFolderName.length()>0) {
            StringBuffer sb = new StringBuffer(128);
            String sFolderNamesList = pageState.searchInFolderName;
            String seperator = wsSeparator.toString();
            // Each '/' becomes the separator. A path with any '/' supplies its own separator, so
            // the one between store and folder is dropped. With the default " > ", store "OS1" and
            // "/A/B" give "OS1 > A > B", and "A" gives "OS1 > A".
            for (int i=0; i < sFolderNamesList.length(); i++) {
                char c = sFolderNamesList.charAt(i);
                if ( c == '/') {
                    sb.append(wsSeparator.toString());
                    seperator ="";
                }
                else {
                    sb.append(c);
                }
            }

            sSearchIn = pageState.searchInObjectStore+seperator+sb;
        }
        else {
            sSearchIn = pageState.searchInObjectStore;
        }

        // Re-read because the branches above may have replaced the state. It must be non-null
        // here, since it is dereferenced below.
        pageState = (WcmPageState)getModuleProperty("state");
        Document uApi_ResultsDocument = (Document)getModuleProperty("results");

        listView.setObjectStore(pageState.searchInObjectStore);

        listView.setXSL("list"+File.separator+"WcmSelectableListView.xsl");
        // sortProp holds a column index as text. For example, "2" selects the third query
        // property. This applies only when no sort column is set yet.
        if ( listView.getSortColumn() == null ) {
            int iNumProperties = pageState.queryOS.getProperties().length;
            for (int i=0; i < iNumProperties; i++) {
                String sProp = pageState.queryOS.getProperties()[i];
                if (pageState.sortProp.compareToIgnoreCase(""+i)==0 && sProp != null) {
                    listView.setSortColumn(sProp);
                }
            }

        }

        searchState.sortProperty = listView.getSortColumn();
        searchState.sortOrder = listView.getSortOrder();

        if (uApi_ResultsDocument!=null) {
            listView.setXML(uApi_ResultsDocument);
            pageState.showToolbar = true;

            // The sort runs after setXML so it applies to the newly set document.
            listView.sort(listView.getSortColumn(), listView.getSortOrder());
        }
        else {
            // With no results, the empty document is shown and the toolbar is hidden.
            listView.setXML(WcmSearchDataProvider.EMPTY_XML_DOCUMENT);
            pageState.showToolbar = false;
        }

        configToolBar();
        int iNumProperties;

        WcmObjectStorePrefs osPrefs = config.getObjectStorePrefs(pageState.searchInObjectStore);
        String folderNameProp = osPrefs.getFolderNameProperty();
        String docTitleProp = osPrefs.getDocumentNameProperty();
        String customNameProp = osPrefs.getCustomObjectNameProperty();

        // Reset on every request because addToArray appends to whatever is already there.
        props = null;
        labels = null;

        iNumProperties = pageState.queryOS.getProperties().length;
        for (int i=0; i < iNumProperties; i++) {
            String sProp = pageState.queryOS.getProperties()[i];
            String sPROPS_Type = pageState.queryOS.getPropertiesMultiValue()[i];

            if (sProp != null && sProp.length()>0) {
                // Skips the name property that matches the object type: folder name for "1",
                // document title for "0", custom-object name for "2". Only properties whose
                // multi-value entry is "2" become columns. props and labels grow in step.
                if ((sProp.compareToIgnoreCase(folderNameProp)!=0 || pageState.objectType.compareToIgnoreCase("1")!=0) &&
                    (sProp.compareToIgnoreCase(docTitleProp)!=0   || pageState.objectType.compareToIgnoreCase("0")!=0) &&
                    (sProp.compareToIgnoreCase(customNameProp)!=0 || pageState.objectType.compareToIgnoreCase("2")!=0)) {
                    if (sPROPS_Type != null && sPROPS_Type.compareToIgnoreCase("2") == 0) {
                        props = addToArray(props, pageState.queryOS.getProperties()[i]);
                        labels = addToArray(labels, PropertyNameUtil.lookupPropertyName(sProp, ds, pageState.searchInObjectStore));
                    }
                }
            }
        }

        listView.setXSLParameter("selectedXML", createSelectedItems());

        if (pageState.relevancyShow != null && pageState.relevancyShow.compareToIgnoreCase("1") == 0) {
            listView.setShowRankingColumn(true);
        }
        else {
            listView.setShowRankingColumn(false);
        }

        // The summary needs both the flag "1" and a non-empty content term. Showing it forces
        // magazine mode.
        if (pageState.contentSummary != null && pageState.contentSummary.compareToIgnoreCase("1") == 0 &&
            pageState.documentContainsValue != null && pageState.documentContainsValue.length()>0) {
            listView.setMagazineStyle(true);
            forceMagazine = true;
            listView.setXSLParameter("showSummary", true);
        }
        else {
            listView.setXSLParameter("showSummary", false);
        }

        if (pageState.setObjectType) {
            listView.setXSLParameter("notSelectMode", false);
        }


        // objectType "1" is folders. Everything else is documents or custom objects.
        if (pageState.objectType.compareToIgnoreCase("1")!=0)  {
            // documents and custom objects
            if (forceMagazine) {
                // magazine view: either document or custom
                if (pageState.objectType.compareToIgnoreCase("0")==0)
                {
                    // setup for magazine view
                    iNumProperties = osPrefs.getMagazineProps().length;

                    // Magazine mode discards the columns collected above and leaves labels null.
                    props = null;
                    labels = null;
                    //Add magazineview props ...
                    for (int i = 0; i < iNumProperties; i++) {
                        props = addToArray(props, osPrefs.getMagazineProps()[i]);
                    }

                    iNumProperties = pageState.queryOS.getProperties().length;
                    for (int i = 0; i < iNumProperties; i++) {
                        if ((pageState.queryOS.getProperties()[i] != null) &&
                            (pageState.queryOS.getProperties()[i].length() > 0)) {
                            if (
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(folderNameProp) != 0 || pageState.objectType.compareToIgnoreCase("1") != 0) &&
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(docTitleProp) != 0   || pageState.objectType.compareToIgnoreCase("0") != 0) &&
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(customNameProp) != 0 || pageState.objectType.compareToIgnoreCase("2") != 0)) {
                                props = addToArray(props, pageState.queryOS.getProperties()[i]);
                            }
                        }
                    }
                }
                else if (pageState.objectType.compareToIgnoreCase("2")==0)
                {
                    // Same as the document case, but starts from the custom-object magazine
                    // properties.
                    iNumProperties = osPrefs.getMagazinePropsForCustomObject().length;

                    props = null;
                    labels = null;
                    //Add magazineview props ...
                    for (int i = 0; i < iNumProperties; i++) {
                        props = addToArray(props, osPrefs.getMagazinePropsForCustomObject()[i]);
                    }

                    iNumProperties = pageState.queryOS.getProperties().length;
                    for (int i = 0; i < iNumProperties; i++) {
                        if ((pageState.queryOS.getProperties()[i] != null) &&
                            (pageState.queryOS.getProperties()[i].length() > 0)) {
                            if (
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(folderNameProp) != 0 || pageState.objectType.compareToIgnoreCase("1") != 0) &&
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(docTitleProp) != 0   || pageState.objectType.compareToIgnoreCase("0") != 0) &&
                                (pageState.queryOS.getProperties()[i].compareToIgnoreCase(customNameProp) != 0 || pageState.objectType.compareToIgnoreCase("2") != 0)) {
                                props = addToArray(props, pageState.queryOS.getProperties()[i]);
                            }
                        }
                    }
                }
            }
            else {
                // detailed view
                detailedProps = osPrefs.getDetailedProps();
                // Appended after the columns collected above. A missing label falls back to the
                // property name so labels stays index-aligned with props.
                String[] detailedLabels =
                        PropertyNameUtil.lookupPropertyNames(detailedProps, getDataStore(), pageState.searchInObjectStore);
                int n = detailedProps.length;
                for (int i = 0; i < n; i++) {
                    props = addToArray(props, detailedProps[i]);
                    if (detailedLabels != null && detailedLabels[i] != null) {
                       labels = addToArray(labels, detailedLabels[i]);
                    }
                    else {
                        labels = addToArray(labels, detailedProps[i]);
                    }
                }

                searchState.setPropertyNames(props);
                searchState.setPropertyLabels(labels);
            }
        }
        else {
            // folders
            listView.setMagazineStyle(false);
            int n = 0;
        }

        listView.setDisplayedProperties(props);
        setModuleProperty("props", props);
        listView.setColumnLabels(labels);

        // Cleared first so anchors do not pile up across requests.
        pathModule.clear();

        WcmAnchor anchor = WcmAnchor.createNonLocalized(null, pageState.searchInObjectStore);
        anchor.setDisabled(true);
        pathModule.addAnchor(anchor);
        pathModule.setTitle(wsSearchIn);
        if (pageState.searchInFolderName!=null) {
            new StringBuffer();

            // StringTokenizer skips empty segments, so leading, trailing or doubled '/' add no
            // anchors.
            StringTokenizer tokenizers = new StringTokenizer(pageState.searchInFolderName, "/");
            while (tokenizers.hasMoreTokens()) {
              String folderName = tokenizers.nextToken();
              if (folderName!=null && folderName.length()>0) {
                anchor = WcmAnchor.createNonLocalized( null, folderName );
                anchor.setDisabled(true);
                pathModule.addAnchor(anchor);
              }
            }
        }

        searchState.setPropertyLabels(labels);
        if (pageState.relevancyShow != null && pageState.relevancyShow.compareToIgnoreCase("1") == 0) {
            searchState.setShowRanking(true);
        }
        else {
            searchState.setShowRanking(false);
        }
        searchState.setShowTime(true);
        WcmDataStore ds = getDataStore();

        searchState.setObjectStoreName(pageState.searchInObjectStore);
        // Published under "global.searchPageState" for other pages, such as the print view, to
        // read.
        ds.setValue("global.searchPageState", searchState);

        // query item type: 1 = document, 2 = folder, 15 = custom object
        int iQueryType = 1;
        // Maps "0" to 1, "1" to 2 and "2" to 15. Any other value stays 1 (document).
        if (pageState.objectType.compareToIgnoreCase("0") == 0) {
            iQueryType = 1;
        }
        else if (pageState.objectType.compareToIgnoreCase("1") == 0)  {
            iQueryType = 2;
        }
        if (pageState.objectType.compareToIgnoreCase("2") == 0) {
            iQueryType = 15;
        }
        searchState.setObjectType(iQueryType);

        String eventUrl = getEventUrl("PrintView");
        WcmIconAnchor anchorWcmIconAnchor =  new WcmIconAnchor(eventUrl, WcmCommandString.PRINTER_FRIENDLY_VIEW,
            "images/action/PrintView16.gif", locale);
        topToolBar.getRightToolBar().addAnchor( anchorWcmIconAnchor);

        // Called last so the children see the fully configured list view and toolbar.
        super.onStartPage(request, response);
    }

    public void onPrintView(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (searchState.results!=null) {
            // A deep DOM copy, so later changes to results do not alter what is printed.
            searchState.printResults = (Document)searchState.results.cloneNode(true);
        }

        // The definition is rebuilt only when a "printState" is stored. Otherwise the previous
        // definition is kept.
        if (getModuleProperty("printState")!=null) {
            searchState.setDefinition(createDefinitionXML((WcmPageState)getModuleProperty("printState"), true));
        }

        WcmURLBuilder urlBuilder = new WcmURLBuilder(getPageUrl("operations/SearchPrintView.jsp"));
        urlBuilder.addParameter("objectStoreName", searchState.objectStoreName, true);
        urlBuilder.addParameter("objectType", "searchtemplate");

        controller.openPopup(urlBuilder.toString());
    }


    /**
     * Returns the site absolute maximum for null or empty input and caps larger values at it.
     * Non-numeric text throws NumberFormatException. Zero and negative values are returned
     * unchanged.
     */
    protected int getCheckMax(String sMax) throws Exception {
        if (( sMax==null) || (sMax.length()==0)) {
            return sitePrefs.getAbsoluteMaxResults();
        }
        int max = Integer.parseInt(sMax);
        if (max > sitePrefs.getAbsoluteMaxResults()) {
            max = sitePrefs.getAbsoluteMaxResults();
        }

        return max;
    }
}
