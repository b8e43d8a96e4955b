package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.ReadableSecurityObject;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.api.WriteableSecurityObject;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXPathUtil;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXSLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import filenet.vw.api.VWStepElement;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class provides methods used for form policy and form proxy management as well as
 * launch operations.
 */
public class PolicyUtil 
{
  // field types
  public static String FIELD_TYPE_BINARY = "binary";
  public static String FIELD_TYPE_BOOLEAN = "boolean";
  public static String FIELD_TYPE_FLOAT = "float";
  public static String FIELD_TYPE_INT = "int";
  public static String FIELD_TYPE_STRING = "string";
  public static String FIELD_TYPE_GUID = "guid";
  public static String FIELD_TYPE_DATE = "date";
  public static String FIELD_TYPE_TIME = "time";
  public static String FIELD_TYPE_OBJECT = "object";
  public static String FIELD_TYPE_ATTACHMENT = "attachment";
  public static String FIELD_TYPE_UNSPECIFIED = "unspecified";
  
  /**
   * Class id of the custom object that createWorkflowFormProxy creates for each form proxy.
   */
  public static final String PROXY_CLASS_ID = "{7FEAC4C8-CB63-41C1-B7DC-19C7AB9E1882}";
  public static final String PROXY_CLASS_NAME = "Form Proxy";
  public static final String PROXY_FOLDER_CLASS_NAME = "FormProxyFolder";
  /**
   * Proxies go in this folder directly under the object store root, looked up by the path "/Form
   * Proxies".
   */
  public static final String PROXY_FOLDER_NAME = "Form Proxies";

  // Authoring Data Provider
  private WcmAuthoringDataProvider adp = null;
  // E-Process Data Provider
  private WcmEProcessDataProvider edp = null;
  // Search Data Provider
  private WcmSearchDataProvider sdp = null;
  // Base directory path
  private String basePath;

  /**
   * Sets the authoring data provider.
   */
  public void setAuthoringDataProvider(WcmAuthoringDataProvider adp)
  {
    this.adp = adp;
  }

  /**
   * Sets the e-process data provider.
   */
  public void setEProcessDataProvider(WcmEProcessDataProvider edp)
  {
    this.edp = edp;
  }

  public void setSearchDataProvider(WcmSearchDataProvider sdp)
  {
    this.sdp = sdp;
  }

