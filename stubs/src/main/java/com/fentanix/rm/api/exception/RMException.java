// Stand-in for the records API's exception: raised when a records operation fails.
package com.fentanix.rm.api.exception;

public class RMException extends RuntimeException
{
    public RMException(String message)
    {
        super(message);
    }
}
