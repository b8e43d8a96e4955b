/*
 * Runs the launch step of a workflow as a multi-panel info module with four tabs: general info,
 * attachments, data fields and workflow groups. initialize reads the launch parameters, or
 * restores them from module properties on later requests, and builds the panels around one shared
 * eProcess data provider. onStartPage builds a translated workflow document and from it fills the
 * path anchors, the instructions and the text-link bar. onLaunch saves and validates the panels,
 * dispatches the step element, then answers the integration caller or redirects. The close
 * handlers clean up and leave through the return URL that initialize stored as the window property
 * launcher.returnurl.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.WcmInfoModule;
import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** 
 * This module is the entry point for the Launch Workflow Step.
 */

public class WcmLaunchProcessorInfo extends WcmInfoModule {

	/**
	 * Localized labels, each given as a key and a default text; the messages holding {0} and {1}
	 * are added to textLinksBarModule together with a URL in onStartPage.
	 */
	private final static WcmString wsTitle = new WcmString(
			"server.WcmLaunchProcessorInfo.launchStep", "Launch Step"); //$NON-NLS-N$
	private final static WcmString wsGeneralInfo = new WcmString(
			"server.WcmLaunchProcessorInfo.GeneralInfo", "General"); //$NON-NLS-N$
	private final static WcmString wsAttachments = new WcmString(
			"server.WcmLaunchProcessorInfo.Attachments", "Attachments"); //$NON-NLS-N$
	private final static WcmString wsDataFields = new WcmString(
			"server.WcmLaunchProcessorInfo.DataFields", "Data Fields"); //$NON-NLS-N$
	private final static WcmString wsWorkflowGroups = new WcmString(
			"server.WcmLaunchProcessorInfo.WorkflowGroups", "Workflow Groups"); //$NON-NLS-N$
	private final static WcmString wsInstructions = new WcmString(
			"server.WcmLaunchProcessorInfo.Instructions",
			"There are no instructions to display."); //$NON-NLS-N$
	private final static WcmString wsEmptySubject = new WcmString(
			"server.WcmLaunchProcessorInfo.UndefinedSubject",
			"[undefined subject]"); //$NON-NLS-N$
	private final static WcmString wsEmptyStepName = new WcmString(
			"server.WcmLaunchProcessorInfo.UndefinedStepName",
			"[undefined step name]"); //$NON-NLS-N$
	private final static WcmString wsAddNewMessage = new WcmString(
			"server.WcmLaunchProcessorInfo.AddNewMessage",
			"To add a new item, click {0}Add New{1}"); //$NON-NLS-N$
	private final static WcmString wsAddUNCMessage = new WcmString(
			"server.WcmLaunchProcessorInfo.AddUNCMessage",
			"To add a new UNC/URL item, click {0}Add New UNC/URL{1}"); //$NON-NLS-N$
	private final static WcmString wsLaunchMessage = new WcmString(
			"server.WcmLaunchProcessorInfo.launchMessage",
			"To launch Task Step, click {0}Launch{1}"); //$NON-NLS-N$
	private final static WcmString wsCloseMessage = new WcmString(
			"server.WcmLaunchProcessorInfo.closeMessage",
			"To exit Launch Step, click {0}Close{1}"); //$NON-NLS-N$
	private final static WcmString wsCommandLaunched = new WcmString(
			"server.WcmLaunchProcessorInfo.commandLaunched",
			"The selected workflow has been launched."); //$NON-NLS-N$

	/**
	 * Set in initialize and used by onStartPage and the event handlers; the panels and
	 * eProcessUtil are given this same data provider instance.
	 */
	private WcmEProcessDataProvider eProcessDataProvider;
	private EProcessMultilingualUtil eProcessMultilingualUtil;
	private WcmEProcessUtil eProcessUtil;

	/**
	 * Global step-element state, fetched in initialize after setKey and fetched again in
	 * onStartPage if still null; it carries Fields.modified and attachmentName between requests.
	 */
	private WcmStepElementState stepElementState = null;

	private WcmGeneralStepInfoPage generalInfoPage;
	private WcmAttachmentInfoPage attachmentInfoPage;
	private WcmFieldInfoPage fieldInfoPage;
	private WcmGroupInfoPage groupInfoPage;

