/*
 * Signs a user in from a page and records the outcome. After construction, doSignInWork calls
 * signIn, which first tries to get an internal user token and put it on targetUrl as the iut
 * parameter. Failing that, it hands the credentials to the local sign-in policy or, over HTTP, to
 * a credentials request URL built from the origin values. The work counts as local when the
 * system's local IP and port equal the origin IP and port and, unless session ids are removed, the
 * request's decoded session id equals the origin session id. Outcomes are kept in fields that
 * callers read back through the getters after doSignInWork returns.
 */
package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.base.ControllerUtilities;
import com.fentanix.wcm.toolkit.server.base.InternalTokenPolicy;
import com.fentanix.wcm.toolkit.server.base.UserTokenPolicyInterface;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.servlet.WcmCredentialsServlet;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* This class is intended to abstract out the actual work of handling
* the signin processor.  This is useful if you are on a jsp page, but
* want to avoid having an intermediate sign-in processor page.
*/

public class WcmSignInProcessor
{
    private static final InternalApplicationLogger iaLogger = new InternalApplicationLogger (WcmSignInProcessor.class);

    /**
     * Supplies the system info, data store, token and sign-in policies, and client locale used by
     * every sign-in path.
     */
    protected WcmController controller;
    /**
     * The origin values are compared with the local server and session to choose the sign-in path,
     * and are passed into the remote credentials request URL.
     */
    protected String originSessionId;
    protected String encodedSessionId;
    protected String originScheme;
    protected String originIP;
    protected String originPort;
    protected String userId;
    /**
     * Stays null until a sign-in fails; it then holds the localized message of lastException.
     */
    protected String errorMessage;
    protected Exception lastException;
    /**
     * Set true only when the sign-in result is "nosession"; configure clears it but clearStatus
     * does not.
     */
    protected boolean noSession;
    /**
     * Receives the iut token parameter on the token path, and is replaced by the result of any
     * successful sign-in.
     */
    protected String targetUrl;
    /**
     * Empty with the scheme-based constructor; otherwise used as the server base for a remote
     * internal token request.
     */
    protected String targetBase;
    /**
     * When true, signIn skips the token path entirely.
     */
    protected boolean disableInternalToken;
    /**
     * Fixed in configure; when true, isSessionLocal compares only the server and ignores session
     * ids.
     */
    private boolean removeSessionId;
    protected Boolean localSession;
    /**
     * Built once in the client locale and reported as the failure whenever the sign-in result is
     * "nosession".
     */
    protected WcmException sessionInvalidException;
    /**
     * Derived from the invalid-session message length with a floor of 32; it is only stored and
     * exposed here.
     */
    protected int maxErrorLength;

	
    /**
     * Blocks construction without the values that configure needs.
     */
    private WcmSignInProcessor()
    {
    }

    /**
    * This is the constructor which should be used by the jsp page. targetBase
    * is simply the scheme/server/port portion (ie: http://server:port) of the
    * the server you wish to contact.  The assumption made by this method is
    * that the "originScheme" is the same as the targetScheme.
    */
    public WcmSignInProcessor (	WcmController c,
                                String originIPValue,
                                String originPortValue,
                                String originSessionIdValue,
                                String targetBaseValue,
                                String targetUrlValue,
                                String encodedSessionIdValue )
    {
        targetUrl = targetUrlValue;


        targetBase = targetBaseValue;

        configure (c, originIPValue, originPortValue, originSessionIdValue, ( targetBase.indexOf( "https:" ) == 0 ? "https" : "http" ), encodedSessionIdValue);
    }

    public WcmSignInProcessor (	WcmController c,
                                String originIPValue,
                                String originPortValue,
                                String originSessionIdValue,
                                String originSchemeValue,
                                String encodedSessionIdValue )
    {
        // This constructor has no target, so both values are empty strings rather than null.
        targetUrl = "";
        targetBase = "";
        configure (c, originIPValue, originPortValue, originSessionIdValue, originSchemeValue, encodedSessionIdValue);
    }

