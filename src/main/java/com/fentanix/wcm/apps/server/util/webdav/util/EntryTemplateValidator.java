package com.fentanix.wcm.apps.server.util.webdav.util;

import com.fentanix.wcm.apps.server.util.DateControlUtil;
import com.fentanix.wcm.apps.server.util.WcmDesignerPropertiesUtil;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.BaseTemplate;
import com.fentanix.wcm.toolkit.server.util.DeclareRecordsTemplate;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * EntryTemplateValidator class.
 */
public class EntryTemplateValidator 
{
  /**
   * The validation errors list is replaced on each validation. The two warning lists are only
   * appended to, so validating twice duplicates their entries.
   */
  private ArrayList entryTemplatePropertyValidationErrors = new ArrayList();
  private ArrayList workflowWarnings = new ArrayList();  
  private ArrayList declareRecordWarnings = new ArrayList();
  private boolean hasWorkflow;
  private boolean hasDeclareRecord;
  private Locale locale;
  private WcmAuthoringDataProvider authoringDataProvider;
  
  /**
   * EntryTemplateValidator constructor.
   *
   * @param authoringDataProvider The authoring data provider
   */
  public EntryTemplateValidator(WcmAuthoringDataProvider authoringDataProvider) 
  {
    this.authoringDataProvider = authoringDataProvider;
    try 
    {
      // If the date-control locale cannot be read for any reason, the client locale is used
      // instead.
      locale = DateControlUtil.getLocale(authoringDataProvider.getController());
    } 
    catch (Exception e) 
    {
      locale = authoringDataProvider.getController().getClientLocale();
    }
  }
  
