package com.fentanix.wcm.apps.client.search.ui;

import java.util.EventObject;

/**
 * The event object passed to <code>IWcmModifyEventListener</code> methods
 *
 * @see IWcmModifyEventListener
 */
 
public class WcmModifyEvent extends EventObject
{
	/**
		* Constructor
		* @param source The object that fired the event
		*/
	public WcmModifyEvent(Object source)
	{
		// source must not be null, or EventObject throws IllegalArgumentException. The panels here
		// always pass themselves.
		super(source);
	} 
}
