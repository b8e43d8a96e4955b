/*
 * Serves navigation data from a content repository: object-store lists, folder trees, folder
 * contents and stored-search results, returned as DOM documents or XML strings. Most getters
 * resolve an object store through ObjectFactory with a session fetched once by getSession. They
 * then fetch containees or run a stored search and sort the result by the configured name
 * properties when a folder name property is set. Results are kept in the inherited cache under
 * keys built from a prefix, the store, the object id and often the property array's hashCode;
 * refresh flags bypass or overwrite those entries. clearCache and the getFolderContainees variants
 * evict folder entries and hand filtered queries to the cache. setSortParameters and
 * setFilterObjectStoreList set shared state that affects only calls made after them.
 */
package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ContainableObject;
import com.fentanix.wcm.api.Domain;
import com.fentanix.wcm.api.Domains;
import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.StoredSearch;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.CacheManager;
import com.fentanix.wcm.toolkit.server.util.FilterData;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmMimeString;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.SearchExecuteData;
import com.fentanix.wcm.toolkit.server.util.xml.WcmDocumentImpl;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Relies on WcmDpModule for the cache field, getController, getDataStore and the class-property
 * store used by checkAccessRights and getObjectStoresDoc; one instance keeps one session and one
 * set of sort settings for all its calls.
 */
public class WcmNavigationDataProvider extends WcmDpModule
{
  /**
   * Fully qualified name of this provider, kept as a string constant for code that refers to the
   * module by type.
   */
  public static final String TYPE                     = "com.fentanix.wcm.toolkit.server.dp.WcmNavigationDataProvider";

  /**
   * Response with an empty object set and a count of zero; it is the result whenever running a
   * stored search throws InsufficientPermissionException, and getEmptyXMLDoc parses it.
   */
  public static final String EMPTY_XML                =
    "<?xml version='1.0'?>\n" + "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
    "<objectset><count>0</count></objectset>\n" + "</response>\n";

  /**
   * Passed as the folder name in the FilterData that the top-folder methods build, so their
   * filtered queries run against this folder.
   */
  private static final String ROOT_FOLDER_ID          = "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}";

  /**
   * Parsed form of EMPTY_XML, created on the first getEmptyXMLDoc call and then handed to every
   * caller as the same static instance.
   */
  private static Document EMPTY_XML_DOCUMENT          = null;

  /**
   * Key prefix for unfiltered containee data: getCacheValues2 stores whole documents under it and
   * getSearchContainees stores raw result strings, and each then derives filtered views per call.
   */
  protected static final String ALL_CONTAINEES_DOC    = "allContaineesDoc";

  /**
   * Class-property key under which getObjectStoresDoc keeps the sorted object-store document.
   */
  protected static final String OBJECT_STORES_DOC_KEY = "objectStoresDoc";

  /**
   * Cache key for the list of object-store names that getObjectStoreNames has sorted without
   * regard to case.
   */
  protected static final String OBJECT_STORE_NAMES_KEY = "objectStoreNames";

  protected static final String FILTER_CLASS = "filterClass";

  protected static final String FILTERED_OBJECT_STORES = "filteredObjectStores";

  protected static final String TOP_FOLDERS_DOC       = "topFoldersDoc";

  /**
   * Key prefix for contents entries; getContainerContentsDoc adds the property array hash after
   * the store and id, while getContainerContents uses only store and id.
   */
  protected static final String CONTAINER_CONTENTS    = "containerContents";

  /**
   * Key prefix for the XML strings cached by getContainerSubcontainers, which uses only store and
   * id after it.
   */
  protected static final String CONTAINER_SUBCONTAINERS = "containerSubcontainers";

  /**
   * Key prefix under which getContainerSubfoldersDoc stores each result it returns.
   */
  protected static final String CONTAINER_SUBFOLDERS  = "containerSubfolders";

  /**
   * Key prefix for getTopFolders, which appends only the object store id.
   */
  protected static final String TOP_FOLDERS           = "topFolders";

  protected static final String CLASS_CACHE_KEY       = "classPropertyCache";

  /**
   * Property name appended to every containee select list through addToArray and selected for
   * folders in filter and search requests.
   */
  protected static final String CONTAINER_TYPE        = "ContainerType";

  /**
   * Ceiling for stored-search result counts: getSearchMaxResults replaces a limit of zero, or one
   * above this value, with it.
   */
  protected int absoluteMaxResults = 500;

  /**
   * Affects only later getSearchMaxResults calls; results already cached keep the limit they were
   * fetched with.
   */
  public void setAbsoluteMaxResults(int nAbsoluteMaxResults)
  {
    absoluteMaxResults = nAbsoluteMaxResults;
  }

  /**
   * getType selectors. getCacheValues writes them as the leading digit of cache keys, so
   * FOLDERS_DOC gives keys starting with "2" and DOCUMENTS_DOC keys starting with "3". Other
   * values make the get methods throw.
   */
  public static final int FOLDERS_SEARCHES_DOC             = 1;
  public static final int FOLDERS_DOC                      = 2;
  public static final int DOCUMENTS_DOC                    = 3;
  public static final int FOLDERS_SEARCHES_DOCUMENTS_DOC   = 4;

  /**
   * These paths use the wcm prefix, which callers resolve with XPathUtil.WCM_NS or through
   * WcmDocumentImpl; each one selects direct children of the response's objectset element.
   */
  protected static final String COUNT1_XPATH = "/wcm:response/wcm:objectset/wcm:count";

  protected static final String FOLDER_XPATH = "/wcm:response/wcm:objectset/wcm:folder";

  protected static final String CUSTOM_OJBECT_XPATH = "/wcm:response/wcm:objectset/wcm:customobject";

  protected static final String DOCUMENT_XPATH = "/wcm:response/wcm:objectset/wcm:document";

  /**
   * Selects the text of each object store's name element in an object-stores response.
   */
  protected static final String OBJECT_STORE_NAMES_XPATH = "/wcm:response/wcm:objectset/wcm:objectstore/wcm:name/text()";

  /**
   * Selects the stored-search entries that filterSearch inspects and may remove.
   */
  protected static final String ELEM_WEB_SEARCH    = "/wcm:response/wcm:objectset/wcm:storedsearch";

  /**
   * Reads the object store name from the top level of a filter request document.
   */
  protected static final String FILTER_OBJECT_STORE_NAME_XPATH = "/wcm:request/wcm:objectstore/text()";

  protected static final String FILTER_FOLDERID_XPATH = "/wcm:request/wcm:folderid/text()";

  protected static final String FILTER_CLAUSE_XPATH = "/wcm:request/wcm:filterclauses/wcm:filterclause";

  protected static final String FILTER_INCLUDESUB_XPATH = "/wcm:request/wcm:includeSubfolders";

  /**
   * Property list that a single domain is asked to return for each object store in
   * getObjectStoresDoc.
   */
  protected static final String[] sObjStoresPropDescs =
  {
    "DisplayName"
  };

  /**
   * Type-code arrays passed to getContaineesXML to choose which kinds of containee a folder
   * returns; each caller picks the array named for the kinds it asks for.
   */
  protected static final int[] nTypesFoldersDocsSearchesCustomObjects = {2, 1, 15, -100};
  protected static final int[] nTypesFoldersDocsSearches = {2, 1, -100};
  protected static final int[] nTypesFoldersSearches     = {2, -100};
  protected static final int[] nTypesFolders             = {2};
  protected static final int[] nTypesDocs                = {1};
  protected static final int[] nTypesDocsCustomObjects   = {1, 15};
  protected static final int[] nTypesCustomObjects       = {15};


  /**
   * Modes for filterSearch. FILTER_SEARCH removes entries with the plain search mime type,
   * FILTER_SEARCH_TEMPLATE removes those with the template mime type, and FILTER_BOTH removes
   * either; filterSearch compares the mode for equality, not bit by bit.
   */
  public static final int FILTER_SEARCH   = 0x01;
  public static final int FILTER_SEARCH_TEMPLATE   = 0x02;
  public static final int FILTER_BOTH   = 0x03;


  /**
   * Filled by the first successful getSession call and reused for every later repository call made
   * by this instance.
   */
  private Session session;

  /**
   * Name properties set by setSortParameters. A non-empty sFolderNameProp turns on WcmXMLSorter
   * sorting of fetched documents, and all three are added to select lists of search and filter
   * requests.
   */
  protected String sFolderNameProp;
  protected String sDocumentNameProp;
  protected String sCustomObjectNameProp;
  // Should be a list of strings.
  protected List filterObjectStoreList;

  /**
   * Always throws; the object type is formatted into the message's {0} placeholder.
   */
  private static void throwInvalidObjectTypeException(int nObjectType)
       throws WcmException
  {
    throw new WcmException
      ("toolkit.WcmNavigationDataProvider.containerSubcontainersInvalidObjectType",
       "Object type is invalid: {0}", String.valueOf(nObjectType));
  }

  /**
   * Always throws; the rejected getType value fills the {0} placeholder.
   */
  private static void throwInvalidGetTypeException(int getType)
       throws WcmException
  {
    throw new WcmException("toolkit.WcmNavigationDataProvider.getCacheValuesInvalidGetType",
                           "getType is invalid: {0}", String.valueOf(getType));
  }