  /**
   * Validate the entry template.
   *
   * @param entryTemplate The entry template
   * @return True if the entry template is valid
   */
  public boolean validateEntryTemplate(WcmEntryTemplate entryTemplate) throws Exception 
  {
    // Only entry template properties that are required and have no default make the result false.
    // Workflow and record findings add warnings but still return true.
    boolean warnings = false;
    boolean selectWorkflowParticipantsAtLaunchWarning = false;
    boolean manaualLaunchWorkflowWarning = false;
    boolean optionalDeclareRecordWarning = false;
    boolean recordPropertyValidationExceptions = false;
    
    // Check entry template properties for required with no default values
    entryTemplatePropertyValidationErrors = (ArrayList)verifyNoRequiredPropertiesWithoutDefaultValues(entryTemplate);
    if (entryTemplatePropertyValidationErrors == null)
      entryTemplatePropertyValidationErrors = new ArrayList();
    if (entryTemplatePropertyValidationErrors.size() > 0) 
    {
      return false;
    }    
    
    // Check document workflow
    if (entryTemplate.getInstructionValue("runworkflow") != null && 
	entryTemplate.getInstructionValue("runworkflow").equals("1")) 
    {
      hasWorkflow = true;
      // Any selectparticipant value other than "0" counts as prompting for participants.
      if (!entryTemplate.getInstructionValue("selectparticipant").equals("0")) 
      {
	warnings = true;
	selectWorkflowParticipantsAtLaunchWarning = true;
      }
      if (entryTemplate.getInstructionValue("promptworkflow").equals("1")) 
      {
	warnings = true;
	manaualLaunchWorkflowWarning = true;
      }    
    }
    
    // Check for declare record
    List declareRecordTemplatePropertyValidationExceptions = new ArrayList();
    // A non-null records template id marks the template as declaring a record, even if loading
    // that template later yields nothing.
    if (entryTemplate.getRecordsTemplateId() != null) 
    {
      hasDeclareRecord = true;
      DeclareRecordsTemplate declareRecordTemplate = getRecordsTemplate(entryTemplate);
      declareRecordTemplatePropertyValidationExceptions = verifyNoRequiredPropertiesWithoutDefaultValues(declareRecordTemplate);
      // verify returns null when loading or validation throws. A records template that cannot be
      // checked therefore produces no property warnings rather than an error.
      if (declareRecordTemplatePropertyValidationExceptions != null && 
	  declareRecordTemplatePropertyValidationExceptions.size() > 0)
      {
	warnings = true;
	recordPropertyValidationExceptions = true;
      }
      // A recordstemplate value of "1" marks record declaration as optional, which is reported as
      // a warning.
      if (entryTemplate.getInstructionValue("recordstemplate") != null && 
	  entryTemplate.getInstructionValue("recordstemplate").equals("1")) 
      {
	warnings = true;
	optionalDeclareRecordWarning = true;
      }   
    } 

    // Collect appropriate warnings
    if (warnings) 
    {
      if (selectWorkflowParticipantsAtLaunchWarning || manaualLaunchWorkflowWarning) 
      {
	if (selectWorkflowParticipantsAtLaunchWarning) 
	{
	  workflowWarnings.add(new WcmException(locale,"server.SelectEntryTemplateInTreeOperation.workflowPromptForParticipantsAtLaunch", "&nbsp;&nbsp;&nbsp;&nbsp;The workflow is set to prompt for workflow participant selection at launch."));
	  // Messages carry HTML entities for indentation. The "&nbsp;" exception acts as a blank
	  // separator line after each warning.
	  workflowWarnings.add(new Exception("&nbsp;"));
	}
	if (manaualLaunchWorkflowWarning) 
	{
	  workflowWarnings.add(new WcmException(locale,"server.SelectEntryTemplateInTreeOperation.workflowPromptLaunchWarning", "&nbsp;&nbsp;&nbsp;&nbsp;The workflow is set to prompt user to launch."));
	  workflowWarnings.add(new Exception("&nbsp;"));
	}
      }
      if (optionalDeclareRecordWarning || recordPropertyValidationExceptions) 
      {
	if (optionalDeclareRecordWarning) 
	{
	  declareRecordWarnings.add(new WcmException(locale,"server.SelectEntryTemplateInTreeOperation.declareRecordTemplateOptionalWarning", "&nbsp;&nbsp;&nbsp;&nbsp;The document entry template is set to optionally declare record."));
	  declareRecordWarnings.add(new Exception("&nbsp;"));
	}
	if (recordPropertyValidationExceptions) 
	{
	  if (declareRecordTemplatePropertyValidationExceptions.size() > 0) 
	  {
	    // A heading message comes first, followed by each individual validation exception from the
	    // records template.
	    declareRecordWarnings.add(new WcmException(locale,"server.SelectEntryTemplateInTreeOperation.declareRecordTemplatePropertiesWarning", "&nbsp;&nbsp;&nbsp;&nbsp;The declare record template contains properties that have failed validation:"));
	    for (int i=0; i<declareRecordTemplatePropertyValidationExceptions.size(); i++) 
	    {
	      declareRecordWarnings.add(declareRecordTemplatePropertyValidationExceptions.get(i));
	    }
	  }
	} 
      }
    }
    return true;
  }
  
  /**
   * Check if the entry template has a workflow.
   *
   * @return True if the entry template has a workflow
   */
  public boolean hasWorkflow() 
  {
    return hasWorkflow;
  }

  /**
   * Check if the entry template has a declare record.
   *
   * @return True if the entry template has declare record
   */
  public boolean hasDeclareRecord() 
  {
    return hasDeclareRecord;
  }

  /**
   * Get the entry template validation errors.
   *
   * @return The errors
   */
  public ArrayList getEntryTemplateValidationErrors() 
  {
    return entryTemplatePropertyValidationErrors;
  }

  /**
   * Check if warnings exist for the workflow.
   *
   * @return True if warnings exist for the workflow
   */
  public boolean hasWorkflowWarnings() 
  {
    return workflowWarnings != null && workflowWarnings.size() > 0;
  }

  /**
   * Get the workflow warnings.
   *
   * @return The workflow warnings
   */
  public ArrayList getWorkflowWarnings() 
  {
    return workflowWarnings;
  }

