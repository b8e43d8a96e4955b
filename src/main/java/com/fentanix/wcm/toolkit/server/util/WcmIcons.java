/*
 * Keeps static lookup tables that map MIME types, container types and custom object types to icon
 * image paths, next to fixed path constants for action, state and type icons. A load overload
 * reads three properties sources into Properties objects. It then derives lowercase-keyed maps
 * whose values have "16.gif" or "32.gif" appended. The add methods update a Properties object and
 * its derived maps together. The getters lowercase the lookup key with Locale.ENGLISH. save writes
 * the Properties objects back to the files recorded by the path-based load, so it needs that call
 * first. All state is static and shared by every caller.
 */
package com.fentanix.wcm.toolkit.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Static registry of icon image paths. The properties files map a type key (MIME type, container
 * type or custom object type) to a base path with no size suffix, and lookups append "16.gif" or
 * "32.gif". Until a load method runs, the default fields are null, so the getters other than
 * getContainerIcon return null for unknown keys.
 */
public final class WcmIcons
{
   public static final String ADD = "images/action/Add16.gif";
   public static final String ADD_CHILD = "images/action/AddChild16.gif";
   public static final String ADD_CUSTOM_OBJECT = "images/action/AddCustomObject16.gif";
   public static final String ADD_DOCUMENT = "images/action/AddDocument16.gif";
   public static final String ADD_FOLDER = "images/action/AddFolder16.gif";
   public static final String ADD_NEW = "images/action/AddNew16.gif";
   public static final String ADD_NEW_WORKFLOW = "images/action/AddNewWorkflowSub16.gif";
   public static final String ADD_TO_SHORTCUTS = "images/action/AddToShortcuts16.gif";
   public static final String ADD_TO_SELECTION = "images/action/AddToShortcuts16.gif";
   public static final String ADD_TO_WEB = "images/action/AddToWeb16.gif";
   public static final String APPLY = "images/action/Apply16.gif";
   public static final String BOOKMARK = "images/action/Bookmark16.gif";
   public static final String CANCEL = "images/action/Cancel16.gif";
   public static final String CANCEL_CHECKOUT = "images/action/CancelCheckout16.gif";
   public static final String CHECKIN = "images/action/Checkin16.gif";
   public static final String CHECKEDOUT = "images/state/CheckedOut16.gif";
   public static final String CHECKOUT = "images/action/Checkout16.gif";
   public static final String CHOICES = "images/action/Choices16.gif";
   public static final String COLLAPSE = "images/action/Collapse16.gif";
   public static final String COMPLETE = "images/action/Complete16.gif";
   public static final String DELETE = "images/action/Delete16.gif";
   public static final String DEMOTE_VERSION = "images/action/DemoteVersion16.gif";
   public static final String DOWNLOAD = "images/action/Download16.gif";
   public static final String EDIT = "images/action/Edit16.gif";
   public static final String EXIT = "images/action/Exit16.gif";
   public static final String EXPAND = "images/action/Expand16.gif";
   public static final String FILE = "images/action/File16.gif";
   public static final String GET_INFO = "images/action/GetInfo16.gif";
   public static final String HIDE_CONTENTS = "images/action/HideContents16.gif";
   public static final String LAUNCH = "images/action/Launch16.gif";
   public static final String LOGIN_AS_GUEST = "images/action/LoginAsGuest16.gif";
   public static final String MODIFIED = "images/state/Modified16.gif";
   public static final String MOVE_ALL_LEFT = "images/action/MoveAllLeft16.gif";
   public static final String MOVE_ALL_RIGHT = "images/action/MoveAllRight16.gif";
   public static final String MOVE_SINGLE_LEFT = "images/action/MoveSingleLeft16.gif";
   public static final String MOVE_SINGLE_RIGHT = "images/action/MoveSingleRight16.gif";
   public static final String MOVE_TO_INBOX = "images/action/MoveToInbox16.gif";
   public static final String MOVE = "images/action/Move16.gif";
   public static final String NEXT = "images/action/Next16.gif";
   public static final String OPEN_PROCESSOR = "images/action/OpenProcessor16.gif";
   public static final String PREVIEW = "images/action/View16.gif";
   public static final String PRINTER_FRIENDLY_VIEW = "images/action/PrintView16.gif";
   public static final String PROPERTIES = "images/action/Properties16.gif";
   public static final String PREVIOUS = "images/action/Previous16.gif";
   public static final String PROMOTE_VERSION = "images/action/PromoteVersion16.gif";
   public static final String REMOVE = "images/action/Remove16.gif";
   public static final String REMOVE_FROM_SHORTCUTS = "images/action/RemoveFromShortcuts16.gif";
   public static final String RETURN = "images/action/Return16.gif";
   public static final String REASSIGN = "images/action/Reassign16.gif";
   public static final String RESTORE_DEFAULTS = "images/action/RestoreDefaults16.gif";
   public static final String RETURN_SENDER = "images/action/ReturnSender16.gif";
   public static final String SAVE = "images/action/Save16.gif";
   public static final String SELECT = "images/action/Select16.gif";
   public static final String SELECT_CHILD = "images/action/SelectChild16.gif";
   public static final String SELECT_CONTAINER = "images/action/SelectContainer16.gif";
   public static final String SHUFFLE_DOWN = "images/action/ShuffleDown16.gif";
   public static final String SHUFFLE_UP = "images/action/ShuffleUp16.gif";
   public static final String SHOW_CONTENTS = "images/action/ShowContents16.gif";
   public static final String STATUS = "images/action/Status16.gif";
   public static final String STEP_COMPLETED = "images/state/StepCompleted16.gif";
   public static final String STEP_SELECTED = "images/state/StepSelected16.gif";
   public static final String TRACKER = "images/action/Tracker16.gif";
   public static final String TRANSFER = "images/action/TransferWorkflow16.gif";
   public static final String UNFILE = "images/action/Unfile16.gif";
   public static final String UPDATE = "images/action/Update16.gif";
   public static final String APP_SECURITY_TEMPLATE = "images/type/ApplicationTemplate16.gif";
   public static final String CUSTOM_OBJECT = "images/type/CustomObject16.gif";
   public static final String ENTRY_TEMPLATE = "images/type/EntryTemplate16.gif";
   public static final String EXTERNAL_DOCUMENT = "images/type/ExternalDocument16.gif";
   public static final String EXTERNAL_DOCUMENT_LARGE = "images/type/ExternalDocument32.gif";
   public static final String EXTERNAL_REFERENCE = "images/type/ExternalReference16.gif";
   public static final String FOLDER_OPEN = "images/type/FolderOpen16.gif";
   public static final String FOLDER = "images/type/Folder16.gif";
   /**
    * A base path with no size suffix, unlike the other constants; getContainerIcon returns it as
    * its fallback, so callers append the size themselves.
    */
   public static final String FOLDER_DEFAULT = "images/type/Folder";
   public static final String GENERIC_DOCUMENT = "images/type/GenericDocument16.gif";
   public static final String GROUPS = "images/type/Groups16.gif";
   public static final String LOG_ELEMENT = "images/type/LogElement16.gif";
   public static final String NETWORK = "images/type/Network16.gif";
   public static final String OBJECT_STORE = "images/type/ObjectStore16.gif";
   public static final String PUBLISH_TEMPLATE = "images/type/PublishTemplate16.gif";
   public static final String QUEUE_ELEMENT = "images/type/QueueElement16.gif";
   public static final String SEARCH_TEMPLATE = "images/type/SearchTemplate16.gif";
   public static final String STORED_SEARCH = "images/type/StoredSearch16.gif";
   public static final String SIMPLE_SEARCH = "images/type/SimpleSearch16.gif";
   public static final String SECURITY_POLICY = "images/type/SecurityPolicy16.gif";
   public static final String USERS = "images/type/Users16.gif";
   public static final String VER_SECURITY_TEMPLATE = "images/type/VersionTemplate16.gif";
   public static final String VER_SECURITY_TEMPLATE_UNASSIGNED = "images/type/VersionTemplateUnassigned16.gif";
   public static final String WORKFLOW_DEFINITION = "images/type/WorkflowDefinition16.gif";
   public static final String WORKFLOW_SUBSCRIPTION = "images/type/WorkflowSubscription16.gif";
   public static final String CLASS = "images/type/Class16.gif";
   public static final String CHOICE = "images/type/Choice16.gif";