  /**
   * Checks the access mask of the object store's root folder; the result is cached.
   * @throws Exception
   */
  public boolean checkAccessRights(String objectStoreName)
    throws Exception
  {
    // The key is the store name plus "_access", for example "OS1_access", so the check runs once
    // per store and later calls read the cached Boolean.
    StringBuffer sb = new StringBuffer();
    sb.append(objectStoreName).append("_access");

    String key = sb.toString();
    Boolean value = (Boolean) getClassProperty(key);

    // A null value means this store has not been checked through the class-property store yet.
    if (value == null)
    {
      ObjectStore os = null;
      try
      {
        // Any failure here, such as an unknown store or an unreadable root folder, is caught below
        // and cached as FALSE, the same as a real denial.
        os = ObjectFactory.getObjectStore(objectStoreName, getSession());
        Folder root = os.getRootFolder();
        int accessMask = root.getAccessMask();

        // Access is granted only when every bit of LEVEL_READ is set in the root folder's mask;
        // one of the two is not enough.
        boolean hasAccess = ((accessMask & Permission.LEVEL_READ) == Permission.LEVEL_READ);
        value = (hasAccess) ? Boolean.TRUE : Boolean.FALSE;
      }
      catch (Exception e)
      {
        value = Boolean.FALSE;
      }

      setClassProperty(key, value);
    }

    return value.booleanValue();
  }

  /**
   * Fetches a folder's containees of the kinds picked by getType, filters stored searches and
   * caches the result per kind. A key example: DOCUMENTS_DOC, store "OS1", folder "F9", no custom
   * objects gives "3OS1F9" plus sProperties.hashCode(). Array hash codes are identity-based, so
   * only a later call passing the same array instance finds that entry. Stored searches go to
   * getCacheValues2 instead.
   */
  protected Document getCacheValues
                    (String sObjectStoreID, String sObjectID, int nObjectType, String[] sProperties, boolean bRefresh, int getType, boolean showCustomObjects)
    throws Exception
  {
    // add ContainerType property for later sorting
    String[] sNewProperties = addToArray(sProperties, CONTAINER_TYPE);
    // Resolved before the stored-search check, so an unknown store fails here even for searches.
    ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());
    String sKey = null;

