/*
 * Drives a server-side form window that collects data for a workflow launch, stores it as a
 * document and then completes the launch. initialize reads the page parameters once per window
 * into window properties kept on the authoring data provider, with the return URL kept on this
 * module. It then builds the form page around a form processor that persists across calls. render
 * shows the form once until a handler clears the rendered flag. Launch and Save save and validate
 * the panel, store the form data (directly or through an entry wizard popup), and then call
 * onContinue, which completes the launch and closes, redirects or opens a confirmation prompt.
 */
package com.fentanix.wcm.apps.server.ui.info.form;

/**
 * Relies on FormInfoModule for the controller, locale, currentModule, panel handling, window
 * properties and the form window helpers used below.
 */
public class LaunchProcessor extends FormInfoModule
{
	/**
	 * Localized label passed as both title arguments when the form page is added as a panel.
	 */
	private static final com.fentanix.wcm.toolkit.util.WcmString wsFormInfo;
	/**
	 * Success text used in two places: the web-based window's response and the prompt parameter of
	 * the confirmation page.
	 */
	private static final com.fentanix.wcm.toolkit.util.WcmString wsConfirmationPrompt;
	static
	{
		wsFormInfo = new com.fentanix.wcm.toolkit.util.WcmString("server.LaunchProcessor.FormInfo",
			"Form");
		wsConfirmationPrompt = new com.fentanix.wcm.toolkit.util.WcmString("server.LaunchProcessor.ConfirmationPrompt",
			"The form data has been processed successfully.");
	}

	/**
	 * Looked up by class name in initialize. adp also holds this window's launchForm.* properties,
	 * which carry state from one request to the next.
	 */
	private com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider edp = null;
	private com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider adp = null;
	private com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider sdp = null;

	/**
	 * Rebuilt on every initialize, but always around the same formProcessor.
	 */
	private FormInfoPage formInfoPage = null;
	/**
	 * Created only on the first initialize of this instance and kept after that, so its data
	 * providers, toolbar buttons and exception list persist across requests.
	 */
	private com.fentanix.wcm.toolkit.server.util.form.LaunchFormProcessor formProcessor = null;

	/**
	 * Read on every initialize; render uses it to decide whether a region-only request shows the
	 * form.
	 */
	private String region = null;
	private com.fentanix.wcm.toolkit.server.util.form.ObjectRef formRef = null;

	public LaunchProcessor()
	{
		super();
	}

