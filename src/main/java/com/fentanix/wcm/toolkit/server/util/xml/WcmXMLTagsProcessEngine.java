/*
 * Holds the string constants used for Process Engine XML: a namespace declaration name and
 * prefixes, element names, attribute names, type names, an XML declaration and an empty response.
 * All fields are public static final, and all but NAMESPACE_URI are compile-time constants that
 * javac copies into the code that reads them. NAMESPACE_URI comes from VWXMLUtil.getNameSpace(),
 * so only reading that field starts class initialization and the call into that API. If the call
 * throws, the error shows up as an ExceptionInInitializerError at the first read. Element and
 * attribute names are capitalized words, unlike the lowercase Content Engine names.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import filenet.vw.api.VWXMLUtil;

/*
 * Defines the XML element and attribute names used in Process Engine responses.
 */

public class WcmXMLTagsProcessEngine 
{

	public static final String NAMESPACE_NAME = "xmlns:ep";
	/**
	 * The trailing colon is included, so NAMESPACE + ELEM_FIELD gives ep:Field; NAMESPACE_PREFIX
	 * is the same prefix without it.
	 */
	public static final String NAMESPACE = "ep:";
	public static final String NAMESPACE_PREFIX = "ep";
	// Namespace as reported by the Process Engine API
	public static final String NAMESPACE_URI = VWXMLUtil.getNameSpace();

