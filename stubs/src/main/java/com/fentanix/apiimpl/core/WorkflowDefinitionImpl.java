// Part of the stand-in for the content repository server's client API: a workflow definition document.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.WorkflowDefinition;

public class WorkflowDefinitionImpl extends DocumentImpl implements WorkflowDefinition {
}
