/*
 * Wraps the current user's process-engine user info, fetched through the session on the given
 * server credentials. The wrapper reads and changes email, preferred locale, proxy user and
 * notification flags. Changes are kept only after save is called.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWUserInfo;

import java.util.Locale;

public class WcmEProcessPrefs 
{
    private VWUserInfo userInfo;
    private VWSession vwSession;

    public WcmEProcessPrefs(WcmServerCredentials sc) throws Exception
    {
        vwSession = sc.getVWSession();
        // Without a session the constructor throws the exception stored on the credentials, so no
        // instance ever has a null userInfo.
        if(vwSession == null)
            throw  sc.getVWSessionException();
        
        userInfo = vwSession.fetchCurrentUserInfo();
    }
    
    public String getEMailAddress() 
    {
        return userInfo.getEMailAddress();
    }

    public void setEMailAddress(String value) throws Exception 
    {
        userInfo.setEMailAddress(value);
    }

    /**
     * An empty or null name selects the server locale. Any other name is matched against the
     * available locales.
     */
    public void setPreferredLocale(String localeDisplayName) throws Exception 
    {
        if((localeDisplayName == null) || (localeDisplayName.equals("")))
        {
            Locale defaultLocale = vwSession.fetchServerLocale();
            if(defaultLocale != null)
                userInfo.setPreferredLocale(defaultLocale);
            
            return;
        }
        
        // With no available locales, or no matching display name, the preferred locale stays
        // unchanged.
        Locale[] PESupportedLocales = vwSession.fetchAvailableLocales();
        if((PESupportedLocales == null) || (PESupportedLocales.length <= 0))
            return;
        
        for(int i=0; i < PESupportedLocales.length; i++){
            Locale locale = PESupportedLocales[i];
            // getDisplayName renders in the JVM default locale, so the name passed in must be in
            // that language.
            if(locale.getDisplayName().equals(localeDisplayName))
            {
                userInfo.setPreferredLocale(locale);
                // Ends the loop after the first match.
                i = PESupportedLocales.length;
            }
        }
    }
    
    public String getProxyUserName()  throws Exception
    {
        return userInfo.getProxyUserName();
    }

    public void setProxyUserName(String value) throws Exception 
    {
        userInfo.setProxyUserName(value);
    }

    
    /**
     * Tests any bit of the mask. For example, flags 6 and flag 2 give true.
     */
    public boolean getNotificationFlag(int flag)
    {
        int flags = userInfo.getNotificationFlags();
        return ((flags & flag) != 0);
    }
    
    /**
     * Setting ORs the bit in. Clearing writes only when the bit is present, for example flags 6
     * with flag 2 becomes 4.
     */
    public void setNotificationFlag(int flag, boolean value) throws Exception 
    {
        int notificationFlags = userInfo.getNotificationFlags();
        if (value)
            userInfo.setNotificationFlags(notificationFlags | flag);
        else if ( (notificationFlags & flag) != 0 )
            userInfo.setNotificationFlags(notificationFlags & ~flag);
    }

    public void save()  throws Exception
    {
        userInfo.save();
    }
}
