package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.SSLSignInToken;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;

/**
 * Class that allows the use of SSL tokens when accessing the WCM Controller servlet.
 */
public final class InternalTokenPolicy implements UserTokenPolicyInterface {
    /* Controller and Data Store members */
    protected WcmController controller;
    protected WcmDataStore dataStore;

    /** Place to cache an IUT used to sign in the user */
    private static final String SIGNED_IN_IUT_KEY = "global.signedInIUT";
    /** IUT from the sign in, cached to optimize URL tokens for the sign in user */
    protected String signedInIUT;
    /** Whether internal tokens are enabled, as last determined by isTokenEnabled() */
    protected boolean internalTokensEnabled = false;
    
    
    /**
     * Private, so every instance is built from a controller and has its data store set.
     */
    private InternalTokenPolicy() {}
    
    /**
     * Default Constructor.
     * @param controller The associated Controller.
     * @throws Exception.
     */
    public InternalTokenPolicy(WcmController controller) throws Exception {
        this.controller = controller;
        this.dataStore = controller.getDataStore();
        // Read once here. setCredentials later stores new tokens only in the data store, so
        // isSignedIn compares against the value cached when this object was built.
        this.signedInIUT = (String)dataStore.getValue(SIGNED_IN_IUT_KEY);
    }
    
    public static boolean isTokenEnabled(WcmController controller, boolean silent)
    {
    	boolean internalTokensEnabled = true;
        
    	// Controller preferences win for a ConfigurableController. Other controllers use the
    	// "internalTokensEnabled" init parameter, which defaults to true when absent.
    	if (controller instanceof ConfigurableController)
    	{
    		ConfigurableController cc = (ConfigurableController)controller;
    		
    		internalTokensEnabled = cc.getControllerPrefs().getInternalTokensEnabled();
    	}
    	else
    	{
    		String paramName = "internalTokensEnabled";
        	
        	internalTokensEnabled = ControllerUtilities.getInitParameterBoolean(controller, paramName, internalTokensEnabled);
    	}
    	
    	return internalTokensEnabled;    	
    }
    
    /**
     * Method that returns whether the policy represents a working user token policy.
     * @param silent Flag to indicate whether exceptions should be thrown to indicate 
     *                 mis-configuration.
     * @return True if internal tokens are enabled for the controller; false otherwise.
     */
    public boolean isTokenEnabled(boolean silent) {
    	// Also records the result in the field, as a side effect of every check.
    	internalTokensEnabled = isTokenEnabled(this.controller, silent);
    	
        return internalTokensEnabled;        
    }
    
    /**
     * Method that returns a token that can be used to authenticate subsequent API 
     * calls for the user identified by the passed in user name and password.
     * @param user The user ID to use.
     * @param password The password to use.
     * @param extraParameters Request extraParameters.
     * @param verify Whether to validate the passed in credential before returning the 
     *               requested token.
     * @return The token to be used to authenticate API calls against the content repository.
     * @throws Exception
     */
    public String getUserToken(String user, String password, 
                                WcmRequestMap extraParameters, boolean verify) throws Exception {
        // The token lifetime is given in seconds, as returned by getTokenTimeoutInterval.
        return SSLSignInToken.getToken(user, password, extraParameters, getTokenTimeoutInterval());
    }

    /**
     * Method that returns whether the user is already signed into the content
     * repository with the provided token.
     * @param userToken The token to check.
     * @return True if the user has already authenticated with this token and a call to 
     *         the setCredentials() method will not be required to re-authenticate the 
     *         user associated with the token.
     */
    public boolean isSignedIn(String userToken) {
        WcmServerCredentials sc = WcmServerCredentials.getCurrent(dataStore);
        
        // With no current credentials the user is never signed in. Otherwise the token must match
        // either the current user ID and password or the cached sign-in token.
        return (sc != null &&
                (SSLSignInToken.isUserMatch(userToken,
                                              sc.getRawUserId(), sc.getPassword()) ||
                   (signedInIUT != null && userToken.equals(signedInIUT))));
    }
    
    /**
     * Method that sets the walker credentials as directed by the passed-in user token.
     * @param userToken A user's token.
     * @param useAll Not used by this policy.
     * @return The validated user ID, or null if the token could not be authenticated.
     * @throws Exception
     */
    public String setCredentials(String userToken, boolean useAll) throws Exception {
        String result;
        
        result = SSLSignInToken.authenticate(userToken, controller.getSignInPolicy());
        // Only a token that authenticates is stored under the sign-in key, so a failed token never
        // replaces the stored one.
        if (result != null) {
            dataStore.setValue(SIGNED_IN_IUT_KEY, userToken);
        }
        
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
    	// A bootstrap interval of 10 minutes gives 600 seconds. Any Throwable while reading it,
    	// including missing bootstrap preferences, keeps the 300-second default.
    	int returnValue = 5*60; // default of 5 minutes
    	
    	try
    	{
    		WcmBootstrapPrefs bootstrap = WcmConfiguration.getBootstrapPrefs();
    		
    		returnValue = bootstrap.getTokenTimeoutInterval() * 60;
    	}
    	catch(Throwable e)
    	{
    		// use the default
    	}
    	
    	return returnValue;
    }
}
