package com.fentanix.wcm.apps.server.util.webdav.property;

import com.fentanix.wcm.apps.server.util.prefs.WebDAVConfiguration;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmPrefsObject;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * RequestedProperties class.
 */
public class RequestedProperties 
{
  /**
   * The document and folder lists are filled in step: every DAV: or wcm property adds one entry to
   * each, in the same order. Repeated calls to parseRequestedProperties append rather than
   * replace, and duplicate names are not filtered.
   */
  private ArrayList requestedDocumentProperties  = new ArrayList();
  private ArrayList requestedFolderProperties    = new ArrayList();
  private ArrayList requestedClientWebDavSystemProperties = new ArrayList();

  /**
   * Mapping tables are read once in the constructor, so configuration changes apply only to
   * instances created later.
   */
  private Hashtable configuredP8DocumentPropertiesTable  = null;
  private Hashtable configuredP8FolderPropertiesTable  = null;

  /**
   * Requested when the request names no properties. The order of this array is the order of the
   * entries added.
   */
  private String[] allProps;

  
  /**
   * RequestedProperties constructor.
   */
  public RequestedProperties() 
  {
    configuredP8DocumentPropertiesTable = WebDAVConfiguration.getP8DerivedDocumentPropertiesTable();
    configuredP8FolderPropertiesTable = WebDAVConfiguration.getP8DerivedFolderPropertiesTable();
    allProps = new String[] {
      "name", "parentname", "href", "ishidden", "isreadonly", "getcontenttype",
      "contentclass", "creationdate", "lastaccessed", "getlastmodified",
      "getcontentlength", "iscollection", "displayname", "isroot", "resourcetype", "supportedlock"
    };
  }
  
  /**
   * Parse the requested properties.
   *
   * @param xml The xml document
   */
  public void parseRequestedProperties(Document xml) 
  {
    // Check if propfind xml was submitted
    if (xml != null) 
    {
      System.out.println("Requested properties xml = " + WcmXMLUtil.saveToString(xml));

      // Get propfind element
      Element propFindElement = xml.getDocumentElement();
      // Retrieve properties element
      NodeList nodes = propFindElement.getElementsByTagNameNS("DAV:", "prop");
      Node propElement = nodes.item(0);
      // No prop element (e.g. allprop), all props
      if (propElement == null) 
      {
        constructAllPropsRequest();
        return;
      }
      // Get list of requested properties
      NodeList requestedPropertiesNodes = propElement.getChildNodes();
      int size = requestedPropertiesNodes.getLength();
      // An empty prop element is treated the same as allprop.
      if (size > 0) 
      {
	// Create RequestedProperty objects for document and folder
	for (int i = 0; i < size; i++) 
	{
	  Node property = requestedPropertiesNodes.item(i);
	  if (property.getNamespaceURI() != null) 
	  { if (property.getNamespaceURI().equals("DAV:")) 
	    {
	      // The P8 property is set only when the configuration holds a non-empty mapping.
	      // Otherwise it stays null.
	      RequestedProperty requestedDocumentProperty = new RequestedProperty("DAV:", property.getLocalName());
	      String p8DocumentProperty = getMappedP8DocumentProperty(requestedDocumentProperty.getPropertyName());
	      if (p8DocumentProperty != null && ! p8DocumentProperty.equals("")) 
	      {
		requestedDocumentProperty.setP8Property(p8DocumentProperty);
	      }
	      
	      RequestedProperty requestedFolderProperty = new RequestedProperty("DAV:", property.getLocalName());
	      String p8FolderProperty = getMappedP8FolderProperty(requestedFolderProperty.getPropertyName());
	      if (p8FolderProperty != null && ! p8FolderProperty.equals("")) 
	      {
		requestedFolderProperty.setP8Property(p8FolderProperty);
	      }
	      requestedDocumentProperties.add(requestedDocumentProperty);
	      requestedFolderProperties.add(requestedFolderProperty);
	    } 
	    else if (property.getNamespaceURI().equals("http://fentanix.com/namespaces/wcm/apps/1.0")) 
	    {
	      // wcm properties use their local name directly as the P8 property, with no mapping
	      // lookup.
	      RequestedProperty requestedDocumentProperty = new RequestedProperty("http://fentanix.com/namespaces/wcm/apps/1.0", property.getLocalName(), property.getLocalName());
	      RequestedProperty requestedFolderProperty = new RequestedProperty("http://fentanix.com/namespaces/wcm/apps/1.0", property.getLocalName(), property.getLocalName());
	      requestedDocumentProperties.add(requestedDocumentProperty);
	      requestedFolderProperties.add(requestedFolderProperty);
	    } 
	    else 
	    {
	      // Properties from any other namespace are recorded under "DAV:", so their own namespace
	      // is not kept. They go only to the client system list, never to the document or folder
	      // lists.
	      RequestedProperty requestedProperties = new RequestedProperty("DAV:", property.getLocalName());
	      requestedClientWebDavSystemProperties.add(requestedProperties);
	    }
	  }
	}
      }
      // allprop
      else {
        constructAllPropsRequest();
      }
    }
    // No propfind xml submitted, all props
    else {
      constructAllPropsRequest();
    }
  }

