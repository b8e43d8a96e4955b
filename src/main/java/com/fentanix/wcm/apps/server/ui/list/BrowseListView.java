/*
 * Lists the contents of a selected folder or stored search as a paged, sortable list, with an
 * optional folder filter form whose results replace the plain folder listing. onStartPage drives
 * each request: it picks columns and query properties from the list view mode and object store
 * preferences, fetches results through getResults, and decides whether the filter form and the
 * max-results messages show. The inner FolderNavSimpleSearch runs the filter, trims its results
 * with setCounts and stores them in resultsDocumentSearch, which render, sort and onStartPage then
 * prefer over resultsDocument. State passes between calls through module properties, the data
 * store and the shared WcmNavigationState, and a pending refresh is signalled through the
 * navigation data provider's updateContents class property.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.apps.server.ui.MultiSelectMenu;
import com.fentanix.wcm.apps.server.ui.SimpleSearchModule;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.MultiSelectState;
import com.fentanix.wcm.apps.server.util.SimpleSearchState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.apps.server.util.WcmPropertyNameUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.prefs.WcmObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.set.ListOrderedSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * The BrowseListView List View is used to Browse objects within a folder.
 *
 * This view can also be used to display stored searches.
 *
 */
public class BrowseListView extends WcmItemsListView {

    /**
     * Paging label given to the base list in initialize.
     */
    private static final WcmString wsResultsPages = new WcmString(
            "server.BrowseListView.ResultsPages", "Results Pages");

    /**
     * Shown by onStartPage when only the document count went over maxDocResults; wsObjMax covers
     * custom objects alone and wsMax covers both limits exceeded at once.
     */
    private static final WcmString wsDocMax = new WcmString(
            "server.BrowseListView.DocumentMax",
            "The folder contains more than the maximum number of documents that can be displayed.  Please use the filter criteria to get a smaller results set.");
    private static final WcmString wsObjMax = new WcmString(
            "server.BrowseListView.objectsMax",
            "The folder contains more than the maximum number of custom objects that can be displayed.  Please use the filter criteria to get a smaller results set.");
    private static final WcmString wsMax = new WcmString(
            "server.BrowseListView.max",
            "The folder contains more than the maximum number of results that can be displayed.  Please use the filter criteria to get a smaller results set.");

    /**
     * Keys under which values are saved as module properties of this view; initialize and
     * onStartPage read them back, so the filter results, filter visibility and max-results flags
     * carry over between calls.
     */
    private static final String RESULTS_DOCUMENT_SERACH_KEY = "resultsDocumentSearch";
    private static final String SHOW_SIMPLE_SEARCH_KEY = "showSimpleSearch";
    private static final String SHOW_MAX_CUSTOM_OBJECTS_MSG_KEY = "showMaxObjMsg";
    private static final String SHOW_MAX_DOCS_MSG_KEY = "showMaxDocMsg";
    /**
     * Class property on the navigation data provider. Any non-empty value makes onStartPage set
     * navState.updateContents and refetch, and setStateData clears it again; other methods use the
     * literal "updateContents" for the same key.
     */
    private static final String UPDATE_CONTENTS_KEY = "updateContents";

    private WcmController controller;
    private MultiSelectState mms;
    private boolean showSimpleSearch = false;
    private FolderNavSimpleSearch navSearch = new FolderNavSimpleSearch();
    /**
     * Display limits from site preferences. Queries ask for one more item than these, so setCounts
     * can tell when a folder holds more than can be shown.
     */
    private int maxDocResults;
    private int maxCustomObjResults;
    private WcmSitePrefs sitePrefs;
    /**
     * Results of the folder filter search. While non-null they are shown, sorted and used by
     * multi-select instead of resultsDocument, and they skip the setCounts trimming in getResults;
     * refreshing the contents or clearing the criteria sets this back to null.
     */
    private Document resultsDocumentSearch;

    private WcmNavigationDataProvider dp;
    private WcmAuthoringDataProvider adp;
    private WcmNavigationState navState;
    /**
     * Distinct property names from the stored search definition with their alignments, same length
     * and order. Only readStoredSearchSettings with configDetailView true fills them, so they can
     * be null before a detail view has loaded a definition.
     */
    private String[] sPropNames;
    private String[] sPropAlignments;

    /**
     * Results shown when no filter results are held; replaced on each fetch in onStartPage and
     * reset to an empty document when the stored search type is 2.
     */
    protected Document resultsDocument;
    protected boolean showCustomObjects;
    private boolean showMulti = true;
    private boolean noDocuments;
    private boolean showClass = true;
    private boolean showSummaryInStoredSearches = false;
    /**
     * Optional MIME type filter for documents; an entry containing "*" is matched with "like" and
     * "%", any other entry with "eq".
     */
    private String[] mimeTypes = null;
    private String[] customObjectTypes = null;
    /**
     * When set and non-empty, both document and custom object queries are restricted to this
     * class, and the query then skips the folder cache.
     */
    private String filterClass = null;
    private String linkType;
    private String linkName;
    private String textProp;
    private AccessRoles accessRoles;
    private WcmDataStore ds;
    /**
     * Sort column read from the navigation state in initialize; together with isOnPageChange it
     * lets a stored search keep its column sort when the page changes.
     */
    private String previousPageSortColumn = null;
    /**
     * Set by onSort or by a page change with a previous sort column, for stored searches only;
     * while false, getResults clears the sort column of stored search results.
     */
    private boolean storedSearchResultColumnSort = false;
    private boolean isOnPageChange = false;

    /**
     * Allows the Multi-Select Checkboxes to be shown or hidden.
     *
     * @param on
     *                whether to show Multi-Select Checkboxes.
     */
    public void setShowMultiActions(boolean on) {
        this.showMulti = on;
    }

    /**
     * Allows the Filter By Class Header to be shown or hidden.
     *
     * @param on
     *                whether to show Filter By Class Header.
     */
    public void setShowFilterClass(boolean on) {
        this.showClass = on;
    }

    /**
     * Sets the Filter Class.
     *
     * @param newFilterClass
     *                name of the filter class.
     */
    public void setFilterClass(String newFilterClass) {
        this.filterClass = newFilterClass;
    }

    /**
     * Sets the MimeTypes to be used in filter.
     *
     * @param newMimeTypes
     *                Mime types to be used in filter.
     */
    public void setMimeTypes(String[] newMimeTypes) {
        this.mimeTypes = newMimeTypes;
    }

    /**
     * Sets the customObjectTypes to be used in filter.
     *
     * @param newCustomObjectTypes
     *                Custom object types to be used in filter.
     */
    public void setCustomObjectTypes(String[] newCustomObjectTypes) {
        this.customObjectTypes = newCustomObjectTypes;
    }

    /**
     * Sets the Object type which will be associated with link.
     *
     * @param objectType
     *                "document" or "customobject"
     */
    public void setLinkType(String objectType) {
        this.linkType = objectType;

    }

    /**
     * The property that should be associated with the link.
     *
     * @param linkName
     *                Property name
     */
    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    /**
     * Display property as text strip instead of like the detail view.
     *
     * @param textProp
     *                Property Name to display as text.
     */
    public void setTextProp(String textProp) {
        this.textProp = textProp;
    }

    /**
     * This method is called when the navigation state changes. We set the
     * UpdateContents flag to YES so we know to re-execute the search.
     */
    public void onStateChanged(GlobalEvent e) throws Exception {
        // The value is only tested for being non-empty in onStartPage. With filter results
        // present, the filter module is marked as needing an update too.
        dp.setClassProperty(UPDATE_CONTENTS_KEY, "YES");
        // If we are in filter View, we also want to set the updateNeeded flag
        if (resultsDocumentSearch != null) {
            this.navSearch.setModuleProperty("updateNeeded", "YES"); //$NON-NLS-1$
        }
    }

