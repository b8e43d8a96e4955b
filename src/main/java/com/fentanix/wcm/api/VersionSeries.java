package com.fentanix.wcm.api;

/**
 * This class represents a versionable object that can be checked in and
 * checked out.
 * For manipulating specific Document instances, see Document.
 * 
 */
public interface VersionSeries extends BaseObject, VersionableObject,
        WorkflowTarget, ReadableMetadataObject, GettableObject
{
    /**
     * Deletes the VersionSeries from the object store.
     */
    public void delete();

    /**
     * Returns the versions of this version series in XML format.
     * 
     */
    public String getVersionsXML(String[] arVersions);

    /**
     * Returns the current version of this version series.
     * 
     */
    public Document getCurrentVersion();

    /**
     * Returns the content of this version series.
     * 
     */
    public TransportInputStream getContent();

    /**
     * This method returns the content associated with a content element.
     * 
     */
    public TransportInputStream getContentElement(int nContentNumber);

    /**
     * This method returns the content associated with a content element.
     * The fileAndContentTypeOnlyOption selects whether only the file name and
     * content type are retrieved.
     * 
     */
    public TransportInputStream getContentElement(int nContentNumber,
                                         boolean fileAndContentTypeOnlyOption);

    /**
     * Returns the released version of this version series.
     */
    public Document getReleasedVersion();

}
