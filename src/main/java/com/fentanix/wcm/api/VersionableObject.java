package com.fentanix.wcm.api;

/**
 * This is an interface class that deals with versioning for Document objects.
 */
public interface VersionableObject extends BaseObject
{
    /**
     * Version status.
     */
    public static final int VERSION_STATUS_RELEASED 	= 1;
    /**
     * Version status codes run from 1 to 4, so 0 is not a status.
     */
    public static final int VERSION_STATUS_IN_PROCESS 	= 2;
    public static final int VERSION_STATUS_RESERVATION 	= 3;
    public static final int VERSION_STATUS_SUPERSEDED 	= 4;
    
    /**
     * There is one apply state ID per version status above. They are compared as plain strings,
     * braces included.
     */
    public static final String APPLY_STATE_ID_RESERVATION="{F9ED916D-CCB7-4D7E-8CC1-563F1692C67C}";
    public static final String APPLY_STATE_ID_IN_PROCESS="{E76E4F72-545C-4180-97C1-8449883B83CF}";
    public static final String APPLY_STATE_ID_RELEASED="{95AD7AED-DFA0-4459-AE95-2CA2FC041602}";
    public static final String APPLY_STATE_ID_SUPERSEDED="{A0A5A26E-D19F-4415-8451-6795386AD1BB}";
    
    /**
     * Reservation types
     */
    public static final int RESERVATION_TYPE_DEFAULT = 0x00;
    /**
     * The reservation types are 0x00, 0x10 and 0x20. DEFAULT is 0, and the two named types use
     * separate bits.
     */
    public static final int RESERVATION_TYPE_COLLABORATIVE = 0x10;
    public static final int RESERVATION_TYPE_EXCLUSIVE = 0x20;
    
    
    /// <heading>Checks out a file</heading>
    public Document checkout();
    /**
     * The reservation type is a plain int, so any value compiles. Only the RESERVATION_TYPE
     * constants are named.
     */
    public Document checkout(int reservationType); 

    /// <heading>Checks in a file</heading>
    public void checkin(boolean keepReservation);
    
    /*
    * Checks in a file, optionally releasing the version in process
    */
    public void checkin(boolean keepReservation, boolean releaseRelevantVersionInProcess);

    /// <heading>Cancel a checkout</heading>
    public void cancelCheckout();

    /// <heading>Returns the version objects of a version document</heading>
    public Documents getVersions();
    
    public Documents getVersions(String[] arProps);

    /// <heading>Returns the reservation document instance</heading>
    public Document getReservation();
    
    public void freeze();
    
    public void promoteVersion();
    
    public void demoteVersion();


}
