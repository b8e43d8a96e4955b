package com.fentanix.wcm.apps.server.util;

import com.fentanix.wcm.apps.server.ui.info.WcmObjectInfo;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Maintains the state of the History module.
 *
 */
public class HistoryState
{
   /** WcmObjectInfo module property. */
   private static final String KEY = "_HistoryState";
   
   /** X-Path expressions. */
   private static final String XML_EVENT_NAME_PATH = "/wcm:response//wcm:eventdescs/wcm:eventdesc/wcm:name/text()";
   private static final String XML_EVENT_ID_PATH = "/wcm:response//wcm:eventdescs/wcm:eventdesc/wcm:id/text()";
   private static final String XML_EVENT_SYMNAME_PATH = "/wcm:response//wcm:eventdescs/wcm:eventdesc/wcm:symname/text()";
   private static final String XML_EVENT_SUCCESS = "/wcm:response//wcm:eventdescs/wcm:eventdesc/wcm:auditsuccess/text()";
   private static final String XML_EVENT_FAILURE = "/wcm:response//wcm:eventdescs/wcm:eventdesc/wcm:auditfailure/text()";
   
   public static final WcmString wsSelectAll = new WcmString("server.HistoryInfoPage.selectAll", "Events:");
   public static final WcmString wsIncludeReferenced = new WcmString("server.HistoryInfoPage.includeReferenced", "Include All Referenced Objects");
   public static final WcmString wsIncludeVersion = new WcmString("server.HistoryInfoPage.includeVersion", "Include All Versions");
   public static final WcmString wsIdLabel = new WcmString("server.HistoryInfoPage.idLabel", "Version ID");
   public static final WcmString wsCreationTimeLabel = new WcmString("server.HistoryInfoPage.creationTimeLabel", "Event Date");
   public static final WcmString wsCreatorLabel = new WcmString("server.HistoryInfoPage.creatorLabel", "Initiated By");
   public static final WcmString wsStatusLabel = new WcmString("server.HistoryInfoPage.statusLabel", "Event Status");
   public static final WcmString wsIdName = new WcmString("server.HistoryInfoPage.idName", "Id");
   public static final WcmString wsCreationTimeName = new WcmString("server.HistoryInfoPage.creationTimeName", "DateCreated");
   public static final WcmString wsCreatorName = new WcmString("server.HistoryInfoPage.creatorName", "Creator");
   public static final WcmString wsStatusName = new WcmString("server.HistoryInfoPage.StatusName", "EventStatus");
   
   private static final String[] hideEvents = 
   { 
      "QueryEvent",  
   };
   
   // Put the list of events that need to have "Use Version Series" checked.
   private static final String[] useVersionSeriesEvents = 
   { 
      "DeletionEvent",
   };
   
   /**
    * Events that need to have "Use Version Only" checked.
    */
   
   private static final String[] useVersionOnlyEvents =
	   {
	   "GetObjectEvent",
   };
  
   
   
   /**
    * Holder class for a referenced object.
    */
   public static class ReferencedObject
   {
      /**
       * Document DocID.
       */
      private String id;
      
      /**
       * @return Document's DocID.
       */
      public String getId()
      {
         return id;
      }
      
      /**
       * Documents Version Series ID.
       */
      private String vsId;
      
      /**
       * @return Document's Version Series ID
       */
      public String getVsID()
      {
         return vsId;
      }
      
      /**
       * Object's type ID.
       */
      private String objectType;
      
      /**
       * @return Object's Type ID.
       */
      public String getObjectType()
      {
         return objectType;
      }
      
      /**
       * Object Name.
       */
      private String objectName;
      
      /**
       * @return Object's name.
       */
      public String getObjectName()
      {
         return objectName;
      }
      
      /**
       * Object store name.
       */
      private String objectStoreName;
      
      /**
       * @return Object's object store
       */
      public String getObjectStoreName()
      {
         return objectStoreName;
      }
      
      /**
       * Flag indicating if object is versionable.
       */
      private boolean isVersionable;
      
      /**
       * @return true if document is versionable
       */
      public boolean isVersionable()
      {
         return isVersionable;
      }
      
      /**
       * Create a referenced object.
       * @param sId DocID
       * @param sVsId Version Series ID
       * @param sObjectType Object Type ID
       * @param sObjectName Object Name
       * @param sStoreName Object Store
       * @param sbVersionable true if object is versionable
       */
      public ReferencedObject(String sId, String sVsId, String sObjectType, String sObjectName, String sStoreName, boolean sbVersionable) 
      {
         id = sId;
         vsId = sVsId;
         objectType = sObjectType;
         objectName = sObjectName;
         objectStoreName = sStoreName;
         isVersionable = sbVersionable;
      }
   }
   
   /**
    * Holder class for an event entry.
    */
   public static class Event implements Comparable
   {
      /**
       * Name.
       */
      private String eventName;
      
      /**
       * @return Event's Name.
       */
      public String getEventName()
      {
         return eventName;
      }
      
      /**
       * Symbolic name.
       */
      private String eventSymName;
      
      /**
       * @return Event's symbolic name.
       */
      public String getEventSymName()
      {
         return eventSymName;
      }
      
      /**
       * Id.
       */
      private String eventId;
      
