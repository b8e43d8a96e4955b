package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.util.WcmException;

/**
 * Holds one parameter's name, symbolic name, mode and multi-value flag. The numeric constructors
 * only ever set the mode to TYPE_IN, TYPE_OUT or TYPE_INOUT; the string constructors store any
 * value as given.
 */
public class ParameterRef
{
  // parameter modes
  public static String TYPE_IN = "in";
  public static String TYPE_OUT = "out";
  public static String TYPE_INOUT = "inout";
  
  public String paramName;
  /**
   * Receives the symbolic name passed to the constructors.
   */
  public String paramType;
  public String paramMode;
  /**
   * Kept as the string "1" or "0"; getIsMultiValue treats only "1" as multi-value, so any other
   * value reads as single-valued.
   */
  public String paramIsMultiValue = "0";
  public int numStepsAvailable;
  
  private static String KEY = "_parameterRef";
  
  public ParameterRef()
  {
  }
  
  /**
   * Creates a new ParameterRef object using a numeric value for the parameter's mode.  This
   * constructor does not create a parameter with a multi-value property.
   * 
   * @param parameterName Display name of the parameter.
   * @param parameterSymbolicName Symbolic name of the parameter.
   * @param mode Numeric mode of the parameter: 1 for input, 2 for output, 3 for input/output.
   */
  public ParameterRef(String parameterName, String parameterSymbolicName, int mode, int numStepsAvailable)
      throws Exception
  {
    this.paramName = parameterName;
    this.paramType = parameterSymbolicName;
    // Modes 1, 2 and 3 map to in, out and inout; any other number, e.g. 0 or 4, throws
    // WcmException.
    switch (mode)
    {
      case 1:
        this.paramMode = ParameterRef.TYPE_IN;
        break;
      case 2:
        this.paramMode = ParameterRef.TYPE_OUT;
        break;
      case 3:
        this.paramMode = ParameterRef.TYPE_INOUT;
        break;
      default:
        throw new WcmException(
            "server.ParameterRef.UndefinedMode",
            "Undefined parameter mode: {0}",
            Integer.toString(mode));
    }
    this.numStepsAvailable = numStepsAvailable;
  }

  /**
   * Creates a new ParameterRef object using a numeric value for the parameter's mode.  This
   * constructor can also be used to create a parameter with a multi-value property.
   * 
   * @param parameterName Display name of the parameter.
   * @param parameterSymbolicName Symbolic name of the parameter.
   * @param mode Numeric mode of the parameter: 1 for input, 2 for output, 3 for input/output.
   * @param isMultiVal Indicates whether the parameter is a multi-value parameter or not.
   */
  public ParameterRef(String parameterName, String parameterSymbolicName, int mode,
      boolean isMultiVal, int numStepsAvailable) throws Exception
  {
    this.paramName = parameterName;
    this.paramType = parameterSymbolicName;
    switch (mode)
    {
      case 1:
        this.paramMode = ParameterRef.TYPE_IN;
        break;
      case 2:
        this.paramMode = ParameterRef.TYPE_OUT;
        break;
      case 3:
        this.paramMode = ParameterRef.TYPE_INOUT;
        break;
      default:
        throw new WcmException(
            "server.ParameterRef.UndefinedMode",
            "Undefined parameter mode: {0}",
            Integer.toString(mode));
    }
    if (isMultiVal)
    {
      this.paramIsMultiValue = "1";
    }
    else
    {
      this.paramIsMultiValue = "0";
    }
    this.numStepsAvailable = numStepsAvailable;
  }

  /**
   * Creates a new ParameterRef object using a string value for the parameter's mode.  This
   * constructor does not create a parameter with a multi-value property.
   * 
   * @param parameterName Display name of the parameter.
   * @param parameterSymbolicName Symbolic name of the parameter.
   * @param mode Mode of the parameter ("in", "out" or "inout").
   */
  public ParameterRef(String parameterName, String parameterSymbolicName, String mode, int numStepsAvailable)
  {
    this.paramName = parameterName;
    this.paramType = parameterSymbolicName;
    // Not checked against the TYPE_ constants, so a null or unknown mode is kept as is.
    this.paramMode = mode;
    this.numStepsAvailable = numStepsAvailable;
  }
  
  /**
   * Creates a new ParameterRef object using a string value for the parameter's mode.  This constructor
   * can also be used to create a parameter with a multi-value property.
   * 
   * @param parameterName Display name of the parameter.
   * @param parameterSymbolicName Symbolic name of the parameter.
   * @param mode Mode of the parameter ("in", "out" or "inout").
   * @param isMultiVal Indicates whether the parameter is a multi-value parameter or not.
   */
  public ParameterRef(String parameterName, String parameterSymbolicName, String mode, boolean isMultiVal, int numStepsAvailable)
  {
    this.paramName = parameterName;
    this.paramType = parameterSymbolicName;
    this.paramMode = mode;
    if (isMultiVal)
    {
      this.paramIsMultiValue = "1";
    }
    else
    {
      this.paramIsMultiValue = "0";
    }
    this.numStepsAvailable = numStepsAvailable;
  }
  
  /**
   * Determines whether this property is multi-value or not.
   * 
   * @return True if the property is multi-value or false otherwise.
   */
  public boolean getIsMultiValue()
  {
    // A null set directly on the public field throws NullPointerException here.
    if (this.paramIsMultiValue.equals("1"))
    {
      return true;
    }
    return false;
  }
  
  /**
   * Clears the ParameterRef object's data variables.
   */
  public void clearData()
  {
    this.paramName = null;
    this.paramType = null;
    this.paramMode = null;
    // Reset to "0" rather than null so getIsMultiValue keeps working after clearing.
    this.paramIsMultiValue = "0";
    this.numStepsAvailable = 0;
  }
}
