/*
 * Turns a Properties collection into a set of yes/no flags, one for each comparison operator.
 * initialize first clears every flag to false, then reads each property, looks up its name in the
 * map built by createMetaPropMap to get an operator number, and passes that number and the value
 * to rememberMetaPropVal, whose switch sets the matching field. The public supports methods only
 * read those fields. Calling initialize again discards the earlier flags and reloads them from the
 * new collection.
 */
package com.fentanix.wcm.apps.client.util.api;

import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;

import java.util.HashMap;
import java.util.Map;

public class VerbosePropertyDescriptionOperators
{
    // Operator-specific meta property numbers and meta property count.

    protected static final int METASUPPORTSNUM_EQUAL = 0;
    /**
     * Each number links one name in createMetaPropMap to one case in rememberMetaPropVal, so
     * adding an operator means adding a constant, a map entry and a switch case together.
     */
    protected static final int METASUPPORTSNUM_GREATERTHANEQUAL = 1;
    protected static final int METASUPPORTSNUM_GREATERTHAN = 2;
    protected static final int METASUPPORTSNUM_NOTNULL = 3;
    protected static final int METASUPPORTSNUM_ISNULL = 4;
    protected static final int METASUPPORTSNUM_LESSTHANEQUAL = 5;
    protected static final int METASUPPORTSNUM_LESSTHAN = 7;
    protected static final int METASUPPORTSNUM_LIKE = 8;
    protected static final int METASUPPORTSNUM_NOTEQUAL = 9;
    protected static final int METASUPPORTSNUM_NOTLIKE = 10;
    protected static final int METASUPPORTSNUM_IN = 11;
    /**
     * Used only to size the name-to-number map in createMetaPropMap.
     */
    protected static final int METAPROPCOUNT_OPERATOR = 12;

    // The unique properties of PropertyDescriptionOperators.
    boolean supportsEqual;
    /**
     * Package-private flags, all false until a matching property with a Boolean value is read.
     */
    boolean supportsNotEqual;
    boolean supportsGreaterThan;
    boolean supportsGreaterThanOrEqual;
    boolean supportsLessThan;
    boolean supportsLessThanOrEqual;
    boolean supportsIsNull;
    boolean supportsNotNull;
    boolean supportsLike;
    boolean supportsNotLike;
    boolean supportsIn;

    /**
     * Constructor based on Properties.
     */
    public VerbosePropertyDescriptionOperators(
        Properties properties)
        throws Exception
    {
        // All loading happens in initialize, so a new instance already holds the flags; passing
        // null leaves every flag false.
        super();
        initialize( properties );
    }

    /**
     * Initializer based on Properties.
     */
    public void initialize(
        Properties properties)
        throws Exception
    {
        // Initialize.
        this.supportsEqual = false;
        this.supportsNotEqual = false;
        this.supportsGreaterThan = false;
        this.supportsGreaterThanOrEqual = false;
        this.supportsLessThan = false;
        this.supportsLessThanOrEqual = false;
        this.supportsIsNull = false;
        this.supportsNotNull = false;
        this.supportsLike = false;
        this.supportsNotLike = false;
        this.supportsIn = false;

        // If there is a properties collection, get the meta-property values        
        if( properties != null )
        {
            // Take the supported operator values from the property collection
            int cnt = properties.size();
            // The lookup map is rebuilt on every initialize call, not cached in a field.
            Map m = createMetaPropMap();
            Property metaProp = null;
            for( int i = 0 ; i < cnt ; ++i )
            {
                // Each element is cast to Property, so any other element type throws
                // ClassCastException out of initialize.
                metaProp = (Property)properties.get(i);
                // The lookup is by exact, case-sensitive name: "supportsEqual" would not match the
                // key "SupportsEqual" and would be skipped.
                Object metaPropNumFromMap = m.get(metaProp.getName());
                Object metaPropValue = metaProp.getValue();

                // We need both the number and the value for further processing.
                if( metaPropNumFromMap == null || metaPropValue == null )
                {
                    // Unknown names and null values are skipped, so those flags keep the false set
                    // by the reset above.
                    continue;
                }
                int metaPropNum = ((Integer)metaPropNumFromMap).intValue();
                // If the collection holds the same name twice, the later entry's value overwrites
                // the earlier one.
                rememberMetaPropVal( 
                    metaPropNum, metaPropValue);
            }
        }
    }

