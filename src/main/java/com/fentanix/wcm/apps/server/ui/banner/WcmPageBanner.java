/*
 * Builds the banner's link row for a page. initialize records whether the window is a client
 * command window and subscribes to the BannerClose global event. The setVisibleLinks overloads set
 * visibility flags. During onStartPage, adjustForPopups may change those flags, and the method
 * then adds role-filtered author links as top anchors, followed by help, home, preferences, sign
 * in or out, and a close or dismiss anchor. The close or dismiss anchor fires BannerClose, and
 * onBannerClose redirects either to the DismissCommand event, which answers the stored "_COMMAND"
 * with a cancellation response, or to a close-window page.
 */
package com.fentanix.wcm.apps.server.ui.banner;

import com.fentanix.wcm.apps.server.ui.WcmBannerBar;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.integration.CommandCall;
import com.fentanix.wcm.apps.server.util.integration.IntegrationUtil;
import com.fentanix.wcm.apps.server.util.integration.ResponseCall;
import com.fentanix.wcm.apps.server.util.prefs.WcmAuthorPageLink;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.event.GlobalEvent;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.ui.WcmAnchor;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WcmPageBanner extends WcmBannerBar
{
	/* Event Constants */
	public static final String BANNER_CLOSE_EVENT_NAME = "BannerClose";

	/* Link Strings */
	private static final WcmString wsSignIn = new WcmString( "server.WcmPageBanner.SignInLabel", "Sign In" );
	private static final WcmString wsSignOut = new WcmString("server.WcmPageBanner.SignOutLabel", "Sign Out" );
	private static final WcmString wsClose = new WcmString("server.WcmPageBanner.CloseLabel", "Close" );
	private static final WcmString wsHome = new WcmString("server.WcmPageBanner.HomeLabel", "Home" );
	private static final WcmString wsHelp = new WcmString("server.WcmPageBanner.HelpLabel", "Help" );
	private static final WcmString wsPreferencesLabel =  new WcmString("server.WcmPageBanner.PrefsLabel", "Preferences" );
	private static final WcmString wsPreferencesToolTip =  new WcmString("server.WcmPageBanner.PrefsTooltip", "Edit user preferences" );

	/**
	 * Defaults for the link flags; adjustForPopups can overwrite the sign, preferences and home
	 * flags during rendering, and those changes stay on the instance for later renders.
	 */
	private boolean bHelpVisible = true;
	private boolean bPrefVisible = true;
	private boolean bHomeVisible = true;
	private boolean bSignVisible = true;
	private boolean bCloseVisible = false;
	/**
	 * Requests a close link regardless of popup state, whereas bCloseVisible is only derived
	 * inside adjustForPopups.
	 */
	private boolean bAddClose = false;
	private boolean bAdjustForPopups = true;
	/**
	 * Set in initialize; when true, the dismiss link replaces the close link in onStartPage.
	 */
	private boolean bIsCommandWindow = false;

	public void initialize() throws Exception
	{
		super.initialize();
		String windowId = getController().getWindowId();
		bIsCommandWindow = IntegrationUtil.isClientWindow(windowId) || IntegrationUtil.isClientSubWindow(windowId);
		// Without this subscription onBannerClose would not receive the event fired by the close
		// and dismiss anchor URLs.
		subscribeGlobalEvent(BANNER_CLOSE_EVENT_NAME);
	}

	/**
	 * When true, onStartPage adds no anchors at all.
	 */
	private boolean bLinksDisabled = false;

	public void setLinksDisabled(boolean bLinksDisabled)
	{
		this.bLinksDisabled = bLinksDisabled;
	}

	/**
	 * This overload leaves bAddClose and bAdjustForPopups at their current values.
	 */
	public void setVisibleLinks(boolean bHelp, boolean bPreferences, boolean bHome, boolean bSignIn)
	{
		bHelpVisible = bHelp;
		bPrefVisible = bPreferences;
		bHomeVisible = bHome;
		bSignVisible = bSignIn;
	}

	public void setVisibleLinks(boolean bHelp, boolean bPreferences, boolean bHome, boolean bSignIn, boolean bClose)
	{
		bHelpVisible = bHelp;
		bPrefVisible = bPreferences;
		bHomeVisible = bHome;
		bSignVisible = bSignIn;
		bAddClose = bClose;
	}

	/**
	 * Passing false for bAdjustForPopups skips both the popup adjustment and the author links in
	 * onStartPage.
	 */
	public void setVisibleLinks(boolean bHelp, boolean bPreferences, boolean bHome, boolean bSignIn, boolean bClose, boolean bAdjustForPopups)
		{
	   	   bHelpVisible = bHelp;
		   bPrefVisible = bPreferences;
		   bHomeVisible = bHome;
		   bSignVisible = bSignIn;
		   bAddClose = bClose;
		   this.bAdjustForPopups = bAdjustForPopups;
	}

	/**
	 * In a popup whose user is not signed in, this hides the image, the sign link, preferences and
	 * home, and shows close; outside a popup, close becomes false and the other flags are kept.
	 */
	private void adjustForPopups() throws Exception
	{
		WcmController c = getController();
		if (c.isPopup())
		{
			setRenderImage(false);
			bSignVisible = c.isPopupSignedIn();
		}
		bCloseVisible = (c.isPopup() && !bSignVisible);
		bPrefVisible = (c.isPopup() ? false : bPrefVisible);
		bHomeVisible = (c.isPopup() ? false : bHomeVisible);
	}

	/* Event Handlers */
	public void onBannerClose(GlobalEvent evt) throws Exception
	{
		  // Goes to DismissCommand only when this is a command window holding a command; otherwise
		  // it redirects to the close-window page under the base path.
		  Object cc = getController().getWindowProperty("_COMMAND");
		  evt.requestRedirect(bIsCommandWindow && cc != null ? getEventUrl("DismissCommand")
	   		: WcmStringEditor.catPathParts(getBasePath(), "WcmCloseWindow.jsp", "/"));
	}

	public void onDismissCommand(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		WcmController controller = getController();
	    CommandCall cc = (CommandCall) controller.getWindowProperty("_COMMAND");

		// With no command stored in the window, nothing is written to the response.
		if (cc != null)
		{
			// Copies the request info, id, name and version from the command so the response
			// matches the call it answers.
			ResponseCall rc = new ResponseCall();
			rc.setClientRequestInfo(cc.getClientRequestInfo());
	        rc.setId(cc.getId());
		    rc.setName(cc.getName());
		    rc.setVersion(cc.getVersion());
		    rc.setReturnCode(1020);
		    rc.setMessage(IntegrationUtil.wsCommandCancelled.toString());
		    IntegrationUtil.sendResponse(response, controller, cc, rc);
		}
	}

	/* Event Handlers */
	public void onStartPage(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		if (!bLinksDisabled)
		{
			String baseUrl = getBaseUrl();
			String basePath = getBasePath();

			WcmDataStore ds = getDataStore();
			WcmServerCredentials sc = ds.getServerCredentials();
			boolean bSignOut = false;
			WcmController controller = getController();

			// Author links depend on this flag, so they are absent whenever popup adjustment is
			// turned off.
			if (bAdjustForPopups)
			{
				adjustForPopups();
				WcmWorkplaceConfig config = (WcmWorkplaceConfig) getConfiguration();
				WcmSitePrefs sitePrefs = config.getSitePrefs();

				List authorLinks = sitePrefs.getAuthorPageLinks();
				AccessRoles roles = AccessRoles.getInstance(ds);
				int size = authorLinks.size();
				for (int i = 0; i < size; i++)
				{
					WcmAuthorPageLink link = (WcmAuthorPageLink) authorLinks.get(i);

					// A link is shown only if it is flagged for the banner, has a non-empty URL,
					// and the current user's roles pass its role check.
					if (link.getShowOnBanner() && (link.getURL() != null) && (link.getURL().length()!= 0) && roles.checkRoleAccess(link.getRoles()))
					{
						String url = link.getURL();

						// Token links are sent through the controller's ChangeApp event with the
						// target URL encoded as a parameter.
						if (link.getUseToken())
						{
							String encodedURL = WcmEncodingUtil.encodeURL(url);
							url = getControllerEventUrl("ChangeApp", "targetUrl=" + encodedURL);
						}
						// Wrapping happens after the token step, so a popup opens the ChangeApp
						// URL with the configured width and height.
						if (link.isPopup())
						{
							url = "javascript:createNewWindow('" + url
								+ "', 'author_link', 'no', 'no', 'yes', 'yes', "
								+ link.getPopupWidth() + ", " + link.getPopupHeight()
								+ ", 'center', 'middle', 'yes');";
						}

						PrefsLabel title = link.getLabel();
						String label = title.getResource(locale);
						WcmAnchor a = new WcmAnchor(url, label);
						addTopAnchor(a);
					}
				}
			}

			// Valid credentials produce a Sign Out link later; missing or invalid ones produce
			// Sign In.
			if (sc != null && sc.isValid())
			{
				bSignOut = true;
			}
			if (bHelpVisible)
			{
				String targetUrl = getControllerEventUrl("Help");
				WcmAnchor helpAnchor =
					new WcmAnchor("javascript:openHelpWindow('" + targetUrl + "')", wsHelp, locale);

				// Add the tool tip
				helpAnchor.setToolTip(wsHelp, locale);
				addAnchor(helpAnchor);
			}
			// Home is hidden in client windows and sub-windows even when its flag is set.
			if (bHomeVisible && !IntegrationUtil.isClientWindow(controller) && !IntegrationUtil.isClientSubWindow(controller))
			{
				WcmAnchor homeAnchor =
					new WcmAnchor(getControllerEventUrl("Home"), wsHome, locale);

				// Add the tool tip
				homeAnchor.setToolTip(wsHome, locale);
				addAnchor(homeAnchor);
			}
			if (bPrefVisible)
			{
				// Preferences appear only for non-guest credentials, and the encoded base URL is
				// passed as returnUrl.
				if (sc!=null && !sc.isGuest()){
					WcmURLBuilder ub = new WcmURLBuilder(basePath + "/WcmUserPreferences.jsp");
					ub.addParameter("returnUrl", WcmEncodingUtil.encodeURL(baseUrl));
					String targetUrl = ub.toString();
						WcmAnchor prefAnchor = new WcmAnchor(
								targetUrl, wsPreferencesLabel, locale);
	
						// Add the tool tip
						prefAnchor.setToolTip(wsPreferencesToolTip, locale);
						addAnchor(prefAnchor);
				}
			}
			// The sign link is also suppressed when SSO is configured.
			if (bSignVisible && !controller.isSSOConfigured() && !IntegrationUtil.isClientWindow(controller) && !IntegrationUtil.isClientSubWindow(controller))
			{
				if (bSignOut)
				{
					WcmAnchor signOutAnchor =
						new WcmAnchor( getControllerEventUrl("SignOut"), wsSignOut, locale );

					// Add the tool tip
					signOutAnchor.setToolTip( wsSignOut, locale );
					addAnchor( signOutAnchor );
				}
				else
				{
					WcmAnchor signInAnchor =
						new WcmAnchor(getControllerEventUrl("SignInOut"), wsSignIn, locale);

					signInAnchor.setToolTip(wsSignIn, locale);
					addAnchor(signInAnchor);
				}
			}
			// Dismiss and close are exclusive; a command window with no stored command gets
			// neither, even when bAddClose is set.
			if (bIsCommandWindow)
			{
				CommandCall cc = (CommandCall) getController().getWindowProperty("_COMMAND");

				if (cc != null)
				{
					WcmAnchor dismissAnchor = new WcmAnchor(getGlobalEventUrl(BANNER_CLOSE_EVENT_NAME), cc.getDismissLabel(locale));

					// Add the tool tip
					dismissAnchor.setToolTip(cc.getDismissLabel(locale));
					addAnchor(dismissAnchor);
					// Stores the dismiss URL back on the command object.
					cc.setDismissUrl(dismissAnchor.getURL());
				}
			}
			else if (bCloseVisible || bAddClose)
			{
				WcmAnchor closeAnchor = new WcmAnchor(getGlobalEventUrl(BANNER_CLOSE_EVENT_NAME), wsClose, locale);

				// Add the tool tip
				closeAnchor.setToolTip(wsClose, locale);
				addAnchor(closeAnchor);
			}
		}
	}
}