    /**
     * Allows the Documents to be excluded from the Folder Filter. (Default is
     * false)
     * 
     * @param on
     *                if true then documents are not included Filter
     */
    public void setNoDocuments(boolean on) {
        this.noDocuments = on;
    }

    /**
     * Subscribes to the two global events handled by onStateChanged and onViewChange, looks up the
     * data providers and shared state objects, and sets up paging, sorting and the item count
     * before the base class initializes. Values saved as module properties (filter form visibility
     * and filter results) are read back at the end.
     */
    public void initialize() throws Exception {
        subscribeGlobalEvent("StateChanged");
        subscribeGlobalEvent("ViewChange");
        this.ds = getDataStore();
        this.dp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");
        this.adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
        this.config = WcmWorkplaceConfig.getInstance(getController());
        this.navState = WcmNavigationState.getInstance(this.dp);
        this.accessRoles = AccessRoles.getInstance(this.ds);
        this.navState.validated = false;

        this.setShowItemsFound(true);
        // An empty document is set up front so sort and the list always have a document, even
        // before onStartPage runs a query.
        this.resultsDocument = this.dp.getEmptyXMLDoc();
        this.setPagingLabel(wsResultsPages);
        this.setEnableSorting(true);

        super.initialize();

        this.controller = this.getController();
        this.showCustomObjects = this.config.getSitePrefs()
                .getShowCustomObjects();
        // In a client or thick client window, a command request entry "filterCustomObjects" equal
        // to "true" hides custom objects even when the site preference shows them; any other value
        // leaves the preference in force.
        if (IntegrationUtil.isClientWindow(this.controller)
                || IntegrationUtil.isThickClientWindow(this.controller)) {
            CommandCall cc = IntegrationUtil.getCommandCall(this.controller);
            Object filterCustomObjects = cc.getCommandRequestMap().get(
                    "filterCustomObjects");
            if (filterCustomObjects != null) {
                if (filterCustomObjects.equals("true")) {
                    this.showCustomObjects = false;
                }
            }
        }
        this.mms = MultiSelectState.getInstance(this.ds);
        // The XSL and the multi-select menu both use the form name returned by getFormName.
        setXSLParameter("formName", getFormName());
        // The filter module is registered as a child before the session values below are read, so
        // its own initialize can reach this view through getParent.
        addChild(this.navSearch, "navSearch");
        // read stored variables from session
        Boolean show = (Boolean) getModuleProperty(SHOW_SIMPLE_SEARCH_KEY);
        if (show != null) {
            this.showSimpleSearch = show.booleanValue();
        }
        this.config = WcmWorkplaceConfig.getInstance(this.controller);
        this.sitePrefs = this.config.getSitePrefs();
        // The data provider gets the absolute cap from site preferences; maxDocResults and
        // maxCustomObjResults are the lower display limits that setCounts checks.
        this.dp.setAbsoluteMaxResults(this.sitePrefs.getAbsoluteMaxResults());
        this.maxCustomObjResults = this.sitePrefs
                .getFilterCustomObjectMaxResults();
        this.maxDocResults = this.sitePrefs.getFilterDocumentMaxResults();
        this.resultsDocumentSearch = (Document) getModuleProperty(RESULTS_DOCUMENT_SERACH_KEY);

        // Remembers the sort column saved by the previous onStartPage, before this request can
        // change it.
        this.previousPageSortColumn = this.navState.sortColumn;

    }

    // Remove last item from object set of document and or customobject if
    // flags are true
    private static Document removeLastItem(boolean removeDocument,
            boolean removeCustomObject, Document doc) throws Exception {
        // Works on a deep clone, so the caller's document stays unchanged; with neither flag set
        // the original document is returned as is. Documents and stored searches form one group,
        // custom objects another, and only the last child of each flagged group under
        // response/objectset is removed. Example: children doc1, co1, ss1 with both flags set
        // leaves doc1 alone and removes ss1 and co1.
        if (removeDocument || removeCustomObject) {
            Document newDoc = (Document) doc.cloneNode(true);
            Element objectSet = (Element) XMLNodeUtil.getSelectNode(newDoc,
                    "response/objectset");
            if (removeDocument) {
                List lst = new ArrayList();
                NodeList nodes = objectSet.getChildNodes();
                int size = nodes.getLength();
                for (int i = 0; i < size; i++) {
                    Node node = nodes.item(i);
                    String name = node.getNodeName();
                    if (name.equals("document") || name.equals("storedsearch")) {
                        lst.add(node);
                    }
                }
                int size1 = lst.size();
                if (size1 > 0) {
                    int index = lst.size() - 1;
                    Node nodeToRemove = (Node) lst.get(index);
                    objectSet.removeChild(nodeToRemove);

                }
            }
            // The child list is read again here because the document removal above may have
            // changed it.
            if (removeCustomObject) {
                List lst = new ArrayList();
                NodeList nodes = objectSet.getChildNodes();
                int size = nodes.getLength();
                for (int i = 0; i < size; i++) {
                    Node node = nodes.item(i);
                    String name = node.getNodeName();
                    if (name.equals("customobject")) {
                        lst.add(node);
                    }
                }
                int size1 = lst.size();
                if (size1 > 0) {
                    int index = lst.size() - 1;
                    Node nodeToRemove = (Node) lst.get(index);
                    objectSet.removeChild(nodeToRemove);
                }

            }
            return newDoc;
        } else {
            return doc;
        }

    }

    // Check the counts against the max results. If they are exceeded set the
    // message flags and return a document with the last item of that type
    // removed.
    private Document setCounts(Document doc) throws Exception {
        // Each flag is reset to false before its check, so a message from an earlier result does
        // not carry over. Only the first documentcount and customobjectcount elements are read,
        // and a missing element leaves its flag false. Example: maxDocResults 50, query capped at
        // 51, documentcount 51 sets the document flag and drops the 51st document, leaving 50
        // shown. Count text that is not an integer makes parseInt throw NumberFormatException.
        NodeList objCounts = doc.getElementsByTagName("customobjectcount");
        NodeList docCounts = doc.getElementsByTagName("documentcount");
        boolean removeLastDocument = false;
        boolean removeLastCustomObject = false;
        setModuleProperty(SHOW_MAX_DOCS_MSG_KEY, Boolean.FALSE);
        if (docCounts != null && docCounts.getLength() > 0) {
            Element docCount = (Element) docCounts.item(0);
            String value = WcmXMLUtil.getElementText(docCount);
            int numdocs = Integer.parseInt(value);
            if (numdocs > this.maxDocResults) {
                setModuleProperty(SHOW_MAX_DOCS_MSG_KEY, Boolean.TRUE);
                removeLastDocument = true;
            }
        }

        setModuleProperty(SHOW_MAX_CUSTOM_OBJECTS_MSG_KEY, Boolean.FALSE);
        if (objCounts != null && objCounts.getLength() > 0) {
            Element objCount = (Element) objCounts.item(0);
            String value = WcmXMLUtil.getElementText(objCount);
            int numobjs = Integer.parseInt(value);
            if (numobjs > this.maxCustomObjResults) {
                setModuleProperty(SHOW_MAX_CUSTOM_OBJECTS_MSG_KEY, Boolean.TRUE);
                removeLastCustomObject = true;
            }
        }
        return removeLastItem(removeLastDocument, removeLastCustomObject, doc);
    }

    // return whether to show the multi select operation menu
    protected boolean getShowMultiSelectOperations() {
        // Both the setShowMultiActions switch and the site's multi-select roles must allow the
        // menu; the switch is checked first, so the roles are never looked up when it is off.
        if (!this.showMulti) {
            return false;
        }
        Set msRoles = this.sitePrefs.getMultiSelectRoles();
        return this.accessRoles.checkRoleAccess(msRoles);
    }

