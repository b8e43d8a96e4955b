package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.HashMap;
import java.util.Map;

/**
 * Container of data providers, keyed by type or superclass name.
 */
public class WcmDpContainer {
  
  /**
   * Keys are either provider types or superclass names, held in one shared map.
   */
  private Map dataProviders = new HashMap();
  
  public void addDataProvider(WcmDpModuleInterface dp) {
    // Silently replaces any provider already stored under the same type.
    dataProviders.put(dp.type(), dp);
  }
  
  /**
   * Binds the data provider under the name of the given superclass.
   * @param dp
   * @param superClass
   * @throws Exception
   */
  public void addDataProvider(WcmDpModuleInterface dp, Class superClass) throws Exception {
    // The fully qualified name of the superclass
    String superClassName = superClass.getName();
    
    // The instance check runs first. Only then is an existing binding for the superclass name
    // rejected, so nothing is ever overwritten here.
    if (!superClass.isInstance(dp)) {
      throw new WcmException("toolkit.WcmDpContainer.dpNotInstanceOfSuperClass", "The data provider of class {0} is not an instanceof {1}.", dp.getClass().getName(), superClassName);
    } else if (dataProviders.containsKey(superClassName)) {
      throw new WcmException("toolkit.WcmDpContainer.dpAlreadyBound", "A data provider has already been bound for the class name {0}.", superClassName);
    }
    
    dataProviders.put(superClassName, dp);
  }
  
  public WcmDpModuleInterface queryDataProvider(String type) {
    // Returns null when nothing is bound under the key.
    return (WcmDpModuleInterface)dataProviders.get(type);
  }
}
