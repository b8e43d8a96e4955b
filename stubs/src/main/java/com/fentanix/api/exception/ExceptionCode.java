// Stands in for the content repository server's client API: the codes carried by its errors.
package com.fentanix.api.exception;

public final class ExceptionCode implements java.io.Serializable {

    public static final ExceptionCode API_PROPERTY_NOT_IN_CACHE = new ExceptionCode("API_PROPERTY_NOT_IN_CACHE", "The property {0} is not in the property cache.");
    public static final ExceptionCode API_INVALID_URI = new ExceptionCode("API_INVALID_URI", "The URI {0} is not valid.");
    public static final ExceptionCode CBR_FULLTEXTROWLIMIT_EXCEEDED = new ExceptionCode("CBR_FULLTEXTROWLIMIT_EXCEEDED", "The full-text row limit was exceeded.");
    public static final ExceptionCode E_ACCESS_DENIED = new ExceptionCode("E_ACCESS_DENIED", "The requesting user {0} has no right to {1} the object {2}.");
    public static final ExceptionCode E_NOT_AUTHENTICATED = new ExceptionCode("E_NOT_AUTHENTICATED", "The user is not authenticated.");
    public static final ExceptionCode E_OBJECT_LOCKED = new ExceptionCode("E_OBJECT_LOCKED", "The object {0} is locked by {1}.");
    public static final ExceptionCode E_OBJECT_NOT_FOUND = new ExceptionCode("E_OBJECT_NOT_FOUND", "The object {0} was not found.");
    public static final ExceptionCode E_VALUE_NOT_SET = new ExceptionCode("E_VALUE_NOT_SET", "The property {0} has no value.");
    public static final ExceptionCode E_BAD_VALUE = new ExceptionCode("E_BAD_VALUE", "The value for {0} is not valid: {1}");
    public static final ExceptionCode E_NOT_UNIQUE = new ExceptionCode("E_NOT_UNIQUE", "An object named {0} already exists in {1}.");
    public static final ExceptionCode E_RESERVATION_EXISTS = new ExceptionCode("E_RESERVATION_EXISTS", "The version series of {0} is already checked out.");
    public static final ExceptionCode E_NOT_RESERVED = new ExceptionCode("E_NOT_RESERVED", "The object {0} is not a reservation.");
    public static final ExceptionCode E_BAD_CLASSID = new ExceptionCode("E_BAD_CLASSID", "The class {0} is not defined.");
    public static final ExceptionCode E_UNEXPECTED_EXCEPTION = new ExceptionCode("E_UNEXPECTED_EXCEPTION", "The operation failed: {0}");
    public static final ExceptionCode PASSWORD_IS_EMPTY_ERROR = new ExceptionCode("PASSWORD_IS_EMPTY_ERROR", "The password for {0} is empty.");
    public static final ExceptionCode PERSIST_COMPOUND_DOCUMENT_INTEGRITY = new ExceptionCode("PERSIST_COMPOUND_DOCUMENT_INTEGRITY", "The object {0} has a component relationship that prevents the change.");
    public static final ExceptionCode SEARCH_SYNTAX_ERROR = new ExceptionCode("SEARCH_SYNTAX_ERROR", "The query is not valid: {0}");
    public static final ExceptionCode SECURITY_ANONYMOUS_DISALLOWED = new ExceptionCode("SECURITY_ANONYMOUS_DISALLOWED", "Anonymous access is not allowed.");
    public static final ExceptionCode SECURITY_INVALID_CREDENTIALS = new ExceptionCode("SECURITY_INVALID_CREDENTIALS", "The user name or password for {0} is not valid.");

    private final String key;
    private final String message;

    private ExceptionCode(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return key;
    }
}