    // renders the simple search, the multi select form and the main list view
    public void render(java.io.Writer w) throws Exception {
        // The context menu needs the folder id only when a folder is selected; for stored searches
        // it keeps whatever it held.
        if (this.contextMenuHelper != null
                && this.navState.objType == BaseObject.TYPE_FOLDER) {
            this.contextMenuHelper.setFolderId(this.navState.selectedID);
        }

        // render simple search module
        if (this.showSimpleSearch && this.navState.objType != BaseObject.TYPE_OBJECT_STORE) {
            this.navSearch.render(w);
        }

        // if showing filter, display the results in the main frame
        if (this.resultsDocumentSearch != null) {
            // Filter results replace the folder results for the list, the XML and the multi-select
            // state, so actions work on the filtered items shown; they are sorted again with the
            // list's current column and order.
            this.resultsDocument = this.resultsDocumentSearch;
            setXML(this.resultsDocument);
            this.mms.xml = this.resultsDocumentSearch;
            this.sort(getSortColumn(), getSortOrder()); // preserve sort when
                                                        // showing filtered
                                                        // results
        }
        // render multi select buttons
        if (getShowMultiSelectOperations()) {
            // The multi-select form is started before super.render writes the list.
            MultiSelectMenu.startMultiSelectForm(w, this, null);
            setMultiSelectLinkHTML(MultiSelectMenu
                    .geMultiSelectLinkHTML(this.locale));
        }
        // render standard list view
        super.render(w);

    }

    private static boolean containsWildCard(String mimeType) {
        return (mimeType.indexOf("*") >= 0);
    }

    private static String mimeStringWildCard(String mimeType) {
        if (containsWildCard(mimeType)) {
            return WcmStringEditor.replace(mimeType, "*", "%", true);
        }
        return mimeType;
    }

    private static String operationWildCard(String mimeType) {
        if (containsWildCard(mimeType)) {
            return "like";
        }
        return "eq";
    }

    // get results document for document folder. Build property filter and filter
    // based on mimetype.
    private Document getResults(String[] props) throws Exception {
        // A non-empty property list is saved as "propslist"; a null or empty one falls back to the
        // list saved by an earlier call.
        if (props != null && props.length > 0) {
            setModuleProperty("propslist", props);
        } else {
            props = (String[]) getModuleProperty("propslist");
        }
        WcmObjectStorePrefs osp = this.config
                .getObjectStorePrefs(this.navState.objectStoreName);
        String folderNameProp = osp.getFolderNameProperty();
        String customobjectNameProp = osp.getCustomObjectNameProperty();
        String documentNameProp = osp.getDocumentNameProperty();
        String folderpath = getFolderID();

        // whether filter criteria apply to the query
        boolean mimefilter = false;

        // Stored searches run their own definition instead of a FilterData query, and their
        // results skip setCounts, so the max-results flags are reset to false here.
        if (this.navState.objType == BaseObject.TYPE_STORED_SEARCH) {
            // reset max results property
            setModuleProperty(SHOW_MAX_DOCS_MSG_KEY, Boolean.FALSE);
            setModuleProperty(SHOW_MAX_CUSTOM_OBJECTS_MSG_KEY, Boolean.FALSE);
            // get prop filter for document and custom object
            String[] sDocProperties = addArrays(osp.getDetailedProps(), osp
                    .getMagazineProps());
            String[] sCustomProperties = addArrays(osp
                    .getDetailedPropsForCustomObject(), osp
                    .getMagazinePropsForCustomObject());

            Document results = this.dp.getSearchContainees(
                    this.navState.objectStoreName, this.navState.selectedID,
                    sDocProperties, sCustomProperties, 3,
                    this.navState.updateContents, this.showCustomObjects);

            /*
             * On a page change, the results count as column sorted if a sort
             * column was set before the page change.
             */
            if (this.isOnPageChange && previousPageSortColumn != null) {
                this.storedSearchResultColumnSort = true;
            }
            /*
             * Clear the sort column unless the results were sorted by column.
             */
            if (!this.storedSearchResultColumnSort) {
                this.setSortColumn(null);
            }
            return results;
        }
        // build document folder filter
        FilterData resultsData = new FilterData();
        resultsData.setObjectStoreName(this.navState.objectStoreName);
        resultsData.setFolderName(folderpath);
        if (!this.noDocuments) {
            // A link type of "document" with a link name makes that property the document name, so
            // the list orders and selects by it.
            if (this.linkType != null
                    && this.linkType.equalsIgnoreCase("document")
                    && this.linkName != null) {
                documentNameProp = this.linkName;
            }
            // Get Documents
            String currentType = "DOCUMENT";

            // One more than the limit is requested; setCounts uses the extra item to detect that
            // the folder holds more than can be shown.
            resultsData.setMaxResults(currentType, Integer
                    .toString(this.maxDocResults + 1));
            if (documentNameProp != null) {
                resultsData.setOrderBy(currentType, documentNameProp);
                resultsData.addSelectProp(currentType, documentNameProp);
            }
            // Any MIME type list counts as a filter and skips the folder cache. One entry is a
            // single prop; more entries are bracketed as begin, middle and end props joined by
            // "or". Example with three types: begin uses entry 0, the loop adds entry 1 (i runs
            // while i <= 1), end uses entry 2. With two, the loop is skipped.
            if (this.mimeTypes != null && this.mimeTypes.length > 0) {
                mimefilter = true;
                int len = this.mimeTypes.length;
                if (len == 1) {
                    resultsData.addProp(currentType, "MimeType", "typestring",
                            operationWildCard(this.mimeTypes[0]), "or",
                            mimeStringWildCard(this.mimeTypes[0]));
                } else {
                    resultsData.addPropBeginClause(currentType, "MimeType",
                            "typestring",
                            operationWildCard(this.mimeTypes[0]), "or",
                            mimeStringWildCard(this.mimeTypes[0]));
                    // put all in the middle
                    int i = 1;
                    while (i <= len - 2) {
                        resultsData.addProp(currentType, "MimeType",
                                "typestring",
                                operationWildCard(this.mimeTypes[i]), "or",
                                mimeStringWildCard(this.mimeTypes[i]));
                        i++;
                    }
                    resultsData.addPropEndClause(currentType, "MimeType",
                            "typestring",
                            operationWildCard(this.mimeTypes[len - 1]), "or",
                            mimeStringWildCard(this.mimeTypes[len - 1]));
                }

            } else {
                // Without a MIME list, documents are limited to a MimeType that is null or not
                // equal to the excluded search type string, as one begin/end clause.
                resultsData.addPropBeginClause(currentType, "MimeType",
                        "typestring", "isnull", "or", "");
                resultsData.addPropEndClause(currentType, "MimeType",
                        "typestring", "neq", "or",
                        "application/x-filenet-search");
            }
            if (this.filterClass != null && this.filterClass.length() > 0) {
                resultsData.setFilterClass(currentType, this.filterClass,
                        "and", "YES");
                mimefilter = true;
            }
            // Adds the requested properties to the document select list, skipping empty names, the
            // folder name property, and the custom object name property unless it is "Id".
            // Example: props {"A", "Id", "F"} with custom object name "Id" and folder name "F"
            // selects "A" and "Id".
            for (int i = 0; i < props.length; i++) {
                String propName = props[i];
                if (propName.equals(customobjectNameProp)
                        && !propName.equals("Id")) {
                    propName = null;
                }
                if (propName != null && propName.length() > 0
                        && !propName.equals(folderNameProp)) {
                    resultsData.addSelectProp(currentType, props[i]);
                }
            }
            // add Compound Document property for Compound Document Icon Support
            resultsData.addSelectProp("DOCUMENT", "CompoundDocumentState");
            // Add additional Document Params here if necessary
            addAdditionalDocumentProps(resultsData);
            // When MimeType appears in the criteria and the document criteria count is above two,
            // the query is treated as filtered and skips the folder cache below.
            if (resultsData.propInCriteria(currentType, "MimeType", "")) {
                if (resultsData.propCount(currentType) > 2) {
                    mimefilter = true;
                }
            }
        }
        // Optionally add custom objects to the filter
        if (this.showCustomObjects) {
            if (this.linkType != null
                    && this.linkType.equalsIgnoreCase("customobject")
                    && this.linkName != null) {
                customobjectNameProp = this.linkName;
            }
            String currentType = "CUSTOMOBJECT";
            resultsData.setMaxResults(currentType, this.maxCustomObjResults + 1
                    + "");
            resultsData.addSelectProp(currentType, customobjectNameProp);
            if (customobjectNameProp != null) {
                resultsData.setOrderBy(currentType, customobjectNameProp);
                resultsData.addSelectProp(currentType, customobjectNameProp);
            }

            // Detailed and magazine custom object properties from the object store preferences are
            // always selected, so either view mode can show them.
            String[] coprops = osp.getDetailedPropsForCustomObject();
            if (coprops != null && coprops.length > 0) {
                for (int i = 0; i < coprops.length; i++) {
                    resultsData.addSelectProp(currentType, coprops[i]);
                }
            }
            coprops = osp.getMagazinePropsForCustomObject();
            if (coprops != null && coprops.length > 0) {
                for (int i = 0; i < coprops.length; i++) {
                    resultsData.addSelectProp(currentType, coprops[i]);
                }
            }
            if (this.filterClass != null && this.filterClass.length() > 0) {
                mimefilter = true;
                resultsData.setFilterClass(currentType, this.filterClass,
                        "and", "YES");
            }

            // This loop runs only when textProp is set; the same skipping rules as the document
            // loop apply.
            for (int i = 0; this.textProp != null && i < props.length; i++) {
                String propName = props[i];
                if (propName.equals(customobjectNameProp)
                        && !propName.equals("Id")) {
                    propName = null;
                }
                if (propName != null && propName.length() > 0
                        && !propName.equals(folderNameProp)) {
                    resultsData.addSelectProp(currentType, props[i]);
                }
            }
            // With custom object types enabled, the type property is always selected, and a
            // non-empty customObjectTypes list builds the same begin/middle/end clause as the MIME
            // types, with the same wildcard handling.
            if (osp.getCustomObjectTypeEnabled()) {
                resultsData.addSelectProp(currentType, "CustomObjectType");
                if (this.customObjectTypes != null
                        && this.customObjectTypes.length > 0) {
                    mimefilter = true;
                    int len = this.customObjectTypes.length;
                    if (len == 1) {
                        resultsData.addProp(currentType, "CustomObjectType",
                                "typestring", operationWildCard(
                                        this.customObjectTypes[0]),
                                "or", mimeStringWildCard(
                                        this.customObjectTypes[0]));

                    } else {
                        resultsData.addPropBeginClause(currentType,
                                "CustomObjectType", "typestring",
                                operationWildCard(this.customObjectTypes[0]),
                                "or", mimeStringWildCard(this.customObjectTypes[0]));
                        // put all in the middle
                        int i = 1;
                        while (i <= len - 2) {
                            resultsData.addProp(currentType, "CustomObjectType",
                                    "typestring", operationWildCard(this.customObjectTypes[i]),
                                    "or", mimeStringWildCard(this.customObjectTypes[i]));
                            i++;
                        }
                        resultsData.addPropEndClause(currentType, "CustomObjectType", "typestring",
                                operationWildCard(this.customObjectTypes[len - 1]),
                                "or", mimeStringWildCard(this.customObjectTypes[len - 1]));
                    }

                }
            }
        }
        // get results of filter or request to get all documents based on props
        Document results = null;
        // Three outcomes: with documents excluded and custom objects hidden, the shared empty
        // document; with no filter, the cached folder query, whose timeout is the keep interval
        // when folder caching is on and 0 otherwise; with any filter, the uncached query.
        if (this.noDocuments && !this.showCustomObjects) {
            results = WcmSearchDataProvider.EMPTY_XML_DOCUMENT;
        } else if (!mimefilter) {
            boolean useFolderCaching = this.sitePrefs.getUseFolderCaching();
            int cacheTimeout = 0;
            if (useFolderCaching) {
                cacheTimeout = this.sitePrefs.getKeepFolderCacheInterval();
            }
            try {
                results = this.dp.getFolderContainees(resultsData,
                        cacheTimeout);
            } catch (Exception ex) {
                // RecordInformation is selected by addAdditionalDocumentProps when record support
                // is configured. If the store lacks that property, navigation moves to the parent
                // and a localized error is thrown instead; any other failure is thrown on
                // unchanged.
                String errMessage = ex.getMessage();
                if (errMessage != null
                        && errMessage.indexOf("Property not defined: RecordInformation") > -1) {
                    this.navState.moveToParent();
                    WcmException we = new WcmException(this.locale,
                            "server.BrowseListView.recordDeclarationNotConfiguredError",
                            "The object store is not configured for Record Declaration.  Please contact your administrator.");
                    throw we;

                } else {
                    throw ex;
                }
            }
        } else {
            results = this.dp.getFolderContainees(resultsData);
        }
        // Folder results are trimmed and counted only while no filter results are held; otherwise
        // the flags set by the filter's own search are left as they are.
        if (this.resultsDocumentSearch == null) {
            return setCounts(results);
        }
        return results;
    }

