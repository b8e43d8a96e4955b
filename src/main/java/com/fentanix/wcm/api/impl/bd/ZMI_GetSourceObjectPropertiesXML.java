/*
 * Serializes the source object of an event into an XML string, which becomes the method response.
 * execute converts the target to an engine Event and makes sure the object store's Id and
 * DisplayName and the event's SourceObject are loaded. When the store itself needs fetching, these
 * loads are grouped into one RetrievingBatch. The source object is then converted only to learn
 * its object type, and that type picks the matching XmlHelper writer. Types without a dedicated
 * writer fall back to a generic element holding the class description, type, id and properties.
 * The XmlHelper and XmlFilterMap are created anew on each call.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.Link;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.events.Event;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.property.Properties;
import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

/**
 * BuzzDaphne definition of the method GetSourceObjectPropertiesXML.
 * <p>
 * @see MI
 */
public class ZMI_GetSourceObjectPropertiesXML extends MethodImplementation
{
	public ZMI_GetSourceObjectPropertiesXML( Logger logger )
	{
		super( logger );
	}

	// *** Estimation methods ***
	protected String conversionAuthor()
	{
		return( "aim" );
	}
	protected int tripsPerCall()
	{
		return( 1 );
	}
	protected String tripsPerCallComment()
	{
		return( "" );
	}
	protected int tripsPerResultItem()
	{
		return( 1 );
	}
	protected String tripsPerResultItemComment()
	{
		return( "" );
	}
	protected boolean prefersRemoteVenue()
	{
		return( false );
	}
	protected boolean stronglyPrefersRemoteVenue()
	{
		return( false );
	}

