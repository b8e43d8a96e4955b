package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;

/**
 * Divide and conquer to the nth-degree! Use the factory method 
 * to create instances of the correct prop. description wrapper
 * class as per the following table:
 * Wrapper class                             | Data-type code
 * VerbosePropertyDescriptionBinary        ==  1
 * VerbosePropertyDescriptionBoolean       ==  2
 * VerbosePropertyDescriptionDateTime      ==  3
 * VerbosePropertyDescriptionFloat64       ==  4
 * VerbosePropertyDescriptionId            ==  5
 * VerbosePropertyDescriptionInteger32     ==  6
 * VerbosePropertyDescriptionObject        ==  7
 * VerbosePropertyDescriptionString        ==  8
 */
public class VerbosePropertyDescriptionFactory
{
    /* Returns a more friendly object for accessing the sundry
     * metadata settings needed for dealing in a validated fashion
     * with property values associated with the passed-in prop. desc.
     */
    public static VerbosePropertyDescription createVerbosePropertyDescription(
        PropertyDescription propDesc)
        throws Exception
    {
        // Find out the actual data-type and then
        // use that to create the correct derived
        // class.
        Properties metaProps = propDesc.getProperties(
            new String[] {
                "DataType"});
        // Every returned meta-property is scanned and only "DataType" is read, so if it came back
        // more than once the last value wins.
        int cnt = metaProps.size();
        int dataType = 0;
        Property metaProp = null;
        for( int i = 0 ; i < cnt ; ++i )
        {
            metaProp = (Property)metaProps.get(i);
            if( metaProp.getName().equals(
                    "DataType") )
            {
                Object metaPropVal = metaProp.getValue();
                // A Double is truncated by intValue, e.g. 4.0 gives 4. Any other non-Integer value
                // makes the cast below throw ClassCastException.
                if( metaPropVal instanceof Double )
                {
                    // The data type may arrive as a Double.
                    Double dataDbl = (Double)metaPropVal;
                    dataType = dataDbl.intValue();
                }
                else
                {
                    dataType = ((Integer)metaPropVal).intValue();
                }
            }
        }
        // Zero means "no DataType found": it is the starting value and stays 0 when the property
        // is missing, so a reported type of 0 is rejected here too.
        if( dataType == Property.TYPE_UNSPECIFIED )
        {
            throw new RuntimeException( 
                "PropertyDescription passed in with no data-type!");
        }

        // Make the beast
        VerbosePropertyDescription vpd;
        // Codes 1 through 8 map one-to-one onto the wrapper classes listed above. Any other code
        // throws, so adding a type needs a new case here.
        switch( dataType )
        {
            case Property.TYPE_BINARY:
                vpd = new VerbosePropertyDescriptionBinary(
                    propDesc);
                break;
            case Property.TYPE_BOOLEAN:
                vpd = new VerbosePropertyDescriptionBoolean(
                    propDesc);
                break;
            case Property.TYPE_DATE:
                vpd = new VerbosePropertyDescriptionDateTime(
                    propDesc);
                break;
            case Property.TYPE_DOUBLE:
                vpd = new VerbosePropertyDescriptionFloat64(
                    propDesc);
                break;
            case Property.TYPE_GUID:
                vpd = new VerbosePropertyDescriptionId(
                    propDesc);
                break;
            case Property.TYPE_INTEGER:
                vpd = new VerbosePropertyDescriptionInteger32(
                    propDesc);
                break;
            case Property.TYPE_OBJECT:
                vpd = new VerbosePropertyDescriptionObject(
                    propDesc);
                break;
            case Property.TYPE_STRING:
                vpd = new VerbosePropertyDescriptionString(
                    propDesc);
                break;
            default:
                throw new RuntimeException(
                    "Unrecognized data type!");
        }
        return vpd;
    }

    // Make sure constructor is not called
    private VerbosePropertyDescriptionFactory()
    {
        // The constructor is private, so the class is only used through its static factory method.
        super();
    }


}
