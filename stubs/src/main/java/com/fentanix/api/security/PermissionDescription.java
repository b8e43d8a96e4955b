// Stands in for the content repository server's client API: the description of an access right.
package com.fentanix.api.security;

import com.fentanix.api.core.EngineObject;

public interface PermissionDescription extends EngineObject {

    default String get_DisplayName() {
        return getProperties().getStringValue("DisplayName");
    }

    default String get_DescriptiveText() {
        return getProperties().getStringValue("DescriptiveText");
    }

    default Integer get_AccessMask() {
        return getProperties().getInteger32Value("AccessMask");
    }
}
