package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;

import java.util.Map;

public class VerbosePropertyDescriptionString extends VerbosePropertyDescription
{
    // String-specific meta property numbers and meta property count
    protected static final int METAPROPNUM_PROPDEFAULTSTRING = 13;
    protected static final int METAPROPNUM_MAXLENGTHSTRING = 14;
    protected static final int METAPROPCOUNT_STRING = 15;

    // The unique properties of PropertyDescriptionString
    private String propDefaultString;
    private Integer maxLengthString;

    /**
     * Constructor based on normal PropertyDescription
     */
    public VerbosePropertyDescriptionString(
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
        // Reset String-specific field values
        propDefaultString = null;
        maxLengthString = null;

        // Call base class to initialize.
        super.initialize(propDesc);

        // If there is a prop-desc, get the property values
        if( propDesc != null )
        {
            if( getDataType() != Property.TYPE_STRING )
            {
                throw new RuntimeException( 
                    "Unexpected: Trying to initialize VerbosePropertyDescriptionString "+
                    "with non-string prop. desc.");
            }

            // If the default wasn't set from meta-properties, fall back
            // on getDefaultValue().
            if( propDefaultString == null )
            {
                Object defVal = super.getDefaultValue();
                if( defVal != null )
                {
                    this.propDefaultString = (String)defVal;
                }
            }
        }
    }

    /**
     * Return native forms of default values.
     */
    public Object getDefaultValue()
    {
        return getPropertyDefaultString();
    }

    public String getPropertyDefaultString()
    {
        return propDefaultString;
    }

    /* Return native forms of maximum value.
     */
    public Integer getMaximumLengthString()
    {
        return maxLengthString;
    }

    public Integer getMaximumLength()
    {
        return getMaximumLengthString();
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
            "PropertyDefaultString",
            new Integer(METAPROPNUM_PROPDEFAULTSTRING) );
        m.put( 
            "MaximumLengthString",
            new Integer(METAPROPNUM_MAXLENGTHSTRING) );
        return m;             
    }

    /**
     * Get full array of property description from global array
     * of property description names.
     */
    protected String[] getMetaProperties(
        PropertyDescription propDesc)
    {
        String[] result = null;
        int i = 0;
        try
        {
            // Start from the base class values and add to them.
            String[] propdescs = super.getMetaProperties(propDesc);

            result = new String[propdescs.length + 2];
            for (i = 0; i < propdescs.length; i++)
            {
                result[i] = propdescs[i];
            }
            result[i++] = "PropertyDefaultString";
            result[i++] = "MaximumLengthString";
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
        return METAPROPCOUNT_STRING;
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
        switch( metaPropNum )
        {
            case METAPROPNUM_PROPDEFAULTSTRING :
            {
                this.propDefaultString = (String)metaPropVal;
                break;
            }
            case METAPROPNUM_MAXLENGTHSTRING:
            {
                if( metaPropVal instanceof Double )
                {
                    // The maximum length may arrive as a Double.
                    Double maxDbl = (Double)metaPropVal;
                    this.maxLengthString = new Integer(maxDbl.intValue());
                }
                else
                {
                    this.maxLengthString = (Integer)metaPropVal;
                }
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
