package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

public final class Configuration implements Serializable
{
    /**
     * Constructor taking an InputStream.  This InputStream presumably
     * reads from a per-connection configuration provided to createSession.
     */
    protected Configuration(InputStream configStream)
    {
        if (logger.isDebugEnabled())
            logger.debug("Reading configuration from InputStream: "+configStream);
                
        try
        {
            this.propMap = Util.
                resourceBundleToHashMap(new PropertyResourceBundle(configStream), true);

            if (logger.isDebugEnabled())
                logger.debug("Configuration: "+propMap);
        }
        catch (IOException ie)
        {
            ExceptionUtil.logCatch(ie);
            Locale locale = Locale.getDefault();
            throw ExceptionUtil.badConfigStream(ie,locale);
        }
    }
    
    /**
     * Constructor taking a Basename and a Locale.  The Configuration
     * class attempts to find and read a property file which is a 
     * PropertyResourceBundle with a name which is the given Basename
     * with ".properties" concatenated.
     * <p>
     * A predefined search order is attempted.  This search order is:
     * 1) Check for a Java Property filenet.wcmapiconfig.  If it is set
     *    and names a file, use that file.  Be sure to include any
     *    extension (such as .properties) that the file has.
     * 2) Check the user.home directory.
     * 3) Check the user.dir directory.
     * 4) Check the java.home directory.
     * 5) Probe the classpath via ResourceBundle.getBundle.  The classpath
     *    starts with the classloader of Configuration, changes to the
     *    system classloader, then to the ContextClassLoader of the current
     *    Thread, then to the classloaders of the classes in the current
     *    stack trace.
     */
    protected Configuration(String basename, Locale locale)
    {
        String fullName = basename+".properties";
            
        if (logger.isDebugEnabled())
            logger.debug("Reading configuration as ResourceBundle: "+fullName);

        InputStream pFile = lookInFixedListOfPlaces(fullName);

        ResourceBundle rb = null;

        if (pFile != null)
        {
            try
            {
                rb = new PropertyResourceBundle(pFile);

                pFile.close();
            }
            catch (IOException ie)
            {
                ExceptionUtil.logCatch(ie);
                try { pFile.close(); }
                catch (IOException ce) {ExceptionUtil.logIgnore(ce);}
                throw ExceptionUtil.badConfigStream(ie,locale);
            }
        }
        else
        {                           // No, search the classpath
            rb = findBundleOnClasspath(basename);
        }
            
        if (rb == null)
            throw ExceptionUtil.badConfigFinding(fullName,locale);

        this.propMap = Util.resourceBundleToHashMap(rb, true);

        if (logger.isDebugEnabled())
            logger.debug("Configuration: "+propMap);
    }
    
    //
    // ** Helper to get at the classes of the current stack.
    //

    private static final class TrivialSecurityManagerSubclass
        extends SecurityManager
    {
        /**
         * Make this method public.
         */
        @Override
        public Class [] getClassContext()
        { return super.getClassContext(); }
    }

    /**
     * Search the classpath for a ResourceBundle.
     */
    private ResourceBundle findBundleOnClasspath(String basename)
    {
        Set loaders = new HashSet();
        ResourceBundle rb = null;
        ClassLoader loader = null;
        
        // 1) Get this class's ClassLoader.
        
        loader = getClass().getClassLoader();            
        
        rb = findViaClassLoader(basename,loaders,loader);
        
        if (rb != null)
            return rb;
            
        // 2) Get the System ClassLoader and try again.
        
        loader = null;
        try
        {
            loader = getPrivilegedSystemClassLoader();
        }
        catch (SecurityException se) {ExceptionUtil.logIgnore(se);}
            
        rb = findViaClassLoader(basename,loaders,loader);

        if (rb != null)
            return rb;
          
        // 3) Get the context ClassLoader of this thread.
        //    Access may be refused with a SecurityException.
        
        loader = null;
        try
        {
            loader = getPrivilegedThreadClassLoader();
        }
        catch (SecurityException se) {ExceptionUtil.logIgnore(se);}
            
        rb = findViaClassLoader(basename,loaders,loader);

        if (rb != null)             // Found it
            return rb;
              
        // 4) Get the classloaders of everything in the current stack.

        loader = null;
        try
        {
            // Keep the security manager in the smallest possible scope.
            TrivialSecurityManagerSubclass tsms = new TrivialSecurityManagerSubclass();
                
            Class [] classes = tsms.getClassContext();

            for (int i=0; i < classes.length; i++)
            {
                Class cls = classes[i];
                loader =  null;     // Allow continue and safe cleanup

                try { loader = getPrivilegedClassLoader(cls); }
                catch (SecurityException se) {ExceptionUtil.logIgnore(se);}

                rb = findViaClassLoader(basename,loaders,loader);

                if (rb != null)
                    return rb;
            }
        }
        catch (SecurityException se)    // No permission, could be either place
        {ExceptionUtil.logIgnore(se);}

        return null;             // Ultimate failure
    }

