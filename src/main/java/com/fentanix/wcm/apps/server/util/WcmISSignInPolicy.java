package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.base.UserTokenPolicyInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmSignInPolicy;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmUi;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

public class WcmISSignInPolicy extends WcmSignInPolicy {

////////////////////////////////////////////////////////////
// Protected constructor
////////////////////////////////////////////////////////////

	/**
	 * Constructs the WcmISSignInPolicy object.
	 */
	protected WcmISSignInPolicy() {
        } // Constructor

////////////////////////////////////////////////////////////
// Public constructor
////////////////////////////////////////////////////////////

	/**
	 * Constructs the WcmISSignInPolicy object.
	 *
	 * @param c The WcmController object.
	 * @param sslProtocolValue The protocol value for the sign-in page.
	 * @param sslHostValue The host to use for SSL connections.
	 * @param guestUserValue The value that identifies guest logins.
	 * @param routerInfoValues The router info values.
	 * @param bootstrapPageValue The page used to bootstrap the workplace.
	 * @exception Exception Thrown if an error occurs during intialization.
	 */
	public WcmISSignInPolicy(
			WcmController c,
                        String sslProtocolValue, String sslHostValue,
			String guestUserValue,
                        Vector routerInfoValues, String bootstrapPageValue )
			throws Exception {
		super( c, sslProtocolValue, sslHostValue, guestUserValue,
                    routerInfoValues, bootstrapPageValue );
        } // Constructor

////////////////////////////////////////////////////////////
// Public methods
////////////////////////////////////////////////////////////

	/**
	 * Determines whether at least one user is signed in.
	 *
	 * @return true if a user is signed in.
	 */
	public boolean isSignedIn() throws Exception                
        {
            // Valid credentials are kept in the field after the first successful check, so later
            // calls skip the data store lookup.
            boolean loginGood = (( serverCredentials != null ));
            if (! loginGood )
            {
                Locale locale = controller.getClientLocale();
                String sServerName =
                    WcmISServer.getCurrentServerName( dataStore );
                // The page parameter is used only when the data store has no current server. It is
                // then stored so later requests find it there.
                if ( sServerName == null || sServerName.length() == 0 )
                {
                    // No current server in the data store; take it from the page parameter
                    sServerName = controller.getPageParameter( "isServerName" );
                    if ( sServerName == null || sServerName.length() == 0 )
                    {
                        throw new WcmException( locale,
                                "server.WcmISSignInPolicy.sessionTimeout",
                                "Workplace session has timed out.  Please login to Workplace." );
                    }
                    // This parameter name matches the one doSignIn appends to the sign-in URL.
                    WcmISServer.setCurrentServerName(
                            sServerName, controller.getDataStore() );
                }
                // The WcmISServer constructor throws unless the name has the form domain or
                // domain:organization.
                WcmISServerCredentials  sc =
                    new WcmISServer( sServerName, dataStore, locale ).getCredentials( locale );
                // Credentials that are stored but invalid count as not signed in and are not
                // cached in the field.
                loginGood = (( sc != null ) && sc.isValid());
                if ( loginGood )
                {
                    serverCredentials = sc;
                }
            }
            return( loginGood );
        } // isSignedIn

        /**
	 * Performs a page redirect to sign in the user.
	 *
	 * @param response The HTTP response to use for the redirect.
	 * @param requestedPage The page to retrieve after signing in.
	 * @return true
	 */
	public boolean doSignIn(HttpServletResponse response, String requestedPage)
			throws Exception
        {
            // A sign-in with no current server name is treated as a timed-out session.
            String sServerName = WcmISServer.getCurrentServerName( dataStore );
            if ( sServerName == null || sServerName.length() == 0 )
            {
                Locale locale = controller.getClientLocale();
                throw new WcmException( locale,
                    "server.WcmISSignInPolicy.sessionTimeout",
                    "Workplace session has timed out.  Please login to Workplace." );
            }
            // Turns off caching on the response before redirecting.
            WcmUi.setNoCache( response );
            // Carries the server name as the isServerName parameter, which isSignedIn falls back
            // to when the data store has lost it.
            String sUrl =
                new StringBuffer().append(super.getSignInURL( requestedPage ))
                    .append( "&" ).append("isServerName").append("=").append(sServerName).toString();
            response.sendRedirect( sUrl );
            return( true );
        } // doSignIn

        
	/**
	 * Exceptions from the token request propagate to the caller. Only failures inside the
	 * WcmISServerCredentials constructor are deferred.
	 */
	protected WcmISServerCredentials createISServerCredentials(
            WcmDataStore ds, WcmISServer isServer, String user, String password )
            throws Exception
        {
            UserTokenPolicyInterface utp = controller.getUserTokenPolicy();
            WcmRequestMap rMap = new WcmRequestMap();

            // Pass the application id along with the token request.
            String appId = ds.getServerCredentials().getAppId();
            rMap.put( "appId", appId );

            String token = utp.getUserToken( user, password, rMap, false );
            WcmISServerCredentials cred =
                new WcmISServerCredentials( isServer, token );
            // The user id is set even when the credentials turned out invalid.
            cred.setUserId( user );
            return( cred );
        };


//////////////////////////////////////////////////////////////////////////////
// Sign-in
//////////////////////////////////////////////////////////////////////////////

	/**
	 * Signs in the user to the current IS server.
	 *
	 * @param user The user signing in.
	 * @param password The user's password.
	 * @param extraParameters Extra parameters. Unused in this implementation.
         * @return the destination page.
         */
        public String setCredentials(String user, String password,
                WcmRequestMap extraParameters)
                        throws Exception
        {
            Exception   result = null;
            Locale locale = controller.getClientLocale();
            String sServerName =
                WcmISServer.getCurrentServerName( dataStore );
            
            // Throws when no current server name is stored, because the constructor rejects null
            // and empty names.
            WcmISServer isServer = new WcmISServer(
                sServerName, dataStore, locale );
            WcmISServerCredentials serverCredentials = isServer.getCredentials( locale );
            // Refuses a second sign-in while valid credentials exist for this server. Invalid
            // stored credentials are simply replaced.
            if ( serverCredentials != null && serverCredentials.isValid() )
            {
                throw new WcmException( locale,
                    "toolkit.WcmISController.alreadySignedIn",
                    "You are already signed in as {0}.  Please sign out first.",
                    serverCredentials.getUserId() );
            }
            // This local shadows the field, so the field is not updated here. isSignedIn picks up
            // the stored credentials on its next call.
            serverCredentials = createISServerCredentials(
                dataStore, isServer, user, password );
            if ( serverCredentials.isValid() )
            {
                // Store the credentials in the data store.
                isServer.setCredentials( serverCredentials, locale );
            }
            else
            {
                result = serverCredentials.getValidationException();
            }

            // Wraps the deferred failure as the target exception, so the original cause reaches
            // the caller.
            if ( result != null )
            {
                WcmException validationException = new WcmException(
                    "toolkit.WcmSignInPolicy.validationException", "Credentials Exception" );
                validationException.setTargetException( result );
                throw validationException;
            }
            // Reached only when the new credentials were valid and have been stored.
            return getDestinationPage();
        }

//////////////////////////////////////////////////////////////////////////////
// Private Data
//////////////////////////////////////////////////////////////////////////////

    private WcmISServerCredentials serverCredentials;
    
} // WcmISSignInPolicy