    if (nObjectType == BaseObject.TYPE_STORED_SEARCH)
    {
      return getCacheValues2(sObjectStoreID ,sObjectID ,nObjectType ,sProperties, bRefresh, getType, showCustomObjects);
    }
    int nTypes[] = null;
    if (getType == FOLDERS_SEARCHES_DOC)
    {
      nTypes = nTypesFoldersSearches;
      // The key uses the caller's original array, not sNewProperties, so adding ContainerType does
      // not change it.
      sKey = (new StringBuffer().append(FOLDERS_SEARCHES_DOC).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();

      // A refresh of folder-level data also drops both document entries for this folder, the
      // "3CUST" one with custom objects and the "3" one without.
      if (bRefresh)
      {
        // if refresh is true also clearing the other two caches
        String sKey2 = (new StringBuffer().append("3CUST").append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
        cache.put(sKey2, null);

        sKey2 = (new StringBuffer().append(DOCUMENTS_DOC).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
        cache.put(sKey2, null);
      }
    }
    else if (getType == FOLDERS_DOC)
    {
      nTypes = nTypesFolders;
      sKey = (new StringBuffer().append(FOLDERS_DOC).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();

      if (bRefresh)
      {
        // if refresh is true also clearing the other two caches
        String sKey2 = (new StringBuffer().append("3CUST").append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
        cache.put(sKey2, null);

        sKey2 = (new StringBuffer().append(DOCUMENTS_DOC).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
        cache.put(sKey2, null);
      }
    }
    else if (getType == FOLDERS_SEARCHES_DOCUMENTS_DOC)
    {
      // Custom objects get their own "4CUST" key so that documents with and without them are
      // cached separately.
      if (showCustomObjects)
      {
        nTypes = nTypesFoldersDocsSearchesCustomObjects;
        sKey = (new StringBuffer().append("4CUST").append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
      }
      else {
        nTypes = nTypesFoldersDocsSearches;
        sKey = (new StringBuffer().append(FOLDERS_SEARCHES_DOCUMENTS_DOC).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
      }
      // A refresh here clears both the "4CUST" and "4" variants for this folder, whichever one is
      // being rebuilt.
      if (bRefresh)
      {
        String sKey2 = (new StringBuffer().append("4CUST").append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
        cache.put(sKey2, null);

        sKey2 = (new StringBuffer().append(FOLDERS_SEARCHES_DOCUMENTS_DOC).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
        cache.put(sKey2, null);
      }
    }
    else if (getType == DOCUMENTS_DOC)
    {
      if (showCustomObjects)
      {
        nTypes = nTypesDocsCustomObjects;
        sKey = (new StringBuffer().append("3CUST").append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
      }
      else
      {
        nTypes = nTypesDocs;
        sKey = (new StringBuffer().append(DOCUMENTS_DOC).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
      }
    }
    else
    {
      // Always throws, so sKey is never null past this branch.
      throwInvalidGetTypeException(getType);
    }

    Document dResult1;
    // A refresh skips the read; the fresh document then replaces the entry below.
    if (bRefresh)
    {
      dResult1 = null;
    }
    else
    {
      dResult1 = (Document) cache.get(sKey);
    }

    if (dResult1 == null)
    {
      // The cast requires sObjectID to name a folder; stored searches were sent away earlier.
      Folder someFolder = (Folder) oObjectStore.getObject(BaseObject.TYPE_FOLDER, sObjectID);
      String sResult = someFolder.getContaineesXML(nTypes, sNewProperties);
      dResult1 = WcmXMLUtil.getDocumentFromString(sResult);

      // Sorting runs only when a folder name property is configured and non-empty; otherwise the
      // repository's order is kept.
      if ((sFolderNameProp != null) && (sFolderNameProp.length() > 0))
      {
        WcmXMLSorter oSorter = new WcmXMLSorter();
        oSorter.sortXML(dResult1, sFolderNameProp, sDocumentNameProp, sCustomObjectNameProp);
      }

      // Type 1 drops search templates and type 3 drops plain searches before caching, so cache
      // hits return the already filtered document.
      if (getType == FOLDERS_SEARCHES_DOC)
      {
        dResult1 = filterSearch(dResult1,FILTER_SEARCH_TEMPLATE);
      }
      else if (getType == DOCUMENTS_DOC)
      {
        dResult1 = filterSearch(dResult1,FILTER_SEARCH);
      }

      cache.put(sKey, dResult1);
    }

    return dResult1;
  }

  /**
   * Removes stored-search entries whose mimetype child matches the mode, case-insensitively, from
   * the response's objectset. An entry with no mimetype child or no text in it is kept. It returns
   * the document held by the WcmDocumentImpl wrapper.
   */
  public Document filterSearch (Document docSearches, int type) throws Exception
  {
      WcmDocumentImpl oXMLSub = new WcmDocumentImpl(docSearches);
      NodeList oWebSub = oXMLSub.getNodeList(ELEM_WEB_SEARCH);
      // Removal goes through this element, which works because ELEM_WEB_SEARCH selects only its
      // direct children.
      Element objectSet = oXMLSub.getElement("/wcm:response/wcm:objectset");
      for (int i = 0; i< oWebSub.getLength(); i++)
      {
        Node node = oWebSub.item(i);
        Node nodeMime = WcmXMLUtil.getChildElement((Element) node, "mimetype");
        if (nodeMime != null)
        {
          String mime = WcmXMLUtil.getElementText ((Element) nodeMime);
          if (mime != null)
          {
            // Under FILTER_BOTH a node can meet both tests, but the two mime strings differ, so at
            // most one of them matches.
            if (type == FILTER_SEARCH || type == FILTER_BOTH)
            {
            if(WcmMimeString.comparesIgnoreCase(mime, "application/x-filenet-search"))
              {
              objectSet.removeChild(node);
              }
            }
            if (mime != null)
            {
              if (type == FILTER_SEARCH_TEMPLATE || type == FILTER_BOTH)
              {
              if(WcmMimeString.comparesIgnoreCase(mime, "application/x-filenet-searchtemplate"))
                {
                objectSet.removeChild(node);
                }
              }
            }
          }
        }
      }
      // Returned so that callers can reassign their variable, as every caller here does.
      return oXMLSub.getThis();
    }


  /**
   * Throws at the first objectstore element of a search definition whose name is not in
   * filterObjectStoreList. Example: list ["OS1"] and an element with name "" and id "OS2" compares
   * "OS2" and throws. With no list set it returns before looking at any element.
   */
  private void getSearchObjectStoreFilter(Document searchDefinition)
    throws Exception
  {
    NodeList os = searchDefinition.getElementsByTagName("objectstore");
    if (filterObjectStoreList == null || filterObjectStoreList.size() == 0)
    {
      return;
    }

    for (int i = 0; i < os.getLength(); i++)
    {
      Element currOS = (Element) os.item(i);

      String name = currOS.getAttribute("name");
      String id = currOS.getAttribute("id");

      // DOM getAttribute returns "" for a missing attribute, so the id is used whenever name is
      // absent or empty.
      if (name != null && name.length() != 0)
      {

      }
      else if (id != null)
      {
        name = id;
      }

      // List.contains uses String.equals, so the match is exact and case-sensitive.
      if (!filterObjectStoreList.contains(name))
      {
        throwInvalidObjectStoreException();
      }
    }
  }

  /**
   * @return int the maximum number of records to include in this object set.
   * @throws Exception
   */
  public int getSearchMaxResults(String sObjectStoreID, String sSearchID, boolean bRefresh)
    throws Exception
  {
    int max = 0;

    Document definition = getSearchDefinition(sObjectStoreID, sSearchID, bRefresh);
    // The object-store check runs before the limit is read, so a search aimed at a store outside
    // the filter list throws here on every call, even when the definition came from the cache.
    getSearchObjectStoreFilter(definition);

    NodeList nl = definition.getElementsByTagName("options");
    if (nl == null || nl.getLength() == 0)
    {
      // no options element
    }
    else
    {
      Element optionsElement = (Element) nl.item(0);
      String maxRecords = optionsElement.getAttribute("maxrecords");
      if (maxRecords == null || maxRecords.length() == 0)
      {
        // not found
      }
      else
      {
        // A value that is not a number makes parseInt throw NumberFormatException, which reaches
        // the caller.
        max = Integer.parseInt(maxRecords);
      }
    }

    // With the default cap of 500, maxrecords "2000" becomes 500, a missing attribute (max 0)
    // becomes 500, and "100" stays 100.
    if (max > absoluteMaxResults || max == 0)
    {
      max = absoluteMaxResults;
    }

    return max;
  }

  protected String getSearchXML(String[] customProperties, String[] documentProperties)
    throws Exception
  {
    // A limit of -1 leaves the request without a record limit.
    return getSearchXML(customProperties, documentProperties, -1);
  }

  /**
   * Builds the XML request for running a stored search, selecting the configured name properties
   * and ContainerType for folders plus any extra document and custom-object properties.
   */
  protected String getSearchXML(String[] customProperties, String[] documentProperties, int maxResults)
    throws Exception
  {

    SearchExecuteData d = new SearchExecuteData();

    if (sFolderNameProp != null)
    {
      d.folderCriteria.addSelectProperty(sFolderNameProp);
    }
    // ContainerType is always selected for folders, even when no folder name property is set.
    d.folderCriteria.addSelectProperty(CONTAINER_TYPE);

    if (sCustomObjectNameProp != null)
    {
      d.customObjectCriteria.addSelectProperty(sCustomObjectNameProp);
    }
    if (customProperties != null)
    {
      d.customObjectCriteria.addSelectProperties(customProperties);
    }


    if (sDocumentNameProp != null)
    {
      d.documentCriteria.addSelectProperty(sDocumentNameProp);
    }
    if (documentProperties != null)
    {
      d.documentCriteria.addSelectProperties(documentProperties);
    }

    // Any value from 0 up is written as the record limit; only negative values leave it unset.
    if (maxResults > -1)
    {
      d.setMaxRecords(maxResults);
    }


    org.w3c.dom.Document searchRequest = d.getXML();
    String sw = WcmXMLUtil.saveToString(searchRequest);
    return sw;
  }

  /**
   * Synchronized on this instance, so concurrent calls cannot interleave their reads and writes of
   * the shared entry. It caches the complete containee document under the ALL_CONTAINEES_DOC key
   * and returns a filtered deep copy. That way one cached fetch serves every getType view.
   */
  protected synchronized Document getCacheValues2
                    (String sObjectStoreID, String sObjectID, int nObjectType, String[] sProperties, boolean bRefresh, int getType, boolean showCustomObjects)
    throws Exception
  {
    ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());
    String sKey = (new StringBuffer().append(ALL_CONTAINEES_DOC).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();

    Document dResult1;

    if (bRefresh)
    {
      dResult1 = null;
    }
    else
    {
      dResult1 = (Document) cache.get(sKey);
    }

    if (dResult1 == null)
    {
      // Properties are extended only when a fetch is needed; on a cache hit the stored document
      // already carries them.
      String[] sNewProperties = addToArray(sProperties, CONTAINER_TYPE);

      // Any type other than folder is treated as a stored search; getCacheValues only calls this
      // for stored searches.
      if (nObjectType == BaseObject.TYPE_FOLDER)
      {
        Folder someFolder = (Folder) oObjectStore.getObject(BaseObject.TYPE_FOLDER, sObjectID);

        String sResult;
        if (showCustomObjects)
        {
          sResult = someFolder.getContaineesXML(nTypesFoldersDocsSearchesCustomObjects, sNewProperties);
        }
        else
        {
          sResult = someFolder.getContaineesXML(nTypesFoldersDocsSearches, sNewProperties);
        }
        dResult1 = WcmXMLUtil.getDocumentFromString(sResult);
        if ((sFolderNameProp != null) && (sFolderNameProp.length() > 0))
        {
          WcmXMLSorter oSorter = new WcmXMLSorter();
          oSorter.sortXML(dResult1, sFolderNameProp, sDocumentNameProp, sCustomObjectNameProp);
        }
      }
      else
      {
         String sResult;

        try
        {
          StoredSearch oSearch = (StoredSearch) oObjectStore.getObject(BaseObject.TYPE_STORED_SEARCH, sObjectID);

          // Passing bRefresh also makes the search definition be re-read.
          int max = getSearchMaxResults(sObjectStoreID, sObjectID, bRefresh);
          String requestXML = getSearchXML(null, null, max);

          sResult = oSearch.executeXML(requestXML);
        }
        catch (InsufficientPermissionException e)
        {
          // A search the user may not read yields an empty object set, which is cached like any
          // other result.
          sResult = EMPTY_XML;
        }

        dResult1 = WcmXMLUtil.getDocumentFromString(sResult);
      }

    }

    // Filtering works on a deep copy, so the node removals below never reach the cached document.
    Document dResult2 = (Document)dResult1.cloneNode(true);

    // The document is stored again even on a cache hit, which puts the same instance back under
    // the key.
    cache.put(sKey, dResult1);

    // Type 1 keeps folders and plain searches, type 2 keeps only folders, type 3 keeps documents
    // and custom objects but not plain searches, and type 4 keeps everything (custom objects only
    // if asked for).
    if (getType == FOLDERS_SEARCHES_DOC)
    {
      XPathUtil.removeNodes(dResult2, DOCUMENT_XPATH,
            XPathUtil.WCM_NS);
      XPathUtil.removeNodes(dResult2, CUSTOM_OJBECT_XPATH,
          XPathUtil.WCM_NS);
      dResult2 = filterSearch(dResult2,FILTER_SEARCH_TEMPLATE);
    }
    else if (getType == FOLDERS_DOC)
    {
      XPathUtil.removeNodes(dResult2, DOCUMENT_XPATH,
            XPathUtil.WCM_NS);
      XPathUtil.removeNodes(dResult2, CUSTOM_OJBECT_XPATH,
            XPathUtil.WCM_NS);
        dResult2 = filterSearch(dResult2, FILTER_BOTH);
    }
    else if (getType == FOLDERS_SEARCHES_DOCUMENTS_DOC)
    {
      if (!showCustomObjects)
      {
        XPathUtil.removeNodes(dResult2, CUSTOM_OJBECT_XPATH,
            XPathUtil.WCM_NS);
      }
    }
    else if (getType == DOCUMENTS_DOC)
    {
      XPathUtil.removeNodes(dResult2, FOLDER_XPATH,
            XPathUtil.WCM_NS);
        dResult2 = filterSearch(dResult2, FILTER_SEARCH);
    }
    else
    {
      // This throws after the full document has already been cached.
      throwInvalidGetTypeException(getType);
    }

    return dResult2;
  }

  /**
   * This method gets all subfolders, subcontainers, and contents of the specified folder. 
   * @param sObjectStoreID String.
   * @param sObjectID String.
   * @param nObjectType int.
   * @param sProperties The return document will have these properties in the object elements.
   * @param bRefresh boolean that gets the server to re-run the query.
   * @param showCustomObjects should be true if the caller wants to see custom objects in the document.
   * @return Document The return document.
   * @throws Exception
   */
  public Document getContainerSubcontainersAndContentsDoc
                       (String sObjectStoreID, String sObjectID, int nObjectType,
                        String[] sProperties, boolean bRefresh, boolean showCustomObjects)
           throws Exception
  {
    // Only folders and stored searches are accepted; the empty branch lets them through and
    // anything else throws.
    if ((nObjectType == BaseObject.TYPE_FOLDER) || (nObjectType == BaseObject.TYPE_STORED_SEARCH))
    {
    }
    else
    {
      throwInvalidObjectTypeException(nObjectType);
    }

    // Uses getType 4, so the result holds folders, searches and documents, and custom objects when
    // showCustomObjects is true.
    return getCacheValues(sObjectStoreID, sObjectID, nObjectType, sProperties, bRefresh, FOLDERS_SEARCHES_DOCUMENTS_DOC, showCustomObjects);
  }

  /**
   * Reports whether a class id names a document class, either by its InstanceType property or by
   * being a subclass of the fixed class id.
   */
  public boolean docClassExists(String sObjectStoreID, String sClassGuid)
    throws Exception
  {
    boolean classExists = false;
    ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());
    // The lookup and cast run outside the try, so failing to get the class description propagates
    // instead of returning false.
    ClassDescription cd = (ClassDescription) oObjectStore.getObject(BaseObject.TYPE_CLASSDESCRIPTION, sClassGuid);

    try
    {
      // If reading InstanceType fails, the catch below repeats only the subclass test; a failure
      // inside that test propagates.
      int type = cd.getPropertyIntValue("InstanceType");
      if(type == BaseObject.TYPE_DOCUMENT
         || cd. isSubclassOf( "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}") )
      {
        //If the class's instance type is document or if the class is a document subclass,
        //it returns true
        classExists = true;
      }
    }
    catch(Exception e)
    {
      if( cd != null && cd.isSubclassOf( "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}") )
      {
        classExists = true;
      }
      else
      {
        classExists = false;
      }
    }

    return classExists;
  }

  /** get the Document version of the object stores XML
   *
   * @param bRefresh
   * @return Document object stores XML
   * @throws Exception
   */
  public Document getObjectStoresDoc(boolean bRefresh)
    throws Exception
  {
    // A refresh skips the cached copy, but the rebuilt document replaces it below.
    Document objectStoresXML = (bRefresh) ? null : (Document) getClassProperty(OBJECT_STORES_DOC_KEY);

    if (objectStoresXML == null)
    {
      EntireNetwork network = ObjectFactory.getEntireNetwork(getSession());
      Domains domains = network.getDomains();

      // With exactly one domain its own object-stores XML is used as is; otherwise a list is built
      // by hand from the id and name of every store in every domain.
      if (domains.size() == 1)
      {
        Domain curDomain = (Domain) domains.get(0);
        String sObjectStoresXML = curDomain.getObjectStoresXML(sObjStoresPropDescs);
        objectStoresXML = WcmXMLUtil.getDocumentFromString(sObjectStoresXML);
      }
      else
      {
        objectStoresXML = WcmAuthoringUtil.createObjectStoresXML();

        for (int i = 0; i < domains.size(); i++)
        {
          Domain d = (Domain) domains.get(i);
          ObjectStores objectStores = d.getObjectStores();

          for (int j = 0; j < objectStores.size(); j++)
          {
            ObjectStore os = (ObjectStore) objectStores.get(j);
            WcmAuthoringUtil.addObjectStoreToList(
              objectStoresXML,
              os.getId(),
              os.getName());
          }
        }
      }

      WcmXMLSorter sorter = new WcmXMLSorter();
      // The object-store mode is a static flag on WcmXMLSorter; the finally block resets it so
      // later sorts use the default mode even if this one throws.
      WcmXMLSorter.setIsObjectStoreXML(true);
      try
      {
        sorter.sortXML(objectStoresXML);
      }
      finally
      {
        WcmXMLSorter.setIsObjectStoreXML(false);
      }

      setClassProperty(OBJECT_STORES_DOC_KEY, objectStoresXML);
    }

    return objectStoresXML;
  }

  /**
   * Simple comparator for case-insensitive list sorting
   */
  private static class CaseInsensitiveComparator implements Comparator
  {
    public int compare(Object element1, Object element2)
    {
      String lower1 = element1.toString().toLowerCase(Locale.ENGLISH);
      String lower2 = element2.toString().toLowerCase(Locale.ENGLISH);

      return lower1.compareTo(lower2);
    }
  }

  public List getObjectStoreNames(boolean refresh)
    throws Exception
  {
    List names = null;
    // The cache is created here if it is still null; the other methods here use cache directly and
    // rely on it already being set.
    if (cache == null)
    {
      cache = CacheManager.getCacheManager(getController().getDataStore());
    }
    if (!refresh)
    {
      names = (List) cache.get(OBJECT_STORE_NAMES_KEY);
    }

    if (names == null)
    {
      // A refresh passes through and also rebuilds the object-stores document, so both caches are
      // refreshed together.
      Document doc = getObjectStoresDoc(refresh);
      // Collects the text of each objectstore element's name child in document order; a missing
      // name child gives whatever getChildElementText returns for it.
      NodeList nl = doc.getElementsByTagName("objectstore");
      int len = nl.getLength();
      names = new ArrayList(len);

      for (int i = 0; i < len; i++)
      {
        Element os = (Element) nl.item(i);
        String name = WcmXMLUtil.getChildElementText(os, "name");

        names.add(name);
      }

      Comparator comp = new CaseInsensitiveComparator();
      // Sorted once before caching, so cache hits return names already in order.
      Collections.sort(names, comp);

      cache.put(OBJECT_STORE_NAMES_KEY, names);
    }

    return names;
  }

  /**
   * Returns the shared static document, so every caller gets the same instance.
   */
  public Document getEmptyXMLDoc()
    throws Exception
  {
    if (EMPTY_XML_DOCUMENT == null)
    {
      EMPTY_XML_DOCUMENT = WcmXMLUtil.getDocumentFromString(EMPTY_XML);
    }

    return EMPTY_XML_DOCUMENT;
  }

  /**
   * Gets folder hierarchy, including the folder itself.
   *
   * @param objectStoreID
   * @param folderID
   * @return an ArrayList of Folder objects in order of the folder hierarchy
   * @throws Exception
   */
  public ArrayList getFolderHierarchyAsArrayList(String objectStoreID, String folderID)
    throws Exception
  {
    ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());
    Folder folder = (Folder) objectStore.getObject(BaseObject.TYPE_FOLDER, folderID);

    ArrayList folders = new ArrayList();

    if (null != folder)
    {
      folders.add(folder);

      Folder parent = folder.getParentFolder();
      // The walk stops at a null parent or at an ancestor whose name is "", and that ancestor is
      // not added. Example: for C under B under A, where A's parent has an empty name, the result
      // is [A, B, C].
      while ((parent != null) && (false == parent.getName().equals("")))
      {
        // Each parent is inserted at the front, so the list ends up ordered from the top.
        folders.add(0, parent);
        parent = parent.getParentFolder();
      }
    }
    return folders;
  }

  /**
   * Lists the visible folders under ROOT_FOLDER_ID through a FilterData query. The results come
   * from the cache via getFolderContainees, which is called without a refresh.
   */
  public Document getTopFoldersDoc(String sObjectStoreID, String [] sProperties, boolean bRefresh)
    throws Exception
  {
    // The access check runs first and may query the repository once per store; a denial throws
    // instead of returning an empty document.
    if (!checkAccessRights(sObjectStoreID))
    {
      throw new WcmException("server.WcmNavigationProvider.noAccessToObjectStore",
        "You have no access to this Object Store");
    }

    FilterData resultsData = new FilterData();
    resultsData.setObjectStoreName(sObjectStoreID);
    resultsData.setFolderName(ROOT_FOLDER_ID);

    // add the ContainerType
    resultsData.addSelectProp("FOLDER", CONTAINER_TYPE);
    // order by Folder Name Property
    if (null != sFolderNameProp)
    {
      resultsData.setOrderBy("FOLDER", sFolderNameProp);
      // select the folder name property
      resultsData.addSelectProp("FOLDER", sFolderNameProp);
    }
    // Filters folders on IsHiddenContainer equal to false, joined with "and", so hidden folders
    // are left out.
    resultsData.addProp(
        "FOLDER",
        "IsHiddenContainer",
        "typeboolean",
        "eq",
        "and",
        "false");

    return getFolderContainees(resultsData, false);
  }

  /**
   * Same query as the three-argument form, plus a cap on the number of folders returned.
   */
  public Document getTopFoldersDoc(String sObjectStoreID, String [] sProperties, boolean bRefresh, int maxFoldersResults)
    throws Exception
  {
    if (!checkAccessRights(sObjectStoreID))
    {
      throw new WcmException("server.WcmNavigationProvider.noAccessToObjectStore",
        "You have no access to this Object Store");
    }

    FilterData resultsData = new FilterData();
    resultsData.setObjectStoreName(sObjectStoreID);
    resultsData.setFolderName(ROOT_FOLDER_ID);

    // add the ContainerType
    resultsData.addSelectProp("FOLDER", CONTAINER_TYPE);
    // order by Folder Name Property
    if (null != sFolderNameProp)
    {
      resultsData.setOrderBy("FOLDER", sFolderNameProp);
      // select the folder name property
      resultsData.addSelectProp("FOLDER", sFolderNameProp);
    }
    resultsData.addProp(
        "FOLDER",
        "IsHiddenContainer",
        "typeboolean",
        "eq",
        "and",
        "false");
    // The cap is one more than requested, for example 50 gives "51".
    resultsData.setMaxResults("FOLDER", Integer.toString(maxFoldersResults + 1));

    return getFolderContainees(resultsData, false);
  }

  /**
   * Lists the visible top folders together with the plain stored searches under ROOT_FOLDER_ID,
   * sorting searches by the document name property.
   */
  public Document getTopFoldersSearchesDoc(String sObjectStoreID, String [] sProperties, boolean bRefresh)
    throws Exception
  {

    if (!checkAccessRights(sObjectStoreID))
    {
      throw new WcmException("server.WcmNavigationProvider.noAccessToObjectStore",
        "You have no access to this Object Store");
    }

    FilterData resultsData = new FilterData();
    resultsData.setObjectStoreName(sObjectStoreID);
    resultsData.setFolderName(ROOT_FOLDER_ID);


        // add the ContainerType
        resultsData.addSelectProp("FOLDER", CONTAINER_TYPE);
        // order by Folder Name Property
        if (null != sFolderNameProp)
        {
          resultsData.setOrderBy("FOLDER", sFolderNameProp);
          // select the folder name property
          resultsData.addSelectProp("FOLDER", sFolderNameProp);
        }
    resultsData.addProp("FOLDER", "IsHiddenContainer", "typeboolean", "eq", "and", "false");
        // Only stored searches with the plain search mime type match, so search templates are left
        // out.
        resultsData.addProp("STOREDSEARCH", "MimeType", "typestring", "eq", "and", "application/x-filenet-search");

    // add the Document name property to the filter data for sorting
    if (sDocumentNameProp != null )
    {
      resultsData.setOrderBy("STOREDSEARCH", sDocumentNameProp);
    }

    // add all select properties
    for (int i=0; i<sProperties.length; i++)
    {
      String propName = sProperties[i];

      // skip the custom object name property unless it is ID
      if (propName != null && propName.equalsIgnoreCase(sCustomObjectNameProp) && !propName.equalsIgnoreCase("ID"))
      {
        propName = null;
      }

      // The folder name property is also skipped; it is already selected for folders. The original
      // array entry is added, not the possibly nulled propName.
      if (propName != null && propName.length() > 0 && !propName.equalsIgnoreCase(sFolderNameProp))
      {
        resultsData.addSelectProp("STOREDSEARCH", sProperties[i]);
      }
    }

    // force DocumentName property selection for sorting
    String[] searchSelectProps = resultsData.getSelectProps("STOREDSEARCH");
    if (searchSelectProps != null && sDocumentNameProp != null)
    {
      boolean bFound = false;
      for (int j=0; j<searchSelectProps.length; j++)
      {
        if (searchSelectProps[j].equalsIgnoreCase(sDocumentNameProp))
        {
          bFound = true;
          break;
        }
      }

      if (!bFound)
      {
        resultsData.addSelectProp("STOREDSEARCH", sDocumentNameProp);
      }
    }

    return getFolderContainees(resultsData, false);
  }

  /**
   * Same as the three-argument form, but the folder part is capped at one more than
   * maxFoldersResults.
   */
  public Document getTopFoldersSearchesDoc(String sObjectStoreID, String [] sProperties, boolean bRefresh, int maxFoldersResults)
    throws Exception
  {

    if (!checkAccessRights(sObjectStoreID))
    {
      throw new WcmException("server.WcmNavigationProvider.noAccessToObjectStore",
        "You have no access to this Object Store");
    }

    FilterData resultsData = new FilterData();
    resultsData.setObjectStoreName(sObjectStoreID);
    resultsData.setFolderName(ROOT_FOLDER_ID);


        // add the ContainerType
        resultsData.addSelectProp("FOLDER", CONTAINER_TYPE);
        // order by Folder Name Property
        if (null != sFolderNameProp)
        {
          resultsData.setOrderBy("FOLDER", sFolderNameProp);
          // select the folder name property
          resultsData.addSelectProp("FOLDER", sFolderNameProp);
        }
        resultsData.addProp("FOLDER", "IsHiddenContainer", "typeboolean", "eq", "and", "false");
        // For example, maxFoldersResults 20 sets the folder limit to "21"; stored searches get no
        // limit.
        resultsData.setMaxResults("FOLDER", Integer.toString(maxFoldersResults + 1));
        resultsData.addProp("STOREDSEARCH", "MimeType", "typestring", "eq", "and", "application/x-filenet-search");

    // add the Document name property to the filter data for sorting
    if (sDocumentNameProp != null )
    {
      resultsData.setOrderBy("STOREDSEARCH", sDocumentNameProp);
    }

    // add all select properties
    for (int i=0; i<sProperties.length; i++)
    {
      String propName = sProperties[i];
      // skip the custom object name property unless it is ID
      if (propName != null && propName.equalsIgnoreCase(sCustomObjectNameProp) && !propName.equalsIgnoreCase("ID"))
      {
        propName = null;
      }

      if (propName != null && propName.length() > 0 && !propName.equalsIgnoreCase(sFolderNameProp))
      {
        resultsData.addSelectProp("STOREDSEARCH", sProperties[i]);
      }
    }

    // force DocumentName property selection for sorting
    String[] searchSelectProps = resultsData.getSelectProps("STOREDSEARCH");
    if (searchSelectProps != null && sDocumentNameProp != null)
    {
      boolean bFound = false;
      for (int j=0; j<searchSelectProps.length; j++)
      {
        if (searchSelectProps[j].equalsIgnoreCase(sDocumentNameProp))
        {
          bFound = true;
          break;
        }
      }

      if (!bFound)
      {
        resultsData.addSelectProp("STOREDSEARCH", sDocumentNameProp);
      }
    }

    return getFolderContainees(resultsData, false);
  }



  /**
   * This method gets the subfolders and searches of the specified container.
   *
   * @param  sObjectStoreID String.
   * @param  sObjectID String.
   * @param  nObjectType int.
   * @param sProperties The return document will have these properties in the object elements. 
   * @return Document The return document. 
   * 
   *  @throws Exception
   */
  public Document getContainerSubcontainersDoc
                       (String sObjectStoreID, String sObjectID, int nObjectType,
                         String[] sProperties, boolean bRefresh, boolean showCustomObjects)
    throws Exception
  {
    // Folders and stored searches pass; any other type throws before the cache is touched.
    if ((nObjectType == BaseObject.TYPE_FOLDER) || (nObjectType == BaseObject.TYPE_STORED_SEARCH))
    {
    }
    else
    {
      throwInvalidObjectTypeException(nObjectType);
    }

    // getType 1 returns subfolders and plain searches, with search templates removed.
    return getCacheValues(sObjectStoreID, sObjectID, nObjectType, sProperties, bRefresh, FOLDERS_SEARCHES_DOC, showCustomObjects);
  }

  /**
   * This method will return only the immediate subfolders for a given Folder object.
   *
   * @param  sObjectStoreID String.
   * @param  sObjectID String.
   * @param  nObjectType int.
   *
   * @throws Exception
   */
  public Document getContainerSubfoldersDoc
     (String sObjectStoreID, String sObjectID, int nObjectType, String[] sProperties,
      boolean bNoBigCache, boolean bRefresh, boolean showCustomObjects)
    throws Exception
  {
    String sKey;
    String[] sNewProperties = addToArray(sProperties, CONTAINER_TYPE);
    Document dResult = null;
    // Built from the caller's array hash, so it matches only later calls that pass the same array
    // instance.
    sKey = (new StringBuffer().append(CONTAINER_SUBFOLDERS).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();
    if (nObjectType != BaseObject.TYPE_FOLDER)
    {
      throwInvalidObjectTypeException(nObjectType);
    }

    // With bNoBigCache the folder is asked directly for subfolders only, and no search filtering
    // runs; otherwise the shared getCacheValues path is used.
    if (bNoBigCache)
    {

      // A refresh skips the read and forces a new fetch.
      if (bRefresh)
      {
        dResult = null;
      }
      else
      {
        dResult = (Document) cache.get(sKey);
      }

      if (dResult == null)
      {
        ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());
        Folder someFolder = (Folder) oObjectStore.getObject(BaseObject.TYPE_FOLDER, sObjectID);

        String sResult = someFolder.getContaineesXML(nTypesFolders, sNewProperties);
        dResult = WcmXMLUtil.getDocumentFromString(sResult);

        if ((sFolderNameProp != null) && (sFolderNameProp.length() > 0))
        {
          WcmXMLSorter oSorter = new WcmXMLSorter();
          oSorter.sortXML(dResult, sFolderNameProp, sDocumentNameProp, sCustomObjectNameProp);
        }
      }
    }
    else
    {

      // Only folders reach here, so getCacheValues does not hand this off to getCacheValues2.
      dResult = getCacheValues(sObjectStoreID, sObjectID, nObjectType, sProperties, bRefresh, FOLDERS_DOC, showCustomObjects);
    }

    // Whichever path produced it, the document is stored under the subfolder key, even when it was
    // already cached by getCacheValues.
    cache.put(sKey, dResult);

    return dResult;
  }

  /**
   * @param sObjectStoreID String.
   * @param sObjectID String.
   * @param nObjectType int.
   * @throws Exception
   */
  public Document getContainerContentsDoc
                       (String sObjectStoreID, String sObjectID, int nObjectType,
         String[] sProperties, boolean bNoBigCache, boolean bNoDocuments, boolean bRefresh, boolean showCustomObjects)
    throws Exception
  {
    // add ContainerType property for later sorting
    String[] sNewProperties = addToArray(sProperties, CONTAINER_TYPE);

    // Set when the caller gives no id, so that the result is cut down to folders at the end.
    boolean bRootFolder = false;

    // Empty string for sObjectID
    // is converted into root folder and saved
    // in cache using root folder ID.
    if ((sObjectID == null) || (sObjectID.length() == 0))
    {
      // A null or empty id is replaced by the root folder's id and treated as a folder, so the
      // cache key below uses the real root id.
      ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());

      Folder oFolder = oObjectStore.getRootFolder();

      sObjectID = oFolder.getId();

      nObjectType = BaseObject.TYPE_FOLDER;

      bRootFolder = true;
    }

    if ((nObjectType == BaseObject.TYPE_FOLDER) || (nObjectType == BaseObject.TYPE_STORED_SEARCH))
    {
    }
    else
    {
      throwInvalidObjectTypeException(nObjectType);
    }

    Document dResult;
    // The key includes the caller's array hash, so only the same array instance reads the same
    // entry.
    String sKey = (new StringBuffer().append(CONTAINER_CONTENTS).append(sObjectStoreID).append(sObjectID).append(sProperties.hashCode())).toString();

    // Without documents, only custom objects are fetched, on every call, with no cache read or
    // write; stored searches are rejected.
    if (bNoDocuments)
    {
      if (nObjectType == BaseObject.TYPE_FOLDER)
      {}
      else
      {
        throwInvalidObjectTypeException(nObjectType);
      }

      ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());
      Folder someFolder = (Folder) oObjectStore.getObject(BaseObject.TYPE_FOLDER, sObjectID);

      // without documents only custom objects are retrieved
      String sResult = someFolder.getContaineesXML(nTypesCustomObjects, sNewProperties);
      dResult = WcmXMLUtil.getDocumentFromString(sResult);

      if ((sFolderNameProp != null) && (sFolderNameProp.length() > 0))
      {
        WcmXMLSorter oSorter = new WcmXMLSorter();
        oSorter.sortXML(dResult, sFolderNameProp, sDocumentNameProp, sCustomObjectNameProp);
      }
    }
    else if (bNoBigCache)
    {
      // The bNoBigCache path also accepts only folders, and the refresh flag decides whether the
      // cached entry is read.
      if (nObjectType == BaseObject.TYPE_FOLDER)
      {}
      else
      {
        throwInvalidObjectTypeException(nObjectType);
      }

      if (bRefresh)
      {
        dResult = null;
      }
      else
      {
        dResult = (Document) cache.get(sKey);
      }

      if (dResult == null)
      {
        ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());
        Folder someFolder = (Folder) oObjectStore.getObject(BaseObject.TYPE_FOLDER, sObjectID);

        String sResult;
        // showCustomObjects adds custom objects to the documents in one request.
        if (showCustomObjects)
        {
          sResult = someFolder.getContaineesXML(nTypesDocsCustomObjects, sNewProperties);
        }
        else
        {
          sResult = someFolder.getContaineesXML(nTypesDocs, sNewProperties);
        }

        dResult = WcmXMLUtil.getDocumentFromString(sResult);

        if ((sFolderNameProp != null) && (sFolderNameProp.length() > 0))
        {
          WcmXMLSorter oSorter = new WcmXMLSorter();
          oSorter.sortXML(dResult, sFolderNameProp, sDocumentNameProp, sCustomObjectNameProp);
        }
      }
    }
    else
    {
      // The shared path with getType 3: documents, plus custom objects if asked for, with plain
      // searches removed.
      dResult = getCacheValues(sObjectStoreID, sObjectID, nObjectType, sProperties, bRefresh, DOCUMENTS_DOC, showCustomObjects);
    }

    // For the root folder a deep copy is returned with documents and custom objects removed, so
    // any cached document stays complete.
    if (bRootFolder)
    {
      Document dResult2 = (Document)dResult.cloneNode(true);
      XPathUtil.removeNodes(dResult2, DOCUMENT_XPATH,
            XPathUtil.WCM_NS);
      XPathUtil.removeNodes(dResult2, CUSTOM_OJBECT_XPATH,
            XPathUtil.WCM_NS);
      return dResult2;
    }
    else
    {
      return dResult;
    }
  }

  /**
   * This method will return only the immediate subfolders for a given Folder object, as XML.
   *
   * @param  sObjectStoreID String.
   * @param  sObjectID String.
   * @param  nObjectType int.
   * @throws Exception
   */
  public String getContainerSubfolders
                     (String sObjectStoreID, String sObjectID, int nObjectType,
                      String[] sProperties, boolean bRefresh)
    throws Exception
  {
    // Delegates with the folders-only type array; the result is the raw XML string, unsorted.
    String sResult = null;

    sResult = getContainerSubcontainers(
               sObjectStoreID, sObjectID, nObjectType, sProperties, nTypesFolders, bRefresh);

    return sResult;
  }

  /**
   * @param sObjectStoreID String.
   * @param sObjectID String.
   * @param nObjectType int.
   * @param nContentTypes int[].
   * @throws Exception
   */
  public String getContainerContents
                     (String sObjectStoreID, String sObjectID, int nObjectType, int[] nContentTypes,
                      String[] sProperties, boolean bRefresh)
    throws Exception
  {
    // add ContainerType property for later sorting
    String[] sNewProperties = addToArray(sProperties, CONTAINER_TYPE);

    if ((nObjectType == BaseObject.TYPE_FOLDER) || (nObjectType == BaseObject.TYPE_STORED_SEARCH))
    {}
    else
    {
      throwInvalidObjectTypeException(nObjectType);
    }

    // The key holds only store and id, so calls with different property lists or content types for
    // one container share the entry. A cached string from an earlier call is returned unchanged
    // until bRefresh is passed.
    String sKey = (new StringBuffer().append(CONTAINER_CONTENTS).append(sObjectStoreID).append(sObjectID)).toString();
    String sResult = (String) cache.get(sKey);

    // The cache is read even on refresh; a refresh simply ignores what was found and overwrites
    // it.
    if ((sResult == null) || bRefresh)
    {
      int nTypes[];

      // A null type array defaults to documents only.
      if (nContentTypes == null)
      {
        nTypes = nTypesDocs;
      }
      else
      {
        nTypes = nContentTypes;
      }

      ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());

      if (nObjectType == BaseObject.TYPE_FOLDER)
      {
        Folder oFolder = (Folder) oObjectStore.getObject(BaseObject.TYPE_FOLDER, sObjectID);
        sResult = oFolder.getContaineesXML(nTypes, sNewProperties);
      }
      else
      {
        try
        {
          StoredSearch oSearch = (StoredSearch)
            oObjectStore.getObject(BaseObject.TYPE_STORED_SEARCH, sObjectID);

          // Stored searches run here with no record limit, unlike getCacheValues2, which applies
          // getSearchMaxResults.
          String resultsXML = getSearchXML(null, null, -1);
          sResult = oSearch.executeXML(resultsXML);
        }
        catch (InsufficientPermissionException e)
        {
          // A search the user may not read gives the empty response, which is then cached.
          sResult = EMPTY_XML;
        }
      }

      cache.put(sKey, sResult);
    }

    return sResult;
  }

  /**
   * Has no body; calling it leaves every cache entry in place.
   */
  public void clearCache()
  {
  }

  /**
   * Mode 1 clears the entries in the cache that list this object as a containee of its parent
   * folders. Any other mode clears the container entries of a folder or object store. Other object
   * types with other modes do nothing.
   */
  public void clearCache(String objectStoreName, String objectId, int mode,
      int objectType, String[] parentIds) throws Exception
  {
    if (mode == 1)
    {
      if (parentIds == null)
      {
        // If no parent ids are given, they are looked up from the repository through
        // getFoldersFiledIn.
        parentIds = getFoldersFiledIn(objectStoreName, objectId, objectType);
      }

      cache.clearContainee(objectStoreName, objectType, parentIds);
    }
    else
    {
      if (objectType == BaseObject.TYPE_FOLDER ||
          objectType == BaseObject.TYPE_OBJECT_STORE)
      {
        // A null id for a folder or object store stands for the store's root folder, whose id is
        // then cleared.
        if (objectId == null)
        {
          ObjectStore os = ObjectFactory.getObjectStore(
            objectStoreName, getSession());
          Folder f = os.getRootFolder();

          objectId = f.getId();
        }

        cache.clearContainer(objectStoreName, objectId);
      }
    }
  }

  /**
   * Always throws with the fixed digest and message; the client locale is read but not used in
   * building either one.
   */
  private void throwInvalidObjectStoreException()
    throws WcmException
  {
    getController().getClientLocale();
    String digest = "toolkit.WcmNavigationDataProvider.invalidFilterObjectStore";
    String message = "User does not have access to the Object Store named in this Search.";
    throw new WcmException(digest, message);
  }

  public void setFilterObjectStoreList(List newFilterObjectStoreList)
    throws Exception
  {
    filterObjectStoreList = newFilterObjectStoreList;
  }

  /**
   * Later fetches sort by these properties and add them to select lists; values cached before the
   * call keep their old ordering.
   */
  public void setSortParameters(String sFolderNameProperty, String sDocumentNameProperty, String sCustomObjectNameProperty)
    throws Exception
  {
    sDocumentNameProp = sDocumentNameProperty;
    sFolderNameProp = sFolderNameProperty;
    sCustomObjectNameProp = sCustomObjectNameProperty;

  }

  /**
   * Appends str to the array unless it is null or already present, ignoring case, and returns the
   * input array unchanged in those cases. Examples: {"Id","Name"} plus "ContainerType" gives
   * {"Id","Name","ContainerType"}; {"containertype"} is returned as is; null or empty input gives
   * {str}.
   */
  protected static String[] addToArray(String[] first, String str)
  {
    if(str == null)
    {
      return first;
    }
    String[] second;
    if(first != null && first.length > 0)
    {
      second = new String[first.length + 1];
      for(int i=0; i< first.length; i++)
      {
        // On a duplicate the original array is returned and the partly filled copy is dropped.
        if(str.equalsIgnoreCase(first[i]))
        {
          return first;
        }
        else
        {
          second[i] = first[i];
        }
      }
      second[first.length] = str;
    }
    else
    {
      second = new String[] {str};
    }
    return second;
  }

  /**
   * Method getTopFolders.
   * @param sObjectStoreID
   * @param sProperties
   * @param bRefresh
   * @return String
   * @throws Exception
   */
  public String
    getTopFolders(String sObjectStoreID, String [] sProperties, boolean bRefresh)
    throws Exception
  {
    String [] sNewProperties = addToArray(sProperties, CONTAINER_TYPE);
    // The key holds only the store id, so different property lists share one cached string until
    // bRefresh replaces it.
    String sKey = (new StringBuffer().append(TOP_FOLDERS).append(sObjectStoreID).toString());
    String sResult = (String) cache.get(sKey);

    if ((sResult == null) || bRefresh)
    {
      ObjectStore oObjectStore =
        ObjectFactory.getObjectStore(sObjectStoreID, getSession());

      // Unlike getTopFoldersDoc, this asks the store directly, with no access check, filter or
      // sort.
      sResult = oObjectStore.getTopFoldersXML(sNewProperties);

      cache.put(sKey, sResult);
    }

    return sResult;
  }

  /**
   * @param sObjectStoreID String.
   * @param sObjectID String.
   * @param nObjectType int.
   * @param oTypes int[].
   * @throws Exception
   */
  protected String getContainerSubcontainers
                     (String sObjectStoreID, String sObjectID, int nObjectType,
                      String[] sProperties, int[] oTypes, boolean bRefresh)
    throws Exception
  {
    // add ContainerType property for later sorting
    String[] sNewProperties = addToArray(sProperties, CONTAINER_TYPE);

    if ((nObjectType == BaseObject.TYPE_FOLDER) || (nObjectType == BaseObject.TYPE_STORED_SEARCH))
    {}
    else
    {
      throwInvalidObjectTypeException(nObjectType);
    }

    // Neither the property list nor oTypes is part of the key, so the first cached string for a
    // container is returned to later callers until bRefresh is passed.
    String sKey = (new StringBuffer().append(CONTAINER_SUBCONTAINERS).append(sObjectStoreID).append(sObjectID)).toString();
    String sResult = (String) cache.get(sKey);

    if ((sResult == null) || bRefresh)
    {
      ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());

      if (nObjectType == BaseObject.TYPE_FOLDER)
      {
        Folder someFolder = (Folder) oObjectStore.getObject(BaseObject.TYPE_FOLDER, sObjectID);

        sResult = someFolder.getContaineesXML(oTypes, sNewProperties);
      }
      else
      {
        try
        {
          StoredSearch oSearch = (StoredSearch)
            oObjectStore.getObject(BaseObject.TYPE_STORED_SEARCH, sObjectID);

          String resultsXML = getSearchXML(null, null, -1);
          // Runs the search without a record limit; a permission failure is turned into the empty
          // response and cached.
          sResult = oSearch.executeXML(resultsXML);
        }
        catch (InsufficientPermissionException e)
        {
          sResult = EMPTY_XML;
        }
      }

      cache.put(sKey, sResult);
    }

    return sResult;
  }

  /**
   * @return String The return XML containing all Object Stores.
   * @throws Exception
   */
  public String getObjectStores(boolean refresh)
    throws Exception
  {
    // Serializes the document cached by getObjectStoresDoc, so refresh rules are the same as
    // there.
    return WcmXMLUtil.saveToString(getObjectStoresDoc(refresh));
  }

  protected String getSelectPropertyXML(String sPropertyName)
  {
    // For example, "Id" gives "<exeselectprop symname='Id' />" followed by a newline; the name is
    // inserted as given.
    return (new StringBuffer().append("<exeselectprop symname='").append(sPropertyName).append("' />\n")).toString();
  }

  /**
   * Joins one element per non-null property, except the folder name property. When sFolderNameProp
   * is null or empty nothing is appended, so the result is "".
   */
  protected String getSelectPropertyXML(String[] sProperties)
  {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < sProperties.length; i++)
    {
      if (sProperties[i] != null)
      {
        if ((sFolderNameProp != null) && (sFolderNameProp.length() > 0))
        {
          // Skips the property equal to the folder name property, ignoring case; for example, with
          // "FolderName" set, {"Id","foldername"} yields only the Id element.
          if (sProperties[i].compareToIgnoreCase(sFolderNameProp) != 0)
          {
            sb.append(getSelectPropertyXML(sProperties[i]));
          }
        }
      }
    }

    String sResults = sb.toString();

    return sResults;
  }

  /**
   * Not cached; each call fetches the stored search and returns its content stream, which the
   * caller must read and close.
   */
  public InputStream getSearchDefinitionInputStream(String sObjectStoreID, String sSearchID)
    throws Exception
  {
    // get saved stored search
    ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStoreID, getSession());
    StoredSearch oSearch = (StoredSearch)oObjectStore.getObject(BaseObject.TYPE_STORED_SEARCH, sSearchID);
    InputStream in = oSearch.getContent();

    return in;
  }

  public Document getSearchDefinition(String sObjectStoreID, String sSearchID, boolean bRefresh)
    throws Exception
  {
    // Keyed by "definition_" plus store and search id, so the definition is shared across property
    // lists and getType values.
    String sKey = (new StringBuffer().append("definition_").append(sObjectStoreID).append(sSearchID)).toString();
    Document dDefinition = (Document) cache.get(sKey);

    // A refresh reads the content again and replaces the cached definition.
    if ((dDefinition == null) || bRefresh)
    {
      InputStream in = getSearchDefinitionInputStream(sObjectStoreID, sSearchID);
      dDefinition = WcmXMLUtil.getDocumentFromInputStream(in);

      cache.put(sKey, dDefinition);
    }

    return dDefinition;
  }

  /**
   * Get the Search Object Type of the stored search
   * @param sObjectStore
   * @param sSearchID
   * @return int the search object type
   * @throws Exception
   */
  public int getSearchingObjectType(String sObjectStore, String sSearchID)
    throws Exception
  {
    // Cached per store and search with no refresh option, so a changed SearchingObjectType is not
    // seen until the entry leaves the cache.
    String key = new StringBuffer().append("searchObjType_").append(sObjectStore).append(sSearchID).toString();
    Integer v = (Integer) cache.get(key);
    if(v == null)
    {
      ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStore, getSession());
      StoredSearch oSearch = (StoredSearch)oObjectStore.getObject(BaseObject.TYPE_STORED_SEARCH, sSearchID);
      int value = oSearch.getPropertyIntValue("SearchingObjectType");
      v = new Integer(value);
      cache.put(key, v);
    }
    return v.intValue();
  }

  /**
   * Reads and parses the stored search's content on every call, without using the definition cache
   * that getSearchDefinition fills.
   */
  public org.w3c.dom.Document getSearchContent(String sObjectStore, String sSearchID)
    throws Exception
  {
    // get saved stored search
    ObjectStore oObjectStore = ObjectFactory.getObjectStore(sObjectStore, getSession());
    StoredSearch oSearch = (StoredSearch)oObjectStore.getObject(BaseObject.TYPE_STORED_SEARCH, sSearchID);
    InputStream in = oSearch.getContent();

    return WcmXMLUtil.getDocumentFromInputStream(in);
  }

  public Document executeSearch(String sql, int type)
    throws Exception
  {
    // A null query returns null without creating a search object.
    if (sql == null) return null;

    Search search = ObjectFactory.getSearch(getSession());
    // Runs the query through the session's search object for the one object type given and parses
    // the XML it returns.
    String results = search.singleObjectTypeExecuteXML(sql, type);

    return WcmXMLUtil.getDocumentFromString(results);
  }


  /**
   * This method runs a stored search and returns its results, filtered
   * according to getType. The raw results are cached.
   *
   * @param objectStoreName
   * @param searchId
   * @param documentProps
   * @param customObjectProps
   * @param getType
   * @param refresh
   * @param showCustomObjects
   * @return Document
   * @throws Exception
   */
  public Document getSearchContainees
                      (String objectStoreName, String searchId,
                       String[] documentProps, String[] customObjectProps, int getType, boolean refresh, boolean showCustomObjects)
    throws Exception
  {
    // Runs a stored search and caches the raw result string, then returns a freshly parsed
    // document filtered by getType. The returned document can be changed without touching the
    // cache.
    ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, getSession());

    // create key for doc cache of all containee props
    Set allProps = new TreeSet();
    // Property lists go into sorted sets for the key, so order and duplicates do not matter.
    if (documentProps != null)
    {
      allProps.addAll(Arrays.asList(documentProps));
    }
    Set customProps = new TreeSet();
    if (customObjectProps != null)
    {
      customProps.addAll(Arrays.asList(customObjectProps));
    }

    // For example, documentProps {"B","A"} with null customObjectProps gives "[A, B][]", and
    // {"A","B","A"} gives the same key.
    String propsKey = allProps.toString() + customProps.toString();

    String key = (new StringBuffer().append(ALL_CONTAINEES_DOC).append(objectStoreName).append(searchId).append(propsKey)).toString();
    // The request below still passes the original arrays, so only the key is normalized.
    String resultsXML = (refresh) ? null : (String) cache.get(key);

    if (resultsXML == null)
    {
      try
      {
        StoredSearch search = (StoredSearch)
          objectStore.getObject(BaseObject.TYPE_STORED_SEARCH, searchId);

        // Reading the limit first re-checks the search's object stores and can throw before the
        // search runs.
        int max = getSearchMaxResults(objectStoreName, searchId, refresh);
        String requestXML = getSearchXML(customObjectProps, documentProps, max);

        resultsXML = search.executeXML(requestXML);
      }
      catch (InsufficientPermissionException e)
      {
        // A permission failure yields the empty response, which is cached under the same key as a
        // real result.
        resultsXML = EMPTY_XML;
      }

      cache.put(key, resultsXML);
    }

    // Parsed anew on every call, so the node removals below act on a private copy.
    Document resultsDoc = WcmXMLUtil.getDocumentFromString(resultsXML);

    // Same views as in getCacheValues2: type 1 keeps folders and plain searches, 2 only folders, 3
    // documents and custom objects without plain searches, and 4 everything, with custom objects
    // only on request.
    if (getType == FOLDERS_SEARCHES_DOC)
    {
      XPathUtil.removeNodes(resultsDoc, DOCUMENT_XPATH,
            XPathUtil.WCM_NS);
      XPathUtil.removeNodes(resultsDoc, CUSTOM_OJBECT_XPATH,
            XPathUtil.WCM_NS);
      resultsDoc = filterSearch(resultsDoc,FILTER_SEARCH_TEMPLATE);
    }
    else if (getType == FOLDERS_DOC)
    {
      XPathUtil.removeNodes(resultsDoc, DOCUMENT_XPATH,
            XPathUtil.WCM_NS);
      XPathUtil.removeNodes(resultsDoc, CUSTOM_OJBECT_XPATH,
            XPathUtil.WCM_NS);
        resultsDoc = filterSearch(resultsDoc, FILTER_BOTH);
    }
    else if (getType == FOLDERS_SEARCHES_DOCUMENTS_DOC)
    {
      if (!showCustomObjects)
      {
        XPathUtil.removeNodes(resultsDoc, CUSTOM_OJBECT_XPATH,
            XPathUtil.WCM_NS);
      }
    }
    else if (getType == DOCUMENTS_DOC)
    {
      XPathUtil.removeNodes(resultsDoc, FOLDER_XPATH,
            XPathUtil.WCM_NS);
        resultsDoc = filterSearch(resultsDoc, FILTER_SEARCH);
    }
    else
    {
      throwInvalidGetTypeException(getType);
    }

    return resultsDoc;
  }

