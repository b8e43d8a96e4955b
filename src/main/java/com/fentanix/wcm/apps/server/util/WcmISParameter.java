/*
 * Holds the parameter name used for the IS server name.
 */
package com.fentanix.wcm.apps.server.util;

public class WcmISParameter
{
   public static final String IS_SERVER_NAME = "isServerName";
}
