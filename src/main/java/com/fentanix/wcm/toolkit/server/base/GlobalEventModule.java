package com.fentanix.wcm.toolkit.server.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GlobalEventModule extends WcmModule {

	/**
	 * Subscribes this module to the global event with the given name.
	 */
	public void subscribeGlobalEvent( String eventName ) throws Exception{
		getController().subscribeGlobalEvent( this, eventName );
	}

	/**
	 * Empty by default, so a subclass overrides it only when it needs to act on this event.
	 */
	public void onStartPage(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Default handler; does nothing.
	}
			
}
