package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.wcm.toolkit.util.CBRSearchTerm;
import com.fentanix.wcm.toolkit.util.CBRSearchUtil;
import com.fentanix.wcm.toolkit.util.ContentSearchUtil;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmVerityParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the execute-data XML for a search from the folders, per-object-type criteria and options
 * gathered through the add and set methods. Each getXML call produces a new DOM document.
 */
public class SearchExecuteData
{
  private static final String TEMPLATE_VERITY_ITEM = "templateverityitem";
  private static final String TEMPLATE_VERITY_ITEMS = "templateverityitems";
  private static final String TEMPLATE_CONTENT_ITEM = "templatecontentitem";
  private static final String TEMPLATE_CONTENT_ITEMS = "templatecontentitems";
  private static final String REQUIRED_STATE_ATTRIBUTE = "requiredstate";
  private static final String TERM = "term";
  private static final String TERMS = "terms";
  private static final String PHRASE_ATTRIBUTE = "phrase";
  private static final String PROHIBITED = "prohibited";

  // Mapping of Verity operators for content search.
  private static final Map verityOperators = new HashMap();
  /**
   * Keys are lower case and the lookup is case sensitive. An operator such as "ALL" finds no
   * entry, and the parser then receives null as the operator value.
   */
  static
  {
    verityOperators.put("all",       "All");
    verityOperators.put("any",       "Any");
    verityOperators.put("near",      "Near");
    verityOperators.put("paragraph", "Paragraph");
    verityOperators.put("sentence",  "Sentence");
    verityOperators.put("vql",       "VQL");
    verityOperators.put("in",        "In Zone");
    verityOperators.put("none",      "None");
  }

  private Document doc;
  private List objectStoreNames = new ArrayList();
  private List folders = new ArrayList();
  private Map objectTypeDataMap = new HashMap();

  private int maxRecords;

  /**
   * These four fields are the same instances held in objectTypeDataMap, so criteria added through
   * a field or through getObjectTypeData end up in the same place.
   */
  public ObjectTypeData documentCriteria = new ObjectTypeData();
  public ObjectTypeData folderCriteria = new ObjectTypeData();
  public ObjectTypeData customObjectCriteria = new ObjectTypeData();
  /**
   * Declared as ObjectTypeData, but the instance is CommonObjectTypeData, so its overriding
   * methods apply.
   */
  public ObjectTypeData commonCriteria = new CommonObjectTypeData();

  /**
   * These keys are the object type names accepted by getObjectTypeData. The same names are written
   * as class symnames in getXML.
   */
  public SearchExecuteData()
  {
    objectTypeDataMap.put("common", commonCriteria);
    objectTypeDataMap.put("document", documentCriteria);
    objectTypeDataMap.put("folder", folderCriteria);
    objectTypeDataMap.put("customobject", 
      customObjectCriteria);
  }

  /**
   * A value of zero or less, including the default 0, leaves the options element out of the XML.
   */
  public void setMaxRecords(int maxRecords)
  {
    this.maxRecords = maxRecords;
  }

  public void addFolder(String id, String pathname, String objectStoreName,
    String itemId)
  {
    SelectedFolder f = new SelectedFolder();
    f.id = id;
    f.pathname = pathname;
    f.objectStoreName = objectStoreName;
    f.itemId = itemId;
    folders.add(f);
  }

  /**
   * Gets an object type's criteria data.
   * 
   * @param objectType
   * @return ObjectTypeData, or null if no such object type.
   */
  public ObjectTypeData getObjectTypeData(String objectType)
  {
    // The lookup is case sensitive: "Document" returns null.
    return (ObjectTypeData) objectTypeDataMap.get(objectType);
  } // getObjectTypeData()

  //
  // Nested classes
  //

  /**
   * Captures the Common selections in the Search Execute Data. The difference
   * between Common and other object types is that Verity criteria is not
   * supported. The unsupported methods below throw an exception if called.
   */
  public class CommonObjectTypeData extends ObjectTypeData
  {
    /**
     * Always throws, whatever the arguments are.
     */
    public void addVerityCriteria(String id, String value) throws Exception
    {
      throw new WcmException(
          "toolkit.SearchExecuteData.verityCritiriaNotSupported",
          "Adding Verity criteria is not supported for ''common'' object type");
    }
  } // CommonObjectTypeData