  /**
   * This method gets the containees of a Folder that match the given filter.
   *
   * @param filterXML
   * @param refresh - Boolean. If true,
   *      the folder's cached entries are cleared before the results are read.
   * @return Document A Document containing the matching containees
   * @throws Exception
   */
  public Document getFolderContainees(Document filterXML, boolean refresh)
    throws Exception
  {
    // Converts the filter request document into FilterData, which holds the store, folder and
    // criteria.
    FilterData filterData = FilterData.getFilterData(filterXML);

    // A refresh clears the folder's container entries, mode 0, before querying, so the cache has
    // to reload them.
    if (refresh)
    {
      clearCache(
        filterData.getObjectStoreName(),
        filterData.getFolderName(),
        0,
        BaseObject.TYPE_FOLDER,
        null);
    }

    // The third argument false tells getResults not to ignore the cache.
    return cache.getResults(getSession(), filterData, false);
  }

  /**
   * This method gets the containees of a Folder that match the given filter.
   *
   * @param filterData FilterData - objectStoreName, folderName and criteria for filtering.
   * @param refresh - Boolean. If true,
   *      the folder's cached entries are cleared before the results are read.
   * @return Document A Document containing the matching containees
   * @throws Exception
   */
  public Document getFolderContainees(FilterData filterData, boolean refresh)
    throws Exception
  {
    // Same as the document form but takes ready-made FilterData; the top-folder methods call this
    // with refresh false.
    if (refresh)
    {
      clearCache(
        filterData.getObjectStoreName(),
        filterData.getFolderName(),
        0,
        BaseObject.TYPE_FOLDER,
        null);
    }

    return cache.getResults(getSession(), filterData, false);
  }
  
