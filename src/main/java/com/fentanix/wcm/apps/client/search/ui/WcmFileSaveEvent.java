package com.fentanix.wcm.apps.client.search.ui;

import java.util.EventObject;

/**
 * <code>WcmFileSaveEvent</code> is the event when some changes are made on the search for save.
 */
public class WcmFileSaveEvent extends EventObject
{
    /**
     * Constructor
     */
    public WcmFileSaveEvent(Object source)
    {
        // Carries only the source; the event holds no record of what changed.
        super(source);
    }
}
