package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.presentation.util.InfoPageViewDefinition;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.apps.server.util.prefs.WcmWorkplaceConfig;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InfoPageViewsConfiguration {
  private static List allViews; // list of InfoPageViewDefinition objects, one for each
  // Info Page view defined in the loaded preference file

  private static Map viewsMap; // map of InfoPageViewDefinition objects.  Each key is
  // the view id, each value is the instance of InfoPageViewDefinition that has the id.

  // role authorization
  private WcmSitePrefs sitePrefs; // Used to determine if certain workplace options, such as
  // WCM, are enabled.  Set in constructor.
  private boolean isGuest; // whether or not the currently logged in user is guest
  private boolean forSpecificVersion; // Used to determine if the link is for a version changer,
  // and thus for a specific version that is not yet a major version

  private Set currentUserRoles; // The currently logged on user's roles.  Retrieved from the
  // AccessRoles in the constructor.  The list includes both instance "members" roles and
  // system roles.  These are kept together in one Set, since role checks are done against
  // one big combined list.

  // This map caches the info view string for each set of arguments retrieved
  // using an instance of this class, keyed by those arguments.

  private Map currentViews = new Hashtable();

  static {
    String propKey = "InfoPageViewDefinition";
    WcmPrefsObject.registerKey(propKey, InfoPageViewDefinition.class);

    propKey = "propertyCondition";
    WcmPrefsObject.registerKey(propKey, InfoPageViewDefinition.PropertyCondition.class);
  }

  /**
   * Constructor.
   */
  public InfoPageViewsConfiguration(WcmWorkplaceConfig config, WcmDataStore dataStore, WcmController controller) throws java.lang.Exception {
    sitePrefs = config.getSitePrefs();
    isGuest = dataStore.getServerCredentials().isGuest();


    AccessRoles roles = AccessRoles.getInstance(dataStore);
    Set userRoles = new HashSet();
    userRoles.addAll(roles.getUserRoles());
    userRoles.addAll(roles.getSystemRoleSet());
    setCurrentUserRoles(userRoles);
  }

  /**
   * Sets the user roles for the current user.
   * This method is called from the constructor to initialize the instance
   * prior to calling any other methods.
   * @param currentUserRoles a Set of Strings containing all the valid roles to which
   * the currently logged in user belongs.
   */
  public void setCurrentUserRoles(Set currentUserRoles) {
    this.currentUserRoles = currentUserRoles;
  }


  /**
   * Gets the view definition for the given view id
   * @param viewId the id of the view to retrieve
   * @return the view definition corresponding to this view id
   */
  public static InfoPageViewDefinition getActionDefinition(String viewId) {
    return (InfoPageViewDefinition) viewsMap.get(viewId);
  }

  /**
   * loads the info page views preference file
   * @param in Input stream to load from
   * @throws Exception if unable to load the specified file
   */
  public static synchronized void load(InputStream in) throws Exception {
    try {
      // now load
      InfoPageViewDefinition infoViewPrefs = new InfoPageViewDefinition();
      infoViewPrefs.load(in);
      List views = infoViewPrefs.getList("InfoPageViews");

      // validate the views
      validateInfoView(views);
      allViews = views;

      // add all views to views map
      viewsMap = new HashMap();
      for (int i = 0, size = (allViews == null) ? 0 : allViews.size(); i < size; i++) {
        InfoPageViewDefinition view = (InfoPageViewDefinition) allViews.get(i);
        viewsMap.put(view.getId(), view);
      }
    } finally {
      // close stream
      in.close();
    }
  }

  private static void validateInfoView(List views) throws Exception {
    // views can legitimately be null.  The method should return in this case.
    if (views == null) {
      return;
    }

    int size = views.size();
    for (int i = 0; i < size; i++) {
      InfoPageViewDefinition infoView = (InfoPageViewDefinition) views.get(i);

      // validate ID
      if (infoView.getId() == null) {
        throw new WcmException("server.InfoPageViewsConfiguration.idIsRequired", "InfoPageViews.xml is invalid: id setting is required");
      }

      // validate URL
      if (infoView.getURL() == null) {
        throw new WcmException("server.InfoPageViewsConfiguration.urlIsRequiredWithId", "InfoPageViews.xml is invalid: URL setting is required.  View ID is {0}", infoView.getId());
      }

      // validate height
      if (infoView.getIframeHeight() == 0) {
        throw new WcmException("server.InfoPageViewsConfiguration.iframeHeightIsRequiredWithId", "InfoPageViews.xml is invalid: IFrame Height setting is required.  View ID is {0}", infoView.getId());
      }
    }
  }

  private static void log(Object message) {
    if (message != null) {
      String str = message.toString();
      System.out.println(str);
    }
  }

  public static List getInfoViewDefinitions(boolean isThickClientWindow) {
    return allViews;
  }

  /**
   * Computes the string of all valid info views for the given arguments,
   * caches it under a key built from the arguments and returns that key.
   * If more than one call is made to this method with the same parameters,
   * the cached string is reused.
   * @param objectType the object type of the object being viewed
   * @param contentType the contentType of the object being viewed
   * @param classId the class ID of the object being viewed.
   * @param versionStatus the version status of the object being viewed
   * @param majorVersion the major version number
   * @param objectStore the object store in which the object resides
   * @param objectId the ID of the object
   * @param currentFolder the current directory where the object resides
   * @param sourcepage the source page from which the request was made
   * @return the cache key for the given arguments
   */
  public String getInfoViewAsStringCachedKey(String objectType, String contentType, String classId, int versionStatus, int majorVersion, String objectStore, String objectId, String currentFolder, String sourcepage) throws Exception {
    // whether a major version exists is part of the caching key
    boolean bNoMajorVersion = (majorVersion == 0);
    String key = new StringBuffer().append(objectType).append("|").append(contentType).append("|").append(classId).append("|").append(versionStatus).append("|").append(bNoMajorVersion).append("|").append(objectStore).append("|").append(objectId).toString();

    String value = (String) currentViews.get(key);
    if (value == null) {
      value = getInfoViewAsString(objectType, contentType, classId, versionStatus, bNoMajorVersion, objectStore, objectId, currentFolder, sourcepage);
      currentViews.put(key, value);
    }
    return key;
  }

  /**
   * Creates the string representing all of the valid info views.
   * @param objectType the object type of the object being viewed
   * @param contentType the contentType of the object being viewed
   * @param classId the class ID of the object being viewed.
   * @param versionStatus the version status of the object being viewed
   * @param noMajorVersion whether the object has no major version yet
   * @param objectStore the object store in which the object resides
   * @param objectId the ID of the object
   * @param currentFolder the current directory where the object resides
   * @param sourcepage the source page from which the request was made
   * @return the ids of the valid views, as a nested array literal string
   */
  public String getInfoViewAsString(String objectType, String contentType, String classId, int versionStatus, boolean noMajorVersion, String objectStore, String objectId, String currentFolder, String sourcepage) throws Exception {
    List valid = new ArrayList();
    List invalid = new ArrayList();
    for (int i = 0, len = (allViews == null) ? 0 : allViews.size(); i < len; i++) {
      InfoPageViewDefinition view = (InfoPageViewDefinition) allViews.get(i);
      if (validateView(view, objectType, contentType, classId, versionStatus, noMajorVersion, objectStore, objectId, currentFolder, sourcepage)) {
        valid.add(view);
      } else {
        invalid.add(view);
      }
    }

    // write the valid views
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    appendArray(sb, valid);
    sb.append("]");

    String value = sb.toString();
    return value;
  }

  private static void appendArray(StringBuffer sb, List actions) {
    sb.append("[");
    int size = actions.size();
    for (int i = 0; i < size; i++) {
      InfoPageViewDefinition view = (InfoPageViewDefinition) actions.get(i);
      String id = view.getId();
      sb.append("'" + id + "'");
      if (i != (size - 1)) {
        sb.append(", ");
      }
    }
    sb.append("]");
  }

  /**
   * Determines whether or not the given container contains any of the
   * given containees.  This method is called in several methods to
   * loop through sets to look for containment, rather than calling
   * the containsAll() method on Set, because this method needs to
   * return true if only one containee objects is contained in the
   * container.
   * @param container the Set to check
   * @param containees The collection of containee objects to
   * check for containment in container
   * @return true if one or more of the containee objects is in the
   * container Set, otherwise false
   */
  protected static boolean containsAny(Set container, Collection containees) {
    Iterator iter = containees.iterator();
    while (iter.hasNext()) {
      if (container.contains(iter.next())) {
        return true;
      }
    }
    return false;
  }

  /**
   * This method determines whether or not the given view definition should or should
   * not be enabled for the given target objects.
   * @param id the view definition to check
   * @param objectType the object type of the object being viewed
   * @param contentType the contentType of the object being viewed
   * @param classId the class ID of the object being viewed.
   * @param versionStatus the version status of the object being viewed
   * @param noMajorVersion whether the object has no major version yet
   * @param objectStore the object store in which the object resides
   * @param objectId the ID of the object
   * @param currentFolder the current directory where the object resides
   * @param sourcepage the source page from which the request was made
   * @return true if the view is not disabled for the target objects
   */
  public boolean validateView(InfoPageViewDefinition id, String objectType, String contentType, String classId, int versionStatus, boolean noMajorVersion, String objectStore, String objectId, String currentFolder, String sourcepage) throws Exception {
    // first, validate basics
    if (id == null) {
      return false;
    }

    // check authorization for isForWcmOnly
    if ((id.isForWcmOnly()) && (!sitePrefs.getIsWebContentManagementInstalled())) {
      return false;
    }

    // check authorization for isForRecordsManagementOnly
    if ((id.isForRecordsManagementOnly()) && (!sitePrefs.getIsRecordsManagementInstalled())) {
      return false;
    }

    // check for isHiddenForGuests
    if ((id.isHiddenForGuests()) && (isGuest)) {
      return false;
    }

    // check roles
    Set roles = id.getRoles();
    if ((roles != null) && (roles.size() != 0)) {
      if (currentUserRoles != null) {
        if (!containsAny(currentUserRoles, roles)) {
          return false;
        }
      }
    }

    // object type verification
    if ((objectType != null) && (objectType.length() != 0)) {
      // verify objectTypes
      if ((id.getObjectTypes() != null) && !id.getObjectTypes().contains(objectType)) {
        return false;
      } else if ((id.getExcludedObjectTypes() != null) && id.getExcludedObjectTypes().contains(objectType)) {
        return false;
      }
    }

    // content type.
    if ((id.getExcludedContentTypes() != null) && (matchContentType(id.getExcludedContentTypes(), contentType))) {
      return false;
    }

    if ((id.getContentTypes() != null) && !(matchContentType(id.getContentTypes(), contentType))) {
      return false;
    }

    // version status (0: not given, 1: released, 2: in process, 3: reserved, 4: superseded).
    if ((versionStatus != 0) && (id.isLimitedByVersionStatus())) {
      boolean validHere = false;

      // check if in process and no major version
      if ((id.isEnabledForInProcessWithNoMajor()) && (noMajorVersion) && (versionStatus == 2)) {
        validHere = true;
      }

      // check in process
      if (!validHere && (!id.isEnabledForInProcess()) && (versionStatus == 2)) {
        return false;
      }

      // check released
      if ((!id.isEnabledForReleased()) && (versionStatus == 1)) {
        return false;
      }

      // check reserved
      if ((!id.isEnabledForReserved()) && (versionStatus == 3)) {
        return false;
      }

      // check superseded
      if ((!id.isEnabledForSuperseded()) && (versionStatus == 4)) {
        return false;
      }
    }

    // class ID.  Only perform evaluation if a class ID is passed in, otherwise skip.
    if ((classId != null) && (classId.length() != 0)) {
      Collection excludedItems = null;
      excludedItems = id.getExcludedClasses();

      if ((excludedItems != null) && excludedItems.contains(classId)) {
        return false;
      }

      Collection includedItems = null;
      includedItems = id.getClasses();

      if ((includedItems != null) && !includedItems.contains(classId)) {
        return false;
      }
    }

    // object store
    if ((objectStore != null) && (objectStore.length() != 0)) {
      Collection objectStoreNames = id.getObjectStores();
      if ((objectStoreNames != null) && !objectStoreNames.contains(objectStore)) {
        return false;
      }

      objectStoreNames = id.getExcludedObjectStores();
      if ((objectStoreNames != null) && objectStoreNames.contains(objectStore)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Determines if the given context match the definition.  The definition supports
   * the asterisk as the wild character.
   */
  private static boolean matchContentType(Set types, String contentType) {
    // if no content type, and has any definition, definitely not match
    if (contentType == null) {
      if ((types != null) && !types.isEmpty()) {
        return false;
      } else {
        return true;
      }
    }

    boolean match = false;
    for (Iterator iterator = types.iterator(); iterator.hasNext(); ) {
      String pattern = (String) iterator.next();
      match = match(contentType, pattern);
      if (match) {
        return true;
      }
    }

    return false;
  }

  /**
   * Convenience function for comparing a string to a pattern.
   * The pattern is a simple string, where asterisks matches any
   * numbers of characters, and question marks (?) matches
   * any single character.
   * @param value The string to check against the pattern.
   * @param pattern The pattern to check value against.
   * @return true if the check string matches the pattern,
   * false otherwise.
   */
  public static boolean match(String value, String pattern) {

    final int sl = value.length(); // length of value
    final int ml = pattern.length(); // length of pattern
    int pos = 0;

    // Match characters before first '*' or end of pattern
    while ((pos < sl) && (pos < ml) && (pattern.charAt(pos) == '?' || pattern.charAt(pos) == value.charAt(pos))) {
      pos++;
    }


    if (pos == ml) {
      return pos == sl;
    }

    // at an asterisk: either it matches nothing, or it consumes one more character
    return (pattern.charAt(pos) == '*') && (match(value.substring(pos), pattern.substring(pos + 1)) || pos < sl && match(value.substring(pos + 1), pattern.substring(pos)));
  }

  public void setForSpecificVersion(boolean forSpecificVersion) {
    this.forSpecificVersion = forSpecificVersion;
  }

}
