/*
 * Holds a class name and a property name, both set once by the constructor and exposed through
 * getters.
 */
package com.fentanix.wcm.api;

/**
 *
 * Supply a class name and a property name
 */

public class SearchPropInfo
{
    public SearchPropInfo(String strClassName, String strPropName)
    {
        m_strClassName = strClassName;
        m_strPropName = strPropName;
    }

    public String getClassName()
    {
        return m_strClassName;
    }
    
    public String getPropName()
    {
        return m_strPropName;
    }
    
    /**
     * A null argument is stored as given.
     */
    private String    m_strClassName = null;
    private String    m_strPropName = null;
}