   /**
    * Holds each type key and its base path as read, so file keys keep their original case here;
    * only addIcon stores lowercase keys. save writes this object, not the derived maps.
    */
   private final static Properties icons = new Properties();
   /**
    * Derived map of lowercase key to base path plus "16.gif"; for example
    * "Text/Plain=images/mime/Text" in the file gives "text/plain" to "images/mime/Text16.gif".
    */
   private final static Map smallIcons = new Hashtable();
   private final static Map largeIcons = new Hashtable();
   /**
    * No "default" entry is read from this file; the container fallbacks are the fixed Folder paths
    * set in load.
    */
   private final static Properties containerIcons = new Properties();
   private final static Map smallContainerIcons = new Hashtable();
   private final static Map largeContainerIcons = new Hashtable();
   /**
    * Custom object icons come in the small size only, so only customObjectIconMap is derived from
    * this object.
    */
   private final static Properties customObjectIcons = new Properties();
   private final static Map customObjectIconMap = new Hashtable();
   /**
    * Set to true at the start of either load overload, before any file is read, so it stays true
    * even if every read fails.
    */
   private static boolean loaded = false;
   /**
    * Assigned only by the path-based load; the stream overload leaves these null, and save then
    * fails into its catch blocks.
    */
   private static File iconFile;
   private static File containerIconFile;
   private static File customObjectIconFile;