    /**
     * Get the System ClassLoader.
     */
    private static final ClassLoader getPrivilegedSystemClassLoader()
    {
        Object o =
            AccessController.doPrivileged(
    new PrivilegedAction()
    {
        public Object run()
        {
            return ClassLoader.getSystemClassLoader();
        }
    });

        return (ClassLoader)o;
    }

    /**
     * Get the Thread's ClassLoader.
     */
    private static final ClassLoader getPrivilegedThreadClassLoader()
    {
        Object o = 
            AccessController.doPrivileged(
    new PrivilegedAction()
    {
        public Object run()
        {
            return Thread.currentThread().getContextClassLoader();
        }
    });

        return (ClassLoader)o;
    }
        
    /**
     * Get the ClassLoader of a Class.  This could be
     * null (e.g. bootstrap class); a null loader is skipped.
     */
    private static final ClassLoader getPrivilegedClassLoader(final Class cls)
    {
        Object o = 
            AccessController.doPrivileged(
    new PrivilegedAction()
    {
        public Object run()
        {
            return cls.getClassLoader();
        }
    });

        return (ClassLoader)o;
    }

    /**
     * Try to use one ClassLoader to find the resource bundle.
     * Loaders already tried are skipped.
     */
    private ResourceBundle findViaClassLoader(String basename,
                                              Set loaders,
                                              ClassLoader loader)
    {
        if (loader == null)
            return null;
                
        if (loaders.contains(loader))   // Already done
            return null;

        loaders.add(loader);            // Remember this one
                
        try
        {
            ResourceBundle rb = ResourceBundle.getBundle(basename,Util.EMPTY_LOCALE,loader);

            if (logger.isDebugEnabled())
                logger.debug("Configuration classloader: "+loader);
            
            return rb;
        }
        catch (MissingResourceException mre) 
        {ExceptionUtil.logIgnore(mre);return null;}
    }
        
    //
    // ** Helpers for finding a property file.
    //

    /**
     * Look in fixed places.  This may be -Dfilenet.wcmapiconfig
     * or possibly a location in the user.home, user.dir, or java.home
     * property.
     */
    private InputStream lookInFixedListOfPlaces(String fullName)
    {
        // 1) Try -Dfilenet.wcmapiconfig.

        String fnProp = null;

        try
        { fnProp = getPrivilegedJavaProperty(JPROP_FILENET_WCMAPICONFIG); }
        catch (SecurityException se) {ExceptionUtil.logIgnore(se);}
            
        if (fnProp != null && fnProp.length() > 0)
        {
            File fnPath = new File(fnProp);

            // Give it a try, whatever's there
            try
            { return new FileInputStream(fnPath); }
            catch (Exception e) {ExceptionUtil.logIgnore(e);return null;}
        }
        
        InputStream is = null;
        
        // 2) Try user.home. 
        
        is = findInAPropertiedDirectory(fullName,JPROP_USER_HOME);
        
        if (is != null)
            return is;
           
        // 3) Try user.dir.

        is = findInAPropertiedDirectory(fullName,JPROP_USER_DIR);

        if (is != null)
            return is;
            
        // 4) Try java.home.  

        is = findInAPropertiedDirectory(fullName,JPROP_JAVA_HOME);

        if (is != null)
            return is;
            
        return null;
    }
    
    /**
     * Look for the file in the directory specified by the given
     * directory property.
     */
    private InputStream findInAPropertiedDirectory(String fullName,
                                                   int whichProp)

