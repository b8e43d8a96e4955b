package com.fentanix.wcm.api;

/**
 *
 * Thrown when credentials are not trusted.
 *
 */
public class UntrustedCredentialsException
    extends BaseException
{
    /**
     * Extends BaseException, unlike most exceptions in this package, which extend
     * BaseRuntimeException.
     */
    public UntrustedCredentialsException(String s)
    {
        super(s);
    }
    
    public UntrustedCredentialsException() 
    {
        super();
    }
}
