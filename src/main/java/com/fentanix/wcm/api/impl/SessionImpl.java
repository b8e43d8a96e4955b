package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.CannotDetokenizeException;
import com.fentanix.wcm.api.ConfigurationException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * This class is the implementation of the interface {@link Session}.
 */
public class SessionImpl
    implements Session, Serializable
{

    private static final String TOKEN_CLEAR = "clear";
    private static final String TOKEN_SYMMETRIC = "symmetric";
    private static final String SEP = ":";
    private static final String ALGORITHM = "algorithm";
    private static final String DATA = "data";
    private static final String KEYID = "keyid";


    private static final Logger logger = Logger.getLogger(SessionImpl.class);
    private static final Logger rcLogger = Logger.getLogger(RemoteCommand.class);


    public static int instanceCounter = 0;

    private String credTag = null;
    private boolean isClear = true;
    private Map tokenKeywordsMap = new HashMap();
    private long timeDelta = 0L;
    private Locale locale = Locale.getDefault();
    private String remoteServerUrl = null;
    private String remoteServerUploadUrl = null;
    private String remoteServerDownloadUrl = null;
    private boolean explicitUrl = false;
    // set when a URL was given explicitly rather than taken from the configuration

    private Configuration configuration = null;
    private boolean explicitConfiguration = false;

    private String proxyHost = null;
    private int proxyPort = 80;
    private boolean explicitProxy = false;

    private CryptoHelper cryptoHelper = null;
    private Map cryptoKeyFileMap = new HashMap();

    private Hashtable transportHeaders = null;

    public transient Object bdMemory = null;
    private long tick = 0L;
    private com.fentanix.wcm.api.impl.Batch batch = null;

    private RemoteCommand rCmd = null;

    protected SessionImpl(String appId,
                          String credTag,
                          String userId,
                          String password)
    {

        synchronized (SessionImpl.class) {
            instanceCounter++;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("[enter] SessionImpl" +
                         " appId:<" + appId + ">" +
                         " credTag:<" + credTag + ">" +
                         " userId:<" + userId + ">" +
                         " password:<" + Util.loggablePassword(password) + ">");
        }
        else
        {
            logger.info("[enter] SessionImpl");
        }

        setKeyword("appid", appId);
        setCredTag(credTag);
        setUserid(userId);
        setPassword(password);

        logger.info("[exit] SessionImpl");

    }

    private SessionImpl(HashMap hm)
    {
        this((String) hm.get("appid"),
             null,
             (String) hm.get("userid"),
             (String) hm.get("password"));
        String localeString = (String) hm.get("locale");
        setLocale(Util.createLocale(localeString));
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (! (o instanceof SessionImpl))
            return false;

        // Sessions are equal when user, password and all server URLs match.

        SessionImpl so = (SessionImpl) o;

        String soUser = so.getKeyword("userid");
        String thisUser = getKeyword("userid");
        if (soUser == null != (thisUser == null))
            return false;
        if ((soUser != null) && (thisUser != null) && (! soUser.equals(thisUser)))
            return false;

        String soPass = so.getKeyword("password");
        String thisPass = getKeyword("password");
        if (soPass == null != (thisPass == null))
            return false;
        if ((soPass != null) && (thisPass != null) && (! soPass.equals(thisPass)))
            return false;

        String soUrl = so.getRemoteServerUrl();
        String thisUrl = getRemoteServerUrl();
        if (soUrl == null != (thisUrl == null))
            return false;
        if ((soUrl != null) && (thisUrl != null) && (! soUrl.equals(thisUrl)))
            return false;

        String soUpUrl = so.getRemoteServerUploadUrl();
        String thisUpUrl = getRemoteServerUploadUrl();
        if (soUpUrl == null != (thisUpUrl == null))
            return false;
        if ((soUpUrl != null) && (thisUpUrl != null) && (! soUpUrl.equals(thisUpUrl)))
            return false;

        String soDownUrl = so.getRemoteServerDownloadUrl();
        String thisDownUrl = getRemoteServerDownloadUrl();
        if (soDownUrl == null != (thisDownUrl == null))
            return false;
        if ((soDownUrl != null) && (thisDownUrl != null) && (! soDownUrl.equals(thisDownUrl)))
            return false;

        return true;
    }

    public int hashCode()
    {
        int result = 17;
        String thisUser = getKeyword("userid");
        String thisPass = getKeyword("password");
        String thisUrl = getRemoteServerUrl();
        String thisUpUrl = getRemoteServerUploadUrl();
        String thisDownUrl = getRemoteServerDownloadUrl();
        result = 37*result + ((thisUser != null) ? thisUser.hashCode() : 0);
        result = 37*result + ((thisPass != null) ? thisPass.hashCode() : 0);
        result = 37*result + ((thisUrl != null) ? thisUrl.hashCode() : 0);
        result = 37*result + ((thisUpUrl != null) ? thisUpUrl.hashCode() : 0);
        result = 37*result + ((thisDownUrl != null) ? thisDownUrl.hashCode() : 0);
        return result;
    }

    private String getAppId()
    {
        return (String) (tokenKeywordsMap.get("appid"));
    }

    private void setCredTag(String credTag)
    {
        if (credTag != null)
        {
            if (credTag.equalsIgnoreCase("Clear"))
            {
                isClear = true;
            }
            else if (credTag.equalsIgnoreCase("Symmetric"))
            {
                isClear = false;
            }
            else
            {
                WcmString ws = new WcmString(locale, "api.sessionimpl.setCredTag",
                    "Unknown credentials protection scheme: {0}", credTag);
                throw (IllegalArgumentException) ExceptionUtil.logMe(
                    new IllegalArgumentException(ws.toString()));
            }
        }
        this.credTag = credTag;
    }

    /**
     *
     * @return The credentials protection scheme in use, "Clear" or "Symmetric".
     */
    public String getCredentialsProtectionScheme()
    {
        return (isItClear()) ? "Clear" : "Symmetric";
    }

    private boolean isItClear()
    {
        if (credTag == null)
        {
            setCredTag(getConfigItemValue("CredentialsProtection", credTag, null));
        }
        return isClear;
    }


    public void setUserid(String userid)
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setUserId value:<" + userid + ">");
        }
        else
        {
            logger.info("[setter] setUserId");
        }

        setKeyword("userid", userid);
        // the next time a remote interaction happens, we need fresh credentials
        tick += 1;
    }

    public void setPassword(String password)
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setPassword value:<" + Util.loggablePassword(password) + ">");
        }
        else
        {
            logger.info("[setter] setPassword");
        }

        setKeyword("password", password);
        // the next time a remote interaction happens, we need fresh credentials
        tick += 1;
    }

    public void setLocale(Locale loc)
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setLocale value:<" + loc + ">");
        }
        else
        {
            logger.info("[setter] setLocale");
        }

        locale = loc;
    }

    public Locale getLocale()
    {
        if (locale != null)
        {
            return locale;
        }
        String localeString = getKeyword("locale");
        if ((localeString != null) && (localeString.length() > 0))
        {
            return Util.createLocale(localeString);
        }
        return Locale.getDefault();
    }

    private synchronized void setKeyword(String keyword, String value)
    {
        if ((keyword.equals("appid")) &&
            ((value == null) || (value.length() == 0)))
        {
            WcmString ws = new WcmString(locale, "api.SessionImpl.nullAppId",
                "Application ID may not be null or an empty string.");
            throw (IllegalArgumentException) ExceptionUtil.logMe(
                new IllegalArgumentException(ws.toString()));
        }
        if ((keyword.equals("appid")) &&
            (value.indexOf('/') >= 0))
        {
            WcmString ws = new WcmString(locale, "api.SessionImpl.slashAppId",
                "Application ID may not contain a slash");
            throw (IllegalArgumentException) ExceptionUtil.logMe(
                new IllegalArgumentException(ws.toString()));
        }
        if (keyword.equals("datetime"))
        {
            WcmString ws = new WcmString(locale, "api.SessionImpl.setdatetime",
                "{0} keyword may not be set by applications",
                "datetime");
            throw (IllegalArgumentException) ExceptionUtil.logMe(
                new IllegalArgumentException(ws.toString()));
        }
        else if (keyword.indexOf(":") >= 0)
        {
            WcmString ws = new WcmString(locale, "api.SessionImpl.keywordcolon",
                "Session keywords may not contain colons");
            throw (IllegalArgumentException) ExceptionUtil.logMe(
                new IllegalArgumentException(ws.toString()));
        }
        tokenKeywordsMap.put(keyword, value);
    }
    
    protected final synchronized void setRemoteServerTime(long serverTime)
    {
        timeDelta = (System.currentTimeMillis() / 1000L) - serverTime;
    }
    
    /**
     * Call this method to set the system's notion of the current time to that
     * of the application system, as reported in a received header, for
     * example.  Once set on the client side, tokens should have correct time
     * stamps even though the client's computer clock may be off.
     * If the time cannot be parsed, the local current time is used.
     * @param serverTime the server time, for example "EEE, d MMM y H:m:s GMT"
     * @return the computed difference between local and server time, in seconds
     */
    public final long setRemoteServerTime(String serverTime)
    {
        serverTime = serverTime.trim();
        // assume GMT when no zone is given
        if (serverTime.indexOf("GMT") == -1)
        {
            serverTime = serverTime + " GMT";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("EEE',' d MMM y H':'m':'s z", Locale.ENGLISH);
        sdf.setLenient(true);
        Date d;
        try
        {
            d = sdf.parse(serverTime);
        }
        catch (ParseException p)
        {
            ExceptionUtil.logCatch(p);
            d = new Date();
        }
        setRemoteServerTime(d.getTime() / 1000L);
        return timeDelta;
    }

    /**
     * Specifies the URL to send requests to.
     * @param remoteServerUrl the URL to use for requests
     */
    public synchronized void setRemoteServerUrl(String remoteServerUrl)
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setRemoteServerUrl value:<" + remoteServerUrl + ">");
        }
        else
        {
            logger.info("[setter] setRemoteServerUrl");
        }

        this.remoteServerUrl = remoteServerUrl;
        // flag these so that later serialization of this any sub session knows which
        // ones they are
        explicitUrl = true;
    }

    /**
     * Get the value of RemoteServerUrl.  If you have set it on this Session,
     * the set value is returned.  Otherwise, the configuration is consulted.
     * @return the URL in use
     */
    public String getRemoteServerUrl()
    {
        logger.info("[getter] getRemoteServerUrl");
        return getConfigItemValue("RemoteServerUrl", remoteServerUrl, null);
    }

    /**
     * Specifies the dedicated URL, if any, to send large up-load requests to.
     * @param remoteServerUploadUrl the URL to use for requests
     */
    public synchronized void setRemoteServerUploadUrl(String remoteServerUploadUrl)
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setRemoteServerUploadUrl value:<" + remoteServerUploadUrl + ">");
        }
        else
        {
            logger.info("[enter] setRemoteServerUploadUrl");
        }

        this.remoteServerUploadUrl = remoteServerUploadUrl;
        // flag these so that later serialization of this any sub session knows which
        // ones they are
        explicitUrl = true;
    }

    /**
     * Get the value of RemoteServerUploadUrl.  If you have set it on this Session,
     * the set value is returned.  Otherwise, the configuration is consulted.
     * @return the URL in use
     */
    public String getRemoteServerUploadUrl()
    {
        logger.info("[getter] getRemoteServerUploadUrl");
        return getConfigItemValue("RemoteServerUploadUrl", remoteServerUploadUrl, null);
    }

    /**
     * Specifies the dedicated URL, if any, to receive large down-load requests from.
     * @param remoteServerDownloadUrl the URL to use for requests
     */
    public synchronized void setRemoteServerDownloadUrl(String remoteServerDownloadUrl)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[enter] setRemoteServerDownloadUrl remoteServerDownloadUrl:<" + remoteServerDownloadUrl + ">");
        }
        else
        {
            logger.info("[enter] setRemoteServerDownloadUrl");
        }
        this.remoteServerDownloadUrl = remoteServerDownloadUrl;
        // flag these so that later serialization of this any sub session knows which
        // ones they are
        explicitUrl = true;
    }

    /**
     * Get the value of RemoteServerDownloadUrl.  If you have set it on this Session,
     * the set value is returned.  Otherwise, the configuration is consulted.
     * @return the URL in use
     */
    public String getRemoteServerDownloadUrl()
    {
        logger.info("[getter] getRemoteServerDownloadUrl");
        return getConfigItemValue("RemoteServerDownloadUrl", remoteServerDownloadUrl, null);
    }

    /**
     * Issues a NoOp to the server.  This can
     * be used to verify the validity of security credentials, server
     * availability, and that the appId on the Session is recognized.
     */
    public User verify()
    {
        RemoteCommand rCmd = getRemoteCommandAndHoldIt("TheNetwork", "NoOp");
        ObjectStore os = ObjectStoreImpl.getNullGuidObjectStore(this);
        BaseObjects bos = rCmd.executeExpectingBOs((ObjectStoreImpl) os, User.class, false);
        return (User) rCmd.postProcessResults(null, PostProcessor.nthOfBOs,
                                                new Object[]{bos, PostProcessor.integerZero},
                                                true);
    }

    /**
     * Gets the value of the named configuration element.<br>
     * If a session value is given, it is returned; otherwise the value is
     * looked up in the configuration.
     * @param name configuration parameter name, i.e. "RemoteServerUrl"
     * @param sessionValue a value set on this Session that takes precedence
     *        over the configuration
     * @param forcedAppId appId to look up with, or null for this Session's appId
     * @return The value of the named configuration setting, or the session value.
     */
    public synchronized String getConfigItemValue(String name, String sessionValue, String forcedAppId)
    {
        if (sessionValue != null)
        {
            return sessionValue;
        }
        if (forcedAppId == null)
        {
            forcedAppId = getAppId();
        }
        if (configuration == null)
        {
            configuration = new Configuration("WcmApiConfig", getLocale());
        }

        return configuration.getItemValue(name, forcedAppId, locale);
    }

    /**
     * Tests the state of the named configuration element.<br>
     * @param name configuration parameter name, i.e. "RemoteServerUrl"
     * @param forcedAppId appId to look up with, or null for this Session's appId
     * @return the item state, or -1 if the configuration cannot be loaded
     */
    public synchronized int testConfigItemValue(String name, String forcedAppId)
    {
        if (forcedAppId == null)
        {
            forcedAppId = getAppId();
        }
        if (configuration == null)
        {
        	// if the configuration cannot be loaded, make the test fail
            try
            {
               configuration = new Configuration("WcmApiConfig", getLocale());
            }
            catch (Exception e)
            {
            	return -1;
            }
        }

        return configuration.testItemValue(name, forcedAppId);
    }

    private String getDateTime(boolean withPrecompensation)
    {
        long then = System.currentTimeMillis();
        if (withPrecompensation)
        {
            then -= (timeDelta * 1000L);
        }
        return Long.toString((then + 500L) / 1000L);
    }

    /**
     * Get the current Session keyword value.
     * @param keyword the keyword name
     * @return the keyword value, or null if not set
     */
    public synchronized String getKeyword(String keyword)
    {
        // datetime is treated specially
        if (keyword.equals("datetime"))
        {
            return getDateTime(true);
        }
        if (tokenKeywordsMap == null)
        {
            return null;
        }
        return (String) tokenKeywordsMap.get(keyword);
    }

    private synchronized String getKeywordsAndValuesWithColons(boolean withPrecompensation)
    {
        StringBuffer result = new StringBuffer("");
        tokenKeywordsMap.put("datetime", getDateTime(withPrecompensation));
        tokenKeywordsMap.put("locale", locale.toString());
        Set keys = tokenKeywordsMap.keySet();
        Iterator it = keys.iterator();
        while (it.hasNext())
        {
            Object key = it.next();
            String val = (String) tokenKeywordsMap.get(key);
            if (val == null)
            {
                continue;
            }
            if (result.length() > 0)
            {
                result.append(":");
            }
            result.append(key);
            result.append(":");
            result.append(B64.encodeToString(Util.getUTF8Bytes(val)));
        }
        return result.toString();
    }


    /**
     * Returns a reference to the transport headers which are included in
     * every round-trip to the server.
     * @return reference to the Hashtable containing the transport headers
     *         for outgoing requests
     */
    public Hashtable getTransportHeaders()
    {
        if (transportHeaders == null)
        {
            transportHeaders = new Hashtable();
        }
        return (transportHeaders);
    }

    /**
     * Sets the collection of transport headers.
     * This can be used to replace the
     * entire collection with another, such as that returned by a previous
     * call to {@link #getTransportHeaders()}.
     * @param headers Hashtable containing the transport headers for outgoing requests
     */
    public void setTransportHeaders(Hashtable headers)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setTransportHeaders value:<" + headers + ">");
        }
        else
        {
            logger.info("[setter] setTransportHeaders");
        }
        transportHeaders = headers;
    }

    /**
     * Set the ProxyHost attribute.
     * @param proxyHost proxy host, i.e. "proxy.example"
     * @see "getProxyHost()"
     */
    public void setProxyHost(String proxyHost)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setProxyHost value:<" + proxyHost + ">");
        }
        else
        {
            logger.info("[setter] setProxyHost");
        }
        this.proxyHost = proxyHost;
        explicitProxy = true;
    }

    /**
     * Gets the ProxyHost attribute.  This can return null if it has not
     * been set.
     * @return Proxy host string, or null if it has not been set
     */
    public String getProxyHost()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getProxyHost value:<" + proxyHost + ">");
        }
        else
        {
            logger.info("[getter] getProxyHost");
        }
        return proxyHost;
    }

    /**
     * Set the ProxyPort attribute.
     * @param proxyPort port on proxy host, i.e. 80
     * @see "getProxyPort()"
     */
    public void setProxyPort(int proxyPort)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setProxyPort value:<" + proxyPort + ">");
        }
        else
        {
            logger.info("[setter] setProxyPort");
        }
        this.proxyPort = proxyPort;
        explicitProxy = true;
    }

    /**
     * Gets the ProxyPort attribute.
     * @see "setProxyPort"
     * @return port number (as int) of proxy host
     */
    public int getProxyPort()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getProxyPort value:<" + proxyPort + ">");
        }
        else
        {
            logger.info("[getter] getProxyPort");
        }
        return proxyPort;
    }

    /**
     * Set an alternate configuration file
     * @param configStream Stream, i.e. a FileInputStream from the desired config
     *          file at the time this method is being called.
     */
    public synchronized void setConfiguration(InputStream configStream)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setConfiguration value:<" + configStream + ">");
        }
        else
        {
            logger.info("[setter] setConfiguration");
        }
        configuration = new Configuration(configStream);
        explicitConfiguration = true;
    }

    /**
     * Parses a credentials token into its keyword/value pairs.
     * @param token the token to parse
     * @return map of keywords to values
     * @throws CannotDetokenizeException Detokenization problem, i.e. a
     *         a bad token or a decryption problem
     */
    public HashMap fromToken(String token)
    throws CannotDetokenizeException
    {
        return fromToken(token, -1L);
    }

    public HashMap fromToken(String token, long toleranceSeconds)
    throws CannotDetokenizeException
    {

        String originalToken = token;

        if (logger.isDebugEnabled())
        {
            logger.debug("[enter] fromToken" +
                         " token:<" + Util.loggableToken(token) + ">" +
                         " toleranceSeconds:<" + toleranceSeconds + ">");
        }
        else
        {
            logger.info("[enter] fromToken");
        }

        HashMap m = new HashMap();
        int colon_at = token.indexOf(":"); // first record must contain ":" as case distinguisher
        if (colon_at < 0)
        {
            throw new CannotDetokenizeException();
        }
        String scheme = token.substring(0, colon_at);
        token = token.substring(colon_at + 1) + ":"; // to avoid special case for last record: always end pair of ":"
        boolean isCLEAR = scheme.equals(TOKEN_CLEAR);
        boolean isSYMMETRIC = scheme.equals(TOKEN_SYMMETRIC);
        while ((colon_at = token.indexOf(":")) >= 0)
        {
            String k = token.substring(0, colon_at);
            if (k.length() == 0)
            {
                break;
            }
            token = token.substring(colon_at + 1);
            if ((colon_at = token.indexOf(":")) < 0)
            {
                WcmString ws = new WcmString(locale, "api.SessionImpl.fromtoken5",
                    "Malformed token: {0}", Util.loggableToken(originalToken));
                throw new CannotDetokenizeException(ws.toString());
            }
            String v = token.substring(0, colon_at);
            if ((isCLEAR) && (v.length() > 0))
            {
                v = Util.getUnBase64UnUTF8String(v);
            }
            m.put(k, v);
            token = token.substring(colon_at + 1);
        }
        if (isCLEAR)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("[exit] fromToken return:<" + Util.loggableHashMap(m) + ">");
            }
            else
            {
                logger.info("[exit] fromToken");
            }
            return m;
        }
        if (isSYMMETRIC)
        {
            String keyId = (String) m.get(KEYID);
            if (keyId == null)
            {
                throw new CannotDetokenizeException();
            }
            keyId = Util.getUnBase64UnUTF8String(keyId);
            String algorithm = (String) m.get(ALGORITHM);
            if (algorithm == null)
            {
                throw new CannotDetokenizeException();
            }
            algorithm = Util.getUnBase64UnUTF8String(algorithm);
            String data = (String) m.get(DATA);
            if (data == null)
            {
                WcmString ws = new WcmString(locale, "api.SessionImpl.fromtoken6",
                    "Malformed token, missing data segment: {0}", Util.loggableToken(originalToken));
                throw new CannotDetokenizeException(ws.toString());
            }
            String[] keySet = getKeyIdAndBits(getAppId(), keyId);
            if (cryptoHelper == null)
            {
                cryptoHelper = new CryptoHelper();
            }
            byte[] decrypted = cryptoHelper.doEncryptOrDecrypt(keySet,
                                                               B64.decodeToBytes(data),
                                                               false, locale);
            HashMap s = fromToken("clear:" + Util.getUnUTF8String(decrypted));
            if (s.get("appid") == null)
            {
                WcmString ws = new WcmString(locale, "api.SessionImpl.fromtoken1",
                    "Decrypted token contains no appId.  CryptoKeyFile out of sync?  {0}", Util.loggableToken(originalToken));
                throw new CannotDetokenizeException(ws.toString());
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("[exit] fromToken return:<" + Util.loggableHashMap(s) + ">");
            }
            else
            {
                logger.info("[exit] fromToken");
            }
            if (toleranceSeconds >= 0L)
            {
                Object dtso = s.get("datetime");
                if (dtso == null)
                {
                    WcmString ws = new WcmString(locale, "api.SessionImpl.fromtoken2",
                        "Date validation requested, but token contains no DATESTAMP value. {0}", Util.loggableToken(originalToken));
                    throw new CannotDetokenizeException(ws.toString());
                }
                long tokenStamp = Long.MIN_VALUE;
                try
                {
                    tokenStamp = Long.parseLong((String) dtso);
                }
                catch (Exception e)
                {
                    CannotDetokenizeException cde = new CannotDetokenizeException(e.getMessage());
                    ExceptionUtil.initCause(cde, e);
                    throw cde;
                }
                long now = (System.currentTimeMillis() + 500L) / 1000L;
                if ((tokenStamp < now - toleranceSeconds) ||
                    (tokenStamp > now + toleranceSeconds))
                {
                    WcmString ws = new WcmString(locale, "api.SessionImpl.fromtoken3",
                        "Token date stamp is outside acceptable range.");
                    throw new CannotDetokenizeException(ws.toString());
                }
            }
            return s;
        }
        throw new CannotDetokenizeException();
    }

    private synchronized void setCryptoKeyFile(String appId, String cryptoKeyFile)
    {
        CryptoKeyFile cryptoKeys = new CryptoKeyFile(cryptoKeyFile);
        cryptoKeyFileMap.put(appId, cryptoKeys);
    }

    private synchronized String[] getKeyIdAndBits(String appId, String keyId)
    {
        appId = appId.toLowerCase();
        CryptoKeyFile cryptoKeys = (CryptoKeyFile) cryptoKeyFileMap.get(appId);
        if (cryptoKeys == null)
        {
            String filename = getConfigItemValue("CryptoKeyFile", null, appId);
            setCryptoKeyFile(appId, filename);
            cryptoKeys = (CryptoKeyFile) cryptoKeyFileMap.get(appId);
        }
        return cryptoKeys.getKeyIdAndBits(keyId);
    }

    public String getToken()
    {
        return getToken(true);
    }

    /**
     * Returns the credentials token for this Session, clear or encrypted
     * according to the credentials protection scheme.
     * @return Credentials token
     */
    public String getToken(boolean withPrecompensation)
    {

        logger.info("[enter] getToken");

        String token = (isItClear()) ?
                       getTokenClear(withPrecompensation) :
                       getTokenSymmetric(withPrecompensation, null);

        if (logger.isDebugEnabled())
        {
            logger.debug("[exit] getToken return:<" + Util.loggableToken(token) + ">");
        }
        else
        {
            logger.info("[exit] getToken");
        }

        return token;

    }

    private String getTokenClear(boolean withPrecompensation)
    {
        return TOKEN_CLEAR + SEP + getKeywordsAndValuesWithColons(withPrecompensation);
    }

    private String getTokenSymmetric(boolean withPrecompensation, String forcedAppId)
    {
        if (forcedAppId == null)
        {
            forcedAppId = getAppId();
        }
        String[] keySet = getKeyIdAndBits(forcedAppId, null);
        String rawString = getKeywordsAndValuesWithColons(withPrecompensation);
        // pad with colons to a 16-character boundary for the block cipher
        int padNeeded = 16 - (rawString.length() % 16);
        if (padNeeded == 16)
        {
            padNeeded = 0;
        }
        if (padNeeded != 0)
        {
            rawString += ":::::::::::::::".substring(0, padNeeded);
        }
        if (cryptoHelper == null)
        {
            cryptoHelper = new CryptoHelper();
        }
        byte[] encrypted = cryptoHelper.doEncryptOrDecrypt(keySet,
                Util.getUTF8Bytes(rawString),
                true, locale);
        String keyId = keySet[0];
        return TOKEN_SYMMETRIC +
               SEP + ALGORITHM + SEP + B64.encodeToString(Util.getUTF8Bytes("AES")) +
               SEP + KEYID + SEP + B64.encodeToString(Util.getUTF8Bytes(keyId)) +
               SEP + DATA + SEP + B64.encodeToString(encrypted);
    }

    public void startBatch(boolean asTransaction, boolean discardResults, boolean stopOnException)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[enter] startBatch" +
                         " asTransaction:<" + asTransaction + ">" +
                         " discardResults:<" + discardResults + ">" +
                         " stopOnException:<" + stopOnException + ">");
        }
        else
        {
            logger.info("[enter] startBatch");
        }
        if (isInBatch())
        {
            throw ExceptionUtil.alreadyInBatch(getLocale());
        }
        batch = new com.fentanix.wcm.api.impl.Batch(asTransaction,
                                                   discardResults,
                                                   stopOnException,
                                                   this);
        logger.info("[exit] startBatch");
    }

    /**
     * Allows repeated execution of a set of previously run batch items.
     * The items are presented as a BatchResultItems collection.
     * @param bris BatchResultItems collection of previously executed batch items
     * @return BatchResultItems
     */
    public BatchResultItems reexecuteBatch(BatchResultItems bris)
    {
        BatchResultItemsImpl brisi = (BatchResultItemsImpl) bris;
        resumeBatch(brisi.getBatch());
        return executeBatch();
    }

    /**
     * Executes the batch defined by the requests which have been added since
     * {@link #startBatch} was called, and returns overall BatchResultItems.
     */
    public BatchResultItems executeBatch()
    {

        logger.info("[enter] executeBatch");

        if (!isInBatch())
        {
            throw ExceptionUtil.notInBatch(getLocale());
        }
        RemoteCommand rCmd = getRemoteCommand("Meta", "Batch");
        rCmd.setControllingBatch(batch);
        rCmd.addParameter("batch", batch);
        Batch scratchBatch = batch;
        batch = null;
        Vector vres = rCmd.executeExpectingVector();
        Vector vreq = scratchBatch.getBatchRequestItems();
        BatchResultItems bris = new BatchResultItemsImpl(vres, scratchBatch);
        Iterator it = vreq.iterator();
        while (it.hasNext())
        {
            BatchRequestItemImpl req = (BatchRequestItemImpl) it.next();
            BatchResultItemImpl res = (BatchResultItemImpl) bris.getItemByLabel(req.getLabel());
            if (res != null)
            {
                int expectation = req.getExpectation();
                res.setExpectation(expectation,
                                   req.getP1(),
                                   req.getP2(),
                                   req.getP3());
                res.setPostProcessors(req.getPostProcessors());
                if (!res.isException())
                {
                    res.getResult();
                }
            }
            req.doDeferredRefreshes();
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("[exit] executeBatch return:<" + bris + ">");
        }
        else
        {
            logger.info("[exit] executeBatch");
        }
        return bris;
    }

    /**
     * Suspends the current is-in-batch state and returns a context object which
     * can be used to resume that state later.
     * @return a context object which can be given to {@link #resumeBatch}
     * to resume that state later.
     */
    public Object suspendBatch()
    {
        logger.info("[enter] suspendBatch");
        if (!isInBatch())
        {
            throw ExceptionUtil.notInBatch(getLocale());
        }
        Object context = batch;
        batch = null;
        logger.info("[exit] suspendBatch");
        return context;
    }

    protected Batch getBatch()
    {
        return batch;
    }

    /**
     * Resumes the is-in-a-batch state if it was currently suspended.
     * @param context Context of the suspended state as returned by {@link #suspendBatch}
     */
    public void resumeBatch(Object context)
    {
        logger.info("[enter] resumeBatch");
        if (isInBatch())
        {
            throw ExceptionUtil.alreadyInBatch(getLocale());
        }
        try
        {
            batch = (Batch) context;
        }
        catch (ClassCastException c)
        {
            ExceptionUtil.logCatch(c);
            RuntimeException re = ExceptionUtil.notABatchContext(getLocale());
            ExceptionUtil.initCause(re, c);
            throw re;
        }
        if (!batch.getSession().equals(this))
        {
            batch = null;
            throw ExceptionUtil.batchSessionMismatch(getLocale());
        }
        logger.info("[exit] resumeBatch");
    }

    public boolean isInBatch()
    {
        boolean returnVal = (batch != null);
        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] isInBatch value:<" + returnVal + ">");
        }
        else
        {
            logger.info("[getter] isInBatch");
        }
        return returnVal;
    }

    public int getBatchItemCount()
    {
        if (!isInBatch())
        {
            throw ExceptionUtil.notInBatch(getLocale());
        }
        BatchRequestItemImpl bri = batch.getLastBatchRequestItem();
        int count = (bri == null) ? 0 : (bri.getNumber() + 1);

        if (logger.isDebugEnabled())
        {
            logger.debug("[getter] getBatchItemCount value:<" + count + ">");
        }
        else
        {
            logger.info("[getter] getBatchItemCount");
        }

        return count;
    }

    public void setBatchItemLabel(String label)
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setBatchItemLabel value:<" + label + ">");
        }
        else
        {
            logger.info("[setter] setBatchItemLabel");
        }

        if (!isInBatch())
        {
            throw ExceptionUtil.notInBatch(getLocale());
        }
        batch.setLabel(label);
    }

    public void setBatchItemDiscardResults(boolean discardResults)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("[setter] setBatchItemDiscardResults value:<" + discardResults + ">");
        }
        else
        {
            logger.info("[setter] setBatchItemDiscardResults");
        }
        if (!isInBatch())
        {
            throw ExceptionUtil.notInBatch(getLocale());
        }
        batch.setDiscardResults(discardResults);
    }

    private BatchRequestItemImpl getLastBatchRequestItem()
    {
        return (BatchRequestItemImpl) (batch.getBatchRequestItems().lastElement());
    }

    protected void addDeferredRefresh(BaseObjectImpl boi, String[] propNames)
    {
        getLastBatchRequestItem().addDeferredRefresh(boi, propNames);
    }

    public long getTick()
    {
        return tick;
    }

    protected RemoteCommand getRemoteCommand(String object, String method)
    {
        return getRemoteCommand(object, method, false);
    }

    protected RemoteCommand getRemoteCommandAndHoldIt(String object, String method)
    {
        return getRemoteCommand(object, method, true);
    }

    protected synchronized RemoteCommand getRemoteCommand(String object, String method,
            boolean holdIt)
    {
        // reuse the cached command if one was given back
        RemoteCommand rc = null;
        if (rCmd == null)
        {
            rc = new RemoteCommand(object, method, this);
        }
        else
        {
            rc = rCmd;
            rCmd = null;
        }
        rc.clearState();
        rc.setObjectAndMethod(object, method);
        rc.setHoldAfterExecute(holdIt);
        return rc;
    }

    protected synchronized void giveBackRemoteCommand(RemoteCommand rc)
    {
        if (rCmd == null)
        {
            rCmd = rc;
        }
    }


    //
    // tunnel implementation:
    //
    private static Set saYES = null;
    private static Set saNO = null;

    public static synchronized boolean isSessionAware(Class cls)
    {
        if (saYES != null)
        {
            if (saYES.contains(cls))
            {
                return true;
            }
        }
        if (saNO != null)
        {
            if (saNO.contains(cls))
            {
                return false;
            }
        }
        boolean sa = SessionAware.class.isAssignableFrom(cls);
        if (sa)
        {
            if (saYES == null)
            {
                saYES = new HashSet();
            }
            saYES.add(cls);
        }
        else
        {
            if (saNO == null)
            {
                saNO = new HashSet();
            }
            saNO.add(cls);
        }
        return sa;
    }

    /**
     * Reads a tunnel sourced command from a stream based full-serialized
     * RpcContext object, and writes the results as a full-serialized object
     * stream.
     *
     * @param rawsource stream holding the serialized RpcContext
     * @param rawsink stream receiving the serialized result
     * @param useOriginalSession use the session that's already in the context
     *        for credentials processing, or do just do configuration processing
     */
    public void reInject(InputStream rawsource, OutputStream rawsink, boolean useOriginalSession)
    {
        ObjectInputStream ois = null;
        RpcContext rctx = null;

        CountingInputStream source = new CountingInputStream(rawsource);
        CountingOutputStream sink = new CountingOutputStream(rawsink);

        long sourceT1 = 0L, sourceT2 = 0L, sinkT1 = 0L, sinkT2 = 0L;

        try
        {
            ois = new ObjectInputStream(source);
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.fentanix.wcm.**;java.**;!*"));
            sourceT1 = System.currentTimeMillis();
            rctx = (RpcContext) ois.readObject();
            sourceT2 = System.currentTimeMillis();

        }
        catch (Exception e)
        {
            WcmString ws = new WcmString(locale, "api.sessionimpl.reinject1",
                "Problem reading tunnel source. {0}", e.toString());
            RuntimeException re = new BaseRuntimeException(ws.toString());
            ExceptionUtil.initCause(re, e);
            throw re;
        }
        finally
        {
            if (rcLogger.isWarningEnabled())
            {
                String osm = "???/???";
                if (rctx != null)
                {
                    osm = rctx.getObjectSlashMethod();
                }
                rcLogger.warn(osm + " ST(s) reInject, original session=" + useOriginalSession);
                long time = (sourceT2 - sourceT1);
                String s = osm + " ST(s) Req Reads: " +
                           source.getReadCount() + ", Bytes " + source.getByteCount() +
                           ", Time " + time;
                rcLogger.warn(s);
            }

        }

        Object response = reInject(rctx, useOriginalSession);

        try
        {
            ObjectOutputStream oos = new ObjectOutputStream(sink);
            sinkT1 = System.currentTimeMillis();
            oos.writeObject(response);
            oos.flush();
            sinkT2 = System.currentTimeMillis();

        }
        catch (Exception e)
        {
            WcmString ws = new WcmString(locale, "api.sessionimpl.reinject2",
                "Problem writing tunnel sink. {0}", e.toString());
            RuntimeException re = new BaseRuntimeException(ws.toString());
            ExceptionUtil.initCause(re, e);
            throw re;
        }
        finally
        {
            if (rcLogger.isWarningEnabled())
            {
                long time = (sinkT2 - sinkT1);
                String s = rctx.getObjectSlashMethod() + " ST(s) Resp Writes: " +
                           sink.getWriteCount() + ", Bytes " + sink.getByteCount() +
                           ", Time " + time;
                rcLogger.warn(s);
            }
        }

    }

    /**
     * Services a tunnel command from an RpcContext object itself.
     * @param rctx the context holding the command
     * @param useOriginalSession keep the context's session for credentials
     * @return the command result, or the Throwable it raised
     */
    public Object reInject(RpcContext rctx, boolean useOriginalSession)
    {

        SessionImpl originalCred = rctx.getSessionForCredentials();
        SessionImpl originalConf = rctx.getSessionForConfiguration();

        try
        {
            if (!useOriginalSession)
            {
                rctx.setSessionForCredentials(this);
            }
            rctx.setSessionForConfiguration(this);

            RemoteCommand rCmd = getRemoteCommand("tunnel", "reInject");
            try
            {
                return (rCmd.execute(rctx, 1, null));
            }
            catch (Throwable t)
            {
                return t;
            }
        }
        finally
        {
            rctx.setSessionForCredentials(originalCred);
            rctx.setSessionForConfiguration(originalConf);
        }
    }



    private static final long serialVersionUID = -4846791583317622779L;

    private static final String SERIALIZABLE = "Serializable";

    private static final String CREDS_TOKEN = "credsToken";
    private static final String APP_ID = "appId";
    private static final String URL = "url";
    private static final String URL_UP = "urlUp";
    private static final String URL_DOWN = "urlDown";
    private static final String PROXY_HOST = "proxyHost";
    private static final String PROXY_PORT = "proxyPort";
    private static final String CONFIGURATION = "configuration";
    private static final String EXPLICIT_CONFIGURATION = "explicitConfiguration";
    private static final String EXPLICIT_PROXY = "explicitProxy";
    private static final String EXPLICIT_URL = "explicitUrl";
    private static final String IBMAP = "ibmap";

    private static final ObjectStreamField[] serialPersistentFields = {
                new ObjectStreamField(EXPLICIT_URL, boolean.class),
                new ObjectStreamField(EXPLICIT_PROXY, boolean.class),
                new ObjectStreamField(PROXY_PORT, int.class),
                new ObjectStreamField(EXPLICIT_CONFIGURATION, boolean.class),
                // holds the remaining data fields
                new ObjectStreamField(IBMAP, HashMap.class)
            };

    private static transient Map helpers = null;

    private static synchronized Session getDeserializationHelperSession(String appId)
    {
        if (helpers == null)
        {
            helpers = new HashMap();
        }
        Session helper = (Session) helpers.get(appId);
        if (helper == null)
        {
            helper = ObjectFactory.getSession(appId);
            helpers.put(appId, helper);
        }
        return helper;
    }


    private String serializationCredsToken;
    private String serializationAppId;


    private Object readResolve() throws ObjectStreamException
    {
        // helper Sessions are cached per appId
        SessionImpl helper = (SessionImpl) getDeserializationHelperSession(serializationAppId);
        // override any configuration that the appId-specific helper instance had come by
        SessionImpl replacement;
        synchronized (helper)
        {
            Configuration hconfig = helper.configuration;
            if (explicitConfiguration && (configuration != null))
            {
                helper.configuration = configuration;
            }

            try
            {
                replacement = new SessionImpl(helper.fromToken(serializationCredsToken));
            }
            finally
            {
                helper.configuration = hconfig;
            }
        }

        // an explicit configuration is carried over; otherwise the default is used
        replacement.explicitConfiguration = this.explicitConfiguration;
        if (explicitConfiguration)
        {
            replacement.configuration = configuration;
        }

        replacement.explicitUrl = this.explicitUrl;
        if (explicitUrl)
        {
            replacement.remoteServerUrl = this.remoteServerUrl;
            replacement.remoteServerUploadUrl = this.remoteServerUploadUrl;
            replacement.remoteServerDownloadUrl = this.remoteServerDownloadUrl;
        }

        replacement.explicitProxy = this.explicitProxy;
        if (explicitProxy)
        {
            replacement.proxyHost = this.proxyHost;
            replacement.proxyPort = this.proxyPort;
        }

        return replacement;
    }


    /**
     * writeObject replaces defaultWriteObject handling, so that
     * a reconstituted copy of the Session of origin may be made at
     * deserialization time.  Credentials are written as a token, encrypted
     * when the configuration asks for it.
     */
    private void writeObject(ObjectOutputStream s) throws IOException
    {
        Logger sl = Util.serializableLogger;
        if (sl.isDebugEnabled())
        {
            sl.debug("writeObject " + this);
        }

        if (sl.isDebugEnabled())
        {
            sl.debug("writeObject s.putFields");
        }
        ObjectOutputStream.PutField pf = s.putFields();
        HashMap ibmap = new HashMap();
        String token = null;
        String serAppId = getAppId();
        String credsProtection = Session.DEFAULT;
        boolean doItClear = true;
        try
        {
            credsProtection = getConfigItemValue("CredentialsProtection", null, SERIALIZABLE);
        }
        catch (ConfigurationException noForSer)
        {
            try
            {
                credsProtection = getConfigItemValue("CredentialsProtection", credTag, null);
            }
            catch (ConfigurationException noForAppId)
            {
                credsProtection = "Clear";
            }
        }
        doItClear = credsProtection.equalsIgnoreCase("Clear");
        if ((!doItClear) && (testConfigItemValue("CryptoKeyFile", SERIALIZABLE) > 0))
        {
            serAppId = SERIALIZABLE;
            token = getTokenSymmetric(false, SERIALIZABLE);
        }
        else if (!doItClear && (testConfigItemValue("CryptoKeyFile", serAppId) >= 0))
        {
            token = getTokenSymmetric(false, serAppId);
        }
        else
        {
            token = getTokenClear(false);
        }
        ibmap.put(CREDS_TOKEN, token);
        ibmap.put(APP_ID, serAppId);
        ibmap.put(CONFIGURATION, explicitConfiguration ? configuration : null);
        ibmap.put(URL, explicitUrl ? remoteServerUrl : null);
        ibmap.put(URL_UP, explicitUrl ? remoteServerUploadUrl : null);
        ibmap.put(URL_DOWN, explicitUrl ? remoteServerDownloadUrl : null);
        ibmap.put(PROXY_HOST, explicitProxy ? proxyHost : null);

        if (sl.isDebugEnabled())
        {
            // keep the credentials token out of the log
            HashMap loggableIbmap = new HashMap(ibmap);
            loggableIbmap.put(CREDS_TOKEN, Util.loggableToken(token));
            sl.debug("writeObject pf.put " + IBMAP + " " + loggableIbmap);
        }
        pf.put(IBMAP, ibmap);

        if (sl.isDebugEnabled())
        {
            sl.debug("writeObject pf.put " + PROXY_PORT + " " + proxyPort);
        }
        pf.put(PROXY_PORT, proxyPort);

        if (sl.isDebugEnabled())
        {
            sl.debug("writeObject pf.put " + EXPLICIT_CONFIGURATION + " " + explicitConfiguration);
        }
        pf.put(EXPLICIT_CONFIGURATION, explicitConfiguration);
        if (sl.isDebugEnabled())
        {
            sl.debug("writeObject pf.put " + EXPLICIT_PROXY + " " + explicitProxy);
        }
        pf.put(EXPLICIT_PROXY, explicitProxy);
        if (sl.isDebugEnabled())
        {
            sl.debug("writeObject pf.put " + EXPLICIT_URL + " " + explicitUrl);
        }
        pf.put(EXPLICIT_URL, explicitUrl);

        if (sl.isDebugEnabled())
        {
            sl.debug("writeObject s.writeFields");
        }
        s.writeFields();

        if (sl.isDebugEnabled())
        {
            sl.debug("writeObject done SessionImpl");
        }
    }

    /**
     * readObject complement to the writeObject handling. The object
     * collects information to be passed to readResolve()
     */
    private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException
    {
        Logger sl = Util.serializableLogger;
        if (sl.isDebugEnabled())
        {
            sl.debug("readObject SessionImpl");
        }

        if (sl.isDebugEnabled())
        {
            sl.debug("readObject s.readFields");
        }
        ObjectInputStream.GetField gf = s.readFields();

        if (sl.isDebugEnabled())
        {
            sl.debug("readObject gf.get " + IBMAP);
        }

        HashMap ibmap = (HashMap) gf.get(IBMAP, null);

        if (sl.isDebugEnabled())
        {
            // keep the credentials token out of the log
            HashMap loggableIbmap = null;
            if (ibmap != null)
            {
                loggableIbmap = new HashMap(ibmap);
                loggableIbmap.put(CREDS_TOKEN, Util.loggableToken((String) ibmap.get(CREDS_TOKEN)));
            }
            sl.debug("readObject " + IBMAP + " " + loggableIbmap);
        }

        serializationCredsToken = (String) ibmap.get(CREDS_TOKEN);
        serializationAppId = (String) ibmap.get(APP_ID);
        configuration = (Configuration) ibmap.get(CONFIGURATION);
        proxyHost = (String) ibmap.get(PROXY_HOST);
        remoteServerUrl = (String) ibmap.get(URL);
        remoteServerUploadUrl = (String) ibmap.get(URL_UP);
        remoteServerDownloadUrl = (String) ibmap.get(URL_DOWN);

        explicitConfiguration = gf.get(EXPLICIT_CONFIGURATION, false);
        explicitProxy = gf.get(EXPLICIT_PROXY, false);
        proxyPort = gf.get(PROXY_PORT, proxyPort);
        explicitUrl = gf.get(EXPLICIT_URL, false);

        if (sl.isDebugEnabled())
        {
            sl.debug("readObject done SessionImpl");
        }
    }

    public Properties findNestedPropertiesConfigItem(String itemName)
    {
	String itemValue;
	try
	{
	    itemValue = getConfigItemValue(itemName, null, null);
	}
	catch (RuntimeException e)
	{
	    return null;
	}
	Properties ps = new Properties();
	try
	{
            ps.load(new ByteArrayInputStream(itemValue.getBytes("ISO-8859-1")));
	    return ps;
	}
	catch (Exception e)
	{
	    WcmString ws = new WcmString(locale, "api.sessionimpl.findNestedPropertiesConfigItem1",
    		    "Malformed configuration parameter {0}; expected a java.util.Properties collection.", itemName);
	    ConfigurationException ce = new ConfigurationException(ws.toString());
	    ce.initCause(e);
	    throw ce;
	}
    
    }
}
