package com.fentanix.wcm.apps.server.util.compounddocument;

import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.Update;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.PageIterator;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.JoinComparison;
import com.fentanix.api.constants.JoinOperator;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.property.PropertyIndependentObjectSet;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.util.Id;
import com.fentanix.util.logging.DebugLevel;
import com.fentanix.util.logging.InternalApplicationLogger;
import com.fentanix.wcm.apps.server.presentation.util.ActionConfiguration;
import com.fentanix.wcm.apps.server.presentation.util.ActionDefinition;
import com.fentanix.wcm.apps.server.util.AccessRoles;
import com.fentanix.wcm.apps.server.util.WcmAuthoringState;
import com.fentanix.wcm.apps.server.util.WcmPropertiesUtil;
import com.fentanix.wcm.apps.server.util.prefs.CompoundDocumentAccess;
import com.fentanix.wcm.apps.server.util.prefs.CompoundDocumentObjectStorePrefs;
import com.fentanix.wcm.apps.server.util.prefs.CompoundDocumentPrefs;
import com.fentanix.wcm.apps.server.util.prefs.LabelConfiguration;
import com.fentanix.wcm.apps.server.util.prefs.WcmSitePrefs;
import com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider;
import com.fentanix.wcm.toolkit.server.util.BaseTemplate;
import com.fentanix.wcm.toolkit.server.util.OptimizedDateFormat;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.fentanix.wcm.api.BaseObject;

public class CompoundDocumentUtil
{
  private static InternalApplicationLogger iaLogger = new InternalApplicationLogger(CompoundDocumentUtil.class);
  public static final String RUNTIME_UPDATE_EXCEPTION_KEY = "runTimeUpdateException";
  public static final String EMPTY_XML = "<?xml version='1.0'?>\n<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n<objectset><count>0</count></objectset>\n</response>\n";
  private static Set docSelectList = new HashSet();
  private static Set crSelectList;

  private CompoundDocumentUtil()
  {
  }

  public static Document getComponentRelationshipPropertiesXML(Document propDescXML, ComponentRelationshipRef crRef)
    throws Exception
  {
    ComponentRelationship cr = crRef.getComponentRelationship();
    Document propertiesXML = WcmPropertiesUtil.getPropertiesUtil().updateComponentRelationshipClass(null, propDescXML);
    WcmXMLProperties xmlProperties = WcmXMLProperties.getXMLProperties(propertiesXML);
    NodeList propDescNodeList = propDescXML.getElementsByTagName("propdesc");
    Properties props = cr.getProperties();
    int size = propDescNodeList.getLength();
    for (int i = 0; i < size; i++)
    {
      Node propDescNode = propDescNodeList.item(i);
      Element propertyElement = null;
      Element valuesElement = null;
      String symName = XMLNodeUtil.getChildNodeText(propDescNode, "symname");
      String cardinality = XMLNodeUtil.getChildNodeText(propDescNode, "cardinality");
      String propId = XMLNodeUtil.getChildNodeText(propDescNode, "id");
      String dataType = XMLNodeUtil.getChildNodeText(propDescNode, "datatype");
      if ((symName.equals("ChildComponent")) || (symName.equals("ChildVersionSeries")))
        continue;
      Property prop = getProperty(props, symName);
      if (prop == null)
        continue;
      List valueList = getPropetyValueList(prop, Integer.parseInt(cardinality), Integer.parseInt(dataType));
      for (int j = 0; j < valueList.size(); j++)
      {
        if ((dataType == null) || (!(dataType.equals("7"))))
        {
          if (propertyElement == null)
            propertyElement = xmlProperties.createPropertyElement(propId, getStringValue(valueList.get(j)), symName, dataType, !(cardinality.equals("0")), false);
          else
          {
            if (valuesElement == null)
              valuesElement = (Element)XMLNodeUtil.getChildNode(propertyElement, "values");
            xmlProperties.createChildElement(valuesElement, "value", getStringValue(valueList.get(j)));
          }
        }
        else
        {
          String objectType = WcmXMLUtil.getChildElementText((Element)propDescNode, "objecttype");
          IndependentObject indObject = (IndependentObject)valueList.get(j);
          if (indObject == null)
            continue;
          ObjectReference objectRef = indObject.getObjectReference();
          String objectId = objectRef.getObjectIdentity();
          String nameValue = null;
          try
          {
            nameValue = getStringValue(prop.getEngineObjectValue().getProperties().get("Name").getObjectValue());
          }
          catch (Exception e)
          {
            // the name is optional; leave it empty when it cannot be read
          }
          if ((objectType == null) || (objectType.length() == 0))
            objectType = "0";
          if (propertyElement == null)
          {
            propertyElement = xmlProperties.createPropertyElement(propId, objectRef.getObjectIdentity(), nameValue, Integer.parseInt(objectType), symName, dataType, !(cardinality.equals("0")), false);
            xmlProperties.setObjectElement(symName, objectId, objectRef.getObjectStoreIdentity(), nameValue, Integer.parseInt(objectType));
          }
          else
          {
            if (valuesElement == null)
              valuesElement = (Element)XMLNodeUtil.getChildNode(propertyElement, "values");
            Element valueElement = xmlProperties.createChildElement(valuesElement, "value");
            xmlProperties.createChildElement(valueElement, "id", objectId);
            xmlProperties.createChildElement(valueElement, "namevalue", nameValue);
            Element objectStoreElement = xmlProperties.createChildElement(valueElement, "objectstore");
            xmlProperties.createChildElement(objectStoreElement, "id", objectRef.getObjectStoreIdentity());
          }
        }
      }
    }
    return xmlProperties.getThis();
  }

  public static Document getComponentRelationshipPropertiesXML(Document propDescsXML, Document propertiesXML)
    throws Exception
  {
    BaseTemplate baseTemplate = new BaseTemplate();
    List propDescList = XPathUtil.selectNodes(propDescsXML.getDocumentElement(), "wcm:objectset/wcm:objectstore/wcm:classdesc/wcm:propdescs/wcm:propdesc[wcm:issysgen!=1][wcm:issysowned!=1 or wcm:setability!=3][wcm:datatype!=1]", XPathUtil.WCM_NS);
    Document newPropertiesXML = baseTemplate.getPropertiesNormalized(propDescList, propertiesXML, "componentrelationship", true, false);
    Node classDescNode = XMLNodeUtil.getSelectNode(propDescsXML.getDocumentElement(), "objectset/objectstore/classdesc");
    String classId = XMLNodeUtil.getChildNodeText(classDescNode, "id");
    String className = XMLNodeUtil.getChildNodeText(classDescNode, "name");
    classDescNode = XMLNodeUtil.getSelectNode(newPropertiesXML.getDocumentElement(), "objectset/componentrelationship/classdesc");
    Node childNode = XMLNodeUtil.getChildNode(classDescNode, "id");
    XMLNodeUtil.setNodeText(childNode, classId);
    childNode = XMLNodeUtil.getChildNode(classDescNode, "name");
    XMLNodeUtil.setNodeText(childNode, className);
    return newPropertiesXML;
  }

  private static List getPropetyValueList(Property prop, int cardinality, int dataType)
  {
    List valueList = new ArrayList();
    if (dataType == 8)
    {
      if (cardinality == 0)
      {
        valueList.add(prop.getStringValue());
        return valueList;
      }
      return prop.getStringListValue();
    }
    if (dataType == 7)
    {
      if (cardinality == 0)
      {
        valueList.add(prop.getEngineObjectValue());
      }
      else
      {
        IndependentObjectSet objectSet = null;
        PageIterator pageIterator = null;
        if (prop instanceof PropertyIndependentObjectSet)
        {
          objectSet = prop.getIndependentObjectSetValue();
          pageIterator = objectSet.pageIterator();
        }
        while ((pageIterator != null) && (pageIterator.nextPage()))
        {
          Object[] page = pageIterator.getCurrentPage();
          for (int j = 0; j < page.length; j++)
            valueList.add(page[j]);
        }
      }
      return valueList;
    }
    if (dataType == 6)
    {
      if (cardinality == 0)
      {
        valueList.add(prop.getInteger32Value());
        return valueList;
      }
      return prop.getInteger32ListValue();
    }
    if (dataType == 5)
    {
      if (cardinality == 0)
      {
        valueList.add(prop.getIdValue());
        return valueList;
      }
      return prop.getIdListValue();
    }
    if (dataType == 4)
    {
      if (cardinality == 0)
      {
        valueList.add(prop.getFloat64Value());
        return valueList;
      }
      return prop.getFloat64ListValue();
    }
    if (dataType == 3)
    {
      if (cardinality == 0)
      {
        valueList.add(prop.getDateTimeValue());
        return valueList;
      }
      return prop.getDateTimeListValue();
    }
    if (dataType == 2)
    {
      if (cardinality == 0)
      {
        valueList.add(prop.getBooleanValue());
        return valueList;
      }
      return prop.getBooleanListValue();
    }
    return valueList;
  }

