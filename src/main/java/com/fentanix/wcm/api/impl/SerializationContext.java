/*
 * Holds per-operation state shared by serialization handlers: a map from base objects to values,
 * an RPC context, a property parent and a batch item number. The map is keyed not by object
 * identity but by a string built from each object's id, object store id, class id, parent class id
 * and object type. Distinct instances with equal values therefore share one entry. clear() resets
 * every field except the logger.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseRuntimeException;

import java.util.HashMap;
import java.util.Map;

/**
 * contains information to be used by SerializationHandlers during serialization/deserialization.
 * Also contains serialization-based utility methods.
 */
public class SerializationContext {
    
    private Map orMap = new OrMap();
    private RpcContext rctx;
    private BaseObjectImpl propertyParent;
    private int batchItemNumber = -1;
    private Logger logger;
    
    
    
    public Logger getLogger()
    {
		return logger;
	}

	public void setLogger(Logger logger)
	{
		this.logger = logger;
	}

	public Map getORMap()
    {
        return orMap;
    }

    public void clear()
    {
        clearOrMap();
        rctx = null;
        propertyParent = null;
        batchItemNumber = -1;
    }

    /**
     * Installs a new map rather than emptying the old one, so a map obtained earlier from getORMap
     * keeps its entries and does not see later puts.
     */
    public void clearOrMap()
    {
        orMap = new OrMap();
    }
    
    public void setRpcContext(RpcContext ctx)
    {
    	this.rctx = ctx;
    }
    
    public RpcContext getRpcContext()
    {
    	return this.rctx;
    }
    
    public BaseObjectImpl getPropertyParent()
    {
    	return this.propertyParent;
    }
    
    public void setPropertyParent(BaseObjectImpl propertyParent)
    {
    	this.propertyParent = propertyParent;
    }
    
    public int getBatchItemNumber()
    {
        return this.batchItemNumber;
    }

    public void setBatchItemNumber(int itemNumber)
    {
        this.batchItemNumber = itemNumber;
    }
    
    private static class OrMap extends HashMap
    {
        /**
         * A key that is not a BaseObjectImpl, including null, throws; a BaseObjectImpl key is
         * cast, so the call binds to the more specific overload below.
         */
        public Object get(Object key)
        {
            if(key instanceof BaseObjectImpl)
            {
                return get((BaseObjectImpl)key);
            }
            else
            {
                throw new BaseRuntimeException("Internal error: OrMap contains something other than BOI/get " + key); 
            }
        }
        
        public Object put(Object key, Object value)
        {
            if(key instanceof BaseObjectImpl)
            {
                return put((BaseObjectImpl)key,value);
            }
            else
            {
                throw new BaseRuntimeException("Internal error: OrMap contains something other than BOI/put " + key); 
            }            
        }       
        
        public Object get(BaseObjectImpl boi)
        {
            return super.get(computeKey(boi));
        }
        
        public Object put(BaseObjectImpl boi, Object value)
        {
            return super.put(computeKey(boi),value);
        }
        
        /**
         * Joins five values with slashes; for example, id 7, store S, class C, parent class P and
         * type 3 give "7/S/C/P/3", and a null reference part is appended as "null".
         */
        private String computeKey(BaseObjectImpl boi)
        {
            StringBuffer key = new StringBuffer();
            key.append(boi.getIdLocally())
               .append('/')
               .append(boi.getObjectStoreIdLocally())
               .append('/')
               .append(boi.getClassIdLocally())
               .append('/')
               .append(boi.getParentClassId())
               .append('/')
               .append(boi.getObjectType());
            
            return key.toString();
        }   
    }   
}
