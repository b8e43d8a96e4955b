package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.ConfigurationUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.PrefsLabel;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.webcontent.WcmSessionData;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.security.GranteeRef;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/*************************************************************************
 * A subclass of WcmConfiguration holding the user preferences and the
 * site preferences.
 * Provides access to the user and site preferences. It also provides
 * a common view of both user and site preferences through
 * WcmCommonPrefs.
 */
public class WcmWorkplaceConfig extends WcmConfiguration
{
   /**
    * Fallback label for getObjectLabel when an object's name property is null or empty; it is
    * rendered in the user's locale.
    */
   public static final WcmString wsNameUndefined = new WcmString("global.nameUndefined", "undefined name");

   // List view modes
   public static final int LIST_VIEW_MODE_DEFAULT = 0;
   public static final int LIST_VIEW_MODE_DETAIL = 1;
   public static final int LIST_VIEW_MODE_MAGAZINE = 2;

   // Tree view modes
   public static final int TREE_VIEW_MODE_DEFAULT = 0;
   public static final int TREE_VIEW_MODE_FLAT = 1;
   public static final int TREE_VIEW_MODE_TREE = 2;

   // search modes
   public static final int SEARCH_MODE_DEFAULT = 0;
   public static final int SEARCH_MODE_SIMPLE = 1;
   public static final int SEARCH_MODE_TEMPLATE = 2;

   // confirmation modes   
   public static final int CONFIRM_DEFAULT = 0;
   public static final int CONFIRM_SHOW = 1;
   public static final int CONFIRM_HIDE = 2;

   // expanded or collapsed tree nodes
   public static final int EXPAND_DEFAULT = 0;
   public static final int EXPAND_YES = 1;
   public static final int EXPAND_NO = 2;

   // Current version of the preferences; older versions get upgraded
   private static final String CURRENT_PRODUCT_VERSION = "4.0";
   /**
    * Shared by all instances and cached after the first load; callers must clone it before
    * changing it, as createNewSitePrefs does.
    */
   private static WcmSitePrefs defaultSitePrefs = null;
   /**
    * Shared by all instances; both load methods read it through getDefaultPrefsObjects, so they
    * attach the same cached object to site and user prefs.
    */
   private static DefaultPrefsObjects defaultPrefsObjects = null;

   // Local preference object instances
   private WcmCommonPrefs commonPrefs = null;
   /**
    * Stays null while commonPrefs is built on default user prefs; getCommonPrefs treats null as
    * "retry the real user prefs".
    */
   private WcmUserPrefs commonUserPrefs = null;
   private WcmEProcessPrefs eProcessPrefs = null;

   // user locale - always available
   protected java.util.Locale locale;

   /**
    * The locale is kept for inbox lookups and for the undefined-name label in getObjectLabel.
    */
   public WcmWorkplaceConfig(WcmDataStore ds, String prefsObjectStoreName, String prefName, java.util.Locale loc)
      throws Exception
   {
      super(ds, prefsObjectStoreName, prefName);

      // Save user locale
      locale = loc;
   }

   /**
    * Runs once, when the class is first initialized, so the workplace prefs classes are registered
    * before any instance or static loader here is used.
    */
   static
   {
      // Need to register additional xXXXPref classes to WcmPrefsObject class
      WcmBasePrefs.registerWorkplacePrefsClasses();
   }

   public static WcmWorkplaceConfig getInstance(WcmController controller) throws Exception
   {
     // Assumes the controller's configuration is a WcmWorkplaceConfig; any other type throws
     // ClassCastException.
     return (WcmWorkplaceConfig) controller.getConfiguration();
   }

   /** Return the WcmObjectStorePrefs given the objectStoreName. 
    */
   public WcmObjectStorePrefs getObjectStorePrefs(String objectStoreName)
   {
      return getSitePrefs().getObjectStorePrefs(objectStoreName);
   }

   /* Return the document WebDAV preferences
    */
   public WebDAVPrefs getWebDAVPrefs()
   {
      return getSitePrefs().webDAVPrefs;
   }

   /* Set the document WebDAV preferences
    */
   public void setWebDAVPrefs(WebDAVPrefs newPrefs)
   {
      // Changes only the in-memory site prefs; nothing is stored until the site preferences are
      // saved.
      getSitePrefs().webDAVPrefs = newPrefs;
   }

   /** Return the InboxPrefs for a given inboxName
    *  @param  inboxName name of the inbox
    *  @return An InboxPrefs
    */
   public InboxPrefs getInboxPrefs(String inboxName)
      throws Exception
   {
      // Search the inbox type
      return getSitePrefs().getInboxPrefs(inboxName, locale);
   }

