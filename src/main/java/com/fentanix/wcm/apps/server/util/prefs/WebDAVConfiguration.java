package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This utility class is utilized to manage supporting information stored in the
 * WebDAV plugin configuration. This contains the following:
 * <ul>
 * <li> A list of document properties that should be used for Resource metadata.
 * <li> A list of folder properties that should be used for Collection metadata.
 * <li> A set of User-Agent patterns to look for when receiving requests though
 * the WebDAV gateway.
 * </ul>
 */
public class WebDAVConfiguration
{
   // Element properties
   private static final String USER_AGENTS = "userAgents";
   /**
    * Element names read from the WebDAV configuration.
    */
   private static final String USER_AGENT = "userAgent";
   private static final String AGENT_NAME = "agentName";
   private static final String DEFAULT = "default";
   private static final String PATTERNS = "patterns";
   // List objects corresponding to the configuration

   private static List davDocumentProperties;
   /**
    * Both lists are null until load runs.
    */
   private static List davFolderProperties;

   // Tables for use in property resolution

   private static Hashtable p8DerivedDocumentPropertiesTable = new Hashtable();
   /**
    * The P8-derived tables map a WebDAV element key to its pref; the WebDAV tables map the P8
    * property name back to that key.
    */
   private static Hashtable p8DerivedFolderPropertiesTable = new Hashtable();
   private static Hashtable documentWebDAVPropertiesTable = new Hashtable();
   private static Hashtable folderWebDAVPropertiesTable = new Hashtable();

   // Tables supporting the determination of requestor-specific feature sets.

   private static Map userAgents = Collections.synchronizedMap(new HashMap());
   /**
    * Maps each User-Agent pattern to its agent; userAgents maps agent names to their agent.
    */
   static private Map userAgentLookup = Collections.synchronizedMap(new HashMap());

   /**
    * Loads the WebDAV plugin configuration.
    * 
    * @param in An InputStream for the configuration
    */
   public synchronized static void load(InputStream in)
      throws Exception
   {
      // Load preferences file

      WcmPrefsObject prefs = WcmPrefsObject.loadPreferences(in);

      // Mappings for document resource properties...

      davDocumentProperties = prefs.getList("resourceProperties");

      // Only entries naming a p8Property get into the tables; tables are never cleared, so a
      // second load merges into the first.
      for (int i = 0; i < davDocumentProperties.size(); i++)
      {
         WcmPrefsObject pref = (WcmPrefsObject)davDocumentProperties.get(i);
         if (pref.get("p8Property") != null)
         {
            p8DerivedDocumentPropertiesTable.put(pref.getElementKey(), pref);
            // When two entries name the same P8 property, the later entry wins in the reverse
            // table.
            documentWebDAVPropertiesTable.put((pref.get("p8Property")), pref.getElementKey());
         }
      }

      // Mappings for folder properties...

      davFolderProperties = prefs.getList("collectionProperties");

      for (int i = 0; i < davFolderProperties.size(); i++)
      {
         WcmPrefsObject pref = (WcmPrefsObject)davFolderProperties.get(i);
         if (pref.get("p8Property") != null)
         {
            p8DerivedFolderPropertiesTable.put(pref.getElementKey(), pref);
            folderWebDAVPropertiesTable.put((pref.get("p8Property")), pref.getElementKey());
         }
      }

      // Get the user agent list

      List agents = prefs.getList(USER_AGENTS);

      if (agents != null)
      {
         Iterator i = agents.iterator();
         while (i.hasNext())
         {
            WcmPrefsObject agent = (WcmPrefsObject)i.next();
            String agentName = agent.getString(AGENT_NAME);
            // A nameless agent aborts the load; agents read before it stay registered.
            if (agentName == null)
               throw new WcmException("server.WebDAVConfigurfation.agentNameNotFound", "Agent name is missing in the WebDAV configuration");
            String[] patterns = agent.getStringArray(PATTERNS);
            if (patterns != null)
            {
               for (int n = 0; n < patterns.length; n++)
               {
                  // A pattern listed under two agents maps to the agent read last.
                  userAgentLookup.put(patterns[n], agent);
               }
            }
            // Registering by name makes an exact User-Agent match on the name skip the pattern
            // scan.
            userAgents.put(agentName, agent);
         }
      }

   }

   /**
    * Returns the list of preference objects holding information about document
    * metadata.
    */
   public static List getConfiguredDocumentPropertiesList()
   {
      return  WebDAVConfiguration.davDocumentProperties;
   }

   /**
    * Returns the list of preference objects holding information about folder
    * metadata.
    */
   public static List getConfiguredFolderPropertiesList()
   {
      return  WebDAVConfiguration.davFolderProperties;
   }

   /**
    * Returns a lookup-table to access document resource metadata property info.
    */
   public static Hashtable getP8DerivedDocumentPropertiesTable()
   {
      return  WebDAVConfiguration.p8DerivedDocumentPropertiesTable;
   }

   /**
    * Returns a lookup-table to access collection metadata property info.
    */
   public static Hashtable getP8DerivedFolderPropertiesTable()
   {
      return  WebDAVConfiguration.p8DerivedFolderPropertiesTable;
   }

   /**
    * Returns a reverse-lookup-table to corresponding Resource properties which
    * map back to P8 properties.
    */
   public static Hashtable getWebDAVDocumentPropertiesTable()
   {
      return  WebDAVConfiguration.documentWebDAVPropertiesTable;
   }

   /**
    * Returns a reverse-lookup-table to corresponding Collection properties which
    * map back to P8 properties.
    */

   public static Hashtable getWebDAVFolderPropertiesTable()
   {
      return  WebDAVConfiguration.folderWebDAVPropertiesTable;
   }

   /**
    * Based on the agent type and the method, look-up and resolve the plugin
    * class for a given method. Returns null if none is configured.
    * 
    * @param userAgent the User-Agent of the request
    * @param method the method name
    */
   public static Class getPluginMethodClass(String userAgent, String method)
      throws ClassNotFoundException
   {
      Class pluginMethodClass = null;

      // Exact lookup first, on the configured agent names; other strings are scanned each time.
      Object agent = userAgents.get(userAgent);

      if (agent == null)
      {
         Iterator i = userAgentLookup.keySet().iterator();
         // The first pattern contained in the string wins; with several matches, the HashMap order
         // decides.
         while (i.hasNext() && agent == null)
         {
            String key = (String) i.next();
            if (userAgent.indexOf(key) >= 0)
            {
               agent = (WcmPrefsObject) userAgentLookup.get(key);
            }
         }
      }

      // An agent that matches no name or pattern gets no plugin class.
      if ((agent != null) && (agent instanceof WcmPrefsObject))
      {
         // The key is the lowercased method plus "Method": "PROPFIND" looks up "propfindMethod".
         String methodClassName = ((WcmPrefsObject)agent).getString(method.toLowerCase() + "Method");
         if (methodClassName != null)
         {
            // Resolved on every call; ClassNotFoundException reaches the caller.
            pluginMethodClass = Class.forName(methodClassName);
         }
      }

      return pluginMethodClass;

   }
}
