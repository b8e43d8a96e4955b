/*
 * Contract for modules covering the lifecycle hooks, naming, data provider lookup, module-scoped
 * properties, data store access, and the parent and controller links. WcmModule implements it and
 * walks parents through it to find providers; children read their parent's qualified name from it
 * as their container.
 */
package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.WcmDataStore;

/**
 * This interface definition allows proxy modules to share modules with
 * WcmModule, depending on this WcmModuleInterface.
 */
public interface WcmModuleInterface
{
    public void   persist()                                           throws Exception;
    public void   cleanup()                                           throws Exception;
    public void   initialize()                                        throws Exception;
    public void   setName(String name)                                throws Exception;
    public String getName();
    public void   addDataProvider(WcmDpModuleInterface dp);
    public WcmDpModuleInterface queryDataProvider(String type);
    public void   setModuleProperty(String key, Object value)         throws Exception;
    public Object getModuleProperty(String key)                       throws Exception;
    public WcmDataStore getDataStore() throws Exception;
    public void setParent(WcmModuleInterface parent)                  throws Exception;
    public WcmModuleInterface getParent();
    public void setController(WcmController controller)               throws Exception;
}
