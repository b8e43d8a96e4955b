package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.toolkit.util.WcmString;

/**
 * This class maintains information about a button in the form's toolbar.
 */
public class ToolbarButton
{
  public String name;
  public String url;
  public String icon;
  public String tooltip;
  public WcmString label;
  public String alias;
  public boolean configDisplay;
  public boolean display;
  
  /**
   * Creates a new ToolbarButton object.  This constructor does not set the configDisplay and the display property.
   */
  public ToolbarButton()
  {
  }
  /**
   * Creates a new ToolbarButton object.
   * @param buttonUrl The command URL of the button.
   * @param buttonIcon The base path of the button's image.
   * @param buttonTooltip The tool tip text.
   * @param buttonAlias The label of the button.
   */
  public ToolbarButton(String buttonUrl, String buttonIcon, String buttonTooltip, WcmString buttonAlias)
  {
    // Leaves name, alias and configDisplay unset, while display starts true.
    this.url = buttonUrl;
    this.icon = buttonIcon;
    this.tooltip = buttonTooltip;
    // The buttonAlias argument is stored as label; alias stays null.
    this.label = buttonAlias;
    this.display = true;
  }
  /**
   * Creates a new ToolbarButton object.
   * @param butName The name of the button.  Associated with the id attribute.
   * @param butLabel The label or alt text of the button.
   * @param butAlias The alias or link text of the button.
   * @param butToolTip The tool tip text of the button.
   * @param butConfigDisplay Whether the button should be visible or not on load.
   * @param butDisplay Whether the button should be visible or not dynamically.
   */
  public ToolbarButton(String butName, WcmString butLabel, String butAlias, String butToolTip, boolean butConfigDisplay, boolean butDisplay)
  {
    this.name = butName;
    this.label = butLabel;
    this.alias = butAlias;
    this.tooltip = butToolTip;
    this.configDisplay = butConfigDisplay;
    this.display = butDisplay;
  }
  /**
   * Creates a new ToolbarButton object.
   * @param url The command URL of the button.
   * @param icon The base path of the button's image.
   * @param tooltip The tool tip text.
   * @param alias The label of the button.
   */
  public ToolbarButton(String url, String icon, WcmString tooltip, WcmString alias)
  {
    // The tooltip arrives as a WcmString and is stored as its string form, unlike the other
    // constructors.
    this.url = url;
    this.icon = icon;
    // A null tooltip throws NullPointerException here.
    this.tooltip = tooltip.toString();
    // As above, the alias argument fills label, not alias.
    this.label = alias;
    this.display = true;
  }
}
