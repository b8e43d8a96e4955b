package com.fentanix.wcm.apps.server.util;

import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.toolkit.server.util.WcmStringEditor;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;

import util.VWBuildInfoHelper;

/**
 * Allows for configurable applet related attributes via the applet configuration properties.
 * Use of this configuration gives the following features:
 * 1. browser specific values; for example IE specific values for certain keys can be used instead of the general values
 * 2. Allows for different values for different apps with a hierarchical lookup scheme.  For example,
 * downloadpage/archive will be returned on a query for archive param on the downloadpage.  If no value
 * is found at downloadpage/, then the global block will be searched for a value of archive - archive is a global value in this case;
 * if this search also fails, then null is returned.
 */
public class AppletConfig
{
   private static final InternalApplicationLogger iaLogger = 
    new InternalApplicationLogger(AppletConfig.class);
   
   public static final String WIDTH_PARAM = "width";
   public static final String HEIGHT_PARAM = "height";
   public static final String APPLET_NAME_PARAM = "appletName";
   public static final String APPLET_ID_PARAM = "appletId";
   public static final String CODE_PARAM = "code";
   public static final String CODEBASE_PARAM = "codebase";
   public static final String TRUSTED_PARAM = "trusted";
   public static final String JRE_PARAM = "jre";
   public static final String TYPE_PARAM = "type";
   public static final String VERSION_PARAM = "version";
   public static final String ADD_JRE_CODEBASE = "addJreCodebase";
   private static final String INTERNAL_ARCHIVE_PARAM = "archive";
   private static final String INTERNAL_ARCHIVE_VERSION_PARAM = "archiveVersion";
   /**
    * Loaded once from the applet configuration. Keys have the form "configName/key" or
    * "configName/ie/key", and a bare key belongs to the global block.
    */
   private static Properties appletConfiguration = new Properties();
   /**
    * Cache of converted archiveVersion strings, keyed by configName.
    */
   private static Properties appletArchiveVersion = new Properties();
   private static boolean appletConfigurationLoaded = false;
   /**
    * Only these keys are looked up under an "ie/" prefix when isIE is set.
    */
   private static Set ieKeys = new HashSet();
   
   static
   {
      ieKeys.add(WIDTH_PARAM);
      ieKeys.add(HEIGHT_PARAM);
      ieKeys.add(APPLET_NAME_PARAM);
      ieKeys.add(APPLET_ID_PARAM);
   }

   private static String[] keys =
   { WIDTH_PARAM, HEIGHT_PARAM, APPLET_NAME_PARAM, APPLET_ID_PARAM, INTERNAL_ARCHIVE_PARAM, INTERNAL_ARCHIVE_VERSION_PARAM, CODE_PARAM, CODEBASE_PARAM };
   private static String[] jreKeys = { JRE_PARAM, TYPE_PARAM, VERSION_PARAM, ADD_JRE_CODEBASE };
   
   // PE 3PT jar version value passing around for archiveVersion param
   private static String pe3ptJarVersion = null;
   
   // psclient jar version value passing around for archiveVersion param
   private static String psclientJarVersion = null;
   
   // jace jar version value passing around for archiveVersion
   private static String jaceVersion = "4.5.1";
   
   /**
    * Keyed by configName only. The entry built on the first call, using that call's isIE, is
    * reused for every later call with the same name.
    */
   private static Map trustedMap = Collections.synchronizedMap(new HashMap());

   /**
    * Records which jar names the trusted list contains and whether every matching "_t.jar" exists
    * under the codebase.
    */
   private static class TrustedInfo
   {
      List jarList = new ArrayList();
      boolean trustedAvailable = true;

