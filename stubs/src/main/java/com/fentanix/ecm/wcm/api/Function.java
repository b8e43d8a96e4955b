// Stand-in for the web content API's Function: a named server function of a given type (such as a
// conversion processor), as listed in the web content configuration (see WcmObjectStore).
package com.fentanix.ecm.wcm.api;

public class Function
{
    private String name;
    private int type;

    Function(String name, int type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    int getType()
    {
        return type;
    }
}
