// Part of the stand-in for the content repository server's client API: an event action.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.EventAction;

public class EventActionImpl extends EngineObjectImpl implements EventAction {
}
