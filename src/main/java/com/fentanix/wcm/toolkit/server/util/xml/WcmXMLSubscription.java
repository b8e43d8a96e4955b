/*
 * Builds and edits a workflow subscription kept as a WcmXMLProperties response document, and lists
 * the subscriptions of an object store. A new subscription starts from a base properties document
 * and gets a workflowsubscription element under /wcm:response/wcm:objectset, an event action id
 * and a set of default properties. Getters read text by XPath under the first objectset child not
 * named count. Setters locate the target, source or eventaction element and create it when
 * missing, through getWorkflowsubscription, which in turn creates the subscription element on
 * demand. The two listing methods build an XML search request, run it through the data provider
 * and turn the result into a DOM with an XSL stylesheet.
 */
package com.fentanix.wcm.toolkit.server.util.xml;

import com.fentanix.wcm.toolkit.server.dp.WcmSearchDataProvider;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * This class is a wrapper for a workflow subscription object.
 * It also provides various methods for creating and querying a workflow subscription.
 */


public class WcmXMLSubscription extends WcmXMLProperties
{
      /**
       * The step *[name()!='count'] matches any objectset child except a count element, so these
       * paths reach the subscription element whatever its tag; the constants are also used as
       * prefixes for deeper paths such as ELEM_SOURCE plus "/wcm:document/wcm:id".
       */
      public static final String ELEM_TARGET =
            "/wcm:response/wcm:objectset/*[name()!='count']/wcm:target";
      public static final String ELEM_SOURCE =
            "/wcm:response/wcm:objectset/*[name()!='count']/wcm:source";
      public static final String ELEM_EVENTACTION =
            "/wcm:response/wcm:objectset/*[name()!='count']/wcm:eventaction";


      /**
       * Private, so instances come only from the two static getXMLSubscription factories below.
       */
      private WcmXMLSubscription ( Document newXMLSubscription )
      {
            super( newXMLSubscription );
      }

      public static WcmXMLSubscription getXMLSubscription() throws Exception
      {
            WcmXMLProperties props  = getXMLProperties();
            // The subscription wraps the same Document held by props, so every edit that follows
            // writes into that one document.
            WcmXMLSubscription xmlSubscription = new WcmXMLSubscription( props.thisDoc );
            // The subscription element is created before the event action and properties are set;
            // createWorkflowsubscriptionElement returns null when there is no objectset, and that
            // result is not checked here.
            xmlSubscription.createWorkflowsubscriptionElement();
            xmlSubscription.setEventActionId( "{9A542A15-3D20-43D3-BCD7-A66BD158B73F}" );
            // Default properties for a new subscription, each written with a fixed value.
            xmlSubscription.createPropertyElement( null, "50", "Priority", "6", false );
            xmlSubscription.createPropertyElement( null, "1", "IsEnabled", "2", false );
            xmlSubscription.createPropertyElement( null, "1", "EnableManualLaunch", "2", false );
            xmlSubscription.createPropertyElement( null, "", "UserString", "8", false );

            return xmlSubscription;
      }

      //  Queries the workflow subscriptions of the object store and transforms the result with the given XSL file
      public static Document getXMLSubscriptions( WcmSearchDataProvider  sdp,
                                                    String                  XSLFile,
                                                    String                  objectStore)
            throws Exception
        {
            WcmXSLUtil xslTrans = new WcmXSLUtil( sdp.getController().getClientLocale());
            // The object store id is placed inside a single-quoted attribute, so it goes through
            // escapeAttribute; a name with a quote or ampersand then cannot end the attribute
            // early or make the request unparsable. maxrecords caps the result at 1000 rows.
            String sql = new StringBuffer ( "<request>\n")
                .append ( "<objectstores mergeoption='union'>\n")
                .append ( "<objectstore id='").append ( escapeAttribute( objectStore ) ).append ("'/>\n")
                .append ( "</objectstores>\n")
                .append ( "<querystatement>")
                .append ( "select DisplayName, DescriptiveText, Id, ObjectType")
                .append ( " from ClassWorkflowSubscription order by DisplayName" )
                .append ( "</querystatement>\n")
                .append ( "<options maxrecords='1000' cursorlocation='client' />\n")
                .append ( "</request>" )
                .toString();
            // The search result feeds the transform, and objectStore is also handed to the
            // stylesheet as a parameter so the output can refer to it.
            Document ADOResults = sdp.executeSearch ( sql );
            xslTrans.setXML ( ADOResults );
            xslTrans.setXSL ( XSLFile );
            xslTrans.setXSLParameter ( "objectStore", (Object) objectStore );
            Document WFSubs = xslTrans.transformToDom ();
            return WFSubs;
        }

