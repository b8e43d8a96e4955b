// Stands in for the content repository server's client API: a property of type Integer32List.
package com.fentanix.api.property;

public interface PropertyInteger32List extends Property {
}
