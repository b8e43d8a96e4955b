// Stands in for the content repository server's client API: one item of a batch and its outcome.
package com.fentanix.api.core;

import com.fentanix.api.exception.EngineRuntimeException;

public interface BatchItemHandle {

    IndependentObject getObject();

    boolean hasException();

    EngineRuntimeException getException();
}
