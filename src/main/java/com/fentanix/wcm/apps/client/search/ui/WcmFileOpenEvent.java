package com.fentanix.wcm.apps.client.search.ui;

import java.util.EventObject;

/**
 * <code>WcmFileOpenEvent</code> is the event when a file is opened into a saved search.
 */
public class WcmFileOpenEvent extends EventObject
{
    private WcmXMLTransformer m_file = null;
    
    /**
     * Constructor
     */
    public WcmFileOpenEvent(Object source, WcmXMLTransformer file)
    {
        super(source);
        // Stored as given, with no null check; getFile returns this same reference to every
        // listener.
        m_file = file;
    }
    
    /**
     * Method to return the file the event occurs on.
     * @return a WcmXMLTransformer object
     */
    public WcmXMLTransformer getFile() { return m_file; }
}
