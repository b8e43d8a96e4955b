// Part of the stand-in for the content repository server's client API: the description of a DateTime property.
package com.fentanix.apiimpl.core;

import com.fentanix.api.meta.PropertyDescriptionDateTime;

public class PropertyDescriptionDateTimeImpl extends PropertyDescriptionImpl implements PropertyDescriptionDateTime {
}
