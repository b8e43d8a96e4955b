/*
 * Holds a class name and an include-subclasses flag, which only the constructors set.
 */
package com.fentanix.wcm.api;

/**
 *
 * Supply a class name and a boolean as to whether to include subclasses
 */

public class SearchClassInfo
{
    public SearchClassInfo(String strClassName, boolean bIncludeSubclasses)
    {
        m_strClassName = strClassName;
        m_bIncludeSubclasses = bIncludeSubclasses;
    }

    /**
     * The one-argument form defaults to including subclasses.
     */
    public SearchClassInfo(String strClassName)
    {
        m_strClassName = strClassName;
        m_bIncludeSubclasses = true;
    }

    public String getClassName()
    {
        return m_strClassName;
    }
    
    public boolean getIncludeSubclasses()
    {
        return m_bIncludeSubclasses;
    }

    /**
     * These initializers run before a constructor body, and the body then overwrites both fields.
     */
    private String    m_strClassName = null;
    private boolean m_bIncludeSubclasses = true;
}
