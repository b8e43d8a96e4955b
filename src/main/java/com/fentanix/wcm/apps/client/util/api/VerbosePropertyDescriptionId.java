package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;

/**
 * Wrapper for data type 5. It has no extra fields and only adds a type check after base
 * initialization.
 */
public class VerbosePropertyDescriptionId extends VerbosePropertyDescription
{
    // Ids have no type-specific meta properties.

    /**
     * Constructor based on normal PropertyDescription
     */
    public VerbosePropertyDescriptionId(
        PropertyDescription propDesc)
        throws Exception
    {
        super(propDesc);
    }

    /**
     * Initializer based on normal PropertyDescription
     */
    public void initialize(
        PropertyDescription propDesc)
        throws Exception
    {
        // Call base class to initialize.
        super.initialize(propDesc);

        // If there is a prop-desc, check its data type
        if( propDesc != null )
        {
            // This runs after the base call, which supplies getDataType. A null propDesc skips the
            // check.
            if( getDataType() != Property.TYPE_GUID )
            {
                throw new RuntimeException( 
                    "Unexpected: Trying to initialize VerbosePropertyDescriptionId "+
                    "with non-Id prop. desc.");
            }
        }
    }
}
