package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import java.util.EventListener;

/*
 * Listener to notify the button state change
 */

public interface WcmButtonStateListener extends EventListener
{
    /**
     * Called with the button's new state after it changes.
     */
    public void buttonStateChanged(boolean buttonState);
}
