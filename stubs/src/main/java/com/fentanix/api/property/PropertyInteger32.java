// Stands in for the content repository server's client API: a property of type Integer32.
package com.fentanix.api.property;

public interface PropertyInteger32 extends Property {
}
