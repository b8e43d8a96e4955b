// Stands in for the content repository server's client API: a security template applied by version state.
package com.fentanix.api.security;

public interface VersioningSecurityTemplate extends SecurityTemplate {
}
