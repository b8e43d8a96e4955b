/*
 * Restricts the base descriptor to binary properties by checking the data type that the base
 * parsing produced.
 */
package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;

/**
 ***************************************************************************************************
 * Verbose Property Description for binary data type 
 */

public class VerbosePropertyDescriptionBinary extends VerbosePropertyDescription
{

	public VerbosePropertyDescriptionBinary(PropertyDescription propDesc) throws Exception
	{
		super(propDesc);
	}

	public void initialize(PropertyDescription propDesc) throws Exception
	{
		super.initialize(propDesc);

		// The check needs the data type parsed by super.initialize, so it must follow that call; a
		// null description skips it and keeps the base defaults.
		if ((propDesc != null) && (getDataType() != Property.TYPE_BINARY))
		{
			throw new RuntimeException("Unexpected: Trying to initialize VerbosePropertyDescriptionBinary with non-binary prop. desc.");
		}
	}

}
