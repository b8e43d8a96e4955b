package com.fentanix.wcm.apps.server.ui.select;

import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.ui.WcmJSPModule;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowParameter;
import com.fentanix.wcm.toolkit.server.util.workflow.WcmWorkflowTemplate;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * WcmWorkflowAttachmentSelect lets the user add, remove and modify the
 * attachments of a workflow template.
 * 
 */
public class WcmWorkflowAttachmentSelect extends WcmWorkplaceLayoutModule {

	/*
	 * Titles
	 */

	private static final WcmString wsTitle = new WcmString(
			"server.WcmWorkflowAttachmentSelect.Title", "Modify Attachments"); //$NON-NLS-1$

	private static final WcmString wsAddNewText = new WcmString(
			"server.WcmWorkflowAttachmentSelect.AddNewText", "To add a new attachment, click {0}Add New{1}"); //$NON-NLS-1$

	private static final WcmString wsAcceptText = new WcmString(
			"server.WcmWorkflowAttachmentSelect.AcceptText", "To save your changes, click {0}Accept{1}"); //$NON-NLS-1$

	private static final WcmString wsCloseText = new WcmString(
			"server.WcmWorkflowAttachmentSelect.CloseText", //$NON-NLS-1$
			"To close Modify Attachments, click {0}Close{1}"); //$NON-NLS-1$

	/**
	 * Data provider holding the workflow template and the attachments
	 */
	private WcmEProcessDataProvider eProcessDataProvider = null;

	private WcmTextLinksBar linksBar = null;

	/**
	 * WcmJSPModule instance
	 */
	private WcmJSPModule jspModule = null;

	private String returnUrl;

	/**
	 * Step name for the current tab
	 */
	private String stepName;

	/**
	 * List of attachments
	 */
	private ArrayList attachments;

	/**
	 * Class property key for attachments
	 */
	private static final String ATTACHMENTS_KEY = "_Attachments";

	/**
	 * WcmController instance
	 */
	private WcmController controller;

	/**
	 * Initialize method is used to initialize the WCM bean
	 * 
	 */
	public void initialize() throws Exception {

		controller = getController();

		/*
		 * Make sure following modules/parameters are instantiated for every
		 * request
		 */
		eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		// load the _Attachments from the class scope
		attachments = (ArrayList) eProcessDataProvider
				.getClassProperty(ATTACHMENTS_KEY);
		if (attachments == null) {
			// if the attachments collection is null in class scope then
			// load it from the workflow template.
			// else the attachments are modified and stored in the class scope
			// variable.

			attachments = new ArrayList();
			WcmWorkflowTemplate workflowTemplate = ((WcmWorkflowTemplate) eProcessDataProvider
					.getClassProperty("_workflowTemplate"));
			Iterator attachmentIterator = workflowTemplate.getAttachments();
			while (attachmentIterator.hasNext()) {
				WcmWorkflowParameter attachment = (WcmWorkflowParameter) attachmentIterator
						.next();
				attachments.add(attachment);
			}

			eProcessDataProvider.setClassProperty(ATTACHMENTS_KEY, attachments);

		}

		// Instantiate module
		jspModule = new WcmJSPModule();

		/*
		 * Set JSP page to use.
		 */
		jspModule.setJSP("apps/select/WcmWorkflowAttachmentSelectJSP.jsp"); //$NON-NLS-1$

		/*
		 * Add module to parent
		 */
		addModule(jspModule, "JSPModule"); //$NON-NLS-1$

		// Instantiate instances
		linksBar = new WcmTextLinksBar();
		// set the url for accept button
		String acceptUrl = getFormSubmitUrl(getFormName(), "Accept", null);
		linksBar.addItem(wsAcceptText.toString(locale), acceptUrl);

		// set the url for add new button
		String addNewUrl = getFormSubmitUrl(getFormName(), "Add", null);
		linksBar.addItem(wsAddNewText.toString(locale), addNewUrl);

		// set the url for close button
		String closeUrl = getFormSubmitUrl(getFormName(), "Close", null);
		linksBar.addItem(wsCloseText.toString(locale), closeUrl);
		addModule(linksBar, "LinksBar");

		/*
		 * Set the title
		 */
		String title = WcmEncodingUtil.decodeLabel(controller
				.getPageParameterString("title"));
		if (title != null) {
			setOperationTitle(new WcmString(controller.getClientLocale(),
					"server.WcmWorkflowAttachmentSelect.TabTitle", "{0}", title));
		} else {
			setOperationTitle(wsTitle);
		}

		/*
		 * Set the display mode
		 */
		setMode(OPERATION_MODE);

		/*
		 * Call super initialize
		 */
		super.initialize();

		returnUrl = getController().getNewPageParameter("returnUrl");
		if (returnUrl != null) {
			setClassProperty("returnUrl", returnUrl, false);
		} else {
			returnUrl = (String) getClassProperty("returnUrl");
		}

	}

