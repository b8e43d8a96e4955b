package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;

/**
 * Interface that represents the policy for creating, encoding, decoding, and
 * authenticating user tokens.  
 */
public interface UserTokenPolicyInterface {

    /**
     * Method that returns whether the policy represents a working user token policy.
     * @param silent Flag to indicate whether exceptions should be thrown to indicate 
     *                 mis-configuration.
     * @return True if the user token policy has been configured; false otherwise.
     */
    boolean isTokenEnabled(boolean silent) throws Exception;
    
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
    String getUserToken(String user, String password, 
                        WcmRequestMap extraParameters, boolean verify)
        throws Exception;
    
    /**
     * Method that returns whether the user is already signed into the content
     * repository with the provided token.
     * @param userToken The token to check.
     * @return True if the user has already authenticated with this token and a call to 
     *         the setCredentials() method will not be required to re-authenticate the 
     *         user associated with the token.
     */
    boolean isSignedIn(String userToken);
    
    /**
     * Method that sets the walker credentials as directed by the passed-in user token.
     * @param userToken A user's token.
     * @param useAll Whether all components of the request are used when looking
     *               for the user token.
     * @return The validated user ID.
     * @throws Exception
     */
    String setCredentials(String userToken, boolean useAll) throws Exception;
    
    /**
     * Gets the WCM Token Alive Timeout Interval, which controls the duration of time
     * that a WCM Token remains alive before expiring.
     * 
     * @return seconds The timeout interval in seconds
     */
    int getTokenTimeoutInterval();
}
