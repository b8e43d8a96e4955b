// Part of the stand-in for the content repository server's client API: an application security template.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.ApplicationSecurityTemplate;

public class ApplicationSecurityTemplateImpl extends SecurityTemplateImpl implements ApplicationSecurityTemplate {
}