   /* Return site preferences object instance
    */
   public WcmSitePrefs getSitePrefs()
   {
      return (WcmSitePrefs) getSitePrefsObject();
   }

   /* Return user common preferences object instance
    */
   public WcmUserPrefs getUserPrefs()
   {
      return (WcmUserPrefs) getUserPrefsObject();
   }

   /* Return the eProcess Configuration object instance.
    */
   public WcmEProcessPrefs getEProcessPrefs() throws Exception
   {
      // Create the eProcessPrefs if needed
      if (eProcessPrefs == null)
         eProcessPrefs = new WcmEProcessPrefs(credentials);

      // Built once, with the credentials current at the first call, and reused on every later
      // call.
      return eProcessPrefs;
   }

   /* Return common preferences object instance. WcmCommonPrefs
    * is a wrapper that accesses both site and user preferences.
    * If no user preferences are available yet, the default user
    * preferences are used until user preferences show up.
    */
   public WcmCommonPrefs getCommonPrefs()
   {
      WcmUserPrefs userPrefs;

      // Two states: no wrapper yet means build one; a wrapper without recorded user prefs means it
      // runs on defaults and is rebuilt once real user prefs appear.
      if (commonPrefs == null)
      {
         // Common preferences object is not created before
         // Initialize common preferences;
         userPrefs = getUserPrefs();

         // Get the default common user prefs, if needed
         if (userPrefs == null)
         {
            try
            {
               // Defaults are not recorded in commonUserPrefs, so later calls keep looking for
               // real user prefs.
               userPrefs = getDefaultUserPreferences();
            }
            catch (Exception exc)
            {
               // Fall back to no user prefs if the defaults can't be loaded.
               userPrefs = null;
            }
         }
         else
         {
            // Recording real prefs stops the refresh branch below from running again.
            commonUserPrefs = userPrefs;
         }

         // Construct a new common preferences
         // which contains wrappers that access
         // both site and user preferences
         commonPrefs = new WcmCommonPrefs(getSitePrefs(), userPrefs);
      }
      else if (commonUserPrefs == null)
      {
         // New version for user prefs available
         // Refresh common user preferences

         userPrefs = getUserPrefs();
         // While no user prefs exist, the wrapper built on defaults stays in use.
         if (userPrefs != null)
         {
            commonUserPrefs = userPrefs;
            // Construct a new common preferences
            // using the new user prefs
            commonPrefs = new WcmCommonPrefs(getSitePrefs(), userPrefs);
         }
      }

      // The wrapper can hold null user prefs if the default user prefs failed to load.
      return commonPrefs;
   }

   /* Construct a new user preferences with default value.
    */
   public String createNewUserPrefs()
      throws Exception
   {
      // An existing common prefs wrapper is kept; it switches to these prefs only if it was built
      // on defaults.
      userPrefs = getDefaultUserPreferences();
      // With a local file, no document is added and null is returned.
      return bUseLocalFile ? null : addUserPrefsDocument();
   }

   /* Construct a new site preferences from the default values.
    */
   public String createNewSitePrefs()
      throws Exception
   {
      // Get a copy of the default site preferences.
      WcmSitePrefs s = (WcmSitePrefs) getDefaultSitePreferences().clone();

      // The clone keeps edits to the new site prefs out of the shared cached defaults.
      setSitePrefsObject(s);
      return bUseLocalFile ? null : addSitePrefsDocument();
   }

   /* Load preferences into memory from their disk file
    *  or document properties.
    */
   public void loadSitePreferences() throws Exception
   {
      // The base load runs first so getSitePrefs and getCommonPrefs see the newly loaded object.
      super.loadSitePreferences();

      WcmSitePrefs sitePrefs =  getSitePrefs();
      // Needed before the session refresh below, which reads the server time zone setting from the
      // common prefs.
      WcmCommonPrefs commonPrefs = getCommonPrefs();

      // Set the default objects prefs
      defaultPrefsObjects = getDefaultPrefsObjects();
      // Defaults are attached before the upgrade, which saves the site prefs.
      sitePrefs.setDefaultPrefsObjects(defaultPrefsObjects);

      // Check the site preferences version to make sure it is the
      // current version. If not, update the site prefs datatypes.
      String version = sitePrefs.getVersion();
      // Any version string other than the current one is upgraded; a missing version is left as it
      // is.
      if (version != null && !version.equals(CURRENT_PRODUCT_VERSION))
         upgradeSitePreferences(sitePrefs);
   
      // Do post load setup
      if (sitePrefs.getIsWebContentManagementInstalled())
         WcmSessionData.refreshWcmSessionData(sitePrefs.getWCMEJBServer(),
                                              sitePrefs.getWCMBaseURL(),
                                              sitePrefs.getWCMInitialContextFactory(),
                                              sitePrefs.getWorkplaceBaseURL(),
                                              true,
                                              commonPrefs.useServerTimeZone(),
                                              dataStore);
   }
   
