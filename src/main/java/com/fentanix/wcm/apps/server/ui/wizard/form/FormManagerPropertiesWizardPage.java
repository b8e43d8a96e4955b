package com.fentanix.wcm.apps.server.ui.wizard.form;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.ui.wizard.WcmPropertiesWizardPage;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmNavigationState;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.form.FormProperty;
import com.fentanix.wcm.toolkit.server.util.form.FormState;
import com.fentanix.wcm.toolkit.server.util.form.ObjectRef;
import com.fentanix.wcm.toolkit.server.util.form.WorkflowPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * <p>
 * The FormManagerPropertiesWizardPage model extends the WcmPropertiesWizardPage model.
 * This model is used by the FormPolicy panels.
 * </p>
 */
public class FormManagerPropertiesWizardPage extends WcmPropertiesWizardPage
{
	private static final String NAME = "FormManagerPropertiesWizardPage";

	/**
	 * The authoring state object to hold state variables users during
	 * authoring sessions.
	 */
	private WcmAuthoringState authorState = null;

	/**
	 * Private reference to the authoring data provider.
	 */
	private WcmAuthoringDataProvider adp	= null;

	/**
	 * Mode type: 1=create, 2=edit
	 */
	private int	mode = 0;

	/**
	 * Policy type: 1=workflow, otherwise document
	 */
	private int	type = 0;

	private String classId;

	/**
	 * Constructs a new FormManagerPropertiesWizardPage with the specified parameters.
	 *
	 * @param mode int create or edit mode
	 * @param type int workflow or document policy
	 *
	 * @throws exception on errors
	 */
	public FormManagerPropertiesWizardPage(int mode, int type) throws Exception
	{
		super(mode);
		this.mode = mode;
		this.type = type;
	}

	/**
	 * Initializes this page.
	 *
	 * @throws exception on errors
	 */
	public void initialize() throws Exception
	{
		locale			= getController().getClientLocale();

		// Both keys are registered before the authoring state is fetched and before the parent
		// initializes, so neither runs ahead of them.
		WcmAuthoringState.setKey("_authorPageState", this);
		WcmNavigationState.setKey("_navigationPageState", this);

		adp = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");

		authorState = WcmAuthoringState.getInstance(adp);

		super.initialize();

		// This literal is repeated in panelInit; the two must stay identical, or edit mode loads a
		// different class than create mode.
		classId = "{AACA69EF-30E9-44DB-A9F9-0C6157A1AFBA}";
		this.className = FormProperty.FORM_POLICY_CLASS_NAME.toString(locale);
	}

	/**
	 * Invoked when a new start event occurs. This is used to initialize the
	 * class properties document.
	 *
	 * @param request associated servlet request
	 * @param response associated servlet response
	 *
	 * @exception Exception any errors
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		FormState		formState = FormState.getInstance(adp);
		WcmXMLProperties	props;

		//
		// Restore the global OutputXML object that contains all
		// properties from all the wizard panels.
		//
		restorePropObject();

		// Mode 1 builds new properties here. Mode 2 hands off to the parent. Any other mode only
		// restores the property object.
		if(mode==1)	// create page
		{
			// With no object store chosen, nothing is loaded and OutputXML is left as restored.
			if(authorState.objectStoreName != null &&
					authorState.objectStoreName.length() > 0)
			{
				authorState.classID = classId;

				adp.getClassProperties(authorState.objectStoreName, authorState.classID, false);

				adp.setClassProperty("ShowProps", Boolean.TRUE);

				//
				// Gather the top level OutputXML properties object.
				//
				props = WcmXMLProperties.getXMLProperties((Document)adp.getWindowProperty("OutputXML"));

				props.getDocument();

				// FormType is written only when FormState already holds a policy of the matching
				// kind. It is "Workflow" for type 1 and "Document" otherwise.
				if(type==1)	// workflow page
				{
					WorkflowPolicy	workflowPolicy = formState.getWorkflowPolicy();

					if(workflowPolicy!=null)
					{
						ObjectRef	workflowRef = workflowPolicy.getWorkflowData();

						props.createPropertyElement(null, "Workflow",
								"FormType", "8", false);
						props.createPropertyElement(null, workflowRef.objectStoreName,
								"FormPolicyWorkflowObjectStore", "8", false);
						props.createPropertyElement(null, workflowRef.objectId,
								"FormPolicyWorkflowId", "8", false);
					}
				}
				else	// document page
				{
					if(formState.getDocumentPolicy()!=null)
					{
						props.createPropertyElement(null, "Document",
								"FormType", "8", false);
					}
				}

				// Writing the document back lets later panels see the FormType and workflow
				// properties added above.
				adp.setWindowProperty("OutputXML", ((WcmDocumentImpl)props).getThis(), false);
			}
		}
		else if(mode==2)
		{
			super.onStartPage(request, response);	// let the parent class init itself
		}
	}

	/**
	 * Invoked to override parent method to return the class specification
	 * that was created for the Form-specific properties XML.
	 *
	 * @return Document the class image
	 * @exception Exception any errors
	 */
	protected Document getDocClassXML() throws Exception
	{
		Document doc = null;
		// Both modes query the same class. Any other mode returns null.
		switch (mode)
		{
			case 1:	// create page
				doc = adp.getObjectStoreClasses(authorState.objectStoreName, new String[]{classId}, false);
				break;

			case 2:	// edit page
				doc = adp.getObjectStoreClasses(authorState.objectStoreName, new String[]{classId}, false);
				break;
		}
		return doc;
	}


