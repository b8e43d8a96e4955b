/*
 * Listener contract with a single callback for a format-results reset.
 */
package com.fentanix.wcm.apps.client.search.ui;

import java.util.EventListener;

public interface IWcmResetEventListener extends EventListener
{

    public void formatResultsReset( WcmResetEvent evt );

}
