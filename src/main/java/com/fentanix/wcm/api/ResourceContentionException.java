package com.fentanix.wcm.api;

/**
 *
 * Thrown when an object could not be locked.
 *
 */
public class ResourceContentionException extends BaseRuntimeException
{
    /**
     * This class keeps no fields. Only the optional message is passed to the base class.
     */
    public ResourceContentionException()
    {
    }
    
    public ResourceContentionException(String message)
    {
        super(message);
    }

}
