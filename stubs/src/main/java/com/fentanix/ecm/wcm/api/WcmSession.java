// Stand-in for the web content API's WcmSession: a user's connection to the web content server,
// over the user's repository session. Its configuration (a properties stream) names the sites folder
// ("SitesFolder", default /Sites), the functions ("Functions.<type>", names separated by commas) and
// the minimum lifetime of web content in minutes ("MinimumLifetime").
package com.fentanix.ecm.wcm.api;

import com.fentanix.ecm.wcm.api.exception.EcmWcmException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public class WcmSession
{
    private Session session;
    private String user;
    private Locale locale;
    private TimeZone timeZone;
    private Properties configuration = new Properties();
    private boolean open = true;

    WcmSession(Session session, String user, Locale locale, TimeZone timeZone)
    {
        this.session = session;
        this.user = user;
        this.locale = locale;
        this.timeZone = timeZone;
    }

    public void setConfiguration(InputStream in)
    {
        try
        {
            configuration.load(in);
        }
        catch (IOException e)
        {
            throw new EcmWcmException("The web content configuration cannot be read: " + e.getMessage());
        }
        WcmRegistry.minimumLifetime = Integer.parseInt(getConfiguration("MinimumLifetime", "0").trim());
    }

    /** The minimum lifetime of the last configuration read, in minutes. */
    public static int getMinimumLifetime()
    {
        return WcmRegistry.minimumLifetime;
    }

    String getConfiguration(String key, String defaultValue)
    {
        return configuration.getProperty(key, defaultValue);
    }

    Session getSession()
    {
        return session;
    }

    public WcmObjectStore getObjectStoreByName(String name)
    {
        if (!open)
            throw new EcmWcmException("The web content session of " + user + " is closed.");
        return new WcmObjectStore(this, ObjectFactory.getObjectStore(name, session));
    }

    public void close() throws EcmWcmException
    {
        open = false;
    }
}