  /**
   * If no properties element is found in the xml information,
   * or if no propfind xml document is submitted,
   * request all props listed in allProps.
   */
  private void constructAllPropsRequest() 
  {

    // Each name gets the same mapping treatment as an explicitly requested DAV: property.
    for (int i = 0; i < allProps.length; i++) 
    {
      RequestedProperty requestedDocumentProperty = new RequestedProperty("DAV:", allProps[i]);
      String p8DocumentProperty = getMappedP8DocumentProperty(requestedDocumentProperty.getPropertyName());
      if (p8DocumentProperty != null && ! p8DocumentProperty.equals("")) 
      {
	requestedDocumentProperty.setP8Property(p8DocumentProperty);
      }
      
      RequestedProperty requestedFolderProperty = new RequestedProperty("DAV:", allProps[i]);
      String p8FolderProperty = getMappedP8FolderProperty(requestedFolderProperty.getPropertyName());
      if (p8FolderProperty != null && ! p8FolderProperty.equals("")) 
      {
	requestedFolderProperty.setP8Property(p8FolderProperty);
      }
      requestedDocumentProperties.add(requestedDocumentProperty);
      requestedFolderProperties.add(requestedFolderProperty);
    }
  }
  
  /**
   * Get the mapped p8 document property.
   *
   * @param davPropertyName The webdav property name
   * @return The mapped p8 document property
   */
  public String getMappedP8DocumentProperty(String davPropertyName) 
  {
    // Check if we have a mapping
    String returnValue = "";
    // Returns "" when no mapping exists. Callers treat both null and "" as unmapped.
    if (configuredP8DocumentPropertiesTable.containsKey(davPropertyName)) 
    {
      WcmPrefsObject pref = (WcmPrefsObject) configuredP8DocumentPropertiesTable.get(davPropertyName);
      returnValue = (String) pref.get("p8Property");
    }
    return returnValue;
  }
  
  /**
   * Get the mapped p8 folder property.
   *
   * @param davPropertyName The webdav property name
   * @return The mapped p8 folder property
   */
  public String getMappedP8FolderProperty(String davPropertyName) 
  {
    // Check if we have a mapping
    String returnValue = "";
    if (configuredP8FolderPropertiesTable.containsKey(davPropertyName)) 
    {
      WcmPrefsObject pref = (WcmPrefsObject) configuredP8FolderPropertiesTable.get(davPropertyName);
      returnValue = (String) pref.get("p8Property");
    }
    return returnValue;
  }

  /**
   * Get the properties requested for documents.
   *
   * @return The properties requested for documents
   */
  public ArrayList getRequestedDocumentProperties() 
  {
    // The live list is returned, not a copy, so changes by the caller affect this object.
    return requestedDocumentProperties;
  }
  
  /**
   * Get the properties requested for folders.
   *
   * @return The properties requested for folders
   */
  public ArrayList getRequestedFolderProperties() 
  {
    return requestedFolderProperties;
  }
  
  /**
   * Get the webdav client specific properties that have been
   * requested via a webdav propfind request.
   *
   * @return The webdav client specific system properties requested
   */
  public ArrayList getRequestedClientWebDavSystemProperties() 
  {
    return requestedClientWebDavSystemProperties;
  }
  
  /**
   * RequestedProperty class.
   */
  public class RequestedProperty 
  {
    /**
     * URI of the namespace that contains the prop element.
     */
    private String namespace;

    /**
     * Name of the property (tag).
     */
    private String propertyName; 

    /**
     * The corresponding P8 property 
     */
    private String p8Property;
    
    /**
     * Constructor.
     */
    public RequestedProperty() 
    {
      // Default is DAV namespace
      namespace = "DAV:";
    }
    
    /**
     * Constructor.
     *
     * @param namespace The namespace
     * @param propertyName The property name
     */
    public RequestedProperty(String namespace, String propertyName) 
    {
      this.namespace = namespace;
      this.propertyName = propertyName;
    }
    
    /**
     * Constructor.
     *
     * @param namespace The namespace
     * @param propertyName The property name
     * @param p8Property The P8 property
     */
    public RequestedProperty(String namespace, String propertyName, String p8Property) 
    {
      this.namespace = namespace;
      this.propertyName = propertyName;
      this.p8Property = p8Property;
    }

    /**
     * Set the namespace.
     *
     * @param namespace The namespace
     */
    public void setNamespace(String namespace) 
    {
      this.namespace = namespace;
    }
    
    /**
     * Get the namespace.
     *
     * @return The namespace
     */
    public String getNamespace() 
    {
      return this.namespace;
    }
    
    /**
     * Set the propertyName.
     *
     * @param propertyName The propertyName
     */
    public void setPropertyName(String propertyName) 
    {
      this.propertyName = propertyName;
    }
    
    /**
     * Get the propertyName.
     *
     * @return The propertyName
     */
    public String getPropertyName() 
    {
      return this.propertyName;
    }
    
    /**
     * Set the P8 property.
     *
     * @param p8Property The P8 property
     */
    public void setP8Property(String p8Property) 
    {
      this.p8Property = p8Property;
    }
    
    /**
     * Get the P8 property.
     *
     * @return The P8 property
     */
    public String getP8Property() 
    {
      return this.p8Property;
    }
  }
}
