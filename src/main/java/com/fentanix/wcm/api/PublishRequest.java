package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 * The <code>PublishRequest</code> interface represents a publish request.
 */
public interface PublishRequest extends CustomObject, Serializable {

   /**
    * Deletes this publish request.
    */
   public void delete();
   
   /**
    * Retries this publish request.
    */
   public void retry();
}
