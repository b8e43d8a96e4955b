// Part of the stand-in for the content repository server's client API: a connection point of the workflow engine.
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.PEConnectionPoint;

public class PEConnectionPointImpl extends EngineObjectImpl implements PEConnectionPoint {
}
