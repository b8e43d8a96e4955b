// Part of the stand-in for the content repository server's client API: the description of a Float64 property.
package com.fentanix.apiimpl.core;

import com.fentanix.api.meta.PropertyDescriptionFloat64;

public class PropertyDescriptionFloat64Impl extends PropertyDescriptionImpl implements PropertyDescriptionFloat64 {
}
