/*
 * Defines the header names and fixed header values of a WebDAV server as string constants, for
 * building and reading HTTP requests and responses. Some values repeat across headers, so a match
 * on a value alone does not show which header it came from.
 */
package com.fentanix.wcm.apps.server.util.webdav.util;

public class WebDAVHeader {
  public static final String HEADER_COLL_MEMBER = "Collection-Member";
  public static final String HEADER_DAV = "DAV";
  /**
   * The values "1" and "2" are plain strings, and HEADER_DAV_1 equals HEADER_DEPTH_1, so comparing
   * a value with equals cannot tell them apart.
   */
  public static final String HEADER_DAV_1 = "1"; 
  public static final String HEADER_DAV_2 = "2";
  public static final String HEADER_DEPTH = "Depth";
  /**
   * Depth values stay strings, with "infinity" beside the digits, so a caller must map them before
   * using a numeric depth such as the int that getLockResponseElement takes.
   */
  public static final String HEADER_DEPTH_0 = "0";   
  public static final String HEADER_DEPTH_1 = "1";  
  public static final String HEADER_DEPTH_INFINTY = "infinity";         
  public static final String HEADER_DESTINATION = "Destination"; 
  /**
   * The three values below are the ones kept for the Destroy header.
   */
  public static final String HEADER_DESTROY = "Destroy";  
  public static final String HEADER_DESTROY_VER = "VersionDestroy";   
  public static final String HEADER_DESTROY_NO_UNDO = "NoUndelete";  
  public static final String HEADER_DESTROY_UNDO = "Undelete";   
  public static final String HEADER_ENFORCE_LIVE = "Enforce-Live-Properties_ _"; 
  public static final String HEADER_ENFORCE_LIVE_ALL = "_*_"; 
  public static final String HEADER_ENFORCE_LIVE_OMIT = "Omit";
  public static final String HEADER_IF = "If";
  public static final String HEADER_IF_NONE_STATE_MATCH = "If-None-State-Match"; 
  public static final String HEADER_IF_STATE_MATCH = "If-State-Match";     
  public static final String HEADER_IF_STATE_MATCH_AND = "AND";   
  public static final String HEADER_IF_STATE_MATCH_OR = "OR";
  
  public static final String HEADER_LOCK_INFO = "Lock-Info";
  public static final String HEADER_LOCK_TYPE = "LockType";   
  public static final String HEADER_LOCK_TYPE_WRITE = "Write";
  public static final String HEADER_LOCK_SCOPE = "LockScope";
  public static final String HEADER_LOCK_SCOPE_EXCL = "Exclusive";
  public static final String HEADER_LOCK_SCOPE_SHR = "Shared";   
  public static final String HEADER_ADDITIONAL_LCOKS = "AddLocks";   
  public static final String HEADER_LOCK_TREE = "Lock-Tree";
  public static final String HEADER_LOCK_TREE_TRUE = "T";
  public static final String HEADER_LOCK_TREE_FALSE = "F";   
  public static final String HEADER_LOCK_TOKEN = "Lock-Token"; 
  /**
   * getLockResponseElement writes this word followed by a colon and the token id inside the
   * locktoken href.
   */
  public static final String HEADER_OPAQUE_LOCK_TOKEN = "opaquelocktoken"; 
  public static final String HEADER_OVERWRITE = "Overwrite"; 
  public static final String HEADER_OVERWRITE_TRUE = "T";   
  public static final String HEADER_OVERWRITE_FALSE = "F";       
  public static final String HEADER_PROPFIND = "Propfind"; 
  public static final String HEADER_PROPFIND_ALL = "allprop";
  public static final String HEADER_PROPFIND_NAME = "propname";  
  public static final String HEADER_STATUS_URI = "Status-URI";   
  /**
   * The timeout value is either HEADER_TIMEOUT_INFINITE or HEADER_SECOND_ followed by a count.
   */
  public static final String HEADER_TIMEOUT = "timeout";  
  public static final String HEADER_TIMEOUT_INFINITE = "Infinite";   
  public static final String HEADER_MS_AUTHOR_VIA = "MS-Author-Via";   
  public static final String HEADER_PUBLIC = "Public"; 
  public static final String HEADER_ALLOW = "Allow"; 
  public static final String HEADER_CACHE_CONTROL = "Cache-Control"; 
  public static final String HEADER_ACCEPT_RANGES = "Accept-Ranges"; 
  public static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate"; 
  /**
   * getLockResponseElement writes the same "Second-" prefix as a literal, so changing the prefix
   * here does not change what it writes.
   */
  public static final String HEADER_SECOND_ = "Second-"; 
  public static final String HEADER_CONTENT_TYPE = "Content-Type";   
  public static final String HEADER_ETAG = "ETag";
  public static final String HEADER_LAST_MODIFIED = "Last-Modified";
  public static final String HEADER_EXPIRES = "Expires"; 
  public static final String HEADER_PRAGMA = "Pragma";                    
}
