/*
 * Builds the workflow inbox page: a list view that fetches either the selected queue's work items
 * or the user's launched workflows as an XML document and hands it to an XSL stylesheet, with an
 * optional filter form shown above the list. initialize sets the stylesheet, the XSL parameters
 * and the default sort, and registers the inner TasksFilter as a child module. onStartPage reads
 * the selected tab and queue from data-provider module properties, takes the columns from the
 * inbox preferences, loads the filter state kept as a module property and fetches the items. The
 * filter form keeps its criteria in a FilterState object: render records the field's type in it,
 * an ApplyFilter submit turns the criteria into a where clause with substitution values, and the
 * next onStartPage passes that clause to the query. maxCount caps each fetch and is shared by
 * onStartPage and onPageChange.
 */
package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.apps.server.presentation.util.DateTimeControl;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.prefs.InboxPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorterProcess;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import filenet.vw.api.VWExposedFieldDefinition;

import java.awt.Dimension;
import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A list view whose rows come from an XML document of work items. It keeps the fetched document in
 * domElementsXML so that sort can reorder it in place. It owns one TasksFilter child, which
 * renders above the list on inbox tabs.
 */
public class TasksListView extends WcmItemsListView {
    // iaLogger: the application debug logger for this class
    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(TasksListView.class);

    /**
     * Module property key on the data provider. When onStartPage finds Boolean.TRUE under it, the
     * filter criteria are reset and the property is set back to null.
     */
    public final static String CLEAR_FILTER = "ClearFilter";
    /**
     * Queue type values read from the queueType module property. USER_QUEUE and PROCESS_QUEUE are
     * the only inbox types onStartPage accepts, and USER_QUEUE also switches the query index to
     * PWDefaultOrder.
     */
    protected final static String USER_QUEUE = "User";
    protected final static String PROCESS_QUEUE = "Process";
    protected final static String TASK_TRACKER = "User";
    /**
     * The queueType value that sends onStartPage to getActiveWorkflows instead of a queue query.
     * It also hides the filter form in render and makes sort use the RosterQueryResult tag.
     */
    protected final static String ACTIVE_WORKFLOWS = "ActiveWorkflows";

    /**
     * These values should correspond with the index values of the queue tabs
     * displayed in the inbox page.
     */
    protected final static String TAB_ACTIVE_WORKFLOWS = "2";
    /**
     * Tabs 2 and 3 are excluded from the filter threshold. On them maxCount keeps its earlier
     * value and the too-many-tasks warning is never set; render shows the filter only on tabs 0
     * and 1.
     */
    protected final static String TAB_TASK_TRACKER = "3";

    /**
     * WcmStrings
     */

    private static final WcmString wsNameLabel =
        new WcmString("server.TasksListView.Name", "Name");

    /**
     * Warning shown when an inbox query returns more items than the filter threshold; it always
     * comes with the filter form being forced on.
     */
    private static final WcmString wsTasksMax =
        new WcmString("server.TasksListView.TasksMax",
                      "The queue contains more than the maximum number of tasks that can be displayed.  Please use the filter criteria to get a smaller results set.");

    /**
     * Warning that getActiveWorkflows shows when the launched-workflow count equals the configured
     * maximum.
     */
    private static final WcmString wsWorkflowsMax =
        new WcmString("server.TasksListView.WorkflowsMax",
                      "The queue contains more than the maximum number of workflow that can be displayed.  Please use the Process Administrator application to view more results.");

    /**
     * Data provider for queues, workflows and the module properties that carry the selected tab,
     * the queue and the flags. It is set in initialize before anything else uses it.
     */
    private WcmEProcessDataProvider edp = null;
    /**
     * Wraps the data provider with the view's locale so results come back translated.
     * TasksFilter.render replaces it with a fresh instance built the same way.
     */
    private EProcessMultilingualUtil eProcessMultilingualUtil = null;

    /**
     * Workplace configuration that supplies the site, common and inbox preferences;
     * TasksFilter.loadState reassigns it from the controller.
     */
    private WcmWorkplaceConfig config;
    /**
     * The document fetched last. setXML hands it to the list, and sort reorders this same object
     * in place.
     */
    private Document domElementsXML = null;
    /**
     * Queue type from the last onStartPage. render and sort read it, and sort fetches it from the
     * module properties if it is still null.
     */
    private String queueType;
    /**
     * Rows per page. Every onStartPage replaces it with the detailed page size preference, and
     * onPageChange multiplies it by the page number.
     */
    private int pageSize = 10;
    /**
     * Upper limit on the items fetched. It starts at 10000, becomes the filter threshold on inbox
     * tabs, is set to the returned count after each queue fetch, and on a page change becomes page
     * number times pageSize; page 3 with 10 rows gives 30.
     */
    private int maxCount = 10000;
    /**
     * Starts true and is set to false by onPageChange; it is passed as the refresh argument of
     * each queue fetch.
     */
    private boolean refresh = true;

    // The tasks filter tool.
    private TasksFilter tasksFilter = new TasksFilter();

    // The threshold for the task list - if the number of items in the list
    // exceeds this value the filter form is forced to be displayed
    private int filterThreshold;

    // Flag forcing the filter form to be displayed when the task count
    // exceeds the threshold.
    private boolean overrideHideFilter;

    /**
     * Prepares the view. The config, the data provider and the multilingual helper are assigned
     * before the superclass initializes. The stylesheet, the URLs, the sorting and the tracker
     * size are then fixed as XSL parameters, and the filter module is added as a child last.
     */
    public void initialize() throws Exception {
        config = WcmWorkplaceConfig.getInstance(getController());
        this.edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
        this.eProcessMultilingualUtil = new EProcessMultilingualUtil(this.edp, this.locale);
        super.initialize();

        // The stylesheet path uses the platform file separator, so on a slash-separated system it
        // reads list/WcmQueueContentsListView.xsl.
        setXSL("list" + File.separator + "WcmQueueContentsListView.xsl");

        // closePageURL points at the step-window close page and carries this page's encoded URL as
        // refreshUrl, which gives the closing page an address to reload.
        WcmURLBuilder url = new WcmURLBuilder(getBasePath() + "/utils/CloseStepWindow.jsp");
        url.addParameter("refreshUrl", WcmEncodingUtil.encodeURL(getPageUrl(null, null)));

        setXSLParameter("closePageURL", url.toString());
        // The info pages' return address names this page's window, the main window too, and asks
        // for it by name: their Exit adds their own window to an address that names none, and the
        // browser's Referer names their window, whose id the controller would take.
        String windowId = getController().getWindowId();
        setXSLParameter("returnURL", getPageUrl(null, "windowId=" + windowId + "&requestedWindowId=" + windowId));

        // Both info pages are asked to open with windowIdMode CREATE_INLINE. The query strings are
        // URL-encoded before they become XSL parameters.
        setXSLParameter("queueInfoURL", WcmEncodingUtil.encodeURL("properties/WcmMoreQueue.jsp?windowIdMode=CREATE_INLINE"));
        setXSLParameter("milestoneInfoURL", WcmEncodingUtil.encodeURL("properties/WcmMoreMilestone.jsp?windowIdMode=CREATE_INLINE"));

        setShowItemsFound(true);
        setEnableSorting(true);

        // sortEvent is inherited. While it is false, the default sort is applied and the flag is
        // set, so a sort column that is already chosen is left alone. With no column yet, the list
        // sorts by F_Subject with order true, which sort treats as ascending.
        if (! sortEvent) {
            sortEvent = true;
            String sortColumn = getSortColumn();

            if (sortColumn == null) {
                setSortColumn("F_Subject");
                setSortOrder(true);
            }
        }

        // The task tracker window size comes from the data provider and goes to the stylesheet as
        // two numbers, height and width.
        Dimension trackerDimension = this.edp.getTaskTrackerDimension();
        setXSLParameter("trackerHeight", String.valueOf(trackerDimension.height));
        setXSLParameter("trackerWidth", String.valueOf(trackerDimension.width));

        // Registering the filter under the name tasksFilter makes this view its parent;
        // TasksFilter.initialize casts getParent() back to TasksListView.
        addChild(tasksFilter, "tasksFilter");
    }

