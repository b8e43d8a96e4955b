// Stands in for the content repository server's client API: a property of type BinaryList.
package com.fentanix.api.property;

public interface PropertyBinaryList extends Property {
}
