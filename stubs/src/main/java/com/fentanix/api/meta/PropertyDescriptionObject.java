// Stands in for the content repository server's client API: the description of an object-valued property.
package com.fentanix.api.meta;

import com.fentanix.api.constants.SecurityProxyType;

public interface PropertyDescriptionObject extends PropertyDescription {

    default Boolean get_AllowsForeignObject() {
        return getProperties().getBooleanValue("AllowsForeignObject");
    }

    default SecurityProxyType get_SecurityProxyType() {
        Integer v = getProperties().getInteger32Value("SecurityProxyType");
        return v == null ? null : SecurityProxyType.getInstanceFromInt(v.intValue());
    }
}