  /**
   * This method gets the containees of a Folder that match the given filter.
   *
   * @param filterXML Document
   * @return Document A Document containing the matching containees
   * @throws Exception
   */
  public Document getFolderContainees(Document filterXML)
    throws Exception
  {
    FilterData filterData = FilterData.getFilterData(filterXML);

    // Uses the two-argument getResults with no refresh option.
    return cache.getResults(getSession(), filterData);
  } 

  /**
   * This method gets the containees of a Folder that match the given filter,
   * clearing the folder's cached entries when they are older than the timeout.
   * 
   * @param filterData FilterData - objectStoreName, folderName and criteria for filtering.
   * @param cacheTimeout int - cache timeout in minutes; 0 forces a reload
   * @return Document A Document containing the matching containees
   * @throws Exception
   */
  public Document getFolderContainees(FilterData filterData, int cacheTimeout)
    throws Exception
  {
    // A timeout of zero clears the folder's entries and also tells getResults to ignore the cache.
    boolean ignoreCache = (cacheTimeout == 0);
    
    if (ignoreCache)
    {
      clearCache(
        filterData.getObjectStoreName(),
        filterData.getFolderName(),
        0,
        BaseObject.TYPE_FOLDER,
        null);
    }
    else
    {
      long currentTime = System.currentTimeMillis();
      long cacheLastUpdated = cache.getTimeLastUpdated(filterData);
      
      // For example, a timeout of 5 gives 300 seconds; an entry last updated 400 seconds ago is
      // cleared, while one updated 200 seconds ago is kept.
      long timeDiffSeconds = (currentTime - cacheLastUpdated) / 1000;
      long cacheTimeoutSec = cacheTimeout * 60;
      if (timeDiffSeconds > cacheTimeoutSec)
      {
        clearCache(
          filterData.getObjectStoreName(),
          filterData.getFolderName(),
          0,
          BaseObject.TYPE_FOLDER,
          null);
      }
    }

    // ignoreCache is true only for a zero timeout; an expired entry has already been cleared
    // above.
    return cache.getResults(getSession(), filterData, ignoreCache);
  }  
  