    protected void configure ( WcmController c,
                               String originIP,
                               String originPort,
                               String originSessionId,
                               String originScheme,
                               String encodedSessionId )
    {
        controller = c;
        userId = "";
        errorMessage = null;
        noSession = false;

        this.originSessionId = originSessionId;
        this.encodedSessionId = encodedSessionId;
        this.originIP = originIP;
        this.originPort = originPort;
        this.originScheme = originScheme;

        // True only when the controller utilities ask for session id removal and internal tokens
        // are enabled.
        removeSessionId = ControllerUtilities.getRemoveSessionId (c) && InternalTokenPolicy.isTokenEnabled (c, true);

    	sessionInvalidException = new WcmException(c.getClientLocale(),
            "server.WcmSignInModule.noSession", "The previous session ID was invalid.  Try again." );


        // A 48-character message keeps 48; a 20-character one is raised to 32 below.
        maxErrorLength = sessionInvalidException.getLocalizedMessage().length();

        // maxErrorLength should be 32 characters or a little longer if the
        // error message is a little longer than that
        if ( maxErrorLength < 32 )
        {
            maxErrorLength = 32;
        }

        // Skips all eight debug calls when medium debugging is off; the value lines log at the
        // higher level.
        if (iaLogger.isEnabledDebug(DebugLevel.MEDIUM))
        {
            iaLogger.debug(DebugLevel.MEDIUM, "WcmSignInProcessor constructed");
            iaLogger.debug(DebugLevel.HIGH,   "originSessionId  = {0}", this.originSessionId);
            iaLogger.debug(DebugLevel.HIGH,   "encodedSessionId = {0}", this.encodedSessionId);
            iaLogger.debug(DebugLevel.HIGH,   "originIP         = {0}", this.originIP);
            iaLogger.debug(DebugLevel.HIGH,   "originPort       = {0}", this.originPort);
            iaLogger.debug(DebugLevel.HIGH,   "originScheme     = {0}", this.originScheme);
            iaLogger.debug(DebugLevel.HIGH,   "targetBase       = {0}", this.targetBase);
            iaLogger.debug(DebugLevel.HIGH,   "targetUrl        = {0}", this.targetUrl);
        }
    }

    /**
     * Takes effect only for signIn calls made after it.
     */
    public void setDisableInternalToken( boolean value )
    {
        disableInternalToken = value;
        iaLogger.debug(DebugLevel.HIGH, "disableInternalToken set to {0}", String.valueOf( value ));
    }

	public int getMaxErrorLength()
	{
		return (maxErrorLength);
	}

	/**
	 * Returns the previous value so a caller can restore it later.
	 */
	public int setMaxErrorLength( int newValue )
	{
		int oldValue = maxErrorLength;

		maxErrorLength = newValue;

		return (oldValue);
	}

    public String getUserID ()
    {
        return userId;
    }

    public String getErrorMessage ()
    {
        return errorMessage;
    }

    public Exception getException ()
    {
        return lastException;
    }

    public boolean getNoSession()
    {
        return noSession;
    }

    public String getTargetBase()
    {
        return targetBase;
    }

    public String getTargetUrl()
    {
        return targetUrl;
    }

    /**
     * Resets only userId and errorMessage; lastException, noSession and targetUrl keep the values
     * from earlier attempts.
     */
    public void clearStatus()
    {
        userId = "";
        errorMessage = null;
    }

    /**
     * Decodes the servlet session id so it can be compared with originSessionId;
     * request.getSession() creates a session if the request has none.
     */
    public String getLocalSessionId( HttpServletRequest request )
    {
        return( URLDecoder.decode(request.getSession().getId() ));
    }