    /*
     * Loads the definition of the selected stored search if none is given.
     * Optionally reads the selected properties and their alignments, then
     * applies the ranking and summary settings of the content criteria.
     */
    private Document readStoredSearchSettings(boolean configDetailView,
            Document def) throws Exception {
        // With no definition given, the selected stored search's definition is fetched.
        if (def == null) {
            def = this.dp.getSearchDefinition(this.navState.objectStoreName,
                    this.navState.selectedID, false);
        }

        if (configDetailView) {
            NodeList nodes = def.getElementsByTagName("selectprop");
            int count = nodes.getLength();
            // Collect the distinct selected properties.
            ListOrderedSet names = new ListOrderedSet();
            List alignments = new ArrayList();
            for (int i = 0; i != count; i++) {
                Element element = (Element) nodes.item(i);
                String symName = element.getAttribute("symname");
                boolean included = names.contains(symName);
                if (!included) {
                    names.add(symName);
                    alignments.add(element.getAttribute("alignment"));
                }
            }

            count = names.size();
            this.sPropNames = new String[count];
            this.sPropAlignments = new String[count];
            names.toArray(this.sPropNames);
            alignments.toArray(this.sPropAlignments);
        }

        // get search content settings
        NodeList nodes = def.getElementsByTagName("veritycontent");
        if (nodes == null
                || (nodes != null && nodes.getLength() == 0)) {
            nodes = def.getElementsByTagName("content");
        }
        if (nodes != null && nodes.getLength() != 0) {
            Element verityContent = (Element) nodes.item(0);
            String sRank = verityContent.getAttribute("rank");
            if ((sRank != null) && (sRank.equals("true"))) {
                setShowRankingColumn(true);
            }
            String summary = verityContent.getAttribute("contentsummary");
            this.showSummaryInStoredSearches = (summary != null && summary
                    .equals("true"));
            setShowSummary(this.showSummaryInStoredSearches);
        }
        return def;
    }

    protected int getListViewMode() throws Exception {
        // Summary display in stored searches forces mode 2; onStartPage treats only mode 1 as the
        // detail view, so this also leaves detail columns unused.
        if (this.showSummaryInStoredSearches) {
            return 2;
        }
        return this.config.getCommonPrefs().getListViewMode();
    }

