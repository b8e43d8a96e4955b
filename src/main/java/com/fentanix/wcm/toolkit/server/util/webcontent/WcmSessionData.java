package com.fentanix.wcm.toolkit.server.util.webcontent;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmRequestMap;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Maintains data needed to establish a connection to the Web Content server.
 */

public class WcmSessionData {

	protected static final String wcmApiConfig = "Workplace/WEB-INF/WcmApiConfig.properties";
	protected static final String wlsContextFactory = "weblogic.jndi.WLInitialContextFactory";
	protected static final String wasContextFactory = "com.ibm.websphere.naming.WsnInitialContextFactory";
	
	/**
	 * Set after the values below are computed. The session data seen on the first call decides
	 * the install dir and factory name for every later session, and later refreshes of
	 * wcmInitialContextFactory do not change them.
	 */
	private static boolean staticsInitialized = false;
	// these are read once, on first use, to minimize the cost of
	// getting configuration data for subsequent instances of this class.
	private static String installDir = null;
	private static String factoryName = null;

	protected static final String getPreviewURLTemplate = "/getPreview?id={OBJECT_ID}&objectType={OBJECT_TYPE}&objectStoreName={OBJECT_STORE_NAME}&siteName={SITE_NAME}";

	/**
	 * Key used to store this object instance in WcmDataStore. 
	 */
	public static final String WCM_SESSION_DATA_KEY = "global.WebContentSessionUtil.wcmSessionData";
	
	private String userId;
	private String password;
	private String appId;
	private String wcmEJBServer;
	private String wcmBaseURL;
	private String wcmInitialContextFactory;
	private String previewURL;
	boolean isWCMInstalled;
	boolean useServerTimezone;
	
	private WcmSessionData () {}

	private WcmSessionData (String userId, String password, String appId, String wcmEJBServer, String wcmBaseURL, String wcmInitialContextFactory, String workplaceBaseURL, boolean isWCMInstalled, boolean useServerTimezone)
	{
		this.userId = userId;
		this.password = password;
		this.appId = appId;
		this.wcmEJBServer = wcmEJBServer;
		this.wcmBaseURL = wcmBaseURL;
		this.wcmInitialContextFactory = wcmInitialContextFactory;
		// The preview URL is the workplace base URL joined to the getPreview template with "/".
		// The braced placeholders stay in the string as they are.
		this.previewURL = WcmStringEditor.catPathParts(workplaceBaseURL, WcmSessionData.getPreviewURLTemplate, "/");
		this.isWCMInstalled = isWCMInstalled;
		this.useServerTimezone = useServerTimezone;
	}
	
	/**
	 * Stores data needed to create web content session.
	 * @param userId user id
	 * @param password password
	 * @param extraParameters request parameters; supplies the application id
	 * @param wcmEJBServer wcm server jndi name
	 * @param wcmBaseURL web base context
	 * @param workplaceBaseURL component manager base context
	 * @param isWCMServerInstalled true if wcm installed
	 * @param useServerTimezone true if should use server's timezone
	 * @param ds data store
	 * @throws Exception
	 */
	public static void configureWcmSessionData (String userId, String password, WcmRequestMap extraParameters, String wcmEJBServer, String wcmBaseURL, String workplaceBaseURL, boolean isWCMServerInstalled, boolean useServerTimezone, WcmDataStore ds) throws Exception
	{
		configureWcmSessionData (userId, password, extraParameters, wcmEJBServer, wcmBaseURL, null, workplaceBaseURL, isWCMServerInstalled, useServerTimezone, ds);
	}
	
	/**
	 * Stores data needed to create web content session.  If non-null, fully qualified class name used
	 * as wls/was ejb context factory.
	 * @param userId user id
	 * @param password password
	 * @param extraParameters request parameters; supplies the application id
	 * @param wcmEJBServer wcm server jndi name
	 * @param wcmBaseURL web base context
	 * @param wcmInitialContextFactory fully qualifed class name
	 * @param workplaceBaseURL component manager base context
	 * @param isWCMServerInstalled true if wcm installed
	 * @param useServerTimezone true if should use server's timezone
	 * @param ds data store
	 * @throws Exception
	 */
	public static void configureWcmSessionData (String userId, String password, WcmRequestMap extraParameters, String wcmEJBServer, String wcmBaseURL, String wcmInitialContextFactory, String workplaceBaseURL, boolean isWCMServerInstalled, boolean useServerTimezone, WcmDataStore ds) throws Exception
	{
		// appId comes from the "appId" request parameter and may be null at this point.
		WcmSessionData wcmSessionData = new WcmSessionData(userId, password, extraParameters.getParameter("appId"), wcmEJBServer, wcmBaseURL, wcmInitialContextFactory, workplaceBaseURL, isWCMServerInstalled, useServerTimezone);
		ds.setValue(WCM_SESSION_DATA_KEY, wcmSessionData);
	}

