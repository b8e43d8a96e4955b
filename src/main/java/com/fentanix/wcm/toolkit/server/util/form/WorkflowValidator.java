package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.prefs.PolicyProcessorPrefs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLPropDescs;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWException;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWMapNode;
import filenet.vw.api.VWParameterDefinition;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for verifying that a workflow policy remains in
 * sync with the underlying workflow definition. For each workflow step of an
 * existing policy, the mappings between workflow parameters and form
 * template fields are checked for integrity.<br>
 * <br>
 * Following are the validation checks performed by WorkflowValidator: <br>
 * <ul>
 * 		<li>Remove step mapping for no longer existing steps
 * 		<li>Update fields whose datatype has changed
 * 		<li>Update fields whose 'multi-value' setting has changed
 * 		<li>Remove mappings for non-published fields
 * 		<li>Validate the datatype for each field parameter mapping
 * 		<li>Remove mappings for non-existent, non-published or unmappable fields
 * 		<li>Validate the direction for each field parameter mapping
 * 		<li>Update the field mapping direction as required
 * </ul>
 * 
 */
public class WorkflowValidator extends Validator
{
    /** Repository data provider.
     * @see #setAuthoringDataProvider */
    private WcmAuthoringDataProvider authoringDataProvider = null;
    /** Reference to the wcm xml name space. */
    private Node nameSpace = null;

    /** Default constructor. */
    public WorkflowValidator() { }

    /** Constructor which allows for error message locale to be set.
     *  @param locale Preferred locale for textual messages
     */
    public WorkflowValidator ( Locale locale )
    {
        // The locale is used for every validation message and for the missing-provider exception.
        super(locale);
    }

    /** Sets the repository data provider. This method must be called before
     *  any of the validation methods.
     *  @param dp Repository data provider
     */
    public void setAuthoringDataProvider ( WcmAuthoringDataProvider dp )
    {
        // Required by validateWorkflowMapping, which throws WcmException when it is unset, and by
        // the form template lookup in getFormTemplate.
        this.authoringDataProvider = dp;
    }

    /** Validates the step data.
     *  @param policy Existing step workflow policy
     *  @param step Step of the policy to match up with the form template
     *  @param form Form template used to build policy
     *  @param currentStepDef Existing workflow step definition for mapping
     *  @param parameters Workflow system parameters used as part of mapping
     */
    public void validateStep
    (
        WorkflowPolicy policy
    ,   StepRef step
    ,   FormTemplate form
    ,   VWStepDefinition currentStepDef
    ,   ArrayList parameters
    )throws Exception
    {
        // Two passes. First, every template field is mapped, updated or checked. Then every form
        // map of the step is checked against the template and dropped if its field is gone or no
        // longer published.
        ArrayList fields = form.getFormFields();
        int fieldCnt = fields.size();
        // One WorkflowUtil instance serves every field of the step.
        WorkflowUtil workflowUtil = new WorkflowUtil();
        for (int i = 0; i < fieldCnt; i++)
        {   FieldRef field = (FieldRef)fields.get(i);
    		// Get the existing form map for the field in the policy.
    		Node formMap = policy.getStepFormMapField
    							  ( step, field.symName );
    		// A field without a form map gets one only when it is published and has a legal field
    		// type. Any other field stays unmapped.
    		if ( formMap == null )
    		{
				if (field.isPublished)
				{
					if (FormTemplate.isLegalFieldType( field.dataType ))
					{
						// Create an empty form map for the field.
						policy.setStepFormMapFieldData( step, field, null );
						// Auto map the form map.
						try
						{
		    	            // Try to find a matching workflow parameter for the field.
                            VWParameterDefinition paramDef = currentStepDef.getParameterDefinition
                                (field.symName);
                            String paramName = paramDef.getName();
                            String paramDataType = WorkflowUtil.getDataFieldType( paramDef.getDataType() );
                            String paramMode = paramDef.getMode();
                            boolean isMV = paramDef.getIsArray();
		                    ParameterRef workflowParam = new ParameterRef
                                        (
                                          paramName
                                        , paramDataType
                                        , paramMode
                                        , isMV
                                        , 1
                                        );
                            workflowUtil.mapFormMapField( step, field, policy, workflowParam );
		                } catch ( VWException e )
                        {   // Exception thrown if no matching workflow param was found.  Check if the
                            // symbolic name is set to the name of a system parameter.
                            ParameterRef workflowParam = WorkflowUtil.getSystemFieldParameter
                                                ( currentStepDef, field.symName );
                            if ( workflowParam != null )
                            {   // Map the field to the system parameter.
                                workflowUtil.mapFormMapField( step, field, policy, workflowParam );
                            }
		                }
                    }
                }
            } else
            {
				if (field.isPublished)
				{
					// Check if field data type or multi value setting has changed.
                    boolean typeWasChanged = updateFieldDataType( field, formMap);
                    if ( typeWasChanged )
                        this.addValidationMessage
                        (   step.getStepReference()
                        ,   new WcmString
                            (
                                this.locale
                            ,   "server.Validator.updateDataType"
                            ,   "Update type for field: {0}"
                            ,   field.symName
                            )
                        );
                    boolean multiValChanged = this.updateFieldMultiValue( field, formMap );
                    if ( multiValChanged )
                        this.addValidationMessage
                        (   step.getStepReference()
                        ,   new WcmString
                            (
                                this.locale
                            ,   "server.Validator.updateMultiValue"
                            ,   "Update multi-value setting for field: {0}"
                            ,   field.symName
                            )
                        );
                    // The reset comes after both checks, so each change still gets its own
                    // message. The entry map is reset only when the step has an entry template,
                    // since otherwise there is nothing to reset.
                    if ( typeWasChanged || multiValChanged )
					{   // Must clear all parameter settings.
        				policy.setStepFormMapFieldData
								( step, field, null );
						if ( policy.getStepEntryTemplate(step) != null )
							policy.setStepEntryMapFieldData( step, field, null );
                    }
					// This still runs after a reset, using the formMap node that was fetched
					// before the data was cleared.
					this.validateMappedDataTypes
							( policy, step, field, formMap, parameters );
				}
			}
        }
        // Check field maps for integrity.  Check that mapped field exists
		// and is published.
		NodeList formFieldMaps = policy.getStepFormMaps( step );
		int formFieldMapCnt = formFieldMaps.getLength();
		// Invalid maps are only collected while the node list is scanned and are removed
		// afterwards. The list is therefore never altered while it is being indexed.
		ArrayList invalidMaps = new ArrayList(formFieldMapCnt);
		for ( int i = 0; i < formFieldMapCnt; i++ )
		{	Node fieldMap = formFieldMaps.item(i);
			Node nameNode = XMLNodeUtil.getSelectNode( fieldMap, "field/symname");
			if ( nameNode != null )
			{	String symName = XMLNodeUtil.getNodeText( nameNode );
				FieldRef field = form.getField(symName);
				if ( field == null )
				{	// No form template field found to match field map, remove.
					invalidMaps.add( fieldMap );
					this.addValidationMessage
					(   step.getStepReference()
					,   new WcmString
							(
								locale
							,   "server.Validator.removeFieldMap"
							,   "Removing field map for field: {0}"
							,   symName
                            )
                    );
                } else
				{	// Field found check if its still published
					if ( !field.isPublished )
					{	// Field not published so remove the field map.
						invalidMaps.add( fieldMap );
						this.addValidationMessage
						(   step.getStepReference()
						,   new WcmString
								(
									locale
								,   "server.Validator.removeFieldMap"
								,   "Removing field map for field: {0}"
								,   symName
                                )
                        );
					}
				}
			}
		}
		// Delete all the invalid field maps.
		for ( int i = 0; i < invalidMaps.size(); i++ )
		{	Node fieldMap = (Node)invalidMaps.get(i);
			if ( fieldMap != null )
				fieldMap.getParentNode().removeChild( fieldMap );
		}
	}

