package com.fentanix.wcm.api;

/**
 *
 * Thrown when a transaction times out.
 *
 */
public class TransactionTimeoutException extends BaseRuntimeException
{
    /**
     * This class keeps no fields. Only the optional message is passed on.
     */
    public TransactionTimeoutException()
    {
    }

    public TransactionTimeoutException(String message)
    {
        super(message);
    }

}
