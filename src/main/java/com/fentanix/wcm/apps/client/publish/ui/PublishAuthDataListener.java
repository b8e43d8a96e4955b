package com.fentanix.wcm.apps.client.publish.ui;

import java.util.EventListener;

/**
 * Note that a listener looking to track the changes to the publish template
 * will register itself with the publish auth data manager.
 */
interface PublishAuthDataListener extends EventListener
{
	/**
	 * @param e Event  indicating the type of change that occurred to the underlying
	 * publish template data
	 */
	void dataChanged(PublishAuthDataEvent e);
}