      //  Same as getXMLSubscriptions, but the XSL file is set as a relative path
      public static Document getXMLSubscriptionsRelative( WcmSearchDataProvider  sdp,
                                                    String                  XSLFile,
                                                    String                  objectStore)
            throws Exception
        {
            // Same request and transform as getXMLSubscriptions; the only difference is
            // setXSLRelative on the stylesheet path.
            WcmXSLUtil xslTrans = new WcmXSLUtil( sdp.getController().getClientLocale());
            String sql = new StringBuffer( "<request>\n")
                .append ( "<objectstores mergeoption='union'>\n")
                .append ( "<objectstore id='").append ( escapeAttribute( objectStore ) ).append ("'/>\n")
                .append ( "</objectstores>\n")
                .append ( "<querystatement>")
                .append ( "select DisplayName, DescriptiveText, Id, ObjectType")
                .append ( " from ClassWorkflowSubscription order by DisplayName" )
                .append ( "</querystatement>\n")
                .append ( "<options maxrecords='1000' cursorlocation='client' />\n")
                .append ( "</request>" )
                .toString();
            Document ADOResults = sdp.executeSearch ( sql );
            xslTrans.setXML ( ADOResults );
            // The one line that differs from getXMLSubscriptions.
            xslTrans.setXSLRelative ( XSLFile );
            xslTrans.setXSLParameter ( "objectStore", (Object) objectStore );
            Document WFSubs = xslTrans.transformToDom ();
            return WFSubs;
        }

      //  Escapes a value for use inside a single-quoted XML attribute of the search request
      private static String escapeAttribute( String value )
      {
            // A null id yields null instead of throwing.
            if ( value == null )
                  return null;
            // For example, A&B's becomes A&amp;B&apos;s. All other characters are copied
            // unchanged.
            StringBuffer escaped = new StringBuffer( value.length() );
            // The buffer starts at the input length and grows as needed when entities make the
            // text longer.
            for ( int i = 0; i < value.length(); i++ )
            {
                  char c = value.charAt( i );
                  switch ( c )
                  {
                  case '&':
                        escaped.append( "&amp;" );
                        break;
                  case '<':
                        escaped.append( "&lt;" );
                        break;
                  case '>':
                        escaped.append( "&gt;" );
                        break;
                  case '\'':
                        escaped.append( "&apos;" );
                        break;
                  case '"':
                        escaped.append( "&quot;" );
                        break;
                  default:
                        escaped.append( c );
                  }
            }
            return escaped.toString();
      }

      /**
       * Override to set the ID of an object store.
       * This method first removes the EnableOnCheckin, EnableOnCheckout, EnableOnElementAdd
       * and EnableOnElementRemove properties. There is no error checking. The result of the
       * superclass method is returned.
       */
      public Element setObjectStoreId( String sObjectStoreName ) throws Exception
      {
            // When there is no properties element, nothing is removed and only the superclass call
            // runs.
            Element properties = getPropertiesElement();

            if ( properties != null )
            {
                  // Each of the four properties is removed only if present, so a repeated call or
                  // a subscription without them passes through without error.
                  Element prop = getPropertyByName( "EnableOnCheckin" );
                  if ( prop != null )
                        properties.removeChild( prop );
                  prop = getPropertyByName( "EnableOnCheckout" );
                  if ( prop != null )
                        properties.removeChild( prop );
                  prop = getPropertyByName( "EnableOnElementAdd" );
                  if ( prop != null )
                        properties.removeChild( prop );
                  prop = getPropertyByName( "EnableOnElementRemove" );
                  if ( prop != null )
                        properties.removeChild( prop );
            }
            return super.setObjectStoreId( sObjectStoreName );
      }

    public static WcmXMLSubscription getXMLSubscription( Document newXMLSubscription ) throws Exception
    {
        // With no document a fresh default subscription is built; a given document is wrapped as
        // it stands, with no defaults added.
        if ( newXMLSubscription == null )
            return getXMLSubscription();

        return new WcmXMLSubscription( newXMLSubscription );
    }

      protected Element getWorkflowsubscription() throws Exception
      {
            Element oElement = null;

            // The subscription element is created lazily when getObjectElement finds none; the
            // result can still be null when the document has no objectset.
            oElement = getObjectElement();
            if ( oElement == null )
                  oElement = createWorkflowsubscriptionElement();

            return oElement;
      }

      public Element createWorkflowsubscriptionElement() throws Exception
      {
            // Callers inside this class invoke this only when no subscription element was found,
            // or while building a new subscription.
            Element objectSet = getElement( "/wcm:response/wcm:objectset" );

            if( objectSet != null )
                  return createChildElement( objectSet, "workflowsubscription" );
            else
                  return null;
      }