  public static String getStringValue(Object value)
  {
    if ((value instanceof String))
      return ((String)value);
    if ((value instanceof Id))
      return value.toString();
    if ((value instanceof Integer))
      return String.valueOf(((Integer)value).intValue());
    if ((value instanceof Boolean))
      return (((Boolean)value).booleanValue() ? "1" : "0");
    if ((value instanceof Date))
    {
      OptimizedDateFormat dateFormat = new OptimizedDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      return dateFormat.format((Date)value);
    }
    if ((value instanceof Double))
      return String.valueOf(((Double)value).doubleValue());
    return "";
  }

  private static int getValueDataType(Object value)
  {
    if ((value instanceof String))
      return 8;
    if ((value instanceof Id))
      return 5;
    if ((value instanceof Integer))
      return 6;
    if ((value instanceof Boolean))
      return 2;
    if ((value instanceof Date))
      return 3;
    if ((value instanceof Double))
      return 4;
    return 0;
  }

  public static String getObjectStoreName(CompoundDocumentDataProvider cddp, String objectStoreIndentifier)
    throws Exception
  {
    ObjectStore objectStore = cddp.getObjectStore(objectStoreIndentifier);
    return objectStore.get_Name();
  }

  private static Property getProperty(Properties props, String symName)
  {
    Property prop = null;
    if (props.isPropertyPresent(symName))
      prop = props.get(symName);
    return prop;
  }

  public static int getItemIndex(CompoundDocumentState cdState, int index)
    throws Exception
  {
    int currentPage = cdState.getCurrentPage();
    int pageSize = cdState.getPageSize();
    int itemIndex = 0;
    if (cdState.getSortOrder())
    {
      itemIndex = (currentPage - 1) * pageSize + index;
    }
    else
    {
      int lastIndex = cdState.getTempCRList().size() - 1;
      itemIndex = lastIndex - (currentPage - 1) * pageSize - index;
    }
    return itemIndex;
  }

