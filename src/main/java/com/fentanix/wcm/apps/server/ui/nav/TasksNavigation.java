package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.WcmNavigationListView;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.File;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * This is the main tasks navigation.
 */
public class TasksNavigation extends WcmNavigationListView 
{
	/*********** Labels ************/

	protected static final WcmString wsInboxes = new WcmString("server.TasksNavigation.Inboxes", "Inboxes:");
	
	protected static final WcmString wsInboxPages = new WcmString("server.TasksNavigation.InboxPages", "Inbox Pages:");

	protected static final WcmString wsMyInbox = new WcmString("server.TasksNavigation.MyInbox", "My Inbox");

	protected static final WcmString wsPublicInboxes = new WcmString("server.TasksNavigation.PublicInboxes", "Public Inboxes");
	
	protected static final WcmString wsActiveWorkflows = new WcmString("server.TasksNavigation.ActiveWorkflows", "My Active Workflows");
	
	protected static final WcmString wsTaskTracker = new WcmString("server.TasksNavigation.TaskTracker", "Task Tracker");
	
	protected static final WcmString wsNone = new WcmString("server.TasksNavigation.None", "None");

	protected static final String sInbox = "Inbox";
	
	protected static final String sTracker = "Tracker";

	protected static final String sActiveWorkflows = "ActiveWorkflows";

	protected String localizedInbox = sInbox;

	protected String localizedTracker = sTracker;

	/** Constant indicating the type of queue, either User or Public. */
	protected static final String USER_QUEUE = "User";

	/** All constants to identify a specific tab */
	protected static final String TAB_MY_INBOX = "0";
	/**
	 * Tab ids are the digits "0" to "3". Tree node ids are "tasks_" plus this digit, as used by
	 * setSelectedNode and onSelectTab(GlobalEvent).
	 */
	protected static final String TAB_PUBLIC_INBOXES = "1";
	protected static final String TAB_ACTIVE_WORKFLOWS = "2";
	protected static final String TAB_TASK_TRACKER = "3";

	/** Tree module */
	protected WcmAnchorTree treeModule;

	/** The link path to this queue */
	protected PathView pathView = new PathView();

	/** The tool bar of this component. */
	protected ToolBar toolBar;

	/** Holds the type of the current selected queue. */
	protected String queueType;

	/** Holds the name of the current selected queue. */
	protected String queueName;

	/** Holds the localized name of the current selected queue. */
	protected String queueNameLocalized;
	
	/** Holds the number of the current selected work object. */
	protected String wobNum;

	/** Holds the parameterized subject of the current selected work object. */
	protected String subject;

    /** The EProcess Data Provider. */
    private WcmEProcessDataProvider edp = null;

	/** The EProcess Multilingual Utility. */
	private EProcessMultilingualUtil eProcessMultilingualUtil = null;
	
	/** Should translations of queue names be performed? */
	protected boolean performTranslation = true;

