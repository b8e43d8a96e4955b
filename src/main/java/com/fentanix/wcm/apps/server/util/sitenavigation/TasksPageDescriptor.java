/*
 * Registers four fixed page views for the tasks tab at configuration time, keyed tasks_0 to
 * tasks_3 in the order My Inbox, Public Inboxes, My Active Workflows, Task Tracker. Each view's
 * URL is a SelectTab event on rootURL whose nodeId equals the view key. Labels are localized once,
 * for the controller's locale, when each view is added.
 */
package com.fentanix.wcm.apps.server.util.sitenavigation;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.ui.WcmAnchorTree;
import com.fentanix.wcm.toolkit.util.WcmString;

public class TasksPageDescriptor extends WorkplacePageDescriptor
{
	/* WcmStrings needed for the anchors in the tree */
	public static final WcmString wsMyInbox = new WcmString(
			"server.TasksNavigation.MyInbox", "My Inbox");

	public static final WcmString wsPublicInboxes = new WcmString(
			"server.TasksNavigation.PublicInboxes", "Public Inboxes");

	public static final WcmString wsActiveWorkflows = new WcmString(
			"server.TasksNavigation.ActiveWorkflows", "My Active Workflows");

	public static final WcmString wsTaskTracker = new WcmString(
			"server.TasksNavigation.TaskTracker", "Task Tracker");

	public static final String TAB_ID = "tasks";

	/**
	 * Views are appended to the inherited list, so this is meant to run once per descriptor; a
	 * second call would add each view again.
	 */
	public void configurePage(WcmController controller,
			WcmAnchorTree treeModule) throws Exception
	{
		String selectTab = new StringBuffer().append(rootURL).append(
				"?eventName=SelectTab&nodeId=").toString();
		
		addViewInfo(controller, TAB_ID+"_"+"0", wsMyInbox,
				new StringBuffer().append(selectTab).append(
						TAB_ID +"_"+ "0").toString());

		addViewInfo(controller, TAB_ID+"_"+"1", wsPublicInboxes,
				new StringBuffer().append(selectTab).append(
						TAB_ID +"_"+ "1").toString());

		addViewInfo(controller, TAB_ID+"_"+"2", wsActiveWorkflows,
				new StringBuffer().append(selectTab).append(
						TAB_ID +"_"+ "2").toString());

		addViewInfo(controller, TAB_ID+"_"+"3", wsTaskTracker,
				new StringBuffer().append(selectTab).append(
						TAB_ID+"_" + "3").toString());
	}
}
