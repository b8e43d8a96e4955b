// Part of the stand-in for the content repository server's client API: the description of a Object property.
package com.fentanix.apiimpl.core;

import com.fentanix.api.meta.PropertyDescriptionObject;

public class PropertyDescriptionObjectImpl extends PropertyDescriptionImpl implements PropertyDescriptionObject {
}