    /**
     * Create all components used by this class.
     * 
     * @throws Exception
     * All exceptions are allowed to be thrown.
     */
    public void initialize() throws Exception 
    {
		// Registers for the SelectTab and Reset global events, which onSelectTab(GlobalEvent) and
		// onReset take.
		subscribeGlobalEvent("SelectTab");
		subscribeGlobalEvent("Reset");
        edp = (WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		// The utility is built from edp, so the data provider has to be queried first.
		eProcessMultilingualUtil = new EProcessMultilingualUtil(edp, locale);
		if (performTranslation)
		{
			// Without translation, localizedTracker and localizedInbox keep the authored names
			// "Tracker" and "Inbox".
			localizedTracker = eProcessMultilingualUtil.getQueueLocalizeddName(sTracker);
			localizedInbox = eProcessMultilingualUtil.getQueueLocalizeddName(sInbox);
		}
		addChild(pathView, "pathView");
		super.initialize();
		setXSL("nav" + File.separator + "WcmQueueNavigation.xsl");
    }

    /**
     * Prepares the path view and the list data for the selected tab.
     *
     * @param request
     * The HTTP request object.
     * @param response
     * The HTTP response object.
     * @throws Exception
     * All exceptions are allowed to be thrown.
     */
    public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
		// if eProcess is not configured simply return
		if (!WcmConfiguration.isEProcessConfigured())
		{
			return;
		}
		// queueTab is null until selectTab has stored a tab, so the first page shows My Inbox.
		String selectedTab = (String)edp.getModuleProperty("queueTab");
    	if(selectedTab == null) {
    		// If the selected tab was not determined, use the default
    		selectedTab = TAB_MY_INBOX;
    	}
		if (treeModule != null)
		{
			treeModule.setSelectedNode("tasks_"+ selectedTab);
		}
		// Get the event url
		String eventURL = getEventUrl();
		// Remembers the XML
		Document documentXML = null;
		if(selectedTab.equals(TAB_MY_INBOX)) {
			String[] sUserQueueNames = edp.fetchUserQueueNames(false);
			if(sUserQueueNames != null)
			{
				// Counts user queues other than the tracker, ignoring case. For example {Inbox,
				// Tracker} gives 1 and {Inbox, Tracker, Review} gives 2. Only a count above 1
				// shows a list.
				int cnt = 0;
				for(int i=0; i < sUserQueueNames.length; i++) {
					if(!sUserQueueNames[i].equalsIgnoreCase(sTracker)) {
						cnt++;
					}
				}
				if(cnt > 1)
				{
					pathView.addAnchor(eventURL +"&eventName=SelectQueues", wsMyInbox);
					setTitle(wsInboxes);
					setPagingLabel(wsInboxPages);
					documentXML = performTranslation ? (Document)eProcessMultilingualUtil.getUserQueuesTranslated(true) : (Document) edp.getUserQueues(true);
					setColumns(3);                                  
					// render reads myInboxCount to decide whether the My Inbox list is drawn.
					setModuleProperty("myInboxCount", new Integer(cnt));
				}
				else
				{
					// There is only one queue, at startup, make it the selected one.
					edp.setModuleProperty("queueType", USER_QUEUE);
					// This writes the properties directly instead of calling selectQueue, so
					// ClearFilter is not set and queueNameLocalized keeps its previous value.
					edp.setModuleProperty("queueName", sInbox);
				}
			}
		} else if (selectedTab.equals(TAB_PUBLIC_INBOXES)) {
			pathView.addAnchor(eventURL +"&eventName=SelectQueues",wsPublicInboxes);
			setTitle(wsInboxes);
			setPagingLabel(wsInboxPages);
			if (performTranslation)
			{
				documentXML = (Document)eProcessMultilingualUtil.getPublicQueuesTranslated(true);
			}
			else
			{
				documentXML = (Document)edp.getPublicQueues(true);
			}
			setColumns(3);
		}
		// These are read after the tab branch, so a single-inbox default set above takes effect in
		// this same request.
		queueType = (String)edp.getModuleProperty("queueType");
		queueName = (String)edp.getModuleProperty("queueName");
		queueNameLocalized = (String)edp.getModuleProperty("queueNameLocalized");
		wobNum = (String)edp.getModuleProperty("wobNum");
		if (queueType != null)
		{
			WcmAnchor pathAnchor;
			// Falls back to the raw queue name when the localized name is null or empty.
			String aLabel = (queueNameLocalized != null && !queueNameLocalized.equals("")) ? queueNameLocalized : queueName;
			if (queueName != null)
			{
	       		// Encode the queue name.
				if(queueName.equals(sInbox)) {
					// Inbox, Tracker and ActiveWorkflows show fixed localized labels, and other
					// queues show aLabel. The URL carries type and both names back to onSelect,
					// which decodes them with decodeLabel.
					pathAnchor = new WcmAnchor(eventURL +"&eventName=Select&"
												+ "queueType" + "=" + queueType +"&"
												+ "queueName" + "=" + WcmEncodingUtil.encodeLabel(queueName) +"&"
												+ "queueNameLocalized" + "=" + WcmEncodingUtil.encodeLabel(queueNameLocalized),
												wsMyInbox.toString(locale));
				} else {
					if (queueName.equals(sTracker))
					{
						pathAnchor = new WcmAnchor(eventURL +"&eventName=Select&"
													+ "queueType" + "=" + queueType +"&"
													+ "queueName" + "=" + WcmEncodingUtil.encodeLabel(queueName) +"&"
													+ "queueNameLocalized" + "=" + WcmEncodingUtil.encodeLabel(queueNameLocalized),
													wsTaskTracker.toString(locale));
					}
					else if (queueName.equals(sActiveWorkflows))
					{
						pathAnchor = new WcmAnchor(eventURL +"&eventName=Select&"
													+ "queueType" + "=" + queueType +"&"
													+ "queueName" + "=" + WcmEncodingUtil.encodeLabel(queueName) +"&"
													+ "queueNameLocalized" + "=" + WcmEncodingUtil.encodeLabel(queueNameLocalized),
													wsActiveWorkflows.toString(locale));
					}
					else
					{
						pathAnchor = new WcmAnchor(eventURL +"&eventName=Select&"
											+ "queueType" + "=" + queueType +"&"
											+ "queueName" + "=" + WcmEncodingUtil.encodeLabel(queueName) +"&"
											+ "queueNameLocalized" + "=" + WcmEncodingUtil.encodeLabel(queueNameLocalized),
											aLabel);
					}
				}
			}
			else
			{
				// None selected
				pathAnchor = new WcmAnchor(eventURL, wsNone.toString(locale));
				pathAnchor.setDisabled(true);
			}
			pathView.addAnchor(pathAnchor);
		}
		// documentXML stays null for the Active Workflows and Task Tracker tabs, for a single
		// inbox, and when fetchUserQueueNames returns null.
		setXML(documentXML);
    }

