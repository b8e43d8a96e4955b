package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.util.WcmException;

import java.text.Collator;

/**
 * Holds one property's display name, symbolic name, type, cardinality and mode. Instances sort by
 * display name.
 */
public class PropertyRef implements Comparable, Cloneable
{
  // property modes
  public static String TYPE_IN = "in";
  public static String TYPE_OUT = "out";
  public static String TYPE_INOUT = "inout";
  
  public String propertyName;
  public String propertySymName;
  public String propertyType;
  public String propertyCardinality;
  public String propertyMode;
  
  private static String KEY = "_propertyRef";
  
  public PropertyRef()
  {
  }
  
  /**
   * Creates a new PropertyRef object using a numeric value for the property's mode.
   * 
   * @param propName Display name of the property.
   * @param propSymbolicName Symbolic name of the property.
   * @param propType Type of property (string, int, object, date, etc).
   * @param propCard Cardinality of the property; "0" means single-valued.
   * @param propMode numeric value indicating the property's mode: 1 for in, 2 for out, 3 for inout.
   */
  public PropertyRef(String propName, String propSymbolicName, String propType, String propCard, int propMode)
      throws Exception
  {
    this.propertyName = propName;
    this.propertySymName = propSymbolicName;
    this.propertyType = propType;
    this.propertyCardinality = propCard;
    // Modes 1, 2 and 3 map to in, out and inout; any other number throws WcmException.
    switch (propMode)
    {
      case 1:
        this.propertyMode = PropertyRef.TYPE_IN;
        break;
      case 2:
        this.propertyMode = PropertyRef.TYPE_OUT;
        break;
      case 3:
        this.propertyMode = PropertyRef.TYPE_INOUT;
        break;
      default:
        throw new WcmException(
            "server.PropertyRef.UndefinedMode",
            "Undefined property mode: {0}",
            Integer.toString(propMode));
    }
  }

  /**
   * Creates a new PropertyRef object using a string value for the property's mode.
   * 
   * @param propSymbolicName Symbolic name of the property.
   * @param propName Display name of the property.
   * @param propType Type of property (string, int, object, date, etc).
   * @param propCard Cardinality of the property; "0" means single-valued.
   * @param propMode String value indicating the property's mode.
   */
  public PropertyRef(String propSymbolicName, String propName, String propType, String propCard, String propMode)
  {
    // The symbolic name comes first here but second in the numeric constructor. The mode string is
    // stored unchecked.
    this.propertyName = propName;
    this.propertySymName = propSymbolicName;
    this.propertyType = propType;
    this.propertyCardinality = propCard;
    this.propertyMode = propMode;
  }
  
  /**
   * Determines whether this property is multi-value or not.
   * 
   * @return True if the property is multi-value or false otherwise.
   */
  public boolean getIsMultiValue()
  {
    // Any cardinality other than "0" counts as multi-value, including an empty string; a null
    // cardinality throws NullPointerException.
    if (this.propertyCardinality.equals("0"))
    {
      return false;
    }
    return true;
  }
  
  /**
   * Clears the PropertyRef object's data variables.
   */
  public void clearData()
  {
    this.propertySymName = null;
    this.propertyName = null;
    this.propertyType = null;
    this.propertyCardinality = null;
    this.propertyMode = null;
  }

  /**
   * Compares PropertyRef objects by property name; a null name sorts first.
   * 
   * @param o the PropertyRef to compare with.
   * @return a negative number, zero or a positive number if this object sorts before, equal to or after the other.
   */
  public int compareTo(Object o)
  {
    PropertyRef otherProp = (PropertyRef)o;

    if ((this.propertyName == null) && (otherProp.propertyName != null))     
    {
      return -1;
    }
    else if ((this.propertyName == null) && (otherProp.propertyName == null))
    {
      return 0;
    }
    else if ((this.propertyName != null) && (otherProp.propertyName == null))
    {
      return 1;
    }
    else if ((this.propertyName != null) && (otherProp.propertyName != null))
    {
      // Uses a Collator for the default locale at call time, so order follows that locale's rules
      // rather than char values.
      return Collator.getInstance().compare(this.propertyName, otherProp.propertyName);
    }
    return 0;
  }
  
  /**
   * Provides an implementation for cloning this object.
   * 
   * @return A cloned PropertyRef object.
   */
  public Object clone() throws CloneNotSupportedException
  {
    // Shallow copy; every field is a String, so the copy shares no mutable state.
    return super.clone();
  }
}