    /**
    * Do the work of handling the signin.
    */
    public boolean doSignInWork (   String userId,
                                    String password,
                                    WcmRequestMap extraParameters,
                                    HttpServletRequest request,
                                    HttpServletResponse response )
        throws Exception
    {
        // Starts true and becomes false only when signIn throws or returns "nosession".
        boolean status = true;
        String result = null;


        clearStatus();

        try
        {
            result = signIn( request, userId, password, extraParameters );
        }
        catch ( Exception exc )
        {
            result = null;
            lastException = exc;
            // userId is recorded only on failure, so getUserID returns an empty string after a
            // success.
            this.userId = userId;
            errorMessage = lastException.getLocalizedMessage();
            status = false;

            iaLogger.debug(DebugLevel.MEDIUM, "Exception in signin for user {0}", userId);
            iaLogger.debug(DebugLevel.MEDIUM, exc);
        }

        // A "nosession" result means the origin session was invalid
        if ( (result != null) && result.equals( "nosession" ) )
        {
            lastException = sessionInvalidException;
            this.userId = userId;
            errorMessage = lastException.getLocalizedMessage();
            noSession = true;
            status = false;
        }
        else
        if (result != null)
        {
            // Any non-null result other than "nosession" is taken as the URL to go to. A null
            // result with no exception leaves targetUrl unchanged and still returns true.
            targetUrl = result;

			iaLogger.debug(DebugLevel.HIGH, "Signin succeeded, setting targetUrl to {0}", result);
        }         

        return status;
    }



    /**
    * A session is local only if this server matches the origin IP address and port
    * and, unless session ids are removed, the local session id equals the origin
    * session id.
    */
    public boolean isSessionLocal( HttpServletRequest request )
        throws Exception
    {
		String localSessionId;
		boolean  returnValue;


        localSessionId = getLocalSessionId( request );

        returnValue = true;

        if ( !removeSessionId )
        {
            returnValue = isServerLocal( ) && localSessionId.equals( originSessionId );
        }
        else
        {
        	// Session ids are removed, so only the server can be compared
        	returnValue = isServerLocal( );
        }


		iaLogger.debug(DebugLevel.HIGH, "isSessionLocal - localSessionId: {0}, originSessionId: {1}",
							 localSessionId, originSessionId );
		iaLogger.debug(DebugLevel.MEDIUM, "isSessionLocal is returning {0}", String.valueOf( returnValue ));

        return( returnValue );
    }

    public boolean isServerLocal( ) throws Exception
    {
		boolean returnValue;
		// These values were fixed when the system info object was built, not read from the current
		// request.
		WcmSystem sysInfo = controller.getSystemInfo();
        String localIP = sysInfo.getLocalIP();
        String localPort = sysInfo.getLocalPort();


		// The comparison is exact string equality, so "080" against "80", or a host name against
		// an address, does not match.
		returnValue = localIP.equals( originIP ) && localPort.equals( originPort );

		if (iaLogger.isEnabledDebug(DebugLevel.HIGH))
		{
			iaLogger.debug(DebugLevel.HIGH, "isServerLocal - localIP:   {0}, remoteIP:   {1}", localIP, originIP );
			iaLogger.debug(DebugLevel.HIGH, "isServerLocal - localPort: {0}, originPort: {1}", localPort, originPort );
		}

		iaLogger.debug(DebugLevel.MEDIUM, "isServerLocal is returning {0}", String.valueOf( returnValue ));

		return( returnValue );

   }

    public String signIn( HttpServletRequest request, String userId, String password, WcmRequestMap extraParameters ) throws Exception
    {
        String result = null;

        // While internal tokens are not disabled, the token path is tried first. If it gives
        // no result, or tokens are disabled, the local or remote credential path is used.
        if ( !disableInternalToken )
        {
            result = signInViaToken( userId, password, extraParameters );
        }

        if ( result == null )
        {
            // The locality check runs only when the token path gave nothing, so it can throw here
            // even though the token path already called isServerLocal.
            if ( isSessionLocal( request ) )
            {
                result = signInLocal( userId, password, extraParameters );
            }
            else
            {
                result = signInRemote( userId, password, extraParameters );
            }
        }

        return( result );
    }

