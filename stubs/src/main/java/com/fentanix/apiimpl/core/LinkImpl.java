// Part of the stand-in for the content repository server's client API: a link between two objects.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Link;

public class LinkImpl extends EngineObjectImpl implements Link {
}