  /**
   * Captures selections in the Search Execute Data for a particular object type.
   */
  public class ObjectTypeData
  {
    /**
     * A non-static inner class, so every instance needs an enclosing SearchExecuteData.
     */
    protected Set selectProperties = new HashSet();
      // Symbolic names
    protected Map propertyItems = new HashMap();
      // KEY: property item id, VALUE: property value, or {value, user text}
    protected Map verityItems = new HashMap();
      // KEY: property item id, VALUE: String[] {criteria, operator, zone}
    protected Map contentItems = new HashMap();
      // KEY: property item id, VALUE: String[] {criteria, operator, zone, property edit mode}
    protected Set excludedClasses = new HashSet();
      // symbolic names
    protected Map includeSubclassesMap = new HashMap();
      // KEY: symbolic names, VALUE: Boolean indicating inclusion
    public boolean isCascade = false;
      
    // Add apis for class include/exclude
    public void addExcludedClass(String classSymbolicName) 
    {
      excludedClasses.add(classSymbolicName);
    }
    
    public void addExcludedClasses(Collection classSymbolicNames) 
    {
      excludedClasses.addAll(classSymbolicNames);
    }
    
    /**
     * Replaces the current map rather than merging into it. The caller's map is kept by reference,
     * so later changes to it show up in the XML. Every value must be a non-null Boolean, because
     * getXML calls booleanValue on each value.
     */
    public void addIncludeSubclassesClass (Map includeSubclasses) 
    {
      includeSubclassesMap = includeSubclasses;
    }

    public void addSelectProperty(String symbolicName)
    {
      selectProperties.add(symbolicName);
    }

    public void addSelectProperties(Collection symbolicNames)
    {
      selectProperties.addAll(symbolicNames);
    }

    public void addSelectProperties(String[] symbolicNames)
    {
      // A null array adds nothing. Null and empty names are skipped.
      if (symbolicNames != null)
      {
        for (int i=0; i<symbolicNames.length; i++)
        {
          if (symbolicNames[i] == null || symbolicNames[i].length() == 0)
            continue;
          selectProperties.add(symbolicNames[i]);
        }
      }
    }

    public void addProperty(String id, String value)
    {
      // A second call with the same id overwrites the earlier value, in either of the two stored
      // forms.
      propertyItems.put(id, value);
    }

    public void addProperty(String id, String value, String userTextAttribute)
    {
      String v[] = new String [] {value, userTextAttribute};
      // Stored as a two-element array, {value, user text}. createObjectTypeDataElement tells the
      // forms apart with instanceof String.
      propertyItems.put(id, (Object)v);
    }

    public void addVerityCriteria(String id, String text, String operator, String zone)
    {
      String value[] = new String [] {text, operator, zone};
      verityItems.put(id, value);
    }

    public void addContentCriteria(String id, String text, String operator, 
                                   String zone, String editProperty)
    {
      // The item builders read this array by index, so the order must stay {text, operator, zone,
      // edit mode}. Text and editProperty must be non-null, because they are dereferenced when the
      // XML is built.
      String value[] = new String [] {text, operator, zone, editProperty};
      contentItems.put(id, value);
    }

    /**
     * Tells if this criteria object is empty
     * 
     * @return boolean true if empty, false if not.
     */
    public boolean isEmpty()
    {
      // includeSubclassesMap is not checked here. An object type whose only data is that map
      // counts as empty, so getXML writes no element for it.
      return (selectProperties.isEmpty() && propertyItems.isEmpty() 
                && contentItems.isEmpty() && excludedClasses.isEmpty());
    } // isEmpty()
    
    public boolean isTemplateDataEmpty()
    {
      // selectProperties is not checked here. Select properties alone produce an exeselect element
      // but no templatedata element.
      return (propertyItems.isEmpty() &&
              contentItems.isEmpty() &&
              excludedClasses.isEmpty() &&
              includeSubclassesMap.isEmpty());
    } // isTemplateDataEmpty()
    
  } // ObjectTypeData

