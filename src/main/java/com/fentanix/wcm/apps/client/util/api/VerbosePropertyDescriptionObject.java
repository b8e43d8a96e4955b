package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;

/**
 * Wrapper for data type 7. There are no extra fields, only a type check once the base class is
 * initialized.
 */
public class VerbosePropertyDescriptionObject extends VerbosePropertyDescription
{
    // Objects have no type-specific meta properties.

    /**
     * Constructor based on normal PropertyDescription
     */
    public VerbosePropertyDescriptionObject(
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
            // This depends on getDataType, which the base call fills in. A null propDesc skips the
            // check.
            if( getDataType() != Property.TYPE_OBJECT )
            {
                throw new RuntimeException( 
                    "Unexpected: Trying to initialize VerbosePropertyDescriptionObject "+
                    "with non-object prop. desc.");
            }
        }
    }
}