      /**
       * @return Event's Id.
       */
      public String getEventId()
      {
         return eventId;
      }
      
      /**
       * Query status.
       */
      private boolean query;
      
      /**
       * Set query status.
       */
      public void setQuery()
      {
         query = true;
      }
      
      /**
       * Clear query status.
       */
      public void clearQuery()
      {
         query = false;
      }
      
      /**
       * @return Query status.
       */
      public boolean getQuery()
      {
         return query;
      }
      
      /** 
       * Success status true if object audits on success.
       */
      private boolean success;
      
      /**
       * Get status of audits on success.
       * @return true if the audits on success.
       */
      public boolean getSuccess()
      {
         return success;
      }
      
      /**
       * Failure status true if object audits on failure.
       */
      private boolean failure;
      
      /**
       * Get status of audits on failure.
       * @return Audits on failure status.
       */
      public boolean getFaiure()
      {
         return failure;
      }
      
      /**
       * Set audit on success status.
       */
      public void setSuccess()
      {
         success = true;
      }
      
      /**
       * Set audit on failure status.
       */
      public void setFailure()
      {
         failure = true;
      }
      
      /**
       * Use version series status.
       */
      private boolean useVersionSeries;
      
      /**
       * Use Version only 
       */   
	  private boolean useVersionOnly;
      
      /**
       * Create an Event.
       * @param sName Name of the event
       * @param sId Event id
       * @param sSymName Symbolic name of the event
       * @param bVersionSeries Set Use Version Series to true if true, false otherwise.
       * @param bVersionOnly Set Use Version Only to true if true, false otherwise.
       * @param bSuccess Set Audit on Success if true, false otherwise.
       * @param bFailire Set Audit on Failure if true, false otherwise.
       */
      public Event(String sName, String sId, String sSymName, boolean bVersionSeries, boolean bVersionOnly, boolean bSuccess, boolean bFailire)
      {
         eventName = sName;
         eventId = sId;
         eventSymName = sSymName;
         // Query status always starts cleared; only setQuery marks an event as checked in the
         // request.
         clearQuery();
         useVersionSeries = bVersionSeries;
         useVersionOnly = bVersionOnly;
         success = bSuccess;
         failure = bFailire;
      }
      
      /**
       * Compares its two Events for order by name.
       * 
       * @param o the Event to be compared.
       * @return a negative integer, zero, or a positive integer as this object
       * is less than, equal to, or greater than the specified object.
       */
      public int compareTo(Object o)
      {
         Event that = (Event)o;
         // Compares names ignoring case. A non-Event argument throws ClassCastException, and a
         // null name throws NullPointerException. Collections.sort in initHistoryState is stable,
         // so events whose names differ only in case keep their insertion order.
         return this.eventName.compareToIgnoreCase(that.getEventName());
      }
              
   }
   
   /**
    * Holder class for where clause node.
    */
   public static class WhereNode
   {
      /**
       * Where node name.
       */
      private String name;
      
      /**
       * @return Node's name.
       */
      public String getName()
      {
         return name;
      }
      
      /**
       * Where node Symbolic name.
       */
      private String symName;
      
      /**
       * @return Node's Symbolic name.
       */
      public String getSymName()
      {
         return symName;
      }
      
      /**
       * Operation value.
       */
      private String value;
      
      /**
       * @return Node's value.
       */
      public String getValue()
      {
         return value;
      }
      
      /**
       * Sets Node's operation value.
       *
       * @param value The operation value.
       */
      public void setValue(String value)
      {
         this.value = value;
      }
      
      /**
       * Operation display value.
       */
      private String displayValue;
      
      /**
       * @return Node's display value.
       */
      public String getDisplayValue()
      {
         return displayValue;
      }
      
      /**
       * Sets node's operation display value.
       *
       * @param value The operation display value.
       */
      public void setDisplayValue(String value)
      {
         this.displayValue = value;
      }
      
      /**
       * Node type.
       */
      private String nodeType;
      
      /**
       * @return Node's type.
       */
      public String getNodeType()
      {
         return nodeType;
      }
      
      /**
       * Node editable flag.
       */
      private boolean editable;
      
      /**
       * @return true if node is editable,false otherwise.
       */
      public boolean isEditable()
      {
         return editable;
      }
      
      /**
       * Operand_1 node.
       */
      private WhereNode operand_1;
      
      /**
       * @return Operand_1 Node.
       */
      public WhereNode getOperand_1()
      {
         return operand_1;
      }
      
      /**
       * Operand_2 Node.
       */
      private WhereNode operand_2;
      
      /**
       * @return Operand_2 Node.
       */
      public WhereNode getOperand_2()
      {
         return operand_2;
      }
      
      /**
       * Parent Node.
       */
      private WhereNode parent;
      
      /**
       * @return Node's Parent.
       */
      public WhereNode getParent()
      {
         return parent;
      }
      
      /**
       * Value number indicator, has value 0, 1 or 2.
       */
      private int valueNumber;
      
