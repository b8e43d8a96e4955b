package com.fentanix.wcm.toolkit.server.util;

import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.toolkit.server.base.WcmModule;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWParticipantList;
import filenet.vw.api.VWSecurityDomain;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The WcmEProcessGranteeUtil provides api's for fetching security domains,
 * fetching and paging through a security domain
 * 
 * 
 */
public class EProcessGranteeUtil extends WcmModule {

  /** The module name **/
  private static final String name = "WcmEProcessGranteeUtil";

  /**
   * eProcess data provider object
   * 
   */
  private WcmEProcessDataProvider eProcessDataProvider = null;

  /**
   * The current VWParticipant object being paged
   */
  private VWParticipantList securityList;

  /**
   * The current security list type (0 = users, 1 = groups)
   */
  private String type;

  /**
   * 
   * Default constuctor
   * 
   * @throws Exception
   */
  public EProcessGranteeUtil() throws Exception {
    setName(name);
  }

  /**
   * 
   * Look up the eProcess data provider (throw WcmException if not found)
   * and restore the security list and list type from the module properties
   * 
   * @throws Exception
   */
  public void initialize() throws Exception {
    // Grab the data provider, throw a WcmException if it is not found
    eProcessDataProvider = 
      (WcmEProcessDataProvider) queryDataProvider(
        "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider");
    // Every find and realm method uses the data provider, so a missing provider fails here rather
    // than later.
    if (eProcessDataProvider == null) {
      throw new WcmException(
        "server.EProcessGranteeUtil.dataProviderUndefined",
        "WcmEProcessDataProvider undefined: {0}", getName());
    }

    // securityList and type persist as module properties so a later request can page on from where
    // the last find stopped.
    securityList =
      (VWParticipantList) getModuleProperty("securityList");

    // Without a stored type the default is "0", meaning users.
    type =
      (String) getModuleProperty("type", String.valueOf(0));
  }

  /**
   * 
   * Fetch the security domains as a realms XML, cached in a module property.
   * If 'refresh' is TRUE, the realms XML is rebuilt from a fresh query of
   * the security domains
   * 
   * @param refresh
   *            The caller wants a fresh realms list
   * @return The realms XML
   * @throws Exception
   */
  public Document fetchSecurityDomains(boolean refresh) throws Exception {
    // The realms document is cached in a module property and rebuilt only when missing or refresh
    // is true.
    Document realmXML = (Document) getModuleProperty("realmsList");
    // Build (or rebuild) the realm list document
    if (realmXML == null || refresh) {

      VWSecurityDomain[] domainList = 
        eProcessDataProvider.fetchSecurityDomains();
      realmXML = createRealmXML(domainList);

      // Save the realmsList for next instance/page-turn request
      setModuleProperty("realmsList", realmXML);

    }
    return realmXML;
  }

  /**
   * 
   * Find users in the default security domain
   * 
   * @param searchPattern
   *            The pattern being searched
   * @param searchType
   *            The type of search being done
   * 
   * @param maxBufferSize
   *            The maximum number of users to include in the response XML
   * @return A user XML list
   * @throws Exception
   *             Unexpected eProcess exceptions
   */
  public Document findUsers(String searchPattern, int searchType,
      int maxBufferSize) throws Exception {

    String domainId = eProcessDataProvider.getDefaultSecurityDomain();

    return findUsers(domainId, searchPattern, searchType, maxBufferSize);
  }

