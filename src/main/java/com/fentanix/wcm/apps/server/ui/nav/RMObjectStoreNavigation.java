package com.fentanix.wcm.apps.server.ui.nav;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.util.WcmCommandString;
import com.fentanix.wcm.apps.server.util.WorkplaceActionConfiguration;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.server.util.ui.WcmIconAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Displays the path of the chosen ObjectStore and an optional info link.
 */
public class RMObjectStoreNavigation extends WcmObjectStoreNavigation
{
	/**
	 * onStartPage handler.
	 * Builds the object store path anchor and, if allowed, the info link.
	 * @param request The current request.
	 * @param response The current response.
	 * @throws Exception If something goes wrong.
	 */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String sFormName = getFormName();
		// We are ready to start rendering only if we have an
		//  object store name to work with.
		if (oState.objectStoreName != null && oState.objectStoreName.length() > 0)
		{
			// Build the nice text path.
			WcmAnchor objectStoreAnchor =
					new WcmAnchor(getFormSubmitUrl(sFormName, "SelectObjectStore", new StringBuffer().append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(oState.objectStoreName)).toString()), oState.objectStoreName);
			// An inactive navigation still shows the path, but as a disabled anchor.
			if (!active)
			{
				objectStoreAnchor.setDisabled(true);
			}
			oPath.addAnchor(objectStoreAnchor);

			if (addGetInfoLink)
			{
				// The info-link decision is cached as a module property. The action configuration
				// is consulted only while no value is stored, and later pages reuse the cached
				// Boolean.
				Boolean showInfoLink = (Boolean) getModuleProperty("showInfoLink");

				if (showInfoLink == null)
				{
					WcmDataStore ds = getDataStore();
					WorkplaceActionConfiguration helper = new WorkplaceActionConfiguration(config, ds, getController());
					boolean showGetInfo = helper.getInfoLinkRenderingAllowed();
					showInfoLink = new Boolean(showGetInfo);
					setModuleProperty("showInfoLink", showInfoLink);
				}
				// Auto-unboxing is safe here because showInfoLink was filled in above whenever it
				// was null.
				if (showInfoLink)
				{
					// Add the object store info link, if we are configured to display it.
					WcmIconAnchor infoAnchor =
							new WcmIconAnchor(getFormSubmitUrl(sFormName, "GetInfo", null), WcmCommandString.GET_INFO.toString(locale), "images/action/GetInfo16.gif");
					oAnchors.addAnchor(infoAnchor);
				}
			}
			// Whenever an object store name is present, the base navigation rendering is switched
			// off and only the anchors built here show. With no name, this method changes nothing.
			setRenderNavigation(false);
		}
	}
	
	/**
	 * OnGetInfo handler.
	 * Opens the info popup for the object store.
	 * @param request The current request.
	 * @param response The current response.
	 * @throws Exception If something goes wrong.
	 */
	public void onGetInfo(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Only null is checked here, so an empty name still opens the popup, unlike the non-empty
		// test in onStartPage.
		if (oState.objectStoreName != null)
		{
			// The window id mode is always given explicitly as a dialog; object type 4 is the object store.
			String sURL = getControllerEventUrl("GetInfo", new StringBuffer().append("objectType").append("=").append(WcmParameter.getObjectTypeString(BaseObject.TYPE_OBJECT_STORE)).append("&").append("objectStoreName").append("=").append(WcmEncodingUtil.encodeLabel(oState.objectStoreName)).append("&").append("windowIdMode").append("=").append("dialog").append("&").append("isPopup=true").append("&").append("hideButtons").append("=true").toString());
			getController().openPopup(sURL);
		}
	}
}
