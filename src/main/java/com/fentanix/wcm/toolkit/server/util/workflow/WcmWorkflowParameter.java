package com.fentanix.wcm.toolkit.server.util.workflow;

import com.fentanix.wcm.toolkit.util.WcmException;

/**
 * A parameter for a field or an attachment in a workflow, approximating a VWParameter objects of P8.
 */
public class WcmWorkflowParameter {

  /** constant indicating integer data type parameter */
  public final static int TYPE_INT = 1;
  /** constant indicating string data type parameter */
  public final static int TYPE_STRING = 2;
  /** constant indicating boolean data type parameter*/
  public final static int TYPE_BOOLEAN = 4;
  /** constant indicating float data type parameter */
  public final static int TYPE_FLOAT = 8;
  /** constant indicating datetime data type parameter */
  public final static int TYPE_TIME = 16;
  /** constant indicating attachment parameter */
  public final static int TYPE_ATTACHMENT = 32;


  /** constant indicating input only mode parameter */
  public final static int MODE_IN = 1;
  /** constant indicating output only mode parameter */
  public final static int MODE_OUT = 2;
  /** constant indicating both input and output mode parameter */
  public final static int MODE_INOUT = 3;


  /** workflow parameter name */
  private String name;
  /** parameter type: attachment, string, integer, boolean, float, datetime. */
  private int type;
  /** parameter mode: in, out, both */
  private int mode;
  /** whether this is an array parameter. */
  private boolean isArray = false;


  /**
   * Default constructor.
   */
  public WcmWorkflowParameter() {
    // Name stays null and type stays 0, which matches no TYPE_ constant, until the setters are
    // called.
    mode = MODE_INOUT;
  }


  /**
   * Constructor that sets the parameter name, type and whether it's an array type.
   *
   * @param name Name the parameter.
   * @param type Parameter type.
   * @param isArray True if this parameter is an array type.
   */
  public WcmWorkflowParameter(String name,
                              int type,
                              boolean isArray) {
    this.name = name;
    this.type = type;
    this.isArray = isArray;
    // Mode is always MODE_INOUT after construction; only setMode changes it.
    this.mode = MODE_INOUT;
  }

  /**
   * Returns the name of the parameter.
   *
   * @return Name of parameter.
   */
  public String getName() {
    return name;
  }

  /**
   * set the name of the parameter. The parameter name should be globally unique
   * within the whole workflow.
   *
   * @param name -
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * get the data type of the variable:
   * attachment, string, integer, float, boolean or datetime.
   *
   * @return a int indicating the data type.
   */
  public int getType() {
    return type;
  }

  /**
   * sets the data type of the variable:
   * attachment, string, integer, float, boolean or datetime.
   *
   * @param type -
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * get the processing mode of the parameter
   *
   * @return either MODE_IN, MODE_INOUT or MODE_OUT
   */
  public int getMode() {
    return mode;
  }

  /**
   * sets the data mode of the variable
   *
   * @param mode -
   */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * return true indicating if this field is an array
   *
   * @return true/false
   */
  public boolean getIsArray() {
    return isArray;
  }

  /**
   * determine if this field is an array
   *
   * @param isArray -
   */
  public void setIsArray(boolean isArray) {
    this.isArray = isArray;
  }

  /**
   * Appends the Xml string containing all the information of the field.
   *
   * @param buf -
   * @exception Exception -
   */
  public void toXML(StringBuffer buf)
  throws Exception {


    if (buf == null) {
      throw new WcmException("server.WcmWorkflowParameter.NullBuffer",
                             "Buffer parameter cannot be null.");
    }

    String tag = null;
    // construct xml string
    if (getType() == WcmWorkflowParameter.TYPE_ATTACHMENT) {
      // The tag depends only on the type, so a TYPE_ATTACHMENT parameter added through putField
      // still renders as an attachment element.
      tag = "attachment";
    } else {
      tag = "datafield";
    }

    // Type is written as its decimal constant, for example 32 for an attachment. Mode is not
    // written, and an unset name appends the text "null".
    buf.append("<" + tag + ">")
            .append("<name>")
            .append(getName())
            .append("</name>")
            .append("<type>")
            .append(Integer.toString(getType()))
            .append("</type>")
            .append("<isarray>");
    // write an array
    if (getIsArray()) {
      // The array flag is written as 1 or 0, not true or false.
      buf.append("1")
              .append("</isarray>");
    } else {
      buf.append("0")
              .append("</isarray>");
    }
    buf.append("</" + tag + ">");
  }

}