  public static Document getChildDocumentsXML(List crList, int pageSize, int currentPage, String titleProperty)
    throws Exception
  {
    int size = crList != null ? crList.size() : 0;
    String xml;
    if (size == 0)
    {
      xml = "<?xml version='1.0'?>\n<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n<objectset><count>0</count></objectset>\n</response>\n";
    }
    else
    {
      StringBuffer strBuf = new StringBuffer();
      strBuf.append("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">");
      strBuf.append("<objectset>");
      int startIndex = (currentPage - 1) * pageSize;
      int endIndex = startIndex + (pageSize + 1);
      if (endIndex > crList.size())
        endIndex = crList.size();
      int count = 0;
      while (startIndex < endIndex)
      {
        ComponentRelationshipRef crRef = (ComponentRelationshipRef)crList.get(startIndex);
        if (crRef.getComponentRelationshipType() != 3)
        {
          com.fentanix.api.core.Document childDoc = crRef.getChildComponent();
          if (childDoc != null)
          {
            addDocumentToXML(strBuf, childDoc, crRef, titleProperty);
            ++count;
          }
        }
        ++startIndex;
      }
      strBuf.append("<count>");
      strBuf.append(count);
      strBuf.append("</count>");
      strBuf.append("</objectset>");
      strBuf.append("</response>");
      xml = strBuf.toString();
    }
    return WcmXMLUtil.getDocumentFromString(xml);
  }

  public static Document getComponentRelationshipsXML(List crList, int pageSize, int currentPage, Locale locale)
    throws Exception
  {
    int size = crList != null ? crList.size() : 0;
    String xml;
    if (size == 0)
    {
      xml = "<?xml version='1.0'?>\n<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n<objectset><count>0</count></objectset>\n</response>\n";
    }
    else
    {
      StringBuffer strBuf = new StringBuffer();
      strBuf.append("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">");
      strBuf.append("<objectset>");
      int startIndex = (currentPage - 1) * pageSize;
      int endIndex = startIndex + (pageSize + 1);
      if (endIndex > size)
        endIndex = size;
      int count = 0;
      while (startIndex < endIndex)
      {
        ComponentRelationshipRef crRef = (ComponentRelationshipRef)crList.get(startIndex);
        addComponentRelationshipToXML(crRef, strBuf, locale);
        ++count;
        ++startIndex;
      }
      strBuf.append("<count>");
      strBuf.append(count);
      strBuf.append("</count>");
      strBuf.append("</objectset>");
      strBuf.append("</response>");
      xml = strBuf.toString();
    }
    return WcmXMLUtil.getDocumentFromString(xml);
  }

  private static void addComponentRelationshipToXML(ComponentRelationshipRef crRef, StringBuffer strBuf, Locale locale)
  {
    strBuf.append("<componentrelationship>");
    addComponentRelationshipMetaDataToXML(strBuf, crRef);
    strBuf.append("<properties>");
    addLinkPropertiesToXML(strBuf, crRef, locale);
    strBuf.append("</properties>");
    strBuf.append("</componentrelationship>");
  }

  private static void addDocumentToXML(StringBuffer strBuf, com.fentanix.api.core.Document doc, ComponentRelationshipRef crRef, String titleProperty)
  {
    strBuf.append("<document>");
    addDocumentMetaDataToXML(strBuf, doc);
    strBuf.append("<properties>");
    addDocumentPropertiesToXML(strBuf, doc, titleProperty);
    StringBuffer valueBuf = new StringBuffer();
    valueBuf.append("<id>");
    valueBuf.append(crRef.getId());
    valueBuf.append("</id>");
    valueBuf.append("<namevalue>");
    valueBuf.append(StringEscapeUtils.escapeXml(crRef.getName()));
    valueBuf.append("</namevalue>");
    addPropertyToXML(strBuf, "ComponentRelationship", valueBuf.toString(), "7", false);
    strBuf.append("</properties>");
    strBuf.append("</document>");
  }

  public static Document getParentDocumentsXML(List crList, int pageSize, int currentPage, String titleProperty)
    throws Exception
  {
    int size = crList != null ? crList.size() : 0;
    String xml;
    if (size == 0)
    {
      xml = "<?xml version='1.0'?>\n<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n<objectset><count>0</count></objectset>\n</response>\n";
    }
    else
    {
      StringBuffer strBuf = new StringBuffer();
      strBuf.append("<response xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">");
      strBuf.append("<objectset>");
      int startIndex = (currentPage - 1) * pageSize;
      int endIndex = startIndex + (pageSize + 1);
      if (endIndex > crList.size())
        endIndex = crList.size();
      while (startIndex < endIndex)
      {
        ComponentRelationshipRef crRef = (ComponentRelationshipRef)crList.get(startIndex);
        com.fentanix.api.core.Document parentDoc = crRef.getParentComponent();
        addDocumentToXML(strBuf, parentDoc, crRef, titleProperty);
        ++startIndex;
      }
      strBuf.append("<count>");
      strBuf.append(size);
      strBuf.append("</count>");
      strBuf.append("</objectset>");
      strBuf.append("</response>");
      xml = strBuf.toString();
    }
    return WcmXMLUtil.getDocumentFromString(xml);
  }

  private static void addLinkPropertiesToXML(StringBuffer strBuf, ComponentRelationshipRef crRef, Locale locale)
  {
    int crType = crRef.getComponentRelationshipType();
    addPropertyToXML(strBuf, "Id", crRef.getId(), "8", false);
    addPropertyToXML(strBuf, "Name", (crRef.getName() == null) ? "" : crRef.getName(), "8", true);
    String versionBindType = null;
    if ((crType != 3) && (crType != 0))
      versionBindType = String.valueOf(crRef.getVersionBindType());
    addPropertyToXML(strBuf, "VersionBindType", versionBindType, "6", false);
    addPropertyToXML(strBuf, "ComponentRelationshipType", String.valueOf(crType), "6", false);
    String linkToLabel = "";
    if (crType == 0)
    {
      linkToLabel = LabelConfiguration.getConfiguredLabelResource("Version", locale);
    }
    else if (crType == 3)
    {
      linkToLabel = LabelConfiguration.getConfiguredLabelResource("ExternalFile", locale);
    }
    else
    {
      int bindType = crRef.getVersionBindType();
      if (bindType == 1)
        linkToLabel = LabelConfiguration.getConfiguredLabelResource("ReleasedVersion", locale);
      else
        linkToLabel = LabelConfiguration.getConfiguredLabelResource("CurrentVersion", locale);
    }
    addPropertyToXML(strBuf, "LinkTo", linkToLabel, "8", true);
    addPropertyToXML(strBuf, "URIValue", crRef.getURIValue(), "8", true);
    com.fentanix.api.core.Document childDoc = crRef.getChildComponent();
    if (crRef.getChildComponent() != null)
    {
      StringBuffer valueBuf = new StringBuffer();
      valueBuf.append("<id>");
      valueBuf.append(childDoc.get_Id());
      valueBuf.append("</id>");
      valueBuf.append("<objectstore>");
      valueBuf.append("<id>");
      valueBuf.append(childDoc.getObjectStore().getObjectReference().getObjectStoreIdentity());
      valueBuf.append("</id>");
      valueBuf.append("</objectstore>");
      addPropertyToXML(strBuf, "ChildComponent", valueBuf.toString(), "7", false);
    }
    addPropertyToXML(strBuf, "ComponentSortOrder", String.valueOf(crRef.getSortOrder()), "6", false);
  }

  private static void addComponentRelationshipMetaDataToXML(StringBuffer strBuf, ComponentRelationshipRef crRef)
  {
    ComponentRelationship cr = crRef.getComponentRelationship();
    strBuf.append("<id>");
    strBuf.append(crRef.getId());
    strBuf.append("</id>");
    strBuf.append("<objectstore>");
    strBuf.append("<id>");
    strBuf.append(cr.getObjectReference().getObjectStoreIdentity());
    strBuf.append("</id>");
    strBuf.append("</objectstore>");
  }

  private static void addDocumentMetaDataToXML(StringBuffer strBuf, com.fentanix.api.core.Document doc)
  {
    strBuf.append("<id>");
    strBuf.append(doc.get_Id());
    strBuf.append("</id>");
    strBuf.append("<objectstore>");
    strBuf.append("<id>");
    strBuf.append(doc.getObjectStore().getObjectReference().getObjectStoreIdentity());
    strBuf.append("</id>");
    strBuf.append("<name>");
    strBuf.append(StringEscapeUtils.escapeXml(doc.getObjectStore().get_Name()));
    strBuf.append("</name>");
    strBuf.append("</objectstore>");
    strBuf.append("<classdesc>");
    strBuf.append("<id>");
    strBuf.append(doc.get_ClassDescription().get_Id());
    strBuf.append("</id>");
    strBuf.append("<name>");
    strBuf.append(StringEscapeUtils.escapeXml(doc.getClassName()));
    strBuf.append("</name>");
    strBuf.append("</classdesc>");
    strBuf.append("<iscurver>");
    strBuf.append(doc.get_IsCurrentVersion().booleanValue() ? "1" : "0");
    strBuf.append("</iscurver>");
    strBuf.append("<isreserved>");
    strBuf.append(doc.get_IsReserved().booleanValue() ? "1" : "0");
    strBuf.append("</isreserved>");
    strBuf.append("<mimetype>");
    String mimeType = doc.get_MimeType();
    strBuf.append((mimeType == null) ? "" : mimeType);
    strBuf.append("</mimetype>");
    strBuf.append("<verstatus>");
    strBuf.append(doc.get_VersionStatus().getValue());
    strBuf.append("</verstatus>");
    strBuf.append("<majorvernum>");
    strBuf.append(doc.get_MajorVersionNumber());
    strBuf.append("</majorvernum>");
    strBuf.append("<minorvernum>");
    strBuf.append(doc.get_MinorVersionNumber());
    strBuf.append("</minorvernum>");
    strBuf.append("<verserid>");
    strBuf.append(doc.get_VersionSeries().getObjectReference().getObjectIdentity());
    strBuf.append("</verserid>");
  }

  private static void addDocumentPropertiesToXML(StringBuffer strBuf, com.fentanix.api.core.Document doc, String titleProperty)
  {
    Object value = doc.getProperties().getObjectValue(titleProperty);
    iaLogger.debug(DebugLevel.HIGH, "addDocumentPropertiesToXML(): adding properties of child document {0}", getStringValue(value));
    addPropertyToXML(strBuf, titleProperty, getStringValue(value), String.valueOf(getValueDataType(value)), true);
    addPropertyToXML(strBuf, "MajorVersionNumber", String.valueOf(doc.get_MajorVersionNumber()), "6", false);
    addPropertyToXML(strBuf, "MinorVersionNumber", String.valueOf(doc.get_MinorVersionNumber()), "6", false);
    com.fentanix.api.constants.CompoundDocumentState compoundDocState = doc.get_CompoundDocumentState();
    String documentState = "0";
    if (compoundDocState == null)
    {
      iaLogger.debug(DebugLevel.HIGH, "addDocumentPropertiesToXML(): CompoundDocumentState object is NULL; adding property CompoundDocumentState = {0}", documentState);
    }
    else
    {
      documentState = String.valueOf(compoundDocState.getValue());
      iaLogger.debug(DebugLevel.HIGH, "addDocumentPropertiesToXML(): CompoundDocumentState object exists; adding property CompoundDocumentState = {0}", documentState);
    }
    addPropertyToXML(strBuf, "CompoundDocumentState", documentState, "6", false);
  }

  private static void addPropertyToXML(StringBuffer strBuf, String symName, String value, String dataType, boolean xmlEscape)
  {
    strBuf.append("<property>");
    strBuf.append("<accessmask/>");
    strBuf.append("<value>");
    strBuf.append((xmlEscape) ? StringEscapeUtils.escapeXml(value) : value);
    strBuf.append("</value>");
    strBuf.append("<symname>");
    strBuf.append(symName);
    strBuf.append("</symname>");
    strBuf.append("<datatype>");
    strBuf.append(dataType);
    strBuf.append("</datatype>");
    strBuf.append("</property>");
  }

  public static ComponentRelationshipRef getComponentRelationshipRef(ComponentRelationship cr)
  {
    ComponentRelationshipRef crRef = new ComponentRelationshipRef();
    crRef.setId(cr.get_Id().toString());
    crRef.setName(cr.get_Name());
    crRef.setClassId(getClassId(cr));
    int crType = cr.get_ComponentRelationshipType().getValue();
    crRef.setComponentRelationshipType(crType);
    if (crType == 3)
    {
      crRef.setURIValue(cr.get_URIValue());
    }
    else
    {
      crRef.setChildComponent(getChildComponent(cr));
      if (crType != 0)
        crRef.setVersionBindType(cr.get_VersionBindType().getValue());
    }
    crRef.setParentComponent(cr.get_ParentComponent());
    crRef.setSortOrder(cr.get_ComponentSortOrder());
    crRef.setCopyToReservation(cr.get_CopyToReservation());
    crRef.setCascadeDelete(cr.get_ComponentCascadeDelete().getValue());
    crRef.setPreventDelete(cr.get_ComponentPreventDelete().getValue());
    crRef.setBindingLabel(cr.get_LabelBindValue());
    crRef.setComponentRelationship(cr);
    crRef.setState(ComponentRelationshipRef.UNCHANGED);
    return crRef;
  }

  public static String getClassId(ComponentRelationship cr)
  {
    Properties props = cr.getProperties();
    if (props.isPropertyPresent("ClassDescription"))
      return ((ClassDescription)props.getObjectValue("ClassDescription")).getObjectReference().getObjectIdentity();
    return cr.getObjectReference().getClassIdentity();
  }

  private static com.fentanix.api.core.Document getChildComponent(ComponentRelationship cr)
  {
    com.fentanix.api.core.Document childDoc = null;
    try
    {
      childDoc = cr.get_ChildComponent();
    }
    catch (Exception e)
    {
      // the child may be missing or not accessible; report it as absent
    }
    return childDoc;
  }

  public static ComponentRelationshipRef getComponentRelationshipRef(Document propDescXML, CompoundDocumentPrefs cdPrefs, ComponentRelationship cr)
    throws Exception
  {
    ComponentRelationshipRef crRef = new ComponentRelationshipRef();
    crRef.setId(cr.getObjectReference().getObjectIdentity());
    int linkToType = cdPrefs.getLinkToType();
    if (linkToType == 0)
    {
      crRef.setComponentRelationshipType(0);
    }
    else
    {
      crRef.setComponentRelationshipType(1);
      if (linkToType == 2)
        crRef.setVersionBindType(0);
      else
        crRef.setVersionBindType(1);
    }
    ArrayList propDescList = XMLNodeUtil.getSelectNodeList(propDescXML, "response/objectset/objectstore/classdesc/propdescs/propdesc");
    Node propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "CopyToReservation");
    String defaultValue = XMLNodeUtil.getChildNodeText(propDescNode, "propdef");
    crRef.setCopyToReservation(defaultValue.equals("1"));
    propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "ComponentCascadeDelete");
    defaultValue = XMLNodeUtil.getChildNodeText(propDescNode, "propdef");
    crRef.setCascadeDelete(Integer.parseInt(defaultValue));
    propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "ComponentPreventDelete");
    defaultValue = XMLNodeUtil.getChildNodeText(propDescNode, "propdef");
    crRef.setPreventDelete(Integer.parseInt(defaultValue));
    propDescNode = XMLNodeUtil.getChildNodeWithValue(propDescList, "symname", "LabelBindValue");
    defaultValue = XMLNodeUtil.getChildNodeText(propDescNode, "propdef");
    crRef.setBindingLabel(defaultValue);
    crRef.setComponentRelationship(cr);
    crRef.setState(ComponentRelationshipRef.NEW);
    return crRef;
  }

