// Part of the stand-in for the content repository server's client API: a subscription.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.Subscription;

public class SubscriptionImpl extends EngineObjectImpl implements Subscription {
}
