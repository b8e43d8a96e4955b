package com.fentanix.wcm.api;

/**
 *
 * Thrown when an error occurs setting values that deal with transactions.
 *
 */
public class TransactionConstraintException  extends BaseRuntimeException
{
    /**
     * Only the optional message is passed to BaseRuntimeException.
     */
    public TransactionConstraintException()
    {
    }

    public TransactionConstraintException(String message)
    {
        super(message);
    }

}