    {
        String directory = null;
        
        try
        {
            directory = getPrivilegedJavaProperty(whichProp);
        }
        catch (SecurityException se)
        {ExceptionUtil.logIgnore(se);}
            
        if (directory == null || directory.length() == 0)
            return null;

        File fullNameInThisDir = new File(directory,fullName);
            
        try
        {
            if (!fullNameInThisDir.canRead())
                return null;
            
            if (logger.isDebugEnabled())
                logger.debug("Configuration file: "+fullNameInThisDir.getAbsolutePath());

            return new FileInputStream(fullNameInThisDir);
        }
        catch (Exception e) {ExceptionUtil.logIgnore(e);return null;}
    }
    
    /**
     * Get a Java property.  We assume the caller knows that some
     * considerations are being applied to him (for example, he may
     * be an EJB).
     */
    private static final String getPrivilegedJavaProperty(int whichOne)
    {
        String propName = null;
            
        switch (whichOne)
            {
                case JPROP_FILENET_WCMAPICONFIG:
                    propName = "filenet.wcmapiconfig";
                    break;
            
                case JPROP_USER_HOME:
                    propName = "user.home";
                    break;
            
                case JPROP_USER_DIR:
                    propName = "user.dir";
                    break;
            
                case JPROP_JAVA_HOME:
                    propName = "java.home";
                    break;
                    
                default:
                    propName = null;
            }
            
        if (propName == null)
        {
            Locale locale = Locale.getDefault();
            String whichOneString = Integer.toString(whichOne);
            WcmString ws = 
                new WcmString(locale,
                              "api.configuration.gpjprop",
                              "Unrecognized internal property ID during configuration processing {0}",
                              whichOneString);
            
            throw new ConfigurationException(ws.toString());
        }

        final String fpropName = propName;
        
        Object o =
            AccessController.doPrivileged(
    new PrivilegedAction()
    {
        public Object run()
        {
            return System.getProperty(fpropName);
        }
    }
                                         );

        return (String)o;
    }
        
    private final static int JPROP_FILENET_WCMAPICONFIG = 0;
    private final static int JPROP_USER_HOME            = 1;
    private final static int JPROP_USER_DIR             = 2;
    private final static int JPROP_JAVA_HOME            = 3;
    
    /**
     * Get a property value given a name (key) and appId.
     * If the appId is null or the empty string then a global
     * property is searched for.  (If not found, this is
     * considered an error.)
     * If the appId is non-null we first locate the AppId-specific
     * key which consists of item+SEP+appID.  If not found,
     * the global key is used.
     */
    protected String getItemValue(String item, String appId,
                                  Locale locale)
    {
        item = item.toLowerCase();
        if (appId != null)
            appId = appId.toLowerCase();
        
        String pName = item;
        
        if (appId != null && appId.length() > 0)  
            pName += SEP+appId;     // Look for AppId first
        
        String value = (String)propMap.get(pName);
        
        if (value == null)          // Fall back to plain item
            value = (String)propMap.get(item);

        if (value == null)
        {                           // Not found, must be error
            if (appId == null)
                appId = "<default>";

            WcmString ws = 
                new WcmString(locale,
                              "api.configuration.getitemvalue1",
                              "No value was found for item {0}, appId {1}, in configuration file.",
                              item,appId);
            throw new ConfigurationException(ws.toString());
        }

        if (logger.isDebugEnabled())
            logger.debug("Config get: "+pName+" = "+value);

        return value;               // Normal return
    }

    /**
     * Like getItemValue, but tests the AppId-specific
     * key (if app id is non-null) and the plain key.
     * If plain key is non-null and AppId-specific key is
     * null we return 0.  If AppId-specific key is found
     * we return 1.  Otherwise we return -1, meaning no
     * config data was found.
     */
    protected int testItemValue(String item, String appId)
    {
        item = item.toLowerCase();
        if (appId != null)
            appId = appId.toLowerCase();
        
        String pName = item;
        
        if (appId != null && appId.length() > 0)  
            pName += SEP+appId;     // Look for AppId first
        
        int retval = -1;

        if (propMap.get(pName) != null)
            retval = 1;	            // Found it
        else if (propMap.get(item) != null)
            retval = 0;	            // Base item found instead
        else 
            retval = -1;            // Not found
            
        if (logger.isDebugEnabled())
            logger.debug("Config test: "+pName+" ==> "+retval);

        return retval;               // Normal return
    }
   