      protected Element getTargetElement() throws Exception
      {
            Element oTarget = null;
            Element oElement = null;

            // Reuses an existing target element; otherwise creates one under the subscription
            // element, which is itself created if needed.
            oTarget = getElement( ELEM_TARGET );
            if ( oTarget == null )
            {
                  oElement = getWorkflowsubscription();
                  oTarget = createChildElement( oElement, "target" );
            }

            return oTarget;
      }

    protected Element getEventActionElement() throws Exception
    {
    	Element oEventAction = null;
        Element oElement     = null;
        // Same find-or-create pattern as getTargetElement, for the eventaction element.
        oEventAction = getElement( ELEM_EVENTACTION );
        if( oEventAction == null )
        {
            oElement     = getWorkflowsubscription();
            oEventAction = createChildElement( oElement, "eventaction" );
        }
        return oEventAction;
    }

    public String getEventActionId() throws Exception
    {
      return getElementText(ELEM_EVENTACTION + "/wcm:id" );
    }

	public void setEventActionId( String sId ) throws Exception
    	{
    		Element  oEventAction = getEventActionElement();
    		// The id child is created when missing; in both cases its text ends up as sId.
    		Element  oId =  WcmXMLUtil.getChildElement( oEventAction, "id" );
    		if ( oId == null )
    		{
		        oId = createChildElement( oEventAction, "id", sId );
    		}
    		WcmXMLUtil.setElementText( oId, sId );
    }

      protected Element getSourceElement() throws Exception
      {
            Element oSource = null;
            Element oElement = null;

            // Same find-or-create pattern as getTargetElement, for the source element.
            oSource = getElement( ELEM_SOURCE );
            if ( oSource == null )
            {
                  oElement = getWorkflowsubscription();
                  oSource = createChildElement( oElement, "source" );
            }
            return oSource;
      }

      public String getSourceId() throws Exception
      {
            return getElementText( ELEM_SOURCE + "/wcm:document/wcm:id" );
      }

      public String getSourceLabel() throws Exception
      {
            return getElementText( ELEM_SOURCE + "/wcm:document/wcm:label" );
      }

     public String getSubscriptionId() throws Exception
      {
            return getElementText( "/wcm:response/wcm:objectset/*[name()!='count']/wcm:id" );
      }

	public String getSubscriptionLabel() throws Exception
      {
            return getElementText( "/wcm:response/wcm:objectset/*[name()!='count']/wcm:name" );
      }

     public boolean isSourceModified() throws Exception
      {
            // Only the exact text "1" counts as modified; that is the value setSourceId and
            // setSourceLabel write, while a missing state or any other value gives false.
            String state = getElementText("/wcm:response/wcm:objectset/*[name()!='count']/wcm:source/wcm:state");
	     if ((state != null) && (state.equals("1")) )
		{
			return true;
	     	}
            return false;
      }

       public String getSourceVernum() throws Exception
      {
            // Joins major and minor version numbers with a dot, so major "2" and minor "1" give
            // "2.1".
            String version = getElementText("/wcm:response/wcm:objectset/*[name()!='count']/wcm:source/wcm:document/wcm:majorvernum");
            version += ".";
		version += getElementText("/wcm:response/wcm:objectset/*[name()!='count']/wcm:source/wcm:document/wcm:minorvernum");
            return version;
      }


      public void setSourceId( String sId ) throws Exception
      {
            Element  oSource = getSourceElement();
		// force state to modified every time source id is set
		Element  oState = WcmXMLUtil.getChildElement( oSource, "state" );
		if ( oState == null )
			createChildElement( oSource, "state", "1");
		else
			WcmXMLUtil.setElementText( oState, "1" );
            // The document element is created on demand so the id always has a parent.
            Element  oDocument = WcmXMLUtil.getChildElement( oSource, "document" );
            if ( oDocument == null )
            {
                  oDocument = createChildElement( oSource, "document");
            }
            Element  oId = WcmXMLUtil.getChildElement( oDocument, "id" );
            // A non-empty id is created or updated; a null or empty id removes any existing id
            // element, so an empty id leaves no id node at all.
            if (( sId != null )&&( sId.length() > 0 ) )
            {
                  if ( oId == null )
                  {
                        oId = createChildElement( oDocument, "id", sId );
                  }
                  else
                  {
                        WcmXMLUtil.setElementText( oId, sId );
                  }
            }
            else
            {	// id is null or empty, remove it
			if (oId != null)           
    				oDocument.removeChild ( oId);          
            }
      }

