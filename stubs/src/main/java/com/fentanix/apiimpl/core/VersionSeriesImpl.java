// Part of the stand-in for the content repository server's client API: the version series of a document.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.VersionSeries;

public class VersionSeriesImpl extends EngineObjectImpl implements VersionSeries {
}
