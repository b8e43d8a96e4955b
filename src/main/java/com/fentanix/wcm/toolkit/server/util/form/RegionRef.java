package com.fentanix.wcm.toolkit.server.util.form;

/**
 * This class holds information about a single region within the application.
 */
public class RegionRef
{

  public static String NOTICE = "notice";
  public static String BANNER = "banner";
  public static String ROUTER = "router";
  public static String LEFT = "left";
  public static String FORM = "form";
  public static String RIGHT = "right";
  public static String BOTTOM = "bottom";
  public static String LAYOUT = "layout";
  
  /**
   * A free identifier; the constants above name regions such as FORM and LAYOUT.
   */
  public String name;
  public String url;
  public String height;
  public String width;
  public boolean render;
  public RouterRef router;
  
  /**
   * Creates a new RegionRef object.
   */
  public RegionRef()
  {
    // These match the defaults Java would give the fields; router stays null until assigned.
    this.render = false;
    this.router = null;
  }
  
  /**
   * Creates a new RegionRef object without a height and width.
   * @param regionName Region id.  This is just a String identifier to help reference a particular region.
   * @param regionUrl Location of the contents within this region.
   * @param render Indicates whether or not this region is rendered.
   */
  public RegionRef(String regionName, String regionUrl, boolean render)
  {
    // Leaves height, width and router null.
    this.name = regionName;
    this.url = regionUrl;
    this.render = render;
  }
  
  /**
   * Creates a new RegionRef object with a height and width.
   * @param regionName Region id.  This is just a String identifier to help reference a particular region.
   * @param regionUrl Location of the contents within this region.
   * @param height Height of the region.
   * @param width Width of the region.
   * @param render Indicates whether or not this region is rendered.
   */
  public RegionRef(String regionName, String regionUrl, String height, String width, boolean render)
  {
    // Leaves router null; height and width are kept as the strings given.
    this.name = regionName;
    this.url = regionUrl;
    this.height = height;
    this.width = width;
    this.render = render;
  }
  
  /**
   * Clears out a RegionRef object.
   */
  public void clearData()
  {
    // Returns the object to the state the no-argument constructor leaves it in.
    this.name = null;
    this.url = null;
    this.height = null;
    this.width = null;
    this.render = false;
    this.router = null;
  }
  
}
