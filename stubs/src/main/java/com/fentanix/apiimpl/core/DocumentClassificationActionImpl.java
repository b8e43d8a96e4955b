// Part of the stand-in for the content repository server's client API: a document classification action.
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.DocumentClassificationAction;

public class DocumentClassificationActionImpl extends EngineObjectImpl implements DocumentClassificationAction {
}
