// Stands in for the content repository server's client API: a property of type Boolean.
package com.fentanix.api.property;

public interface PropertyBoolean extends Property {
}