    // Global View Change Event. tells us to reload the page.
    public void onViewChange(GlobalEvent e) throws Exception {
        // Forces the next onStartPage to refetch; with the data provider's class property unset,
        // setStateData also resets paging and the filter.
        this.navState.updateContents = true;
    }

    public WcmNavigationState getState() {
        return this.navState;
    }

    // sort event. marks stored search results as sorted by column
    public void onSort(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // The base class handles the sort itself; for stored searches the flag keeps getResults
        // from clearing the chosen column.
        super.onSort(request, response);
        if (this.navState.objType == BaseObject.TYPE_STORED_SEARCH) {
            this.storedSearchResultColumnSort = true;
        }

    }

    /**
     * A page change event is fired when you go forward or backward on paged
     * navigation. We remember that a page change occurred so that getResults
     * can preserve the column sort of stored search results.
     */
    public void onPageChange(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The flag is set before the base handler runs.
        this.isOnPageChange = true;
        super.onPageChange(request, response);
    }

    /**
     * If we page event is result of a column sort or paging, we want to
     * preserve the sort column order on page change. If it is not due to column
     * sorting, then use the default sort order specified in config file.
     * 
     */
    public void onStartPage(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The drop-down is enabled here and may be disabled again at the end of this method when
        // stored search summaries are shown.
        setShowViewFormatDropDown(true);

        // read the stored search definition, ignoring access denied
        Document searchDefinition = null;
        // A permission error is swallowed so the page still renders; searchDefinition then stays
        // null, and the detail view keeps whatever sPropNames held before.
        if (this.navState.objType == BaseObject.TYPE_STORED_SEARCH) {
            try {
                searchDefinition = this
                        .readStoredSearchSettings(false, null);
            } catch (InsufficientPermissionException e) {
                // ignored
            }
        }

        int nListViewMode = getListViewMode();
        boolean detailView = (nListViewMode == 1);
        // Only mode 1 is the detail view; the prefs returned are those configured for that mode.
        WcmObjectStorePrefs osp = configListViewPrefs(
                this.navState.objectStoreName, detailView);

        String sFolderNameProperty = osp.getFolderNameProperty();
        String sDocumentNameProperty = osp.getDocumentNameProperty();
        String sCustomObjectNameProperty = osp.getCustomObjectNameProperty();
        String[] sQueryPropsArray;

        // A link name overrides the name property of its object type, both for the displayed list
        // and for the sort parameters below; only one type is overridden.
        if (this.linkType != null
                && this.linkType.equalsIgnoreCase("customobject")
                && this.linkName != null) {
            sCustomObjectNameProperty = this.linkName;
            setCustomObjectNameProperty(sCustomObjectNameProperty);
        } else if (this.linkType != null
                && this.linkType.equalsIgnoreCase("document")
                && this.linkName != null) {
            sDocumentNameProperty = this.linkName;
            setDocumentNameProperty(sDocumentNameProperty);
        }

        // tell the data provider which name properties to sort on
        this.dp.setSortParameters(sFolderNameProperty, sDocumentNameProperty,
                sCustomObjectNameProperty);
        // Set by onStateChanged; any non-empty value requests a refetch for this request.
        String updateContents = (String) this.dp.getClassProperty("updateContents");
        if (updateContents != null && updateContents.length() > 0) {
            this.navState.updateContents = true;
        }
        // setStateData reads the same class property again and clears it, so it must run after the
        // check above.
        setStateData();

        // set folderId onto xsl stack for specific search in xsl
        if (this.navState.objType == BaseObject.TYPE_FOLDER) {
            setXSLParameter("folderId", this.navState.selectedID);
        }

        // Detail view for a stored search uses the definition's properties, labels and alignments;
        // other detail views use the object store's detailed properties. Both take the detailed
        // query properties, which stored searches may replace below.
        if (detailView) {
            if (this.navState.objType == BaseObject.TYPE_STORED_SEARCH) {
                if (searchDefinition != null) {
                    this.readStoredSearchSettings(true, searchDefinition); // configDetailView=true
                }
                setDisplayedProperties(this.sPropNames);
                String[] labels = WcmPropertyNameUtil.lookupPropertyNames(
                        this.sPropNames, this.ds, this.navState.objectStoreName);
                setColumnLabels(labels);
                setColumnAlignments(this.sPropAlignments);
                sQueryPropsArray = osp.getDetailedQueryProps();
            } else {
                String[] detailedProps = osp.getDetailedProps();
                setDisplayedProperties(detailedProps);
                String[] labels = WcmPropertyNameUtil.lookupPropertyNames(
                        detailedProps, this.ds, this.navState.objectStoreName);
                setColumnLabels(labels);
                sQueryPropsArray = osp.getDetailedQueryProps();
            }
        } else {
            // With textProp set, the magazine view shows only that property with the format "{0}"
            // and queries just that property.
            if (this.textProp != null && this.textProp.length() > 0) {
                setDisplayedProperties(new String[] { this.textProp });
                setMagazineViewFormatString("{0}");
                sQueryPropsArray = new String[] { this.textProp };
            } else {
                setDisplayedProperties(osp.getMagazineProps());
                setMagazineViewFormatString(osp.getMagazineFormatString(this.locale));
                sQueryPropsArray = osp.getMagazineQueryProps();
            }
        }

        // Version status labels are looked up only when an object store is selected.
        if (this.navState.objectStoreName != null) {
            setVersionStatusLabels(this.adp
                    .getVersionStatusLookups(this.navState.objectStoreName));
        }

        int searchingObjectType = 0;
        // Results are fetched only when an object store and an item are selected and the item is a
        // folder or a stored search; otherwise the previous resultsDocument is shown.
        if (this.navState.objectStoreName != null
                && this.navState.objectStoreName.length() != 0
                && this.navState.selectedID != null
                && this.navState.selectedID.length() != 0
                && (this.navState.objType == BaseObject.TYPE_FOLDER || this.navState.objType == BaseObject.TYPE_STORED_SEARCH)) {
            // A refreshed folder is marked for sorting; later in this method every folder is
            // marked as well.
            if (this.navState.updateContents
                    && this.navState.objType == BaseObject.TYPE_FOLDER) {
                this.sortEvent = true;

            }

            String[] sNewQueryPropsArray = sQueryPropsArray;
            if (this.navState.objType == BaseObject.TYPE_STORED_SEARCH) {
                searchingObjectType = this.dp.getSearchingObjectType(
                        this.navState.objectStoreName, this.navState.selectedID);
            }
            // For type 2 the results document is emptied and getResults is not called.
            if (searchingObjectType == 2) {
                this.resultsDocument = this.dp.getEmptyXMLDoc();
            }

            // Build the query properties from the stored search properties,
            // adding the name property of the searched object type and
            // removing the name properties of the other types.

            if (searchingObjectType == 15) {
                // Example: sPropNames {"A", "B"}, custom object name "N", folder name "F" give
                // query props {A, B, N} in HashSet order, minus the folder and document name
                // properties if present. With sPropNames null the set holds only the name
                // property.
                Set s = new HashSet();
                if (this.sPropNames != null) {
                    for (int i = 0; i < this.sPropNames.length; i++) {
                        s.add(this.sPropNames[i]);
                    }
                }
                s.add(sCustomObjectNameProperty);
                s.remove(sFolderNameProperty);
                s.remove(sDocumentNameProperty);
                sNewQueryPropsArray = (String[]) s.toArray(new String[0]);
            } else if (searchingObjectType == 1) {
                Set s = new HashSet();
                if (this.sPropNames != null) {
                    for (int i = 0; i < this.sPropNames.length; i++) {
                        s.add(this.sPropNames[i]);
                    }
                }
                // The document case mirrors the one above, adding the document name property and
                // dropping the other two name properties.
                s.add(sDocumentNameProperty);
                s.remove(sCustomObjectNameProperty);
                s.remove(sFolderNameProperty);
                sNewQueryPropsArray = (String[]) s.toArray(new String[0]);
            }
            if (searchingObjectType != 2) {
                this.resultsDocument = getResults(sNewQueryPropsArray);
            }

            // Cleared after a fetch, so later requests do not refetch until another event or class
            // property requests it.
            this.navState.updateContents = false;

        }
        /*
         * Use the results of the print view state stored by onPrintView, if
         * there are any, in the list of a print view.
         */

        SimpleSearchState state = (SimpleSearchState) this.ds
                .getValue("_mySearchPrintViewState");
        // In a print view's list, a saved print view state takes priority over the fresh results
        // while it remains in the data store; Browse's own lists show their folder's results.
        if (state != null && state.results != null
                && getParent() instanceof WcmSearchPrintViewContentsListView) {
            // The print view state is read from the data store key written by onPrintView.
            setXML(state.results);
        } else {
            setXML(this.resultsDocument);
        }

        // Called after the XML is set, so the display name helper works on the results shown.
        configureDisplayNameUtil();

        // For non-stored searches, a missing sort column becomes "!", which sort() treats as
        // sorting each object type by its name property. Stored searches may stay unsorted.
        if (getSortColumn() == null
                && this.navState.objType != BaseObject.TYPE_STORED_SEARCH) {
            setSortColumn("!");
            setSortOrder(true); // reset to default sorting
        }

        // Saved into the shared navigation state; the next initialize reads the column back as
        // previousPageSortColumn.
        this.navState.sortColumn = (getSortColumn());
        this.navState.sortOrder = (getSortOrder());

        // Stored searches are sorted only when a column is set, and their content requests include
        // the id.
        if (this.navState.objType == BaseObject.TYPE_STORED_SEARCH) {
            if (getSortColumn() == null) {
                this.sortEvent = false;
            } else {
                this.sortEvent = true;
            }
            setIncludeIdForGetContent(true);
        }
        if (this.navState.objType == BaseObject.TYPE_FOLDER) {
            this.sortEvent = true; // always sort folders
        }
        super.onStartPage(request, response);

        // The filter results are saved again so initialize can restore them with the next request.
        if (this.resultsDocumentSearch != null) {
            setModuleProperty(RESULTS_DOCUMENT_SERACH_KEY,
                    this.resultsDocumentSearch);
        }
        // read max results flags
        Boolean maxObj = (Boolean) getModuleProperty(
                SHOW_MAX_CUSTOM_OBJECTS_MSG_KEY, Boolean.FALSE);
        boolean showMaxObjMsg = maxObj.booleanValue();
        Boolean maxDoc = (Boolean) getModuleProperty(SHOW_MAX_DOCS_MSG_KEY,
                Boolean.FALSE);
        boolean showMaxDocMsg = maxDoc.booleanValue();

        // Precedence, lowest first: site preference true, then user preference 1 (show) or 2
        // (hide), then any max-results flag or held filter results, which always show the filter.
        // Example: site true, user 2, no flags gives false; the same with the document flag set
        // gives true.
        boolean showFolderFilter = false;
        boolean x = this.sitePrefs.getShowFolderFilterAlways();
        if (x) {
            showFolderFilter = true;

        }
        if (this.config.getUserPrefs().getShowFolderFilterAlways() == 1) {
            showFolderFilter = true;
        }
        if (this.config.getUserPrefs().getShowFolderFilterAlways() == 2) {
            showFolderFilter = false;
        }
        if (showMaxObjMsg || showMaxDocMsg
                || this.resultsDocumentSearch != null) {
            showFolderFilter = true;
        }
        // Publishes the updated navigation state under a data store key that onPrintView also
        // writes.
        this.ds.setValue("global.navigationState", this.navState);

        // Multi-select works on the plain results here; render swaps in the filter results when
        // they are held.
        this.mms.xml = this.resultsDocument;
        // this is used to reset the Results in the UI\Browse List View
        if ((this.navState.objType == BaseObject.TYPE_FOLDER)
                && showFolderFilter) {
            // The choice is saved so initialize restores it. Only folders show the filter, and the
            // message is wsMax when both limits were exceeded, else the one for the type that went
            // over.
            this.showSimpleSearch = true;
            setModuleProperty(SHOW_SIMPLE_SEARCH_KEY,
                    this.showSimpleSearch ? Boolean.TRUE : Boolean.FALSE);
            if (showMaxObjMsg && showMaxDocMsg) {
                setErrorMessage(wsMax);
            } else if (showMaxObjMsg) {
                setErrorMessage(wsObjMax);
            } else if (showMaxDocMsg) {
                setErrorMessage(wsDocMax);
            }
        }
        // Hiding applies to any object type, which also resets a filter form opened earlier.
        if (!showFolderFilter) {
            this.showSimpleSearch = false;
            setModuleProperty(SHOW_SIMPLE_SEARCH_KEY,
                    this.showSimpleSearch ? Boolean.TRUE : Boolean.FALSE);
        }
        // Summary display in stored searches locks the view format drop-down.
        setDisableViewFormatDropDown(this.showSummaryInStoredSearches);

    }