	/**
	 * Validates the datatypes of a field which is mapped to a workflow
     * parameter.
     * @param policy Existing step workflow policy
     * @param step Step of the policy to match up with the form template
     * @param field WcmAuthoring field for which the form map is for
     * @param formMap Existing form map.
     * @param parameters Workflow system parameters used as part of mapping
	 */
	private void validateMappedDataTypes
	(
		WorkflowPolicy policy
	,	StepRef step
	,	FieldRef field
	,	Node formMap
    ,   ArrayList parameters
	) throws Exception
	{   ParameterRef mappedParam = policy.getStepFormMapParameterDataFromField
										   ( step, field.symName );
		// There is nothing to check when the field is not mapped to a parameter.
		if ( mappedParam != null )
		{	// A mapped parameter was found, see if still exists and
			// check the datatype as well as if it's still multi-value.
			boolean isValid = true;
			for ( int i = 0; i < parameters.size(); i++ )
			{   // First check mapped parameter exists.
				ParameterRef param = (ParameterRef)parameters.get(i);
				// Parameter names match ignoring case, and the loop stops at the first match. If
				// no entry of parameters matches, isValid stays true and the mapping goes on to
				// the datatype check.
				if ( param.paramName.equalsIgnoreCase(mappedParam.paramName) )
				{  // The parameter exists.  For input type parameters,
                   // make sure a multi-valued field is not mapped to them.
                    if ( param.paramMode.equalsIgnoreCase(ParameterRef.TYPE_IN) &&
                         field.isMultiValue )
                    {   isValid = false;
                        this.addValidationMessage
                        (
                            step.getStepReference()
                        ,   new WcmString
                            (
                                this.locale
                            ,   "server.Validator.validateEntryTypeMapping"
                            ,   "Invalid entry type mapping, removing mapping for field: {0}"
                            ,   field.symName
                            )
                        );
                    } else
                    // Now check the multi-value setting.
                    if ( (field.isMultiValue && param.paramIsMultiValue.equalsIgnoreCase("0")) ||
                         (!field.isMultiValue && param.paramIsMultiValue.equalsIgnoreCase("1")) )
                    {   // Multi-value setting mismatch.
                        isValid = false;
                        this.addValidationMessage
                        (
                            step.getStepReference()
                        ,   new WcmString
                            (
                                this.locale
                            ,   "server.Validator.validateMultiValueMapping"
                            ,   "Invalid multi value mapping, removing mapping for field: {0}"
                            ,   field.symName
                            )
                        );
                    }
					break;
                }
            }
			// The strictest direction is tried first. A type that is compatible as in-and-out
			// keeps the mapping unchanged.
			if ( isValid )
			{   // The field and parameter are still validate. Check the
                // datatypes for proper compatability.
                // First check if mapped direction is inout.
				isValid = Validator.validateDataTypes
                               (
                                  field.dataType
                               ,  ParameterRef.TYPE_INOUT
                               ,  mappedParam.paramType
                               );
				// The fallback to an input-only mapping needs the field to be single valued. This
				// is the same rule that applies to input parameters above.
				if ( !isValid )
				{   // Mapping has gone bad.  Check if the mapping
					// is still valid as an output only mapping.
                    // An input only mapping can only be done for non
                    // multi-valued fields.
                    if ( Validator.validateDataTypes
                                   (
                                      field.dataType
                                   ,  ParameterRef.TYPE_IN
                                   ,  mappedParam.paramType
                                   ) && !field.isMultiValue )
					{	// Its still good as an output only.  However, may
						// need to update the mapping direction.
						if ( !mappedParam.paramMode.equalsIgnoreCase( PropertyRef.TYPE_IN ))
						{
							policy.setStepFormMapFieldData
								   ( step, field, ParameterRef.TYPE_IN );
							this.addValidationMessage
							(   step.getStepReference()
							,   new WcmString
									(
										this.locale
									,   "server.Validator.updateDirection"
									,   "Update field mapping direction for field: {0}"
									,   field.symName
                                    )
                            );
						}
                        // This is reset so that the mapping is kept below, even though the in-out
                        // check failed.
                        isValid = true;
					} else
					{	// Datatype error, delete the mapping.
						this.addValidationMessage
						(   step.getStepReference()
						,   new WcmString
								(
									this.locale
								,   "server.Validator.validateDataType"
								,   "Invalid datatype mapping, removing mapping for field: {0}"
								,   field.symName
                                )
                        );
                    }
				}
            }
			if ( !isValid )
			{	// Remove the form field parameter mapping.
				// The parameter and direction elements sit under the parent of the form map. Both
				// are removed, so the field stays in the policy with no parameter. Each removal is
				// null-checked, so a partly removed mapping is tolerated.
				Node formMapFieldParam = formMap.getParentNode();
 				Node paramNode = XMLNodeUtil.getChildNode
                                    ( formMapFieldParam, "parameter");
				if ( paramNode != null )
					formMapFieldParam.removeChild( paramNode );
				Node modeNode = XMLNodeUtil.getChildNode
                                ( formMapFieldParam, "direction");
				if ( modeNode != null )
    				formMapFieldParam.removeChild( modeNode );
			}
		}
	}

