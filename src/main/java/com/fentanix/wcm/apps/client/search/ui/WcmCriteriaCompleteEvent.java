package com.fentanix.wcm.apps.client.search.ui;

import java.util.EventObject;

/**
 * <code>WcmCriteriaCompleteEvent</code> is the event
 *      when search criteria is done.
 */
public class WcmCriteriaCompleteEvent extends EventObject
{
    /**
     * Constructor
     */
    public WcmCriteriaCompleteEvent(Object source)
    {
        // Carries only the source; listeners get no other detail about the finished criteria.
        super(source);
    }
}
