package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.ecm.wcm.api.WcmObjectFactory;
import com.fentanix.ecm.wcm.api.WcmSession;
import com.fentanix.ecm.wcm.api.exception.EcmWcmException;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmDataStoreBindingListener;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Web Content Session. This class is used to store Web Content data provider
 * session related information in the data store.
 * 
 */

public class WebContentSession implements WcmDataStoreBindingListener, Serializable
{

    /**
     *  Internal constructor
     * 
     */
    private WebContentSession(WcmSession wcmSession)
    {
        this.wcmSession = wcmSession;
    }

    /**
     * get web content session
     * 
     * @param user user ID
     * @param password password
     * @param appId application ID
     * @param locale locale
     * @param timeZone time zone
     * @param sc server credentials
     * @param configInputStream configuration input stream
     * 
     * @return a @see WebContentSession object 
     * 
     * @throws Exception
     */
    public static WebContentSession getWebContentSession(String user, String password, String appId, Locale locale,
            TimeZone timeZone, WcmServerCredentials sc, InputStream configInputStream) throws Exception
    {
        // This stays null when no server credentials are given. No WcmSession is opened in that
        // case, and callers must check for null.
        WebContentSession returnValue = null;
        if (sc != null)
        {
            WcmSession wcmSession = WcmObjectFactory.getWcmSession(user, password, appId, null, locale, timeZone, sc
                    .getSession());
            // setConfiguration is called only when a stream is supplied.
            if (configInputStream != null)
            {
                try
                {
                    wcmSession.setConfiguration(configInputStream);
                }
                catch (Exception e)
                {
                    try
                    {
                        wcmSession.close();
                    }
                    catch (EcmWcmException ewe)
                    {
                        // ignore
                    }
                    throw e;
                }
            }
            returnValue = new WebContentSession(wcmSession);
        }
        return returnValue;
    }

    /**
     * get web content session from the given data store context
     * 
     * @param dataStore data store
     * 
     * @return a @see WebContentSession object
     * 
     */
    public static WebContentSession getWebContentSession(WcmDataStore dataStore)
    {
        // Returns null if nothing is stored under WCM_SESSION_KEY. A value of another type under
        // that key fails the cast.
        return (WebContentSession) dataStore.getValue(WCM_SESSION_KEY);
    }

    public WcmSession getWcmSession()
    {
        return wcmSession;
    }
    
    /**
     * Binding needs no work because the session is already open when it is created.
     */
    public void valueBound(WcmDataStore ds, String key)
    {
        // do nothing
    }

    /**
     * Unbinding from the data store is the point where the underlying session is closed. Close
     * failures are swallowed so that unbinding always completes.
     */
    public void valueUnbound(WcmDataStore ds, String key)
    {
        try
        {
            wcmSession.close();
        }
        catch (EcmWcmException ewe)
        {
            // ignore
        }
    }

    /** 
     * The key that is used to retrieve the web content session from the data store
     * 
     */
    public static final String WCM_SESSION_KEY = "global.WebContentDataProvider.wcmSession";
    /**
     * 
     * the path to wcmclient.properties given the data store context path
     */
    public static final String WCMCLIENT_PROPERTIES_PATH = "/WEB-INF/wcmclient.properties";
    /** 
     * wcm session object
     */
    private WcmSession wcmSession;
}