    /**
     * onPrintView: Handle Print View click event in UI
     */
    public void onPrintView(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // The filter state and navigation state go into the data store, where onStartPage finds
        // the print state when the list is inside a print view.
        SimpleSearchState state = this.navSearch.getSimpleSearchState();

        this.ds.setValue("_mySearchPrintViewState", state);
        this.ds.setValue("global.navigationState", this.navState);

        WcmURLBuilder url = new WcmURLBuilder(
                "operations/NavigationPrintView.jsp");
        // The page parameter is turned into a type number and back to its string form, so the
        // print page gets the string form of the type.
        int objectType = WcmParameter.getObjectTypeInt(this.controller
                .getPageParameter("objectType"));
        url.addParameter("objectType", WcmParameter.getObjectTypeString(objectType));

        // For an object store, only the store name is passed to the print page.
        if (objectType == BaseObject.TYPE_OBJECT_STORE) {
            url.addParameter("objectStoreName", this.controller
                    .getPageParameter("objectStoreName"));
        } else {

            url.addParameter("id", this.controller.getPageParameter("id"));
            url.addParameter("label", this.controller
                    .getPageParameter("label"));
            url.addParameter("objectStoreName", this.controller
                    .getPageParameter("objectStoreName"));

            url.addParameter("parentId", this.controller
                    .getPageParameter("parentId"));
            url.addParameter("classId", this.controller
                    .getPageParameter("classId"));
            url.addParameter("mimeType", this.controller
                    .getPageParameter("mimeType"));
        }
        this.controller.openPopup(url.toString());
    }

    /**
     * Folder filter form shown above the list. It limits searches to the selected folder, caps
     * results one above the site limits, and hands trimmed results back to the enclosing view
     * through resultsDocumentSearch and that view's module property. Outer fields are read
     * directly through BrowseListView.this, so the enclosing view must have been initialized
     * first.
     */
    public class FolderNavSimpleSearch extends SimpleSearchModule {

        private BrowseListView myParent;

        private final WcmString wsExecuteFilterText = new WcmString(
                "server.FolderNavSimpleSearch.executeFilterText",
                "To apply filter, click {0}Apply Filter{1}");

        private final WcmString wsFilterForDocuments = new WcmString(
                "server.FolderNavSimpleSearch.filterForDocuments",
                "Filter folder for documents where:");

        private final WcmString wsFilterForCustomObjects = new WcmString(
                "server.FolderNavSimpleSearch.filterForCustomObjects",
                "Filter folder for custom objects where:");

        private final WcmString wsSimple = new WcmString(
                "server.FolderNavSimpleSearch.showSimple",
                "Show Simple Criteria");

        private final WcmString wsAdvanced = new WcmString(
                "server.FolderNavSimpleSearch.showAdvanced",
                "Show Advanced Criteria");

