package com.fentanix.wcm.apps.server.ui.select.form;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;
import com.fentanix.wcm.apps.server.ui.WcmItemsListView;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.ui.list.form.DocumentLinkMapListView;
import com.fentanix.wcm.apps.server.ui.list.form.WorkflowLinkMapListView;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.form.DocumentPolicy;
import com.fentanix.wcm.toolkit.server.util.form.DocumentUtil;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.StepRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowUtil;
import com.fentanix.wcm.toolkit.server.util.ui.WcmEventURL;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.Writer;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Select portion of the Define Form Links Wizard for selecting an object.
 * <p>
 * URL Parameters:
 * <dl>
 * <dt>type</dt>
 * <dd>The type of selection (1 for workflow steps, otherwise document)</dd>
 * <dt>sheetName</dt>
 * <dd>The name of the calling sheet</dd>
 * <dt>stepName</dt>
 * <dd>The name of the calling step</dd>
 * <dt>stepId</dt>
 * <dd>The id of the calling step</dd>
 * <dt>fieldName</dt>
 * <dd>The name of the field associated with the object</dd>
 * <dt>fieldType</dt>
 * <dd>The type of field associated with the object</dd>
 * <dt>returnUrl</dt>
 * <dd>The <code>URL</code> to return to after object selection</dd>
 * </dl>
 */

public class FormLinkSelectObject extends WcmWorkplaceLayoutModule {

   /**
   * WcmString receiving the html title
   */
  private static final WcmString wsPageTitle = new WcmString("server.FormLinkMapSelect.pageTitle", 
									"Define Form Links - Select Object");

   /**
   * WcmString receiving the path name
   */
  private static final WcmString wsPathTitle = new WcmString("server.FormLinkMapSelect.stepNames", 
									"Step Names");

   /**
   * WcmString receiving the select step attachment text
   */
  private static final WcmString wsSelectAttach = new WcmString("server.FormLinkMapSelect.selectAttach", 
									"To Select Step Attachment, click {0}Select Step Attachment{1}");

   /**
   * WcmString receiving the select object text
   */
  private static final WcmString wsSelectObject = new WcmString("server.FormLinkMapSelect.selectObject", 
									"To Select Object, click {0}Select Object{1}");

   /**
   * WcmString receiving the remove object text
   */
  private static final WcmString wsRemoveObject = new WcmString("server.FormLinkMapSelect.removeObject", 
									"To Remove Object, click {0}Remove Object{1}");

   /**
   * WcmString receiving the exit text
   */
  private static final WcmString wsExitText = new WcmString("server.FormLinkMapSelect.exitText", 
									"To exit Select Object, click {0}Exit{1}");

   /**
   * WcmString receiving the select property text
   */
  private static final WcmString wsSelectClass = new WcmString("server.FormLinkMapSelect.selectClass", 
									"To Select Class Property, click {0}Select Class Property{1}");
  
  /**
   * Handle to the currently connected Data Provider
   */
  private WcmAuthoringDataProvider adp= null;

  /**
   * Form state helper class
   */
  private FormState formState = null;

   /**
   * The AnchorList displaying the current path
   */
  private PathView pathView = null;
  
   /**
   * The list displaying the current items to associate
   */
  private WcmItemsListView linkMapListView = null;
  
   /**
   * The Text links bar
   */
  private WcmTextLinksBar textLinksBar = null;
  
  /**
   * The Workflow utility object
   */
  private WorkflowUtil workflowUtil = null;
  
  /**
   * URL to return to after completing object selection
   */
  private String returnUrl;
  
  /**
   * The name of the calling step
   */
  private String stepName;
  
  /**
   * The id of the calling step
   */
  private String stepId;

  /**
   * The name of the calling sheet
   */
  private String sheetName;
  
  /**
   * The name of the calling field
   */
  private String fieldName;

  /**
   * The type of the calling field
   */
  private String fieldType;

 /**
   * The index of the field being associated
   */
  private String index;

