/*
 * Holds one form template field as plain public data: symbolic and display names, data type, entry
 * type, multi-value flag, extent and published flag. The constants give the string values used for
 * entry types and data types. DocumentValidator reads symName, dispName, dataType and isMultiValue
 * when it rebuilds entry map data.
 */
package com.fentanix.wcm.toolkit.server.util.form;

public class FieldRef
{
	private static String KEY = "_fieldRef";
	
	public static final String ENTRY_TYPE_DISPLAYONLY = "DisplayOnly";
	public static final String ENTRY_TYPE_NONE = "None";
	public static final String ENTRY_TYPE_OPTIONAL = "Optional";
	public static final String ENTRY_TYPE_RECOMMENDED = "Recommended";
	public static final String ENTRY_TYPE_REQUIRED = "Required";
	
	public static final String DATA_TYPE_BOOLEAN = "Boolean";
	public static final String DATA_TYPE_CHARACTER = "Character";
	public static final String DATA_TYPE_DATE = "Date";
	public static final String DATA_TYPE_NAME = "Name";
	public static final String DATA_TYPE_NUMBER = "Number";
	public static final String DATA_TYPE_PICTURE = "Picture";
	public static final String DATA_TYPE_SIGNATURE = "Signature";
	public static final String DATA_TYPE_TEXT = "Text";
	public static final String DATA_TYPE_TIME = "Time";
	
	public String symName;
	public String dispName;
	public String dataType;
	public String entryType;
	
	public boolean isMultiValue;
	public int extent;
	public boolean isPublished;
	
	public FieldRef()
	{
		
	}
	
	public FieldRef(String symName, String dispName, String dataType, String entryType, boolean isMultiValue, int extent, boolean isPublished)
	{
		this.symName = symName;
		this.dispName = dispName;
		this.dataType = dataType;
		this.entryType = entryType;
		this.isMultiValue = isMultiValue;
		this.extent = extent;
		this.isPublished = isPublished;
	}
	
	/**
	 * Resets the object to an empty state. Note that extent becomes 1, not the 0 that the
	 * no-argument constructor leaves.
	 */
	public void clearData()
	{
		symName = null;
		dispName = null;
		dataType = null;
		entryType = null;
		isMultiValue = false;
		extent = 1;
		isPublished = false;
	}
	
}
