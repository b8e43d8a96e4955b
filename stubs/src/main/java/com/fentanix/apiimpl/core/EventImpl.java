// Part of the stand-in for the content repository server's client API: an event raised on an object.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.Event;

public class EventImpl extends EngineObjectImpl implements Event {
}
