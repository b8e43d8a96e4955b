/*
 * Extends the base descriptor for date properties with default, minimum and maximum Date values.
 * It adds three names to the list the base requests and to its name-to-number map, so base parsing
 * sends their values back through the overridden rememberMetaPropVal. After that, initialize
 * rejects non-date descriptions and fills any value still null from the base default or from
 * ISO-format string properties.
 */
package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.apps.client.util.ISODateUtil;

import java.util.Date;
import java.util.Map;

/**
 ***************************************************************************************************
 * Verbose Property Description for date/time data type  
 *
 */

public class VerbosePropertyDescriptionDateTime extends VerbosePropertyDescription
{

	public VerbosePropertyDescriptionDateTime(PropertyDescription propDesc) throws Exception
	{
		super(propDesc);
	}

	public void initialize(PropertyDescription propDesc) throws Exception
	{
		// Cleared before super.initialize because the base parsing writes these fields through
		// rememberMetaPropVal; clearing them afterwards would discard the parsed values.
		propDefaultDateTime = null;
		propMinDateTime = null;
		propMaxDateTime = null;
		
		super.initialize(propDesc);
		
		if (propDesc != null)
		{
			// Get the extra meta-property values
			if (getDataType() != Property.TYPE_DATE)
			{
				throw new RuntimeException("Unexpected: Trying to initialize VerbosePropertyDescriptionDateTime with non-date prop. desc.");
			}

			if ( propDefaultDateTime == null)
			{
				Object defVal = super.getDefaultValue();
				if ( defVal != null )
					propDefaultDateTime = (Date) defVal;

			}

			if ( propMinDateTime == null)
			{
				// Second source: when parsing left no minimum, the same property is read as a
				// string and converted from ISO form; a null or empty string leaves the minimum
				// null.
				String propVal = propDesc.getPropertyStringValue("PropertyMinimumDateTime");
				if (propVal!=null && propVal.length()>0)
				{
					propMinDateTime = ISODateUtil.convertISODateToDate(propVal);
				}							
			}

			// initialize maximum date
			if ( propMaxDateTime == null)
			{
				String propMaxVal = propDesc.getPropertyStringValue("PropertyMaximumDateTime");
				if (propMaxVal!=null && propMaxVal.length()>0)
				{
					propMaxDateTime = ISODateUtil.convertISODateToDate(propMaxVal);
				}							
			}
			
			
		}
	}

	public Object getDefaultValue()
	{
		return getPropertyDefaultDateTime();
	}

	public Date getPropertyDefaultDateTime()
	{
		return propDefaultDateTime;
	}

	public Date getPropertyMinimumDateTime()
	{
		return propMinDateTime;
	}
	
	public Date getPropertyMaximumDateTime()
	{
		return propMaxDateTime;
	}
	
	public Object getMinimumValue()
	{
		return getPropertyMinimumDateTime();
	}
	
	public Object getMaximumValue()
	{
		return getPropertyMaximumDateTime();
	}
	
	// Assign numbers to each meta-property
	final static protected int METAPROPNUM_PROPDEFAULTDATETIME = 13;
	final static protected int METAPROPNUM_PROPMINDATETIME = 14;
	final static protected int METAPROPNUM_PROPMAXDATETIME = 15;
	/**
	 * Numbers 13 to 15 continue after the base's 0 to 12; the count of 16 gives the base map an
	 * initial capacity of getMetaPropCount() + 1 = 17.
	 */
	final static protected int METAPROPCOUNT_DATETIME = 16;


	protected Map createMetaPropMap()
	{
		Map m = super.createMetaPropMap();
		m.put("PropertyDefaultDateTime", new Integer(METAPROPNUM_PROPDEFAULTDATETIME));
		m.put("PropertyMinimumDateTime", new Integer(METAPROPNUM_PROPMINDATETIME));
		m.put("PropertyMaximumDateTime", new Integer(METAPROPNUM_PROPMAXDATETIME));
		return m;
	}

	protected String[] getMetaProperties(PropertyDescription propDesc)
	{
		String[] result = null;
		
		int i = 0;
		
		try
		{
			String[] propdescs = super.getMetaProperties(propDesc);
			// Three extra slots; after the copy loop i equals the base length, so the names fill
			// indexes length, length+1 and length+2. If the base list is null, the exception is
			// printed and null is returned, and initialize then fetches all properties.
			result = new String[propdescs.length + 3];
			for (i = 0; i < propdescs.length; i++)
			{
				result[i] = propdescs[i];
			}

			result[i++] = "PropertyDefaultDateTime";
			result[i++] = "PropertyMinimumDateTime";
			result[i++] = "PropertyMaximumDateTime";
		}
		catch (Exception ex) 
		{
			System.out.println("Exception getting prop-desc properties from meta prop-descs");
			ex.printStackTrace();
		}
		return result;
	}
	
	protected int getMetaPropCount()
	{
		return METAPROPCOUNT_DATETIME;
	}
	
	protected void rememberMetaPropVal(int metaPropNum, Object metaPropVal) throws Exception
	{
		// Assign the meta-property value
		switch (metaPropNum)
		{
		case METAPROPNUM_PROPDEFAULTDATETIME:
			propDefaultDateTime = PropertyUtil.getDate(metaPropVal);
			break;
		case METAPROPNUM_PROPMINDATETIME:
			propMinDateTime = PropertyUtil.getDate(metaPropVal);
			break;
		case METAPROPNUM_PROPMAXDATETIME:
			propMaxDateTime = PropertyUtil.getDate(metaPropVal);
			break;			
		// All other numbers go to the base switch, which throws for any number it does not know,
		// so a name added to createMetaPropMap needs a case here or in the base.
		default:
			super.rememberMetaPropVal(metaPropNum, metaPropVal);
		}
	}

	private Date propDefaultDateTime = null; // default value of the property in question as date
	private Date propMinDateTime = null; // minimal value of the property in question 
	private Date propMaxDateTime = null; // maximum value of the property in question 
}