   /* Load preferences into memory from their disk file
    *  or document properties.
    */
   public void loadUserPreferences() throws Exception
   {
      super.loadUserPreferences();

      WcmUserPrefs u = getUserPrefs();

      // Set the default objects prefs
      defaultPrefsObjects = getDefaultPrefsObjects();
      // Assumes the base load left user prefs in place; defaults are attached before any upgrade.
      u.setDefaultPrefsObjects(defaultPrefsObjects);

      // Check the user preferences version to make sure it is the
      // current version. If not, upgrade the user prefs.
      if (u.getVersion() != null && !u.getVersion().equals(CURRENT_PRODUCT_VERSION))
         upgradeUserPreferences(u);
   }

   /**
    * Set the given category on all the shortcuts and add them
    * to the user preferences.
    */
   private static void updateShortcuts(List shortcuts, String category, WcmUserPrefs userPrefs)
   {
      // A null or empty list adds nothing.
      if (shortcuts != null && shortcuts.size() != 0)
      {
         //  There are shortcuts
         int size = shortcuts.size();

         for (int i = 0; i < size; ++i)
         {
            // Every element must be a WcmShortcut; the category is set on the caller's objects
            // themselves.
            WcmShortcut s = (WcmShortcut) shortcuts.get(i);

            // Add the shortcut category
            s.setCategory(category);
            userPrefs.addShortcut(s);
         }
      }
   }

   /**
    * Upgrade user preferences of an older version.
    */
   private void upgradeUserPreferences(WcmUserPrefs userPrefs) throws Exception
   {
   }

   /**
    * Upgrade site preferences of an older version.
    */
   private void upgradeSitePreferences(WcmSitePrefs sitePrefs) throws Exception
   {
	   // The version is set first and everything is saved at the end, so the upgrade runs once per
	   // stored version.
	   debugTrace("Upgrading site preferences");

      // Update the site prefs version
      sitePrefs.setVersion(CURRENT_PRODUCT_VERSION);

      // Read the mail password as stored, regardless of its form,
      // and set it again through the regular setter.
      String oldPassword = sitePrefs.getMailPasswordForUpgrade();
      sitePrefs.setMailPassword(oldPassword);
      
      // Repair the label of the WCM author link: replace the
      // untranslated default by the US resource.
      WcmAuthorPageLink authorLink = sitePrefs.findAuthorPageLinkByType("wcm");
      if (authorLink != null)
      {
         PrefsLabel prefsLabel = authorLink.getLabel();
         // Only the exact untranslated default text is replaced; a customized label is kept.
         if (prefsLabel.getDefaultResource().equals("Web Content Manager"))
         {
            prefsLabel.clear();
            prefsLabel.setDefaultResource(prefsLabel.getResource(java.util.Locale.US));
         }
         debugTrace("Upgraded WCM Author link label");         
      }

      // Update prefs objects version
      saveSitePreferences();
   }

   /* Save all the site preferences
    */

   public String saveSitePreferences() throws Exception
   {
      // Saving without an argument keeps the site preferences checked out.
      return saveSitePreferences(true);
   }
   
   /* Save and check in all the site preferences and set the
    * session to contain a new prefs object
    */
   public String saveSitePreferences(boolean keepCheckout) throws Exception
   {
      WcmSitePrefs sitePrefs =  getSitePrefs();
      // The session is refreshed before the save, so it already carries the new values even if the
      // save then fails.
      WcmCommonPrefs commonPrefs = getCommonPrefs();
      
      // Update the session with new site prefs if 
      // the new prefs are wcm site prefs.
      if (sitePrefs.getIsWebContentManagementInstalled())
         WcmSessionData.refreshWcmSessionData(sitePrefs.getWCMEJBServer(),
                                              sitePrefs.getWCMBaseURL(),
                                              sitePrefs.getWCMInitialContextFactory(),
                                              sitePrefs.getWorkplaceBaseURL(),
                                              true,
                                              commonPrefs.useServerTimeZone(),
                                              dataStore);

      
      // Save the site preferences
      return super.saveSitePreferences(keepCheckout);
   }
   
