/*
 * Holds one user's login credentials for a web application and hands out the server sessions built
 * from them. Each constructor resets state in initialize and then calls setCredentials, which
 * builds a configured Session, optionally verifies the user, and keeps the Session only as
 * serialized bytes. getSession rebuilds a copy per thread name and caches it in a small LRU map,
 * and user details, groups, the password and the VWSession are all derived lazily from that
 * Session. Setup failures are recorded rather than thrown, so callers check isValid or
 * getValidationError, and valueUnbound logs off the VWSession when the object leaves the data
 * store.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.api.core.Factory;
import com.fentanix.api.util.UserContext;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.api.Group;
import com.fentanix.wcm.api.Groups;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;
import com.fentanix.wcm.toolkit.server.base.WcmUserInformationInterface;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;
import filenet.vw.server.Configuration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.map.LRUMap;

public class WcmServerCredentials implements WcmDataStoreBindingListener, WcmUserInformationInterface, Serializable {

    //	--------------------------------------------------
    //	iNtErNaL aPpLiCaTiOn LoGgInG
    //	--------------------------------------------------
    private static InternalApplicationLogger iaLogger = new InternalApplicationLogger(WcmServerCredentials.class);
    //	--------------------------------------------------
    //	Strings
    //	--------------------------------------------------
    protected static final WcmString classpathWillBeUsed = new WcmString(
            "toolkit.WcmServerCredentials.classpathWillBeUsed",
            "         The CE JavaAPI will look for configuration in the JVM classpath.");
    protected static final WcmString configUnknown = new WcmString(
            "toolkit.WcmServerCredentials.javaapiConfigUnknown",
            "Warning: unable to identify WcmApiConfig.properties in the servlet context.");
    //	--------------------------------------------------
    //  Static Members
    //	--------------------------------------------------
    private final static String DEFAULT_APP_NAME = "undefinedApp";
    /**
     * Compared with each callback's class name and loaded only by reflection, so the class has to
     * be present only when such a callback actually arrives.
     */
    private final static String webLogicCallBackClassName = "weblogic.security.auth.callback.URLCallback";
    //	--------------------------------------------------
    //	Private Members
    //	--------------------------------------------------
    private String userId;
    /**
     * The user id exactly as supplied; getUserObject may later narrow userId to the part before
     * '@', but logons and the guest check keep using this value.
     */
    private String rawUserId;
    private String userDisplayName;
    private String userShortName;
    private String userDistinguishedName;
    private String appId;
    private String userDomain;
    private VWSession vwSession;
    /**
     * Last VWSession logon failure; while it is set, getVWSession(String) does not retry.
     */
    private Exception vwSessionException;
    /**
     * Failure recorded by setCredentials; null means isValid reports true.
     */
    private Exception validationException;
    private String guestUserName;
    private Locale locale;
    private List routers;
    /**
     * Group names filled once by getGroups, with LDAP names reduced to their CN.
     */
    private Set groupSet;
    /**
     * Verified user, set by getUserObject(Session); once non-null it is returned without verifying
     * again.
     */
    private User xUserObject;
    private boolean isLDAP;
    /**
     * Null until setIsGuest is called; while it is null, isGuest compares rawUserId with
     * guestUserName instead.
     */
    private Boolean isGuestFlag = null;
    private Realm userRealm;
    /**
     * Bytes of the session saved by setCredentials; they stay null if setCredentials failed before
     * the save step.
     */
    private byte[] serializedSession = null;
    private boolean serverSSOPluginMode = false;
    private boolean containerJAASMode = false;
    //	--------------------------------------------------
    //	Baked Members for JAAS Mode
    //	--------------------------------------------------
    private UserContext userContext = null;
    private LoginContext loginContext = null;
    //	--------------------------------------------------
    //	Protected Members
    //	--------------------------------------------------
    protected Map threadMap = MapUtils.synchronizedMap(new LRUMap(10));
    //	--------------------------------------------------
    //  Public Constants
    //	--------------------------------------------------
    public static final String USER_CREDENTIALS_KEY = "global.userCredentials";

    //	--------------------------------------------------
    //	Static Members
    //	--------------------------------------------------
    public static WcmServerCredentials getCurrent(WcmDataStore ds) {
        // Reads the credentials through the data store's own accessor, while setCurrent writes
        // them under USER_CREDENTIALS_KEY.
        return ds.getServerCredentials();
    }

    public static void setCurrent(WcmDataStore ds, WcmServerCredentials sc)
            throws Exception {
        ds.setValue(USER_CREDENTIALS_KEY, sc);
    }

    //	--------------------------------------------------
    //	Constructors and Initialization
    //	--------------------------------------------------
    public WcmServerCredentials(WcmDataStore ds, String appId, String user,
            String password, String domain) throws Exception {
        // Every constructor resets state first and then records the credentials; verify defaults
        // to true where no flag is passed, and appId to DEFAULT_APP_NAME where none is taken.
        initialize(ds);
        setCredentials(appId, user, password, true);
    }

    public WcmServerCredentials(WcmDataStore ds, String appId, String user,
            String password) throws Exception {
        initialize(ds);
        setCredentials(appId, user, password, true);
    }

    public WcmServerCredentials(WcmDataStore ds, String user, String password)
            throws Exception {
        initialize(ds);
        setCredentials(DEFAULT_APP_NAME, user, password, true);
    }
    
    public WcmServerCredentials(WcmDataStore ds, String appId, String user,
            String password, boolean verify) throws Exception {
        initialize(ds);
        setCredentials(appId, user, password, verify);
    }

    //======================================================
    //  Constructor for Container-Managed JAAS Mode.
    //	--------------------------------------------------
    //  Container-Managed JAAS Mode largely links the user
    //  ID and password to a session instantiated outside
    //  the toolkit.
    //	--------------------------------------------------
    public WcmServerCredentials(WcmDataStore ds, String appId, String user,
            String password, boolean verify, boolean containerJAASMode)
            throws Exception {
        //	--------------------------------------------------
        //  Set the container JAAS flag.  This must happen 
        //  before setCredentials is invoked, which reads it.
        //	--------------------------------------------------
        this.containerJAASMode = containerJAASMode;
        initialize(ds);
        setCredentials(appId, user, password, verify);
    }

    public WcmServerCredentials(WcmDataStore ds, String user, String password,
            boolean verify) throws Exception {
        initialize(ds);
        setCredentials(DEFAULT_APP_NAME, user, password, verify);
    }

    protected WcmServerCredentials() throws Exception {
        // Always throws, so instances come only from the constructors that take a data store.
        throw new WcmException(
                "toolkit.WcmServerCredentials.invalidConstructor",
                "This constructor is cannot be used, and is not implemented.");
    }

    protected void initialize(WcmDataStore ds) throws Exception {
        this.vwSession = null;
        this.vwSessionException = null;
        this.userId = null;
        this.validationException = null;
        this.locale = null;
        // routers starts empty, so addRouter must be called before getVWSession() has any
        // connection point to try.
        this.routers = new ArrayList();
    }

    //	--------------------------------------------------
    //	Localization Logistics
    //	--------------------------------------------------
    public void setLocale(Locale pLocale) {
        // A null locale is ignored and the earlier one is kept.
        if (pLocale != null) {
            this.locale = pLocale;
        }
    }

    public boolean isUsingLDAP() {
        return this.isLDAP;
    }

    //======================================================
    //  isContainerJAASMode
    //	--------------------------------------------------
    //  Returns true if these credentials were created in 
    //  Container Managed JAAS mode.
    //  
    //  N. B. Container-Managed JAAS Mode largely links the user
    //  ID and password to a session instantiated outside
    //  the toolkit.
    //	--------------------------------------------------
    public boolean isContainerJAASMode() {
        return this.containerJAASMode;
    }

    //	--------------------------------------------------
    //	VWSession Logistics
    //	--------------------------------------------------
    public VWSession getVWSession(String routerURL) {
        // Logon is attempted only when there is neither a session nor a recorded failure; after
        // one failure every later call returns null until vwSessionException is cleared, as
        // getVWSession() does before each router.
        if (this.vwSessionException == null && this.vwSession == null) {
            VWSession newSession = new VWSession();
            // The bootstrap URI comes from the current thread's Session, so getSession must
            // succeed before any logon can happen.
            newSession
                    .setBootstrapCEURI(Configuration.NormalizeCEURI(this
                            .getSession().getRemoteServerUrl()));
            this.vwSession = newSession;
            try {
                // In container JAAS mode the logon passes only the router URL; otherwise rawUserId
                // and the password decoded from the session token are sent.
                if (this.containerJAASMode) {
                    this.vwSession.logon(routerURL);
                } else {
                    this.vwSession.logon(this.rawUserId, this.getPassword(),
                            routerURL);
                }
                vwSession.setDefaultWebApplication(1);
            } catch (VWException vwe) {
                this.vwSessionException = vwe;
                // On failure the half-built session is dropped and the exception is kept for
                // getVWSessionError.
                this.vwSession = null;
            }
        }
        return this.vwSession;
    }

    public void addRouter(String pRouterInfo) {
        this.routers.add(pRouterInfo);
    }

    public VWSession getVWSession() throws Exception {
        // tried records whether any non-empty router entry was attempted, which separates "every
        // router failed" from "no routers configured".
        boolean tried = false;
        if (this.vwSession == null) {
            Iterator e = this.routers.iterator();
            while (this.vwSession == null && e.hasNext()) {
                String routerInfo = (String) e.next();
                if (routerInfo != null && routerInfo.length() > 0) {
                    String routerURL = "rmi://" + routerInfo;
                    // Clearing the previous failure is required because getVWSession(String) skips
                    // logon while one is recorded.
                    this.vwSessionException = null;
                    this.vwSession = this.getVWSession(routerURL);
                    if (this.vwSession == null) {
                        System.err.println("VWException - " + routerURL + ": "
                                + this.vwSessionException.toString());
                    }
                    tried = true;
                }
            }
            // The no-routers error is stored only when no usable entry existed; if every router
            // failed, the last router's exception is left in place and null is returned.
            if (!tried) {
                this.vwSessionException = new WcmException(
                        "toolkit.WcmServerCredentials.noRoutersDefined",
                        "No Process Engine connection points are defined in WcmServerCredentials.");
            }
        }
        return this.vwSession;
    }

    //	--------------------------------------------------
    //	Session Logistics
    //	--------------------------------------------------
    public Session getSession() {
        // Sessions are cached by thread name, so each thread works on its own deserialized copy;
        // the LRU map keeps at most 10 entries and evicts the least recently used one.
        String key = Thread.currentThread().getName();
        Session session = (Session) this.threadMap.get(key);
        if (session == null) {
            try {
                //	--------------------------------------------------
                //  Rebuild the session from the serialized copy
                //  saved in setCredentials.
                //	--------------------------------------------------
                session = getSerializedSession();
                if (session != null) {
                    this.threadMap.put(key, session);
                }
            } catch (Exception exc) {
                // Any failure while rebuilding the session is rethrown unchecked, so callers of
                // getSession see a RuntimeException rather than an IOException.
                throw (new RuntimeException(exc));
            }
        }
        // The stored locale is reapplied on every call, so a locale set after a session was cached
        // still takes effect.
        if (session != null && this.locale != null) {
            session.setLocale(this.locale);
        }
        return session;
    }
    
   //======================================================
    //  getUserContext()
    //	--------------------------------------------------
    //  Builds the CE UserContext once; unless in container
    //  JAAS mode, a JAAS Subject for this user is pushed
    //  onto it.
    //	--------------------------------------------------
    public UserContext getUserContext(String config) throws LoginException, IOException{
        // The context is built only once; a config passed on a later call is ignored, though the
        // locale is refreshed each time.
        if (userContext == null) {
            UserContext uc = new UserContext();
            uc.setLocale(locale);
            if (!containerJAASMode) {
            	// Without an explicit config, the JAAS configuration name is looked up for this
            	// locale and appId; if that also yields null, an empty name is used.
            	if (config == null)
            	{
            		config = WcmApiConfig.getJAASConfigurationName(locale, appId);
            	}

            if (config == null)
            {
            	config = "";
            }
            Session session = getSession();
            String providerURL = session.getRemoteServerUrl();
            // A leading five-character "cemp:" prefix is stripped before the connection is opened,
            // so "cemp:X" becomes "X".
            providerURL = providerURL.startsWith("cemp:") ? providerURL
                    .substring(5) : providerURL;
            //	--------------------------------------------------
            //  We call the static UserContext.createSubject() and then 
            //  push the Subject onto the context's stack.  
            //	--------------------------------------------------
            Subject subject = UserContext.createSubject(Factory.Connection.getConnection(providerURL), 
            		getRawUserId(), getPassword(), config);
            uc.pushSubject(subject);
            }
            userContext = uc;
        }
        if (userContext != null && locale != null) {
            userContext.setLocale(locale);
                }
        return userContext;
            }

   /**
    * Returns null until getUserContext(String) has built the context.
    */
   public UserContext getUserContext() {
        return userContext;
            }
    
    public String getCEServerURI() {
        // Reads RemoteServerUrl from this appId's configuration rather than from the live session,
        // and strips the same "cemp:" prefix.
        String remoteServerUrl = WcmApiConfig.getConfigValue(this.appId,
                "RemoteServerUrl");
        // Strip off the cemp: if present.
        if (remoteServerUrl.startsWith("cemp:")) {
            remoteServerUrl = remoteServerUrl.substring(5);
        }
        return remoteServerUrl;
        }

    //	--------------------------------------------------
    //	More Session Logistics
    //	--------------------------------------------------
    public Realm getUserRealm() {
        // Fetched once from the network object of the current thread's session and reused
        // afterwards.
        if (this.userRealm == null) {
            this.userRealm = ObjectFactory.getEntireNetwork(this.getSession())
                    .getUserRealm();
        }
        return this.userRealm;
    }

    public String getPassword() {
        // The password is held in no field; each call recovers it by decoding the session's own
        // token and reading its password entry.
        Session session = this.getSession();
        HashMap sessionMap = session.fromToken(session.getToken());
        return (String) sessionMap.get("password");
    }

    public String getUserId() {
        return userId;
    }

    public String getRawUserId() {
        return rawUserId;
    }

    public com.fentanix.wcm.api.User getUserObject() {
        // Verifies against the current thread's session only if no user object is cached yet;
        // getUser, getUserGuid and the property lookups below all go through here.
        return getUserObject(this.getSession());
    }

    public String getUser() {
        return this.getUserObject().getName();
    }

    public String getUserGuid() {
        return this.getUserObject().getId();
    }

    public String getUserShortName() {
        // The short name is cached both in this field and in DisplayNameUtil under the full name;
        // on a miss the ShortName property is read and the shared cache is seeded with it.
        if (this.userShortName == null) {
            // Try to get it from the ShortName cache first.
            try {
                String fullName = this.getUser();
                this.userShortName = DisplayNameUtil.getShortName(fullName);

                if (this.userShortName == null) {
                    this.userShortName = this.getUserObject()
                            .getPropertyStringValue("ShortName");
                    DisplayNameUtil.addShortName(fullName, this.userShortName);
                }
            } catch (Exception e) {
                // Any failure, including failed verification, falls back to userId, which may
                // already be the part before '@'.
                this.userShortName = userId;
            }
        }
        return this.userShortName;
    }

    public String getUserDistinguishedName() throws PropertyNotFoundException {
        if (this.userDistinguishedName == null) {
            // Unlike the display and short name lookups, a missing property is passed to the
            // caller rather than replaced by userId.
            this.userDistinguishedName = this.getUserObject()
                    .getPropertyStringValue("DistinguishedName");
        }
        return this.userDistinguishedName;
    }

    public String getUserDisplayName() {
        if (this.userDisplayName == null) {
            try {
                this.userDisplayName = this.getUserObject()
                        .getPropertyStringValue("DisplayName");
            } catch (Exception e) {
                this.userDisplayName = userId;
            }
        }
        return this.userDisplayName;
    }

    public String getUserDomain() {
        return this.userDomain;
    }

    public Map getUserExtraInformation() {
        // Holds a single domain entry only when the verified name contained an '@'; otherwise the
        // map is empty.
        HashMap m = new HashMap();
        if (this.userDomain != null) {
            m.put("domain", this.userDomain);
        }

        return m;
    }

    //	--------------------------------------------------
    //	Configuration Information
    //	--------------------------------------------------
    private static void setConfiguration(Locale clientLocale, String appId,
            boolean containerJAASMode, Session session) throws IOException {
        // Loads the properties for this locale, appId and JAAS mode into the session; every
        // session this class builds passes through here.
        session.setConfiguration(WcmApiConfig.getWcmApiConfigProperties(
                clientLocale, appId, containerJAASMode));
    }

    private static Session getBakedSession(Locale clientLocale, String appId,
            String userId, String password, boolean containerJAASMode)
            throws IOException {
        Session session;
        // Null user and password request a session without user credentials, as setCredentials
        // does in container JAAS mode; any other combination passes both values through.
        if (userId == null && password == null) {
            session = ObjectFactory.getSession(appId);
        } else {
            session = ObjectFactory.getSession(appId, null, userId, password);
        }
        setConfiguration(clientLocale, appId, containerJAASMode, session);
        return session;
    }

    //	--------------------------------------------------
    //	Document Model Compatibility
    //	--------------------------------------------------
    public Set getUserGroups() {
        return this.getGroups();
    }

    //	--------------------------------------------------
    //	Serialized Session Logistics
    //	--------------------------------------------------
    private void saveSerializedSession(Session session) throws IOException {
        // The session is kept only as bytes, so getSession can produce an independent copy for
        // each thread.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(session);
        oos.flush();
        this.serializedSession = baos.toByteArray();
    }

    private Session getSerializedSession() throws StreamCorruptedException,
            IOException, ClassNotFoundException {
        // Each call returns a new Session object, so changes made to one thread's copy never reach
        // another.
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                this.serializedSession));
        return (Session) ois.readObject();
    }

    //	--------------------------------------------------
    //	Credential Management
    //	--------------------------------------------------
    private void setCredentials(String appId, String user, String password,
            boolean verify) {
        //	--------------------------------------------------
        //  If we were not provided the appId, set it to the
        //  default used across all environments.
        //	--------------------------------------------------
        if (appId == null || appId.equals("")) {
            appId = DEFAULT_APP_NAME;
        }
        // A null password is sent as an empty string.
        if (password == null) {
            password = "";
        }
        // userId and rawUserId start equal; a verified name of the form user@domain later narrows
        // only userId.
        this.userId = user;
        this.rawUserId = user;
        this.appId = appId;
        Session session;
        try {
            if (this.containerJAASMode) {
                //	--------------------------------------------------
                //  We should get the session here, but we won't vet 
                //  the user ID and password, as we should take whatever 
                //  was presented the session we just got from the server.
                //	--------------------------------------------------
                session = getBakedSession(this.locale, appId, null, null, true);
            } else {
                //	--------------------------------------------------
                //  Outside container JAAS mode a user id is 
                //  required.
                //	--------------------------------------------------
                if (userId == null || userId.length() == 0) {
                    // Thrown inside the try, so like every other failure here it lands in
                    // validationException rather than reaching the constructor's caller.
                    throw new WcmException(
                            "toolkit.WcmServerCredentials.blankUserInvalid",
                            "A blank or unspecified user id is invalid.");
                }
                session = getBakedSession(this.locale, appId, userId, password,
                        false);
            }
            // With verify, the session is checked now, and a successful check also caches it for
            // this thread; without it, bad credentials surface only when the user object is first
            // needed.
            if (verify) {
                iaLogger.debug(DebugLevel.HIGH, "Authenticating the user.");
                this.getUserObject(session);
            }
            // Called from a constructor, this.locale is still null here because initialize cleared
            // it and setLocale can only run afterwards.
            if (this.locale != null) {
                session.setLocale(this.locale);
            }
            // Saving comes last, so a failure at any earlier step leaves serializedSession null.
            this.saveSerializedSession(session);
        } catch (Exception e) {
            this.validationException = e;
        }
    }

    private com.fentanix.wcm.api.User getUserObject(Session session) {
        // Validate the user.
        if (this.xUserObject == null) {
            iaLogger.debug(DebugLevel.HIGH,
                    "getUserObject is initializing, calling session.verify()");
            // verify() performs the authentication; a null result leaves xUserObject null, so the
            // next call verifies again.
            this.xUserObject = session.verify();
            if (this.xUserObject != null) {
                iaLogger.debug(DebugLevel.HIGH,
                        "Session verified and user object retrieved.");
                String verUserName = this.xUserObject.getName();
                iaLogger.debug(DebugLevel.HIGH,
                        "UserObject.getName() returned {0}", verUserName);
                // A name containing uid= or cn= is treated as a distinguished name and marks the
                // user as LDAP; group names are then reduced to their CN and never get a domain
                // suffix.
                if (verUserName.indexOf("uid=") > -1
                        || verUserName.indexOf("cn=") > -1) {
                    this.isLDAP = true;
                } else {
                    // Splits at the last '@': "a@b@c" sets userDomain to "c" and userId to "a@b",
                    // while a leading '@' leaves userId unchanged.
                    int index = verUserName.lastIndexOf("@");
                    if (index >= 0 && index <= verUserName.length()) {
                        this.userDomain = verUserName.substring(index + 1,
                                verUserName.length());
                        //	--------------------------------------------------
                        //	The verified name has the form user@domain;
                        //	the part before the '@' becomes the user id.
                        //	--------------------------------------------------
                        String tempUserId = verUserName.substring(0, index);
                        if (tempUserId != null && tempUserId.length() > 0) {
                            this.userId = tempUserId;
                        }
                    }
                    this.isLDAP = false;
                }
                // Caching the verified session for this thread lets getSession reuse it without
                // deserializing.
                this.threadMap.put(Thread.currentThread().getName(), session);
                iaLogger.debug(DebugLevel.HIGH, "isLDAP is set to {0}", String
                        .valueOf(this.isLDAP));
            }
        }
        return this.xUserObject;
    }

    //	--------------------------------------------------
    //	Authentication and Security Services
    //	--------------------------------------------------
    public static String getSessionToken(WcmDataStore ds, String appId,
            String user, String password, String domain) throws Exception {
        return getSessionToken(ds, appId, user, password);
    }

    public static String getSessionToken(WcmDataStore ds, String appId,
            String user, String password) throws Exception {
        // The shorter overloads default withPrecompensation to true.
        return getSessionToken(ds, appId, user, password, true);
    }

    public static String getSessionToken(WcmDataStore ds, String appId,
            String user, String password, boolean withPrecompensation)
            throws Exception {
        // Uses the same appId and password defaults as setCredentials, but builds a fresh session
        // on every call and makes no verify() call before producing the token.
        if (appId == null || appId.equals("")) {
            appId = DEFAULT_APP_NAME;
        }
        if (password == null) {
            password = "";
        }
        Session s = getBakedSession(ds.getClientLocale(), appId, user,
                password, false);
        return s.getToken(withPrecompensation);
    }

    public static String getTokenEncryptionMode(WcmDataStore ds, String appId)
            throws Exception {
        if (appId == null || appId.equals("")) {
            appId = DEFAULT_APP_NAME;
        }
        // The placeholder user and password serve only to build a session; only its credentials
        // protection scheme is read.
        Session s = getBakedSession(ds.getClientLocale(), appId, "dummy", "",
                false);
        return s.getCredentialsProtectionScheme();
    }

    public String getAppId() throws Exception {
        return appId;
    }

    public static HashMap decodeSessionToken(WcmDataStore ds, String token)
            throws Exception {
        // Decodes with a throwaway application id "tmp" and its configuration; the timed overload
        // below uses the caller's appId and passes the timeout on to fromToken.
        Session s = ObjectFactory.getSession("tmp");
        setConfiguration(ds.getClientLocale(), "tmp", false, s);
        return s.fromToken(token);
    }

    public static HashMap decodeSessionToken(WcmDataStore ds,
            String decodeAppId, String token, long timeout) throws Exception {
        Session s = ObjectFactory.getSession(decodeAppId);
        setConfiguration(ds.getClientLocale(), decodeAppId, false, s);
        return s.fromToken(token, timeout);
    }

    public boolean isValid() {
        // Valid means only that setCredentials recorded no exception; with verify false, the user
        // was never authenticated.
        return this.validationException == null;
    }

    public String getValidationError() {
        if (this.validationException != null) {
            // Localized message of the stored failure, or null when the credentials are valid.
            return this.validationException.getLocalizedMessage();
        }
        return null;
    }

    public Exception getValidationException() {
        return this.validationException;
    }

    public String getVWSessionError() {
        if (this.vwSessionException != null) {
            return this.vwSessionException.getLocalizedMessage();
        }
        return null;
    }

    public Exception getVWSessionException() {
        return this.vwSessionException;
    }

    //	--------------------------------------------------
    //	Group Information
    //	--------------------------------------------------
    protected Set getGroups() {
        iaLogger.debug(DebugLevel.HIGH, "Getting goups for the user.");
        // Filled once from the verified user's parent groups, so later membership changes on the
        // server are not seen.
        if (this.groupSet == null) {
            iaLogger
                    .debug(DebugLevel.HIGH,
                            "groupSet not yet populated, retrieving groups from the server...");
            Groups groups = this.getUserObject().getParentGroups();
            int len = groups.size();
            iaLogger.debug(DebugLevel.HIGH,
                    "Finished getting {0} groups from the server.", String
                            .valueOf(len));
            Set newGroupSet = Collections.synchronizedSet(new HashSet(len));
            for (int i = 0; i < len; i++) {
                Group g = (Group) groups.get(i);
                String groupName = g.getName();
                iaLogger.debug(DebugLevel.HIGH,
                        "Group.getName() returned {0}", groupName);
                if (this.isLDAP) {
                    // LDAP group names are stored as their CN only, which is the form isMemberOf
                    // compares against.
                    groupName = WcmDistinguishedNameString.getCN(groupName);
                    iaLogger
                            .debug(
                                    DebugLevel.HIGH,
                                    "isLDAP true, called getCN, and got {0} back.",
                                    groupName);
                }
                newGroupSet.add(groupName);
            }
            this.groupSet = newGroupSet;
        }
        iaLogger.debug(DebugLevel.HIGH, "Done getting groups.");
        return groupSet;
    }

    public boolean isMemberOf(String groupName) {
        // Called for its side effect of loading groupSet and, through verification, the LDAP flag
        // and domain before comparing.
        this.getGroups();
        // Outside LDAP with a known domain, the domain is appended, so "Editors" with userDomain
        // "d" is looked up as "Editors@d"; for LDAP users the bare name is compared with the
        // stored CNs.
        String fullGroupName = (this.isLDAP || this.userDomain == null) ? groupName : (new StringBuffer()
                .append(groupName)).append('@').append(this.userDomain).toString();
        return this.groupSet.contains(fullGroupName);
    }

    public boolean isMemberOf(String[] groupNames) {
        // A null or empty array gives false; otherwise the result is true at the first group the
        // user belongs to.
        if (groupNames == null) {
            return false;
        } else {
            String groupName;
            for (int i = 0; i < groupNames.length; i++) {
                groupName = groupNames[i];
                if (this.isMemberOf(groupName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean setIsGuest(boolean value) {
        // Returns the previous effective guest status, computed before the flag is overwritten;
        // from then on the explicit flag overrides the name comparison.
        boolean returnValue = this.isGuest();
        isGuestFlag = value ? Boolean.TRUE : Boolean.FALSE;
        return returnValue;
    }

    public boolean setIsSSOServerPluginMode(boolean serverSSOPluginMode) {
        // Like setIsGuest, this returns the old value; setIsSSOConfigured simply forwards here.
        boolean returnValue = this.serverSSOPluginMode;
        this.serverSSOPluginMode = serverSSOPluginMode;
        return returnValue;
    }

    public boolean setIsSSOConfigured(boolean value) {
        return this.setIsSSOServerPluginMode(value);
    }

    public boolean isGuest() {
        boolean returnValue;
        if (this.isGuestFlag != null) {
            returnValue = this.isGuestFlag.booleanValue();
        } else {
            // A user is a guest only when both names are set and match exactly, using the raw id
            // rather than the domain-stripped userId.
            returnValue = this.guestUserName != null && this.rawUserId != null
                    && this.rawUserId.equals(this.guestUserName);
        }
        return returnValue;
    }

    public void setGuestUser(String guestUserNameValue) {
        this.guestUserName = guestUserNameValue;
    }

    //	--------------------------------------------------
    //	WcmDataStoreBindingListener Management
    //	--------------------------------------------------
    public void valueBound(WcmDataStore ds, String key) {
    }

    public void valueUnbound(WcmDataStore ds, String key) {
        // Logs off when the credentials leave the data store; a logoff error is ignored, so the
        // reference is cleared either way.
        if (this.vwSession != null) {
            try {
                this.vwSession.logoff();
            } catch (VWException vwe) {
                //	--------------------------------------------------
                //  Ignore.
                //	--------------------------------------------------
            }
            this.vwSession = null;
        }
    }

   //======================================================
    //  Handler
    //	--------------------------------------------------
    //  JAAS callback handler that supplies this user's name
    //  and password, and the CE URL for WebLogic's
    //  URLCallback.
    //	--------------------------------------------------
    private class Handler implements CallbackHandler {

        /**
         * CE URL with any "cemp:" prefix removed by the constructor, handed to the URL callback.
         */
        String providerURL = null;

        public Handler(String pProviderURL) {
            providerURL = pProviderURL.startsWith("cemp:") ? pProviderURL
                    .substring(5) : pProviderURL;
        }

        /**
         * Fills name and password callbacks from the enclosing credentials and passes the URL to
         * callbacks of the class named by webLogicCallBackClassName; any other callback is left
         * untouched.
         */
        public void handle(Callback[] callbacks) {
            for (int idx = 0; idx < callbacks.length; idx++) {
                Callback cb = callbacks[idx];
                if (cb instanceof NameCallback) {
                    NameCallback nc = (NameCallback) cb;
                    nc.setName(getRawUserId());
                } else if (cb instanceof PasswordCallback) {
                    PasswordCallback pc = (PasswordCallback) cb;
                    // The password is decoded from the session token at the moment the callback
                    // runs.
                    pc.setPassword(String
                            .valueOf(getPassword()).toCharArray());
                } else if (cb.getClass().getName().equals(
                        webLogicCallBackClassName)) {
                    callWebLogicSetURL(cb);
                }
            }
        }

        private void callWebLogicSetURL(Callback callback) {
            Class webLogicCallBack = null;
            Method method = null;
            Object[] args = null;
            Class[] params = { String.class };
            try {
                // Loading the class by name means it only has to exist when such a callback is
                // actually handled; any reflection failure is rethrown as a RuntimeException.
                webLogicCallBack = Class.forName(webLogicCallBackClassName);
                method = webLogicCallBack.getMethod("setURL", params);
                args = new Object[] { providerURL };
                method.invoke(callback, args);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
    }
}
