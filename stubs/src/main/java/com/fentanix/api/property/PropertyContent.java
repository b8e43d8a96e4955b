// Stands in for the content repository server's client API: a property of type Content.
package com.fentanix.api.property;

public interface PropertyContent extends Property {
}
