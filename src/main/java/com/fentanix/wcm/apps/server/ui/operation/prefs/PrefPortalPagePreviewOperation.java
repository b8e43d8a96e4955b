/*
 * Shows a portal page preview with an optional Close link and sends the user back to where the
 * wizard started. initialize loads the site preferences and the data store's "groupPageList", and
 * records the return URL only when the request starts the wizard with op=startWizard. After
 * super.initialize, it points both the preview module and the portal controller's edit return at
 * this page with mode=reset. onExit gets the return URL through constructReturnURL and redirects
 * there after localRedirectUrl checks it.
 */
package com.fentanix.wcm.apps.server.ui.operation.prefs;

import com.fentanix.portal.apps.server.controller.WcmWorkplacePortalController;
import com.fentanix.wcm.apps.server.ui.PortalPagePreviewModule;
import com.fentanix.wcm.apps.server.ui.WcmTextLinksBar;
import com.fentanix.wcm.apps.server.ui.layout.WcmWorkplaceLayoutModule;
import com.fentanix.wcm.apps.server.util.prefs.PrefPortalPlace;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmUserPrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrefPortalPagePreviewOperation extends WcmWorkplaceLayoutModule
{
	/*Texts*/
	private static final WcmString wsTitle
	= new WcmString("server.PrefPortalPagePreviewOperation.Title",
	"Preview and Setup");

	private static final WcmString wsClose
	= new WcmString("server.PrefPortalPagePreviewOperation.exit",
	"To exit preview and setup, click {0}Close{1}");

	/*UI Modules*/
	protected PortalPagePreviewModule previewModule;
	protected PrefPortalPlace selectedGroupPage;
	/**
	 * Set during initialize only on a startWizard request; otherwise it stays empty until
	 * constructReturnURL reads the stored module property.
	 */
	protected String returnUrl;
	protected String eventUrl;
	protected boolean turnOn = true;
	protected WcmWorkplacePortalController controller;

	/* Objects */
	protected WcmWorkplaceConfig config;
	protected WcmSitePrefs sitePrefs;
	protected WcmUserPrefs userPrefs;
	protected WcmDataStore ds;
	protected WcmTextLinksBar linksBar;

	/*Data Objects*/
	protected List groupPageList;
	protected List homePagePortletsList;
	protected List groupPageGroups;

	public PrefPortalPagePreviewOperation() throws Exception
	{
		this.setName("PrefPortalPagePreviewOperation");
	}

	/** initialize this module */
	public void initialize() throws Exception {

		// Assumes the controller is a WcmWorkplacePortalController; any other controller makes
		// this cast throw ClassCastException.
		controller = (WcmWorkplacePortalController)getController();
		config = (WcmWorkplaceConfig) controller.getConfiguration();
		/*load all necessary stuff*/
		sitePrefs = config.getSitePrefs();
		ds = controller.getDataStore();

		/*load up group pages list*/
		groupPageList = (List) ds.getValue("groupPageList");

		/*see if this is brand new page group portlet wizard*/
		String command = controller.getPageParameterString("op");
		// The return URL is stored under the plain key "returnUrl" so that later requests to this
		// module, which carry no op parameter, can still find it.
		if(command != null && command.equals("startWizard")){
			/*get return URL to come back once all settings are done*/
			returnUrl = controller.getPageParameterString("returnUrl");
			/*setup return URL variable*/
			setModuleProperty("returnUrl", returnUrl);
		}

		/*setup operation page*/
		setOperationTitle(wsTitle);
		setMode(OPERATION_MODE);

		previewModule = new PortalPagePreviewModule();
		addModule(previewModule, "homePagePreviewModule");

		/*Links*/
		/*unless this module is invoked in maximize or edit mode*/
		String mode = controller.getPageParameter("mode");
		// Example: no mode, or mode=reset, adds the Close link. "MAX" or "Edit" adds none, because
		// the comparison ignores case.
		if(mode == null || (!mode.equalsIgnoreCase("max") && !mode.equalsIgnoreCase("edit"))){
			linksBar = new WcmTextLinksBar();
			addModule(linksBar, "TextLinksBar");
			linksBar.addItem(wsClose.toString(locale), getEventUrl("Exit"));
		}

		/*call super last*/
		super.initialize();

		// return url for the preview and for portal edit
		previewModule.setReturnUrl(getPageUrl(null, "mode=reset"));

		controller.setPortalEditReturnURL(getPageUrl(null, "mode=reset"));

		// Adds the PortletUtilities.js script to the page header.
		getController().getHeaderModule().addJsFile("js" + "/" + "PortletUtilities.js");
	}

	/**processes exit button*/
	public void onExit(HttpServletRequest request,
	HttpServletResponse response) throws Exception {

		// The redirect goes through the controller rather than the response. When no return URL
		// was ever recorded, localRedirectUrl sends the user to the context path plus "/".
		getController().sendRedirect(localRedirectUrl(constructReturnURL(), request));
	}

	/* keep redirects on this server; anything else goes to the application root */
	private static String localRedirectUrl(String url, HttpServletRequest request) {
		// Accepts a URL with neither scheme nor authority, such as "home?x=1", or an http or https
		// URL whose host equals the request's server name, ignoring case. Anything else, including
		// "//other/y" and unparsable text, becomes the context path plus "/".
		if (url != null) {
			try {
				URI uri = new URI(url.trim());
				String scheme = uri.getScheme();
				if (scheme == null ? uri.getRawAuthority() == null
						: (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
							&& request.getServerName().equalsIgnoreCase(uri.getHost()))) {
					return url;
				}
			} catch (URISyntaxException e) {
			}
		}
		return request.getContextPath() + "/";
	}

	protected String constructReturnURL() throws Exception
	{
		// A null or empty field is filled from the stored module property, and that value is
		// cached in the field for later calls.
		if(returnUrl == null || returnUrl.length() == 0) {
			returnUrl = (String) getModuleProperty("returnUrl");
		}
		return returnUrl;
	}

	public boolean isModified()
	{
		// Always returns false.
		return false;
	}

	public boolean isApplyButtonRequired() throws Exception {
		return false;
	}

	public void panelFinish(HttpServletRequest request,
	HttpServletResponse response) throws Exception {
	}

	public void cleanup() throws Exception
	{
		super.cleanup();
	}
}
