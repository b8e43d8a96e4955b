package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Client time zone applet module.
 *
 */
public class TimeZoneAppletModule extends AppletModule
{
	private static final String CONFIGURATION_NAME = "clientTimeZone"; //$NON-NLS-1$

	/**
	 * Module initialization.
	 */
	public void initialize() throws Exception
	{
		super.initialize();

		// The configuration name is set after super.initialize(), so it replaces anything the base
		// class set there.
		setConfigurationName(CONFIGURATION_NAME);
	}

	/**
	 * Override to not render applet if enhanced time zone detection is not used
	 */
	public void render(Writer w) throws Exception
	{
		// When enhanced time zone detection is off, this renders nothing at all.
		if (WcmConfiguration.getBootstrapPrefs().getUseEnhancedTimeZoneDetection())
		{
			super.render(w);
		}
	}

	/**
	 * Render applet - for onLogon page.
	 */
	public static void renderApplet(WcmDataStore dataStore, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Only render the applet if enhanced timezone detection is on
		if (WcmConfiguration.getBootstrapPrefs().getUseEnhancedTimeZoneDetection())
		{
			// This static path serves the logon page, where no module instance exists.
			AppletModule.renderApplet(CONFIGURATION_NAME, dataStore, request, response);
		}
	}
}