  public static String getChoiceName(Document choiceXML, String value)
    throws Exception
  {
    Node choicesNode = XMLNodeUtil.getSelectNode(choiceXML, "response/objectset/objectstore/choices");
    return lookupChoiceName(choicesNode, value);
  }

  private static String lookupChoiceName(Node choicesNode, String choiceValue)
    throws Exception
  {
    ArrayList choiceList = XMLNodeUtil.getSelectNodeList(choicesNode, "choice");
    String choiceName = null;
    for (int i = 0; i < choiceList.size(); ++i)
    {
      Node choiceNode = (Node)choiceList.get(i);
      String name = XMLNodeUtil.getChildNodeText(choiceNode, "name");
      String value = XMLNodeUtil.getChildNodeText(choiceNode, "value");
      if ((value != null) && (value.equals(choiceValue)))
      {
        choiceName = name;
        break;
      }
      Node childChoicesNode = XMLNodeUtil.getChildNode(choiceNode, "choices");
      if (childChoicesNode == null)
        continue;
      name = lookupChoiceName(childChoicesNode, choiceValue);
      if (name == null)
        continue;
      choiceName = name;
      break;
    }
    return choiceName;
  }

  private static void updateComponentRelationship(CompoundDocumentDataProvider cddp, ComponentRelationshipRef crRef, Locale locale)
    throws Exception
  {
    String xml = crRef.getPropertiesXML();
    if (xml != null)
    {
      Document propertiesDoc = WcmXMLUtil.getDocumentFromString(xml);
      NodeList propNodeList = WcmAuthoringUtil.getPropertiesNodeList(propertiesDoc);
      ComponentRelationship cr = crRef.getComponentRelationship();
      Properties properties = cr.getProperties();
      for (int i = 0; i < propNodeList.getLength(); ++i)
      {
        Node propNode = propNodeList.item(i);
        NodeList childNodeList = propNode.getChildNodes();
        String symName = "";
        String state = "";
        String value = "";
        String dataType = "8";
        int objectType = 0;
        Element valueElement = null;
        Node valuesNode = null;
        boolean singleValue = true;
        int j = 0;
        while (j < childNodeList.getLength())
        {
          Node childNode = childNodeList.item(j);
          if (childNode instanceof Element)
          {
            Element childElement = (Element)childNode;
            String nodeName = childElement.getTagName();
            if (nodeName.equalsIgnoreCase("symname"))
              symName = childNode.getFirstChild().getNodeValue();
            else if (nodeName.equalsIgnoreCase("state"))
              state = childNode.getFirstChild().getNodeValue();
            else if (nodeName.equalsIgnoreCase("datatype"))
              dataType = childNode.getFirstChild().getNodeValue();
            else if (nodeName.equalsIgnoreCase("objecttype"))
            {
              String objectTypeText = childNode.getFirstChild().getNodeValue();
              objectType = Integer.parseInt(objectTypeText);
            }
            else if (nodeName.equalsIgnoreCase("value"))
            {
              singleValue = true;
              NodeList idNodeList = childElement.getElementsByTagName("id");
              if (idNodeList.getLength() > 0)
              {
                Node idNode = idNodeList.item(0);
                if (idNode.hasChildNodes())
                  value = idNode.getFirstChild().getNodeValue();
              }
              else if (childNode.hasChildNodes())
              {
                value = childNode.getFirstChild().getNodeValue();
              }
              else
              {
                value = null;
              }
              if (dataType.equalsIgnoreCase("7"))
                valueElement = childElement;
            }
            else if (nodeName.equalsIgnoreCase("values"))
            {
              singleValue = false;
              valuesNode = childNode;
            }
          }
          ++j;
        }
        // only changed properties that are not maintained by the compound document view itself
        if ((symName == null) || (symName.length() <= 0) || (state == null) || (!(state.equalsIgnoreCase("1"))) || ((symName.equals("ChildComponent"))) || ((symName.equals("ParentComponent"))) || ((symName.equals("VersionBindType"))) || ((symName.equals("ComponentRelationshipType"))) || ((symName.equals("URIValue"))) || ((symName.equals("ComponentSortOrder"))))
          continue;
        if (singleValue)
        {
          ObjectStore objectStore = null;
          if (valueElement != null)
          {
            Element objectStoreElement = WcmXMLUtil.getChildElement(valueElement, "objectstore");
            if (objectStoreElement != null)
            {
              String objectStoreName = WcmXMLUtil.getChildElementText(objectStoreElement, "name");
              if ((objectStoreName != null) && (!(objectStoreName.equalsIgnoreCase(""))))
                objectStore = cddp.getObjectStore(objectStoreName);
              else
                objectStore = cr.getObjectStore();
            }
          }
          switch (Integer.parseInt(dataType))
          {
          case 2:
            properties.putValue(symName, getBooleanValue(value));
            break;
          case 3:
            properties.putValue(symName, getDateValue(value));
            break;
          case 4:
            properties.putValue(symName, getDoubleValue(value, locale));
            break;
          case 5:
            properties.putValue(symName, getIDValue(value));
            break;
          case 6:
            properties.putValue(symName, getIntegerValue(value, locale));
            break;
          case 7:
            properties.putValue(symName, getEngineObjectValue(objectStore, objectType, value));
            break;
          case 8:
            properties.putValue(symName, getStringValue(value));
            break;
          default:
            break;
          }
        }
        else
        {
          List valueNodeList = XMLNodeUtil.getSelectNodeList(valuesNode, "value");
          switch (Integer.parseInt(dataType))
          {
          case 2:
            properties.putValue(symName, getBooleanValues(valueNodeList));
            break;
          case 3:
            properties.putValue(symName, getDateTimeValues(valueNodeList));
            break;
          case 4:
            properties.putValue(symName, getDoubleValues(valueNodeList, locale));
            break;
          case 5:
            properties.putValue(symName, getIDValues(valueNodeList));
            break;
          case 6:
            properties.putValue(symName, getIntegerValues(valueNodeList, locale));
            break;
          case 8:
            properties.putValue(symName, getStringValues(valueNodeList));
            break;
          default:
            break;
          }
        }
      }
    }
    crRef.update();
  }

  private static BooleanList getBooleanValues(List valueNodeList)
    throws Exception
  {
    BooleanList booleanList = Factory.BooleanList.createList();
    for (int i = 0; i < valueNodeList.size(); ++i)
    {
      Node valueNode = (Node)valueNodeList.get(i);
      String value = XMLNodeUtil.getNodeText(valueNode);
      booleanList.add(getBooleanValue(value));
    }
    return booleanList;
  }

  private static Integer32List getIntegerValues(List valueNodeList, Locale locale)
    throws Exception
  {
    Integer32List integerList = Factory.Integer32List.createList();
    for (int i = 0; i < valueNodeList.size(); ++i)
    {
      Node valueNode = (Node)valueNodeList.get(i);
      String value = XMLNodeUtil.getNodeText(valueNode);
      integerList.add(getIntegerValue(value, locale));
    }
    return integerList;
  }

  private static StringList getStringValues(List valueNodeList)
    throws Exception
  {
    StringList stringList = Factory.StringList.createList();
    for (int i = 0; i < valueNodeList.size(); ++i)
    {
      Node valueNode = (Node)valueNodeList.get(i);
      String value = XMLNodeUtil.getNodeText(valueNode);
      stringList.add(getStringValue(value));
    }
    return stringList;
  }

