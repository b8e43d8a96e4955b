// Part of the stand-in for the content repository server's client API: an audit definition.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.AuditDefinition;

public class AuditDefinitionImpl extends EngineObjectImpl implements AuditDefinition {
}