    /**
     * Renders this component as an HTML widget.
     *
     * @param w
     * The writer to output the HTML on.
     * @throws Exception
     * All exceptions are allowed to be thrown.
     */
    public void render(Writer w) throws Exception 
    {
		// if eProcess is not configured, render a notice instead
		if (WcmConfiguration.isEProcessConfigured())
		{
			// Render the path view
			pathView.render(w);
			// Render the toolbar
			w.write("<div class='wcmToolBarDiv'>\n");
			if (toolBar != null)
				 toolBar.render(w);
			// Render the list.
			String selectedTab = (String)edp.getModuleProperty("queueTab", TAB_MY_INBOX);
			// The queue list is drawn only while no queue is selected. On My Inbox it also needs
			// more than one non-tracker queue.
			if (queueName == null)
			{
				if (selectedTab.equals(TAB_PUBLIC_INBOXES))
				{
					super.render(w);
				}
				else if (selectedTab.equals(TAB_MY_INBOX))
				{
					Integer count = (Integer)getModuleProperty("myInboxCount");
					if (count != null && count.intValue() > 1)
					{
						super.render(w);
					}
				}
			}
		}
		else
		{
			WcmString text1 = new WcmString(locale, "server.TasksNavigation.notConfigured",
				"EProcess Router Administrator is not configured.");
			WcmString text2 = new WcmString(locale, "server.TasksNavigation.workflowServices",
				"Workflow Services must be installed and the Router Administration program configured.");
			WcmString text3 = new WcmString(locale, "server.TasksNavigation.bootstrpPropers",
				"Also, the bootstrap.properties file must be updated (eProcess=run).");
			w.write("<br>");
			w.write("<table width='100%' cellspacing='0' border='0'cellpadding='3'>");
			w.write("<tr><td class='wcmNavigationText'>" + text1 + "</td></tr>");
			w.write("<tr><td class='wcmNavigationText'>"+ text2 + "</td></tr>");
			w.write("<tr><td class='wcmNavigationText'>"+ text3 + "</td></tr>");
			w.write("</table>");
		}
    }
    
	protected void selectTab(String selectedTab) throws Exception {
		// Stored first because selectQueue reads queueTab to decide on the ActiveWorkflows
		// refresh.
		edp.setModuleProperty("queueTab", selectedTab);
		String[] sUserQueueNames = null;
		int cnt = 0;
		Document documentXML = null;
		if(selectedTab.equals(TAB_MY_INBOX)) {
			sUserQueueNames = edp.fetchUserQueueNames(false);
			if(sUserQueueNames != null)
			{
				for (int i = 0; i < sUserQueueNames.length; i++)
				{
					if (performTranslation)
					{
						// With translation, names are mapped to authored names before an exact
						// comparison with "Tracker". The user's display name for the tracker is
						// kept for the Task Tracker tab.
						String authoredQueue = eProcessMultilingualUtil.getQueueAuthoredName(sUserQueueNames[i]);
						if(!authoredQueue.equals(sTracker))
						{
							cnt++;
						}
						else
						{
							localizedTracker = sUserQueueNames[i];
						}
					}
					else
					{
						if(!sUserQueueNames[i].equalsIgnoreCase(sTracker))
						{
							cnt++;
						}
					}
				}
				if(cnt > 1)
				{
					if (performTranslation)
					{
						documentXML = (Document)eProcessMultilingualUtil.getUserQueuesTranslated(false);
					}
					else
					{
						documentXML = (Document)edp.getUserQueues(false);
					}
					setColumns(3);
					// Passing a null name clears the selection so the list is rendered.
					// ClearFilter is left untouched.
					selectQueue(null, null, null, null);
					setModuleProperty("myInboxCount", new Integer(cnt));
				}
				else
				{
					// Only the inbox is accessible to this user.
					if (performTranslation)
					{
						// The five-argument form keeps the localized inbox name. The four-argument
						// form uses the authored name as the localized one.
						selectQueue(USER_QUEUE, sInbox, localizedInbox, null, null);
					}
					else
					{
						selectQueue(USER_QUEUE, sInbox, null, null);
					}
				}
			}
		} 
		else if (selectedTab.equals(TAB_PUBLIC_INBOXES)) 
		{
			if (performTranslation)
			{
				documentXML = (Document)eProcessMultilingualUtil.getPublicQueuesTranslated(false);
			}
			else
			{
				documentXML = (Document)edp.getPublicQueues(false);
			}
			setColumns(3);
			// Select no queue
			selectQueue(null, null, null, null);
		} 
		else if(selectedTab.equals(TAB_ACTIVE_WORKFLOWS)) 
		{
			// ActiveWorkflows uses its own queue type instead of USER_QUEUE.
			selectQueue("ActiveWorkflows", sActiveWorkflows, null, null);
		}
		else if(selectedTab.equals(TAB_TASK_TRACKER))
		{
			if (performTranslation)
			{
				selectQueue(USER_QUEUE, sTracker, localizedTracker, null, null);
			}
			else
			{
				selectQueue(USER_QUEUE, sTracker, null, null);
			}
		}
		// A tab switch always returns to page 1. An unknown tab id leaves no queue change and no
		// list data.
		setCurrentPage(1);
		setXML(documentXML);
	}

