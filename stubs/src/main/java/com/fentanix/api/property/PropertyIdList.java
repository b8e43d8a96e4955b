// Stands in for the content repository server's client API: a property of type IdList.
package com.fentanix.api.property;

public interface PropertyIdList extends Property {
}
