package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;

import java.util.Map;

/**
 * Wrapper for data type 6. It adds a default, a minimum and a maximum as Integers that stay null
 * when they are not supplied.
 */
public class VerbosePropertyDescriptionInteger32 extends VerbosePropertyDescription
{
    // Integer32-specific meta property numbers and meta property count
    protected static final int METAPROPNUM_PROPDEFAULTINT32 = 13;
    /**
     * Numbers 13 to 15 must not clash with the base class's numbers, and the count of 16 is one
     * past the highest number used here.
     */
    protected static final int METAPROPNUM_PROPMININT32 = 14;
    protected static final int METAPROPNUM_PROPMAXINT32 = 15;
    protected static final int METAPROPCOUNT_INT32 = 16;

    // The unique properties of PropertyDescriptionInteger32
    // Note these are Integers instead of int because they could be null.
    private Integer propDefaultInt32;
    private Integer propMinInt32;
    private Integer propMaxInt32;

    /**
     * Constructor based on normal PropertyDescription
     */
    public VerbosePropertyDescriptionInteger32(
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
        // Reset integer32-specific field values
        propDefaultInt32 = null;
        // These are cleared ahead of the base call, so a re-initialize drops old values and
        // anything stored during the base call survives.
        propMinInt32 = null;
        propMaxInt32 = null;

        // Call base class to initialize.
        super.initialize(propDesc);

        // If there is a prop-desc, get the property values
        if( propDesc != null )
        {
            // getDataType is only valid after the base call, so the check sits here. A null
            // propDesc skips it and leaves the fields null.
            if( getDataType() != Property.TYPE_INTEGER )
            {
                throw new RuntimeException( 
                    "Unexpected: Trying to initialize VerbosePropertyDescriptionInteger32 "+
                    "with non-int prop. desc.");
            }

            // If the default wasn't set from meta-properties, fall back
            // on the base class's getDefaultValue().
            if( propDefaultInt32 == null )
            {
                Object defVal = super.getDefaultValue();
                if( defVal != null )
                {
                    this.propDefaultInt32 = (Integer)defVal;
                }
            }
        }
    }

    /* Return native forms of default values.
     */
    public Object getDefaultValue()
    {
        // Exposes the Integer default through the Object-typed base signature, and null means no
        // default.
        return getPropertyDefaultInteger32();
    }

    public Integer getPropertyDefaultInteger32()
    {
        return propDefaultInt32;
    }

    /**
    * Return native form of minimum value.
    */
    public Integer getPropertyMinimumInteger32()
    {
        return propMinInt32;
    }

    /* Return native form of maximum value.
     */
    public Integer getPropertyMaximumInteger32()
    {
        return propMaxInt32;
    }

    /**
     * Returns null when no minimum was supplied, and the same holds for the maximum.
     */
    public Object getMinimumValue()
    {
        return getPropertyMinimumInteger32();
    }

    public Object getMaximumValue()
    {
        return getPropertyMaximumInteger32();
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
            "PropertyDefaultInteger32",
            new Integer(METAPROPNUM_PROPDEFAULTINT32) );
        m.put( 
            "PropertyMinimumInteger32",
            new Integer(METAPROPNUM_PROPMININT32) );
        m.put( 
            "PropertyMaximumInteger32",
            new Integer(METAPROPNUM_PROPMAXINT32) );
        // Keys must match the names added in getMetaProperties and the cases in
        // rememberMetaPropVal.
        return m;             
    }

    /**
     * Get full array of property description from global array
     * of property description names.
     */
    protected String[] getMetaProperties(
        PropertyDescription propDesc)
    {
        // If the base call throws, the exception is printed and null comes back instead of an
        // array.
        String[] result = null;
        int i = 0;
        try
        {
            // Start from the base class values and add to them.
            String[] propdescs = super.getMetaProperties(propDesc);

            // Three slots are appended after the base names. For example, 10 base names give
            // length 13 with ours at indices 10 to 12.
            result = new String[propdescs.length + 3];
            for (i = 0; i < propdescs.length; i++)
            {
                result[i] = propdescs[i];
            }
            result[i++] = "PropertyDefaultInteger32";
            result[i++] = "PropertyMinimumInteger32";
            result[i++] = "PropertyMaximumInteger32";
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
        return METAPROPCOUNT_INT32;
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
        // Numbers 13 to 15 are stored here, and every other number is passed up so base
        // meta-properties are not lost.
        switch( metaPropNum )
        {
            case METAPROPNUM_PROPDEFAULTINT32 :
            {
                this.propDefaultInt32 = PropertyUtil.getInteger(metaPropVal);
                break;
            }
            case METAPROPNUM_PROPMININT32:
            {
                this.propMinInt32 = PropertyUtil.getInteger(metaPropVal);
                break;
            }
            case METAPROPNUM_PROPMAXINT32 :
            {
                this.propMaxInt32 = PropertyUtil.getInteger(metaPropVal);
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
