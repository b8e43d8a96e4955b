package com.fentanix.wcm.api;

/**
 * Thrown when an error related to security inheritance occurs.
 *
 */
public class SecurityInheritanceException extends BaseRuntimeException
{
    /**
     * Only the optional message is passed to BaseRuntimeException.
     */
    public SecurityInheritanceException()
    {
    }

    public SecurityInheritanceException(String message)
    {
        super(message);
    }

}