	/**
	 * OnStartPage method is used by WCM to initialize the WCM bean upon start
	 * of the page
	 * 
	 * @param request
	 *            HttpServletRequest instance obtained from client
	 * @param response
	 *            HttpServletResponse instance to be sent as a client response
	 */
	public void onStartPage(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		/*
		 * Make sure following modules/parameters are instantiated for every
		 * request
		 */
		eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");

		// Initialize stepName for this instance
		stepName = WcmEncodingUtil.decodeLabel(getController()
				.getNewPageParameter("stepName"));
		if (stepName != null) {
			setClassProperty("stepName", stepName, false);
		} else {
			stepName = (String) getClassProperty("stepName");
		}

	}

	public void render(Writer w) throws Exception {

		super.render(w);

	}

	public void onClose(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		/*
		 * perform any necessary caching and cleanup
		 */
		cleanup();

		// Restore the original attachments
		WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider
				.getClassProperty("_workflowTemplate");
		workflowTemplate.deleteAttachments();
		attachments = (ArrayList) eProcessDataProvider
				.getClassProperty(ATTACHMENTS_KEY);
		if (attachments != null) {
			Iterator attachmentIterator = attachments.iterator();
			while (attachmentIterator.hasNext()) {
				WcmWorkflowParameter attachment = (WcmWorkflowParameter) attachmentIterator
						.next();
				workflowTemplate.putAttachment(attachment);
			}

			eProcessDataProvider.setClassProperty(ATTACHMENTS_KEY, null);

		}

		/*
		 * close the window
		 */
		controller.closeWindow();
	}

	public void onAccept(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider
				.getClassProperty("_workflowTemplate");

		/* Process Current Submission and validate */
		processFormRequest(request, workflowTemplate, true);
		// delete the _Attachments scope variable
		eProcessDataProvider.setClassProperty(ATTACHMENTS_KEY, null);

		if (returnUrl != null && controller.isLocalTarget(returnUrl)) {
			controller.sendRedirect(returnUrl);
		} else {
			controller.closeWindow();
		}
	}

	public void onAdd(HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider
				.getClassProperty("_workflowTemplate");

		/* Process Current Submission, but do not validate */
		processFormRequest(request, workflowTemplate, false);

		/* Add a new attachment to the workflow with the default values */
		Iterator iterator = workflowTemplate.getAttachments();
		int attachmentNum = 1;
		ArrayList names = new ArrayList();
		while (iterator.hasNext()) {
			names.add(((WcmWorkflowParameter) iterator.next()).getName());
			attachmentNum++;
		}
		while (names.contains("Attachment" + Integer.toString(attachmentNum))) {
			attachmentNum++;
		}
		workflowTemplate.putAttachment("Attachment"
				+ Integer.toString(attachmentNum), false);

	}

	private void processFormRequest(HttpServletRequest request,
			WcmWorkflowTemplate workflowTemplate, boolean doValidation)
			throws Exception {

		/*
		 * Process the form inputs. First make a temporary list from the input
		 * parameters, then validate the list if requested, then assign the
		 * list to the workflow template.
		 * 
		 * Values for each attachment are: 1. Attachment: the text of the
		 * Attachment name. 2. Type: the type of the variable, which also tells
		 * whether or not this variable is an array. 3. Remove: present if this
		 * Attachment is to be removed and to not be on the list.
		 * 
		 */
		ArrayList tempAttachments = new ArrayList();
		WcmWorkflowParameter workflowParameter = null;

		/*
		 * Remove all previous attachments
		 */
		workflowTemplate.deleteAttachments();

		/*
		 * Add the Attachment to the list
		 */
		int index = 1;
		String attachmentName = "Attachment" + Integer.toString(index++);
		String attachment = request.getParameter(attachmentName);
		while (attachment != null) {

			attachment = attachment.trim();

			/*
			 * Remove this attachment from the list if checked
			 */
			String remove = request.getParameter("Remove" + attachmentName);
			if (remove == null) {

				/*
				 * Create the new Attachments object
				 */
				String type = request.getParameter("Type" + attachmentName);
				if (type.equals("1")) {
					workflowParameter = new WcmWorkflowParameter(attachment,
							32, false);
				} else if (type.equals("2")) {
					workflowParameter = new WcmWorkflowParameter(attachment,
							32, true);
				}

				tempAttachments.add(workflowParameter);
			}

			attachmentName = "Attachment" + Integer.toString(index++);
			attachment = request.getParameter(attachmentName);
		}

		if (!tempAttachments.isEmpty()) {
			String exceptionMessage = null;

			/*
			 * Validate and store messages
			 */
			if (doValidation) {
				exceptionMessage = validate(tempAttachments);
			}

			/*
			 * Set the attachments, even if validation failed
			 */
			Iterator attachmentIterator = tempAttachments.iterator();
			while (attachmentIterator.hasNext()) {
				workflowParameter = (WcmWorkflowParameter) attachmentIterator
						.next();
				workflowTemplate.putAttachment(workflowParameter);
			}

			/*
			 * If there was a validation error then keep the data in the boxes
			 * but throw an exception
			 */
			if (doValidation) {
				if (exceptionMessage != null && exceptionMessage.length() > 0) {
					throw new WcmException(locale,
							"server.WcmWorkflowAttachmentSelect.ValidationError", //$NON-NLS-1$ 
							"{0}", exceptionMessage); //$NON-NLS-1$ 

				}
			}

		}

	}

