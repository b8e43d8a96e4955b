package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;

/**
 * This interface defines the various operations supported with reference to 
 * WCM Controller preferences.
 */
public interface WcmConfigurationInterface {
    
    /**
     * Method that returns the WcmPrefsObject that contains the global/site preferences. 
     * @return WcmPrefsObject that contains the global/site preferences.
     */
    WcmPrefsObject getSitePrefsObject();
    
    /**
     * Method that returns the WcmPrefsObject that contains the user preferences.
     * @return WcmPrefsObject that contains the user preferences.
     */
    public WcmPrefsObject getUserPrefsObject();
    
    /**
     * Method that loads the site-level preferences.
     * @throws Exception Exception thrown due to error on loading site-level preferences.
     */
    void loadSitePreferences() throws Exception;
    
    /**
     * Method that loads the user preferences.
     * @throws Exception Exception thrown due to error on loading user preferences.
     */
    void loadUserPreferences() throws Exception;
    
    /**
     * Method that saves the site-level preferences.
     * @throws Exception Exception thrown due to error on saving site-level preferences.
     */
    String saveSitePreferences() throws Exception;
    
    /**
     * Method that saves the user-level preferences.
     * @throws Exception Exception thrown due to error on saving user preferences.
     */
    String saveUserPreferences() throws Exception;

}
