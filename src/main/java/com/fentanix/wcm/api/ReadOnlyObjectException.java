package com.fentanix.wcm.api;

/**
 *
 * Thrown when the user tries to update a read only object.
 *
 */
public class ReadOnlyObjectException extends InsufficientPermissionException
{
    /**
     * Extends InsufficientPermissionException, so handlers for that type also catch this one.
     */
    public ReadOnlyObjectException()
    {
    }

    public ReadOnlyObjectException(String message)
    {
        super(message);
    }

}
