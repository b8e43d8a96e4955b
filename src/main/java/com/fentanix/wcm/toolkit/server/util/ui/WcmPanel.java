package com.fentanix.wcm.toolkit.server.util.ui;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.util.WcmString;

/**
 * Utility class that represents one panel on a tabbed page.
 */
public class WcmPanel
{
	public WcmUiModule uiModule;
	public Class uiModuleClass;
	public WcmString title;
	public String titleString;
	public WcmString toolTip;
	public String groupLabel;
}