      /**
       * A data structure to keep track of if trusted jars are available, and which
       * jars to replace in the archive list.
       * @param context
       * @param configName
       * @param isIE
       */
      public TrustedInfo(ServletContext context, String configName, boolean isIE)
      {
         iaLogger.debug(DebugLevel.MEDIUM, "Constructing TrustedInfo object for configName: {0}", configName);
         // get the code base so we know where to look for the trusted jars
         String codebase = AppletConfig.getValue(CODEBASE_PARAM, configName, isIE);
         iaLogger.debug(DebugLevel.HIGH, "Codebase for configName {0} is: {1}", configName, codebase != null ? codebase : "null");
         
         // A null or empty codebase falls back to "/download/". "./" is replaced with "/", so
         // "./download/" becomes the context path "/download/".
         if (codebase == null || codebase.length() == 0)
            codebase = "/download/";  // default codebase is download
         else
         {
            // ensure that codebase is in proper form;
            if (codebase.startsWith("./"))
               codebase = WcmStringEditor.replace(codebase, "./", "/", false);
         }
         iaLogger.debug(DebugLevel.HIGH, "Codebase for configName {0} is now: {1}", configName, codebase);

         // now add codebase to the path of the trusted jars
         String trusted = AppletConfig.getValue(TRUSTED_PARAM, configName, isIE);
         if (trusted != null)
         {
            iaLogger.debug(DebugLevel.HIGH, "Trusted jar list found for configName {0}: {1}", configName, trusted);
            // The trusted value is a comma list, and each name is trimmed. With codebase
            // "/download/", name "foo" is looked for at "/download/foo_t.jar".
            StringTokenizer st = new StringTokenizer(trusted, ",");
            while (st.hasMoreTokens())
            {
               String trustedJar = st.nextToken().trim();
               String pathToJar = new StringBuffer().append(codebase).append(trustedJar).append("_t.jar").toString();
               URL resource = null;
               // A name is recorded even when its jar is missing. One missing jar clears
               // trustedAvailable, and then none of the listed jars is swapped.
               jarList.add(trustedJar);
               try
               {
                  // check for the trusted jar
                  iaLogger.debug(DebugLevel.HIGH, "Looking for trusted jar resource at: {0}", pathToJar);
                  // getResource returns null when nothing exists at the path. A malformed path is
                  // handled the same way as a missing jar.
                  resource = context.getResource(pathToJar);
               }
               catch (MalformedURLException mue)
               {
                  iaLogger.debug(DebugLevel.MEDIUM, "MalformedURLException caught for path: {0}", pathToJar);
                  resource = null;
               }
               
               iaLogger.debug(DebugLevel.HIGH, "Trusted resource {0} {1} found", pathToJar, resource != null ? "was" : "was NOT");
               if (resource == null)
               {
                  trustedAvailable = false;
               }
            }
         }
         
         iaLogger.debug(DebugLevel.MEDIUM, "TrustedInfo for configName {0} finds that trustedAvaliable is: {1}", 
                  configName, String.valueOf(trustedAvailable));
      }
   }
   
   /**
    * Initialize the applet configuration settings with the input stream.
    * @param configuration the stream to initialize the properties with.
    * @throws Exception on IOexceptions.
    */
   public static void load(ServletContext servletContext, InputStream configuration) throws Exception
   {
      // This check runs without a lock and is repeated under the lock in loadSynched. The jar
      // versions are read outside that lock.
      if (!appletConfigurationLoaded)
      {
    	  	initializePeJarVersions(servletContext);
    	    loadSynched(configuration);
	  }
   }
   
   private static synchronized void loadSynched(InputStream configuration) throws Exception
   {
      if (!appletConfigurationLoaded)
      {
         appletConfiguration.load(configuration);
         // The loaded flag is set only after load succeeds. If reading the stream throws, the flag
         // stays false and a later call loads again.
         configuration.close();
         appletConfigurationLoaded = true;
      }
   }
   
   private static void initializePeJarVersions(ServletContext servletContext) throws Exception
   {
	   // getVWJarVersion never returns null, so after the first run this block is skipped. The
	   // jace version is read only on that same pass.
	   if (pe3ptJarVersion == null || psclientJarVersion == null)
	   {
		   pe3ptJarVersion = getVWJarVersion(servletContext, "util.VW3PTBuildStamp", "pe3pt.jar");
		   psclientJarVersion = getVWJarVersion(servletContext, "simulator.util.VWBuildStamp", "psclient.jar");
		   jaceVersion = getJarVersionfromManifest(servletContext, "jace.jar");
	   }
   }
   