	/**
	 * Read from page parameters when a launch starts and restored from module properties on later
	 * requests; propertyMap is never stored as a module property, so it comes only from the
	 * current request.
	 */
	private String workflowVersion;
	private String attachmentId;
	private String subject;
	private String propertyMap;

	private Locale locale;

	public void initialize() throws Exception {

		// Retrieve the data providers of the project module
		eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		// The state key is registered with this module before the global instance is fetched.
		WcmStepElementState.setKey("_stepElemenetState.LaunchProcessor", this);
		stepElementState = WcmStepElementState
				.getGlobalInstance(eProcessDataProvider);

		WcmController controller = this.getController();
		// The BannerClose global event is handled by onBannerClose, which routes to onClose.
		subscribeGlobalEvent("BannerClose");
		locale = controller.getClientLocale();
		eProcessMultilingualUtil = new EProcessMultilingualUtil(
				eProcessDataProvider, locale);
		// The helper is built only while the field is null, so a repeated initialize on the same
		// instance keeps the first one; it is registered with the controller and given both data
		// providers.
		if (eProcessUtil == null) {
			eProcessUtil = new WcmEProcessUtil();
			eProcessUtil.setName("WcmEProcessUtilLaunch");
			controller.registerModule(eProcessUtil);
			eProcessUtil.addDataProvider(eProcessDataProvider);
			eProcessUtil.addDataProvider(authoringDataProvider);
		}

		// returnUrl is used as given, while the other three parameters pass through decodeLabel.
		String returnUrl = controller.getPageParameter("returnUrl");
		workflowVersion = WcmEncodingUtil.decodeLabel(controller
				.getPageParameter("workflowVersion"));
		attachmentId = WcmEncodingUtil.decodeLabel(controller
				.getPageParameter("attachmentId"));
		subject = WcmEncodingUtil.decodeLabel(controller
				.getPageParameter("subject"));
		propertyMap = WcmEncodingUtil.decodeLabel(controller
				.getNewPageParameter("propertyMap"));
		// A non-empty workflowVersion marks a fresh launch: its values are saved as module
		// properties. The return URL is stored only when it is non-empty and a local target;
		// otherwise launcher.returnurl is not written here.
		if (workflowVersion != null && workflowVersion.length() > 0) {
			setModuleProperty("workflowVersion", workflowVersion);
			setModuleProperty("attachmentId", attachmentId);
			setModuleProperty("subject", subject);
			if (returnUrl != null && returnUrl.length() > 0 && controller.isLocalTarget(returnUrl)) {
				setWindowProperty("launcher.returnurl", returnUrl, false);
			}
		} else {
			// On later requests the parameters are absent, so the values saved at launch are read
			// back; any that were never saved come back as null.
			workflowVersion = (String) getModuleProperty("workflowVersion");
			attachmentId = (String) getModuleProperty("attachmentId");
			subject = (String) getModuleProperty("subject");
		}

		setMultiPanelModuleTitle(wsTitle);
		setDisplayDefaultButtons(false);

		// The panels are added in the order general, attachments, fields, groups, each built with
		// 2 and sharing the eProcess data provider.
		generalInfoPage = new WcmGeneralStepInfoPage(2);
		generalInfoPage.addDataProvider(eProcessDataProvider);
		generalInfoPage.setName("WcmGeneralInfoPage");
		addPanel(generalInfoPage, wsGeneralInfo, wsGeneralInfo);

		attachmentInfoPage = new WcmAttachmentInfoPage(2);
		attachmentInfoPage.addDataProvider(eProcessDataProvider);
		attachmentInfoPage.setName("WcmAttachmentInfoPage");
		addPanel(attachmentInfoPage, wsAttachments, wsAttachments);

		fieldInfoPage = new WcmFieldInfoPage(2);
		fieldInfoPage.addDataProvider(eProcessDataProvider);
		fieldInfoPage.setName("WcmFieldInfoPage");
		// The fields panel gets its locale from DateControlUtil rather than the client locale
		// stored above.
		fieldInfoPage.setLocale(DateControlUtil.getLocale(controller));
		addPanel(fieldInfoPage, wsDataFields, wsDataFields);

		groupInfoPage = new WcmGroupInfoPage(2);
		groupInfoPage.addDataProvider(eProcessDataProvider);
		groupInfoPage.setName("WcmGroupInfoPage");
		addPanel(groupInfoPage, wsWorkflowGroups, wsWorkflowGroups);

		// The base initialize runs only after all four panels are added.
		super.initialize();
	}

	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Rebuilt on every page start from the stored values; when it is null, the path anchors,
		// instructions and property-map steps are skipped but the link bar is still built.
		Document documentXML = (Document) eProcessMultilingualUtil.doCreateWorkflowTranslated(workflowVersion, subject, attachmentId);
		if (documentXML != null) {
			String eventUrl = this.getEventUrl();

			// This local shadows the subject field, so the launch subject itself is left
			// unchanged.
			String subject = null;
			WcmEProcessDataProvider edp = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
			// On the first page start the subject is taken from the Subject attribute of the
			// StepElement node and the flag is set. After that it comes from the first value of
			// the authored F_Subject parameter. If that lookup returns null, subject stays null
			// and the undefined-subject label is shown.
			Boolean subjectInitialized = (Boolean) getModuleProperty("F_SUBJECT_INITIALIZED");
			if (subjectInitialized == null) {
				Node stepElement = XMLNodeUtil.getSelectNode(documentXML
						.getDocumentElement(), "StepElement");
				NamedNodeMap nodeMap = stepElement.getAttributes();
				Node subjectNode = nodeMap.getNamedItem("Subject");
				generalInfoPage.setXSLParameter("theSubject", subjectNode
						.getNodeValue());
				subject = subjectNode.getNodeValue();
				setModuleProperty("F_SUBJECT_INITIALIZED", Boolean.TRUE);
			} else {
				String[] localizedSubject = edp.getParameterValuesByAuthoredName(documentXML, "F_Subject");
				if (localizedSubject != null) {
					generalInfoPage.setXSLParameter("theSubject",
							localizedSubject[0]);
					subject = localizedSubject[0];
				}
			}
			// Both path anchors are disabled, so they only display the subject and step name.
			WcmAnchor subjectAnchor;
			if (subject != null) {
				subjectAnchor = new WcmAnchor(eventUrl,
						new WcmString(locale,
								"server.WcmLaunchProcessorInfo.Subject", "{0}",
								subject));
			} 
			else {
				subjectAnchor = new WcmAnchor(eventUrl, wsEmptySubject);
			}
			subjectAnchor.setDisabled(true);
			this.getPathView().addAnchor(subjectAnchor);			
			Element stepElement = (Element) eProcessDataProvider.getStepElementNode(documentXML);
			// DOM getAttribute returns an empty string for a missing attribute, so an absent
			// StepName falls through to the undefined-step-name label.
			String stepName = stepElement.getAttribute("StepName");

			WcmAnchor stepAnchor;
			if (stepName.length() > 0) {
				stepAnchor = new WcmAnchor(eventUrl,
						new WcmString(locale,
								"server.WcmLaunchProcessorInfo.Name", "{0}",
								stepName));
			} 
			else {
				stepAnchor = new WcmAnchor(eventUrl, wsEmptyStepName);
			}
			stepAnchor.setDisabled(true);
			this.getPathView().addAnchor(stepAnchor);
			
			// A non-empty Description becomes the instruction text with default mode off;
			// otherwise the fixed no-instructions text is shown with default mode on.
			String instruction = stepElement.getAttribute("Description");
			if (instruction != null && instruction.length() > 0) {
				setInstructionsText(new WcmString(locale,
						"server.WcmStepProcessorInfo.Description", "{0}",
						instruction));			
				this.setDefaultInstructionsMode(false);
			} 
			else {
				setInstructionsText(wsInstructions);
				this.setDefaultInstructionsMode(true);
			}

			// The property map is applied only when both an attachment id and a property map were
			// passed.
			if ( attachmentId != null && attachmentId.length()>0 
				 && propertyMap != null && propertyMap.length()>0 )
			{
				boolean modified = eProcessUtil.doProcessPropertyMap(documentXML, propertyMap, attachmentId);
				if ( modified )
				{
					if ( stepElementState == null ){
						stepElementState = WcmStepElementState.getGlobalInstance(eProcessDataProvider);
					}

					// Fields.modified is written only while it is unset or false, so once true it
					// stays true; since this branch runs only when modified is true, the value
					// stored is always TRUE.
					Boolean modifiedCurrent =  (Boolean)stepElementState.getValue("Fields.modified");
					if (modifiedCurrent == null || modifiedCurrent.booleanValue() == false){
					    stepElementState.setValue("Fields.modified", new Boolean(modified));
					}
				}
			}
		}
		
