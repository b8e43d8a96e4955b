/*
 * Plain reference to a stored object by store name, id, version, label and type, with a table of
 * extra named values; clearData empties both.
 */
package com.fentanix.wcm.toolkit.server.util.form;

import java.util.Hashtable;

public class ObjectRef
{
	private static String KEY = "_objectRef";
	
	public String objectStoreName;	
	public String objectId;
	public String versionId;
	public String objectLabel;
	public String objectType;
	
	private Hashtable ht = new Hashtable(5);

	public ObjectRef()
	{}
	
	public ObjectRef(String objectStoreName, String objectId, String versionId, String objectLabel, String objectType)
	{
		this.objectStoreName = objectStoreName;	
		this.objectId = objectId;
		this.versionId = versionId;
		this.objectLabel = objectLabel;
		this.objectType = objectType;
	}	
	
	public void clearData()
	{
		objectStoreName = null;	
		objectId = null;
		versionId = null;
		objectLabel = null;
		objectType = null;
		ht.clear();
	}	
	
	public void setValue(String key, Object value)
	{
		// A null value removes the key, since Hashtable rejects null values; getValue then returns
		// null, as for a key never set.
		if (value == null)
		{
			ht.remove(key);	
		}
		else
		{
			ht.put(key, value);	
		}	
	}
	
	public Object getValue(String key)
	{
		return ht.get(key);	
	}	
}