   private static String getVWJarVersion(ServletContext servletContext, String className, String jarFilename)
   {
	   // This default is returned when the application has no real filesystem path or the helper
	   // gives no version. The jar is looked for at "<real path>/download/<jarFilename>".
	   String version = "4.0.0.0";
	   String basePath = servletContext.getRealPath("/");	   	  
   	if (basePath != null && basePath.length() > 0)
   	{
   		String jarFilePath = new StringBuffer(basePath).append(File.separator).append("download").append(File.separator).append(jarFilename).toString();
		   VWBuildInfoHelper  buildInfoHelper = new VWBuildInfoHelper();
		   String tmpVersion = buildInfoHelper.getJarVersion(className, jarFilePath);
		   if (tmpVersion != null && tmpVersion.length() > 0)
		   {
			   version = tmpVersion;
		   }
   	}
   	
   	return version;
   		
   }
   
   
   /* We are going to support these version tokens:
	   1. WcmBuildStamp --> replaced by 4.02.450.268.
	   2. VWBuildStamp --> replaced by 4.0.0.620.
	   3. pe3ptJarVersion --> replaced by the version read from pe3pt.jar.
	   4. psClientJarVersion --> replaced by the version read from psclient.jar.
	   5. Anything else is kept as is.
  */
   private static String convertJarVersionValues(String configArchiveVersion)
   {
	   StringBuffer jarVersionValues = new StringBuffer();
	   StringTokenizer versions = new StringTokenizer(configArchiveVersion, ",", false);
	   
	   while (versions.hasMoreTokens())
	   {	   
		   String versionExpr = versions.nextToken().trim();
		   
		   if (jarVersionValues.length() > 0)
		   {
			   jarVersionValues.append(",");		   
		   }
		   
		   if (versionExpr.equals("WcmBuildStamp"))
		   {
			   jarVersionValues.append("4.02.450.268");
		   }
		   else if (versionExpr.equals("VWBuildStamp"))
		   {
			   jarVersionValues.append("4.0.0.620");
		   }
		   else if (versionExpr.equals("pe3ptJarVersion"))
		   {
			   jarVersionValues.append(pe3ptJarVersion);
		   }
		   else if (versionExpr.equals("psClientJarVersion"))
		   {
			   jarVersionValues.append(psclientJarVersion);
		   }
		   else
		   {
			   jarVersionValues.append(versionExpr);
		   }

	   }

	   return jarVersionValues.toString();
   }
  

   
   /**
    * Read the specification version value from manifest to get the actual version number of the jace.jar file.
    * @param servletContext
    * @param jarFilename
    * @return
    * @throws Exception
    */
   private static String getJarVersionfromManifest(ServletContext servletContext, String jarFilename) throws Exception
   {
	   	   
	   String basePath = servletContext.getRealPath("/");
	   
	   // Any failure leaves "0", including a missing jar or a jar with no manifest, because the
	   // exception is swallowed. A manifest without Specification-Version yields null.
	   String jarVersion = "0";
	   
	   if (basePath != null && basePath.length() > 0)
       	{
	   		
	   		try
	   		{
	   		String jarFilePath = new StringBuffer(basePath).append(File.separator).append("download").append(File.separator).append(jarFilename).toString();
	   		
				File f = new File(jarFilePath);
			    JarFile jar = new JarFile(f);
			    try
			    {
			    Manifest manifest = jar.getManifest();
			       
			    Attributes mattr = manifest.getMainAttributes();
			    jarVersion = mattr.getValue("Specification-Version");
			    }
			    finally
			    {
			       jar.close();
			    }
	   			
	   		}
	   		// if for some reason we could not read the real value, use the default value.
	   		catch (Exception e)
	   		{	   			
	   		}	   		
       	}
	   			
	   return jarVersion;
	   
   }
   
   /**
    * Returns the jace.jar version.
    */
   public static String getJaceVersion()
   {
	   // This holds "4.5.1" until the first load replaces it with the value read from the
	   // manifest.
	   return jaceVersion;   
   }

   /**
    * Returns the value of the JRE param, which should not be subject to any conditions.
    * If this value is not defined, null should be returned.
    * @return the value of applet.cfg at the //jre location, or null.
    */
   public static String getJre()
   {
      // A null configName reads only the global block, with no parent lookup.
      return getValue(JRE_PARAM, null, false);
   }
   
   /**
    * Returns the value of the TYPE param, which should not be subject to any conditions.
    * If this value is not defined, null should be returned.
    * @return the value of applet.cfg at the //type location, or null.
    */
   public static String getAppletType()
   {
      return getValue(TYPE_PARAM, null, false);
   }
   
