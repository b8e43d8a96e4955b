/*
 * Wraps an existing BaseObjectImpl via the superclass copy constructor, then tags it with the
 * serialization type name WorkflowSubscription.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Subscription;
import com.fentanix.wcm.api.WorkflowSubscription;

public class WorkflowSubscriptionImpl extends BaseObjectImpl implements
                                                            WorkflowSubscription,
                                                            Subscription
{
    WorkflowSubscriptionImpl(BaseObjectImpl boi)
    {
        super(boi);
        
        setSerializationObjectType("WorkflowSubscription");
    }
    
}
