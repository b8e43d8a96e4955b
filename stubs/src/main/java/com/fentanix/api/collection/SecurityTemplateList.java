// Stands in for the content repository server's client API: a dependent-object list (SecurityTemplateList).
package com.fentanix.api.collection;

public interface SecurityTemplateList extends DependentObjectList {
}
