package com.fentanix.wcm.api;

/**
 * <p/>
 * Represents content that is contained within the target object, and encapsulates any associated metadata. Annotations
 * attach by being related to instances using embedded RelationshipSet collections.
 */
public interface Annotation extends BaseObject, GettableObject, CreatableObject, WriteableSecurityObject {

    /**
     * Delete this object.
     */
    public abstract void delete();

    /**
     * Change this object's class to the specified className.
     *
     * @param newClassName          <code>String</code> containing the symbolic name of the new class
     * @param newClassProperties    <code>Properties</code> to set for the changed class
     * @param newClassPermissions   <code>Permissions</code> to set for the changed class
     */
    public abstract void changeClass(String newClassName, Properties newClassProperties, Permissions newClassPermissions);

    /**
     * Fetch the primary content-element from the Content Engine. The content-element bytes are returned as a
     * <code>TransportInputStream</code>, or null if no primary content-elements or more than one primary content-element
     * exists, or if the getContent operation is prevented by a BusinessRule.
     * Use <code>getContentElementSequenceNumbers</code> to retrieve the sequence numbers of the element(s) for use with
     * <code>getContentElement()</code>.
     *
     * @return the target object's primary content-element as an <code>TransportInputStream</code>
     */
    public abstract TransportInputStream getContent();

    /**
     * <p/>
     * Fetch the specified content-element from the Content Engine. The content-element bytes are returned as a
     * <code>TransportInputStream</code>.
     * Use <code>getContentElementSequenceNumbers()</code> to retrieve the sequence numbers of the available element(s)
     * for use with this method.
     *
     * @param elementSequenceNumber content-element's sequence number
     * @return <code>TransportInputStream</code> for the content element
     */
    public abstract TransportInputStream getContentElement(int elementSequenceNumber);

    /**
     * <p/>
     * Fetch the specified content-element from the Content Engine. The content-element bytes are returned as a
     * <code>TransportInputStream</code>. As an alternative to passing <code>allowNonContentOperations = true</code> to
     * enable access to the target object for cause, you can use <code>SessionContextBase.executeWithoutBusinessRules</code>
     * to ensure that the Business Rule is inactive within the executed code block.
     * Use <code>getContentElementSequenceNumbers()</code> to retrieve the sequence numbers of the available element(s)
     * for use with this method.
     *
     * @param elementSequenceNumber        content-element's sequence number
     * @param allowNonContentOperations    If <code>true</code>, actions are performed as if none of the applicable business
     *                                     rules exist, and therefore allows the document's contents to be examined in some
     *                                     non-content related context. If <code>false</code>, the document cannot be accessed
     *                                     if a business rule exclusively affecting document content-element access is active
     *                                     in the security context. As an alternative to using the <code>true</code> setting,
     *                                     you can also use <code>SessionContextBase.executeWithoutBusinessRules</code> to ensure
     *                                     that the Business Rule is inactive within the executed block of code.
     * @return <code>TransportInputStream</code> for the content element
     */
    public abstract TransportInputStream getContentElement(int elementSequenceNumber, boolean allowNonContentOperations);

    /**
     * <p/>
     * Set the primary content-element for the target object in the Content Engine. Any existing content-elements are
     * removed and replaced by the new element. If you specify a null value, all existing content-elements are removed;
     * however, no new element is added.
     * Use this method under two conditions:
     * (1) If the target object is not saved in the Content Engine, this method sets the primary content-element of the
     * instance that you save to the Content Engine.
     * (2) If the target object is already saved in the Content Engine, this method replaces any existing content-elements
     * with the new element.
     *
     * @param contentStream new document content as a <code>TransportInputStream</code>
     */
    public abstract void setContent(TransportInputStream contentStream);