	/**
	 * Validates an ArrayList of attachments
	 * 
	 * @param attachments
	 * @return the collected validation messages, empty if all are valid
	 * @throws Exception
	 */
	private String validate(ArrayList attachments) throws Exception {

		String exceptionMessage = new String();
		int size = attachments.size();
		for (int i = 0; i < size; i++) {
			WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter) attachments
					.get(i);
			String name = workflowParameter.getName();
			try {

				/*
				 * Check if attachment name starts with a character
				 */
				if (!Character.isLetter(name.charAt(0))) {
					/*
					 * Throw the exception
					 */
					throw new WcmException(locale,
							"server.WcmWorkflowAttachmentSelect.ValidationCharacter", //$NON-NLS-1$
							"Validation error, must begin with a character for attachment: {0}", escapeHtml(name)); //$NON-NLS-1$ 

				}

				/*
				 * Check the attachment name length
				 */
				if (name.length() > 31) {
					/*
					 * Throw the exception
					 */
					throw new WcmException(locale,
							"server.WcmWorkflowAttachmentSelect.ValidationLength", //$NON-NLS-1$
							"Validation error, length must be &gt;= 31 characters for attachment: {0}", escapeHtml(name)); //$NON-NLS-1$ 

				}

				/*
				 * Check if attachment name contains spaces
				 */
				if (name.indexOf(" ") != -1) {
					/*
					 * Throw the exception
					 */
					throw new WcmException(locale,
							"server.WcmWorkflowAttachmentSelect.ValidationInvalid", //$NON-NLS-1$
							"Validation error, invalid characters for attachment: {0}", escapeHtml(name)); //$NON-NLS-1$ 

				}

				/*
				 * Check for duplicate attachment names
				 */
				for (int j = i + 1; j < size; j++) {
					WcmWorkflowParameter tempParameter = (WcmWorkflowParameter) attachments
							.get(j);
					if (name.equals(tempParameter.getName())) {
						/*
						 * Throw the exception
						 */
						throw new WcmException(locale,
								"server.WcmWorkflowAttachmentSelect.ValidationDuplicate", //$NON-NLS-1$
								"Validation error, duplicate attachment name for attachment: {0}", escapeHtml(name)); //$NON-NLS-1$ 
					}
				}

				/*
				 * Check that the rest of the attachment name is letters,
				 * numbers and _
				 */
				int length = name.length();
				for (int j = 1; j < length; j++) {
					char c = name.charAt(j);
					if (!Character.isLetterOrDigit(c) && c != '_') {
						/*
						 * Throw the exception
						 */
						throw new WcmException(locale,
								"server.WcmWorkflowAttachmentSelect.ValidationLegal", //$NON-NLS-1$ 
								"Validation error, must contain letters, numbers or underscores for attachment: {0}", escapeHtml(name)); //$NON-NLS-1$ 

					}
				}

			} catch (Exception e) {

				exceptionMessage += e.getMessage() + "<br/>";

			}

		}

		return exceptionMessage;

	}

	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Method used to determine the Current selected option for the type menu
	 * 
	 * @param attachment
	 *            current workflow Attachment
	 * @return the option type
	 * @throws Exception
	 */
	public String getSelectedAttachmentOptionType(
			WcmWorkflowParameter attachment) throws Exception {

		String optionType = "-1";

		int type = attachment.getType();
		boolean isArray = attachment.getIsArray();

		if (type == 32) {
			if (isArray == false) {
				optionType = "1";
			} else {
				optionType = "2";
			}
		}

		return optionType;

	}

	/**
	 * Method used to get the formName
	 * 
	 * @return formName
	 */
	public String getFormName() {
		return "workflowForm";
	}

}
