// Stands in for the content repository server's client API: an event of a custom event class, raised by a caller.
package com.fentanix.api.events;

public interface CustomEvent extends Event {
}
