package com.fentanix.wcm.api;

/**
 * <p/>
 * The Content Engine encountered a hardware or system problem while processing a client request.
 */
public class ContentEngineHardwareException extends BaseRuntimeException {


    /**
     * Each construction is logged when error logging is enabled.
     */
    public ContentEngineHardwareException() {
        super();
    }

    public ContentEngineHardwareException(String message) {
        super(message);
    }

}
