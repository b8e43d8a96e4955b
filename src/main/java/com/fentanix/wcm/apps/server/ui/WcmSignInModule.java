package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;

/**
 * Workplace version of the Toolkit sign-in module. Uses the Workplace
 * sign-in JSP and reads the guest settings from the bootstrap preferences.
 */
public class WcmSignInModule extends com.fentanix.wcm.toolkit.server.ui.WcmSignInModule
{
	public void initialize() throws Exception
	{
		super.initialize();
		// super.initialize() runs first, so this Workplace JSP replaces any JSP the base module
		// set.
		setJSP("apps/WcmSignInModuleJSP.jsp");
	}

	/**
	 * Query the Workplace bootstrap preferences to get the:
	 * guestAllowed;
	 * guestUserName;
	 * guestPassword
	 * for this instance.
	 */
	protected void getGuestConfiguration() throws Exception
	{
		// The guest settings come from the bootstrap preferences, which apply to this whole
		// instance rather than to any one user.
		WcmBootstrapPrefs bootstrap = WcmWorkplaceConfig.getBootstrapPrefs();
		this.guestAllowed = bootstrap.getAllowGuest();
		this.guestUserName = bootstrap.getGuestUser();
		this.guestPassword = bootstrap.getGuestPassword();

	}
}
