/*
 * Prepares a workplace operation for converting one document for the web. The constructor builds
 * the navigation page first, because initialize later gives it the authoring and navigation data
 * providers and registers it as a sub-module. initialize then reads the target object from the
 * new-page parameters and checks the user's access. It writes the selection into the global
 * authoring state and only then runs the superclass initialization.
 */
package com.fentanix.wcm.apps.server.ui.operation.webcontent;

import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmParameter;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

public class ConvertForWeb extends WcmWorkplaceLayoutModule
{
	private static final WcmString	wsConvertTitle			= new WcmString("server.ConvertToWeb.ConvertTitle",
																	"Convert For Web");
	private ConvertForWebNavigationPage	convertForWebNavigationPage	= null;

	private WcmAuthoringDataProvider	adp;
	private WcmNavigationDataProvider	ndp;
	
	private String					retUrl;

	public ConvertForWeb() throws Exception
	{
		convertForWebNavigationPage = new ConvertForWebNavigationPage();
	}

	@Override
	public void initialize() throws Exception
	{
		// Providers are looked up by fully qualified class name; if either is missing,
		// initialization stops with a localized exception.
		adp = (WcmAuthoringDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider");
		ndp = (WcmNavigationDataProvider) queryDataProvider("com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider");

		if (adp == null || ndp == null)
			throw new WcmException(locale, "server.ConvertForWeb.NoDataProvider", "No data provider");

		setMode(OPERATION_MODE);
		setOperationTitle(wsConvertTitle);

		//
		// add data providers
		convertForWebNavigationPage.addDataProvider(adp);
		convertForWebNavigationPage.addDataProvider(ndp);

		//
		// add module
		addModule(convertForWebNavigationPage, "convertToWebNavigationPage");

		//
		// Read the parameter that is passed in when this object is initially
		// constructed.
		WcmController controller = getController();
		// Only the object store name and the label are decoded; the other parameters are used as
		// passed.
		String sObjectStoreName = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("objectStoreName"));
		String sObjectId = controller.getNewPageParameter("id");
		String sVerSerId = controller.getNewPageParameter("vsId");
		String sObjectType = controller.getNewPageParameter("objectType");
		String sLabel = WcmEncodingUtil.decodeLabel(controller.getNewPageParameter("label"));

		//Check for version parameters
		String majorVersion = controller.getNewPageParameter("majorVersion");
		String minorVersion = controller.getNewPageParameter("minorVersion");

		WcmAuthoringState authState = WcmAuthoringState.getGlobalInstance(adp);

		// Without an object store name, no permission check runs and the authoring state is left
		// untouched.
		if (sObjectStoreName != null)
		{
			int iObjectType = WcmParameter.getObjectTypeInt(sObjectType);

			// without an object id, fall back to the current version of the version series
			String sDocId = sObjectId;
			// Example: id empty and vsId "V1" gives the current version's document id for V1; if
			// both are empty, sDocId stays null or empty.
			if ((sObjectId == null || sObjectId.length() == 0) && sVerSerId != null && sVerSerId.length() > 0)
			{
				sDocId = adp.getCurrentVersionDocID(sObjectStoreName, sVerSerId);
			}
			int permission = adp.getUserAccess(sObjectStoreName, sDocId, iObjectType, true);

			// the user needs at least one of the two access bits
			if ( ((permission & 0x40000) != 0x40000) &&
                 ((permission & 2) != 2))
			{
		       WcmException wcme = new WcmException("server.ConvertForWeb.cfwPermissionError", "User does not have permission to convert this document for web.");
		        // In a popup, the error's return URL is the close-window page, so dismissing the
		        // error closes the window.
		        if (getController().isPopup())
        		{
		          wcme.setReturnUrl(getBasePath() + "/WcmCloseWindow.jsp");
		        }
		        throw wcme; 
			}

			authState.objectStoreName = sObjectStoreName;
			authState.objectType = iObjectType;
			authState.selectedLabel = sLabel;
			authState.verSerID = sVerSerId;

			// The explicit id wins; with only vsId the resolved current version is used; with
			// neither, selectedID keeps its earlier value.
			if (sObjectId != null && sObjectId.length() > 0)
            {
                authState.selectedID = sObjectId;
            }
            else if (sVerSerId != null && sVerSerId.length() > 0)
            {
                authState.selectedID = sDocId;
            }
			// Non-numeric version strings make parseInt throw; absent or empty ones leave the
			// earlier values.
			if (majorVersion != null && majorVersion.length() > 0)
			{
				authState.majorVersion = Integer.parseInt(majorVersion);	
			}
			if(minorVersion != null && minorVersion.length() > 0)
			{
				authState.minorVersion = Integer.parseInt(minorVersion);	
			}
			//Retain the returnurl
			retUrl = controller.getPageParameter("returnUrl");	
			setModuleProperty("retUrl", retUrl);
		}
		super.initialize();
	}
	
	
}
