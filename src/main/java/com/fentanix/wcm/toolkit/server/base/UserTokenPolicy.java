package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Class that represents the policy for creating, encoding, decoding, and
 * authenticating user tokens.  This implementation supports tokens that are
 * composed of a userId and password, encoded as session tokens by
 * WcmServerCredentials.
 */
public class UserTokenPolicy implements UserTokenPolicyInterface {
	private static InternalApplicationLogger iaLogger = new InternalApplicationLogger(UserTokenPolicy.class);	
	
    /* Application identifier for the application URL tokens */
    private static final String USER_TOKEN_APPID = "UserToken";
    
    protected WcmController controller;
    
    /** Data Store, from the controller */
    protected WcmDataStore dataStore;
    
    protected WcmBootstrapPrefs bootstrap;
    
    /**
     * Constructor.
     * Constructor marked public so subclasses (i.e. portal token )can access it
     * @param controller Associated Controller object.
     */
    public UserTokenPolicy(WcmController controller) {
    	// Bootstrap preferences are read once, at construction. The three-argument constructor
    	// lets the caller pass null, which makes getTokenTimeoutInterval fall back to 5 minutes.
    	initialize(controller, controller.getDataStore(), WcmConfiguration.getBootstrapPrefs());
    }

    /**
     * Alternative Constructor.
     * Constructor marked public so subclasses (i.e. portal token )can access it
     * @param controller Associated Controller object.
     */
    public UserTokenPolicy(WcmController controller, WcmDataStore dataStore) {
    	initialize(controller, dataStore, WcmConfiguration.getBootstrapPrefs());
    }
    
    /**
     * Alternative Constructor.
     * Constructor marked public so subclasses (i.e. portal token )can access it
     * @param controller Associated Controller object.
     */
    public UserTokenPolicy(WcmController controller, WcmDataStore dataStore, WcmBootstrapPrefs bootstrap) {
    	initialize(controller, dataStore, bootstrap);
    }
    
    /**
     * Every constructor funnels through here, so all three fields are set in one place.
     */
    private void initialize(WcmController controller, WcmDataStore dataStore, WcmBootstrapPrefs bootstrap) {
        this.controller = controller;
        this.dataStore = dataStore;
        this.bootstrap = bootstrap;
    }
    
    /**
     * Method that returns whether Java API app URL tokens are encrypted.
     * @param dataStore
     * @return Whether tokens are encrypted.
     * @throws Exception
     */
    private static boolean isJavaAPIEncrypted(WcmDataStore dataStore) throws Exception {
        boolean result;
        String scheme;
        
        scheme = WcmServerCredentials.getTokenEncryptionMode(dataStore, USER_TOKEN_APPID);
        // Any mode other than "CLEAR", compared case-insensitively, counts as encrypted. A null
        // mode throws NullPointerException, which isTokenEnabled catches.
        result = !scheme.equalsIgnoreCase("CLEAR");
        
        return result;
    }
    
    /**
     * Method that returns whether Java API app URL tokens are appropriately configured.
     * @param silent Whether to treat improper configuration as an error; if true, 
     *               exceptions will not be thrown.
     * @return false in container JAAS mode or if tokens are not encrypted; true otherwise.
     */
    public boolean isTokenEnabled(boolean silent) throws Exception {
        boolean result;
        
        result = false;
        
		try {
	        // This policy only supports token encryption, so return false for
	        // container JAAS mode as well.
	        result = (!controller.isContainerJAASMode() && isJavaAPIEncrypted(dataStore));
        } catch (Throwable t) {
            // When not silent, any failure is rethrown as a localized WcmException that carries
            // the original as its target. When silent, the cause is reported and false is
            // returned.
            if (!silent) {
                Locale locale = controller.getClientLocale();
                WcmException we = new WcmException(locale, "toolkit.UserTokenPolicy.tokenEnabledRequired",
                    "Token encryption support is improperly configured.  See the root cause exception trace for more details");
                we.setTargetException(t);
                
                throw we;
            }
            
			// Retrieve the target exception...
			if(t instanceof WcmException && ((WcmException)t).getTargetException() != null)
				t = ((WcmException)t).getTargetException();
			else
	            if(t instanceof InvocationTargetException && ((InvocationTargetException)t).getTargetException() != null)
				t = ((InvocationTargetException)t).getTargetException();
				
			// The report shows the unwrapped cause's class and message, written to both standard
			// output and standard error.
			StringBuffer sbuf = new StringBuffer("UserTokenPolicy: EXCEPTION\n");
			sbuf.append( "UserTokenPolicy: ");
			sbuf.append( t.getClass().getName() );
			sbuf.append("\n");
			sbuf.append( "UserTokenPolicy: " );
			sbuf.append( t.getLocalizedMessage() );
			sbuf.append("\n");
			
            System.out.print( sbuf.toString() );
            System.err.print( sbuf.toString() );			
        }
        
        return result;
    }
    
