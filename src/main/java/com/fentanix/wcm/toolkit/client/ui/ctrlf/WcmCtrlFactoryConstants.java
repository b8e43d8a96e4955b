package com.fentanix.wcm.toolkit.client.ui.ctrlf;

// WcmCtrlFactoryConstants defines the operating mode in which the UI is currently supporting
public class WcmCtrlFactoryConstants
{
    /**
     * These are the only two values setMode accepts.
     */
    public static final int SIMPLE_UI                       = 0;
    public static final int COMPLEX_UI                      = 1;
    
    public static final int TEXTFIELDWIDTH                  = 15;
    
    /**
     * These bits are ORed together in setMode's flag and tested with & in isEditable.
     */
    public static final int MODE_CREATE                     = 0x1;
    public static final int MODE_NOMODIFY                   = 0x2;
    public static final int MODE_CHECKIN                    = 0x4;
}