	/** Performs validation on the step mapping for the given workflow
     *  definition.  This validates that for every workflow step, a mapping
     *  exists in the step workflow policy. If a mapping does not exist,
     *  attempt to add it.
     *  @param policy Existing step workflow policy
     *  @param workflowDef Existing workflow definition for mapping.
     *  @param parameters Policy processor preferences used to determine the step types
     */
    public void validateWorkflowMapping
    (
        WorkflowPolicy policy
    ,   VWWorkflowDefinition workflowDef
    ,   List     parameters
    )throws Exception
    {   if ( this.authoringDataProvider == null )
			throw new WcmException
            (   this.locale
            ,   "server.WorkflowValidator.NoDataProvider"
            ,   "No data provider set"
            );
		// Validate the map, map name, step definition matches workflow step.
        VWMapDefinition[] workflowMaps = workflowDef.getMaps();
        HashSet mapNames = new HashSet();
        HashSet mapStepNames = new HashSet();
        WorkflowUtil workflowUtil = new WorkflowUtil();
		// This is reassigned for every step with a requested interface before use, so no value is
		// carried from one step to the next.
		PolicyProcessorPrefs processorPrefs = null;
        for ( int i = 0; i < workflowMaps.length; i++ )
        {	// Get the workflow map name.
			VWMapDefinition map = workflowMaps[i];
            String mapName = map.getName();
            // Validate all the steps within the workflow map, making sure
			// there exists an appropriate policy definition for the step.
            VWMapNode[] stepDefs = map.getSteps();
            for ( int j = 0; j < stepDefs.length; j++ )
            {	VWMapNode stepDef = stepDefs[j];
				if ( stepDef instanceof VWStepDefinition )
				{	VWStepDefinition currentStepDef = (VWStepDefinition)stepDef;
                    // Get the step name, type and requested interface.
					String requestedInterface = currentStepDef.getRequestedInterface();
                    if ( requestedInterface != null )
                    {	String stepName = stepDef.getName();
                        String stepID = String.valueOf(stepDef.getStepId());
						StepRef stepRef = new StepRef(mapName, stepName, stepID);
						// Get the corresponding step in the policy.
						Node step = policy.getStep(stepRef);
						// Determine if a valid replacement policy processor
						// exists.
						processorPrefs = WorkflowUtil.getProcessor
                                        ( parameters, requestedInterface );
						// A new step's type follows the processor type, compared ignoring case:
						// "Launch" gives "formlaunch", "Step" gives "formstep", and any other
						// type, or no processor at all, gives "step".
						if ( step == null )
						{   // No entry for this step, try to create one,
                            // based on the processor, if one exists.
							if ( processorPrefs != null )
							{   // A processor with this requested interface exists.
								// Create a step policy based on the process
								// type.
								if ( processorPrefs.getType().equalsIgnoreCase( "Launch" ))
							        policy.setStepData
                                    (   mapName
                                    ,   stepName
                                    ,   stepID
                                    ,   "formlaunch"
                                    );
								else if ( processorPrefs.getType().equalsIgnoreCase( "Step" ))
									policy.setStepData
                                    (   mapName
                                    ,   stepName
                                    ,   stepID
                                    ,   "formstep"
                                    );
								else // Any other processor type creates a basic step
									policy.setStepData
                                    (   mapName
                                    ,   stepName
                                    ,   stepID
                                    ,   "step"
                                    );
							} else
								// No processor is found, create a regular step.
								policy.setStepData
                                (   mapName
                                ,   stepName
                                ,   stepID
                                ,   "step"
                                );

							// Create the attachment policy for the step.
							VWParameterDefinition[] parameterDefs = currentStepDef.getParameterDefinitions();
							VWParameterDefinition parameterDef;
										
							// Attachment policies are seeded here only for newly created steps.
							// Existing steps are synchronized by validateStepAttachments.
							if (parameterDefs != null)
							{
								for (int k = 0; k < parameterDefs.length; k++)
								{
                                    parameterDef = parameterDefs[k];
                                    // 32 is the attachment field type.
                                    if (parameterDef.getDataType() == 32)
									{
										String paramName = parameterDef.getName();
										// The attachment reference takes the array flag as the
										// text "true" or "false", while the policy call takes the
										// boolean itself.
										String paramIsArray = parameterDef.getIsArray()
                                                                 ? "true" : "false";
										AttachmentRef attachment = new AttachmentRef
                                                                    (  paramName
                                                                    ,  ""
                                                                    ,  paramIsArray
                                                                    ,  "true"
                                                                    );
										policy.setStepAttachmentData
                                               (   stepRef
                                               ,   paramName
                                               ,   parameterDef.getIsArray()
                                               ,   null
                                               ,   true
                                               );
										policy.createDefaultCommandSettings( stepRef, attachment );
									}
								}
							}
						} else
						{   // Step exists, check to make sure step type matches the processor,
                            // or if there exists a replacement processor for the requested
                            // interface.
								if ( processorPrefs != null )
								{	// Set the step type according to the processor type.
									Element stepElement = (Element)step;
									Element typeElement = WcmXMLUtil.getChildElement
                                                          ( stepElement, "type");
									// For an existing step, any processor type other than "Launch"
									// becomes "formstep", unlike new steps where only "Step" does.
									// Without a type child element the stored type is left as it
									// is.
									if ( typeElement != null )
									{	if ( processorPrefs.getType().equalsIgnoreCase( "Launch" ))
											WcmXMLUtil.setElementText( typeElement, "formlaunch" );
										else
											WcmXMLUtil.setElementText( typeElement, "formstep" );
									}
									// Validate the field mappings of the step.
									this.validateFieldMappings( policy, currentStepDef, stepRef, step );
									// Attachments are synchronized only when a processor exists.
									// The branch without a processor leaves them in place.
									this.validateStepAttachments(policy, currentStepDef, stepRef);
								} else
								{	// No replacement processor, then
									// step type should be converted to STEP.
									policy.removeStepFormMaps( stepRef );
									// Remove the form template policy.
									Node formPolicy = policy.getStepFormTemplate( stepRef );
									// Without a processor the step loses its form maps, form
									// template, object store policy and regions before it is reset
									// to a basic step.
									if ( formPolicy != null )
										step.removeChild( formPolicy );
									// Remove any object store policy.
									workflowUtil.removeStepObjectPolicy
										                 ( policy, stepRef );
									// Remove any region/url data.
									policy.removeStepRegions( stepRef );
									// Reset the step type to basic step.
									policy.setStepData
                                       (   mapName
                                       ,   stepName
                                       ,   stepID
                                       ,   "step"
                                       );
									this.addValidationMessage
									(   stepRef.getStepReference()
									,   new WcmString
											(
												this.locale
											,   "server.Validator.removeFormTemplate"
											,   "Removing form template mappings: {0}"
											,   stepName
                                            )
                                    );

                                }
                        }
                        // Build up the list of valid map and map steps for
						// determining which steps to remove and which maps to remove.
						mapNames.add( mapName );
						// The key joins map name, step name and step id with colons, e.g. map
						// "Main", step "Review" and id 4 give "Main:Review:4". Only steps with a
						// requested interface are added, so the pass below removes any policy step
						// whose workflow step has none.
						mapStepNames.add( mapName + ":" + stepName + ":" + stepID );
                    }
                }
            }
			// Make sure that each step in the policy is valid workflow step.
			NodeList wfSteps = policy.getSteps( mapName );
			int wfStepCnt = wfSteps.getLength();
			// Walks the policy steps from last to first. If the list tracks the document, removing
			// a step node then cannot shift the index of a step that is still to be visited.
			for ( int j = wfStepCnt-1; j >= 0 ; j-- )
			{	Node wfStep = wfSteps.item(j);
				// Get information about the step.
				String stepName = WcmXMLUtil.getChildElementText( (Element)wfStep, "name" );
				String stepID = WcmXMLUtil.getChildElementText( (Element)wfStep, "stepid" );
				if (!mapStepNames.contains( mapName + ":" + stepName + ":" + stepID ))
				{	// Remove the step policy.
					wfStep.getParentNode().removeChild(wfStep);
					this.addValidationMessage
					(   mapName + ":" + stepName + ":" + stepID
					,   new WcmString
							(
								this.locale
							,   "server.Validator.removeStep"
							,   "Removing Workflow Step: {0}"
							,   stepName
                            )
                    );
                }
			}
		}
		// Only mapNames is needed from here on; the step keys are no longer used.
		mapStepNames.clear();
        // Make sure each step policy is still valid.
        NodeList wfMaps = policy.getWorkflowMaps();
        int wfMapCnt = wfMaps.getLength();
        for ( int i = 0; i < wfMapCnt; i++ )
        {   // Get the map name from the XML.
            Node map = wfMaps.item(i);
            String policyMapName = WcmXMLUtil.getChildElementText( (Element)map,"name");
            // Now see of the map name still exists.
            if ( !mapNames.contains( policyMapName ))
            {   // The workflow map no longer exists, remove.
                map.getParentNode().removeChild( map );
                this.addValidationMessage
                (   policyMapName
                ,   new WcmString
                        (
                            this.locale
                        ,   "server.Validator.removeWorkflowMap"
                        ,   "Removing Workflow Map: {0}"
                        ,   policyMapName
                        )
                );
            }
        }
    }

