/*
 * Shows search results held in the shared search state, in detailed or magazine layout, with
 * optional sorting and multi-select actions. initialize binds the search and authoring data
 * providers, the search state and the multi-select state, and points the multi-select XML at the
 * current results. A StateChanged global event marks the results for refresh. The next onStartPage
 * then resets paging and clears the sort column unless the request itself carried that event; a
 * request carrying StateChanged with a sort column set causes a re-sort. render sets the columns
 * from the state and writes a multi-select form when the user's roles allow it.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.ui.MultiSelectMenu;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.WcmSearchState;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.io.Writer;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class SearchResultsListView extends WcmItemsListView {
    protected WcmSearchDataProvider dp;
    protected WcmAuthoringDataProvider adp;
    protected WcmSearchState state;
    protected MultiSelectState mss;
    protected WcmController controller;
    protected WcmDataStore dataStore;
    protected boolean showMultiSelectOperations = true;
    protected AccessRoles accessRoles;

    public SearchResultsListView() {}

    public void initialize() throws Exception {
        subscribeGlobalEvent("StateChanged");
        super.initialize();
        dp = (WcmSearchDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");
        adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        state = WcmSearchState.getInstance(dp);
        controller = getController();
        dataStore = getDataStore();
        mss = MultiSelectState.getInstance(dataStore);
        // Multi-select actions work on the results reference the search state holds at this point;
        // this assignment is made once, during initialize.
        mss.xml = state.results;
        accessRoles = AccessRoles.getInstance(dataStore);
        setXSLParameter("parentPageName", "SimpleSearchResultsListView");
    }

    public void onAction(HttpServletRequest request, HttpServletResponse response) throws Exception {
        MultiSelectMenu.handleOnActionEvent(request, mss, controller, state.objectStoreName, this);
    }

    public void onStateChanged(GlobalEvent evt) throws Exception {
        // Only flags a refresh when results exist; the next onStartPage consumes the flag and
        // clears it.
        if(state.results != null)
            state.updateResults = true;
    }

    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String eventName = request.getParameter("eventName");
        String sortColumn = getSortColumn();
        // A StateChanged request with a remembered sort column sets the inherited sortEvent flag,
        // so the refreshed results are sorted again by that column.
        if(eventName != null && eventName.equalsIgnoreCase("StateChanged") && sortColumn != null)
            sortEvent = true;
        setShowViewFormatDropDown(true);
        setShowItemsFound(true);
        setEnableSorting(true);
        setVersionSeriesMode(true);
        configureDisplayNameUtil();
        // Example: after StateChanged, the user follows a page link with no eventName; the page
        // resets to 1 and the sort column is cleared. If the same request carries StateChanged,
        // the page still resets but the column is kept for the re-sort.
        if(state.updateResults) {
            setCurrentPage(1);
            if(eventName == null || !eventName.equalsIgnoreCase("StateChanged"))
                setSortColumn(null);
            state.updateResults = false;
        }
        // The base start-page handling runs after the flags above are set, and the results XML is
        // assigned after it, so the view shows the current state.results.
        super.onStartPage(request, response);
        setXML(state.results);
    }

    /**
     * Multi-select is offered only when accessRoles accepts the site's configured multi-select
     * role set.
     */
    protected boolean getShowMultiSelectOperations() {
        Set msRoles = sitePrefs.getMultiSelectRoles();
        return accessRoles.checkRoleAccess(msRoles);
    }

    public String getFormName() {
        if(getShowMultiSelectOperations())
            return "actionForm";
        else
            return null;
    }

    protected int getListViewMode()
        throws Exception
    {
        // Summary mode forces mode 2; otherwise the user's list view mode preference decides, and
        // render treats only mode 1 as the detailed view.
        if(state.showSummary)
            return 2;
        else
            return config.getCommonPrefs().getListViewMode();
    }

    public void render(Writer w) throws Exception {
        // With no results nothing is written at all, not even the multi-select form.
        if(state.results == null)
            return;
        int listViewMode = getListViewMode();
        boolean detailView = listViewMode == 1;
        WcmObjectStorePrefs osc = configListViewPrefs(state.objectStoreName, detailView);
        setDisplayedProperties(state.propNames);
        setShowRankingColumn(state.showRanking);
        setDisableViewFormatDropDown(state.showSummary);
        setVersionStatusLabels(adp.getVersionStatusLookups(state.objectStoreName));
        if(detailView) {
            // Labels are looked up from the property names, so labels and alignments line up by
            // index with state.propNames.
            String labels[] = WcmPropertyNameUtil.lookupPropertyNames(state.propNames, dataStore, state.objectStoreName);
            setColumnLabels(labels);
            setColumnAlignments(state.propAlignments);
        } else {
            setShowSummary(state.showSummary);
            setMagazineViewFormatString(osc.getMagazineFormatString(locale));
        }
        boolean renderMultiSelect = getShowMultiSelectOperations();
        if(renderMultiSelect) {
            // The form is written to the same writer before super.render, so it comes ahead of the
            // list output.
            MultiSelectMenu.startMultiSelectForm(w, this, null);
            setMultiSelectLinkHTML(MultiSelectMenu.geMultiSelectLinkHTML(locale));
        }
        super.render(w);
    }

    public void sort(String sortProperty, boolean order)
    {
        WcmXMLSorter sorter = new WcmXMLSorter();
        // Example: sort("DateLastModified", false) keys on that property and records it in
        // state.sortProperty, while sort(null, ...) or sort("!", ...) keys on the object store's
        // custom object, folder and document name properties and leaves state.sortProperty as it
        // was.
        if(sortProperty != null && !sortProperty.equals("!"))
        {
            sorter.setKeyProperty(sortProperty);
            state.sortProperty = sortProperty;
        }
        else
        {
            // no explicit column: sort by the object store's name properties
            WcmObjectStorePrefs osc = config.getObjectStorePrefs(state.objectStoreName);
            sorter.setCustomObjectNameProperty(osc.getCustomObjectNameProperty());
            sorter.setFolderNameProperty(osc.getFolderNameProperty());
            sorter.setDocumentNameProperty(osc.getDocumentNameProperty());
        }
        sorter.setSortOrder(order);
        // The order is recorded before parsing, so it is kept even when sorting fails.
        state.sortOrder = order;
        try
        {
            // Results are stored as a string, so they are parsed, sorted as a DOM and serialized
            // back; on any failure the message is printed and state.results keeps its unsorted
            // value.
            Document resultsDoc = WcmXMLUtil.getDocumentFromString(state.results);
            sorter.sortXML(resultsDoc);
            state.results = WcmXMLUtil.saveToString(resultsDoc);
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer()).append("Sort error: ").append(e).toString());
        }
    }
}
