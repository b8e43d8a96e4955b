package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.util.logging.ApplicationLogger;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmEProcessUtil;
import com.fentanix.wcm.toolkit.server.util.WcmOpenItemInfo;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.workflow.ParticipantRef;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import filenet.sim.toolkit.console.resources.VWSIMResource;
import filenet.vw.api.IVWtoXML;
import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWDataField;
import filenet.vw.api.VWException;
import filenet.vw.api.VWExposedFieldDefinition;
import filenet.vw.api.VWInstructionElement;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWParticipantHistory;
import filenet.vw.api.VWParticipantList;
import filenet.vw.api.VWProcess;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWQueueDefinition;
import filenet.vw.api.VWQueueElement;
import filenet.vw.api.VWQueueQuery;
import filenet.vw.api.VWRoster;
import filenet.vw.api.VWRosterElement;
import filenet.vw.api.VWRosterQuery;
import filenet.vw.api.VWSecurityDomain;
import filenet.vw.api.VWSecurityList;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.api.VWStepHistory;
import filenet.vw.api.VWStepOccurrenceHistory;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWStepWorkObjectHistory;
import filenet.vw.api.VWTransferResult;
import filenet.vw.api.VWUserInfo;
import filenet.vw.api.VWWorkObject;
import filenet.vw.api.VWWorkObjectNumber;
import filenet.vw.api.VWWorkflowDefinition;
import filenet.vw.api.VWWorkflowHistory;
import filenet.vw.api.VWXMLUtil;
import filenet.vw.apps.designer.resources.VWResource;
import filenet.vw.idm.toolkit.IVWIDMFactory;
import filenet.vw.idm.toolkit.IVWIDMFactoryProperties;
import filenet.vw.idm.toolkit.IVWIDMItem;
import filenet.vw.idm.toolkit.IVWIDMLibrary;
import filenet.vw.idm.toolkit.VWIDMBaseFactory;
import filenet.vw.idm.toolkit.expr.VWIDMExprParser;
import filenet.vw.toolkit.utils.VWStringUtils;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WcmEProcessDataProvider extends WcmDpModule
{
	private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmEProcessDataProvider.class);

    private static final ApplicationLogger logger = new ApplicationLogger(WcmEProcessDataProvider.class);
	//CONSTANTS

	public static final String TYPE = "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider";
    public static final int STEP_PROCESSOR  = 1;
    public static final int LAUNCH_PROCESSOR  = 2;
    public static final int QUEUE_INFORMATION = 3;
    public static final int ENTRY_PROCESSOR = 4;

	public static final String QUEUE_TYPE_PROCESS =  Integer.toString(1);
	public static final String QUEUE_TYPE_CENTRIC =  Integer.toString(2);
	public static final String QUEUE_TYPE_SYSTEM =   Integer.toString(3);

    /**
     * Quoted T and Z are literal characters. The pattern alone sets no time zone.
     */
    public static final String TIME_MASK_CANONICAL = "yyyyMMdd'T'HHmmss'Z'";
	
    public static final int USERS = 0x00000000;
    public static final int GROUPS = 0x00000001;
    public static final int USERSGROUPS = 0x00000002;

	public static final String STATE_NONE = "";
    public static final String STATE_CLEAN = "0";
    public static final String STATE_MODIFIED = "1";
    public static final String STATE_NOT_VALID = "2";
    public static final String STATE_MARKED_REMOVE = "3";

	//maps in emap that have a special meaning for emap management
	public static final String SYSTEMMAP_WORKFLOW = "Workflow";
	public static final String SYSTEMMAP_TERMINATE = "Terminate";
	public static final String SYSTEMMAP_MALFUNCTION = "Malfunction";
	public static final String SYSTEMMAP_QUEUE_ASSERTION = "QueueAssertionViolation";
	public static final String SYSTEMMAP_RECOVERY = "Recovery";
	public static final String SYSTEMMAP_TRACKER = "Tracker";
	
   public static final int SEARCH_TYPE_CUSTOM       = 1;
    public static final int SEARCH_TYPE_PREFIX_MATCH = 2;
    public static final int SEARCH_TYPE_SUFFIX_MATCH = 3;
    public static final int SEARCH_TYPE_CONTAINS     = 4;

    public static final int SORT_TYPE_NONE = 0;
    public static final int SORT_TYPE_ASCENDING = 1;
    public static final int SORT_TYPE_DESCENDING = 2;
    
	public static final String NO_DATE_VALUE = "-2000000000000";

    private static final String XPATH_EP_PARAMETER = "ep:Parameters/ep:Parameter";
	private static final String XPATH_EP_RESPONSES = "ep:Responses";
	private static final String XPATH_EP_STEPELEMENT = "ep:StepElement";
	private static final String XPATH_EP_WORKFLOW = "ep:Workflows/ep:Workflow";
	private static final String XPATH_EP_ATTACHMENTS = "ep:Attachments";
	private static final String XPATH_EP_ATTACHMENT = "ep:Attachment";
	private static final String XPATH_EP_VALUES = "ep:Values";
	private static final String XPATH_EP_VALUE = "ep:Value";


	private static final String TYPE_USER = "User";
	private static final String TYPE_PROCESS = "Process";

	/**
	 * Built by createAttachmentArray and filled by addAttachmentToArray. The
	 * setStepElementAttachments methods read it but never reset it, so entries stay until
	 * createAttachmentArray is called again.
	 */
	private ArrayList attachmentsArray = null;
	// IDM VW Factory
	private IVWIDMFactory vwFactory = null;
	private static final WcmString wsUndefinedSubject = new WcmString("toolkit.WcmEProcessDataProvider.UndefinedSubject", "[Undefined subject]");
	// Text used when no step name is known
	private static final WcmString wsUnavailable = new WcmString("toolkit.WcmEProcessDataProvider.Unavailable", "[Unavailable]");
	private static final WcmString wsNullResponse = new WcmString("toolkit.WcmEProcessDataProvider.NullResponse", "Invalid or null response");
	private static final WcmString wsAllMaps = new WcmString("toolkit.WcmEProcessDataProvider.AllMaps", "[ALL]");


	//Error message keys and subkeys
	private static final int NULL_VW_STEP_ELEMENT = 0;
	private static final int ERROR_EVAL = 1;
	private static final int NO_DOCUMENT = 2;
	private static final int NO_SESSION = 3;
	private static final int NO_OBJECT_FACTORY = 4;
	private static final int INVALID_STEP = 5;
	private static final int NULL_PARAM_ELEMENT = 6;
	
    private static final int PREFS_CURRENT = 0;
    private static final int PREFS_USER = 1;
    private static final int PREFS_REGION = 2;
    private static final int PREFS_SYSTEM = 3;
    private static final int PREFS_COUNT = 4;

	//CLASS INSTANCE VARIABLES

	/*Web Page Settings */
	private Integer[] webAppPrefs = null;
    private Hashtable settings = null;


	/**
	* Initialize this Data Provider.
	*/
	public void initialize() throws Exception
	{
		super.initialize();
	}//END Initialize

    /** Throws the localized exception for the given error key; unknown keys are ignored. */
    private void throwWcmException(int key, String[] params) throws WcmException
    {
        Locale locale = getController().getClientLocale();

        switch (key) {
            case NULL_VW_STEP_ELEMENT:
                throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullvwStepElement", "Null VWStepElement.");

            case ERROR_EVAL:
                throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.ErrorEval", "Error parsing subscription ''{0}'' with expression ''{1}''", params);

            case NO_DOCUMENT:
                throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoDocument", "Failed to evaluate expression, no document");

            case NO_SESSION:
                throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoSession", "Failed to evaluate expression, no content session ");

            case NO_OBJECT_FACTORY:
                throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoObjectFactory", "Failed to evaluate expression, no object factory");

            case INVALID_STEP:
                throw new WcmException(
                    locale,
                    "toolkit.WcmEProcessDataProvider.InvalidStep",
                    "Invalid step element");

			case NULL_PARAM_ELEMENT:
				throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullParamElement", "Null parameter element node.");

            default:
                break;
        }
    }


	public WcmStepElementState getStepElementState() throws Exception
	{
		return WcmStepElementState.getGlobalInstance(this);
	}

    public void clearStepElementState() throws Exception {
        getStepElementState().clearData();
    }

    /**
    *Force this Data Provider to save any pending changes to the
    * Content Engine or other permanent storage.
    */
	public void persist() throws Exception
	{
		//does nothing but make sure no exception is thrown
		;
	}

    /**
     * Give the Data Provider a chance to clean up before deletion.
     * Important if your Data Provider has stored resources
     * such as open connections. Should be called before
     * a Data Provider is set to null, replaced, or the session
     * is ending.
     */
	public void cleanup() throws Exception
	{
        // Only the queue element list is released here. Other queue and step properties survive
        // until resetClassProperties.
        setClassProperty("queueElements", null);
	}

	public void setClassProperty(String key, Object value) throws Exception {
		super.setClassProperty(key, value);
	}

	public Object getClassProperty(String key) throws Exception {
		return super.getClassProperty(key);
	}

	public void resetClassProperties(boolean clearQueueData) throws Exception {
		// The one-argument form always clears step data as well.
		resetClassProperties(clearQueueData, true);
	}

	public void resetClassProperties(boolean clearQueueData, boolean clearStepData) throws Exception {
        if (clearQueueData) {
			setClassProperty("queueQuery", null);
			setClassProperty("queueElementsBuffer", null);
			setClassProperty("queueElementsCount", null);
            setClassProperty("queueElements", null);
			setClassProperty("queueElements.queueName", null);
			setClassProperty("queueElementsMax", null);
        }
        if (clearStepData)
        {
            // Clearing step data drops the work object number, queue name, cached step element
            // data and return URL together, so none of them refer to a discarded step.
            setClassProperty("wobNum", null);
			setClassProperty("queueName", null);
			getStepElementState().clearData();
            setClassProperty("returnurl", null);
        }
	}

	public void doStepElementAbort() throws Exception {
		// Every step action works on the element held in the shared step element state, so it
		// applies to whatever step was last loaded or created.
		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement == null)
            throwWcmException(NULL_VW_STEP_ELEMENT, null);

		vwStepElement.doAbort();
	}

	public void doStepElementDispatch() throws Exception {
		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement == null)
            throwWcmException(NULL_VW_STEP_ELEMENT, null);
		try {
			vwStepElement.doDispatch();
		}
		catch (VWException vwe) {
			/*If dispatch was rejected because a required field has not been filled in,
			a VWException is thrown containing the message 
			"The following Required Field has not been set: Responses".
			Let's selectively catch this exception, since it is not
			appropriate to display the PE message directly to the end-user.*/
			//get message
			String message = vwe.getMessage();
			Locale locale = getController().getClientLocale();
			if(message!=null) {
				// A dispatch failure whose message contains this marker is rethrown as a localized
				// WcmException with the original exception attached as its target. Any other
				// VWException, or one with a null message, is logged at high debug level and
				// rethrown unchanged.
				if (message.indexOf("d56d00d4") != -1) {
					//set the end-user message to something more intelligible
					WcmException wcmexc = new WcmException(locale, "toolkit.WcmEProcessDataProvider.ResponseNotSet", "The following Required Field has not been set: Responses");
					//add the root cause for delve down
					wcmexc.setTargetException(vwe);
					//rethrow
					throw wcmexc;
				}
			}
			iaLogger.debug(DebugLevel.HIGH, vwe);
			// default vwe message will be used
			throw vwe;
		}
	}

	public void doStepElementReassign(String participant, boolean delegateFlag) throws Exception {
		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement == null)
            throwWcmException(NULL_VW_STEP_ELEMENT, null);

		// The delegate flag is passed through as given, and no extra argument is supplied for the
		// reassignment.
		vwStepElement.doReassign(participant, delegateFlag, null);
	}

	public void doStepElementReassign(String domainId, String participant, boolean delegateFlag) throws Exception {
		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement == null)
            throwWcmException(NULL_VW_STEP_ELEMENT, null);

		vwStepElement.doReassignByDomain(domainId, participant, delegateFlag, null);
	}

	public void doStepElementSave(boolean unlock) throws Exception {
		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement == null)
            throwWcmException(NULL_VW_STEP_ELEMENT, null);

		// The unlock flag decides whether the work item stays locked after the save.
		vwStepElement.doSave(unlock);
	}

	public void doStepElementReturn() throws Exception {
		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement == null)
            throwWcmException(NULL_VW_STEP_ELEMENT, null);

		vwStepElement.doReturnToSource();
	}

	public void doStepElementMoveToInbox() throws Exception {
		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement == null)
            throwWcmException(NULL_VW_STEP_ELEMENT, null);

		//Get the current user
		VWSession vwSession = getVWSession();
		String currentUser = vwSession.fetchCurrentUserInfo().getName();
		// The step is reassigned to the current user without delegation. A null or empty user name
		// raises a localized exception and leaves the step unchanged.
		if (currentUser!=null && currentUser.length()!=0)
			vwStepElement.doReassign(currentUser, false, null);
		else {
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullCurrentUserInfo", "CurrentUserInfo is null.");
		}
	}

	public Object doCreateWorkflow(String workflowIdentifier, String subject, String attachmentId) throws Exception {
		//this is set to false when we need to create a workflow from scratch
		boolean bReuseCurrentStepElement = true;
        Document rtDoc = null;

		if (workflowIdentifier == null || workflowIdentifier.length() == 0) {
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidIdentifier", "Invalid workflow identifier");
		}

        WcmStepElementState stepElementState = getStepElementState();

        //try to simply return data from the existing step element
		String tmpStr = stepElementState.getWorkflowVersion();
		// The current step element is reused only when the workflow identifier, attachment id and
		// subject all match what was stored by the last create. Two nulls count as equal. The
		// first call always creates, because a non-empty identifier never equals a null stored
		// version.
		if (! workflowIdentifier.equals(tmpStr)) {
			//a different workflow being create
			bReuseCurrentStepElement = false;
		}  else {
			//same workflow: reuse it only if attachment and subject match too
			if (bReuseCurrentStepElement) {
				tmpStr = stepElementState.getAttachmentId();
				// This is a null-safe equality test written as two one-sided checks. Null versus
				// "abc" fails the first branch and is caught by the second.
				if (tmpStr != null && !tmpStr.equals(attachmentId)) {
					//different
					bReuseCurrentStepElement = false;
				} else if (attachmentId != null && !attachmentId.equals(tmpStr)) {
					//different
					bReuseCurrentStepElement = false;
				}
			}

			if (bReuseCurrentStepElement) {
				//If we create a workflow with the same subject
				//and attachment id we should just return the
				//the existing vwStepElement
				tmpStr = stepElementState.getSubject();
				// The same null-safe comparison applies to the subject. An empty subject and a
				// null subject count as different, even though neither is written to F_Subject.
				if (tmpStr != null && !tmpStr.equals(subject)) {
					bReuseCurrentStepElement = false;
				} else if (subject != null && !subject.equals(tmpStr)) {
					bReuseCurrentStepElement = false;
				}
			}
		}

		if(!bReuseCurrentStepElement) {
			// Create a new workflow
			VWSession vwSession = getVWSession();
			VWStepElement vwStepElement = vwSession.createWorkflow(workflowIdentifier);
			if (vwStepElement != null) {
				// F_Subject is written only for a non-empty subject, so the workflow keeps its own
				// default otherwise.
				if (subject!=null && subject.length()>0) {
					vwStepElement.setParameterValue("F_Subject", subject, true);
				}
	
				// F_MAINATTACHMENT holds the name of another parameter, not an attachment. That
				// named parameter is filled only if it appears among the parameters returned
				// below.
				if (vwStepElement.hasParameterName("F_MAINATTACHMENT") && attachmentId != null && attachmentId.length() > 0) {
									// Get Main Attachment parameter name
					String mainAttachmentParameterName = (String)vwStepElement.getParameterValue("F_MAINATTACHMENT");
	
									//make sure it is actually defined among the attachment parameters
					VWParameter[] attachmentParameters = vwStepElement.getParameters(32, 3);
					VWParameter mainAttachmentParameter = null;

					if (attachmentParameters != null) {
						for (int i = 0; i < attachmentParameters.length; i++) {
							// The first parameter whose name matches is used. If none matches, the
							// attachment is silently not set and the workflow is still created.
							if (WcmString.compare(attachmentParameters[i].getName(), mainAttachmentParameterName) == 0) {
								mainAttachmentParameter = attachmentParameters[i];
								break;
							}
						}
					}
	
					if (mainAttachmentParameter != null) {
									// Create a new VWAttachment
						VWAttachment newAttachment = createAttachment(attachmentId);
	
						if (mainAttachmentParameter.isArray()) {
							VWAttachment[] attachmentArray = (VWAttachment[]) mainAttachmentParameter.getValue();
	
							VWAttachment[] tempAttachArray = null;
		
							// We want to replace generated P8 attachment with newly created one
							if ((attachmentArray == null) || ((attachmentArray.length == 1) && (attachmentArray[0].getAttachmentName() == null))) {
								tempAttachArray = new VWAttachment[1];
								tempAttachArray[0] = newAttachment;
							} else {
								VWAttachment[] attachArray = (VWAttachment[]) mainAttachmentParameter.getValue();
								tempAttachArray = new VWAttachment[attachArray.length + 1];
								for (int i = 0; i < attachArray.length; i++) {
									tempAttachArray[i] = attachArray[i];
								}
								tempAttachArray[attachArray.length] = newAttachment;
							}
	
							vwStepElement.setParameterValue(mainAttachmentParameterName, tempAttachArray, false);
						} else {
							vwStepElement.setParameterValue(mainAttachmentParameterName, newAttachment, true);
						}
					}
				}

                // The XML is built and cached before the state fields are saved, so a later reuse
                // call returns this same document without querying the step element again.
                rtDoc = getStepElementXMLDocument(vwStepElement);
                stepElementState.setStepElementXML(rtDoc);
	        } else {
			    // A null result from createWorkflow is reported as a failure before any state is
			    // saved, so the previous step element stays current.
			    Locale locale = getController().getClientLocale();
			    throw new WcmException(
						locale, "toolkit.WcmEProcessDataProvider.FailedToCreateWorkflow",
				    "Failed to create workflow");
			}

            //save step element instance
            //save workflow identifier
            //save work item
            //save subject
            //save attach id
            stepElementState.setVWStepElement(vwStepElement);
            stepElementState.setWorkObjectNumber(vwStepElement.getWorkObjectNumber());
            //Save workflow identifier
            stepElementState.setWorkflowVersion(workflowIdentifier);
            stepElementState.setAttachmentId(attachmentId);
            // The raw arguments are stored, not the values written to the step element, so the
            // reuse test compares exactly what the caller passed.
            stepElementState.setSubject(subject);
        } else {
            //return data from existing step element
            rtDoc = stepElementState.getStepElementXML();
        }


		return rtDoc;
	}

	public Object getUserQueues(boolean refresh) throws Exception {
		Document domUserQueues = null;
		// With refresh false, the cached document is returned if present. Otherwise the queues are
		// fetched again and the cache is replaced.
		if (!refresh) {
			domUserQueues = (Document)getModuleProperty("userQueues");
			if (domUserQueues != null)
				return domUserQueues;
		}

		VWSession vwSession = getVWSession();
		String[] userQueues = vwSession.fetchQueueNames(2);

		//now pare this down to get all of the queue names without the group name attached
		//since we're going to have several entries and need to create a list of unique
		//queue names, use an ArrayList to keep track of them
		ArrayList filteredUserQueues = new ArrayList();

		//add first queue
        filteredUserQueues.add(getBaseQueueName(userQueues[0]));
		boolean found = false;
		for (int i = 1; i < userQueues.length; i++) {
			//get the current queue name - will clear any additional group name appended
			String currentQueueName = getBaseQueueName(userQueues[i]);

			//scan arrayList seeing if entry matches most recent queue name
			found = false;
			for (int j = 0; j < filteredUserQueues.size(); j++) {
				String filteredQueueName = (String)filteredUserQueues.get(j);
				if (filteredQueueName.equals(currentQueueName)) {
					found = true;
					break;
				}
			}

			//not found?  If so, add it
			if (!found) {
				filteredUserQueues.add(currentQueueName);
			}
		}

		//now convert array list to string array
		String[] convertedUserQueues = new String[filteredUserQueues.size()];
		filteredUserQueues.toArray(convertedUserQueues);

		domUserQueues = getQueuesXML(TYPE_USER, convertedUserQueues);
		setModuleProperty("userQueues", domUserQueues);

		return domUserQueues;
	}


	public String[] fetchUserQueueNames(boolean refresh) throws Exception {
        WcmStepElementState stepElementState = getStepElementState();

		String[] queueNames = null;

		// With refresh false, cached names are returned if present. Refresh true always queries
		// again and overwrites the cache.
		if (!refresh) {
            queueNames = (String[])stepElementState.getValue("userQueueNames");
		}

        //query queue names as needed
        if(queueNames==null) {
    		VWSession vwSession = getVWSession();
            String[] userQueues = null;
    		try {
    			userQueues = vwSession.fetchQueueNames(2);
    		} catch (Exception e) {
    			Locale locale = getController().getClientLocale();
    			WcmException we = new WcmException(locale, "toolkit.WcmEProcessDataProvider.vwException", "A Process Engine exception occurred.  See root cause exception for details.");
    			we.setTargetException(e);
    			// The wrapped exception sends the user back one history entry, with the Process
    			// Engine error kept as its root cause.
    			we.setReturnUrl("javascript:window.history.back()");
    			throw we;
    		}

    		//now pare this down to get all of the queue names without the group name attached
    		//since we're going to have several entries and need to create a list of unique
    		//queue names, use an ArrayList to keep track of them
    		ArrayList filteredUserQueues = new ArrayList();

    		//add first queue
            filteredUserQueues.add(getBaseQueueName(userQueues[0]));
    		boolean found = false;
    		for (int i = 1; i < userQueues.length; i++) {
    			//get the current queue name - will clear any additional group name appended
    			String currentQueueName = getBaseQueueName(userQueues[i]);

    			//scan arrayList seeing if entry matches most recent queue name
    			found = false;
    			for (int j = 0; j < filteredUserQueues.size(); j++) {
    				String filteredQueueName = (String)filteredUserQueues.get(j);
    				if (filteredQueueName.equals(currentQueueName)) {
    					found = true;
    					break;
    				}
    			}

    			//not found?  If so, add it
    			if (!found) {
    				filteredUserQueues.add(currentQueueName);
    			}
    		}

    		//now convert array list to string array
    		queueNames = new String[filteredUserQueues.size()];
    		filteredUserQueues.toArray(queueNames);
            //store names locally
            stepElementState.setValue("userQueueNames", queueNames);
        }

        return queueNames;
	}


	public VWQueue getVWQueue(String name) throws Exception {
		VWSession vwSession = getVWSession();
		return vwSession.getQueue(name);

	}

	/**
	 * method to return the base queue name for a given queue, this is done so
	 * multiple queue instances are collapsed down into a single entry
	 */
	private String getBaseQueueName(String queueName) {
		String baseQueueName = null;
		if (queueName != null) {
			// Only the last "(" counts, and only at an index above 0. "Inbox(Group1)" becomes
			// "Inbox", "Inbox (G)" becomes "Inbox " with the space kept, and "(Group1)" stays
			// whole. Null input returns null.
			int lastIndex = queueName.lastIndexOf("(", queueName.length());
			if (lastIndex > 0) {
				baseQueueName = queueName.substring(0, lastIndex);
			}
			else {
				baseQueueName = queueName;
			}
		}
		return baseQueueName;
	}

	public Object getPublicQueues(boolean refresh) throws Exception {
		Document domPublicQueues = null;
		if (!refresh) {
			domPublicQueues = (Document)getModuleProperty("publicQueues");
			if (domPublicQueues != null)
				return domPublicQueues;
		}

		String[] allPublicQueues = fetchAuthoredQueueNames(1);

		ArrayList publicQueues = new ArrayList();

		for(int i=0; i<allPublicQueues.length; i++)
		{
			// These three queues are excluded by exact, case-sensitive authored name.
			if(allPublicQueues[i].equals("CE_Operations")
					|| allPublicQueues[i].equals("RM_Operations")
					|| allPublicQueues[i].equals("RM_Workflow_Util"))
			{
				//do not add these queues
				continue;
			}
			//otherwise add it to the returnable list
			publicQueues.add(allPublicQueues[i]);
		}

		String[] requestedQueues = new String[publicQueues.size()];
		publicQueues.toArray(requestedQueues);
		domPublicQueues = getQueuesXML(TYPE_PROCESS, requestedQueues);
		setModuleProperty("publicQueues", domPublicQueues);
		return domPublicQueues;
	}

	/**
	 * fetches queue names for the given fetch flag with the session's client locale
	 * cleared, so the authored rather than the localized names are returned
	 */
	private String[] fetchAuthoredQueueNames(int fetchFlag) throws Exception {
		//get the existing VWSession
		VWSession vwSession = getVWSession();

		//get current VWSession client Locale
		Locale currentVWSessionLocale = vwSession.getClientLocale();

		// The client locale is cleared only for this fetch so authored names come back. It is
		// restored afterwards so other calls on the shared session keep their locale.
		vwSession.setClientLocale(null);
		String[] authoredQueueNames;
		try {
			authoredQueueNames = vwSession.fetchQueueNames(fetchFlag);
		}
		finally {
			vwSession.setClientLocale(currentVWSessionLocale);
		}

		return authoredQueueNames;
	}


	private Document getQueuesXML(String type, String[] queues) throws Exception {
		Document domQueuesXML =  WcmXMLUtil.getNewDocument();

		//create infrastructure
		Element nodeRoot = domQueuesXML.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "eProcessRtXML");
		Element nodeQueues = domQueuesXML.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Queues");
		nodeRoot.appendChild(nodeQueues);
        nodeRoot.setAttribute("xmlns", WcmXMLTagsProcessEngine.NAMESPACE_URI);

		domQueuesXML.appendChild(nodeRoot);

        	//check if we have an existing list
		Element nodeQueue = null;

		// Null or empty input still yields a root element with an empty Queues child.
		if (queues == null || queues.length == 0)
			return domQueuesXML;

        	//sort the array
		Arrays.sort(queues);

        	//fetch the local name for each entry
		String queueName = null;

		for (int index = 0; index < queues.length; index++) {
			boolean skipQueue = false;
			queueName = queues[index];
			VWSession vwSession = getVWSession();

			VWQueue queue = vwSession.getQueue(queueName);

			//Don't add the Connector Queues
			if(queue.getIsConnectorQueue())
				continue;

			if(type.equals(TYPE_PROCESS) && (queue.getAuthoredName().compareToIgnoreCase("Conductor") == 0))
				skipQueue = true;

			if(!skipQueue) {
				//add the new user queue
				nodeQueue = domQueuesXML.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Queue");
				// Name carries the authored name and LocalizedName the session-locale name, so
				// callers should key on Name.
				nodeQueue.setAttribute("Name", queue.getAuthoredName());
				nodeQueue.setAttribute("LocalizedName", queue.getName());
				nodeQueue.setAttribute("Type", type);
				nodeQueues.appendChild(nodeQueue);
			}
		}

		return domQueuesXML;
	}


	/**
	*called to obtain a Document containing the contents of a queue.
	*/
	public Object getQueueElements (
		String queueName,
		String queueType,
		int maxCount,
		String[] dataFields,
        boolean refresh
		
		) throws Exception {
		String indexName = null;
		
		// User queues are read in PWDefaultOrder order. Every other queue type uses F_SortRule.
		if (queueType.equals(TYPE_USER)) 
			indexName = "PWDefaultOrder";
		else 
			indexName = "F_SortRule";
				
		return getQueueElements(queueName, queueType, indexName, null, null, maxCount, dataFields, refresh);
	}

	/*
	 * Provider for Process Engine calls made through the module's VWSession: queue metadata, paged
	 * queue queries, session locales and step processor information. Queue query state is kept in
	 * class properties and step processor documents in module properties, so results persist between
	 * calls.
	 */

    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting info related to queue metadata for ProcessEngine
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This method returns the set of field defs for a given queue.
     */
    public VWExposedFieldDefinition[] getQueueFieldDefinitions(String queueName)
        throws Exception
    {
        VWSession vwSession = getVWSession();
        VWQueue vwQueue = vwSession.getQueue(queueName);
        VWQueueDefinition qd = vwQueue.fetchQueueDefinition();
        return qd.getFields();
    }    

    /**
     * This method returns the total queue elements count of a given queue
     */
    public int getTotalQueueElementsCount(String queueName)
        throws Exception
    {
        VWSession vwSession = getVWSession();
        VWQueue vwQueue = vwSession.getQueue(queueName);
        return vwQueue.fetchCount();
    }

    /**
     * This method returns the returned queue elements count from the most recent
     * query of the given queue.
     */
    public int getQueueElementsCount()
        throws Exception
    {
        // -1 means no query is cached yet for the current state.
        int count = -1;
        VWQueueQuery vwQueueQuery = (VWQueueQuery) getClassProperty("queueQuery");
        if(vwQueueQuery != null) {
            count = vwQueueQuery.fetchCount();
        }
        return count;
    }

    /**
     * This method returns the set of queue elements for given query parameters
     */
    public Object getQueueElements(String queueName,
                                    String queueType,
                                    String indexName,
                                    String filter,
                                    Object[] substitutionVars,
                                    int maxCount,
                                    String[] dataFields,
                                    boolean refresh)
        throws Exception
    {
        // A null step name and operator turn the step filter off. This overload is not
        // synchronized itself, but the one it calls is.
        return getQueueElements(queueName, queueType, indexName, filter, 
                substitutionVars, maxCount, dataFields, refresh, null, null);
    }
    
    /**
     * Same paging and caching rules as getQueueElements, but the accepted element XML is kept as
     * text in "queueElementsBuffer". The whole document is reparsed from that text on every call
     * that does not return the cache. Here Name is the passed queue name, and Count is written
     * into the text. This method is not synchronized.
     */
    private Object getQueueElementsBuffer(String queueName,
            String queueType,
            String indexName,
            String filter,
            Object[] substitutionVars,
            int maxCount,
            String[] dataFields,
            boolean refresh,
            String stepName,
            String operator)
    		throws Exception
    {
    	// the cached queue elements document
    	Document domQueueElementsXML = null;
    	boolean filterOnStepName = false;
    	if(stepName != null && stepName.equals("") == false
    			&& operator != null && operator.equals("") == false)
    		filterOnStepName = true;

    	// validate parameters
    	if(queueName == null) {
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidParameterList", "Invalid parameter list.");
    	}

    	// reset queue elements if the queue name has changed since last
    	String lastQueueName = (String) getClassProperty("queueElements.queueName");
    	if(lastQueueName != null && lastQueueName.equals(queueName) == false) {
    		resetClassProperties(true, false);
    	}
    	
    	// existing queue elements count, possibly zero
    	Integer currentCount = (Integer) getClassProperty("queueElementsCount");
    	int totalCount = 0;
    	if(currentCount != null)
    		totalCount = currentCount.intValue();
    	
    	if(!refresh) { // lookup in container if refresh is not requested

    		// LOGIC:
    		// if maxed out, return existing queue elements from container
    		// if not maxed out and the current queue elements count is atleast
    		// the requested max then return queue
    		// elements from the container
    		Boolean maxedOut = (Boolean) getClassProperty("queueElementsMax");

    		if(maxedOut != null && maxedOut.booleanValue() == true) {
    			// for maxed out, return existing queue elements from container
    			domQueueElementsXML = (Document) getClassProperty("queueElements");
    			if(domQueueElementsXML != null)
    				return domQueueElementsXML;
    		}
    		else if(totalCount >= maxCount) {
    			// for existing queue elements count >= max, return queue elements from container
    			domQueueElementsXML = (Document) getClassProperty("queueElements");
    			if(domQueueElementsXML != null)
    				return domQueueElementsXML;
    		}
    	}
    	else { // refresh requested
    		totalCount = 0;
    		// reset queue elements container
    		resetClassProperties(true);
    	}

    	// at this point:
    	// for refresh queue elements are reset
    	// otherwise for existing total queue elements < max, we need to requery/continue query the queue.
    	// so, get the query object from container if it is set for this queue
    	VWQueueQuery vwQueueQuery = (VWQueueQuery) getClassProperty("queueQuery");
    	if(vwQueueQuery == null) {
    		VWSession vwSession = getVWSession();
    		VWQueue vwQueue = vwSession.getQueue(queueName);// get the queue object for the queue name requested

    		Object[] minValue = null;
    		Object[] maxValue = null;
    		int queryflags = 5;
    		int fetchtype = 3;

    		// create a new query object
    		vwQueueQuery = vwQueue.createQuery(indexName, minValue, maxValue, queryflags, filter, substitutionVars, fetchtype);

    		// set the query object in container for future use
    		setClassProperty("queueQuery", vwQueueQuery);
    	}

        StringBuffer sbCurrentQueueElementsXML = (StringBuffer)getClassProperty("queueElementsBuffer");
        if(null == sbCurrentQueueElementsXML) 
        {
        	sbCurrentQueueElementsXML = new StringBuffer(512);
        }

            // retrieve queue elements from queryobj
    	VWQueueElement vwQueueElement = null;
        while(vwQueueQuery.hasNext() && totalCount < maxCount) {
    		vwQueueElement = (VWQueueElement) vwQueueQuery.next();
    		if(vwQueueElement != null
    		    && (!filterOnStepName
    		        || (filterOnStepName && filterOnStepName(vwQueueElement, stepName, operator)))) {
    			StringBuffer sbQueueElementXML = new StringBuffer(512);
    			getVWQueueElementXML(vwQueueElement, sbQueueElementXML, dataFields);
                sbCurrentQueueElementsXML.append(sbQueueElementXML.toString());          

    			totalCount++;
    		}
    	}
    	
    	// since we have appended any new queue elements needed to stringbuffer for existing
    	// existing xml, set the stringbuffer in container, so we can append more next time
    	setClassProperty("queueElementsBuffer", sbCurrentQueueElementsXML);

    	// set the queue elements count in container
    	setClassProperty("queueElementsCount", new Integer(totalCount));
        
    	// The extra 128 characters of capacity cover the fixed wrapper around the cached element
    	// text.
    	StringBuffer sbQueueElementsXML = new StringBuffer(sbCurrentQueueElementsXML.length() + 128);
    	sbQueueElementsXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        .append("<eProcessRtXML ")
        .append(" xmlns=\"")
        .append(WcmXMLTagsProcessEngine.NAMESPACE_URI)
        .append("\">")
        .append("<").append("QueueQueryResult").append(" ")
        .append("ElementType").append("=\"").append("QueueElement").append("\" ")
        .append("Name").append("=\"").append(queueName).append("\" ")
        .append("Type").append("=\"").append(queueType).append("\" ")
        .append("Count").append("=\"").append(Integer.toString(totalCount)).append("\">");
    	// append queue elements xml to result
        sbQueueElementsXML.append(sbCurrentQueueElementsXML.toString());
        sbQueueElementsXML.append("</").append("QueueQueryResult").append("></eProcessRtXML>");        
    	// generate a full document and set in container
    	domQueueElementsXML = getXMLDocument(sbQueueElementsXML.toString());
    	setClassProperty("queueElements", domQueueElementsXML);

    	// remember the queue name and whether the query has no more elements
    	setClassProperty("queueElements.queueName", queueName);
    	if(vwQueueQuery.hasNext() == false)
    		setClassProperty("queueElementsMax", new Boolean(true));
    	else setClassProperty("queueElementsMax", new Boolean(false));

    	return domQueueElementsXML;
    }    

    /**
     * This method returns the set of queue elements for given query parameters
     * additionally supporting filtering by stepName
     */
    public synchronized Object getQueueElements(String queueName,
                                    String queueType,
                                    String indexName,
                                    String filter,
                                    Object[] substitutionVars,
                                    int maxCount,
                                    String[] dataFields,
                                    boolean refresh,
                                    String stepName,
                                    String operator)
        throws Exception
    {
        // Returns the cached result document for this queue, extending it in place. maxCount is
        // the cumulative number of elements wanted, not a page size. A first call with 50 fetches
        // up to 50; a later call with 100 continues the same cached query and appends up to 50
        // more, leaving Count="100". A call with maxCount at or below the cached count returns the
        // cached document unchanged, and that document may hold more than maxCount elements. The
        // method is synchronized because its state lives in shared class properties that are read
        // and written across several steps.
        iaLogger.debug(DebugLevel.MEDIUM, "Getting queue elemens");
        iaLogger.debug(DebugLevel.MEDIUM,  "The queue name is: " + queueName);
        iaLogger.debug(DebugLevel.MEDIUM,  "The refresh is: " + (refresh ? "true" : "false"));
    	
    	// the cached queue elements document
    	Document domQueueElementsXML = null;
    	// The step filter applies only when both stepName and operator are non-empty; otherwise
    	// every non-null element is accepted.
    	boolean filterOnStepName = false;
    	if(stepName != null && stepName.equals("") == false
    			&& operator != null && operator.equals("") == false)
    		filterOnStepName = true;

    	// validate parameters
    	if(queueName == null) {
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidParameterList", "Invalid parameter list.");
    	}

    	// reset queue elements if the queue name has changed since last
    	String lastQueueName = (String) getClassProperty("queueElements.queueName");
    	// Only a change of queue name or refresh=true drops the cached query. A new filter, index,
    	// substitution values or step filter under the same queue name keeps continuing the old
    	// query.
    	if(lastQueueName != null && lastQueueName.equals(queueName) == false) {
    		resetClassProperties(true, false);
    	}
    	
    	// existing queue elements count, possibly zero
    	Integer currentCount = (Integer) getClassProperty("queueElementsCount");
    	int totalCount = 0;
    	if(currentCount != null)
    		totalCount = currentCount.intValue();
    	
    	if(!refresh) { // lookup in container if refresh is not requested

    		// LOGIC:
    		// if maxed out, return existing queue elements from container
    		// if not maxed out and the current queue elements count is atleast
    		// the requested max then return queue
    		// elements from the container
    		Boolean maxedOut = (Boolean) getClassProperty("queueElementsMax");

    		// A maxed-out query has nothing more to give, so the cached document is returned
    		// whatever maxCount is. If the document is missing, control falls through and the
    		// query is continued or created.
    		if(maxedOut != null && maxedOut.booleanValue() == true) {
    			// for maxed out, return existing queue elements from container
    			domQueueElementsXML = (Document) getClassProperty("queueElements");
    			if(domQueueElementsXML != null)
    				return domQueueElementsXML;
    		}
    		else if(totalCount >= maxCount) {
    			// for existing queue elements count >= max, return queue elements from container
    			domQueueElementsXML = (Document) getClassProperty("queueElements");
    			if(domQueueElementsXML != null)
    				return domQueueElementsXML;
    		}
    	}
    	else { // refresh requested
    		// The count is zeroed here as well, because it was read before the reset and the loop
    		// below must start from nothing.
    		totalCount = 0;
    		// reset queue elements container
    		resetClassProperties(true);
    	}

    	// at this point:
    	// for refresh queue elements are reset
    	// otherwise for existing total queue elements < max, we need to requery/continue query the queue.
    	// so, get the query object from container if it is set for this queue
    	VWQueueQuery vwQueueQuery = (VWQueueQuery) getClassProperty("queueQuery");
    	if(vwQueueQuery == null) {
        iaLogger.debug(DebugLevel.MEDIUM, "Get the queue object for the queue name requested since vwQueueQuery == null");
    		VWSession vwSession = getVWSession();
    		VWQueue vwQueue = vwSession.getQueue(queueName);// get the queue object for the queue name requested

    		Object[] minValue = null;
    		Object[] maxValue = null;
    		int queryflags = 5;
    		int fetchtype = 3;

    		// create a new query object
    		vwQueueQuery = vwQueue.createQuery(indexName, minValue, maxValue, queryflags, filter, substitutionVars, fetchtype);

    		// set the query object in container for future use
    		setClassProperty("queueQuery", vwQueueQuery);
    	}

        // A cached document from an earlier call is extended; otherwise a shell holding an empty
        // QueueQueryResult is built. Name is the queue's authored name, LocalizedName is the name
        // passed in, and Count is added after the loop.
        domQueueElementsXML = (Document)getClassProperty("queueElements");
        if(null == domQueueElementsXML) 	
        {
           StringBuffer sbQueueElementsXML = new StringBuffer(256);
           sbQueueElementsXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")        
             .append("<eProcessRtXML xmlns=\"")
             .append(WcmXMLTagsProcessEngine.NAMESPACE_URI)
             .append("\">")
             .append("<").append("QueueQueryResult").append(" ")
               .append("ElementType").append("=\"").append("QueueElement").append("\" ")
               .append("Name").append("=\"").append(vwQueueQuery.getQueue().getAuthoredName()).append("\" ")
               .append("LocalizedName").append("=\"").append(queueName).append("\" ")
               .append("Type").append("=\"").append(queueType).append("\">").append("</")
               .append("QueueQueryResult").append("></eProcessRtXML>");
           domQueueElementsXML = getXMLDocument(sbQueueElementsXML.toString());
        }

           // get the node tree root (i.e. QueueQueryResult)
        Node queueResult = XMLNodeUtil.getChildNode(domQueueElementsXML.getDocumentElement(), "QueueQueryResult");

            // retrieve queue elements from queryobj
    	iaLogger.debug(DebugLevel.HIGH, "Retrieving up to {0} queue elements.", String.valueOf(maxCount));
    	boolean debugEnabled = iaLogger.isEnabledDebug(DebugLevel.HIGH);
    	int filteredCount = 0;
    	// The limit counts accepted elements only. Elements rejected by the step filter, and null
    	// elements, are still consumed from the query, so a later call that continues it never
    	// sees them again.
    	while(vwQueueQuery.hasNext() && totalCount < maxCount) {
    		VWQueueElement vwQueueElement = (VWQueueElement) vwQueueQuery.next();
    		if(vwQueueElement != null) {
    		    if(!filterOnStepName
    		        || filterOnStepName
                        && filterOnStepName(vwQueueElement, stepName, operator)) {
    			getVWQueueElementXML(vwQueueElement, domQueueElementsXML, queueResult, dataFields);
                totalCount++;
                } // else filter failed
                else if(debugEnabled) {
                    // Rejected elements are counted only when HIGH debug is on, for the log below.
                    // For example, 20 accepted and 7 rejected logs "Got 20 ... from 27".
                    filteredCount++;
                }
    		}
    	}

    	if (debugEnabled) {
	    	iaLogger.debug(DebugLevel.HIGH, "Got {0} queue elements to display from {1} retrieved", String.valueOf(totalCount), String.valueOf(totalCount + filteredCount));
    	}

    	// set the queue elements count attribute in xml root
    	((Element)queueResult).setAttribute("Count", Integer.toString(totalCount));

    	// since we have appended any new queue elements needed to xml document for existing
    	// existing xml, set the document in container, so we can append more next time
    	setClassProperty("queueElementsCount", new Integer(totalCount));
    	setClassProperty("queueElements", domQueueElementsXML);

    	// remember the queue name and whether the query has no more elements
    	setClassProperty("queueElements.queueName", queueName);
    	// The loop can stop with elements left because maxCount was reached. Only an exhausted
    	// query is flagged as maxed out, and that flag makes later calls without refresh return
    	// the cache at once.
    	if(vwQueueQuery.hasNext() == false)
    		setClassProperty("queueElementsMax", Boolean.TRUE);
    	else setClassProperty("queueElementsMax", Boolean.FALSE);

        iaLogger.debug(DebugLevel.MEDIUM, "Getting queue elements completed.");
        
    	return domQueueElementsXML;
    }

    /*
     *  Retrieve filter operator & stepName
     *  Return true if string comparison is true on what is being queried
     */
    private boolean filterOnStepNameNEW(VWQueueElement vwQueueElement, String stepName, String operator) throws VWException
    {
       String elementStepName = vwQueueElement.getStepName();
       boolean returnValue = false;
       
        if(operator.equals("contains"))
        {
        	returnValue = (elementStepName.indexOf(stepName) != -1); 
        }
        else if (operator.equalsIgnoreCase("starts with"))
        {
        	returnValue = (elementStepName.startsWith(stepName)); 
        }
        else if ( operator.equalsIgnoreCase("ends with"))
        {
        	returnValue = (elementStepName.endsWith(stepName)); 
        }
        else
        {
            // This variant orders by String.compareTo, which compares UTF-16 code units. So "a" >
            // "B" here (97 > 66), while filterOnStepName ranks "a" below "B". An unrecognised
            // operator leaves returnValue false.
            int compare = elementStepName.compareTo(stepName);
            if (operator.equals("="))
            {
            	returnValue = (compare == 0);
            }
            else if (operator.equals("< or ="))
            {
            	returnValue = (compare <= 0);
            }
            else if (operator.equals("<"))
            {
            	returnValue = (compare < 0);
            }
            else if (operator.equals(">"))
            {
            	returnValue = (compare > 0);
            }
            else if (operator.equals("> or ="))
            {
            	returnValue = (compare >= 0);
            }  
            else if (operator.equals("not ="))
            {
            	returnValue = (compare != 0);
            }
        }

		return returnValue;
    }    
    
    /*
     *  Retrieve filter operator & stepName
     *  Return true if string comparison is true on what is being queried
     *  Handles <=, >= along with <, >, =
     */
    private boolean filterOnStepName(VWQueueElement vwQueueElement, String stepName, String operator) throws VWException {

    	String elementStepName = vwQueueElement.getStepName();
    	// "=" and the two inclusive operators first accept an exact, case-sensitive match. For
    	// "=", nothing below can return true.
    	if(( operator.equals("=")
    			|| operator.equals("< or =")
    			|| operator.equals("> or ="))
    			&& elementStepName.equals(stepName)) {
    		return true;
    	}
    	if(operator.equals(">")
    		|| operator.equals("> or =")) {
    		// For ">" and "> or =", the first differing position decides. If stepName ends first,
    		// the element name is longer and counts as greater. Example: "Step2" > "Step10" holds
    		// because 2 > 1 at the fifth character.
    		for(int i = 0 ; i< elementStepName.length(); i++) {
    			if(stepName.length() <= i)
    				return true;
    			// Characters are compared by Character.getNumericValue, not by character code.
    			// Digits map to 0-9, Latin letters of either case map to 10-35, and characters
    			// with no such value map to -1. So "a" vs "B" compares 10 < 11 and "a" counts as
    			// less, while "step" and "STEP" compare equal at every position.
    			int x = Character.getNumericValue(elementStepName.charAt(i));
    			int y = Character.getNumericValue(stepName.charAt(i));
    			if(x > y)
    				return true;
    			if(x < y)
    				return false;
    		}
    	}
    	if(operator.equals("<")
    		|| operator.equals("< or =")) {
    		// For "<" and "< or =", a stepName that ends first makes the element name greater, so
    		// the result is false. If the element name ends first, it is shorter and counts as
    		// less. If every position matches without the strings being equal, the loop ends
    		// without a result and the method returns false for every ordering operator.
    		for(int i = 0 ; i< elementStepName.length(); i++) {
    			if(stepName.length() <= i)
    				return false;
    			int x = Character.getNumericValue(elementStepName.charAt(i));
    			int y = Character.getNumericValue(stepName.charAt(i));
    			if(x < y)
    				return true;
    			if(x > y)
    				return false;
    		}
    		if(elementStepName.length() < stepName.length())
    			return true;
    	}
    	
    	// "not =" and "contains" test the step name case-sensitively. The operator words "starts
    	// with" and "ends with" are matched ignoring case, but their name tests stay
    	// case-sensitive. An unrecognised operator reaches the final false.
    	if(operator.equals("not =")) 
    	{
    		if (!elementStepName.equals(stepName))
    		{
    			 return true;
    		}
    	}
    	
    	if(operator.equals("contains")) 
    	{
    		if (elementStepName.indexOf(stepName) != -1)
    		{
    			 return true;
    		}
    	}
    	
    	if(operator.equalsIgnoreCase("starts with")) 
    	{
    		if (elementStepName.startsWith(stepName))
    		{
    			 return true;
    		}
    	}    	

    	if(operator.equalsIgnoreCase("ends with")) 
    	{
    		if (elementStepName.endsWith(stepName))
    		{
    			 return true;
    		}
    	}     	

    	return false;    	
    } 

    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting Locale info for VWSession, server, supported, etc.
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This method sets the passed in locale on the VWSession. 
     */
    public void setVWSessionLocale(Locale locale)
        throws Exception
    {
        VWSession vwSession = getVWSession();
        vwSession.setClientLocale(locale);
    }  

    /**
     * This method returns the authored name of the given queue.
     */
    public String getQueueAuthoredName(String queueName)
        throws Exception
    {
        VWSession vwSession = getVWSession();
        VWQueue queue = vwSession.getQueue(queueName);
        return queue.getAuthoredName();
    }

    /**
     * This method returns the queue name for the given authored queue name,
     * looked up without a client locale; empty for a null or blank name.
     */
    public String getQueueLocalizedName(String authoredQueueName)
        throws Exception
    {
        // Names that are blank after trimming count as empty and return "" without touching the
        // session.
        if(authoredQueueName != null && authoredQueueName.trim().length() != 0)
        {
            VWSession vwSession = getVWSession();
            // The session locale is cleared so the authored name is looked up without a client
            // locale. The caller's locale is put back before returning.
            Locale callersLocale = vwSession.getClientLocale();
            vwSession.setClientLocale(null);
            VWQueue queue;
            try {
                queue = vwSession.getQueue(authoredQueueName);
            }
            finally {
                vwSession.setClientLocale(callersLocale);
            }
            return queue.getName();
        }
        return "";
    }

    /*
     *  Returns the current queue name of the work object in the requested locale,
     *  restoring the session locale afterwards.
     */
    private String getVWWorkObjectCurrentQueueName(VWWorkObject vwWorkObject, Locale requestedLocale)
        throws Exception
    {
        // The session's client locale is shared, so the requested locale is applied only around
        // this one call. The previous locale is restored afterwards, even when it was null.
        Locale locale = getVWSession().getClientLocale();
        setVWSessionLocale(requestedLocale);
        String currentQueueName = vwWorkObject.getCurrentQueueName();
        setVWSessionLocale(locale);
        return currentQueueName;
    }

    /*
     *  Returns the map name of the queue element in the requested locale,
     *  restoring the session locale afterwards.
     */
    private String getQueueElementMapName(VWQueueElement vwQueueElement, Locale requestedLocale)
        throws Exception
    {
        // The requested locale applies only to the map name lookup; the session locale is restored
        // right after.
        Locale locale = getVWSession().getClientLocale();
        setVWSessionLocale(requestedLocale);
        String mapName = vwQueueElement.getMapName();
        setVWSessionLocale(locale);
        return mapName;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting info about the actual PE session's connection
    //
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * This method returns the VWUserInfo object for current session identity.
     */
    public VWUserInfo getVWUserInfo()
        throws Exception
    {
        VWSession vwSession = getVWSession();
        return vwSession.fetchCurrentUserInfo();
    }

    /**
     * This method returns the
     * Locale[] of supported locales 
     * from the current PE server.
     */
    public Locale[] getVWSessionSupportedLocales()
        throws Exception
    {
        VWSession vwSession = getVWSession();
        Locale[] locales = vwSession.fetchAvailableLocales();
        return locales;
    } 

    /**
     * This method returns the
     * Locale of the current PE server.
     */
    public Locale getVWSessionServerLocale()
        throws Exception
    {
        VWSession vwSession = getVWSession();
        return vwSession.fetchServerLocale();
    } 

    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting step processor info
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This method returns the step processor info xml, taken from the
     * module cache unless refresh is requested.
     */        
    public Object getStepProcessorInfo(boolean refresh)
        throws Exception
    {
        // get reference to the member doc from container (i.e. cache location)
        Document domStepProcsXML = null;

        // show step procs xml from cache if refresh is false
        if(refresh == false)
        {
            domStepProcsXML = (Document) getModuleProperty("stepProcessorInfos");
            if(domStepProcsXML != null)
                return domStepProcsXML;
        }
 
        // create the empty step procs doc
        domStepProcsXML = WcmXMLUtil.getNewDocument();
        // create the root node with namespace prefix
        Element nodeRoot = domStepProcsXML.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "eProcessRtXML");
        // create prefix -> namespace declaration
        nodeRoot.setAttribute("xmlns", WcmXMLTagsProcessEngine.NAMESPACE_URI);
        // append this element to the document
        domStepProcsXML.appendChild(nodeRoot);
        
        VWSession vwSession = getVWSession();
        VWStepProcessorInfo[] vwStepProcs = vwSession.fetchStepProcessors(10);
        
        // Each processor's own XML block is parsed and copied under the single root, one child per
        // processor. An empty array leaves just the root.
        for(int index = 0; index < vwStepProcs.length; index ++)
        {
            StringBuffer sbStepProcInfoXML = new StringBuffer(128);
            vwStepProcs[index].toXML(sbStepProcInfoXML);

            Document domStepProcInfoXML = getXMLDocument(sbStepProcInfoXML.toString());
            
            Node nodeStepProcInfoXML = domStepProcInfoXML.getDocumentElement();
            // import the node into the result document before appending it
            Node newNode = domStepProcsXML.importNode(nodeStepProcInfoXML, true);
            nodeRoot.appendChild(newNode);
        }
        setModuleProperty("stepProcessorInfos", domStepProcsXML);
        return domStepProcsXML;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // API for getting launch step processor info specifically for a given WF
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     * This fetches the launch step processor info xml, taken from the
     * module cache unless refresh is requested.
     */
    public Object getLaunchProcessorInfo(boolean refresh)
        throws Exception
    {
         Document domLaunchProcsXML = null;

         // show launch procs xml from cache if refresh is false
         if(refresh == false)
         {
            domLaunchProcsXML = (Document) getModuleProperty("lauchProcessorInfos");
            if(domLaunchProcsXML != null)
                return domLaunchProcsXML;
         }

         // create the empty step procs doc
         domLaunchProcsXML = WcmXMLUtil.getNewDocument();
    
         // create the root node with namespace prefix
         Element nodeRoot = domLaunchProcsXML.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "eProcessRtXML");
         // create prefix -> namespace declaration
         nodeRoot.setAttribute("xmlns", WcmXMLTagsProcessEngine.NAMESPACE_URI);
         // append this element to the document
         domLaunchProcsXML.appendChild(nodeRoot);
            
         VWSession vwSession = getVWSession();
         VWStepProcessorInfo[] vwStepProcs = vwSession.fetchStepProcessors(5);
            
         for(int index = 0; index < vwStepProcs.length; index ++)
         {
             StringBuffer sbStepProcInfoXML = new StringBuffer(128);
             vwStepProcs[index].toXML(sbStepProcInfoXML);
    
             Document domStepProcInfoXML = getXMLDocument(sbStepProcInfoXML.toString());
                
             Node nodeStepProcInfoXML = domStepProcInfoXML.getDocumentElement();
             // import the node into the result document before appending it
             Node newNode = domLaunchProcsXML.importNode(nodeStepProcInfoXML, true);
             nodeRoot.appendChild(newNode);
         }
         setModuleProperty("lauchProcessorInfos", domLaunchProcsXML);
         return domLaunchProcsXML;
    }
    
    /**
     * This fetches the step processor info specific to 
     * launching given wf, taken from the module cache unless
     * refresh is requested.
     */
    public Object getLaunchProcessorInfo(String workflowVersion, String objectStoreId, String objectStoreName, String objectId, String verSerId, boolean refresh)
        throws Exception
    {	
    	// validate parameters
    	if(workflowVersion == null) {
    		// workflowVersion is checked before the cache, so null is rejected even when a cached
    		// document exists.
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidParameterList", "Invalid parameter list.");
    	}
    	
        Document domLaunchProcessorInfoXML = null;

        // show launch processor info from cache if refresh is false
        if(refresh == false)
        {
            domLaunchProcessorInfoXML = (Document) getModuleProperty("lauchProcessorInfo" + workflowVersion);
            if(domLaunchProcessorInfoXML != null)
                return domLaunchProcessorInfoXML;
        }

        // make sure the wf version id is still valid
        String updatedWorkflowVersion = transferWorkflowDefinition(workflowVersion, objectStoreId, objectStoreName, objectId, verSerId);
        VWSession vwSession = getVWSession();
            
        // ask the session info about the launch step for the wf version id
        VWStepProcessorInfo vwStepProcessorInfo = vwSession.fetchLaunchStepProcessor(updatedWorkflowVersion);

        // get the step processor info XML from the vw session
        String stepInfoXML = VWXMLUtil.makeXMLBlock(vwStepProcessorInfo);
        domLaunchProcessorInfoXML = getXMLDocument(stepInfoXML);
        // A null document is not cached, so the next call asks the session again.
        if(domLaunchProcessorInfoXML != null)
        {
            setModuleProperty("lauchProcessorInfo" + workflowVersion, domLaunchProcessorInfoXML);
        }

        return domLaunchProcessorInfoXML;
    }
    
    /**
     * Checks that the given wf version id is still valid on the session
     * and returns it.
     */
    private String transferWorkflowDefinition(
        String currentWorkflowVersion,
        String objectStoreId, 
        String objectStoreName, 
        String objectId,
        String verSerId)
        throws Exception
    {
        String returnWorkflowVersion;

        VWSession vwSession = getVWSession();

        // cannot be null
        if (null == currentWorkflowVersion) {
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.WorkflowNotTransfered", 
                "Workflow Definition must be transfered before being launched");
        }
       
        // The version string is returned unchanged only when the session still accepts it.
        // Otherwise a WcmException asks for the definition to be transferred again.
        if (vwSession.checkWorkflowIdentifier(currentWorkflowVersion)) {
            // cached wf id is valid so use it
            returnWorkflowVersion = currentWorkflowVersion;
        } else {                                                  
    		Locale locale= getController().getClientLocale();
    		throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.WorkflowNotTransfered", 
                "Workflow Definition no longer specifies a valid"
                + " vwversion string, please re-transfer workflow"
                + " definition before launching.");
        }

        return returnWorkflowVersion;
    }

	/*
	 * Data provider giving access to Process Engine workflow definitions, step and
	 * roster elements, milestones and subscription expression evaluation.
	 */ 
  
  /**
   * Transfer the workflow definition from the information in the objectStoreName 
   * and documentID into the Process engine. An optional name may be supplied for the 
   * workflow definition.
   * @param workflowName the name to associate with the workflow definition
   * @param objectStoreName the object store name
   * @param documentID the document ID
   * @param verSerId the version series ID, or null to look it up from the document ID
   * @return a new WorkFlo version name
   */
  public String transferWorkflowDefinition(String workflowName, String objectStoreName,
	  String documentID, String verSerId) throws Exception
  {
    // Get a reference to the workflow definition
    VWWorkflowDefinition workflowDef = (VWWorkflowDefinition)getClassProperty("workflowDefinition"+objectStoreName+documentID);
	if (workflowDef == null)
		{
		Locale locale = this.getController().getClientLocale();
		throw new WcmException(locale,"toolkit.WcmEProcessDataProvider.NoWorkflowDefinition","Unable to load Workflow Definition");
		}
    
    // Set the name on the workflow definition (optional)
    if (workflowName != null && workflowName.length() > 0) {
        workflowDef.setName(workflowName);
    }
    
    // Get the associated data provider
    WcmAuthoringDataProvider dataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
    if (dataProvider == null)
      {
      Locale locale = this.getController().getClientLocale();
      throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoDataProvider", "No data provider", getName());
      }
    
	if (verSerId == null)
		verSerId = dataProvider.getVersionSeriesIDFromDocID(objectStoreName, documentID);
    String workFloId = "3:3:" + objectStoreName + ":" + verSerId + ":" + documentID;
    
    // Transfer the workflow definition to the Process Engine
    String version = null;
    VWSession session = this.getVWSession();
    VWTransferResult result = session.transfer(workflowDef, workFloId, false, false);
    if (!result.success()) {
        Locale locale = this.getController().getClientLocale();
        throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.UnableToTransfer", 
            "Unable to transfer Workflow Definition");
    }
    version = result.getVersion();
    
    // Store the new version string on the document and in the cached properties
    dataProvider.setProperty(objectStoreName, documentID, BaseObject.TYPE_DOCUMENT, "VWVersion", version);
    Document objectPropertiesDom = (Document)dataProvider.getWindowProperty("objProps"+objectStoreName+documentID);
    if (objectPropertiesDom != null) {
		WcmXMLProperties xmlProps = WcmXMLProperties.getXMLProperties(objectPropertiesDom);
		
        Element elemProp = xmlProps.getPropertyByName("VWVersion");
        Node value = WcmXMLUtil.getChildNode(elemProp, "value");
        if (value != null){
			WcmXMLUtil.setElementText((Element)value,version);
        }
		else {
			xmlProps.createChildElement(elemProp,"value",version);
        }
    }
    
    // Clear the cached workflow definition and workflow names
    setClassProperty("workflowDefinition" + objectStoreName + documentID, null);
	setClassProperty("workflowNames", null);
    
    // Return the new WorkFlo version
    return version;
  }

  /**
   * Load the workflow definition stored in a document and return its name.
   * @param objectStoreName the object store name in which the object resides
   * @param documentID the ID of the document
   * @param refresh <b>true</b> to refresh, or <b>false</b> to use the cached version of the object
   * @return the name of the workflow definition
   */
  public String getWorkflowDefinition(String objectStoreName, String documentID, boolean refresh) throws Exception
  {
    VWWorkflowDefinition workflowDef = null;
    if (refresh == false) {
        workflowDef = (VWWorkflowDefinition)getClassProperty("workflowDefinition"+objectStoreName+documentID);
    }
    if (workflowDef == null)
      {
      // Download the document through the authoring data provider
      WcmAuthoringDataProvider dataProvider = (WcmAuthoringDataProvider)queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
      if (dataProvider == null)
        {
        Locale locale = this.getController().getClientLocale();
        throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoDataProvider", "No data provider", getName());
        }
      TransportInputStream input = dataProvider.doDownloadDocument(objectStoreName, documentID);
      try {
          workflowDef = VWWorkflowDefinition.read(input);
      }
      finally {
          input.close();
      }
      setClassProperty("workflowDefinition"+objectStoreName+documentID, workflowDef);
      }
    return workflowDef.getName();
  }

  /**
   * Retrieve the workflow definition based on the version from the Process Engine
   * @param versionName the version string
   * @param refresh <b>true</b> to refresh, or <b>false</b> to use the cached version of the object
   * @return the workflow definition
   */
  public VWWorkflowDefinition getWorkflowDefinitionFromProcessEngine(String versionName, boolean refresh) throws Exception
  {
    VWWorkflowDefinition workflowDef = null;
    if (refresh == false) {
        workflowDef = (VWWorkflowDefinition)getClassProperty("workflowDefinition"+versionName);
    }
    if (workflowDef == null)
      {
      VWSession session = this.getVWSession();
      try {
          workflowDef = session.fetchWorkflowDefinition(-1, versionName, true);
          setClassProperty("workflowDefinition"+versionName, workflowDef);
      }
      catch (VWException ve) {
          iaLogger.debug(DebugLevel.HIGH, ve);
          throw ve;
      }
      }
    return workflowDef;
  }

   /**
   * Retrieve an array of workflow names from the Process Engine.
   * @param refresh <b>true</b> to refresh, or <b>false</b> to use the cached version of the object
   * @return the sorted workflow names
   */
  public String[] fetchWorkflowNames(boolean refresh) throws Exception
  {
	String[] names = null;
    if (refresh == false) 
	    names = (String[])getClassProperty("workflowNames");
	if (names == null) {
      VWSession session = this.getVWSession();
      names = session.fetchWorkClassNames(false);
	  Arrays.sort(names);
      setClassProperty("workflowNames", names);
	}
    return names;
  }

  /**
   * Evaluate an expression based on the information provided by the object.
   * @param subscriptionName the name of the subscription
   * @param expression the expression to be evaluated
   * @param objectStoreName the object store in which the object resides
   * @param objectID the ID of the object
   * @param verSerId the version series ID of the document
   * @param objectType the type of object
   */
  public boolean doEvaluateExpression(String subscriptionName, String expression, String objectStoreName, String objectID, String verSerId, int objectType) throws Exception
  {
    boolean result = false;
    
    // Return naive true if the expression is null or empty.
    if (expression == null || expression.length() == 0) {
        return true;
    }
    
    if (this.vwFactory == null) {
        this.vwFactory = VWIDMBaseFactory.instance("WORKPLACE");
    }
    
    if (this.vwFactory != null) {
        IVWIDMFactoryProperties vwFactoryProps = this.vwFactory.getProperties();
        // get the credentials from datastore
        WcmDataStore dataStore = this.getController().getDataStore();
        WcmServerCredentials serverCredentials = (WcmServerCredentials)dataStore.getValue("global.userCredentials");
        if(serverCredentials != null)
        {
            vwFactoryProps.setProperty("Session", serverCredentials.getSession());
            Object item = null;
            if (objectType == BaseObject.TYPE_DOCUMENT)
            {
                item = this.vwFactory.getIDMDocument(objectStoreName, verSerId, objectID);
            }
            else if (objectType == BaseObject.TYPE_FOLDER)
            {
                IVWIDMLibrary library = this.vwFactory.getIDMLibrary(objectStoreName);
                item = library.getFolder(objectID);
            }
            else if (objectType == BaseObject.TYPE_CUSTOMOBJECT)
            {
                IVWIDMLibrary library = this.vwFactory.getIDMLibrary(objectStoreName);
                item = library.getCustomObject(objectID);
            }
            if (item != null)
                {
                try {
                    // Dates in expressions use the ISO 8601 UTC format
                    VWIDMExprParser.setDateTimeMask("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    result = VWIDMExprParser.evaluate(expression, (IVWIDMItem)item);
                }
                catch (Exception e2) {
                    iaLogger.debug(DebugLevel.HIGH, e2);
                    throwWcmException(1, new String[] {subscriptionName, expression});
                }
                }
                else 
                {
                  throwWcmException(2, null);
                }
        }
        else {
          throwWcmException(3, null);
        }
    }
    else {
      throwWcmException(4, null);
    }
                
    return result;
  }
  
  /**
   * Evaluate an expression based on the information provided by the object
   * on the content engine server side.
   * @param subscriptionName the name of the subscription
   * @param wfExpression the WorkFlo expression to be evaluated
   * @param csExpression the Content expression to be evaluated
   * @param objectStoreName the object store name in which the object resides
   * @param objectID the ID of the object
   * @param objectType the type of object
   * @return true if the object meets the expressions, otherwise false
   */
  public boolean doEvaluateSubscriptionExpression(String subscriptionName, String wfExpression, String csExpression, String objectStoreName, String objectID, int objectType) throws Exception
  {
    // Combine data into a final expression string
    String expression = null;
    if (wfExpression != null && wfExpression.length() > 0) {
        expression = wfExpression;
    }
    if (csExpression != null && csExpression.length() > 0) {
        if (expression != null) {
            expression = "(" + expression + ") and (" + csExpression + ")";
        }
        else {
            expression = csExpression;
        }
    }
    if (expression == null) {
        return true;
    }
    // Wrap the combined expression in parentheses.
    expression = "(" + expression + ")";
    
    boolean isMatch = false;
    
    // Craft an ad-hoc query to see if this expression matches the object
    String fromClause = null;
    if (objectType == BaseObject.TYPE_DOCUMENT) {
        fromClause = " FROM document ";
    }
    else if (objectType == BaseObject.TYPE_FOLDER) {
        fromClause = " FROM folder ";
    }
    else if (objectType == BaseObject.TYPE_CUSTOMOBJECT) {
        fromClause = " FROM customobject ";
    }
    else {
        Locale locale = this.getController().getClientLocale();
        throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InValidObjectTYpe", "Failed to evaluate expression, invalid object type.");
    }
    StringBuffer buf = new StringBuffer();
    buf.append("<request>\n");
    buf.append("<objectstores>\n");
    buf.append("<objectstore id='" + replaceQuotes(WcmXMLUtil.encodeForXML(String.valueOf(objectStoreName)), "&apos;") + "'/>\n");
    buf.append("</objectstores>\n");
    buf.append("<querystatement >\n");
    String withClause = " and This = object('" + WcmXMLUtil.encodeForXML(replaceQuotes(objectID, "''")) + "') ";
    buf.append("SELECT Id " + fromClause + "WHERE (" + WcmXMLUtil.encodeForXML(expression) + withClause + ")");
    buf.append("</querystatement>\n");
    buf.append("<options objectasid='false' />\n");
    buf.append("</request>");
    
    // Execute the search (use the right object type for correct metadata lookup)
    WcmDataStore ds = this.getController().getDataStore();
    WcmServerCredentials credentials = (WcmServerCredentials)ds.getValue("global.userCredentials");
    Search search = ObjectFactory.getSearch(credentials.getSession());
    BaseObjects result = search.singleObjectTypeExecute(buf.toString(), objectType);
    if (result != null && result.size() > 0) {
        isMatch = true;
    }
    return isMatch;
  }

  /**
   * Replaces every single quote in a value with the given replacement text.
   */
  private static String replaceQuotes(String value, String replacement)
  {
    String text = String.valueOf(value);
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if (c == '\'')
            sb.append(replacement);
        else
            sb.append(c);
    }
    return sb.toString();
  }
  
  /**
   * Obtain the isolated region number of the current session.
   * @return the isolated region, or -1 if there is no session
   */
  public int getIsolatedRegion() throws Exception
  {
    int ir = -1;
    
    // Get the current component integrator session
    VWSession session = this.getVWSession();
    if (session != null) {
        ir = session.getIsolatedRegion();
    }
    
    return ir;
  }
  
  /**
   * Gets milestones as a DOM Document.
   *
   * <p>The milestones are read from the process of the step element
   * and cached in the step element state.
   *
   * @param queueName queue from which to fetch step
   * @param wobNum corresponding work object's number
   * @param level desired milestone level
   * @param lastOnly <b>true</b> to get only the last milestone
   * @param reachedOnly <b>true</b> to get only the milestones that are reached
   * @param refresh <b>false</b> to use cached version, if possible.
   * <b>true</b> to fetch the milestones from the server.
   * @return Milestones as an XML object.
   */
  public Object getMilestones(String queueName, String wobNum,
                       int level, boolean lastOnly, boolean reachedOnly,
                       boolean refresh) throws Exception
  {
    VWStepElement stepElement;

    WcmStepElementState stepState = getStepElementState();
    IVWtoXML[] milestones = null;
    Document MileStonesXML = null;
    
    if(queueName == null || queueName.length() == 0 || wobNum == null || wobNum.length() == 0){

        // No work item given: return an empty milestone document
        milestones = new IVWtoXML[0];
   
    }else {
        if (!refresh)
            {
            MileStonesXML = (Document)stepState.getValue("milestones");
            if (MileStonesXML != null)
                return MileStonesXML;
           }
        
        // Retrieve the VW Step Element
        stepElement = getStepElementInternal(queueName, wobNum, false, false);
        VWProcess process = stepElement.fetchProcess();
        if (process == null) {
            Locale locale = this.getController().getClientLocale();        
            throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.WorkflowProcessIsNull", "Workflow process is null.");
        }

        // Retrieve the milestones
        milestones = process.fetchFilteredWorkflowMilestones(level, lastOnly, reachedOnly);
    }
 
    String xml = VWXMLUtil.makeXMLBlock(milestones, "Milestones");
    MileStonesXML = getXMLDocument(xml);

    // Cache and return milestone document
    stepState.setValue("milestones", MileStonesXML);
    return MileStonesXML;
  }

  /**
   * Gets milestones from roster as a DOM Document.
   *
   * <p>The milestones are read from the process of the roster element.
   * If the roster element holds no process, the process is fetched from
   * the Process Engine.
   *
   * @param queueName queue from which to fetch step
   * @param wobNum corresponding work object's number
   * @param level desired milestone level
   * @param lastOnly <b>true</b> to get only the last milestone
   * @param reachedOnly <b>true</b> to get only the milestones that are reached
   * @param refresh not used
   * @return Milestones as an XML object.
   */
  public Object getMilestonesFromRoster(String queueName, String wobNum,
                       int level, boolean lastOnly, boolean reachedOnly,
                       boolean refresh) throws Exception
  {
    
    IVWtoXML[] milestones = null;
    Document MileStonesXML = null;
    
    if((queueName == null || queueName.length() == 0) && (wobNum == null || wobNum.length() == 0)){
        // No work item given: return an empty milestone document
        milestones = new IVWtoXML[0];
    }else {
        
        // Retrieve the VW Roster Element
        VWRosterElement rosterElement = getRosterElementInternal(queueName, wobNum, false, false);
        VWProcess process = rosterElement.getProcess();
        
        if (process == null) {
            process = fetchProcess(rosterElement);
            if (process == null) {
              Locale locale = this.getController().getClientLocale();        
              throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.WorkflowProcessIsNull", "Workflow process is null.");
            }
        }
        
        // Retrieve the milestones
        milestones = process.fetchFilteredWorkflowMilestones(level, lastOnly, reachedOnly);
    }   
    String xml = VWXMLUtil.makeXMLBlock(milestones, "Milestones");
    MileStonesXML = getXMLDocument(xml);

    // Return milestone document
    return MileStonesXML;
  }

  /**
   * Fetches the process of a roster element from the Process Engine,
   * resolving the work class and work space IDs from its fields.
   * @return the process, or null if it could not be fetched
   */
  private VWProcess fetchProcess(VWRosterElement rosterElement)throws Exception {
        try {
            VWSession session = getVWSession();
                            
            int waId = 0;
            if (rosterElement.hasFieldName("F_WorkClassId")) {
            waId = ((Integer)rosterElement.getFieldValue("F_WorkClassId")).intValue();
            }                             
            else if (rosterElement.hasFieldName("*F_WorkClassId")) {
            waId = ((Integer)rosterElement.getFieldValue("*F_WorkClassId")).intValue();                       
            }
            
            int wsId = -1;
            if (rosterElement.hasFieldName("F_WorkSpaceId")) {
            wsId = ((Integer)rosterElement.getFieldValue("F_WorkSpaceId")).intValue();
            }
            else if (rosterElement.hasFieldName("*F_WorkSpaceId")) {
            wsId = ((Integer)rosterElement.getFieldValue("*F_WorkSpaceId")).intValue();
            }
            else {
            VWWorkflowDefinition def = session.fetchWorkflowDefinition(
                           wsId, session.convertIdToClassName(waId,false), false);
            if (def != null) {
                wsId = def.getRuntimeId().getWorkSpaceId();
            }
            else {
                VWInstructionElement instr = rosterElement.fetchInstructionElement(false, false);
                if (instr != null) {
                    if (instr.hasFieldName("F_WorkSpaceId")) {
                        wsId = ((Integer)instr.getFieldValue("F_WorkSpaceId")).intValue();
                    }
                    else if (instr.hasFieldName("*F_WorkSpaceId")) {
                        wsId = ((Integer)instr.getFieldValue("*F_WorkSpaceId")).intValue();                   
                    }
                }
            }            
            }
            return session.fetchProcess(wsId, waId, rosterElement.getWorkflowNumber());
        } catch (Exception e) {
            return null;
        }
  }

  /**
   * Gets milestones as a DOM Document.
   *
   * <p>The milestones are read from the process identified by the
   * work space id, work class id and workflow number.
   *
   * @param workSpaceId work space id
   * @param workClassId the given work class id
   * @param workflowNumber workflow number
   * @param level desired milestone level
   * @param lastOnly <b>true</b> to get only the last milestone
   * @param reachedOnly <b>true</b> to get only the milestones that are reached
   * @return Milestones as an XML object.
   */
  public Object getMilestones(int workSpaceId,int workClassId, String workflowNumber,
                       int level, boolean lastOnly, boolean reachedOnly) throws Exception
  {
    
    IVWtoXML[] milestones = null;
    Document MileStonesXML = null;
    
     // Retrieve the VW Process
     VWSession session = this.getVWSession();  
     VWProcess process = session.fetchProcess(workSpaceId, workClassId, workflowNumber);        
     
        
     if (process == null) {
       Locale locale = this.getController().getClientLocale();        
       throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.WorkflowProcessIsNull", "Workflow process is null.");
     }
        
     // Retrieve the milestones
     milestones = process.fetchFilteredWorkflowMilestones(level, lastOnly, reachedOnly);
      
     String xml = VWXMLUtil.makeXMLBlock(milestones, "Milestones");
     MileStonesXML = getXMLDocument(xml);
    
     return MileStonesXML;
  }
  
  
  /**
   * Gets the stepElement of a VW queue element.
   *
   * <p>This method accesses the stepElement of the specified VW queue
   * element.  If the step element has been viewed before, it returns
   * a cached copy.  If the step element has never been viewed before,
   * then it returns a copy from the server.  The returned DOM
   * document also contains other attributes information from the
   * queue element and the work object.
   *
   * @param queueName queue element's queueName
   * @param wobNum work object number
   * @param refresh flag whether <em>fetch</em> someting from the data
   * server or <em>get</em> from the client cached.
   * @param lockItem flag whether <em>lock</em> step element when
   * retrieving or not.
   * @return stepelementXML - VW queue element's content as well as
   * work object's level -1 attributes as a Document object.
   */
  public Object getStepElement(String queueName, String wobNum, boolean refresh, boolean lockItem) throws Exception { 
    WcmStepElementState stepState = getStepElementState();
	String lastWobNum=stepState.getWorkObjectNumber();
	if((lastWobNum!=null)&&(!(lastWobNum.equals(wobNum))))
	{
  	  stepState.clearData();
  	}
    stepState.setWorkObjectNumber(wobNum);
  
    Document stepElementXML = null;
    
    if (refresh == false)
      stepElementXML = stepState.getStepElementXML();
    if (stepElementXML != null)
      return stepElementXML;
    
    // Load the step element from the server and cache its XML
    VWStepElement stepElement = getStepElementInternal(queueName, wobNum, lockItem, refresh);
    stepElementXML = getStepElementXMLDocument(stepElement);
		stepState.setStepElementXML(stepElementXML);
    return stepElementXML;
  }
  
  /**
   * Gets a VW roster element as a DOM Document.
   *
   * <p>The roster element is always read from the server. If no queue
   * name is given, the step name and current queue name of the work
   * object are added to the document.
   *
   * @param queueName roster element's queueName
   * @param wobNum work object number
   * @param refresh flag whether <em>fetch</em> someting from the data
   * server or <em>get</em> from the client cached.
   * @param lockItem flag whether <em>lock</em> the element when
   * retrieving or not.
   * @return VW Roster element's content as a Document object.
   */
  public Object getRosterElement(String queueName, String wobNum, boolean refresh, boolean lockItem) throws Exception {
    Document rosterElementXML = null;
    
    // Retrieve the VW Roster Element
    VWRosterElement rosterElement = getRosterElementInternal(queueName, wobNum, lockItem, refresh);
    String xml = VWXMLUtil.makeXMLBlock(rosterElement);
    
    rosterElementXML = getXMLDocument(xml);
    
    // Add the stepName and currentQueueName attributes if no queueName is provided.
    if( queueName==null||queueName.length()==0 ){
        String stepName = getStepNameFromRosterElementInternal(rosterElement);
        setAttNameByAttValue(rosterElementXML, "RosterElement", "StepName", stepName);
        String currentQueueName = getQueueNameFromRosterElementInternal(rosterElement);
        setAttNameByAttValue(rosterElementXML, "RosterElement", "CurrentQueueName", currentQueueName);
    }
    
    return rosterElementXML;
  }

  /**
   *  This internal method could be used to initialize the stepName attribute
   *  of the RosterElement DOM document.
   *  @param  rosterElement roster element holding the target work object
   *  @return stepName a String object
   *  @exception Exception error handler
   */
  public String getStepNameFromRosterElementInternal(VWRosterElement rosterElement)
    throws Exception
  {
    String stepName = null;
  
    VWProcess process = null;
    if( rosterElement!=null ){
      process = rosterElement.getProcess();
    }
    if( process!=null ){
      while( process.hasNext() ){
         VWWorkObject workObject = process.next();
         if( workObject!=null&&!(workObject.getIsTracker()) ){
           String tempStepName = workObject.getStepName();
           stepName = ( stepName==null||tempStepName==null ) ? tempStepName : stepName + ", " + tempStepName;
         }
      }
    }
    if(stepName==null || stepName.length()==0)
      stepName = wsUnavailable.toString();
    return stepName;
  }

  /**
   *  This internal method could be used to initialize the currentQueueName attribute
   *  of the RosterElement DOM document.
   *  @param  rosterElement roster element holding the target work object
   *  @return currentQueueName a String object
   *  @exception Exception error handler
   */
  public String getQueueNameFromRosterElementInternal(VWRosterElement rosterElement)
    throws Exception
  {
    String queueName = null;
  
    VWWorkObject workObject = rosterElement.fetchWorkObject(false, false);
    if( workObject!=null ){
      queueName = workObject.getCurrentQueueName();
    }
    return queueName;
  }

  /**
   * Gets the stepElement of a VW queue element.
   *
   * <p>This method accesses the stepElement of the specified VW queue
   * element.  If the step element has been viewed before, it returns
   * a cached copy.  If the step element has never been viewed before,
   * then it returns a copy from the server.  The returned DOM
   * document also contains other attributes information from the
   * queue element and the work object.
   *
   * @param queueName queue element's queueName
   * @param wobNum work object number
   * @param refresh flag whether <em>fetch</em> someting from the data
   * server or <em>get</em> from the client cached.
   * @return stepelementXML - VW queue element's content as well as
   * work object's level -1 attributes as a Document object.
   */
  public Object getStepElement(String queueName, String wobNum, boolean refresh) throws Exception { 
    return getStepElement(queueName, wobNum, refresh, true);
  }
  
  /**
   * Gets the stepElement of the current VW queue element.
   *
   * <p>This method returns the step element that was previously loaded
   * into the step element state. If there is none, an error is thrown.
   * With refresh the XML is rebuilt from the loaded step element,
   * otherwise the cached XML is returned.
   *
   * @param refresh flag whether to rebuild the XML from the step element
   * or <em>get</em> it from the cache.
   * @return stepelementXML VW queue element's content as well as
   * work object's level -1 attributes, formatted as a XML document.
   */
  public Object getStepElement(boolean refresh) throws Exception { 
    Object stepElmXML = null;
    // Only works if a step element has already been loaded into the data provider.
    WcmStepElementState stepElementState = getStepElementState();
    if (refresh)
      {
      VWStepElement vwStepElement = stepElementState.getVWStepElement();
      stepElmXML = getStepElementXMLDocument(vwStepElement);
      }
    else
      stepElmXML = stepElementState.getStepElementXML();
    
    // No step element XML means the step element has been processed
    if (stepElmXML == null)
      {
        Locale locale = this.getController().getClientLocale();
        throw new WcmException(locale,"toolkit.WcmEProcessDataProvider.StepProcessed","Step element has been processed.");
      }
      
    return stepElmXML;
  }

	/*
	 * Builds process-engine data as XML DOM documents for the client and caches each result, either in
	 * the step element state or as a module property. A cached result is returned until a caller
	 * passes refresh=true.
	 */

