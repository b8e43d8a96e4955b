package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.util.logging.ApplicationLogger;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLTagsProcessEngine;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWException;
import filenet.vw.api.VWParameter;
import filenet.vw.api.VWQueue;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepElement;
import filenet.vw.idm.toolkit.IVWIDMFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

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

	private ArrayList attachmentsArray = null;
	private IVWIDMFactory vwFactory = null;
	private static final WcmString wsUndefinedSubject = new WcmString("toolkit.WcmEProcessDataProvider.UndefinedSubject", "[Undefined subject]");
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
		String[] authoredQueueNames = vwSession.fetchQueueNames(fetchFlag);
		vwSession.setClientLocale(currentVWSessionLocale);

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
}
