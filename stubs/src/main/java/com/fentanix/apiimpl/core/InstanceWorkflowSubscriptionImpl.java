// Part of the stand-in for the content repository server's client API: a workflow subscription on one object.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.InstanceWorkflowSubscription;

public class InstanceWorkflowSubscriptionImpl extends SubscriptionImpl implements InstanceWorkflowSubscription {
}
