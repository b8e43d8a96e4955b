/*
 * Shows simple-search results held in a SimpleSearchState that the parent module shares as its
 * "state" property. The view re-reads that state in initialize and on every page start.
 * onStartPage checks the search object store, switching to the bootstrap prefs store and saving
 * user preferences when the name cannot be resolved. It then loads the result XML, or an empty
 * document when there are no results. render picks a detailed or magazine layout from the common
 * list view mode and draws only when the results hold at least one item, inside a multi-select
 * form when the user's roles allow. sort reorders state.results in place, so later renders and
 * actions see the new order.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.apps.server.ui.MultiSelectMenu;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.SimpleSearchState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;

import java.io.Writer;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code><b>SimpleSearchResultsListView</b></code> displays the search results.
 * 
 */
public class SimpleSearchResultsListView extends WcmItemsListView
{

    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(SimpleSearchResultsListView.class);

    /**
     * Shared with the parent module, so field changes made here, such as the object store reset,
     * are visible to it.
     */
    private SimpleSearchState    state;
    private MultiSelectState     mss;
    protected WcmAuthoringDataProvider adp;

    public void initialize() throws Exception
    {
        super.initialize();
        mss = MultiSelectState.getInstance(getDataStore());
        state = (SimpleSearchState) getParent().getModuleProperty("state");
        adp = (WcmAuthoringDataProvider) queryDataProvider(
                WcmAuthoringDataProvider.class.getName());
       
        setXSLParameter("parentPageName", "SimpleSearchResultsListView" );
    }

