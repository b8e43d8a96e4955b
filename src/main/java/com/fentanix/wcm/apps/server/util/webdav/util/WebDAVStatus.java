/*
 * Maps the numeric HTTP and WebDAV status codes this server uses to their reason phrases. The
 * codes are public constants. A static block fills a shared Hashtable once, when the class loads,
 * and getState then only reads from it.
 */
package com.fentanix.wcm.apps.server.util.webdav.util;

import java.util.Hashtable;

/**
 * All members are static, and the map is written only during class initialisation.
 */
public class WebDAVStatus {
  /**
   * Maps status codes to their reason phrases
   */
  private static Hashtable statusCodeMap = new Hashtable();
  public static final int DAV_STATUS_OK = 200;
  public static final int DAV_STATUS_BAD_REQUEST = 400;
  public static final int DAV_STATUS_ACCEPTED = 202;  
  public static final int DAV_STATUS_CREATED = 201;
  public static final int DAV_STATUS_NON_AUTHORITATIVE_INFORMATION = 203;
  public static final int DAV_STATUS_NO_CONTENT = 204;
  public static final int DAV_STATUS_RESET_CONTENT = 205;
  public static final int DAV_STATUS_PARTIAL_CONTENT = 206;
  public static final int DAV_MULTI_STATUS = 207;
  public static final int DAV_STATUS_UNAUTHORIZED = 401;  
  public static final int DAV_STATUS_NOT_FOUND = 404;
  public static final int DAV_STATUS_FORBIDDEN = 403;
  public static final int DAV_STATUS_PRECONDITION_FAILED = 412;
  public static final int DAV_STATUS_LOCKED = 423;
  
  public static final int DAV_STATUS_CONFLICT = 409;  
  public static final int DAV_STATUS_BAD_GATEWAY = 502;
  public static final int DAV_STATUS_METHOD_NOT_ALLOWED = 405;   
  public static final int DAV_STATUS_PROCESSING = 102;
  public static final int DAV_STATUS_NOT_IMPLEMENTED = 501; 
  public static final int DAV_STATUS_INTERNAL_SERVER_ERROR = 500;  
 

  /**
   * registers the reason phrases of the known status codes
   */
  static {
    // This block runs after the statusCodeMap initializer because it comes later in the source; if
    // it were moved above the field, addStatus would find statusCodeMap still null.
    addStatus(DAV_STATUS_OK, "OK");
    addStatus(DAV_STATUS_BAD_REQUEST, "Bad Request");
    addStatus(DAV_MULTI_STATUS, "Multi-Status");
    addStatus(DAV_STATUS_CREATED, "Created");    
    addStatus(DAV_STATUS_UNAUTHORIZED, "Unauthorized"); 
    addStatus(DAV_STATUS_NOT_FOUND, "Not Found");
    addStatus(DAV_STATUS_NO_CONTENT, "No Content");
    addStatus(DAV_STATUS_FORBIDDEN, "Forbidden");
    addStatus(DAV_STATUS_PRECONDITION_FAILED, "Precondition Failed"); 
    addStatus(DAV_STATUS_LOCKED, "Locked");   
    addStatus(DAV_STATUS_CONFLICT, "Conflict");   
    addStatus(DAV_STATUS_BAD_GATEWAY, "Bad Gateway");
    addStatus(DAV_STATUS_METHOD_NOT_ALLOWED, "Method Not Allowed");   
    addStatus(DAV_STATUS_ACCEPTED, "Accepted");
    addStatus(DAV_STATUS_NON_AUTHORITATIVE_INFORMATION, "Non-Authoritative Information");
    addStatus(DAV_STATUS_RESET_CONTENT, "Reset Content");
    addStatus(DAV_STATUS_PARTIAL_CONTENT, "Partial Content"); 
    addStatus(DAV_STATUS_PROCESSING, "Processing");   
    addStatus(DAV_STATUS_NOT_IMPLEMENTED, "Not Implemented");
    addStatus(DAV_STATUS_INTERNAL_SERVER_ERROR, "Internal Server Error");
  }
  
  /**
   * @param code int
   * @return String the reason phrase, or null if the code is unknown
   */
  public static String getState(int code) {
    // Hashtable compares keys with equals, so this new Integer finds the entry stored under a
    // different Integer object with the same value.
    Integer codeKey = new Integer(code);
    // For example, getState(404) returns "Not Found", while getState(418) is not registered and
    // returns null.
    if (statusCodeMap.containsKey(codeKey)) {
      return (String)statusCodeMap.get(codeKey);
    } else {
      return null;
    }
  }
  
  /**
   * @param code int
   * @param status String
   */
  private static void addStatus(int code, String status) {
    // A second put for the same code would replace the earlier phrase, but every code registered
    // is distinct, so the map holds twenty entries.
    statusCodeMap.put(new Integer(code), status);
  }
}
