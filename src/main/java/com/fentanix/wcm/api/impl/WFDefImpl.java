package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.WorkflowDefinition;
import com.fentanix.wcm.api.WorkflowSubscription;
import com.fentanix.wcm.api.WorkflowSubscriptions;

/**
 * This class contains an implementation of com.fentanix.wcm.api.WorkflowDefinition and associated internal methods.
 *
 * <p>Also see the public interface documentation for this class.
 *
 */
public class WFDefImpl extends DocumentImpl
	implements WorkflowDefinition
{
    protected WFDefImpl(BaseObjectImpl boi)
    {
        super(boi);
		String msg = "[enter] WFDefImpl";
		if (logger.isDebugEnabled()) {
			logger.debug(msg + " BaseObjectImpl:<" + boi + ">");
		} else {
			logger.info(msg);
		}
        // Serialized under the plain Document object type, not a workflow-specific one.
        setSerializationObjectType("Document");
		logger.info("[exit] WFDefImpl");
    }
    
	/**
	 * Get source subscriptions.
	 * This method creates the proper client side command bean and sends the command
	 * to the server to execute on.
	 *
	 * @return the source subscriptions for the workflow definition
	 */
	public WorkflowSubscriptions getWorkflowSourceSubscriptions()
	{
		String msg = "[getter] getWorkflowSourceSubscriptions";
		logger.info(msg);
		RemoteCommand rCmd = getRemoteCommandObject("WorkflowDefinition", "GetWorkflowSourceSubscriptions");
		// Each call sends a command to the server and nothing is cached here. The cast assumes the
		// result for WorkflowSubscription elements is a WorkflowSubscriptions collection.
		return (WorkflowSubscriptions) rCmd.executeExpectingBOs(this, WorkflowSubscription.class, false);
	}

    private static final Logger logger = Logger.getLogger(WFDefImpl.class);
}