  /**
   * This method gets the containees of a Folder that match the given filter.
   * 
   * @param filterData FilterData - objectStoreName, folderName and criteria for filtering.
   * @return Document A Document containing the matching containees
   * @throws Exception
   */
  public Document getFolderContainees(FilterData filterData)
    throws Exception
  {
    return cache.getResults(getSession(), filterData);
  } 

  /**
   * Method isContainerDeleted
   * @param Id
   * @return true when the object is no longer available on the system
   */
  public boolean isContainerDeleted(String Id)
  {
    // Passes the question straight to the cache, which holds the record of deleted containers.
    return cache.isContainerDeleted(Id);
  }

  /**
   * Returns the memoized session, or gets one from the data store's server credentials and keeps
   * it; if none is available it throws.
   */
  private Session getSession()
    throws Exception
  {
    if (session != null)
    {
      return session;
    }

    WcmServerCredentials cred = getDataStore().getServerCredentials();

    session = cred.getSession();

    if (session != null)
    {
      return session;
    }

    // Reached only when the credentials give no session; nothing is stored, so the next call tries
    // again.
    throw new WcmException("server.WcmNavigationDataProvider.SessionUndefined",
                           "Session undefined getSession.");
  }

  /**
   * Returns the ids of the folders holding an object, which clearCache uses to find the entries it
   * must clear.
   */
  private String[] getFoldersFiledIn(String objectStoreID,
                                     String objectID,
                                     int objectType)
    throws Exception
  {
    String[] folderIds = null;

    switch (objectType)
    {
      // For these containable types every container folder is listed, for example a document filed
      // in two folders gives both ids in container order.
      case BaseObject.TYPE_PUBLISH_TEMPLATE:
      case BaseObject.TYPE_STORED_SEARCH:
      case BaseObject.TYPE_DOCUMENT:
      case BaseObject.TYPE_CUSTOMOBJECT:
      {
        ContainableObject object = (ContainableObject)
          ObjectFactory.getObjectStore(objectStoreID, getSession()).getObject(objectType, objectID);

        Folders folders = object.getContainers();
        int numbfolders = folders.size();

        folderIds = new String[numbfolders];

        for (int index = 0; index < numbfolders; index++)
        {
          Folder i = (Folder) folders.get(index);
          folderIds[index] = i.getId();
        }

        break;
      }

      // For a folder the result is a single-element array holding its parent's id.
      case BaseObject.TYPE_FOLDER:
      {
        Folder f = (Folder)
          ObjectFactory.getObjectStore(objectStoreID, getSession()).getObject(objectType, objectID);
        Folder p = f.getParentFolder();

        folderIds = new String[1];
        folderIds[0] = p.getId();
        break;
      }
    }

    // Any type not listed above returns null.
    return folderIds;
  }
}