	public static void refreshWcmSessionData (String wcmEJBServer, String wcmBaseURL, String baseURL, boolean isWCMServerInstalled, boolean useServerTimezone, WcmDataStore ds) throws Exception
	{
		refreshWcmSessionData (wcmEJBServer, wcmBaseURL, null, baseURL, isWCMServerInstalled, useServerTimezone, ds);
	}

	/**
	 * Refreshes data needed to create web content session.
	 * @param wcmEJBServer Web Content EJB server binding name
	 * @param wcmBaseURL Web Content base URL
	 * @param wcmInitialContextFactory fully qualified class name of the ejb context factory, or null
	 * @param baseURL Workplace context base URL
	 * @param isWCMServerInstalled true if WCM server installed
	 * @param useServerTimezone if true, use server's timezone (and not client's) for web content session
	 * @param ds data store
	 * @throws Exception
	 */
	public static void refreshWcmSessionData (String wcmEJBServer, String wcmBaseURL, String wcmInitialContextFactory, String baseURL, boolean isWCMServerInstalled, boolean useServerTimezone, WcmDataStore ds) throws Exception
	{
		// Refresh keeps the existing user id, password and appId. When nothing is stored and no
		// one is logged in, nothing is stored, and getWebContentSession will report WCM as not
		// available.
		WcmSessionData wcmsd = (WcmSessionData) ds.getValue(WCM_SESSION_DATA_KEY);
		if (wcmsd == null)
		{
			// No WCM data available.
			// Get config params from current session.
			WcmServerCredentials sc = WcmServerCredentials.getCurrent (ds);
			if (sc != null)
			{
				// credentials from currently logged in domain
				WcmSessionData wcmSessionData = new WcmSessionData(sc.getRawUserId(), sc.getPassword(), sc.getAppId(), wcmEJBServer, wcmBaseURL, wcmInitialContextFactory, baseURL, isWCMServerInstalled, useServerTimezone);
				ds.setValue(WCM_SESSION_DATA_KEY, wcmSessionData);
			}
		}
		else
		{
			// allow existing data to be partly refreshed.
			wcmsd.wcmEJBServer = wcmEJBServer;
			wcmsd.wcmBaseURL = wcmBaseURL;
			wcmsd.wcmInitialContextFactory = wcmInitialContextFactory;
			wcmsd.previewURL = WcmStringEditor.catPathParts(baseURL, WcmSessionData.getPreviewURLTemplate, "/");
			wcmsd.isWCMInstalled = isWCMServerInstalled;
			wcmsd.useServerTimezone = useServerTimezone;
		}
	}

	/**
	 * Establishes a connection to the web content server.
	 * @param controller controller for current request
	 * @return WebContentSession instance
	 * @throws Exception
	 */
	public static WebContentSession getWebContentSession (WcmController controller) throws Exception
	{
		WcmDataStore ds = controller.getDataStore ();
		WcmSessionData wcmsd = (WcmSessionData) ds.getValue(WCM_SESSION_DATA_KEY);
		if (wcmsd == null)
			throw new WcmException ("toolkit.WcmSessionData.wcmNotAvailable", "WCM configuration data is not available.");
		if (!wcmsd.isWCMInstalled)
			throw new WcmException ("toolkit.WcmSessionData.wcmNotInstalled", "WCM is not installed.");
		return configureWebContentSession (controller, wcmsd);
	}