  /**
   * 
   * Find users in a security domain
   * 
   * @param domainId
   *            Security domain ID
   * @param searchPattern
   *            The pattern being searched
   * @param searchType
   *            The type of search being done
   * 
   * @param maxBufferSize
   *            The maximum number of users to include in the response XML
   * @return A user XML list
   * @throws Exception
   *             Unexpected eProcess exceptions
   */
  public Document findUsers(String domainId, String searchPattern,
      int searchType, int maxBufferSize) throws Exception {

    // Sorted searches may be rejected by the server, so handle the exceptions
    try {
      // Exceptions cast on this statement for unsupported
      // filtering option
      int sortType = 1;

      // One time check for unsupported sorting option
      Object sortNotSupported = getClassProperty("sortNotSupported");

      // Once sortNotSupported is set for the class, every later find asks for unsorted results and
      // skips the sorted attempt.
      if (sortNotSupported != null) {

        sortType = 0;
      }

      // Any exception in this block, whatever its cause, triggers an unsorted retry and marks
      // sorting unsupported for the whole class; an exception from the retry propagates to the
      // caller.
      securityList =
        eProcessDataProvider.findUsers(domainId, searchPattern, 
            searchType, sortType, maxBufferSize);

      // Calling hasNext() inside the try lets an exception from the sorted list reach the catch
      // and trigger the unsorted retry.
      hasNext();

    } catch (Exception ex) {

      // Backoff using no sorting on the user list
      securityList =
        eProcessDataProvider.findUsers(domainId, searchPattern, 
            searchType, 0, maxBufferSize);

      // Remember sorting isn't supported so we don't call
      // repeatedly
      setClassProperty("sortNotSupported", "sortNotSupported", 
          false);
    }

    // "0" marks users; fetchNextPage parses it to pick the users node and the user element names.
    type = String.valueOf(0);

    // Stored so that fetchNextPage on a later request continues the same list.
    setModuleProperty("securityList", securityList);
    setModuleProperty("type", type);

    // The first page comes from the list just found; later pages come from further fetchNextPage
    // calls.
    return fetchNextPage(maxBufferSize);

  }

  /**
   * 
   * Find groups in the default security domain
   * 
   * @param searchPattern
   *            The pattern being searched
   * @param searchType
   *            The type of search being done
   * 
   * @param maxBufferSize
   *            The maximum number of groups to include in the response XML
   * @return A group XML list
   * @throws Exception
   *             Unexpected eProcess exceptions
   */
  public Document findGroups(String searchPattern, int searchType,
      int maxBufferSize) throws Exception {

    String domainId = eProcessDataProvider.getDefaultSecurityDomain();

    return findGroups(domainId, searchPattern, searchType, maxBufferSize);
  }

  /**
   * 
   * Find groups in a security domain
   * 
   * @param domainId
   *            Security domain ID
   * @param searchPattern
   *            The pattern being searched
   * @param searchType
   *            The type of search being done
   * 
   * @param maxBufferSize
   *            The maximum number of groups to include in the response XML
   * @return A group XML list
   * @throws Exception
   *             Unexpected eProcess exceptions
   */
  public Document findGroups(String domainId, String searchPattern,
      int searchType, int maxBufferSize) throws Exception {

    // Sorted searches may be rejected by the server, so handle the exceptions
    try {

      // Exceptions cast on this statement for unsupported
      // filtering option
      int sortType = 1;

      // One time check for unsupported sorting option
      Object sortNotSupported = getClassProperty("sortNotSupported");

      if (sortNotSupported != null) {

        sortType = 0;
      }

      securityList =
        eProcessDataProvider.findGroups(domainId, searchPattern, 
            searchType, sortType, maxBufferSize);

      hasNext();

    } catch (Exception ex) {

      // Backoff using no sorting on the group list
      securityList =
        eProcessDataProvider.findGroups(domainId, searchPattern, 
            searchType, 0, maxBufferSize);

      // Remember sorting isn't supported so we don't call
      // repeatedly
      setClassProperty("sortNotSupported", "sortNotSupported", 
          false);
    }

    // "1" marks groups; any value other than 0 builds group elements.
    type = String.valueOf(1);

    setModuleProperty("securityList", securityList);
    setModuleProperty("type", type);

    return fetchNextPage(maxBufferSize);

  }

