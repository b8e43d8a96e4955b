// Part of the stand-in for the content repository server's client API: a custom object.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.CustomObject;

public class CustomObjectImpl extends ContainableImpl implements CustomObject {
}