   /**
    * Base path from the "default" key, or "images/mime/Default" if absent; getIcon returns it for
    * unknown keys, and it is null before a load.
    */
   private static String sDefaultIcon;

   private static String sDefaultSmallIcon;

   private static String sDefaultLargeIcon;

   private static String sDefaultContainerSmallIcon;

   private static String sDefaultContainerLargeIcon;

   /**
    * Unlike the MIME defaults, this already ends in "16.gif".
    */
   private static String sDefaultCustomObjectIcon;

   /**
    * Private so the class is used only through its static members.
    */
   private WcmIcons() {
   }

   /**
    * Derives the container and custom object paths by appending their file names to the directory
    * of the absolute form of sFilePath.
    */
   static public void load(String sFilePath) {
	  // getAbsoluteFile resolves a relative path against the working directory, so getParent
	  // yields a directory; for example "conf/icons.properties" leads to
	  // "<absolute>/conf/containericons.properties".
	  File iconPath = new File(sFilePath);
 	  load(sFilePath,iconPath.getAbsoluteFile().getParent() + File.separator + "containericons.properties",
 		      iconPath.getAbsoluteFile().getParent() + File.separator + "customobjecticons.properties");
   }

    /**
     * Derives the custom object path by appending its file name to the directory of the absolute
     * form of sFilePath.
     */
    static public void load(String sFilePath, String sContainerFilePath) {
    	// Same derivation as the one-argument overload, but with the caller's container path kept.
    	File iconPath = new File(sFilePath);
 	   load(sFilePath,sContainerFilePath,iconPath.getAbsoluteFile().getParent() +
 	      File.separator +	"customobjecticons.properties");
    }

