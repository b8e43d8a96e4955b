/*
 * Holds the settings for the router on a form: which router details to show, whether it is
 * read-only, and whether it sits at TOP or BOTTOM; RegionRef links one through its router field.
 */
package com.fentanix.wcm.toolkit.server.util.form;

/**
 * This class holds information about the global router information available to a particular form.
 */
public class RouterRef
{
  public static String TOP = "top";
  public static String BOTTOM = "bottom";
  
  public boolean showResponses;
  public boolean showComments;
  public boolean showDeadline;
  public boolean showInstructions;
  public boolean showReceivedOn;
  public boolean showLaunchedOn;
  public boolean showLaunchedBy;
  public boolean showSubject;
  public boolean readOnly;
  /**
   * Only the empty constructor keeps this TOP default; the full constructor overwrites it with its
   * argument, even null.
   */
  public String location = TOP; // default location for router
  
  public RouterRef()
  {
  }
  
  /**
   * Arguments are in a different order from the fields, so the fifth sets showLaunchedOn and the
   * last sets showComments.
   */
  public RouterRef(boolean readOnly, String location, boolean showInstructions, boolean showDeadline, 
      boolean showLaunchedOn, boolean showResponses, boolean showSubject, boolean showReceivedOn,
      boolean showLaunchedBy, boolean showComments)
  {
    this.readOnly = readOnly;
    this.location = location;
    this.showInstructions = showInstructions;
    this.showDeadline = showDeadline;
    this.showLaunchedOn = showLaunchedOn;
    this.showResponses = showResponses;
    this.showSubject = showSubject;
    this.showReceivedOn = showReceivedOn;
    this.showLaunchedBy = showLaunchedBy;
    this.showComments = showComments;
  }
  
}
