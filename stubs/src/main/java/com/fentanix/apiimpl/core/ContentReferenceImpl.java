// Part of the stand-in for the content repository server's client API: a content element pointing at content elsewhere.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ContentReference;

public class ContentReferenceImpl extends EngineObjectImpl implements ContentReference {
}
