// Stand-in for the forms product's ButtonActionParameterList: named parameters of a toolbar button action.
package com.fentanix.forms.api.toolbars;

import java.util.Hashtable;

public class ButtonActionParameterList
{
    private Hashtable parameters = new Hashtable();

    public ButtonActionParameterList()
    {
    }

    public void add(String name, String value)
    {
        parameters.put(name, value);
    }

    public void add(String name, boolean value)
    {
        parameters.put(name, String.valueOf(value));
    }

    /** The value of the named parameter, or null. */
    public String get(String name)
    {
        return (String) parameters.get(name);
    }
}
