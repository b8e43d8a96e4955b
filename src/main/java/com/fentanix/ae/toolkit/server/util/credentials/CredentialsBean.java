package com.fentanix.ae.toolkit.server.util.credentials;

import java.io.IOException;
import java.util.Map;

/**
 * This interface stores the credentials for the current request.
 */
public interface CredentialsBean
{
	// Keys identifying the perimeter challenge, container JAAS and server plugin modes.
	final String PERIMETER_CHALLENGE_MODE_KEY="e50aa123-3df2-4c56-949a-a6964560193c";
	/**
	 * Interface fields are implicitly public static final. The three mode keys must stay distinct
	 * so the modes can be told apart.
	 */
	final String CONTAINER_JAAS_MODE_KEY="a15e6584-cd9d-4125-8e49-95f4cee6a6a4";
	final String SERVER_PLUGIN_MODE_KEY="4e927148-38b4-4bcd-b146-487834a22984";

    /**
     * This method stores the user credentials.
     * 
     * @param userId             The user's name or short name.
     * @param password           The user's password.
     * @param userPrincipalName  The user's fully qualified name, or null if unavailable.
     * @param extraParameters    Additional parameters map (may be null).
     * @param encrypt            Whether to encrypt the credentials.
     * 
     * @throws IOException       If the credentials could not be stashed away.
     */
	public void setCredentials(String userId,String password,String userPrincipalName,Map extraParameters,boolean encrypt) throws IOException;

    /**
     * This method determines if credentials need to be passed.
     * 
     * @return			  True if credentials need to be passed, else False.
     */
    public boolean credentialsRequired();
}
