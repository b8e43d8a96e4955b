// Stands in for the content repository server's client API: the description of an integer property.
package com.fentanix.api.meta;

public interface PropertyDescriptionInteger32 extends PropertyDescription {

    default Integer get_PropertyMaximumInteger32() {
        return getProperties().getInteger32Value("PropertyMaximumInteger32");
    }

    default Integer get_PropertyMinimumInteger32() {
        return getProperties().getInteger32Value("PropertyMinimumInteger32");
    }
}
