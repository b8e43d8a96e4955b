package com.fentanix.wcm.toolkit.server.util;

/**
 * Classes that implement this interface can use the WcmDataStore to get
 * information about the context in which they are used. The interface is
 * similar to javax.servlet.http.HttpSessionBindingListener. 
 */
public interface WcmDataStoreBindingListener
{
   /**
    * Tells the object that it has been added to the WcmDataStore. 
    */
   public void valueBound(WcmDataStore store, String key);
   /**
    * Tells the object that it has been removed from the WcmDataStore. 
    */
   public void valueUnbound(WcmDataStore store, String key);
}