      public void setSourceLabel( String sLabel ) throws Exception
      {
         // Mirrors setSourceId: marks the source state as "1", makes sure the document element
         // exists, then sets or removes the label.
         Element source = getSourceElement();
         Element state = WcmXMLUtil.getChildElement( source, "state" );
         if ( state == null )
             createChildElement( source, "state", "1" );
         else
             WcmXMLUtil.setElementText( state, "1" );
         Element document = WcmXMLUtil.getChildElement( source, "document" );
         if ( document == null )
         {
             document = createChildElement( source, "document");
         }
         Element label = WcmXMLUtil.getChildElement( document, "label" );
         if (( sLabel != null )&&( sLabel.length() > 0 ) )
         {
             if ( label == null )
             {
                 label = createChildElement( document, "label", sLabel );
             }
             else
             {
                 WcmXMLUtil.setElementText( label, sLabel );
             }
         }
         else
         {	// label is null or empty, remove it
             if (label != null)
                 document.removeChild ( label );
         }
     }

      public Element setDocumentTarget ( String sName, String sVerSerId, String sId, String sVernum) throws Exception
      {
            Element  oTarget = null;
            Element  oElement = null;

            // 1 is the document target type
            oTarget = setTarget( 1, sName, sId );
		// setTarget with type 1 returns the document element, so verserid and vernum are written
		// beside its name and id, each updated if present or created otherwise.
		oElement = WcmXMLUtil.getChildElement(oTarget, "verserid" );
            if ( oElement != null )
                  WcmXMLUtil.setElementText( oElement, sVerSerId );
            else
                  createChildElement( oTarget, "verserid", sVerSerId );
		oElement = WcmXMLUtil.getChildElement(oTarget, "vernum" );
            if ( oElement != null )
                  WcmXMLUtil.setElementText( oElement, sVernum );
            else
                  createChildElement( oTarget, "vernum", sVernum );

            return oTarget;
      }


      public String getTargetId() throws Exception
      {
            // The * step matches whichever target kind is present, so this reads the id of a
            // document, folder or any other target.
            return getElementText( ELEM_TARGET +"/*/wcm:id" );
      }

      public String getTargetClass()throws Exception
      {
            return getElementText( ELEM_TARGET +"/*/wcm:name" );
      }

      public int getTargetType() throws Exception
      {
            String sType = null;
            // Maps the tag of the first target child back to the numeric codes that setTarget
            // accepts; for example a folder child gives 2, and no target or an unknown tag gives
            // 0.
            Element oType = getElement( ELEM_TARGET +"/*" );
            if ( oType == null )
                  return 0;
            sType = oType.getTagName();
            if ( sType.equals("document"))
                  return 1;
            else if ( sType.equals("classdesc"))
                  return 25;
            else if ( sType.equals("customobject"))
		  return 15;
            else if ( sType.equals("folder"))
		  return 2;
            else if ( sType.equals("versionseries"))
                  return 1140;
            else
                  return 0;
      }


      /**
       * Keeps at most one target kind: the number picks the tag, and an unknown number clears the
       * target and returns null.
       */
      public Element setTarget( int nType, String sName, String sId ) throws Exception
      {
            Element  oElement = null;
            Element  oTarget = null;
            String  sType = null;
            String sXPath = ELEM_TARGET + "/wcm:";

            oElement = getTargetElement();
            switch ( nType )
            {
            case 1:
                  sType = "document";
                  break;
            case 25:
                  sType = "classdesc" ;
                  break;
            case 15:
		 	 sType = "customobject";
			 break;
			case 2:
			  sType = "folder";
			  break;
            case 1140:
                  sType = "versionseries" ;
                  break;
            default:
                  // unknown type: clear the target
                  WcmXMLUtil.removeAllChildren( oElement );
                  return null;
            }
            // When no element of the requested kind exists, any other kind is cleared first; for
            // example, after a document target, setTarget(2, ...) finds no wcm:folder, empties the
            // target and creates a folder child.
            oTarget = getElement ( sXPath + sType );
            if( oTarget == null )
            {
                  WcmXMLUtil.removeAllChildren( oElement );
                  oTarget = createChildElement( oElement, sType );
            }
            // Name and id are updated when present and created otherwise, so repeated calls with
            // the same type change values in place.
            oElement = WcmXMLUtil.getChildElement( oTarget, "name" );
            if( oElement != null )
                  WcmXMLUtil.setElementText( oElement, sName );
            else
                  createChildElement( oTarget, "name", sName );

            oElement = WcmXMLUtil.getChildElement( oTarget, "id" );
            if( oElement != null )
                  WcmXMLUtil.setElementText( oElement, sId );
            else
                  createChildElement( oTarget, "id", sId );

            return oTarget;
      }
}//public class WcmXMLSubscription extends WcmXMLProperties