  public class SelectedFolder
  {
    public String id;
    public String pathname;
    public String objectStoreName;
    public String itemId;
  }

  /**
   * Gets the execute data as XML.
   * @param locale Locale to use for any error messages.
   * @return A DOM document representing this object.
   */
  public Document getXML(Locale locale) throws Exception
  {
    // createElement builds on this field, so it must be assigned first. Overlapping getXML calls
    // on one instance would share this field.
    doc = WcmXMLUtil.getNewDocument();

    Element root = createElement("executedata");
    // Set as a plain attribute as well, so the serialized root carries the default namespace
    // declaration.
    root.setAttribute("xmlns", "http://fentanix.com/namespaces/wcm/apps/1.0");
    doc.appendChild(root);

    Element versionElement = createElement("version");
    versionElement.setAttribute("dtd", "3.0");
    root.appendChild(versionElement);

    if (objectStoreNames != null && objectStoreNames.size() != 0)
    {
      Element objectStoresElement = createElement("objectstores");
      root.appendChild(objectStoresElement);

      for (int i=0, size=objectStoreNames.size(); i<size; i++)
      {
        String objectStoreName = (String) objectStoreNames.get(i);

        Element objectStoreElement = createElement("objectstore");
        objectStoresElement.appendChild(objectStoreElement);

        objectStoreElement.setAttribute("id", objectStoreName);
          // The object store name is used for both id and name.
        objectStoreElement.setAttribute("name", objectStoreName);
      }
    }

    if (folders != null && folders.size() != 0)
    {
      Element foldersElement = createElement("folders");
      root.appendChild(foldersElement);

      for (int i=0, size=folders.size(); i<size; i++)
      {
        SelectedFolder folder = (SelectedFolder) folders.get(i);

        Element folderElement = createElement("folder");
        foldersElement.appendChild(folderElement);

        if (folder.pathname != null)
          folderElement.setAttribute("pathname", folder.pathname);
        if (folder.id != null)
          folderElement.setAttribute("id", folder.id);
        // Always set, even when itemId is null, unlike the optional attributes before it.
        folderElement.setAttribute("itemid", folder.itemId);
        if (folder.objectStoreName != null)
        {
          Element objectStoreElement = createElement("objectstore");
          objectStoreElement.setAttribute("id", folder.objectStoreName);
          folderElement.appendChild(objectStoreElement);
        }
      }
    }

    // Always added, even when every criteria object is empty. Children are written in the fixed
    // order common, document, folder, customobject.
    Element objectTypesData = createElement("objecttypesdata");
    root.appendChild(objectTypesData);

    if (!commonCriteria.isEmpty())
    {
      objectTypesData.appendChild(createObjectTypeDataElement(locale, commonCriteria, "common"));
    }
    if (!documentCriteria.isEmpty())
    {
      objectTypesData.appendChild(createObjectTypeDataElement(locale, documentCriteria, "document"));
    }
    if (!folderCriteria.isEmpty())
    {
      objectTypesData.appendChild(createObjectTypeDataElement(locale, folderCriteria, "folder"));
    }
    if (!customObjectCriteria.isEmpty())
    {
      objectTypesData.appendChild(createObjectTypeDataElement(locale, customObjectCriteria, "customobject"));
    }

    // Options.
    if (maxRecords > 0)
    {
      Element optionsElement = createElement("options");
      root.appendChild(optionsElement);

      optionsElement.setAttribute("maxrecords", Integer.toString(maxRecords));
    }

    return doc;
  }

  public Document getXML() throws Exception
  {
    // A null locale is passed through to the parsers and exceptions.
    return getXML(null);
  } // getXML()

  private Element createElement(String name)
  {
    return doc.createElementNS("http://fentanix.com/namespaces/wcm/apps/1.0", name);
  } // createElement()

