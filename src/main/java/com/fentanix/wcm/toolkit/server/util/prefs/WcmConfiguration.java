/*
 * Keeps site-wide and per-user preference objects for one application, stored as XML content of
 * documents in the "/Preferences" folder of a named object store, or held only in memory when no
 * usable store name is given. initialize opens the session, builds the document names, looks up
 * both documents and then loads their content. Site preferences are loaded once per application
 * and store pair into a static map that every instance shares; user preferences live in the
 * instance. Missing content leads to a new empty object and an attempt to file a new document.
 * Site saves go through checkout and checkin, while user saves check out and replace the content
 * directly.
 */
package com.fentanix.wcm.toolkit.server.util.prefs;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.base.WcmConfigurationInterface;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Static fields (bootstrap, basePath and both maps) are shared by every instance in the class
 * loader; the rest is per user and per application.
 */
public class WcmConfiguration implements WcmConfigurationInterface, java.io.Serializable {

   public static final String PREFS_DOCUMENT_CLASS_ID = "{F498BFAD-80BE-412F-AE3A-69DE2D1496ED}";
   protected static final String PREFS_DOCUMENT_CLASS = "PreferencesDocument";
   protected static final String PREFS_FOLDER_CLASS = "PreferencesFolder";
   protected static final String PREFS_FOLDER_NAME = "Preferences";
   protected static final String PREFS_MIME_TYPE = "text/xml";
   protected static final String PREFS_FILE_NAME = "Preferences.xml";
   protected static final String APPLICATION_ENGINE_ADMINS = "Application Engine Administrators";

   /**
    * Being true, every debugTrace call prints to standard output.
    */
   protected static final boolean ENABLE_DEBUG_TRACE = true;

   /**
    * Stays null until one of the loadBootstrap overloads runs; reloadBootstrap does nothing while
    * it is null.
    */
   protected static WcmBootstrapPrefs bootstrap;

   protected static String basePath;

   /**
    * Keyed by sitePrefsMapKey, so instances for the same application and store read and replace
    * one shared site preferences object.
    */
   protected static Map sitePrefsMap = new Hashtable();
   /**
    * Keyed by object store name; an entry means a folder creation attempt was already made for
    * that store, successful or not.
    */
   protected static Map prefsFoldersExist = new Hashtable();

   protected WcmPrefsObject userPrefs;

   protected Document userPrefsDocument;
   protected Document sitePrefsDocument;

   protected WcmServerCredentials credentials;
   protected Session session;

   protected String userPrefsDocumentName;
   protected String sitePrefsDocumentName;

   /**
    * When true, no object store is touched: loads start from empty objects and the save and
    * checkout methods return null.
    */
   protected boolean bUseLocalFile;

   protected String appName;

   protected String objectStoreName;
   protected String sitePrefsMapKey;

   protected WcmDataStore dataStore;

   protected String configFilePath;

   public WcmConfiguration(WcmDataStore ds, String prefsObjectStoreName, String applicationName) throws Exception {
      initialize(ds, prefsObjectStoreName, applicationName);
   }

   /**
    * The order matters: sitePrefsMapKey and the document names must be set before the cached site
    * prefs are looked up or anything is loaded or filed.
    */
   public void initialize(WcmDataStore ds, String prefsObjectStoreName, String applicationName) throws Exception {
      credentials = ds.getServerCredentials();
      session = credentials.getSession();
      objectStoreName = prefsObjectStoreName;
      dataStore = ds;

      String userGuid = credentials.getUserGuid();
      // For application "App" and store "OS1" the key is "App!OS1".
      sitePrefsMapKey = new StringBuffer().append(applicationName).append("!").append(prefsObjectStoreName).toString();
      appName = applicationName;

      // For user GUID "G" and application "App" this gives "User Preferences for G on App".
      userPrefsDocumentName = new StringBuffer().append("User Preferences for ").append(userGuid).append(" on ").append(applicationName).toString();
      sitePrefsDocumentName = new StringBuffer().append("Site Preferences for ").append(applicationName).toString();

      // A null or empty name, or "skip" in any letter case, selects memory-only mode.
      if (objectStoreName == null || objectStoreName.length() == 0 || objectStoreName.equalsIgnoreCase("skip")) {
          bUseLocalFile = true;
          debugTrace("Using local preferences files");
      } else {
          bUseLocalFile = false;
          // Look up the site and user preference documents by path
          // in the preferences folder of the object store.
          ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
          // Looks up "/Preferences/Site Preferences for App" and the matching user path; an
          // exception thrown by these lookups propagates out of initialize.
          sitePrefsDocument = (Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT, new StringBuffer().append("/Preferences/").append(sitePrefsDocumentName).toString());
          userPrefsDocument = (Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT, new StringBuffer().append("/Preferences/").append(userPrefsDocumentName).toString());
      }

      // Checking and loading under the shared map's lock keeps two instances with the same key
      // from both loading or creating site preferences at once.
      synchronized (sitePrefsMap) {
         if (getSitePrefsObject() == null) {
            loadSitePreferences();
         }
      }

      // A fresh instance holds no user prefs and always loads them; calling initialize again on
      // the same instance keeps the object it already has.
      if (getUserPrefsObject() == null) {
         loadUserPreferences();
      }
   }