    /**
     * Delete any existing content data from the target object, saving its location in its place for later processing
     * into the content repository.
     * When this target object is saved to the Content Engine, the specified location is imported to the repository and
     * attached to the primary content element.
     * Use <code>getContentReferenceLocation</code>to retrieve the location.
     *
     * @param location reference location <code>String</code>
     * @param mimeType MIME-type of the content reference
     * @param position position of the content reference
     */
    public abstract void setContentReference(String location, String mimeType, int position);

    /**
     * Use <code>getContentElementSequenceNumbers()</code> to obtain the sequence number of the desired element.
     *
     * @param elementSequenceNumber element whose content reference location you are requesting
     * @return reference location <code>String</code> for the requested content-element or null if the location does not
     * exist
     * @see com.fentanix.wcm.api.GettableObject#getContentElementSequenceNumbers
     */
    public abstract String getContentReferenceLocation(int elementSequenceNumber);

    /**
     * <p/>
     * Return the location of the primary content-element reference, if it exists.
     *
     * @return reference location <code>String</code> or null if the reference does not exist
     */
    public abstract String getContentReferenceLocation();

    /**
     * <p/>
     * Return the MIME-type of the primary content-element reference, if it exists.
     *
     * @return MIME-type  <code>String</code> or null if the reference does not exist
     */
    public abstract String getContentReferenceMimeType();

    /**
     * <p/>
     * Return the MIME-type of the specified content-element reference, if it exists.
     *
     * @param elementSequenceNumber element whose MIME-type you are requesting
     * @return MIME-type  <code>String</code> of the requested content reference or null if the reference does not exist
     */
    public abstract String getContentReferenceMimeType(int elementSequenceNumber);

    /**
     * <p/>
     * Get the filename associated with the target object's primary content-element.
     *
     * @return String containing the filename
     * @see com.fentanix.wcm.api.GettableObject#getContentElementSequenceNumbers
     */
    public abstract String getFilename();

    /**
     * <p/>
     * Get the filename associated with the target object's indicated position.
     *
     * @param elementSequenceNumber released element whose positional filename you are requesting
     * @return String containing the filename
     * @see com.fentanix.wcm.api.GettableObject#getContentElementSequenceNumbers
     */
    public abstract String getFilename(int elementSequenceNumber);

    /**
     * <p/>
     * Get an array of content element object type, such as STORAGE_AREA (1), STORED_SEARCH (2), STORED_COLLECTION (3),
     * or REFERENCE (4) for all assigned content-elements.
     *
     * @return <code>int[]</code> of retrieved types
     */
    public abstract int[] getContentElementObjectTypes();

    /**
     * Return the cached permissions for the current user.
     *
     * @return the current user's permissions to access data
     */
    public abstract Permissions getUserAccess();

    /**
     * Return the cached permissions for the specified user.
     *
     * @param userName user's name
     * @return permissions user's permissions to access data
     */
    public abstract Permissions getUserAccess(String userName);

    /**
     * Return the cached permissions for the specified user and group.
     *
     * @param userName  user's name
     * @param groupName group name
     * @return permissions user's permissions to access data
     */
    public abstract Permissions getUserAccess(String userName, String groupName);

    /**
     * <p/>
     * Get the content-elements' position indicators for the target object.
     *
     * @return <code>int[]</code> of all assigned element position indicators
     */
    public abstract int[] getContentElementSequenceNumbers();

    /**
     * <p/>
     * Return the sequence number of the primary content-element reference, if it exists.
     *
     * @return the element's sequence number
     * <p/>
     * Use this method to get the position when deleting or updating the position of a previously existing
     * primary content-element -- when adding new elements, the position is assigned automatically -- or -- to get all
     * positions at once with getContentElementSequenceNumbers
     */
    public abstract int getContentReferenceElementSequenceNumber();

    /**
     * <p/>
     * Return the sequence number of the indexed reference content-element in a multi-valued content set, if it exists.
     *
     * @param elementIndex index into the container's set of content-elements whose sequence number you are requesting
     * @return the content-element's sequence number
     */
    public abstract int getContentReferenceElementSequenceNumber(int elementIndex);

}
