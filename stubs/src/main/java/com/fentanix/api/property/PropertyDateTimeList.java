// Stands in for the content repository server's client API: a property of type DateTimeList.
package com.fentanix.api.property;

public interface PropertyDateTimeList extends Property {
}
