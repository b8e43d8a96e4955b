package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

/**
 * Holds compound document-related settings for this WCM application.
 */
public class CompoundDocumentPrefs extends WcmPrefsObject
{
    // Default value for the link-to type.
    private int linkToType = 1;


    /**
     * WcmPrefsObject methods
     */

    protected void initialize()
    {
        // A missing key keeps the default of 1.
        Object value = remove("linkToType");
        if (value != null)
            linkToType = convertToInt(value);
    }


    protected void persist()
    {
        // Always written back, so the default is stored even if nothing was loaded.
        put("linkToType", linkToType);
    }


    /**
     * Accessor methods
     */

    public int getLinkToType()
    { return linkToType; }

    public void setLinkToType(int newLinkToType)
    { linkToType = newLinkToType; }

}
