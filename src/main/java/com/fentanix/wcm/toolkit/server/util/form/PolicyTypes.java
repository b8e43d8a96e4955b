package com.fentanix.wcm.toolkit.server.util.form;

/**
 * This class stores the integer constants representing the type of a form policy.
 *
 */
public class PolicyTypes {

  /**
   * The only defined policy types are 1 and 2; no constant maps to 0.
   */
  public static final int WORKFLOW_TYPE = 1;    //workflow form policy
  public static final int DOCUMENT_TYPE = 2;    //document form policy
}