      /**
       * Sets value in WhereNode only if symName equals referenced symName.
       *
       * @param presentNode The node to start setting from.
       * @param symName Symbolic name to match.
       * @param value The operation value.
       * @param displayValue The display value.
       */
      public static void setValue(WhereNode presentNode, String symName, String value, String displayValue)
      {
         // Symbolic names are matched ignoring case, and a matching node's operands are not
         // searched further. In the tree built by initHistoryState, the begin and end date nodes
         // share one symbolic name, so a single call sets both dates. A null symbolic name on a
         // node, or as the argument, throws NullPointerException.
         if (presentNode.getSymName().compareToIgnoreCase(symName) == 0)
         {
            presentNode.setValue(value);
            presentNode.setDisplayValue(displayValue);
         }
         else
         {
            if (presentNode.getOperand_1() != null)
            {
               setValue(presentNode.getOperand_1(), symName, value, displayValue);
            }
            if (presentNode.getOperand_2() != null)
            {
               setValue(presentNode.getOperand_2(), symName, value, displayValue);
            }
         }
      }
      
      /**
       * Sets value number in where nodes for removing addressing nodes that have no value assign.
       * The index counts for children and assigned value and is used in function WhereClause in order
       * to remove nodes from where clause that have no value and no children i.e. {@link WhereNode}
       *
       * @param presentNode The node to start setting from.
       */
      private static void setValueNumber(WhereNode presentNode)
      {
         // Post-order: both operands are counted before this node reads their valueNumber. An
         // operation node with a non-null, non-empty value counts 1. Any other node counts how
         // many of its operands have at least 1, so the range is 0 to 2. Operator nodes have only
         // operand_1, so they get 0 or 1. Example with the begin date set and the end date empty:
         // BeginDate 1, BeginDateOper 1, EndDateOper 0, andor_2 1, andor_3 0, andor_1 1.
         if (presentNode.getOperand_1() != null)
            setValueNumber(presentNode.getOperand_1());
         if (presentNode.getOperand_2() != null) 
            setValueNumber(presentNode.getOperand_2());
         // A null or empty value counts as no value, so the node's operator is left out of the
         // where clause.
         if ((presentNode.getNodeType().compareToIgnoreCase("operation") == 0)&&(presentNode.getValue() != null)&&(presentNode.getValue().compareToIgnoreCase("") != 0))
         {
            presentNode.valueNumber = 1;
         }
         else
         {
            int counter = 0;
            if ((presentNode.getOperand_1() != null)&&(presentNode.getOperand_1().valueNumber >= 1))
               counter++;
            if ((presentNode.getOperand_2() != null)&&(presentNode.getOperand_2().valueNumber >= 1))
               counter++;
            presentNode.valueNumber = counter;
         }
      }
      
      /**
       * Create a where node.
       *
       * @param sName The Node's name.
       * @param sSymName Node's symbolic name.
       * @param sValue Operator value.
       * @param sNodeType Node type
       * @param bEditable true if node is editable, false otherwise.
       */
      private WhereNode(String sName, String sSymName, String sValue, String sNodeType, boolean bEditable)
      {
         // Only HistoryState can build nodes. displayValue starts equal to value, the links start
         // null, and valueNumber stays 0 until setValueNumber runs.
         name = sName;
         symName = sSymName;
         value = sValue;
         displayValue = sValue;
         nodeType = sNodeType;
         editable = bEditable;
         operand_1 = null;
         operand_2 = null;
         parent = null;
         valueNumber = 0;
      }
              
   }
   
   /**
    * Holder class for an option entry.
    */
   public static class Option
   {
      /**
       * Option name.
       */
      private String name;
      
      /**
       * @return Option's name.
       */
      public String getName()
      {
         return name;
      }
      
      /**
       * Symbolic name.
       */
      private String symName;
      
      /**
       * @return Option's symbolic name.
       */
      public String getSymName()
      {
         return symName;
      }
      
      /**
       * Option value
       */
      private String value;
      
      /**
       * @return Option's value.
       */
      public String getValue()
      {
         return value;
      }
      
      /**
       * Sets Option's value.
       *
       * @param value The new option value.
       */
      public void setValue(String value)
      {
         this.value = value;
      }
      
      /**
       * Option type.
       */
      private String optionType;
      
      /**
       * @return Option's type.
       */
      public String getOptionType()
      {
         return optionType;
      }
      
      /**
       * Create an option.
       * 
       * @param sName Name.
       * @param sSymName Symbolic Name.
       * @param sValue Option Value.
       * @param sType Option Type.
       */
      private Option(String sName, String sSymName, String sValue, String sType)
      {
         // Options are created only through addItemOptions; only the value can change afterwards,
         // through setValue.
         name = sName;
         symName = sSymName;
         value = sValue;
         optionType = sType;
      }
              
   }
   /**
    * Stored options list.
    */
   public List optionsList = new Vector ();
   
   /**
    * Stored events list.
    */
   public List eventsList = new Vector ();
   
   /**
    * Stored where clause tree.
    */
   public WhereNode whereClauseTree;
   
   /**
    * Stored referenced objects.
    */
   public List referencedObjects = new Vector ();
   
   /**
    * Flag indicating first time an entry
    * will always be true on first entry to filter web page.
    */
   public boolean initalize = true;
   
   /**
    * Persisted value for the expanded or not.
    */
   public boolean expanded = true;
   