	/** Validates the step mapping for the given workflow definition. */
	public void validateWorkflowMapping
	(
		WorkflowPolicy policy
	,	VWWorkflowDefinition workflowDef
	)throws Exception
	{   if ( this.authoringDataProvider == null )
			throw new WcmException
		    (   this.locale
		    ,   "server.WorkflowValidator.NoDataProvider"
		    ,   "No data provider set"
		    );
	// Validate the map, map name, step definition matches workflow step.
	VWMapDefinition[] workflowMaps = workflowDef.getMaps();
	// This overload takes the step type from the requested interface text instead of processor
	// preferences. It neither creates nor synchronizes attachments and leaves regions in place.
	HashSet mapNames = new HashSet();
	HashSet mapStepNames = new HashSet();
	WorkflowUtil workflowUtil = new WorkflowUtil();
	for ( int i = 0; i < workflowMaps.length; i++ )
	{	// Get the workflow map name.
		VWMapDefinition map = workflowMaps[i];
		String mapName = map.getName();
		// Validate all the steps within the workflow map, making sure
		// there exists an appropriate policy definition for the step.
		VWMapNode[] stepDefs = map.getSteps();
        for ( int j = 0; j < stepDefs.length; j++ )
		{	VWMapNode stepDef = stepDefs[j];
			if ( stepDef instanceof VWStepDefinition )
			{	VWStepDefinition currentStepDef = (VWStepDefinition)stepDef;
				// Get the step name, type and requested interface.
				String requestedInterface = currentStepDef.getRequestedInterface();
				if ( requestedInterface != null )
				{	String stepName = stepDef.getName();
					String stepID = String.valueOf(stepDef.getStepId());
					StepRef stepRef = new StepRef( mapName, stepName, stepID );
					// Get the corresponding step in the policy.
					Node step = policy.getStep(stepRef);
					if ( step == null )
					{	// No entry for this step, try to create one.
						// A new step needs an exact, case-sensitive match of the interface text.
						// An existing step below is matched ignoring case.
						if ( requestedInterface.equals( "Form Launch HTML (FileNet)" ))
							policy.setStepData( mapName, stepName, stepID, "formlaunch" );
						else if ( requestedInterface.equals( "Form HTML (FileNet)" ))
							policy.setStepData( mapName, stepName, stepID, "formstep" );
						else // Any other interface creates a basic step
							policy.setStepData( mapName, stepName, stepID, "step" );
					} else
					{	// Step exists, check to make sure step type matches the processor.
						// Only the two form interfaces keep form data. Any other interface strips
						// the form data and resets the step to "step".
						if ( requestedInterface.equalsIgnoreCase( "Form Launch HTML (FileNet)" ) ||
							 requestedInterface.equalsIgnoreCase( "Form HTML (FileNet)" ))
						{	// Check that the steps types the same, if not, convert
							// the type.
							Element stepElement = (Element)step;
							Element typeElement = WcmXMLUtil.getChildElement( stepElement, "type" );
							if ( typeElement != null )
							{	if ( requestedInterface.equalsIgnoreCase( "Form Launch HTML (FileNet)" ))
									WcmXMLUtil.setElementText( typeElement, "formlaunch" );
								else
									WcmXMLUtil.setElementText( typeElement, "formstep" );
							}
							// Validate the field mappings of the step.
							this.validateFieldMappings( policy, currentStepDef, stepRef, step );
                        } else
						{	// Step type doesn't match processor, then
							// step type should be converted to STEP.
							policy.removeStepFormMaps( stepRef );
							// Remove the form template policy.
							Node formPolicy = policy.getStepFormTemplate( stepRef );
							if ( formPolicy != null )
								step.removeChild( formPolicy );
							// Remove any object store policy.
							workflowUtil.removeStepObjectPolicy
												( policy, stepRef );
							// Reset the step type to basic step.
							policy.setStepData
						    (   mapName
						    ,   stepName
						    ,   stepID
						    ,   "step"
						    );
							this.addValidationMessage
							(   stepRef.getStepReference()
							,   new WcmString
									(
										this.locale
									,   "server.Validator.removeFormTemplate"
									,   "Removing form template mappings: {0}"
									,   stepName
                                    )
                            );
						}
					}
					// Build up the list of valid map and map steps for
					// determining which steps to remove and which maps to remove.
					mapNames.add( mapName );
					mapStepNames.add( mapName + ":" + stepName + ":" + stepID );
				}
			}
		}
		// Make sure that each step in the policy is valid workflow step.
		NodeList wfSteps = policy.getSteps( mapName );
		int wfStepCnt = wfSteps.getLength();
		// Runs from last to first for the same reason as the step pass in the other overload.
		for ( int j = wfStepCnt-1; j >= 0 ; j-- )
		{	Node wfStep = wfSteps.item(j);
			// Get information about the step.
			String stepName = WcmXMLUtil.getChildElementText( (Element)wfStep, "name" );
			String stepID = WcmXMLUtil.getChildElementText( (Element)wfStep, "stepid" );
			if (!mapStepNames.contains( mapName + ":" + stepName + ":" + stepID ))
			{	// Remove the step policy.
				wfStep.getParentNode().removeChild(wfStep);
				this.addValidationMessage
				(   mapName + ":" + stepName + ":" + stepID
				,   new WcmString
						(
							this.locale
						,   "server.Validator.removeStep"
						,   "Removing Workflow Step: {0}"
						,   stepName
						)
				);
			}
		}
	}
	// Make sure each step policy is still valid.
	mapStepNames.clear();
	NodeList wfMaps = policy.getWorkflowMaps();
	int wfMapCnt = wfMaps.getLength();
	for ( int i = 0; i < wfMapCnt; i++ )
	{   // Get the map name from the XML.
		Node map = wfMaps.item(i);
		String policyMapName = WcmXMLUtil.getChildElementText( (Element)map,"name");
		// Now see of the map name still exists.
		if ( !mapNames.contains( policyMapName ))
		{   // The workflow map no longer exists, remove.
			map.getParentNode().removeChild( map );
			this.addValidationMessage
			(   policyMapName
		    ,   new WcmString
					(
						this.locale
					,   "server.Validator.removeWorkflowMap"
					,   "Removing Workflow Map: {0}"
					,   policyMapName
					)
			);
		}
	}
	}