		// Submits the form with the Launch event and the current panel number, which reaches
		// onLaunch.
		String launchURL = getFormSubmitUrl(getFormName(), "Launch", "page="+currentPanelNumber);

		// The Launch link is added before the base onStartPage, the attachment links and the Close
		// link after it, giving the order Launch, Add New, Add New UNC/URL, Close.
		textLinksBarModule.addItem(wsLaunchMessage, launchURL);
		super.onStartPage(request, response);

		// The add links appear only on the attachments panel, when an attachment is selected in
		// the state, it is of array type, and its parameter node has a Mode other than "in". A
		// missing node leaves mode null and hides them. A node without a Mode attribute yields ""
		// and shows them.
		if (this.getCurrentViewPanel() instanceof WcmAttachmentInfoPage) {

			String attachmentName = (String) stepElementState
					.getValue("attachmentName");

			if (attachmentName != null) {

				boolean multival = eProcessUtil
						.getAttachmentArrayType(attachmentName);

				if (multival) {

					String mode = null;

					Element elemNode = (Element) eProcessDataProvider
							.getParameterNode(documentXML, attachmentName);

					if (elemNode != null) {
						mode = elemNode.getAttribute("Mode");
					}

					if (mode != null && !mode.equals("in")) {

					    String selectUrl = attachmentInfoPage.getEventUrl()+"&eventName=Assign";
                        textLinksBarModule.addItem(wsAddNewMessage, selectUrl);

                        selectUrl = attachmentInfoPage.getEventUrl()+"&eventName=AssignReference";
                        textLinksBarModule.addItem(wsAddUNCMessage, selectUrl);
					}
				}
			}

		}
		
