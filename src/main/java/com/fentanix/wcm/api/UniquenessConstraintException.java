package com.fentanix.wcm.api;

/**
 *
 * Thrown when there is an attempt to create a second object of the same name type and class.
 *
 */
public class UniquenessConstraintException extends BaseRuntimeException
{
    /**
     * Only the optional message is passed to BaseRuntimeException.
     */
    public UniquenessConstraintException()
    {
    }

    public UniquenessConstraintException(String message)
    {
        super(message);
    }

}
