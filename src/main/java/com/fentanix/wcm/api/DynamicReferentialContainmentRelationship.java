/*
 * Containment relationship type that also hands back a VersionSeries.
 */
package com.fentanix.wcm.api;

public interface DynamicReferentialContainmentRelationship extends ReferentialContainmentRelationship{
    public VersionSeries getVersionSeries();
}
