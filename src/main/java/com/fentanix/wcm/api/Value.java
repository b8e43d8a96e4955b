package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 * This is any of the various Value objects found in a Properties collection
 * representing the values of properties.
 */
public interface Value extends Serializable
{

    /**
     * Returns the value.
     * 
     */
    public Object getValue();

    /**
     * Returns if a value is null.
     */
    public boolean hasNullValue();

    /**
     * Returns the value of the binary property as a byte array.
     * 
     */
    public byte[] getBinaryValue();

    /**
     * Returns the value of the boolean property as a boolean.
     */
    public boolean getBooleanValue();

    /**
     * Returns the value of the date property as a Date .
     */
    public java.util.Date getDateValue();

    /**
     * Returns the value of the float property as a double.
     */
    public double getDoubleValue();

    /**
     * Returns the value of the integer property as an integer.
     */
    public int getIntValue();

    /**
     * Returns the value of the string property as a string.
     * 
     */
    public String getStringValue();

    /**
     * Returns the value of the values property as an Values object.
     */
    public Values getValuesValue();

    /**
     * Returns the data type of the value.
     */
    public int getType();

    /**
     * Sets a binary property value.
     * 
     */
    public void setValue(byte[] value);

    /**
     * Sets an integer property value.
     */
    public void setValue(Integer value);

    /**
     * Sets an integer property value.
     */
    public void setValue(int value);

    /**
     * Sets a string property value.
     * 
     */
    public void setValue(String value);

    /**
     * Sets a float property value.
     */
    public void setValue(Double value);

    /**
     * Sets a float property value.
     */
    public void setValue(double value);
    
    /**
     * Sets an Objects value.
     */
    public void setValue(ValueObject value);
    
    /**
     * Sets a date property value.
     */
    public void setValue(java.util.Date value);
    
    /**
     * Sets a boolean property value.
     */
    public void setValue(Boolean value);
    
    /**
     * Sets a boolean property value.
     */
    public void setValue(boolean value);
    
    /**
     * Redeclared from Object, where equals already exists, so nothing is enforced here. An
     * override must keep hashCode consistent.
     */
    public boolean equals(Object o);
    
    /**
     * Equal values must give equal hash codes, or Values used in hashed collections will not be
     * found.
     */
    public int hashCode();
}
