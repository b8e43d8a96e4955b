/*
 * Splits a slash-separated path such as "a/b[2]/c" into segments and lets callers walk them with a
 * cursor. Each segment before the last is an object, or a collection when it carries a bracketed
 * index, and the last is a property. next() moves the cursor, and the getters and is* tests read
 * the segment under it.
 */
package com.fentanix.wcm.api.impl;

import java.util.ArrayList;

public class Selector  
{
	private ArrayList propList = new ArrayList();
	/**
	 * Cursor into propList; -1 means before the first segment, so next() must return true before
	 * getName or getCollectionIndex is used.
	 */
	private int index = -1;
	
	public Selector(String selector) 
	{
		int eLoc = 0;
		int sLoc = 0;
		int loc = 0;

		while( eLoc > -1 )
		{
			SelectorDetail sd = new SelectorDetail();
						
			eLoc = selector.indexOf('/', sLoc);
			// A selector with no '/' yields no segments, so isSelector() returns false for it.
			if (eLoc < 0 && sLoc == 0) break;
			
			String propName = "";
			
			if (eLoc < 0) propName = selector.substring(sLoc);
			else propName = selector.substring(sLoc,eLoc);

			if (eLoc < 0)
			{
				sd.isProperty = true;
				sd.propName = propName;
			}
			else if ((loc = propName.lastIndexOf('[')) > 0) // "name[index]" or "name[*]" marks a collection
			{
			    sd.isCollection = true;
			    sd.propName = propName.substring(0,loc);
			    String strIndex = propName.substring(loc+1,propName.indexOf(']'));
   				// For "b[*]" the index stays -1, while "b[2]" gives 2.
   				if (strIndex.compareTo("*") != 0) sd.collectionIndex = Integer.parseInt(strIndex);
			}
			else 
			{
				sd.isObject = true;
				sd.propName = propName;
			}
			sLoc = eLoc + 1;
			propList.add(sd);
		}
		
	}

	public boolean next()
	{
		if (index + 1 < propList.size()) 
		{
			index++;
			return true;
		}
		else return false;
	}
	public String getName()
	{
		return ((SelectorDetail)propList.get(index)).propName;
	}
	public int getCollectionIndex()
	{
		return ((SelectorDetail)propList.get(index)).collectionIndex;
	}
    public boolean isSelector() 
    { 
        if (propList.size() > 0)
            return true;
        else return false;
    }
	public boolean isProperty()
	{
	    if (index >= 0)
	        return ((SelectorDetail)propList.get(index)).isProperty;
	    else
	        return false;
	}
	public boolean isCollection()
	{
	    if (index >= 0)
	        return ((SelectorDetail)propList.get(index)).isCollection;
	    else
	        return false;
	}
	public boolean isObject()
	{
	    if (index >= 0)
	        return ((SelectorDetail)propList.get(index)).isObject;
	    else
	        return false;
	}
	
	public void rewindToCollection()
	{
		// Stops on the nearest collection segment at or before the cursor, or at index 0, which is
		// never tested.
		while (index > 0)
		{
			if (((SelectorDetail)propList.get(index)).isCollection) return;
			index--;
		}
	}
	
	class SelectorDetail
	{
		String propName = "";
		boolean isCollection = false;
		boolean isProperty = false;
		boolean isObject = false;	
		int collectionIndex = -1;
	}
}