  private Element createObjectTypeDataElement(Locale locale, ObjectTypeData criteria,
      String objectType)
    throws Exception
  {
    Element root = createElement("objecttypedata");
    
    // Appended first, so templatedata comes before from and exeselect in the output.
    Element templateData = null;  // Do not create templatedata element if there's no
                                  // search criteria
    if (!criteria.isTemplateDataEmpty())
    {
      templateData = createElement("templatedata");
      root.appendChild(templateData);
    }
    
    
    Element fromElement = createElement("from");
    root.appendChild(fromElement);

    Element classElement = createElement("class");
    classElement.setAttribute("symname", objectType);
    fromElement.appendChild(classElement);

    // selectProperties is a HashSet, so the order of exeselectprop elements is not defined.
    if (criteria.selectProperties != null && criteria.selectProperties.size() != 0)
    {
      Element exeselect = createElement("exeselect");
      root.appendChild(exeselect);

      Element exeselectprops = createElement("exeselectprops");
      exeselect.appendChild(exeselectprops);

      for (Iterator iter = criteria.selectProperties.iterator(); iter.hasNext(); )
      {
        Element exeselectprop = createElement("exeselectprop");
        exeselectprop.setAttribute("symname", (String)iter.next());
        exeselectprops.appendChild(exeselectprop);
      } 
    } 

    // templateData is non-null whenever propertyItems is non-empty, because isTemplateDataEmpty
    // checks that map.
    if (templateData != null && 
        criteria.propertyItems != null && criteria.propertyItems.size() != 0)
    {
      Element templatePropItems = createElement("templatepropitems");
      templateData.appendChild(templatePropItems);

      for (Iterator iter = criteria.propertyItems.entrySet().iterator(); 
        iter.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) iter.next();
        String key = (String) entry.getKey();
        Object entryValue = entry.getValue();

        String value, userText = null;
        if (entryValue instanceof String)
        {
          value = (String) entryValue;
        }
        else
        {
          String v[] = (String []) entryValue;
          value = v[0]; userText = v[1];
        } // else

        Element templateItem = createElement("templateitem");
        templateItem.setAttribute("itemid", key);
        
        if (userText != null)
        {
          templateItem.setAttribute("usertext", userText);
        }
        
        Element templateItemData = createElement("templateitemdata");
        WcmXMLUtil.setElementText(templateItemData, value);
        templateItem.appendChild(templateItemData);

        templatePropItems.appendChild(templateItem);
      } // for
    } // if

    // content items into templatecontentitems or templateverityitems
    if (templateData != null && 
        criteria.contentItems != null && criteria.contentItems.size() != 0)
    {
      Node templateContentItems;
      // isCascade chooses the element family: templatecontentitems with terms, or
      // templateverityitems with parser-built data.
      if (criteria.isCascade)
      {
        templateContentItems = getTemplateContentItemsNode(criteria.contentItems, locale);
      }
      else // classic mode verity/fulltext search
      {
        templateContentItems = getTemplateVerityItemsNode(criteria.contentItems, locale);
      }
      
      
      // Add template content items into template data
      templateData.appendChild(templateContentItems);  
    }
    
    // Add excluded and included subclasses to templatedata element.
    if (templateData != null)
    {
      Element templatesubclassitems = null;
      // Excluded classes and include-subclasses entries share one templatesubclassitems element.
      // Excluded entries come first. A class in both collections gets two items.
      if (criteria.excludedClasses != null && criteria.excludedClasses.size() != 0)
      {
        templatesubclassitems = createElement("templatesubclassitems");
        templateData.appendChild(templatesubclassitems);
        
        for (Iterator iter = criteria.excludedClasses.iterator(); 
          iter.hasNext(); )
        {
          String sItemID = (String) iter.next();
          
          Element templateSubClassItem = createElement("templatesubclassitem");
          templateSubClassItem.setAttribute("itemid", sItemID);
          // Force the regular way of closing element
          templateSubClassItem.appendChild(doc.createTextNode(""));
          templatesubclassitems.appendChild(templateSubClassItem);
        } // for
      }
      
      if (criteria.includeSubclassesMap != null && criteria.includeSubclassesMap.size() != 0)
      {
        if (templatesubclassitems == null)
        {
          templatesubclassitems = createElement("templatesubclassitems");
          templateData.appendChild(templatesubclassitems);
        }
        
        for (Iterator iter = criteria.includeSubclassesMap.keySet().iterator(); 
          iter.hasNext(); )
        {
          String sItemID = (String) iter.next();
          // A null value here throws NullPointerException at booleanValue.
          Boolean includeSubclasses = (Boolean) criteria.includeSubclassesMap.get(sItemID);
          
          Element templateSubClassItem = createElement("templatesubclassitem");
          templateSubClassItem.setAttribute("itemid", sItemID);
          templateSubClassItem.setAttribute("includesubclasses", 
            includeSubclasses.booleanValue() ? "true" : "false");
          // Force the regular way of closing element
          templateSubClassItem.appendChild(doc.createTextNode(""));
          templatesubclassitems.appendChild(templateSubClassItem);
        } // for
      }
    }