	/** Synchronizes the attachment policy of a step with the attachment
	 *  parameters of its step definition. */
	private void validateStepAttachments(WorkflowPolicy policy, VWStepDefinition currentStepDef, StepRef stepRef) throws Exception
	{   // Get the workflow step parameters and the existing step attachments.
		AttachmentRef attachment = null;
		VWParameterDefinition parameterDef = null;
		VWParameterDefinition[] parameterDefinitions;
		ArrayList stepAttachments; 

		parameterDefinitions = currentStepDef.getParameterDefinitions();
		stepAttachments = policy.getStepAttachmentRefList( stepRef );
		// Keyed by attachment name. A name that appears twice in the policy keeps only the later
		// reference, and Hashtable throws NullPointerException for a null name.
		Hashtable attachmentsOld = new Hashtable();

		for (int i = 0; i < stepAttachments.size(); i++)
		{
			attachment = (AttachmentRef)stepAttachments.get( i );
			attachmentsOld.put( attachment.attachmentName, attachment );  
		}

		// A step without parameter definitions counts as zero parameters, so every existing
		// attachment of the step ends up removed.
		int parameters = 0;

		if (parameterDefinitions != null)
			parameters = parameterDefinitions.length;
		
		for (int i = 0; i < parameters; i++)
		{   
			parameterDef = parameterDefinitions[i];

			// 32 is the attachment field type.
			if (parameterDef.getDataType() == 32)
			{
				String paramName = parameterDef.getName();
				
				// An existing attachment with the same name is left untouched, even when its array
				// flag differs from the parameter. Taking it out of the table keeps it from being
				// deleted below.
				if ((attachment = (AttachmentRef)attachmentsOld.get( paramName )) == null)
				{
					String isArray   = (parameterDef.getIsArray() == true) ? "true" : "false";

					attachment = new AttachmentRef
						( paramName, "", isArray, "true" );

					// Then add the attachment to the Workflow Policy for the step.
					policy.setStepAttachmentData
						( stepRef, paramName, parameterDef.getIsArray(), null, true );
					// Finally, create a default command setting entry for the attachment.
					
					policy.createDefaultCommandSettings( stepRef, attachment ); 
				}
				else
				{
					//found so remove it so we won't delete it later
					attachmentsOld.remove( paramName );
				}
			}

		}

		//delete all attachments in the policy that are not defined on the step
		for (Enumeration e = attachmentsOld.keys() ; e.hasMoreElements() ;) 
		{
			// Whatever is still in the table matched no attachment parameter of the step and is
			// removed from the policy.
			attachment = (AttachmentRef)attachmentsOld.get( e.nextElement() );
			policy.removeStepAttachment( stepRef, attachment.attachmentName );
		}

	
	}	
	