   /**
    * Local locale.
    */
   protected Locale locale;
   
   /**
    * Selected object ID to retrieve history list for.
    */
   public String objectId;
   
   /**
    * Selection Object's version series ID.
    */
   public String vsObjectId;
   /**
    * History entry's object store.
    */
   public String objectStoreName;
   
   /**
    * History entry object's type integer.
    */
   public String objectType;
   
   /**
    * History entry events selection flag.
    */
   public boolean eventsSelected = false;
   
   /**
    * History entry's entry access flag.
    */
   public boolean noAccess = false;
   
   /**
    * History entry's version series selection flag.
    */
   public boolean versionsSelected = false;
   
   /**
    * History filtered query result.
    */
   public Document queryResult;
   
   /**
    * History query request.
    */
   public Document queryRequest;

   /**
    * History Properties Document.
    */
   public Document updateProperties;

   /**
    * History Properties Request Document.
    */
   public Document infoProperties;
   
   /**
    * Add an event entry to list.
    * 
    * @param eventName Event's name initially used to sort by.
    * @param eventId Event's id
    * @param eventSymName Event's symbolic name
    * @param auditSuccess true if event's audit is set on success, false otherwise.
    * @param auditFailure true if event's audit is set on failure, false otherwise.
    */
   private void addEventItem(String eventName, String eventId, String eventSymName, boolean auditSuccess, boolean auditFailure )
   {      
      // Figure out if this event's "usevrsionseries is set".
      boolean bUseVersionSeries = false;
      // objectType is the string set by initHistoryState before this runs; parseInt throws
      // NumberFormatException if it is null or not a number. The use-version flags can only be set
      // when the type is 1.
      if ( Integer.parseInt ( objectType ) == 1 )
      {
         for ( int i = 0; i < useVersionSeriesEvents.length; i++ )
         {
            if ( useVersionSeriesEvents[i].compareToIgnoreCase(eventSymName) == 0 )
            {
               bUseVersionSeries = true;
              break;
            }
         }
      }
      // Figure out if this event's "useversiononly" is set.
      boolean bUseVersionOnly = false;
      if ( Integer.parseInt ( objectType ) == 1 )
      {
         for ( int i = 0; i < useVersionOnlyEvents.length; i++ )
         {
            if ( useVersionOnlyEvents[i].compareToIgnoreCase(eventSymName) == 0 )
            {
            	bUseVersionOnly = true;
              break;
            }
         }
      }
      // Check if event is to be hidden.
      boolean bHide = false;
      // Symbolic names in hideEvents, compared ignoring case, are never added to eventsList and so
      // never appear in the request.
      for ( int i = 0; i < hideEvents.length; i++ )
      {
         if ( hideEvents[i].compareToIgnoreCase(eventSymName) == 0 )
         {
            bHide = true;
            break;
         }
      }
      // Only visible events are added.
      if ( !bHide )
      {
         // Check if the event is already in the list.
         Iterator i = eventsList.iterator();
         boolean bInList = false;
         while (i.hasNext())
         {
            Event nextEvent = (Event)i.next();
            // A repeated symbolic name, matched ignoring case, updates the Event already in the
            // list instead of adding a second one. The existing entry keeps the name and id it was
            // first added with.
            if (nextEvent.getEventSymName().compareToIgnoreCase(eventSymName) == 0)
            {
               bInList = true;
               if ( auditSuccess != false )
               {
                  nextEvent.setSuccess();       
               }
               if ( auditFailure != false )
               {
                  nextEvent.setFailure(); 
               }
            }
         }
         if ( !bInList )
         {
            eventsList.add ( new Event (eventName, eventId, eventSymName, bUseVersionSeries, bUseVersionOnly, auditSuccess, auditFailure) );
         }
      }
   }
   
   /**
    * Add an option item to option list.
    * 
    * @param sName Option name.
    * @param sSymName Symbolic Name.
    * @param sValue Option Value.
    * @param sType Option Type.
    */      
   private void addItemOptions( String sName, String sSymName, String sValue, String sType)
   {
      optionsList.add ( new Option (sName, sSymName, sValue, sType) );
   }
   
   /**
    * Hidden constructor.
    */
   private HistoryState()
   {
   }
   
   /**
    * Hidden constructor.
    * 
    * @param sLocale locale for localized strings.
    */
   private HistoryState(Locale sLocale)
   {
      locale = sLocale;
   }
   
   /**
    * Return this class instance based on
    * an <code>WcmObjectInfo</code> object
    * that manages the module state.
    * 
    * @param woiObjectInfo to use as a cache.
    * @param sLocale locale for localized strings.
    * @return This class instace.
    * @exception Exception.
    */
   public static HistoryState getInstance(WcmObjectInfo woiObjectInfo, Locale sLocale) throws Exception
   {
      // One instance is kept per WcmObjectInfo under KEY. The locale is used only when the
      // instance is first created; later calls with a different locale get the instance built with
      // the original one.
      HistoryState hsInfo = ((HistoryState)woiObjectInfo.getModuleProperty(KEY));
      if (hsInfo == null)
      {
         hsInfo = new HistoryState(sLocale);
         woiObjectInfo.setModuleProperty(KEY, hsInfo);
      }
      return hsInfo;
   }
      