    private final static Logger logger = 
        Logger.getLogger(Configuration.class);
    
    private final static String SEP = "/";

    private HashMap propMap = null;
        
    private final static String RS = "RemoteServer";

    /////////////// configuration values
   
    /**
     * Name of the remote server URL config parameter.
     */
    protected final static String REMOTESERVERURL = RS+"Url";

    /**
     * Name of the remote server download URL config parameter.
     */
    protected final static String REMOTESERVERDOWNLOADURL =
        RS+"DownloadUrl";
    
    /**
     * Name of the remote server upload URL config parameter.
     */
    protected final static String REMOTESERVERUPLOADURL = 
        RS+"UploadUrl";

    /**
     * Name of the wcmapiconfig file itself.
     */
    protected final static String WCMAPICONFIGFILE = "WcmApiConfig";

    /**
     * Name of the key file for encryption/decryption of 
     * remote credentials.
     */
    protected final static String CRYPTOKEYFILE = "CryptoKeyFile";
    
    /**
     * Config param name for the protection of in-memory credentials.
     */
    protected final static String CREDENTIALSPROTECTION = "CredentialsProtection";
    
    protected final static String RPC_RETRY_COUNT = "RpcRetryCount";
    protected final static String RPC_RETRY_WAIT = "RpcRetryWait";
    protected final static String RPC_RETRY_WINDOW = "RpcRetryWindow";
    
    /**
     * Config param name for the handling of non-XML Unicode.
     */
    public final static String NON_XML_UNICODE = "NonXMLUnicode";
    
    /**
     * Config param name for the name of the local JAAS configuration.
     */
    public final static String JAAS_CONFIGURATION_NAME = "JAASConfigurationName";
    
    /**
     * Config param name for the timeout for locally-generated
     * transactions, in seconds.
     */
    public final static String TX_TIMEOUT = "TxTimeout";
    
    /**
     * Config param name for the property name containing the JNDI
     * lookup for a UserTransaction for a local (non-J2X) transaction.
     */
    public final static String TX_JNDI_KEY = "TxJndiKey";
    
    /**
     * Config param name for the property name containing the JNDI
     * lookup properties for a UserTransaction for a local (non-J2X)
     * transaction.
     */
    public final static String TX_JNDI_PROPERTIES = "TxJndiProperties";
        
    //
    // ** Serialization support
    //

    private static final long serialVersionUID = -4846791583317622778L;

    private final static String ITEM_MAP = "itemMap";
    private final static String IBMAP = "ibmap";
    
    private void writeObject(ObjectOutputStream s)
        throws IOException
    {
        Logger sl = Util.serializableLogger;
        
        if (sl.isDebugEnabled()) sl.debug("writeObject "+this);

        if (sl.isDebugEnabled())
            sl.debug("writeObject s.putFields");
        
        ObjectOutputStream.PutField pf = s.putFields();

        HashMap ibmap = new HashMap(); // Immutability Breaker MAP
        
        ibmap.put(ITEM_MAP,propMap);
        
        if (sl.isDebugEnabled())
            sl.debug("writeObject pf.put ibmap "+ibmap);
                
        pf.put(IBMAP,ibmap);

        if (sl.isDebugEnabled())
            sl.debug("writeObject s.writeFields");
        
        s.writeFields();

        if (sl.isDebugEnabled())
            sl.debug("writeObject done Configuration");
    }
    
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        Logger sl = Util.serializableLogger;
        
        if (sl.isDebugEnabled()) sl.debug("readObject "+this);

        if (sl.isDebugEnabled())
            sl.debug("readObject s.readFields");
        
        ObjectInputStream.GetField gf = s.readFields();

        if (sl.isDebugEnabled())
            sl.debug("readObject gf.get ibmap");
        
        HashMap ibmap = (HashMap)gf.get(IBMAP,null);

        if (sl.isDebugEnabled())
            sl.debug("readObject ibmap "+ibmap);
        
        propMap = new HashMap((HashMap)ibmap.get(ITEM_MAP));

        if (sl.isDebugEnabled())
            sl.debug("readObject done Configuration");
    }
    
    private static final ObjectStreamField[]    serialPersistentFields = {
        new ObjectStreamField(IBMAP, HashMap.class)};
}
