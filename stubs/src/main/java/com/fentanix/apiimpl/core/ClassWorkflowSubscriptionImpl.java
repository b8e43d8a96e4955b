// Part of the stand-in for the content repository server's client API: a workflow subscription on a class.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.ClassWorkflowSubscription;

public class ClassWorkflowSubscriptionImpl extends SubscriptionImpl implements ClassWorkflowSubscription {
}
