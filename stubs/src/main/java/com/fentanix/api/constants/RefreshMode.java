// Stands in for the content repository server's client API: whether saving reads the object back.
package com.fentanix.api.constants;

public enum RefreshMode {
    REFRESH, NO_REFRESH
}
