/*
 * Holds info-page and properties-page settings parsed from preference streams in static fields,
 * and picks the one that applies to a given object. load must run before getInfoPage, and
 * loadPropertiesPageConfig must run before getPropertiesPageClass can return anything but null.
 * getInfoPage walks the configured pages in list order and asks checkConditions, which uses
 * matchContentType for MIME patterns, and falls back to the default page. fixClassId fetches a
 * class id for custom objects from the object store and caches it in the given data store;
 * addToken appends a user token to a page URL.
 */
package com.fentanix.wcm.apps.server.util.prefs;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.util.WcmEncodingUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmMRUMap;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InfoPageConfig {
  /**
   * One configured info page; the three type sets stay null unless the entry lists at least one
   * value, and null means the page places no restriction of that kind.
   */
  public static class InfoPagePrefs extends WcmPrefsObject {
    String baseURLKey;

    String url;
    boolean useToken;
    boolean isPopup;
    boolean rmOnly;
    /**
     * Popup size defaults of 800 by 600 stay in effect when the preferences give no popupWidth or
     * popupHeight entry.
     */
    int popupWidth = 800;
    int popupHeight = 600;

    Set contentTypes;
    Set objectTypes;
    Set classes;

    protected void initialize() {
      url = (String) get("url");
      useToken = getBoolean("useToken");
      isPopup = getBoolean("isPopup");
      rmOnly = getBoolean("rmOnly");
      baseURLKey = (String) remove("baseURLKey");

      String[] values = (String[]) get("contentTypes");
      if (values != null && values.length != 0) {
        contentTypes = new HashSet(Arrays.asList(values));
      }

      values = (String[]) get("objectTypes");
      if (values != null && values.length != 0) {
        objectTypes = new HashSet(Arrays.asList(values));
      }

      values = (String[]) get("classes");
      if (values != null && values.length != 0) {
        classes = new HashSet(Arrays.asList(values));
      }

      String popupHeightString = (String) remove("popupHeight");
      if (popupHeightString != null) {
        popupHeight = convertToInt(popupHeightString);
      }

      String popupWidthString = (String) remove("popupWidth");
      if (popupWidthString != null) {
        popupWidth = convertToInt(popupWidthString);
      }
    }

    public boolean isForRecordsManagementOnly() {
      return rmOnly;
    }

    public String getURL() {
      return url;
    }

    public boolean isPopup() {
      return isPopup;
    }

    public boolean getUseToken() {
      return useToken;
    }

    public int getPopupWidth() {
      return popupWidth;
    }

    public int getPopupHeight() {
      return popupHeight;
    }

    public String getBaseURLKey() {
      return baseURLKey;
    }

  }

  /**
   * Maps content types or class ids to a properties page class name; unlike InfoPagePrefs, its
   * sets always exist and are simply empty when nothing is configured.
   */
  public static class PropertiesPage extends WcmPrefsObject {
    String className;
    boolean useToken;
    boolean isPopup;
    Set contentTypes = new HashSet();
    Set classes = new HashSet();

    protected void initialize() {
      className = (String) get("class");

      String[] values = (String[]) get("contentTypes");
      if (values != null && values.length != 0) {
        contentTypes.addAll(Arrays.asList(values));
      }

      values = (String[]) get("classes");
      if (values != null && values.length != 0) {
        classes.addAll(Arrays.asList(values));
      }
    }

  }

  private static List pages;

  private static InfoPagePrefs defaultPage;

  private static List propertyPageConfigurations;

  static {
    // These registrations map element keys to the classes built during parsing, so they must run
    // before any load.
    WcmPrefsObject.registerKey("defaultInfoPage", InfoPagePrefs.class);
    WcmPrefsObject.registerKey("infoPage", InfoPagePrefs.class);
    WcmPrefsObject.registerKey("propertyPageConfig", PropertiesPage.class);
  }

  public static void load(InputStream in) throws Exception {
    WcmPrefsObject p = new WcmPrefsObject();
    p.load(in);
    // Replaces any earlier page list and default page wholesale; the list order set here is the
    // match order used by getInfoPage.
    pages = p.getList("pages");
    defaultPage = (InfoPagePrefs) p.get("defaultInfoPage");

  }

  public static void loadPropertiesPageConfig(InputStream in) throws Exception {
    WcmPrefsObject p = new WcmPrefsObject();
    p.load(in);
    propertyPageConfigurations = p.getList("propertyPages");
  }

  private static final String CLASS_ID_CACHE_KEY = "InfoPageConfig.classIdCache";

  /**
   * Creates the cache lazily on first use and stores it under a fixed key, so later calls with the
   * same data store share one recently-used map of at most 25 entries.
   */
  private static Map getClassIdCache(WcmDataStore store) throws WcmException {
    Map m = (Map) store.getValue(CLASS_ID_CACHE_KEY);
    if (m == null) {
      m = new WcmMRUMap(25);
      store.setValue(CLASS_ID_CACHE_KEY, m);
    }
    return m;
  }

  public static String fixClassId(WcmDataStore store, String type, String classId, String osName, String objectId) throws WcmException {
    // A class id of 36 or more characters is returned untouched; lookup happens only for a
    // "customobject" type with an object id.
    if (classId == null || classId.length() < 36) {
      if (type != null && type.equals("customobject") && objectId != null) {
        // fix classId
        Map classIdCache = getClassIdCache(store);

        // The key is the store name followed directly by the object id, so "OS1" and "abc" give
        // "OS1abc".
        String cacheKey = new StringBuffer().append(osName).append(objectId).toString();
        classId = (String) classIdCache.get(cacheKey);
        if (classId == null) {
          WcmServerCredentials cred = WcmServerCredentials.getCurrent(store);
          com.fentanix.wcm.api.Session session = cred.getSession();
          com.fentanix.wcm.api.ObjectStore os = com.fentanix.wcm.api.ObjectFactory.getObjectStore(osName, session);
          com.fentanix.wcm.api.CustomObject o = (com.fentanix.wcm.api.CustomObject) os.getObject(BaseObject.TYPE_CUSTOMOBJECT, objectId);
          // Only successful lookups are cached; when the object is not found the method returns
          // null rather than the short id it was given.
          if (o != null) {
            classId = o.getClassId();
            classIdCache.put(cacheKey, classId);
          }
        }

      }
    }
    return classId;
  }

  public static InfoPagePrefs getInfoPage(String type, String mimeType, String classId, String osName, WcmSitePrefs site) throws Exception {

    // With all four criteria null, no page is tested and the default page is returned directly.
    if (type != null || mimeType != null || classId != null || osName != null) {
      int size = pages.size();
      for (int i = 0; i < size; i++) {
        InfoPagePrefs p = (InfoPagePrefs) pages.get(i);
        // The first page whose conditions all pass wins, so an earlier, broader entry hides later
        // ones.
        if (checkConditions(p, type, mimeType, classId, osName, site)) {
          return p;
        }
      }
    }
    return defaultPage;
  }

  public static InfoPagePrefs getDefaultInfoPage() {
    return defaultPage;
  }

  public static String addToken(WcmController controller, String url) throws Exception {
    String userToken = controller.generateUserToken();
    // A null token leaves the URL unchanged; otherwise the token is URL-encoded and added as the
    // "ut" parameter.
    if (userToken == null) {
      return url;
    }

    WcmURLBuilder ub = new WcmURLBuilder(url);
    ub.addParameter("ut", WcmEncodingUtil.encodeURL(userToken));

    url = ub.toString();

    return url;
  }
  
  /**
   * Each restriction a page sets must hold; a criterion that is null or empty skips the object
   * type and class checks, but a page with content types never matches a missing MIME type.
   */
  public static boolean checkConditions(InfoPagePrefs p, String type, String mimeType, String classId, String osName, WcmSitePrefs site) {

    if (p == null) {
      return false;
    }

    if (osName != null) {
      // records management check only applies when an object store is given
      if (p.rmOnly && !site.getIsRecordsManagementInstalled()) {
        return false;
      }
    }

    if (type != null && type.length() != 0) {
      // if the object type is set
      if (p.objectTypes != null) {
        // match only if the page restricts object types (otherwise we don't care)
        if (!p.objectTypes.contains(type)) {
          return false;
        }
      }
    }

    if (p.contentTypes != null && !matchContentType(p.contentTypes, mimeType)) {
      return false;
    }

    if (classId != null && classId.length() != 0) {
      // if classId is set
      if (p.classes != null) {
        // if the page restricts classes, check them
        if (!p.classes.contains(classId)) {
          return false;
        }
      }
    }
        
    return true;
  }

  private static boolean matchContentType(Set contentTypes, String subject) {

    // A null or empty MIME type matches no pattern, so it fails every page that lists content
    // types.
    if (subject == null || subject.length() == 0) {
      return false;
    }

    Iterator it = contentTypes.iterator();
    while (it.hasNext()) {
      String urp = (String) it.next();
      // Each configured entry is handed to ActionConfiguration.match as a pattern; the first one
      // it accepts ends the search.
      if (ActionConfiguration.match(subject, urp)) {
        return true;
      }
    }
    return false;
  }

  public static String getPropertiesPageClass(String contentType, String classId) {
    if (propertyPageConfigurations != null) {
      int size = propertyPageConfigurations.size();
      for (int i = 0; i < size; i++) {
        PropertiesPage page = (PropertiesPage) propertyPageConfigurations.get(i);
        // Within each configuration the content type is tested before the class id, and
        // configurations are scanned in order, so the first configuration matching either one
        // supplies the class name.
        if (page.contentTypes.contains(contentType)) {
          return page.className;
        }
        if (page.classes.contains(classId)) {
          return page.className;
        }
      }
    }
    return null;
  }
}
