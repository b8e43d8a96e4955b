package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 * <p/>
 * Represents a single assigned marking for a security policy. This class is not readable or writeable and is used by the
 * SecurityPolicy class exclusively.
 */
public interface ActiveMarking extends ValueObject, Serializable {

    /**
     * Get the ID of the target marking.
     *
     * @return markingID
     */
    public abstract String getClassId();

    /**
     * Get the display name of this marking.
     *
     * @return markingDisplayName
     */
    public abstract String getPropertyDisplayName();

    /**
     * Get the Marking object associated with this ActiveMarking.
     *
     * @return markings
     */
    public abstract Marking getMarking();

}