  private static IdList getIDValues(List valueNodeList)
    throws Exception
  {
    IdList idList = Factory.IdList.createList();
    for (int i = 0; i < valueNodeList.size(); ++i)
    {
      Node valueNode = (Node)valueNodeList.get(i);
      String value = XMLNodeUtil.getNodeText(valueNode);
      idList.add(getIDValue(value));
    }
    return idList;
  }

  private static DateTimeList getDateTimeValues(List valueNodeList)
    throws Exception
  {
    DateTimeList dateTimeList = Factory.DateTimeList.createList();
    for (int i = 0; i < valueNodeList.size(); ++i)
    {
      Node valueNode = (Node)valueNodeList.get(i);
      String value = XMLNodeUtil.getNodeText(valueNode);
      dateTimeList.add(getDateValue(value));
    }
    return dateTimeList;
  }

  private static Float64List getDoubleValues(List valueNodeList, Locale locale)
    throws Exception
  {
    Float64List floatList = Factory.Float64List.createList();
    for (int i = 0; i < valueNodeList.size(); ++i)
    {
      Node valueNode = (Node)valueNodeList.get(i);
      String value = XMLNodeUtil.getNodeText(valueNode);
      floatList.add(getDoubleValue(value, locale));
    }
    return floatList;
  }

  private static String getStringValue(String value)
  {
    return ((value != null) && (value.length() > 0) ? value : null);
  }

  private static Boolean getBooleanValue(String value)
  {
    if (value == null)
      return null;
    if (value.equalsIgnoreCase("1"))
      return Boolean.TRUE;
    if (value.equalsIgnoreCase("0"))
      return Boolean.FALSE;
    return Boolean.valueOf(value);
  }

  private static Integer getIntegerValue(String value, Locale locale)
    throws Exception
  {
    if ((value == null) || (value.length() == 0))
      return null;
    NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
    Number number = numberFormat.parse(value);
    return new Integer(number.intValue());
  }

  private static Id getIDValue(String value)
  {
    if ((value == null) || (value.length() == 0))
      return null;
    return new Id(value);
  }

  private static Double getDoubleValue(String value, Locale locale)
    throws Exception
  {
    if ((value == null) || (value.length() == 0))
      return null;
    NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
    numberFormat.setMinimumFractionDigits(1);
    numberFormat.setMaximumFractionDigits(20);
    Number number = numberFormat.parse(value);
    return new Double(number.doubleValue());
  }

  private static Date getDateValue(String value)
    throws Exception
  {
    if ((value == null) || (value.length() == 0))
      return null;
    return WcmDateUtil.parseISODateTimeNoShift(value);
  }

  private static EngineObject getEngineObjectValue(ObjectStore objectStore, int objectType, String value)
  {
    Object engineObject = null;
    if ((objectStore != null) && (value != null) && (value.length() > 0))
      if (objectType == BaseObject.TYPE_DOCUMENT)
        engineObject = Factory.Document.getInstance(objectStore, null, new Id(value));
      else if (objectType == BaseObject.TYPE_FOLDER)
        engineObject = Factory.Folder.getInstance(objectStore, null, new Id(value));
      else if (objectType == BaseObject.TYPE_CUSTOMOBJECT)
        engineObject = Factory.CustomObject.getInstance(objectStore, null, new Id(value));
    return ((EngineObject)engineObject);
  }

  public static int moveFirst(CompoundDocumentState cdState, int index)
    throws Exception
  {
    int newIndex = index;
    if (index > 0)
      if (index == 1)
      {
        newIndex = moveUp(cdState, index);
      }
      else
      {
        boolean isMoved = false;
        Map tempModifiedItemMap = cdState.getTempModifiedItemMap();
        List tempCRList = cdState.getTempCRList();
        ComponentRelationshipRef crRef1 = (ComponentRelationshipRef)tempCRList.get(index);
        ComponentRelationshipRef crRef2 = (ComponentRelationshipRef)tempCRList.get(0);
        if (tempModifiedItemMap != cdState.getModifiedItemMap())
          crRef1 = (ComponentRelationshipRef)crRef1.clone();
        int crRef1SortOrder = crRef1.getSortOrder();
        int crRef2SortOrder = crRef2.getSortOrder();
        if (crRef2SortOrder > 0)
        {
          int newSortOrder = crRef2SortOrder / 2;
          crRef1.setSortOrder(newSortOrder);
          isMoved = true;
        }
        if (!isMoved)
        {
          reOrderList(cdState, 0, crRef1SortOrder, WcmConfiguration.getBootstrapPrefs().getComponentSortOrderOffset());
          crRef1.setSortOrder(crRef1SortOrder);
        }
        addToMap(cdState, crRef1);
        tempCRList.remove(index);
        tempCRList.add(0, crRef1);
        ComponentRelationshipRef lastCrRef = cdState.getLastCRRef();
        if (lastCrRef != null)
        {
          if (lastCrRef.equals(crRef1))
            cdState.setLastCRRef(null);
        }
        newIndex = 0;
      }
    return newIndex;
  }

  public static int moveUp(CompoundDocumentState cdState, int index)
    throws Exception
  {
    int newIndex = index;
    if (index > 0)
    {
      ComponentRelationshipRef crRef3;
      boolean isMoved = false;
      int crRef3SortOrder = 0;
      Map tempModifiedItemMap = cdState.getTempModifiedItemMap();
      List tempCRList = cdState.getTempCRList();
      ComponentRelationshipRef crRef1 = (ComponentRelationshipRef)tempCRList.get(index);
      ComponentRelationshipRef crRef2 = (ComponentRelationshipRef)tempCRList.get(index - 1);
      if (tempModifiedItemMap != cdState.getModifiedItemMap())
      {
        crRef1 = (ComponentRelationshipRef)crRef1.clone();
        crRef2 = (ComponentRelationshipRef)crRef2.clone();
      }
      int crRef1SortOrder = crRef1.getSortOrder();
      int crRef2SortOrder = crRef2.getSortOrder();
      if (index + 1 >= tempCRList.size())
      {
        crRef3SortOrder = crRef1SortOrder + WcmConfiguration.getBootstrapPrefs().getComponentSortOrderOffset();
      }
      else
      {
        crRef3 = (ComponentRelationshipRef)tempCRList.get(index + 1);
        crRef3SortOrder = crRef3.getSortOrder();
      }
      if (crRef3SortOrder != crRef1SortOrder)
        if (crRef1SortOrder != crRef2SortOrder)
        {
          crRef1.setSortOrder(crRef2SortOrder);
          crRef2.setSortOrder(crRef1SortOrder);
          isMoved = true;
        }
        else
        {
          int newSortOrder = crRef1SortOrder + (crRef3SortOrder - crRef1SortOrder) / 2;
          if (newSortOrder < crRef3SortOrder)
          {
            crRef2.setSortOrder(newSortOrder);
            isMoved = true;
          }
        }
      if (isMoved)
      {
        addToMap(cdState, crRef1);
        addToMap(cdState, crRef2);
      }
      else
      {
        if (index - 2 >= 0)
        {
          crRef3 = (ComponentRelationshipRef)tempCRList.get(index - 2);
          crRef3SortOrder = crRef3.getSortOrder();
        }
        else
        {
          crRef3SortOrder = 0;
        }
        int newSortOrder = crRef3SortOrder + (crRef2SortOrder - crRef3SortOrder) / 2;
        if (newSortOrder < crRef2SortOrder)
        {
          crRef1.setSortOrder(newSortOrder);
          addToMap(cdState, crRef1);
          isMoved = true;
        }
      }
      if (!isMoved)
      {
        // no free sort order number left between the neighbours; renumber the following items
        int offSet = WcmConfiguration.getBootstrapPrefs().getComponentSortOrderOffset();
        int newSortOrder = crRef1SortOrder + 2 * offSet;
        reOrderList(cdState, index + 1, newSortOrder, offSet);
        crRef1.setSortOrder(crRef1SortOrder + offSet);
        addToMap(cdState, crRef1);
        crRef2.setSortOrder(newSortOrder);
        addToMap(cdState, crRef2);
      }
      newIndex = index - 1;
      tempCRList.set(newIndex, crRef1);
      tempCRList.set(index, crRef2);
      ComponentRelationshipRef lastCrRef = cdState.getLastCRRef();
      if (lastCrRef != null)
      {
        if (lastCrRef.equals(crRef1))
          cdState.setLastCRRef(null);
      }
    }
    return newIndex;
  }