	// Elements
	public static final String ELEM_FIELDS = "Fields";
	/**
	 * XML names are case-sensitive, so these strings must match the incoming Process Engine XML
	 * exactly, e.g. Field and not field.
	 */
	public static final String ELEM_FIELD = "Field";
	public static final String ELEM_LOCATIONS = "Locations";
	public static final String ELEM_LOCATION = "Location";
	public static final String ELEM_PARAMETERS = "Parameters";
	public static final String ELEM_PARAMETER = "Parameter";
	public static final String ELEM_PARTICIPANT = "Participant";
	public static final String ELEM_PARTICIPANTS = "Participants";
	public static final String ELEM_PARTICIPANT_HISTORY = "ParticipantHistory";
	public static final String ELEM_QUEUES = "Queues";
	public static final String ELEM_QUEUE = "Queue";
	public static final String ELEM_QUEUERESULT = "QueueQueryResult";
	public static final String ELEM_QUEUE_ELEMENT = "QueueElement";
	public static final String ELEM_RESPONSES = "Responses";    
	public static final String ELEM_RESPONSE = "Response";
	/**
	 * EMPTY_RESPONSE spells this root name as its own literal instead of using this constant, so a
	 * change here has to be made there too.
	 */
	public static final String ELEM_ROOT_TAG = "eProcessRtXML";
	public static final String ELEM_ROSTERRESULT = "RosterQueryResult";
	public static final String ELEM_ROSTER_ELEMENT = "RosterElement";
	public static final String ELEM_STEP_ELEMENT = "StepElement";
	public static final String ELEM_STEP_HISTORY = "StepHistory";
	public static final String ELEM_STEP_PROC_INFO = "StepProcessorInfo";
	public static final String ELEM_STEP_PROC_TEMP = "StepProcessorTemplate";
	public static final String ELEM_VALUES = "Values";
	public static final String ELEM_VALUE = "Value";
	public static final String ELEM_WORKFLOW = "Workflow";
	public static final String ELEM_WORKFLOWS = "Workflows";

	
	// Attributes
	public static final String ATTR_APPLICATION = "Application";
	/**
	 * Several attribute strings are the same as element strings, e.g. ATTR_LOCATION and
	 * ELEM_LOCATION are both Location. Whether a name is treated as an attribute or an element
	 * depends on the XML call that uses it, not on the string.
	 */
	public static final String ATTR_APP_NAME = "AppName";
	public static final String ATTR_APP_LOCATION = "AppLocation";
	public static final String ATTR_APP_TYPE = "AppType";
	public static final String ATTR_AUTHORED_STEP_NAME = "AuthoredStepName"; 
	public static final String ATTR_BASE_URL = "BaseUrl";
	public static final String ATTR_CAN_REASSIGN = "CanReassign";
	public static final String ATTR_CAN_RETURN = "CanReturnToSource";
	public static final String ATTR_CAN_VIEW_HISTORY = "CanViewHistory";
	public static final String ATTR_CAN_VIEW_STATUS = "CanViewStatus";
	public static final String ATTR_COMMENTS = "Comments";
	public static final String ATTR_COMPLETION_DATE = "CompletionDate";
	public static final String ATTR_COUNT = "Count";
	public static final String ATTR_CURRENT_QUEUE_NAME = "CurrentQueueName";
	public static final String ATTR_DESCRIPTION = "Description";    
	public static final String ATTR_DISPLAYNAME = "DisplayName";
	public static final String ATTR_DISTINGUISHEDNAME = "DistinguishedName";
	public static final String ATTR_DOMAINNAME = "DomainName";
	public static final String ATTR_ELEMENT_TYPE = "ElementType";
	public static final String ATTR_GUID = "GUID";
	public static final String ATTR_HEIGHT = "Height";
	public static final String ATTR_ID = "Id";
	public static final String ATTR_ISGROUP = "IsGroup";
	public static final String ATTR_ISARRAY = "IsArray";
	public static final String ATTR_LAUNCHED_ON = "LaunchedOn";
	public static final String ATTR_LIBRARY = "Library";
	public static final String ATTR_LIBRARY_TYPE = "LibraryType";
	public static final String ATTR_LOCALIZED_QUEUE_NAME = "LocalizedQueueName";
	public static final String ATTR_LOCATION = "Location";
	public static final String ATTR_MAP_NAME = "MapName";
	public static final String ATTR_MILESTONE_LEVEL = "MilestoneLevel";
	public static final String ATTR_MODE = "Mode";
	public static final String ATTR_NAME = "Name";
	public static final String ATTR_OCCURANCE_NUMBER = "OccuranceNumber";
	public static final String ATTR_PARTICIPANT_NAME = "ParticipantName";
	public static final String ATTR_PROCESSOR_TYPE = "ProcessorType";
	public static final String ATTR_QUEUE_NAME = "QueueName";
	public static final String ATTR_QUEUE_TYPE = "QueueType";
	/**
	 * Has the same value as ELEM_RESPONSE. Only the attribute or element lookup it is passed to
	 * tells the two apart.
	 */
	public static final String ATTR_RESPONSE = "Response";
	public static final String ATTR_ROSTER_NAME = "RosterName";
	public static final String ATTR_SELECTED = "Selected";
	public static final String ATTR_STATE = "State";
	public static final String ATTR_STEP_NAME = "StepName";
	public static final String ATTR_STEP_PROCESSOR_ID = "StepProcessorId";
	public static final String ATTR_SUBJECT = "Subject";
	public static final String ATTR_TEMPLATE_URL = "TemplateUrl";
	public static final String ATTR_TYPE = "Type";
	public static final String ATTR_VERSION = "Version";
	public static final String ATTR_WIDTH = "Width";
	public static final String ATTR_WOB_NUMBER = "WOBNumber";
	public static final String ATTR_WORKCLASS_ID = "WorkClassId";
	public static final String ATTR_WORKFLOW_NUMBER = "WorkflowNumber";
	public static final String ATTR_WORKSPACE_ID = "WorkSpaceId";

	
	/**
	 * Type names are lowercase, unlike the element and attribute names above. Comparisons against
	 * them are case-sensitive too.
	 */
	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_FLOAT = "float";
	public static final String TYPE_INT = "int";
	public static final String TYPE_STRING = "string";
	public static final String TYPE_TIME = "time";

	/**
	 * This second group of type strings is separate from the value types above; TYPE_ALL is
	 * written as allTypes, in mixed case.
	 */
	public static final String TYPE_ATTACHMENT = "attachment";
	public static final String TYPE_PARTICIPANT = "participant";
	public static final String TYPE_DATA = "data";
	public static final String TYPE_ALL = "allTypes";
	
	/**
	 * This is the same UTF-8 declaration as the Content Engine header, so text that starts with it
	 * has to be written out as UTF-8.
	 */
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * The empty root element has no children and no namespace declaration, so it does not depend
	 * on NAMESPACE_URI and remains a compile-time constant.
	 */
	public static final String EMPTY_RESPONSE = XML_HEADER + "<eProcessRtXML></eProcessRtXML>";

}
