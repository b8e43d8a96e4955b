/*
 * Listener contract notified through a WcmModifyEvent when a tab becomes modified or unmodified.
 */
package com.fentanix.wcm.apps.client.search.ui;

import java.util.EventListener;

public interface IWcmModifyEventListener extends EventListener
{

    public void tabModified( WcmModifyEvent evt );
    
    public void tabUnModified( WcmModifyEvent evt );
    
}
