// Part of the stand-in for the content repository server's client API: the description of a Integer32 property.
package com.fentanix.apiimpl.core;

import com.fentanix.api.meta.PropertyDescriptionInteger32;

public class PropertyDescriptionInteger32Impl extends PropertyDescriptionImpl implements PropertyDescriptionInteger32 {
}
