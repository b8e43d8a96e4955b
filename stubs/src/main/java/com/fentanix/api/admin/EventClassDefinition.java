// Stands in for the content repository server's client API: the definition of an event class.
package com.fentanix.api.admin;

public interface EventClassDefinition extends SubscribableClassDefinition {
}
