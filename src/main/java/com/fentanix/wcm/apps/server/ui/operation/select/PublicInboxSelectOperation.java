/*
 * Builds a page for picking a public queue on top of the tasks navigation. The constructor creates
 * the text link bar and task list view, initialize creates the toolbar and registers all three as
 * children, onStartPage fills them and render writes them out. onStartPage reads queueName and
 * queueType from the process data provider's module properties and, when a queue type is stored,
 * adds a toolbar anchor that fires the SelectQueue event with both values. onSelectQueue and
 * onCancelSelect answer those events, returning the choice or a cancellation through
 * IntegrationUtil.
 */
package com.fentanix.wcm.apps.server.ui.operation.select;

import com.fentanix.portal.apps.server.ui.portlet.publicQueue.WcmPublicQueueEdit;
import com.fentanix.wcm.apps.server.presentation.ui.ToolBar;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.list.TasksListView;
import com.fentanix.wcm.apps.server.ui.nav.TasksNavigation;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PublicInboxSelectOperation
	extends TasksNavigation
{
	protected WcmTextLinksBar textBar;
	protected TasksListView listView;
	protected WcmPublicQueueEdit parent;

	public PublicInboxSelectOperation()
	{
		textBar = new WcmTextLinksBar();

		listView = new TasksListView();
	}

	public void initialize()
		throws Exception
	{
		super.initialize();

		// toolBar is an inherited field that exists only after initialize, so onStartPage, which
		// adds an anchor to it, depends on initialize having run first.
		toolBar = new ToolBar();
		addChild(toolBar, "toolBar");

		addChild(textBar, "textBar");
		addChild(listView, "listView");
	}

	public void onSelectQueue(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		// The name arrives encoded because onStartPage builds the event URL with encodeLabel, and
		// decodeLabel turns it back into the plain name; queueType is used as sent.
		String queueName = WcmEncodingUtil.decodeLabel(request.getParameter("queueName"));
		String queueType = request.getParameter("queueType");

		// A response is sent only for a client window; for any other window this handler does
		// nothing.
		if (IntegrationUtil.isClientWindow(getController()))
		{
			// The keys match the query names used in the SelectQueue URL built by onStartPage, so
			// the values go back under the names they arrived with.
			Map parameterMap = new HashMap();
			parameterMap.put ("queueName", queueName);
			parameterMap.put ("queueType", queueType);

			ResponseCall response2 = IntegrationUtil.createResponseCall(getController(), parameterMap);
			IntegrationUtil.sendResponse(getController(), response2);
		}
	}

	public void onCancelSelect(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		if (IntegrationUtil.isClientWindow(getController()))
		{
			IntegrationUtil.sendCancelledResponse(getController());
		}
		else {
			getController().closeWindow();
		}
	}

	public void onStartPage(HttpServletRequest request, HttpServletResponse response)
		throws Exception
	{
		WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider)
			queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		eProcessDataProvider.setModuleProperty("queueTab","1");
		String queueType = (String)eProcessDataProvider.getModuleProperty("queueType");

		// With no stored queue type, no Select anchor is added and the page offers only the Cancel
		// link.
		if (queueType != null)
		{
			String queueName = (String)eProcessDataProvider.getModuleProperty("queueName");
			String encodedName = WcmEncodingUtil.encodeLabel(queueName);
			// For a queue type of 2, the extra query is queueName=<encoded name>&queueType=2,
			// which onSelectQueue later reads and decodes.
			String urlAttr = getEventUrl("SelectQueue", "queueName=" + encodedName + "&" + "queueType" + "=" + queueType);

			toolBar.addAnchor(
				urlAttr,
				new WcmString("portal.WcmPublicQueueEditView.SelectQueue", "Select {0}", queueName),
				getBasePath() + "/images/action/SelectContainer16.gif",
				new WcmString("portal.PublicInboxSelectOperation.SelectTooltip", "Select this public queue for viewing in the portlet")
			);
		}

		textBar.addItem(
			new WcmString("server.WcmPublicQueueEditNav.exitMessage", "To exit Select Queue, click {0}Cancel{1}"),
			getEventUrl("CancelSelect")
		);

		// All XSL parameters are set before the superclass's onStartPage is called, which happens
		// last.
		setXSLParameter("basePath", getBasePath());

		listView.setXSLParameter("baseIconUrl", getBasePath() + "/");
		listView.setXSLParameter("showInfoLink", false);
		listView.setXSLParameter("disableLabelLinks", true);

		super.onStartPage(request, response);
	}

	public void render(Writer w)
		throws Exception
	{
		// The output is one full-width table cell holding, in order, the stylesheet link, the
		// superclass output, the task list, a line break and the Cancel text bar.
		w.write("<table width='100%'><tr><td>");
		w.write("<link rel='stylesheet' href='" + getBasePath() + "/css/Wcm.css' type='text/css'>\n");
		super.render(w);
		listView.renderJSP(w);
		w.write("<br>\n");
		textBar.renderJSP(w);
		w.write("</td></tr></table>");
	}
}