        /**
         * Returns the live state object, which onPrintView stores in the data store.
         */
        public SimpleSearchState getSimpleSearchState() {
            return this.state;
        }

        public void initialize() throws Exception {
            // filterPage is set before the base class initializes so it is in place during that
            // setup.
            this.filterPage = true;
            super.initialize();

            // set up initial search parameters
            String searchObjectType = this.state.objectType;
            // When only custom objects can appear, the filter starts with the custom object type
            // instead of the saved one.
            if (BrowseListView.this.showCustomObjects
                    && BrowseListView.this.noDocuments) {
                searchObjectType = SimpleSearchModule.OBJTYPE_CUSTOM_OBJECT;
            }
            this.state = loadState(searchObjectType,
                    BrowseListView.this.navState.objectStoreName);
            this.state.version = 2; // indicate this is filter search so results
                                    // are captured correctly

            // refresh selected folder
            BrowseListView.this.navState.validated = false;
            // An empty folder path results when no folder is selected.
            String folderpath = BrowseListView.this.getFolderID();
            this.state.folderID = folderpath;
            this.state.folderPath = folderpath;

            // The parent is the enclosing view; doSearch and onClearCriteria write its module
            // properties through this reference.
            this.myParent = (BrowseListView) getParent();
            this.foldersearchstring = "YES"; // limit search to top folder
            this.state.usePropertyTemplateChoiceList = true;

        }

        /*
         * A newly loaded state starts with the simple criteria shown.
         */
        public SimpleSearchState loadState(String objectType,
                String objectStoreName) throws Exception {
            // Compares object identity: any state other than the one held in the "state" module
            // property is treated as newly loaded and starts with the simple criteria.
            SimpleSearchState pageState = (SimpleSearchState) getModuleProperty("state");
            SimpleSearchState newState = super.loadState(objectType,
                    objectStoreName);
            if (newState != pageState) {
                newState.showFull = false;
            }
            return newState;
        }

        public void onShowFull(HttpServletRequest request,
                HttpServletResponse response) throws Exception {
            // Switching between the simple and full criteria drops the current criteria first;
            // clearStateCriteria also saves a fresh print state.
            clearStateCriteria();
            this.state.showFull = true;
        }

        public void onShowMini(HttpServletRequest request,
                HttpServletResponse response) throws Exception {
            clearStateCriteria();
            this.state.showFull = false;
        }

        void setDefaultFilterType() throws Exception {
            // When only custom objects can appear, the filter type is the custom object type and
            // that state is loaded; otherwise the filter type is "0". The state returned by
            // loadState is not kept here.
            if (BrowseListView.this.showCustomObjects
                    && BrowseListView.this.noDocuments) {
                setModuleProperty("FILTERTYPE",
                        SimpleSearchModule.OBJTYPE_CUSTOM_OBJECT);
                loadState(SimpleSearchModule.OBJTYPE_CUSTOM_OBJECT, null);
            } else {
                setModuleProperty("FILTERTYPE", Integer
                        .toString(0));
            }
        }

        protected void doSearch() throws Exception {
            // The view's MIME types also limit the filter search.
            setSearchMimeTypes(BrowseListView.this.mimeTypes);

            int maxObjRes = BrowseListView.this.sitePrefs
                    .getFilterCustomObjectMaxResults();
            int maxDocRes = BrowseListView.this.sitePrefs
                    .getFilterDocumentMaxResults();

            // The cap is one above the site limit for the searched type, as in getResults, so
            // setCounts can tell the limit was exceeded.
            if (this.state.objectType
                    .equals(SimpleSearchModule.OBJTYPE_CUSTOM_OBJECT)) {
                this.state.maxResults = maxObjRes + 1;
            } else {
                this.state.maxResults = maxDocRes + 1;
            }
            super.doSearch();

            // The results are trimmed by setCounts, which also sets the max-results flags, then
            // kept in the enclosing view and saved on it for later requests.
            BrowseListView.this.resultsDocumentSearch = BrowseListView.this
                    .setCounts(this.state.results);
            this.myParent.setModuleProperty(
                    RESULTS_DOCUMENT_SERACH_KEY,
                    BrowseListView.this.resultsDocumentSearch);

            // A clone is saved, so later changes to the live state do not change the print state.
            setModuleProperty("printState", this.state.clone());

        }

        protected void addAdditionalDocumentProps(FilterData filterData)
                throws Exception {
            // Delegates to the enclosing view, so folder queries and filter searches select the
            // same extra document props.
            BrowseListView lv = (BrowseListView) getParent();
            lv.addAdditionalDocumentProps(filterData);
        }

        protected void addBrowseDocFilter(FilterData filter) throws Exception {
            // Unlike the default browse clause in getResults, the null MimeType part here is
            // joined with "and".
            filter.addPropBeginClause("DOCUMENT", "MimeType", "typestring",
                    "isnull", "and", "");
            filter.addPropEndClause("DOCUMENT", "MimeType", "typestring", "neq",
                    "or", "application/x-filenet-search");
        }

        public void onChangeObjectType(HttpServletRequest request,
                HttpServletResponse response) throws Exception {
            super.onChangeObjectType(request, response);
            // Changing the object type always opens the full criteria.
            this.state.showFull = true;
        }

        public void onClearCriteria(HttpServletRequest request,
                HttpServletResponse response) throws Exception {
            // Remembers the object type and full or simple display, so clearing keeps the form as
            // it was; with no state, type "0" is used.
            String objType = "0";
            if (this.state != null) {
                objType = this.state.objectType;
            }

            clearStateCriteria();
            // Filter results are dropped in the view and in its saved module property, so the
            // plain folder results show again.
            BrowseListView.this.resultsDocumentSearch = null;
            setDefaultFilterType();

            this.myParent.setModuleProperty(
                    BrowseListView.RESULTS_DOCUMENT_SERACH_KEY, null);

            Boolean showFull = null;
            if (this.state != null) {
                showFull = new Boolean(this.state.showFull);
            }
            // The state is reloaded after the reset, then the remembered display mode is restored,
            // since loadState may have set it to simple.
            this.state = loadState(objType,
                    BrowseListView.this.navState.objectStoreName);
            if (showFull != null) {
                this.state.showFull = showFull.booleanValue();
            }

            super.onClearCriteria(request, response);
        }

        protected void clearStateCriteria() throws Exception {
            super.clearStateCriteria();
            // Each clear also saves a fresh copy of the state as the print state.
            setModuleProperty("printState", this.state.clone());
        }

        protected void readPropData(HttpServletRequest request)
                throws Exception {
            getTemplatePropItems(request);

            // Content text comes from the "documentcontains" parameter.
            this.state.contentContains = request
                    .getParameter("documentcontains");

            // The subclasses checkbox is read only while no object type has been set; it counts as
            // checked only when its value is "on", and it is false when absent.
            if (!this.state.setObjectType) {
                String includesubclasses = request
                        .getParameter("includeSubClasses");
                this.state.includeSubclasses = (includesubclasses != null && includesubclasses
                        .equals("on"));
            }
        }

