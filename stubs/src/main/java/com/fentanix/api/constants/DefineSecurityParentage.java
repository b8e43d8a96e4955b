// Stands in for the content repository server's client API: whether a folder becomes the security parent of what is filed in it.
package com.fentanix.api.constants;

public enum DefineSecurityParentage {
    DEFINE_SECURITY_PARENTAGE, DO_NOT_DEFINE_SECURITY_PARENTAGE;

    public static DefineSecurityParentage getInstanceFromBoolean(boolean value) {
        return value ? DEFINE_SECURITY_PARENTAGE : DO_NOT_DEFINE_SECURITY_PARENTAGE;
    }

    public boolean getBooleanValue() {
        return this == DEFINE_SECURITY_PARENTAGE;
    }
}
