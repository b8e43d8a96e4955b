package com.fentanix.portal.apps.server.ui.portlet.publicQueue;

import com.fentanix.wcm.toolkit.server.base.WcmUiModule;

/**
 * The edit page of the public queue portlet, the module under which a user picks the public queue
 * the portlet shows.
 */
public class WcmPublicQueueEdit extends WcmUiModule
{
}
