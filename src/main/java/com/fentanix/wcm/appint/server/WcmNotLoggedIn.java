/*
 * Checked exception signalling a missing login; it carries XML that the caller returns to the
 * client.
 */
package com.fentanix.wcm.appint.server;

public class WcmNotLoggedIn extends Exception {


	/**
	 * Public and set directly after construction; null unless the thrower assigns it.
	 */
	public String m_XML;


	/**
	 * Constructor
	 */
	public WcmNotLoggedIn() {
	}

	/**
	 * Constructor
	 * 
	 * @param String
	 *            Message
	 */
	public WcmNotLoggedIn(String m_Message) {
		super(m_Message);
	}
}
