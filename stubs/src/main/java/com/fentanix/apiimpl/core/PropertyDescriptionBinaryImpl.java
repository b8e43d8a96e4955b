// Part of the stand-in for the content repository server's client API: the description of a Binary property.
package com.fentanix.apiimpl.core;

import com.fentanix.api.meta.PropertyDescriptionBinary;

public class PropertyDescriptionBinaryImpl extends PropertyDescriptionImpl implements PropertyDescriptionBinary {
}
