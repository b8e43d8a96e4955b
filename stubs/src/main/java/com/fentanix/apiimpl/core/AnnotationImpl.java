// Part of the stand-in for the content repository server's client API: an annotation.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Annotation;

public class AnnotationImpl extends EngineObjectImpl implements Annotation {
}
