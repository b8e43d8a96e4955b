// Stands in for the content repository server's client API: the description of a float property.
package com.fentanix.api.meta;

public interface PropertyDescriptionFloat64 extends PropertyDescription {

    default Double get_PropertyMaximumFloat64() {
        return getProperties().getFloat64Value("PropertyMaximumFloat64");
    }

    default Double get_PropertyMinimumFloat64() {
        return getProperties().getFloat64Value("PropertyMinimumFloat64");
    }
}
