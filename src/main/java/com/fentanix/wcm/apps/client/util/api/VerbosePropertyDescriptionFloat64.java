package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;

import java.util.Map;

/**
 * Wrapper for data type 4. It adds a default, a minimum and a maximum, each a Double that stays
 * null when the description does not supply it.
 */
public class VerbosePropertyDescriptionFloat64 extends VerbosePropertyDescription
{
    // Float64-specific meta property numbers and meta property count
    protected static final int METAPROPNUM_PROPDEFAULTFLOAT64 = 13;
    /**
     * Numbers 13 to 15 must not clash with the numbers the base class routes, and the count of 16
     * is one past the highest number used here.
     */
    protected static final int METAPROPNUM_PROPMINFLOAT64 = 14;
    protected static final int METAPROPNUM_PROPMAXFLOAT64 = 15;
    protected static final int METAPROPCOUNT_FLOAT64 = 16;

    // The unique properties of PropertyDescriptionFloat64
    // Note these are Doubles instead of double because they could be null.
    private Double propDefaultFloat64;
    private Double propMinFloat64;
    private Double propMaxFloat64;

    /**
     * Constructor based on normal PropertyDescription
     */
    public VerbosePropertyDescriptionFloat64(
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
        // Reset Float64-specific field values
        propDefaultFloat64 = null;
        // These are cleared before the base call, not after it. A re-initialize then never keeps
        // old bounds, and values stored during the base call are not wiped.
        propMinFloat64 = null;
        propMaxFloat64 = null;

        // Call base class to initialize.
        super.initialize(propDesc);

        // If there is a prop-desc, get the property values
        if( propDesc != null )
        {
            // This must follow the base call, which supplies getDataType. A null propDesc skips
            // the check and leaves all three fields null.
            if( getDataType() != Property.TYPE_DOUBLE )
            {
                throw new RuntimeException( 
                    "Unexpected: Trying to initialize VerbosePropertyDescriptionFloat64 "+
                    "with non-float prop. desc.");
            }

            // If the default wasn't set from meta-properties, fall back
            // on getDefaultValue().
            if( propDefaultFloat64 == null )
            {
                Object defVal = super.getDefaultValue();
                if( defVal != null )
                {
                    propDefaultFloat64 = (Double)defVal;
                }
            }
        }
    }

    /**
     * Return native forms of default values.
     */
    public Object getDefaultValue()
    {
        // Returns the Double typed as Object, for callers that only know the base signature.
        return getPropertyDefaultFloat64();
    }

    public Double getPropertyDefaultFloat64()
    {
        return propDefaultFloat64;
    }

    /**
     * Return native forms of minimum values.
     */
    public Double getPropertyMinimumFloat64()
    {
        return propMinFloat64;
    }

    public Double getPropertyMaximumFloat64()
    {
        return propMaxFloat64;
    }

    /**
     * Returns null when the description carries no minimum, and the same holds for the maximum.
     */
    public Object getMinimumValue()
    {
        return getPropertyMinimumFloat64();
    }

    public Object getMaximumValue()
    {
        return getPropertyMaximumFloat64();
    }

    /**
     * Create initial map-of-meta-properties.
     */
    protected Map createMetaPropMap()
    {
        // Get the base map so we don't miss base properties
        Map m = super.createMetaPropMap();

        // Add ours.
        m.put( 
            "PropertyDefaultFloat64",
            new Integer(METAPROPNUM_PROPDEFAULTFLOAT64) );
        m.put( 
            "PropertyMinimumFloat64",
            new Integer(METAPROPNUM_PROPMINFLOAT64) );
        m.put( 
            "PropertyMaximumFloat64",
            new Integer(METAPROPNUM_PROPMAXFLOAT64) );
        // Each name here must match one requested in getMetaProperties and map to a case in
        // rememberMetaPropVal, or its value is never stored.
        return m;             
    }

    /**
     * Get full array of property description from global array
     * of property description names.
     */
    protected String[] getMetaProperties(
        PropertyDescription propDesc)
    {
        // If the base call throws, the exception is printed and null is returned, so callers must
        // handle a null array.
        String[] result = null;
        int i = 0;
        try
        {
            // Start from the base class values and add to them.
            String[] propdescs = super.getMetaProperties(propDesc);

            // Base names are copied first and ours are appended after them. For example, 10 base
            // names give an array of 13 with ours at indices 10 to 12.
            result = new String[propdescs.length + 3];
            for (i = 0; i < propdescs.length; i++)
            {
                result[i] = propdescs[i];
            }
            result[i++] = "PropertyDefaultFloat64";
            result[i++] = "PropertyMinimumFloat64";
            result[i++] = "PropertyMaximumFloat64";
        }
        catch(Exception ex)
        {
            System.out.println( "Exception getting prop-desc properties from meta prop-descs");
            ex.printStackTrace();
        }
        return result;
    }

    protected int getMetaPropCount()
    {
        return METAPROPCOUNT_FLOAT64;
    }

    /**
     * Do the work of remembering the value of a single meta
     * property.
     */
    protected void rememberMetaPropVal(
        int metaPropNum,
        Object metaPropVal)
        throws Exception
    {
        // Only numbers 13 to 15 are handled here. Every other number goes up to the base class so
        // its own meta-properties still get stored.
        switch( metaPropNum )
        {
            case METAPROPNUM_PROPDEFAULTFLOAT64 :
            {
                this.propDefaultFloat64 = PropertyUtil.getDouble(metaPropVal);
                break;
            }
            case METAPROPNUM_PROPMINFLOAT64:
            {
                this.propMinFloat64 = PropertyUtil.getDouble(metaPropVal);
                break;
            }
            case METAPROPNUM_PROPMAXFLOAT64 :
            {
                this.propMaxFloat64 = PropertyUtil.getDouble(metaPropVal);
                break;
            }
            default:
                // No match here, pass it up to the base classes.
                super.rememberMetaPropVal( 
                    metaPropNum, metaPropVal);
                break;
        }
    }
}
