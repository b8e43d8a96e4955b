package com.fentanix.wcm.api;

/**
 *
 * Thrown when an unexpected error occurs on the remote server, such as an invalid response.
 *
 */
public class RemoteServerException extends BaseRuntimeException
{
    /**
     * Both constructors only pass through to BaseRuntimeException and keep no state of their own.
     */
    public RemoteServerException()
    {
    }

    public RemoteServerException(String message)
    {
        super(message);
    }
}
