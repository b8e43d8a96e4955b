// Stands in for the content repository server's client API: a property of type DateTime.
package com.fentanix.api.property;

public interface PropertyDateTime extends Property {
}