    return(root);
  } // createObjectTypeDataElement()
  

  /*
   * This method creates a node based on the items you pass in.
   * If the content search term is empty, then you get an empty 'templateverityitem' element.
   * 
   *  <templateverityitems>
   *    <templateverityitem itemid="..." usertext="...">
   *      <verityitemdata dtd="1.1">                          // Parser creates
   *         <constexprval>CONTAINS TEXT</constexprval>       // Parser creates
   *    </templateverityitem>
   *  </templateverityitems>
   */
  private Node getTemplateVerityItemsNode(Map contentItems, Locale locale)
                                           throws WcmException
  {
  // This is the entire node we are building with all the 'templateverityitem' elements
    Element templateVerityItems = createElement(TEMPLATE_VERITY_ITEMS);   
                      
    // HashMap order, so the item order is not defined. The first failing item throws, and the
    // whole getXML call fails with it.
    for (Iterator iter = contentItems.entrySet().iterator(); iter.hasNext();)
    {
      Element templateVerityItem;
      Node verityItemData;
      Map.Entry oEntry = (Map.Entry)iter.next();

      String key = (String) oEntry.getKey();
      String[] value = (String[]) oEntry.getValue();
      String text = value[0];
      String operator = value[1];
      String zone = value[2];
      String editProperty = value[3];

      // obtain a template verity item node (node will be empty with no text)
      templateVerityItem = getItemNode(TEMPLATE_VERITY_ITEM, key, text); 
      // Every item gets an element, including items with empty text. Those keep only itemid and
      // usertext.
      templateVerityItems.appendChild(templateVerityItem);
      
      if (text.length() > 0 )
      {
        WcmVerityParser parser = new WcmVerityParser(false);
        // The operator is matched against the lower-case keys of verityOperators.
        String operatorValue = (String) verityOperators.get(operator);
        
        // The parser builds the verity item data node, which is then imported
        // into this document.
        Node temp = parser.parse(locale, text, operatorValue, zone);
        String error = parser.getErrorMsg();
        // A non-empty parser message aborts the build. An empty message counts as success.
        if(error != null && error.length() > 0)
          throw new WcmException(
              "toolkit.SearchExecuteData.verityParserError",
              "Error in the content criteria: {0}", error);
        else
        {
          // importNode copies the parsed subtree into doc. DOM rejects appending a node that is
          // owned by another document.
          verityItemData = doc.importNode(temp, true);
          templateVerityItem. appendChild (verityItemData);
          // The item is already the last child, so appending it again moves it to the same place
          // rather than duplicating it.
          templateVerityItems.appendChild (templateVerityItem);
        }
      } // if text
      else 
      {
        // Empty text is allowed unless the edit mode is exactly "required", compared case
        // sensitively.
        if (editProperty.equals("required"))
        {
          throw new WcmException (locale, 
                   "server.SearchExecuteData.missingRequiredContentProperty",
                   "One or more property values is required.");
        } 
      } // else text is empty
    } // for
    
    return templateVerityItems;
  } // getTemplateVerityItemsNode()
   
  /*
   * This method creates a node based on the items you pass in.
   * If the content search term is empty, then you get an empty 'templatecontentitem' element.
   *  
   *  <templatecontentitems>
   *    <templatecontentitem requiredstate="prohibited" 
   *                         itemid="..."
   *                         usertext="abc">
           <terms>
             <term phrase="true">abc</term>
             <term>def</term>
           </terms>  
       </templatecontentitem>
   *  </templatecontentitems>
   */
  private Node getTemplateContentItemsNode(Map contentItems, Locale locale)
                                            throws Exception
  {
    // This is the entire node we are building with all the 'templatecontentitem' elements
    Element templateContentItems = createElement(TEMPLATE_CONTENT_ITEMS);  
   
    for (Iterator iter = contentItems.entrySet().iterator(); iter.hasNext();)
    {
      Element templateContentItem;
      Map.Entry oEntry = (Map.Entry)iter.next();

      String key = (String) oEntry.getKey();
      String[] value = (String[]) oEntry.getValue();
      String text = value[0];
      String operator = value[1];
      String editProperty = value[3];

      // Obtain a template cbr item node (termsNode will be empty with no text).
      templateContentItem = getItemNode(TEMPLATE_CONTENT_ITEM, key, text);
      // The item is appended before validation. A throw discards the whole document anyway.
      templateContentItems.appendChild(templateContentItem);
      
      if (text.length() > 0 )
      {
        // Cbr Validation.
        WcmException error = ContentSearchUtil.validateContentTerms(
            operator, text, locale);
        // Any validation failure is reported with the required-value message, not with the
        // returned exception's own text.
        if(error != null)
          throw new WcmException(locale, 
             "server.SearchExecuteData.missingRequiredContentProperty",
             "One or more property values is required");
        else
        {
          List terms = CBRSearchUtil.tokenizeCbrCriteria(text, true, false);
          int size = terms.size();
          // No tokens means no terms element, leaving the item empty as with blank text.
          if (size > 0)
          {
            // Build the terms node statically; "near" terms are joined into a single term.
            StringBuffer nearValue = new StringBuffer();
            Element termNode;
            Node termsNode = createElement(TERMS);
            for(int i = 0; i < size; i++)
            {
              String term = (String) terms.get(i);
              CBRSearchTerm searchTerm = CBRSearchTerm.fromString(term);
              // "near" is compared case-insensitively. For near, token values are joined with
              // single spaces into one term, and phrase and prohibited flags are dropped. For
              // example, tokens abc and def give one term "abc def".
              if(operator.equalsIgnoreCase("near"))
              {
                if(nearValue.length() > 0)
                  nearValue.append(" ");
                nearValue.append(searchTerm.getValue());
              }
              else
              {
                // One prohibited token under "none" marks the whole item prohibited. Further
                // prohibited tokens set the same attribute again.
                if(operator.equalsIgnoreCase("none") &&
                   searchTerm.isProhibited())
                  templateContentItem.setAttribute(
                     REQUIRED_STATE_ATTRIBUTE, PROHIBITED);
                termNode = createElement(TERM);
                if(searchTerm.isPhrase())
                  termNode.setAttribute(PHRASE_ATTRIBUTE, "true");
                WcmXMLUtil.setElementText(termNode, searchTerm.getValue());
                termsNode.appendChild(termNode);
              }
            }
            // Create terms node with single near term.
            if(operator.equalsIgnoreCase("near"))
            {
              termNode = createElement(TERM);
              WcmXMLUtil.setElementText(termNode, nearValue.toString());
              termsNode.appendChild(termNode);
            }
            templateContentItem.appendChild (termsNode);
          }
        }        
      } // if text
      else 
      {
        if (editProperty.equals("required"))
        {
          throw new WcmException (locale, 
             "server.SearchExecuteData.missingRequiredContentProperty",
             "One or more property values is required"); 
        } 
      } // else text is empty
    } // for
    
    return templateContentItems;
  } // getTemplateContentItemsNode()
  
  private Element getItemNode(String itemTag, String id, String value)
  {
    Element templateContentItem = createElement(itemTag);
    templateContentItem.setAttribute("itemid", id);
    // usertext is the raw criteria text, and is "" for empty text.
    templateContentItem.setAttribute("usertext", value);
    return templateContentItem;
  }
}