    /**
     * Runs before each page is produced. It sets the XSL parameters, chooses the columns and
     * fetches the document for the selected tab, then lets the superclass handle the request. The
     * order matters: the columns and the filter state are settled before the fetch, and the
     * fetched count decides both the warning and whether render forces the filter form on.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        iaLogger.debug(DebugLevel.HIGH, "onStartPage ENTER.");

        // Step processor info is added only when eProcess is configured; a null document leaves
        // the stepProcessors parameter unset.
        if (WcmConfiguration.isEProcessConfigured()) {
            Document domStepProcessorsXML = (Document)this.eProcessMultilingualUtil.getStepProcessorInfoTranslated(false);

            if (domStepProcessorsXML != null) {
                NodeList listStepProcsXML = domStepProcessorsXML.getElementsByTagName("StepProcessorInfo");
                setXSLParameter("stepProcessors", listStepProcsXML);
            }
        }

        // set defaults for initial page load
        String selectedTab = (String)this.edp.getModuleProperty("queueTab", "0");

        /**
         * If neither the task tracker nor the active workflows are selected,
         * limit the returned XML based on the filter threshold preference.
         * The threshold is kept so it can be checked later.
         */
        if (!selectedTab.equals(TAB_TASK_TRACKER) && !selectedTab.equals(TAB_ACTIVE_WORKFLOWS)) {
            // The tab is read with 0 as its default. On inbox tabs the site's threshold becomes
            // both the limit checked after the fetch and the cap passed to it; a threshold of 500
            // caps the request at 500.
            this.filterThreshold = config.getSitePrefs().getTasksFilterThreshold();
            maxCount = this.filterThreshold;
        }

        // The page size is read from the preference on every load, so a changed preference takes
        // effect on the next request.
        pageSize = config.getCommonPrefs().getDetailedPageSize();
        setPageSize(pageSize);

        // The queue type and name are module properties on the data provider. Both must be
        // non-empty for the queue or workflow fetch below.
        queueType = (String)this.edp.getModuleProperty("queueType");
        String queueName = (String)this.edp.getModuleProperty("queueName");

        // Set the XSL parameters which we need during the initializing the
        // page elements in the browser
        if (selectedTab.equals(TAB_TASK_TRACKER)) {
            // On the task tracker tab, the queue name is passed as the tracker parameter.
            setXSLParameter("tracker", queueName);
        }

        // Only the first value of the position request parameter is used; without one,
        // sortPosition is 0.
        String[] position = request.getParameterMap().get("position");
        if (position == null) {
            setXSLParameter("sortPosition", "0");
        } else {
            setXSLParameter("sortPosition", position[0]);
        }

        // With a queue selected, ActiveWorkflows fetches launched workflows. Any other type goes
        // through the inbox path, which accepts only User and Process.
        if (queueType != null && !queueType.equals("") && queueName != null && !queueName.equals("")) {
            if (queueType.equals(ACTIVE_WORKFLOWS)) {
                getActiveWorkflows();
            } else {
                // get preferences for inbox
                InboxPrefs ip = config.getInboxPrefs(this.eProcessMultilingualUtil.getQueueAuthoredName(queueName));

                // Inbox preferences are looked up by the queue's authored name. The loop keeps
                // only non-empty field names and pairs each with its label in the view's locale,
                // so fields and labels stay aligned by index; fields {Due, "", Priority} give two
                // columns.
                ArrayList fieldsArray = new ArrayList();
                ArrayList columnLabels = new ArrayList();
                String[] taskFields = ip.getFields();

                for (int i = 0; i < taskFields.length; i++) {
                    if (taskFields[i] != null && !taskFields[i].equals("")) {
                        fieldsArray.add(taskFields[i]);
                        columnLabels.add(ip.getFieldLabelString(taskFields[i], this.locale));
                    }
                }

                String[] fields = new String[fieldsArray.size()];
                fieldsArray.toArray(fields);
                setDisplayedProperties(fields);

                String[] labels = new String[columnLabels.size()];
                // The labels are copied from an Object[] into a String[] of the same size.
                System.arraycopy(columnLabels.toArray(), 0, labels, 0, columnLabels.size());
                setColumnLabels(labels);

                // The main column is kept apart from the displayed columns; its label, and whether
                // it holds a date, go to the stylesheet.
                String mainField = ip.getMainColumnField();
                PrefsLabel mainLabel = ip.getFieldLabel(mainField, this.locale);
                setXSLParameter("mainLabel", mainLabel.getResource(this.locale));
                setXSLParameter("mainFieldIsDate", ip.getMainFieldIsDate());

                // The query asks for every displayed field plus the main field in the extra last
                // slot. After the loop, i equals fields.length, which is that slot; {Due,
                // Priority} with main field F_Subject gives {Due, Priority, F_Subject}.
                String[] queryFields = new String[fields.length + 1];
                int i;
                for (i = 0; i < fields.length; i++) {
                    if (fields[i] != null) {
                        queryFields[i] = fields[i];
                    }
                }

                queryFields[i] = mainField;
                setXSLParameter("mainField", mainField);

                // The type check comes after the column setup but before any fetch. An unknown
                // type throws a WcmException that names it, and nothing is fetched.
                if (queueType.equals(USER_QUEUE) || queueType.equals(PROCESS_QUEUE)) {
                    // valid queue types, do nothing
                } else {
                    iaLogger.debug(DebugLevel.HIGH, "onStartPage Exception EXIT.");
                    throw new WcmException(this.locale, "server.TasksListView.UndefinedInboxType", "Undefined Inbox Type: {0}", queueType);
                }

                /**
                 * Optional clear criteria request: when the module property
                 * is set to TRUE the filter criteria are cleared.
                 */
                Boolean clearFilter = (Boolean)this.edp.getModuleProperty(CLEAR_FILTER);
                // Only Boolean.TRUE clears; a missing or FALSE value keeps the stored criteria.
                // The clear goes through the filter's own handler, so the next loadState builds
                // the defaults.
                if (null != clearFilter && clearFilter.equals(Boolean.TRUE)) {
                    this.tasksFilter.onClearCriteria(request, response);
                    // set back to null so it doesn't blow away the next set of criteria
                    this.edp.setModuleProperty(CLEAR_FILTER, null);
                }

                // Puts the three id fields ahead of the query fields; see getDataFields.
                String[] dataFields = getDataFields(queryFields);

                // The filter state is keyed by the queue's authored name. Switching to another
                // queue replaces it with defaults from that queue's preferences.
                FilterState filterState = this.tasksFilter.loadState(this.eProcessMultilingualUtil.getQueueAuthoredName(queueName));
                // The query index is F_SortRule unless the queue type is User, which uses
                // PWDefaultOrder.
                String indexName = "F_SortRule";
                if (queueType.equals(USER_QUEUE)) {
                    indexName = "PWDefaultOrder";
                }

                // There are three fetch forms. An applied filter on any field except StepName
                // sends the built where clause and its substitution values. An applied StepName
                // filter sends no clause and passes the raw value and the operator label instead.
                // Otherwise the queue is fetched unfiltered, which is also what happens to a state
                // whose value was empty.
                if (filterState != null && filterState.applyFilter && !filterState.filterFieldName.equals("StepName")) {
                    domElementsXML = (Document)eProcessMultilingualUtil.getQueueElementsTranslated(queueName, queueType, indexName, filterState.sqlWhereClause,
                        filterState.substitutionVars, maxCount, dataFields, refresh);
                } else if (filterState != null && filterState.applyFilter && filterState.filterFieldName.equals("StepName")) {
                    domElementsXML = (Document)eProcessMultilingualUtil.getQueueElementsTranslated(queueName, queueType, indexName, null, null, maxCount, dataFields, refresh,
                        filterState.filterFieldValue, filterState.filterOperator);
                } else {
                    domElementsXML = (Document)this.eProcessMultilingualUtil.getQueueElementsTranslated(queueName, queueType, maxCount, dataFields, refresh);
                }

                /**
                 * After fetching the XML we need to check the threshold. If
                 * it is exceeded the filter display is forced and a warning
                 * message is shown.
                 */
                int queryCount = edp.getQueueElementsCount();
                // The count is checked against the threshold only on inbox tabs. With a threshold
                // of 500, 501 items force the filter form and set the warning, while 500 items
                // clear any earlier message.
                if (!(selectedTab.equals(TAB_TASK_TRACKER) || selectedTab.equals(TAB_ACTIVE_WORKFLOWS)) && queryCount > filterThreshold) {
                    // We need to force the filter to display
                    overrideHideFilter = true;

                    setErrorMessage(wsTasksMax);
                } else {
                    setErrorMessage((String)null);
                }

                // Update the items count and the maxCount variable
                setItemsCount(queryCount);
                // After the check, maxCount follows the count from the data provider until
                // onPageChange, or the threshold on an inbox tab, replaces it.
                maxCount = queryCount;

                // The list takes the translated document, and sort later works on this same
                // object.
                setXML(domElementsXML);
            }
            iaLogger.debug(DebugLevel.HIGH, "onStartPage EXIT.");
        } else {
            // no appropriate queue selected
            if (selectedTab.equals(TAB_ACTIVE_WORKFLOWS)) {
                // The Active Workflows tab lists workflows even when no queue type or queue name
                // is set.
                getActiveWorkflows();
            } else {
                // task tracker or undefined tab
                setXML("<?xml version=\"1.0\" encoding=\"UTF-8\"?><eProcessRtXML></eProcessRtXML>");
            }
        }

