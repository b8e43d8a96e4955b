package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.Session;

/**
 * <p>Objects that implement the <code>SessionAware</code> interface keep track
 * of the session they are used with.</p>
 */

public interface SessionAware
{
    /**
     * Records the session this object is used with; getSession returns it.
     */
    public void setSession(Session s);
    public Session getSession();
}
