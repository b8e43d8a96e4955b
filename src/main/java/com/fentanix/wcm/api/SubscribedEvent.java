package com.fentanix.wcm.api;

import java.io.Serializable;

/**
 * This is an interface for a SubscribedEvent.
 * 
 */
public interface SubscribedEvent extends ValueObject, Serializable
{
    /// <summary>
    /// The EventClassID is used to identify the class of events for
    /// subscribers.
    /// </summary>

    public String getEventClassId();
}
