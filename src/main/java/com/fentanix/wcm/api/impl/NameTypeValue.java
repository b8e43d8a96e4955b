package com.fentanix.wcm.api.impl;

import java.io.Serializable;

/**
 * One parameter of a RemoteCommand: its name, the class it is sent as, and its value.
 * Travels inside the RpcContext parameter list, so it is serializable.
 */
public class NameTypeValue implements Serializable
{
    private final String name;
    private final Class type;
    private final Object value;

    public NameTypeValue(String name, Class type, Object value)
    {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Class getType()
    {
        return type;
    }

    public Object getValue()
    {
        return value;
    }
}