  /**
   * 
   * Build an object XML list of grantees from the last "find" performed
   * 
   * @param maxBufferSize
   *            The maximum number of elements in the objectset list
   * 
   * @return A grantee XML list
   * @throws Exception
   *             Unexpected eProcess exceptions
   */
  public Document fetchNextPage(int maxBufferSize) throws Exception {

    Document granteeXML = null;
    // type must be a decimal string such as "0" or "1"; anything else makes parseInt throw
    // NumberFormatException.
    int granteeType = Integer.parseInt(type);
    // createGranteeXML consumes entries from securityList, so each call returns the next page of
    // at most maxBufferSize grantees.
    granteeXML =
      createGranteeXML(securityList, granteeType, maxBufferSize);

    // One time check for unsupported sorting option
    Object sortNotSupported = getClassProperty("sortNotSupported");

    // Sort manually if server doesn't sort
    if (sortNotSupported != null) {

      // When server sorting was abandoned, grantees are sorted here by dispname, but only within
      // this page, not across pages.
      Node granteesNode = null;

      if (granteeType == 1)
        granteesNode = 
          WcmAuthoringUtil.getGroupsNode(granteeXML);
      else
        granteesNode = 
          WcmAuthoringUtil.getUsersNode(granteeXML);

      if (granteesNode != null) {

        WcmXMLSorter sorter = new WcmXMLSorter();

        sorter.sortXML(granteesNode, "dispname");
      }
    }

    return granteeXML;
  }

  /**
   * 
   * Check if the current security list (net finding users or groups) has
   * more rows pending
   * 
   * @return true if more rows exist
   * @throws Exception
   *             Unexpected eProcess exceptions
   */
  public boolean hasNext() throws Exception {

    boolean hasNext = false;

    // Before any find, or after cleanup, this reports false instead of failing.
    if (securityList != null) {

      hasNext = securityList.hasNext();
    }
    return hasNext;
  }

  /**
   * 
   * Create a realm XML
   * 
   * @param securityDomains
   *            The security domains returned by the data provider
   * 
   * @return A realms response XML
   * @throws Exception
   *             Unexpected eProcess exceptions
   */

  private Document createRealmXML(VWSecurityDomain[] securityDomains)
      throws Exception {

    Document realmXML = WcmAuthoringUtil.createRealmsXML();

    // The default domain is the user realm of the current session's entire network; a domain
    // matching its name is flagged as default.
    String defaultDomain = 
      ObjectFactory.getEntireNetwork(
        getController().getDataStore().getServerCredentials().getSession())
        .getUserRealm().getName();

    boolean isDefault = false;

    for (int i = 0; i < securityDomains.length; i++) {

      VWSecurityDomain securityDomain = securityDomains[i];

      String domainName = securityDomain.getDomainName();
      // Matching follows each domain's own case flag: "ABC" matches "abc" only for a
      // case-insensitive domain.
      if (securityDomain.isNameCaseSensitive())
        isDefault = defaultDomain.equals(domainName);
      else
        isDefault = defaultDomain.equalsIgnoreCase(domainName);

      // The domain name is passed as both the id and the display name.
      WcmAuthoringUtil.addRealmToList(realmXML, domainName,
          domainName, isDefault);

    }

    return realmXML;

  }

