/*
 * Builds FileNet workflow definitions from a WcmWorkflowTemplate, saves or checks them in as WCM
 * documents, transfers them through a VWSession, and reads stored definitions back into templates.
 * createWorkflow adds fields, milestones and voting counters, then createMap lays out the launch
 * step, the editor step and a chain of later steps joined by forward and reject routes.
 * readWorkflow reverses this, rebuilding steps, participants and voting limits from the stored
 * definition. Both directions share one naming scheme: the template's first step is the editor
 * step, later steps are numbered from 1, and step N owns the fields WorkflowGroupN and
 * VotingTotalN and the milestone MilestoneN. The instance methods need a data provider set through
 * a setter first; the setter also sets the locale used to recognize the editor step by its name.
 */
package com.fentanix.wcm.toolkit.server.util.workflow;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.api.VWException;
import filenet.vw.api.VWFieldDefinition;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWMapNode;
import filenet.vw.api.VWMilestoneDefinition;
import filenet.vw.api.VWParameterDefinition;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWRouteDefinition;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWTransferResult;
import filenet.vw.api.VWUserInfo;
import filenet.vw.api.VWValidationError;
import filenet.vw.api.VWWorkflowDefinition;
import filenet.vw.toolkit.utils.wfdefinition.VWDefaultSessionProxy;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.collections.map.SingletonMap;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>WcmWorkflowGenerator</code>
 * <p>
 * This class provides utility functions for utilizing Workflow in WCM.
 */
public class WcmWorkflowGenerator
{

	/**
	 * Name of the main attachment field. createWorkflow creates it in every definition, and every
	 * step gets a parameter for it. readWorkflow leaves it out when it collects attachments, so it
	 * never shows up as a user attachment.
	 */
	public static final String ATTACHMENT_NAME = "PrimaryAttachment";

	/**
	 * Prefix for the per-step voting counter field; the step number is appended, so step 2's field
	 * is VotingTotal2.
	 */
	public static final String FIELD_VOTING = "VotingTotal";

	/**
	 * Prefix for the per-step field that holds a step's participants, for example WorkflowGroup1.
	 * createMap writes it, and both readWorkflow and updateWorkflow address it by the same name.
	 */
	public static final String WORKFLOW_GROUP = "WorkflowGroup";

	/**
	 * Prefix for milestone names. createWorkflow creates Milestone0 up to MilestoneN-1 for N
	 * template steps, and addStep links step N to MilestoneN as its pre-milestone.
	 */
	public static final String MILESTONE = "Milestone";

	private final static String TEMP_FILE_PREFIX = "WcmWorkflowTemplate";

	private final static String TEMP_FILE_SUFFIX = ".pep";

	/**
	 * Maps the prefix "wft" to the template namespace, so the XPath expressions in
	 * updateWorkflowFromXML can use wft-qualified element names.
	 */
	public static Map WFT_NS  = new SingletonMap("wft", "http://fentanix.com./namespaces/wcm/apps/workflow/1.0");

	/**
	 * Required by saveWorkflow, checkinWorkflow, transferWorkflow and readWorkflow; each of them
	 * throws NoDataProvider while this is null.
	 */
	private WcmAuthoringDataProvider authoringDataProvider = null;

	/**
	 * Required only by updateWorkflow.
	 */
	private WcmEProcessDataProvider eProcessDataProvider = null;

	/**
	 * Set by whichever setter ran last. readWorkflow uses it to build the localized editor step
	 * name that it compares step names against.
	 */
	private Locale locale;

	/**
	 * Initialize the generator with the WcmAuthoringDataProvider
	 *
	 * @param dp WcmAuthoringDataProvider
	 */
	public void setAuthoringDataProvider(WcmAuthoringDataProvider dp)
	{
		authoringDataProvider = dp;
		// The locale comes from the provider's controller, so calling this setter also prepares
		// readWorkflow's editor step lookup.
		locale = dp.getController().getClientLocale();
	}

	/**
	 * Initialize the generator with the WcmEProcessDataProvider
	 *
	 * @param dp WcmEProcessDataProvider
	 */
	public void setEProcessDataProvider(WcmEProcessDataProvider dp)
	{
		eProcessDataProvider = dp;
		// This overwrites any locale set earlier by setAuthoringDataProvider.
		locale = dp.getController().getClientLocale();
	}