   /**
    * Properties.load adds entries without clearing, so a second load merges its files into the
    * existing tables and overrides keys that match.
    */
   static public void load(String sFilePath, String sContainerFilePath, String sCustomObjectFilePath)
   {
      // Mime types
      loaded = true;
      iconFile = new File(sFilePath);

      // A missing or unreadable file leaves icons as it was, and the default then falls back to
      // the built-in base path.
      try {
			InputStream in = new FileInputStream(iconFile);
            icons.load(in);
            in.close();
       }
       catch (Exception e) {}

	   // The default is read before the loop, and the loop also puts "default" itself into both
	   // derived maps as an ordinary key.
	   sDefaultIcon = icons.getProperty("default", "images/mime/Default");
      sDefaultSmallIcon = sDefaultIcon + "16.gif";
      sDefaultLargeIcon = sDefaultIcon + "32.gif";

      for (Iterator iter = icons.entrySet().iterator(); iter.hasNext();)
      {
         Map.Entry entry = (Map.Entry) iter.next();
         String key = (String) entry.getKey();
         // Locale.ENGLISH keeps lowercasing independent of the server locale, where rules such as
         // Turkish dotted and dotless i would change keys.
         key = key.toLowerCase(Locale.ENGLISH);
         String value = (String) entry.getValue();
         smallIcons.put(key, value + "16.gif");
         largeIcons.put(key, value + "32.gif");
      }

      // Container types
      containerIconFile = new File(sContainerFilePath);
      try {
          InputStream in = new FileInputStream(containerIconFile);
          containerIcons.load(in);
          in.close();
      }
      catch (Exception e) {}

      // Container defaults are fixed rather than read from the file, so a "default" entry there
      // becomes only a lookup key named "default".
      sDefaultContainerSmallIcon = FOLDER;
      sDefaultContainerLargeIcon = "images/type/Folder32.gif";

      for (Iterator iter = containerIcons.entrySet().iterator(); iter.hasNext();)
      {
         Map.Entry entry = (Map.Entry) iter.next();
         String key = (String) entry.getKey();
         key = key.toLowerCase(Locale.ENGLISH);
         String value = (String) entry.getValue();
         smallContainerIcons.put(key, value + "16.gif");
         largeContainerIcons.put(key, value + "32.gif");
      }

	   // Custom Object Icons
	   customObjectIconFile = new File(sCustomObjectFilePath);
	   try {
			InputStream in = new FileInputStream(customObjectIconFile);
			customObjectIcons.load(in);
			in.close();
		}
		catch(Exception e) {}

	   // With no "default" key this yields "images/type/CustomObject16.gif"; a value
	   // "images/x/Obj" gives "images/x/Obj16.gif".
	   sDefaultCustomObjectIcon = customObjectIcons.getProperty("default", "images/type/CustomObject") + "16.gif";

	   for(Iterator iter = customObjectIcons.entrySet().iterator(); iter.hasNext();)
	   {
		   Map.Entry entry = (Map.Entry) iter.next();
		   String key = (String) entry.getKey();
		   key = key.toLowerCase(Locale.ENGLISH);
		   String value = (String) entry.getValue();
		   customObjectIconMap.put(key, value + "16.gif");
	   }
   }

	/**
	 * Fills the same tables as the path-based load but leaves the file fields unset, so save has
	 * no targets afterwards. Each stream is closed only when its load succeeds.
	 */
	static public void load(InputStream strFilePath, InputStream strContainerFilePath, InputStream strCustomObjectFilePath)
	{
		//Mime Types;
		loaded = true;
        try {
            icons.load(strFilePath);
            strFilePath.close();
        }
        catch (Exception e) {}

		sDefaultIcon = icons.getProperty("default", "images/mime/Default");
		sDefaultSmallIcon = sDefaultIcon + "16.gif";
		sDefaultLargeIcon = sDefaultIcon + "32.gif";

		for (Iterator iter = icons.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			key = key.toLowerCase(Locale.ENGLISH);
			String value = (String) entry.getValue();
			smallIcons.put(key, value + "16.gif");
			largeIcons.put(key, value + "32.gif");
		}

		// Container types
        try {
            containerIcons.load(strContainerFilePath);
            strContainerFilePath.close();
        }
        catch (Exception e) {}

        sDefaultContainerSmallIcon = FOLDER;
        sDefaultContainerLargeIcon = "images/type/Folder32.gif";

        for (Iterator iter = containerIcons.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            key = key.toLowerCase(Locale.ENGLISH);
            String value = (String) entry.getValue();
            smallContainerIcons.put(key, value + "16.gif");
            largeContainerIcons.put(key, value + "32.gif");
        }

		// Custom Object icons
		try {
			customObjectIcons.load(strCustomObjectFilePath);
			strCustomObjectFilePath.close();
		}
		catch(Exception e) {

		}

		sDefaultCustomObjectIcon = customObjectIcons.getProperty("default", "images/type/CustomObject") + "16.gif";

		for(Iterator iter = customObjectIcons.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			key = key.toLowerCase(Locale.ENGLISH);
			String value = (String) entry.getValue();
			customObjectIconMap.put(key, value + "16.gif");
		}
	}

