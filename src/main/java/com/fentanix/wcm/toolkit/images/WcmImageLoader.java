package com.fentanix.wcm.toolkit.images;

import filenet.vw.toolkit.utils.images.VWBaseImageLoader;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Image loader class. Loads images relative to this class and creates buttons
 * and icons from them.
 */
public class WcmImageLoader
{

  /**
   * Create an icon button.
   * 
   * @param imageFile
   *          image file name
   * @param toolTipText
   *          tool tip text
   * @return created button
   */
  public static JButton createIconButton(String imageFile, String toolTipText)
  {
    // Passing this class makes the base loader resolve imageFile relative to this class's package,
    // so the image files must sit beside it. The other factory methods pass the same anchor.
    return VWBaseImageLoader.createIconButton(WcmImageLoader.class, imageFile, toolTipText);
  }

  /**
   * Create an icon toggle button.
   * 
   * @param imageFile
   *          image file name
   * @param toolTipText
   *          tool tip text
   * @return created button
   */
  public static JToggleButton createIconToggleButton(String imageFile, String toolTipText)
  {
    return VWBaseImageLoader.createIconToggleButton(WcmImageLoader.class, imageFile, toolTipText);
  }

  /**
   * Create an image icon.
   * 
   * @param imageFile
   *          image file name
   * @return image icon
   */
  public static ImageIcon createImageIcon(String imageFile)
  {
    return VWBaseImageLoader.createImageIcon(WcmImageLoader.class, imageFile);
  }

  /**
   * Create a tool bar button.
   * 
   * @param imageFile
   *          image file name
   * @param toolTipText
   *          tool tip text
   * @param bToggleButton
   *          true if button should be a toggle button
   * @return created button
   */
  public static AbstractButton createToolBarButton(String imageFile, String toolTipText,
    boolean bToggleButton)
  {
    return VWBaseImageLoader.createToolBarButton(WcmImageLoader.class, imageFile, toolTipText,
      bToggleButton);
  }

  /**
   * Add toolbar separator.
   * 
   * @param toolBar
   *          tool bar
   */
  public static void addToolbarSeparator(JToolBar toolBar)
  {
    // Delegates unchanged. A separator needs no image, so no anchor class is passed.
    VWBaseImageLoader.addToolbarSeparator(toolBar);
  }

}