        // Clear the sorting flag during a page change and restore it after
        // the superclass has handled the request
        boolean sortEventSaved = sortEvent;

        // Check event name
        String[] eventName = request.getParameterMap().get("eventName");
        // A PageChange event, matched case-insensitively on the first eventName value, turns
        // sortEvent off for the superclass call. The saved value is restored right after, so the
        // flag is off only while the superclass handles that request.
        if (eventName != null) {
            if (eventName[0].equalsIgnoreCase("PageChange")) {
                sortEvent = false;
            }
        }

        super.onStartPage(request, response);

        sortEvent = sortEventSaved;
    }

    /**
     * Combines the F_* fields required for the tasks list and the user
     * preference fields in a list.
     */
    private String[] getDataFields(String[] prefFields) {
        // The result always starts with F_WobNum, F_Locked and F_Subject. Preference fields follow
        // in their own order, skipping nulls and those three names; {Due, F_Subject, Priority}
        // gives {F_WobNum, F_Locked, F_Subject, Due, Priority}. A field listed twice that is not
        // one of the three appears twice.
        ArrayList fields = new ArrayList();

        fields.add("F_WobNum"); // id field
        fields.add("F_Locked"); // id field
        fields.add("F_Subject"); // id field - also mainField
        for (int i = 0; i < prefFields.length; i++) {
            if (prefFields[i] != null && !(prefFields[i].equals("F_WobNum") || prefFields[i].equals("F_Locked") || prefFields[i].equals("F_Subject"))) {
                fields.add(prefFields[i]);
            }
        }

        String[] dataFields = new String[fields.size()];
        fields.toArray(dataFields);

        return dataFields;
    }

    /**
     * Writes the filter form, when it is shown, ahead of the list the superclass renders. The tab
     * is read again with 0 as the default. Tabs 0 and 1 with an inbox queue type qualify, and then
     * either the show-filter site preference or a threshold overrun in onStartPage turns the form
     * on.
     */
    public void render(Writer w) throws Exception {
        iaLogger.debug(DebugLevel.HIGH, "Rendering ENTER.");

        String selectedTab = (String)this.edp.getModuleProperty("queueTab", "0");

        // Only render the filter form if:
        // 1. We are displaying an inbox
        // 2. The filter is configured to display or is forced to display
        if (selectedTab != null && (selectedTab.equals("0") || selectedTab.equals("1")) && queueType != null && !queueType.equals("") && !queueType.equals(ACTIVE_WORKFLOWS)) {
            // overrideHideFilter is only ever set to true in this class. Once the threshold has
            // been passed, the form stays on for later renders of this view.
            if (config.getSitePrefs().getShowTasksFilter() || overrideHideFilter) {
                tasksFilter.render(w);
            }
        }

        super.render(w);

        iaLogger.debug(DebugLevel.HIGH, "Rendering EXIT.");
    }

    /**
     * Handles a page change. The page parameter must hold an integer, or parseInt throws. The cap
     * becomes page times pageSize, so page 4 at 25 rows asks for up to 100 items, enough to fill
     * every page up to the one shown. refresh is turned off for the fetches that follow.
     */
    public void onPageChange(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String pageId = request.getParameter("page");

        int currentPage = Integer.parseInt(pageId);
        maxCount = currentPage * pageSize;

        refresh = false;

        setCurrentPage(currentPage);
    }

    /**
     * Sort the XML document according to the attribute passed
     *
     * @param sortProperty - name of the Attribute to use as sort key
     * @param order - sort order, true is ascending, false is descending
     */
    public void sort(String sortProperty, boolean order) {
        // Reorders the kept document; it does nothing when no property is given or nothing has
        // been fetched yet. The sorter is told to use the RosterQueryResult tag only for active
        // workflows. Any exception leaves the document in its current order.
        if (sortProperty != null && sortProperty.length() > 0 && domElementsXML != null) {
            WcmXMLSorterProcess sorter = new WcmXMLSorterProcess(this.locale);

            try {
                // queueType can still be null if sort runs before onStartPage, so it is read from
                // the module properties here.
                if (queueType == null) {
                    queueType = (String)this.edp.getModuleProperty("queueType");
                }

                if (queueType.equals(ACTIVE_WORKFLOWS)) {
                    sorter.setQueryResultTag("RosterQueryResult");
                }

                sorter.sortXML(domElementsXML, sortProperty, order);
            } catch (Exception e) {
                // silently ignore the case that we can't sort
            }
        }
    }

    /**
     * getActiveWorkflows
     */
    private void getActiveWorkflows() throws Exception {
        // Fills the view with the user's launched workflows. The local config and refresh shadow
        // the fields of the same names. The refresh flag comes from the module properties with
        // FALSE as its default and is reset to FALSE after the fetch, so a requested refresh
        // applies to one fetch. The step-name preference decides both what is fetched and which
        // columns show.
        WcmWorkplaceConfig config = WcmWorkplaceConfig.getInstance(getController());
        int MAX_WORKFLOWS_COUNT = config.getSitePrefs().getActiveWorkflowMaxResults();
        boolean showStepNameColumn = config.getSitePrefs().getShowStepName();

        Boolean refresh = (Boolean)this.edp.getModuleProperty("refresh", Boolean.FALSE);

        domElementsXML = (Document)this.eProcessMultilingualUtil.getLaunchedWorkflowsTranslated(MAX_WORKFLOWS_COUNT, showStepNameColumn, false, refresh);

        // mainLabel is always the workflow name
        String mainLabel = wsNameLabel.toString(this.locale);
        setXSLParameter("mainLabel", mainLabel);
        setXSLParameter("mainField", "F_Subject");

        // With step names shown, the columns are Step Name and Launch Time; otherwise there is
        // only Launch Time. Labels are localized, with built-in English defaults.
        if (showStepNameColumn) {
            setDisplayedProperties(new String[] { "StepName", "F_EnqueueTime" });

            String[] columnLabels = { WcmString.localize(this.locale, "server.TasksListView.StepName", "Step Name"), WcmString.localize(this.locale, "server.TasksListView.LaunchTime", "Launch Time") };

            setColumnLabels(columnLabels);
        } else {
            setDisplayedProperties(new String[] { "F_EnqueueTime" });

            String[] columnLabels = { WcmString.localize(this.locale, "server.TasksListView.LaunchTime", "Launch Time") };

            setColumnLabels(columnLabels);
        }

        // The selectable objects are the RosterElement nodes of the workflow document.
        setSelectedObjects("RosterElement");

        setNoItemsText(new WcmString(this.locale, "server.TasksListView.NoItemsText", "There are no active workflows to display"));

        setXML(domElementsXML);

        this.edp.setModuleProperty("refresh", Boolean.FALSE);

        // F_Overdue is not among these columns, so a sort on it is replaced by F_Subject in
        // ascending order.
        String sortColumn = getSortColumn();
        if (sortColumn.equals("F_Overdue")) {
            setSortColumn("F_Subject");
            setSortOrder(true);
        }

        // The warning appears only when the count equals the maximum exactly. A maximum of 100
        // with 100 workflows returned shows it, while 99 clears the message.
        int queryCount = this.edp.getLaunchedWorkflowsCount();

        // Warn when the maximum number of results has been reached
        if (queryCount == MAX_WORKFLOWS_COUNT) {
            setErrorMessage(wsWorkflowsMax);
        } else {
            setErrorMessage((String)null);
        }
    }

    // Escapes a value for use inside a quoted HTML attribute.
    private static String escapeHtmlAttribute(String value) {
        // Each of the five characters that could end or break a quoted attribute is replaced by
        // its entity, and every other character is copied, so a<b & "c" becomes a&lt;b &amp;
        // &quot;c&quot;. The value must not be null; the one caller passes only non-empty values.
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            case '\'':
                escaped.append("&#39;");
                break;
            default:
                escaped.append(c);
                break;
            }
        }
        return escaped.toString();
    }

    /**
     * Filter criteria for one inbox, kept as the filter module's state property so they last
     * across requests. filterOperator first holds the option index sent by the form, and after
     * buildWhereClauseData it holds the operator label. sqlWhereClause and substitutionVars hold
     * the query built from the criteria, and applyFilter tells onStartPage whether to use them.
     */
    protected static class FilterState {
        public final static String STATE = "state";

        /**
         * Overdue status labels. buildWhereClauseData maps each label, or its digit, to an
         * F_OVERDUE value from 0 to 3.
         */
        private static final WcmString wsInProcess = new WcmString("server.FilterState.InProgress", "In Progress");

        private static final WcmString wsReminderSent = new WcmString("server.FilterState.ReminderSent", "Reminder Sent");

        private static final WcmString wsOverdue = new WcmString("server.FilterState.Overdue", "Overdue");

        private static final WcmString wsCompleted = new WcmString("server.FilterState.Completed", "Completed");

        /**
         * Operator labels that replace the numeric operator in buildWhereClauseData; the date
         * branch and the LIKE step then compare filterOperator with these same labels.
         */
        private static final WcmString wsEQ = new WcmString("server.FilterState.eq", "=");
        private static final WcmString wsLT = new WcmString("server.FilterState.lt", "<");
        private static final WcmString wsGT = new WcmString("server.FilterState.gt", ">");
        private static final WcmString wsLTEQ = new WcmString("server.FilterState.lteq", "< or =");
        private static final WcmString wsGTEQ = new WcmString("server.FilterState.gteq", "> or =");
        private static final WcmString wsNEQ = new WcmString("server.FilterState.neq", "not =");
        private static final WcmString wsContains = new WcmString("server.FilterState.contains", "contains");
        private static final WcmString wsStartsWith = new WcmString("server.FilterState.startsWith", "starts with");
        private static final WcmString wsEndsWith = new WcmString("server.FilterState.endsWith", "ends with");

        /**
         * The authored queue name this state belongs to; loadState compares it case-insensitively
         * to decide whether to keep the state.
         */
        public String filterInbox;
        public String filterFieldName;
        public String filterOperator;
        public String filterFieldValue;
        /**
         * One of typestring, typedouble, typeboolean, typefloat or typedate. TasksFilter.render
         * sets it from the queue's field definitions, and readPropData and buildWhereClauseData
         * need it to be set.
         */
        public String filterFieldType;
        public String sqlWhereClause;
        public Object[] substitutionVars;
        /**
         * False until onApplyFilter sets it; buildWhereClauseData sets it back to false when the
         * value is empty.
         */
        public boolean applyFilter = false;
        public String filterAlias;

        /**
         * The SQL comparison that matches filterOperator; it is used only while the clause is
         * built.
         */
        private String sqlOperator;

        /**
         * Turns the form's criteria into a where clause with the named placeholders :A and :B and
         * their values. It must run on a filterOperator that still holds the numeric index,
         * because it replaces that index with a label that the later date and LIKE steps compare
         * against. For a typedouble field Priority, index 4 and value 3, it gives Priority >= :A
         * with 3.0 as :A.
         */
        @SuppressWarnings("deprecation")
        private void buildWhereClauseData() throws Exception {

            // get string-based versions of conversion operator and
            // sql operator
            switch (Integer.parseInt(this.filterOperator)) {
            case TasksFilter.EQ:
                this.filterOperator = wsEQ.toString();
                this.sqlOperator = "=";
                break;
            case TasksFilter.GT:
                this.filterOperator = wsGT.toString();
                this.sqlOperator = ">";
                break;
            case TasksFilter.LT:
                this.filterOperator = wsLT.toString();
                this.sqlOperator = "<";
                break;
            case TasksFilter.NEQ:
                this.filterOperator = wsNEQ.toString();
                this.sqlOperator = "<>";
                break;
            case TasksFilter.GTEQ:
                this.filterOperator = wsGTEQ.toString();
                this.sqlOperator = ">=";
                break;
            case TasksFilter.LTEQ:
                this.filterOperator = wsLTEQ.toString();
                this.sqlOperator = "<=";
                break;
            // All three text operators map to LIKE; the wildcards that tell them apart are added
            // at the end.
            case TasksFilter.CONTAINS:
                this.filterOperator = wsContains.toString();
                this.sqlOperator = "LIKE";
                break;
            case TasksFilter.STARTS_WITH:
                this.filterOperator = wsStartsWith.toString();
                this.sqlOperator = "LIKE";
                break;
            case TasksFilter.ENDS_WITH:
                this.filterOperator = wsEndsWith.toString();
                this.sqlOperator = "LIKE";
                break;
            default:
                // do nothing
                break;
            }

            // build sql clause and substitution vars and store them
            if (!this.filterFieldValue.equals("")) {
                // build sql and substitution vars
                this.sqlWhereClause = this.filterFieldName + " " + this.sqlOperator + " :A";
                // Most types need one value, for :A. The date operators = and not = replace this
                // array with one of two values and rewrite the clause.
                this.substitutionVars = new Object[1];

                // convert value to substitution variable based on filterFieldType
                if (this.filterFieldType.equals("typedouble")) {
                    // If F_OVERDUE then must parse the language dependent filterFieldValue string before casting to double
                    if (this.filterFieldName.equalsIgnoreCase("F_OVERDUE")) {
                        // F_OVERDUE accepts either a label, compared case-insensitively, or its
                        // digit, so Overdue and 2 both give 2.0; anything else becomes -1.0.
                        if (this.filterFieldValue.equalsIgnoreCase(wsInProcess.toString()) || this.filterFieldValue.equalsIgnoreCase("0")) {
                            this.substitutionVars[0] = new Double(0);
                        } else if (this.filterFieldValue.equalsIgnoreCase(wsReminderSent.toString()) || this.filterFieldValue.equalsIgnoreCase("1")) {
                            this.substitutionVars[0] = new Double(1);
                        } else if (this.filterFieldValue.equalsIgnoreCase(wsOverdue.toString()) || this.filterFieldValue.equalsIgnoreCase("2")) {
                            this.substitutionVars[0] = new Double(2);
                        } else if (this.filterFieldValue.equalsIgnoreCase(wsCompleted.toString()) || this.filterFieldValue.equalsIgnoreCase("3")) {
                            this.substitutionVars[0] = new Double(3);
                        } else {
                            // set it to unknown
                            this.substitutionVars[0] = new Double(-1);
                        }
                    } else {
                        // Other typedouble fields are parsed as a Double, which readPropData has
                        // already validated, so 12 becomes 12.0.
                        this.substitutionVars[0] = new Double(this.filterFieldValue);
                    }
                } else if (this.filterFieldType.equals("typestring")) {
                    // Strings and floats keep the raw text. Booleans go through Boolean.valueOf,
                    // which gives true only for the text true in any letter case.
                    this.substitutionVars[0] = this.filterFieldValue;
                } else if (this.filterFieldType.equals("typeboolean")) {
                    this.substitutionVars[0] = Boolean.valueOf(this.filterFieldValue);
                } else if (this.filterFieldType.equals("typefloat")) {
                    this.substitutionVars[0] = this.filterFieldValue;
                } else if (this.filterFieldType.equals("typedate")) {
                    // Date values are minute-precision ISO strings whose seconds read 00Z. The end
                    // of that minute is made by swapping 00Z for 59Z, so a value ending T14:30:00Z
                    // gives one ending T14:30:59Z, and equality matches any time from the start to
                    // the end of that minute.
                    if (this.filterOperator.equals(wsEQ.toString())) {
                        this.substitutionVars = new Object[2];
                        String ISORangeLow = this.filterFieldValue;

                        // the upper bound is the last second of the given minute
                        int secondsPosition = this.filterFieldValue.indexOf("00Z");
                        String ISORangeHigh = this.filterFieldValue.substring(0, secondsPosition);
                        ISORangeHigh += "59Z";

                        this.sqlWhereClause = this.filterFieldName + " >= :A AND " + this.filterFieldName + " <= :B";
                        this.substitutionVars[0] = WcmDateUtil.convertW3CDateToDate(ISORangeLow);
                        this.substitutionVars[1] = WcmDateUtil.convertW3CDateToDate(ISORangeHigh);
                    } else if (this.filterOperator.equals(wsLTEQ.toString())) {
                        // <= compares with the end of the minute, so every time inside it still
                        // matches. The clause keeps the single :A built above.
                        int secondsPosition = this.filterFieldValue.indexOf("00Z");
                        String ISORangeHigh = this.filterFieldValue.substring(0, secondsPosition);
                        ISORangeHigh += "59Z";
                        this.substitutionVars[0] = WcmDateUtil.convertW3CDateToDate(ISORangeHigh);
                    } else if (this.filterOperator.equals(wsGT.toString())) {
                        // > also compares with the end of the minute, so times inside the chosen
                        // minute are excluded.
                        int secondsPosition = this.filterFieldValue.indexOf("00Z");
                        String ISORangeHigh = this.filterFieldValue.substring(0, secondsPosition);
                        ISORangeHigh += "59Z";
                        this.substitutionVars[0] = WcmDateUtil.convertW3CDateToDate(ISORangeHigh);
                    } else if (this.filterOperator.equals(wsNEQ.toString())) {
                        // Not equal is the complement of the equality range: any time before the
                        // minute starts or after its last second.
                        this.substitutionVars = new Object[2];
                        String ISORangeLow = this.filterFieldValue;

                        int secondsPosition = this.filterFieldValue.indexOf("00Z");
                        String ISORangeHigh = this.filterFieldValue.substring(0, secondsPosition);
                        ISORangeHigh += "59Z";

                        this.sqlWhereClause = this.filterFieldName + " < :A OR " + this.filterFieldName + " > :B";
                        this.substitutionVars[0] = WcmDateUtil.convertW3CDateToDate(ISORangeLow);
                        this.substitutionVars[1] = WcmDateUtil.convertW3CDateToDate(ISORangeHigh);
                    } else {
                        // Any other operator, such as < or >=, uses the value as given, which is
                        // the start of the minute. So < excludes that minute and >= includes it.
                        this.substitutionVars[0] = WcmDateUtil.convertW3CDateToDate(this.filterFieldValue);
                    }
                }

                // adjust for contains / starts / ends with
                if (this.filterOperator.equals(wsContains.toString())) {
                    // Wildcards are placed around the value for LIKE: with abc, contains gives
                    // %abc%, starts with gives abc% and ends with gives %abc. The value is turned
                    // into text by string concatenation, whatever its type was.
                    this.substitutionVars[0] = "%" + this.substitutionVars[0] + "%";
                } else if (this.filterOperator.equals(wsStartsWith.toString())) {
                    this.substitutionVars[0] = this.substitutionVars[0] + "%";
                } else if (this.filterOperator.equals(wsEndsWith.toString())) {
                    this.substitutionVars[0] = "%" + this.substitutionVars[0];
                }

            } else {
                // do not want the filter to apply
                this.applyFilter = false;
            }
        }
    }

    /**
     * The filter form module. It renders a one-field form for the inbox's configured filter field,
     * handles the ApplyFilter and ClearCriteria submits, and keeps its criteria in the FilterState
     * module property that the enclosing view reads in onStartPage. As an inner class, it reads
     * and replaces the enclosing view's config and multilingual helper.
     */
    public class TasksFilter extends WcmUiModule {

        // The parent for this module
        TasksListView myParent = null;

        /**
         * Date settings from the controller, read once in initialize. render uses them for the
         * date control, and readPropData uses them to parse the submitted date.
         */
        protected Locale dateLocale;
        protected TimeZone timezone;
        protected int dateFormat;
        protected int timeFormat;
        protected WcmController controller;

        /**
         * The state last read by readPropData or render. validateFilterFieldValue works on this
         * field, so the state must be loaded first.
         */
        protected FilterState filterState;

        /* Text Links */
        protected WcmTextLinksBar textLinksBar = new WcmTextLinksBar();

        /* Localized text */
        protected final WcmString wsExecuteFilterText = new WcmString("server.TasksFilter.executeFilterText",
                                                                      "To apply filter, click {0}Apply Filter{1}");
        protected final WcmString wsInboxBasedProperties = new WcmString("server.TasksFilter.inboxBasedProperties",
                                                                         "Filter inbox based on field where:");
        protected final WcmString wsClearCriteriaText = new WcmString("server.TasksFilter.clearCriteriaText",
                                                                      "To clear criteria, click {0}Clear{1}");
        protected final WcmString wsType = new WcmString("server.TasksFilter.Type", "Type: ");
        /**
         * Overdue status labels offered in the F_OVERDUE select. Each option's value is the
         * label's toString() text, which buildWhereClauseData compares with its own labels.
         */
        protected final WcmString wsInProcess = new WcmString("server.TasksFilter.InProgress", "In Progress");
        protected final WcmString wsReminderSent = new WcmString("server.TasksFilter.ReminderSent", "Reminder Sent");
        protected final WcmString wsOverdue = new WcmString("server.TasksFilter.Overdue", "Overdue");
        protected final WcmString wsCompleted = new WcmString("server.TasksFilter.Completed", "Completed");

        /**
         * These values should correspond with the index values of the filter
         * conditions displayed by the list box in the filter form.
         */
        protected static final int EQ = 0;
        protected static final int GT = 1;
        protected static final int LT = 2;
        protected static final int NEQ = 3;
        protected static final int GTEQ = 4;
        protected static final int LTEQ = 5;
        protected static final int CONTAINS = 6;
        protected static final int STARTS_WITH = 7;
        protected static final int ENDS_WITH = 8;

        protected final WcmString wsEQ = new WcmString("server.TasksFilter.eq", "=");
        protected final WcmString wsLT = new WcmString("server.TasksFilter.lt", "<");
        protected final WcmString wsGT = new WcmString("server.TasksFilter.gt", ">");
        protected final WcmString wsLTEQ = new WcmString("server.TasksFilter.lteq", "< or =");
        protected final WcmString wsGTEQ = new WcmString("server.TasksFilter.gteq", "> or =");
        protected final WcmString wsNEQ = new WcmString("server.TasksFilter.neq", "not =");
        protected final WcmString wsContains = new WcmString("server.TasksFilter.contains", "contains");
        protected final WcmString wsStartsWith = new WcmString("server.TasksFilter.startsWith", "starts with");
        protected final WcmString wsEndsWith = new WcmString("server.TasksFilter.endsWith", "ends with");
        /**
         * True and False options for boolean fields; their toString() text is the value that gets
         * submitted.
         */
        protected final WcmString wsTrue = new WcmString("server.TasksFilter.true", "True");
        protected final WcmString wsFalse = new WcmString("server.TasksFilter.false", "False");
        /**
         * Type names shown in the value cell's tooltip, after the Type: prefix.
         */
        protected final WcmString wsTypeString = new WcmString("server.TasksFilter.typeString", "string");
        protected final WcmString wsTypeInt = new WcmString("server.TasksFilter.typeInt", "int");
        protected final WcmString wsTypeBoolean = new WcmString("server.TasksFilter.typeBoolean", "boolean");
        protected final WcmString wsTypeFloat = new WcmString("server.TasksFilter.typeFloat", "float");
        protected final WcmString wsTypeTime = new WcmString("server.TasksFilter.typeTime", "time");

        /**
         * The parent is taken from the module tree, so this module must have been added as a child
         * of a TasksListView. The date settings are read once here, and the date-control headers
         * are included for the page.
         */
        @Override
        public void initialize() throws Exception {
            myParent = (TasksListView)getParent();
            controller = getController();
            // date settings needed for rendering the date control
            dateLocale = DateControlUtil.getLocale(controller);
            timezone = DateControlUtil.getTimeZone(controller);
            dateFormat = DateControlUtil.getDateFormat(controller);
            timeFormat = DateControlUtil.getTimeFormat(controller);
            DateTimeControl.includeHeaders(controller, dateLocale);
        }

        /**
         * The form name passed to getFormSubmitUrl by the Clear and Apply Filter links.
         */
        @Override
        public String getFormName() {
            return "tasksfilter";
        }

        /**
         * Returns the stored state, or builds a default one from the inbox preferences: the
         * operator and field from the preferences, an empty value, applyFilter false, and no field
         * type until render sets it. A stored state for another inbox is discarded, while a null
         * or empty name keeps whatever is stored. A new state is saved at once so the form and the
         * next submit see it.
         */
        public FilterState loadState(String inboxName) throws Exception {
            controller = getController();
            // get instance of the prefs for the user
            TasksListView.this.config = WcmWorkplaceConfig.getInstance(controller);

            FilterState filterState = (FilterState)getModuleProperty(FilterState.STATE);

            // Check if the state information needs to be reloaded 
            // for switching inboxs or first time run.
            if (inboxName != null && inboxName.length() > 0 && filterState != null) {
                if (!inboxName.equalsIgnoreCase(filterState.filterInbox)) {
                    filterState = null;
                }
            }

            if (filterState == null) {
                // get prefs and set defaults
                InboxPrefs ip = TasksListView.this.config.getInboxPrefs(TasksListView.this.eProcessMultilingualUtil.getQueueAuthoredName(inboxName));

                // initialize the UI module state
                filterState = new FilterState();
                filterState.filterInbox = inboxName;
                filterState.filterOperator = ip.getFilterOperator();
                filterState.filterFieldName = ip.getFilterField();
                filterState.filterFieldValue = "";
                // display label of the filter field
                filterState.filterAlias = ip.getFieldLabelString(filterState.filterFieldName, locale);
                setModuleProperty(FilterState.STATE, filterState);
            }

            return filterState;
        }

        /**
         * Expects a state already stored by loadState on an earlier load. applyFilter is set
         * before the form is read because buildWhereClauseData may turn it off again when the
         * value is empty. The query itself runs on the next onStartPage.
         */
        public void onApplyFilter(HttpServletRequest request, HttpServletResponse response) throws Exception {
            // get filter data for application
            FilterState filterState = (FilterState)getModuleProperty(FilterState.STATE);

            // tell container to apply filter on next page load
            filterState.applyFilter = true;

            readPropData(request);
        }

        /**
         * Removing the state makes the next loadState rebuild it from the preferences, with an
         * empty value and applyFilter false.
         */
        public void onClearCriteria(HttpServletRequest request, HttpServletResponse response) throws Exception {
            // remove the module state so next loadState will reload defaults
            setModuleProperty(FilterState.STATE, null);
        }

        /**
         * Reads the submitted operator index and value into the stored state, validates numeric
         * values, builds the clause and stores the state again. filterFieldType must already be
         * set, which render does, so a submit has to come from a rendered form. Date values are
         * read through the date control in ISO form.
         */
        protected void readPropData(HttpServletRequest request) throws Exception {
            filterState = (FilterState)getModuleProperty(FilterState.STATE);

            // read in the data
            filterState.filterOperator = request.getParameter("filterOperator");

            if (filterState.filterFieldType.equals("typedate")) {
                filterState.filterFieldValue = DateTimeControl.getISODate(dateLocale, request, "filterFieldValue", false);
            } else {
                filterState.filterFieldValue = request.getParameter("filterFieldValue");
            }

            // validate prop data
            if (filterState.filterFieldType.equals("typedouble") || filterState.filterFieldType.equals("typefloat")) {
                // Only typedouble and typefloat values are checked, and an invalid one throws a
                // WcmException before the clause is built.
                validateFilterFieldValue();
            }

            // build sql where clause - clears applyFilter when no value is given
            filterState.buildWhereClauseData();

            // store it in session module state
            setModuleProperty(FilterState.STATE, filterState);
        }

        /**
         * Integer fields, typed typedouble, must parse as a Double, so 12 passes and twelve fails
         * with the invalid integer message. F_OVERDUE is exempt because its value is a status
         * label. Float fields must parse as a Float.
         */
        protected void validateFilterFieldValue() throws Exception {
            if (filterState.filterFieldType.equals("typedouble") && !filterState.filterFieldName.equalsIgnoreCase("F_OVERDUE")) {
                try {
                    new Double(filterState.filterFieldValue);
                } catch (Exception e) {
                    throw new WcmException(locale, "server.TasksFilter.invalidInteger", "Invalid integer: {0}", filterState.filterFieldValue);
                }
            } else if (filterState.filterFieldType.equals("typefloat")) {
                try {
                    new Float(filterState.filterFieldValue);
                } catch (Exception e) {
                    throw new WcmException(locale, "server.TasksFilter.invalidFloat", "Invalid float: {0}", filterState.filterFieldValue);
                }
            } else if (filterState.filterFieldName.equals("StepName")) {
                // no need to try to convert step names to integers
            }
        }

        /**
         * Writes the filter form: a header, one row with the field's label, an operator select and
         * a value control, then the Clear and Apply Filter links. It also records the field's type
         * in the state, which readPropData relies on at the next submit. The form posts to the
         * ApplyFilter event.
         */
        public void render(Writer w) throws Exception {
            filterState = (FilterState)getModuleProperty(FilterState.STATE);

            w.write(getEventFormTag(null, getEventUrl("ApplyFilter")));

            w.write("<table cellpadding='0' cellspacing='0' border='0' width='100%'>\n");
            w.write("<tr>\n");
            w.write("<td class='wcmNavigationLabel'>" + wsInboxBasedProperties.toString(this.locale) + "</td>\n");
            w.write("<td class='wcmNavigationLabel' align='right'>");

            w.write("</td>\n");
            w.write("</tr>\n");
            w.write("</table>\n");
            w.write("<div class='wcmSearchFormBorder' style='padding: 3px;'>\n");
            w.write("<table cellpadding='0' cellspacing='0' border='0'>");

            String filterField = filterState.filterFieldName;
            String filterFieldAlias = filterState.filterAlias;
            String operator = filterState.filterOperator;

            // Without a configured filter field, only the frame and the links are written.
            if (filterField != null && filterField.length() > 0) {
                w.write("<tr>");
                w.write("<td width='2%'/>");

                w.write("<td class='wcmSearchFormText'></td>");

                // The type starts as string; StepName, and any field missing from the queue's
                // definitions, keep it.
                String type = "typestring";
                String typeLabel = wsTypeString.toString(this.locale);
                boolean isBoolean = false;
                boolean isDate = false;
                boolean isFloat = false;
                boolean isDouble = false;

                // Find out the type of the filter field
                if (!filterState.filterFieldName.equals("StepName")) {
                    // The enclosing view's helper is replaced by a fresh one, which is then asked
                    // for the queue's translated field definitions. The first definition whose
                    // authored name equals the filter field decides the type.
                    TasksListView.this.eProcessMultilingualUtil = new EProcessMultilingualUtil(TasksListView.this.edp, this.locale);
                    VWExposedFieldDefinition[] fields = TasksListView.this.eProcessMultilingualUtil.getQueueFieldDefinitionsTranslated(filterState.filterInbox);
                    for (int i = 0; i < fields.length; ++i) {
                        VWExposedFieldDefinition field = fields[i];
                        if (field != null && field.getAuthoredName().equals(filterField)) {
                            // Field type codes map to filter types as follows: 1 (integer) to
                            // typedouble, 2 to typestring, 4 to typeboolean, 8 to typefloat and 16
                            // (time) to typedate. Any other code keeps typestring.
                            switch (field.getFieldType()) {
                            case 1: // integer
                                type = "typedouble";
                                typeLabel = wsTypeInt.toString(this.locale);
                                isDouble = true;
                                break;
                            case 2: // string
                                type = "typestring";
                                typeLabel = wsTypeString.toString(this.locale);
                                break;
                            case 4: // boolean
                                type = "typeboolean";
                                typeLabel = wsTypeBoolean.toString(this.locale);
                                isBoolean = true;
                                break;
                            case 8: // float
                                type = "typefloat";
                                typeLabel = wsTypeFloat.toString(this.locale);
                                isFloat = true;
                                break;
                            case 16: // time
                                type = "typedate";
                                typeLabel = wsTypeTime.toString(this.locale);
                                isDate = true;
                                break;
                            }
                            // Setting i past the end stops the loop after the first match.
                            i = fields.length + 1;
                        }
                    }
                }

                // readPropData reads this type at the next submit to decide how to parse and check
                // the value.
                filterState.filterFieldType = type;

                w.write("<td class='wcmSearchFormText'>" + filterFieldAlias + "&nbsp;</td>");

                w.write("<td class='wcmSearchFormText' nowrap>");
                w.write("<select size='1' class='wcmFormMenu' name='filterOperator'>\n");
                // Each option's value is the operator constant that buildWhereClauseData parses.
                // An option is preselected when the stored operator text equals its label,
                // ignoring case.
                w.write("<option  value='" + EQ + "' ");
                if (operator != null && operator.compareToIgnoreCase("" + wsEQ) == 0) {
                    w.write("selected ");
                }
                w.write(" >" + wsEQ.toString(this.locale) + "</option>\n");

                // Booleans offer only = and not =. Dates, floats and integers add <, >, <= and >=
                // but not the three text operators, which only strings get.
                if (!isBoolean) {
                    w.write("<option  value='" + LT + "' ");
                    if (operator != null && operator.compareToIgnoreCase(wsLT.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsLT.toString(this.locale) + "</option>\n");

                    w.write("<option  value='" + GT + "' ");
                    if (operator != null && operator.compareToIgnoreCase(wsGT.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsGT.toString(this.locale) + "</option>\n");

                    w.write("<option  value='" + LTEQ + "' ");
                    if (operator != null && operator.compareToIgnoreCase(wsLTEQ.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsLTEQ.toString(this.locale) + "</option>\n");

                    w.write("<option  value='" + GTEQ + "' ");
                    if (operator != null && operator.compareToIgnoreCase(wsGTEQ.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsGTEQ.toString(this.locale) + "</option>\n");

                    w.write("<option  value='" + NEQ + "' ");
                    if (operator != null && operator.compareToIgnoreCase(wsNEQ.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsNEQ.toString(this.locale) + "</option>\n");

                    if (!isDate && !isFloat && !isDouble) {
                        w.write("<option  value='" + CONTAINS + "' ");
                        if (operator != null && operator.compareToIgnoreCase(wsContains.toString()) == 0) {
                            w.write("selected ");
                        }
                        w.write(" >" + wsContains.toString(this.locale) + "</option>\n");

                        w.write("<option  value='" + STARTS_WITH + "' ");
                        if (operator != null && operator.compareToIgnoreCase(wsStartsWith.toString()) == 0) {
                            w.write("selected ");
                        }
                        w.write(" >" + wsStartsWith.toString(this.locale) + "</option>\n");

                        w.write("<option  value='" + ENDS_WITH + "' ");
                        if (operator != null && operator.compareToIgnoreCase(wsEndsWith.toString()) == 0) {
                            w.write("selected ");
                        }
                        w.write(" >" + wsEndsWith.toString(this.locale) + "</option>\n");
                    }

                } else {
                    w.write("<option  value='" + NEQ + "' ");
                    if (operator != null && operator.compareToIgnoreCase(wsNEQ.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsNEQ.toString(this.locale) + "</option>\n");
                }

                w.write("</select>\n");
                w.write("</td>");

                // determine if string, date or 1-line freetext is needed:
                if (isBoolean) {
                    // Boolean value select: an empty option, which leaves the filter unapplied,
                    // then True and False.
                    w.write("<td width='2%'/>");

                    w.write("<td class='wcmSearchFormText wcmPrefsRow'><select size='1' class='wcmFormMenu' name='filterFieldValue'>\n");

                    w.write("<option  value='' ");
                    if (filterState.filterFieldValue != null && filterState.filterFieldValue.compareToIgnoreCase("") == 0) {
                        w.write("selected ");
                    }
                    w.write(" ></option>\n");

                    // The submitted value is the unlocalized label. The selected check compares
                    // the stored value against the unlocalized label.
                    w.write("<option  value='" + wsTrue.toString() + "' ");
                    if (filterState.filterFieldValue != null && filterState.filterFieldValue.compareToIgnoreCase("" + wsTrue.toString()) == 0) {
                        w.write("selected ");
                    }

                    w.write(" >" + wsTrue.toString(this.locale) + "</option>\n");

                    w.write("<option  value='" + wsFalse.toString() + "' ");
                    if (filterState.filterFieldValue != null && filterState.filterFieldValue.compareToIgnoreCase("" + wsFalse.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsFalse.toString(this.locale) + "</option>\n");

                    w.write("</select></td>\n");
                } else if (isDate) {
                    // The date control gets the stored ISO value and the user's locale, time zone
                    // and formats. It submits under filterFieldValue, which readPropData reads
                    // back with getISODate.
                    String datePropName = "filterFieldValue";

                    w.write("<td width='2%'/>");
                    w.write("<td class='wcmSearchFormText wcmPrefsRow'>");

                    w.write(DateTimeControl.getHTML(dateLocale, timezone, dateFormat, timeFormat, datePropName, filterState.filterFieldValue, null, true));

                    w.write("</td>\n");
                } else if (isDouble && filterState.filterFieldName.equalsIgnoreCase("F_OVERDUE")) {
                    // The integer field F_OVERDUE gets a status select instead of a text box; its
                    // empty option also leaves the filter off.
                    w.write("<td width='2%'/>");

                    w.write("<td class='wcmSearchFormText wcmPrefsRow'><select size='1' class='wcmFormMenu' name='filterFieldValue'>\n");

                    w.write("<option  value='' ");
                    if (filterState.filterFieldValue != null && filterState.filterFieldValue.compareToIgnoreCase("") == 0) {
                        w.write("selected ");
                    }
                    w.write(" ></option>\n");

                    w.write("<option  value='" + wsInProcess.toString() + "' ");
                    if (filterState.filterFieldValue != null && filterState.filterFieldValue.compareToIgnoreCase("" + wsInProcess.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsInProcess.toString(this.locale) + "</option>\n");

                    w.write("<option  value='" + wsReminderSent.toString() + "' ");
                    if (filterState.filterFieldValue != null && filterState.filterFieldValue.compareToIgnoreCase("" + wsReminderSent.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsReminderSent.toString(this.locale) + "</option>\n");

                    w.write("<option  value='" + wsOverdue.toString() + "' ");
                    if (filterState.filterFieldValue != null && filterState.filterFieldValue.compareToIgnoreCase("" + wsOverdue.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsOverdue.toString(this.locale) + "</option>\n");

                    w.write("<option  value='" + wsCompleted.toString() + "' ");
                    if (filterState.filterFieldValue != null && filterState.filterFieldValue.compareToIgnoreCase("" + wsCompleted.toString()) == 0) {
                        w.write("selected ");
                    }
                    w.write(" >" + wsCompleted.toString(this.locale) + "</option>\n");

                    w.write("</select></td>\n");
                } else {
                    // Other fields get a text box whose tooltip names the type, such as Type: int.
                    // A stored value is escaped before it goes inside the quoted value attribute.
                    w.write("<td width='2%'/>");
                    w.write("<td class='wcmSearchFormText wcmPrefsRow' title='" + wsType.toString(this.locale) + typeLabel + "'><input ");
                    if (filterState.filterFieldValue != null && filterState.filterFieldValue.length() > 0) {
                        w.write("value='" + escapeHtmlAttribute(filterState.filterFieldValue) + "'");
                    }
                    w.write(" type='text' name='filterFieldValue' size='45' class='wcmSearchFormInput'></td>");
                }

                w.write("<td class='wcmSearchFormText' nowrap>");
                w.write("</td>");

                w.write("</tr>");

            }

            /*
             * Builds the bottom of the filter form, a text links bar with the
             * Clear and Apply Filter options.
             */

            w.write("</table>");

            w.write("</div>\n");

            // The links bar has no separator and no exit link; each link submits this form with
            // its own event name, ClearCriteria or ApplyFilter.
            textLinksBar.setRenderSeparator(false);
            // Clear criteria
            textLinksBar.addItem(wsClearCriteriaText.toString(this.locale), getFormSubmitUrl(getFormName(), "ClearCriteria", null));
            // Apply criteria
            textLinksBar.addItem(wsExecuteFilterText.toString(this.locale), getFormSubmitUrl(getFormName(), "ApplyFilter", null));

            textLinksBar.setNoExit(true);
            textLinksBar.render(w);

            w.write("</form>\n");
        }
    }

}