	/**
	 * GetSourceObjectPropertiesXML() returns a String containing xml data representing the
	 * daphne properties of the source object of the target event.
	 */
	protected void execute(MiContext mctx)
	{
		BaseObjectImpl objRef = mctx.getTargetObject();
		if( objRef == null)
		{
			throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
		}

		// An optional list of property names. It stays null when the caller passes none, and it is
		// handed unchanged to whichever XmlHelper writer runs below.
		String []propList = (String [])mctx.rctx.getNamedParameter("proplist");
		EngineObject eo = BdConverter.buzz2daphne( mctx, objRef, BdConverter.PROPS_NONE );
		Event event = null;
		if( eo instanceof Event)
		{
			event = (Event)eo;
			XmlHelper xml = new XmlHelper( mctx );
			XmlFilterMap filterMap = new XmlFilterMap();
			ObjectStore os = null;
			// The store is converted with PROPS_CONVENIENT, and the checks below decide whether Id
			// and DisplayName still need a server fetch.
			BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
			os = (ObjectStore)BdConverter.buzz2daphne( mctx, 
					boiOS, BdConverter.PROPS_CONVENIENT );
			if( os == null )
			{
				throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
			}
			RetrievingBatch batch = null;
			// A batch is created only when the store lacks Id or DisplayName. A non-null batch
			// later means that the event's filter joins the same batch and that retrieveBatch must
			// run.
			if( ( ! os.getProperties().isPropertyPresent("Id") ) ||
					( ! os.getProperties().isPropertyPresent("DisplayName") ) )
			{
				batch = RetrievingBatch.createRetrievingBatchInstance(mctx.getDomain());
				filterMap.setFilterProperty( "ObjectStoreProps" );
				batch.add( os, filterMap.getPropertyFilter() );
				// Clearing the map keeps the ObjectStoreProps filter from carrying over into the
				// SourceObject filter built next.
				filterMap.clear();
			}
			// Prefetch SourceObject
			if( ! event.getProperties().isPropertyPresent("SourceObject") )
			{
	            // SourceObject is fetched only if it is not already loaded. When a batch exists it
	            // joins the same round trip; otherwise the event is refreshed on its own.
	            filterMap.setFilterProperty( "SourceObject", 1);
				if ( batch != null )
					batch.add(event, filterMap.getPropertyFilter());
				else
					event.refresh(filterMap.getPropertyFilter());
			}
			if ( batch != null )
			{
				// Both queued fetches complete here, before SourceObject is read, and the finished
				// batch is then passed to BdUtil.checkBatchExceptions.
				batch.retrieveBatch();
				BdUtil.checkBatchExceptions(batch);
			}
			IndependentObject sourceObj = null;
			// An absent SourceObject property reaches getSourceObjectFailed through the else
			// branch, and a null value reaches it just below.
			if (event.getProperties().isPropertyPresent("SourceObject"))
			{
				sourceObj = (IndependentObject) event.getProperties().getObjectValue("SourceObject");
				if (sourceObj == null)
					throw ExceptionUtil.getSourceObjectFailed(mctx.rctx.getSessionForCredentials().getLocale());
				// This conversion is used only to get the object type that selects the serializer.
				// The XML itself is built from the engine object sourceObj.
				BaseObjectImpl boiSrcObj = BdConverter.daphne2buzz( mctx, sourceObj, BdConverter.PROPS_CONVENIENT, null );
				int objType = boiSrcObj.getObjectType();

				// Now serialize this object type :
				switch( objType )
				{
					// Documents and workflow definitions share one path and are both serialized
					// through addDocument, with a null last argument.
					case BaseObject.TYPE_DOCUMENT:
					case BaseObject.TYPE_WORKFLOWDEFINITION:
						{
							Document doc = (Document) sourceObj;
							if( doc == null )
								throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(),
										1 );
							xml.addDocument( os, doc, propList, null );
							break;
						}
					case BaseObject.TYPE_FOLDER:
						{
							Folder fldr = (Folder) sourceObj;
							if( fldr == null )
								throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(),
									2 );
							xml.addFolder( os, fldr, propList );
							break;
						}
					case BaseObject.TYPE_CUSTOMOBJECT:
						{
							CustomObject co = (CustomObject) sourceObj;
							if( co == null )
								throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(),
									15 );
							xml.addCustomObject( os, co, propList );
							break;
						}
					case BaseObject.TYPE_CHOICELIST:
						{
							ChoiceList cl = (ChoiceList) sourceObj;
							if( cl == null )
								throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(), "ChoiceList" );
							xml.addChoiceListObj( os, cl, propList );
							break;
						}
					case BaseObject.TYPE_VERSIONSERIES:
						{
							VersionSeries vs = (VersionSeries) sourceObj;
							if( vs == null )
								throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(), "VersionSeries" );
							xml.addVersionSeries( os, vs, propList );
							break;
						}
					case BaseObject.TYPE_EVENTACTION:
						{
							EventAction ea = (EventAction) sourceObj;
							if( ea == null )
								throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(), "EventAction" );
							xml.addEventAction( os, ea, propList );
							break;
						}
					case BaseObject.TYPE_WORKFLOWSUBSCRIPTION:
						{
							Subscription sub = (Subscription) sourceObj;
							xml.addSubscription( os, sub, propList );
							break;
						}
					case BaseObject.TYPE_LINK:
						{
							Link link = (Link) sourceObj;
							if( link == null )
								throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(), BaseObject.TYPE_LINK );
							xml.addLink( os, link, propList );
							break;
						}
					case BaseObject.TYPE_SECURITY_POLICY:
						{
							SecurityPolicy sp = (SecurityPolicy) sourceObj;
							if( sp == null )
								throw ExceptionUtil.getServerObjectFailed( mctx.rctx.getSessionForCredentials().getLocale(), "SecurityPolicy" );
							xml.addSecurityPolicy( os, sp, propList );
							break;
						}
					default:
						{
							// Types with no dedicated writer get a generic element. Both
							// containment-relationship types are tagged relationship, and any
							// other unlisted type is tagged object.
							String tagName = "object";
							// Containment relationship types are tagged as relationships
							if ((objType == BaseObject.TYPE_REFERENTIALCONTAINMENTRELATIONSHIP) ||
									(objType == BaseObject.TYPE_DYNAMICREFERENTIALCONTAINMENTRELATIONSHIP))
								tagName = "relationship";
							xml.startCollection( tagName );
							Properties props = sourceObj.getProperties();
							// ClassDescription and Id are written only when they are already
							// present among the source object's loaded properties.
							if( props.isPropertyPresent( "ClassDescription" ) )
					    	{
					    		xml.addClassDescription( sourceObj.get_ClassDescription(), null );
					    	}
							xml.addLong( "objecttype", objType );
					    	if( props.isPropertyPresent( "Id" ) )
					    	{
					    		xml.addString( "id", props.getIdValue("Id").toString() );
					    	}
					    	// The remaining properties follow the header fields, and propList is
					    	// passed along with them.
					    	xml.addProperties( os, props, propList );
							xml.endCollection( tagName );
							break;
						}
				}
			}
			else
			{
				throw ExceptionUtil.getSourceObjectFailed( mctx.rctx.getSessionForCredentials().getLocale() );
			}
			// Exactly one object is serialized on success, so the count written after the object's
			// element is 1.
			xml.addLong( "count", 1L );
			mctx.setResponse( xml.getXMLResponse().toString() );
			return;
		}
		// Reached only when the target did not convert to an Event, because the Event branch
		// always returns or throws.
		throw ExceptionUtil.invalidParameter( mctx.rctx.getSessionForCredentials().getLocale() );
	}
}