	/** Verifies the field mappings for a step. */
    private void validateFieldMappings
    (
        WorkflowPolicy policy
    ,   VWStepDefinition currentStepDef
    ,   StepRef stepRef
    ,   Node step
    )throws Exception
    {   // Get the form definition.
		ObjectRef formTemplate = policy.getStepFormTemplateData(stepRef);
		FormTemplate form = null;

		// A step without form template data keeps its field mappings unchecked.
		if (formTemplate != null)
		{
			// Load the form template of the step.
			form = this.getFormTemplate (
									stepRef, 
									formTemplate.objectStoreName, 
									formTemplate.objectId );
		
			NodeList formFieldMaps = policy.getStepFormMaps( stepRef );
			int formFieldMapCnt = formFieldMaps.getLength();
			for ( int i = 0; i < formFieldMapCnt; i++ )
			{   Node fieldMap = formFieldMaps.item(i);
				Element fieldMapParam = WcmXMLUtil.getChildElement( (Element)fieldMap, "parameter" );
				// Field maps without a parameter child hold no mapping and are skipped.
				if ( fieldMapParam != null )
				{   // Get the valid parameter name.
					String paramName = WcmXMLUtil.getChildElementText( fieldMapParam, "name");
					VWParameterDefinition param = null;
					ParameterRef workflowParam = null;
					boolean validateFieldParams = false;

					try
		            {   // Get the valid parameter.
						param = currentStepDef.getParameterDefinition( paramName);
						workflowParam = new ParameterRef
							(  paramName
							,  WorkflowUtil.getDataFieldType( param.getDataType() )
							,  param.getMode()
							,	param.getIsArray()
							,	1
						);                            
                    } catch ( VWException e )
		            {   // Exception thrown if no matching workflow param was found.  Check if the
		                // symbolic name is set to the name of a system parameter.
                        param = null;
                        workflowParam = WorkflowUtil.getSystemFieldParameter
                                               ( currentStepDef, paramName
                                               );
                        // A mapping survives only if its name resolves to a step parameter or a
                        // system parameter. Otherwise parameter and direction are removed at once
                        // and the checks below are skipped.
                        if ( workflowParam != null )
                            validateFieldParams = true;
                        else
                        {	// Bad mapping, remove it.
							this.removeFieldParameterMapping( fieldMapParam );
                        }
					}

					// Reached with either a step parameter or a system parameter in workflowParam.
					if (param != null || validateFieldParams)
					{   // Parameter found, make sure the datatypes match.
						FieldRef formField = policy.getStepFormMapFieldData( fieldMap );
						ParameterRef mappedParam = policy.getStepFormMapParameterDataFromField( fieldMap );
						// The checks run in the order datatype, multi-value, direction. The first
						// failure decides, and the later checks are not made.
						boolean isOK = true;

						// See if data types validates.
						if(!Validator.validateDataTypes(formField.dataType, mappedParam.paramMode, workflowParam.paramType))
						{
							// Validate the datatypes.
							this.addValidationMessage
							(   stepRef.getStepReference()
								,   new WcmString
								(
									this.locale
									,   "server.Validator.validateDataType"
									,   "Invalid datatype mapping, removing mapping for field: {0}"
									,   formField.symName
								)
							);
							isOK = false;
						}else
							if(workflowParam.getIsMultiValue() && !formField.isMultiValue || !workflowParam.getIsMultiValue() && formField.isMultiValue)
							{
								// Validate the multi-value setting.
								this.addValidationMessage
								(   stepRef.getStepReference()
									,   new WcmString
									(
										this.locale
										,   "server.Validator.validateMultiValueMapping"
										,   "Invalid multi value mapping, removing mapping for field: {0}"
										,   formField.symName
								)
								);
								isOK = false;
							}
							else
								if(workflowParam.paramMode.equalsIgnoreCase(ParameterRef.TYPE_OUT))
								{   // If output only, make sure form field mapping is only output too.
									if ( !mappedParam.paramMode.equalsIgnoreCase(ParameterRef.TYPE_OUT))
									{
										policy.setStepFormMapFieldData
											( stepRef, formField, ParameterRef.TYPE_OUT );
										this.addValidationMessage(   stepRef.getStepReference()
											,   new WcmString(
											this.locale
											,   "server.Validator.updateDirection"
											,   "Update field mapping direction for field: {0}"
											,   formField.symName
											)
										);
									}
								}else
									if ( workflowParam.paramMode.equalsIgnoreCase(ParameterRef.TYPE_IN) )
									{	// If the parameter is an input only mapping, check to make sure the
										// field is not multi-valued.  Only single-valued fields can be mapped
					                    // as entry typed parameters.
										FieldRef field = form.getField( formField.symName );
										if ( field.isMultiValue )
										{	this.addValidationMessage
											(   stepRef.getStepReference()
											,   new WcmString
													(
														this.locale
													,   "server.Validator.validateEntryTypeMapping"
													,   "Invalid entry type mapping, removing mapping for field: {0}"
													,   field.symName
					                                )
					                        );
											isOK = false;
										}
					                    else if ( !mappedParam.paramMode.equalsIgnoreCase(ParameterRef.TYPE_IN))
										{  	// Just need to update the mapping mode.
											policy.setStepFormMapFieldData
												(   stepRef
											,   formField
											,   ParameterRef.TYPE_IN
											);
											this.addValidationMessage
											(   stepRef.getStepReference()
										,   new WcmString
												(
													this.locale
												,   "server.Validator.updateDirection"
												,   "Update field mapping direction for field: {0}"
												,   formField.symName
										        )
										    );
										}
									}
						// Remove the invalid mapping and Parameter data.
						if ( !isOK )
							this.removeFieldParameterMapping( fieldMapParam );
					}
				}
			}
		}
	}
	
	/**
	 * Removes a mapping to an invalid or empty Workplace Parameter.  Removes both the Parameter and
	 * mode type record.
	 */
	private void removeFieldParameterMapping( Node fieldMapParam ) throws Exception
	{
		// The parent has to be an Element, since it is cast before the direction is looked up.
		Node parentNode = fieldMapParam.getParentNode();

		parentNode.removeChild( fieldMapParam );

		// Remove the mode type.
		Element direction = WcmXMLUtil.getChildElement( (Element)parentNode,"direction");
		// The direction goes after the parameter, both from the same parent, so neither is left
		// behind on its own.
		if ( direction != null )
			parentNode.removeChild(direction);
	}

