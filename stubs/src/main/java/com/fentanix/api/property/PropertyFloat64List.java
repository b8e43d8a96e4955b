// Stands in for the content repository server's client API: a property of type Float64List.
package com.fentanix.api.property;

public interface PropertyFloat64List extends Property {
}
