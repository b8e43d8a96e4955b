package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.CacheManager;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;

public class WcmDpModule extends WcmModule implements WcmDpModuleInterface {

  /**
   * Cache manager used by this data provider, or null if none is set
   */
  protected CacheManager cache;
  
  /**
   * The type of data this data provider returns. The default implementation
   * returns the fully qualified class name of the data provider.
   */
  public final String type() {
    // Final, so the type is always the runtime class name, and two providers of one class replace
    // each other when added by type.
    return this.getClass().getName();
  }
  
  /**
   * Package-private, so only code in this package can assign the cache.
   */
  final void setCacheManager(CacheManager cacheManager) {
    this.cache = cacheManager;
  }
  
  final void setCacheManager(WcmDataStore dataStore) throws Exception {
    this.cache = CacheManager.getCacheManager(dataStore);
  }
  
  final boolean isCacheManagerNull() {
    return (this.cache == null);
  }
}