   /**
    * Returns the value of the VERSION param, which should not be subject to any conditions.
    * If this value is not defined, null should be returned.
    * @return the value of applet.cfg at the //version location, or null.
    */
   public static String getJreVersion()
   {
      return getValue(VERSION_PARAM, null, false);
   }
   
   /**
    * Returns the value of the ADD_JRE_CODEBASE param; it is only consulted on IE.
    * If this value is not defined, false should be returned.
    * @return the value of applet.cfg at the //addJreCodebase location, or false.
    */
   public static boolean getAddJreCodebase(String configName, boolean isIE)
   {
      boolean addJreCodebase = false;
      // The value is read only for IE. Boolean.valueOf returns true only for "true" in any case,
      // so any other text gives false.
      if (isIE)
      {
      String value = getValue(ADD_JRE_CODEBASE, configName);
         if (value != null)
         {
      addJreCodebase = Boolean.valueOf(value);
         }
      }
      
      return addJreCodebase;
   }

   /**
    * Returns the configured value for an applet, using the non-IE scope.
    * @param key the key to query, such as width, height, or archive.
    * @param configName the name of the applet configuration block to read.  Null reads the global config block.
    * @return the value of the key for the configuration name, or null if
    * no value is found
    */
   public static String getValue(String key, String configName)
   {
      return getValue(key, configName, false);
   }
   
   /**
    * Returns the value of the applet "archive" value.
    * @param servletContext used to determine if trusted jars exist, for replacing non-trusted jars in the list.
    * @param configName  the name of the applet configuration block to read.  Null reads the global config block.
    * @return the archive list for the configuration name, or the global archive list
    * if the name does not exist.
    */
   public static String getArchiveList(ServletContext servletContext, String configName)
   {
      return getArchiveList(servletContext, configName, false);
   }
   
   /**
    * Drops the last "/" segment: "a/b/c" becomes "a/b", then "a". A name without "/" gives null,
    * which means the global block.
    */
   private static String removeOnePart(String configName)
   {
      int pos = configName.lastIndexOf("/");
      if (pos >= 0)
         configName = configName.substring(0, pos);
      else
         configName = null;
      
      return configName;
   }

   /**
    * Returns the value of the applet "archive" value.  If a trusted jar exists, the "_t" is
    * added to the jar name.  Trusted jars are available if the trusted value is defined, and
    * if "codebase/trustedJar_t.jar" exists for the application.  codebase defaults to "/download/".
    * @param servletContext used to determine if trusted jars exist, for replacing non-trusted jars in the list.
    * @param configName the name of the applet configuration block to read.  Null reads the global config block.
    * @param isIE whether IE specific values should be considered.
    * @return the archive list for the configuration name, or the global archive list
    * if the name does not exist.
    */
   public static String getArchiveList(ServletContext servletContext, String configName, boolean isIE)
   {
      // With a null context, trusted jars cannot be checked, so the configured list is returned
      // unchanged.
      String archiveList = getValue(INTERNAL_ARCHIVE_PARAM, configName, isIE);
      if (archiveList != null)
      {
         if (servletContext == null)
         {
            WcmException wcme = new WcmException("server.AppletConfig.archiveNotTrustable", "Signed Trusted jars are being ignored for {0}", configName);
            iaLogger.debug(DebugLevel.LOW, "Getting archive list, with a null ServletContext value.  JRE 1.6.0_17+ unsupported.");
            iaLogger.debug(DebugLevel.LOW, wcme);
         }
         else
         {   
	           // see if we have analyzed our trusted jars yet
	           TrustedInfo ti = (TrustedInfo)trustedMap.get(configName);
	           if (ti == null)
	           {
	              // nope, so create the data structure and cache it
	              ti = new TrustedInfo(servletContext, configName, isIE);
	              trustedMap.put(configName, ti);
	           }
	           else
	           {
	              iaLogger.debug(DebugLevel.HIGH, "Using cached TrustedInfo for configName {0}", configName);
	           }
	             
	           // ti is never null here because a missing entry was created just above.
	           if (ti != null && ti.trustedAvailable)
	           {
	              for (Iterator i = ti.jarList.iterator(); i.hasNext(); )
	              {
	                 String trustedJar = (String)i.next();
	                 // Each "name.jar" becomes "name_t.jar". With trusted "foo", "foo.jar,bar.jar"
	                 // becomes "foo_t.jar,bar.jar".
	                 archiveList = WcmStringEditor.replace(archiveList, new StringBuffer().append(trustedJar).append(".jar").toString(), 
	                       new StringBuffer().append(trustedJar).append("_t.jar").toString(), true);
	              }
	           }
         }    
      }
      iaLogger.debug(DebugLevel.HIGH, "Returning archive list for configName {0}: {1}\n", configName, archiveList);
      return archiveList;
   }
   
   
   /**
    * Returns the configured archiveVersion value for an applet.
    * @param configName the name of the applet configuration block to read. Null reads the global config block.
    * @return the archiveVersion list with its version tokens converted.
    */
   public static String getArchiveVersionList(String configName)
   {
      // The converted value of a named block is cached on first use, so later calls skip both the
      // lookup and the conversion.
      String value = configName != null ? (String) appletArchiveVersion.get(configName) : null;
      if (value == null)
      {
         // never seen before, so load raw value from the applet.cfg then convert when necessary with actual version values
         String rawValue = getValue(INTERNAL_ARCHIVE_VERSION_PARAM, configName, false);
         iaLogger.debug(DebugLevel.HIGH, "Loading raw archiveVersion list for configName {0}: {1}", configName, rawValue);
         value = rawValue != null ? convertJarVersionValues(rawValue) : null;
         if (configName != null && value != null)
            appletArchiveVersion.put(configName, value);
         iaLogger.debug(DebugLevel.HIGH, "Converted archiveVersion list for configname {0} to: {1}", configName, value);
      }
      return value;
   }
   
