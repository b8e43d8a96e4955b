// Stand-in for the web content API's exception: raised when a web content operation fails.
package com.fentanix.ecm.wcm.api.exception;

public class EcmWcmException extends RuntimeException
{
    public EcmWcmException(String message)
    {
        super(message);
    }
}
