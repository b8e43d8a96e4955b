// Part of the stand-in for the content repository server's client API: a security template.
package com.fentanix.apiimpl.core;

import com.fentanix.api.security.SecurityTemplate;

public class SecurityTemplateImpl extends EngineObjectImpl implements SecurityTemplate {
}
