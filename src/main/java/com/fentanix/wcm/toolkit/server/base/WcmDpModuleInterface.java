package com.fentanix.wcm.toolkit.server.base;

/**
 * The container keys providers by type(), so a repeated type replaces the earlier provider.
 */
public interface WcmDpModuleInterface extends WcmModuleInterface {
  
  /**
   * The type of data this data provider returns. For a data provider to be
   * inserted into the data provider container, this type must be unique
   * for the container.
   */
  public String type();
  
}
