package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.GettableObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.BaseTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.PolicyProcessorPrefs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWException;
import filenet.vw.api.VWFieldDefinition;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWMapNode;
import filenet.vw.api.VWParameterDefinition;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Workflow Utility class to include workflow specific methods
 */
public class WorkflowUtil 
{
	/**
	 * Compared exactly, case included, with a step's requested interface.
	 */
	public static final String STEP_FORM_PROCESSOR = "Form HTML (FileNet)";
	public static final String LAUNCH_FORM_PROCESSOR = "Form Launch HTML (FileNet)";
	/**
	 * These three values identify the launch step for createAvailableParameterArray and
	 * setPolicyFormTemplate.
	 */
	public static final String LAUNCH_SHEETNAME = "Workflow";
	public static final String LAUNCH_STEPID = "0";
	public static final String LAUNCH_STEPNAME = "LaunchStep";
	
	private static final WcmString wsAvailableOn = new WcmString("server.WorkflowUtil.AvailableOn", "Mapped data field is only available on step(s): ");
	private static final WcmString wsNotAvailable = new WcmString("server.WorkflowUtil.NotAvailable", "The step(s) do not have the parameter available: ");
	private static final WcmString wsValueIsDifferent = new WcmString("server.WorkflowUtil.ValueIsDifferent", "Data field is not mapped to the same property on all step(s)");
	
	private WcmAuthoringDataProvider authoringDataProvider = null;
	private WcmEProcessDataProvider eProcessDataProvider = null;
	private Locale locale;

	public void setAuthoringDataProvider(WcmAuthoringDataProvider dataProvider)
	{
		authoringDataProvider = dataProvider;
		
		// The locale follows the controller of whichever provider was set last. dataProvider must
		// not be null.
		locale = authoringDataProvider.getController().getClientLocale();
	}
	
	public void setEProcessDataProvider(WcmEProcessDataProvider dataProvider)
	{
		eProcessDataProvider = dataProvider;
		
		locale = eProcessDataProvider.getController().getClientLocale();
	}

