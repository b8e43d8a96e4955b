// Stands in for the content repository server's client API: a dependent-object list (AccessPermissionList).
package com.fentanix.api.collection;

public interface AccessPermissionList extends DependentObjectList {
}
