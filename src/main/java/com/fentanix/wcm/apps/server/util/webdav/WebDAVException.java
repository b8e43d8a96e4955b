package com.fentanix.wcm.apps.server.util.webdav;

import com.fentanix.wcm.apps.server.util.webdav.logger.WebDAVLogger;

/**
 * Representation of an Exception specific to WebDAV
 */
public class WebDAVException extends Exception {

	/** Status associated to the exception */
	private int status;

	/**
	 * 
	 * @param theStatus
	 */
	public WebDAVException(int theStatus) {
		status = theStatus;
	}

	/**
	 * @param theStatus
	 * @param logger
	 * @param message to log in server log
	 */
	public WebDAVException(int theStatus, WebDAVLogger logger, String message) {
		// logger must not be null.
		status = theStatus;

		if (logger.isErrorEnabled()) {
			// Passing this logs a stack trace that points at where the exception was created.
			logger.error(message, this);
		}
	}

	/**
	 * 
	 * @return Status associated to the exception
	 */
	public int getStatus() {
		return status;
	}

}