    /**
     * Method that returns the Java API Application URL token replacement value for
     * the specified user and password.
     * @param user The user ID to use for the token creation.
     * @param password Password to validate.
     * @param extraParameters Additional parameters to set in the token information.
     * @param verify Flag to indicate whether the credentials should be checked.
     * @return Token for subsequent use.
     * @throws Exception
     */
    public String getUserToken(String user, String password,
                              WcmRequestMap extraParameters, boolean verify)
        throws Exception {
        String appId, token;
        
        // extraParameters must not be null. appId is used only for verification; the token itself
        // is always encoded under USER_TOKEN_APPID.
        appId = extraParameters.getParameter("appId");
        
        if (verify) {
            WcmServerCredentials serverCredentials;
            
            serverCredentials = new WcmServerCredentials(dataStore, appId, user,
                                                         password);
            // Invalid credentials throw the validation exception, so no token is issued for them.
            if (!serverCredentials.isValid()) {
                throw serverCredentials.getValidationException();
            }
        }
        
        token = WcmServerCredentials.getSessionToken(dataStore, USER_TOKEN_APPID,
                                                     user, password, false);
        return token;
    }

    /**
     * Method that determines if there is a user identified by the specified 
     * Application URL Token signed-in.
     * @param userToken Application URL Token generated via getUserToken method.
     * @return true if token could be decoded and is valid for the signed
     *              in walker.
     */
    public boolean isSignedIn(String userToken) {
        boolean value;
        int timeoutSeconds;
        
        value = false;
        // Passed to the decoder as the token lifetime in seconds.
        timeoutSeconds = getTokenTimeoutInterval();
        
        try {
            HashMap map;
            String userId, password;
    
            map = WcmServerCredentials.decodeSessionToken(dataStore, USER_TOKEN_APPID,
                                                          userToken, timeoutSeconds);
            userId = (String)map.get("userid");
            password = (String)map.get("password");
            value = isSignedIn(userId, password);
        } catch (Exception e) {
            value = false;
			iaLogger.debug( DebugLevel.HIGH , "Exception caught while decoding the user token." );
			iaLogger.debug( DebugLevel.HIGH , e );
        }
        
        return value;
    }
    
    private boolean isSignedIn(String userId, String password) {
        boolean value;
        WcmServerCredentials sc;
        String rawUserId;
        
        sc = WcmServerCredentials.getCurrent(dataStore);
        rawUserId = (sc != null) ? sc.getRawUserId() : null;
        
		iaLogger.debug( DebugLevel.HIGH , "Comparing incoming user token user {0} to the current authenticated user {1}", userId, rawUserId );
        
        // A null sc short-circuits before rawUserId is dereferenced. The user ID is compared
        // case-insensitively and the password case-sensitively.
        value = (sc != null &&
                    rawUserId.equalsIgnoreCase(userId) &&
                    sc.getPassword().equals(password));
        
        return value;
    }
    
    /**
     * Sets credentials from an Application URL Token.  This method decodes the 
     * userId and password stored within the encoded token and uses the sign in
     * policy to authenticate them.
     * @param userToken Token.
     * @param useAll Not used by this policy.
     * @return userId.
     */
    public String setCredentials(String userToken, boolean useAll) throws Exception {
		String result = null;
		int timeoutSeconds;
		
		timeoutSeconds = getTokenTimeoutInterval();
		
		// Unlike isSignedIn, a decoding failure here propagates to the caller.
		HashMap map = WcmServerCredentials.decodeSessionToken(dataStore,
				USER_TOKEN_APPID, userToken, timeoutSeconds);
		WcmRequestMap extraParams = new WcmRequestMap();
        String userId = "";
        String password = "";
		// Keys other than userid and password pass through to the sign-in policy as extra
		// parameters. A missing userid or password stays an empty string.
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			String value = (String) map.get(key);
			if (key.equals("userid")) {
                userId = value;
			} else if (key.equals("password")) {
                password = value;
			} else {
				extraParams.put(key, value);
			}
		}
		
		iaLogger.debug( DebugLevel.HIGH , "Signing in from user token as user {0}", userId );
        
        result = controller.getSignInPolicy().setCredentials(userId, password, extraParams);
        
		return result;
	}
    
    /**
     * Gets the WCM Token Alive Timeout Interval, in minutes, which controls the duration of time
     * that a WCM Token remains alive before expiring.
     * 
     * @return seconds The timeout interval in seconds
     */
    public int getTokenTimeoutInterval()
    {
    	// A bootstrap interval of 20 minutes gives 1200 seconds. Unlike InternalTokenPolicy, an
    	// exception from the bootstrap preferences propagates to the caller.
    	int returnValue = 5*60; // default of 5 minutes
    	
    	if(bootstrap != null)
    	{
    		returnValue = bootstrap.getTokenTimeoutInterval() * 60;
    	}
    	
    	return returnValue;
    }
  }
