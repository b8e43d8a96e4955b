// Stands in for the content repository server's client API: the description of a binary property.
package com.fentanix.api.meta;

public interface PropertyDescriptionBinary extends PropertyDescription {

    default Integer get_MaximumLengthBinary() {
        return getProperties().getInteger32Value("MaximumLengthBinary");
    }
}
