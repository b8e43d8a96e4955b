package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * Class to process the WcmApiConfig.properties file.
 */
public class WcmApiConfig {
    protected static final WcmString configNotInitialized = new WcmString(
            "toolkit.WcmApiConfig.configNotInitialized",
            "WcmApiConfig has not been initialized.  Please call initializeWcmApiConfig first, or use getWcmApiConfigProperties(Locale, ServletContext, String boolean).");
    private static final String DEFAULT_APP_NAME = "undefinedApp";
    private static final String webLogicCallBackClassName = "weblogic.security.auth.callback.URLCallback";
    private static Properties wcmApiConfigProperties = null;
    private static boolean findWcmApiConfigAttempted = false;

    /**
     * Takes ownership of the stream and closes it after loading.
     */
    private static Properties getWcmApiConfigProperties(
            InputStream inputStream, boolean containerJAASMode)
            throws IOException {
        byte[] returnBytes = null;
        Properties props = new Properties();
        new ByteArrayOutputStream();

        try {
            props.load(inputStream);
        } finally {
            inputStream.close();
        }

        return props;
    }

    /**
     * Return the application specific form of the key if it is present in the properties, otherwise the key itself.
     *
     * @param props  properties specifying the key to be used
     * @param appId  application id to be used
     * @param key    key to look up
     * @return  the key to be used in the properties
     */
    protected static String getKey(Properties props, String appId, String key) {
        // With key "jaasConfigurationName" and appId "app1", the key "jaasConfigurationName/app1"
        // is used only when the properties contain it. A null or empty appId always gives the
        // plain key.
        String appIdKey =
                appId != null &&
                appId.length() > 0 ?
                new StringBuffer().append(key).append("/").append(appId).toString() :
                null;

        if (appIdKey != null && props.containsKey(appIdKey)) {
            key = appIdKey;
        }

        return key;
    }

    /**
     * Return the key for the JAAS configuration name value in the specified properties.
     *
     * @param props  properties specifying the key to be used
     * @param appId  application id to be used
     * @return  the key for the JAAS configuration name value
     */
    protected static String getJAASConfigurationNameKey(Properties props,
            String appId) {
        return getKey(props, appId, "jaasConfigurationName");
    }

    /**
     * Return the requested value in wcmApiConfigProperties.
     *
     * @param appId  application id to be used
     * @param key    key to get specific value
     * @return  the value for the key in wcmApiConfigProperties
     */
    protected static String getConfigValue(String appId, String key) {
        // No initialization check is made here, so callers must have loaded the properties through
        // initializeWcmApiConfig first.
        key = getKey(wcmApiConfigProperties, appId, key);

        return (String) wcmApiConfigProperties.get(key);
    }

    /**
     * Return the WCM server JAAS configuration name in the specified properties.
     *
     * @param props  properties containing the JAAS configuration name
     * @param key    JAAS configuration name key
     * @return  the WCM server JAAS configuration name
     */
    protected static String getJAASConfigurationName(Properties props,
            String key) {
        String jaasConfigurationName =
                (String) props.get(key);

        // A value of "!" means no JAAS configuration name and is reported as null.
        if (jaasConfigurationName != null && jaasConfigurationName.equals("!")) {
            jaasConfigurationName = null;
        }

        return jaasConfigurationName;
    }

    /**
     * Return the WCM server JAAS configuration name in the loaded configuration properties.
     *
     * @param clientLocale  client locale
     * @param appId         application id
     * @return  the WCM server JAAS configuration name
     * @throws IOException
     *          the configuration has not been initialized
     */
    protected static String getJAASConfigurationName(Locale clientLocale,
            String appId)
            throws IOException {
        checkInitialization(clientLocale);

        String jaasConfigurationName =
                (String) wcmApiConfigProperties.get(getJAASConfigurationNameKey(
                        wcmApiConfigProperties, appId));

        if (jaasConfigurationName != null && jaasConfigurationName.equals("!")) {
            jaasConfigurationName = null;
        }

        return jaasConfigurationName;
    }

