/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.fentanix.wcm.apps.client.servlet;

class WcmSearchUsersGroupsServlet$1 {}
