package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.util.integration.ISRAWrapper;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmUserInformationInterface;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.Map;

/**
 * WcmISServerCredentials contains the credential information to
 * connect to a FileNet IS server.
 *
*/
public class WcmISServerCredentials implements WcmUserInformationInterface
{
//////////////////////////////////////////////////////////////////////////////
// Public constructor
//////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs the WcmISServerCredentials object.
     *
     * @param isServer The server
     *
     */
    public WcmISServerCredentials(
        WcmISServer isServer, String token )
        throws Exception
    {
        // The constructor never reports a failed connection by throwing. Any exception here,
        // including the one built for a bad check result, is kept in validationException, so
        // callers must check isValid().
        try
        {
            String sServerJNDIName =
                isServer.getServerJNDIName();
            WcmBootstrapPrefs bootstrap =
                WcmWorkplaceConfig.getBootstrapPrefs();
            String url =
                bootstrap.getIsraInterfaceServletURL();
            // israWrapper is set before the check, so getISRAWrapper returns it even when the
            // check fails. It stays null only if an earlier step threw.
            israWrapper = new ISRAWrapper(
                url, sServerJNDIName, token );
            String result = israWrapper.checkConnection();
            // Only the exact string "success" counts. Null or any other text is carried into the
            // exception message.
            if ( result == null || !result.equals("success") )
            {
                throw new WcmException(
                    "server.WcmISServerCredentials.checkConnectionFailed",
                    "Connection to IS server failed: {0}", result );
            }
        }
        catch (Exception e)
        {
            // defer the exception; it is reported through isValid() and getValidationException()
            validationException = e;
        }
    } // WcmISServerCredentials



//////////////////////////////////////////////////////////////////////////////
// WcmUserInformationInterface methods
//////////////////////////////////////////////////////////////////////////////

    public String getUserId()
    {
        return( userId );
    }

    /**
     * The next four methods give fixed answers: no extra information, no group membership, and
     * never a guest.
     */
    public Map getUserExtraInformation()
    {
        return( null );
    }

    public boolean isMemberOf(String group)
    {
        return( false );
    }

    public boolean isMemberOf(String[] groups)
    {
        return( false );
    }

    public boolean isGuest()
    {
        return( false );
    }




//////////////////////////////////////////////////////////////////////////////
// Public methods
//////////////////////////////////////////////////////////////////////////////

    public void setUserId(String userId )
    {
        this.userId = userId;
    }

    public ISRAWrapper getISRAWrapper()
    {
        return( israWrapper );
    }

    /**
     * Determines whether the found deployment info is valid.
     *
     * @return false
     */
    public boolean hasDeploymentError()
    {
        // Always false.
        return( false );
    }

    /**
     * Determines whether the credentials are valid.
     *
     * @return true if the credentials are valid.
     * @see #getValidationException
     */
    public boolean isValid()
    {
        // True only when the constructor recorded no exception.
        return( validationException == null );
    };

    /**
     * Retrieves the validation exception.
     *
     * @return The validation exception, null if there was none.
     */
    public Exception getValidationException()
    {
        return( validationException );
    };

//////////////////////////////////////////////////////////////////////////////
// Private variables
//////////////////////////////////////////////////////////////////////////////

    private Exception validationException;
    private ISRAWrapper israWrapper;

    // Data identifiying the user
    private String userId;

} // WcmISServerCredentials