 /**
   * The type of selection to be performed, step attachment or 
   * property
   */
  private int type = 1;

  // ======================================================
  // Module implementation
  // ======================================================

  // ------------------------------------------------------
  /**
   * Initialize the module on the page.
   * 
   * <p >Look for a data provider of the correct type. If the  
   * appropriate data provider is not present throw an  
   * exception.</p><br />
   * 
   * <p >Set the title of the page and add the views and links
   * for the selected type.</p>  
   * 
   * @throws Exception 
   *            Throws an exception if an error occurs initializing 
   *            the module  
   */
  public void initialize() throws Exception
  {
  		// Bind to the current authoring DataProvider; the FormState
		// is determined from it
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		if (adp == null)
			throw new WcmException(
				getController().getClientLocale(),
				"server.FormFieldMapSelect.NoDataProvider",
				"No data provider");

		formState = FormState.getInstance(adp);

		// Set the layout mode
		setMode(OPERATION_MODE);

		WcmController controller = getController();
		
		// Get the page parameters
		String typeValue = controller.getPageParameterString("type");
		if ((typeValue != null) && (typeValue.length() > 0))
		{
			type = Integer.parseInt(typeValue);
		}
	    sheetName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("sheetName"));
	    stepName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("stepName"));
	    stepId = controller.getPageParameterString("stepId");
	    fieldName = WcmEncodingUtil.decodeLabel(controller.getPageParameterString("fieldName"));
	    fieldType = controller.getPageParameterString("fieldType");
		index = controller.getPageParameterString("index");
		returnUrl = controller.getPageParameterString("returnUrl");
		if (returnUrl != null && !controller.isLocalTarget(returnUrl))
			returnUrl = null;

		// Set the title
		setOperationTitle(wsPageTitle);

		// Create and add the fixed views to the page
		if (type == 1)
		{
			// Create and add the path view
			pathView = new PathView();
			pathView.setTitle(wsPathTitle);
			addModule(pathView, "pathView");
	
			// Create and add the list
			linkMapListView = new WorkflowLinkMapListView();
			linkMapListView.setXSLParameter("showAttachments", true);
			addModule(linkMapListView, "linkMapListView");
			
			// Create the TextLinks bar
			textLinksBar = new WcmTextLinksBar();
			addModule(textLinksBar, "textLinksBar");
			
			// If selecting an event from a workflow, allow selection of Step Attachment	
			textLinksBar.addItem(wsSelectAttach, new WcmEventURL(this, "SelectAttachment", null));

		} else
		{
			// Create and add the list
			linkMapListView = new DocumentLinkMapListView();
			linkMapListView.setXSLParameter("showLinkedObject", true);
			addModule(linkMapListView, "linkMapListView");
			
			// Create the TextLinks bar
			textLinksBar = new WcmTextLinksBar();
			addModule(textLinksBar, "textLinksBar");

			// Always allow the select of a class property	
			textLinksBar.addItem(wsSelectClass, new WcmEventURL(this, "SelectProperty", null));

		}
		// Always allow the selection of LinkedObject
		textLinksBar.addItem(wsSelectObject, new WcmEventURL(this, "SelectObject", null));
		
		// Allow the remove of LinkedObject
		textLinksBar.addItem(wsRemoveObject, new WcmEventURL(this, "RemoveObject", null));
		
		// Allow the operation to be exited
		textLinksBar.addItem(wsExitText, getEventUrl("Exit"));
		
		// Call super class initialize to process changes
		super.initialize();

		// Set remaining parameters used in the display
		linkMapListView.setXSLParameter("displayIndex", index);
		linkMapListView.setXSLParameter("showItemsFound", false);
	}  

  // ------------------------------------------------------
  /**
   * Called by the framework when the contents of the page are 
   * about to be rendered to the response.
   * 
   * <p >Add the current path to the path anchor list</p>
   * 
   * @param request
   *            The <code>HttpServletRequest</code> object that 
   *            contains the request the client has made of the 
   *            Web server. 
   * @param response
   *            The <code>HttpServletResponse</code> object that 
   *            is used by the Web server to return a response to 
   *            the client. 
   */
  public void onStartPage(HttpServletRequest request,
                          HttpServletResponse response) throws Exception
  {
		if (type == 1)
		{
			String path = null;
		
			// Set the current step as the path
			ArrayList stepRefs = formState.getStepReferences();			
			for (int i=0; i < stepRefs.size(); i++)
			{
				if (path == null)
				{
					path = ((StepRef)stepRefs.get(i)).stepName;
				} else
				{
					path += ", " + ((StepRef)stepRefs.get(i)).stepName;
				}
			}
	
			pathView.addAnchor(null, 
				new WcmString(locale, "server.FormLinkMapSelect.StepName", "{0}", path));
		}
		super.onStartPage(request, response);
  }

  // ------------------------------------------------------
  /**
   * Performs any necessary processing for this module as it is 
   * rendered to the page.
   * 
   * @param out
   *            The character stream to which data is written.
   */
  public void render(Writer out) throws Exception
  {
	  super.render(out);
  }

  // ------------------------------------------------------
  /**
   * Handles the "SelectProperty" event. This method sends the 
   * request to View Property to select a property and returns to 
   * "PropertySelected". This is only used for document object 
   * selection.
   * 
   * @param request
   *            The <code>HttpServletRequest</code> object that 
   *            contains the request the client has made of the 
   *            Web server. 
   * @param response
   *            The <code>HttpServletResponse</code> object that 
   *            is used by the Web server to return a response to 
   *            the client. 
   */
  public void onSelectProperty(HttpServletRequest request,
                           HttpServletResponse response) throws Exception
  {
		// Create the docmap property page URL		        
		WcmURLBuilder urlBuilder = new WcmURLBuilder(getPageUrl(
			getBasePath() + "/properties/FormLinkSelectObjectProperty.jsp", null));
		
		// Add parameters to the URL
		urlBuilder.addParameter("selectEventName", "PropertySelected");
		urlBuilder.addParameter("selectEventTarget", getName());
		urlBuilder.addParameter("fieldName", fieldName, true);
		urlBuilder.addParameter("fieldType", fieldType);
		urlBuilder.addParameter("index", index);
		urlBuilder.addParameter("returnUrl", returnUrl);
		
		response.sendRedirect(urlBuilder.toString());
  }
  
  // ------------------------------------------------------
  /**
   * Handles the "SelectAttachment" event. This method sends the 
   * request to LinkMap with the parameters from this page and 
   * returns to the returnUrl
   * 
   * @param request
   *            The <code>HttpServletRequest</code> object that 
   *            contains the request the client has made of the 
   *            Web server. 
   * @param response
   *            The <code>HttpServletResponse</code> object that 
   *            is used by the Web server to return a response to 
   *            the client. 
   */
  public void onSelectAttachment(HttpServletRequest request,
                           HttpServletResponse response) throws Exception
  {
		String displayPageUrl;
		
		// Redirect to the link map page
		displayPageUrl = getPageUrl(
			getBasePath() + "/properties/LinkMap.jsp", 
				"sheetName" + "=" + WcmEncodingUtil.encodeLabel(sheetName) + "&" +
				"stepName" + "=" + WcmEncodingUtil.encodeLabel(stepName) + "&" +
				"stepId" + "=" + stepId + "&" +
				"fieldName" + "=" + WcmEncodingUtil.encodeLabel(fieldName) + "&" +
				"fieldType" + "=" + fieldType + "&" +
				"index" + "=" + index + "&" +
				"returnUrl" + "=" + returnUrl);
		response.sendRedirect(displayPageUrl);
  }

  // ------------------------------------------------------
  /**
   * Handles the "SelectObject" event. This method sends the 
   * request to SelectObjectPage to select an object and returns 
   * to this page
   * 
   * @param request
   *            The <code>HttpServletRequest</code> object that 
   *            contains the request the client has made of the 
   *            Web server. 
   * @param response
   *            The <code>HttpServletResponse</code> object that 
   *            is used by the Web server to return a response to 
   *            the client. 
   */
  public void onSelectObject(HttpServletRequest request,
                           HttpServletResponse response) throws Exception
  {
		// Prepare the parameters to go to the component
		WcmString wsTitle = new WcmString("server.FormLinkSelectObject.SelectObject", 
						"Select Object");

		String displayPageUrl;
		
		// Redirect to the select object page and return to "ObjectSelected"
		displayPageUrl = getPageUrl(
			getBasePath() + "/operations/WcmSelectObject.jsp", 
				"selectUrl" + "=" + getBaseUrl() + "&" + 
				"selectEventName" + "=" + "ObjectSelected" + "&" +
				"selectEventTarget" + "=" + getName() + "&" +
				"showTabs" + "=" + "true" + "&" +
				"selectMode" + "=" + "D" + "&" +
				"path" + "=" + WcmEncodingUtil.encodeLabel(wsTitle.toString()) + "&" +
				"returnUrl" + "=" + getBaseUrl());
		response.sendRedirect(displayPageUrl);
	}

  // ------------------------------------------------------
  /**
   * Handles the "ObjectSelected" event. This method sets the 
   * appropriate document map data and redirects to the provided 
   * returnUrl
   * 
   * @param request
   *            The <code>HttpServletRequest</code> object that 
   *            contains the request the client has made of the 
   *            Web server. 
   * @param response
   *            The <code>HttpServletResponse</code> object that 
   *            is used by the Web server to return a response to 
   *            the client. 
   */
  public void onObjectSelected(HttpServletRequest request,
                           HttpServletResponse response) throws Exception
  {
		String objectStoreName = WcmEncodingUtil.decodeLabel(request.getParameter("objectStoreName"));
		String id = request.getParameter("id");
		String vsId = request.getParameter("vsId");
		String objectType = request.getParameter("objectType");
		String label = WcmEncodingUtil.decodeLabel(request.getParameter("label"));
		
		if ((objectStoreName != null) && (objectType != null)) 
		{
			if (type == 1)
			{
				//  Set the mapping link for this field and all other steps
				WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
				ArrayList steps = formState.getStepReferences();
				for (int i=0; i < steps.size(); i++)
				{
					workflowPolicy.setStepFormMapLinkDataForField((StepRef)steps.get(i), 
						fieldName, objectStoreName, id, vsId, label);
				}
				
				// Update the view policy with the property value 
				WorkflowPolicy viewPolicy = (WorkflowPolicy) adp.getClassProperty("viewPolicy");
				viewPolicy.setStepFormMapLinkDataForField((StepRef)steps.get(0), 
					fieldName, objectStoreName, id, vsId, label);
					
				// Create the workflow utility
				if (workflowUtil == null)
				{
					workflowUtil = new WorkflowUtil();
					workflowUtil.setAuthoringDataProvider(adp);
				}
				
				// Write the new view policy cache for the step now being opened
				workflowUtil.createFormMapLinkFieldView(viewPolicy, 
					formState.getStepReferences(), 
					formState.getWorkflowDefinition());
			} else
			{
				//  Set the mapping link for this field
				DocumentPolicy documentPolicy = formState.getDocumentPolicy();
				documentPolicy.setEntryMapLinkDataForField(fieldName, 
					objectStoreName, id, vsId, label);

				// Update the view policy with the property value 
				DocumentPolicy viewPolicy = (DocumentPolicy) adp.getClassProperty("viewPolicy");
				viewPolicy.setEntryMapLinkDataForField(fieldName, 
					objectStoreName, id, vsId, label);
					
				// Create the document utility
				DocumentUtil documentUtil = new DocumentUtil();
				documentUtil.setAuthoringDataProvider(adp);
				
				// Write the new view policy cache
				documentUtil.createEntryMapLinkFieldView(viewPolicy);
			}
		}
		
		// Redirect to the return URL
		if (returnUrl != null)
			getController().sendRedirect(returnUrl);
  }

  // ------------------------------------------------------
  /**
   * Handles the "PropertySelected" event. This method redirects
   * to the provided returnUrl.
   * 
   * @param request
   *            The <code>HttpServletRequest</code> object that 
   *            contains the request the client has made of the 
   *            Web server. 
   * @param response
   *            The <code>HttpServletResponse</code> object that 
   *            is used by the Web server to return a response to 
   *            the client. 
   */
  public void onPropertySelected(HttpServletRequest request,
                           HttpServletResponse response) throws Exception
  {
		// Redirect to the return URL
		if (returnUrl != null)
			getController().sendRedirect(returnUrl);
  }
  
  // ------------------------------------------------------
  /**
   * Handles the "RemoveObject" event. This method removes the
   * object from the document map data and redirects back to the 
   * provided returnUrl.
   * 
   * @param request
   *            The <code>HttpServletRequest</code> object that 
   *            contains the request the client has made of the 
   *            Web server. 
   * @param response
   *            The <code>HttpServletResponse</code> object that 
   *            is used by the Web server to return a response to 
   *            the client. 
   */
  public void onRemoveObject(HttpServletRequest request,
                           HttpServletResponse response) throws Exception
  {
		if (type == 1)
		{
			//  Clear the mapping link for this field and all other steps
			WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
			ArrayList steps = formState.getStepReferences();
			for (int i=0; i < steps.size(); i++)
			{
				workflowPolicy.setStepFormMapLinkDataForField((StepRef)steps.get(i), 
					fieldName, null, null, null, null);
			}
			
			// Update the view policy with the property value 
			WorkflowPolicy viewPolicy = (WorkflowPolicy) adp.getClassProperty("viewPolicy");
			viewPolicy.setStepFormMapLinkDataForField((StepRef)steps.get(0), 
				fieldName, null, null, null, null);
				
			// Create the workflow utility
			if (workflowUtil == null)
			{
				workflowUtil = new WorkflowUtil();
				workflowUtil.setAuthoringDataProvider(adp);
			}

			// Write the new view policy cache
			workflowUtil.createFormMapLinkFieldView(viewPolicy, 
				formState.getStepReferences(), 
				formState.getWorkflowDefinition());
		} else
		{
			// Get the policy being used
			DocumentPolicy documentPolicy = formState.getDocumentPolicy();
			DocumentPolicy viewPolicy = (DocumentPolicy) adp.getClassProperty("viewPolicy");
			
			if (documentPolicy.getEntryMapPropertyDataFromField(fieldName) != null)
			{
				// Remove existing reference
				documentPolicy.setEntryMapPropertyDataForField(fieldName,
					null, null, null, null);
					
				//  Set the view policy with the property value 
				viewPolicy.setEntryMapPropertyDataForField(fieldName, 
					null, null, null, null);
		} else
		{
			// Remove existing reference
			documentPolicy.setEntryMapLinkDataForField(fieldName,
				null, null, null, null);
				
			//  Set the view policy with the link value 
			viewPolicy.setEntryMapLinkDataForField(fieldName, 
				null, null, null, null);
		}          
	}				
	
		// Redirect to the return URL
		if (returnUrl != null)
			getController().sendRedirect(returnUrl);
  }

   // ------------------------------------------------------
  /**
   * Handles the "Exit" event. This method calls the controller to 
   * send out a redirect to the “return URL”.
   * 
   * @param request
   *            The <code>HttpServletRequest</code> object that 
   *            contains the request the client has made of the 
   *            Web server. 
   * @param response
   *            The <code>HttpServletResponse</code> object that 
   *            is used by the Web server to return a response to 
   *            the client. 
   */
  public void onExit(HttpServletRequest request, 
            HttpServletResponse response) throws Exception
  {
    getController().sendRedirect(returnUrl);
  }

  // ------------------------------------------------------
  /**
   * Called by the framework when this module is about to be 
   * removed from the page. Nothing needs to be cleaned up.
   */
  public void cleanup() throws Exception
  {
  }
}
