// Stands in for the content repository server's client API: a dependent-object list (AuditDefinitionList).
package com.fentanix.api.collection;

public interface AuditDefinitionList extends DependentObjectList {
}
