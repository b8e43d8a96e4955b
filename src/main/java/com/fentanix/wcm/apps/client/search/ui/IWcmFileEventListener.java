/*
 * Listener contract with callbacks for file-opened and file-save events.
 */
package com.fentanix.wcm.apps.client.search.ui;

import java.util.EventListener;

public interface IWcmFileEventListener extends EventListener
{
    public void fileOpened( WcmFileOpenEvent evt );
    
    public void fileSave( WcmFileSaveEvent evt );
}
