// Stands in for the content repository server's client API: whether a search-template item is required.
package com.fentanix.api.constants;

public enum RequiredState {
    PROHIBITED, OPTIONAL, REQUIRED
}
