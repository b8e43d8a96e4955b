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
 * WcmWorkflowFieldSelect lets the user add, remove and modify the data
 * fields of a workflow template.
 * 
 */
public class WcmWorkflowFieldSelect extends WcmWorkplaceLayoutModule {

	/*
	 * Titles
	 */

	private static final WcmString wsTitle = new WcmString(
			"server.WcmWorkflowFieldSelect.Title", "Modify Data Fields"); //$NON-NLS-1$

	private static final WcmString wsAddNewText = new WcmString(
			"server.WcmWorkflowFieldSelect.AddNewText", "To add a new data field, click {0}Add New{1}"); //$NON-NLS-1$

	private static final WcmString wsAcceptText = new WcmString(
			"server.WcmWorkflowFieldSelect.AcceptText", "To save your changes, click {0}Accept{1}"); //$NON-NLS-1$

	private static final WcmString wsCloseText = new WcmString(
			"server.WcmWorkflowFieldSelect.CloseText", //$NON-NLS-1$
			"To close Modify Data Fields, click {0}Close{1}"); //$NON-NLS-1$

	/**
	 * Data provider holding the workflow template and the fields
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
	 * List of fields
	 */
	private ArrayList fields;

	/**
	 * Class property key for fields
	 */
	private static final String FIELDS_KEY = "_Fields";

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
		// load the _Fields from the class scope
		fields = (ArrayList) eProcessDataProvider.getClassProperty(FIELDS_KEY);
		if (fields == null) {
			// if the fields collection is null in class scope then
			// load it from the workflow template.
			// else the fields are modified and stored in the class scope
			// variable.

			fields = new ArrayList();
			WcmWorkflowTemplate workflowTemplate = ((WcmWorkflowTemplate) eProcessDataProvider
					.getClassProperty("_workflowTemplate"));
			Iterator fieldIterator = workflowTemplate.getFields();
			while (fieldIterator.hasNext()) {
				WcmWorkflowParameter field = (WcmWorkflowParameter) fieldIterator
						.next();
				fields.add(field);
			}

			eProcessDataProvider.setClassProperty(FIELDS_KEY, fields);

		}

		// Instantiate module
		jspModule = new WcmJSPModule();