	/**
	 * Set the entry template on all steps that use the given form template and
	 * create the data field mapping info using local cache
	 * 
	 * @throws Exception
	 */
	public void createEntryMapFromEntryTemplate(WorkflowPolicy wm, ObjectRef formTemplateRef, String objectStoreName, String objectId, String versionId, String objectLabel) throws Exception 
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		FormState formState = FormState.getInstance(authoringDataProvider);
		// Only steps whose form template store name and id equal formTemplateRef, ignoring case,
		// are touched. The first match gets the entry template data and a freshly built entry map.
		// Every later match reuses its object policy.
		NodeList list = wm.getWorkflowMaps();
		if (list != null)
		{
			Node objectPolicy = null;
			// The form template is cached in FormState under store name + "." + id, for example
			// OS1.1234. It is built and cached only when a step matches and nothing is cached yet.
			FormTemplate formTemplate = formState.getFormTemplate(formTemplateRef.objectStoreName + "." + formTemplateRef.objectId);
			
			Element nsElement = wm.createNamespace();
			for (int i = 0; i < list.getLength(); i++)
			{
				Element mapNameElement = (Element)WcmXPathUtil.getNode(list.item(i), "wcm:name", nsElement);
				String sheetName = WcmXMLUtil.getElementText(mapNameElement);

				NodeList steps = wm.getSteps(sheetName);
			
				for (int j = 0; j < steps.getLength(); j++)
				{
					Node step = steps.item(j);

					Node formTemplateElement = WcmXMLUtil.getChildNode(step, "formtemplate");
				
					if (formTemplateElement != null)
					{
						Element objectStoreElement = (Element)WcmXPathUtil.getNode(formTemplateElement, "wcm:objectstore/wcm:name", nsElement);
						String formTemplateObjectStoreName = WcmXMLUtil.getElementText(objectStoreElement);
						String formTemplateObjectId = WcmXMLUtil.getChildElementText((Element)formTemplateElement, "id");
					
						if (formTemplateRef.objectStoreName.equalsIgnoreCase(formTemplateObjectStoreName) && formTemplateRef.objectId.equalsIgnoreCase(formTemplateObjectId))
						{
							String stepId = WcmXMLUtil.getChildElementText((Element)step, "stepid");
							String stepName = WcmXMLUtil.getChildElementText((Element)step, "name");
						
							StepRef stepRef = new StepRef(sheetName, stepName, stepId);
						
							if (objectPolicy == null)
							{
								// The entry template data must be stored before
								// initializeEntryMapFromTemplate runs, because that method reads
								// it back from the step.
								wm.setStepEntryTemplateData(stepRef, objectStoreName, objectId, versionId, objectLabel);
							
								if (formTemplate == null)
								{
									formTemplate = new FormTemplate(formState.getForm());
							
									formTemplate.createTemplateSource(authoringDataProvider.getObjectStoreId(formTemplateRef.objectStoreName), formTemplateRef.objectId);
								
									formState.setFormTemplate(formTemplateRef.objectStoreName + "." + formTemplateRef.objectId, formTemplate);
								}
						
								initializeEntryMapFromTemplate(formTemplate, wm, stepRef);
						
								objectPolicy = wm.getStepObjectPolicy(stepRef);
							}
							else
							{
								// All subsequent matching steps get a copy of the first step's object policy
								wm.setStepObjectPolicy(stepRef, objectPolicy.cloneNode(true));
							}
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Create a WorkflowPolicy Object from an VWWorkflowDefinition Object.
	 * Reads the process id from the "VWVersion" property of the workflow document.
	 * Requires a list of PolicyProcessorPrefs.
	 * 
	 * @param objectStoreName
	 * @param objectId
	 * @param versionId
	 * @param processors
	 * 
	 * @return WorkflowPolicy
	 * 
	 * @throws Exception
	 */
	public WorkflowPolicy createWorkflowPolicyFromDefinition (String objectStoreName, String objectId, String versionId, List processors) throws Exception 
	{
		String[] propNames = new String[1];
		propNames[0] = "VWVersion";
		// The workflow document's VWVersion property serves as the process id and is cast to
		// String.
		String processId = (String) authoringDataProvider.getPropertyValue(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, propNames).get("VWVersion");
		return createWorkflowPolicyFromDefinition (objectStoreName, objectId, versionId, processId, processors);
	}
	
	/**
	 * Create a WorkflowPolicy Object from an VWWorkflowDefinition Object.
	 * Uses a WcmEProcessDataProvider and a WcmAuthoringDataProvider.
	 * Requires a list of PolicyProcessorPrefs.
	 * 
	 * @param objectStoreName
	 * @param objectId
	 * @param versionId
	 * @param processId
	 * @param processors
	 * 
	 * @return WorkflowPolicy
	 * 
	 * @throws Exception
	 */
	public WorkflowPolicy createWorkflowPolicyFromDefinition (String objectStoreName, String objectId, String versionId, String processId, List processors) throws Exception 
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		FormState formState = FormState.getInstance(authoringDataProvider);
		
		// The definition and the policy are cached in FormState. Once set, later calls return the
		// cached objects, and the ids passed in are not applied to them.
		VWWorkflowDefinition workflowDefinition = formState.getWorkflowDefinition();
		
		// With nothing cached, the process engine path needs setEProcessDataProvider to have been
		// called.
		if (workflowDefinition == null)
		{
			// Get the workflow definition from the process engine
			workflowDefinition = eProcessDataProvider.getWorkflowDefinitionFromProcessEngine (processId, false);
		
			formState.setWorkflowDefinition(workflowDefinition);
		}

		WorkflowPolicy wm = formState.getWorkflowPolicy();
		
		if (wm == null)
		{
			// Create new workflowmapping form data 
			wm = new WorkflowPolicy();
			wm.setWorkflowData(objectStoreName, objectId, versionId, workflowDefinition.getName());
		
			// Process all maps/steps defined in the workflow definition
		
			// Process root map first
			VWMapDefinition mapDefinition = workflowDefinition.getMainMap();
		
			processMapDefinition(wm, mapDefinition, processors);
		
			// Process all other maps
			VWMapDefinition[] maps = workflowDefinition.getMaps();
		
			for (int m = 0; m < maps.length; m++)
			{
				mapDefinition = maps[m];
		
				// Only maps with a non-negative id are processed here; the main map was handled
				// above.
				if (mapDefinition.getMapId() > -1)
				{
					processMapDefinition(wm, mapDefinition, processors);
				}
			}
		
			formState.setWorkflowPolicy(wm);
		}
		
		return wm;
	}

	/**
	 * Populate the attachments of a step of the workflow
	 * 
	 * @param workflowMapping
	 * @param sheetName
	 * @param stepId
	 * @param stepName
	 * @throws Exception
	 */
	public void processStepAttachments(WorkflowPolicy workflowMapping, String sheetName, String stepId, String stepName) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		FormState formState = FormState.getInstance(authoringDataProvider);
		
		VWWorkflowDefinition workflowDefinition = formState.getWorkflowDefinition();
		
		VWParameterDefinition[] parameterDefinitions;
		VWParameterDefinition parameterDefinition;
		VWMapDefinition mapDefinition = null;
		VWMapDefinition[] maps;
		VWMapNode[] steps;
		VWStepDefinition stepDefinition = null;
		
		maps = workflowDefinition.getMaps();
		
		for (int m = 0; m < maps.length; m++)
		{
			if (maps[m].getName().equals(sheetName))
			{
				// Found the matching sheet
				mapDefinition = maps[m];
				break;
			}
		}
		
		if (mapDefinition != null)
		{
			// Get the parameters for the map node (step)
			steps = mapDefinition.getSteps();
			
			for (int s = 0; s < steps.length; s++)
			{
				VWMapNode mapNode = steps[s];
				
				if (mapNode instanceof VWStepDefinition)
				{
					stepDefinition = (VWStepDefinition)mapNode;
					
					if (stepDefinition.getRequestedInterface() != null)
					{
						// Step ids are compared as text, so stepId must be the plain decimal form
						// of the id.
						if (String.valueOf(mapNode.getStepId()).equals(stepId))
						{
							// Found the matching step by id
							// Get the parameters for the step
							parameterDefinitions = stepDefinition.getParameterDefinitions();
					
							// Get the parameter values if there are any
							if (parameterDefinitions != null)
							{
								for (int p = 0; p < parameterDefinitions.length; p++)
								{
									parameterDefinition = parameterDefinitions[p];
							
									// 32 = attachment
									if (parameterDefinition.getDataType() == 32)
									{
										// Add the step/attachment entry to the workflow mapping object
										String attachmentName = parameterDefinition.getName();
										StepRef stepRef = new StepRef(sheetName, stepName, stepId);
										String attachmentIsMultiValue = parameterDefinition.getIsArray() ? "true" : "false";
									
										AttachmentRef attachmentRef = new AttachmentRef(attachmentName, "", attachmentIsMultiValue, "true");
									
										// Each attachment parameter is registered with no entry
										// template and with default command settings. Its
										// multi-value flag follows the parameter's array setting.
										workflowMapping.setStepAttachmentData(stepRef, attachmentName, parameterDefinition.getIsArray(), null, true);
										workflowMapping.createDefaultCommandSettings(stepRef, attachmentRef);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Iterate a map setting each step's type
	 * 
	 * @param workflowMapping
	 * @param mapDef
	 * @param processors
	 * @throws Exception
	 */
	private void processMapDefinition(WorkflowPolicy workflowMapping, VWMapDefinition mapDef, List processors) throws Exception
	{
		VWStepDefinition stepDefinition;
		VWMapNode[] steps;

		// Only step nodes with a requested interface are recorded. A processor of type Launch
		// gives formlaunch and Step gives formstep, both ignoring case. Any other type, or no
		// matching processor, gives step.
		String sheetName = mapDef.getName();
		
		// Get the steps of the map
		steps = mapDef.getSteps();
		
		for (int s = 0; s < steps.length; s++)
		{
			VWMapNode mapNode = steps[s];
			
			if (mapNode instanceof VWStepDefinition)
			{
				stepDefinition = (VWStepDefinition) mapNode;
			
				String requestedInterface = stepDefinition.getRequestedInterface();
				
				if (requestedInterface != null)
				{
					String stepName = mapNode.getName();
					String stepId = String.valueOf(mapNode.getStepId());
					
					PolicyProcessorPrefs ppp = getProcessor(processors, requestedInterface);

					if (ppp != null)
					{
						// Set a type that we can use to more easily determine which properties are needed for the step
						if (ppp.getType().equalsIgnoreCase("Launch"))
						{
							workflowMapping.setStepData(sheetName, stepName, stepId, "formlaunch");
						}
						else if (ppp.getType().equalsIgnoreCase("Step"))
						{
							workflowMapping.setStepData(sheetName, stepName, stepId, "formstep");
						}
						else
						{
							workflowMapping.setStepData(sheetName, stepName, stepId, "step");
						}
					}
					else
					{
						// Set a type that we can use to more easily determine which properties are needed for the step
						workflowMapping.setStepData(sheetName, stepName, stepId, "step");
					}
				}
			}
		}
	}
	
	/**
	 * Return the PolicyProcessorPrefs from a List of PolicyProcessorPrefs for a specific processor name.
	 *
	 * @param processors
	 * @param processorName
	 * 
	 * @return
	 * 
	 * @throws Exception
	 */
	public static PolicyProcessorPrefs getProcessor(List processors, String processorName) throws Exception
	{
		PolicyProcessorPrefs ppp = null;
		
		// Returns the first processor whose name equals processorName ignoring case, or null. The
		// list must not be null and must hold only PolicyProcessorPrefs.
		int cnt = processors.size();
		
		for (int i = 0; i < cnt; i++)
		{
			ppp = (PolicyProcessorPrefs) processors.get(i);
			
			String name = ppp.getName();
			
			if (name.equalsIgnoreCase(processorName))
			{
				return ppp;
			}
		}
		
		return null;
	}
	
	/**
	 * Create a WorkflowPolicy Object from an VWWorkflowDefinition Object.
	 * Uses a WcmAuthoringDataProvider.
	 * Determines the steps' type by the requested interface name. 
	 *
	 * @param objectStoreName
	 * @param objectId
	 * @param versionId
	 * 
	 * @return WorkflowPolicy
	 * 
	 * @throws Exception
	 */
	public WorkflowPolicy createWorkflowPolicyFromDefinition (String objectStoreName, String objectId, String versionId) throws Exception 
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		FormState formState = FormState.getInstance(authoringDataProvider);
		
		VWWorkflowDefinition workflowDefinition = formState.getWorkflowDefinition();
		
		// Uses the same caching as the process engine variant, but reads the definition from the
		// stored document content.
		if (workflowDefinition == null)
		{
			// Read the workflow contents from the repository into a VWWorkflowDefinition
			workflowDefinition = VWWorkflowDefinition.read(authoringDataProvider.doDownloadDocument(objectStoreName, objectId));
		
			formState.setWorkflowDefinition(workflowDefinition);
		}
		
		WorkflowPolicy wm = formState.getWorkflowPolicy();
		
		if (wm == null)
		{
			// Create new workflowmapping form data 
			wm = new WorkflowPolicy();
			wm.setWorkflowData(objectStoreName, objectId, versionId, workflowDefinition.getName());
		
			// Process all maps/steps defined in the workflow definition
		
			VWMapDefinition[] maps = workflowDefinition.getMaps();

			VWMapNode[] steps;
			VWStepDefinition stepDefinition;
			String stepName;
			String stepId;
			VWMapDefinition mapDef;
			String sheetName;
			String requestedInterface;
		
			// Unlike the processor-based variant, every map from getMaps is processed, and the
			// main map is not handled separately.
			for (int m = 0; m < maps.length; m++)
			{
				mapDef = maps[m];
		
				sheetName = mapDef.getName();
		
				// Get the steps of the map
				steps = mapDef.getSteps();
		
				for (int s = 0; s < steps.length; s++)
				{
					VWMapNode mapNode = steps[s];
			
					if (mapNode instanceof VWStepDefinition)
					{
						stepDefinition = (VWStepDefinition) mapNode;
			
						requestedInterface = stepDefinition.getRequestedInterface();
				
						if (requestedInterface != null)
						{
							stepName = mapNode.getName();
							stepId = String.valueOf(mapNode.getStepId());
					
							// The requested interface must equal the constant exactly, case
							// included.
							if (requestedInterface.equals(LAUNCH_FORM_PROCESSOR))
							{
								wm.setStepData(sheetName, stepName, stepId, "formlaunch");
							}
							else if (requestedInterface.equals(STEP_FORM_PROCESSOR))
							{
								wm.setStepData(sheetName, stepName, stepId, "formstep");
							}
							else
							{
								wm.setStepData(sheetName, stepName, stepId, "step");
							}
						}
					}
				}
			}

			formState.setWorkflowPolicy(wm);
		}
		
		return wm;
	}

	/**
	 * Store the step form template field information locally
	 * @param formTemplate
	 * @param wm
	 * @param stepRef
	 * @throws Exception
	 */
	public void initializeFormMapFromTemplate(FormTemplate formTemplate, WorkflowPolicy wm, StepRef stepRef) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		FormState formState = FormState.getInstance(authoringDataProvider);
		
		VWWorkflowDefinition workflowDefinition = formState.getWorkflowDefinition();
		VWMapDefinition mapDef = workflowDefinition.getMap(stepRef.sheetName);
		// The step is looked up by numeric id, so stepRef.stepId must parse as an int.
		VWStepDefinition stepDefinition = (VWStepDefinition) mapDef.getStep(Integer.parseInt(stepRef.stepId));
		
		VWParameterDefinition parameterDefinition;
		ArrayList parameters = null;
		FieldRef fieldRef;
			
		parameters = formTemplate.getFormFields();

		int cnt = parameters.size();
		
		for (int f = 0; f < cnt; f++) 
		{
			fieldRef = (FieldRef) parameters.get(f);
			
			if (fieldRef.isPublished)
			{
				if (FormTemplate.isLegalFieldType(fieldRef.dataType))
				{
					// Set default empty records in the mapping file object
					wm.setStepFormMapFieldData(stepRef, fieldRef, null);
					
					// A VWException from the parameter lookup is taken to mean the name is not a
					// step parameter, and the system field table is tried instead. A field that
					// matches neither keeps its empty record.
					try
					{
						parameterDefinition = stepDefinition.getParameterDefinition(fieldRef.symName);
				
						ParameterRef pRef = new ParameterRef(parameterDefinition.getName(), getDataFieldType(parameterDefinition.getDataType()), parameterDefinition.getMode(), parameterDefinition.getIsArray(), 1);
				
						mapFormMapField(stepRef, fieldRef, wm, pRef);
					}
					catch (VWException v)
					{
						ParameterRef pRef = getSystemFieldParameter(stepDefinition, fieldRef.symName);
					
						if (pRef != null)
						{
							mapFormMapField(stepRef, fieldRef, wm, pRef);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Map field data to parameter. Make sure to streamline single and multi valued
	 * parameters to indicate whether the field is enabled or not. 
	 * 
	 * @param stepRef
	 * @param fieldRef
	 * @param wm
	 * @param pRef
	 * @throws Exception
	 */
	public void mapFormMapField(StepRef stepRef, FieldRef fieldRef, WorkflowPolicy wm, ParameterRef pRef) throws Exception
	{
		String newDirection = null;
						
		// Direction follows parameter mode and cardinality. IN accepts only a single-valued field.
		// OUT needs the field and the parameter to agree on multi-value. Any other mode gives OUT
		// when both are multi-valued, INOUT when both are single, and no mapping when they differ.
		if (pRef.paramMode.equals(ParameterRef.TYPE_IN))
		{
			if (!fieldRef.isMultiValue)
			{
				newDirection = ParameterRef.TYPE_IN;
			}
		}
		else if (pRef.paramMode.equals(ParameterRef.TYPE_OUT))
		{
			if ((pRef.getIsMultiValue() && fieldRef.isMultiValue) || (!pRef.getIsMultiValue() && !fieldRef.isMultiValue))
			{
				newDirection = ParameterRef.TYPE_OUT;
			}
		}
		else
		{
			// Modes other than IN and OUT land here and are handled as in/out.
			if (pRef.getIsMultiValue() && fieldRef.isMultiValue)
			{
				newDirection = ParameterRef.TYPE_OUT;
			}
			else if (!pRef.getIsMultiValue() && !fieldRef.isMultiValue)
			{
				newDirection = ParameterRef.TYPE_INOUT;
			}
		}
							
		// A null direction means the cardinalities cannot be combined, so no parameter data is
		// written for the field.
		if (newDirection != null)
		{
			boolean valid = com.fentanix.wcm.toolkit.server.util.form.Validator.validateDataTypes(fieldRef.dataType, newDirection, pRef.paramType);
			
			// A failed IN check is final. Only INOUT and OUT get a second check as IN. For
			// example, a single-valued field on an INOUT parameter whose types only validate as IN
			// is saved as IN.
			if (!valid && !newDirection.equalsIgnoreCase(ParameterRef.TYPE_IN))
			{
				// It might be valid to downgrade from INOUT or OUT to IN
				valid = com.fentanix.wcm.toolkit.server.util.form.Validator.validateDataTypes(fieldRef.dataType, ParameterRef.TYPE_IN, pRef.paramType);
						
				if (valid)
				{
					// If the new direction is OUT, we cannot downgrade to IN
					if (!newDirection.equalsIgnoreCase(ParameterRef.TYPE_OUT))
					{
						newDirection = ParameterRef.TYPE_IN;
					}
					else
					{
						valid = false;
					}
				}
			}
							
			if (valid)
			{
				// Save the step form mapping data for this field
				wm.setStepFormMapParameterDataForField (stepRef, fieldRef.symName, pRef.paramName, pRef.paramType, newDirection);
			}
		}
	}

	/**
	 * @param type
	 * @return
	 */
	public static String getDataFieldType(int type)
	{
		// Codes other than 1, 2, 4, 8, 16 and 32 give null. Each code is a single bit, which the
		// mask tests in createAvailableParameterArray and createDefinedParameterArray depend on.
		String dataType = null;
		
		switch (type)
		{
			case 1 :
				// 1 = int
				dataType = PolicyUtil.FIELD_TYPE_INT;
				break;
			case 2 :
				// 2 = string
				dataType = PolicyUtil.FIELD_TYPE_STRING;
				break;
			case 4 :
				// 4 = boolean
				dataType = PolicyUtil.FIELD_TYPE_BOOLEAN;
				break;
			case 8 :
				// 8 = float
				dataType = PolicyUtil.FIELD_TYPE_FLOAT;
				break;
			case 16 :
				// 16 = time
				dataType = PolicyUtil.FIELD_TYPE_TIME;
				break;
			case 32 :
				// 32 = attachment
				dataType = PolicyUtil.FIELD_TYPE_ATTACHMENT;
				break;
		}
		
		return dataType;
	}

	/**
	 * Returns a readable data type label
	 * 
	 * @param type
	 * @return
	 */
	public static String getParameterTypeLabel(String type)
	{
		return getParameterTypeLabel(type, Locale.getDefault());
	}
	
	/**
	 * Returns a readable data type label
	 * 
	 * @param type
	 * @param locale
	 * @return
	 */
	public static String getParameterTypeLabel(String type, Locale locale)
	{
		// Unknown types give an empty string. The comparison ignores case, and type must not be
		// null.
		String typeString = "";

		if (type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_BOOLEAN))
		{
			typeString = WcmString.localize(locale, "server.WorkflowUtil.boolean", "boolean");
		}
		else if (type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_FLOAT))
		{
			typeString = WcmString.localize(locale, "server.WorkflowUtil.float", "float");
		}
		else if (type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_INT))
		{
			typeString = WcmString.localize(locale, "server.WorkflowUtil.int", "int");
		}
		else if (type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_STRING))
		{
			typeString = WcmString.localize(locale, "server.WorkflowUtil.string", "string");
		}
		else if (type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_TIME))
		{
			typeString = WcmString.localize(locale, "server.WorkflowUtil.time", "time");
		}
		else if (type.equalsIgnoreCase(PolicyUtil.FIELD_TYPE_ATTACHMENT))
		{
			typeString = WcmString.localize(locale, "server.WorkflowUtil.attachment", "attachment");
		}

		return typeString;
	}

	/**
	 * Returns the steps that have the parameter, or null when the list has at most one step
	 * or all steps have the parameter
	 * 
	 * @param paramName
	 * @param stepRefList
	 * @param workflowDefinition
	 * @return
	 * @throws Exception
	 */
	public ArrayList getParameterAvailability(String paramName, ArrayList stepRefList, VWWorkflowDefinition workflowDefinition) throws Exception
	{
		// Returns null for a null list, for a single step, or when every step has the parameter.
		// Returns an empty list when no step has it. For steps A, B and C with the parameter on A
		// and C, the result is [A, C].
		ArrayList steps = null;

		if (stepRefList != null)
		{
			int cnt = stepRefList.size();

			if (cnt > 1)
			{
				steps = new ArrayList();

				for (int i = 0; i < cnt; i++)
				{
					StepRef stepRef = (StepRef) stepRefList.get(i);
					VWMapDefinition mapDef = workflowDefinition.getMap(stepRef.sheetName);

					// A step whose sheet is missing from the definition counts toward cnt but is
					// never added, so it always causes a warning.
					if (mapDef != null)
					{
						VWStepDefinition stepDefinition = (VWStepDefinition) mapDef.getStep(Integer.parseInt(stepRef.stepId));

						VWParameterDefinition parameterDefinition;

						try
						{
							parameterDefinition = stepDefinition.getParameterDefinition(paramName);

							if (parameterDefinition != null)
							{
								steps.add(stepRef); 
							}
						}
						catch (Exception e)
						{
							// Not a step parameter, check for a system field
							ParameterRef pRef = getSystemFieldParameter(stepDefinition, paramName);
					
							if (pRef != null)
							{
								steps.add(stepRef); 
							}
						}
					}
				}

				if (steps.size() == cnt)
				{
					// Do not create a warning when the field is available on all steps
					steps = null;
				}
			}
		}

		return steps;
	}


	/**
	 * Store the entry template field information locally
	 * 
	 * @param formTemplate
	 * @param wm
	 * @param stepRef
	 * @throws Exception
	 */
	public void initializeEntryMapFromTemplate(FormTemplate formTemplate, WorkflowPolicy wm, StepRef stepRef) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		FieldRef fieldRef;
		// The step must already have entry template data; createEntryMapFromEntryTemplate sets it
		// before calling here.
		ObjectRef objectRef = wm.getStepEntryTemplateData(stepRef);
		String id = objectRef.objectId;
		String objectStoreName = objectRef.objectStoreName;
		String verserId = objectRef.versionId;
		
		BaseTemplate baseTemplate = this.getEntryTemplate(objectStoreName, id, verserId, true);
		
		// Existing entry maps are cleared so that a rebuild leaves no fields from an earlier
		// template.
		wm.removeStepEntryMaps(stepRef);
		
		Document document = null;
		
		document = baseTemplate.getPropDescsNormalized();
		
		WcmXMLPropDescs props = new WcmXMLPropDescs(document);
		
		ArrayList parameters = formTemplate.getFormFields();
		int cnt = parameters.size();
		
		// Every form field is passed on; mapEntryMapField skips unpublished fields and illegal
		// types itself.
		for (int p = 0; p < cnt; p++)
		{
			fieldRef = (FieldRef) parameters.get(p);
			mapEntryMapField(stepRef, fieldRef, wm, props);
		}
	}
	
	/**
	 * Process a field to be used with the entry map
	 * @param stepRef
	 * @param fieldRef
	 * @param wm
	 * @param props
	 * @throws Exception
	 */
	public void mapEntryMapField(StepRef stepRef, FieldRef fieldRef, WorkflowPolicy wm, WcmXMLPropDescs props) throws Exception
	{
		if (fieldRef.isPublished)
		{
			if (FormTemplate.isLegalFieldType(fieldRef.dataType))
			{
				// Set default empty records in the mapping file object
				wm.setStepEntryMapFieldData(stepRef, fieldRef, null);
								
				// A field whose symbolic name has no matching property keeps only the empty record
				// written above.
				Node property = props.getPropByName(fieldRef.symName);
								
				if (property != null)
				{
					String propSymName = props.getPropNameBySymName(fieldRef.symName);
					String propTypeName = props.getPropTypeByName(fieldRef.symName);
					
					String readOnly = props.getPropByName(fieldRef.symName, "/wcm:isreadonly").getFirstChild().getNodeValue();
					String isArray = props.getPropCardinalityByName(fieldRef.symName);
					
					String direction = null;
					
					// The wcm:isreadonly value "0" means writable, and a cardinality of "0" is
					// treated as single-valued. A writable multi-valued property needs a
					// multi-valued field (OUT), and a writable single one needs a single-valued
					// field (INOUT). Any other pairing leaves the direction null.
					if (readOnly.equalsIgnoreCase("0"))
					{
						// Property is not read only
						if (!isArray.equalsIgnoreCase("0") && fieldRef.isMultiValue)
						{
							direction = PropertyRef.TYPE_OUT;
						}
						else if (isArray.equalsIgnoreCase("0") && !fieldRef.isMultiValue)
						{
							direction = PropertyRef.TYPE_INOUT;
						}
					}
					else
					{
						// Property is read only
						if (!fieldRef.isMultiValue)
						{
							// A read-only property can map only a single-valued field, and only as
							// IN.
							direction = PropertyRef.TYPE_IN;
						}
					}
					
					if (direction != null)
					{
						// The property type name is converted to a field data type before
						// validation. The same fallback to IN as in mapFormMapField then applies.
						boolean valid = com.fentanix.wcm.toolkit.server.util.form.Validator.validateDataTypes(fieldRef.dataType, direction, DocumentUtil.getPropertyDataType(propTypeName));
						
						if (!valid && !direction.equalsIgnoreCase(PropertyRef.TYPE_IN))
						{
							// It might be valid to downgrade from INOUT or OUT to IN
							valid = com.fentanix.wcm.toolkit.server.util.form.Validator.validateDataTypes(fieldRef.dataType, PropertyRef.TYPE_IN, DocumentUtil.getPropertyDataType(propTypeName));
						
							if (valid)
							{
								// If the new direction is OUT, we cannot downgrade to IN
								if (!direction.equalsIgnoreCase(PropertyRef.TYPE_OUT))
								{
									direction = PropertyRef.TYPE_IN;
								}
								else
								{
									valid = false;
								}
							}
						}
					
						if (valid)
						{
							// Save the step entry mapping data for this field
							wm.setStepEntryMapPropertyDataForField (stepRef, fieldRef.symName, fieldRef.symName, propSymName, propTypeName, direction);
						}
					}
				}
			}
		}
	}		

	/**
	 * Update the availability text of a form field for the given parameter
	 * 
	 * @param wm
	 * @param fieldSymName
	 * @param paramName
	 * @param stepRefList
	 * @param workflowDefinition
	 * @throws Exception
	 */
	public void setParameterAvailability(WorkflowPolicy wm, String fieldSymName, String paramName, ArrayList stepRefList, VWWorkflowDefinition workflowDefinition) throws Exception
	{
		// The first step in the list decides which field gets the text. The text goes on the
		// parent of the node that getStepFormMapField returns.
		Node currentField = wm.getStepFormMapField((StepRef) stepRefList.get(0), fieldSymName);
		
		if (currentField == null)
		{
			throw new WcmException("server.WorkflowUtil.FieldNotFound", "Field not found: {0}", fieldSymName);
		}
		
		setParameterAvailable(wm, currentField.getParentNode(), paramName, stepRefList, workflowDefinition);
	}
	
	/**
	 * method to create a reference to a workflow policy view
	 * @param currentPolicy
	 * @param compareTo
	 * @param stepRefList
	 * @param workflowDefinition
	 * @throws Exception
	 */
	public void createWorkflowPolicyView(WorkflowPolicy currentPolicy, WorkflowPolicy compareTo, ArrayList stepRefList, VWWorkflowDefinition workflowDefinition) throws Exception
	{
		Element namespace = currentPolicy.createNamespace();
		
		// With several steps, the first step in the list is the one shown. Fields it leaves
		// unmapped take the mapping of the first later step in compareTo that has a parameter.
		// Availability is then checked across all steps.
		if (stepRefList.size() > 1)
		{
			StepRef stepRef = (StepRef) stepRefList.get(0);
			Node field;
			Node parameter;
			String type;
			String direction;
			String parameterName = null;
			StepRef currentStepRef;
			Node formMapField;
			Node sourceNode;
			String fieldSymName;
			
			NodeList fields = currentPolicy.getStepFormMaps(stepRef);
			
			for (int f = 0; f < fields.getLength(); f++)
			{
				field = fields.item(f);
				parameter = WcmXPathUtil.getNode(field, "wcm:parameter/wcm:name", namespace);

				// Grab the first parameter name for this field
				if (parameter != null)
				{
					parameterName = parameter.getFirstChild().getNodeValue();
				}
				else
				{
					parameterName = null;
					
					// Iterate past the first step in the list until we have a parameter value
					fieldSymName = WcmXPathUtil.getNode(field, "wcm:field/wcm:symname", namespace).getFirstChild().getNodeValue();
					
					for (int s = 1; s < stepRefList.size(); s++)
					{
						currentStepRef = (StepRef)stepRefList.get(s);
						
						sourceNode = compareTo.getStepFormMapField(currentStepRef, fieldSymName);
										
						if (sourceNode != null)
						{ 
							formMapField = sourceNode.getParentNode();
							
							parameter = WcmXPathUtil.getNode(formMapField, "wcm:parameter/wcm:name", namespace);
							
							if (parameter != null)
							{
								parameterName = parameter.getFirstChild().getNodeValue();
								
								// Use this parameter for the mapping data creation
								type = WcmXPathUtil.getNode(formMapField, "wcm:parameter/wcm:type", namespace).getFirstChild().getNodeValue();
								direction = WcmXPathUtil.getNode(formMapField, "wcm:direction", namespace).getFirstChild().getNodeValue();
								
								// The copied mapping is written onto the first step, not onto the
								// step it came from.
								currentPolicy.setStepFormMapParameterDataForField(stepRef, fieldSymName, parameterName, type, direction);
								break;
							}
						}
					}
				}
				
				// Called for every field. A null parameterName clears any old availability text.
				setParameterAvailable(currentPolicy, field, parameterName, stepRefList, workflowDefinition);
			}
		}
		else
		{
			// With a single step, the only check is whether each mapped parameter exists there as
			// a parameter or as a system field. Fields that pass keep any text they already had.
			StepRef stepRef = (StepRef) stepRefList.get(0);
			VWMapDefinition mapDef = workflowDefinition.getMap(stepRef.sheetName);

			if (mapDef != null)
			{
				NodeList fields = currentPolicy.getStepFormMaps(stepRef);
				String parameterName;
				Node field = null;
				VWParameterDefinition parameterDefinition = null;
				VWStepDefinition stepDefinition = (VWStepDefinition) mapDef.getStep(Integer.parseInt(stepRef.stepId));
				
				int fieldCnt = fields.getLength();
				
				for (int f = 0; f < fieldCnt; f++)
				{
					field = fields.item(f);
					
					parameterName = null;
					
					Node parameter = WcmXPathUtil.getNode(field, "wcm:parameter/wcm:name", namespace);

					// Grab the parameter name for this field
					if (parameter != null)
					{
						parameterName = parameter.getFirstChild().getNodeValue();
						
						if (parameterName != null)
						{
							try
							{
								parameterDefinition = stepDefinition.getParameterDefinition(parameterName);
							}
							catch (VWException v)
							{
								// Indicate that the field is not available on this step
								ParameterRef pRef = WorkflowUtil.getSystemFieldParameter(stepDefinition, parameterName);
					
								if (pRef == null)
								{
									StringBuffer sb = new StringBuffer();
									sb.append(wsNotAvailable.toString(locale));
									sb.append(parameterName);
									
									addAvailableText(currentPolicy, field, sb.toString());
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns a ParameterRef for a System Field
	 * @param stepDefinition
	 * @param parameterName
	 * @return
	 * @throws Exception
	 */
	public static ParameterRef getSystemFieldParameter(VWStepDefinition stepDefinition, String parameterName) throws Exception
	{
		// Returns null for names that are not system fields. Also returns null for
		// F_StepDescription, F_Responses, F_Deadline and F_Reminder when the step has no
		// description, no responses, or no positive deadline or reminder.
		ParameterRef pRef = null;
			
		if (parameterName.equals("F_StepName"))
		{
			pRef = new ParameterRef(parameterName, PolicyUtil.FIELD_TYPE_STRING, 1, false, 1);
		}
		else if (parameterName.equals("F_Comment"))
		{
			pRef = new ParameterRef(parameterName, PolicyUtil.FIELD_TYPE_STRING, 3, false, 1);
		}
		else if (parameterName.equals("F_StepDescription"))
		{
			String description = ((VWMapNode)stepDefinition).getDescription();
		
			if (description != null && description.length() > 0)
			{
				pRef = new ParameterRef(parameterName, PolicyUtil.FIELD_TYPE_STRING, 1, false, 1);

			}
		}
		else if (parameterName.equals("F_Subject"))
		{

			if (((VWMapNode)stepDefinition).getNodeType() == 1)
			{
				// Subject is writable on node type 1
				pRef = new ParameterRef(parameterName, PolicyUtil.FIELD_TYPE_STRING, 3, false, 1);
			}
			else
			{
				// Subject is read only on all other steps
				pRef = new ParameterRef(parameterName, PolicyUtil.FIELD_TYPE_STRING, 1, false, 1);
			}
		}
		else if (parameterName.equals("F_Responses"))
		{
		
			String[] responses = stepDefinition.getResponses();
			
			if (responses != null && responses.length > 0)
			{
				pRef = new ParameterRef(parameterName, PolicyUtil.FIELD_TYPE_STRING, 3, false, 1);
			}
		}
		else if (parameterName.equals("F_Deadline"))
		{
			long deadline = stepDefinition.getDeadline();
		
			if (deadline > 0)
			{
				pRef = new ParameterRef(parameterName, PolicyUtil.FIELD_TYPE_DATE, 1, false, 1);
			}
		}
		else if (parameterName.equals("F_Reminder"))
		{
			long reminder = stepDefinition.getReminder();
		
			if (reminder > 0)
			{
				pRef = new ParameterRef(parameterName, PolicyUtil.FIELD_TYPE_DATE, 1, false, 1);
			}
		}
		
		return pRef;
	}

	/**
	 * Store the document information of the link fields
	 * @param currentPolicy
	 * @param stepRefList
	 * @param workflowDefinition
	 * @throws Exception
	 */
	public void createFormMapLinkFieldView(WorkflowPolicy currentPolicy, ArrayList stepRefList, VWWorkflowDefinition workflowDefinition) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		Element namespace = currentPolicy.createNamespace();
	
		StepRef stepRef = (StepRef) stepRefList.get(0);
		Node field;
		Node parameter;
	
		NodeList fields = currentPolicy.getStepFormMaps(stepRef);
		String fieldSymName;
		
		for (int f = 0; f < fields.getLength(); f++)
		{
			field = fields.item(f);
			
			String type = WcmXPathUtil.getNode(field, "wcm:field/wcm:type", namespace).getFirstChild().getNodeValue();
			
			if (type.equals("link"))
			{
				fieldSymName = WcmXPathUtil.getNode(field, "wcm:field/wcm:symname", namespace).getFirstChild().getNodeValue();
			
				// Grab the first parameter name for this field if it exists
				for (int s = 0; s < stepRefList.size(); s++)
				{
					// Later steps are read at the same index f, so every step's form map list must
					// hold its fields in the same order.
					if (s > 0)
					{
						NodeList stepFields = currentPolicy.getStepFormMaps((StepRef)stepRefList.get(s));
						field = stepFields.item(f);
					}
									
					parameter = WcmXPathUtil.getNode(field, "wcm:parameter", namespace);
				
					// The first step with either a parameter or a direct link decides the outcome.
					// The link data is always stored on the first step in the list.
					if (parameter == null)
					{
						// The field has no parameter, directly map the value to the link field
						Node link = WcmXPathUtil.getNode(field, "wcm:link", namespace);
					
						if (link != null)
						{
							// OK to continue
							retrieveLinkObjectInformation(currentPolicy, stepRef, fieldSymName, link, namespace);
							
							break;
						}
						else
						{
							// Cannot use this step to get the info, continue
							continue;
						}
					}
					else
					{
						retrieveParameterObjectInformation(currentPolicy, stepRef, fieldSymName, workflowDefinition, parameter, namespace);
						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Retrieve a document link and store it as File Control XML
	 * @param currentPolicy
	 * @param stepRef
	 * @param fieldSymName
	 * @param link
	 * @param namespace
	 * @throws Exception
	 */
	private void retrieveLinkObjectInformation(WorkflowPolicy currentPolicy, StepRef stepRef, String fieldSymName, Node link, Node namespace) throws Exception
	{
		Node idNode;
		Node osNode;
		Node vIdNode;
		
		Node objectNode = null;
		
		if (link != null)
		{
			String objectStoreName = null;
			String objectId = null;
			String versionSeriesId = null;
		
			osNode = WcmXPathUtil.getNode(link, "wcm:document/wcm:objectstore/wcm:name", namespace);
	
			if (osNode != null)
			{
				objectStoreName = osNode.getFirstChild().getNodeValue();
			}
	
			vIdNode = WcmXPathUtil.getNode(link, "wcm:document/wcm:verserid", namespace);
	
			if (vIdNode != null)
			{
				versionSeriesId = vIdNode.getFirstChild().getNodeValue();
			}
	
			idNode = WcmXPathUtil.getNode(link, "wcm:document/wcm:id", namespace);
					
			if (idNode != null)
			{
				objectId = idNode.getFirstChild().getNodeValue();
		
				// The id may be a keyword: release resolves to the current major version of the
				// version series, and current resolves to its current version.
				if (objectId.equals("release"))
				{
					objectId = authoringDataProvider.getCurrentMajorVersionDocID(objectStoreName, versionSeriesId);
				}
				else if (objectId.equals("current"))
				{
					objectId = authoringDataProvider.getCurrentVersionDocID(objectStoreName, versionSeriesId);
				}
			}
		
			Document propDoc = authoringDataProvider.getProperties(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, null, false);
			
			if (propDoc != null)
			{
				// Create a new namespace for the object elements
				Element root = propDoc.getDocumentElement();
				
				// The wcm prefix is bound on a scratch element of the returned document so that
				// the XPath below can resolve it.
				Element nsElement = propDoc.createElement("ns");
				nsElement.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
				objectNode = WcmXPathUtil.getNode(root, "wcm:objectset/wcm:document", nsElement);
				
				if (objectNode != null)
				{
					currentPolicy.setStepFormMapLinkDataForField(stepRef, fieldSymName, objectNode);
				}
			}
		}
	}

	/**
	 * Retrieve the link information from the parameter and store it as File Control XML 
	 * @param currentPolicy
	 * @param stepRef
	 * @param fieldSymName
	 * @param workflowDefinition
	 * @param parameter
	 * @param namespace
	 * @throws Exception
	 */
	private void retrieveParameterObjectInformation(WorkflowPolicy currentPolicy, StepRef stepRef, String fieldSymName, VWWorkflowDefinition workflowDefinition, Node parameter, Node namespace) throws Exception
	{
		Node node = WcmXPathUtil.getNode(parameter, "wcm:name", namespace);
		
		if (node != null)
		{
			String parameterName = node.getFirstChild().getNodeValue();
					
			VWMapDefinition mapDef = workflowDefinition.getMap(stepRef.sheetName);
			
			if (mapDef != null)
			{
				VWStepDefinition stepDefinition = (VWStepDefinition) mapDef.getStep(Integer.parseInt(stepRef.stepId));
						
				try
				{
					VWParameterDefinition parameterDefinition = stepDefinition.getParameterDefinition(parameterName);
					
					if (parameterDefinition != null)
					{
						// 32 = attachment
						if (parameterDefinition.getDataType() == 32)
						{
							// Retrieve the mapped attachment
							VWAttachment attachment = (VWAttachment)workflowDefinition.getField(parameterName).getValue();
				
							// A null attachment version resolves to the current version and -1 to
							// the current major version. Any other value is used as the document
							// id.
							String attachmentVersionId = attachment.getVersion();
				
							if (attachmentVersionId == null)
							{
								attachmentVersionId = authoringDataProvider.getCurrentVersionDocID(attachment.getLibraryName(), attachment.getId());
							}
							else if (attachmentVersionId.equals("-1"))
							{
								attachmentVersionId = authoringDataProvider.getCurrentMajorVersionDocID(attachment.getLibraryName(), attachment.getId());
							}
				
							Document propDoc = authoringDataProvider.getProperties(attachment.getLibraryName(), attachmentVersionId, BaseObject.TYPE_DOCUMENT, null, false);

							if (propDoc != null)
							{
								// Create a new namespace for the object elements
								Element root = propDoc.getDocumentElement();
					
								Element nsElement = propDoc.createElement("ns");
								nsElement.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
								Node objectNode = WcmXPathUtil.getNode(root, "wcm:objectset/wcm:document", nsElement);
								
								if (objectNode != null)
								{
									// Set the link/object node with File Control XML
									currentPolicy.setStepFormMapLinkDataForField(stepRef, fieldSymName, objectNode);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Lookup failures are ignored; no link data is stored
				}
			}
		}
	}

	/**
	 * Add the warning text on the property fields that are not mapped alike on all steps
	 * @param currentPolicy
	 * @param compareTo
	 * @param stepRefList
	 * @throws Exception
	 */
	public void createEntryMapPropertyFieldView(WorkflowPolicy currentPolicy, WorkflowPolicy compareTo, ArrayList stepRefList) throws Exception
	{

		Element namespace = currentPolicy.createNamespace();
	
		// The first step is compared with each later step in compareTo. The first difference in
		// property symbolic name adds the warning and ends the comparison for that field.
		StepRef stepRef = (StepRef) stepRefList.get(0);
		Node entryMapNode;
		Node compareMapNode;
		Node fieldNode;
		String fieldSymName;
		Node propNode;
		String propSymName;
		String firstPropSymName = null;
		
		NodeList nodes = currentPolicy.getStepEntryMaps(stepRef);
		
		StepRef currentStepRef;
		
		for (int n = 0; n < nodes.getLength(); n++)
		{
			entryMapNode = nodes.item(n);
			
			fieldSymName = WcmXPathUtil.getNode(entryMapNode, "wcm:field/wcm:symname", namespace).getFirstChild().getNodeValue();
						
			// Grab the property name for this field if one exists
			propNode = WcmXPathUtil.getNode(entryMapNode, "wcm:property/wcm:symname", namespace);
				
			if (propNode != null)
			{
				firstPropSymName = propNode.getFirstChild().getNodeValue();
			}
							
			// Compare with the other steps in the list
			
			for (int s = 1; s < stepRefList.size(); s++)
			{
				currentStepRef = (StepRef)stepRefList.get(s);
				
				fieldNode = compareTo.getStepEntryMapField(currentStepRef, fieldSymName);
				
				if (fieldNode == null)
				{
					continue;
				}
								
				compareMapNode = fieldNode.getParentNode();
			
				propNode = WcmXPathUtil.getNode(compareMapNode, "wcm:property/wcm:symname", namespace);

				if (propNode != null)
				{
					propSymName = propNode.getFirstChild().getNodeValue();
											
					// When the first step has no property, the later step's mapping is copied onto
					// it.
					if (firstPropSymName == null)
					{
						// Copy the mapping of this step onto the first step
						String propName = WcmXPathUtil.getNode(compareMapNode, "wcm:property/wcm:name", namespace).getFirstChild().getNodeValue();
						String propType = WcmXPathUtil.getNode(compareMapNode, "wcm:property/wcm:datatype", namespace).getFirstChild().getNodeValue();
						String direction = WcmXPathUtil.getNode(compareMapNode, "wcm:direction", namespace).getFirstChild().getNodeValue();
					
						currentPolicy.setStepEntryMapPropertyDataForField(stepRef, fieldSymName, propSymName, propName, propType, direction);
					}
				
					// Names are compared ignoring case. When the first step had no property, any
					// later step with a mapped property counts as different.
					if (!(firstPropSymName != null && firstPropSymName.equalsIgnoreCase(propSymName)))
					{
						setPropertyWarningText(currentPolicy, entryMapNode, wsValueIsDifferent.toString(locale));
						break;
					}
				}
			}
			
			// Reset so that one field's property never carries over to the next field.
			firstPropSymName = null;
		}
	}
	
	/**
	 * Indicate text available or not according to the parameter string value
	 * @param wm
	 * @param field
	 * @param parameterName
	 * @param stepRefList
	 * @param workflowDefinition
	 * @throws Exception
	 */
	private void setParameterAvailable(WorkflowPolicy wm, Node field, String parameterName, ArrayList stepRefList, VWWorkflowDefinition workflowDefinition) throws Exception
	{
		// Check to make sure the parameter is available across all of the step
		if (parameterName != null && parameterName.length() > 0)
		{
			ArrayList warnings = getParameterAvailability(parameterName, stepRefList, workflowDefinition);
				
			if (warnings != null)
			{
				String available = null;
				
				// List the steps that have the parameter, if any
				if (warnings.size() > 0)
				{
					// Step names are joined with a comma and no space, so the text reads as the
					// prefix followed by Review,Approve.
					for (int w = 0; w < warnings.size(); w++)
					{
						if (available == null)
						{
							StringBuffer sb = new StringBuffer(wsAvailableOn.toString(locale));
							sb.append(((StepRef) warnings.get(w)).stepName);
							available = sb.toString();
						}
						else
						{
							StringBuffer sb = new StringBuffer(available);
							sb.append(",");
							sb.append(((StepRef) warnings.get(w)).stepName);
							available = sb.toString();
						}
					}
				}
				else
				{
					// No listed step has the parameter, so the message names the parameter instead
					// of steps.
					available = wsNotAvailable.toString(locale) + parameterName;
				}
								
				// Indicate whether the step is available or not on this step
				addAvailableText(wm, field, available);
			}
			else
			{
				removeAvailableText(wm, field);
			}
		}
		else
		{
			// A field without a parameter name never carries availability text.
			removeAvailableText(wm, field);
		}
	}

	/**
	 * @param stepRefList
	 * @param workflowDefinition
	 * @param paramModeField
	 * @return
	 * @throws Exception
	 */
	public ArrayList createAvailableParameterArray(ArrayList stepRefList, VWWorkflowDefinition workflowDefinition, int paramModeField) throws Exception
	{
		// Builds the parameter choices for a set of steps. Sheets missing from the definition and
		// steps not found add nothing but still count toward the system field totals.
		ArrayList parameterArray = new ArrayList();
		
		VWParameterDefinition parameterDefinition;
		VWStepDefinition stepDefinition;
		String[] responses;
		ParameterRef parameterRef;
		ParameterRef newParameterRef;
		boolean addRef;
		boolean hasLaunchStep = false;
		boolean hasDescription = false;
		boolean hasDeadline = false;
		boolean hasReminder = false;
	
		// Iterate the step list to determine the possible parameters
		int steps = stepRefList.size();
		StepRef stepRef;
		for (int i = 0; i < steps; i++)
		{
			stepRef = (StepRef)stepRefList.get(i);
			VWMapDefinition mapDef = workflowDefinition.getMap(stepRef.sheetName);

			if (mapDef != null)
			{
				stepDefinition = (VWStepDefinition) mapDef.getStep(Integer.parseInt(stepRef.stepId));
		
				if (stepDefinition != null)
				{
					// Standard parameter
					VWParameterDefinition[] parameterDefinitions = stepDefinition.getParameterDefinitions();
				
					if (parameterDefinitions != null)
					{
						for (int p = 0; p < parameterDefinitions.length; p++)
						{
							parameterDefinition = parameterDefinitions[p];
					
							// Decide to add a new parameter or increment the count
							addRef = true;
					
							// Check for field type inclusion
							if ((paramModeField & parameterDefinition.getDataType()) == parameterDefinition.getDataType())
							{
								// Parameters are merged by name across steps, and
								// numStepsAvailable counts the listed steps that define them.
								// Three steps of which two define the same parameter give one
								// entry with a count of 2.
								for (int a = 0; a < parameterArray.size(); a++)
								{
									parameterRef = (ParameterRef) parameterArray.get(a);
										
									if (parameterDefinition.getName().equals(parameterRef.paramName))
									{
										addRef = false;
										// Increment available steps count
										parameterRef.numStepsAvailable++;
										break;
									}
								}
			
								if (addRef)
								{
									// Add the new parameter reference to the array
									newParameterRef = new ParameterRef(parameterDefinition.getName(), getDataFieldType(parameterDefinition.getDataType()), parameterDefinition.getMode(), 1);
					
									if (parameterDefinition.getIsArray())
									{
										newParameterRef.paramIsMultiValue = "1";
									}
								
									parameterArray.add(newParameterRef);
								}
							}
						}
					}
					
					// Responses parameter
					responses = stepDefinition.getResponses();
				
					// F_Responses is counted only for steps that have at least one response. It is
					// always offered as INOUT.
					if (responses != null && responses.length > 0)
					{
						// Decide to add a new parameter or increment the count
						addRef = true;
				
						for (int a = 0; a < parameterArray.size(); a++)
						{
							parameterRef = (ParameterRef) parameterArray.get(a);
									
							if (parameterRef.paramName.equals("F_Responses"))
							{
								addRef = false;
								// Increment available steps count
								parameterRef.numStepsAvailable++;
								break;
							}
						}
			
						if (addRef)
						{
							// Add the new parameter reference to the array
							parameterRef = new ParameterRef("F_Responses", "string", ParameterRef.TYPE_INOUT, 1);
																		
							parameterArray.add(parameterRef);
						}
					}
					
					// System parameters (without count)
					String description = ((VWMapNode)stepDefinition).getDescription();
		
					// Description, deadline and reminder are added once if any step has them. They
					// are then counted as available on every step in the list.
					if (description != null && description.length() > 0)
					{
						hasDescription = true;
					}
			
					long deadline = stepDefinition.getDeadline();
		
					if (deadline > 0)
					{
						hasDeadline = true;
					}
		
					long reminder = stepDefinition.getReminder();
		
					if (reminder > 0)
					{
						hasReminder = true;
					}
				}
			}

			// System parameters (with count)
			if (!hasLaunchStep)
			{
				// The launch step is recognized only by the fixed sheet name and step id. The
				// check runs even when its sheet is missing from the definition.
				if (stepRef.stepId.equals(LAUNCH_STEPID) && stepRef.sheetName.equals(LAUNCH_SHEETNAME))
				{
					hasLaunchStep = true;
				}
			}
		}
		
		// System parameters are counted as available on all steps
		parameterArray.add(new ParameterRef("F_Comment", "string", ParameterRef.TYPE_INOUT, stepRefList.size()));
	
		// System entries always follow the step parameters and F_Responses, in the order
		// F_Comment, F_Deadline, F_Reminder, F_StepDescription, F_StepName, F_Subject. The
		// optional ones appear only when their flag was set above.
		if (hasDeadline)
		{
			parameterArray.add(new ParameterRef("F_Deadline", "date", ParameterRef.TYPE_IN, stepRefList.size()));
		}
		
		if (hasReminder)
		{
			parameterArray.add(new ParameterRef("F_Reminder", "date", ParameterRef.TYPE_IN, stepRefList.size()));
		}
		
		if (hasDescription)
		{
			parameterArray.add(new ParameterRef("F_StepDescription", "string", ParameterRef.TYPE_IN, stepRefList.size()));
		}
		
		parameterArray.add(new ParameterRef("F_StepName", "string", ParameterRef.TYPE_IN, stepRefList.size()));
	
		// Subject is only writable when the launch step is in the list
		if (hasLaunchStep)
		{
			parameterArray.add(new ParameterRef("F_Subject", "string", ParameterRef.TYPE_INOUT, stepRefList.size()));
		}
		else
		{
			parameterArray.add(new ParameterRef("F_Subject", "string", ParameterRef.TYPE_IN, stepRefList.size()));
		}
		
		return parameterArray;
	}

	/**
	 * Returns the workflow fields of the given types that are not in the defined parameter list
	 * @param definedParameterArray
	 * @param workflowDefinition
	 * @param fieldType
	 * @return
	 * @throws Exception
	 */
	public ArrayList createDefinedParameterArray(ArrayList definedParameterArray, VWWorkflowDefinition workflowDefinition, int fieldType) throws Exception
	{
		ArrayList parameterArray = new ArrayList();
	
		VWFieldDefinition[] fields = workflowDefinition.getFields();
		VWFieldDefinition field;
		String name;

		for (int i = 0; i < fields.length; i++)
		{
			field = fields[i];
		
			// Uses the same bit-mask test as createAvailableParameterArray, against the field
			// type.
			if ((fieldType & field.getFieldType()) == field.getFieldType()) 
			{
				name = field.getName();
				boolean addRef = true;
			
				for (int j = 0; j < definedParameterArray.size(); j++)
				{
					// Names are compared exactly, case included. Fields already defined are not
					// offered again; the rest are offered as INOUT with a count of 1.
					if (name.equals(((ParameterRef) definedParameterArray.get(j)).paramName))
					{
						addRef = false;
						break;
					}
				}
		
				if (addRef)
				{
					ParameterRef parameterRef;
					parameterRef = new ParameterRef(name, getDataFieldType(field.getFieldType()), ParameterRef.TYPE_INOUT, 1);
		
					if(field.isArray())
					{
						parameterRef.paramIsMultiValue = "1";
					}

					parameterArray.add(parameterRef);
				}
			}
		}
	
		return parameterArray;
	}

	/**
	 * Set the warning text on the field, or remove it when the message is null
	 * @param policy
	 * @param field
	 * @param message
	 * @throws Exception
	 */
	public void setPropertyWarningText(WorkflowPolicy policy, Node field, String message) throws Exception
	{
		if (message == null)
		{
			removeAvailableText(policy, field);
		}
		else
		{ 
			addAvailableText(policy, field, message);
		}
	}

	/**
	 * Set the launch step form template on the workflow document
	 * 
	 * @param workflowPolicy
	 * @param objectStoreName
	 * @param objectId
	 * 
	 * @throws Exception
	 */
	public void setPolicyFormTemplate(WorkflowPolicy workflowPolicy, String objectStoreName, String objectId) throws Exception 
	{
		// Only the launch step's form template is used, found under the fixed launch sheet, name
		// and id. Without one, the document is left unchanged.
		StepRef stepRef = new StepRef(LAUNCH_SHEETNAME, LAUNCH_STEPNAME, LAUNCH_STEPID);
		ObjectRef objectRef = workflowPolicy.getStepFormTemplateData(stepRef);

		if (objectRef != null)
		{
			WcmServerCredentials creds = authoringDataProvider.getDataStore().getServerCredentials();
		
			GettableObject objectReference = ObjectFactory.getObjectStore(objectRef.objectStoreName, creds.getSession()).getObject(BaseObject.TYPE_DOCUMENT, objectRef.objectId);

			//Set the formtemplate parameter in the workflow
			authoringDataProvider.setProperty(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, "FormTemplate", objectReference);
		}
	}

	/**
	 * Get entry template object model
	 * @param objectStoreName
	 * @param objectId
	 * @param versionId
	 * @param save
	 * @return
	 * @throws Exception
	 */
	public WcmEntryTemplate getEntryTemplate(String objectStoreName, String objectId, String versionId, boolean save) throws Exception
	{
		FormState formState = FormState.getInstance(authoringDataProvider);
		// A cached entry template is returned as is, whatever ids are passed. With save false, a
		// newly loaded template is not cached, so the next call loads it again.
		WcmEntryTemplate entryTemplate = formState.getEntryTemplate();
		
		if (entryTemplate == null)
		{
			entryTemplate = new WcmEntryTemplate();
		
			entryTemplate.setAuthoringDataProvider(authoringDataProvider);
			
			entryTemplate.doLoadFromId(objectStoreName, objectId);
			
			if (save)
			{
				formState.setEntryTemplate(entryTemplate);
			}
		}
		
		return entryTemplate;
	}

	/**
	 * Remove the object policy
	 * @param wm
	 * @param stepRef
	 * @throws Exception
	 */
	public void removeStepObjectPolicy(WorkflowPolicy wm, StepRef stepRef) throws Exception
	{
		NodeList list = wm.getStepObjectPolicies(stepRef);
		
		if (list != null)
		{
			int cnt = list.getLength();
		
			Node currentObjectPolicy = null;
		
			if (cnt > 0)
			{
				currentObjectPolicy = wm.getStepObjectPolicy(stepRef);
				// The node is detached before its wcm:index is read. An XPath lookup on the
				// detached node still sees its own children.
				currentObjectPolicy.getParentNode().removeChild(currentObjectPolicy);
				
				// When the list held only one entry, the shared object policy named by that
				// entry's wcm:index is removed as well.
				if (cnt == 1)
				{
					// Remove the object policy/object content
					Element nsElement = wm.createNamespace();
					Node objectPolicy = wm.getObjectPolicy(WcmXMLUtil.getElementText((Element)WcmXPathUtil.getNode(currentObjectPolicy, "wcm:index", nsElement)));
					objectPolicy.getParentNode().removeChild(objectPolicy);
				}
			}
		}
	}
	
	/**
	 * Set the step object policy
	 * @param wm
	 * @param objectPolicy
	 * @param stepRef
	 * @throws Exception
	 */
	public void setStepObjectPolicy(WorkflowPolicy wm, Node objectPolicy, StepRef stepRef) throws Exception
	{
		if (objectPolicy != null)
		{
			// A deep clone is appended, so the caller's node stays where it is and can be handed
			// to other steps. Appending the node itself would move it.
			Node childNode = wm.getStep(stepRef);
			
			// Set the new object policy
			childNode.appendChild(objectPolicy.cloneNode(true));
		}
	}

	/**
	 * Return the object policy if it exists for a particular workflow/formtemplate mapping
	 * @param wm
	 * @param objectStoreName
	 * @param id
	 * @param verserId
	 * @return
	 */
	public Node getStepObjectPolicy(WorkflowPolicy wm, String objectStoreName, String id, String verserId) throws Exception
	{
		Node node = null;
		
		// Get the mapped workflow element
		Node workflow = wm.getWorkflow();
		
		// Each value goes through toXPathLiteral, so a quote inside a store name or id cannot end
		// the literal early and change the expression. A step matches only when the store name,
		// the id and the version series id all equal the given values.
		String path = "wcm:maps/wcm:map/wcm:steps/wcm:step[wcm:formtemplate[wcm:objectstore/wcm:name = " + toXPathLiteral(objectStoreName) + " and wcm:id = " + toXPathLiteral(id) + " and wcm:verserid = " + toXPathLiteral(verserId) + "]]/wcm:objectpolicy";
		
		if (workflow != null)
		{
			Element nsElement = wm.createNamespace();
			
			node = WcmXPathUtil.getNode(workflow, path, nsElement);
		}
		
		return node;
	}

	/**
	 * Quotes a value as an XPath string literal, using concat() when it holds both quote kinds
	 * @param value
	 * @return
	 */
	private static String toXPathLiteral(String value)
	{
		// A null value turns into the text "null" here, so it is matched as the literal 'null'
		// rather than failing.
		String text = String.valueOf(value);
		
		// A value without single quotes is wrapped in them, so abc gives 'abc'. A value such as
		// it's falls through and is wrapped in double quotes instead.
		if (text.indexOf('\'') < 0)
		{
			return "'" + text + "'";
		}
		
		if (text.indexOf('"') < 0)
		{
			return "\"" + text + "\"";
		}
		
		// XPath 1.0 string literals have no escape character. A value holding both quote kinds is
		// therefore split at each single quote and rejoined with concat(): a'b"c becomes
		// concat('a', "'", 'b"c').
		StringBuffer sb = new StringBuffer("concat(");
		int start = 0;
		int quote;
		
		while ((quote = text.indexOf('\'', start)) >= 0)
		{
			sb.append("'").append(text.substring(start, quote)).append("', \"'\", ");
			start = quote + 1;
		}
		
		// The tail after the last single quote may still contain double quotes, which are legal
		// inside a single-quoted part.
		sb.append("'").append(text.substring(start)).append("')");
		
		return sb.toString();
	}

	/**
	 * Give each step in the list its own object policy, based on the first step's object content
	 * @param wm
	 * @param stepRefList
	 * @throws Exception
	 */
	public void branchStepObjectPolicyMapping(WorkflowPolicy wm, ArrayList stepRefList) throws Exception
	{
		// Object content of the first step's object policy
		Node childNode = null;
		
		// Object node of the first step
		Node objectNode = null;
		
		// Step object policy of the first step
		Node objectContentNode = null;
		
		Node step = null;
		StepRef stepRef;
		
		// Steps are handled in list order. The first step must be first because the later ones
		// reuse what it collects.
		for (int i = 0; i < stepRefList.size(); i++)
		{
			stepRef = (StepRef) stepRefList.get(i);
			
			step = wm.getStep(stepRef);
			
			if (i == 0)
			{
				// The object content is read before removeStepObjectPolicy runs. That call can
				// delete the shared object policy when this step was its only user, and the
				// content would be lost with it.
				Node currentObjectPolicy = wm.getObjectPolicy(wm.getStepObjectPolicyIndex(stepRef));
				childNode = WcmXMLUtil.getChildElement((Element)currentObjectPolicy, "object");

				// Remove Objectpolicy references to the object content
				removeStepObjectPolicy(wm, stepRef);
				
				// Remove the object information and move it over, ditto for objectpolicy
				objectNode = wm.getObject(step, true);
				objectContentNode = wm.getStepObjectPolicy(stepRef);
			}
			else
			{
				// Remove Objectpolicy references to the object content
				removeStepObjectPolicy(wm, stepRef);
				
				// Pass along the first step's object policy
				step.appendChild(objectContentNode.cloneNode(true));
			}
		}
		
		// The first step's object node is replaced by a copy of the content taken from its former
		// object policy. The step keeps the data without the shared reference.
		if (objectNode != null)
		{
			Node stepParent = objectNode.getParentNode();
			
			// Remove any existing content from the object node
			stepParent.removeChild(objectNode);

			// Pass along the object content information
			stepParent.appendChild(childNode.cloneNode(true));
		}
	}
	
	/**
	 * Replaces the available text message on a field
	 * 
	 * @param wm
	 * @param field
	 * @param message
	 * @throws Exception
	 */
	private void addAvailableText(WorkflowPolicy wm, Node field, String message) throws Exception
	{
		// Removing first keeps at most one wcm:available element on a field.
		removeAvailableText(wm, field);
		
		// Add data-field available text
		Document doc = wm.getDocumentElement();
		Element available = doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "available");
		available.appendChild(doc.createTextNode(message));
		field.appendChild(available);
	}

	/**
	 * @param wm
	 * @param field
	 * @throws Exception
	 */
	private void removeAvailableText(WorkflowPolicy wm, Node field) throws Exception
	{
		// Remove an existing available element if it exists
		Element nsElement = wm.createNamespace();
		Node available = WcmXPathUtil.getNode(field, "wcm:available", nsElement);
		
		if (available != null)
		{
			field.removeChild(available);
		}
	}
	
	/**
	 * Validates the step mapping and, if an entry template is given, the entry map
	 * @param workflowPolicy
	 * @param stepRef
	 * @param formTemplate
	 * @param wcmFormLinksExceptionList
	 * @param entryTemplate
	 * @throws Exception
	 */
	public void validateStep(WorkflowPolicy workflowPolicy, StepRef stepRef, FormTemplate formTemplate, ArrayList wcmFormLinksExceptionList, WcmEntryTemplate entryTemplate) throws Exception
	{
		WorkflowValidator workflowValidator = new WorkflowValidator(locale);

		FormState formState = FormState.getInstance(authoringDataProvider);
		VWWorkflowDefinition definition = formState.getWorkflowDefinition();
		
		VWMapDefinition mapDefinition = definition.getMap(stepRef.sheetName);
		// When the sheet is missing, step validation is skipped, but the entry map is still
		// validated if an entry template is given.
		if (mapDefinition != null)
		{
			VWStepDefinition stepDefinition = (VWStepDefinition)mapDefinition.getStep(Integer.parseInt(stepRef.stepId));
		
			workflowValidator.validateStep(workflowPolicy, stepRef, formTemplate, stepDefinition, wcmFormLinksExceptionList);
		}
		
		if (entryTemplate != null)
		{
			workflowValidator.validateEntryMap(workflowPolicy, stepRef, entryTemplate, formTemplate);
		}
	}
	
	/**
	 * @param objectStoreName
	 * @param objectId
	 * @param verserId
	 * @param processors
	 * @throws Exception
	 */
	public void validateWorkflow(String objectStoreName, String objectId, String verserId, List processors) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		FormState formState = FormState.getInstance(authoringDataProvider);
		
		// The definition is always re-read and replaces any cached one, unlike in the
		// createWorkflowPolicyFromDefinition variants.
		VWWorkflowDefinition workflowDefinition = VWWorkflowDefinition.read(authoringDataProvider.doDownloadDocument(objectStoreName, objectId));
		
		formState.setWorkflowDefinition(workflowDefinition);

		WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		
		// Without a cached policy, nothing is validated and the workflow data is not updated.
		if (workflowPolicy != null)
		{
			WorkflowValidator workflowValidator = new WorkflowValidator(locale);
			
			workflowValidator.setAuthoringDataProvider(authoringDataProvider);
			workflowValidator.validateWorkflowMapping(workflowPolicy, workflowDefinition, processors);
			
			if (!workflowValidator.getValidationMessages().isEmpty())
			{
			}
			
			// Update the workflow data with the given ids
			workflowPolicy.setWorkflowData(objectStoreName, objectId, verserId, workflowDefinition.getName());
		}
	}
	
	/**
	 * @param objectStoreName
	 * @param objectId
	 * @param verserId
	 * @throws Exception
	 */
	public void validateWorkflow(String objectStoreName, String objectId, String verserId) throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		FormState formState = FormState.getInstance(authoringDataProvider);
		
		// Same as the processor-based variant, but validates without a processor list.
		VWWorkflowDefinition workflowDefinition = VWWorkflowDefinition.read(authoringDataProvider.doDownloadDocument(objectStoreName, objectId));
		
		formState.setWorkflowDefinition(workflowDefinition);

		WorkflowPolicy workflowPolicy = formState.getWorkflowPolicy();
		
		if (workflowPolicy != null)
		{
			WorkflowValidator workflowValidator = new WorkflowValidator(locale);
			
			workflowValidator.setAuthoringDataProvider(authoringDataProvider);
			workflowValidator.validateWorkflowMapping(workflowPolicy, workflowDefinition);
			
			if (!workflowValidator.getValidationMessages().isEmpty())
			{
			}
			
			// Update the workflow data with the given ids
			workflowPolicy.setWorkflowData(objectStoreName, objectId, verserId, workflowDefinition.getName());
		}
	}
	
	/**
	 * Returns the comma separated names of the form steps that have no form template, or null
	 * 
	 * @param workflowPolicy
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String validateStepMap(WorkflowPolicy workflowPolicy) throws Exception{
		
		String unavailableSteps = null;
		
		NodeList mapNodes = workflowPolicy.getWorkflowMaps();
		if (mapNodes != null)
		{
			int nodeCnt = mapNodes.getLength();
			
			Element nsElement = workflowPolicy.createNamespace();
						
			for (int i = 0; i < nodeCnt; i++)
			{
				NodeList stepElements = WcmXPathUtil.getNodeList(mapNodes.item(i), "wcm:steps/wcm:step", nsElement);
				
				for (int s = 0; s < stepElements.getLength(); s++)
				{
					Node stepElement = stepElements.item(s);
					// A step is listed when it has a wcm:type other than step and no
					// wcm:formtemplate; steps without a wcm:type are never listed. Names are
					// joined with a comma and a space, and null means none were found.
					Node nodeString = WcmXPathUtil.getNode(stepElement, "wcm:type", nsElement);
					// Check for existence of stepType
					if (nodeString != null && (!nodeString.getFirstChild().getNodeValue().equals("step") && (WcmXPathUtil.getNode(stepElement, "wcm:formtemplate", nsElement)==null))){
						Node nodeName = WcmXPathUtil.getNode(stepElement, "wcm:name", nsElement);
						if (unavailableSteps==null){
							unavailableSteps = nodeName.getFirstChild().getNodeValue();	
						}
						else{
							unavailableSteps=unavailableSteps + ", "+nodeName.getFirstChild().getNodeValue();
						}
					}
				}
			}
		}	
		return unavailableSteps;
	}
	
	
	/**
	 * Move the workflow policy to another object store, updating the templates of all steps
	 * @param workflowPolicy
	 * @param objectStoreName
	 * @throws Exception
	 */
	public void updateWorkflowPolicy(WorkflowPolicy workflowPolicy, String objectStoreName) throws Exception
	{
		// Both data providers must be set.
		if (authoringDataProvider == null || eProcessDataProvider == null)
		{
			throw new WcmException("server.WorkflowUtil.NoDataProvider", "No data provider set");
		}
		
		String[] propNames;
		
		ObjectRef objectRef = workflowPolicy.getWorkflowData();
		
		// Only the object store name changes; ids, version ids and labels are kept.
		workflowPolicy.setWorkflowData(objectStoreName, objectRef.objectId, objectRef.versionId, objectRef.objectLabel);
			
		Node mapNode;
		String sheetName;
		
		ArrayList stepList;
		NodeList mapNodes = workflowPolicy.getWorkflowMaps();
		
		if (mapNodes != null)
		{
			propNames = new String[2];
		
			propNames[0] = "MajorVersionNumber";
			propNames[1] = "MinorVersionNumber";
			
			for (int i = 0; i < mapNodes.getLength(); i++)
			{
				mapNode = mapNodes.item(i);
				
				sheetName = XMLNodeUtil.getChildNodeText(mapNode, "name");

				stepList = workflowPolicy.getStepList(sheetName);
				
				for (int j = 0; j < stepList.size(); j++)
				{
					Node stepNode = (Node)stepList.get(j);
					String stepId = XMLNodeUtil.getChildNodeText(stepNode, "stepid");
					String stepName = XMLNodeUtil.getChildNodeText(stepNode, "name");
					StepRef stepRef = new StepRef(sheetName, stepName, stepId);
				
					// Get step form template
					ObjectRef formRef = workflowPolicy.getStepFormTemplateData(stepRef);
					
					if (formRef != null)
					{
						// Get the properties for the object store object
						Hashtable properties = authoringDataProvider.getPropertyValue(objectStoreName, formRef.objectId, BaseObject.TYPE_DOCUMENT, propNames);

						Integer major = (Integer)properties.get("MajorVersionNumber");
						Integer minor = (Integer)properties.get("MinorVersionNumber");

						workflowPolicy.setStepFormTemplateData(stepRef, objectStoreName, formRef.objectId, formRef.versionId, formRef.objectLabel, major.toString(), minor.toString());
					}
					
					// Set the step entry template
					ObjectRef entryRef = workflowPolicy.getStepEntryTemplateData(stepRef);
						
					if(entryRef != null)
					{
						workflowPolicy.setStepEntryTemplateData(stepRef, objectStoreName, entryRef.objectId, entryRef.versionId, entryRef.objectLabel);
	
						//Set the targetobjectorestname parameter in the entry template
						authoringDataProvider.setProperty(objectStoreName, entryRef.objectId, BaseObject.TYPE_DOCUMENT, "TargetObjectStoreName", objectStoreName);
					}
						
					ArrayList attachmentRefList = workflowPolicy.getStepAttachmentRefList(stepRef);
						
					// Attachment entry templates are moved to the target store the same way as the
					// step entry template.
					for(int k = 0; k < attachmentRefList.size(); k++)
					{
						AttachmentRef ref = (AttachmentRef)attachmentRefList.get(k);
						ObjectRef objRef = workflowPolicy.getStepAttachmentEntryTemplateData(stepRef, ref);
					
						if(objRef != null)
						{
							objRef.objectStoreName = objectStoreName;
							workflowPolicy.setStepAttachmentEntryTemplateData(stepRef, ref.attachmentName, objRef);
							// Set the Objectstore Name in the attachment entry template
							authoringDataProvider.setProperty(objectStoreName, objRef.objectId, BaseObject.TYPE_DOCUMENT, "TargetObjectStoreName", objectStoreName);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Prints a XML-DOM as XML text to standard output
	 * 
	 * @param inputDocument
	 * @throws Exception
	 */
	public static void domToString(Document inputDocument) throws Exception 
	{
		String inputDocumentString = null;
		// Writes the serialized document to standard output; nothing is returned.
		inputDocumentString = WcmXMLUtil.saveToString(inputDocument);
		System.out.println(inputDocumentString);
	}
	
}
