// Stands in for the content repository server's client API: a property of type Binary.
package com.fentanix.api.property;

public interface PropertyBinary extends Property {
}