   /**
    * Returns the configured value for an applet.
    * @param key the key to query, such as width, height, or archive.
    * @param configName the name of the applet configuration block to read.  Null reads the global config block.
    * @param isIE whether IE specific values should be considered.
    * @return the value of the key for the configuration name, or null if
    * no value is found
    */
   public static String getValue(String key, String configName, boolean isIE)
   {
      String value = getValue(key, configName, configName, isIE, false);

      iaLogger.debug(DebugLevel.HIGH, "getValue on key {0} for configName {1} returned: {2}", key, configName, value);
      return value;
   }
   
   /**
    * Returns the configured value for an applet.
    * @param key the key to query, such as width, height, or archive.
    * @param originalConfigName the configuration name the lookup started with, used for logging.
    * @param configName the name of the applet configuration block to read.  Null reads the global config block.
    * @param isIE Only consider ie/ subdirs when on IE
    * @param recurse whether this call is a lookup in a parent configuration block
    * @return the value of the key for the configuration name, or null if
    * no value is found
    */
   public static String getValue(String key, String originalConfigName, String configName, boolean isIE, boolean recurse)
   {
      String value = null;
      StringBuffer qualifiedKey = new StringBuffer();
      // Lookup order for configName "a/b", key "width" and IE is: "a/b/ie/width", "a/b/width",
      // "a/ie/width", "a/width", "ie/width", "width". The first value found wins.
      if (isIE && ieKeys.contains(key))
      {
         // certain keys (size-specific settings) may have IE specific values.
         if (configName != null)
         {
            qualifiedKey.append(configName).append("/");
         }
         
         qualifiedKey.append("ie/").append(key);
         value = appletConfiguration.getProperty(qualifiedKey.toString());
      }
      
      if (value == null)
      {
         // other keys are configName specific, on IE and NS
         qualifiedKey.setLength(0);
         if (configName != null)
         {
            qualifiedKey.append(configName).append("/");
         }
         
         qualifiedKey.append(key);
         value = appletConfiguration.getProperty(qualifiedKey.toString());
      }
      
      if (recurse && value != null)
      {
         iaLogger.debug(DebugLevel.HIGH, "Getting for key {0} for configName {1} found value in {2}: {3}", key, originalConfigName, configName, value);
      }
      
      // Recursion ends once configName becomes null, after the global block has been searched.
      if (configName != null && value == null)
      {
         // nothing found here, look at the parent unless configname is null, which signals do not recurse.
         String newConfigName = removeOnePart(configName);
         value = getValue(key, originalConfigName, newConfigName, isIE, true);
      }
      return value;
   }
}
