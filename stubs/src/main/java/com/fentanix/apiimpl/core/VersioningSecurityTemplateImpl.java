// Part of the stand-in for the content repository server's client API: a versioning security template.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.VersioningSecurityTemplate;

public class VersioningSecurityTemplateImpl extends SecurityTemplateImpl implements VersioningSecurityTemplate {
}
