// Stands in for the content repository server's client API: a property of type Float64.
package com.fentanix.api.property;

public interface PropertyFloat64 extends Property {
}
