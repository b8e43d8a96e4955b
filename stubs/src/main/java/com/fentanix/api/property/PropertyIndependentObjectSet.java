// Stands in for the content repository server's client API: a property of type IndependentObjectSet.
package com.fentanix.api.property;

public interface PropertyIndependentObjectSet extends Property {
}
