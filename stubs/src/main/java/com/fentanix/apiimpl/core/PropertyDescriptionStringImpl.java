// Part of the stand-in for the content repository server's client API: the description of a String property.
package com.fentanix.apiimpl.core;

import com.fentanix.api.meta.PropertyDescriptionString;

public class PropertyDescriptionStringImpl extends PropertyDescriptionImpl implements PropertyDescriptionString {
}