	/**
	 * Invoked when a new panel is constructed in the wizard sequence
	 *
	 * @exception Exception any errors
	 */
	public void panelInit() throws Exception
	{
		super.panelInit();

		if(this.mode == 2)
		{
			// These values are keyed by the parent wizard's name. If either is missing, the
			// authoring state is unchanged and no properties are loaded.
			String objectStoreName = (String)adp.getWindowProperty(getParent().getName() + "objectStoreName");
			String objectId = (String)adp.getWindowProperty(getParent().getName() + "objectId");
			if(objectId!=null && objectStoreName!=null)
			{
				authorState.objectStoreName		= objectStoreName;
				authorState.selectedID			= objectId;
				authorState.objectType			= BaseObject.TYPE_DOCUMENT;
				authorState.classID             = "{AACA69EF-30E9-44DB-A9F9-0C6157A1AFBA}";

				adp.getClassProperties(authorState.objectStoreName, authorState.classID, false);

				adp.setClassProperty("ShowProps", Boolean.TRUE);

				Document proptsXML =
							adp.getProperties(authorState.objectStoreName,
									authorState.selectedID, authorState.objectType,
									null, false);

				// Parked under this key so restorePropObject copies it to the per-object OutputXML
				// key.
				adp.setWindowProperty("OutputXMLmapProperties", proptsXML, false);
			}
		}
		else	// set property object to null
		{
			// Cleared in create mode so restorePropObject cannot reuse a document left by an
			// earlier edit.
			adp.setWindowProperty("OutputXMLmapProperties", null, false);
		}
	}

	/**
	 * Validates this page, restoring the property object before and saving
	 * it after the parent validation.
	 *
	 * @exception Exception any errors
	 */
	public boolean panelValidate() throws Exception
	{
		restorePropObject();
		// The parent's return value is not used. A failed validation stops this method only by
		// throwing, and then savePropObject is skipped.
		super.panelValidate();
		savePropObject();
		return true;	// success
	}

	/**
	 * Cancels this page.
	 *
	 * @param request the associated servlet request
	 * @param response the associated servlet response
	 * @exception Exception any errors
	 */
	public void panelCancel(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		super.panelCancel(request, response);
		// Reset only after the parent succeeds. If the parent throws, ShowProps stays TRUE.
		adp.setClassProperty("ShowProps", Boolean.FALSE);
	}

	/**
	 * Saves this page.
	 *
	 * @param request the associated servlet request
	 * @param response the associated servlet response
	 * @exception Exception any errors
	 */
	public void panelSave(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		super.panelSave(request, response);
		adp.setClassProperty("ShowProps", Boolean.FALSE);
	}

	/**
	 * Finishes this page.
	 *
	 * @exception Exception any errors
	 */
	public void panelFinish(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		super.panelFinish(request, response);
		adp.setClassProperty("ShowProps", Boolean.FALSE);
	}

	/*
	 * Determines if this wizard can be finished at this time, and return
	 * true/false correspondingly. Returns true if the parent validation succeeds.
	 *
	 * @return boolean true if finished
	 * @exception Exception any errors
	 */
	public boolean isFinished() throws Exception
	{
		try
		{
			// Unlike panelValidate, there is no restore or save, so this checks whatever OutputXML
			// holds now. Any exception counts as not finished.
			super.panelValidate();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Restores the XML document that contains all property document properties
	 * for the current modal stage.
	 */
	protected void restorePropObject() throws Exception
	{
		Document	xProp = (Document)adp.getWindowProperty("OutputXMLmapProperties");

		if(xProp!=null)
		{
			if(this.mode == 2)
			{
				// In edit mode the key joins store and object, e.g. "OutputXML" + "OS1" + "{id}".
				// savePropObject must read the same key.
				adp.setWindowProperty("OutputXML" +authorState.objectStoreName + authorState.selectedID, xProp, false);
			}
			else
			{
				adp.setWindowProperty("OutputXML", xProp, false);
			}
		}
	}

	/**
	 * Saves the XML document that contains all property document properties
	 * for the current modal stage.
	 */
	protected void savePropObject() throws Exception
	{
		Document	xProp = null;

		if(this.mode == 2)
		{
			xProp = (Document)adp.getWindowProperty("OutputXML" +authorState.objectStoreName + authorState.selectedID);
		}
		else
		{
			xProp = (Document)adp.getWindowProperty("OutputXML");
		}

		// If the mode's key holds nothing, null is copied here, clearing the saved map.
		adp.setWindowProperty("OutputXMLmapProperties", xProp, false);

		// Only the plain key is cleared. In edit mode the per-object key keeps its document.
		adp.setWindowProperty("OutputXML", null, false);
	}

}
