package com.fentanix.wcm.api;

/**
 * <p/>
 * The object could not be deleted, because  it contains at least one link to non-existent object, or an object that the client does not have privileges to access.
 * This can occur in an Object Store with a strict {@link ClassDefinition} and a join with {@link Annotation}, {@link Document}, or {@link CustomObject} that contains links to an object that is not known to this Object Store.
 */
public class CannotDeleteObjectException extends BaseRuntimeException {


    /**
     * Constructor for CannotDeleteObjectException.
     */
    public CannotDeleteObjectException() {
        // Like every BaseRuntimeException subclass in this package, each construction is logged
        // when error logging is enabled, even if never thrown.
        super();
    }

    /**
     * Constructor for CannotDeleteObjectException.
     *
     * @param message the exception message
     */
    public CannotDeleteObjectException(String message) {
        // The message becomes getMessage and is written into the constructor-time log entry.
        super(message);
    }

}
