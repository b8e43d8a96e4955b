// Part of the stand-in for the content repository server's client API: a custom event.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.CustomEvent;

public class CustomEventImpl extends EventImpl implements CustomEvent {
}