	/**
	 * Throws unless credentials exist, WCM is installed and a session is created. A successful
	 * session is also stored in the data store for the data provider.
	 */
	private static WebContentSession configureWebContentSession (WcmController controller, WcmSessionData wcmsd) throws Exception
	{
        WcmServerCredentials sc = WcmServerCredentials.getCurrent (controller.getDataStore ());
        WebContentSession wcSession = null;
        if (sc != null && wcmsd.isWCMInstalled)
        {
            // A null appId, as when the request gave no appId parameter, is filled from the
            // credentials and kept on the stored instance for later calls.
            if (wcmsd.appId == null)
                wcmsd.appId = sc.getAppId();
            Properties wcmclientProperties = getDefaultWCMClientProperties(wcmsd);
            InputStream ris = ConfigurationUtil.getConfigFileInputStream ("wcmclient.properties", controller.getServletContext());
            if (ris != null)
            {
            	Properties risProperties = new Properties();
            	try
            	{
            		risProperties.load(ris);
            	}
            	finally
            	{
            		ris.close();
            	}
            	// Entries from wcmclient.properties override the computed defaults key by key.
            	// Defaults whose keys the file lacks are kept.
            	for (Enumeration e = risProperties.propertyNames(); e.hasMoreElements();)
            	{
            		String key = (String)e.nextElement();
            		wcmclientProperties.setProperty(key, risProperties.getProperty(key));
            	}
            }
            TimeZone tz;
            // Server time zone when configured, otherwise the client's.
            if (wcmsd.useServerTimezone)
            	tz = TimeZone.getDefault();
            else
            	tz = controller.getClientTimeZone();
            wcSession = WebContentSession.getWebContentSession (wcmsd.userId, wcmsd.password, wcmsd.appId, controller.getClientLocale(), tz, sc, getInputStream(wcmclientProperties));
            if (wcSession != null)
            	controller.getDataStore().setValue("global.WebContentDataProvider.wcmSession", wcSession);
        }
        if (wcSession == null)
        	throw new WcmException ("toolkit.WcmSessionData.wcSessionNotCreated", "WebContentSession could not be created.");
		return wcSession;
    }
	
	/**
	 * Return class name which will be used for all ejb bindings on this session.
	 * @param wcmsd web content session data
	 * @return classname used to find server specified by WcmEJBServer
	 */
	private static String getInitialContextFactoryClassname (WcmSessionData wcmsd)
	{
		String factoryName = wcmsd.wcmInitialContextFactory;
		if (factoryName == null || factoryName.length() == 0)
        {
        	try
        	{
        		Class.forName(wlsContextFactory);
        		factoryName = wlsContextFactory;
        	}
        	catch (ClassNotFoundException wlsNotFound)
        	{
            	try
            	{
            		Class.forName(wasContextFactory);
            		factoryName = wasContextFactory;
            	}
            	catch (ClassNotFoundException wasNotFound)
            	{
            	}
        	}
        }
		return factoryName;
	}

	/**
	 * The merged properties go to the session as a stream. store writes them in the format that
	 * Properties.load reads back.
	 */
	private static InputStream getInputStream (Properties properties) throws IOException
	{
		InputStream is = null;
		if (properties != null)
		{

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			properties.store(baos, null);
			is = new ByteArrayInputStream (baos.toByteArray());
			
		}
		return is;
	}

	private static Properties getDefaultWCMClientProperties (WcmSessionData wcmsd) throws Exception
	{
		Properties defaultProperties = new Properties();
		String ejbServer = wcmsd.wcmEJBServer;
		String previewURL = wcmsd.previewURL;
		synchronized (WcmSessionData.class)
		{
		if (!staticsInitialized)
		{
			if (installDir == null)
			{
				installDir = WcmConfiguration.getBootstrapPrefs().getInstallDir ();
			}
			if (factoryName == null)
				factoryName = getInitialContextFactoryClassname(wcmsd);
			staticsInitialized = true;
		}
		}
		// Derive server EJB name from base url if necessary
		if (ejbServer == null)
        {
            String wcmBaseURL = wcmsd.wcmBaseURL;
            if (wcmBaseURL != null)
            {
                URL url = new URL(wcmBaseURL);
                int port = url.getPort();
                ejbServer = "t3://" + url.getHost();
                if (port != -1)
                    ejbServer += ":" + port;
            }
        }
        // build the properties
		defaultProperties = new Properties();
        if (ejbServer != null)
            defaultProperties.setProperty("ProviderURL", ejbServer);
        // The config path is the install dir joined with
        // "Workplace/WEB-INF/WcmApiConfig.properties".
        if (installDir != null && installDir.length() > 0)
            defaultProperties.setProperty("WcmApiConfig", WcmStringEditor.catPathParts (installDir, WcmSessionData.wcmApiConfig, "/"));
        if (factoryName != null)
            defaultProperties.setProperty("InitialContextFactory", factoryName);
        // Properties rejects null values, so appId and previewURL must be non-null here or
        // NullPointerException is thrown.
        defaultProperties.setProperty("AppId", wcmsd.appId);
        defaultProperties.setProperty("PreviewServletURL", previewURL);
        
		return defaultProperties;
	}

}
