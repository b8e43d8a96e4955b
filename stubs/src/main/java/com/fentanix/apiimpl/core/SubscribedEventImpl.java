// Part of the stand-in for the content repository server's client API: an event class a subscription listens for.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.SubscribedEvent;

public class SubscribedEventImpl extends EngineObjectImpl implements SubscribedEvent {
}
