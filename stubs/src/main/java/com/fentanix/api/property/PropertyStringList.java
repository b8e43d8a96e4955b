// Stands in for the content repository server's client API: a property of type StringList.
package com.fentanix.api.property;

public interface PropertyStringList extends Property {
}
