package com.fentanix.wcm.toolkit.util;

import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

/**
 * WcmMRUMap.  A Map that removes the least recently used element when it 
 * runs out of space.  Used as a cache.  Takes no elements at construction
 * and various operations will add elements.
 * Implemented by extending Jakarta Commons LRUMap.
 */
@SuppressWarnings("serial")
public class WcmMRUMap extends LRUMap implements Map
{
    /**
     * Default constructor.
     */
    public WcmMRUMap() { 
    	// Uses LRUMap's default maximum size.
    	super(); 
    }

    /**
      * Constructor with the given maximum size that stays empty until filled.
      *
      * @param i  the maximum size of the map
      */
    public WcmMRUMap(int i) { 
    	// Once i entries are held, adding a new key evicts the least recently used one. LRUMap
    	// rejects a size below 1.
    	super(i); 
    }
}