/**
 * Returns the completed participant history of one step element as a StepHistory document, for one
 * map or, with the localized "[ALL]" name, for every map. The cache entry is only "stepHistory"
 * within the step element state. A cached document is therefore returned for any queueName, wobNum
 * or mapName unless refresh is true.
 */
public Object getStepHistory(String queueName, String wobNum, String mapName,
                                 boolean refresh)
        throws Exception
    {
        WcmStepElementState stepElementState = getStepElementState();
        Document domStepHistoryXML = null;
        VWStepElement vwStepElement = null;
        if (!refresh)
        {
            // Attempt to get the participant history from the DTE state
            // pool.
            domStepHistoryXML = (Document) stepElementState.getValue("stepHistory");
            if (domStepHistoryXML != null)
            {
                return domStepHistoryXML;
            }
        }

        vwStepElement = getStepElementInternal(queueName, wobNum, false, false);
        if (vwStepElement == null)
        {
            Locale locale = this.getController().getClientLocale();
            throw new WcmException(locale,
                                   "toolkit.WcmEProcessDataProvider.NoStepElementRetrieved",
                                   "Step Element has not been retrieved.");
        }

        // Get workflow definition from the step and obtain the map ID
        // from the map name.
        VWProcess vwProcess = vwStepElement.fetchProcess();
        VWWorkflowDefinition workflowDefinition = vwProcess.fetchWorkflowDefinition(false);
        VWMapDefinition[] maps = workflowDefinition.getMaps();
        int[] mapIds = null;
        if (maps != null && maps.length > 0)
        {
            // The "[ALL]" text is localized, so it matches the first entry from fetchMapNames only
            // when both calls use the same client locale. mapName must not be null.
            if (mapName.equals(wsAllMaps.toString(this.getController().getClientLocale())))
            {
                if (maps.length > 0)
                {
                    mapIds = new int[maps.length];
                    for (int i = 0; i < maps.length; i++)
                    {
                        VWMapDefinition map =
                            workflowDefinition.getMap(maps[i].getName());
                        mapIds[i] = map.getMapId();                          
                    }
                }
            }
            else
            {
                mapIds = new int[1];
                VWMapDefinition map =
                    workflowDefinition.getMap(mapName);
                mapIds[0] = map.getMapId();
            }
            
        }


        StringBuffer participantHistoryXML = new StringBuffer(1024);
        // For each mapId, obtain the step history
        for (int i = 0; i < mapIds.length; i++)
        {
            StringBuffer stepHistoryForMapXML = new StringBuffer(1024);
            getStepHistoryForMap(vwStepElement, mapIds[i], stepHistoryForMapXML);
            participantHistoryXML.append(stepHistoryForMapXML.toString());
        }

        // When no map produced any history, the document stays null and null is stored. The cache
        // check above treats null as a miss, so an empty result is fetched again on the next call.
        if (participantHistoryXML.length() > 0)
        {
            // The extra 128 characters cover the XML declaration and the wrapper tags around the
            // history.
            StringBuffer stepHistoryXML = new StringBuffer(participantHistoryXML.length() + 128);
            stepHistoryXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<eProcessRtXML  xmlns=\"")
                .append(WcmXMLTagsProcessEngine.NAMESPACE_URI)
                .append("\">")

                .append("<").append("StepHistory").append(">")

                .append(participantHistoryXML.toString())

                .append("</").append("StepHistory").append(">")
                .append("</eProcessRtXML>");
            domStepHistoryXML = getXMLDocument(stepHistoryXML.toString());
        }


        stepElementState.setValue("stepHistory", domStepHistoryXML);
        return domStepHistoryXML;
    }

    
       
    /**
     * Appends the XML of every completed participant entry of one map to buffer. Compound steps,
     * incomplete work objects and null entries are skipped. A map with no workflow history appends
     * nothing.
     */
    private void getStepHistoryForMap (VWStepElement vwStepElement, int instructionSheetId,
                                       StringBuffer buffer)
        throws Exception
    {
        VWProcess vwProcess = vwStepElement.fetchProcess();
        VWWorkflowHistory vwWorkflowHistory =
            vwProcess.fetchWorkflowHistory(instructionSheetId);
        if (vwWorkflowHistory == null)
            return;
        
        VWStepHistory vwStepHistory = null;
        VWStepOccurrenceHistory vwStepOccuranceHistory = null;
        VWStepWorkObjectHistory vwStepWorkObjectHistory = null;
        VWParticipantHistory vwParticipantHistory = null;


        while (vwWorkflowHistory.hasNext())
        {
            vwStepHistory = vwWorkflowHistory.next();
            // Skip compound steps
            if (vwStepHistory == null ||
                vwStepHistory.isCompoundStep())
            {
                continue;
            }

            int occurrence = 0;
            // Each history object is reset before it is walked, so iteration always starts at its
            // first entry.
            vwStepHistory.resetFetch();
            while (vwStepHistory.hasNext())
            {
                // The step name is read from the step history, so all occurrences of that step
                // share it.
                String stepName = vwStepHistory.getStepName();

                vwStepOccuranceHistory = vwStepHistory.next();
                if (vwStepOccuranceHistory == null)
                    continue;
                // Only non-null occurrences are counted. The second real occurrence of a step is
                // passed as 2, even if a null entry came between.
                occurrence++;    // counting starts from 1 (instead of 0)!

                vwStepOccuranceHistory.resetFetch();
                while (vwStepOccuranceHistory.hasNext())
                {
                    vwStepWorkObjectHistory =
                        vwStepOccuranceHistory.next();
                    // Participant entries are read only from work objects marked completed.
                    if (vwStepWorkObjectHistory != null &&
                        vwStepWorkObjectHistory.getIsCompleted())
                    {
                        vwStepWorkObjectHistory.resetFetch();
                        while (vwStepWorkObjectHistory.hasNext())
                        {
                            vwParticipantHistory =
                                vwStepWorkObjectHistory.next();
                            // Only completed participant entries (status 2)
                            if (vwParticipantHistory != null &&
                                vwParticipantHistory.getStepStatus() == 2)
                            {
                                getVWParticipantHistoryXML(vwParticipantHistory,
                                                           stepName, occurrence,
                                                           buffer);
                            }
                        }
                    }
                }
            }
        }
    } 
    
    /**
     * Builds a RosterQueryResult of the workflows the current user launched, one RosterElement per
     * workflow number, sorted by subject. This method shares the "launchedWorkflows" property with
     * getLaunchedWorkflows. A cached document from either method is returned here, whatever
     * containsMilestones is.
     */
    public Object getLaunchedWorkflowsEx(boolean containsMilestones, boolean refresh) throws Exception
    {
        Document domLaunchedWorkflowsXML = null;     
        int maxSubjectLength = 0;
        

        if (!refresh)
        {
            // Attempt to get the launched worflows from the DTE module
            // pool.
            domLaunchedWorkflowsXML = (Document) getModuleProperty("launchedWorkflows");
            if (domLaunchedWorkflowsXML != null)
            {
                return domLaunchedWorkflowsXML;
            }
        }


        domLaunchedWorkflowsXML = WcmXMLUtil.getNewDocument();
        Element rootNode = domLaunchedWorkflowsXML.
            createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                            "eProcessRtXML");
        // createElementNS adds no xmlns attribute to the DOM, so the default namespace declaration
        // is set explicitly.
        rootNode.setAttribute("xmlns",
                              WcmXMLTagsProcessEngine.NAMESPACE_URI);

        Element workObjectsNode = domLaunchedWorkflowsXML.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                                   "RosterQueryResult");
        
        workObjectsNode.setAttribute("ElementType", "RosterElement");

        rootNode.appendChild(workObjectsNode);
        domLaunchedWorkflowsXML.appendChild(rootNode);
        
        VWSession vwSession = getVWSession();
        
        VWParticipant vwParticipant = vwSession.fetchCurrentUserInfo().getNamePx();
        // The early returns give a root with an empty RosterQueryResult and no Count attribute.
        // Nothing is cached in that case.
        if (vwParticipant == null)
            return domLaunchedWorkflowsXML;
        
        // Compute the param query.
        String userId = Long.toString(vwParticipant.getUserId());

        String[] rosterNames = vwSession.fetchRosterNames(false);
        if( (rosterNames==null) || rosterNames.length == 0 )  
        return domLaunchedWorkflowsXML;

        //obtain the work object number of each element
        VWWorkObject vwWorkObject = null;
        Hashtable workObjectList = new Hashtable();
        String workflowNumber = null;
               
        // A work object is skipped when its current queue name starts with any of these names.
        // This is a prefix match, so "Q" also excludes "Q2".
        String[] systemQueueName = vwSession.fetchQueueNames(4);
        for (int i=0;i<rosterNames.length;i++)
        {	
            VWRoster vwRoster = vwSession.getRoster(rosterNames[i]);
            try
            {
                // Only elements originated by the current user's id with F_TrackerStatus=0 are
                // returned. Results are cast to VWWorkObject below, so the query must yield work
                // objects.
                VWRosterQuery query = vwRoster.createQuery(null, null, null, 0,
                                                                  new StringBuffer().append(
                                                                            "F_Originator=").append(userId).
                                                                            append(" and F_TrackerStatus=0").toString(),
                                                                  null, 1);

                if(query!=null)
                {
                    while (query.hasNext() ) 
                    {
                        vwWorkObject = (VWWorkObject)query.next();
                        boolean isSystemQueue=false;
    					String queueName=vwWorkObject.getCurrentQueueName();

                        for(int j=0;j<systemQueueName.length;j++)
    					{
    						if (queueName.startsWith(systemQueueName[j]))
                            {
    							isSystemQueue=true;
                                break;
                            }
    					} 					

                        if (isSystemQueue) {
                            continue;
                        }

                        // Filter out workflows which DO NOT have 'Milestones' if required                          
                        if(containsMilestones)
                        {
                            try
                            {
                                // A workflow is kept only when F_MinMilestone is an Integer of at
                                // least 1. A missing field or a value of another type throws and
                                // the work object is skipped.
                                Integer milestoneLevel = (Integer) vwWorkObject.getFieldValue("F_MinMilestone");
                                if(milestoneLevel == null || milestoneLevel.intValue() < 1)
                                    continue;
                            }
                            catch(Exception e)
                            {
                                // Try to get 'Milestone Level' field but it does not exist.
                                //  In this case just ignore this work object.
                                iaLogger.debug(DebugLevel.HIGH, e);
                                continue;
                            }
                        }             
                        
                        // no duplicate work flow in the list.
                        workflowNumber=vwWorkObject.getWorkflowNumber();				
                        // The first work object seen for a workflow number is kept, across all
                        // rosters. Later ones are dropped.
                        if(!workObjectList.containsKey(workflowNumber))
                        {
                              workObjectList.put(workflowNumber,vwWorkObject); 								
                        }
			        }	
                }
            }

	        catch (VWException ex)
	        {
		        String exKey = ex.getKey();
		        System.out.println(rosterNames[i]+": "+ex.getLocalizedMessage()+ ", Key="+exKey);

		        // A failed fetch skips only this roster. Any other VWException aborts the whole
		        // call.
		        if (exKey.equals("vw.server.QueryFetchFailed"))
		        {
			        continue;
		        }
		        WcmException wcmexc = new WcmException(null, ex.getLocalizedMessage());
		        wcmexc.setTargetException(ex);
		        throw wcmexc;
	        }
        }

        OptimizedDateFormat sdf = new OptimizedDateFormat(
                                                         "yyyyMMdd'T'HHmmss'Z'");

        String valueXPath;
        int totalCount = 0;
        // Hashtable enumeration order is unspecified, which is why each node is placed by subject
        // below.
        for (Enumeration workObjects = workObjectList.elements(); workObjects.hasMoreElements();) 
        {
            vwWorkObject = (VWWorkObject)workObjects.nextElement();
            Element workObjectNode = domLaunchedWorkflowsXML.
                                        createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                        "RosterElement");
            workObjectNode.setAttribute("Name",vwWorkObject.getRosterName());								
            workObjectNode.setAttribute("QueueName",vwWorkObject.getCurrentQueueName());                                                                       
            workObjectNode.setAttribute("MapName", "LaunchedWorkflow");

            VWStepElement vwStepElement = vwWorkObject.fetchStepElement();
            if (vwStepElement != null)
            {
                workObjectNode.setAttribute("StepName", vwStepElement.getStepName());
                boolean bCanViewStatus = vwStepElement.getCanViewStatus();
                if (bCanViewStatus)
                {
                    workObjectNode.setAttribute(
                        "CanViewStatus",
                                                "true");
                }
                else
                {
                    workObjectNode.setAttribute(
                        "CanViewStatus",
                                                "false");
                }
            }
            
            // Create fields node
            Element fieldsNode = domLaunchedWorkflowsXML.
                                                createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                                                "Fields");
            
            // Workflownumber
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_WorkFlowNumber",
                                                   vwWorkObject.getWorkflowNumber(),
                                                   null));

            // Launch Date
            Date launchDate = vwWorkObject.getLaunchDate();
            // The pattern writes a literal 'Z', so the date must be formatted in GMT. A launch at
            // 14:05:09 GMT ends in "T140509Z".
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            String launchedDate = sdf.format(launchDate);
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_EnqueueTime",
                                                   launchedDate,
                                                   "time"));

            String subject = vwWorkObject.getSubject();
            if(subject==null || subject.length()==0)
            {
                subject = wsUndefinedSubject.toString(getController().getClientLocale());
            }
            if (subject.length() > maxSubjectLength)
            {
                maxSubjectLength = subject.length();
            }
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_Subject", subject,
                                                   "string"));

            String wobNumber = vwWorkObject.getWorkObjectNumber();
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_WobNum", wobNumber,
                                                   "string"));
            workObjectNode.appendChild(fieldsNode);

            // Insert the node sorted by subject
            int length = workObjectsNode.getChildNodes().getLength();
            // workObjectsNode has only RosterElement children, so length is the number already
            // placed.
            if(length!=0)
            {
                boolean nodeAdded = false;
                // The new node is not yet in the document, so these values are the subjects
                // already placed, in their sorted document order.
                valueXPath = "//ep:Field[@Name='F_Subject']/ep:Values/ep:Value";
                NodeList nodesChild = getNodeListNS(domLaunchedWorkflowsXML, valueXPath);
                int index = 0;
                while (index < length)
                {
                    Node nodeValue = nodesChild.item(index);
                    String name = nodeValue.getFirstChild().getNodeValue();
                    // This insertion sort ignores case. An equal subject goes after the existing
                    // ones, so earlier nodes keep their order. With "alpha" and "Delta" placed,
                    // "beta" goes before "Delta".
                    if(name.compareToIgnoreCase(subject) > 0)
                    {
                        Node nodeParent = nodeValue.getParentNode();
                        // The walk goes from Value to Values, then Field, Fields and
                        // RosterElement, the child of workObjectsNode to insert before.
                        for(int i = 0; i < 3; i++)
                            nodeParent = nodeParent.getParentNode();
                        workObjectsNode.insertBefore(workObjectNode, nodeParent);
                        nodeAdded = true;
                        break;
                    }
                    index++;
                }
                if(!nodeAdded)
                    workObjectsNode.appendChild(workObjectNode);
            }
            else
            {
                workObjectsNode.appendChild(workObjectNode);
            }
            totalCount++;
        }
        // Count is the number of RosterElement nodes written.
        workObjectsNode.setAttribute("Count", String.valueOf(totalCount));

        setModuleProperty("launchedWorkflows", domLaunchedWorkflowsXML);
        return domLaunchedWorkflowsXML;

    } 
    
   
    /**
     * Builds a RosterQueryResult of the user's launched workflows, capped at maxQueryCount
     * distinct workflow numbers across rosters. Nodes follow Hashtable order, not subject order.
     * The result and its count are cached as module properties.
     */
    public Object getLaunchedWorkflows(int maxQueryCount,
                                       boolean showStepNameColumn,
                                       boolean containsMilestones,
                                       boolean refresh)
        throws Exception
    {
        Document domLaunchedWorkflowsXML = null;

        if (!refresh)
        {
            // Attempt to get the launched worflows from the DTE module
            // pool.
            domLaunchedWorkflowsXML = (Document) getModuleProperty("launchedWorkflows");
            if (domLaunchedWorkflowsXML != null)
            {
                return domLaunchedWorkflowsXML;
            }
        }


        domLaunchedWorkflowsXML = WcmXMLUtil.getNewDocument();
        Element rootNode = domLaunchedWorkflowsXML.
            createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                            "eProcessRtXML");
        rootNode.setAttribute("xmlns",
                              WcmXMLTagsProcessEngine.NAMESPACE_URI);

        Element workObjectsNode =
            domLaunchedWorkflowsXML.
            createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                            "RosterQueryResult");
        workObjectsNode.setAttribute("ElementType",
                                     "RosterElement");
        rootNode.appendChild(workObjectsNode);
        domLaunchedWorkflowsXML.appendChild(rootNode);


        VWSession vwSession = getVWSession();
        VWParticipant vwParticipant = vwSession.fetchCurrentUserInfo().getNamePx();
        if (vwParticipant == null)
            return domLaunchedWorkflowsXML;

        // Compute the param query.
        String userId = Long.toString(vwParticipant.getUserId());

        String[] rosterNames = vwSession.fetchRosterNames(false);
        if( (rosterNames==null) || rosterNames.length == 0 )
            return domLaunchedWorkflowsXML;

        VWWorkObject vwWorkObject = null;
        Hashtable rosterElements = new  Hashtable();
        // This records workflow numbers seen more than once. Only its keys are used, to mark the
        // step name.
        Hashtable rosterElements1 = new  Hashtable();
        int queryCount = 0;

        //obtain the work object number of each element
        for (int i=0;i<rosterNames.length && queryCount<maxQueryCount;i++)
        {	
            VWRoster vwRoster = vwSession.getRoster(rosterNames[i]);
            try
            {
                    // Results are cast to VWRosterElement below, so the query must yield roster
                    // elements.
                    VWRosterQuery query = vwRoster.createQuery(null, null, null,
                                                               0,
                                                               new StringBuffer().              append(
                                                                      "F_Originator=").append(userId).
                                                               append(" and F_TrackerStatus=0").toString(),
                                                               null, 4);
                if(query!=null)
                {
                    while (query.hasNext())
                    {
                        VWRosterElement vwRosterElement=(VWRosterElement) query.next();
                        String workflowNumber=vwRosterElement.getWorkflowNumber();
                        if(!rosterElements.containsKey(workflowNumber))
                        {
                            // The cap counts distinct workflow numbers only. Take maxQueryCount 2
                            // and results W1, W1, W2, W3: W1 and W2 are kept, the second W1 is
                            // marked as a duplicate, and W3 stops the loop. A maxQueryCount of 0
                            // or less queries no roster.
                            if (queryCount>=maxQueryCount)
                                break;
                            rosterElements.put(workflowNumber,vwRosterElement);
                            queryCount++;
                        }
                        else
                        {
                            rosterElements1.put(workflowNumber,vwRosterElement);
                        }
                    }
                }
            }
            catch (VWException ex)
            {
                String exKey = ex.getKey();
                logger.error(MessageFormat.format("{0}: {1}, Key={2}",
                    new String[] {rosterNames[i], ex.getLocalizedMessage(), exKey}));
                if (!exKey.equals("vw.server.QueryFetchFailed"))
                {
                    WcmException wcme =
                        new WcmException("toolkit.WcmEProcessDataProvider.queryError",
                                         "{0}", ex.getLocalizedMessage());
                    wcme.setTargetException(ex);
                    throw wcme;
                }
                // For QueryFetchFailed the error is logged and only this roster is skipped.
                logger.exception(ex);
            }
        } 

        String stepName=null;
        String workflowNumber=null;
        SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyyMMdd'T'HHmmss'Z'");
        Enumeration rosterEnumeration = rosterElements.elements();
        while (rosterEnumeration.hasMoreElements())
        {
            VWRosterElement vwRosterElement = (VWRosterElement)
                rosterEnumeration.nextElement();
            Element rosterNode = domLaunchedWorkflowsXML.
                createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                "RosterElement");
            rosterNode.setAttribute("Name",
                                vwRosterElement.getRosterName());
            rosterNode.setAttribute("MapName",
                                    "LaunchedWorkflow");
            stepName=null;
            workflowNumber=vwRosterElement.getWorkflowNumber();
            // A step name needs the work object, which is fetched only when the column is shown.
            if (showStepNameColumn)
            {
                // If step name has to be displayed we need the work
                // object.
                vwWorkObject=vwRosterElement.fetchWorkObject(false, false);
                if (vwWorkObject != null)
                {
                    stepName=vwWorkObject.getStepName();
                    // ", ..." marks a workflow with more than one roster element.
                    if (rosterElements1.containsKey(workflowNumber) && stepName != null)
                    {
                        stepName = new StringBuffer().append(stepName)
                            .append(", ...").toString();
                    }
                }

                if (stepName == null || stepName.length() == 0)
                {
                    stepName = wsUnavailable.toString();
                }
                rosterNode.setAttribute("StepName", stepName);
            }

            // Create fields node
            Element fieldsNode = domLaunchedWorkflowsXML.
                createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI,
                                "Fields");

            // Workflownumber
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                            "F_WorkFlowNumber", workflowNumber,
                            null));

            // Launch Date
            Date launchDate = vwRosterElement.getLaunchDate();
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

            // A missing launch date is logged with a fresh Throwable so the call path is recorded.
            if (iaLogger.isEnabledDebug(DebugLevel.HIGH))
            {
                iaLogger.debug(DebugLevel.HIGH, "Launch date is: {0}",
                               launchDate != null? launchDate.toString() : "null");
                if (launchDate == null)
                {
                    Throwable thr = new Throwable();
                    iaLogger.debug(DebugLevel.HIGH, thr);
                }
            }

            String launchedDate =
                launchDate != null ? sdf.format(launchDate) : null;
            // Without a launch date the F_EnqueueTime field is omitted instead of written empty.
            if (launchedDate != null)
            {
                fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                "F_EnqueueTime", launchedDate,
                                "time"));
            }

            String subject = vwRosterElement.getSubject();
            if (subject == null || subject.length() == 0)
            {
                subject = wsUndefinedSubject.toString();
            }

            fieldsNode.appendChild(
                createFieldNode(domLaunchedWorkflowsXML,
                                "F_Subject", subject,
                                "string"));

            String wobNumber = vwRosterElement.getWorkObjectNumber();
            fieldsNode.appendChild(createFieldNode(domLaunchedWorkflowsXML,
                                                   "F_WobNum", wobNumber,
                                                   "string"));
            rosterNode.appendChild(fieldsNode);

            workObjectsNode.appendChild(rosterNode);
        }

        // queryCount equals the number of distinct workflow numbers, so it matches the
        // RosterElement nodes written.
        workObjectsNode.setAttribute("Count", String.valueOf(queryCount));

        setModuleProperty("launchedWorkflows", domLaunchedWorkflowsXML);
        // The key must match the one read in getLaunchedWorkflowsCount.
        setModuleProperty("lcunchedWorkflowsCount", new Integer(queryCount));

        return domLaunchedWorkflowsXML;
    }

    /**
     * Returns the count cached by the last getLaunchedWorkflows call. It returns -1 when none is
     * cached, and getLaunchedWorkflowsEx never sets it.
     */
    public int getLaunchedWorkflowsCount()
        throws Exception
    {
        Integer count = (Integer) getModuleProperty("lcunchedWorkflowsCount");
        if (count != null)
        {
            return count.intValue();
        } else {
            return -1;
        }
    }

    /**
     * Returns the current map name of the step element, or throws a localized WcmException when it
     * cannot be retrieved.
     */
    public String getStepElementMapName(String queueName, String wobNum)
        throws Exception
    {
        String mapName = null;
        VWStepElement vwStepElement = getStepElementInternal(queueName, wobNum, false, false);
        if(vwStepElement == null)
        {
            Locale locale = this.getController().getClientLocale();
            throw new WcmException(locale,
                "toolkit.WcmEProcessDataProvider.NoStepElementRetrieved",
                                   "Step Element has not been retrieved.");
        }
        mapName = vwStepElement.getCurrentMapName();
        return mapName;
    }

    /**
     * Returns the localized "[ALL]" entry followed by the workflow's map names. getStepHistory
     * accepts either kind as mapName. With no maps, null is stored and returned, so the next call
     * looks them up again.
     */
    public String[] fetchMapNames(String queueName, String wobNum, boolean refresh)
        throws Exception {
        WcmStepElementState stepElementState = getStepElementState();
        String[] mapNames = null;
        if (!refresh) {
            mapNames = (String[]) stepElementState.getValue("mapNames");
        }
        if (mapNames == null) {
            VWStepElement vwStepElement = getStepElementInternal(queueName, wobNum, false, false);
            if(vwStepElement == null) {
                Locale locale = this.getController().getClientLocale();
                throw new WcmException(locale,
                    "toolkit.WcmEProcessDataProvider.NoStepElementRetrieved",
                                       "Step Element has not been retrieved.");
            }
            VWProcess vwProcess = vwStepElement.fetchProcess();
            VWWorkflowDefinition workflowDefinition = vwProcess.fetchWorkflowDefinition(false);
            VWMapDefinition[] maps = workflowDefinition.getMaps();
            if (maps != null && maps.length > 0) {
                Locale locale = this.getController().getClientLocale();
                Vector names = new Vector();
                names.addElement(wsAllMaps.toString(locale));
                for (int index = 0; index < maps.length; index++) {
                    names.addElement(maps[index].getName());
                }
                mapNames = new String[names.size()];
                names.copyInto(mapNames);
            }
            stepElementState.setValue("mapNames", mapNames);
        }
        return mapNames;
    }

	/*
	 * Data provider that moves step element data between the run-time XML document and the VW step
	 * element, and looks up users, groups and security domains through the module's VW session. In the
	 * XML, each StepElement/Parameters/Parameter carries Values/Value children and a State flag. State
	 * "1" means the value was edited in the XML and not yet written to the step element. Writing a
	 * scalar parameter back resets it to "0".
	 */

    /**
     * Returns an array of Security Domains for the current session
     * @return an array of Security domains for the current Session.
     *
     * @throws Exception
     */
	public VWSecurityDomain[] fetchSecurityDomains() throws Exception
	{
		VWSession vwSession = getVWSession();
		return vwSession.fetchSecurityDomains();
	}

    /**
     * Returns an Array of Participants of a given type
     * This method either returns a list of participants that are cached
     * in SE state, or fetches a Participant list
     * and caches it in the SE state.

     @param includeType The type of the participant list:
     0 - users, 1 - user groups, 2 - users and user groups

     @param refresh
     Indicates whether to fetch the participant list again or try to
     load the SE state variable that already holds the list
     @return
     A sorted Participant list, or null if none was found

     @throws Exception
     */
	public String[] fetchParticipants(int includeType, boolean refresh)
                                        throws Exception
	{
		// Cache keys per type are usersGroupsList (2), usersList (0) and groupsList (1);
		// includeType must be one of these. refresh=true skips only the cache read, and the
		// freshly fetched list still replaces the cached one. An empty result is not cached and
		// null is returned, so an empty directory is queried again on every call.
		WcmStepElementState stepElementState = getStepElementState();
		String list[] = null;

		if (! refresh)
		{
			if (includeType == 2)
				list = (String[]) stepElementState.getValue("usersGroupsList");
			else if (includeType == 0)
				list = (String[]) stepElementState.getValue("usersList");
			else if (includeType == 1)
				list = (String[]) stepElementState.getValue("groupsList");
		}

		if (list == null)
		{
			VWSession vwSession = getVWSession();
			VWSecurityList securityList = null;

			if (includeType == 2)
				securityList = vwSession.fetchUsers(200, true);
			else if (includeType == 0)
				securityList = vwSession.fetchUsers(200, false);
			else if (includeType == 1)
				securityList = vwSession.fetchUserGroups(200);

			Vector vList = new Vector();

            while(securityList.hasNext()) {
                String name = (String)securityList.next();
                boolean bControlledOut = false;
                // Group lists skip null names and the "(NONE)" entry
                if(includeType != 0)
                {
                    if (name == null || name.equals("(NONE)"))
						bControlledOut = true;
				}
				// For the user-only list (type 0) nothing is filtered out.
				if(!bControlledOut)
					vList.addElement(name);
                
            }
			int iSize = vList.size();
			if (iSize > 0)
			{
				list = new String[iSize];
				vList.copyInto(list);

				// Cache the list in stepelementstate
				if (includeType == 2)
					stepElementState.setValue("usersGroupsList", list);
				else if (includeType == 0)
					stepElementState.setValue("usersList", list);
				else if (includeType == 1)
					stepElementState.setValue("groupsList", list);
			}
		}

		// Sorting runs on both fresh and cached lists, so callers always get natural String order.
		// This order is case-sensitive, with uppercase letters before lowercase.
		if (list != null)
			Arrays.sort(list);

		return list;
	}

    /**
     * <p>Returns a Security list of User Groups for the given search condition.</p>
     * <p>This method searches for groups satisfying the given search condition.
     * Note that '*' is used as wildcard in the pattern-to-match string.
     * The supported values of searchType are: SEARCH_BEGINS_WITH and SEARCH_CONTAINS. </p>
     * <p>If the user is counted as a Group, then a list of Groups for which
     * the user is a member is also returned.If called from a connection point,
     * the scope of the search is limited to the security domain of the current instance.
     * To get the list of security domains
     * available, use fetchSecurityDomains method.</p>
     * <p>Note: This method should not be called from connection points inside transactions
     * because the security list returned can be as large as maxBufferSize.
     * Use the flavor of findGroups method that takes the domain as a parameter to restrict
     * the size of security list.</p>
     * @param searchPattern String representing search criteria.
     * @param searchType one of {@link filenet.vw.api.VWConstant VWConstant.SEARCH_BEGINS_WITH,
     * VWConstant.SEARCH_CONTAINS} (online help for details.)
     * @param sortType one of {@link filenet.vw.api.VWConstant VWConstant.SORT_ASCENDING,
     * VWConstant.SORT_DESCENDING} (online help for details.) If the sort type is not
     * specified then the result is in the unsorted order.
     * @param maxBufferSize value from search criteria never exceeding this count
     * @return VWSecurityList - security list of user groups which meets the search condition.
     * @throws Exception
     */
	public VWSecurityList findGroups(String searchPattern,
                                   int searchType,
                                   int sortType,
                                   int maxBufferSize)
                                   throws Exception {
		VWSession vwSession = getVWSession();
		return vwSession.findGroups(searchPattern, searchType, sortType, maxBufferSize);
	}

    /**
     * <p>Returns a VWParticipantList of User Groups qualifying to the given search condition.</p>
     * <p>This method searches for Groups satisfying the given search condition.
     * Note that '*' is used as wildcard in the pattern-to-match string.
     * The supported values of searchType are: SEARCH_BEGINS_WITH and SEARCH_CONTAINS.</p>
     * <p>If the user is counted as a Group, then a list of Groups for which the user is
     * a member is also returned.</p>
     * <p>To get the list of security domains available, use fetchSecurityDomains method.</p>
     * <p>&nbsp; </p>NOTE: This method should not be called from connection points inside
     * transactions because the security list returned can be as large as maxBufferSize.
     * @param   domainId id of the security domain.
     * @param   searchPattern string representing search criteria.
     * @param   searchType One of {@link filenet.vw.api.VWConstant VWConstant.SEARCH_BEGINS_WITH,
     * VWConstant.SEARCH_CONTAINS} (online help for details.)
     * @param   sortType One of {@link filenet.vw.api.VWConstant VWConstant.SORT_ASCENDING,
     * VWConstant.SORT_DESCENDING} (online help for details.)
     * @param   maxBufferSize Value from search criteria never exceeding this count
     * @throws  Exception if there is a problem retrieving group list.
     * @return  VWParticipantList - Participant list of user groups which meets the search condition.
     */
	public VWParticipantList findGroups(String domainId,
                                      String searchPattern,
                                      int searchType,
                                      int sortType,
                                      int maxBufferSize)
                                      throws Exception {
		VWSession vwSession = getVWSession();
		return vwSession.findGroupsByDomain(domainId, searchPattern, searchType, sortType, maxBufferSize);
	}

    /**
     * <p>Returns a Security list of Users for the given search condition.</p>
     * <p>This method searches for users satisfying the given search condition. Note that '*'
     * is used as wildcard in the pattern to-match string. The supported values of
     * searchType are: SEARCH_BEGINS_WITH and SEARCH_CONTAINS. If the user is
     * also counted as a Group, a list of groups for which the user is a member is also
     * returned. <br>
     * <br>
     * If called from a connection point, the scope of the search is limited to the security
     * domain of the current instance. To get the list of security domains available, use
     * fetchSecurityDomains method.<br>
     * <br>
     * NOTE: This method should not be called from connection points inside transactions
     * because the security list returned can be as large as maxBufferSize. Use the
     * flavor of findUsers method that takes the domain as a parameter to restrict the size of
     * security list.
     *
     * @param   searchPattern String representing search criteria.
     * @param   searchType One of {@link VWConstant#SEARCH_BEGINS_WITH VWConstant.SEARCH_BEGINS_WITH,
     * VWConstant#SEARCH_CONTAINS VWConstant.SEARCH_CONTAINS} (online help for details.)
     * @param sortType One of {@link VWConstant#SORT_ASCENDING VWConstant.SORT_ASCENDING,
     * VWConstant#SORT_DESCENDING} (online help for details.) If the sort type is not specified
     * then the result is in the unsorted order.
     *
     * @param   maxBufferSize Value from search criteria never exceeding this count
     * @return  VWSecurityList The security list which meets the search condition.
     *
     * @throws Exception
     */
	public VWSecurityList findUsers(String searchPattern, int searchType, int sortType,int maxBufferSize)
                                    throws Exception
	{
		VWSession vwSession = getVWSession();
		return vwSession.findUsers(searchPattern, searchType, sortType, maxBufferSize);
	}

    /**
     * <p>Returns a VWParticipantList of Users qualifying to the given search condition.</p>
     * <p>This method searches for users satisfying the given search condition. Note that '*'
     * is used as wildcard in the pattern-to-match string. The supported values of
     * searchType are: SEARCH_BEGINS_WITH and SEARCH_CONTAINS. If the user is also
     * counted as a Group, a list of groups for which the user is a member is also returned.</p>
     * <p>To get the list of security domains available, use the fetchSecurityDomains method. </p>
     * <p>NOTE: This method should not be called from connection points inside transactions
     * because the security list returned can be as large as maxBufferSize</p>
     * @param domainId id of the security domain.
     * @param searchPattern String representing search criteria
     * @param searchType one of {@link VWConstant #SEARCH_BEGINS_WITH VWConstant.SEARCH_BEGINS_WITH,
     * VWConstant#SEARCH_CONTAINS VWConstant.SEARCH_CONTAINS} (online help for details.)
     * @param sortType one of {@link VWConstant#SORT_ASCENDING VWConstant.SORT_ASCENDING,
     * VWConstant#SORT_DESCENDING VWConstant.SORT_DESCENDING} (online help for details.)
     * @param maxBufferSize value from search criteria never exceeding this count.
     * @return VWParticipantList representing the participant list which meets the search condition.
     *
     * @throws Exception
     */
	public VWParticipantList findUsers(String domainId,
                                 String searchPattern,
                                 int searchType,
                                 int sortType,
                                 int maxBufferSize)
                                 throws Exception {
		VWSession vwSession = getVWSession();
		return vwSession.findUsersByDomain(domainId, searchPattern, searchType, sortType, maxBufferSize);
	}

    /**Returns the default security domain
     * @return the default security domain as a String.
     *
     * @throws Exception
     */
	public String getDefaultSecurityDomain() throws Exception
	{
		VWSession vwSession = getVWSession();
		VWSecurityDomain securityDomain = vwSession.getDefaultSecurityDomain();

		// Only the domain name is returned, not the VWSecurityDomain object.
		return securityDomain.getDomainName();
	}

    /**
     * Retrieve an XML list of Workflow Participants based on a participant type
     * @param includeType
     * The type of the participant list to fetch. The supported values are:
     * 0: The Users participant list
     * 1: The Groups participant list
     * 2: The Users and Groups participant list
     * @param refresh
     * Indicates whether to fetch the participant list again or try to
     * look for cached list.
     * @return
     * Returns a List of Participants in XML format:
     * <eProcessRtXML>
     * <Participants>
     * <Participant>participant1</Participant>
     * <Participant>participant2</Participant>
     * ...
     * </Participants>
     * </eProcessRtXML>
     * @throws Exception
     */
	public Object getParticipants(int includeType, boolean refresh) throws Exception
	{
		// Builds a new document on every call. The participant names come through
		// fetchParticipants, so the same cache and refresh rules apply.
		Document docParticipants = WcmXMLUtil.getNewDocument();
		Element rootNode = docParticipants.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "eProcessRtXML");
		// The explicit xmlns attribute writes the default namespace declaration onto the root,
		// matching the namespace the elements are created in.
		rootNode.setAttribute("xmlns", WcmXMLTagsProcessEngine.NAMESPACE_URI);
		Element participantsNode = docParticipants.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Participants");
		rootNode.appendChild(participantsNode);
		docParticipants.appendChild(rootNode);

		String[] partList = fetchParticipants(includeType, refresh);
		// A null list yields an empty Participants element rather than an error.
		int iSize = partList != null ? partList.length : 0;
		if (partList != null && iSize > 0)
		{
			for (int i=0; i<iSize; i++)
			{
				Element theParticipant = docParticipants.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Participant");
				// A null entry still produces an empty Participant element, so the element count
				// matches the array length.
				if (partList[i] != null)
				{ 
					Node Val = docParticipants.createTextNode(partList[i]);
					theParticipant.appendChild(Val);
				}
				participantsNode.appendChild(theParticipant);
			}
		}
		return docParticipants;
	}

    /**
     * <p> Use this method to save the general step element data from the
     * run-time XML to the stepelement: the selected response, the comment
     * and, for processor type 2, the subject.</p>
     * <p> The step element responses are stored in the run-time XML with the
     * responses tag containing a "Selected" attribute with the name of the
     * selected response from a drop down list in the UI.
     * The selected response can be set to one of the values in the "Selected"
     * attribute of the tag <Responses>.
     * </p>
     * @param processorType
     * The type of the work processor used for this step. When it is 2,
     * the subject (F_Subject) is saved as well.
     * @throws Exception
     */
	public void setStepElementGeneralInfo(int processorType) throws Exception
	{
		Document xmlDoc = (Document) getStepElement(false);

		// When no step element is loaded, nothing is written, including comment and subject, and
		// no error is raised.
		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement != null)
		{
			// Set selected response from StepElement/Reponses/@Selected attribute
			Element responses = (Element) XMLNodeUtil.getSelectNode(
					xmlDoc.getDocumentElement(), "StepElement/Responses");

			// getAttribute returns "" when Selected is absent. An empty selection therefore leaves
			// the step element's current response untouched.
			String response = responses.getAttribute("Selected");

			if (response != null && response.length() > 0)
			{
				vwStepElement.setSelectedResponse(response);
			}

			// Set the notes
			setStepElementParameterByAuthoredName(xmlDoc, "F_Comment");

			// F_Comment is written for every processor type, F_Subject only for type 2. Both go
			// through setStepElementParameter, so each is written only when its State is not "0".
			// A parameter missing from the XML raises the null-parameter error (code 6).
			if (processorType == 2)
			{
				// Set the subject from the SE parameter - F_Subject xml/param
				setStepElementParameterByAuthoredName(xmlDoc, "F_Subject");
			}
		}
	}

    /**
     * <p> Save the parameter values of a parameter type for which the
     * "State" attribute value is set to 1. These are the parameters that
     * were editable in the UI and for which modifications were made.</p>
     * <p> Use this method to store an editable parameter from stepelement data in the run-time
     * XML. Note that the parameter values in the In/Out/Data type parameters is preserved
     * as is in the run-time XML. So when a parameter is to be stored to the run-time XML,
     * its values are also sent in. Note that the parameter state of the parameter to be
     * saved to the run-time XML is maintained at value 0 if it is not editable or when it is
     * editable and the parameter value is set to the run-time XML. The param state is set
     * to an int value 1 to indicate that there are changes by editing the parameter
     * from the UI. This is done when updating any parameter value in the run-time XML
     * (before saving to the stepelement parameters). This method saves all editable parameters
     * corresponding to the paramType value passed in the parameter, to the stepelement(s).</p>
     * <p> When the input paramtype is not specified or is set to "allTypes", all parameters
     * will be saved.
     * </p><br> <br>&lt;Parameter <br> AuthoredName="F_StateChange" <br> DisplayName="Status"
     * <br> IsArray="true" <br> State="0"/<br> <br> Start saving the parameters of the
     * specified type to the stepelement only if the state is "1" for that parameter.
     * @param paramType String representing the type of the parameter to be saved to
     * stepelement. If not set or set to "allTypes", all parameters will be set to the
     * stepelement from the data that resides on the Parameters tag of the runtime XML.
     *
     * @throws Exception
     *
     * @see getStepElement(boolean)
     */
	public void setStepElementParameters(String paramType) throws Exception
	{
		Document xmlDoc = (Document) getStepElement(false);

		boolean saveAll = false;
		// null, "" and "allTypes" all mean every parameter type.
		if (paramType == null || paramType.length() == 0 || WcmString.compare(paramType, "allTypes") == 0)
		{
			saveAll = true;
		}

		ArrayList parameters = getParametersList(xmlDoc);
		int size = parameters.size();

		for (int i=0; i<size; i++)
		{
			Element parameter = (Element) parameters.get(i);
			// A missing State reads as "", which never equals "1", so such parameters are never
			// saved here.
			String state = parameter.getAttribute("State");
			// We are looking for editable parameters whose
			// values were modified and in most cases this means the
			// attribute State will be set to 1.
			if (WcmString.compare(state, "1") == 0)
			{
				// Save parameters of all types or only those of that match paramType
				if (saveAll || WcmString.compare(parameter.getAttribute("Type"), paramType) == 0)
				{
					// Saving resets State to "0" for scalar types, so a second call does not write
					// them again.
					setStepElementParameter(xmlDoc, parameter);
				}
				//We will save In/out parameters to stepelement if data type is asked for
				else
				{
					String type = parameter.getAttribute("Type");
					if (WcmString.compare(type, paramType) == 0) {
						setStepElementParameter(xmlDoc, parameter);
					}
					else if (WcmString.compare(paramType, "data") == 0) {
						if (WcmString.compare(type, "string") == 0 || WcmString.compare(type, "int") == 0 ||
								WcmString.compare(type, "float") == 0 || WcmString.compare(type, "boolean") == 0 ||
								WcmString.compare(type, "time") == 0) {
							setStepElementParameter(xmlDoc, parameter);
						}
					}
				}
			}

		}

	}

    /**
     * Set the editable parameter value to stepelement. The param state is set to an
     * int
     * value 1 to indicate that there are changes making it to updating the parameter
     * from the UI. This is done when updating any parameter value from the run-time
     * XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are saved to the stepelement.
     * @param xmlDoc
     * The XML document node.
     * @param parameterName
     * Name of the editable parameter to be saved to the stepelement from run-time XMl.
     * @throws Exception
     * @see getStepElement(boolean)
     */
	public void setStepElementParameter(Document xmlDoc, String parameterName) throws Exception
	{
		if (parameterName == null || parameterName.length() == 0)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullParamName",
							"Null parameter name.");
		}

		// Lookup is by the Name attribute. A name absent from the XML reaches
		// setStepElementParameter as null and fails there with code 6.
		Element parameter = (Element) getParameterNode(xmlDoc, parameterName);
		setStepElementParameter(xmlDoc, parameter);
	}

    /**
     * Save the editable parameter with the given authored name to the stepelement.
     * @param xmlDoc
     * The XML document node.
     * @param authoredParameterName
     * authored name of the editable parameter which needs to be saved.
     * @throws Exception
     * @see getStepElement(boolean)
     */
	public void setStepElementParameterByAuthoredName(Document xmlDoc,
											String authoredParameterName) throws Exception
	{
		if (authoredParameterName == null || authoredParameterName.length() == 0)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullParamName",
							"Null parameter name.");
		}

		// Same parameter list, but matched on AuthoredName instead of Name.
		Element parameter = (Element) getParameterNodeByAuthoredName(xmlDoc, authoredParameterName);
		setStepElementParameter(xmlDoc, parameter);
	}

    /**
     * Set the editable parameter value to stepelement. The param state has an int
     * value 1 to indicate that there are changes making it to updating the parameter
     * from
     * the UI. This is done when updating any parameter value from the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are saved to the stepelement.
     * @param xmlDoc
     * The XML document node.
     * @param theParameter
     * The parameter Node stored in the run-time XML.
     * @throws Exception
     * @see getStepElement(boolean)
     */
	public void setStepElementParameter(Document xmlDoc, Element theParameter) throws Exception
	{
		// Checks run in order: document, parameter node, then a loaded step element, with error
		// codes 5, 6 and 0. The State reset to "0" comes after setParameterValue. If that call
		// throws, State stays "1" and the next save retries the parameter.
		if (xmlDoc == null) throwWcmException(5, null);
		if (theParameter == null) throwWcmException(6, null);

		VWStepElement vwStepElement = getStepElementState().getVWStepElement();
		if (vwStepElement == null) throwWcmException(0, null);

		String state = theParameter.getAttribute("State");
		// DOM getAttribute returns "" for a missing attribute, so a parameter without State is
		// treated like State="0" and skipped.
		if (state == null || state.length() == 0 || WcmString.compare(state, "0") == 0)
		{
			return; // Unmodified or non-editable parameters are skipped
		}

		String name = theParameter.getAttribute("Name");
		String type = theParameter.getAttribute("Type");
		boolean isArray = false;
		// Only "true" makes the parameter an array. A missing IsArray or any other value means a
		// single value.
		if (WcmString.compare(theParameter.getAttribute("IsArray"), "true") == 0) isArray = true;


		// Get the parameter values into an array of objects and call setParameterValue to update the stepelement of the process
		if (WcmString.compare(type, "attachment") == 0)
		{
			// Attachments are not saved by this method
		}
		else if (WcmString.compare(type, "participant") == 0)
		{
			// Participant values come from each Value's DistinguishedName or its text. Unlike the
			// scalar branch, State is not reset here, so the parameter stays at "1" and is written
			// again on every later save.
			VWParticipant[] vwParticipant = getParticipantValues(xmlDoc, name);
			vwStepElement.setParameterValue(name, vwParticipant, false);
		}
		else
		{
			Object[] objectValues = null;
			String[] values = getParameterValues(theParameter);
			int size = 0;
			if (values != null) size = values.length;

			if (size > 0)
			{
				objectValues = new Object[size];

				if (WcmString.compare(type, "string") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// Strings are passed as they are, including empty ones.
						objectValues[i] = values[i];
					}
				}
				else if (WcmString.compare(type, "int") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// Non-numeric or decimal text such as "3.5" throws NumberFormatException,
						// and no further values are converted.
						objectValues[i] = new Integer(values[i]);
					}
				}
				else if (WcmString.compare(type, "float") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// Accepts whatever Double(String) accepts, so "1e3" becomes 1000.0 and
						// surrounding blanks are trimmed.
						objectValues[i] = new Double(values[i]);
					}
				}
				else if (WcmString.compare(type, "boolean") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// True only for "true" in any letter case. "yes", "1" and "" all become
						// false, and this never throws.
						objectValues[i] = new Boolean(values[i]);
					}
				}
				else if (WcmString.compare(type, "time") == 0)
				{
					for (int i=0; i<size; i++)
					{
						// Empty values and the null-date marker map to the null date
						if (values[i].length() == 0 || values[i].equalsIgnoreCase("-2000000000000"))
						{
							// An empty string and the literal marker text both produce the same
							// Date, built from that millisecond count. They are never sent to the
							// formatter.
							objectValues[i] = new Date(Long.parseLong("-2000000000000"));
						}
						else
						{
							// SimpleDateFormat is not thread-safe, so if this is moved out of the
							// loop, keep it local to the call rather than shared.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
							// The Z is a quoted literal in the pattern, not an offset. The time
							// zone comes only from this GMT setting, and no other offset in the
							// text is honoured.
							sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
							ParsePosition pos = new ParsePosition(0);
							// Parsing with a ParsePosition does not throw on a mismatch. Text that
							// does not fit yyyyMMdd'T'HHmmss'Z' puts null into the array instead
							// of raising an error. Parsing stops at the end of the pattern, so
							// anything after the Z is ignored.
							objectValues[i] = sdf.parse(values[i], pos);
						}
					}
				}
				else
				{
					// This error is reached only when at least one value exists. A parameter of an
					// unsupported type with no values goes through and is set to null.
					Locale locale = getController().getClientLocale();
					throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.UnsupportedType",
									"Type ''{0}'' is not supported", type);
				}
			}

			// Update the step element parameter
			if (!isArray && objectValues != null)
			{
				// A non-array parameter takes only the first value, and any further values are
				// dropped. With no values, objectValues stays null and the else branch passes
				// null, for array and non-array parameters alike.
				vwStepElement.setParameterValue(name, objectValues[0], true);
			}
			else
			{
				vwStepElement.setParameterValue(name, objectValues, true);
			}

			// Update the state attribute to 0 indicating that the
			// xml parameter value and step element parameter values are now in sync.
			theParameter.setAttribute("State", "0");
		}
	}

    /**
     * Get the StepElement node from the runtime XML. This is the StepElement
     * child of the document element.
     *
     * @param xmlDoc The XML document node.
     *
     * @return The Step Element node, or null if xmlDoc is null.
     *
     * @throws Exception
     */
	public Node getStepElementNode(Document xmlDoc) throws Exception
	{
		if (xmlDoc == null) return null;

		// Only a direct child of the document element is found.
		return XMLNodeUtil.getChildNode(xmlDoc.getDocumentElement(), "StepElement");
	}

    /**
     *For the passed in xml document node return the value for the specified attribute name of the StepElement node
     *@param xmlDoc the xml document node
     *@param attributeName the required attribute name
     *@return String
     *@throws Exception
     */
	public String getStepElementAttribute(Document xmlDoc,String attributeName ) throws Exception
	{
		// Returns "" when the StepElement exists but lacks the attribute.
		if (xmlDoc == null || attributeName == null || attributeName.length() <= 0) return null;
		Element stepElement = (Element)getStepElementNode(xmlDoc);
		return stepElement.getAttribute(attributeName);
	}

    /**
     * Get the parameter node from the run-time XML.
     * Make sure the Name of the parameter that is passed
     * in exists under the Parameters tag under the &lt;Parameter&gt; hierarchy
     * in the run-time XML.
     * @param xmlDoc
     * The XML document node.
     * @param paramName
     * Name of the editable parameter.
     * @return Paramter Node (org.w3c.dom.Node) from the run-time XML
     *			or null if the name of the parameter is not found in the run-time XML.
     * @throws Exception
     */
	public Node getParameterNode(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		ArrayList parameters = getParametersList(xmlDoc);
		// Matches on Name. Use getParameterNodeByAuthoredName for the AuthoredName attribute.
		return XMLNodeUtil.getChildNodeWithAttrValue(parameters, "Name", paramName);
	}

    /**
     * Get the parameter node from the run-time XML based on authored name.
     * @param xmlDoc The XML document node.
     * @param paramAuthoredName Authored name of the editable parameter.
     * @return Parameter Node (org.w3c.dom.Node) from the run-time XML
     *			or null if the name of the parameter is not found in the run-time XML.
     * @throws Exception
     */
	public Node getParameterNodeByAuthoredName(Document xmlDoc, String paramAuthoredName) throws Exception
	{
		if (xmlDoc == null || paramAuthoredName == null || paramAuthoredName.length() == 0) return null;

		ArrayList parameters = getParametersList(xmlDoc);
		return XMLNodeUtil.getChildNodeWithAttrValue(parameters, "AuthoredName", paramAuthoredName);
	}

    /**
     * Get the list of editable parameters from the run-time XML.
     * The call to this method gets the list from the xml element
     * StepElement/Parameters/Parameter under the document element.
     *
     * @param xmlDoc
     * The XML document node.
     * @return java.util.ArrayList which has the list of editable parameters
     * @throws Exception
     */
	public ArrayList getParametersList(Document xmlDoc) throws Exception
	{
		if (xmlDoc == null) return null;

		// The path is relative to the document element, so parameters under any other root child
		// are not included.
		return XMLNodeUtil.getSelectNodeList(xmlDoc.getDocumentElement(), "StepElement/Parameters/Parameter");
	}

    /**
     * Get the list of roster fields from the run-time XML.The call to this method
     * gets the list from the xml element RosterElement/Fields/field under the document element.
     * @param xmlDoc
     * The XML document node.
     * @return java.util.ArrayList which has the list of Roster Fields
     * @throws Exception
     */
	public ArrayList getRosterFieldsList(Document xmlDoc) throws Exception
	{
		if (xmlDoc == null) return null;

		// The path is relative to the document element, like the parameter list.
		return XMLNodeUtil.getSelectNodeList(xmlDoc.getDocumentElement(), "RosterElement/Fields/field");
	}

    /**
     * <p> Get the parameter values for an editable parameter from the run-time XML.</p>
     * <p> The call to this method will get the value(s) from the Values/Value
     * elements of the parameter node.
     * </p><br/>
     * @param parameter The Parameter Node retrieved from getParameterNode().
     *
     * @return The parameter values for the editable parameter that is passed in.
     *
     * @throws Exception
     */
	public String[] getParameterValues(Node parameter) throws Exception
	{
		if (parameter == null) return null;

		ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
		int size = listValues.size();
		String[] values = null;

		if (size > 0)
		{
			Vector vValues = new Vector();
			for (int i=0; i<size; i++)
			{
				// Only the first child node of each Value is read. A Value with no content, or
				// whose first child is an element (its node value is null), is dropped. Example:
				// three Value elements with the middle one empty give a two-element array.
				Node theValue = ((Node) listValues.get(i)).getFirstChild();
				if (theValue != null)
				{
					String value = theValue.getNodeValue();
					if (value != null) vValues.addElement(value);
				}
			}

			// null is returned instead of an empty array when no value survives.
			if (vValues.size()	 > 0)
			{
				values = new String[vValues.size()];
				vValues.copyInto(values);
			}
		}
		return values;
	}

    /**
     * <p> Get the parameter values for an editable parameter from the run-time XML.</p>
     * <p> The call to this method will get the value(s) from the xml element
     * StepElement/Parameters/Parameter/Values of the runtime XML.
     * The parameter values for an editable parameter to be retrieved from the
     * run-time XML is identified by the name of the editable parameter.
     * </p><br/>
     * @param xmlDoc The XML document node.
     * @param paramName Name of the editable parameter.
     *
     * @return The parameter values for the editable parameter that is passed in.
     *
     * @throws Exception
     */
	public String[] getParameterValues(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		Node theParameter = getParameterNode(xmlDoc, paramName);
		String[] values = null;
		values = getParameterValues(theParameter);
		return values;
	}

    /**
     * Get the values for a field from the run-time XML, looked up by name
     * among the step element parameters.
     *
     * @param xmlDoc
     * The XML document node.
     * @param paramName
     * Name of the field.
     * @return The values of the field, or null if none were found.
     * @throws Exception
     */
	public String[] getFieldValues(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		// Same lookup as getParameterValues(Document, String): it reads StepElement parameters by
		// Name, not roster fields.
		Node theParameter = getParameterNode(xmlDoc, paramName);
		String[] values = null;
		values = getParameterValues(theParameter);
		return values;
	}

    /**
     * Get the parameter values for an editable parameter from the run-time XML.
     * The call to this method will get the value(s) from the xml element
     * StepElement/Parameters/Parameter/Values of the runtime XML.
     * The parameter values for an editable parameter to be retrieved from the
     * run-time XML is identified by the authored name of the editable parameter.
     * @param xmlDoc The XML document node.
     * @param paramAuthoredName Authored name of the editable parameter.
     * @return The parameter values for the editable parameter that is passed in.
     * @throws Exception
     */
	public String[] getParameterValuesByAuthoredName(Document xmlDoc, String paramAuthoredName) throws Exception
	{
		if (xmlDoc == null || paramAuthoredName == null || paramAuthoredName.length() == 0) return null;

		Node theParameter = getParameterNodeByAuthoredName(xmlDoc, paramAuthoredName);
		String[] values = null;
		values = getParameterValues(theParameter);
		return values;
	}

    /**
     * Get the  Value  of the node in the xml doc that has the passed in attribute values.
     *specify the attname and its value and the parent xml tags below which the tag appears in the xml doc node.
     *@param xmlDoc xml doc
     *@param attName the attribute name
     *@param nameToFind the corresponding attribute value to match with
     *@param path the path of the nodes to search
     *@return String[]
     *@throws Exception
     */
	public String[] getValuesByAttName( Document xmlDoc, String attName,String nameToFind,String path) throws Exception
	{
		if (xmlDoc == null || attName == null || attName.length() == 0
							|| path == null || path.length() == 0 ) return null;
		// path is a node path relative to the document element. nameToFind is passed on without a
		// null check.
		ArrayList parameters = XMLNodeUtil.getSelectNodeList(xmlDoc.getDocumentElement(), path);
		Node theNode = XMLNodeUtil.getChildNodeWithAttrValue(parameters,attName, nameToFind);
		String[] values = null;
		values = getParameterValues(theNode);
		return values;
	}


    /**
     * Set value for an attribute of the first xml tag with the given name.
     * @param xmlDoc the xmldoc
     * @param elementTagName the element tagname
     * @param attName the attname
     * @param attValue the attribute value
     * @throws Exception
     */
	public void setAttNameByAttValue( Document xmlDoc,String elementTagName,String attName, String attValue) throws Exception
	{
		// Searches the whole document at any depth, in document order, and changes only the first
		// element with that tag. At least one such element must exist.
		org.w3c.dom.NodeList nodeList = xmlDoc.getElementsByTagName(elementTagName);
		Element element = (Element)nodeList.item(0);
		element.setAttribute(attName,attValue);
    }

    /**
     * Get the  name  of the attribute in the node in the xml doc that node has the passed in attribute name.
     *@param xmlDoc xml doc
     *@param NametoFind the attribute name to search for
     *@param path the tag name of the nodes to search
     *@return String
     *@throws Exception
     */
	public String getAttNameByAttName( Document xmlDoc,String NametoFind,String path) throws Exception
	{
		if (xmlDoc == null ||  NametoFind == null || NametoFind.length() == 0
							   || path == null || path.length() == 0 ) return null;
		// Here path is a tag name matched at any depth, not a node path.
		NodeList parameters =  xmlDoc.getElementsByTagName(path);
		return findNodeAttNameByAttName(parameters,NametoFind);
	}

    /**
     * @param childList The list of Nodes to search in
     * @param nameToFind The name of the attribute to find
     * @return The name of the first matching attribute, or null if not found
     * @throws Exception
     */
	public static String findNodeAttNameByAttName(NodeList childList, String nameToFind)
    throws Exception {
		if (childList == null) return null;

		int count = childList.getLength();
		for (int i=0; i < count; i++)
		{
			Node node = childList.item(i);
			NamedNodeMap attributes = node.getAttributes();
			if (attributes	!= null)
			{
				Node child = attributes.getNamedItem(nameToFind);
				if (child != null)
				{
					// Returns the attribute's name, not its value. On a match the result equals
					// nameToFind, so this only tells whether any listed node carries the
					// attribute. Use findNodeAttNameValueByAttName for the value.
					String nodeValue = child.getNodeName();
					return nodeValue;
				}
			}
		}
		return null;
	}

    /**
     * Get the  Value  of the attribute in the node in the xml doc that node has the passed in attribute name.
     *@param xmlDoc xml doc
     *@param NametoFind the attribute name to search for
     *@param path the tag name of the nodes to search
     *@return String
     *@throws Exception
     */
	public String getAttNameValueByAttName( Document xmlDoc,String NametoFind,String path) throws Exception
	{
		if (xmlDoc == null ||  NametoFind == null || NametoFind.length() == 0
							|| path == null || path.length() == 0 ) return null;
		NodeList parameters =  xmlDoc.getElementsByTagName(path);
		return findNodeAttNameValueByAttName(parameters,NametoFind);
	}

    /**
     * @param childList The list of Nodes to search in
     * @param nameToFind The name of the attribute to find
     * @return The value of the first matching attribute, or null if not found
     * @throws Exception
     */
	public static String findNodeAttNameValueByAttName(NodeList childList, String nameToFind)
                                			throws Exception
	{
		if (childList == null) return null;

		int count = childList.getLength();
		for (int i=0; i < count; i++)
		{
			Node node = childList.item(i);
			NamedNodeMap attributes = node.getAttributes();
			if (attributes  != null)
			{
				Node child = attributes.getNamedItem(nameToFind);
				if (child != null)
				{
					// The first node in list order that carries the attribute wins, and later ones
					// are ignored. An empty attribute value returns "" rather than null.
					String nodeValue = child.getNodeValue();
					return nodeValue;
				}
			}
		}
		return null;
	}

    /**
     * Get the user groups or the user names associated with a workflow parameter.
     * The call to this method will get the group names from the run-time XML for
     * the passed in workflow parameter name. Will return null if nothing found.
     * ParticipantRef is used to return the Wf Users and Groups.
     * @param xmlDoc The XML document node.
     * @param paramName Name of the editable parameter.
     * @return The list of users associated to the workflow parameter. ParticipantRef
     * 			is used to return the Wf Users and Groups.
     * @throws Exception
     */
	public ParticipantRef[] getParticipants(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		Node parameter = getParameterNode(xmlDoc, paramName);
		ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
		int size = listValues.size();
		ParticipantRef[] values = null;

		if (size > 0)
		{
			Vector vValues = new Vector();
			for (int i=0; i<size; i++)
			{
				// Value elements with no child nodes are skipped even if they carry attributes.
				Node theValue = ((Node) listValues.get(i)).getFirstChild();
				if (theValue != null)
				{
					// The parent of the first child is the Value element itself, which holds the
					// name attributes.
					Node valueNode = theValue.getParentNode();
					NamedNodeMap attributes = valueNode.getAttributes();
					Node shortNameNode = valueNode.getFirstChild();
					Node distinguishedNameNode = attributes.getNamedItem("DistinguishedName");

					ParticipantRef participantRef = new ParticipantRef();
					// The short name is the text of the Value's first child.
					participantRef.shortName =	shortNameNode.getNodeValue();

					// The other name attributes are read only when a distinguished name is present
					if (distinguishedNameNode != null)
					{
						// Without a DistinguishedName, only shortName is filled. The other fields
						// keep whatever ParticipantRef starts them with.
						Node displayNameNode = attributes.getNamedItem("DisplayName");
						Node idNode = attributes.getNamedItem("Id");
						Node domainNameNode = attributes.getNamedItem("DomainName");
						Node guidNode = attributes.getNamedItem("GUID");
						Node isGroupNode = attributes.getNamedItem("IsGroup");
						participantRef.distinguishedName =		distinguishedNameNode !=		null ? distinguishedNameNode.getNodeValue() 	: null;
						participantRef.displayName = 				displayNameNode != 			null ? displayNameNode.getNodeValue()			 	: null;
						participantRef.id = 		 				idNode != 					null ? idNode.getNodeValue() 						: null;
						participantRef.domainName = 				domainNameNode != 			null ? domainNameNode.getNodeValue() 				: null;
						participantRef.guid = 						guidNode != 				null ? guidNode.getNodeValue() 					: null;
						// true only for "true" in any letter case. A missing IsGroup gives false.
						participantRef.isGroup = 					isGroupNode != null ? Boolean.parseBoolean(isGroupNode.getNodeValue()) : false;
					}

					vValues.add(participantRef);
				}
			}

			if (vValues.size()	 > 0)
			{
				values = new ParticipantRef[vValues.size()];
				vValues.copyInto(values);
			}
		}
		return values;
	}

    /**
     * Builds VWParticipant objects from the values of a workflow field parameter,
     * using the distinguished name when present and the value text otherwise.
     * @param xmlDoc XML Document with the SE node
     * @param paramName Name of the workflow field parameter
     *
     * @return the participants, or null if none were found
     * @throws Exception
     */
	private VWParticipant[] getParticipantValues(Document xmlDoc, String paramName) throws Exception
	{
		if (xmlDoc == null || paramName == null || paramName.length() == 0) return null;

		Node parameter = getParameterNode(xmlDoc, paramName);
		ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
		int size = listValues.size();
		VWParticipant[] values = null;

		if (size > 0)
		{
			Vector vValues = new Vector();
			for (int i=0; i<size; i++)
			{
				Node theValue = ((Node) listValues.get(i)).getFirstChild();
				if (theValue != null)
				{
					Node valueNode = theValue.getParentNode();
					Node distinguishedNameNode = valueNode.getAttributes().getNamedItem("DistinguishedName");
					String value;
					// The distinguished name wins over the text, which is used only when the
					// attribute is absent. Example: <Value DistinguishedName="cn=a,o=b">a</Value>
					// gives the name "cn=a,o=b".
					if (distinguishedNameNode == null) {
						value = theValue.getNodeValue();
					}
					else {
						value = distinguishedNameNode.getNodeValue();
					}

					// Participants keep the order of the Value elements.
					VWParticipant vwParticipant = new VWParticipant();
					vwParticipant.setParticipantName(value);
					vValues.addElement(vwParticipant);
				}
			}

			if (vValues.size()	 > 0)
			{
				values = new VWParticipant[vValues.size()];
				vValues.copyInto(values);
			}
		}
		return values;
	}

    /**
     * Add parameter value to the run-time XML. The param state is set to a string value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramName Name of a parameter that is to added to the run-time XML
     * @param values 	 The String array of values of the parameter to be added to the new XML.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     *
     * @see getParameterValues(Document, String), setParameterValues() in case the parameter
     *		value is to replace the one already existing in the run-time XML.
     */
	public boolean addParameterValues(Document xmlDoc, String paramName, String[] values) throws Exception
	{
		// false selects add mode in updateParameterValues. setParameterValues passes true for
		// replace mode.
		return updateParameterValues(xmlDoc, paramName, values, false);
	}

    /**
     * Add wf user group(s) to the run-time XML. The param state is set to a String
     * value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramName Name of a parameter that is to added to the run-time XML.
     * @param values	 The list of user groups mapped to the wf param is set as value.
     * 			 This has a ParticipantRef array value.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     */
	public boolean addWorkflowGroupValues(Document xmlDoc, String paramName, ParticipantRef[] values) throws Exception
	{
		// Same add mode as addParameterValues, but for ParticipantRef values.
		return updateParameterValues(xmlDoc, paramName, values, false);
	}

    /**
     * Update parameter value to the run-time XML. The param state is set to a string value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramName Name of a parameter that is to added to the run-time XML
     * @param values 	 The String array of values of the parameter to be added to the new XML.
     * @return Returns true if the update is successful, otherwise false.
     *
     * @throws Exception
     *
     * @see addParameterValues(Document, String, String[])
     */
	public boolean setParameterValues(Document xmlDoc, String paramName, String[] values) throws Exception
	{
		// true selects replace mode, so existing values of the parameter are superseded.
		return updateParameterValues(xmlDoc, paramName, values, true);
	}
 
    /**
     * Update parameter value to the run-time XML. The param state is set to a string value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramAuthoredName Name used as authored name of a parameter, which will be updated in the run-time XML.
     * @param values The String array of values of the parameter to be added to the new XML.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     *
     * @see addParameterValues(Document, String, String[])
     */
	public boolean setParameterValuesUsingAuthoredName(Document xmlDoc, String paramAuthoredName, String[] values) throws Exception
	{
		// Replace mode, with the parameter matched on AuthoredName.
		return updateParameterValuesUsingAuthoredName(xmlDoc, paramAuthoredName, values, true);
	}

    /**
     * Update parameter value to the run-time XML. The param state is set to a string value 1
     * to indicate that there are changes made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param parameter The parameter node of the runt-ime XML for which values will be replaced
     * @param paramName Name of a parameter that will be updated in the run-time XML.
     * @param values The String array of values of the parameter to be added to the new XML.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     *
     * @see addParameterValues(Document, String, String[])
     */
	public boolean setParameterValues(Document xmlDoc, Node parameter, String paramName, String[] values) throws Exception
	{
		// The node is cast to Element, so it must be an element node, such as one returned by
		// getParameterNode.
		return updateParameterValues(xmlDoc, (Element) parameter, paramName, values, true);
	}

    /**
     * Update wf user's group(s) to the run-time XML. The param state is set to a String
     * value 1 to indicate that there are changed made from the UI. This for updating
     * any parameter value to the run-time XML.
     * The parameter state has a value 0 when not editable from the UI or when editable
     * and the parameter value is same as the value in the run-time XML or when the
     * states for editable parameters are emptied.
     * @param xmlDoc The XML document node.
     * @param paramName Name of a parameter that is to added to the run-time XML.
     * @param values	 The list of user groups mapped to the wf param is set as value.
     * 			 This has a ParticipantRef array value.
     * @return Returns true if the update is successful, otherwise false.
     * @throws Exception
     */
	public boolean setWorkflowGroupValues(Document xmlDoc, String paramName, ParticipantRef[] values) throws Exception
	{
		// Replace mode for ParticipantRef values, the counterpart of addWorkflowGroupValues.
		return updateParameterValues(xmlDoc, paramName, values, true);
	}

	/*
	 * Data provider for process-engine step element XML and work items. The parameter edits below
	 * change only the DOM. setStepElementAttachments is where values are written to the VWStepElement
	 * and possibly saved.
	 */

    private boolean updateParameterValues(Document xmlDoc, String paramName,
      Object[] values, boolean replace)
    throws Exception
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0)
        {
            return false;
        }

        Element parameter = (Element)getParameterNode(xmlDoc, paramName);
        if (parameter == null)
        {
            return false;
        }
        return updateParameterValues(
            xmlDoc, parameter, paramName, values, replace);
    }

    private boolean updateParameterValuesUsingAuthoredName(Document xmlDoc,
      String paramAuthoredName, Object[] values, boolean replace)
    throws Exception
    {
        if (xmlDoc == null || paramAuthoredName == null || paramAuthoredName.length() == 0)
        {
            return false;
        }

        Element parameter = (Element)getParameterNodeByAuthoredName(xmlDoc, paramAuthoredName);
        if (parameter == null)
        {
            return false;
        }
        return updateParameterValues(
            xmlDoc, parameter, paramAuthoredName, values, replace);
    }

    /**
     * Writes values into theParam's Values element and returns whether the parameter changed. With
     * replace, the existing values are compared in order first, and the DOM is left untouched when
     * nothing differs. Without replace, new Value elements are appended and true is returned.
     */
    private boolean updateParameterValues(Document xmlDoc, Element theParam, 
      String paramName, Object[] values, boolean replace)
    throws Exception
    {
        boolean modified = false;

        if ((xmlDoc != null) && (theParam != null))
        {
            // The test is on the array's runtime type. An Object[] that only holds ParticipantRef
            // entries is compared and written as plain text.
            boolean isParticipantParameter = (values instanceof ParticipantRef[]);
            Element theValues = getChildElementNS(theParam, "Values");

            // if replace requested, delete all existing values (since we will store all
            // new values), compare against original value to determine if modified
            if (replace)
            {
            	
                // if not array, or null length array, just remove all values and return
                if ( (values == null) || (values.length == 0) )
                {
                    // An empty replacement clears every child of Values and still reports a
                    // change, even when there was nothing to clear.
                    deleteParameterValues(xmlDoc, theParam.getAttribute("Name"), values);
                    return true;
                }
                else
                {
                    ArrayList listValues = XMLNodeUtil.getSelectNodeList(theParam, "Values/Value");
                    int lengthValues = values.length;
                    int lengthList = listValues.size();
                    if (lengthValues == lengthList)
                	{
                		// Compare position by position and stop at the first difference. For
                		// example, stored {"a","b"} against new {"a","c"} sets modified at index
                		// 1.
                		for (int index = 0; index < lengthList; index++)
                		{
	                        String nodeValue = "";
		                    Node node = ((Node)listValues.get(index)).getFirstChild();
			                // An empty Value element matches both null and "" in the new array;
			                // any non-empty new value counts as a change.
			                if(node == null)
                           {
                        	    if(values[index] != null && values[index].toString().length() > 0)
                        		    modified = true;
                           }
                           else
                           {
	                            nodeValue = node.getNodeValue();
            	                
                          	    if ((values[index] != null) && (nodeValue == null))
                               {
                                    modified = true;
                               }
                          	    else if(values[index] == null)
                               {
                                    modified = true;
                               }
                          	    else
                               {
                                    if(isParticipantParameter)
  	                                {
   		                                // Participant values are compared by distinguished name,
   		                                // not by their text. A stored Value without a
   		                                // DistinguishedName attribute leaves modified as it was.
   		                                Node distinguishedNameNode = ((Node)listValues.get(index)).getAttributes().getNamedItem("DistinguishedName");
   		                                if(distinguishedNameNode != null) {
		                                   nodeValue = distinguishedNameNode.getNodeValue();
		                                   modified = !nodeValue.equals(((ParticipantRef)values[index]).distinguishedName);
                                       }
				                    }
				                    else
				                    {
	                                   modified = !nodeValue.equals(values[index].toString());
                                    }
                               }
                           }
                           if(modified)
			                  break;
                       }//end for loop
                   }//end if lengthvalues == listlength
                   else
                   {
                   	    // Any difference in count is a change, with the one exception below.
                   	    modified = true;
                    	//The parameter has no values but was initialized with an empty string as default value
                        if (lengthValues == 1 && lengthList ==0)
                        {
	                	    // For example, new {""} against no stored Value elements returns false
	                	    // and writes nothing.
	                	    if(values[0]!= null && values[0].toString().length() == 0)
	                		    modified = false;
                        }
			       }

                    if (modified == false)
                    	return modified;
                    else
                    {
                    	// Drop the whole Values element so the block below rebuilds it from
                    	// scratch in the new order.
                    	theParam.removeChild(theValues);
                    	theValues = null;
                    }
                }
            }
            else
            {
                // Appending always counts as a change, even for a null or empty array.
                modified = true;
            }
            
            // create a new Values element if there is none
            if (theValues == null)
            {
                theValues = xmlDoc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Values");
                theParam.appendChild(theValues);
            }

            // set the new values
            if (values == null)
            {
                // don't create any new values
                return modified;
            }

            // A null entry still yields an empty Value element, which keeps positions aligned with
            // the array. Each write marks the parameter State as "1".
            for (int i = 0; i < values.length; i++)
            {
                Element theValue =
                    xmlDoc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Value");
                if(values[i] != null)
                {
                    Node value = xmlDoc.createTextNode(values[i].toString());
                    theValue.appendChild(value);

                    // Populate the extended data
                    if (isParticipantParameter)
                    {
                       ParticipantRef participantRef = (ParticipantRef)values[i];
                       // The extended participant attributes are written only when a distinguished
                       // name is present.
                       if(participantRef.distinguishedName != null)
                       {
                           theValue.setAttribute("DistinguishedName", participantRef.distinguishedName);
                           theValue.setAttribute("DisplayName", participantRef.displayName);
                           theValue.setAttribute("GUID", participantRef.guid);
                           theValue.setAttribute("Id", participantRef.id);
                           theValue.setAttribute("DomainName", participantRef.domainName);
                           theValue.setAttribute("IsGroup", participantRef.isGroup ? "true" : "false");
                       }
                    }
                 }
                theValues.appendChild(theValue);
 		        theParam.setAttribute("State", "1");
                modified = true;
            }
        }
        return modified;
    }

    public void deleteParameterValues(Document xmlDoc, String paramName, String[] strValues)
        throws Exception
    {
        // Widening to Object[] makes the next call bind to the private overload. Passing strValues
        // directly would call this method again.
        Object [] values = strValues;
        deleteParameterValues(xmlDoc, paramName, values);
    }
    private void deleteParameterValues(Document xmlDoc, String paramName, Object[] values)
    throws Exception
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0)
        {
            return;
        }

        Element theParam = (Element)getParameterNode(xmlDoc, paramName);
        if (theParam == null)
        {
            return;
        }

        //  If no value passed, delete all values.. else delete only the values passed
        if (values == null || values.length == 0)
        {
            Node nodeValues = XMLNodeUtil.getChildNode(theParam, "Values");
            if (nodeValues != null)
            {
                NodeList nodeList = nodeValues.getChildNodes();
                if (nodeList != null)
                {
                    int i = 0;
                    // Walk backwards because the child NodeList is live: removing from the front
                    // would shift later nodes into slots already visited. Every child node is
                    // removed, text nodes included.
                    for (i = nodeList.getLength() - 1; i >= 0; i--)
                    {
                        nodeValues.removeChild(nodeList.item(i));
                    }
                    // State is set to "1" even when Values had no children.
                    theParam.setAttribute("State", "1");
                }
            }
        }
        else
        {
            // Each passed value removes at most one Value element, the first whose text equals its
            // toString(). Values with no match are ignored.
            ArrayList listValues = XMLNodeUtil.getSelectNodeList(theParam, "Values/Value");
            Node node = null, pNode;
            String text = null;
            for (int i = 0; i < values.length; i++)
            {
                for (int j = 0; j < listValues.size(); j++)
                {
                    node = (Node)listValues.get(j);
                    text = XMLNodeUtil.getNodeText(node);
                    if (text != null)
                    {
                        if (text.equals(values[i].toString()))
                        {
                            pNode = node.getParentNode();
                            pNode.removeChild(node);
	                        theParam.setAttribute("State", "1");
                            break;
                        }
                    }
                }
            }
        }
    }

    public void deleteParameterValue(Document xmlDoc, String paramName, int index)
        throws Exception
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0 || index < 0)
        {
            return;
        }

        Element theParam = (Element)getParameterNode(xmlDoc, paramName);
        if (theParam == null)
        {
            return;
        }

        Node valuesNode = 
            XPathUtil.selectSingleNode(theParam, "ep:Values", WcmEProcessUtil.BPM_NS);
        if (valuesNode != null)
        {
            NodeList nl = valuesNode.getChildNodes();
            // The index counts every child node of Values, including any whitespace text nodes,
            // not only Value elements. An index past the end throws instead of being ignored.
            if (index >= nl.getLength())
            {
                Locale locale = getController().getClientLocale();
                throw new WcmException(locale, 
                    "toolkit.WcmEProcessDataProvider.InvalidParameterValueIndex",
                    "Invalid parameter value index.");
            }
            valuesNode.removeChild(nl.item(index));

	        theParam.setAttribute("State", "1");
        }
    }

    public String getParameterValueState(Document xmlDoc, String paramName, int index)
        throws Exception 
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0 || index < 0)
        {
            return null;
        }
        String state = null;
        Element valueElem;
        
        Node parameter = getParameterNode(xmlDoc, paramName);
        ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
        // Here the index counts Value elements only. A negative index returns null, and an index
        // past the end throws. A Value without a State attribute yields "".
        if (index < listValues.size())
        {
            valueElem = (Element)listValues.get(index);
            state = valueElem.getAttribute("State");
        }
        else
        {
            Locale locale = getController().getClientLocale();
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.InvalidParameterValueIndex",
                "Invalid parameter value index.");
        }

        return state;
    }


    public void setParameterValueState(Document xmlDoc, String paramName,
                                       int index, String state)
        throws Exception 
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0 || index < 0 || state == null)
        {
            return;
        }

        Element valueElem;
        
        Node parameter = getParameterNode(xmlDoc, paramName);
        ArrayList listValues = XMLNodeUtil.getSelectNodeList(parameter, "Values/Value");
        // Same index rule as getParameterValueState. A negative index or null state does nothing.
        if (index < listValues.size())
        {
            valueElem = (Element)listValues.get(index);
            valueElem.setAttribute("State", state);
        }
        else
        {
            Locale locale = getController().getClientLocale();
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.InvalidParameterValueIndex",
                "Invalid parameter value index.");
        }
    }

    public void setParameterState(Document xmlDoc, String paramName, String state) throws Exception
    {
        if (xmlDoc == null || paramName == null || paramName.length() == 0 || state == null)
        {
            return;
        }

        Element theParam = (Element)getParameterNode(xmlDoc, paramName);
        if (theParam == null)
        {
            return;
        }

        theParam.setAttribute("State", state);
    }


    public String getParameterState(Document xmlDoc, String paramName) throws Exception
    {
        String state = null;
        if (xmlDoc == null || paramName == null || paramName.length() == 0)
        {
            return state;
        }

        Element theParam = (Element)getParameterNode(xmlDoc, paramName);
        if (theParam == null)
        {
            return state;
        }
        // An existing parameter without a State attribute yields "", while a missing parameter
        // yields null.
        state = theParam.getAttribute("State");
        return state;
    }

    public boolean setSelectedResponse(Document xmlDoc, String response)
        throws Exception
    {
        if ((xmlDoc != null) && (response != null) && (response.length() != 0))
        {
            String  currentResponse;
            boolean modified = false;
            Element responses = (Element)XMLNodeUtil.getSelectNode(xmlDoc.getDocumentElement(), 
              "StepElement/Responses");
            // A missing Selected attribute reads as "", so on a fresh document any non-empty
            // response counts as a change.
            currentResponse = responses.getAttribute("Selected");
            if (currentResponse.equals(response) == false)
            {
                responses.setAttribute("Selected", response);
                modified = true;
            }
            return modified;
        }
        return false;
    }

    /**
     * Writes attachments built from each stored attachment list onto the step element. The element
     * is saved only when doSave is true and at least one parameter was set.
     */
    public void setStepElementAttachments(boolean doSave) throws Exception
    {
        Locale locale = getController().getClientLocale();
        WcmEProcessUtil eProcessUtil = new WcmEProcessUtil();
        // The helper is registered with the controller and given this provider before any
        // attachment is created.
        getController().registerModule(eProcessUtil);
        eProcessUtil.addDataProvider(this);

        WcmStepElementState stepElementState = getStepElementState();

        VWStepElement vwStepElement = stepElementState.getVWStepElement();
        if (vwStepElement == null)
        {
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.NoStepElement",
                "No StepElement.");
        }

        Iterator iterAttachments = stepElementState.getAttachments();
        if (iterAttachments == null)
        {
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.NoAttachments",
                "No attachments.");
        }

        Document stepElementXML = stepElementState.getStepElementXML();
        boolean parameterValueSet = false;
        boolean isDirty = false;
        String attachmentName = null;
        Document attachmentListXML = null;
        Element parameter = null;
        while (iterAttachments.hasNext())
        {
            attachmentName = (String)iterAttachments.next();
            attachmentListXML = (Document)stepElementState.getAttachmentList(attachmentName);
            if (attachmentListXML != null)
            {
                isDirty = eProcessUtil.doCreateAttachments(attachmentName, attachmentListXML);
                if (isDirty && attachmentsArray != null)
                {
                    parameter = (Element)getParameterNode(stepElementXML, attachmentName);
                    // Scalar parameters (IsArray not "true", including a missing attribute) get
                    // only the first collected attachment; array parameters get the whole list.
                    if((attachmentsArray != null) && (WcmString.compare(parameter.getAttribute("IsArray"), "true") != 0))
                    {
                        if(attachmentsArray.size() > 0)
                        {
                            vwStepElement.setParameterValue(attachmentName, attachmentsArray.get(0), true);
                        }
                    }
                    else
                    {
                        vwStepElement.setParameterValue(attachmentName, attachmentsArray.toArray(), false);
                    }
                    parameterValueSet = true;
                }
            }
        }

        if (doSave && parameterValueSet)
        { 
            // Saved once after all parameters are set, not once per attachment.
            vwStepElement.doSave(false);
        }
    }

    /**
     * Like the overload above, but the items for every attachment name come from
     * stepAttachmentsXML. Here a scalar parameter is left alone when the collected list is empty.
     */
    public void setStepElementAttachments(Document stepAttachmentsXML, boolean doSave) 
        throws Exception
    {
        Locale locale = getController().getClientLocale();
        WcmEProcessUtil eProcessUtil = new WcmEProcessUtil();
        getController().registerModule(eProcessUtil);
        eProcessUtil.addDataProvider(this);

        WcmStepElementState stepElementState = getStepElementState();

        VWStepElement vwStepElement = stepElementState.getVWStepElement();
        if (vwStepElement == null)
        {
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.NoStepElement",
                "No StepElement.");
        }

        Iterator iterAttachments = stepElementState.getAttachments();
        if (iterAttachments == null)
        {
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.NoAttachments",
                "No attachments.");
        }

        Document stepElementXML = stepElementState.getStepElementXML();
        boolean parameterValueSet = false;
        boolean isDirty = false;
        String attachmentName = null;
        Element parameter = null;
        while (iterAttachments.hasNext())
        {
            attachmentName = (String)iterAttachments.next();
            isDirty = eProcessUtil.doCreateAttachmentItems(attachmentName, stepAttachmentsXML);

            if (isDirty && attachmentsArray != null)
            {
                parameter = (Element)getParameterNode(stepElementXML, attachmentName);
                if ((attachmentsArray != null) &&
                    (WcmString.compare(parameter.getAttribute(
                       "IsArray"), "true") != 0))
                {
                    if(attachmentsArray.size() > 0)
                    {
                        vwStepElement.setParameterValue(attachmentName, attachmentsArray.get(0), true);
                        parameterValueSet = true;
                    }
                }
                else
                {
                    vwStepElement.setParameterValue(attachmentName, attachmentsArray.toArray(), false);
                    parameterValueSet = true;
                }
            }
        }

        if (doSave && parameterValueSet)
        {
            vwStepElement.doSave(false);
        }
    }

    public void createAttachmentArray() throws Exception
    {
        attachmentsArray = null;
        attachmentsArray = new ArrayList();
    }

    public void addAttachmentToArray(
        String name, 
        String objectStore, 
        String objectId, 
        String verSerId,
        String type)
        throws Exception
    {
        if (attachmentsArray == null)
        {
            Locale locale = getController().getClientLocale();
            throw new WcmException(locale, 
                "toolkit.WcmEProcessDataProvider.AttachmentsNotInitialized",
                "Attachments are not initialized.");
        }

        // Type "0" adds a blank VWAttachment with no name, library or id; it still takes a slot in
        // the list.
        if (type.equals("0"))
        {
            VWAttachment newAttachment = new VWAttachment();
            attachmentsArray.add(newAttachment);
        }
        else
        {
            VWAttachment newAttachment = new VWAttachment();
            newAttachment.setAttachmentName(name);

            // Library type and name are set only when an object store is given.
            if (objectStore != null)
            {
                newAttachment.setLibraryType(3);
                newAttachment.setLibraryName(objectStore);
            }

            if (type.equals("document") || type.equals("publishtemplate"))
            {
                // For documents, publish templates and stored searches, the id is the version
                // series id and the version is the object id. The other kinds use the object id as
                // id and set no version.
                newAttachment.setId(verSerId);
                newAttachment.setVersion(objectId);
                newAttachment.setType(3);
            }
            else
            if (type.equals("storedsearch"))
            {
                newAttachment.setId(verSerId);
                newAttachment.setVersion(objectId);
                newAttachment.setType(4);
            }
            else
            if (type.equals("folder"))
            {
                newAttachment.setId(objectId);
                newAttachment.setType(2);
            }
            else
            if (type.equals("customobject"))
            {
                newAttachment.setId(objectId);
                newAttachment.setType(6);
            }
            else
            if (type.equals("UNC") || type.equals("URL"))
            {
                newAttachment.setId(objectId);
                newAttachment.setType(5);
            }
            else
            {
                // Any other type string throws; the comparisons above are case-sensitive.
                Locale locale = getController().getClientLocale();
                throw new WcmException(locale, 
                    "toolkit.WcmEProcessDataProvider.UnknownObjectType",
                    "Unknown object type ''{0}''.",
                    type);
            }
            attachmentsArray.add(newAttachment);
        }
    }

    /**
     * Returns the cached step element unless refresh is set. Otherwise it looks the item up by
     * work object number, checks who holds the lock, locks it if asked, and caches it.
     */
    private VWStepElement getStepElementInternal(String queueName, String wobNum,
        boolean lockItem, boolean refresh)
    throws Exception
    {
        WcmStepElementState stepElementState = getStepElementState();
        VWStepElement vwStepElement = stepElementState.getVWStepElement();
        if ((vwStepElement != null) && (refresh == false))
        {
            return vwStepElement;
        }

        boolean blockInbox0 = getController().getInitParameter("blockInbox0", false);
        
        // With blockInbox0 on, "inbox(0)" in any letter case is looked up as "Inbox".
        if (queueName != null && queueName.equalsIgnoreCase("inbox(0)") && blockInbox0) {
        	queueName = "Inbox";
        }
        
        Exception excep = null;
        
        VWSession vwSession = getVWSession();

        VWQueue vwQueue = null;
        try {
        	// A failing getQueue is logged and kept, so it can be attached as the cause if the
        	// lookup must fail below.
        	vwQueue = vwSession.getQueue(queueName);
        }
        catch (Exception e) {
        	excep = e;
        	iaLogger.debug(DebugLevel.HIGH, e);
        }
        
        // This path returns the roster result as it is: it does not lock and skips the null check
        // at the end.
        if (vwQueue == null  && queueName == null) {

        	// no queue given: look in the user's rosters
        	vwStepElement = getStepElementInternalFromRoster(wobNum);
        	stepElementState.setVWStepElement(vwStepElement); 
        	return vwStepElement;        
        }
    
        if (vwQueue == null) {
        	WcmException we = new WcmException(this.locale,
        			"toolkit.WcmEProcessDataProvider.UnableStepElement",
        			"The task is no longer available; it might have already been processed, or the " +
        			"user does not have access to this work item.(wob number:{0})", wobNum);
            we.setReturnUrl("javascript:window.close()");
            if (excep != null) {
            	we.setTargetException(excep);
            }
            throw we;        	
        }
        
        Object [] values = {wobNum};
        int queryFlags = 98;
        Locale locale = getController().getClientLocale();
        VWQueueQuery vwQueueQuery = vwQueue.createQuery("F_WobNum", values, values, queryFlags,
        		null, null, 5);
        
        // The first query returns a step element directly. An empty result does not yet mean the
        // item is gone.
        if (vwQueueQuery.hasNext())
        {
            vwStepElement = (VWStepElement)vwQueueQuery.next();
        }
        else
        {
            // try full query if we could not get a work item
            queryFlags = 99;
            // The wider query returns a queue element, which is read only for its lock holder.
            vwQueueQuery = vwQueue.createQuery("F_WobNum", values, values, queryFlags,
            		null, null, 3);

            // the work item may still exist, e.g. locked by another user
            if (vwQueueQuery.hasNext())
            {

                VWQueueElement vwQueueElement = (VWQueueElement)vwQueueQuery.next();
				// if the queue element is null we really do not have a work item
				if (vwQueueElement == null)
				{
					WcmException we = new WcmException(locale,
                			"toolkit.WcmEProcessDataProvider.UnableStepElement",
                			"The task is no longer available; it might have already been processed, or the " +
                			"user does not have access to this work item.(wob number:{0})", wobNum);
                    we.setReturnUrl("javascript:window.close()");
                    throw we;
				}

                String lockedUserName = vwQueueElement.getLockedUser(); // this is the lock-user
                VWUserInfo currentUserInfo = vwSession.fetchCurrentUserInfo();
                String currentUserName = null;
                if (currentUserInfo != null)
                {
                    currentUserName = currentUserInfo.getName();
                }

                // fetch the step element again; it may be locked by another user
                vwQueueQuery = vwQueue.createQuery("F_WobNum", values, values, queryFlags, 
                		null, null, 5);
                if (vwQueueQuery.hasNext())
                {
                    vwStepElement = (VWStepElement)vwQueueQuery.next();
                    String originator = vwStepElement.getOriginator();
                    // When the current user or the originator is unknown, only the lock holder is
                    // compared, and an unknown current user never matches it.
                    if ((lockedUserName != null) &&
                        (currentUserName != null) &&
                        (originator != null))
                    {
                        boolean blockOriginator = getController().getInitParameter(
                            "blockOriginator", false);
                        // allowed only if the current user holds the lock, or is the
                        // originator and originators are not blocked
                        if ((WcmString.compareIgnoreCase(lockedUserName, currentUserName) != 0)
                            && (blockOriginator || (WcmString.compareIgnoreCase(originator, currentUserName) != 0) ) )
                        {
                            WcmException we = new WcmException(locale,
                                "toolkit.WcmEProcessDataProvider.StepElementIsLockedBy",
                                "The task (wob number:{0}) is locked by {1}.",
                                wobNum, lockedUserName);
                            we.setReturnUrl("javascript:window.close()");
                            throw we;
                        }
                    }
                    // locked by another user
                    else if ((lockedUserName != null) &&
                             !lockedUserName.equalsIgnoreCase(currentUserName))
                    {
                        WcmException we = new WcmException(locale,
                            "toolkit.WcmEProcessDataProvider.StepElementIsLockedBy",
                            "The task (wob number:{0}) is locked by {1}.",
                            wobNum, lockedUserName);
                            we.setReturnUrl("javascript:window.close()");
                        throw we;
                    }
                    else if (lockedUserName == null)
                    {
                        // Reached when the wider query finds the item but reports no lock holder;
                        // this always fails.
                        WcmException we = new WcmException(locale,
                            "toolkit.WcmEProcessDataProvider.StepElementFailureLocked",
                            "Unable to retrieve the locked user name for step element (wob number:{0}).",
                            wobNum);
                        we.setReturnUrl("javascript:window.close()");
                        throw we;
                    }
                }
            }
            // queue name is not passed, check rosters
            else if(queueName == null)
            {
            	vwStepElement = getStepElementInternalFromRoster(wobNum);
            }
        }
        // Reached when neither query found the item.
        if (vwStepElement  == null)  {
            WcmException we = new WcmException(locale,
            		"toolkit.WcmEProcessDataProvider.UnableStepElement",
            		"The task is no longer available; it might have already been processed, or the user does not have access to this work item. (wob number:{0})",
            		wobNum);
            we.setReturnUrl("javascript:window.close()");            
            throw we;
        }
        // Locking happens only after all checks pass. The element is cached whether or not it was
        // locked.
        if (lockItem)
        {
            vwStepElement.doLock(true);
        }
        
        stepElementState.setVWStepElement(vwStepElement);

        return vwStepElement;
    }


    /**
     * Searches each roster named by the session, in the order returned, and returns the first
     * match.
     */
    private VWRosterElement getRosterElementInternal(String queueName, String wobNum,
        boolean lockItem, boolean refresh)
    throws Exception
    {
        VWSession vwSession = getVWSession();
        String[] rosterNames = vwSession.fetchRosterNames(false);

	    VWRosterElement vwRosterElement = null;

        Object [] values = {wobNum};
        int queryFlags = 98;
        Locale locale = getController().getClientLocale();
        try
        {
            for (int i = 0; i < rosterNames.length; i++)
            {
                VWRoster vwRoster = vwSession.getRoster(rosterNames[i]);
                VWRosterQuery vwRosterQuery = vwRoster.createQuery("F_WobNum", values, values,
                    queryFlags, null, null, 4);
                if (vwRosterQuery.hasNext())
                {
                    vwRosterElement = (VWRosterElement)vwRosterQuery.next();
                    if (vwRosterElement != null)
                    {
                        break;
                    }
                }
            }
            if (vwRosterElement  == null)
            {
            	WcmException we = new WcmException(locale,
                		"toolkit.WcmEProcessDataProvider.UnableRosterElement",
                		"The task is no longer available; it might have already been processed, or the user does not have access to this work item.(wob number:{0})",
                		wobNum);
            	we.setReturnUrl("javascript:window.close()");
            	throw we;
            }
        	return vwRosterElement;
        }
        catch (Exception e)
        {
        	// Every failure in the try block, including the not-found exception thrown just above,
        	// reaches the caller as this UnableStepElement exception.
        	WcmException we = new WcmException(locale,
            		"toolkit.WcmEProcessDataProvider.UnableStepElement",
            		"The task is no longer available; it might have already been processed, or the user does not have access to this work item.(wob number:{0})",
            		wobNum);
        	we.setReturnUrl("javascript:window.close()");
        	throw we;
        }
    }
	/**
	 * Searches every roster for the work object with the given workflow number that the current user
	 * originated and is bound to, and returns its wob number.
	 *
	 * @param workflowNumber String of workflownumber of roster
	 * @return String wobnumber, or null if none is found.
	 * @throws Exception if the roster query fails
	 */
	public String getWobNumber(String workflowNumber) throws Exception
	{
		String wobNum = null;
		VWSession vwSession = getVWSession( );

		VWParticipant vwParticipant = vwSession.fetchCurrentUserInfo().getNamePx();
		String userId = Long.toString(vwParticipant.getUserId());

		String [] rosterNames = vwSession.fetchRosterNames(false);
		Object [] theValues = new Object[3];
		theValues[0] = new VWWorkObjectNumber(workflowNumber);
		// The user id goes through a String so it can be compared with F_BoundUser as text below;
		// an id outside the int range makes Integer.valueOf throw NumberFormatException.
		theValues[1] = Integer.valueOf(userId);
		theValues[2] = new Integer(1);

		for ( int i = 0; i < rosterNames.length; i++)
		{
 			VWRoster theRoster = vwSession.getRoster(rosterNames[i]);

			// The :a, :b and :c placeholders take theValues in array order, so the array and the
			// filter must change together.
			VWRosterQuery rosterQuery = theRoster.createQuery("", null, null, 0,
					"F_WorkFlowNumber = :a and F_Originator = :b and F_TrackerStatus = :c", theValues,
					1  );

			while( rosterQuery.hasNext() )
			{
				VWWorkObject vwWorkObject = (VWWorkObject)rosterQuery.next();
				if( vwWorkObject != null )
				{
					Integer boundUser = (Integer) vwWorkObject.getFieldValue("F_BoundUser");
					// The bound user is not part of the filter, so it is checked on each result;
					// the first match in any roster wins.
					if ( (boundUser != null) && boundUser.toString().equals(userId) )
					{
						wobNum = vwWorkObject.getWorkObjectNumber();
						// get out of the loop now.
						return wobNum;
					}

				}
			}
 		}
		return wobNum;
	}

	/**
	 * This method recieved a wob number representing item expected to be in the roster.
	 * The rosters availableto the user is then searched to find the expected item.
	 *
	 * @param wobNum the wob number to look for in the roster.
	 * @return VWStepElement whose workobjectnumber matches the one passed in.
	 * @throws Exception if the step element cannot be found.
	 */

	private VWStepElement getStepElementInternalFromRoster(String wobNum) throws Exception
	{

		VWSession vwSession = getVWSession();
		String [] rosterNames = vwSession.fetchRosterNames( false );
		VWStepElement vwStepElement = null;
		Object [] values = {wobNum};
		int queryFlags = 98;

		Locale locale = getController().getClientLocale();
		try
		{
			// Look through all the rosters till we find the matching workobjectnumber..
			for ( int i = 0; i < rosterNames.length; i++)
			{
				VWRoster vwRoster = vwSession.getRoster(rosterNames[i]);
				VWRosterQuery vwRosterQuery = vwRoster.createQuery("F_WobNum", values, values, queryFlags, null, null,
                        4);

				// Only the first hit of each roster query is examined; rosters are searched in the
				// order fetchRosterNames returns them.
				if( vwRosterQuery.hasNext() == true )
				{
					VWRosterElement vwRosterElement = (VWRosterElement)vwRosterQuery.next();
					VWWorkObject vwWorkObject  = vwRosterElement.fetchWorkObject(false, false/*no updates*/);
					if( vwWorkObject != null )
					{
						vwStepElement = vwWorkObject.fetchStepElement();
					}
					// A roster hit whose work object or step element is null does not stop the
					// search; later rosters are still tried.
					if (vwStepElement != null)
					{
						break;
					}
				}
        	}
			if (vwStepElement == null)
			{
				// The expected workobjectnumber was not found, so throw an exception.
				WcmException we = new WcmException(locale, "toolkit.WcmEProcessDataProvider.UnableStepElement",
						"The task is no longer available; it might have already been processed, or the user does not have access to this work item.(wob number:{0})", wobNum);
				// The exception carries a return URL that closes the browser window.
				we.setReturnUrl("javascript:window.close()");
				throw we;
			}
			else
			{
				return vwStepElement;
			}

		}
		catch ( Exception e)
		{
			WcmException we = new WcmException(locale, "toolkit.WcmEProcessDataProvider.UnableStepElement",
					"The task is no longer available; it might have already been processed, or the user does not have access to this work item.(wob number:{0})", wobNum);
			we.setReturnUrl("javascript:window.close()");
			throw we;
		}
	}

	/**
	 * Prints the serialized document to standard output; nothing is returned.
	 */
	public void domToString(Document doc) throws Exception
	{
		String esc = WcmXMLUtil.saveToString(doc);
		System.out.println(esc);
	}

	/**
	 * Returns the first matching descendant at any depth in the process engine namespace, not only
	 * a direct child; NodeList.item returns null when there is none.
	 */
	private Element getChildElementNS(Element parent, String name)
	{

		NodeList nl = null;
		nl = parent.getElementsByTagNameNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, name);

		return (Element)nl.item(0);
	}

	private ByteArrayInputStream getWorkflowDefinitionContent( String objectStoreId, String documentId ) throws Exception
	{
		WcmAuthoringDataProvider authoringDataProvider = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		if (authoringDataProvider == null)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoDataProvider", "No data provider", getName());
		}

		ByteArrayInputStream inStream = null;
		try
		{
			TransportInputStream in = authoringDataProvider.doDownloadDocument(objectStoreId, documentId) ;
			long size = in.getContentSize() ;
			// The buffer is sized from the reported content size, and read may return fewer bytes,
			// so the loop keeps reading until the buffer is full. If the stream ends early, the
			// rest of the buffer stays zero-filled.
			byte[] contents = new byte[(int)size] ;

			for(long x = 0; x < size;)
			{
				int r = in.read(contents, (int)x, (int)(size - x)) ;
				if (r == -1)
					break ;
				x += r ;
			}
			if (contents != null)
			{
				inStream = new ByteArrayInputStream(contents);
			}
  		}
		catch (Exception e)
		{

				Locale locale = getController().getClientLocale();
				WcmException wcmexc = new WcmException(locale, "toolkit.WcmEProcessDataProvider.GetWorkflowDefinitionError",
						 "Failed to retrieve the workflow definition content.");
				wcmexc.setTargetException(e);
				throw wcmexc;
		}

		return inStream;
	}

	private NodeList getNodeListNS(Document xmlDoc, String xPath) throws Exception
	{
		// Returns null, not an empty list, when there is no document or no path.
		if ((xmlDoc == null) || (xPath == null) || (xPath.length() == 0))
		{
			return null;
		}
		Node documentNode = xmlDoc.getDocumentElement();
		// The path is evaluated from the document element with the BPM namespace bound.
		return XPathUtil.createNodeList(XPathUtil.selectNodes(documentNode, xPath, WcmEProcessUtil.BPM_NS));
	}

	private Document getXMLDocument(String xml) throws Exception
	{
		return WcmXMLUtil.getDocumentFromString(xml);
	}

	private Document getStepElementXMLDocument(VWStepElement vwStepElement) throws Exception
	{
		String xml = VWXMLUtil.makeXMLBlock(vwStepElement);
		Document xmlDocument = getXMLDocument(xml);
		Element theStepElement = (Element)getStepElementNode(xmlDocument);
		// DOM getAttribute returns an empty string when the attribute is absent, so the length
		// check covers steps with no current queue.
		String queueName = theStepElement.getAttribute("CurrentQueueName");
		if (queueName != null && queueName.length() > 0)
		{
			VWSession vwSession = getVWSession();
			VWQueue theQueue = vwSession.getQueue(queueName);
			String queueType = Integer.toString(theQueue.getQueueType());
			// QueueType is added only when the step has a current queue name; it holds the queue
			// type as a decimal string.
			theStepElement.setAttribute("QueueType", queueType);
		}
		return xmlDocument;
	}

	/**
	 * 	The XML 1.0 standard defines the following valid character set:
	 * 	#x9 | #xA | #xD | [#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF].
	 * Within the range of 0x00 - 0xFF, #x9, #xA, and #xD are allowed, but the rest of the first 32 ASCII characters are not.
	 */
	public String removeInvalidXMLCharacters(String inXML)
	{
		// Null and empty input both give an empty string.
		if (inXML == null)
		{
			return "";
		}
		if (inXML.length() == 0)
		{
			return "";
		}

		StringBuffer outXML = new StringBuffer();
		for (int i = 0; i < inXML.length(); i++)
		{
 			char c = inXML.charAt(i);

			if (Character.isHighSurrogate(c) && i + 1 < inXML.length() && Character.isLowSurrogate(inXML.charAt(i + 1)))
			{
				outXML.append(c).append(inXML.charAt(++i));
			}
			else if (c==0x9 || c==0xA || c==0xD || (c>=0x20 && c<=0xD7FF) || (c>=0xE000 && c<=0xFFFD) || (c>=0X10000 && c<=0X10FFFF))
			{
				outXML.append(c);
			}
			else
			{
 				outXML.append(" ");
			}
		}
		return outXML.toString();
	}
	
	
	private VWSession getVWSession() throws Exception
	{
		// The session is cached as a class property, so only the first call goes to the stored
		// user credentials.
		VWSession vwSession = (VWSession)getClassProperty("vwSession");

		if ( vwSession == null )
		{
			WcmDataStore ds = getDataStore();
			WcmServerCredentials sc = (WcmServerCredentials)ds.getValue( "global.userCredentials" );
			iaLogger.debug( DebugLevel.HIGH, "Getting VWSession." );
			vwSession = sc.getVWSession();

			// The credentials keep the reason the session could not be made; it becomes the root
			// cause of the thrown exception, whose return URL sends the browser back one page.
			if ( vwSession == null )
			{
				iaLogger.debug(DebugLevel.HIGH, "Getting VWSession failed.  Processing the exceptoin.");
				Exception vwe  = sc.getVWSessionException();

				Locale locale = getController().getClientLocale();
				WcmException we = new WcmException( locale, "toolkit.WcmEProcessDataProvider.vwException",
						"A Process Engine exception occurred.  See root cause exception for details.");
				we.setTargetException(vwe);

				we.setReturnUrl("javascript:window.history.back()");

				throw we;
			}

			iaLogger.debug(DebugLevel.HIGH, "Getting VWSession returned with {0}", vwSession.toString() );
			setClassProperty( "vwSession", vwSession );
		}

		return vwSession;
	}
	private Node createFieldNode(Document doc, String fieldName, String fieldValue, String fieldType)
	{
		Element fieldNode = doc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Field");
		fieldNode.setAttribute("Name", fieldName);
		// The Type attribute is left out when fieldType is null; the field always gets exactly one
		// Value.
		if (fieldType != null)
		{
		fieldNode.setAttribute("Type", fieldType);
		}
		Element valuesNode = doc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Values");
		Element valueNode = doc.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, "Value");
		valueNode.appendChild(doc.createTextNode(fieldValue));
		valuesNode.appendChild(valueNode);
		fieldNode.appendChild(valuesNode);
		return fieldNode;
	}

	/**
	 * Returns null when the id is null or empty.
	 */
	private VWAttachment createAttachment(String attachmentId) throws Exception
	{
		VWAttachment vwAttachment = null;
		
		if (attachmentId != null && attachmentId.length() > 0)
		{
			// The id is "name|description|type|objectStoreType|objectStoreId|versionSeriesId"; the name may contain '|'.
			String[] parts = attachmentId.split("\\|");
			int index = parts.length;
			if (index < 6)
			{
				Locale locale = getController().getClientLocale();
				throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidAttachmentId", "Invalid attachment id ''{0}''", attachmentId);
			}
			
			index--;
			String versionSeriesId = parts[index];
 
			index--;
			String objectStoreId = parts[index];
			
			index--;
			String objectStoreType = parts[index];

			index--;

			String attachmentType = parts[index];
			
			index--;
			String attachmentDesc = parts[index];
			
			String attachmentName = "";
			for (int i = 0; i < index; i++)
			{
				attachmentName = attachmentName + parts[i];
 				if( i < index - 1)
				{
					attachmentName = attachmentName + "|";
 				}
			}

			vwAttachment = new VWAttachment();
			vwAttachment.setAttachmentName(attachmentName);
			vwAttachment.setAttachmentDescription(attachmentDesc);
			// A type that is not a number makes Integer.parseInt throw NumberFormatException.
			vwAttachment.setType(Integer.parseInt(attachmentType));

			vwAttachment.setLibraryType(3);
			vwAttachment.setLibraryName(objectStoreId);
			vwAttachment.setId(versionSeriesId);
		}

		return vwAttachment;
	}

	private void getVWQueueElementXML( VWQueueElement vwQueueElement, StringBuffer theBuffer, String[] theFields) throws Exception
	{
		final String indent = "\t";

		if (theBuffer == null)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullBuffer", "Buffer parameter cannot be null.");
		}

		theBuffer.append("<QueueElement");

		int opId = vwQueueElement.getProcessorId();
		// A negative processor id means the StepProcessorId attribute is left out.
		if (opId > -1)
		{
			theBuffer.append( "\n" + indent + "StepProcessorId" + "=\"" + String.valueOf(opId) + "\"");
		}

		theBuffer.append( "\n" + indent + "MapName" + "=\"" + vwQueueElement.getMapName() + "\"");

		String tmpS = vwQueueElement.getStepName();
		if (tmpS != null)
		{
			theBuffer.append( indent + "StepName" + "=\"" + toXMLString(tmpS) + "\"\n" );
		}
		theBuffer.append(">\n");

		//
		// Determine how we are processing the fields
		//
		theBuffer.append("<Fields");

		int fieldsCount = 0;
		if ( theFields != null )
		{
			fieldsCount = theFields.length;
		}

		// With a field list, only data fields whose name is listed are written; otherwise all
		// fields are written, or an empty Fields element when there are none.
		if ( fieldsCount > 0 )
		{
			theBuffer.append(">\n");
			VWDataField[] vwDataFields = vwQueueElement.getDataFields();
			int dataFieldsCount = vwDataFields.length;
			for (int i = 0; i < dataFieldsCount; i++)
			{
				for ( int j = 0; j < fieldsCount; j++)
				{
					if ( theFields[j].equals(vwDataFields[i].getName() ) )
					{
						getVWDataFieldXML(vwDataFields[i], theBuffer);
						break;
					}
				}
			}
			theBuffer.append("</Fields>\n");
		}
		else
		{
			VWDataField[] vwDataFields = vwQueueElement.getDataFields();
			if (vwDataFields != null)
			{
				theBuffer.append(">\n");
				int dataFieldsCount = vwDataFields.length;
				for (int i = 0; i < dataFieldsCount; i++)
				{
					getVWDataFieldXML(vwDataFields[i], theBuffer);
				}
				theBuffer.append("</Fields>\n");
			}
			else
			{
				theBuffer.append("/>\n");
			}
		}

		theBuffer.append("</QueueElement>\n");
	}

	/**
	 * Appends the XML of a non-attachment data field, with its values, to the buffer.
	 */

	public void getVWDataFieldXML(VWDataField dataField, StringBuffer theBuffer ) throws Exception
	{
		final String ATTRIB_INDENT = "\t";

		if ( theBuffer == null )
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoBuffer", "Buffer parameter cannot be null.");
		}

		// 32 is the attachment field type
		boolean isAttachment = dataField.getFieldType()==32;

		theBuffer.append("<Field\n");
		theBuffer.append(ATTRIB_INDENT + "Name=\"" + toXMLString(dataField.getName()) + "\"\n" );
		theBuffer.append(ATTRIB_INDENT + "Type=\"" + fieldTypeToString(dataField.getFieldType()) + "\"\n");
		theBuffer.append(ATTRIB_INDENT + "IsSystemField=\"" + booleanToString(dataField.getIsSystemField()) + "\"\n");
		theBuffer.append(ATTRIB_INDENT + "Mode=\"" + fieldModeToString(dataField.getMode()) + "\"\n");
		theBuffer.append(ATTRIB_INDENT + "IsArray=\"" + booleanToString(dataField.isArray()) + "\"");
		theBuffer.append(">");

		Object value = dataField.getValue();
		// The opening Field tag is already in the buffer when an attachment field reaches the
		// exception below.
		if (!isAttachment)
		{
			theBuffer.append("\n<Values");
			// A null value gives an empty Values element; an array value gives one Value per
			// element, and dates are written as UTC strings.
			if (value != null)
			{
				theBuffer.append(">");
				if (!dataField.isArray())
				{
					if (value instanceof java.util.Date)
					{
						theBuffer.append("\n" + ATTRIB_INDENT + "<Value>" + toXMLString(fieldDateToUTCString((Date)value)) + "</Value>");
					}
					else
					{
						theBuffer.append("\n" + ATTRIB_INDENT + "<Value>" + toXMLString(value.toString()) + "</Value>");
					}
				}
				else
				{
					int arrayCount = ((Object[])value).length;
					for (int i = 0; i < arrayCount; i++)
					{
						if (((Object[])value)[i] instanceof java.util.Date)
						{
							theBuffer.append("\n" + ATTRIB_INDENT + "<Value>" + toXMLString(fieldDateToUTCString((Date)((Object[])value)[i])) + "</Value>");
						}
						else
						{
							theBuffer.append("\n" + ATTRIB_INDENT + "<Value>" + toXMLString(((Object[])value)[i].toString()) + "</Value>");
						}
					}
				}
				theBuffer.append("\n</Values>");
			}
			else
			{
				theBuffer.append("/>");
			}
			theBuffer.append("\n</Field>\n");

		}
		else
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidFieldType", "Invalid field type for: {0}.", dataField.getName());
		}
	}

	private void getVWQueueElementXML( VWQueueElement vwQueueElement, Document queryRoot, Node queueResult, String[] theFields) throws Exception
	{
		if( queueResult == null )
		{
			throw new WcmException(getController().getClientLocale(), "toolkit.WcmEProcessDataProvider.NoQueueResults",
					"No queue results can be found.");
		}

		// The QueueElement and its Fields element are added under queueResult even when no field
		// is written.
		Element queueElement = createChildElement(queryRoot, (Element)queueResult, "QueueElement");

		int opId = vwQueueElement.getProcessorId();
		if (opId > -1)
		{
			queueElement.setAttribute("StepProcessorId", String.valueOf(opId));
		}

		queueElement.setAttribute("MapName", getQueueElementMapName(vwQueueElement, null));

		String stepName = vwQueueElement.getStepName();
		if(stepName != null)
		{
			queueElement.setAttribute("StepName", stepName);
			queueElement.setAttribute("AuthoredStepName", vwQueueElement.getAuthoredStepName());
		}

		//
		// Determine how we are processing the fields
		//
		Element fields = createChildElement(queryRoot, queueElement, "Fields");

		int fieldsCount = 0;
		if ( theFields != null )
		{
			fieldsCount = theFields.length;
		}

		// An empty theFields array is handled the same as null: all fields are written.
		if ( fieldsCount > 0 )
		{
			VWDataField[] vwDataFields = vwQueueElement.getDataFields();
			int dataFieldsCount = vwDataFields.length;
			// Output follows the data field order, not the order of theFields; the break keeps a
			// name listed twice from being written twice.
			for (int i = 0; i < dataFieldsCount; i++)
			{
				for ( int j = 0; j < fieldsCount; j++)
				{
					// This version matches fields by authored name, while the StringBuffer version
					// matches by getName.
					if ( theFields[j].equals( vwDataFields[i].getAuthoredName() ) )
					{
						getVWDataFieldXML(vwDataFields[i], queryRoot, fields);
						break;
					}
				}
			}
		}
		else
		{
			VWDataField[] vwDataFields = vwQueueElement.getDataFields();
			if (vwDataFields != null)
			{
				int dataFieldsCount = vwDataFields.length;
				for (int i = 0; i < dataFieldsCount; i++)
				{
					getVWDataFieldXML(vwDataFields[i], queryRoot, fields);
				}
			}
		}
	}

	/**
	 * Adds a Field element for a non-attachment data field, with its values, under the given Fields element.
	 */
	public void getVWDataFieldXML(VWDataField dataField, Document queryRoot, Element fields) throws Exception
	{
		if (fields == null)
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NoFields", "Fields parameter cannot be null.");
		}

		// 32 is the attachment field type
		boolean isAttachment = dataField.getFieldType() == 32;
		// The attachment check comes before any element is created, so an attachment field adds
		// nothing to the tree before the exception.
		if (!isAttachment)
		{
			Element field = createChildElement(queryRoot, fields, "Field");
			field.setAttribute("Name", dataField.getAuthoredName());
			field.setAttribute("Type", fieldTypeToString(dataField.getFieldType()));
			field.setAttribute("IsSystemField", booleanToString(dataField.getIsSystemField()));
			field.setAttribute("Mode", fieldModeToString(dataField.getMode()));
			field.setAttribute("IsArray", booleanToString(dataField.isArray()));

			Element values = createChildElement(queryRoot, field, "Values");

			Object value = dataField.getValue();
			if (value != null)
			{
				if (!dataField.isArray())
				{
					if (value instanceof java.util.Date)
					{
						createChildElement(queryRoot, values, "Value", fieldDateToUTCString((Date)value));
					}
					else
					{
						createChildElement(queryRoot, values, "Value", value.toString());
					}
				}
				else
				{
					int arrayCount = 0;
					arrayCount = ((Object[])value).length;
					for (int i = 0; i < arrayCount; i++)
					{
						if (((Object[])value)[i] instanceof java.util.Date)
						{
							createChildElement(queryRoot, values, "Value", fieldDateToUTCString( (Date)((Object[])value)[i]));
						}
						else
						{
							createChildElement(queryRoot, values, "Value", ((Object[])value)[i].toString());
						}
					}
				}
			}
		}
		else
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.InvalidFieldType", "Invalid field type for: {0}.", dataField.getName());
		}
	}

	public Element createChildElement( Document rootDocument,	Element parentElement, String tagName)
	{
		Element childElement = rootDocument.createElementNS(WcmXMLTagsProcessEngine.NAMESPACE_URI, tagName);
		parentElement.appendChild(childElement);
		return childElement;
	}

	public Element createChildElement( Document rootDocument, Element parentElement, String tagName, String value)
	{
		Element childElement = createChildElement( rootDocument, parentElement, tagName);

		Node textNode = rootDocument.createTextNode(value);
		childElement.appendChild(textNode);
		// Appending again does not duplicate the element: DOM moves an existing child to the end,
		// so it still appears once under the parent.
		parentElement.appendChild(childElement);

		return childElement;
	}
	
	/**
	 * Each of these window sizes is parsed from the matching application's resource string.
	 */
	public Dimension getProcessDesignerDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( VWResource.s_mainWindowDim );
	}

	public Dimension getProcessSimulationConsoleDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( VWSIMResource.s_mainWindowDim );
	}

	public Dimension getProcessSimulationDesignerDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( filenet.sim.apps.designer.resources.VWSIMResource.s_mainWindowDim );
	}

	public Dimension getProcessAdministratorDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( filenet.vw.apps.admin.resources.VWResource.s_mainWindowDim );
	}

	public Dimension getProcessConfigurationConsoleDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( filenet.vw.apps.config.resources.VWResource.s_mainWindowDim );
	}

	public Dimension getTaskTrackerDimension( ) throws Exception
	{
		return VWStringUtils.stringToDimension( filenet.vw.apps.tracker.resources.VWResource.s_mainWindowDim );
	}

	/**
	 * Formats in GMT so that the literal 'Z' in the pattern is accurate. A null date, or one equal
	 * to the fixed NO_DATE sentinel, gives "". Example: epoch 0 gives "19700101T000000Z".
	 */
	protected static String fieldDateToUTCString(Date theDate) {
		OptimizedDateFormat sdf = new OptimizedDateFormat("yyyyMMdd'T'HHmmss'Z'");
		Long NO_DATE = new Long(-2000000000000L);
		if (theDate == null || theDate.getTime() == NO_DATE.longValue()) {
			return "";
		} else {
			sdf.setTimeZone( TimeZone.getTimeZone("GMT") );    
			return sdf.format(theDate);
		}		
	}

	/**
	 * 16 and 256 both map to "time". Any code not listed throws WcmException with the code as its
	 * argument.
	 */
	protected static String fieldTypeToString(int fieldType) throws Exception {
		switch (fieldType) {
		case 32:
			return "attachment";
		case 4:
			return "boolean";
			
		case 16:
			return "time";
		case 8:
			return "float";
		case 1:
			return "int";
			
		case 64:
			return "participant";
		case 2:
			return "string";
		case 256:
			return "time";
		default:
			throw new WcmException("toolkit.WcmEProcessDataProvider.BadFieldType", "Integer form of the field type is invalid: {0}", String.valueOf(fieldType));
		}
	}

	/**
	 * 1, 2 and 3 map to in, out and inout. Any other value throws.
	 */
	protected static String fieldModeToString(int modeType) throws Exception {
		switch (modeType) {
		case 1:
			return "in";
		case 2:
			return "out";
		case 3:
			return "inout";
		default:
			throw new WcmException("toolkit.WcmEProcessDataProvider.BadFieldMode", "Integer form of the mode type is invalid: {0}", String.valueOf(modeType));
		}
	}

	private void getVWStepProcessorInfoXML(
			int							type,
			VWStepProcessorInfo			vwStepProcessorInfo,
			WcmOpenItemInfo				openItemInfo, 
			StringBuffer				theBuffer
	) throws Exception
	{
		String indent = "\t";

		// A null buffer throws a localized exception before anything is written.
		if (theBuffer == null) {
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullBuffer","Buffer parameter cannot be null.");
		}	
		// Attributes are separated by tabs, which XML accepts between attributes. Every string
		// value goes through toXMLString because it sits inside double quotes.
		theBuffer.append("<StepProcessorTemplate");
		theBuffer.append(indent + "Name" + "=\"" + toXMLString(vwStepProcessorInfo.getName()) + "\"");
		theBuffer.append(indent + "Id" + "=\"" + Integer.toString(vwStepProcessorInfo.getId()) +"\"");
		theBuffer.append(indent + "AppType" + "=\"" + WcmOpenItemInfo.appTypeToString(vwStepProcessorInfo.getAppType()) + "\"");
		theBuffer.append(indent + "ProcessorType" + "=\"" + WcmOpenItemInfo.processorTypeToString(vwStepProcessorInfo.getProcessorType()) + "\"");
		theBuffer.append(indent + "Width" + "=\"" + Integer.toString(vwStepProcessorInfo.getWidth()) + "\"");
		theBuffer.append(indent + "Height" + "=\"" + Integer.toString(vwStepProcessorInfo.getHeight()) + "\"");

		theBuffer.append(">\n" + indent);
		theBuffer.append("<Location");
		theBuffer.append(indent + "AppLocation" + "=\"" + toXMLString(vwStepProcessorInfo.getLocation(openItemInfo.getWebAppId())) + "\"");
		theBuffer.append(indent + "BaseUrl" + "=\"" + toXMLString(openItemInfo.getBaseURL()) + "\"");
		// Type 1 takes the SP URL template and every other type takes the LSP template, matching
		// the cache key choice in getProcessorTemplates.
		if( type == 1 )
			theBuffer.append(indent + "TemplateUrl" + "=\"" + toXMLString(openItemInfo.getSpUrlTemplate()) + "\"");
		else
			theBuffer.append(indent + "TemplateUrl" + "=\"" + toXMLString(openItemInfo.getLspUrlTemplate()) + "\"");
		theBuffer.append(">\n" + indent);
		theBuffer.append("</Location>\n");

		theBuffer.append("</StepProcessorTemplate>\n");

	} // getVWStepProcessorInfoXML

	private void getVWParticipantHistoryXML(
			VWParticipantHistory 	vwParticipantHistory, 
			String					stepName, 
			int 					occurence, 
			StringBuffer 			theBuffer
	) throws Exception
	{
		String indent = "\t";

		if (theBuffer == null) {
			Locale locale = getController().getClientLocale();
			throw new WcmException(locale, "toolkit.WcmEProcessDataProvider.NullBuffer","Buffer parameter cannot be null.");
		}	
		theBuffer.append("<ParticipantHistory");
		if (stepName != null) {
			theBuffer.append(indent + "StepName" + "=\"" + toXMLString(stepName) +"\"");
		}
		theBuffer.append(indent + "Comments" + "=\"" + toXMLString(vwParticipantHistory.getComments()) + "\"");

		OptimizedDateFormat sdf = new OptimizedDateFormat("yyyyMMdd'T'HHmmss'Z'");
		sdf.setTimeZone( TimeZone.getTimeZone("GMT") );    
		String compDate = sdf.format(vwParticipantHistory.getCompletionDate());
		theBuffer.append(indent + "CompletionDate" + "=\"" + compDate + "\"");
		theBuffer.append(indent + "OccuranceNumber" + "=\"" + Integer.toString(occurence) + "\"");
		// Escaped once, then used both as an attribute value and as the text content of Value.
		String participantName = toXMLString(vwParticipantHistory.getParticipantName());
		theBuffer.append(indent + "ParticipantName" + "=\"" + participantName + "\"");
		theBuffer.append(indent + "Response" + "=\"" + toXMLString(vwParticipantHistory.getResponse()) +"\"");

		theBuffer.append(">\n");
		theBuffer.append("<Participant>");
		theBuffer.append("<Value");
		VWParticipant vwParticipant = vwParticipantHistory.getCompletionUserPx();
		if(vwParticipant != null)
		{
			String displayName = vwParticipant.getDisplayName();
			if (displayName != null) {
				theBuffer.append(indent + "DisplayName" + "=\"" + toXMLString(displayName) + "\"");
			}
			theBuffer.append(indent + "DistinguishedName" + "=\"" + toXMLString(vwParticipant.getDistinguishedName()) + "\"");
			theBuffer.append(indent + "DomainName" + "=\"" + toXMLString(vwParticipant.getDomainName()) + "\"");
			theBuffer.append(indent + "GUID" + "=\"" + toXMLString(vwParticipant.getGUID()) + "\"");
			theBuffer.append(indent + "Id" + "=\"" + toXMLString(String.valueOf(vwParticipant.getUserId())) +"\"");
			if (vwParticipant.isGroup()) {
				theBuffer.append(indent + "IsGroup" + "=\"" + "true" + "\"");
			}
			else {
				theBuffer.append(indent + "IsGroup" + "=\"" + "false" + "\"");
			}			
		}
		else
		{
			// Without a participant object, only the completion user name is written, as
			// DisplayName.
			String displayName = vwParticipantHistory.getCompletionUser();
			if (displayName != null) {
				theBuffer.append(indent + "DisplayName" + "=\"" + toXMLString(displayName) +"\"");
			}			
		}
		theBuffer.append(">" + participantName + "\n");
		theBuffer.append("</Value>\n");
		theBuffer.append("</Participant>\n");
		theBuffer.append("</ParticipantHistory>\n");
	} // getVWParticipantHistoryXML

	// For tag values and attribute values
	private static String toXMLString( String buf ){

		if( buf == null )
			return "";

		// The scan stops at the first special character. When none is found, the same instance is
		// returned. This list must match the escape cases below, or a character would be escaped
		// only when some other special character is also present.
		boolean specialChar = false;

		for( int i=0; i<buf.length() && !specialChar; i++ ){
			char ch = buf.charAt(i);
			switch( ch ){
			case('<'):
			case('>'):
			case('&'):
			case('"'):
			case('\''):
			case('\t'):
			case('\r'):
			case('\n'):
				specialChar = true;
			default:
			}
		}

		if( !specialChar )
			return buf;
		else{
			StringBuffer sb = new StringBuffer();
			for( int i=0; i<buf.length(); i++ ){
				char ch = buf.charAt(i);
				switch( ch ){
				case('<'):
					sb.append("&lt;");
					break;
				case('>'):
					sb.append("&gt;");
					break;
				case('&'):
					sb.append("&amp;");
					break;
				case('"'):
					sb.append("&quot;");
					break;
				case('\''):
					sb.append("&#39;");
					break;
				// Attribute-value normalization turns literal tabs and line breaks into spaces, so
				// numeric references are used to keep them.
				case('\r'):
					sb.append("&#13;");  // need to escape carriage return for spec conformance
					break;
				case('\n'):
					sb.append("&#10;");  // (ditto) need to escape linefeed for spec conformance
					break;
				case('\t'):
					sb.append("&#09;");  // (ditto) need to escape tab for spec conformance
					break;
				default:
					sb.append( buf.charAt(i) );
				}
			}
			return sb.toString();
		}
	} // toXMLString

	private static String booleanToString( boolean val ){

		if(val) {
			return "true";
		}
		else{ 
			return "false";
		}
	}

	/**
	 * The document is cached per dataKey. Type 1 has its own key, and all other types share the
	 * second key. With refresh, the document is rebuilt and replaces the cached one.
	 */
	public Object getProcessorTemplates(int type, boolean refresh) throws Exception {

		Document domStepProcsXML = null;

		String dataKey;
		if( type == 1 )
			dataKey = "stepProcessorTemp";
		else
			dataKey = "lauchProcessorTemp";

		if (!refresh) {
			domStepProcsXML = (Document) getModuleProperty(dataKey);
			if (domStepProcsXML != null){
				return domStepProcsXML;
			}
		}

		domStepProcsXML = WcmXMLUtil.getNewDocument();
		Element nodeRoot = domStepProcsXML.createElementNS(
				WcmXMLTagsProcessEngine.NAMESPACE_URI,
				"eProcessRtXML"
		);
		nodeRoot.setAttribute("xmlns",
				WcmXMLTagsProcessEngine.NAMESPACE_URI);
		domStepProcsXML.appendChild(nodeRoot);

		getProcessors(domStepProcsXML, nodeRoot, type);

		// Cache the document.
		setModuleProperty(dataKey, domStepProcsXML);
		return domStepProcsXML;

	}

	private void getProcessors(
			Document	domStepProcsXML,
			Element		nodeRoot,
			int			type
	) throws Exception
	{
		int nFlags = 0;

		// Processor filter flags passed to the Process Engine
		switch (type) {
		case 0:
			nFlags = 5;
			break;
		case 1:
			nFlags = 10;
			break;
		// Any type other than 0 or 1 passes 0 as the filter flags.
		default:
			break;
		}    	

		VWSession vwSession = getVWSession ();
		VWStepProcessorInfo[] stepInfos = vwSession.fetchStepProcessors(nFlags);

		if (stepInfos != null && stepInfos.length > 0)
		{
			int nCount = stepInfos.length;
			for (int i = 0; i < nCount; i++)
			{
				// get appropriate webAppId for each step processor.
				WcmOpenItemInfo 	itemInfo		= getOpenItemInfo(stepInfos[i], type);

				if (itemInfo != null) {
					StringBuffer bufferStepProcessor = new StringBuffer (256);
					getVWStepProcessorInfoXML(type, stepInfos[i], itemInfo, bufferStepProcessor);

					// Each processor is written as text and parsed again. importNode is required
					// because the parsed node belongs to a different Document than nodeRoot.
					Document	domStepProcInfoXML = getXMLDocument(bufferStepProcessor.toString());
					Node		nodeStepProcInfoXML = domStepProcInfoXML.getDocumentElement();
					Node newNode = domStepProcsXML.importNode(nodeStepProcInfoXML, true);
					nodeRoot.appendChild(newNode);
				}
			}

		} 
	}
	/**
	 * Picks the web application whose settings support this processor type and for which the
	 * processor has a non-empty location. The preference slots are tried in index order first,
	 * then any entry in settings. When nothing matches it returns null, and the caller then leaves
	 * the processor out of the result.
	 */
	private WcmOpenItemInfo getOpenItemInfo(
			VWStepProcessorInfo 	stepProcInfo, 
			int 					type) throws Exception
	{
		// Initialize settings and webAppPrefs[] if required.
		if (webAppPrefs == null || settings == null) {
			initializeOpenItemInfo();		
		}

		// iterate over webAppPrefs[] to find the preferred setting supported by this step proc.
		int nCount = webAppPrefs.length ;
		for (int nIndex = 0; nIndex < nCount; nIndex++) {

			Integer key = webAppPrefs[nIndex];
			if (key == null) {
				continue;
			}

			WcmOpenItemInfo itemInfo = (WcmOpenItemInfo)settings.get(key);
			if (itemInfo != null && itemInfo.isValid(type)) {
				// Return the info that supports this step processor, otherwise continue.
				String location = stepProcInfo.getLocation(itemInfo.getWebAppId());
				if (location != null && location.length() > 0) {
					return itemInfo;
				}
			}
		}

		// the above code didn't find appropriate object/settings.
		// get any available web info.
		Enumeration keys = settings.keys();
		// Hashtable enumeration order is not fixed, so when several entries match, which fallback
		// entry wins is not fixed either.
		if (keys != null) {
			while (keys.hasMoreElements()) {
				WcmOpenItemInfo itemInfo = (WcmOpenItemInfo)settings.get(keys.nextElement());
				if (itemInfo != null && itemInfo.isValid(type)) {
					// Return the info that supports this step processor, otherwise continue.
					String location = stepProcInfo.getLocation(itemInfo.getWebAppId());
					if (location != null && location.length() > 0) {
						return itemInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fills the preference slots. Slot 0 is the session default, slot 1 is the user's F_WebApp,
	 * and slots 2 and 3 come from the two attribute sets. After the first call both fields are
	 * non-null, so later lookups reuse them without refetching.
	 */
	private void initializeOpenItemInfo() throws Exception {
		if (webAppPrefs == null) {
			webAppPrefs = new Integer[4];
		}
		if (settings == null) {
			settings = new Hashtable();
		}

		VWSession vwSession         = getVWSession();
		VWUserInfo userInfo = vwSession.fetchCurrentUserInfo();
		
		// get the first preference based on the user info.
		if (userInfo != null) {
			Object value = userInfo.getFieldValue("F_WebApp");
			setWebAppId(1, value);
		}
		// initialize the object and set the other preferences based on the PE attributes.
		initializeUsingAttributes(1);
		initializeUsingAttributes(2);

		// This must run after initializeUsingAttributes. The default web application only gets
		// slot 0 and the global base URL if the attributes already created its settings entry.
		Integer webAppId = new Integer(vwSession.getDefaultWebApplication());
		WcmOpenItemInfo itemInfo = (WcmOpenItemInfo) settings.get(webAppId);
		if (itemInfo != null) {
			WcmDataStore ds = getDataStore();
			// A non-empty global.baseUrl replaces the F_WebServer value, and only for the default
			// web application.
			String baseUrl = (String)ds.getValue("global.baseUrl"); 
			if (baseUrl != null && baseUrl.length() > 0) {
				itemInfo.setBaseURL(baseUrl);
			}
			setWebAppId(0, webAppId);
		}


	}
	/**
	 * Null values, blank strings, the string "-1", unparsable strings (which are logged) and types
	 * other than String or Integer leave the slot unchanged. An Integer is stored as it is.
	 * Example: " 7 " sets the slot to 7.
	 */
	private void setWebAppId(int nIndex, Object value) throws Exception
	{
		if (value == null) {
			return;
		}

		if (value instanceof java.lang.String) {
			String strValue = ((String)value).trim();
			if (strValue.length() > 0 ) {
				try {
					int webAppId = Integer.parseInt(strValue);
					if (webAppId != -1) {
						webAppPrefs[nIndex] = new Integer(webAppId);
					}
				}
				catch (java.lang.NumberFormatException ex) {
					iaLogger.debug (DebugLevel.HIGH, "{0}, ({1})", ex.getMessage(), strValue);
				}
			}
		}
		else if (value instanceof java.lang.Integer) {
			webAppPrefs[nIndex] = (Integer)value;
		}
	}
	/**
	 * Names starting with F_WebApp set a preference slot: type 2 sets slot 2, any other type sets
	 * slot 3. Other names whose second dot-separated token is a number create or update that web
	 * application's settings entry.
	 */
	private void initializeUsingAttributes(
			int  type
	) throws Exception
	{
		VWSession			vwSession			= getVWSession();
		VWAttributeInfo		vwAttributeInfo		= vwSession.fetchAttributes(type);

		if (vwAttributeInfo != null) {
			String[]			names				= vwAttributeInfo.getAttributeNames ();

			if (names != null) {

				int nCount = names.length;
				for (int nIndex = 0; nIndex < nCount; nIndex++) {
					String name = names[nIndex];
					// Web application preference taken from the PE attributes.
					if (name.startsWith("F_WebApp")) {
						if (type == 2){
							setWebAppId(2, vwAttributeInfo.getFieldValue(name));
						} else {
							setWebAppId(3, vwAttributeInfo.getFieldValue(name));
						}
					}

					else {
						WcmOpenItemInfo itemInfo = null;
						Integer webAppId = getIdFromKey(name);
						if (webAppId != null) {
							if (!settings.containsKey(webAppId)) {
								itemInfo = new WcmOpenItemInfo(webAppId);
								settings.put(webAppId, itemInfo);
							}
							itemInfo = (WcmOpenItemInfo)settings.get(webAppId);
							if (itemInfo != null) {
								if (name.startsWith("F_WebServer")) {
									itemInfo.setBaseURL((String)vwAttributeInfo.getFieldValue(name));
								}
								else if (name.startsWith("F_LSPTemplate")) {
									itemInfo.setLspUrlTemplate((String)vwAttributeInfo.getFieldValue(name));
								}
								else if (name.startsWith("F_SPTemplate")) {
									itemInfo.setSpUrlTemplate((String)vwAttributeInfo.getFieldValue(name));
								}
							}
						}
					}
				}
			}
		}	
	}
	/**
	 * Returns the second dot-separated token as an Integer, or null when the key has fewer than
	 * two tokens. Example: "F_SPTemplate.3" gives 3. A non-numeric second token throws
	 * NumberFormatException to the caller.
	 */
	private Integer getIdFromKey(String key) throws Exception {

		if (key != null && key.length() > 0) {
			StringTokenizer st = new StringTokenizer(key,".");
			if (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (st.hasMoreTokens()) {
					// second token is the webAppId
					token = st.nextToken();
					return Integer.valueOf(token);
				}
			}
		}
		return null;
	}
}