   /**
    * The three writes are independent: a failure prints its stack trace and the next store still
    * runs. Stored values are base paths without size suffixes, including entries added through the
    * add methods.
    */
   static public void save()
   {
      try {
		FileOutputStream out = new FileOutputStream(iconFile);
		icons.store(out, "icons.properties");
		out.close();
      }
      catch (Exception e) {
    	  e.printStackTrace();
      }

      try {
		FileOutputStream out = new FileOutputStream(containerIconFile);
		containerIcons.store(out, "containericons.properties");
		out.close();
      }
      catch (Exception e) {
    	  e.printStackTrace();
      }

	  try {
		  FileOutputStream out = new FileOutputStream(customObjectIconFile);
		  customObjectIcons.store(out, "customobjecticons.properties");
		  out.close();
	  }
	  catch(Exception e) {
		  e.printStackTrace();
	  }
   }

   public static boolean isLoaded()
   {
      return loaded;
   }

   /**
    * The lowercased key goes into both the Properties object and the derived maps, so getters see
    * the icon at once, but it reaches disk only through save. A null type throws
    * NullPointerException.
    */
   public static void addIcon(String sMimeType, String sPath)
   {
      String key = sMimeType.toLowerCase(Locale.ENGLISH);
      icons.put(key, sPath);
      largeIcons.put(key, sPath + "32.gif");
      smallIcons.put(key, sPath + "16.gif");
   }

   /**
    * Returns the base path without a size suffix. Because the key is lowercased, a file entry
    * whose key kept uppercase letters is not found here and the default is returned.
    */
   public static String getIcon(String sMimeType)
   {
      return icons.getProperty(sMimeType.toLowerCase(Locale.ENGLISH), sDefaultIcon);
   }

   public static void addContainerIcon(String sContainerType, String sPath)
   {
      String key = sContainerType.toLowerCase(Locale.ENGLISH);
      containerIcons.put(key, sPath);
      largeContainerIcons.put(key, sPath + "32.gif");
      smallContainerIcons.put(key, sPath + "16.gif");
   }

   /**
    * Works before any load, since the fallback is the constant FOLDER_DEFAULT rather than a field
    * set by load.
    */
   public static String getContainerIcon(String sContainerType)
   {
      return containerIcons.getProperty(sContainerType.toLowerCase(Locale.ENGLISH), FOLDER_DEFAULT);
   }

   /**
    * A null or empty type is treated as an external document before any lookup; an unknown type
    * gives sDefaultSmallIcon, which is null before a load.
    */
   public static String getSmallIcon(String sMimeType)
   {
      if (sMimeType == null || sMimeType.length() == 0)
      {
         return EXTERNAL_DOCUMENT;
      }
      String sIcon = (String) smallIcons.get(sMimeType.toLowerCase(Locale.ENGLISH));
      return sIcon != null ? sIcon : sDefaultSmallIcon;
   }

   /**
    * Mirrors getSmallIcon with the 32-pixel map and defaults.
    */
   public static String getLargeIcon(String sMimeType)
   {
      if (sMimeType == null || sMimeType.length() == 0)
      {
         return EXTERNAL_DOCUMENT_LARGE;
      }
      String sIcon = (String) largeIcons.get(sMimeType.toLowerCase(Locale.ENGLISH));
      return sIcon != null ? sIcon : sDefaultLargeIcon;
   }

   /**
    * Only null is tested; an empty string is looked up as the key "" and falls to the default
    * unless such a key was loaded.
    */
   public static String getSmallContainerIcon(String sContainerType)
   {
      if (sContainerType == null)
      {
         return sDefaultContainerSmallIcon;
      }
      String sIcon = (String) smallContainerIcons.get(sContainerType.toLowerCase(Locale.ENGLISH));
      return sIcon != null ? sIcon : sDefaultContainerSmallIcon;
   }

   public static String getLargeContainerIcon(String sContainerType)
   {
      if (sContainerType == null)
      {
         return sDefaultContainerLargeIcon;
      }
      String sIcon = (String) largeContainerIcons.get(sContainerType.toLowerCase(Locale.ENGLISH));
      return sIcon != null ? sIcon : sDefaultContainerLargeIcon;
   }

   /**
    * A null type or an unknown key returns sDefaultCustomObjectIcon, which is null before a load.
    */
   public static String getCustomObjectIcon(String sCustomObjectType)
   {
	   if(sCustomObjectType == null) {
		   return sDefaultCustomObjectIcon;
	   }

	   String sIcon = (String)customObjectIconMap.get(sCustomObjectType.toLowerCase(Locale.ENGLISH));
	   return sIcon != null ? sIcon : sDefaultCustomObjectIcon;
   }
}
