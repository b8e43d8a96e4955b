/*
 * Stand-in for the portal product: the edit page of the public queue portlet, the module under
 * which a user picks the public queue the portlet shows.
 */
package com.fentanix.portal.apps.server.ui.portlet.publicQueue;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;

public class WcmPublicQueueEdit extends WcmUiModule
{
}