  public static void reOrderList(CompoundDocumentState cdState, int startingIndex, int startingOrderNumber, int offSet)
    throws Exception
  {
    List tempCRList = cdState.getTempCRList();
    Map tempModifiedItemMap = cdState.getTempModifiedItemMap();
    int count = 1;
    int newSortOrder = startingOrderNumber;
    ArrayList tempList = new ArrayList();
    while (startingIndex < tempCRList.size())
    {
      ComponentRelationshipRef crRef = (ComponentRelationshipRef)tempCRList.get(startingIndex);
      if (newSortOrder < crRef.getSortOrder())
        break;
      boolean okayToMove = crRef.getState() != ComponentRelationshipRef.REMOVED;
      newSortOrder = startingOrderNumber + count * offSet;
      if (okayToMove)
      {
        ComponentRelationshipRef tmpCrRef = crRef;
        if (tempModifiedItemMap != cdState.getModifiedItemMap())
          tmpCrRef = (ComponentRelationshipRef)crRef.clone();
        addToMap(cdState, tmpCrRef);
        tmpCrRef.setSortOrder(newSortOrder);
        tempList.add(tmpCrRef);
        tempCRList.remove(startingIndex);
        ++count;
      }
      if (startingIndex == tempCRList.size())
        getComponentRelationshipList(cdState);
    }
    tempCRList.addAll(startingIndex, tempList);
  }

  public static int moveDown(CompoundDocumentState cdState, int index)
    throws Exception
  {
    int newIndex = index;
    List tempCRList = cdState.getTempCRList();
    int size = tempCRList.size();
    if (index < size - 1)
    {
      ComponentRelationshipRef crRef3;
      boolean isMoved = false;
      int crRef3SortOrder = 0;
      Map tempModifiedItemMap = cdState.getTempModifiedItemMap();
      ComponentRelationshipRef crRef1 = (ComponentRelationshipRef)tempCRList.get(index);
      ComponentRelationshipRef crRef2 = (ComponentRelationshipRef)tempCRList.get(index + 1);
      if (tempModifiedItemMap != cdState.getModifiedItemMap())
      {
        crRef1 = (ComponentRelationshipRef)crRef1.clone();
        crRef2 = (ComponentRelationshipRef)crRef2.clone();
      }
      int crRef1SortOrder = crRef1.getSortOrder();
      int crRef2SortOrder = crRef2.getSortOrder();
      if (index - 1 < 0)
      {
        crRef3SortOrder = 0;
      }
      else
      {
        crRef3 = (ComponentRelationshipRef)tempCRList.get(index - 1);
        crRef3SortOrder = crRef3.getSortOrder();
      }
      if (crRef3SortOrder != crRef1SortOrder)
      {
        if (crRef1SortOrder != crRef2SortOrder)
        {
          crRef1.setSortOrder(crRef2SortOrder);
          crRef2.setSortOrder(crRef1SortOrder);
          isMoved = true;
        }
        else
        {
          int newSortOrder = crRef3SortOrder + (crRef1SortOrder - crRef3SortOrder) / 2;
          if (newSortOrder > crRef3SortOrder)
          {
            crRef2.setSortOrder(newSortOrder);
            isMoved = true;
          }
        }
      }
      int offSet = WcmConfiguration.getBootstrapPrefs().getComponentSortOrderOffset();
      if (isMoved)
      {
        addToMap(cdState, crRef1);
        addToMap(cdState, crRef2);
      }
      else
      {
        int newSortOrder;
        if (index + 2 < size)
        {
          crRef3 = (ComponentRelationshipRef)tempCRList.get(index + 2);
          crRef3SortOrder = crRef3.getSortOrder();
          newSortOrder = crRef2SortOrder + (crRef3SortOrder - crRef2SortOrder) / 2;
        }
        else
        {
          newSortOrder = crRef2SortOrder + offSet;
        }
        if (newSortOrder > crRef2SortOrder)
        {
          crRef1.setSortOrder(newSortOrder);
          addToMap(cdState, crRef1);
          isMoved = true;
        }
      }
      if (!isMoved)
      {
        // no free sort order number left between the neighbours; renumber the following items
        int newSortOrder = crRef1SortOrder + 2 * offSet;
        reOrderList(cdState, index + 2, newSortOrder, offSet);
        crRef1.setSortOrder(newSortOrder);
        addToMap(cdState, crRef1);
        crRef2.setSortOrder(crRef1SortOrder + offSet);
        addToMap(cdState, crRef2);
      }
      tempCRList.set(index, crRef2);
      newIndex = index + 1;
      tempCRList.set(newIndex, crRef1);
      ComponentRelationshipRef lastCrRef = cdState.getLastCRRef();
      if ((lastCrRef != null) && (crRef1.getSortOrder() > lastCrRef.getSortOrder()))
        cdState.setLastCRRef(crRef1);
    }
    return newIndex;
  }

  public static int moveLast(CompoundDocumentState cdState, int index)
    throws Exception
  {
    ComponentRelationshipRef lastCRRef = cdState.getLastCRRef();
    List tempCRList = cdState.getTempCRList();
    ComponentRelationshipRef crRef = (ComponentRelationshipRef)tempCRList.get(index);
    if (lastCRRef.getId().equals(crRef.getId()))
      return tempCRList.size() - 1;
    Map tempNewItemMap = cdState.getTempNewItemMap();
    if (tempNewItemMap != cdState.getNewItemMap())
      crRef = (ComponentRelationshipRef)crRef.clone();
    crRef.setSortOrder(lastCRRef.getSortOrder() + WcmConfiguration.getBootstrapPrefs().getComponentSortOrderOffset());
    if (crRef.getState() == ComponentRelationshipRef.UNCHANGED)
    {
      crRef.setState(ComponentRelationshipRef.MODIFIED);
    }
    else if (crRef.getState() == ComponentRelationshipRef.INSERTED)
    {
      crRef.setState(ComponentRelationshipRef.NEW);
    }
    cdState.getTempModifiedItemMap().remove(crRef.getId());
    tempNewItemMap.put(crRef.getId(), crRef);
    cdState.setLastCRRef(crRef);
    tempCRList.remove(index);
    if (cdState.getCRListPageIterator() == null)
      tempCRList.add(crRef);
    return (tempCRList.size() - 1);
  }

  private static void addToMap(CompoundDocumentState cdState, ComponentRelationshipRef crRef)
  {
    if (crRef.getState() == ComponentRelationshipRef.NEW)
    {
      cdState.getTempNewItemMap().put(crRef.getId(), crRef);
    }
    else
    {
      cdState.getTempModifiedItemMap().put(crRef.getId(), crRef);
      if (crRef.getState() == ComponentRelationshipRef.UNCHANGED)
        crRef.setState(ComponentRelationshipRef.MODIFIED);
    }
  }

  // doubles single quotes so that a value cannot end the quoted literal of a query
  private static String escapeQueryLiteral(String value)
  {
    if (value == null)
      return null;
    return value.replace("'", "''");
  }

  public static IndependentObjectSet getChildComponentRelationships(CompoundDocumentDataProvider cddp, String objectStoreName, String parentId, boolean ascending, int maxElements)
    throws Exception
  {
    SearchSQL sql = new SearchSQL();
    StringBuffer selectBuf = new StringBuffer(crSelectList.size() + 1);
    Iterator it = crSelectList.iterator();
    while (it.hasNext())
    {
      selectBuf.append("r.");
      selectBuf.append(it.next());
      if (it.hasNext())
        selectBuf.append(",");
    }
    selectBuf.append(", r.");
    selectBuf.append("ClassDescription");
    sql.setSelectList(selectBuf.toString());
    sql.setFromClauseInitialValue("ComponentRelationship", "r", true);
    sql.setFromClauseAdditionalJoin(JoinOperator.LEFT_OUTER, "Document", "d", "d.This", JoinComparison.EQUAL, "r.ChildComponent", true);
    String orderByClause = "";
    if (ascending)
      orderByClause = "r.ComponentSortOrder, r.Id";
    else
      orderByClause = "r.ComponentSortOrder DESC, r.Id DESC";
    sql.setOrderByClause(orderByClause);
    StringBuffer whereBuf = new StringBuffer();
    whereBuf.append("r.ParentComponent = Object('");
    whereBuf.append(escapeQueryLiteral(parentId)).append("')");
    sql.setWhereClause(whereBuf.toString());
    return cddp.executeObjectQuery(objectStoreName, sql, new Integer(maxElements));
  }