   public String getObjectLabel(String objectStoreName, String objectID, int objectType)
      throws Exception
   {
      // Object type 4 is the object store itself
      if (objectType == BaseObject.TYPE_OBJECT_STORE)
         return objectStoreName;

      // The object store is opened with the current session on every call.
      ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, session);
      ReadableMetadataObject o = (ReadableMetadataObject)objectStore.getObject(objectType, objectID);

      // The name property is chosen per object store and object type from the site prefs.
      String nameProperty = getSitePrefs().getNameProperty(objectStoreName, objectType);
      String label = o.getPropertyStringValue(nameProperty);
      if (label == null || label.length() ==0)
         label = wsNameUndefined.toString(locale);

      return label;
   }

   /* Get a default UserPrefs object via an input stream.
    */
   public static WcmUserPrefs getDefaultUserPreferences() throws Exception
   {
      // Not cached: each call reads the resource again and returns its own object.
      InputStream in = ConfigurationUtil.getResourceFileInputStream("/WEB-INF/xml/UserPreferences.xml");
      WcmUserPrefs userPrefs = new WcmUserPrefs();
      userPrefs.load(in);
      in.close();
      return userPrefs;
   }

   /**
    * Get a default DefaultPrefsObjects object via an input stream.
    * The result is cached after the first load.
    */
   public static synchronized DefaultPrefsObjects getDefaultPrefsObjects() throws Exception
   {
      // if the defaults are already loaded, just return as is.
      if (defaultPrefsObjects != null)
         return defaultPrefsObjects;

      // fetch the defaults from the filesystem
      InputStream in = ConfigurationUtil.getResourceFileInputStream("/WEB-INF/xml/DefaultObjects.xml");
      DefaultPrefsObjects prefs = new DefaultPrefsObjects();
      prefs.load(in);
      in.close();
      defaultPrefsObjects = prefs;

      return defaultPrefsObjects;
   }

   /**
    * Get a default WcmSitePrefs object via an input stream.
    * The result is cached after the first load.
    */
   public static WcmSitePrefs getDefaultSitePreferences()
      throws Exception
   {
     // if the defaults are already loaded, just return as is.
     if (defaultSitePrefs != null)
       return defaultSitePrefs;


     // fetch the defaults from the filesystem
     try
     {
       InputStream in = ConfigurationUtil.getResourceFileInputStream("/WEB-INF/xml/SitePreferences.xml");
       WcmSitePrefs prefs = new WcmSitePrefs();
       prefs.load(in);
       in.close();
       defaultSitePrefs = prefs;
     }
     catch(Exception e)
     {
       // Problems loading the defaults are traced and passed on.
       debugTrace("Error when loading default site preferences: "+e);
       throw e;
     }

     // Only a completely loaded object is cached and returned.
     return defaultSitePrefs;
   }
   /* Get the new site preferences permissions for the site administrators
    * and all authenticated users.
    */
   protected com.fentanix.wcm.api.Permissions getSitePreferencesPermissions()
         throws Exception
   {
      // Get the role from site administrator
      AccessRoles roles = AccessRoles.getInstance(dataStore);
      // Without an admin role, only the authenticated-users entry is granted.
      AccessRoles.Role adminRole = roles.getAdminRole();

      com.fentanix.wcm.api.Permissions permissions  = com.fentanix.wcm.api.ObjectFactory.getPermissions();

      // Get the members of this adminRole
      if (adminRole != null)
      {
         List adminMembers = adminRole.getMembers();
         int size = adminMembers.size();
         for (int i = 0; i < size; ++i)
         {
            // Grant each administrator the administrator access rights
            GranteeRef member = (GranteeRef)adminMembers.get(i);
            // Every admin member receives the same permission value.
            Permission p = member.getPermission(Permission.LEVEL_FULL_CONTROL);
            permissions.add(p);
         }
      }

      // Add the permissions for all the authenticated users
      Permission authUsers = (com.fentanix.wcm.api.ObjectFactory.getPermission(Permission.LEVEL_VIEW,
                                                                              Permission.TYPE_ALLOW,
                                                                              "#AUTHENTICATED-USERS",
                                                                              BaseObject.TYPE_GROUP));
      // Always added, after any admin entries.
      permissions.add(authUsers);

      return permissions;
   }

   /* Update the site preferences security
    */
   public void updateSitePreferencesSecurity() throws Exception
   {
      // Get the new security
      com.fentanix.wcm.api.Permissions permissions = getSitePreferencesPermissions();

      // The permissions are set while the checkout is cancelled, and the document is checked out
      // again afterwards.
      cancelCheckoutSitePreferences();
      sitePrefsDocument.setPermissions(permissions);
      checkoutSitePreferences();
   }
}
