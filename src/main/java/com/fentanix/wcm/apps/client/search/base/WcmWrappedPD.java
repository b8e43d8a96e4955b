/*
 * Wraps a SearchPropertyDescription together with a source object type, a common-property flag and
 * an object-valued flag. Constructors that take a description read the object-valued flag once
 * from its DataType value, the copy constructor copies it, and nothing else sets it. Name and
 * display-name lookups pass straight through to the wrapped description.
 */
package com.fentanix.wcm.apps.client.search.base;

import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.SearchPropertyDescription;

public class WcmWrappedPD 
{
    
    private SearchPropertyDescription m_pDesc;
    
    /**
     * Stays 1 when a constructor without an object type is used or when the copy constructor
     * receives null.
     */
    private int m_sourceObjType = 1;
    
    private boolean m_isCommonProp;
    
    private boolean m_isOVP;
    
    public WcmWrappedPD()
    {
        m_pDesc = null;
        m_sourceObjType = 1;
        m_isCommonProp = false;
        m_isOVP = false;
    }
    
    
    public WcmWrappedPD( SearchPropertyDescription pDesc )
    {
        m_pDesc = pDesc;
        m_sourceObjType = 1;
        m_isCommonProp = false;
        // With a null description the lookup fails inside getIsOVP's try, the stack trace is
        // printed and the flag stays false.
        getIsOVP();
    }
    
    public WcmWrappedPD( PropertyDescription pDesc )
    {
        // A PropertyDescription that is not a SearchPropertyDescription throws ClassCastException
        // here.
        m_pDesc = (SearchPropertyDescription) pDesc;
        m_sourceObjType = 1;
        m_isCommonProp = false;
        getIsOVP();
    }
    
    
    public WcmWrappedPD( SearchPropertyDescription pDesc, int objType )
    {
        m_pDesc = pDesc;
        m_sourceObjType = objType;
        m_isCommonProp = false;
        getIsOVP();
    }
    
    
    public WcmWrappedPD( PropertyDescription pDesc, int objType )
    {
        m_pDesc = (SearchPropertyDescription) pDesc;
        m_sourceObjType = objType;
        m_isCommonProp = false;
        getIsOVP();
    }
    
    
    public WcmWrappedPD( WcmWrappedPD orig )
    {
        // A null original leaves the field defaults: no description, type 1 and both flags false.
        if ( orig != null )
        {
            m_pDesc = orig.m_pDesc;
            m_sourceObjType = orig.m_sourceObjType;
            m_isCommonProp = orig.m_isCommonProp;
            m_isOVP = orig.m_isOVP;
        }
    }
    
    
    
    public void setPropertyDesc( SearchPropertyDescription pDesc )
    {
        // m_isOVP is not recomputed here, so isOVP keeps the value worked out at construction.
        m_pDesc = pDesc;
    }
    
    
    public void setSourceObjType( int objType )
    {
        m_sourceObjType = objType;
    }
    
    
    public void setIsCommonProp( boolean isCommonProp )
    {
        m_isCommonProp = isCommonProp;
    }
    
    
    public SearchPropertyDescription getPropertyDesc()
    {
        return m_pDesc;
    }
    
    
    public int getObjType()
    {
        return m_sourceObjType;
    }  
    
    
    public String getName()
    {
        // Requires a description; with none set this throws NullPointerException.
        return m_pDesc.getName();
    }
    
    
    
    public boolean getIsCommonProp()
    {
        return m_isCommonProp;
    }
    
    
    public boolean isOVP()
    {
        return m_isOVP;
    }
    
    
    public String getDisplayName()
    {
        String displayName = null;
        try {
            // Any failure, including a missing description, is caught and turned into null, so
            // callers must handle a null result.
            displayName = m_pDesc.getPropertyStringValue("DisplayName");
        }
        catch ( Exception e )
        {
            System.out.println("Couldn't get the display name of property.");
            displayName = null;
        }
        
        return displayName;
    }
    
    
    public String toString() 
    {
        String retStr = new String();
        
        // Produces name, "; ", then the type, so a property named Title with type 1 gives "Title;
        // 1"; a null description throws NullPointerException.
        retStr += m_pDesc.getName() + "; ";
        retStr += m_sourceObjType;
        
        return retStr;
    }
    
    
    private void getIsOVP()
    {
        try
        {
			// data type 7 marks an object-valued property
			if ( m_pDesc.getPropertyIntValue(
					"DataType") == 
					7 )
			{
				m_isOVP = true;
			}
        }
        catch ( Exception e )
        {
            // Lookup failures are only printed, and the flag keeps its previous value.
            e.printStackTrace();
        }        
    }
    
    
    
}
