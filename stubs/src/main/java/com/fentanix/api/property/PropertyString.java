// Stands in for the content repository server's client API: a property of type String.
package com.fentanix.api.property;

public interface PropertyString extends Property {
}