	public void onReset(GlobalEvent evt) throws Exception {
		Boolean clear = Boolean.TRUE;
		edp.setModuleProperty("ClearFilter", clear);
	}
	
	public void onSelectTab(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String selectedTab = request.getParameter("tab");
		selectTab(selectedTab);
	}
    
	public void onSelectTab(GlobalEvent globalEvent) throws Exception {
		// nodeId must be present. Only "tasks_0" to "tasks_3" select a tab, and other ids are
		// ignored.
		String nodeId = globalEvent.request.getParameter("nodeId");
		String substring = "tasks_";
    	String selectedTab = null;
    	for (int i = 0; i < 4; i++) {
			if (nodeId.equals(substring +i)) {
				selectedTab = String.valueOf(i);
				break;
			}
		}
		if(selectedTab != null) {
			selectTab(selectedTab);
		}
	}
    
    /**
     * Handle the Select event to select a queue.
     *
     * @param request The request from the browser.
     * @param response The destination to write the response.
     * @throws Exception This method throws all exceptions.
     */
    public void onSelect(HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
		queueType = request.getParameter("queueType");
		queueName = WcmEncodingUtil.decodeLabel(request.getParameter("queueName"));
		queueNameLocalized = WcmEncodingUtil.decodeLabel(request.getParameter("queueNameLocalized"));
		wobNum = request.getParameter("wobNum");
		subject = WcmEncodingUtil.decodeLabel(request.getParameter("subject"));
		// An empty name still counts as a selection in selectQueue, so filters are cleared. A null
		// name would clear the selection instead.
		if(queueName == null) {
			queueName = "";
		}
		selectQueue(queueType, queueName, queueNameLocalized, wobNum, subject);
    }

    /**
     * Handle the SelectQueues event to clear the queue selection.
     *
     * @param request The request from the browser.
     * @param response The destination to write the response.
     * @throws Exception This method throws all exceptions.
     */
    public void onSelectQueues(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Returns to the list view and asks the provider to refresh.
		selectQueue(null, null, null, null);
		edp.setModuleProperty("refresh", Boolean.TRUE);
    }

    /** Select the queue */
    private void selectQueue(String queueType, String queueName, String wobNum, String subject) throws Exception 
	{
		// Uses the queue name as its own localized name.
		selectQueue(queueType, queueName, queueName, wobNum, subject);
    }

    /** Select the queue */
    private void selectQueue(String queueType, String queueName, String localizedQueueName, String wobNum, String subject) throws Exception
	{
		// Only a real selection clears the filter and class properties. A null name just clears
		// the stored selection.
		if (queueName != null)
		{
			Boolean clear = Boolean.TRUE;
			edp.setModuleProperty("ClearFilter", clear);
			edp.resetClassProperties(true);
	    	String selectedTab = (String)edp.getModuleProperty("queueTab");
	    	if (selectedTab != null && selectedTab.equals(TAB_ACTIVE_WORKFLOWS))
			{
				edp.setModuleProperty("refresh", Boolean.TRUE);
			}
		}
		// All five properties are always written, so null arguments erase earlier values.
		edp.setModuleProperty("queueType", queueType);
        edp.setModuleProperty("queueName", queueName);
		edp.setModuleProperty("queueNameLocalized", localizedQueueName);
        edp.setModuleProperty("wobNum", wobNum);
        edp.setModuleProperty("subject", subject);
    }
    
	/**
	 * Returns the pathview of this navigation.
	 */
	public PathView getPathView() 
	{
		return pathView;
	}

	/**
	 * Returns the toolbar of this navigation.
	 */
	public ToolBar getToolBar() 
	{
		return toolBar;
	}
	
	public WcmAnchorTree getTree()
	{
		return treeModule;
	}

	public void setTree(WcmAnchorTree tree)
	{
		treeModule = tree;
	}
}
