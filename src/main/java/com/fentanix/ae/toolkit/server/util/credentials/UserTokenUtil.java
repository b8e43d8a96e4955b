package com.fentanix.ae.toolkit.server.util.credentials;

import com.fentanix.wcm.api.CannotDetokenizeException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * This class can be used in two modes:
 * <ul>
 * <li>To create user tokens that users can then submit to the toolkit.</li>
 * <li>To "crack" user tokens that users submit to the toolkit.</li>
 * </ul>
 */
public class UserTokenUtil
{
	/**
	 * Credentials map key holding the user principal name of the verified user.
	 */
	public static final String USER_PRINCIPAL_NAME_KEY = "userPrincipalName";

	/**
	 * initialize sets at most one of these two fields. The in-memory bytes take precedence in
	 * getJavaAPISession, and with neither set the session keeps its default configuration.
	 */
	protected static byte[] wcmApiConfigBytes = null;
	protected static URL wcmApiURL = null;
	protected static boolean initialized = false;

	/**
	 * Setup the token service by reading the WcmApiConfig.properties file.
	 * Small configurations are kept in memory; larger ones are reloaded
	 * from their URL when needed.
	 * 
	 * @param application The servlet context where the properties file
	 *                    can be located.
	 */
	public static void initialize(ServletContext application)
	{
		// Any failure is swallowed, including a missing properties resource. In that case both
		// fields stay null.
		InputStream configStream = null;
		try {
			String wcmApiConfig = "/WEB-INF/WcmApiConfig.properties";
			URL configURL = application.getResource(wcmApiConfig);
			configStream = configURL.openStream();
			Properties props = new Properties();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        props.load(configStream);
	        props.store(baos,"");
	        // The size checked is that of the re-stored properties, not the raw file. Below 16384
	        // bytes they are held in memory; otherwise only the URL is kept and reopened for every
	        // session.
	        if (baos.size() < 16 * 1024) { // 16KB limit
	        	wcmApiConfigBytes = baos.toByteArray();
			}
			else if (baos.size() >= (16 * 1024)) { // 16KB limit
	        	wcmApiURL = configURL;
	        }
			baos.close();
	        configStream.close();
		}
		catch (Throwable t) { } // ...suppress errors simply because it is not critical
		finally {
			if (configStream != null) {
				try { configStream.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	 * Internal method to create a Session object for working with the WCM API.
	 * 
	 * @param appId	  The specified appId, or NULL if wanting the default.
	 * @param userId   The specified userId, or NULL if wanting the default.
	 * @param password The specified password, or NULL if wanting the default.
	 * 
	 * @return         The Session object.
	 * 
	 * @throws IOException If something goes wrong with obtaining the return value.
	 */
	static Session getJavaAPISession(String appId,String userId,String password) throws IOException
	{
		Session session;

		if (appId == null) { appId = "AEToolkitApplication"; }
		
        // With no user and no password, a "UserToken" session is created instead. If only one is
        // given, the missing one becomes an empty string.
        if (userId == null && password == null)
        	session = ObjectFactory.getSession("UserToken");
        else
        	session = ObjectFactory.getSession(appId,null,(userId != null ? userId : ""),(password != null ? password : ""));

        if (wcmApiConfigBytes != null)
            session.setConfiguration(new ByteArrayInputStream(wcmApiConfigBytes));
        else if (wcmApiURL != null)
        	session.setConfiguration(wcmApiURL.openStream());

        return session;
	}

	/**
	 * This method cracks a user token and returns the credentials it carries, after
	 * verifying them. The user principal name of the verified user is added to the
	 * returned map.
	 *
	 * @param userToken           The user token.
	 * @param timeoutSeconds      The timeout in seconds used when cracking the token.
	 * 
	 * @return                    Map containing "appid", "userid", "password" and other entries;
	 *                            or NULL if unresolvable.
	 * 
	 * @throws IOException        Something unexpected happened.
	 */
	public static Map crackUserToken(String userToken,long timeoutSeconds) throws IOException
	{
        Session session = getJavaAPISession("UserToken",null,null);

		Map credentials = null;

		try {
        	// A token that cannot be decoded gives null, as does a null result from fromToken.
        	credentials = session.fromToken(userToken,timeoutSeconds);
        	if (credentials != null) {
        		// However, account might have been disabled, so we should now make a remote call to
        		// validate before considering the credentials valid.
        		String appId = (String) credentials.get("appid");
        		String userId = (String) credentials.get("userid");
        		String password = (String) credentials.get("password");
        		// A missing or "UserToken" app id is replaced before the credentials are verified.
        		if (appId == null || appId.equals("UserToken"))
        			{ appId = "AE Toolkit Application"; }
            	// Verify it against the configured repositories.
            	User user = getJavaAPISession(appId,userId,password).verify();
        		// A failed verification yields null, even though the token itself decoded.
        		if (user == null)
        			credentials = null;
        		else {
        			// Add the userPrincipalName field, falling back to the user name.
            		try {
						// The DistinguishedName is preferred. Users without that property get
						// their plain name instead.
						credentials.put(USER_PRINCIPAL_NAME_KEY,user.getPropertyStringValue("DistinguishedName"));
					}
            		catch (PropertyNotFoundException pnfe) {
            			credentials.put(USER_PRINCIPAL_NAME_KEY,user.getName());
					}
        		}
        	}
        }
        catch (CannotDetokenizeException cde) {
        	credentials = null;
        }

		return credentials;
	}

	/**
	 * This method creates a user token, which can then be passed to the crackUserToken() method.
	 *
	 * @param  appId      The appId to use, or NULL for the default.
	 * @param  userId     The user's name.
	 * @param  password   The user's password.
	 *
	 * @return            The user token.
	 * 
	 * @throws IOException If something goes wrong with obtaining the return value.
	 */
	public static String getUserToken(String appId,String userId,String password) throws IOException
	{
		// The token carries whichever credentials the session was created with, including the
		// defaults used when userId and password are both null.
		return getJavaAPISession(appId,userId,password).getToken(false);
	}
}
