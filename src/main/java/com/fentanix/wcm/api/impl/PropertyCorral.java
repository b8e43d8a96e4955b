package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Property;

import java.util.Hashtable;

/**
 * PropertyCorral is a Hashtable that stores and looks up its String keys
 * in lower case, so property names are matched case-insensitively.
 */
public class PropertyCorral extends Hashtable
	{
	/**
	 * Returns the Property object stored under the given name
	 */
	public Property getProperty(String key)
	    {
	    return (Property) get(key);
	    }

	
	
	public Object get(String key)
	    {
	    // Keys are stored and looked up lower-cased in the default locale, so case never affects a
	    // match. A null key throws.
	    return super.get(key.toLowerCase());
	    }


	
	public Object get(Object key)
		{
		// The Object overloads cast to String, so Hashtable's own callers get lower-casing too. A
		// non-String key throws ClassCastException.
		return get((String)key);
		}


	
	/**
     * Puts Object into Hashtable under the lower-cased name
     */
    public Object put(String key, Object value)
    	{
        return super.put(key.toLowerCase(), value);
    	}
    
    
    
    public Object put(Object key, Object value)
    	{
	    return put((String)key, value);
		}
    
    
    
    public boolean containsKey (String key)
	    {
	    return super.containsKey(key.toLowerCase());
	    }
    
    
    
    public boolean containsKey (Object key)
	    {
	    return containsKey((String)key);
	    }
    
    
    public Object remove(String key)
        {
        return super.remove(key.toLowerCase());
        }

    public Object remove(Object key)
        {
        return remove((String)key);
        }
	}