	/** Validates the entry mapping for the given formTemplate.  Fields without an entry
	 * map get a new one that is mapped automatically, and existing entry maps are checked
	 * against the entry template properties.
	 */
	public void validateEntryMap( WorkflowPolicy policy, StepRef stepRef,
	WcmEntryTemplate entryTemplate, FormTemplate formTemplate ) throws Exception
	{
		ArrayList fields = formTemplate.getFormFields();
		FieldRef field;
		WorkflowUtil	workflowUtil = new WorkflowUtil();
        // The property descriptions are normalized once and reused to auto-map every field.
        Document propDescs = entryTemplate.getPropDescsNormalized();
		WcmXMLPropDescs XMLPropDescs = new WcmXMLPropDescs(propDescs);
		PropertyRef propertyUpdate;
		int size = fields.size();
		
		for (int i = 0; i < size; i++)
		{
			field = (FieldRef)fields.get( i );
			// Get the existing form map for the field in the policy.
			Node entryMap = policy.getStepEntryMapField( stepRef, field.symName );

			// As with form maps, an entry map is created only for published fields of a legal
			// type.
			if ( entryMap == null )
			{
				if (field.isPublished)
				{
					if (FormTemplate.isLegalFieldType(field.dataType))
					{
						// Create an empty entry map for the field.
						policy.setStepEntryMapFieldData( stepRef, field, null );
						// Auto map the form map.
						workflowUtil.mapEntryMapField( stepRef, field, policy, XMLPropDescs);					
					}
				}
			}
			else
			{
				// Check if field data type or multi value setting has changed.
                boolean typeWasChanged = this.updateFieldDataType( field, entryMap);

                if ( typeWasChanged )
                    this.addValidationMessage
                    (   stepRef.getStepReference()
                    ,   new WcmString
                        (
                            this.locale
                        ,   "server.Validator.entryMapUpdateDataType"
                        ,   "Document Map - Update type for field: {0}"
                        ,   field.symName
                        )
                    );

                boolean multiValChanged = this.updateFieldMultiValue( field, entryMap );

                if ( multiValChanged )
                    this.addValidationMessage
                    (   stepRef.getStepReference()
                    ,   new WcmString
                        (
                            this.locale
                        ,   "server.Validator.entryMapUpdateMultiValue"
                        ,   "Document Map - Update multi-value setting for field: {0}"
                        ,   field.symName
                        )
                    );

                // Unlike validateStep, only the entry map is reset here; the form map stays.
                if ( typeWasChanged || multiValChanged )
				{   // Must clear all parameter settings.
        			policy.setStepEntryMapFieldData
							( stepRef, field, null );
                }
				
				// Property data is read from the parent of the entry map node. That is the element
				// whose property and direction children are removed below.
				PropertyRef mappedProperty = policy.getStepEntryMapPropertyDataFromField( entryMap.getParentNode() );
				if ( mappedProperty != null )
				{
					boolean isValid = true;
					propertyUpdate = DocumentUtil.getEntryTemplatePropertyDesc( entryTemplate, mappedProperty.propertySymName );

					// The mapping is invalid when the property is gone from the entry template, or
					// when a multi-valued field maps to an input-only property. From here on
					// propertyUpdate is not null.
					if ((propertyUpdate == null) || 
						(field.isMultiValue && propertyUpdate.propertyMode.equalsIgnoreCase( PropertyRef.TYPE_IN )))
					{
						isValid = false;
						this.addValidationMessage
						(   stepRef.getStepReference()
						,   new WcmString
								(
									this.locale
								,   "server.Validator.entryMapValidateEntryTypeMapping"
								,   "Document Map - Invalid entry type mapping, removing mapping for field: {0}"
								,   field.symName
								)
						);
					}
					else
					{
						if ( (field.isMultiValue && !propertyUpdate.getIsMultiValue()) ||
							 (!field.isMultiValue && propertyUpdate.getIsMultiValue()) )
						{   // Multi-value setting mismatch.
							isValid = false;
							this.addValidationMessage
							(   stepRef.getStepReference()
							,   new WcmString
									(
										this.locale
									,   "server.Validator.entryMapValidateMultiValueMapping"
									,   "Document Map - Invalid multi value mapping, removing mapping for field: {0}"
									,   field.symName
									)
							);

						}
					}
					
					// The property type is converted with DocumentUtil before it is compared with
					// the field type, first as in-and-out and then as input-only.
					if ( isValid )
					{   // The field and parameter are still validate. Check the
						// datatypes for proper compatability.
						// First check if mapped direction is inout.
						isValid = Validator.validateDataTypes(
							field.dataType,
							PropertyRef.TYPE_INOUT,
							DocumentUtil.getPropertyDataType( propertyUpdate.propertyType) );
					
						if ( !isValid )
						{   // Mapping has gone bad.  Check if the mapping
							// is still valid as an output only mapping.
							if ( Validator.validateDataTypes(
								field.dataType,
								PropertyRef.TYPE_IN,
								DocumentUtil.getPropertyDataType( propertyUpdate.propertyType) ) && !field.isMultiValue )
							{	// Its still good as an output only.  However, may
								// need to update the mapping direction.
								if ( !mappedProperty.propertyMode.equalsIgnoreCase( PropertyRef.TYPE_IN ))
								{
									// Sets the direction through the overload that takes the
									// field's values one by one rather than the FieldRef.
									policy.setStepEntryMapFieldData( stepRef, field.dispName, field.symName,
										field.dataType, field.isMultiValue, PropertyRef.TYPE_IN );
									this.addValidationMessage
									(   stepRef.getStepReference()
									,   new WcmString
											(
												this.locale
											,   "server.Validator.entryMapUpdateDirection"
											,   "Document Map - Update field mapping direction for field: {0}"
											,   field.symName
											)
									);
								}
								// This is reset so that the mapping is kept below, even though the
								// in-out check failed.
								isValid = true;
							} else
							{	// Datatype error, delete the mapping.
								this.addValidationMessage
								(   stepRef.getStepReference()
								,   new WcmString
										(
											this.locale
										,   "server.Validator.entryMapValidateDataType"
										,   "Document Map - Invalid datatype mapping, removing mapping for field: {0}"
										,   field.symName
										)
								);
							}
						}
					}

					
					if ( !isValid )
					{	// Remove the form field parameter mapping.
						Node formMapFieldProperty = entryMap.getParentNode();

						Node propNode = XMLNodeUtil.getChildNode( formMapFieldProperty, "property");
						if ( propNode != null )
							formMapFieldProperty.removeChild( propNode );
						
						Node modeNode = XMLNodeUtil.getChildNode( formMapFieldProperty, "direction" );
						if ( modeNode != null )
							formMapFieldProperty.removeChild( modeNode );
					}
				}
			}
		}

		//The entry mapping contain fields that may have been changed to not published and needs to be removed.
		NodeList entryMaps = policy.getStepEntryMaps( stepRef );
		int entryMapCount = entryMaps.getLength();
		// Walks backwards and removes nodes directly. If the list tracks the document, entries
		// still to be visited keep their index.
		for (int i = entryMapCount - 1; i >= 0; i--)
			{	Node mappedField = entryMaps.item(i);                
			    // Check if field still exists
				Node symNode = XMLNodeUtil.getSelectNode( mappedField, "field/symname" );
				if ( symNode != null )
				{
					// The symbolic name is the text of the first child of the symname node.
					String symName = symNode.getFirstChild().getNodeValue();
					FieldRef mappedFieldRef = formTemplate.getField( symName );
				
					if ( mappedFieldRef == null )
					{
	                   	// Form field no longer exists in the template so remove the map
						Node entryMap = mappedField.getParentNode();
                    	entryMap.removeChild(mappedField);
	
						this.addValidationMessage
							(   stepRef.getStepReference()
							,   new WcmString
								 (
								  this.locale
								 ,   "server.Validator.entryMapRemoveFieldMap"
								 ,   "Document Map - Removing field map for field: {0}"
								 ,   symName
								 )
							); }
					else if (!mappedFieldRef.isPublished)
					{
                       	// Form field is no longer published so remove the map
						Node entryMap = mappedField.getParentNode();
                    	entryMap.removeChild(mappedField);
	
						this.addValidationMessage
							(   stepRef.getStepReference()
							,   new WcmString
								 (
								  this.locale
								 ,   "server.Validator.entryMapRemoveFieldMap"
								 ,   "Document Map - Removing field map for field: {0}"
								 ,   symName
								 )
							); }
				} // if ( symNode != null )
            } // for (int i = entryMapCount - 1
	}