    public void onAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        // Points the multi-select state at the current result XML before dispatch, so the action
        // works on the items this list shows.
        mss.xml = state.results;
        MultiSelectMenu.handleOnActionEvent(request, mss, getController(),
                state.objectStoreName, this);

    }

    /**
     * Resolving the name to an ID serves only as a test. A BadReferenceException switches both the
     * state and the user's Search In preference to the bootstrap prefs object store and saves user
     * preferences. Other exceptions propagate to onStartPage.
     */
    private void validateSearchInObjectStoreName() throws Exception {
        try {
            // Confirm that the specified object store name can be associated with
            // a domain id.
            adp.getObjectStoreId(state.objectStoreName);
        } catch (BadReferenceException brexc) {
            // Reset state.objectStoreName to the object store name
            // from the bootstrap preferences.
            if (iaLogger.isEnabledDebug(DebugLevel.MEDIUM)) {
                iaLogger.debug(DebugLevel.MEDIUM, 
                        "Invalid Search In objectStoreName detected: {0}",
                         state.objectStoreName);
                iaLogger.debug(DebugLevel.MEDIUM, brexc.getClass().getName());
                iaLogger.debug(DebugLevel.MEDIUM, brexc.getMessage());
            }
            // Reset user prefs to point to application prefs store
            // until such time that user changes to another
            WcmConfiguration.getBootstrapPrefs();
            WcmUserPrefs userPrefs = (WcmUserPrefs) getController().getConfiguration().getUserPrefsObject();
            // From here on, the state and the user preferences name the same fallback store, so
            // the version status lookup in onStartPage uses it.
            state.objectStoreName = WcmConfiguration.getBootstrapPrefs().getPrefsObjectStoreName();
            userPrefs.setSearchInObjectStore(state.objectStoreName);
            if (iaLogger.isEnabledDebug(DebugLevel.HIGH)) {
                iaLogger.debug(DebugLevel.HIGH, 
                        "Search In objectStoreName is being reset to: {0}",
                        state.objectStoreName);
                iaLogger.debug(DebugLevel.HIGH, "Saving user preferences...");
            }
            getController().getConfiguration().saveUserPreferences();
            if (iaLogger.isEnabledDebug(DebugLevel.HIGH)) {
                iaLogger.debug(DebugLevel.HIGH, "Saving user preferences has completed.");
            }
        }
    } // validateSearchInObjectStoreName
    
    
    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        state = (SimpleSearchState)getParent().getModuleProperty("state");
        String eventName =  request.getParameter("eventName");
        // A StateChanged event, in any letter case, sets the inherited sortEvent flag before
        // super.onStartPage runs, so the flag is already set during that call.
        if( eventName!= null && eventName.equalsIgnoreCase("StateChanged"))
        		sortEvent = true;
        super.onStartPage(request, response);
        
        
        // Validation comes before the lookups, so a bad name yields version status labels for the
        // fallback store instead of a failed lookup.
        if (state.objectStoreName != null)
        {
        	validateSearchInObjectStoreName();
            setVersionStatusLabels(adp.getVersionStatusLookups(state.objectStoreName));
        }

        // Without results the list gets an empty document and the show/hide criteria link is
        // turned off.
        if (state.results != null){
            setXML(state.results);
            state.showHideCriteriaLink = true;
        }
        else{
            setXML(WcmSearchDataProvider.EMPTY_XML_DOCUMENT);
            state.showHideCriteriaLink = false;
        }	
        
        if (state.setObjectType) {
            setXSLParameter("notSelectMode", false);
        }
        
        setShowViewFormatDropDown(true);
        
        configureDisplayNameUtil();
    }

    /**
     * Read again on every render, so a change to the common preferences applies to the next
     * render.
     */
    public int getListViewMode() throws Exception
    {
        return config.getCommonPrefs().getListViewMode();
    }


    protected int getCount() throws Exception
    {
        if (state.results == null) {
            return 0;
        }
        // Counts the children of wcm:objectset other than one named count; three object elements
        // plus a count element give 3.
        List nodes = XPathUtil.selectNodes(state.results, 
                                           "/wcm:response/wcm:objectset/*[name() != 'count']", 
                                           XPathUtil.WCM_NS);
        return nodes.size();
    }
    
    protected boolean getShowMultiSelectOperations() throws Exception 
    {
        // True only when AccessRoles finds the user allowed for the site's multi-select roles.
        Set msRoles = sitePrefs.getMultiSelectRoles();
        AccessRoles accessRoles = AccessRoles.getInstance(getDataStore());
        return accessRoles.checkRoleAccess(msRoles);
    }
    
    public void render(Writer w) throws Exception
    {
    	int listViewMode = getListViewMode();

    	setShowRankingColumn(state.relevancyShow);
    	setShowItemsFound(true);
    	setEnableSorting(true);
        setVersionSeriesMode(true);

        boolean showStateIcons = state.objectType.equals(Integer.toString(0));
        setXSLParameter("showStateIcons", showStateIcons);

        // Mode 1 means the detailed view; every other value gives the magazine view.
        boolean detailView = listViewMode == 1;

        // The flag tells configListViewPrefs which layout to set up; osp is used below only for
        // the magazine format string.
        WcmObjectStorePrefs osp = configListViewPrefs(this.state.objectStoreName, detailView);

        if (listViewMode == 1) {// detailed view
            setDetailedView(true);
        }
        else {// magazine view
            setDetailedView(false);
            // Set magazine view format string from object store preferences.
            setMagazineViewFormatString(osp.getMagazineFormatString(locale));

            // If content-based-retrieval contains search exists, show summary.
            if (state.contentContains != null && state.contentContains.length() != 0) {
                // The summary is set only in magazine view and only for a non-empty content
                // search; otherwise its earlier setting stays.
                setShowSummary(state.query.getShowSummary());
            }
        }
        if (state.results != null) {
            int itemsCount = getCount();
            // With zero items, nothing is written at all, neither the multi-select form nor the
            // list from super.render.
            if( itemsCount > 0 ) {
                boolean renderMultiSelect = getShowMultiSelectOperations();
                if (renderMultiSelect) {
                    // The form is opened before super.render, so the list is written inside it,
                    // and its URL is this view's Action event.
                    MultiSelectMenu.startMultiSelectForm(w, this, getEventUrl("Action"));
                    setMultiSelectLinkHTML(MultiSelectMenu.geMultiSelectLinkHTML(locale));

                }
                super.render(w);
            }    
        }
    }
    
    public void sort(String sortProperty, boolean order) {
    	//Sort the search results in place
		if( state.results != null){
			WcmXMLSorter sorter = new WcmXMLSorter();
			// A null property or "!" falls back to the object store's configured name properties
			// for custom objects, folders and documents.
			if(sortProperty != null && ! sortProperty.equals("!"))
	        	sorter.setKeyProperty(sortProperty);
			else{
				WcmObjectStorePrefs osc = config.getObjectStorePrefs(state.objectStoreName);
				sorter.setCustomObjectNameProperty(osc.getCustomObjectNameProperty());
				sorter.setFolderNameProperty( osc.getFolderNameProperty());						            
				sorter.setDocumentNameProperty( osc.getDocumentNameProperty());
			}
			sorter.setSortOrder(order);
			// Sorts the shared result XML in place; with no results, sort does nothing.
			sorter.sortXML(state.results);
		}
    	
    }
    

	public String getFormName() {
		return "actionForm";
	}

}
