package com.fentanix.wcm.toolkit.server.operations.util;

import com.fentanix.wcm.api.Session;

import java.io.Serializable;
import java.security.Principal;

/**
 * The <code>CEPrincipal Class</code> implements the Java Authentication and Authorization Service Principal interface
 */

public class CEPrincipal implements Principal, Serializable
{

    /**
	 * C-E Session Object
	 */
	private Session m_session=null;

	/**
	 * user name
	 */
	private String m_name=null;
	
    
    public CEPrincipal (Session session, String name)
    {
    	m_session = session;
    	m_name = name;
    }
    
    
    public String getName()
    {
    	return m_name;
    }


    public String toString()
    {
    	return "CEPrincipal:  " + getName();
    }
    
    
    public Session getSession()
    {
    	return m_session;
    }
    
    /**
     * Equality depends only on the session. Two principals with different names but equal sessions
     * compare equal.
     */
    public boolean equals(Object o) 
    {
		if (o==null) 
		{
			return false;
		}
		if (this == o) 
		{
			return true;
		}		
		if (!(o instanceof CEPrincipal)) 
		{
			return false;
		}
		
		CEPrincipal that = (CEPrincipal)o;
		return that.m_session.equals(this.m_session);
    }

 
    /**
     * The hash uses only the session, consistent with equals.
     */
    public int hashCode() 
    {
    	return m_session == null ? 0 : m_session.hashCode();
    }
     
}
