package com.fentanix.wcm.api;

/**
 *
 * Thrown for errors related to versioning.
 *
 */
public class VersioningException extends BaseRuntimeException
{
    /**
     * Only the optional message is passed to BaseRuntimeException.
     */
    public VersioningException()
    {
    }

    public VersioningException(String message)
    {
        super(message);
    }
}
