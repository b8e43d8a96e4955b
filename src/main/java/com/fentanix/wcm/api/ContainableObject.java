package com.fentanix.wcm.api;

/**
 * <p/>
 * Provides methods for filing, accessing and maintaining instances that are subordinate, or contained, in other instances.
 * These methods create, read and delete ReferentialContainmentRelationship objects, or ReferentialContainmentProperty member objects, of the containable objects to containers. <p>
 */
public interface ContainableObject extends BaseObject {

    /**
     * Characters that are not allowed in a containment name.
     */
    public static final String INVALID_CONTAINMENT_NAME_CHARACTERS = "\\/:*?\"<>|";

    /**
     * <p/>
     * Return a collection of the folders to which this object is directly assigned.  Return all matching instances as a collection bound to a Folders object.
     *
     * @return Collection of folder objects in which this object is filed; returns null if the object is not filed
     */
    public abstract Folders getContainers();

    // get the complete XML representation for the container collection

    /**
     * <p/>
     * Use this method to retrieve a complete set of ReferentialContainmentRelationship instances that have this object's containees as the target.<p>
     *
     * @param propertyNames array of property names to fetch on the filing folder.
     * @return XML Description of the folder that contains this object
     */
    public abstract String getContainersXML(String[] propertyNames);

    // file under the given folder

    /**
     * <p/>
     * Adds the target object to a folder. If you do not specify a containmentName, the method sets one automatically.
     *
     * @param folderToFileIn         The folder to file this object into
     * @param checkForUniqueness     Whether to test for the uniqueness of the containment name
     * @return A string that represents an output containment name for this object
     */
    public abstract String file(Folder folderToFileIn, boolean checkForUniqueness);

    /**
     * <p/>
     * Adds the target object to a folder. If you do not specify a containmentName, the method sets one automatically.
     *
     * @param folderToFileIn         The folder to file this object into
     * @param checkForUniqueness     Whether to test for the uniqueness of the containment name
     * @param failAnyway             Whether to force a failure if a containment relationship with the target containee exists
     * @return A string containing an output containment name for this object
     */
    public abstract String file(Folder folderToFileIn, boolean checkForUniqueness, boolean failAnyway);

    /**
     * <p/>
     * Adds the target object to a folder. If you do not specify a containmentName, the method sets one automatically.
     *
     * @param folderToFileIn         The folder to file this object into
     * @param checkForUniqueness     Whether to test for the uniqueness of the containment name
     * @param containmentNameToSetIn <code>String</code> to include in the output parameter
     * @return A string containing an output containment name for this object
     */
    public abstract String file(Folder folderToFileIn, boolean checkForUniqueness, String containmentNameToSetIn);

    /**
     * <p/>
     * Adds the target object to a folder. If you do not specify a containmentName, the method sets one automatically.
     *
     * @param folderToFileIn         The folder to file this object into
     * @param checkForUniqueness     Whether to test for the uniqueness of the containment name
     * @param containmentNameToSetIn <code>String</code> to include in the output parameter
     * @param failAnyway             Whether to force a failure if a containment relationship with the target containee exists
     * @return A string containing an output containment name for this object
     */
    public abstract String file(Folder folderToFileIn, boolean checkForUniqueness, String containmentNameToSetIn, boolean failAnyway);

    // unfile under the given folder

    /**
     * <p/>
     * Removes the specified folder as a container of the target object.
     *
     * @param folderToUnfileFrom The folder to unfile this object from
     */
    public abstract void unfile(Folder folderToUnfileFrom);

    /**
     * <p/>
     * Removes the specified folder and containment name as a container of the target object.
     *
     * @param folderToUnfileFrom The folder to unfile this object from
     * @param containmentName    The containment name to unfile from the folder
     */
    public abstract void unfile(Folder folderToUnfileFrom, String containmentName);

    // returns the container-to-containee paths for this object

    /**
     * <p/>
     * Return an array of complete containment paths by which the target object is related to source
     * containers.  This array contains a string for each ReferentialContainment-Relationship database row
     * that describes the target object as a containee.  Each string contains the containee's name as filed by
     * the indicated container, plus the container itself.
     *
     * @return the containment path(s) for this object
     */
    public abstract String[] getContainmentPaths();

    /**
     * <p/>
     * Sets the containment path name for this object to this value.
     *
     * @param folderIn           The folder that contains this object
     * @param newContainmentName The new name for this folder
     */
    public abstract void setContainmentName(Folder folderIn, String newContainmentName);

    /**
     * <p/>
     * Sets the containment path name for this object to this value in the specified folder.
     *
     * @param folderIn           The folder that contains this object
     * @param oldContainmentName Need to give the existing containment name if the actual containment name has to be modified
     * @param newContainmentName The new name for this folder
     */
    public abstract void setContainmentName(Folder folderIn, String oldContainmentName, String newContainmentName);

    /**
     * <p/>
     * Return the containment names for this object in the specified folder.
     *
     * @param folderIn The folder to look for this object in
     * @return the object's containment names in the folder. The containment name indicates the relative name of this object in that folder.
     */
    public abstract String[] getContainmentNames(Folder folderIn);

    /**
     * <p/>
     * Sets the current effective security "parent" of this containable object.
     *
     * @param securityParentIn The folder that contains the security parent
     */
    public abstract void setSecurityParent(Folder securityParentIn);

    /**
     * <p/>
     * Return the effective security "parent" of this containable object.
     *
     * @return The effective security parent, or null if one has not been assigned
     */
    public abstract Folder getSecurityParent();

}