   /**
    * Drops the cached entry for this instance's key, so the next initialize of any instance with
    * that key loads the site preferences again.
    */
   public void resetSitePreferences(String applicationName) {
      sitePrefsMap.remove(sitePrefsMapKey);
   }

   /**
    * Builds "/Preferences/" plus the name and returns the content stream, or null.
    */
   protected TransportInputStream retrieveDocument(String docName) {
      String path = new StringBuffer().append("/Preferences/").append(docName).toString();
      try {
         TransportInputStream in = retrieveDocumentByPath(path);
         return in;
      } catch (Exception e) {
         // The first failure for a store triggers a folder creation attempt; later failures are
         // only traced.
         if (prefsFoldersExist.get(objectStoreName) != null) {
            debugTrace(new StringBuffer().append("cannot load preferences document ").append(docName).append(" - ").append(e).toString());
         } else {
            createPreferencesFolder();
         }
         return null;
      }
   }

   /**
    * Any failure, including a missing document or a failed lookup, yields null.
    */
   protected TransportInputStream retrieveDocumentByPath(String path) {
      try {
         ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
         Document document = (Document) objectStore.getObject(BaseObject.TYPE_DOCUMENT, path);
         TransportInputStream inputStream = document.getContent();
         return inputStream;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Used by both load methods; a failure, including a null document, yields null after either
    * tracing or, the first time for this store, trying to create the folder.
    */
   protected TransportInputStream retrieveDocument(Document document) {
      try {
         TransportInputStream inputStream = document.getContent();
         return inputStream;
      } catch (Exception e) {
         if (prefsFoldersExist.get(objectStoreName) != null) {
            debugTrace(new StringBuffer().append("cannot load preferences document  - ").append(e).toString());
         } else {
            createPreferencesFolder();
         }
         return null;
      }
   }

   /**
    * Needs a prior loadBootstrap call, since bootstrap is otherwise null.
    */
   public void saveBootstrapPreferences() throws Exception {
      bootstrap.save();
   }

   /**
    * Files the current user prefs with no explicit permissions; any failure is traced and turned
    * into a null id.
    */
   public String addUserPrefsDocument() throws Exception {
      try {
         userPrefsDocument = addNewDocument(userPrefs, userPrefsDocumentName, false, null);
         String id = userPrefsDocument.getId();
         debugTrace(new StringBuffer().append("User Prefs document added with id ").append(id).append(" for ").append(credentials.getUserId()).toString());
         return id;
      } catch (Exception e) {
         debugTrace(e);
         return null;
      }
   }

   /**
    * The empty object replaces any held user prefs before filing, so it stays in memory even when
    * filing fails.
    */
   public String createNewUserPrefs() throws Exception {
      userPrefs = new WcmPrefsObject();
      return addUserPrefsDocument();
   }

   /**
    * A readable stored document is parsed; otherwise, and always in memory-only mode, the user
    * starts with empty preferences.
    */
   public void loadUserPreferences() throws Exception {
      if (!bUseLocalFile) {
          TransportInputStream in = retrieveDocument(userPrefsDocument);
          if (in != null) {
             userPrefs = WcmPrefsObject.loadPreferences(in);
          } else {
             createNewUserPrefs();
          }
          debugTrace(new StringBuffer().append("loaded user preferences - ").append(userPrefsDocumentName).append(" (").append(credentials.getUserId()).append(")").toString());
      } else {
          createNewUserPrefs();
      }
   }

   /**
    * Both reload overloads leave things unchanged when no bootstrap has been loaded.
    */
   public static void reloadBootstrap(Locale locale) throws java.io.IOException {
      if (bootstrap != null) {
         bootstrap.reload(locale);
      }
   }

   public static void reloadBootstrap() throws java.io.IOException {
      if (bootstrap != null) {
         bootstrap.reload();
      }
   }

   /**
    * Each loadBootstrap overload replaces the shared bootstrap for every instance.
    */
   public static void loadBootstrap(Locale locale, String filePath) throws java.io.IOException {
      bootstrap = new WcmBootstrapPrefs(locale, filePath);
   }

   public static void loadBootstrap(String filePath) throws java.io.IOException {
      bootstrap = new WcmBootstrapPrefs(filePath);
   }

   public static void loadBootstrap(Locale locale, ServletContext context) throws java.io.IOException {
      bootstrap = new WcmBootstrapPrefs(locale, context);
   }

   public static void loadBootstrap(ServletContext context) throws java.io.IOException {
      bootstrap = new WcmBootstrapPrefs(context);
   }

   /**
    * Delegates to the loaded bootstrap.
    */
   public static boolean isEProcessConfigured() {
      return bootstrap.isEProcessConfigured();
   }

   /**
    * Called from initialize while the site map lock is held; the result goes into the shared map
    * under this instance's key.
    */
   public void loadSitePreferences() throws Exception {
      if (!bUseLocalFile) {
         TransportInputStream in = retrieveDocument(sitePrefsDocument);
         if (in != null) {
            WcmPrefsObject s = WcmPrefsObject.loadPreferences(in);
            setSitePrefsObject(s);
         } else {
            createNewSitePrefs();
         }
         debugTrace(new StringBuffer().append("loaded site preferences - ").append(sitePrefsDocumentName).toString());
      } else {
        createNewSitePrefs();
      }
   }

   /**
    * Grants full folder control to the administrators group and view access to all authenticated
    * users.
    */
   protected Permissions getSitePreferencesPermissions() throws Exception {
      Permissions permissions = ObjectFactory.getPermissions();
      Permission permission = ObjectFactory.getPermission(Permission.LEVEL_FULL_CONTROL_FOLDER, Permission.TYPE_ALLOW, APPLICATION_ENGINE_ADMINS, BaseObject.TYPE_GROUP);
      permissions.add(permission);
      Permission authUsers = ObjectFactory.getPermission(Permission.LEVEL_VIEW, Permission.TYPE_ALLOW, "#AUTHENTICATED-USERS", BaseObject.TYPE_GROUP);
      permissions.add(authUsers);
      return permissions;
   }

   /**
    * Files the shared site prefs with the permissions above; failures are traced and return null.
    */
   public String addSitePrefsDocument() throws Exception {
      try {
         Permissions permissions = getSitePreferencesPermissions();
         sitePrefsDocument = addNewDocument(getSitePrefsObject(), sitePrefsDocumentName, true, permissions);
         String id = sitePrefsDocument.getId();
         debugTrace(new StringBuffer().append("Site Prefs document added with id ").append(id).toString());
         return id;
      } catch (Exception e) {
         debugTrace(e);
         return null;
      }
   }

   /**
    * The empty object is cached in the shared map before filing, so all instances with this key
    * see it even if filing fails.
    */
   public String createNewSitePrefs() throws Exception {
      setSitePrefsObject(new WcmPrefsObject());
      return addSitePrefsDocument();
   }

   /**
    * Keeps the document checked out after saving.
    */
   public String saveSitePreferences() throws Exception {
      return saveSitePreferences(true);
   }

   /**
    * Makes sure a reservation exists, checks in the current site prefs and, if asked, checks out
    * again so edits can continue; the id returned is that of the document after checkin.
    */
   public String saveSitePreferences(boolean keepCheckout) throws Exception {
      if (!bUseLocalFile) {
         Document sitePrefsReservation = sitePrefsDocument.getReservation();
         if (sitePrefsReservation == null) {
            checkoutSitePreferences();
         }
         checkinSitePreferences();
         if (keepCheckout) {
            checkoutSitePreferences();
         }
         return sitePrefsDocument.getId();
      } else {
          return null;
      }
   }

   /**
    * The reservation returned by updateDocumentContent replaces userPrefsDocument, so later saves
    * start from it.
    */
   public String saveUserPreferences() throws Exception {
      if (!bUseLocalFile) {
         userPrefsDocument = updateDocumentContent(userPrefs, userPrefsDocument);
         return userPrefsDocument.getId();
      } else {
         return null;
      }
   }

   /**
    * Errors are only traced, and the final trace line is printed whether or not the cancel worked.
    */
   public void cancelCheckoutSitePreferences() {
      try {
         Document sitePrefsReservation = sitePrefsDocument.getReservation();
         if (sitePrefsReservation != null) {
            sitePrefsReservation.cancelCheckout();
         }
      } catch (Exception e) {
         debugTrace(new StringBuffer().append("error on cancel checkout - ").append(e).toString());
      }
      debugTrace("canceled checkout of site prefs");
   }

   /**
    * A non-null reservation counts as checked out.
    */
   public boolean isSitePreferencesCheckedOut() {
      Document sitePrefsReservation = sitePrefsDocument.getReservation();
      return (sitePrefsReservation != null);
   }

   /**
    * Returns null on success, in memory-only mode, when the current user already holds the
    * checkout, or when the fallback lookup fails; otherwise the name of the blocking user.
    */
   public String checkoutSitePreferences() throws Exception {
      if (!bUseLocalFile) {
         try {
            Document sitePrefsReservation = sitePrefsDocument.checkout(16);
            debugTrace(new StringBuffer().append("checked out site preferences - reservation id = ").append(sitePrefsReservation.getId()).toString());
            return null;
         } catch (Exception e) {
            try {
               Document sitePrefsReservation = sitePrefsDocument.getReservation();
               if (sitePrefsReservation != null) { // checked out already?
                  // With creator "u1" and current user "u1" the method returns null; with current
                  // user "u2" it returns "u1".
                  String creator = sitePrefsReservation.getPropertyStringValue("Creator");
                  debugTrace(new StringBuffer().append("Site preferences is already checked out by ").append(creator).toString());
                  String currentUser = dataStore.getServerCredentials().getUserShortName();
                  if (creator.equals(currentUser)) {
                    //  the current user already holds the checkout
                    return null;
                  } else {
                    return creator;
                  }
               } else {
                  // With no reservation to inspect, the last modifier is reported as the likely
                  // blocker.
                  String user = sitePrefsDocument.getPropertyStringValue("LastModifier");
                  debugTrace(new StringBuffer().append("Cannot checkout document.  Last modifier is ").append(user).toString());
                  return user;
               }
            } catch (Exception e2) {
               return null;
            }
         }
      } else {
          return null;
      }
   }

   /**
    * Writes the shared site prefs as XML into the existing reservation; without a reservation
    * nothing is written and only a trace line is printed.
    */
   public void checkinSitePreferences() throws Exception {
      if (!bUseLocalFile) {
         WcmPrefsObject sitePrefs = getSitePrefsObject();
         byte[] data = sitePrefs.toByteArrayXML();
         ByteArrayInputStream in = new ByteArrayInputStream(data);
         TransportInputStream transport = new TransportInputStream(in);
         transport.setFilename(PREFS_FILE_NAME);
         transport.setMimeType(PREFS_MIME_TYPE);
         // Refreshing first lets getReservation reflect the stored state rather than a stale local
         // view.
         sitePrefsDocument.refresh();
         Document sitePrefsReservation = sitePrefsDocument.getReservation();
         if (sitePrefsReservation != null) {
            sitePrefsReservation.setContent(transport, true, false);
            // From here on sitePrefsDocument is the object the content was written to, so later
            // getId and getReservation calls act on it.
            sitePrefsDocument = sitePrefsReservation;
            sitePrefsReservation = null;
            debugTrace("checked in site preferences");
         } else {
            debugTrace("could not check in site preferences");
         }
      }
   }

   /**
    * Checks out the document, writes the XML content and returns the reservation; any failure is
    * wrapped in a WcmException, traced and rethrown.
    */
   private Document updateDocumentContent(WcmPrefsObject content, Document document) throws WcmException {
      if (!bUseLocalFile) {
         try
         {
            Document reservation;
            try {
               // If checkout throws, an existing reservation is used instead.
               reservation = document.checkout();
            }
            catch (Exception e) {
               reservation = document.getReservation();
            }
            byte[] data = content.toByteArrayXML();
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            TransportInputStream transport = new TransportInputStream(in);
            transport.setFilename(PREFS_FILE_NAME);
            transport.setMimeType(PREFS_MIME_TYPE);
            reservation.setContent(transport, true, false);
            return reservation;
         }
         catch (Exception e) {
            WcmException ex = new WcmException("server.WcmConfiguration.updateDocumentContentError", "Cannot update preferences document: {0}", e.getLocalizedMessage());
            ex.setTargetException(e);
            debugTrace(ex);
            throw ex;
         }
      } else {
        return null;
      }
   }

   /**
    * Creates a preferences document titled with the given name, tagged with the application and
    * "Site" or "User", writes the XML content and files it in "/Preferences"; any failure is
    * wrapped in a WcmException.
    */
   protected Document addNewDocument(WcmPrefsObject content, String documentTitle, boolean site, Permissions permissions) throws Exception {
      try {
         ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
         Properties properties = ObjectFactory.getProperties();
         Property titleProperty = ObjectFactory.getProperty("DocumentTitle");
         titleProperty.setValue(documentTitle);
         properties.add(titleProperty);
         Property applicationNameProperty = ObjectFactory.getProperty("ApplicationName");
         applicationNameProperty.setValue(appName);
         properties.add(applicationNameProperty);
         Property prefType = ObjectFactory.getProperty("PreferenceType");
         prefType.setValue(site ? "Site" : "User");
         properties.add(prefType);
         // The document is created before content is attached; permissions are null for user
         // documents.
         Document document = (Document) objectStore.createObject(PREFS_DOCUMENT_CLASS, properties, permissions);
         byte[] data = content.toByteArrayXML();
         InputStream in = new ByteArrayInputStream(data);
         TransportInputStream transport = new TransportInputStream(in);
         transport.setFilename(PREFS_FILE_NAME);
         transport.setMimeType(PREFS_MIME_TYPE);
         document.setContent(transport, true, false);
         // Filing needs the "/Preferences" folder, which createPreferencesFolder makes the first
         // time a load fails for this store.
         Folder folder = (Folder) objectStore.getObject(BaseObject.TYPE_FOLDER, "/Preferences");
         document.file(folder, true);
         return document;
      } catch (Exception e) {
         WcmException ex = new WcmException("server.WcmConfiguration.addNewDocumentError", "Cannot save new preferences document: {0}", e);
         ex.setTargetException(e);
         throw ex;
      }
   }

   /**
    * Marking the store before trying means a failed attempt is never repeated for that store; a
    * failure returns null without a trace.
    */
   protected Folder createPreferencesFolder() {
      // Only one attempt is made per object store
      prefsFoldersExist.put(objectStoreName, Boolean.TRUE);
      try {
         ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
         Folder root = objectStore.getRootFolder();
         // Create a preferences folder to hold the preference documents
         Folder prefFolder = root.addSubFolder("Preferences", PREFS_FOLDER_CLASS, null, null);
         // Now retrieve the security descriptor for this folder
         Permissions permissions = prefFolder.getPermissions();
         // ...then grant authenticated users access to the folder
         Permission p = ObjectFactory.getPermission(Permission.LEVEL_LINK_FOLDER, Permission.TYPE_ALLOW, "#AUTHENTICATED-USERS", BaseObject.TYPE_GROUP);
         permissions.add(p);
         // The folder's existing permissions, with the added entry, are written back.
         prefFolder.setPermissions(permissions);
         debugTrace("created preferences folder - Preferences");
         return prefFolder;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Prints toString of the argument, so an exception shows its message line only, not a stack
    * trace.
    */
   protected static void debugTrace(Object o) {
      if (ENABLE_DEBUG_TRACE) {
         System.out.println(o);
      }
   }

   /**
    * Shared by all instances; this class only stores and returns it.
    */
   public static void setBasePath(String path) {
      basePath = path;
   }

   public static String getBasePath() {
      return basePath;
   }

   public static WcmBootstrapPrefs getBootstrapPrefs() {
      return bootstrap;
   }

   /**
    * Replaces the object for this key in every instance that shares it.
    */
   protected void setSitePrefsObject(WcmPrefsObject pSitePrefs) {
      sitePrefsMap.put(sitePrefsMapKey, pSitePrefs);
   }

   /**
    * Null until site prefs are loaded or created for this key, and again after
    * resetSitePreferences.
    */
   public WcmPrefsObject getSitePrefsObject() {
      return (WcmPrefsObject) sitePrefsMap.get(sitePrefsMapKey);
   }

   /**
    * Only this instance's field changes; nothing is saved until saveUserPreferences.
    */
   protected void setUserPrefsObject(WcmPrefsObject pUserPrefs) {
      userPrefs = pUserPrefs;
   }

   public WcmPrefsObject getUserPrefsObject() {
      return userPrefs;
   }
}
