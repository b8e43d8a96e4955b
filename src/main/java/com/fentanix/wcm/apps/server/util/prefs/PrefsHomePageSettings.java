/*
 * Holds a home page's screen layout type and left and right widths as strings; initialize reads
 * them from the stored values, and persist writes them back under the same three keys with element
 * key homepagesettings.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

/**
 * A simple class that handles a couple of layout settings for a homepage
 *
 */
public class PrefsHomePageSettings extends WcmPrefsObject {
   private String screenlayouttype;
   private String leftwidth;
   private String rightwidth;

   /**
    * A key with no stored value leaves its field null; the widths are kept as text and never
    * parsed here.
    */
   protected void initialize() {
      screenlayouttype = (String)remove("screenlayouttype");
      leftwidth = (String)remove("leftwidth");
      rightwidth = (String)remove("rightwidth");
   }
   protected void persist() {
      put("screenlayouttype", screenlayouttype);
      put("leftwidth", leftwidth);
      put("rightwidth", rightwidth);
      setElementKey("homepagesettings");
   }

   public String getScreenLayoutType() {
      return screenlayouttype;
   }

   public void setScreenLayoutType(String screenLayoutType) {
      this.screenlayouttype = screenLayoutType;
   }

   public String getLeftWidth() {
      return leftwidth;
   }

   public void setLeftWidth(String leftWidth) {
      this.leftwidth = leftWidth;
   }

   public void setRightWidth(String rightWidth) {
      this.rightwidth = rightWidth;
   }

   public String getRightWidth() {
      return rightwidth;
   }
}