		textLinksBarModule.addItem(wsCloseMessage, this.getEventUrl("Close"));

		// The banner shows no image and only the first and last of its five links; the footer
		// hides its left anchors.
		bannerModule.setRenderImage(false);
		bannerModule.setVisibleLinks(true, false, false, false, true);
		footerLinksBarModule.setHideLeftAnchors(true);

	}

	/**
	 * Delegates straight to the base rendering.
	 */
	public void render(Writer w) throws Exception {
		super.render(w);
	}

	/** **************************************************** */
	/** -- Event handlers * */
	/** **************************************************** */

	/**
	 * Submits the task step.
	 */
	public void onLaunch(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// The current panel is saved first, so the values just entered are validated. The fields
		// panel is then validated on its own unless it is the current view panel; it is given this
		// module as parent first.
		boolean valid = true;
		getCurrentViewPanel().panelSave(request, response);
		if (currentModule instanceof WcmPanelValidationInterface) {
			valid = ((WcmPanelValidationInterface) currentModule)
					.panelValidate();
		}
		if (!(getCurrentViewPanel() instanceof WcmFieldInfoPage) && valid) {
			fieldInfoPage.setParent(this);
			valid = fieldInfoPage.panelValidate();
		}
		// Each remaining panel is given this module as parent only if it has none yet, and only
		// while validation has passed.
		if (valid) {
			if (getGeneralStepInfoPage().getParent() == null) {
				getGeneralStepInfoPage().setParent(this);
			}
		}
		if (valid) {
			if (getAttachmentInfoPage().getParent() == null) {
				getAttachmentInfoPage().setParent(this);
			}
		}
		if (valid) {
			if (getGroupInfoPage().getParent() == null) {
				getGroupInfoPage().setParent(this);
			}
		}
		if (valid) {
			// All four panels write their page info before the step element is dispatched; any
			// failed validation skips this and leaves the module active.
			generalInfoPage.setPageInfo(request, response);
			attachmentInfoPage.setPageInfo(request, response);
			fieldInfoPage.setPageInfo(request, response);
			groupInfoPage.setPageInfo(request, response);
			eProcessDataProvider.doStepElementDispatch();

			// Queue data is cleared only after the dispatch has run.
			cleanup(true);

			// A web-based window gets a response with return code 0 and the localized launched
			// message; otherwise the browser goes to the stored return URL through redirectTo.
			if (IntegrationUtil.isWebBasedWindow(this.getController()) == true) {
				ResponseCall responseCall = IntegrationUtil
						.createResponseCall(getController(), null);
				responseCall.setReturnCode(0);
				responseCall.setMessage(wsCommandLaunched.toString(locale));
				IntegrationUtil.sendResponse(getController(), responseCall);
			} else {
				String returnUrl = (String) this
						.getWindowProperty("launcher.returnurl");
				this.redirectTo(returnUrl);
			}
			setActive(false);
		}
	}

	/**
	 * Does not submit the task step. Leaves it in the same state where it was
	 * locked, before the module was launched.
	 */
	public void onExit(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Passes false, so the reset keeps queue data. Unlike onClose, it sends no integration
		// response and does not call setActive(false).
		cleanup(false);

		String returnUrl = (String) this.getWindowProperty("launcher.returnurl");
		this.redirectTo(returnUrl);

	}

	/**
	 * Does not submit the task step. Leaves it in the same state where it was
	 * locked, before the module was launched.
	 */
	public void onClose(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Clears queue data, then sends a cancelled response to web-based windows or redirects
		// otherwise.
		cleanup(true);
		if (IntegrationUtil.isWebBasedWindow(this.getController()) == true) {
			IntegrationUtil.sendCancelledResponse(getController());
		} else {
			String returnUrl = (String) this
					.getWindowProperty("launcher.returnurl");
			this.redirectTo(returnUrl);
		}
		setActive(false);
	}

	/**
	 * Executes the steps needed to perform a gracefull exit of the module.
	 */
	public void onBannerClose(GlobalEvent e) throws Exception {
		// onClose already calls setActive(false); it is called again here after onClose returns.
		onClose(e.request, e.response);
		setActive(false);
	}

	/**
	 * Delegates to the default apply handling.
	 */
	public void onApply(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		super.onApply(request, response);
	}

	/** *************************************************** */
	/** -- Local methods * */
	/** *************************************************** */

	/**
	 * Performs the end-of-lifecycle cleanup of cached data.
	 */
	public void cleanup(boolean clearQueueData) throws Exception {
		// Resets the provider's class properties, clearing queue data only when the flag is true,
		// then clears validateParams.
		eProcessDataProvider.resetClassProperties(clearQueueData);
		eProcessDataProvider.setClassProperty("validateParams", null);
	}

	/**
	 * Redirects to the given URL through the close-window page, or closes the
	 * window when no URL is given.
	 */
	private void redirectTo(String returnUrl) throws Exception {
		// A null return URL closes the window instead of redirecting.
		if (returnUrl != null) {

			WcmURLBuilder url = new WcmURLBuilder(returnUrl);
			String uri = url.getURI();

			// A local URL already pointing at WcmCloseWindow.jsp is used directly. Any other URL,
			// such as a local "/app/list", is wrapped: the redirect goes to the base path's
			// WcmCloseWindow.jsp with the window id encoded, carrying the encoded original as
			// refreshUrl.
			if (uri.indexOf("WcmCloseWindow.jsp") < 0 || !getController().isLocalTarget(returnUrl)) {
				url = new WcmURLBuilder(WcmUi.encodeWindowId(this
						.getController().getWindowId(), getBasePath()
						+ "/WcmCloseWindow.jsp"));
				url.addParameter("refreshUrl", WcmEncodingUtil
						.encodeURL(returnUrl));
			}
			getController().sendRedirect(url.toString());

		} else {
			getController().closeWindow();
		}

	}

	/**
	 * Returns the view panel of type general step info.
	 */
	public WcmGeneralStepInfoPage getGeneralStepInfoPage() {
		// The panels returned by these getters are the instances created in initialize; they are
		// null until it has run.
		return generalInfoPage;
	}

	/**
	 * Returns the view panel of type attachment info
	 */
	public WcmAttachmentInfoPage getAttachmentInfoPage() {
		return attachmentInfoPage;
	}

	/**
	 * Returns the view panel object of type data fields.
	 */
	public WcmFieldInfoPage getFieldInfoPage() {
		return fieldInfoPage;
	}

	/**
	 * Returns the view panel object of type workflow groups.
	 */
	public WcmGroupInfoPage getGroupInfoPage() {
		return groupInfoPage;
	}

	/**
	 * The helper created and registered in initialize; null before that.
	 */
	public WcmEProcessUtil getEProcessUtil() {
		return eProcessUtil;
	}
}