    /**
     * Reflects only the last initialize call; nothing here reloads the value.
     */
    public boolean supportsEqual()
    {
        return supportsEqual;
    }

    public boolean supportsNotEqual()
    {
        return supportsNotEqual;
    }

    public boolean supportsGreaterThen()
    {
        return supportsGreaterThan;
    }

    public boolean supportsGreaterThanOrEqual()
    {
        return supportsGreaterThanOrEqual;
    }

    public boolean supportsLessThan()
    {
        return supportsLessThan;
    }

    public boolean supportsLessnThanOrEqual()
    {
        return supportsLessThanOrEqual;
    }

    public boolean supportsLike()
    {
        return supportsLike;
    }

    public boolean supportsNotLike()
    {
        return supportsNotLike;
    }

    public boolean supportsIsNull()
    {
        return supportsIsNull;
    }

    public boolean supportsNotNull()
    {
        return supportsNotNull;
    }

    public boolean supportsIn()
    {
        return supportsIn;
    }

    /**
     * Create initial map-of-meta-properties.
     */
    private Map createMetaPropMap()
    {
        // Initial capacity is 12 + 1 = 13 with load factor 1, so the table resizes only past 13
        // entries; the 11 entries put below never trigger a resize.
        HashMap m = new HashMap( getMetaPropCount()+1, 1 );

        m.put( 
            "SupportsEqual",
            new Integer(METASUPPORTSNUM_EQUAL) );
        m.put( 
            "SupportsGreaterThanOrEqual",
            new Integer(METASUPPORTSNUM_GREATERTHANEQUAL) );
        m.put( 
            "SupportsGreaterThan",
            new Integer(METASUPPORTSNUM_GREATERTHAN) );
        m.put( 
            "SupportsNotNull",
            new Integer(METASUPPORTSNUM_NOTNULL) );
        m.put( 
            "SupportsIsNull",
            new Integer(METASUPPORTSNUM_ISNULL) );
        m.put( 
            "SupportsLessThanOrEqual",
            new Integer(METASUPPORTSNUM_LESSTHANEQUAL) );
        m.put( 
            "SupportsLessThan",
            new Integer(METASUPPORTSNUM_LESSTHAN) );
        m.put( 
            "SupportsLike",
            new Integer(METASUPPORTSNUM_LIKE) );
        m.put( 
            "SupportsNotEqual",
            new Integer(METASUPPORTSNUM_NOTEQUAL) );
        m.put( 
            "SupportsNotLike",
            new Integer(METASUPPORTSNUM_NOTLIKE) );
        m.put( 
            "SupportsIn",
            new Integer(METASUPPORTSNUM_IN) );
        return m;             
    }

    private int getMetaPropCount()
    {
        return METAPROPCOUNT_OPERATOR;
    }

    /**
     * Remember the useful meta-property values, using the property
     * names that coordinate with the property descriptions.
     */
    private void rememberMetaPropVal(
        int metaPropNum,
        Object metaPropVal)
        throws Exception
    {
        // Every case casts the value to Boolean, so a non-Boolean value throws ClassCastException
        // and stops the loop in initialize, leaving any remaining properties unread.
        switch( metaPropNum )
        {
            case METASUPPORTSNUM_EQUAL :
            {
                this.supportsEqual = ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_GREATERTHANEQUAL :
            {
                this.supportsGreaterThanOrEqual = ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_GREATERTHAN :
            {
                this.supportsGreaterThan = ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_NOTNULL :
            {
                this.supportsNotNull =  ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_ISNULL :
            {
                this.supportsIsNull =  ((Boolean)metaPropVal).booleanValue();
                this.supportsNotNull =  ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_LESSTHANEQUAL :
            {
                this.supportsLessThanOrEqual =  ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_LESSTHAN :
            {
                this.supportsLessThan =  ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_LIKE :
            {
                this.supportsLike =  ((Boolean)metaPropVal).booleanValue();
                this.supportsNotLike =  ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_NOTEQUAL :
            {
                this.supportsNotEqual =  ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_NOTLIKE :
            {
                this.supportsNotLike =  ((Boolean)metaPropVal).booleanValue();
                break;
            }
            case METASUPPORTSNUM_IN :
            {
                this.supportsIn =  ((Boolean)metaPropVal).booleanValue();
                break;
            }
            // The map only produces the numbers handled above, so this branch is reached only if a
            // map entry has no case here.
            default:
                // Any other property is unknown to us right now.
                break;
        }
    }
}