	/**
	 * Initialize a WorkflowDefinition based on a template
	 *
	 * @param vwSession VWSession
	 * @param workflowTemplate Workflow Template
	 * @exception <code>Exception</code>
	 */
	public static void createWorkflow(VWSession vwSession, WcmWorkflowTemplate workflowTemplate)
		throws Exception
	{
		VWWorkflowDefinition workflowDefinition = null;
		VWMilestoneDefinition milestoneDefinition = null;

		// The definition is stored on the template only at the end, after the map is built and
		// validation passes; if any step throws, the template keeps its previous definition.
		workflowDefinition = new VWWorkflowDefinition();

		// If Work Class Name is specified in the Template, use it.
		String name = workflowTemplate.getWorkClassName();

		// A non-empty work class name from the template is used as the definition name as it is.
		// Otherwise a name is built from the style, the current user's numeric id and a random
		// non-negative number; for example, style "Approval", user id 42 and random 123 give
		// "Approval_42_123".
		if (name != null && name.length() > 0)
		{
			workflowDefinition.setName(name);
		}
		else
		{
			Random random = new Random();
			long processId = random.nextLong();
			// A negative random value is negated so that no minus sign appears inside the
			// generated name.
			if (processId < 0)
			{
				processId = -1 * processId;
			}
			VWUserInfo userInfo = vwSession.fetchCurrentUserInfo();
			int userId = vwSession.convertUserNameToId(userInfo.getName());
			String Name = new  StringBuffer().append(workflowTemplate.getStyle()).append("_").append(Integer.toString(userId)).append("_").append(Long.toString(processId)).toString();
			workflowDefinition.setName(Name);
		}
		// The subject is stored wrapped in double quotes. readWorkflow strips the first and last
		// character to get the template name back.
		workflowDefinition.setSubject(new  StringBuffer().append("\"").append(workflowTemplate.getName()).append("\"").toString());
		workflowDefinition.setDescription(new  StringBuffer().append("This is a ").append(workflowTemplate.getName()).toString());

		 // Create the primary attachment field and set the main attachment
		workflowDefinition.createFieldUsingString(ATTACHMENT_NAME, "\"||0|0||\"",
				32, false);
		// The main attachment name is set as a quoted literal, so it refers to the field created
		// just above.
		workflowDefinition.setMainAttachmentName("\"" + ATTACHMENT_NAME + "\"");

		// stepNumber is the step's position in the template list. The editor step at position 0
		// gets Milestone0, and later steps get the same numbers that createMap and addStep give
		// them.
		int stepNumber = 0;
		ListIterator listIterator = workflowTemplate.getSteps();
		while (listIterator.hasNext())
		{
			WcmWorkflowStep workflowStep = (WcmWorkflowStep)listIterator.next();
			// Only voting steps get a counter field. Its initial value is the step's voting limit
			// string, which readWorkflow later reads back as an Integer.
			if (workflowStep.getVoting())
			{
				String fieldVoting = new  StringBuffer().append(FIELD_VOTING).append(Integer.toString(stepNumber)).toString();
				workflowDefinition.createFieldUsingString(fieldVoting, workflowStep.getVotingLimit(), 1, false);
			}
			milestoneDefinition = workflowDefinition.createMilestone(new  StringBuffer().append(MILESTONE).append(Integer.toString(stepNumber)).toString());
			milestoneDefinition.setMessage(new  StringBuffer().append("\"Object has entered ").append(workflowStep.getName()).append(" step\"").toString());
			milestoneDefinition.setLevel(1);
			// One milestone is created for every template step, voting or not, so milestone
			// numbers stay aligned with step positions.
			stepNumber++;
		}

		VWFieldDefinition fieldDefinition = null;
		Iterator iterator = workflowTemplate.getFields();
		while (iterator.hasNext())
		{
			WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter)iterator.next();
			// Each field type code gets a default expression: code 2 gets an empty quoted string,
			// 1 gets 0, 8 gets 0.0, 4 gets true and 16 gets systemtime(). Array fields wrap the
			// same expression in braces, for example {0}.
			int type = workflowParameter.getType();
			if (workflowParameter.getIsArray())
			{
				if (type == 2)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(), "{\"\"}",
							type, true);
				}
				else if (type == 1)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(), "{0}", 
							type, true);
				}
				else if (type == 8)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(), "{0.0}",
							type, true);
				}
				else if (type == 4)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(), "{true}",
							type, true);
				}
				else if (type == 16)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(), "{systemtime()}",
							type, true);
				}
				// Array fields are given merge type 6 and scalar fields merge type 3 right after
				// they are created.
				fieldDefinition.setMergeType(6);
			}
			else
			{
				if (type == 2)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(), "\"\"",
							type, false);
				}
				else if (type == 1)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(), "0",
							type, false);
				}
				else if (type == 8)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(), "0.0",
							type, false);
				}
				else if (type == 4)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(),
							"true", type, false);
				}
				else if (type == 16)
				{
					fieldDefinition = workflowDefinition.createFieldUsingString(workflowParameter.getName(), "systemtime()",
							type, false);
				}
				fieldDefinition.setMergeType(3);
			}
		}

		// User attachments get the same empty attachment default as the primary attachment, and
		// the parameter's own type code.
		iterator = workflowTemplate.getAttachments();
		while (iterator.hasNext())
		{
			WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter)iterator.next();
			if (workflowParameter.getIsArray())
			{
				workflowDefinition.createFieldUsingString(workflowParameter.getName(), "{\"||0|0||\"}",
						workflowParameter.getType(), true);
			}
			else
			{
				workflowDefinition.createFieldUsingString(workflowParameter.getName(), "\"||0|0||\"", 
						workflowParameter.getType(), false);
			}
		}

		// The map is built only after all fields exist. validate then checks the whole definition;
		// it returns true or throws, so reaching the next line means validation passed.
		createMap(vwSession, workflowDefinition, workflowTemplate);
		if (validate(workflowDefinition, vwSession))
		{
			workflowTemplate.setWorkflowDefinition(workflowDefinition);
		}

	}

	/**
	 * Save the workflow definition of a template as a new document
	 *
	 * @param workflowTemplate Workflow Template
	 * @param osName the Object store name
	 * @param folderId the folder Id of where the document to be added to
	 * @return the ID of the added document
	 * @exception <code>Exception</code>
	 */
	public String saveWorkflow(WcmWorkflowTemplate workflowTemplate, String osName, String folderId, String basePath)
		throws Exception
	{
		// The provider is needed here for the temp file location and for addDocument.
		if (authoringDataProvider == null)
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
		}

		// The definition is written to a temp .pep file and streamed from there. writeToFile
		// throws if the template has no definition yet, so createWorkflow must have run first.
		File fileWorkflow = initTempWorkflowFile(authoringDataProvider);
	    writeToFile(workflowTemplate, fileWorkflow);
	    FileInputStream fis = new FileInputStream(fileWorkflow);
	    TransportInputStream trans = new TransportInputStream(fis);
	    trans.setMimeType("application/x-filenet-workflowdefinition");
	    // The upload file name is the template name plus ".pep"; for example, "Review" becomes
	    // "Review.pep".
	    trans.setFilename(new  StringBuffer().append(workflowTemplate.getName()).append( TEMP_FILE_SUFFIX).toString());
		// The document properties are a one-property XML response carrying DocumentTitle, parsed
		// into a DOM for the provider.
		StringBuffer sbProperties = getPropertiesXML(workflowTemplate);
		Document domProps = getXMLDocument(sbProperties.toString());

    	String workflowId = authoringDataProvider.addDocument(osName, folderId, "{A5C636CD-11BD-455D-9E1A-604A356ABFBA}", 
  			domProps, null, trans, null, false, false);

	    // The temp file is deleted once the provider returns the new document id.
	    fileWorkflow.delete();

	    return workflowId;
	}

	/**
	 * Check in the workflow definition of a template, creating it first if needed
	 *
	 * @param workflowTemplate Workflow Template
	 * @param osName the Object store name
	 * @param reservationId the documentId of the reservation object to be checked in
	 * @return the ID of the checked in document
	 * @exception <code>Exception</code>
	 */
	public String checkinWorkflow(VWSession vwSession, WcmWorkflowTemplate workflowTemplate, String osName, 
		String reservationId, String basePath)
		throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
		}

		// Unlike saveWorkflow, this builds the definition on demand when the template has none
		// yet, so the check-in always has a definition to write.
		if (workflowTemplate.getWorkflowDefinition() == null)
		{
		   createWorkflow(vwSession, workflowTemplate);
		}
		
		File fileWorkflow = initTempWorkflowFile(authoringDataProvider);
	    writeToFile(workflowTemplate, fileWorkflow);
	    FileInputStream fis = new FileInputStream(fileWorkflow);
	    TransportInputStream trans = new TransportInputStream(fis);
	    trans.setMimeType("application/x-filenet-workflowdefinition");
	    trans.setFilename(new  StringBuffer().append(workflowTemplate.getName()).append( TEMP_FILE_SUFFIX).toString());
		StringBuffer sbProperties = getPropertiesXML(workflowTemplate);
		Document domProps = getXMLDocument(sbProperties.toString());

    	// The reservation id identifies the checked-out document that receives the new content and
    	// title.
    	String workflowId = authoringDataProvider.doCheckinDocument(osName, reservationId, BaseObject.TYPE_DOCUMENT, 
    		domProps, null, trans, null, null, false, false);

	    fileWorkflow.delete();

	    return workflowId;
	}


	/**
	 * Update the workflow xml.
	 *
	 * @param workflowTemplate Workflow Template
	 * @exception <code>Exception</code>
	 */
	public void updateWorkflow(WcmWorkflowTemplate workflowTemplate)
		throws Exception
	{
		if (eProcessDataProvider == null)
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
		}

		// Values are written into the step element document returned by the eProcess provider, not
		// into the workflow definition itself.
		Document xmlDoc = (Document)eProcessDataProvider.getStepElement(false);

		WcmWorkflowStep workflowStep = null;
		ListIterator iterator = workflowTemplate.getSteps();
		// The first template step must be the implicit editor step. It is consumed here and
		// skipped, because it has no WorkflowGroup or voting field.
		workflowStep = (WcmWorkflowStep)iterator.next();

		if (!workflowStep.getType().equals("implicit"))
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.UnRecognizedStep", "Unrecognized step {0}", workflowStep.getName());
		}

		// Numbering starts at 1 for the step after the editor step, which matches the
		// WorkflowGroupN and VotingTotalN names that createMap and createWorkflow assigned.
		int stepNumber = 1;
		int index = 0;
		while (iterator.hasNext())
		{
			workflowStep = (WcmWorkflowStep)iterator.next();
			// The array is sized from getParticipantsCount and filled from the participant
			// iterator, so the two are expected to agree.
			ParticipantRef[] participants = new ParticipantRef[workflowStep.getParticipantsCount()];

			index = 0;
			Iterator partIterator = workflowStep.getParticipants();
			while (partIterator.hasNext())
			{
				ParticipantRef participantRef = (ParticipantRef)partIterator.next();
				participants[index] = participantRef;
				index++;
			}

			String groupName = new  StringBuffer().append(WORKFLOW_GROUP).append(Integer.toString(stepNumber)).toString();
			eProcessDataProvider.setWorkflowGroupValues(xmlDoc, groupName, participants);

			// Voting limits are written only for voting steps, as a one-element string array into
			// that step's VotingTotalN parameter.
			if (workflowStep.getVoting())
			{
				String[] voting = new String[1];
				String fieldName = new  StringBuffer().append(FIELD_VOTING).append(Integer.toString(stepNumber)).toString();
				voting[0] = workflowStep.getVotingLimit();
				eProcessDataProvider.setParameterValues(xmlDoc, fieldName, voting);
			}
			stepNumber++;
		}
	}

	public void writeToFile(WcmWorkflowTemplate workflow, File fileWorkflow)
		throws Exception
	{
		VWWorkflowDefinition workflowDef = workflow.getWorkflowDefinition();
		if (workflowDef != null)
		{
			// The stream is closed right after write, so the file is complete before callers open
			// it for upload.
			FileOutputStream fos = new FileOutputStream(fileWorkflow);
			workflowDef.write(fos);
			fos.close();
		}
		else
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.NoWorkflowDefinition", "No workflow definition created");
		}

	}

	public void transferWorkflow(Session session, VWSession vwSession, String osName, String id, String vsId,
		WcmWorkflowTemplate workflowTemplate) throws Exception
	{
		VWTransferResult transferResult = null;
		String sCanonicalName;

		if (authoringDataProvider == null)
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
		}

		VWWorkflowDefinition workflowDefinition = workflowTemplate.getWorkflowDefinition();
		// The canonical name joins the fixed "3:3:" prefix, the object store name, the version
		// series id and the document id with colons; for example, OS1, {V} and {D} give
		// "3:3:OS1:{V}:{D}".
		sCanonicalName = new  StringBuffer().append("3:3:").append(osName).append(":").append(vsId).append(":").append(id).toString();
		transferResult = vwSession.transfer(workflowDefinition, sCanonicalName, false, false);
		// A failed transfer throws before any property is changed, so VWVersion is updated only
		// after a successful transfer.
		if (!transferResult.success())
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.TransferFailure", "Failed to transfer Workflow Definition");
		}
		String sWorkflowVersion = transferResult.getVersion();

		// The version returned by the transfer is stored in the document's VWVersion property.
		authoringDataProvider.setProperty(osName, id,
			WcmParameter.getObjectTypeInt("document"), "VWVersion", sWorkflowVersion);
	}

	/**
	 * Read a workflow template from a Workflow definition document.
	 *
	 * @param vwSession VWSession
	 * @param workflowId the Document Id of the Workflow object
	 * @param style the style of the workflow, e.g. Sequence or Approval.
	 * @return the Workflow Template
	 * @exception <code>Exception</code>
	 */
	public WcmWorkflowTemplate readWorkflow(VWSession vwSession, String osName, String workflowId, String style)
		throws Exception
	{
		if (authoringDataProvider == null)
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.NoDataProvider", "No data provider set");
		}

		TransportInputStream transportInputStream = authoringDataProvider.doDownloadDocument(osName, workflowId);

		VWWorkflowDefinition workflowDefinition = null;
		try
		{
			// The stream is closed in finally, whether parsing succeeds or throws.
			workflowDefinition = VWWorkflowDefinition.read(transportInputStream);
		}
		finally
		{
			transportInputStream.close();
		}

		WcmWorkflowTemplate workflowTemplate = new WcmWorkflowTemplate(style);

		String subject = workflowDefinition.getSubject();
		// This removes the quotes that createWorkflow put around the subject; for example,
		// "\"Review\"" becomes "Review".
		subject = subject.substring(1, subject.length() - 1);
		workflowTemplate.setName(subject);
		workflowTemplate.setWorkClassName(workflowDefinition.getName());

		VWMapDefinition mapDefinition = null;
		VWMapNode[] steps = null;
		VWStepDefinition stepDefinition = null;
		VWFieldDefinition fieldDefinition = null;
		VWParticipant[] stepParticipants = null;
		ParticipantRef[] participants = null;
		WcmWorkflowStep workflowStep = null;
		int editorStepId = -1;

		// With a session supplied, the first processor from fetchStepProcessors(2) becomes the
		// template's default, and every processor from fetchStepProcessors(8) is added to the
		// template's processor list. Without one, a session is taken from the stored user
		// credentials, and the credentials' stored exception is thrown if none is available.
		if (vwSession != null)
		{
			VWStepProcessorInfo[] stepProcessors = vwSession.fetchStepProcessors(2);
			VWStepProcessorInfo stepProcessor = stepProcessors[0];
			workflowTemplate.setDefaultProcessorId(Integer.toString(stepProcessor.getId()));
			workflowTemplate.putStepProcessor(Integer.toString(stepProcessor.getId()), stepProcessor.getName());

			stepProcessors = vwSession.fetchStepProcessors(8);
			for (int index = 0; index < stepProcessors.length; index++)
			{
				stepProcessor = stepProcessors[index];
				workflowTemplate.putStepProcessor(Integer.toString(stepProcessor.getId()), stepProcessor.getName());
			}
		}
		else
		{
			WcmDataStore dataStore = authoringDataProvider.getDataStore();
			WcmServerCredentials serverCredentials = (WcmServerCredentials)dataStore.getValue("global.userCredentials");
			vwSession = serverCredentials.getVWSession();
			if (vwSession == null)
			{
				throw serverCredentials.getVWSessionException();
			}
		}

		VWFieldDefinition[] fieldDefinitions = workflowDefinition.getFields();
		for (int index = 0; index < fieldDefinitions.length; index++)
		{
			fieldDefinition = fieldDefinitions[index];
			int fieldType = fieldDefinition.getFieldType();
			// The mask test passes only for type codes that use no bits above the low five; for
			// example, 16 passes and 32 fails. Passing codes become template fields, and code 32
			// is handled as an attachment.
			if ((0x1f & fieldType) == fieldType)
			{
				workflowTemplate.putField(fieldDefinition.getName(), fieldType, fieldDefinition.isArray());
			}
			else
			{
				if (fieldDefinition.getFieldType() == 32)
				{
					// The primary attachment is skipped so that it does not reappear as a user
					// attachment on the next save.
					if (!fieldDefinition.getName().equals(ATTACHMENT_NAME))
					{
						workflowTemplate.putAttachment(fieldDefinition.getName(), 
							fieldDefinition.isArray());
					}
				}
			}
		}

		// Approval style gives steps the "static" type, other styles "dynamic". The variable is
		// switched to "implicit" when the editor step is met and is not reset afterwards.
		String stepType = "dynamic";
		if (style.equals("Approval"))
		{
			stepType = "static";
		}

		String fieldVoting = null;
		// This counter follows only the non-editor steps, starting at 1, to find each step's
		// WorkflowGroupN and VotingTotalN fields.
		int stepNumber = 1;

		mapDefinition = workflowDefinition.getMainMap();
		steps = mapDefinition.getSteps();
		// The loop starts at 1, so the map node at position 0 is not turned into a template step.
		for (int index = 1; index < steps.length; index++)
		{
			stepDefinition = (VWStepDefinition)steps[index];
			if (stepDefinition.getName().equals(WcmWorkflowFactory.STEP_EDITOR.toString(locale)))
			{
				// The editor step's participants come directly from the step definition. Its id is
				// kept so the Sequence check after the loop can look for a route back to it.
				editorStepId = stepDefinition.getStepId();
				stepParticipants = stepDefinition.getParticipants();
				stepType = "implicit";
			}
			else
			{
				// the participants of each step are stored in its workflow group field
				// and are read back as participantrefs
				String fieldWorkflowGroup = new  StringBuffer().append(WORKFLOW_GROUP).append(Integer.toString(stepNumber)).toString();
				fieldDefinition = workflowDefinition.getField(fieldWorkflowGroup);
				// The group field's value is the VWParticipant array that createMap stored for
				// this step.
				stepParticipants = (VWParticipant[])fieldDefinition.getValue();

				fieldVoting = new  StringBuffer().append(FIELD_VOTING).append(Integer.toString(stepNumber)).toString();
				// A missing voting field makes getField throw VWException. This is caught and both
				// variables are cleared, which marks the step as non-voting for the check further
				// down.
				try
				{
					fieldDefinition = workflowDefinition.getField(fieldVoting);
				}
				catch (VWException e)
				{
					fieldVoting = null;
					fieldDefinition = null;
				}

				stepNumber++;
			}

			participants = null;
			int length = stepParticipants.length;
			if (length > 0)
			{
				// A single null entry is treated as no participants, and the step gets a null
				// array.
				if (length == 1 && stepParticipants[0] == null)
				{
					participants = null;
				}
				else
				{
					participants = new ParticipantRef[length];

					// fetch the full participants so we can get the participant's display name
					if (!stepDefinition.getName().equals(WcmWorkflowFactory.STEP_EDITOR.toString(locale)))
					{
						// The session proxy must hold the session while getFullParticipants runs
						// and is cleared right after. The editor step is skipped here because its
						// participants were not read from a group field.
						VWDefaultSessionProxy.setSession(vwSession);
						stepParticipants = VWDefaultSessionProxy.getFullParticipants(stepParticipants, false);
						VWDefaultSessionProxy.removeSession(vwSession);
					}

					for (int i = 0; i < length; i++)
					{
						VWParticipant vwParticipant = stepParticipants[i];
						ParticipantRef participantRef = new ParticipantRef();
						participantRef.domainName = vwParticipant.getDomainName();
						participantRef.distinguishedName = vwParticipant.getDistinguishedName();
						participantRef.displayName = vwParticipant.getDisplayName();
						participantRef.shortName = vwParticipant.getParticipantName();
						// Participants without a display name fall back to their short participant
						// name.
						if (participantRef.displayName == null)
						{
							participantRef.displayName = participantRef.shortName;
						}
						participants[i] = participantRef;
					}
				}
			}
			workflowStep = workflowTemplate.putStep(stepDefinition.getName(), stepType, 
				stepDefinition.getRequestedInterface(), stepDefinition.getCanReassign(), participants);
			workflowStep.setInstructions(stepDefinition.getDescription());
			workflowStep.setDeadline(stepDefinition.getDeadline());
			workflowStep.setResponses(stepDefinition.getResponses());

			VWParameterDefinition[] paramDefinitions = stepDefinition.getParameterDefinitions();
			for (int j = 0; j < paramDefinitions.length; j++)
			{
				VWParameterDefinition paramDefinition = paramDefinitions[j];

				int paramType = paramDefinition.getDataType();
				// Step parameters are sorted with the same mask test as the workflow fields: small
				// type codes become step fields, and code 32 becomes an attachment unless it is
				// the primary one.
				if ((0x1f & paramType) == paramType)
				{
					workflowStep.putField(paramDefinition.getName(), paramDefinition.getDataType(), 
						paramDefinition.getIsArray());
				}
				else
				{
					if (paramDefinition.getDataType() == 32)
					{
						if (!paramDefinition.getName().equals(ATTACHMENT_NAME))
						{
							workflowStep.putAttachment(paramDefinition.getName(), paramDefinition.getIsArray());
						}
					}
				}
			}

			// When the step has a voting field, it is marked as voting and the field's Integer
			// value becomes its limit; for example, 2 becomes "2". The field is then removed from
			// both the template and the step, so it is not written again as a user field.
			if (fieldVoting != null && fieldDefinition != null)
			{
				workflowStep.setVoting(true);

				Integer value = (Integer)fieldDefinition.getValue();
				workflowStep.setVotingLimit(value.toString());

				workflowTemplate.deleteField(fieldVoting);
				workflowStep.deleteField(fieldVoting);
			}
		}

		// This check uses the last step processed by the loop. A Sequence template gets
		// routeToEditor when that step has a route back to the editor step.
		if (style.equals("Sequence"))
		{
			VWRouteDefinition routeDefinition = stepDefinition.getRouteTo(editorStepId);
			if (routeDefinition != null)
			{
				workflowTemplate.setRouteToEditor(true);
			}
		}
		else if (style.equals("Approval"))
		{
			// For Approval, a last step with no outgoing routes turns off addRejectRoute on the
			// last template step.
			VWRouteDefinition[] routeDefinitions = stepDefinition.getNextRoutes();
			if (routeDefinitions == null) 
			{
				workflowStep.setAddRejectRoute(false);
			}
		}
		return workflowTemplate;
	}

	/**
	 * Create a map in a workflow definition based of a template
	 *
	 * @param vwSession VWSession
	 * @param workflowDefinition the Workflow Definition
	 * @param workflow the workflow template
	 * @return the VWMapDefinition of the map that was created.
	 * @exception <code>Exception</code>
	 */
	private static VWMapDefinition createMap(VWSession vwSession, 
		VWWorkflowDefinition workflowDefinition, WcmWorkflowTemplate workflow)
		throws Exception
	{
		VWMapDefinition mapDefinition = null;
		VWRouteDefinition routeDefinition = null;

		VWMapNode currentStepNode = null;
		VWMapNode precedingStepNode = null;
		VWMapNode editorStepNode = null;

		VWParticipant[] participants = null;

		mapDefinition = workflowDefinition.getMainMap();
		mapDefinition.setDescription("This is the workflow map");
		// The start step of the main map becomes the launch step. It is given the interface of the
		// first processor from fetchStepProcessors(1) and a parameter for every workflow field and
		// attachment.
		currentStepNode = mapDefinition.getStartStep();
		currentStepNode.setDescription("This is the launch step.");

		VWStepDefinition stepDefinition = (VWStepDefinition)currentStepNode;
		VWStepProcessorInfo[] stepProcessors = vwSession.fetchStepProcessors(1);
		stepDefinition.setRequestedInterface(Integer.toString(stepProcessors[0].getId()));
		stepDefinition.createParameter(ATTACHMENT_NAME, 3,
			ATTACHMENT_NAME, 32, false);

		Iterator paramIterator = workflow.getFields();
		while (paramIterator.hasNext())
		{
			WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter)paramIterator.next();
			stepDefinition.createParameter(workflowParameter.getName(), workflowParameter.getMode(),
				workflowParameter.getName(), workflowParameter.getType(), workflowParameter.getIsArray());
		}

		paramIterator = workflow.getAttachments();
		while (paramIterator.hasNext())
		{
			WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter)paramIterator.next();
			stepDefinition.createParameter(workflowParameter.getName(), workflowParameter.getMode(),
				workflowParameter.getName(), workflowParameter.getType(), workflowParameter.getIsArray());
		}

		// Voting parameters on the launch step use list positions starting at 0, the same names
		// createWorkflow gave the voting fields.
		int stepNumber = 0;
		ListIterator listIterator = workflow.getSteps();
		while (listIterator.hasNext())
		{
			WcmWorkflowStep workflowStep = (WcmWorkflowStep)listIterator.next();
			if (workflowStep.getVoting())
			{
				String fieldVoting = new  StringBuffer().append(FIELD_VOTING).append(Integer.toString(stepNumber)).toString();
				stepDefinition.createParameter(fieldVoting, 3, fieldVoting, 1, false);
			}
			stepNumber++;
		}

		// Non-editor steps are numbered from 1, and routing begins at the launch step as the first
		// preceding node.
		stepNumber = 1;
		precedingStepNode = currentStepNode;

		Iterator iterator = workflow.getSteps();
		WcmWorkflowStep step = (WcmWorkflowStep)iterator.next();

		// The first template step must be the implicit editor step. It is added as step 0 and
		// receives no forward route here; it is routed to only through reject routes.
		if (!step.getType().equals("implicit"))
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.UnRecognizedStep", "Unrecognized step {0}", step.getName());
		}
		editorStepNode = addStep(mapDefinition, step, 0, true);

		boolean currentStepVoting = false;
		boolean precedingStepVoting = false;
		// This value is used only when the preceding step was voting, and by then it has been
		// replaced with that step's VotingTotalN name.
		String precedingFieldVoting = FIELD_VOTING;

		while (iterator.hasNext())
		{
			step = (WcmWorkflowStep)iterator.next();
			currentStepNode = addStep(mapDefinition, step, stepNumber, false);
			// A null node is skipped without advancing stepNumber or precedingStepNode, so the
			// next step is chained to the same predecessor.
			if (currentStepNode != null)
			{
				// Each participant is stored by distinguished name in the step's WorkflowGroupN
				// field, the field readWorkflow reads participants back from.
				participants = new VWParticipant[step.getParticipantsCount()];

				int index = 0;
				Iterator iterParticipants = step.getParticipants();
				while (iterParticipants.hasNext())
				{
					ParticipantRef participantRef = (ParticipantRef)iterParticipants.next();
					VWParticipant participant = new VWParticipant();
					participant.setParticipantName(participantRef.distinguishedName);
					participants[index++] = participant;
				}

				String fieldWorkflowGroup = new  StringBuffer().append(WORKFLOW_GROUP).append(Integer.toString(stepNumber)).toString();
				String fieldVoting = new  StringBuffer().append(FIELD_VOTING).append(Integer.toString(stepNumber)).toString();
				stepNumber++;

				// We're stuffing the participants for each step into a workflow field for future reference
				workflowDefinition.createFieldUsingObject(fieldWorkflowGroup, participants);
				// The launch step gets an array parameter of type code 64 for each group field, so
				// the group can be supplied when the workflow is launched.
				stepDefinition.createParameter(fieldWorkflowGroup,
					3, fieldWorkflowGroup, 64, true);

				String[] responses = step.getResponses();
				// A forward route from the preceding node to the new step is always created; its
				// condition depends on the branch below.
				routeDefinition = precedingStepNode.createRoute(currentStepNode.getStepId());
				currentStepVoting = step.getVoting();
				// For a preceding node whose type is not 1, the forward route needs the first
				// response: ALL(Approve) normally, or COUNT(Approve) >= VotingTotal1 when step 1
				// was voting. An optional reject route goes back to the editor or to the preceding
				// step, with condition ANY(Reject) or, for a voting step 2, COUNT(Approve) <
				// VotingTotal2. The example responses are {"Approve", "Reject"}.
				if (precedingStepNode.getNodeType() != 1)
				{
					if (responses != null)
					{
						if (!precedingStepVoting)
						{
							routeDefinition.setCondition(new  StringBuffer().append("ALL(").append(responses[0]).append(")").toString());
						}
						else
						{
							routeDefinition.setCondition(new  StringBuffer().append("COUNT(").append(responses[0]).append(") >= ").append(precedingFieldVoting).toString());
						}
					}

					if (step.getAddRejectRoute())
					{
						if (workflow.getRouteToEditor())
						{
							routeDefinition = currentStepNode.createRoute(editorStepNode.getStepId());
						}
						else
						{
							routeDefinition = currentStepNode.createRoute(precedingStepNode.getStepId());
						}

						if (responses != null)
						{
							if (!currentStepVoting)
							{
								routeDefinition.setCondition(new  StringBuffer().append("ANY(").append(responses[1]).append(")").toString());
							}
							else
							{
								routeDefinition.setCondition(new  StringBuffer().append("COUNT(").append(responses[0]).append(") < ").append(fieldVoting).toString());
							}
						}
					}
				}
				else
				{
					// In the other case, the new step always gets a reject route to the editor,
					// and the editor gets a route forward to this step so rejected work can be
					// sent back in.
					routeDefinition = currentStepNode.createRoute(editorStepNode.getStepId());
					if (responses != null)
					{
						if (!currentStepVoting)
						{
							routeDefinition.setCondition(new  StringBuffer().append("ANY(").append(responses[1]).append(")").toString());
						}
						else
						{
							routeDefinition.setCondition(new  StringBuffer().append("COUNT(").append(responses[0]).append(") < ").append(fieldVoting).toString());
						}
					}

					routeDefinition = editorStepNode.createRoute(currentStepNode.getStepId());
				}
				// The current step becomes the predecessor for the next iteration, together with
				// its voting flag and voting field name, which the next forward condition needs.
				precedingStepNode = currentStepNode;
				precedingStepVoting = currentStepVoting;
				precedingFieldVoting = fieldVoting;
			}
		}

		return mapDefinition;
	}

	/**
	 * Add a step to a map in a workflow definition based of a template
	 *
	 * @param mapDefinition the VWMapDefinition of the map to add the step to
	 * @param step the workflow step template
	 * @param stepNumber the current step number
	 * @param editorStep true if the step being added is the editor step
	 * @return the VWStepDefinition of the step
	 * @exception <code>Exception</code>
	 */
	private static VWStepDefinition addStep(VWMapDefinition mapDefinition, WcmWorkflowStep step, int stepNumber, boolean editorStep)
		throws Exception
	{
		VWStepDefinition stepDefinition = null;
		int nStepId = -1;

		// The step id given by the map is used below to place the step horizontally.
		stepDefinition = mapDefinition.createStep(step.getName());
		nStepId = stepDefinition.getStepId();

		stepDefinition.setRequestedInterface(step.getProcessorId());
		stepDefinition.setCanViewHistory(true);

		// Every step, including the editor step, gets a parameter for the primary attachment.
		stepDefinition.createParameter(ATTACHMENT_NAME, 3,
			ATTACHMENT_NAME, 32, false);

		if (step.getVoting())
		{
			String fieldVoting = new  StringBuffer().append(FIELD_VOTING).append(Integer.toString(stepNumber)).toString();
			// On a voting step, the VotingTotalN parameter is added here with mode 1, while the
			// launch step adds it with mode 3.
			stepDefinition.createParameter(fieldVoting,
				1, fieldVoting, 1, false);
		}

		Iterator iterator = step.getFields();
		while (iterator.hasNext())
		{
			WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter)iterator.next();
			stepDefinition.createParameter(workflowParameter.getName(), workflowParameter.getMode(),
				workflowParameter.getName(), workflowParameter.getType(), workflowParameter.getIsArray());
		}

		iterator = step.getAttachments();
		while (iterator.hasNext())
		{
			WcmWorkflowParameter workflowParameter = (WcmWorkflowParameter)iterator.next();
			stepDefinition.createParameter(workflowParameter.getName(), workflowParameter.getMode(),
				workflowParameter.getName(), workflowParameter.getType(), workflowParameter.getIsArray());
		}

		VWParticipant[] participants = null;
		// A non-editor step gets a single participant named after its WorkflowGroupN field, which
		// createMap fills with the real participants. The editor step gets its participants
		// directly.
		if (!editorStep)
		{
			participants = new VWParticipant[1];
			VWParticipant participant = new VWParticipant();
			participant.setParticipantName(new  StringBuffer().append(WORKFLOW_GROUP).append(Integer.toString(stepNumber)).toString());
			participants[0] = participant;
			stepDefinition.setParticipants(participants);
		}
		else
		{
			// The editor step's array is sized from getParticipantsCount and filled from the
			// participant iterator.
			participants = new VWParticipant[step.getParticipantsCount()];
			int index = 0;
			Iterator partIterator = step.getParticipants();
			while (partIterator.hasNext())
			{
				ParticipantRef participantRef = (ParticipantRef)partIterator.next();
				VWParticipant participant = new VWParticipant();
				// F_Originator is passed on by its short name, other participants by their distinguished name
				if(participantRef.shortName.equalsIgnoreCase("F_Originator"))
				{
					participant.setParticipantName(participantRef.shortName);
				}
				else
				{
					participant.setParticipantName(participantRef.distinguishedName);
				}
				participants[index++] = participant;
			}
			stepDefinition.setParticipants(participants);
		}

		String[] responses = step.getResponses();
		// Responses are set only when the step defines them. createMap then reads index 0 as the
		// forward response and index 1 as the reject response.
		if (responses != null)
		{
			stepDefinition.setResponses(responses);
		}

		stepDefinition.setQueueName("Inbox");
		stepDefinition.setCanReassign(step.getCanReassign());
		stepDefinition.setDeadline(step.getDeadline());
		// An empty or null instruction text falls back to "This is the step " followed by the step
		// name.
		if (step.getInstructions() != null && step.getInstructions().length() > 0)
		{
			stepDefinition.setDescription(step.getInstructions());
		}
		else
		{
			stepDefinition.setDescription(new  StringBuffer().append("This is the step ").append(step.getName()).toString());
		}

		// The editor step is placed at (150, 350); other steps sit in a row at y 200, with x =
		// (stepId - 1) * 150, so step id 3 gets x 300.
		if (editorStep)
		{
			stepDefinition.setLocation(new Point(150, 350));
		}
		else
		{
			stepDefinition.setLocation(new Point(((nStepId - 1) * 150), 200));
		}

		// The pre-milestone uses the same step number as the MilestoneN created by createWorkflow.
		stepDefinition.setPreMilestone(new  StringBuffer().append(MILESTONE).append(Integer.toString(stepNumber)).toString());

		return stepDefinition;
	}

	/**
	 * Validate a Workflow Definition
	 *
	 * @param workflowDef the VWWorkflowDefinition to validate
	 * @param vwSession the vwSession
	 * @return true if there were no errors.
	 * @exception <code>Exception</code>
	 */
	private static boolean validate(VWWorkflowDefinition workflowDef, VWSession vwSession) 
		throws Exception
	{
		VWValidationError[] ve = null;
		boolean bSuccess = false;

		// Any non-null result, even an empty array, leads to the exception below. The method
		// therefore returns true or throws; it never returns false.
		ve = workflowDef.validate(vwSession, false);

		if (ve != null)
		{
			String valMsg = new String();
			for (int index=0; index < ve.length; index++)
			{
				// Messages are joined with "<br/>" after each one, so two errors give
				// "A<br/>B<br/>".
				valMsg = new  StringBuffer().append(valMsg).append(ve[index].getMessage()).append("<br/>").toString();
			}
			throw new WcmException("toolkit.WcmWorkflowGenerator.ValidatError", "{0}", valMsg);
		}
		bSuccess = true;
		return bSuccess;
	}

    private Document getXMLDocument(String sXML)
    	throws Exception
    {
       	// The XML string is parsed into a DOM by WcmXMLUtil.
       	Document domXML = WcmXMLUtil.getDocumentFromString(sXML);
       	return domXML;
    }

    private static File initTempWorkflowFile(WcmAuthoringDataProvider authoringDataProvider)
		throws WcmException
    {
		// The temp file is created in the upload cache under the controller, with the
		// WcmWorkflowTemplate prefix and the .pep suffix.
		return UploadDownloadFileUtil.initUploadCacheFile(authoringDataProvider.getController(),
			TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
    }

    private StringBuffer getPropertiesXML(WcmWorkflowTemplate workflowTemplate)
    {
    	// The XML describes one document in an object set, with a single DocumentTitle property
    	// holding the XML-escaped template name, datatype 8 and state 1, and a count of 1.
    	StringBuffer properties = new StringBuffer(640);
    	properties.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
	    	.append("<").append("response").append(" xmlns=\"").append("http://fentanix.com/namespaces/wcm/apps/1.0")
	        .append("\">").append("<").append("objectset").append(">")
	        .append("<").append("document").append(">")
	        .append("<").append("properties").append(">")
	        .append("<").append("property").append(">")
	        .append("<").append("symname").append(">").append("DocumentTitle")
	            .append("</").append("symname").append(">")
	        .append("<").append("value").append(">")
	            .append(WcmXMLUtil.encodeForXML(workflowTemplate.getName()))
	            .append("</").append("value").append(">")
	        .append("<").append("datatype").append(">")
	            .append("8").append("</").append("datatype").append(">")
	        .append("<").append("state").append(">").append("1").append("</").append("state").append(">")
	        .append("</").append("property").append(">")
	        .append("</").append("properties").append(">")
	        .append("</").append("document").append(">")
	        .append("<").append("count").append(">")
                .append("1")
	        .append("</").append("count").append(">")
	        .append("</").append("objectset").append(">")
	        .append("</").append("response").append(">");

    	return properties;
    }

	/**
	 * Updates the participants of the template's steps from the
	 * workflow template xml document.
	 */
	public void updateWorkflowFromXML(WcmWorkflowTemplate workflowTemplate, Document domWorkflowTemplateXML)
		throws Exception
	{
		// A null template is rejected, while a null document makes the method do nothing.
		if (workflowTemplate == null )
		{
			throw new WcmException("toolkit.WcmWorkflowGenerator.NoWorkflowTemplate", "No workflow template");
		}

		if (domWorkflowTemplateXML != null)
		{
			String NAMESPACE = "wft:";
			String ELEM_WORKFLOWTEMPLATE = new StringBuffer().append(NAMESPACE).append("workflowtemplate").toString(); // root
			String ELEM_NAME = new StringBuffer().append(NAMESPACE).append("name").toString(); // name
			String ELEM_STEPS = new StringBuffer().append(NAMESPACE).append("steps").toString(); // steps
			String ELEM_STEP = new StringBuffer().append(NAMESPACE).append("step").toString(); // step
			String ELEM_PARTICIPANTS = new StringBuffer().append(NAMESPACE).append("participants").toString(); // participants
			String ELEM_PARTICIPANT = new StringBuffer().append(NAMESPACE).append("participant").toString(); // participant

			// Steps are selected with the namespace-qualified path
			// wft:workflowtemplate/wft:steps/wft:step, resolved through WFT_NS.
			NodeList listSteps = XPathUtil.createNodeList(
					XPathUtil.selectNodes(domWorkflowTemplateXML, new StringBuffer().append(ELEM_WORKFLOWTEMPLATE)
							.append("/").append(ELEM_STEPS).append("/").append(ELEM_STEP).toString(), WFT_NS));

			String stepName = null;
			int countSteps = listSteps.getLength();

			for (int i = 0; i < countSteps; i++)
			{
				Node nodeStep = listSteps.item(i);
				stepName = null;
				// The name is the text of the step's wft:name child. A missing or empty name
				// throws, so every step element must have one.
				Node nodeName = XPathUtil.selectSingleNode(nodeStep, ELEM_NAME, WFT_NS);
				if ((nodeName != null) && (nodeName.getFirstChild() != null))
				{
					stepName = nodeName.getFirstChild().getNodeValue();
				}

				if (stepName == null || stepName.length() == 0)
				{
					throw new WcmException("toolkit.WcmWorkflowGenerator.InvalidStep", "Empty step name");
				}

				// Each step is matched to a template step by name, and its existing participants
				// are cleared, so the XML replaces the participant list rather than adding to it.
				WcmWorkflowStep workflowStep = workflowTemplate.getStep(stepName);
				workflowStep.deleteParticipants();

				NodeList listParticipants = XPathUtil.createNodeList(
						XPathUtil.selectNodes(nodeStep, new StringBuffer().append(ELEM_PARTICIPANTS).append("/").append(ELEM_PARTICIPANT).toString(), WFT_NS));

				String participantName = null;
				int countParticipants = listParticipants.getLength();

				for (int j = 0; j < countParticipants; j++)
				{
					Node nodeParticipant = listParticipants.item(j);
					// Empty participant elements are skipped. Each other participant's text
					// becomes a new ParticipantRef.
					if (nodeParticipant != null && nodeParticipant.getFirstChild() != null)
					{
						participantName = nodeParticipant.getFirstChild().getNodeValue();
						workflowStep.putParticipant(new ParticipantRef(participantName));
					}
				}
			}
		}
	}
}
