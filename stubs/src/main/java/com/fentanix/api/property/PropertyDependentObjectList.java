// Stands in for the content repository server's client API: a property of type DependentObjectList.
package com.fentanix.api.property;

public interface PropertyDependentObjectList extends Property {
}