   /**
    * Initializes this object with DOM object
    * that has the configuration parameters.
    * 
    * @param EventsXML DOM representation of the configuration
    * parameters.
    * @param ObjectStoreName object store name.
    * @param ObjectType Type of object used is adding option document, archive or custom.
    * @param ObjectId Object ID of the current object.
    * @param iObjectVersionSeriesId current object's version series ID.
    * @param bVersionable true if object is versionable, false otherwise.
    * @throws Exception
    */
   public void initHistoryState( Document EventsXML, String ObjectStoreName, int ObjectType, String ObjectId, String iObjectVersionSeriesId, boolean bVersionable) throws Exception
   {
      // Set the initalize flag.
      initalize = false;
      // Set the expanded flag.
      expanded = true;
      // Set version series flag only used in initialize
      versionsSelected = false;
      // Clear index browse items.
      eventsList.clear();
      // Clear options browse list.
      optionsList.clear();
      // stored value for the object store.
      objectStoreName = ObjectStoreName;
      // Create local object type Integer string representation.
      objectType = Integer.toString(ObjectType);
      // Set the object id member variable.
      objectId = ObjectId;
      // Set the version series id member variable.
      vsObjectId = iObjectVersionSeriesId;
      // Create nodeList for the events Name.
      NodeList eventNameNodeList = XPathUtil.createNodeList(XPathUtil.selectNodes(EventsXML, XML_EVENT_NAME_PATH, XPathUtil.WCM_NS));
            // Create nodeList for the events ID.
      NodeList eventIdNodeList = XPathUtil.createNodeList(XPathUtil.selectNodes(EventsXML, XML_EVENT_ID_PATH, XPathUtil.WCM_NS));
      // Create nodeList for the events Symbolic Name.
      NodeList eventSymNameNodeList = XPathUtil.createNodeList(XPathUtil.selectNodes(EventsXML, XML_EVENT_SYMNAME_PATH, XPathUtil.WCM_NS));
      // Create nodeList for the events Success.
      NodeList eventSuccessNodeList = XPathUtil.createNodeList(XPathUtil.selectNodes(EventsXML, XML_EVENT_SUCCESS, XPathUtil.WCM_NS));
      // Create nodeList for the events Failure.
      NodeList eventFailureNodeList = XPathUtil.createNodeList(XPathUtil.selectNodes(EventsXML, XML_EVENT_FAILURE, XPathUtil.WCM_NS));
      // All events for the object are filtered out.
      if ( eventNameNodeList.getLength() == 0 )
      {
         // With no event descriptions the events section starts collapsed. The where tree and
         // options are still built below.
         expanded = false;
      }
      // Add each item to the browse list.
      for (int index = 0;index < (eventNameNodeList.getLength()); index++)
      {
         String eventName = eventNameNodeList.item(index).getNodeValue();
         String eventId = eventIdNodeList.item(index).getNodeValue();
         String eventSymName = eventSymNameNodeList.item(index).getNodeValue();
         // An audit flag is true only when its text is "1" (ignoring case); any other text,
         // including empty, gives false.
         addEventItem(eventName, eventId, eventSymName, ( eventSuccessNodeList.item(index).getNodeValue().compareToIgnoreCase("1") == 0 ), ( eventFailureNodeList.item(index).getNodeValue().compareToIgnoreCase("1") == 0 ));
      }
      // Sort the events by name.
      Collections.sort ( eventsList );
      // Setup the where tree
      WhereNode andor_1 = new WhereNode ( "and/or 1", "andor_1", "and", "and/or", true );
      WhereNode andor_2 = new WhereNode ( "and/or 2", "andor_2", "and", "and/or", false );
      WhereNode BeginDateOper = new WhereNode ( "Begin Date Oper", "BeginDateOper", "gte", "operator", false );
      // Labels and symbolic names are localized with the locale fixed in getInstance. BeginDate
      // and EndDate share both the label and the symbolic name; only their position under gte or
      // lte tells them apart.
      WhereNode BeginDate = new WhereNode ( wsCreationTimeLabel.toString(locale), wsCreationTimeName.toString(locale), "", "operation", true );
      WhereNode EndDateOper = new WhereNode ( "End Date Oper", "EndDateOper", "lte", "operator", false );
      WhereNode EndDate = new WhereNode ( wsCreationTimeLabel.toString(locale), wsCreationTimeName.toString(locale), "", "operation", true );
      WhereNode andor_3 = new WhereNode ( "and/or 3", "andor_3", "and", "and/or", true );
      WhereNode CreatorOper = new WhereNode ( "Creator Oper", "CreatorOper", "eq", "operator", true );
      WhereNode Creator = new WhereNode ( wsCreatorLabel.toString(locale), wsCreatorName.toString(locale), "", "operation", false );
      WhereNode StatusOper = new WhereNode ( "Status Oper", "StatusOper", "eq", "operator", false );
      WhereNode Status = new WhereNode ( wsStatusLabel.toString(locale), wsStatusName.toString(locale), "", "operation", true );
      // Create the where clause structure.
      whereClauseTree = andor_1;
      // Resulting tree: andor_1(andor_2(gte BeginDate, lte EndDate), andor_3(eq Creator, eq
      // Status)). Every call replaces the whole tree, so values set earlier through setValue are
      // discarded. referencedObjects is not reset here.
      andor_1.operand_1 = andor_2;       
      andor_2.parent = andor_1;
      andor_2.operand_1 = BeginDateOper;
      BeginDateOper.parent = andor_2;
      andor_2.operand_2 = EndDateOper;
      EndDateOper.parent = andor_2;
      BeginDateOper.operand_1 = BeginDate;       
      BeginDate.parent = BeginDateOper;
      EndDateOper.operand_1 = EndDate;
      EndDate.parent = EndDateOper;
      andor_1.operand_2 = andor_3;
      andor_3.parent = andor_1;
      andor_3.operand_1 = CreatorOper;
      CreatorOper.parent = andor_3;
      andor_3.operand_2 = StatusOper;
      StatusOper.parent = andor_3;
      CreatorOper.operand_1 = Creator;
      Creator.parent = CreatorOper;
      StatusOper.operand_1 = Status;
      Status.parent = StatusOper;
      // Create option strings and add options to option table.
      addItemOptions( wsSelectAll.toString(locale), "SelectAll", "no", "Checkbox");
      addItemOptions( wsIncludeReferenced.toString(locale), "IncludeReferenced", "no", "Combobox");
      // IncludeVersionSeries is added only for versionable objects, so the list holds three or
      // four options. They are written to <options> in the order added here.
      if ( bVersionable )
      {
         addItemOptions( wsIncludeVersion.toString(locale), "IncludeVersionSeries", "no", "Combobox");
      }
      // The default limit is the string "25". Like every option value, it is written as the text
      // of <value>.
      addItemOptions( "Max Results", "MaxResults", "25", "Inputbox" );
   }
   /**
    *  Builds the where clause xml section
    * 
    * @param myFilterCriteria input string buffer with XML filter string.
    * @param whereNode where clause node. 
    * @param lastAndOr the last and/or value.
    */
   private void whereClause ( StringBuffer myFilterCriteria, WhereNode whereNode, String lastAndOr )
   {
      if ( whereNode != null )
      {
         // Then it's and/or type.
         if ( whereNode.nodeType.compareToIgnoreCase("and/or") == 0 )
         {
            // Send back where it is at in previous recursive traversal.
            String thisandor = "";
            // Open the and/or tag if both operands have values and this is the
            // first node or the and/or value differs from the previous one.
            if ((whereNode.valueNumber > 1)&&(lastAndOr == null))
            {
               // An and/or element is written only when both branches carry a value (valueNumber
               // 2) and the node is either the root or uses a different operator from the element
               // around it. thisandor passes "" down when nothing was opened here. With all four
               // fields set, andor_1 opens <and>, and andor_2 and andor_3 also hold "and" so they
               // write nothing. The result is <and><gte/><lte/><eq/><eq/></and>. With only the
               // begin date set, neither and/or node opens, and the output is just the single
               // <gte> element.
               myFilterCriteria.append ( "<" );
               myFilterCriteria.append ( whereNode.value );
               myFilterCriteria.append ( " name=\"" + xmlEncode(whereNode.name) + "\" " );
               myFilterCriteria.append ( "symname=\"" + xmlEncode(whereNode.symName) + "\" >" );
               thisandor = whereNode.value;
            }
            else if ((whereNode.valueNumber > 1)&&(lastAndOr != null)&&(whereNode.value.compareToIgnoreCase(lastAndOr) != 0))
            {
               myFilterCriteria.append ( "<" );
               myFilterCriteria.append ( whereNode.value );
               myFilterCriteria.append ( " name=\"" + xmlEncode(whereNode.name) + "\" " );
               myFilterCriteria.append ( "symname=\"" + xmlEncode(whereNode.symName) + "\" >" );
               thisandor = whereNode.value;
            }   
            // Traverse where clause tree recursively.
            whereClause(myFilterCriteria, whereNode.operand_1, thisandor);
            whereClause(myFilterCriteria, whereNode.operand_2, thisandor);
            // Close the and/or tag under the same conditions it was opened.
            if ((whereNode.valueNumber > 1)&&(lastAndOr == null))
            {
               myFilterCriteria.append ( "</" );
               myFilterCriteria.append ( whereNode.value );
               myFilterCriteria.append ( ">" );               
            }
            else if ((whereNode.valueNumber > 1)&&(lastAndOr != null)&&(whereNode.value.compareToIgnoreCase(lastAndOr) != 0))
            {
               myFilterCriteria.append ( "</" );
               myFilterCriteria.append ( whereNode.value );
               myFilterCriteria.append ( ">" );               
            }
         }
         else if ( whereNode.nodeType.compareToIgnoreCase("operator") == 0 )
         {
            // An operator is written only if its operand_1 has a non-null, non-empty value, and
            // every operator must have an operand_1. operand_2 of an operator is never written.
            // The child is given a null lastAndOr.
            if ((whereNode.operand_1.value != null)&&(whereNode.operand_1.value.compareToIgnoreCase("") != 0))
            {
               myFilterCriteria.append ( "<" );
               myFilterCriteria.append ( whereNode.value );
               myFilterCriteria.append ( " name=\"" + xmlEncode(whereNode.name) + "\" " );
               myFilterCriteria.append ( "symname=\"" + xmlEncode(whereNode.symName) + "\" >" );
               // Traverse where clause tree recursively.
               whereClause(myFilterCriteria, whereNode.operand_1, null);
               myFilterCriteria.append ( "</" );
               myFilterCriteria.append ( whereNode.value );
               myFilterCriteria.append ( ">" );
            }
         }
         else if ( whereNode.nodeType.compareToIgnoreCase("operation") == 0 )
         {
            // Write out the property of the operation.
            myFilterCriteria.append ( "<whereprop " );
            myFilterCriteria.append ( "name=\"" + xmlEncode(whereNode.name) + "\" " );
            myFilterCriteria.append ( "symname=\"" + xmlEncode(whereNode.symName) + "\" >" );
            // close whereprop.
            myFilterCriteria.append ( "</whereprop>" );
            // do literal value for attribute.
            myFilterCriteria.append ( "<literal " );
            // Place in display value for literal.
            myFilterCriteria.append ( "displayvalue=\"" + xmlEncode(whereNode.displayValue) + "\" >" );
            // Write out value.
            myFilterCriteria.append ( xmlEncode(whereNode.value) );
            // Close literal.
            myFilterCriteria.append ( "</literal>" );
         }
      }
   }
   /**
    *  Build an eventdesc row for the xml filter criteria string.
    * 
    * @param myFilterCriteria input string buffer with XML filter string.
    * @param eventsList events list for browsing. 
    */   
   private void eventsClause(StringBuffer myFilterCriteria, List eventsList)
   {
      // Loop through the list and write out every event.
      Iterator eventsIter = eventsList.iterator();
      while (eventsIter.hasNext())
      {
         Event event = (Event)eventsIter.next();
         // Each Event becomes one eventdesc. checked comes from the query flag, which every Event
         // starts with cleared. All flags are written as yes or no.
         myFilterCriteria.append ( "<eventdesc>");
         myFilterCriteria.append ( "<symname checked=\"" );
         // Selected events are marked with yes.
         if (event.getQuery())
         {
            myFilterCriteria.append ( "yes" );
         }
         else
         {
            myFilterCriteria.append ( "no" );
         }   
         myFilterCriteria.append ("\" ");
         // Output success value.
         myFilterCriteria.append ( "success=\"");
         if ( event.success )
         {
            myFilterCriteria.append ( "yes" );
         }
         else
         {
            myFilterCriteria.append ( "no" );
         }   
         myFilterCriteria.append ("\" ");
         // Output failure value.
         myFilterCriteria.append ( "failure=\"");
         if ( event.failure )
         {
            myFilterCriteria.append ( "yes" );
         }
         else
         {
            myFilterCriteria.append ( "no" );
         }    
         myFilterCriteria.append ("\" ");
         // Output use version value.
         myFilterCriteria.append ( "useversionseries=\"");
         if ( event.useVersionSeries )
         {
            myFilterCriteria.append ( "yes" );
         }
         else
         {
            myFilterCriteria.append ( "no" );
         }    
         myFilterCriteria.append ("\" ");
         // Output use version Only value.
         myFilterCriteria.append ( "useversiononly="+("\""));
         if ( event.useVersionOnly )
         {
            myFilterCriteria.append ( "yes" );
         }
         else
         {
            myFilterCriteria.append ( "no" );
         }    
         myFilterCriteria.append ("\" ");
         // End the header section and print the data for that field.
         myFilterCriteria.append ( ">" );
         // The symbolic name is the element text after the five attributes, so attribute values
         // and text are both escaped.
         myFilterCriteria.append ( xmlEncode(event.eventSymName) );
         myFilterCriteria.append ( "</symname>" );
         // Output the Id.
         myFilterCriteria.append ( "<id>");
         myFilterCriteria.append ( xmlEncode(event.getEventId()) );

         myFilterCriteria.append ( "</id>" );
         // Output the name.
         myFilterCriteria.append ( "<name>" );
         myFilterCriteria.append ( xmlEncode(event.eventName) );
         myFilterCriteria.append( "</name>" ); 
         myFilterCriteria.append ( "</eventdesc>");
      }         
   }
   /**
    *  Sets up the option clause section.
    * 
    * @param myFilterCriteria input string buffer with XML filter string.
    * @param optionsList options list for browsing. 
    */
   private void optionsClause(StringBuffer myFilterCriteria, List optionsList)
   {
      // Loop through the list and write out every option.
      Iterator optionsIter = optionsList.iterator();
      while (optionsIter.hasNext())
      {
         // Pull out next option.
         Option option = (Option)optionsIter.next();
         // Set up option tags.
         myFilterCriteria.append ( "<option ");
         // optiontype attribute.
         myFilterCriteria.append ( "optiontype=\"" );
         // Place in the option type.
         myFilterCriteria.append ( xmlEncode(option.optionType) );
         // Put in option's name, and symname and value.
         myFilterCriteria.append ( "\" >");
         myFilterCriteria.append ( "<name>" );
         myFilterCriteria.append ( xmlEncode(option.name) );
         myFilterCriteria.append ( "</name>" );
         // SymName.
         myFilterCriteria.append ( "<symname>" );
         myFilterCriteria.append ( xmlEncode(option.symName) );
         myFilterCriteria.append ( "</symname>" );
         // Value.
         myFilterCriteria.append ( "<value>" );
         myFilterCriteria.append ( xmlEncode(option.value) );
         myFilterCriteria.append ( "</value>" );
         // End Option tag.
         myFilterCriteria.append ( "</option>" );
      }
   }
   /**
    *  Inserts all referenced objects.
    * 
    * @param myFilterCriteria input string buffer with XML filter string.
    * @param referenceList list of referenced objects. 
    */
   private void insertReferencedObjects(StringBuffer myFilterCriteria, List referenceList)
   {
      Iterator referenceIter = referenceList.iterator();
      while (referenceIter.hasNext())
      {
         // Each referenced object becomes one self-closing refobject element, written in list
         // order before the select element.
         ReferencedObject ro = (ReferencedObject)referenceIter.next();
         myFilterCriteria.append ( "<refobject " );
         myFilterCriteria.append ( "id=\"" );
         myFilterCriteria.append ( xmlEncode(ro.id) );
         myFilterCriteria.append ( "\" " );
         myFilterCriteria.append ( "vsid=\"" );
         myFilterCriteria.append ( xmlEncode(ro.vsId) );
         myFilterCriteria.append ( "\" " );
         myFilterCriteria.append ( "objecttype=\"" );
         myFilterCriteria.append ( xmlEncode(ro.objectType) );
         myFilterCriteria.append ( "\" " );
         myFilterCriteria.append ( "objectname=\"" );
         myFilterCriteria.append ( xmlEncode(ro.objectName) );
         myFilterCriteria.append ( "\" " );
         myFilterCriteria.append ( "isversionable=\"" );
         // Versionability is written as yes or no, never as a boolean literal.
         if ( ro.isVersionable )
         {
            myFilterCriteria.append ( "yes" );
         }
         else
         {
            myFilterCriteria.append ( "no" );
         }
         myFilterCriteria.append ( "\" />" );
      }
   }
   
