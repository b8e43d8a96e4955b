/*
 * Builds a two-panel information screen for one work object: a properties panel and a milestones
 * panel, both given the same eProcess data provider. initialize reads the work object number, the
 * queue label and an optional workflow number from page parameters, stores the work object number
 * and decoded queue name on the provider, and registers the panels. On each request, onStartPage
 * fetches the step element when a queue is named, or the roster element otherwise. From it,
 * onStartPage adds the subject and step name to the path view, a workflow tracker action when one
 * applies, and a delete action in tracker mode. onExit either answers a web-based window with a
 * cancel or clears the provider's class properties.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.ui.list.WcmMilestonesListView;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.awt.Dimension;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class WcmMilestoneInfo extends WcmInfoModule {
	/**
	 * Localizable strings; each pairs a resource key with default English text, and in
	 * wsExitMessage the placeholders {0} and {1} surround the word Exit.
	 */
	private static final WcmString wsTitle = new WcmString(
			"server.WcmMilestoneInfo.MilestoneInformation",
			"Milestone Information");
	private static final WcmString wsProperties = new WcmString(
			"server.WcmMilestoneInfo.PropertiesView", "Properties");
	private static final WcmString wsMilestones = new WcmString(
			"server.WcmMilestoneInfo.MilestonesView", "Milestones");
	private static final WcmString wsEmptySubject = new WcmString(
			"server.WcmMilestoneInfo.UndefinedSubject",
			"[undefined subject]");
	private static final WcmString wsEmptyStepName = new WcmString(
			"server.WcmMilestoneInfo.UndefinedStepName",
			"[undefined step name]");
	private static final WcmString wsMyActiveWorkflowList = new WcmString(
			"server.WcmMilestoneInfo.MyActiveWorkflowList",
			"My Active Workflow List");
	private static final WcmString wsExitMessage = new WcmString(
			"server.WcmMilestoneInfo.ExitMessage",
			"To exit Milestone Information, click {0}Exit{1}");

	/**
	 * The same provider instance is handed to both panels and holds the wobNum and queueName class
	 * properties set in initialize.
	 */
	private WcmEProcessDataProvider eProcessDataProvider;
	private EProcessMultilingualUtil eProcessMultilingualUtil = null;
	private WcmController controller;
	private WcmQueuePropsInfoPage queuePropsInfoPage;
	private WcmMilestoneInfoPage milestoneInfoPage;
	private String wobNum;
	/**
	 * Queue label exactly as received in the queueName page parameter; queueName holds its decoded
	 * form, while the tracker and delete URLs use this encoded value.
	 */
	private String encodedQueue;
	private String queueName;
	private String workflowNum;
	/**
	 * Work object number for the tracker when a workflowNumber parameter was given; it is set in
	 * onStartPage and stays on the instance between calls.
	 */
	private String wobNumForTracker;
	private Locale locale;
	
	public WcmMilestoneInfo() {
		super();
	}

	/**
	 * Must run before onStartPage and onExit, which use the controller, provider, locale and
	 * parameters set here.
	 */
	public void initialize() throws Exception {
		// Get queue parameters
		eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		controller = getController();
		locale = controller.getClientLocale();
		
		// Built with the client locale; onStartPage fetches the translated step or roster element
		// through it.
		eProcessMultilingualUtil = new EProcessMultilingualUtil(eProcessDataProvider, locale);
		
		wobNum = controller.getPageParameter("wobNum");
		encodedQueue = controller.getPageParameter("queueName");

		workflowNum = controller.getPageParameter("workflowNumber");

		// Only wobNum is required; a missing queueName selects the roster-element path in
		// onStartPage, and a missing workflowNumber skips the workflow-number lookup.
		if (wobNum == null) {
			throw new WcmException(locale,
					"server.WcmMilestoneInfo.NoWorkObjectNumber",
					"No work object number.");
		}

		// decode queue label
		queueName = WcmEncodingUtil.decodeLabel(encodedQueue);

		// Save queue parameters in data provider
		eProcessDataProvider.setClassProperty("wobNum", wobNum);
		eProcessDataProvider.setClassProperty("queueName", queueName);
		
		// set title to be WCM Milestone Information
		setMultiPanelModuleTitle(wsTitle);

		// Set Exit Text
		setExitLinkText(wsExitMessage);

		// Create "Properties" information page
		queuePropsInfoPage = new WcmQueuePropsInfoPage();
		queuePropsInfoPage.setName("WcmQueuePropsInfo");
		queuePropsInfoPage.addDataProvider(eProcessDataProvider);
		queuePropsInfoPage.setRenderInstructions(false);
		addPanel(queuePropsInfoPage, wsProperties, wsProperties);

		// Create "Milestones" information page
		milestoneInfoPage = new WcmMilestoneInfoPage();
		milestoneInfoPage.setName("WcmMileStoneInfo");
		// The milestones panel is configured before addPanel: the tracker view type and event
		// level 99 are passed straight through to its list view.
		milestoneInfoPage.setMilestoneViewType(WcmMilestonesListView.TRACKER_VIEW);
		milestoneInfoPage.setEventLevel(99);
		milestoneInfoPage.addDataProvider(eProcessDataProvider);
		addPanel(milestoneInfoPage, wsMilestones, wsMilestones);
		
		// Parent initialization runs last, after both panels have been added.
		super.initialize();
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String returnURL = controller.getPageParameter("returnUrl");
		Document documentXML = null;

		/*
		 * Get Subject. Method depends on whether this is a roster element or
		 * the step element.
		 */
		try {
			// A non-empty queue name selects the step element; a null or empty one selects the
			// roster element, which receives the same queue name.
			if (queueName != null && queueName.length() > 0)
				documentXML = (Document) eProcessMultilingualUtil.getStepElementTranslated(queueName,
						wobNum, true, false);
			else
				documentXML = (Document) eProcessMultilingualUtil.getRosterElementTranslated(queueName,
						wobNum, true, false);
		} catch (WcmException e) {
			// The error message points the user back to the named queue, or to My Active Workflow
			// List when no queue was given.
			String linkName = queueName;
			if (queueName == null || queueName.length() == 0) {
				linkName = wsMyActiveWorkflowList.toString();
			}
			String key = e.getKey();
			// Only the two lookup-failure keys become the "no longer available" message carrying
			// wobNum; any other WcmException, including one with a null key, is rethrown
			// unchanged.
			if (key != null
					&& (key
							.equals("toolkit.WcmEProcessDataProvider.UnableRosterElement") || key
							.equals("toolkit.WcmEProcessDataProvider.UnableStepElement"))) {
				WcmException we = new WcmException(locale,
						"server.WcmMilestoneInfo.WorkItemNotAvailable",
						"The task is no longer available; it might have already been processed. Return and refresh the {0}.(wob number:{1})",
						linkName, wobNum);
				// With a returnUrl parameter the error's return link goes there, encoded with the
				// window id; otherwise the return link closes the browser window.
				if (returnURL != null) {
					we.setReturnUrl(WcmUi.encodeWindowId(controller
							.getWindowId(), returnURL));
				} else {
					we.setReturnUrl("javascript:window.close()");
				}
				throw we;
			} else {
				throw e;
			}
		}
		// If the lookup returns null without throwing, no subject or step anchors are added.
		if (documentXML != null) {
			String eventURL = getEventUrl();

			String[] sSubject = null;
			// Step elements give the subject by authored parameter name, roster elements as a
			// Field whose Name attribute is F_Subject; only the first returned value is shown.
			if (queueName != null && queueName.length() > 0)
				sSubject = eProcessDataProvider.getParameterValuesByAuthoredName(
						documentXML, "F_Subject"); // name for property
			else
				sSubject = eProcessDataProvider.getValuesByAttName(documentXML, "Name",
						"F_Subject", "RosterElement/Fields/Field"); // name for
			// property

			WcmAnchor subjectAnchor;
			if (sSubject != null) {
				subjectAnchor = new WcmAnchor(eventURL, new WcmString(locale,
						"server.WcmMilestoneInfo.subject", "{0}", sSubject[0]));
			} else {
				subjectAnchor = new WcmAnchor(eventURL, wsEmptySubject.toString(locale));
			}
			subjectAnchor.setDisabled(true);
			getPathView().addAnchor(subjectAnchor);

			// The step name is read only on the step-element path, so roster elements get a
			// subject anchor alone.
			if (queueName != null && queueName.length() > 0) {
				String stepName = eProcessDataProvider.getStepElementAttribute(documentXML,
						"StepName");
				WcmAnchor stepAnchor;
				if (stepName.length() > 0) {
					stepAnchor = new WcmAnchor(eventURL, new WcmString(locale,
							"server.WcmMilestoneInfo.stepName", "{0}",
							stepName));
				} else {
					stepAnchor = new WcmAnchor(eventURL,
							wsEmptyStepName.toString(locale));
				}
				stepAnchor.setDisabled(true);
				getPathView().addAnchor(stepAnchor);
			}
		}

		// A workflowNumber, when present, is mapped to the work object number the tracker opens.
		if (workflowNum != null) {
			wobNumForTracker = eProcessDataProvider.getWobNumber(workflowNum);
		}

		// Add WorkflowTracker action
		String trackerUrl = null;
		// Three tracker cases are checked in order: a work object number from workflowNumber, with
		// the literal Tracker as first argument; a queue whose name starts with Tracker, passing
		// the encoded queue label and wobNum; or, with no queue, a roster element whose
		// CurrentQueueName starts with Tracker. Width and height go in as strings, so 800 by 600
		// ends the call with '800','600'). If no case matches, no tracker button is added.
		if (wobNumForTracker != null) {
			Dimension trackerDimension = eProcessDataProvider
					.getTaskTrackerDimension();
			// Each value placed inside the quoted JavaScript arguments goes through
			// escapeScriptString, so quotes in it cannot end the string literal.
			trackerUrl = new StringBuffer().append(
					"javascript:displayTrackerAssignment(" + "'Tracker', '")
					.append(escapeScriptString(wobNumForTracker)).append("','").append(
							String.valueOf(trackerDimension.width)).append(
							"','").append(
							String.valueOf(trackerDimension.height)).append(
							"')").toString();
		} else if (queueName != null && queueName.startsWith("Tracker")) {
			Dimension trackerDimension = eProcessDataProvider
					.getTaskTrackerDimension();
			trackerUrl = new StringBuffer().append(
					"javascript:displayTrackerAssignment('").append(
					escapeScriptString(encodedQueue)).append("', '").append(escapeScriptString(wobNum)).append("','")
					.append(String.valueOf(trackerDimension.width)).append(
							"','").append(
							String.valueOf(trackerDimension.height)).append(
							"')").toString();
		} else if (queueName == null || queueName.length() == 0) {
			// Reached only when queueName is null or empty, so documentXML here is the roster
			// element fetched above.
			String currentQueueName = eProcessDataProvider.getAttNameValueByAttName(
					documentXML, "CurrentQueueName", "RosterElement");
			if (currentQueueName != null
					&& currentQueueName.startsWith("Tracker")) {
				Dimension trackerDimension = eProcessDataProvider.getTaskTrackerDimension();
				trackerUrl = new StringBuffer().append(
						"javascript:displayTrackerAssignment('").append(
						escapeScriptString(currentQueueName)).append("', '").append(escapeScriptString(wobNum))
						.append("','").append(
								String.valueOf(trackerDimension.width)).append(
								"','").append(
								String.valueOf(trackerDimension.height))
						.append("')").toString();
			}
		}
		if (trackerUrl != null) {
			WcmIconAnchor tracker = new WcmIconAnchor(trackerUrl,
					WcmCommandString.OPEN_TRACKER, "images/action/Status16.gif", locale);
			tracker.setToolTip(WcmCommandString.OPEN_TRACKER);
			tracker.setAltImageLabel(WcmCommandString.OPEN_TRACKER);
			addActionButton(tracker);
		}

		// In tracker mode, add a delete action that returns to the tracker
		String mode = controller.getPageParameter("mode");
		// The match ignores case, so mode=tracker also adds the Delete button.
		if (mode != null && mode.equalsIgnoreCase("Tracker")) {
			// The delete page gets returnUrl set to this module's base URL, the still-encoded
			// queueName, and subject set to the encoded label of the path view's first anchor;
			// targetUrl, the URL-encoded returnUrl parameter, is appended outside the getPageUrl
			// call.
			String deleteURL = new StringBuffer().append(
					getPageUrl("operations/WcmDeleteElement.jsp",
							new StringBuffer().append("returnUrl=").append(
									getBaseUrl()).append("&").append(
									"queueName").append(
									"=").append(encodedQueue).append("&")
									.append("subject")
									.append("=").append(
											WcmEncodingUtil.encodeLabel(getPathView()
													.getAnchor(0).getLabel()))
									.toString())).append("&").append(
					"targetUrl").append("=").append(
					WcmEncodingUtil.encodeURL(returnURL)).toString();

			WcmIconAnchor delete = new WcmIconAnchor(deleteURL,
					WcmCommandString.DELETE, "images/action/Delete16.gif",locale);
			addActionButton(delete);
		}

		super.onStartPage(request, response);
	}

	/**
	 * A web-based window gets a cancelled response and returns without the parent exit handling;
	 * otherwise the provider's class properties are reset before the parent exit runs.
	 */
	public void onExit(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		if (IntegrationUtil.isWebBasedWindow(controller)) {		
			IntegrationUtil.sendCancelledResponse(controller);
			return;
		} else {
			eProcessDataProvider.resetClassProperties(false);
		}

		super.onExit(request, response);
	}

	public WcmQueuePropsInfoPage getQueuePropsInfoPage() {
		return queuePropsInfoPage;
	}

	public WcmMilestoneInfoPage getMilestoneInfoPage() {
		return milestoneInfoPage;
	}

	private static String escapeScriptString(String value) {
		if (value == null) {
			return value;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || "\\'\"<>&%".indexOf(c) >= 0) {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
