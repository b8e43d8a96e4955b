/*
 * Compares strings ignoring case; a null src throws NullPointerException.
 */
package com.fentanix.wcm.toolkit.server.util;

public class WcmMimeString {
	public static boolean comparesIgnoreCase(String src, String target){	
		return src.equalsIgnoreCase(target);
	}
}
