// Stands in for the content repository server's client API: a user.
package com.fentanix.api.security;

public interface User extends SecurityPrincipal {

    default String get_Email() {
        return getProperties().getStringValue("Email");
    }
}
