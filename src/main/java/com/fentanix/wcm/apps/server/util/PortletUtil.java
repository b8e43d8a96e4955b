package com.fentanix.wcm.apps.server.util;

import java.text.MessageFormat;

/**
 * Miscellaneous utilities for the Portlets project.
 */
public class PortletUtil
{
	private static long bootTime;

	static
	{
		bootTime = System.currentTimeMillis(); // the date to ensure uniqueness
												// across application reboots
	}

	private static long counter = 0L; // used to further guarantee uniqueness

	/**
	 * @return a unique ID for each invocation.
	 */
	public static synchronized String generateID()
	{
		// The ID is the boot time in milliseconds followed by the counter. For example, boot 1000
		// and the third call give "10003".
		String time = Long.toString(bootTime);
		MessageFormat mf = new MessageFormat("{0,number,####}");
		Object[] o = { new Long(++counter) };
		String sequence = mf.format(o);
		return time + sequence;
	}
}