  /**
   * Check if warnings exist for declare record.
   *
   * @return True if warnings exist for declare record
   */
  public boolean hasDeclareRecordWarnings() 
  {
    return declareRecordWarnings != null && declareRecordWarnings.size() > 0;
  }

  /**
   * Get the declare record warnings.
   *
   * @return The declare record warnings
   */
  public ArrayList getDeclareRecordWarnings() 
  {
    return declareRecordWarnings;
  }

  /**
   * Test document properties of the EntryTemplate or delegating DeclareRecordsTemplate for required properties with no default values
   * return list of Exceptions
   *
   * @param entryTemplate The entry template
   * @return The exceptions
   */
  private List verifyNoRequiredPropertiesWithoutDefaultValues(BaseTemplate entryTemplate) 
  {
    // validate instance properties 
    try 
    {
      WcmDesignerPropertiesUtil propertiesUtil = new WcmDesignerPropertiesUtil();

      String templateTargetObjectStoreName = entryTemplate.getObjectStoreName();
      String templateDefinedDocmentClass = entryTemplate.getClassDescId();
      Document docPropDescsCE = authoringDataProvider.getClassProperties (templateTargetObjectStoreName, templateDefinedDocmentClass, true);
      // only valid to validate instance properties , remove DocumentTitle if present
      XPathUtil.removeNode(docPropDescsCE.getDocumentElement(), "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:symname='DocumentTitle']", XPathUtil.WCM_NS);

      Document docPropDescsET = entryTemplate.getPropDescsNormalized();
      // The template's own descriptions are merged into the class descriptions, so its settings
      // override the class settings during validation.
      propertiesUtil.updatePropDescs(docPropDescsCE, docPropDescsET, true, true);

      // Only the descriptions selected here are passed to getPropertiesNormalized. Those filtered
      // out are never validated.
      List propDescList = XPathUtil.selectNodes(docPropDescsCE.getDocumentElement(), "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc" + "[wcm:issysgen!=1]" + "[wcm:issysowned!=1 or wcm:setability!=3]" + "[wcm:datatype!=1]", XPathUtil.WCM_NS);
      Document properties = entryTemplate.getPropertiesNormalized(propDescList, true);
      // Cached defaults are not used, so only defaults present in the descriptions count.
      return propertiesUtil.validate (properties, docPropDescsCE, /*$useDefaultsWhenCached*/false, locale, /* $context */null, authoringDataProvider.getController());
    } 
    catch (Exception e) 
    {
      // Any failure yields null instead of a list, so callers must check for null.
      return null;
    }
  }

  /**
   * Get the records template.
   *
   * @param entryTemplate The entry template
   * @return The records template
   */
  private DeclareRecordsTemplate getRecordsTemplate(WcmEntryTemplate entryTemplate) throws Exception 
  {
    // Returns null when either the template id or its object store name is missing or empty.
    DeclareRecordsTemplate recordTemplate = null;
    String recordTemplateId = entryTemplate.getRecordsTemplateId();
    String recordTemplateObjectStoreName = entryTemplate.getRecordsTemplateObjectStoreName();
    if ((recordTemplateId != null && recordTemplateId.length() > 0) && (recordTemplateObjectStoreName != null && recordTemplateObjectStoreName.length() > 0)) 
    {
      // get version series id of templat  
      String sVerSerId = authoringDataProvider.getVersionSeriesIDFromDocID(recordTemplateObjectStoreName, recordTemplateId);
      // get current version of tempalte that is still present
      recordTemplateId = authoringDataProvider.getCurrentVersionDocID(recordTemplateObjectStoreName, sVerSerId);
      // instantiate and load 
      recordTemplate = new DeclareRecordsTemplate();
      recordTemplate.setAuthoringDataProvider(authoringDataProvider);
      recordTemplate.doLoadFromId(recordTemplateObjectStoreName, recordTemplateId);
    }
    return recordTemplate;
  }
}