		/*
		 * Set JSP page to use.
		 */
		jspModule.setJSP("apps/select/WcmWorkflowFieldSelectJSP.jsp"); //$NON-NLS-1$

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
					"server.WcmWorkflowFieldSelect.TabTitle", "{0}", title));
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

		// Restore the original fields
		WcmEProcessDataProvider eProcessDataProvider = (WcmEProcessDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
		WcmWorkflowTemplate workflowTemplate = (WcmWorkflowTemplate) eProcessDataProvider
				.getClassProperty("_workflowTemplate");
		workflowTemplate.deleteFields();
		fields = (ArrayList) eProcessDataProvider.getClassProperty(FIELDS_KEY);
		if (fields != null) {
			Iterator fieldIterator = fields.iterator();
			while (fieldIterator.hasNext()) {
				WcmWorkflowParameter field = (WcmWorkflowParameter) fieldIterator
						.next();
				workflowTemplate.putField(field);
			}

			eProcessDataProvider.setClassProperty(FIELDS_KEY, null);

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
		// delete the _Fields scope variable
		eProcessDataProvider.setClassProperty(FIELDS_KEY, null);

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

		/* Add a new data field to the workflow with the default values */
		Iterator iterator = workflowTemplate.getFields();
		int fieldNum = 1;
		while (iterator.hasNext()) {
			iterator.next();
			fieldNum++;
		}
		workflowTemplate.putField(("DataField" + Integer.toString(fieldNum)),
				2, false);

	}

	private void processFormRequest(HttpServletRequest request,
			WcmWorkflowTemplate workflowTemplate, boolean doValidation)
			throws Exception {

		/*
		 * Process the form inputs. First make a temporary list from the input
		 * parameters, then validate the list if requested, then assign the
		 * list to the workflow template.
		 * 
		 * Values for each field are: 1. Field: the text of the Field name. 2.
		 * Type: the type of the variable, which also tells whether or not this
		 * variable is an array. 3. Remove: present if this Field is to be
		 * removed and to not be on the list.
		 * 
		 */
		ArrayList tempFields = new ArrayList();
		WcmWorkflowParameter workflowParameter = null;

		/*
		 * Remove all previous fields
		 */
		workflowTemplate.deleteFields();

		/*
		 * Add the Field to the list
		 */
		int index = 1;
		String fieldName = "Field" + Integer.toString(index++);
		String field = request.getParameter(fieldName);
		while (field != null) {

			field = field.trim();

			/*
			 * Remove this field from the list if checked
			 */
			String remove = request.getParameter("Remove" + fieldName);
			if (remove == null) {

				/*
				 * Create the new Field object; odd option types are single
				 * values, even ones arrays
				 */
				String type = request.getParameter("Type" + fieldName);
				if (type.equals("1")) {
					workflowParameter = new WcmWorkflowParameter(field,
							4, false);
				} else if (type.equals("2")) {
					workflowParameter = new WcmWorkflowParameter(field,
							4, true);
				} else if (type.equals("3")) {
					workflowParameter = new WcmWorkflowParameter(field,
							8, false);
				} else if (type.equals("4")) {
					workflowParameter = new WcmWorkflowParameter(field,
							8, true);
				} else if (type.equals("5")) {
					workflowParameter = new WcmWorkflowParameter(field,
							1, false);
				} else if (type.equals("6")) {
					workflowParameter = new WcmWorkflowParameter(field,
							1, true);
				} else if (type.equals("7")) {
					workflowParameter = new WcmWorkflowParameter(field,
							2, false);
				} else if (type.equals("8")) {
					workflowParameter = new WcmWorkflowParameter(field,
							2, true);
				} else if (type.equals("9")) {
					workflowParameter = new WcmWorkflowParameter(field,
							16, false);
				} else if (type.equals("10")) {
					workflowParameter = new WcmWorkflowParameter(field,
							16, true);
				}

				tempFields.add(workflowParameter);
			}

			fieldName = "Field" + Integer.toString(index++);
			field = request.getParameter(fieldName);
		}

		if (!tempFields.isEmpty()) {
			String exceptionMessage = null;

			/*
			 * Validate and store messages
			 */
			if (doValidation) {
				exceptionMessage = validate(tempFields);
			}

			/*
			 * Set the fields, even if validation failed
			 */
			Iterator fieldIterator = tempFields.iterator();
			while (fieldIterator.hasNext()) {
				workflowParameter = (WcmWorkflowParameter) fieldIterator.next();
				workflowTemplate.putField(workflowParameter);
			}

			/*
			 * If there was a validation error then keep the data in the boxes
			 * but throw an exception
			 */
			if (doValidation) {
				if (exceptionMessage != null && exceptionMessage.length() > 0) {
					throw new WcmException(locale,
							"server.WcmWorkflowFieldSelect.ValidationError", //$NON-NLS-1$ 
							"{0}", exceptionMessage); //$NON-NLS-1$ 

				}
			}

		}

	}

	/**
	 * Validates an ArrayList of fields
	 * 
	 * @param fields
	 * @return the collected validation messages, empty if all are valid
	 * @throws Exception
	 */
	private String validate(ArrayList fields) throws Exception {

		String exceptionMessage = new String();
		int size = fields.size();
		for (int i = 0; i < size; i++) {
			WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter) fields
					.get(i);
			String name = workflowParameter.getName();
			try {

				/*
				 * Check if field name starts with a character
				 */
				if (!Character.isLetter(name.charAt(0))) {
					/*
					 * Throw the exception
					 */
					throw new WcmException(locale,
							"server.WcmWorkflowFieldSelect.ValidationCharacter", //$NON-NLS-1$
							"Validation error, must begin with a character for field: {0}", escapeHtml(name)); //$NON-NLS-1$ 

				}

				/*
				 * Check the field name length
				 */
				if (name.length() > 31) {
					/*
					 * Throw the exception
					 */
					throw new WcmException(locale,
							"server.WcmWorkflowFieldSelect.ValidationLength", //$NON-NLS-1$
							"Validation error, length must be &gt;= 31 characters for field: {0}", escapeHtml(name)); //$NON-NLS-1$ 

				}

				/*
				 * Check if field name contains spaces
				 */
				if (name.indexOf(" ") != -1) {
					/*
					 * Throw the exception
					 */
					throw new WcmException(locale,
							"server.WcmWorkflowFieldSelect.ValidationInvalid", //$NON-NLS-1$
							"Validation error, invalid characters for field: {0}", escapeHtml(name)); //$NON-NLS-1$ 

				}

				/*
				 * Check for duplicate field names
				 */
				for (int j = i + 1; j < size; j++) {
					WcmWorkflowParameter tempParameter = (WcmWorkflowParameter) fields
							.get(j);
					if (name.equals(tempParameter.getName())) {
						/*
						 * Throw the exception
						 */
						throw new WcmException(locale,
								"server.WcmWorkflowFieldSelect.ValidationDuplicate", //$NON-NLS-1$
								"Validation error, duplicate field name for field: {0}", escapeHtml(name)); //$NON-NLS-1$ 
					}
				}

				/*
				 * Check that the rest of the field name is letters, numbers
				 * and _
				 */
				int length = name.length();
				for (int j = 1; j < length; j++) {
					char c = name.charAt(j);
					if (!Character.isLetterOrDigit(c) && c != '_') {
						/*
						 * Throw the exception
						 */
						throw new WcmException(locale,
								"server.WcmWorkflowFieldSelect.ValidationLegal", //$NON-NLS-1$ 
								"Validation error, must contain letters, numbers or underscores for field: {0}", escapeHtml(name)); //$NON-NLS-1$ 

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
	 * @param field
	 *            current workflow Field
	 * @return the option type
	 * @throws Exception
	 */
	public String getSelectedFieldOptionType(WcmWorkflowParameter field)
			throws Exception {

		String optionType = "-1";

		int type = field.getType();
		boolean isArray = field.getIsArray();

		if (type == 4) {
			if (isArray == false) {
				optionType = "1";
			} else {
				optionType = "2";
			}
		} else if (type == 8) {
			if (isArray == false) {
				optionType = "3";
			} else {
				optionType = "4";
			}
		} else if (type == 1) {
			if (isArray == false) {
				optionType = "5";
			} else {
				optionType = "6";
			}
		} else if (type == 2) {
			if (isArray == false) {
				optionType = "7";
			} else {
				optionType = "8";
			}
		} else if (type == 16) {
			if (isArray == false) {
				optionType = "9";
			} else {
				optionType = "10";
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
