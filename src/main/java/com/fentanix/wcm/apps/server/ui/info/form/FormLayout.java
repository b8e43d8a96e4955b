package com.fentanix.wcm.apps.server.ui.info.form;

import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.util.ui.WcmLayout;

import java.io.Writer;

/**
 * Form region layout.
 */
public class FormLayout extends WcmLayout {

	/**
	 * This is the only region that render() writes out; modules added under any other region name
	 * are not rendered by this class.
	 */
	public static final String PAGE_REGION = "page";

	/** Page name taken from the controller of the first added module. */
	protected String pageName = null;

	/**
	 * Add a module to a region.
	 * 
	 * @param regionName
	 *            Region's name
	 * @param module
	 *            Child module
	 */
	public void addModule(String regionName, WcmUiModule module)
			throws Exception {

		super.addModule(regionName, module);
		// Only the first module sets the page name, and later modules never replace it. The cast
		// throws ClassCastException if the module is not a WcmModule.
		if (pageName == null) {
			pageName = ((WcmModule) module).getController().getPageName();
		}
	}

	/**
	 * Render this layout's html output.
	 * 
	 * @param writer
	 *            Html output writer
	 */
	public void render(Writer writer) throws Exception {
		renderRegion(PAGE_REGION, writer);
	}
}
