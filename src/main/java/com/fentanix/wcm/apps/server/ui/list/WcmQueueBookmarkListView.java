package com.fentanix.wcm.apps.server.ui.list;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This WcmXSLModule is an extention of TasksListView that can display a single workflow queue or the "My Inbox"
 * queue.
 */
public class WcmQueueBookmarkListView extends TasksListView {
	protected static WcmString wsInbox = new WcmString("server.WcmQueueBookmarkListView.inbox",
			"My Inbox");
	protected static WcmString wsActiveWorkflows = new WcmString(
			"server.WcmQueueBookmarkListView.activeWorkflows", "My Active Workflows");
	private PathView path = new PathView();
	private String queueName;
	private String localizedQueueName;
	private String queueType;
	private WcmEProcessDataProvider ep;

    /**
     * Initialization of the component.
     */
	public void initialize() throws Exception {
		WcmController c = getController();
		// In a client integration window the queue comes from the command's request map; otherwise
		// it comes from page parameters.
		if (IntegrationUtil.isClientWindow(c)) {
			CommandCall cc = IntegrationUtil.getCommandCall(c);
			WcmRequestMap requestMap = cc.getCommandRequestMap();
			queueName = requestMap.getParameter("queueName");
			queueType = requestMap.getParameter("queueType");
		} else {
			queueName = c.getPageParameter("queueName");
			queueType = c.getPageParameter("queueType");
		}
		ep = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		// Clears any pending refresh property before super.initialize() runs.
		ep.setModuleProperty("refresh", null);
		addChild(path, "path");
		super.initialize();

		// Empty names and "ActiveWorkflows" get no localized name, so localizedQueueName stays
		// null for them.
		if (queueName != null && !queueName.equals("") && !queueName.equals("ActiveWorkflows")) {
			EProcessMultilingualUtil eProcessMultilingualUtil = new EProcessMultilingualUtil(ep,
					locale);
			localizedQueueName = eProcessMultilingualUtil.getQueueLocalizeddName(queueName);
		}
	}

    /**
     * On Refresh event handler.
     *
     * @param request the request object
     * @param response the response object
     */
	public void onRefresh(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The breadcrumb root links to this event; it resets the provider's class properties.
		ep.resetClassProperties(true);
	}

    /**
     * On Start Page event handler.
     *
     * @param request the request object
     * @param response the response object
     */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// These are set before super.onStartPage so the inherited list loads this queue. A null
		// localized name is stored as given.
		ep.setModuleProperty("queueType", queueType);
		ep.setModuleProperty("queueName", queueName);
		ep.setModuleProperty("queueNameLocalized", localizedQueueName);
		super.onStartPage(request, response);
	}

    /**
     * Component rendering method. Called from the parent document and used
     * to output component's start tags, content, and end tags.
     *
     * @param w the writer for generating output
     */
	public void render(Writer w) throws Exception {
		WcmAnchor root;
		// Requires queueType to be set. "User" shows My Inbox, "ActiveWorkflows" shows My Active
		// Workflows, and any other type shows the localized queue name.
		if (queueType.equals("User"))
			root = new WcmAnchor(getEventUrl("Refresh"), wsInbox.toString(locale));
		else if (queueType.equals("ActiveWorkflows"))
			root = new WcmAnchor(getEventUrl("Refresh"), wsActiveWorkflows.toString(locale));
		else
			root = new WcmAnchor(getEventUrl("Refresh"), localizedQueueName);
		path.addAnchor(root);
		path.render(w);
		w.write("<br>\n");
		super.render(w);
	}
}
