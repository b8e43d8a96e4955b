// Stands in for the content repository server's client API: a dependent-object list (PermissionDescriptionList).
package com.fentanix.api.collection;

public interface PermissionDescriptionList extends DependentObjectList {
}
