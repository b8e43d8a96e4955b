// Stands in for the content repository server's client API: a property of type Id.
package com.fentanix.api.property;

public interface PropertyId extends Property {
}
