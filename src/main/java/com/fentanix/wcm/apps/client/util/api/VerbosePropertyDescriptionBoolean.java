/*
 * Extends the base descriptor for boolean properties with a Boolean default value. Initialization
 * runs the base parsing, rejects non-boolean descriptions, then reads PropertyDefaultBoolean in a
 * separate request and falls back to the base default value.
 */
package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;

import java.util.Iterator;

/**
 ***************************************************************************************************
 * Verbose Property Description for boolean data type 
 */

public class VerbosePropertyDescriptionBoolean extends VerbosePropertyDescription
{

	public VerbosePropertyDescriptionBoolean(PropertyDescription propDesc) throws Exception
	{
		super(propDesc);
	}

	public void initialize(PropertyDescription propDesc) throws Exception
	{
		// Cleared first because initialize can run again on the same object; a description with no
		// default then reports null.
		propDefaultBool = null;

		super.initialize(propDesc);

		if (propDesc != null)
		{
			if (getDataType() != Property.TYPE_BOOLEAN)
			{
				throw new RuntimeException("Unexpected: Trying to initialize VerbosePropertyDescriptionBoolean with non-bool prop. desc.");
			}
			
			// The base name-to-number map has no entry for this name, so parseMetaProperties would
			// skip it; it is requested on its own here instead.
			String[] propList = {"PropertyDefaultBoolean"};

			Properties metaProps = propDesc.getProperties(propList);

			if (metaProps != null)
			{
				Property metaProp = null;
				Iterator it = metaProps.iterator();
				while(it.hasNext()) 
				{
					metaProp = (Property) it.next();
					if ( metaProp.getName().compareToIgnoreCase("PropertyDefaultBoolean") == 0 )
					{
						Object val = metaProp.getValue();
						if ( val != null ) 
						{
							propDefaultBool = PropertyUtil.getBoolean(val);
						}
						// Stops at the first matching name even when its value is null, leaving
						// the fallback below to supply a default.
						break;
					}
				}
			}

			// try getting the default Boolean value from the default prop value
			if ( propDefaultBool == null)
			{
				Object defVal = super.getDefaultValue();
				if (defVal != null) 
				{
					propDefaultBool = (Boolean) defVal;
				}
			}			
		}
	}

	public Object getDefaultValue()
	{
		return getPropertyDefaultBoolean();
	}

	public Boolean getPropertyDefaultBoolean()
	{
		return propDefaultBool;
	}

	private Boolean propDefaultBool;    // default boolean value
}