  /**
   * 
   * Build a grantee XML list from the last VWParticipantList
   * 
   * @param securityList
   *            The current VWParticipantList
   * @param granteeType
   *            1 = group, 0 = user
   * @param maxBufferSize
   *            The maximum number of grantees to include in the response XML
   * @return A grantee XML list
   * @throws Exception
   *             Unexpected eProcess exceptions
   */
  private Document createGranteeXML(VWParticipantList securityList,
      int granteeType, int maxBufferSize) throws Exception {
    Document granteeXML = WcmXMLUtil.getNewDocument();

    Element nodeResponse = 
      granteeXML.createElementNS(
        "http://fentanix.com/namespaces/wcm/apps/1.0", 
        "response");
    Element nodeObjectset = 
      granteeXML.createElementNS(
        "http://fentanix.com/namespaces/wcm/apps/1.0", 
        "objectset");
    Element nodeCount = 
      granteeXML.createElementNS(
        "http://fentanix.com/namespaces/wcm/apps/1.0", 
        "count");
    Element nodeRealm = 
      granteeXML.createElementNS(
        "http://fentanix.com/namespaces/wcm/apps/1.0", 
        "realm");
    Element nodeRealmName = 
      granteeXML.createElementNS(
        "http://fentanix.com/namespaces/wcm/apps/1.0", 
        "name");
    Element nodeGrantees;

    if (granteeType == 0)
      nodeGrantees = 
        granteeXML.createElementNS(
          "http://fentanix.com/namespaces/wcm/apps/1.0", 
          "users");
    else
      nodeGrantees = 
        granteeXML.createElementNS(
          "http://fentanix.com/namespaces/wcm/apps/1.0", 
          "groups");

    int count = 0;
    // count rises only for grantees actually added, so skipped groups do not use up the buffer,
    // and more than maxBufferSize participants may be read.
    while (securityList.hasNext() && count < maxBufferSize) {
      VWParticipant participant = 
        (VWParticipant) securityList.next();

      String shortName = participant.getParticipantName();
      String displayName = participant.getDisplayName();

      boolean addGrantee;

      // Skip groups without a usable short name
      if (granteeType == 1) {

        // Groups with a null or "(NONE)" short name are dropped; users are always kept.
        if ((shortName == null) || shortName.equals("(NONE)")) {

          addGrantee = false;
        }

        else {
          addGrantee = true;
        }
      } else {
        addGrantee = true;
      }

      if (addGrantee) {

        Node nodeName = 
          granteeXML.createElementNS(
            "http://fentanix.com/namespaces/wcm/apps/1.0", 
            "name");
        Node nodeId = 
          granteeXML.createElementNS(
            "http://fentanix.com/namespaces/wcm/apps/1.0", 
            "id");
        Node nodeDispName = 
          granteeXML.createElementNS(
            "http://fentanix.com/namespaces/wcm/apps/1.0", 
            "dispname");
        Node nodeShortName = 
          granteeXML.createElementNS(
            "http://fentanix.com/namespaces/wcm/apps/1.0", 
            "shortname");

        Node nodeGrantee;
        if (granteeType == 0)
          nodeGrantee = 
            granteeXML.createElementNS(
              "http://fentanix.com/namespaces/wcm/apps/1.0", 
              "user");
        else
          nodeGrantee = 
            granteeXML.createElementNS(
              "http://fentanix.com/namespaces/wcm/apps/1.0", 
              "group");

        Node nodeNameText = 
          granteeXML.createTextNode(participant
            .getDistinguishedName());
        Node nodeIdText = 
          granteeXML.createTextNode(String.valueOf(participant
            .getUserId()));
        Node nodeDispNameText = null;

        // An empty text node keeps the dispname element present even when there is no display
        // name.
        if (displayName != null)
          nodeDispNameText =
            granteeXML.createTextNode(participant.getDisplayName());
        else
          nodeDispNameText = granteeXML.createTextNode("");

        Node nodeShortNameText = 
          granteeXML.createTextNode(participant
            .getParticipantName());

        nodeName.appendChild(nodeNameText);
        nodeId.appendChild(nodeIdText);
        nodeDispName.appendChild(nodeDispNameText);
        nodeShortName.appendChild(nodeShortNameText);

        nodeGrantee.appendChild(nodeName);
        nodeGrantee.appendChild(nodeId);
        nodeGrantee.appendChild(nodeDispName);
        nodeGrantee.appendChild(nodeShortName);

        nodeGrantees.appendChild(nodeGrantee);
        count++;
      }
    }

    // The count text is always 1, whatever the number of grantees added.
    Node nodeCountText = 
      granteeXML.createTextNode(Integer.toString(1));
    nodeCount.appendChild(nodeCountText);
    nodeRealm.appendChild(nodeGrantees);
    // The realm name element is appended with no text.
    nodeRealm.appendChild(nodeRealmName);
    nodeObjectset.appendChild(nodeCount);
    nodeObjectset.appendChild(nodeRealm);
    nodeResponse.appendChild(nodeObjectset);

    nodeResponse.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");

    granteeXML.appendChild(nodeResponse);

    return granteeXML;
  }

  /**
   * Clear module context properties
   */
  public void cleanup() throws Exception {

    // Only the paging state is cleared; the cached realmsList stays, and the type field keeps its
    // value.
    setModuleProperty("securityList", null);
    setModuleProperty("type", null);
    securityList = null;
  }
}