  public static RepositoryRowSet getParentDocuments(CompoundDocumentDataProvider cddp, String objectStoreName, String childId, String titleProperty, String orderByProperty, boolean ascending, int maxElements)
    throws Exception
  {
    SearchSQL sql = new SearchSQL();
    StringBuffer selectBuf = new StringBuffer(docSelectList.size() + crSelectList.size() + 1);
    selectBuf.append("d.");
    selectBuf.append(titleProperty);
    Iterator it = docSelectList.iterator();
    while (it.hasNext())
    {
      selectBuf.append(", d.");
      selectBuf.append(it.next());
    }
    it = crSelectList.iterator();
    while (it.hasNext())
    {
      selectBuf.append(", r.");
      selectBuf.append(it.next());
    }
    sql.setSelectList(selectBuf.toString());
    sql.setFromClauseInitialValue("ComponentRelationship", "r", true);
    sql.setFromClauseAdditionalJoin(JoinOperator.LEFT_OUTER, "Document", "d", "d.This", JoinComparison.EQUAL, "r.ParentComponent", false);
    String orderByClause = "";
    if (crSelectList.contains(orderByProperty))
      orderByClause = orderByClause + "r." + orderByProperty;
    else if (docSelectList.contains(orderByProperty))
      orderByClause = orderByClause + "d." + orderByProperty;
    else
      orderByClause = orderByClause + "d." + titleProperty;
    if (!(ascending))
      orderByClause = orderByClause + " DESC";
    sql.setOrderByClause(orderByClause);
    StringBuffer whereBuf = new StringBuffer();
    whereBuf.append("r.ChildComponent = Object('");
    whereBuf.append(escapeQueryLiteral(childId)).append("')");
    sql.setWhereClause(whereBuf.toString());
    return cddp.executeRowQuery(objectStoreName, sql, new Integer(maxElements));
  }

  public static ComponentRelationshipRef getLastComponentRelationshipObjectRef(CompoundDocumentDataProvider cddp, String objectStoreName, String parentId)
    throws Exception
  {
    ComponentRelationshipRef crRef = null;
    SearchSQL sql = new SearchSQL();
    String clause = "r.ComponentSortOrder, r.Id";
    sql.setSelectList(clause);
    sql.setFromClauseInitialValue("ComponentRelationship", "r", true);
    sql.setFromClauseAdditionalJoin(JoinOperator.LEFT_OUTER, "Document", "d", "d.This", JoinComparison.EQUAL, "r.ChildComponent", true);
    clause = "r.ComponentSortOrder DESC, r.Id DESC";
    sql.setOrderByClause(clause);
    StringBuffer whereBuf = new StringBuffer();
    whereBuf.append("r.ParentComponent = Object('");
    whereBuf.append(escapeQueryLiteral(parentId)).append("')");
    sql.setWhereClause(whereBuf.toString());
    EngineCollection results = cddp.executeObjectQuery(objectStoreName, sql, new Integer(1));
    Iterator it = results.iterator();
    if (it.hasNext())
    {
      ComponentRelationship cr = (ComponentRelationship)it.next();
      crRef = new ComponentRelationshipRef();
      crRef.setId(cr.getObjectReference().getObjectIdentity());
      crRef.setSortOrder(cr.get_ComponentSortOrder());
      crRef.setComponentRelationship(cr);
    }
    return crRef;
  }

  public static int getLinkToType(ComponentRelationshipRef crRef)
  {
    if (crRef.getComponentRelationshipType() == 0)
      return 0;
    if (crRef.getVersionBindType() == 1)
      return 1;
    return 2;
  }

  public static List getComponentRelationshipList(CompoundDocumentState cdState)
    throws Exception
  {
    List tempCRList = cdState.getTempCRList();
    List crList = null;
    if (tempCRList == null)
    {
      crList = new LinkedList();
      tempCRList = crList;
    }
    else
    {
      crList = cdState.getCRList();
    }
    PageIterator pageIterator = cdState.getCRListPageIterator();
    if (pageIterator != null)
    {
      boolean endOfList = true;
      int pageSize = cdState.getPageSize() + 2;
      pageIterator.setPageSize(pageSize);
      if (pageIterator.nextPage())
      {
        Object[] page = pageIterator.getCurrentPage();
        int count = pageIterator.getElementCount();
        for (int i = 0; i < count; ++i)
        {
          ComponentRelationship cr = (ComponentRelationship)page[i];
          ComponentRelationshipRef crRef = getComponentRelationshipRef(cr);
          tempCRList.add(crRef);
          if (tempCRList.equals(crList))
            continue;
          crList.add(crRef);
        }
        endOfList = count < pageSize;
      }
      if (endOfList)
      {
        ListOrderedMap tempNewItemMap = cdState.getTempNewItemMap();
        if (tempNewItemMap.size() > 0)
          for (int i = 0; i < tempNewItemMap.size(); ++i)
          {
            ComponentRelationshipRef crRef = (ComponentRelationshipRef)tempNewItemMap.getValue(i);
            tempCRList.add(crRef);
            if ((tempCRList.equals(crList)) || (!(cdState.getNewItemMap().containsKey(crRef.getId()))))
              continue;
            crList.add(crRef);
          }
        cdState.setCRListPageIterator(null);
      }
    }
    return tempCRList;
  }

  public static List getParentComponentRelationshipList(CompoundDocumentState cdState)
    throws Exception
  {
    List crList = cdState.getCRList();
    if (crList == null)
      crList = new ArrayList();
    PageIterator pageIterator = cdState.getCRListPageIterator();
    if (pageIterator != null)
    {
      boolean endOfList = true;
      int pageSize = cdState.getPageSize() + 1;
      pageIterator.setPageSize(pageSize);
      if (pageIterator.nextPage())
      {
        Object[] currentPage = pageIterator.getCurrentPage();
        int count = currentPage.length;
        for (int i = 0; i < count; ++i)
        {
          ComponentRelationshipRef crRef = new ComponentRelationshipRef();
          RepositoryRow row = (RepositoryRow)currentPage[i];
          Properties props = row.getProperties();
          Id crId = props.get("Id").getIdValue();
          crRef.setId(crId.toString());
          String name = props.get("Name").getStringValue();
          crRef.setName(name);
          int crType = props.get("ComponentRelationshipType").getInteger32Value();
          crRef.setComponentRelationshipType(crType);
          if (crType == 3)
          {
            crRef.setURIValue(props.get("URIValue").getStringValue());
          }
          else
          {
            if (props.isPropertyPresent("ChildComponent"))
              crRef.setChildComponent((com.fentanix.api.core.Document)props.get("ChildComponent").getEngineObjectValue());
            if (crType != 0)
              crRef.setVersionBindType(props.get("VersionBindType").getInteger32Value());
          }
          crRef.setParentComponent((com.fentanix.api.core.Document)props.get("ParentComponent").getEngineObjectValue());
          crRef.setSortOrder(props.get("ComponentSortOrder").getInteger32Value());
          crRef.setCopyToReservation(props.get("CopyToReservation").getBooleanValue());
          crRef.setCascadeDelete(props.get("ComponentCascadeDelete").getInteger32Value());
          crRef.setPreventDelete(props.get("ComponentPreventDelete").getInteger32Value());
          crRef.setBindingLabel(props.get("LabelBindValue").getStringValue());
          crList.add(crRef);
        }
        endOfList = count < pageSize;
      }
      if (endOfList)
        cdState.setCRListPageIterator(null);
    }
    return crList;
  }

  public static boolean validateComponentRelationship(List exceptionList, ComponentRelationshipRef crRef, Locale locale)
  {
    boolean valid = true;
    int crType = crRef.getComponentRelationshipType();
    if (crType == 3)
    {
      if (crRef.getURIValue().length() == 0)
      {
        exceptionList.add(new WcmException(locale, "server.CompoundDocumentUtil.valueIsRequired", "The {0} value is required.", LabelConfiguration.getConfiguredLabelResource("ExternalFile", locale)));
        valid = false;
      }
    }
    else if (crRef.getChildComponent() == null)
    {
      valid = false;
      if (crRef.getParentComponent() != null)
      {
        ComponentRelationship cr = crRef.getComponentRelationship();
        if (cr.get_ComponentRelationshipType().getValue() == 2)
          valid = true;
      }
      if (!(valid))
        exceptionList.add(new WcmException(locale, "server.CompoundDocumentUtil.valueIsRequired", "The {0} value is required.", LabelConfiguration.getConfiguredLabelResource("ChildDocument", locale)));
    }
    return valid;
  }