        public void render(java.io.Writer w) throws Exception {
            // The whole form posts to the ExecuteSearch event; the header link toggles to the
            // other criteria mode.
            w.write(getEventFormTag(null, getEventUrl("ExecuteSearch")));
            String sEventName = this.state.showFull ? "ShowMini" : "ShowFull";

            WcmString wsText = this.state.showFull ? this.wsSimple
                    : this.wsAdvanced;
            String sHideShowEventURL = getEventUrl(sEventName);
            WcmAnchor anchor = new WcmAnchor(sHideShowEventURL, wsText
                    .toString(this.locale));

            WcmString label = this.state.objectType
                    .equals(SimpleSearchModule.OBJTYPE_DOCUMENT) ? this.wsFilterForDocuments
                    : this.wsFilterForCustomObjects;
            w.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>\n");
            w.write("<tr>\n");
            w.write("<td class='wcmNavigationLabel'>"
                    + label.toString(this.locale) + "</td>\n");
            w.write("<td class='wcmNavigationLabel' align='right'>"
                    + anchor.getHTML("class='wcmToolBarLink'") + "</td>\n");
            w.write("</tr>\n");
            w.write("</table>\n");

            w.write("<div class='wcmSearchFormBorder' style='padding: 5px;'>"); // start
                                                                                // border
                                                                                // and
                                                                                // padding
                                                                                // div

            w.write("<table cellpadding='0' cellspacing='0' border='0'>\n");

            // The filter class rows come before the criteria when the choice list comes from XML
            // and after them otherwise, so only one of the two calls runs; renderFilterClass still
            // applies its own conditions.
            if (this.state.isChoiceListFromXML) {
                renderFilterClass(w);
            }
            // The object type drop-down appears only in full view, when both documents and custom
            // objects can be filtered.
            if (BrowseListView.this.showCustomObjects
                    && !BrowseListView.this.noDocuments && this.state.showFull) {
                renderObjectTypeDropDown(w, this.state.objectType, false, false);
            }
            if (this.state.showFull) {
                renderPropertyCriteria(w);
                renderContentCriteria(w, false, true);
            } else {
                renderFilterProperty(w);
            }
            if (!this.state.isChoiceListFromXML) {
                renderFilterClass(w);
            }

            w.write("</table>\n");

            w.write("</div>\n"); // end border and padding div

            // Clear and apply links submit the form to their events; both use getFormName.
            this.textLinksBar.setRenderSeparator(false);
            this.textLinksBar.addItem(this.wsClearCriteriaText, getFormSubmitUrl(
                    getFormName(), "ClearCriteria", null));
            this.textLinksBar.addItem(this.wsExecuteFilterText, getFormSubmitUrl(
                    getFormName(), "ExecuteSearch", null));
            this.textLinksBar.setNoExit(true);
            this.textLinksBar.render(w);
            w.write("</form>\n");
        }

        protected boolean renderFilterClass(Writer w) throws Exception {
            /*
             * The filter by class UI is shown only in the full criteria view,
             * when class filtering is enabled and the filter class show
             * setting is "1" or an object type has been set.
             */

            String filterClassShow = this.state.query.getFilterClassShow();
            // The show setting is checked first, so a null value returns before the other settings
            // are read.
            if (filterClassShow == null
                    || (!(filterClassShow.equals("1") || this.state.setObjectType))
                    || !BrowseListView.this.showClass || !this.state.showFull) {
                return false;
            }
            // The spacer row goes before the class rows when they follow the criteria and after
            // them when they come first.
            if (!this.state.isChoiceListFromXML) {
                w.write("<tr><td colspan='3'><br></td></tr>\n");
            }
            renderFilterClassUI(w, false);// render filter by class, no return
                                            // after tr
            if (this.state.isChoiceListFromXML) {

                w.write("<tr><td colspan='3'><br></td></tr>\n");
            }
            return true;
        }
    }

    public String getFormName() {
        // Shared by the multi-select menu and the XSL, set in initialize.
        return "actionForm";
    }

    // handles the multi select action
    public void onAction(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Multi-select actions work on the XML held in mms, which render and onStartPage keep
        // pointed at the results shown.
        MultiSelectMenu.handleOnActionEvent(request, this.mms, this.controller,
                this.navState.objectStoreName, this);
    }

    // union of both arrays, without duplicates
    private static String[] addArrays(String[] first, String[] second) {
        // Null arrays add nothing, and duplicates collapse. Example: {"A", "B"} and {"B", "C"}
        // give three names, in HashSet order rather than input order.
        Set set = new HashSet();
        if (first != null) {
            for (int i = 0; i < first.length; i++) {
                set.add(first[i]);
            }
        }
        if (second != null) {
            for (int i = 0; i < second.length; i++) {
                set.add(second[i]);
            }
        }
        String[] retVal = new String[set.size()];
        set.toArray(retVal);
        return retVal;
    }

    // id of the currently selected folder, or an empty string
    private String getFolderID() {
        // Also gives an empty string when no object store is selected; getResults and the filter
        // module use it as the folder path.
        if (this.navState != null
                && this.navState.objType == BaseObject.TYPE_FOLDER
                && this.navState.selectedID != null
                && this.navState.objectStoreName != null) {
            return this.navState.selectedID;
        } else {
            return "";
        }
    }

    private void setStateData() throws Exception {
        String updateContents = (String) this.dp.getClassProperty("updateContents");
        // With navState.updateContents true, the filter results are dropped. If the class property
        // is also unset, paging returns to page 1 and the filter is hidden and reset. Example:
        // onStateChanged sets "YES", so the property is still set here and only the filter results
        // are dropped; onViewChange alone leaves it null and resets everything.
        if (this.navState.updateContents) {

            this.resultsDocumentSearch = null;

            if (updateContents == null) {
                setCurrentPage(1);
                this.showSimpleSearch = false;
                setModuleProperty(SHOW_SIMPLE_SEARCH_KEY, Boolean.FALSE);
                setModuleProperty(RESULTS_DOCUMENT_SERACH_KEY, null);
                this.navSearch.setDefaultFilterType();
                this.navSearch.clearStateCriteria();

            }

        }

        // Always cleared, so one class property signal affects only one request.
        this.dp.setClassProperty("updateContents", null);
    }

    // Sorts XML doc
    public void sort(String sortProperty, boolean order) {
        WcmXMLSorter sorter = new WcmXMLSorter();
        // A real column sorts by that key and uses version status labels when they can be fetched;
        // a lookup failure is ignored and sorting goes on without the labels.
        if (sortProperty != null && !sortProperty.equals("!")) {
            try {
                sorter.setVersionStatusLabels(this.adp
                        .getVersionStatusLookups(this.navState.objectStoreName));
            } catch (Exception e) {
                // swallow
            }
            sorter.setKeyProperty(sortProperty);
        } else {
            // Null or "!" sorts each object type by its name property, with the link name
            // replacing the document or custom object name when set for that type.
            WcmObjectStorePrefs osc = this.config
                    .getObjectStorePrefs(this.navState.objectStoreName);

            // set object name properties on sorter
            if (this.linkType != null
                    && this.linkType.equalsIgnoreCase("customobject")
                    && this.linkName != null) {
                sorter.setCustomObjectNameProperty(this.linkName);
            } else {
                sorter.setCustomObjectNameProperty(osc
                        .getCustomObjectNameProperty());
            }
            sorter.setFolderNameProperty(osc.getFolderNameProperty());

            if (this.linkType != null
                    && this.linkType.equalsIgnoreCase("document")
                    && this.linkName != null) {
                sorter.setDocumentNameProperty(this.linkName);
            } else {
                sorter.setDocumentNameProperty(osc.getDocumentNameProperty());
            }

        }
        sorter.setSortOrder(order);
        // Sorts the filter results when held, otherwise the plain results, in place.
        if (this.resultsDocumentSearch != null) {
            sorter.sortXML(this.resultsDocumentSearch);
        } else {
            sorter.sortXML(this.resultsDocument);
        }
    }

    protected void addAdditionalDocumentProps(FilterData filterData)
            throws Exception {
        WcmObjectStorePrefs osp = this.config
                .getObjectStorePrefs(this.navState.objectStoreName);

        // RecordInformation is selected and the XSL record flag set only when the object store
        // supports declaring records and records management is installed; getResults handles the
        // error raised when the store lacks that property.
        if (osp.getSupportDeclareRecords()
                && this.sitePrefs.getIsRecordsManagementInstalled()) {
            filterData.addSelectProp("DOCUMENT", "RecordInformation");
            setXSLParameter("rmEnable", true);
        }
    }

}
