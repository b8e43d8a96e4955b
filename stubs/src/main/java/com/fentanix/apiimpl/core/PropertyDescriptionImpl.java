// Part of the stand-in for the content repository server's client API: the description of a property.
package com.fentanix.apiimpl.core;

import com.fentanix.api.meta.PropertyDescription;

public class PropertyDescriptionImpl extends EngineObjectImpl implements PropertyDescription {
}
