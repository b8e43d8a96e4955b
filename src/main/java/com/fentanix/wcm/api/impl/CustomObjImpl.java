/*
 * Wraps an existing base object as a custom object, setting its serialization type to
 * "CustomObject" and logging entry and exit.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.CustomObject;

public class CustomObjImpl extends BaseObjectImpl implements CustomObject {

    protected CustomObjImpl(BaseObjectImpl boi) {
        super(boi);
        // The base object itself is logged only at debug level.
        if(logger.isDebugEnabled())
            logger.debug("[enter] CustomObjImpl BaseObjectImpl:<"+boi+">");
        else
            logger.info("[enter] CustomObjImpl");
        this.setSerializationObjectType("CustomObject");
        logger.info("[exit] CustomObjImpl");
    }
    
    
    private static final Logger logger = Logger.getLogger(CustomObjImpl.class);
    

}