	@Override
	public void initialize() throws Exception
	{
		com.fentanix.wcm.toolkit.server.base.WcmController controller = getController();

		// All three providers must resolve. The check below throws before any window state is read
		// or written.
		edp = (com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		adp = (com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		sdp = (com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider");

		if ((edp == null) || (adp == null) || (sdp == null))
		{
			throw new com.fentanix.wcm.toolkit.util.WcmException(locale, "server.LaunchProcessor.dataProviderUndefined",
				"WcmEProcessDataProvider undefined: {0}", getName());
		}

		// These keys are registered before FormState.getGlobalInstance is first called further
		// down.
		com.fentanix.wcm.toolkit.server.util.WcmStepElementState.setKey("_stepElementState.launchFormProcessor", this);
		com.fentanix.wcm.toolkit.server.util.form.FormState.setKey("_formState.launchForm", this);

		region = controller.getPageParameterString("region");
		// A request that has no region but does bring new page parameters starts a new launch. The
		// cached window state, including the rendered flag, is dropped so the block below reads
		// the parameters again.
		if (((region == null) || (region.length() == 0)) && controller.peekNewPageParameters())
		{
			clearCachedData(true);
		}

		java.lang.Boolean initialized = (java.lang.Boolean)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.initialized");
		// The initialized flag means page parameters are read only on a window's first initialize.
		// Later requests, such as region refreshes and event posts, keep the stored state until
		// clearCachedData removes the flag.
		if ((initialized == null) || (initialized.booleanValue() == false))
		{
			com.fentanix.wcm.toolkit.server.util.form.FormState formState = com.fentanix.wcm.toolkit.server.util.form.FormState.getGlobalInstance(adp);
			// The shared form state is emptied and then seeded with the user's time zone and date
			// and time formats, all taken from the controller.
			formState.clearData(true);
			formState.setValue("timeZone", com.fentanix.wcm.apps.server.util.DateControlUtil.getTimeZone(controller));
			formState.setValue("dateFormat", new Integer(com.fentanix.wcm.apps.server.util.DateControlUtil.getDateFormat(controller)));
			formState.setValue("timeFormat", new Integer(com.fentanix.wcm.apps.server.util.DateControlUtil.getTimeFormat(controller)));

			String returnUrl = controller.getPageParameterString("returnUrl");
			// Store name and label arrive label-encoded and are decoded first. A form reference is
			// built only when both the store name and the id are non-empty.
			String objectStoreName = com.fentanix.wcm.toolkit.util.WcmEncodingUtil.decodeLabel(controller.getPageParameterString("objectStoreName"));
			String id = controller.getPageParameterString("id");
			String label = com.fentanix.wcm.toolkit.util.WcmEncodingUtil.decodeLabel(controller.getPageParameterString("label"));
			if ((objectStoreName != null) && (objectStoreName.length() > 0) && (id != null) && (id.length() > 0))
			{
				// Stored on the window so that a later initialize can restore it through the else
				// branch. The return URL is saved on this module rather than on adp.
				formRef = new com.fentanix.wcm.toolkit.server.util.form.ObjectRef(objectStoreName, id, null, label, "document");
				((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.formRef", formRef, false);
				if ((returnUrl != null) && (returnUrl.length() > 0))
				{
					((com.fentanix.wcm.toolkit.server.base.WcmModule)this).setWindowProperty("launchForm.returnUrl", returnUrl, false);
				}
			}
			else
			{
				formRef = (com.fentanix.wcm.toolkit.server.util.form.ObjectRef)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.formRef");
			}

			objectStoreName = com.fentanix.wcm.toolkit.util.WcmEncodingUtil.decodeLabel(controller.getPageParameterString("policyObjectStoreName"));
			id = controller.getPageParameterString("policyId");
			// A workflow policy is loaded only when both policy parameters are non-empty. It is
			// what supplies configureToolbar with per-step buttons.
			if ((objectStoreName != null) && (objectStoreName.length() > 0) && (id != null) && (id.length() > 0))
			{
				com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy workflowPolicy = new com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy();
				workflowPolicy.setAuthoringDataProvider(adp);
				workflowPolicy.setEProcessDataProvider(edp);
				workflowPolicy.setObjectStoreName(objectStoreName);
				workflowPolicy.setObjectId(id);
				workflowPolicy.doLoadFromId(objectStoreName, id);
				formState.setWorkflowPolicy(workflowPolicy);
			}

			objectStoreName = com.fentanix.wcm.toolkit.util.WcmEncodingUtil.decodeLabel(controller.getPageParameterString("dataObjectStoreName"));
			id = controller.getPageParameterString("dataId");
			// This data reference is the one onContinue launches with when no entry template adds
			// a new document.
			if ((objectStoreName != null) && (objectStoreName.length() > 0) && (id != null) && (id.length() > 0))
			{
				com.fentanix.wcm.toolkit.server.util.form.ObjectRef formDataRef = new com.fentanix.wcm.toolkit.server.util.form.ObjectRef(objectStoreName, id, null, null, "document");
				((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.dataRef", formDataRef, false);
			}

			// The mode is handed to the form state unchanged; when the parameter is missing, the
			// state keeps its current mode.
			String mode = controller.getPageParameterString("mode");
			if (mode != null)
			{
				formState.setState(mode);
			}

			String attachmentId = com.fentanix.wcm.toolkit.util.WcmEncodingUtil.decodeLabel(controller.getPageParameter("attachmentId"));
			// The literal text "null" is treated like a missing id, so it is never stored as an
			// attachment id.
			if ((attachmentId != null) && (attachmentId.length() > 0) && (attachmentId.equals("null") == false))
			{
				((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.attachmentId", attachmentId, false);
			}
			((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.initialized", new java.lang.Boolean(true), false);
		}

		// Skipped on later calls, which keeps the processor from receiving the same providers
		// again.
		if (formProcessor == null)
		{
			formProcessor = new com.fentanix.wcm.toolkit.server.util.form.LaunchFormProcessor();
			formProcessor.setBaseUrl(getBasePath());
			formProcessor.addDataProvider(edp);
			formProcessor.addDataProvider(adp);
			formProcessor.addDataProvider(sdp);
		}

		// A new page wraps the shared processor, so the processor's exceptions and fallback
		// buttons are the ones this module later reads and sets.
		formInfoPage = new FormInfoPage(formProcessor);
		formInfoPage.addDataProvider(edp);
		formInfoPage.setName("FormInfoPage");
		addPanel(formInfoPage, wsFormInfo, wsFormInfo);

		// Runs last, after the panel has been added.
		super.initialize();
	}

	@Override
	public void onStartPage(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception
	{
		java.lang.Boolean startPage = (java.lang.Boolean)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.startPage");
		// The startPage flag lets the base onStartPage run only once per window. clearCachedData
		// does not clear this flag.
		if ((startPage == null) || (startPage.booleanValue() == false))
		{
			((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.startPage", new java.lang.Boolean(true), false);
			super.onStartPage(request, response);
		}

		return;
	}

	@Override
	public void render(java.io.Writer writer) throws Exception
	{
		// When the page renders by region, only a region named "form" in any case renders. For
		// example, region "Form" renders and a null region renders nothing; otherwise the whole
		// page renders. In both paths the rendered flag allows a single render until a handler
		// clears it.
		if (formInfoPage.getRenderRegion())
		{
			if ((region != null) && (region.equalsIgnoreCase("form")))
			{
				java.lang.Boolean rendered = (java.lang.Boolean)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.rendered");
				if ((rendered == null) || (rendered.booleanValue() == false))
				{
					((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.rendered", new java.lang.Boolean(true), false);
					// The toolbar is rebuilt just before each render, so it reflects the current
					// step's policy.
					configureToolbar();
					super.render(writer);					
				}
			}
		}
		else
		{
			java.lang.Boolean rendered = (java.lang.Boolean)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.rendered");
			if ((rendered == null) || (rendered.booleanValue() == false))
			{
				((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.rendered", new java.lang.Boolean(true), false);
				configureToolbar();
				super.render(writer);
			}
		}

		return;
	}

	public void configureToolbar() throws Exception
	{
		com.fentanix.wcm.toolkit.server.util.form.FormState formState = com.fentanix.wcm.toolkit.server.util.form.FormState.getGlobalInstance(adp);
		java.util.Hashtable<String,String> commandButtons = null;

		com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		if (workflowPolicy != null)
		{
			// The policy's button table for the current step decides which path below runs. With
			// no policy, or with an empty table, every button goes straight to the processor
			// instead.
			commandButtons = workflowPolicy.getStepToolbarCommandButtons(formState.getStepReference());
		}

		// By default, all commands are available ; use stepToolbarCommandButtons to customize displayed buttons

		if ((commandButtons != null) && (commandButtons.size() > 0))
		{
			// With a table, each candidate button is handed to the page together with that table.
			// The pdf button gets no event URL and no icon on either path.
			formInfoPage.addToolbarButton(commandButtons, "pdf", null, null,
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.pdfTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.pdfName, com.fentanix.wcm.toolkit.server.util.form.FormToolbar.pdfAltKey);
			formInfoPage.addToolbarButton(commandButtons, "launch", getEventUrl("Launch"), "images/action/Launch16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.launchTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.launchName, com.fentanix.wcm.toolkit.server.util.form.FormToolbar.launchAltKey);
			formInfoPage.addToolbarButton(commandButtons, "save", getEventUrl("Save"), "images/action/Save16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.saveTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.saveName, com.fentanix.wcm.toolkit.server.util.form.FormToolbar.saveAltKey);
			formInfoPage.addToolbarButton(commandButtons, "attachments", getEventUrl("Attachments"), "images/mime/Una16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.attachTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.attachName, com.fentanix.wcm.toolkit.server.util.form.FormToolbar.attachAltKey);
			formInfoPage.addToolbarButton(commandButtons, "workflowgroups", getEventUrl("Groups"), "images/action/WorkflowGroups16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.groupTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.groupName, com.fentanix.wcm.toolkit.server.util.form.FormToolbar.groupAltKey);
			formInfoPage.addToolbarButton(commandButtons, "close", getEventUrl("Close"), "images/action/Exit16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.closeTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.closeName, com.fentanix.wcm.toolkit.server.util.form.FormToolbar.closeAltKey);
		}
		else
		{
			// Fallback path: all six buttons are registered on the processor by key, each with its
			// event URL, icon, tooltip and name.
			formProcessor.addToolbarButton("pdf", new com.fentanix.wcm.toolkit.server.util.form.ToolbarButton((String)null, (String)null, (String)null, null));
			formProcessor.addToolbarButton("launch", new com.fentanix.wcm.toolkit.server.util.form.ToolbarButton(getEventUrl("Launch"), "images/action/Launch16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.launchTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.launchName));
			formProcessor.addToolbarButton("save", new com.fentanix.wcm.toolkit.server.util.form.ToolbarButton(getEventUrl("Save"), "images/action/Save16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.saveTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.saveName));
			formProcessor.addToolbarButton("attachments", new com.fentanix.wcm.toolkit.server.util.form.ToolbarButton(getEventUrl("Attachments"), "images/mime/Una16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.attachTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.attachName));
			formProcessor.addToolbarButton("workflowgroups", new com.fentanix.wcm.toolkit.server.util.form.ToolbarButton(getEventUrl("Groups"), "images/action/WorkflowGroups16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.groupTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.groupName));
			formProcessor.addToolbarButton("close", new com.fentanix.wcm.toolkit.server.util.form.ToolbarButton(getEventUrl("Close"), "images/action/Exit16.gif",
				com.fentanix.wcm.toolkit.server.util.form.FormToolbar.closeTooltip.toString(locale), com.fentanix.wcm.toolkit.server.util.form.FormToolbar.closeName));
		}
		return;
	}

	public void onLaunch(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception
	{
		com.fentanix.wcm.toolkit.server.util.form.FormState formState = com.fentanix.wcm.toolkit.server.util.form.FormState.getGlobalInstance(adp);
		// Launch clears this flag while onSave sets it; the rest of the flow is shared by both.
		formState.saveForm = false;

		com.fentanix.wcm.toolkit.server.base.WcmPanelInterface panel = (com.fentanix.wcm.toolkit.server.base.WcmPanelInterface)getCurrentViewPanel();
		// The panel saves the posted values first. Validation runs only when currentModule
		// implements the validation interface, and both steps come before panelFinish.
		panel.panelSave(request, response);
		if (currentModule instanceof com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface)
		{
			((com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface)currentModule).panelValidate();
		}
		try
		{
			formInfoPage.panelFinish(request, response);

			java.util.ArrayList<Exception> exceptions = formProcessor.getExceptions();
			// Problems found by panelFinish come back through the processor's exception list. Any
			// entry in that list opens the exception page and skips the launch.
			if (exceptions.size() <= 0)
			{
				boolean displayWizard = false;
				com.fentanix.wcm.toolkit.server.util.form.ObjectRef formDataRef = null;
				com.fentanix.wcm.toolkit.server.util.form.FormData formObject = formState.getFormData();
				com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate entryTemplate = formState.getEntryTemplate();

				// Without an entry template nothing is added here, and onContinue uses the data
				// reference that initialize stored.
				if (entryTemplate != null)
				{
					com.fentanix.wcm.toolkit.server.util.form.EntryTemplateUtil entryTemplateUtil = new com.fentanix.wcm.toolkit.server.util.form.EntryTemplateUtil();
					entryTemplateUtil.setAuthoringDataProvider(adp);

					String reservationId = (String)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.formData.reservationId");
					// A non-empty reservation id means an existing document is checked out. Its
					// reference comes from the window, and the form data is checked into it rather
					// than added as a new document.
					if ((reservationId != null) && (reservationId.length() > 0))
					{
						// check in the form data into the reserved document
						formDataRef = (com.fentanix.wcm.toolkit.server.util.form.ObjectRef)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.dataRef");
						entryTemplateUtil.checkinFormData(formDataRef.objectStoreName, reservationId, formObject);
					}
					else
					{
						// add the form data as a new document
						formDataRef = entryTemplateUtil.addFormData(formObject);
						String entryTemplatePath = (String)formDataRef.getValue("entryTemplatePath");
						// A returned template path means the add needs the entry wizard. The
						// launch stops here and resumes when the wizard's return URL posts
						// Continue.
						if (entryTemplatePath != null)
						{
							// the entry wizard completes the add and calls back Continue
							String entryTemplatePageUrl = getEntryTemplatePageUrl(request, entryTemplatePath);
							controller.openPopup(entryTemplatePageUrl, "Entry_template", 800, 600, true);
							displayWizard = true;
						}
						else
						{
							((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.dataRef", formDataRef, false);
						}
					}
				}

				if (displayWizard == false)
				{
					// The prompt is requested only when the configured confirm view equals 1.
					// Otherwise the module property is cleared, so a value left from an earlier
					// launch cannot trigger it.
					if (com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig.getInstance(getController()).getCommonPrefs().getConfirmView() == 1)
					{
						setModuleProperty("showConfirmPrompt", "true");
					}
					else
					{
						setModuleProperty("showConfirmPrompt", null);
					}
					onContinue(request, response);
				}
			}
			else
			{
				initExceptionPage(exceptions);
			}
		}
		catch (Exception e)
		{
			java.util.ArrayList<Exception> exceptions = new java.util.ArrayList<Exception>();
			// processException may convert the raw exception into a WcmException. When it returns
			// null, the original exception is shown instead.
			com.fentanix.wcm.toolkit.util.WcmException wme = formProcessor.processException(e);
			if (wme != null)
			{
				exceptions.add(wme);
			}
			else
			{
				exceptions.add(e);
			}
			initExceptionPage(exceptions);
		}

		return;
	}

	/**
	 * Completes the launch from "launchForm.dataRef". It is called directly by Launch and Save, or
	 * as a callback from the entry wizard. It returns false, unless the wizard added nothing: then the form renders again.
	 */
	public boolean onContinue(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception
	{
		// Becomes false only on the AddWithUI path, when the wizard reports that it added nothing.
		boolean executeAdd = true;
		String executedAddKey = "executedAdd";

		// check if add comes from the entry wizard
		String op = request.getParameter("op");
		if ((op != null) && op.equalsIgnoreCase("AddWithUI"))
		{
			com.fentanix.wcm.apps.server.util.WcmAuthoringState authState = com.fentanix.wcm.apps.server.util.WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");
			// The wizard reports through the shared authoring state under executedAddKey. The
			// store and selected id of the document it added become the new data reference.
			java.lang.Boolean executedAdd = (java.lang.Boolean)authState.getValue(executedAddKey);
			if ((executedAdd != null) && executedAdd.booleanValue())
			{
				String objectStoreName = authState.objectStoreName;
				String objectId = authState.selectedID;
				com.fentanix.wcm.toolkit.server.util.form.ObjectRef formDataRef = new com.fentanix.wcm.toolkit.server.util.form.ObjectRef(objectStoreName, objectId, null, null, null);
				((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.dataRef", formDataRef, false);
			}
			else
			{
				// The wizard did not add a document, so nothing is launched and the window stays
				// open, showing the form again with the values as typed.
				executeAdd = false;
				((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.rendered", null, false);
			}
		}
		if (executeAdd)
		{
			// launch the workflow with the form data document
			com.fentanix.wcm.toolkit.server.util.form.ObjectRef formDataRef = (com.fentanix.wcm.toolkit.server.util.form.ObjectRef)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.dataRef");

			// a reserved form data document is referenced by its reservation id
			String reservationId = (String)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.formData.reservationId");
			if (reservationId != null)
			{
				// When the window holds a reservation id, the reference points at the reserved
				// document through that id instead of its stored id.
				formDataRef.objectId = reservationId;
			}

			formProcessor.completeLaunchProcess(formDataRef);

			// Here the class properties are reset with true, whereas onClose passes false. The
			// wizard flag is cleared afterwards so that a later AddWithUI callback in this window
			// starts without it.
			edp.resetClassProperties(true);

			// reset the flag set by the entry wizard
			com.fentanix.wcm.apps.server.util.WcmAuthoringState authState = com.fentanix.wcm.apps.server.util.WcmAuthoringState.getGlobalInstance(adp, "_entryWizardAuthState");
			authState.setValue(executedAddKey, null);

			java.io.PrintWriter out = response.getWriter();
			// Web-based windows get a redirect that carries the success text, sent after the
			// window state is cleared and the module deactivated, and the method ends there.
			if (com.fentanix.wcm.apps.server.util.integration.IntegrationUtil.isWebBasedWindow(controller))
			{
				clearData();
				setActive(false);

				com.fentanix.wcm.apps.server.util.integration.CommandCall commandCall = com.fentanix.wcm.apps.server.util.integration.IntegrationUtil.getCommandCall(controller);
				String redirectUrl = com.fentanix.wcm.apps.server.util.integration.IntegrationUtil.getWebBasedResponseURL(commandCall,
					0, wsConfirmationPrompt.toString(locale));
				if ((redirectUrl != null) && (redirectUrl.length() > 0))
				{
					com.fentanix.wcm.toolkit.server.util.JavascriptUtil.changeWindowLocation(out, redirectUrl);
				}

				return false;
			}

			String returnUrl = controller.getPageParameterString("returnUrl");
			// The request parameter is tried first, then the value initialize saved on this
			// module. The URL is followed only when isNavigableUrl accepts it, and it gets
			// eventName=StateChanged when it has no eventName.
			if ((returnUrl == null) || (returnUrl.length() == 0))
			{
				returnUrl = (String)((com.fentanix.wcm.toolkit.server.base.WcmModule)this).getWindowProperty("launchForm.returnUrl");
			}
			if ((returnUrl != null) && (returnUrl.length() > 0) && isNavigableUrl(returnUrl))
			{
				com.fentanix.wcm.toolkit.util.WcmURLBuilder url = new com.fentanix.wcm.toolkit.util.WcmURLBuilder(returnUrl);
				String eventName = url.getParameter("eventName");
				if (eventName == null)
				{
					url.addParameter("eventName", "StateChanged");
				}
				// This script is written to the same response as the prompt or close script that
				// follows.
				com.fentanix.wcm.toolkit.server.util.JavascriptUtil.changeLocation(out, url.toString());
			}

			String showConfirmPrompt = (String)getModuleProperty("showConfirmPrompt");
			// This property is set by onLaunch according to the confirm view setting, and onSave
			// leaves it unchanged. It is cleared before the prompt opens.
			if (showConfirmPrompt != null)
			{
				com.fentanix.wcm.toolkit.server.util.form.FormState formState = com.fentanix.wcm.toolkit.server.util.form.FormState.getGlobalInstance(adp);
				boolean runWorkflow = false;
				String displayWorkflow = null;
				String workflowName = null;
				com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate entryTemplate = formState.getEntryTemplate();

				if (entryTemplate != null)
				{
					String runWf = ((com.fentanix.wcm.toolkit.server.util.BaseTemplate)entryTemplate).getInstructionValue("runworkflow");
					// Only the instruction value "1", compared without case, turns on the workflow
					// step. In that case the template is also saved on the window under
					// _entryTemplate.
					runWorkflow = (((runWf != null) && runWf.equalsIgnoreCase("1")));
					if (runWorkflow)
					{
						displayWorkflow = ((com.fentanix.wcm.toolkit.server.util.BaseTemplate)entryTemplate).getInstructionValue("promptworkflow");
						workflowName = entryTemplate.getWorkflowName();
						((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("_entryTemplate", entryTemplate, false);
					}
				}

				setModuleProperty("showConfirmPrompt", null);
				String action = getBasePath() + "/operations/WcmConfirmPrompt.jsp";
				// The prompt page URL carries this window's id, the success text and mode 512.
				// When a workflow runs, op=startWizard is added along with the data document's id,
				// store and workflow name.
				action = com.fentanix.wcm.toolkit.server.util.WcmUi.encodeWindowId(request, action);
				com.fentanix.wcm.toolkit.util.WcmURLBuilder url = new com.fentanix.wcm.toolkit.util.WcmURLBuilder(action);
				url.addParameter("prompt", wsConfirmationPrompt.toString(locale), true);
				url.addParameter("mode", 512);

				if (runWorkflow)
				{
					url.addParameter("op", "startWizard");
					url.addParameter("mode", 1);
					url.addParameter("id", formDataRef.objectId);
					url.addParameter("objectType", "document");
					url.addParameter("objectStoreName", com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(formDataRef.objectStoreName));

					url.addParameter("displayWorkflow", (displayWorkflow == null) ? "" : displayWorkflow);
					url.addParameter("workflowName", com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(workflowName));
					url.addParameter("convertForWeb", "0");

					url.addParameter("canDeclare", "off");

					// Set label property
					String prefsNameProperty = com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig.getInstance(getController())
						.getSitePrefs().getNameProperty(formDataRef.objectStoreName, 1);
					// The document's display name is read from the property that site prefs name
					// for its store. A label is added only when that property has a value.
					java.util.Hashtable<String,Object> nameValues = adp.getPropertyValue(formDataRef.objectStoreName, formDataRef.objectId,
						1, new String[]{prefsNameProperty});
					if ((nameValues != null) && (nameValues.size() > 0))
					{
						formDataRef.objectLabel = (String)nameValues.get(prefsNameProperty);
						if (formDataRef.objectLabel != null)
						{
							url.addParameter("label", formDataRef.objectLabel);
						}
					}
				}

				// The window state is cleared and the module deactivated before the window moves
				// to the prompt page.
				clearData();

				setActive(false);
				changeFormWindowLocation(request, out, url.toString(), "Launch_Confirmation", 600, 300);
				return false;
			}
			closeWindow(out);
		}
		return !executeAdd;
	}

	protected String getExecuteKey() throws Exception
	{
		// Builds "launch." followed by the step element state's workflow version. For example,
		// version "2" gives "launch.2", and a null version gives "launch.null" through string
		// concatenation.
		String key = "launch.";
		com.fentanix.wcm.toolkit.server.util.WcmStepElementState stepElementState = com.fentanix.wcm.toolkit.server.util.WcmStepElementState.getGlobalInstance(edp);
		String workflowVersion = stepElementState.getWorkflowVersion();
		key += workflowVersion;
		return key;
	}

	public void onSave(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception
	{
		com.fentanix.wcm.toolkit.server.util.form.FormState formState = com.fentanix.wcm.toolkit.server.util.form.FormState.getGlobalInstance(adp);
		// Follows the same steps as onLaunch, but with saveForm true. It sets no confirm prompt
		// value, and it reports caught exceptions as they are, without processException.
		formState.saveForm = true;

		com.fentanix.wcm.toolkit.server.base.WcmPanelInterface panel = (com.fentanix.wcm.toolkit.server.base.WcmPanelInterface)getCurrentViewPanel();
		panel.panelSave(request, response);
		if (currentModule instanceof com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface)
		{
			((com.fentanix.wcm.toolkit.server.base.WcmPanelValidationInterface)currentModule).panelValidate();
		}
		try
		{
			formInfoPage.panelFinish(request, response);

			java.util.ArrayList<Exception> exceptions = formProcessor.getExceptions();
			if (exceptions.size() <= 0)
			{
				boolean displayWizard = false;
				com.fentanix.wcm.toolkit.server.util.form.ObjectRef formDataRef = null;
				com.fentanix.wcm.toolkit.server.util.form.FormData formObject = formState.getFormData();
				com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate entryTemplate = formState.getEntryTemplate();

				if (entryTemplate != null)
				{
					com.fentanix.wcm.toolkit.server.util.form.EntryTemplateUtil entryTemplateUtil = new com.fentanix.wcm.toolkit.server.util.form.EntryTemplateUtil();
					entryTemplateUtil.setAuthoringDataProvider(adp);

					String reservationId = (String)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.formData.reservationId");
					if ((reservationId != null) && (reservationId.length() > 0))
					{
						// check in the form data into the reserved document
						formDataRef = (com.fentanix.wcm.toolkit.server.util.form.ObjectRef)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.dataRef");
						entryTemplateUtil.checkinFormData(formDataRef.objectStoreName, reservationId, formObject);
					}
					else
					{
						// add the form data as a new document
						formDataRef = entryTemplateUtil.addFormData(formObject);
						String entryTemplatePath = (String)formDataRef.getValue("entryTemplatePath");
						if (entryTemplatePath != null)
						{
							// the entry wizard completes the add and calls back Continue
							String entryTemplatePageUrl = getEntryTemplatePageUrl(request, entryTemplatePath);
							controller.openPopup(entryTemplatePageUrl, "Entry_Template", 800, 600, true);
							displayWizard = true;
						}
						else
						{
							((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.dataRef", formDataRef, false);
						}
					}
				}

				if (displayWizard == false)
				{
					// onContinue completes the launch for Save as well, with whatever
					// showConfirmPrompt value the module already holds.
					onContinue(request, response);
				}
			}
			else
			{
				initExceptionPage(exceptions);
			}
		}
		catch (Exception e)
		{
			java.util.ArrayList<Exception> exceptions = new java.util.ArrayList<Exception>();
			exceptions.add(e);
			initExceptionPage(exceptions);
		}

		return;
	}

	public void onAttachments(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception
	{
		StringBuffer url = new StringBuffer();
		url.append(getBasePath()).append("/operations/FormAttachments.jsp");
		// The attachments page is told which processor and which window it serves through
		// processorType=launch and the window id.
		url.append("?").append("processorType").append("=launch");
		url.append("&").append("windowId").append("=").append(getController().getWindowId());
		String attachPageUrl = url.toString();

		StringBuffer sb = new StringBuffer();
		// A random suffix gives each attachments popup a window name that differs from earlier
		// ones.
		sb.append("Attachments_").append(com.fentanix.wcm.toolkit.util.WcmEncodingUtil.getRandomNumber());
		String windowName = sb.toString();
		// the popup reloads this window, which shows the form again with the values typed in it, kept here
		formInfoPage.panelFinish(request, response);
		((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.rendered", null, false);
		controller.openPopup(attachPageUrl, windowName, 800, 600, true);

		return;
	}

	public void onGroups(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception
	{
		StringBuffer url = new StringBuffer();
		url.append(getBasePath()).append("/properties/MoreStepInfo.jsp");
		// Opens the step groups page with mode=1. Unlike onAttachments, it neither finishes the
		// panel nor clears the rendered flag first.
		url.append("?").append("mode").append("=").append("1");
		url.append("&").append("windowId").append("=").append(getController().getWindowId());
		String attachPageUrl = url.toString();

		StringBuffer sb = new StringBuffer();
		sb.append("Workflow_Groups_").append(com.fentanix.wcm.toolkit.util.WcmEncodingUtil.getRandomNumber());
		String windowName = sb.toString();
		controller.openPopup(attachPageUrl, windowName, 800, 600, true);

		return;
	}

	public void onClose(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws Exception
	{
		// Passes false, unlike the true passed after a completed launch.
		edp.resetClassProperties(false);

		com.fentanix.wcm.toolkit.server.util.form.FormState formState = com.fentanix.wcm.toolkit.server.util.form.FormState.getGlobalInstance(adp);
		com.fentanix.wcm.toolkit.server.util.form.FormData formObject = formState.getFormData();
		if (formObject != null)
		{
			// cancel the checkout of the reserved form data document
			String reservationId = (String)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.formData.reservationId");
			// A checkout is cancelled only when form data exists and the window holds a
			// reservation id. The stored data reference supplies the object store.
			if (reservationId != null)
			{
				com.fentanix.wcm.toolkit.server.util.form.ObjectRef formDataRef = (com.fentanix.wcm.toolkit.server.util.form.ObjectRef)((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).getWindowProperty("launchForm.dataRef");
				adp.doCancelCheckout(formDataRef.objectStoreName, reservationId, 1);
			}
		}

		java.io.PrintWriter out = response.getWriter();
		closeWindow(out);

		return;
	}

	private void closeWindow(java.io.Writer out) throws Exception
	{
		// The window state is cleared first, before the response script is written and the module
		// deactivated.
		clearData();

		// Web-based windows get a cancel response with code 1020 and the cancelled text. All other
		// windows get the form window's close script.
		if (com.fentanix.wcm.apps.server.util.integration.IntegrationUtil.isWebBasedWindow(controller))
		{
			com.fentanix.wcm.apps.server.util.integration.CommandCall commandCall = com.fentanix.wcm.apps.server.util.integration.IntegrationUtil.getCommandCall(controller);
			String redirectUrl = com.fentanix.wcm.apps.server.util.integration.IntegrationUtil.getWebBasedResponseURL(commandCall,
				1020, com.fentanix.wcm.apps.server.util.integration.IntegrationUtil.wsCommandCancelled.toString(locale));
			if ((redirectUrl != null) && (redirectUrl.length() > 0))
			{
				com.fentanix.wcm.toolkit.server.util.JavascriptUtil.changeWindowLocation(out, redirectUrl);
			}
		}
		else
		{
			closeFormWindow(out);
		}

		setActive(false);

		return;
	}

	private void clearData() throws Exception
	{
		com.fentanix.wcm.toolkit.server.util.form.FormState formState = com.fentanix.wcm.toolkit.server.util.form.FormState.getGlobalInstance(adp);
		// The form state is emptied, and the cached window properties are cleared while the
		// rendered flag is kept. Then the controller releases this window id.
		formState.clearData(true);

		clearCachedData(false);
		controller.cleanupWindowId(controller.getWindowId());
		return;
	}

	public com.fentanix.wcm.toolkit.server.util.form.PageSize getPageSize() throws Exception
	{
		// Relies on formProcessor, which exists only after initialize.
		return formProcessor.getPageSize();
	}

	protected void clearCachedData(final boolean clearRendered) throws Exception
	{
		((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.initialized", null, false);
		if (clearRendered)
		{
			((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.rendered", null, false);
		}
		((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.formRef", null, false);
		((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.dataRef", null, false);
		((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.formData.reservationId", null, false);
		((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.attachmentId", null, false);
		((com.fentanix.wcm.toolkit.server.base.WcmModule)this).setWindowProperty("launchForm.returnUrl", null, false);
		return;
	}

	private static boolean isNavigableUrl(String url)
	{
		for (int i = 0; i < url.length(); i++)
		{
			char c = url.charAt(i);
			if (c == ':')
			{
				String scheme = url.substring(0, i);
				return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
			}
			if ((c == '/') || (c == '?') || (c == '#'))
			{
				break;
			}
		}
		// A URL with no colon before the first '/', '?' or '#' is accepted, and so is an empty
		// string, which the caller already filters out by length.
		return true;
	}

	private String getEntryTemplatePageUrl(javax.servlet.http.HttpServletRequest request, String entryTemplatePath) throws Exception
	{
		// The wizard starts from the template path with deleteContent and deleteTemplate set,
		// using the given form data MIME type and a new popup window id.
		com.fentanix.wcm.toolkit.util.WcmURLBuilder baseUrl = new com.fentanix.wcm.toolkit.util.WcmURLBuilder(getBasePath() + "/wizards/WcmEntryWizard.jsp");
		baseUrl.addParameter("op", "StartWizard");
		baseUrl.addParameter("path", com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(entryTemplatePath));
		baseUrl.addParameter("deleteContent", "1");
		baseUrl.addParameter("deleteTemplate", "1");
		baseUrl.addParameter("mimeType", "application/x-filenet-formdata");
		baseUrl.addParameter("windowIdMode", "CREATE_POPUP");

		// The refresh URL posts the Continue event to this module with op=AddWithUI, the value
		// onContinue checks to recognize the wizard callback.
		com.fentanix.wcm.toolkit.util.WcmURLBuilder refreshUrl = new com.fentanix.wcm.toolkit.util.WcmURLBuilder(com.fentanix.wcm.toolkit.server.util.WcmUi.encodeWindowId(request, getBaseUrl()));
		refreshUrl.addParameter("eventTarget", getName());
		refreshUrl.addParameter("eventName", "Continue");
		refreshUrl.addParameter("op", "AddWithUI");
		// the form's window asked for by name: the browser's Referer names the closing wizard's window, whose id the controller would take
		refreshUrl.addParameter("requestedWindowId", getController().getWindowId());

		com.fentanix.wcm.toolkit.util.WcmURLBuilder closeWindow = new com.fentanix.wcm.toolkit.util.WcmURLBuilder(getBasePath() + "/WcmCloseWindow.jsp");
		// Each URL is encoded before being nested as a parameter: the refresh URL inside the close
		// page, and the close page as the wizard's returnUrl. This keeps the inner query strings
		// intact.
		closeWindow.addParameter("refreshUrl", com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(refreshUrl.toString()));

		baseUrl.setParameter("returnUrl", com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeURL(closeWindow.toString()));
		return baseUrl.toString();
	}

	private void initExceptionPage(java.util.ArrayList<Exception> exceptions) throws Exception
	{
		// pass information to the exception page via the dataStore
		com.fentanix.wcm.toolkit.server.util.WcmDataStore dataStore = controller.getDataStore();
		StringBuffer sb = new StringBuffer();
		// The key has the form "_exceptionsKey.<name>.<windowId>". For example, name "Form" and
		// window "7" give "_exceptionsKey.Form.7", so lists from different modules and windows are
		// kept apart.
		sb.append("_exceptionsKey").append(".").append(getName()).append(".").append(controller.getWindowId());
		String exceptionKey = sb.toString();
		dataStore.setValue(exceptionKey, exceptions);

		StringBuffer url = new StringBuffer();
		url.append(getBasePath()).append("/utils/ExceptionPage.jsp").append("?");
		// Only the encoded key and the window id go into the URL; the exception list itself stays
		// in the data store.
		url.append("exceptionKey").append("=").append(com.fentanix.wcm.toolkit.util.WcmEncodingUtil.encodeLabel(exceptionKey));
		url.append("&").append("windowId").append("=").append(getController().getWindowId());
		String exceptionPageUrl = url.toString();

		sb = new StringBuffer();
		sb.append("Warnings_").append(com.fentanix.wcm.toolkit.util.WcmEncodingUtil.getRandomNumber());
		String windowName = sb.toString();
		// the popup reloads this window, which shows the form again with the values as typed
		((com.fentanix.wcm.toolkit.server.base.WcmModule)adp).setWindowProperty("launchForm.rendered", null, false);
		controller.openPopup(exceptionPageUrl, windowName, 700, 350, true);

		return;
	}
}
