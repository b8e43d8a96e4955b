// Stands in for the content repository server's client API: a security template applied by an application.
package com.fentanix.api.security;

public interface ApplicationSecurityTemplate extends SecurityTemplate {
}