    private static void handleWcmApiConfigFound(Locale locale,
            String wcmApiConfig,
            URL wcmApiConfigURL) {
        WcmString configFound = new WcmString(locale,
                "toolkit.WcmServerCredentials.javaapiConfigFound",
                "Using Java API config file: {0}.", wcmApiConfig);

        // Writes to standard output, not to the servlet log.
        System.out.println(configFound);

        try {
            // Any read failure becomes an unchecked RuntimeException that carries only the
            // localized message.
            wcmApiConfigProperties = getWcmApiConfigProperties(wcmApiConfigURL.openStream(),
                    false);
        } catch (Exception exc) {
            throw new RuntimeException(exc.getLocalizedMessage());
        }
    }

    private static URL findWcmApiConfig(ServletContext servletContext) {
        URL url = null;

        try {
            // The search order is the web application's WEB-INF, then the class path seen by
            // WcmController's loader, then the system class path. Any Throwable is logged and
            // leaves the URL null.
            url = servletContext.getResource("/WEB-INF/WcmApiConfig.properties");
            if (url == null) {
                url = WcmController.class.getResource("/WcmApiConfig.properties");
                if (url == null) {
                    url = System.class.getResource("/WcmApiConfig.properties");
                }
            }
        } catch (Throwable exc) {
            servletContext.log("findWcmApiConfig", exc);
        }
        return url;
    }

    public static void initializeWcmApiConfig(Locale clientLocale,
            ServletContext servletContext)
            throws WcmException {
        // The flag is set only after a successful load. A missing or unreadable file throws first,
        // so the next call searches again.
        if (!findWcmApiConfigAttempted) {
            URL url = findWcmApiConfig(servletContext);

            if (url == null) {
                throw new WcmException(clientLocale,
                        "toolkit.WcmApiConfig.configNotFound",
                        "The required configuration file {0} could not be found.  Please verify its existence in /WEB-INF or the classpath.",
                        "WcmApiConfig.properties");
            } else {
                url.toString();
                handleWcmApiConfigFound(clientLocale, url.toString(), url);
            }

            findWcmApiConfigAttempted = true;
        }
    }

    public static InputStream getWcmApiConfigProperties(Locale clientLocale,
            ServletContext servletContext,
            String appId,
            boolean containerJAASMode)
            throws WcmException, IOException {
        initializeWcmApiConfig(clientLocale, servletContext);
        return getWcmApiConfigProperties(clientLocale, appId,
                containerJAASMode);
    }

    public static InputStream getWcmApiConfigProperties(Locale clientLocale,
            String appId,
            boolean containerJAASMode)
            throws IOException {

        // Works on a copy, so per-call JAAS settings never change the shared properties.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        checkInitialization(clientLocale);
        Properties tempProperties = new Properties();

        for (Iterator i = wcmApiConfigProperties.entrySet().iterator(); i.hasNext();) {
            Map.Entry mapEntry = (Map.Entry) i.next();

            tempProperties.put(mapEntry.getKey(), mapEntry.getValue());
        }

        String key = getJAASConfigurationNameKey(tempProperties, appId);
        String jaasConfigurationName = getJAASConfigurationName(tempProperties,
                key);

        // In container JAAS mode the name is replaced by "!", which readers treat as no
        // configuration name.
        if (containerJAASMode) {
            tempProperties.put(key, "!");
        } else if (jaasConfigurationName != null) {
            tempProperties.put(key, jaasConfigurationName);
        }

        // Writes in the format Properties.load reads back, with characters outside Latin-1
        // escaped. Closing a ByteArrayOutputStream has no effect, so its bytes stay available.
        tempProperties.store(byteArrayOutputStream, "");
        byteArrayOutputStream.close();

        return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
    }

    private static void checkInitialization(Locale locale) throws IOException {
        // The flag is true only after the file was found and loaded.
        if (!findWcmApiConfigAttempted) {
            throw new IOException(configNotInitialized.toString(locale));
        }
    }
}
