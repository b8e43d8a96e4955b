package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;

/**
 * Implementation of BaseObject representing any unimplemented object.
 *
 */
public class UnimplementedImpl extends BaseObjectImpl implements BaseObject
{
    protected UnimplementedImpl(BaseObjectImpl boi)
    {
        super(boi);
        // Marks the copied object with the serialization type "Unimplemented".
        setSerializationObjectType("Unimplemented");
    }
}
