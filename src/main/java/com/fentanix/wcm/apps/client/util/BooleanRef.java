package com.fentanix.wcm.apps.client.util;

/**
 * Class used in <code>ISODateUtil.convertW3CDateToDate()</code>
 * to return information about the input date.
 */
public class BooleanRef
{
    /**
     * Mutable holder that lets a method hand a boolean back through a parameter; false by default.
     */
    private boolean boolVal;

    /**
     * Class Constructor.
     */
    public BooleanRef()
    {
        boolVal = false;
    }

    /**
     * Class Constructor.
     *  @param val boolean value.
     */
    public BooleanRef(boolean val)
    {
        boolVal = val;
    }

    /**
     * Setter for boolVal.
     *  @param val boolean value.
     */
    public void setBoolVal(boolean val)
    {
        boolVal = val;
    }

    /**
     * Getter for boolVal.
     *  @return boolean.
     */
    public boolean getBoolVal()
    {
        return boolVal;
    }

    /**
     * Override toString.
     *  @return string representation.
     */
    public String toString()
    {
        // Gives "true" or "false".
        Boolean b = new Boolean(boolVal);

        return b.toString();
    } // toString
}
