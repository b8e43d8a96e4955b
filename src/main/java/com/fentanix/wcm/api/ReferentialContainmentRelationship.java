package com.fentanix.wcm.api;

/**
 * This class represents a BaseObject container that supports referential
 * containment.
 */
public interface ReferentialContainmentRelationship extends BaseObject,
        GettableObject, CreatableObject, WriteableMetadataObject
{
    /**
     * Declares no checked exception, so any failure must arrive unchecked.
     */
    public void delete();
}