    protected String signInRemote( String userId, String password, WcmRequestMap extraParameters )
            throws Exception
    {
        String result = null;
        String credentialsRequestURL;

        iaLogger.debug(DebugLevel.HIGH, "signInRemote called for user {0}", userId);

        // The credentials and origin session details travel inside this URL to the server that
        // owns the origin session.
        credentialsRequestURL = WcmCredentialsServlet.getCredentialsRequestURL (controller.getDataStore(),
                                                           null,
                                                           this.originScheme,
                                                           this.originIP,
                                                           this.originPort,
                                                           this.originSessionId,
                                                           this.encodedSessionId,
                                                           userId,
                                                           password,
                                                           extraParameters  );

        // The response text becomes the result, which doSignInWork treats as a target URL or as
        // "nosession".
        result = WcmHTTPUtil.sendHTTPCredentialsRequest (  credentialsRequestURL );

        return( result );
    }

    protected String signInViaToken( String userId, String password, WcmRequestMap extraParameters )
            throws Exception
    {
        iaLogger.debug(DebugLevel.HIGH, "signInViaToken called for user {0}", userId);

        // Null when the token policy is disabled or no token was obtained; either way signIn falls
        // through to the credential paths.
        String userToken = getInternalToken( userId, password, extraParameters );
        String result = null;

        // Success, and a token was given
        if (userToken != null)
        {
            // Add the token to targetUrl as the iut parameter
            WcmURLBuilder ub = new WcmURLBuilder (targetUrl);

            ub.setParameter( "iut", userToken );

            // targetUrl itself is not changed here; doSignInWork stores the returned URL.
            result = ub.toString();
        }

        return( result );
    }

    private String getInternalToken( String userId, String password, WcmRequestMap extraParameters ) throws Exception
    {
        String token  = null;
        UserTokenPolicyInterface itp = controller.getInternalTokenPolicy();


        iaLogger.debug(DebugLevel.HIGH, "getInternalToken for user {0} ...", userId);

        // When tokens are disabled by the policy, no token is requested and null is returned.
        if (itp.isTokenEnabled(true))
        {
            iaLogger.debug(DebugLevel.HIGH, "getInternalToken itp.isTokenEnabled returned true");

            if (isServerLocal())
            {
                iaLogger.debug(DebugLevel.MEDIUM, "getInternalToken - local server detected, creating the token directly...");

                // On the local server the policy creates the token in process, with no HTTP round
                // trip.
                token = itp.getUserToken(userId, password, extraParameters, false);
            }
            else
            {
                iaLogger.debug(DebugLevel.MEDIUM, "getInternalToken - remote server detected, getting the token via HTTP request...");

                // The remote token request goes to targetBase, which is an empty string when the
                // scheme-based constructor was used.
                String requestUrl = WcmCredentialsServlet.getInternalTokenRequestURL(controller.getDataStore(), this.targetBase, userId, password, extraParameters);
                token = WcmHTTPUtil.sendHTTPCredentialsRequest(requestUrl);
            }
        }

        iaLogger.debug(DebugLevel.HIGH, "Internal token created: {0}" , token != null ? "yes" : "no");

        return token;
    }

    /**
    * No servlet is required, do this all locally.
    */
    public String signInLocal( String user, String password, WcmRequestMap extraParameters )
            throws Exception
    {
        iaLogger.debug(DebugLevel.HIGH, "signInLocal called for user {0}", user);

        // The policy's return value becomes the sign-in result, so a "nosession" or URL answer is
        // handled by doSignInWork just like the remote case.
        return controller.getSignInPolicy().setCredentials(user, password, extraParameters );
    }
}
