package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.Locale;

/**
 * WcmISServer is a helper object that provides access to
 * operations related to an IS server.
 *
*/
public class WcmISServer
{
//////////////////////////////////////////////////////////////////////////////
// Public static methods
//////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the name of the current IS server.
     *
     * @param dataStore The data store.
     * @return The IS server name.
     */
    public static String getCurrentServerName( WcmDataStore dataStore )
    {
        // Every caller that shares this data store reads the same fixed key. The result is null
        // when no server name was ever stored.
        return (String) dataStore.getValue( CURRENT_SERVER_NAME_KEY );
    } // getCurrentServerName

    /**
     * Sets the name of the current IS server.
     *
     * The IS server name is stored in the data store as a string value.
     *
     * @param sServerName The IS server name.
     * @param dataStore The data store.
     */
    public static void setCurrentServerName(
        String sServerName, WcmDataStore dataStore )
        throws WcmException
    {
        // Replaces any server name stored earlier. WcmISSignInPolicy reads it back through
        // getCurrentServerName on later requests.
        dataStore.setValue( CURRENT_SERVER_NAME_KEY, sServerName );
    } // setCurrentServerName

//////////////////////////////////////////////////////////////////////////////
// Public constructor
//////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs the WcmISServer object
     *
     * @param sServerName The IS server name, either domain
     *   or domain:organization.
     */
    public WcmISServer(
        String sServerName, WcmDataStore dataStore, Locale locale )
        throws WcmException
    {
        // Null and empty names are rejected first, so indexOf below never runs on null.
        if ( sServerName == null || sServerName.length() == 0 )
        {
            throw new WcmException( locale,
                "server.WcmISServer.invalidServerName",
                "Server name is empty." );
        }
        int inx = sServerName.indexOf( ":" );
        // inx <= 0 covers both "no colon" and a leading colon. The whole string becomes the domain
        // and the organization stays null, so ":org" keeps ":org" as its domain.
        if ( inx <= 0 )
        {
            m_sDomain = sServerName;
        }
        else
        {
            // The name is split at the first colon only, so "dom:org:x" gives domain "dom" and
            // organization "org:x".
            m_sDomain = sServerName.substring( 0, inx );
            m_sOrganization = sServerName.substring( inx + 1 );
            // The domain cannot be empty here because inx > 0, so this rejects a trailing colon
            // such as "dom:".
            if (m_sDomain == null || m_sDomain.length() == 0
                || m_sOrganization == null || m_sOrganization.length() == 0)
            {
                throw new WcmException( locale,
                    "server.WcmISServer.invalidServerName2",
                    "The server name should be in the forms of domain or domain:organization." );
            }
        }
        // A null data store is accepted here; getCredentials and setCredentials throw on it
        // instead.
        m_dataStore = dataStore;
    } // Constructor

//////////////////////////////////////////////////////////////////////////////
// Public methods
//////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the name of the domain.
     *
     * @return The domain name.
     */
    public String getDomain()
    {
        return m_sDomain;
    }

    /**
     * Gets the name of the organization.
     *
     * @return The organization name.
     */
    public String getOrganization()
    {
        return m_sOrganization;
    }

    /**
     * Gets the full server name
     *
     * @return domain:organization or domain (if organization is not defined)
     */
    public String getServerName()
    {
        // The organization is null when the name had no colon, so "dom" gives "dom" and "dom:org"
        // gives "dom:org".
        if ( m_sOrganization != null && m_sOrganization.length() > 0 )
        {
            return new StringBuffer(m_sDomain).append(":").append(m_sOrganization).toString();
        }
        else
        {
            return m_sDomain;
        }
    }

    /**
     * Gets the JNDI name of the IS server.
     *
     * @return domain_organization or domain (if organization is not defined)
     */
    public String getServerJNDIName()
    {
        if ( m_sOrganization != null && m_sOrganization.length() > 0 )
        {
            // Same shape as getServerName, with an underscore: "dom:org" gives "dom_org".
            return new StringBuffer(m_sDomain).append("_").append(m_sOrganization).toString();
        }
        else
        {
            return m_sDomain;
        }
    }

    /**
     * Gets the credentials to connect to the IS server.
     *
     * @return The credentials to connect to the IS server.
     */
    public WcmISServerCredentials getCredentials( Locale locale )
        throws WcmException
    {
        if ( m_dataStore == null )
        {
            throw new WcmException( locale,
                "server.WcmISServer.noDataStore",
                "No data store was supplied in constructor of WcmISServer." );
        }
        // Returns null when no credentials have been stored under this server's key.
        return (WcmISServerCredentials) m_dataStore.getValue( getCredentialKey() );
    }

    /**
     * Sets the credentials to connect to the IS server.
     *
     * @param serverCredentials The credentials to connect to the IS server.
     */
    public void setCredentials(
        WcmISServerCredentials serverCredentials, Locale locale )
        throws WcmException
    {
        if ( m_dataStore == null )
        {
            throw new WcmException( locale,
                "server.WcmISServer.noDataStore",
                "No data store was supplied in constructor of WcmISServer." );
        }
        // Credentials are keyed per domain and organization, so several servers sharing one data
        // store keep separate credentials.
        m_dataStore.setValue( getCredentialKey(), serverCredentials );
    }

//////////////////////////////////////////////////////////////////////////////
// Private methods
//////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the key to locate the server credentials in the data store
     *
     * @return _domain_organization_credential or
     *   _domain_credential (if organization is undefined)
     */
    private String getCredentialKey()
    {
        // Built once and reused, which holds because domain and organization are assigned only in
        // the constructor.
        if ( m_sCredentialKey == null )
        {
            if ( m_sOrganization != null && m_sOrganization.length() > 0 )
            {
                // "dom:org" gives "_dom_org_credential"; "dom" alone gives "_dom_credential".
                m_sCredentialKey =
                    new StringBuffer().append("_").append(m_sDomain)
                    .append("_").append(m_sOrganization)
                    .append("_").append(CREDENTIAL_SUFFIX).toString();
            }
            else
            {
                m_sCredentialKey =
                    new StringBuffer().append("_").append(m_sDomain)
                    .append("_").append(CREDENTIAL_SUFFIX).toString();
            }
        }
        return m_sCredentialKey;
    }

//////////////////////////////////////////////////////////////////////////////
// Private variables
//////////////////////////////////////////////////////////////////////////////

    private static final String CURRENT_SERVER_NAME_KEY =
        "_is_current_server_name";
    private static final String CREDENTIAL_SUFFIX = "credential";

    private String m_sDomain;
    private String m_sOrganization;

    /**
     * The data store.
     */
    private WcmDataStore m_dataStore;

    /**
     * The key of the server credentials in the data store.
     */
    private String m_sCredentialKey;

} // WcmISServer