  public static boolean updateComponentRelationshipItems(CompoundDocumentDataProvider cddp, WcmAuthoringState authorState, CompoundDocumentState cdState, Locale locale)
    throws Exception
  {
    boolean batchSucceeded = true;
    if ((cdState.getModifiedItemMap().size() > 0) || (cdState.getNewItemMap().size() > 0))
    {
      com.fentanix.api.core.Document parentDoc = null;
      if (cdState.objectID == null)
      {
        parentDoc = cddp.getDocument(authorState.objectStoreName, authorState.objectID, false);
        cdState.setValue("parentDoc", parentDoc);
      }
      try
      {
        Map exceptionMap = updateComponentRelationshipItems(cddp, cdState, locale);
        batchSucceeded = exceptionMap.size() == 0;
      }
      catch (Exception e)
      {
        batchSucceeded = false;
      }
    }
    cdState.clear();
    return batchSucceeded;
  }

  public static ListOrderedMap updateComponentRelationshipItems(CompoundDocumentDataProvider cddp, CompoundDocumentState cdState, Locale locale)
    throws Exception
  {
    UpdatingBatch batch = cddp.getUpdatingBatchObject(true);
    com.fentanix.api.core.Document parentDoc = (com.fentanix.api.core.Document)cdState.getValue("parentDoc");
    Map modifiedItemMap = cdState.getModifiedItemMap();
    Iterator it = modifiedItemMap.keySet().iterator();
    while (it.hasNext())
    {
      ComponentRelationshipRef crRef = (ComponentRelationshipRef)modifiedItemMap.get(it.next());
      addToBatch(cddp, batch, crRef, parentDoc, locale);
    }
    Map newItemMap = cdState.getNewItemMap();
    it = newItemMap.keySet().iterator();
    while (it.hasNext())
    {
      ComponentRelationshipRef crRef = (ComponentRelationshipRef)newItemMap.get(it.next());
      addToBatch(cddp, batch, crRef, parentDoc, locale);
    }
    ListOrderedMap exceptionMap = new ListOrderedMap();
    if (batch.hasPendingExecute())
    {
      try
      {
        batch.updateBatch();
        List batchItemHandles = batch.getBatchItemHandles(null);
        for (int i = 0; i < batchItemHandles.size(); ++i)
        {
          BatchItemHandle itemHandle = (BatchItemHandle)batchItemHandles.get(i);
          ComponentRelationship cr = (ComponentRelationship)itemHandle.getObject();
          String crId = cr.getObjectReference().getObjectIdentity();
          EngineRuntimeException itemException = itemHandle.getException();
          if (itemException != null)
          {
            exceptionMap.put(crId, new WcmException(locale, "server.CompoundDocumentUtil.updateException", "Fail to update Component Relationship {0}:  {1}", cr.get_Name(), itemException.getLocalizedMessage()));
          }
          else
          {
            ComponentRelationshipRef crRef = (ComponentRelationshipRef)modifiedItemMap.get(crId);
            if (crRef == null)
            {
              crRef = (ComponentRelationshipRef)newItemMap.get(crId);
              newItemMap.remove(crId);
            }
            else
            {
              modifiedItemMap.remove(crId);
            }
            crRef.setState(ComponentRelationshipRef.UNCHANGED);
            crRef.setChildComponent(getChildComponent(cr));
            crRef.setPropertiesXML(null);
          }
        }
      }
      catch (Exception e)
      {
        exceptionMap.put("runTimeUpdateException", new WcmException(locale, "server.CompoundDocumentUtil.runTimeUpdateException", "{0}", e.getLocalizedMessage()));
        it = modifiedItemMap.keySet().iterator();
        while (it.hasNext())
        {
          ComponentRelationshipRef crRef = (ComponentRelationshipRef)modifiedItemMap.get(it.next());
          crRef.getComponentRelationship().refresh();
          crRef.setPropertiesXML(null);
        }
        cdState.getModifiedItemMap().clear();
        cdState.getNewItemMap().clear();
        cdState.getTempModifiedItemMap().clear();
        cdState.getTempNewItemMap().clear();
      }
    }
    return exceptionMap;
  }

  private static void addToBatch(CompoundDocumentDataProvider cddp, UpdatingBatch batch, ComponentRelationshipRef crRef, com.fentanix.api.core.Document parentDoc, Locale locale)
    throws Exception
  {
    PendingAction pendingAction = null;
    ComponentRelationship cr = crRef.getComponentRelationship();
    int state = crRef.getState();
    if (state == 4)
    {
      pendingAction = new Delete();
    }
    else
    {
      String originalClassId = getClassId(cr);
      if (!(crRef.getClassId().equals(originalClassId)))
        cr.addPendingAction(new ChangeClass(crRef.getClassId()));
      updateComponentRelationship(cddp, crRef, locale);
      pendingAction = new Update();
    }
    if ((crRef.getParentComponent() == null) && (parentDoc != null))
      cr.set_ParentComponent(parentDoc);
    cr.addPendingAction(pendingAction);
    batch.add(cr, null);
  }

  public static ActionDefinition getAddChildAction(AccessRoles accessRoles)
  {
    boolean isHidden = false;
    HashSet userRoles = new HashSet();
    userRoles.addAll(accessRoles.getUserRoles());
    userRoles.addAll(accessRoles.getSystemRoleSet());
    ActionDefinition actionDefinition = ActionConfiguration.getActionDefinition("addChild");
    Set roles = actionDefinition.getRoles();
    if ((roles != null) && (roles.size() != 0))
    {
      isHidden = true;
      Iterator it = roles.iterator();
      while (it.hasNext())
        if (userRoles.contains(it.next()))
        {
          isHidden = false;
          break;
        }
    }
    return ((isHidden) ? null : actionDefinition);
  }

  public static boolean canEditCompoundDocument(WcmSitePrefs sitePrefs, CompoundDocumentDataProvider cddp, String objectStoreName, String classId)
    throws Exception
  {
    Set parentClassIdSet = null;
    String[] accessRoleArray = null;
    CompoundDocumentObjectStorePrefs cdObjectStorePrefs = sitePrefs.getCompoundDocumentObjectStorePrefs(objectStoreName);
    Map cdAccessMap = cdObjectStorePrefs.getCompoundDocumentAccessMap();
    CompoundDocumentAccess cdAccess = (CompoundDocumentAccess)cdAccessMap.get(classId);
    if (cdAccess == null)
    {
      // fall back to a configured parent class that includes its subclasses
      parentClassIdSet = cddp.getParentClassIds(objectStoreName, classId, false);
      Iterator it = cdAccessMap.keySet().iterator();
      while (it.hasNext())
      {
        cdAccess = (CompoundDocumentAccess)cdAccessMap.get(it.next());
        if ((!(cdAccess.getIncludeSubClasses())) || (!(parentClassIdSet.contains(cdAccess.getClassId()))))
          continue;
        accessRoleArray = cdAccess.getAccessRolesArray();
        break;
      }
    }
    else
    {
      accessRoleArray = cdAccess.getAccessRolesArray();
    }
    return ((accessRoleArray != null) && (AccessRoles.getInstance(cddp.getDataStore()).checkRoleAccess(accessRoleArray)));
  }

  public static Map getClassDescriptionMap(CompoundDocumentDataProvider cddp, CompoundDocumentObjectStorePrefs cdObjectStorePrefs)
    throws Exception
  {
    List cdAccessList = cdObjectStorePrefs.getCompoundDocumentAccessList();
    String[] classIds = new String[cdAccessList.size()];
    for (int i = 0; i < cdAccessList.size(); ++i)
    {
      CompoundDocumentAccess cdAccess = (CompoundDocumentAccess)cdAccessList.get(i);
      classIds[i] = cdAccess.getClassId();
    }
    PropertyFilter propertyFilter = new PropertyFilter();
    propertyFilter.addIncludeProperty(1, null, null, "DisplayName");
    return cddp.getClassDescriptions(cdObjectStorePrefs.getObjectStoreName(), classIds, propertyFilter);
  }

  public static String lookupClassName(Map classDescMap, String classId)
    throws Exception
  {
    Object value = classDescMap.get(classId);
    if (value != null)
    {
      if ((value instanceof String))
        return ((String)value);
      return ((ClassDescription)value).get_DisplayName();
    }
    return classId;
  }

  static
  {
    docSelectList.add("MajorVersionNumber");
    docSelectList.add("MinorVersionNumber");
    crSelectList = new HashSet();
    crSelectList.add("Id");
    crSelectList.add("Name");
    crSelectList.add("ParentComponent");
    crSelectList.add("ChildComponent");
    crSelectList.add("URIValue");
    crSelectList.add("ComponentRelationshipType");
    crSelectList.add("VersionBindType");
    crSelectList.add("ComponentSortOrder");
    crSelectList.add("LabelBindValue");
    crSelectList.add("CopyToReservation");
    crSelectList.add("ComponentCascadeDelete");
    crSelectList.add("ComponentPreventDelete");
  }
}