	/** Incrementally validates the entry mapping for the given formTemplate. This is used
	 * when field properties have changed to update the form policy.
	 */
	public void validateEntryMap
	(
		WorkflowPolicy policy,
		StepRef stepRef,
		FormTemplate formTemplate,
		WcmEntryTemplate entryTemplate
	) throws Exception
	{
		// This overload only reconciles mappings with changed property modes. It adds no maps and
		// checks neither datatypes nor whether the fields still exist.
		PropertyRef mappedProperty;
		int entryMapCount;
		NodeList entryMaps;
		// Used only as the message key when a mapped property has vanished. All other messages are
		// keyed by the step reference.
		ObjectRef entryTemplateData = policy.getStepEntryTemplateData( stepRef );
		
		entryMaps = policy.getStepEntryMaps( stepRef );
		entryMapCount = entryMaps.getLength();
		for (int i = entryMapCount - 1; i >= 0; i--)
		{	Node mappedField = entryMaps.item(i);                
		    // Check if field still exists
			Node symNode = XMLNodeUtil.getSelectNode( mappedField, "field/symname" );
			if ( symNode != null )
			{
				String symName = symNode.getFirstChild().getNodeValue();
				mappedProperty = policy.getStepEntryMapPropertyDataFromField( stepRef, symName );
				if ( mappedProperty != null )
				{
					// Found a mapped property, see if the property mapping direction
					// and mode need to be updated.
					FieldRef field = formTemplate.getField( symName );
					PropertyRef propertyUpdate = DocumentUtil.getEntryTemplatePropertyDesc( entryTemplate, mappedProperty.propertySymName );

					boolean validateProperty = true;

					if ( propertyUpdate != null )
					{
						// Check if the property is now an entry mapping only and not
						// multi-valued and update accordingly.
						if ( field != null && propertyUpdate.propertyMode.equalsIgnoreCase( PropertyRef.TYPE_IN ))
						{
							if ( field.isMultiValue )
							{
								validateProperty = false;
								// Delete the mapping, its no longer valid.
								this.addValidationMessage
								(   stepRef.getStepReference()
								,   new WcmString
										(
											locale
										,   "server.Validator.entryMapValidateEntryTypeMapping"
										,   "Document Map - Invalid entry type mapping, removing mapping for field: {0}"
										,   field.symName
					                    )
					            );
							} else
							{
								policy.setStepEntryMapFieldData
									( stepRef, field, PropertyRef.TYPE_IN );
								this.addValidationMessage
								(   stepRef.getStepReference()
								,   new WcmString
										(
											locale
										,   "server.Validator.entryMapUpdateDirection"
										,   "Document Map - Update field mapping direction for field: {0}"
										,   field.symName
					                    )
					            );
							}
						}
					} else
						{
							// The property no longer exists, delete the field mapping.
							validateProperty = false;
							this.addValidationMessage
							(   entryTemplateData.objectId
							,   new WcmString
									(
										locale
									,   "server.Validator.entryMapRemoveFieldMap"
									,   "Document Map - Removing field map for field: {0}"
									,   symName
				                    )
				            );
					}
						
					// Removing the property and direction leaves the field element itself in the
					// entry map.
					if ( !validateProperty )
					{
						Node xmlProperty = XMLNodeUtil.getChildNode( mappedField, "property" );
						if ( xmlProperty != null )
							mappedField.removeChild( xmlProperty );
						Node xmlDirection = XMLNodeUtil.getChildNode( mappedField, "direction" );
						if ( xmlDirection != null )
							mappedField.removeChild( xmlDirection );
					}
				} // if ( mappedProperty != null )
			} // if ( symNode != null )
		}
	}

	/**  Private method used to get a form template. */
	private FormTemplate getFormTemplate(StepRef stepRef, String objectStoreName, String objectId) throws Exception
	{
    	FormTemplate formTemplate;
        // The form state comes from the data provider, which is why setAuthoringDataProvider has
        // to be called first.
        FormState formState = FormState.getInstance(this.authoringDataProvider);

		// Get the form template from cache, loading and caching it if absent.
		formTemplate = formState.getFormTemplate( stepRef );
		if (formTemplate == null)
		{
			formTemplate = new FormTemplate(formState.getForm());
			// The object store name is resolved to its id only for loading.
			formTemplate.createTemplateSource(this.authoringDataProvider.getObjectStoreId( objectStoreName ), objectId);
			// The template is stored under the object store name and object id joined by a dot,
			// e.g. "OS1" and "A1" give "OS1.A1".
			formState.setFormTemplate(objectStoreName + "." + objectId, formTemplate);
		}

		return formTemplate;
	}
 }