  /**
   * Retrieves the FormPolicies property of a Document object and builds a document listing
   * the form policies associated with the Document object.
   * 
   * If the form policies can not be found the returned form policies document will be null.
   *
   * @param objectStoreName - name of the object store.
   * @param objectId - id of the object whose FormPolicies property is read.
   * @param refresh - if true, the cached document is not used.
   * @return document of all associated forms, or null if no forms are associated.
   * @throws Exception if there was an API/object store error.
   */
  public Document getFormPoliciesFromPropertyXML(String objectStoreName, String objectId, boolean refresh)
    throws Exception
  {
    // Checked first because both the cache and the property read go through adp.
    if (adp == null)
    {
      throw new WcmException("server.PolicyUtil.notDataProvider",
                             "The WcmAuthoringDataProvider must be set before attempting any operations.");
    }

    Document formPoliciesDoc = null;
    
    // The cache is keyed only by this fixed name, not by object store or object id, so a cached
    // document is returned for any object until refresh is true.
    if ( !refresh )
    {
      // see if the xml document has been cached
      formPoliciesDoc = (Document)adp.getModuleProperty("formPolicies.fromProperty");
      if (formPoliciesDoc != null)
      {
        return formPoliciesDoc;
      }
    }

    // Read the FormPolicies property
    String fixedPropsArray[] = { "FormPolicies" };
    Hashtable propValues = adp.getPropertyValue(objectStoreName, objectId, BaseObject.TYPE_DOCUMENT, fixedPropsArray);

    // Check for the null property.
    if ( propValues.containsKey("FormPolicies") == true )
    {
      Object formPolicyValues = propValues.get("FormPolicies");

      // A missing or null FormPolicies property leaves the result null. Null is never cached, so
      // the next call reads the property again.
      if (formPolicyValues != null)
      {
        Values formPolicies = (Values)formPolicyValues;

        int numFormPolicies = ((List)formPolicies).size();
        // A single policy needs no version filtering; two or more may include several versions of
        // the same series.
        if ( numFormPolicies > 1 )
        {
          formPolicies = filterFormPolicies(formPolicies);
          numFormPolicies = ((List)formPolicies).size();
        }

        com.fentanix.wcm.api.Document contentEngineDoc = null;
        Node xPathResults = null;
        Document newDoc = WcmXMLUtil.getNewDocument();
        Element rootNode = newDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "response");
        Node objectSet = newDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "objectset");
        Node countNode = newDoc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", "count");
        
        // The count is the filtered size, written before the loop. A policy whose properties have
        // no document node adds no child, so the count can exceed the number of document elements.
        countNode.appendChild(newDoc.createTextNode(Integer.toString(numFormPolicies)));
        objectSet.appendChild(countNode);
        rootNode.appendChild(objectSet);
        // Set as a plain attribute so the response element carries the default namespace
        // declaration.
        rootNode.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");
        newDoc.appendChild(rootNode);
        String xPath = "wcm:response/wcm:objectset/wcm:document";
        Element contentEngineNS = null;

        for (int i=0; i<numFormPolicies; i++)
        {
          contentEngineDoc = (com.fentanix.wcm.api.Document) ((Value) ((List)formPolicies).get(i)).getValue();
          Document propDoc = WcmXMLUtil.getDocumentFromString(contentEngineDoc.getPropertiesXML(null));
          // Built once from the first document and reused; it only has to carry the wcm prefix
          // binding, which is the same for every document.
          if ( contentEngineNS == null )
          {
            contentEngineNS = createContentEngineNameSpace(propDoc);
          }
          xPathResults = WcmXPathUtil.getNode(propDoc, xPath, contentEngineNS);
          if ( xPathResults != null )
          {
            // Deep importNode is required because the node belongs to propDoc; appending it
            // directly to newDoc would raise a DOM WRONG_DOCUMENT_ERR.
            objectSet.appendChild(newDoc.importNode(xPathResults, true));
          }
        }
        formPoliciesDoc = newDoc;
        adp.setModuleProperty("formPolicies.fromProperty", formPoliciesDoc);
      }
    }
    return formPoliciesDoc;
  }
  
  /**
   * Getting form policies using a document query by a process object id.
   * 
   * @param p_objectStoreName name of the object store.
   * @param p_processObjectId process object id of the workflow.
   * @param p_refresh if true, the cached document is not used.
   * @return document of the form policies found by the query.
   * @throws Exception if a data provider has not been set.
   */
  public Document getFormPoliciesFromQueryXML(String p_objectStoreName, String p_processObjectId, boolean p_refresh)
    throws Exception
  {
    if (adp == null)
    {
      throw new WcmException("server.PolicyUtil.notDataProvider",
                             "The WcmAuthoringDataProvider must be set before attempting any operations.");
    }
    
    // Both providers are required: adp holds the cache and sdp runs the query.
    if ( sdp == null )
    {
      throw new WcmException("server.PolicyUtil.noSearchDataProvider",
                             "The WcmSearchDataProvider must be set before attempting any operations.");
    }
    
    Document formPoliciesDoc = null;
    
    if ( !p_refresh )
    {
      // see if the xml document has been cached
      formPoliciesDoc = (Document)adp.getModuleProperty("formPolicies.fromQuery");
      if (formPoliciesDoc != null)
      {
        return formPoliciesDoc;
      }
    }

    // run the query and cache the result
    formPoliciesDoc = getWorkflowPoliciesfromQuery(p_objectStoreName, p_processObjectId);
    // A null result is stored too, but it never satisfies the cache check, so the query runs again
    // on the next call.
    adp.setModuleProperty("formPolicies.fromQuery", formPoliciesDoc);
    return formPoliciesDoc;
  }
  
  /**
   * Search for a workflow policy based on a process object id.
   * 
   * @param p_objectStoreName name of the object store.
   * @param p_processObjectId process object id of the workflow.
   * @return the transformed search results.
   * @throws Exception
   */
  public Document getWorkflowPoliciesfromQuery(String p_objectStoreName, String p_processObjectId) throws Exception
  {
    Document searchResults = null;
    try
    {
      // build query for search data provider
      StringBuffer q = new StringBuffer();
      q.append("<request>\n");
      q.append("<objectstores mergeoption='union'>\n");
      q.append("<objectstore id='").append(p_objectStoreName).append("'/>\n");
      q.append("</objectstores>\n");
      q.append("<querystatement>");
      q.append("select VersionSeries, OIID, Id, MajorVersionNumber, MinorVersionNumber, VersionStatus, MimeType, ObjectType, IsReserved, IsCurrentVersion, DocumentTitle, FormPolicyWorkflowObjectStore, FormPolicyWorkflowId");
      q.append(" from document d where IsClass(d, FormPolicy)");
      // The id sits inside a single-quoted literal, so its quotes are doubled; e.g. ab'c becomes
      // 'ab''c'.
      q.append(" and FormPolicyWorkflowId = '").append(escapeQueryValue(p_processObjectId)).append("'");
      q.append("</querystatement>\n");
      // The search returns at most 100 matching policies.
      q.append("<options maxrecords='100' cursorlocation='client' objectasid='true' />\n");
      q.append("</request>");

      searchResults = sdp.executeSearch(q.toString());

      // use xslt to transform to a usable ado document
      WcmXSLUtil xslt = new WcmXSLUtil();
      xslt.setXML(searchResults);

      // basePath is joined with no separator, so it must end with one; e.g. "/app/" gives
      // "/app/WEB-INF/xsl/include/WcmAdoTransform.xsl" on Unix.
      xslt.setXSL(basePath + "WEB-INF" + File.separator + "xsl" + File.separator
          + "include" + File.separator + "WcmAdoTransform.xsl");
      
      xslt.setXSLParameter("objectStore", p_objectStoreName);

      searchResults = xslt.transformToDom();
    }
    catch (Exception e)
    {
      throw e;
    }
    
    // Errors from the search or the transform propagate to the caller.
    return searchResults;
  }
  
  // doubles single quotes so the value stays inside its string literal in the query
  private static String escapeQueryValue(String p_value)
  {
    // Null is passed back as null, which StringBuffer.append writes as the text "null".
    if (p_value == null)
    {
      return null;
    }
    // A single quote has no special meaning in a regular expression, so each quote is simply
    // doubled.
    return p_value.replaceAll("'", "''");
  }
  
  /**
   * The element only carries the xmlns:wcm declaration that lets WcmXPathUtil resolve the wcm:
   * prefix; it is never attached to doc.
   */
  private Element createContentEngineNameSpace(Document doc) throws Exception
  {
    Element ns = doc.createElement("ns");
    ns.setAttribute("xmlns:wcm", "http://fentanix.com/namespaces/wcm/apps/1.0");
    return ns;
  }

  /**
   * Creates a custom object in the content engine that represents a form proxy.
   * 
   * @param p_permOISName
   *          The object store name within which the form proxy is created.
   * @param p_policyId
   *          The id of the form policy this form proxy will be associated with.
   * @param dataStore
   *          The data store used to find the form proxy folder.
   * @return An ObjectRef object that contains information about the newly created object.
   * @throws An
   *           exception if an error occurs during creation.
   */
  public ObjectRef createWorkflowFormProxy(String p_permOISName, String p_policyId, WcmDataStore dataStore) throws Exception
  {
    // Both providers must be set: adp creates the object and edp supplies the step element state.
    if (adp == null)
    {
      throw new WcmException("server.PolicyUtil.noAuthoringDataProvider",
                             "The WcmAuthoringDataProvider must be set before attempting any operations.");
    }

    if ( edp == null )
    {
      throw new WcmException("server.PolicyUtil.noEProcessDataProvider",
                             "The WcmEProcessDataProvider must be set before attempting any operations.");
    }
    
    // Create a new ObjectRef object to hold information about the new object that
    // will be created.
    ObjectRef ref = new ObjectRef();

    // prepare xml document with initial properties for adding custom object
    WcmXMLProperties props = WcmXMLProperties.getXMLProperties();
    props.createCustomObjectElement();
    // Links the new proxy to its form policy by id.
    props.setObjectElement("FormPolicy", p_policyId, "ID", BaseObject.TYPE_DOCUMENT);

    // if a step element is available, set the FormPolicyLaunchedWorkflowNumber
    // property to the workflow number of the step element
    WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(edp);
    // The workflow number is recorded only when a step element state exists and holds a step
    // element; otherwise the proxy is created without it.
    if (stepElementState != null)
    {
      String workflowNumber = getWorkflowNumber();
      if (workflowNumber != null)
      {
        props.setPropertyElement(null, "FormPolicyLaunchedWorkflowNumber",
            workflowNumber, "8", false, null);
        ref.setValue("workflowNumber", workflowNumber);
      }
    }
    
    // Attempt to create the form proxy object. This will return the guid for the newly created
    // object.
    String folderId = null;
    BaseObject proxyFolder = this.getFormProxyFolder(p_permOISName, dataStore);
    // With no server credentials the folder is null, and folderId is passed to addCustomObject as
    // null.
    if ( proxyFolder != null )
    {
      folderId = proxyFolder.getId();
    }
    
    ref.objectStoreName = p_permOISName;
    ref.objectId = adp.addCustomObject(p_permOISName, folderId, PROXY_CLASS_ID, props.getThis(), null);
    ref.objectType = "customobject";
    
    return ref;
  }
  
  
  /**
   * Retrieves the VWStepElement stored in WcmStepElementState from the e-process data provider
   * and calls getWorkflowNumber on it.  The workflow number indicates which process was 
   * launched by the step element.
   * 
   * @return The workflow number, or null if no step element is found.
   * @throws An exception is thrown if the workflow number cannot be retrieved.
   */
  public String getWorkflowNumber() throws Exception
  {
    String workflowNumber = null;
    
    // retrieve the step element if one exists
    WcmStepElementState stepElementState = WcmStepElementState.getGlobalInstance(edp);
    // Returns null when there is no step element state or it holds no step element; errors from
    // the step element propagate.
    if (stepElementState != null)
    {
      VWStepElement stepElement = stepElementState.getVWStepElement();
      if (stepElement != null)
      {
        workflowNumber = stepElement.getWorkflowNumber();
      }
    }
    
    return workflowNumber;
  }

  /**
   * Keeps one form policy per version series: the released version if it is in the list,
   * otherwise the current version if it is in the list.
   * 
   * @param p_formPolicies is a collection of form policy documents.
   * @return the filtered collection of form policy documents.
   */
  public static Values filterFormPolicies(Values p_formPolicies)
    throws Exception
  {
    // Policies are grouped by version series id. E.g. a list holding version 1 (released) and
    // version 2 (current) of one series keeps only version 1. If the released version is not
    // listed, the current one is kept if it is listed. If neither is listed, that series
    // contributes nothing.
    int numFormPolicies = ((List)p_formPolicies).size();

    Values filteredFormPolicies = ObjectFactory.getValues();
    String currId;

    for (int i=0; i<numFormPolicies; i++)
    {
      VersionSeries vs = ((com.fentanix.wcm.api.Document) ((Value) ((List)p_formPolicies).get(i)).getValue()).getVersionSeries();
      currId = ((BaseObject)vs).getId();
      
      boolean baseVersionExists = false;
      for (int j=0; j<((List)filteredFormPolicies).size(); j++)
      {
        String baseVersionId = ((BaseObject) ((com.fentanix.wcm.api.Document) ((Value) ((List)filteredFormPolicies).get(j)).getValue()).getVersionSeries()).getId();
        if ( currId.equals(baseVersionId) == true )
        {
          baseVersionExists = true;
          break;
        }
      }
      
      // Once a series has an entry in the filtered list, later entries of that series are skipped.
      if ( baseVersionExists == false )
      {
        boolean includeCurrentVersion = true;
        BaseObject releasedVersion = vs.getReleasedVersion();
        if ( releasedVersion != null && isInPolicyList(p_formPolicies, releasedVersion.getId()) == true )
        {
          // The added value wraps the object returned by the version series, not the entry from
          // the input list.
          Value value = ObjectFactory.getValue();
          value.setValue(releasedVersion);
          ((List)filteredFormPolicies).add(value);
          includeCurrentVersion = false;
        }
        
        if ( includeCurrentVersion == true )
        {
          BaseObject currentVersion = vs.getCurrentVersion();
          if ( currentVersion != null && isInPolicyList(p_formPolicies, currentVersion.getId()) == true )
          {
            Value value = ObjectFactory.getValue();
            value.setValue(currentVersion);
            ((List)filteredFormPolicies).add(value);
          }
        }
      }
    }
    
    return filteredFormPolicies;
  }
  
  /**
   * Checks whether a document id is in a collection of form policies.
   * 
   * @param p_formPolicies is a collection of form policy documents.
   * @param p_checkId the document id to look for, compared ignoring case.
   * @return true if the p_checkId is in the p_formPolicies collection, 
   *    otherwise return false.
   */
  protected static boolean isInPolicyList(Values p_formPolicies, String p_checkId)
  {
    boolean inList = false;
    int numFormPolicies = ((List)p_formPolicies).size();      
    for (int j=0; j<numFormPolicies; j++)
    {
      // Ids are compared ignoring case; a null p_checkId never matches.
      if ( ((com.fentanix.wcm.api.Document) ((Value) ((List)p_formPolicies).get(j)).getValue()).getId().equalsIgnoreCase(p_checkId) == true )
      {
        inList = true;
        break;
      }
    }
    return inList;
  }
  
  /**
   * Sets the basePath property in this bean to the specified value.
   * 
   * @param p_basePath The basePath property.
   */
  public void setBasePath(String p_basePath)
  {
    this.basePath = p_basePath;
  }
  
  /**
   * Retrieves the folder used to store form proxies, creating it if it cannot be found.
   * 
   * @param p_objectStoreName
   * @return A Folder object that represents a proxy folder, or null if no server credentials are available.
   */
  public Folder getFormProxyFolder(String p_objectStoreName, WcmDataStore p_dataStore)
  {
    Folder proxyFolder = null;
    WcmServerCredentials serverCredentials = p_dataStore.getServerCredentials();
    // Without server credentials no lookup happens and null is returned.
    if ( serverCredentials != null )
    {
      ObjectStore oStore = ObjectFactory.getObjectStore(p_objectStoreName, serverCredentials.getSession());
      try
      {
        // Looked up by path from the root. Either caught exception creates the folder instead, and
        // errors from creation reach the caller.
        proxyFolder = (Folder)oStore.getObject(0, "/"+PROXY_FOLDER_NAME);
      }
      catch (BadReferenceException bre)
      {
        // create the hidden form proxy folder if it doesn't exist
        proxyFolder = createProxyFolder(oStore);
      }
      catch (BaseRuntimeException bre)
      {
        // create the folder on any other lookup error as well
        proxyFolder = createProxyFolder(oStore);
      }
    }
    
    return proxyFolder;
  }
  
  private Folder createProxyFolder(ObjectStore p_objectStore)
  {
    Folder returnFolder = null;
    
    // add the hidden flag to the hidden folder
    Properties props = ObjectFactory.getProperties();
    // Set before addSubFolder so the folder is created hidden.
    Property prop = ObjectFactory.getProperty("IsHiddenContainer");
    prop.setValue(true);
    ((List)props).add(prop);

    returnFolder = p_objectStore.getRootFolder().addSubFolder(PROXY_FOLDER_NAME, PROXY_FOLDER_CLASS_NAME, props, null);
    
    // Add a permission for authenticated users to the proxy folder,
    // and set the permissions
    Permissions perms = ((ReadableSecurityObject)returnFolder).getPermissions();
    ((List)perms).add(ObjectFactory.getPermission(Permission.LEVEL_LINK_FOLDER, Permission.TYPE_ALLOW, "#AUTHENTICATED-USERS", BaseObject.TYPE_GROUP));
    ((WriteableSecurityObject)returnFolder).setPermissions(perms);
    
    return returnFolder;
  }
}
