// Stands in for the content repository server's client API: a property of type BooleanList.
package com.fentanix.api.property;

public interface PropertyBooleanList extends Property {
}
