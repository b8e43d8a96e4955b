// Stands in for the content repository server's client API: the description of a date-time property.
package com.fentanix.api.meta;

public interface PropertyDescriptionDateTime extends PropertyDescription {

    default java.util.Date get_PropertyMaximumDateTime() {
        return getProperties().getDateTimeValue("PropertyMaximumDateTime");
    }

    default java.util.Date get_PropertyMinimumDateTime() {
        return getProperties().getDateTimeValue("PropertyMinimumDateTime");
    }
}