   /**
    * Encodes text for use as XML character data or attribute value.
    *
    * @param text the text to encode.
    * @return the encoded text.
    */
   private static String xmlEncode(String text)
   {
      if (text == null)
      {
         // Null in gives null out. StringBuffer.append writes a null String as the text "null", so
         // a null field appears as null in the request.
         return null;
      }
      // Only these five characters are replaced; everything else is copied unchanged. Example: a<b
      // & "c" becomes a&lt;b &amp; &quot;c&quot;.
      StringBuffer sb = new StringBuffer(text.length());
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         switch (c)
         {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }
   
   /**
    * Creates the XML document needed to display the query results.
    * 
    * @return XML document containing the filter criteria for WCMAppsQuery.
    */
   public Document createFilterXML() throws Exception
   {
     // Preamble string immitating XML request to server.
     StringBuffer myFilterCriteria = new StringBuffer("<?xml version='1.0'?>");
     // The default namespace declared on request applies to every unprefixed element below it. The
     // element order is fixed: objectstore, object, refobject entries, select, from, where,
     // eventdescs, options. When no filter value is set, the where element is left empty.
     myFilterCriteria.append("<request xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">");
     myFilterCriteria.append("<objectstore name=\"");
     myFilterCriteria.append ( xmlEncode(objectStoreName) );
     myFilterCriteria.append ( "\" />" );
     myFilterCriteria.append ( "<object id=\"");
     myFilterCriteria.append ( xmlEncode(objectId) );
     myFilterCriteria.append ( "\" vsid=\"" );
     myFilterCriteria.append ( xmlEncode(vsObjectId) );
     myFilterCriteria.append ( "\" objecttype=\"" );
     myFilterCriteria.append ( xmlEncode(objectType) );
     myFilterCriteria.append ( "\" />" );
     // Insert any referenced objects. 
     insertReferencedObjects(myFilterCriteria, referencedObjects);
     // Empty select clause.
     myFilterCriteria.append ( "<select/>" );
     // Always event type will be the from class for events.
     myFilterCriteria.append ( "<from>Event</from>" );
     // Generate the where clause.
     myFilterCriteria.append ( "<where>" );
     // Set the number of children to traverse.
     WhereNode.setValueNumber ( whereClauseTree );
     // Parses where clause combos.
     whereClause( myFilterCriteria, whereClauseTree, null );
     myFilterCriteria.append ( "</where>" );
     // Set up section for eventdescs.
     myFilterCriteria.append ( "<eventdescs>" );
     // Set up event description items.
     eventsClause ( myFilterCriteria, eventsList );
     // Close eventdescs clause.
     myFilterCriteria.append ( "</eventdescs>" );
     // Set up option values for the query.
     myFilterCriteria.append ( "<options>" );
     // Set up option items.
     optionsClause ( myFilterCriteria, optionsList );
     // Close options clause.
     myFilterCriteria.append ( "</options>" );
     // End of filter criteria.
     myFilterCriteria.append ( "</request>" );
     // Create the document.
     return WcmXMLUtil.getDocumentFromString( myFilterCriteria.toString());
   }
}
