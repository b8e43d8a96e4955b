package com.fentanix.wcm.toolkit.server.base;

/**
 * Interface for classes that need to perform static initialization
 * with the controller.
 */
public interface StaticInitializerInterface {

    /**
     * Method that is called to allow any custom classes to perform any
     * required static initialization.
     * @param controller   the controller object
     */
    void initializeStaticClasses(WcmController controller) throws Exception;
}
