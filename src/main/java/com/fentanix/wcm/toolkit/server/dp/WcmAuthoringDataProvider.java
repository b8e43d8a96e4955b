package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BatchResultItem;
import com.fentanix.wcm.api.BatchResultItems;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.ContainableObject;
import com.fentanix.wcm.api.ContentEngineUnsupportedOperationException;
import com.fentanix.wcm.api.CustomObject;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.EventAction;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.GettableObject;
import com.fentanix.wcm.api.Link;
import com.fentanix.wcm.api.MimeTypes;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyDescription;
import com.fentanix.wcm.api.PropertyDescriptions;
import com.fentanix.wcm.api.PublicationFilter;
import com.fentanix.wcm.api.PublishRequest;
import com.fentanix.wcm.api.PublishTemplate;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Realm;
import com.fentanix.wcm.api.Realms;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.Search;
import com.fentanix.wcm.api.SecurityGrantee;
import com.fentanix.wcm.api.SecurityPolicy;
import com.fentanix.wcm.api.SecurityTemplate;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.SubscribedEvent;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.VersionSeries;
import com.fentanix.wcm.api.WorkflowDefinition;
import com.fentanix.wcm.api.WorkflowSubscription;
import com.fentanix.wcm.toolkit.server.base.WcmController;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.CacheManager;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmBootstrapPrefs;
import com.fentanix.wcm.toolkit.server.util.prefs.WcmConfiguration;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSecurityPolicy;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSubscription;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XMLFilter;
import com.fentanix.wcm.toolkit.server.util.xml.XMLLinks;
import com.fentanix.wcm.toolkit.server.util.xml.XMLNodeUtil;
import com.fentanix.wcm.toolkit.server.util.xml.XPathUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Authoring data provider that wraps the content engine API. Reads are returned as DOM documents
 * and cached per window or per class; writes take their property and permission edits from XML
 * documents staged as window properties. The props and objPerms fields are scratch state that each
 * write call overwrites.
 */
public class WcmAuthoringDataProvider extends WcmDpModule
{
	//	Object Types
	public final static int		TYPE_DOCUMENT						= 1;
	public final static int		TYPE_FOLDER							= 2;
	public final static int		TYPE_OBJECT_STORE					= 4;
	public final static int		TYPE_CLASSDESCRIPTION				= 25;
	/**
	 * The negative type codes are still loaded with getObject and cast to Document in every switch
	 * that accepts them.
	 */
	public final static int     TYPE_STORED_SEARCH				    = -100;
	public final static int		TYPE_SECURITY_POLICY				= 1170;
	public final static int		TYPE_PUBLISH_TEMPLATE				= -101;
	public final static int     TYPE_VERSIONSERIES				    = 1140;
	public final static int		TYPE_CUSTOMOBJECT   				= 15;
	public final static int		TYPE_WORKFLOW_CLASS_SUBSCRIPTION    = 1166;
	public final static int		TYPE_WORKFLOWDEFINITION				= 1160;
	public final static int		TYPE_LINK							= 1156;

	//	Document states
	public final static int		STATE_PROMOTE						= 0x00100000;
	public final static int		STATE_DEMOTE						= 0x00200000;
	public final static int		STATE_SET_EXCEPTION					= 0x00300000;
	public final static int		STATE_CLEAR_EXCEPTION				= 0x00400000;
	public final static int		STATE_RESET							= 0x00500000;

	//	Realm Search Types
	public final static int		PRINCIPAL_SEARCH_TYPE_NONE			= 0;
	public final static int		PRINCIPAL_SEARCH_TYPE_CUSTOM		= 1;
	public final static int		PRINCIPAL_SEARCH_TYPE_PREFIX_MATCH	= 2;
	public final static int		PRINCIPAL_SEARCH_TYPE_SUFFIX_MATCH	= 3;
	public final static int		PRINCIPAL_SEARCH_TYPE_CONTAINS		= 4;
	public final static int		PRINCIPAL_SEARCH_TYPE_EXACT			= 5;

	//	Realm Sort Types
	public final static int		PRINCIPAL_SEARCH_SORT_NONE			= 0;
	public final static int		PRINCIPAL_SEARCH_SORT_ASCENDING		= 1;
	public final static int		PRINCIPAL_SEARCH_SORT_DESCENDING	= 2;

	//	Realm Attributes
	public final static int		PRINCIPAL_SEARCH_ATTR_NONE			= 0;
	public final static int		PRINCIPAL_SEARCH_ATTR_SHORT_NAME	= 1;
	public final static int		PRINCIPAL_SEARCH_ATTR_DISPLAY_NAME	= 2;

	//	Document reservation checkout types
	public final static int		RESERVATION_TYPE_COLLABORATIVE		= 0x00000010;
	public final static int		RESERVATION_TYPE_DEFAULT			= 0x00000000;
	/**
	 * Compared against a reservation's ReservationType value in canCheckIn,
	 * canCheckInAsMajorVersion and canCancelCheckout. Only an exclusive reservation requires its
	 * creator to be the current user.
	 */
	public final static int		RESERVATION_TYPE_EXCLUSIVE			= 0x00000020;

	//	Property States
	public final static String	PROPERTY_STATE_NOT_CHANGED			= "0";				// = property value has not changed
	/**
	 * createProperties turns a property node into a Property only when its state equals this
	 * value. Unchanged properties are never sent to the server.
	 */
	public final static String	PROPERTY_STATE_MODIFIED				= "1";				// = property value has changed
	/**
	 * createPermissions skips every permission node whose state equals this value.
	 */
	public final static String	PROPERTY_STATE_NOT_VALIDATED		= "2";				// = not being validated

	// Object type
	public final static String	TYPE								= "com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider";

	//	Constants
	private final static String	TRUE								= "1";
	/**
	 * TRUE and FALSE are the flag strings written into generated XML. They are also the only
	 * strings that setValue maps directly to boolean true and false.
	 */
	private final static String	FALSE								= "0";

	// Fault codes
	private final static int	UNIQUENESS_REQUIRED					= 0x8004025A;

	/**
	 * Method clearCache is responsible for clearing cached property values for
	 * an object. If parentIds is null, getFoldersFiledIn will be called to
	 * determine the parents for the object.
	 * 
	 * @param objectStoreName
	 *            - name of a repository that contains an object.
	 * @param objectId
	 *            - Id of an object to clear cache for.
	 * @param mode
	 *            - defines what will be cleared, depending on the value of this
	 *            parameter.
	 * @param objectType
	 *            - identifies the type of an object.
	 * @param parentIds
	 *            - a string array representing ID's of the parent's of an
	 *            object.
	 */
	public void clearCache( String objectStoreName, String objectId, int mode,
			int objectType, String[] parentIds ) throws Exception
	{
		// The parents are resolved before the cache is touched. Callers such as deleteObject
		// depend on this, because they clear the cache while the object still exists and can still
		// be looked up.
		if ( parentIds == null )
		{
			parentIds = getFoldersFiledIn( objectStoreName, objectId,
					objectType );
		}
		// Mode 0 clears what is cached under the object itself as a container. Any other mode
		// clears its parents' cached listings. parentIds may still be null here for types that
		// getFoldersFiledIn does not list.
		if ( mode == 0 )
		{
			cache.clearContainer( objectStoreName, objectId );
		}
		else
		{
			cache.clearContainee( objectStoreName, objectType, parentIds );
		}
	}

	/**
	 * Method getFoldersFiledIn is responsible for returning parent folders that
	 * contain the object of this type.
	 * 
	 * @param objectStoreID
	 *            - ID of the repository containing an object.
	 * @param objectID
	 *            - an ID of the object.
	 * @param objectType
	 *            - type of the object.
	 * @return a string array of folder Ids if the object is filed in to one or
	 *         more folders. null if the object is not filed in to any folder.
	 * @throws Exception
	 */
	private String[] getFoldersFiledIn( String objectStoreID, String objectID,
			int objectType ) throws Exception
	{
		// Stays null for any type not listed below, such as links or security policies, so callers
		// must accept a null array.
		String[] folderIds = null;
		switch ( objectType )
		{
			case TYPE_STORED_SEARCH:
			case TYPE_DOCUMENT:
			case TYPE_PUBLISH_TEMPLATE:
			case TYPE_CUSTOMOBJECT:
				{
					ObjectStore os = ObjectFactory.getObjectStore( objectStoreID,
							getSession() );
					ContainableObject object = (ContainableObject) os.getObject(
							objectType, objectID );
					// A containable object can be filed in several folders, so the array has one
					// entry per container.
					Folders folders = object.getContainers();
					int numbfolders = folders.size();
					folderIds = new String[ numbfolders ];
					for ( int index = 0; index < numbfolders; index++ )
					{
						Folder i = (Folder) folders.get( index );
						folderIds[ index ] = i.getId();
					}
					break;
				}
			case TYPE_FOLDER:
				{
					ObjectStore os = ObjectFactory.getObjectStore( objectStoreID,
							getSession() );
					Folder f = (Folder) os.getObject( objectType, objectID );
					Folder p = f.getParentFolder();
					// A folder has exactly one parent, so this array always has length one.
					folderIds = new String[ 1 ];
					folderIds[ 0 ] = p.getId();
					break;
				}
		}
		return folderIds;
	}

	public WcmAuthoringDataProvider() throws Exception
	{
		this( "WcmAuthoringDataProvider" );
	}

	public WcmAuthoringDataProvider( String name ) throws Exception
	{
		setName( name );
	}

	/**
	 * Method getInvalidParameterException creates and returns an exception that
	 * will be thrown when some fatal error occurs.
	 * 
	 * @return the invalid parameter exception for the client locale.
	 */
	private WcmException getInvalidParameterException()
	{
		Locale locale = getController().getClientLocale();

		// Unlike the static checkParam, this form can localize the message because it has access
		// to the controller.
		return new WcmException( locale,
				"server.WcmAuthoringDataProvider.InvalidParameter",
				"Invalid parameter." );
	}

	/**
	 * Method getDocumentURL returns URL of the document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @return String representing the document's URL.
	 */
	public String getDocumentURL( String objectStoreID, String documentID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_DOCUMENT, documentID );

		// Returns the stored content reference location, which is the value that
		// setContentReference writes in the external-reference add and checkin methods.
		return doc.getContentReferenceLocation();
	}

	/**
	 * Method getDocumentVersions returns a list of all document versions for
	 * the document in the series.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @param propIDs
	 *            - array of property ids to synchronized. May be null to
	 *            include all property ids.
	 * @param refresh
	 *            - true for a partial page refresh - get from server and to the
	 *            local cache.
	 * @return org.w3c.dom.Document instance representing list of document's
	 *         versions.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getDocumentVersions( String objectStoreID, String documentID,
			String[] propIDs, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		// The window key is "docVers" + store + document. The overload below uses the same prefix,
		// so both share an entry when they are called with the same id.
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "docVers"
				+ objectStoreID + documentID );

		// refresh forces a server read even when a cached document exists. getXMLDocument then
		// replaces the window entry under the same key.
		if ( o == null || refresh )
		{
			Document obj = (Document) ObjectFactory.getObjectStore(
					objectStoreID, getSession() ).getObject( TYPE_DOCUMENT,
					documentID );

			o = getXMLDocument( obj.getVersionsXML( propIDs ), "docVers"
					+ objectStoreID + documentID );
		}
		return o;
	}

	/**
	 * Method getDocumentVersions returns a list of all document versions for
	 * the selected version series. The list will be sync with the server if the
	 * window is not associated with this document version series or if refresh
	 * is TRUE.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the ID of the document or version series
	 * @param objectType
	 *            - identifies which object is used as the seed (document or
	 *            version series).
	 * @param propIDs
	 *            - array of property ids to synchronized. May be null to
	 *            include all property ids.
	 * @param refresh
	 *            - true for a partial page refresh - get from server and to the
	 *            local cache.
	 * @return org.w3c.dom.Document instance representing list of document's
	 *         versions.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getDocumentVersions( String objectStoreID, String objectID,
			int objectType, String[] propIDs, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "docVers"
				+ objectStoreID + objectID );

		if ( o == null || refresh )
		{
			Object obj = ObjectFactory.getObjectStore( objectStoreID,
					getSession() ).getObject( objectType, objectID );

			switch ( objectType )
			{
				// A document is first mapped to its version series, so the list covers every
				// version. The cache key still uses the id that was passed in.
				case TYPE_DOCUMENT:
					{
						Document doc = (Document) obj;
						o = getXMLDocument( getDocumentVersionsXML(
								objectStoreID, doc.getVersionSeries().getId(),
								propIDs ), "docVers" + objectStoreID + objectID );
						break;
					}
				case TYPE_VERSIONSERIES:
					o = getXMLDocument( getDocumentVersionsXML( objectStoreID,
							objectID, propIDs ), "docVers" + objectStoreID
							+ objectID );
					break;
				default:
					throw getInvalidParameterException();
			}
		}
		return o;
	}

	/**
	 * Builds a search request that lists every Document in one version series and returns the raw
	 * result XML.
	 */
	private String getDocumentVersionsXML( String objectStoreName,
			String versionSeriesId, String[] propIDs )
	{
		StringBuffer propList = null;
		// A null or empty propIDs selects d.*. Null or empty entries inside the array are skipped.
		if ( propIDs != null && propIDs.length > 0 )
		{
			int len = propIDs.length;
			propList = new StringBuffer( len );
			for ( int i = 0; i < len; i++ )
			{
				String propSymName = propIDs[ i ];
				if ( propSymName != null && propSymName.length() > 0 )
				{
					// Symbolic names are bracketed and prefixed with the table alias. For example
					// {"Id","Name"} becomes "d.[Id], d.[Name]".
					propList.append( "d.[" + propSymName + "]" );
					if ( i != len - 1 )
					{
						propList.append( ", " );
					}
				}
			}
		}
		String sql = "<request>\n<objectstores mergeoption='union'>\n<objectstore id='"
				+ objectStoreName
				+ "'/>\n"
				+ "</objectstores>\n"
				+ "<querystatement tablealias='d' >"
				+ "SELECT "
				+ ( propList == null ? "d.*" : propList.toString() )
				+ " FROM "
				+ "Document"
				+ " d "
				+ " where d.VersionSeries=Object('"
				+ versionSeriesId.replace( "'", "''" )
				+ "')"
				+ " ORDER BY d.MajorVersionNumber DESC, d.MinorVersionNumber DESC"
				+ "</querystatement>\n"
				+ "</request>";

		Search search = ObjectFactory.getSearch( session );
		return search.singleObjectTypeExecuteXML( sql, TYPE_DOCUMENT );
	}

	/**
	 * This method returns the ID of the specified object store.
	 * 
	 * @param objectStoreName
	 *            - the name of the object store.
	 * @return string objectStoreID - the id of the object store, null if the
	 *         object store is not found.
	 * @throws Exception
	 */
	public String getObjectStoreId( String objectStoreName ) throws Exception
	{
		checkParam( objectStoreName );

		ObjectStore objectStore = ObjectFactory.getObjectStore(
				objectStoreName, getSession() );

		return objectStore.getObjectStoreId();
	}

	/**
	 * Method getObjectStoreClasses is responsible for returning the class
	 * descriptors for all classes retrieved from an object store.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectType
	 *            - represents type of class. See TYPE_DOCUMENT,
	 *            TYPE_CUSTOMOBJECT, TYPE_FOLDER, TYPE_STORED_SEARCH,
	 *            TYPE_SECURITY_POLICY or TYPE_LINK constant of the class.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance representing list of class
	 *         descriptors.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getObjectStoreClasses( String objectStoreID,
			int objectType, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		// Only these type codes are accepted; any other code fails before a cache lookup or server
		// call.
		if ( objectType != TYPE_DOCUMENT && objectType != TYPE_CUSTOMOBJECT
				&& objectType != TYPE_FOLDER && objectType != TYPE_STORED_SEARCH
				&& objectType != TYPE_SECURITY_POLICY
				&& objectType != TYPE_LINK )
		{
			throw getInvalidParameterException();
		}
		// This entry is kept in the shared cache, not as a window property. The key is
		// "docClasses" + store + type code, for example "docClassesOS1" + 1.
		String key = "docClasses" + objectStoreID + objectType;
		org.w3c.dom.Document doc = (org.w3c.dom.Document) cache.get( key );
		if ( doc == null || refresh )
		{
			int[] types = { objectType };

			ObjectStore objectStore = ObjectFactory.getObjectStore(
					objectStoreID, getSession() );

			String classDescriptionsXML = objectStore.getClassDescriptionsXML(
					types, true );

			doc = WcmXMLUtil.getDocumentFromString( classDescriptionsXML );

			cache.put( key, doc );
		}

		return doc;
	}

	/**
	 * Method getObjectStoreClasses is responsible for returning the class
	 * descriptors for all classes retrieved from an object store.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectType
	 *            - represents type of class. See TYPE_DOCUMENT,
	 *            TYPE_CUSTOMOBJECT or TYPE_FOLDER constant of the class.
	 * @param excludedClasses
	 *            - set of classes to exclude from the list.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document instance representing list of class descriptors.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getObjectStoreClasses( String objectStoreID,
			int objectType, Set excludedClasses, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "docClasses"
				+ objectStoreID + objectType );

		if ( o == null || refresh )
		{
			o = getObjectStoreClasses( objectStoreID, objectType, refresh );
			// Exclusions are applied only when a non-empty set is given.
			if ( excludedClasses != null && excludedClasses.size() > 0 )
			{
				WcmAuthoringUtil.hideClassesFromClassDescriptions( o,
						excludedClasses );
			}
		}

		return o;
	}

	/**
	 * Returns class description XML for a single class. If the full class list for objectType is
	 * already cached and contains the id, that cached list document is returned. Otherwise a small
	 * classdesc document with allowinst, id, name and selectable is built from three server
	 * properties and cached as a string.
	 */
	public org.w3c.dom.Document getSingleClassDescription(
			String objectStoreID, String classDescsId, int objectType )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classDescsId );

		String bigXMLKey = "docClasses" + objectStoreID + objectType;
		org.w3c.dom.Document allPropDesc = (org.w3c.dom.Document) cache
				.get( bigXMLKey );

		if ( allPropDesc != null )
		{
			org.w3c.dom.Element classDesc = null;
			NodeList classDescs = allPropDesc
					.getElementsByTagName( "classdesc" );

			// Loop through the whole property descriptions to find the
			// individual one
			int size = classDescs.getLength();
			for ( int i = 0; i < size; i++ )
			{
				org.w3c.dom.Element e = (org.w3c.dom.Element) classDescs
						.item( i );

				String classId = WcmXMLUtil.getChildElementText( e, "id" );
				if ( classId.equals( classDescsId ) )
				{
					classDesc = e;
					break;
				}
			}

			if ( classDesc != null )
			{
				return getObjectStoreClasses( objectStoreID, objectType, false );
			}
		}

		String key = "singleClassDesc" + objectStoreID + classDescsId;
		String xml = (String) cache.get( key );
		if ( xml == null )
		{
			// Get from server
			ObjectStore objectStore = ObjectFactory.getObjectStore(
					objectStoreID, getSession() );
			ClassDescription cd = (ClassDescription) objectStore.getObject(
					TYPE_CLASSDESCRIPTION, classDescsId );

			// Only these three properties are fetched. The map below collects them by name.
			String[] propNames = new String[] { "Id", "DisplayName",
					"AllowsInstances" };
			Properties props = cd.getProperties( propNames );

			Map m = new HashMap();
			int size = props.size();
			for ( int i = 0; i < size; i++ )
			{
				Property prop = (Property) props.get( i );
				String name = prop.getName();
				Object value = prop.getValue();
				m.put( name, value );
			}

			String label = (String) m.get( "DisplayName" );
			String id = (String) m.get( "Id" );
			Boolean allowInst = (Boolean) m.get( "AllowsInstances" );
			// Boolean flags are written as the TRUE and FALSE strings, that is "1" or "0".
			String ai = allowInst.booleanValue() ? TRUE : FALSE;
			// selectable comes from isInstantiableByUser, which is separate from the
			// AllowsInstances property used for allowinst.
			String selectable = cd.isInstantiableByUser() ? TRUE : FALSE;

			StringBuffer sb = new StringBuffer( 300 );
			sb.append( "<classdesc xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>"
					+ "\n"
					+ "<allowinst>"
					+ ai
					+ "</allowinst>\n"
					+ "<id>"
					+ id
					+ "</id>\n"
					+ "<name>"
					+ WcmXMLUtil.encodeForXML( label )
					+ "</name>\n"
					+ "<selectable>"
					+ selectable + "</selectable>\n" + "</classdesc>" );

			xml = sb.toString();
			// The XML is cached as a string, so every call parses it into a fresh DOM.
			cache.put( key, xml );
		}

		org.w3c.dom.Document singlePropDesc = WcmXMLUtil.getDocumentFromString( xml );
		return singlePropDesc;
	}

	/**
	 * Method getObjectStoreClasses is responsible for returning the class
	 * descriptors for all classes retrieved from an object store.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param classDescs
	 *            - a string array of class descriptions identifiers to fetch.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document instance representing list of class descriptors.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getObjectStoreClasses( String objectStoreID,
			String[] classDescs, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );

		// A null array is rejected. An empty array is allowed and produces a key ending in "[]".
		if ( classDescs == null )
		{
			throw getInvalidParameterException();
		}

		// The TreeSet sorts the ids and drops duplicates, so the key does not depend on their
		// order. For example {"B","A","A"} gives "docClassesOS1[A, B]".
		Set s = new TreeSet( Arrays.asList( classDescs ) );
		String key = "docClasses" + objectStoreID + s.toString();

		// The XML is cached as a string, so each call returns a newly parsed document.
		String classDescriptionsXML = (String) cache.get( key );
		if ( classDescriptionsXML == null || refresh )
		{
			ClassDescriptions classes = ObjectFactory.getClassDescriptions();
			ObjectStore objectStore = ObjectFactory.getObjectStore(
					objectStoreID, getSession() );

			for ( int i = 0; i < classDescs.length; i++ )
			{
				ClassDescription cDesc = (ClassDescription) objectStore.getObject(
						TYPE_CLASSDESCRIPTION, classDescs[ i ] );
				classes.add( cDesc );
			}
			classDescriptionsXML = objectStore.getClassDescriptionsXML( classes );
			cache.put( key, classDescriptionsXML );
		}
		org.w3c.dom.Document doc = WcmXMLUtil.getDocumentFromString( classDescriptionsXML );

		return doc;

	}

	/**
	 * Method getObjectStoreClasses is responsible for returning the class
	 * descriptors for all classes retrieved from an object store.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param classDescs
	 *            - a string array of class descriptions identifiers to fetch.
	 * @param excludedClasses
	 *            - set of classes to exclude from the list.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance representing list of class
	 *         descriptors.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getObjectStoreClasses( String objectStoreID,
			String[] classDescs, Set excludedClasses, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "docClasses"
				+ objectStoreID );

		if ( o == null || refresh )
		{
			o = getObjectStoreClasses( objectStoreID, classDescs, refresh );
			if ( excludedClasses != null && excludedClasses.size() > 0 )
			{
				WcmAuthoringUtil.hideClassesFromClassDescriptions( o,
						excludedClasses );
			}
		}

		return o;
	}

	/**
	 * Builds a cache key for a class's property descriptions. For example store OS1, class C1,
	 * template T1 and locale en_US give "classPropsOS1C1T1en_US", or "classPropsOS1C1T1" without
	 * the locale. A null template id is left out.
	 */
	public String getClassPropertiesKey( String objectStoreID,
			String classID, String entryTemplateID, boolean includeLocale )
	{
		Locale locale = getController().getClientLocale();
		StringBuffer key = new StringBuffer( "classProps" );
		key.append( objectStoreID ).append( classID );
		if ( entryTemplateID != null )
		{
			key.append( entryTemplateID );
		}
		if ( includeLocale )
		{
			key.append( locale.toString() );
		}
		return key.toString();
	}

	/**
	 * Method getClassProperties returns the properties info for a class by
	 * class ID.
	 * 
	 * @param objectStoreID
	 *            - the Id of the object store.
	 * @param classID
	 *            - the Id of the class.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document containing property info of classes with classID passed
	 *         in.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getClassProperties( String objectStoreID,
			String classID, boolean refresh ) throws Exception
	{
		return getClassProperties( objectStoreID, classID, null, refresh );
	}

	/**
	 * Method getClassProperties returns the properties info for a class by
	 * class descriptor Id.
	 * 
	 * @param objectStoreID
	 *            - the Id of the object store.
	 * @param classID
	 *            - the Id of the class.
	 * @param entryTemplateID
	 *            - the entry template Id, used as part of the cache key
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document containing property info of classes with classID passed
	 *         in.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getClassProperties( String objectStoreID,
			String classID, String entryTemplateID, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classID );

		String localeKey = getClassPropertiesKey( objectStoreID, classID,
				entryTemplateID, true );
		String key = getClassPropertiesKey( objectStoreID, classID,
				entryTemplateID, false );

		// The class-level entry is looked up with the locale-free key. The static cache below is
		// read with the locale key.
		org.w3c.dom.Document o = (org.w3c.dom.Document) getClassProperty( key );

		if ( o == null || refresh )
		{
			String propertyDescriptionsXML = (String) CacheManager.getStatic( localeKey );
			if ( propertyDescriptionsXML == null )
			{
				ObjectStore objectStore = ObjectFactory.getObjectStore(
						objectStoreID, getSession() );

				ClassDescription c = (ClassDescription) objectStore.getObject(
						TYPE_CLASSDESCRIPTION, classID );

				propertyDescriptionsXML = c.getPropertyDescriptionsXML( null );
				CacheManager.putStatic( key, propertyDescriptionsXML);
			}

			// Parsing here also stores the document at class level under the locale-free key.
			o = getXMLDocumentByClass( propertyDescriptionsXML, key );
		}

		return o;
	}

	/**
	 * Method getObjectStorePropertyDescriptions is responsible for returning
	 * the property descriptors for all classes retrieved from an object store.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectType
	 *            - represents type identifier of class. See TYPE_DOCUMENT,
	 *            TYPE_CUSTOMOBJECT or TYPE_FOLDER constant of the class.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document instance representing list of property descriptors.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getObjectStorePropertyDescriptions(
			String objectStoreID, int objectType, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );

		// The key is "classProps" + store + type code, and the result is held as a window
		// property.
		String key = "classProps" + objectStoreID + objectType;
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( key );

		if ( o == null || refresh )
		{
			int[] types = { objectType };

			ObjectStore objectStore = ObjectFactory.getObjectStore(
					objectStoreID, getSession() );

			String propertyDescriptionsXML = objectStore.getPropertyDescriptionsXML( types );

			o = getXMLDocument( propertyDescriptionsXML, key );
		}

		return o;
	}

	/**
	 * Method readFromFile copies the contents of the file whose fully qualified
	 * name is passed in into a String and returns the String.
	 * 
	 * @param sFileName
	 *            - the fully qualified path name of the file that needs to be
	 *            copied.
	 * @return String containing contents of the file.
	 */
	public static String readFromFile( String sFileName )
	{
		// Any failure, including a missing or unreadable file, returns null instead of throwing.
		try
		{
			File f = new File( sFileName );
			try ( FileInputStream in = new FileInputStream( f ) )
			{
				int nSize = (int) f.length();
				byte[] data = new byte[ nSize ];

				in.read( data );

				// The bytes are decoded with the platform default charset.
				String sRetVal = new String( data );

				return sRetVal;
			}
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	/**
	 * Method getProperties returns an info about class properties.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the object.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document containing property info for an object.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getProperties( String objectStoreID, String objectID,
			int objectType, String[] propIDs, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );

		String propsKey = null;
		if ( propIDs != null )
		{
			for ( int i = 0; i < propIDs.length; i++ )
			{
				propsKey = propsKey + propIDs[ i ];
			}
		}

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "objProps"
				+ objectStoreID + objectID + propsKey );

		if ( o == null || refresh )
		{
			Object obj = null;

			// For TYPE_OBJECT_STORE the store itself supplies the properties, and objectID is not
			// checked.
			if ( objectType == TYPE_OBJECT_STORE )
			{
				obj = ObjectFactory.getObjectStore( objectStoreID, getSession() );
			}
			else
			{
				checkParam( objectID );
				obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject(
						objectType, objectID );
			}

			// Get class properties
			ReadableMetadataObject metaObject = (ReadableMetadataObject) obj;
			o = getXMLDocument( metaObject.getPropertiesXML( propIDs ),
					"objProps" + objectStoreID + objectID + propsKey );
		}

		return o;
	}

	/**
	 * Applies staged edits from the unkeyed "OutputXML" window document to a workflow
	 * subscription. Returns false when nothing changed or the subscription is not found, and true
	 * otherwise.
	 */
	public boolean setWorkflowSubscriptionProperties( String objectID )
			throws Exception
	{
		checkParam( objectID );

		// This unkeyed document carries the store id, the source-changed flag and the new workflow
		// definition id. The properties are read from the same document.
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "OutputXML" );

		// Get parms

		WcmXMLSubscription work = WcmXMLSubscription.getXMLSubscription( o );
		String objectStoreID = work.getObjectStoreId();
		boolean sourceModified = work.isSourceModified();
		String wfDefinitionID = work.getSourceId();

		// Get object store
		ObjectStore objectStore = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );

		// Staged permissions come from "objPerms" + store + objectID. They are null when nothing
		// was staged.
		objPerms = getPermissionsFromXML( "objPerms" + objectStoreID + objectID,
				false );

		// Get properties

		props = getPropertiesFromXML( "OutputXML" );

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		// Nothing to apply: no modified properties, the same source, and no staged permissions.
		if ( props.size() == 0 && !sourceModified && objPerms == null )
		{
			return false;
		}

		// A new workflow definition also sets its VWVersion, so the two properties always change
		// together.
		if ( sourceModified )
		{
			WorkflowDefinition workflowDefDoc = (WorkflowDefinition) objectStore.getObject(
					TYPE_WORKFLOWDEFINITION, wfDefinitionID );

			Property prop = ObjectFactory.getProperty( "WorkflowDefinition" );
			prop.setValue( workflowDefDoc );
			props.add( prop );

			// Get VW version and set property
			String vwVersion = workflowDefDoc.getPropertyStringValue( "VWVersion" );

			prop = ObjectFactory.getProperty( "VWVersion" );
			prop.setValue( vwVersion );
			props.add( prop );
		}

		// Get the workflow subscription
		WorkflowSubscription wfSub = (WorkflowSubscription) objectStore.getObject(
				TYPE_WORKFLOW_CLASS_SUBSCRIPTION, objectID );

		if ( wfSub == null )
		{
			return false;
		}

		// setProperties is skipped when only permissions changed.
		if ( props.size() > 0 )
		{
			wfSub.setProperties( props );
		}

		// Set permissions
		if ( objPerms != null
				&& getSecurityRight( objectStoreID, objectID, TYPE_WORKFLOW_CLASS_SUBSCRIPTION,
						262144L, "Permissions" ) )
		{
			wfSub.setPermissions( objPerms, "Permissions" );
		}
		return true;
	}

	public boolean setProperties( String objectStoreID, String objectID,
			int objectType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );
		// Reads the properties staged under "OutputXML" + store + object. getPropertiesFromXML
		// throws when that document is missing.
		props = getPropertiesFromXML( "OutputXML" + objectStoreID + objectID );

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		// With no modified properties the method returns without calling the server or clearing
		// the cache.
		if ( props.size() == 0 )
		{
			return true;
		}

		// The parents' cached listings are cleared before the update.
		clearCache( objectStoreID, objectID, 1, objectType, null );

		Object obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject(
				objectType, objectID );

		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					Document doc = (Document) obj;
					doc.setProperties( props );
					break;
				}
			case TYPE_FOLDER:

				Folder fldr = (Folder) obj;
				fldr.setProperties( props );
				break;

			case TYPE_CUSTOMOBJECT:
				CustomObject co = (CustomObject) obj;
				co.setProperties( props );
				break;
			case TYPE_LINK:
				Link link = (Link)obj;
				link.setProperties( props );
				break;
			// Any other type, including TYPE_OBJECT_STORE, is rejected after the cache has already
			// been cleared.
			default:
				throw getInvalidParameterException();
		}

		return true;
	}

	public org.w3c.dom.Document getClassPermissions( String objectStoreID,
			String classID, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classID );

		// This is the same window key that addDocument, addFolder, addCustomObject and createLink
		// read back as the initial permissions for a new object of this class.
		String key = "objPerms" + objectStoreID + classID;
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( key );

		if ( o == null || refresh )
		{
			// The default permissions XML is cached as a string. Each call parses a new DOM and
			// replaces the window entry with it.
			String defaultPermissionsXML = (String) cache.get( key );
			if ( defaultPermissionsXML == null )
			{
				ObjectStore objectStore = ObjectFactory.getObjectStore(
						objectStoreID, getSession() );

				ClassDescription c = (ClassDescription) objectStore.getObject(
						TYPE_CLASSDESCRIPTION, classID );

				defaultPermissionsXML = c.getDefaultPermissionsXML();
				cache.put( key, defaultPermissionsXML );
			}
			o = getXMLDocument( defaultPermissionsXML, key );
		}

		return o;
	}

	public org.w3c.dom.Document getObjectPermissions( String objectStoreID,
			String objectID, int objectType, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );

		// The window key "objPerms" + store + object is the one that setObjectPermissions and the
		// doCheckinDocument overloads read their staged permissions from.
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "objPerms"
				+ objectStoreID + objectID );

		if ( o == null || refresh )
		{
			Object obj = null;

			// For TYPE_OBJECT_STORE the root folder's permissions stand in for the store, and
			// objectID is not checked.
			if ( objectType == TYPE_OBJECT_STORE )
			{
				obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getRootFolder();
			}
			else
			{
				checkParam( objectID );
				obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject(
						objectType, objectID );
			}

			String xml;

			switch ( objectType )
			{
				case TYPE_DOCUMENT:
				case TYPE_STORED_SEARCH:
				case TYPE_PUBLISH_TEMPLATE:
					{
						Document doc = (Document) obj;
						xml = doc.getPermissionsXML();
						break;
					}
				case TYPE_FOLDER:
				case TYPE_OBJECT_STORE:
					{
						Folder fldr = (Folder) obj;
						xml = fldr.getPermissionsXML();
						break;
					}

				case TYPE_CUSTOMOBJECT:
					{
						CustomObject co = (CustomObject) obj;
						xml = co.getPermissionsXML();
						break;
					}

				case TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
					{
						WorkflowSubscription wf = (WorkflowSubscription) obj;
						xml = wf.getPermissionsXML();
						break;
					}
				// A class description yields its default permissions, not an ACL of its own.
				case TYPE_CLASSDESCRIPTION:
					{
						ClassDescription c = (ClassDescription) obj;
						xml = c.getDefaultPermissionsXML();
						break;
					}

				case TYPE_SECURITY_POLICY:
					{
						SecurityPolicy sp = (SecurityPolicy) obj;
						xml = sp.getPermissionsXML();
						break;
					}
				case TYPE_LINK:
					{
						Link link = (Link) obj;
						xml = link.getPermissionsXML();
						break;
					}
				default:
					throw getInvalidParameterException();
			}

			o = getXMLDocument( xml, "objPerms" + objectStoreID + objectID );
		}

		return o;
	}

	public boolean setObjectPermissions( String objectStoreID,
			String objectID, int objectType ) throws Exception
	{
		checkParam( objectStoreID );

		// Check permissions
		objPerms = getPermissionsFromXML( "objPerms" + objectStoreID + objectID,
				false );

		Object obj = null;

		if ( objectType == TYPE_OBJECT_STORE )
		{
			obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getRootFolder();
		}
		else
		{
			checkParam( objectID );
			obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject(
					objectType, objectID );
		}

		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					// Only the Document branch checks the user's rights before writing. The other
					// branches write whenever permissions were staged.
					boolean canChangePermissions = getSecurityRight( objectStoreID,
							objectID, objectType, 262144L,
							"Permissions" );

					Document doc = (Document) obj;
					if ( objPerms != null && canChangePermissions )
					{
						doc.setPermissions( objPerms, "Permissions" );
					}
					break;
				}

			case TYPE_FOLDER:

			case TYPE_OBJECT_STORE:
				{
					Folder fldr = (Folder) obj;
					if ( objPerms != null )
					{
						fldr.setPermissions( objPerms );
					}
					break;
				}

			case TYPE_CUSTOMOBJECT:
				{
					CustomObject co = (CustomObject) obj;
					if ( objPerms != null )
					{
						co.setPermissions( objPerms );
					}
					break;
				}
			case TYPE_LINK:
				{
					Link link = (Link) obj;
					if ( objPerms != null )
					{
						link.setPermissions( objPerms );
					}
					break;
				}
			default:
				throw getInvalidParameterException();
		}
		return true;
	}

	/**
	 * Method getRealmsList returns a list of realms.
	 * 
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance representing list of realms.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getRealmsList( boolean refresh )
			throws Exception
	{
		// Two window entries are used. "RealmsList" holds the built XML, and "EntireNetworkRealms"
		// holds the realm collection, which is shared with findRealmUsers and findRealmGroups.
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "RealmsList" );

		if ( o == null || refresh )
		{
			// get realms
			Realms rs = (Realms) getWindowProperty( "EntireNetworkRealms" );
			if ( rs == null || refresh )
			{
				rs = ObjectFactory.getEntireNetwork( getSession() ).getRealms();
				setWindowProperty( "EntireNetworkRealms", rs, true );
			}

			if ( rs != null )
			{
				// get default realm
				Realm defaultRealm = ObjectFactory.getEntireNetwork(
						getSession() ).getUserRealm();

				Iterator it = rs.iterator();
				o = WcmAuthoringUtil.createRealmsXML();
				while ( it.hasNext() )
				{
					Realm r = (Realm) it.next();
					// A realm is flagged as the default when its id matches the user's realm,
					// compared case-insensitively.
					WcmAuthoringUtil.addRealmToList( o, r.getId(), r.getName(),
							defaultRealm.getId().equalsIgnoreCase( r.getId() ) );
				}
			}

			// Save the realm list
			setWindowProperty( "RealmsList", o, true );
		}
		return o;
	}

	/**
	 * Method getRealmGroups returns a list of groups for the specified realm.
	 * 
	 * @param realmId
	 *            - id of the realm we'd like to search in
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance representing list of realm groups.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getRealmGroups( String realmId, boolean refresh )
			throws Exception
	{
		checkParam( realmId );

		// Stored with setClassProperty, not as a window property.
		org.w3c.dom.Document o = (org.w3c.dom.Document) getClassProperty( "RealmGroups"
				+ realmId );
		if ( o == null || refresh )
		{
			// Get the group list
			o = findRealmGroups( realmId, "", PRINCIPAL_SEARCH_TYPE_NONE,
					PRINCIPAL_SEARCH_ATTR_NONE, PRINCIPAL_SEARCH_SORT_NONE, 0,
					refresh );

			if ( o != null )
			{
				// Remove the built-in groups
				WcmAuthoringUtil.removeBuildinGroupFromGroupList( o );

				// Add the AUTHENTICATED-USERS group
				WcmAuthoringUtil.addGroupToGroupList( o,
						"#AUTHENTICATED-USERS",
						"#AUTHENTICATED-USERS",
						"#AUTHENTICATED-USERS",
						"S-1-5-11" );

				// Sort group list
				Node groups = WcmAuthoringUtil.getGroupsNode( o );
				// Sorting runs after the pseudo-group is added, so it lands in display-name order
				// with the rest.
				if ( groups != null )
				{
					WcmXMLSorter sorter = new WcmXMLSorter();
					sorter.sortXML( groups, "dispname" );
				}

				setClassProperty( "RealmGroups" + realmId, o, true );
			}
		}
		return o;
	}

	/**
	 * Method getRealmUsers returns a list of users for the specified realm.
	 * 
	 * @param realmId
	 *            - id of the realm we'd like to search in
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance representing list of realm users.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getRealmUsers( String realmId, boolean refresh )
			throws Exception
	{
		checkParam( realmId );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getClassProperty( "RealmUsers"
				+ realmId );
		if ( o == null || refresh )
		{
			o = findRealmUsers( realmId, "", PRINCIPAL_SEARCH_TYPE_NONE,
					PRINCIPAL_SEARCH_ATTR_NONE, PRINCIPAL_SEARCH_SORT_NONE, 0,
					refresh );
			if ( o != null )
			{
				// Add #CREATOR-OWNER to the user list
				WcmAuthoringUtil.addUserToUserList( o,
						"#CREATOR-OWNER",
						"#CREATOR-OWNER", "#CREATOR-OWNER",
						"S-1-3-0" );

				// Sort user list
				Node users = WcmAuthoringUtil.getUsersNode( o );
				if ( users != null )
				{
					WcmXMLSorter sorter = new WcmXMLSorter();
					sorter.sortXML( users, "dispname" );
				}
			}

			setClassProperty( "RealmUsers" + realmId, o, true );
		}
		return o;
	}

	/**
	 * Method findRealmUsers returns a list of users for the specified realm.
	 * 
	 * @param realmId
	 *            - id of the realm we'd like to search in
	 * @param searchPattern
	 *            - pattern to use for the search
	 * @param searchType
	 *            - type of the search (substring, prefix, etc.)
	 * @param searchedAttribute
	 *            - attribute used in the search (shortname, disname,
	 *            uniquename)
	 * @param sortType
	 *            - type of the sort (ascending, descending, none)
	 * @param maxResults
	 *            - maximum results to be returned by the search
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance representing list of realm users.
	 * @throws Exception
	 */
	public org.w3c.dom.Document findRealmUsers( String realmId,
			String searchPattern, int searchType, int searchedAttribute,
			int sortType, int maxResults, boolean refresh ) throws Exception
	{
		checkParam( realmId );

		// reSort records that the server did not sort, either because the module flag was set or
		// because the server rejected the sort.
		boolean reSort = false;
		Realms rs = (Realms) getWindowProperty( "EntireNetworkRealms" );
		if ( rs == null || refresh )
		{
			rs = ObjectFactory.getEntireNetwork( getSession() ).getRealms();
			setWindowProperty( "EntireNetworkRealms", rs, true );
		}

		String usersXML = null;
		org.w3c.dom.Document o = null;
		if ( rs != null )
		{
			Iterator it = rs.iterator();
			while ( it.hasNext() )
			{
				Realm r = (Realm) it.next();
				// Realm ids are compared case-insensitively, and only the first matching realm is
				// searched. If no realm matches, the method returns null.
				if ( r.getId().equalsIgnoreCase( realmId ) )
				{
					try
					{
						int type = sortType;
						// Module-wide flag. Once any search hits an unsupported sort, every later
						// search on this module asks for no sort and sorts on the client.
						Object sortNotSupported = getModuleProperty( "sortNotSupported" );
						if ( sortNotSupported != null )
						{
							// if server does not support sort, use client sort.
							type = PRINCIPAL_SEARCH_SORT_NONE;
							reSort = true;
						}
						usersXML = r.findUsersXML( searchPattern, searchType, searchedAttribute, type, maxResults );
					}
					catch ( ContentEngineUnsupportedOperationException e )
					{
						// default search and then sort
						usersXML = r.findUsersXML( searchPattern, searchType,
								searchedAttribute, PRINCIPAL_SEARCH_SORT_NONE,
								maxResults );
						// The flag is remembered so later searches skip the failing server-side
						// sort.
						setModuleProperty( "sortNotSupported", "sortNotSupported" );
						reSort = true;
					}

					// A null key means the result is not cached as a window property.
					o = getXMLDocument( usersXML, null );
					break;
				}
			}
		}

		// sort if needed
		if ( o != null && sortType != PRINCIPAL_SEARCH_SORT_NONE )
		{
			// The pseudo-user is merged in, and the client-side sort applied, only when a sort was
			// requested.
			boolean matched = false;
			// Both the name and the pattern are lowercased with Locale.ENGLISH, so the match
			// ignores case and is not affected by locale-specific case rules.
			String granteeName = "#CREATOR-OWNER".toLowerCase( Locale.ENGLISH );
			// Prefix "#cre", suffix "owner" and contains "tor-o" all match. Exact and custom
			// searches never add the pseudo-user.
			switch ( searchType )
			{
				case PRINCIPAL_SEARCH_TYPE_PREFIX_MATCH:
					matched = granteeName.startsWith( searchPattern.toLowerCase( Locale.ENGLISH ) );
					break;
				case PRINCIPAL_SEARCH_TYPE_SUFFIX_MATCH:
					matched = granteeName.endsWith( searchPattern.toLowerCase( Locale.ENGLISH ) );
					break;
				case PRINCIPAL_SEARCH_TYPE_CONTAINS:
					matched = ( granteeName.indexOf( searchPattern.toLowerCase( Locale.ENGLISH ) ) ) > -1;
					break;
			}

			// Adding an entry forces a client sort, even when the server has already sorted its
			// own results.
			if ( matched )
			{
				WcmAuthoringUtil.addUserToUserList( o,
						"#CREATOR-OWNER",
						"#CREATOR-OWNER", "#CREATOR-OWNER",
						"S-1-3-0" );
				reSort = true;
			}

			if ( reSort )
			{
				Node users = WcmAuthoringUtil.getUsersNode( o );
				if ( users != null )
				{
					WcmXMLSorter sorter = new WcmXMLSorter();
					// A descending request flips the sorter. The display-name attribute sorts on
					// dispname, and every other attribute sorts on shortname.
					if ( sortType == PRINCIPAL_SEARCH_SORT_DESCENDING )
					{
						sorter.setSortOrder( false );
					}
					if ( searchedAttribute == PRINCIPAL_SEARCH_ATTR_DISPLAY_NAME )
					{
						sorter.sortXML( users, "dispname" );
					}
					else
					{
						sorter.sortXML( users, "shortname" );
					}
				}

				// Only the added pseudo-user can push the list past maxResults, so at most one
				// entry, the last after sorting, is removed. For example, with maxResults 50 and
				// 51 users the 51st is dropped.
				if ( matched )
				{
					// we must truncate the result set to maxResult size
					NodeList userNodeList = o.getElementsByTagName( "user" );
					int count = userNodeList.getLength();
					if ( count > maxResults )
					{
						Node lastUserNode = userNodeList.item( count - 1 );
						Node usersNode = lastUserNode.getParentNode();
						usersNode.removeChild( lastUserNode );
					}
				}
			}
		}
		return o;
	}

	/**
	 * Method findRealmGroups returns a list of groups for the specified realm.
	 * 
	 * @param realmId
	 *            - id of the realm we'd like to search in
	 * @param searchPattern
	 *            - pattern to use for the search
	 * @param searchType
	 *            - type of the search (substring, prefix, etc.)
	 * @param searchedAttribute
	 *            - attribute used in the search (shortname, disname,
	 *            uniquename)
	 * @param sortType
	 *            - type of the sort (ascending, descending, none)
	 * @param maxResults
	 *            - maximum results to be returned by the search
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance representing list of realm groups.
	 * @throws Exception
	 */
	public org.w3c.dom.Document findRealmGroups( String realmId,
			String searchPattern, int searchType, int searchedAttribute,
			int sortType, int maxResults, boolean refresh ) throws Exception
	{
		// Same flow as findRealmUsers, but for groups, with "#AUTHENTICATED-USERS" as the
		// pseudo-entry.
		checkParam( realmId );

		boolean reSort = false;
		Realms rs = (Realms) getWindowProperty( "EntireNetworkRealms" );
		if ( rs == null || refresh )
		{
			rs = ObjectFactory.getEntireNetwork( getSession() ).getRealms();
			setWindowProperty( "EntireNetworkRealms", rs, true );
		}

		String groupXML = null;
		org.w3c.dom.Document o = null;
		if ( rs != null )
		{
			Iterator it = rs.iterator();
			while ( it.hasNext() )
			{
				Realm r = (Realm) it.next();
				if ( r.getId().equalsIgnoreCase( realmId ) )
				{
					int type = sortType;
					// The module-wide flag is checked before the call, outside the try block.
					Object sortNotSupported = getModuleProperty( "sortNotSupported" );
					if ( sortNotSupported != null )
					{
						// if server does not support sort, use client sort.
						type = PRINCIPAL_SEARCH_SORT_NONE;
						reSort = true;
					}

					try
					{
						groupXML = r.findGroupsXML( searchPattern, searchType,
								searchedAttribute, type, maxResults );
					}
					catch ( ContentEngineUnsupportedOperationException e )
					{
						// The sort type is not supported. Retry with
						// PRINCIPAL_SEARCH_SORT_NONE and do a client side sort
						groupXML = r.findGroupsXML( searchPattern, searchType,
								searchedAttribute, PRINCIPAL_SEARCH_SORT_NONE,
								maxResults );
						setModuleProperty( "sortNotSupported", "sortNotSupported" );
						reSort = true;
					}

					o = getXMLDocument( groupXML, null );
					break;
				}
			}
		}

		// sort if needed
		if ( o != null && sortType != PRINCIPAL_SEARCH_SORT_NONE )
		{
			boolean matched = false;
			// The lowercasing uses Locale.ENGLISH on both sides, as in findRealmUsers.
			String granteeName = "#AUTHENTICATED-USERS".toLowerCase( Locale.ENGLISH );
			switch ( searchType )
			{
				case PRINCIPAL_SEARCH_TYPE_PREFIX_MATCH:
					matched = granteeName.startsWith( searchPattern.toLowerCase( Locale.ENGLISH ) );
					break;
				case PRINCIPAL_SEARCH_TYPE_SUFFIX_MATCH:
					matched = granteeName.endsWith( searchPattern.toLowerCase( Locale.ENGLISH ) );
					break;
				case PRINCIPAL_SEARCH_TYPE_CONTAINS:
					matched = ( granteeName.indexOf( searchPattern.toLowerCase( Locale.ENGLISH ) ) ) > -1;
					break;
			}

			if ( matched )
			{
				WcmAuthoringUtil.addGroupToGroupList( o,
						"#AUTHENTICATED-USERS",
						"#AUTHENTICATED-USERS",
						"#AUTHENTICATED-USERS",
						"S-1-5-11" );
				reSort = true;
			}

			if ( reSort )
			{
				Node groups = WcmAuthoringUtil.getGroupsNode( o );
				if ( groups != null )
				{
					WcmXMLSorter sorter = new WcmXMLSorter();
					if ( sortType == PRINCIPAL_SEARCH_SORT_DESCENDING )
					{
						sorter.setSortOrder( false );
					}
					if ( searchedAttribute == PRINCIPAL_SEARCH_ATTR_DISPLAY_NAME )
					{
						sorter.sortXML( groups, "dispname" );
					}
					else
					{
						sorter.sortXML( groups, "shortname" );
					}
				}

				// Only the added pseudo-group can exceed maxResults, so only the last sorted group
				// is removed.
				if ( matched )
				{
					// we must truncate the result set to maxResult size
					NodeList groupNodeList = o.getElementsByTagName( "group" );
					int count = groupNodeList.getLength();
					if ( count > maxResults )
					{
						Node lastGroupNode = groupNodeList.item( count - 1 );
						Node groupsNode = lastGroupNode.getParentNode();
						groupsNode.removeChild( lastGroupNode );
					}
				}
			}
		}
		return o;
	}

	/**
	 * Method mergeRealmUsers merges all users from all realms.
	 * 
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance representing list of realm users.
	 * @throws Exception
	 */
	public org.w3c.dom.Document mergeRealmUsers( boolean refresh )
			throws Exception
	{
		// The window key "RealmUsers" holds the merged list for all realms. getRealmUsers uses
		// "RealmUsers" + realm id at class level.
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "RealmUsers" );
		if ( o == null || refresh )
		{
			// The realms are read from the server here, not from the "EntireNetworkRealms" window
			// entry.
			Realms rs = ObjectFactory.getEntireNetwork( getSession() ).getRealms();

			Node users = null;
			if ( rs != null )
			{
				Iterator it = rs.iterator();
				while ( it.hasNext() )
				{
					try
					{
						Realm r = (Realm) it.next();

						if ( r != null )
						{
							// Get the user list
							org.w3c.dom.Document oUser = findRealmUsers(
									r.getId(), "", PRINCIPAL_SEARCH_TYPE_NONE,
									PRINCIPAL_SEARCH_ATTR_NONE,
									PRINCIPAL_SEARCH_SORT_NONE, 0, refresh );
							// The first realm's document becomes the merge target. Nodes from the
							// other realms' documents are imported, because DOM nodes cannot be
							// appended across documents without importNode.
							if ( o == null )
							{
								o = oUser;
								users = WcmAuthoringUtil.getUsersNode( oUser );
							}
							else
							{
								Node temp = WcmAuthoringUtil.getUsersNode( oUser );
								NodeList list = temp.getChildNodes();
								for ( int i = 0; i < list.getLength(); i++ )
								{
									users.appendChild( o.importNode(
											list.item( i ), true ) );
								}
							}
						}
					}
					catch ( Exception e )
					{
						// Skip over any exception
						System.out.println( e.getMessage() );
					}
				}
				// Sorted by name and cached only when at least one realm produced a list.
				if ( users != null )
				{
					WcmXMLSorter sorter = new WcmXMLSorter();
					sorter.sortXML( users, "name" );
					setWindowProperty( "RealmUsers", o, true );
				}
			}
		}
		return o;
	}

	/**
	 * Method mergeRealmGroups merges all groups from all realms.
	 * 
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance representing list of realm groups.
	 * @throws Exception
	 */
	public org.w3c.dom.Document mergeRealmGroups( boolean refresh )
			throws Exception
	{
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "RealmGroups" );
		if ( o == null || refresh )
		{
			// As in mergeRealmUsers, the realms come straight from the server and the first group
			// document is the merge target.
			Realms rs = ObjectFactory.getEntireNetwork( getSession() ).getRealms();

			Node groups = null;
			if ( rs != null )
			{
				Iterator it = rs.iterator();
				while ( it.hasNext() )
				{
					try
					{
						Realm r = (Realm) it.next();

						if ( r != null )
						{
							// Get the group list
							org.w3c.dom.Document oGroup = findRealmGroups(
									r.getId(), "", PRINCIPAL_SEARCH_TYPE_NONE,
									PRINCIPAL_SEARCH_ATTR_NONE,
									PRINCIPAL_SEARCH_SORT_NONE, 0, refresh );
							if ( o == null )
							{
								o = oGroup;
								groups = WcmAuthoringUtil.getGroupsNode( oGroup );
							}
							else
							{
								Node temp = WcmAuthoringUtil.getGroupsNode( oGroup );
								NodeList list = temp.getChildNodes();
								for ( int i = 0; i < list.getLength(); i++ )
								{
									groups.appendChild( o.importNode(
											list.item( i ), true ) );
								}
							}
						}
					}
					catch ( Exception e )
					{
						// Skip over any exception
						System.out.println( e.getMessage() );
					}
				}
				// Cached only when at least one realm returned groups.
				if ( groups != null )
				{
					WcmXMLSorter sorter = new WcmXMLSorter();
					sorter.sortXML( groups, "name" );
					setWindowProperty( "RealmGroups", o, true );
				}
			}
		}
		return o;
	}

	/**
	 * Method getActiveUserCheckedOutList returns a list of objects checked out
	 * for the current user in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param propIDs
	 *            - String array of property ids, may be null to include all
	 *            properties
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return XML containing checked out documents by current user.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getActiveUserCheckedOutList( String objectStoreID,
			String[] propIDs, boolean refresh ) throws Exception
	{
		return getActiveUserCheckedOutList( objectStoreID, propIDs, null,
				refresh );
	}

	/**
	 * Method getActiveUserCheckedOutList returns a list of objects checked out
	 * for the current user in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param propIDs
	 *            - String array of property ids, may be null to include all
	 *            properties
	 * @param mimeTypes
	 *            - string array of mime types
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return XML containing checked out documents by current user
	 * @throws Exception
	 */
	public org.w3c.dom.Document getActiveUserCheckedOutList( String objectStoreID,
			String[] propIDs, String[] mimeTypes, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );
		// The MIME types are joined with a trailing comma into the key. For example
		// {"text/plain","image/gif"} gives "checkedOutListtext/plain,image/gif,OS1". A different
		// order gives a different key.
		StringBuffer mimeTypesKey = new StringBuffer();
		if ( mimeTypes != null && mimeTypes.length != 0 )
		{
			for ( int i = 0; i < mimeTypes.length; i++ )
			{
				mimeTypesKey.append( mimeTypes[ i ] + "," );
			}
		}

		org.w3c.dom.Document doc = (org.w3c.dom.Document) getWindowProperty( "checkedOutList"
				+ mimeTypesKey + objectStoreID );

		if ( doc == null || refresh )
		{
			Session s = getSession();
			ObjectStore os = ObjectFactory.getObjectStore( objectStoreID, s );
			String xml = os.getCheckoutListXML( propIDs );

			doc = getXMLDocument( xml, "checkedOutList" + mimeTypesKey + objectStoreID );

			// Keep only the document nodes
			XPathUtil.removeNodes( doc, "//wcm:objectset/*[name() != 'document']", XPathUtil.WCM_NS );

			XMLFilter.filterDocumentsByMimeTypes( doc, mimeTypes );

			// Sort
			if ( sortDocumentProperty != null
					&& sortDocumentProperty.length() != 0 )
			{
				WcmXMLSorter sorter = new WcmXMLSorter();
				sorter.setDocumentNameProperty( sortDocumentProperty );
				sorter.sortXML( doc );
			}
		}

		return doc;
	}

	/**
	 * Method doCheckinDocument checks in a document to the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the ID of the document or version series
	 * @param objectType
	 *            - type identifier of the object
	 * @param documentContents
	 *            - transport input stream representing the document's contents.
	 * @param classID
	 *            - the ID of the class
	 * @param mimeType
	 *            - the mimeType of the document
	 * @param autoClassify
	 *            - true to auto classify, false to not do auto classification.
	 * @param minorVersion
	 *            - true = minor versions, false = major version.
	 * @return The ID of the major version document.
	 */
	public String doCheckinDocument( String objectStoreID, String objectID,
			int objectType, TransportInputStream documentContents,
			String classID, String mimeType, boolean autoClassify,
			boolean minorVersion ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		// Get persmissions
		objPerms = getPermissionsFromXML( "objPerms" + objectStoreID + objectID, false );

		// Get properties
		props = getPropertiesFromXML( "OutputXML" + objectStoreID + objectID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objectID );

		if ( document == null )
		{
			throw getInvalidParameterException();
		}

		// Set mime type of document content
		setMimeType( documentContents, mimeType );

		// Rights are read once and used for both branches below.
		boolean canChangePermissions = getSecurityRight( objectStoreID,
				objectID, objectType, 262144L,
				"Permissions" );

		// With a new class id, changeClass applies the properties and, if allowed, the permissions
		// in one call. Without one they are set separately.
		if ( classID != null && classID.length() > 0 )
		{
			document.changeClass( classID, props, canChangePermissions ? objPerms : null );
		}
		else
		{
			if ( props.size() > 0 )
			{
				document.setProperties( props );
			}

			if ( objPerms != null && canChangePermissions )
			{
				document.setPermissions( objPerms, "Permissions" );
			}
		}

		// The content is set on the reservation before checkin, and checkin commits it together
		// with the metadata.
		document.setContent( documentContents, false, false );
		document.checkin( autoClassify, minorVersion );

		clearCache( objectStoreID, objectID, 1, objectType, null );

		// Return
		return document.getId();
	}

	/**
	 * Method doCheckinDocument checks in a document to the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the ID of the document or version series
	 * @param objectType
	 *            - type identifier of the object
	 * @param properties
	 *            - org.w3c.dom.Document instance the property values
	 * @param permissions
	 *            - org.w3c.dom.Document instance containing the initial
	 *            permissions
	 * @param documentContents
	 *            - the TransportInputStream containing the contents of the file
	 * @param classID
	 *            - the ID of the class
	 * @param mimeType
	 *            - the mimeType of the document
	 * @param autoClassify
	 *            - true to auto classify, false to not do auto classification.
	 * @param minorVersion
	 *            - true = minor versions, false = major version.
	 * @return The ID of the major version document.
	 */
	public String doCheckinDocument( String objectStoreID, String objectID,
			int objectType, org.w3c.dom.Document properties,
			org.w3c.dom.Document permissions,
			TransportInputStream documentContents, String classID,
			String mimeType, boolean autoClassify, boolean minorVersion )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		// Get persmissions
		objPerms = null;
		props = null;

		if ( permissions != null )
		{
			NodeList permissionsNodeList = WcmAuthoringUtil.getPermissionsNodeList( permissions );

			if ( permissionsNodeList != null )
			{
				// replaceCreatorOwner is false, so a creator-owner entry keeps the
				// "#CREATOR-OWNER" grantee instead of the current user.
				objPerms = createPermissions( permissionsNodeList, false );
			}
		}

		// Get properties
		NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList( properties );
		if ( propertiesNodeList != null )
		{
			props = createProperties( objectStoreID, propertiesNodeList );
		}

		// A properties document with no property nodes is rejected before any server call.
		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objectID );

		if ( document == null )
		{
			throw getInvalidParameterException();
		}

		// Set mime type of document content
		setMimeType( documentContents, mimeType );

		boolean canChangePermissions = getSecurityRight( objectStoreID,
				objectID, objectType, 262144L,
				"Permissions" );

		if ( classID != null && classID.length() > 0 )
		{
			document.changeClass( classID, props, canChangePermissions ? objPerms : null );
		}
		else
		{
			if ( props.size() > 0 )
			{
				document.setProperties( props );
			}

			if ( objPerms != null && canChangePermissions )
			{
				document.setPermissions( objPerms, "Permissions" );
			}
		}

		document.setContent( documentContents, false, false );
		document.checkin( autoClassify, minorVersion );

		clearCache( objectStoreID, objectID, 1, objectType, null );
		// Return
		return document.getId();
	}

	/**
	 * Method doCheckinDocument checks in a document to the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the document or version series.
	 * @param properties
	 *            - org.w3c.dom.Document instance the property values
	 * @param permissions
	 *            - org.w3c.dom.Document instance containing the initial
	 *            permissions
	 * @param externalReference
	 *            - contents of a document as string.
	 * @param classID
	 *            - the ID of the class.
	 * @param mimeType
	 *            - the mimeType of the document
	 * @param minorVersion
	 *            - true = minor versions, false = major version.
	 * @return The ID of the major version document.
	 */
	public String doCheckinDocument( String objectStoreID, String objectID,
			org.w3c.dom.Document properties, org.w3c.dom.Document permissions,
			String externalReference, String classID, String mimeType,
			boolean minorVersion ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		// Get persmissions
		objPerms = null;
		props = null;

		if ( permissions != null )
		{
			NodeList permissionsNodeList = WcmAuthoringUtil.getPermissionsNodeList( permissions );

			if ( permissionsNodeList != null )
			{
				objPerms = createPermissions( permissionsNodeList, false );
			}
		}

		// Get properties
		NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList( properties );
		if ( propertiesNodeList != null )
		{
			props = createProperties( objectStoreID, propertiesNodeList );
		}

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		Session session = getSession();
		ObjectStore objectStore = ObjectFactory.getObjectStore(
				objectStoreID, session );
		Document document = (Document) objectStore.getObject(
				TYPE_DOCUMENT, objectID );

		// External references default to this MIME type when none is given. An empty string is
		// kept as-is.
		if ( mimeType == null )
		{
			mimeType = "application/x-filenet-external";
		}

		boolean canChangePermissions = getSecurityRight( objectStoreID,
				objectID, TYPE_DOCUMENT, 262144L,
				"Permissions" );

		if ( classID != null && classID.length() != 0 )
		{
			document.changeClass( classID, props, canChangePermissions ? objPerms : null );
		}
		else
		{
			if ( props.size() != 0 )
			{
				document.setProperties( props );
			}

			if ( objPerms != null && canChangePermissions )
			{
				document.setPermissions( objPerms, "Permissions" );
			}
		}

		// Without a reference, only the metadata is checked in, and autoClassify is always false
		// on this path.
		if ( externalReference != null && externalReference.length() != 0 )
		{
			document.setContentReference( externalReference, mimeType, 1 );
		}

		document.checkin( false, minorVersion );

		clearCache( objectStoreID, objectID, 1, TYPE_DOCUMENT, null );

		// Return
		return document.getId();
	}

	/**
	 * Method doCheckinDocument checks in a document to the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the document or version series.
	 * @param externalReference
	 *            - contents of a document as string.
	 * @param classID
	 *            - the ID of the class.
	 * @param mimeType
	 *            - the mimeType of the document
	 * @param minorVersion
	 *            - true = minor versions, false = major version.
	 * @return The ID of the major version document.
	 */
	public String doCheckinDocument( String objectStoreID, String objectID,
			String externalReference, String classID, String mimeType,
			boolean minorVersion ) throws Exception
	{
		// Both staged documents are read from the window. Missing permissions mean that none are
		// applied.
		org.w3c.dom.Document permissions = (org.w3c.dom.Document) getWindowProperty( "objPerms"
				+ objectStoreID + objectID );
		org.w3c.dom.Document properties = (org.w3c.dom.Document) getWindowProperty( "OutputXML"
				+ objectStoreID + objectID );

		return doCheckinDocument( objectStoreID, objectID, properties,
				permissions, externalReference, classID, mimeType,
				minorVersion );
	}

	/**
	 * Method saveDocument saves document contents in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the ID of the document or version series
	 * @param objectType
	 *            - type identifier of the object
	 * @param documentContents
	 *            - transport input stream representing the document's contents.
	 *            This must be a new stream created just for this call.
	 * @param mimeType
	 *            - the mimeType of the document
	 */
	public void saveDocument( String objectStoreID, String objectID,
			int objectType, TransportInputStream documentContents,
			String mimeType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objectID );

		// Check to see if the current document is checked out.
		Document reservation = document.getReservation();
		// Content can only be written to the reservation. A document with no reservation is
		// rejected.
		if ( reservation == null )
		{
			throw getInvalidParameterException();
		}
		else
		{
			// If contentsElements is greater than 0 use that else just use
			// 1
			int[] size = reservation.getContentElementObjectTypes();
			// The new content is appended after the existing elements, using 1-based numbering.
			// Two existing elements give element 3, and none gives element 1.
			if ( size != null && size.length > 0 )
			{
				documentContents.setContentElement( size.length + 1 );
			}
			else
			{
				documentContents.setContentElement( 1 );
			}
			setMimeType( documentContents, mimeType );
			reservation.setContent( documentContents, false, false );

			// The cache is cleared for the id that was passed in, not for the reservation.
			clearCache( objectStoreID, objectID, 1, objectType, null );
		}
	}

	/**
	 * Method saveDocument saves document contents in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the ID of the document or version series
	 * @param objectType
	 *            - type identifier of the object
	 * @param documentContents
	 *            - transport input stream representing the document's contents.
	 * @param mimeType
	 *            - the mimeType of the document
	 * @param offset
	 *            - the content element to set.
	 * @throws Exception
	 */
	public void saveDocument( String objectStoreID, String objectID,
			int objectType, TransportInputStream documentContents,
			String mimeType, int offset ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objectID );

		// Check to see if the current document is checked out.
		Document reservation = document.getReservation();
		if ( reservation == null )
		{
			throw getInvalidParameterException();
		}
		else
		{
			// Writes to the element numbered offset, using the same 1-based numbering as the
			// overload above.
			documentContents.setContentElement( offset );
			setMimeType( documentContents, mimeType );
			// finally set the content of the checked out document
			reservation.setContent( documentContents, false, false );

			clearCache( objectStoreID, objectID, 1, objectType, null );
		}
	}

	/**
	 * Method replaceDocument save existing document contents in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the document or version series.
	 * @param objectType
	 *            - type identifier of the object.
	 * @param index
	 *            - index of the file content to be replaced.
	 * @param documentContents
	 *            - transport input stream representing the document's contents.
	 *            This must be a new stream created just for this call.
	 * @param mimeType
	 *            - the mimeType of the document.
	 */
	public void replaceDocument( String objectStoreID, String objectID,
			int objectType, int index,
			TransportInputStream documentContents, String mimeType )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objectID );

		// Check to see if the current document is checked out.
		Document reservation = document.getReservation();
		if ( reservation == null )
		{
			throw getInvalidParameterException();
		}
		else
		{
			// index selects the element that is replaced on the reservation.
			documentContents.setContentElement( index );
			setMimeType( documentContents, mimeType );
			// finally set the content of the checked out document
			reservation.setContent( documentContents, false, false );

			clearCache( objectStoreID, objectID, 1, objectType, null );
		}
	}

	/**
	 * Method saveDocumentElement saves one content element of the checked out
	 * document in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the ID of the document or version series
	 * @param objectType
	 *            - type identifier of the object
	 * @param element
	 *            - the content element to set.
	 * @param documentContents
	 *            - transport input stream representing the element's contents.
	 * @param mimeType
	 *            - the mimeType of the document
	 */
	public void saveDocumentElement( String objectStoreID, String objectID,
			int objectType, int element, TransportInputStream documentContents,
			String mimeType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objectID );

		// Check to see if the current document is checked out.
		Document reservation = document.getReservation();
		if ( reservation == null )
		{
			throw getInvalidParameterException();
		}
		else
		{
			// element selects the element that is written on the reservation.
			documentContents.setContentElement( element );
			setMimeType( documentContents, mimeType );

			// finally set the content of the checked out document
			reservation.setContent( documentContents, false, false );

			clearCache( objectStoreID, objectID, 1, objectType, null );
		}
	}

	/**
	 * Method getDocumentElement gets document contents in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the ID of the document or version series
	 * @param objectType
	 *            - type identifier of the object
	 * @param element
	 *            - this defines which element is being requested.
	 * @return TransportInputStream representing the document element.
	 */
	public TransportInputStream getDocumentElement( String objectStoreID,
			String objectID, int objectType, int element ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objectID );

		TransportInputStream resultStream = null;
		// Any failure, such as an element number out of range, yields null instead of an
		// exception.
		try
		{
			// Get the requested content element
			resultStream = document.getContentElement( element );
		}
		catch ( Exception e )
		{
			// null is returned
		}

		return resultStream;
	}

	/**
	 * Method deleteDocumentElement deletes document contents in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the ID of the document or version series
	 * @param objectType
	 *            - type identifier of the object
	 * @param element
	 *            - element to remove, -1 removes all elements.
	 */
	public void deleteDocumentElement( String objectStoreID, String objectID,
			int objectType, int element ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objectID );

		// Check to see if the current document is checked out.
		Document reservation = document.getReservation();
		if ( reservation == null )
		{
			throw getInvalidParameterException();
		}
		else
		{
			int size = 0;
			// Only the delete-all path sets size, so a single-element delete never clears the MIME
			// type.
			if ( element == -1 )
			{
				// Deletes element 1 once for each element counted before the loop. For example,
				// three elements give three deletions of element 1.
				size = getDocumentContentCount( objectStoreID, objectID );
				for ( int i = 0; i < size; i++ )
				{
					reservation.deleteContentElement( 1 );
				}
			}
			else
			{
				reservation.deleteContentElement( element );
			}

			// When all elements were deleted, check how many are left.
			// If nothing is left then clear out the mime type on the
			// document.
			if ( size > 0 )
			{
				// Once no content is left, the MimeType property is cleared so the document does
				// not report a type it no longer has.
				int count = getDocumentContentCount( objectStoreID, objectID );
				if ( count == 0 )
				{
					setProperty( objectStoreID, objectID, TYPE_DOCUMENT, "MimeType", null );
				}
			}

			clearCache( objectStoreID, objectID, 1, objectType, null );
		}
	}

	/**
	 * Method addDocument adds document contents in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param folderID
	 *            - the ID of the parent folder
	 * @param classID
	 *            - the ID of the document class.
	 * @param documentContents
	 *            - the TransportInputStream containing the contents of the file
	 * @param mimeType
	 *            - the mimeType of the document
	 * @param autoClassify
	 *            - boolean keyword to enable auto classification
	 * @param minorVersion
	 *            - true for minor versions, false for major version
	 * @return The ID of the document added to the repository.
	 */
	public String addDocument( String objectStoreID, String folderID,
			String classID, TransportInputStream documentContents,
			String mimeType, boolean autoClassify, boolean minorVersion )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classID );

		// Check parms first
		objPerms = getPermissionsFromXML( "objPerms" + objectStoreID + classID,
				true );

		// Properties come from the unkeyed "OutputXML" document, since the new object has no id
		// yet.
		props = getPropertiesFromXML( "OutputXML" );

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).createObject( classID, props, objPerms );

		setMimeType( documentContents, mimeType );

		// finally set the content of the document
		document.setContent( documentContents, false, false );

		// A null or empty folder id leaves the document unfiled.
		if ( folderID != null && folderID.length() > 0 )
		{
			Folder folder = (Folder) ObjectFactory.getObjectStore(
					objectStoreID, getSession() ).getObject( TYPE_FOLDER, folderID );
			if ( folder != null )
			{
				// Filing happens before checkin, so both take effect together.
				document.file( folder, true );
			}
		}

		document.checkin( autoClassify, minorVersion );
		// Return
		String[] parentID = new String[ 1 ];
		// Passing the parent array makes clearCache skip its own folder lookup.
		parentID[ 0 ] = folderID;
		clearCache( objectStoreID, document.getId(), 1, TYPE_DOCUMENT, parentID );

		return document.getId();
	}

	/**
	 * This method adds a document in the repository.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param folderID
	 *            - the ID of the parent folder
	 * @param classID
	 *            - the ID of the document class.
	 * @param properties
	 *            - org.w3c.dom.Document instance the property values
	 * @param permissions
	 *            - org.w3c.dom.Document instance containing the initial
	 *            permissions
	 * @param documentContents
	 *            - the TransportInputStream containing the contents of the file
	 * @param mimeType
	 *            - the mimeType of the document
	 * @param autoClassify
	 *            - boolean keyword to enable auto classification
	 * @param minorVersion
	 *            - true for minor versions, false for major version
	 * @return The ID of the document added to the repository
	 */
	public String addDocument( String objectStoreID, String folderID,
			String classID, org.w3c.dom.Document properties,
			org.w3c.dom.Document permissions,
			TransportInputStream documentContents, String mimeType,
			boolean autoClassify, boolean minorVersion ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classID );

		// Check parms first
		objPerms = null;
		props = null;
		if ( permissions != null )
		{
			NodeList permissionsNodeList = WcmAuthoringUtil.getPermissionsNodeList( permissions );
			if ( permissionsNodeList != null )
			{
				objPerms = createPermissions( permissionsNodeList, true );
			}
		}

		NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList( properties );
		if ( propertiesNodeList != null )
		{
			props = createProperties( objectStoreID, propertiesNodeList );
		}

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).createObject( classID, props, objPerms );

		setMimeType( documentContents, mimeType );

		// finally set the content of the document
		document.setContent( documentContents, false, false );

		if ( folderID != null && folderID.length() > 0 )
		{
			Folder folder = (Folder) ObjectFactory.getObjectStore(
					objectStoreID, getSession() ).getObject( TYPE_FOLDER, folderID );
			if ( folder != null )
			{
				WcmBootstrapPrefs bootstrap = WcmConfiguration.getBootstrapPrefs();

				// When the bootstrap preference is on, the containment name is derived from the
				// document name and the file name (see getContainmentName).
				if ( bootstrap.getSetContainmentNameOnAdd() )
				{
					String fileName = documentContents.getFilename();
					String containmentName = getContainmentName( document, fileName );
					document.file( folder, true, containmentName );
				}
				else
				{
					document.file( folder, true );
				}
			}
		}
		try
		{
			// If checkin fails, the new document is deleted before the exception is rethrown, so a
			// failed add leaves no uncommitted object behind.
			document.checkin( autoClassify, minorVersion );
		}
		catch ( Exception e )
		{
			if ( document != null )
			{
				document.delete();
			}
			throw e;
		}
		// Return
		String[] parentID = new String[ 1 ];
		parentID[ 0 ] = folderID;
		clearCache( objectStoreID, document.getId(), 1, TYPE_DOCUMENT, parentID );

		return document.getId();
	}

	/**
	 * Derives a folder containment name. Name "Report" with file "C:\tmp\report.pdf" gives
	 * "Report.pdf". "Report.PDF" with "x.pdf" stays "Report.PDF". "Report.doc" with "x.pdf" gives
	 * "Report.doc.pdf". An empty name gives the bare file name, which is also written to
	 * DocumentTitle.
	 */
	private String getContainmentName( Document document, String fileName )
			throws Exception
	{
		String containmentName = "";
		String documentName = stripIllegalCharacters( document.getPropertyStringValue( "Name" ) );

		if ( fileName == null || fileName.length() == 0 )
		{
			// Falls back to the document's own file name. Any failure yields an empty file name.
			try
			{
				fileName = document.getFilename();
			}
			catch ( Exception e )
			{
				fileName = "";
			}
		}

		// Remove everything before the last slash.
		int pos = fileName.lastIndexOf( "\\" );
		// A slash is searched for only when there is no backslash. So "a/b\c.txt" gives "c.txt",
		// but "a\b/c.txt" gives "b/c.txt".
		if ( pos == -1 )
		{
			pos = fileName.lastIndexOf( "/" );
		}
		if ( pos != -1 )
		{
			fileName = fileName.substring( pos + 1 );
		}

		// Strip off the extension from the document name and file name.
		// If the extensions don't match add them together and set the
		// result
		// to
		// the containment name.
		String nameExtension = "";
		String fileExtension = "";
		// The name can be empty after stripping, for example when Name is "???".
		if ( documentName.equals( "" ) )
		{
			containmentName = fileName;
			Property documentTitleProperty = ObjectFactory.getProperty( "DocumentTitle" );
			// Side effect: DocumentTitle is set on the document to the file name.
			documentTitleProperty.setValue( fileName );
			Properties props = ObjectFactory.getProperties();
			props.add( documentTitleProperty );
			document.setProperties( props );
		}
		else
		{
			containmentName = documentName;
			// Extensions include the dot and are taken from the last dot.
			if ( documentName.lastIndexOf( "." ) > -1 )
			{
				nameExtension = documentName.substring( documentName.lastIndexOf( "." ) );
			}
			if ( fileName.lastIndexOf( "." ) > -1 )
			{
				fileExtension = fileName.substring( fileName.lastIndexOf( "." ) );
			}
			// The file extension is added when the name has none or a different one, compared
			// ignoring case.
			if ( nameExtension.equals( "" )
					|| ( !nameExtension.equalsIgnoreCase( fileExtension ) ) )
			{
				containmentName = containmentName + fileExtension;
			}
		}
		return containmentName;
	}

	/**
	 * Removes \ / : * ? " < > |. For example "a/b:c?" becomes "abc".
	 */
	private String stripIllegalCharacters( String name )
	{
		String illegalCharacters = "\\/:*?\"<>|";
		StringBuffer buffer = new StringBuffer( name );

		// Walks backwards so that each deletion does not shift the characters not yet visited.
		for ( int i = buffer.length() - 1; i >= 0; i-- )
		{
			char c = buffer.charAt( i );
			if ( illegalCharacters.indexOf( c ) != -1 )
			{
				buffer.deleteCharAt( i );
			}
		}

		return buffer.toString();
	}

	/**
	 * This method adds a document passed in as a String.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param folderID
	 *            - the ID of the parent folder
	 * @param classID
	 *            - the ID of the document class.
	 * @param externalReference
	 *            - the document contents string
	 * @param minorVersion
	 *            - true for minor versions, false for major version
	 * @return The ID of the document added to the repository
	 */
	public String addDocument( String objectStoreID, String folderID,
			String classID, String externalReference, boolean minorVersion )
			throws Exception
	{
		// A null MIME type is replaced by the external-reference default further down.
		return addDocument( objectStoreID, folderID, classID, externalReference,
				null, minorVersion );
	}

	/**
	 * This method adds a document passed in as a String.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param folderID
	 *            - the ID of the parent folder.
	 * @param classID
	 *            - the ID of the document class.
	 * @param properties
	 *            - org.w3c.dom.Document instance the property values.
	 * @param permissions
	 *            - org.w3c.dom.Document instance containing the initial
	 *            permissions.
	 * @param externalReference
	 *            - String representing the document contents.
	 * @param mimeType
	 *            - the mimeType of the document.
	 * @param minorVersion
	 *            - true for minor versions, false for major version.
	 * @return The ID of the document added to the repository.
	 */
	public String addDocument( String objectStoreID, String folderID,
			String classID, org.w3c.dom.Document properties,
			org.w3c.dom.Document permissions, String externalReference,
			String mimeType, boolean minorVersion ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classID );

		// Check parms first
		objPerms = null;
		props = null;
		if ( permissions != null )
		{
			NodeList permissionsNodeList = WcmAuthoringUtil.getPermissionsNodeList( permissions );
			if ( permissionsNodeList != null )
			{
				objPerms = createPermissions( permissionsNodeList, true );
			}
		}

		NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList( properties );
		if ( propertiesNodeList != null )
		{
			props = createProperties( objectStoreID, propertiesNodeList );
		}

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		if ( mimeType == null )
		{
			mimeType = "application/x-filenet-external";
		}

		Session session = getSession();
		ObjectStore os = ObjectFactory.getObjectStore( objectStoreID, session );

		Document document = (Document) os.createObject( classID, props, objPerms );

		if ( externalReference != null && externalReference.length() > 0 )
		{
			document.setContentReference( externalReference, mimeType, 1 );
		}

		if ( folderID != null && folderID.length() > 0 )
		{
			Folder folder = (Folder) os.getObject( TYPE_FOLDER, folderID );

			document.file( folder, true );
		}

		document.checkin( false, minorVersion );

		// Return
		String[] parentID = new String[ 1 ];
		parentID[ 0 ] = folderID;
		clearCache( objectStoreID, document.getId(), 1, TYPE_DOCUMENT, parentID );

		return document.getId();
	}

	/**
	 * This method adds a document passed in as a String.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param folderID
	 *            - the ID of the parent folder.
	 * @param classID
	 *            - the ID of the document class.
	 * @param externalReference
	 *            - String representing the document contents.
	 * @param mimeType
	 *            - the mimeType of the document.
	 * @param minorVersion
	 *            - true for minor versions, false for major version.
	 * @return The ID of the document added to the repository.
	 */
	public String addDocument( String objectStoreID, String folderID,
			String classID, String externalReference, String mimeType,
			boolean minorVersion ) throws Exception
	{
		// Permissions are keyed by class, as for a new object, and the properties come from the
		// unkeyed "OutputXML" document.
		org.w3c.dom.Document permissions = (org.w3c.dom.Document) getWindowProperty( "objPerms"
				+ objectStoreID + classID );
		org.w3c.dom.Document properties = (org.w3c.dom.Document) getWindowProperty( "OutputXML" );

		return addDocument( objectStoreID, folderID, classID, properties,
				permissions, externalReference, mimeType, minorVersion );
	}

	/**
	 * Method doDownloadDocument returns the document's TransportInputStream
	 * representation which lets you pull data from an input stream.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @return TransportInputSTream object representing the document's contents.
	 * @throws Exception
	 */
	public TransportInputStream doDownloadDocument( String objectStoreID,
			String documentID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT, documentID );

		if ( document != null )
		{
			return document.getContent();
		}

		return null;
	}

	/**
	 * Method demoteVersion moves a document to the successor version in a
	 * version series.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @throws Exception
	 */
	public void demoteVersion( String objectStoreID, String documentID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT, documentID );

		if ( document == null )
		{
			throw getInvalidParameterException();
		}

		document.demoteVersion();

		// The version's cached parents are cleared after the state change.
		clearCache( objectStoreID, documentID, 1, TYPE_DOCUMENT, null );
	}

	/**
	 * Method promoteVersion moves a document to the predecessor version in a
	 * version series.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @throws Exception
	 */
	public void promoteVersion( String objectStoreID, String documentID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT, documentID );

		if ( document == null )
		{
			throw getInvalidParameterException();
		}

		document.promoteVersion();

		clearCache( objectStoreID, documentID, 1, TYPE_DOCUMENT, null );
	}

	/**
	 * Method doCheckoutDocument reserves a document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the document or version series.
	 * @param objectType
	 *            - specifies type of the object to be checked out.
	 * @return The ID of the checked out document.
	 * @throws Exception
	 */
	public String doCheckoutDocument( String objectStoreID, String objectID,
			int objectType ) throws Exception
	{
		// Uses the default reservation type.
		return doCheckoutDocument( objectStoreID, objectID, objectType,
				RESERVATION_TYPE_DEFAULT );
	}

	/**
	 * Method doCheckoutDocument reserves a document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the document or document link
	 * @param objectType
	 *            - type identifier of the object
	 * @param reservationType
	 *            - type of reservation. See RESERVATION_TYPE_.. constants.
	 * @return The ID of the checked out document.
	 * @throws Exception
	 */
	public String doCheckoutDocument( String objectStoreID, String objectID,
			int objectType, int reservationType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		// Only Document-backed types can be checked out. Any other type falls through to the
		// exception.
		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					Document document = (Document) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );

					if ( document != null )
					{
						// The returned id is the new reservation's, not the id that was passed in.
						Document newDocument = document.checkout( reservationType );
						clearCache( objectStoreID, objectID, 1, objectType, null );
						return newDocument.getId();
					}

					return null;
				}
		}

		throw getInvalidParameterException();
	}

	/**
	 * Method doCheckoutDocument reserves a document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param vsID
	 *            - the ID of the version series.
	 * @param propIDs
	 *            - full specification of which property values get synchronized.
	 *            If a property is not included in this parameter,
	 *            synchronization of it is ignored.
	 * @return HashTable of property values for default versions.
	 * @throws Exception
	 */
	public Map doCheckoutDocument( String objectStoreID, String vsID,
			String[] propIDs ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( vsID );

		VersionSeries vs = (VersionSeries) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_VERSIONSERIES, vsID );

		if ( vs != null )
		{
			// Always checks out the series' current version.
			Document obj = vs.getCurrentVersion();
			obj.checkout();

			clearCache( objectStoreID, obj.getId(), 1, obj.getObjectType(), null );

			// The properties are read from the checked-out version and stored in the props field.
			props = obj.getProperties( propIDs );

			if ( props != null )
			{
				Hashtable ht = new Hashtable();
				Iterator it = props.iterator();

				while ( it.hasNext() )
				{
					Property prop = (Property) it.next();
					String name = prop.getName();
					Object value = prop.getValue();

					// Entries with a null name or value are skipped, because Hashtable rejects
					// null keys and values.
					if ( name != null && value != null )
					{
						ht.put( name, value );
					}
				}

				return ht;
			}
		}

		return null;
	}

	/**
	 * Method doCopyToAnotherFolder copies a document to a folder.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param folderID
	 *            - the ID of the folder
	 * @param objID
	 *            - the ID of the object to copy to the folder
	 * @param objectType
	 *            - type identifier of the object
	 * @return true.
	 */
	public boolean doCopyToAnotherFolder( String objectStoreID,
			String folderID, String objID, int objectType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objID );
		checkParam( folderID );

		Folder folder = (Folder) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_FOLDER, folderID );
		ContainableObject object = (ContainableObject) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objID );

		String containmentName = "";
		// A containment name is computed only for documents, and only when the preference is on.
		// An empty name files the object with the plain call.
		if ( object.getObjectType() == TYPE_DOCUMENT )
		{
			WcmBootstrapPrefs bootstrap = WcmConfiguration.getBootstrapPrefs();

			if ( bootstrap.getSetContainmentNameOnAdd() )
			{
				containmentName = getContainmentName( (Document) object, null );
			}
		}
		if ( containmentName.length() > 0 )
		{
			object.file( folder, true, containmentName );
		}
		else
		{
			object.file( folder, true );
		}

		String[] filedFolder = new String[ 1 ];
		filedFolder[ 0 ] = folderID;
		// Only the target folder's listing is cleared.
		clearCache( objectStoreID, objID, 1, objectType, filedFolder );

		return true;
	}

	/**
	 * Method doUnfileObject removes the object from a folder.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param folderID
	 *            - the ID of the folder.
	 * @param objID
	 *            - the ID of the object to unfile from the folder.
	 * @param objectType
	 *            - type identifier of the object.
	 * @return true.
	 */
	public boolean doUnfileObject( String objectStoreID, String folderID,
			String objID, int objectType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objID );
		checkParam( folderID );

		Folder folder = (Folder) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_FOLDER, folderID );
		ContainableObject object = (ContainableObject) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( objectType, objID );

		object.unfile( folder );

		String[] filedFolder = new String[ 1 ];
		filedFolder[ 0 ] = folderID;
		clearCache( objectStoreID, objID, 1, objectType, filedFolder );

		return true;
	}

	/**
	 * Method doMoveObject moves a document or folder to another folder.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objID
	 *            - the ID of the document or folder to move to the folder.
	 * @param objectType
	 *            - type identifier of the object.
	 * @param sourceFolderID
	 *            - the ID of the source folder.
	 * @param destinationFolderID
	 *            - the ID of the destination folder.
	 */
	public void doMoveObject( String objectStoreID, String objID,
			int objectType, String sourceFolderID, String destinationFolderID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objID );
		checkParam( sourceFolderID );

		// Moving to the same folder does nothing. A null or empty destination means the root
		// folder.
		if ( !sourceFolderID.equals( destinationFolderID ) )
		{
			// Get session

			Session s = getSession();
			ObjectStore os = ObjectFactory.getObjectStore( objectStoreID, s );

			// Get folders
			Folder sourceFolder = (Folder) os.getObject( TYPE_FOLDER, sourceFolderID );
			Folder destinationFolder;
			if ( destinationFolderID != null
					&& destinationFolderID.length() > 0 )
			{
				destinationFolder = (Folder) os.getObject( TYPE_FOLDER, destinationFolderID );
			}
			else
			{
				destinationFolder = os.getRootFolder();
			}

			// check permissions
			int sourceMask = sourceFolder.getAccessMask();
			int destinationMask = destinationFolder.getAccessMask();

			// Both rights are checked before anything changes, so a refused move leaves the object
			// where it was.
			if ( ( sourceMask & Permission.RIGHT_UNLINK ) == 0 )
			{
				Locale locale = getController().getClientLocale();
				throw new WcmException( locale,
						"toolkit.WcmAuthoringDataProvider.moveUnfileError",
						"You do not have the permissions to unfile from the selected folder" );
			}

			if ( ( destinationMask & Permission.RIGHT_LINK ) == 0 )
			{
				Locale locale = getController().getClientLocale();
				throw new WcmException( locale,
						"toolkit.WcmAuthoringDataProvider.moveFileError",
						"You do not have the permissions to file in the selected folder" );
			}

			// Get object
			ContainableObject object = (ContainableObject) os.getObject( objectType, objID );

			// File to destination
			String containmentName = "";
			if ( object.getObjectType() == TYPE_DOCUMENT )
			{
				WcmBootstrapPrefs bootstrap = WcmConfiguration.getBootstrapPrefs();

				if ( bootstrap.getSetContainmentNameOnAdd() )
				{
					containmentName = getContainmentName( (Document) object, null );
				}
			}
			if ( containmentName.length() > 0 )
			{
				// The object is filed into the destination before it is unfiled from the source,
				// so it is never left without a folder if the second step fails.
				object.file( destinationFolder, true, containmentName );
			}
			else
			{
				object.file( destinationFolder, true );
			}

			// Unfile from source
			object.unfile( sourceFolder );

			// Both the destination's and the source's cached listings are cleared.
			String[] filedFolder = new String[ 2 ];
			filedFolder[ 0 ] = destinationFolder.getId();
			filedFolder[ 1 ] = sourceFolder.getId();
			clearCache( objectStoreID, objID, 1, objectType, filedFolder );
		}
	}

	/**
	 * This method move the folder present in current directory to some folder
	 * based on FolderId passed in as parameter.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objID
	 *            - the ID of the folder that want to move from current directory
	 * @param destinationFolderID
	 *            - destination folderId, to which we want to move the folder.
	 */
	public void doMoveFolder( String objectStoreID, String objID,
			String destinationFolderID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objID );

		// Get session
		Session s = getSession();
		ObjectStore os = ObjectFactory.getObjectStore( objectStoreID, s );

		// Get folders
		Folder folder = (Folder) os.getObject( TYPE_FOLDER, objID );
		Folder destinationFolder;
		if ( destinationFolderID != null && destinationFolderID.length() > 0 )
		{
			destinationFolder = (Folder) os.getObject( TYPE_FOLDER, destinationFolderID );
		}
		else
		{
			destinationFolder = os.getRootFolder();
		}

		// The old parent's id is captured before the move, while getParentFolder still returns the
		// old parent.
		String[] filedFolder = new String[ 2 ];
		filedFolder[ 0 ] = destinationFolder.getId();
		filedFolder[ 1 ] = folder.getParentFolder().getId();
		// Pass destination loation to move folder
		folder.move( destinationFolder );
		clearCache( objectStoreID, objID, 1, TYPE_FOLDER, filedFolder );
	}

	/**
	 * Method getCurrentPublishingDocument returns a list of XML for the current
	 * publishing document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @param propIDs
	 *            - String array of property ids, may be null to include all
	 *            properties
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return org.w3c.dom.Document instance.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getCurrentPublishingDocument(
			String objectStoreID, String documentID, String[] propIDs,
			boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "docPublished"
				+ objectStoreID + documentID );

		if ( o == null || refresh )
		{
			Document document = (Document) ObjectFactory.getObjectStore(
					objectStoreID, getSession() ).getObject( TYPE_DOCUMENT, documentID );

			// Filters for one publication per target and passes an empty MIME type list.
			o = getXMLDocument( document.getPublicationsXML( PublicationFilter.uniqueTarget, new MimeTypes(), propIDs ),
					"docPublished" + objectStoreID + documentID );
		}

		return o;
	}

	/**
	 * Method getPublishingTemplate returns a list of publishing templates for
	 * the document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @param propIDs
	 *            - String array of property ids, may be null to include all
	 *            properties
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document instance for the specified sub class of a document.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getPublishingTemplate( String objectStoreID,
			String documentID, String[] propIDs, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "publishTemplate"
				+ objectStoreID + documentID );

		if ( o == null || refresh )
		{
			Document document = (Document) ObjectFactory.getObjectStore(
					objectStoreID, getSession() ).getObject( TYPE_DOCUMENT,
					documentID );

			o = getXMLDocument( document.getPublishTemplatesXML(
					new MimeTypes(), propIDs ), "publishTemplate"
					+ objectStoreID + documentID );
		}
		return o;
	}

	/**
	 * Method setPublishingTemplate publishes a document using the specified
	 * publishing template.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @param templateID
	 *            - the ID of the publishing template.
	 * @param name
	 *            - the name passed to the publish request.
	 * @return true if a publish request was created.
	 * @throws Exception
	 */
	public boolean setPublishingTemplate( String objectStoreID,
			String documentID, String templateID, String name )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );
		checkParam( templateID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT,
				documentID );

		// The intermediate Object cast lets the compiler accept a cast between the static types
		// involved.
		PublishTemplate pt = (PublishTemplate) (Object) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_PUBLISH_TEMPLATE,
				templateID );

		if ( pt != null && document != null )
		{
			try
			{
				PublishRequest pr = document.publish( pt, name );
				return pr != null;
			}
			catch ( Exception e )
			{
				// Check if this is a missing folder exception and throw
				// our own exception if it is.
				String message = e.getMessage();
				// A missing destination folder is recognised only by the server's message text.
				// Every other failure is rethrown unchanged.
				if ( message.indexOf( "Requested item not found" ) > 0 )
				{
					throw new WcmException(
							"server.WcmAuthoringDataProvider.folderNotFound",
							"The destination folder specified in the publishing template no longer exisits" );
				}
				throw e;
			}
		}
		return false;
	}

	/**
	 * Method doRepublish republishes the source document to the publish
	 * document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param sourceDocID
	 *            - the ID of the source document.
	 * @param publishDocID
	 *            - the ID of the publish document.
	 * @param name
	 *            - the name passed to the republish request.
	 * @return boolean true if successful or false for an error.
	 * @throws Exception
	 */
	public boolean doRepublish( String objectStoreID, String sourceDocID,
			String publishDocID, String name ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( sourceDocID );
		checkParam( publishDocID );

		Document sourceDoc = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT,
				sourceDocID );

		Document publishDoc = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT,
				publishDocID );

		if ( sourceDoc != null && publishDoc != null )
		{
			PublishRequest pr = sourceDoc.republish( publishDoc, name );
			return pr != null;
		}

		return false;
	}

	/**
	 * Method getPropertyChoiceList returns a list choices for a property ID.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param cvlValueID
	 *            - ID of the choice list.
	 * @param depth
	 *            - depth of returned choices.
	 * @param refresh
	 *            - true - get from server and add to the local cache, false -
	 *            get from the local cache
	 * @return Document instance that represents choice list.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getPropertyChoiceList( String objectStoreID,
			String cvlValueID, int depth, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( cvlValueID );
		// Cached at class level per store and choice list id.
		org.w3c.dom.Document o = (org.w3c.dom.Document) getClassProperty( "propChoiceList"
				+ objectStoreID + cvlValueID );

		if ( o == null || refresh )
		{
			ObjectStore os = ObjectFactory.getObjectStore( objectStoreID,
					getSession() );

			// The API takes a list of choice list ids, and only one is requested here.
			Vector vec = new Vector();
			vec.add( cvlValueID );
			o = getXMLDocumentByClass( os.getChoiceListsXML( vec, depth ),
					"propChoiceList" + objectStoreID + cvlValueID );
		}

		return o;
	}

	/**
	 * Method addFolder creates a new folder.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param parentFolderID
	 *            - the ID of the parent folder.
	 * @param folderName
	 *            - the name of the folder.
	 * @param classID
	 *            - the ID of the folder class.
	 * @return the ID of the added folder, null if a new folder cannot be
	 *         created.
	 * @throws Exception
	 */
	public String addFolder( String objectStoreID, String parentFolderID,
			String folderName, String classID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( folderName );
		checkParam( classID );

		// Check parms first
		objPerms = getPermissionsFromXML( "objPerms" + objectStoreID + classID,
				true );
		props = getPropertiesFromXML( "OutputXML" );

		Folder folder;

		// A null or empty parent id creates the folder under the root.
		if ( parentFolderID != null && parentFolderID.length() != 0 )
		{
			folder = (Folder) ObjectFactory.getObjectStore( objectStoreID,
					getSession() ).getObject( TYPE_FOLDER, parentFolderID );
		}
		else
		{
			folder = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getRootFolder();
		}

		if ( folder != null )
		{
			// Add sub folder
			try
			{
				Folder newFolder = folder.addSubFolder( folderName, classID,
						props, objPerms );

				String[] parentID = null;
				// With no parent id given, clearCache looks up the new folder's parent itself.
				if ( parentFolderID != null )
				{
					parentID = new String[ 1 ];
					parentID[ 0 ] = parentFolderID;
				}

				clearCache( objectStoreID, newFolder.getId(), 1, TYPE_FOLDER, parentID );
				return newFolder.getId();
			}
			catch ( RemoteServerException e )
			{
				// A uniqueness fault becomes a localized duplicate-name message. Every other
				// server fault is rethrown.
				if ( e.getFaultCode() == UNIQUENESS_REQUIRED )
				{
					Locale locale = getController().getClientLocale();
					throw new WcmException(
							locale,
							"server.WcmAuthoringDataProvider.DupplicatedFolderName",
							"Duplicated folder name." );
				}
				throw e;
			}
		}

		return null;
	}

	/**
	 * Method addCustomObject creates a new custom object.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param folderID
	 *            - the ID of the parent folder.
	 * @param classID
	 *            - the ID of (custom) object class.
	 * @return the ID of the custom object, null if the object cannot be
	 *         created.
	 * @throws Exception
	 */
	public String addCustomObject( String objectStoreID, String folderID,
			String classID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classID );

		// Check parms first
		objPerms = getPermissionsFromXML( "objPerms" + objectStoreID + classID,
				true );
		props = getPropertiesFromXML( "OutputXML" );

		// The object is created without permissions; staged permissions are applied after filing.
		CustomObject co = (CustomObject) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).createObject( classID, props, null );

		// A null folder id skips both filing and the cache clear. An id that resolves to no folder
		// still clears the cache.
		if ( folderID != null )
		{
			Folder folder = (Folder) ObjectFactory.getObjectStore(
					objectStoreID, getSession() ).getObject( TYPE_FOLDER, folderID );
			if ( folder != null )
			{
				co.file( folder, true );
			}

			String[] parentID = new String[ 1 ];
			parentID[ 0 ] = folderID;
			clearCache( objectStoreID, co.getId(), 1, TYPE_CUSTOMOBJECT, parentID );
		}

		if ( objPerms != null )
		{
			co.setPermissions( objPerms, "Permissions" );
		}

		return co.getId();
	}

	/**
	 * Method addCustomObject creates a new custom object.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param folderID
	 *            - the ID of the parent folder.
	 * @param classID
	 *            - the ID of the custom object class.
	 * @param properties
	 *            - org.w3c.dom.Document instance the property values.
	 * @param permissions
	 *            - org.w3c.dom.Document instance containing the initial
	 *            permissions.
	 * @return the ID of the custom object.
	 * @throws Exception
	 */
	public String addCustomObject( String objectStoreID, String folderID,
			String classID, org.w3c.dom.Document properties,
			org.w3c.dom.Document permissions ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classID );

		// Check parms first
		objPerms = null;
		props = null;

		if ( permissions != null )
		{
			NodeList permissionsNodeList = WcmAuthoringUtil.getPermissionsNodeList( permissions );

			if ( permissionsNodeList != null )
			{
				// Creator-owner entries are replaced by the current user, as for every newly
				// created object.
				objPerms = createPermissions( permissionsNodeList, true );
			}
		}

		// Get properties
		NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList( properties );
		if ( propertiesNodeList != null )
		{
			props = createProperties( objectStoreID, propertiesNodeList );
		}

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		// In this form, permissions are set before filing.
		CustomObject co = (CustomObject) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).createObject( classID, props, null );


		if ( objPerms != null )
		{
			co.setPermissions( objPerms, "Permissions" );
		}

		if ( folderID != null )
		{
			Folder folder = (Folder) ObjectFactory.getObjectStore(
					objectStoreID, getSession() ).getObject( TYPE_FOLDER, folderID );
			if ( folder != null )
			{
				co.file( folder, true );
			}

			String[] parentID = new String[ 1 ];
			parentID[ 0 ] = folderID;
			clearCache( objectStoreID, co.getId(), 1, TYPE_CUSTOMOBJECT, parentID );
		}

		return co.getId();
	}

	/**
	 * Method doCancelCheckout cancels document reservation.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the object ID of the document or version series
	 * @param objectType
	 *            - type identifier of the object
	 * @return boolean true if successfully completes or false if there is error.
	 * @throws Exception
	 */
	public boolean doCancelCheckout( String objectStoreID, String objectID,
			int objectType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					Document doc = (Document) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );

					if ( doc != null )
					{
						// The version series is taken before the cancel. The cache is cleared for
						// its current version, not for the id that was passed in.
						VersionSeries vs = doc.getVersionSeries();
						doc.cancelCheckout();

						clearCache( objectStoreID, vs.getCurrentVersion().getId(), 1, objectType, null );
						return true;
					}

					return false;
				}
		}

		throw getInvalidParameterException();
	}

	/**
	 * Method getFoldersFiledIn returns an XML of folders that the document is
	 * filed in.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the Id of the document.
	 * @param propIDs
	 *            - String array of property ids, may be null to include all
	 *            properties
	 * @param objectType
	 *            - object type of the ID containee.
	 * @param removeRootFolder
	 *            - remove the root folder from list.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document containing folder information.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getFoldersFiledIn( String objectStoreID,
			String objectID, String[] propIDs, int objectType,
			boolean removeRootFolder, boolean refresh ) throws Exception
	{
		// Delegates with addContainmentName false.
		return getFoldersFiledIn( objectStoreID, objectID, propIDs, objectType,
				removeRootFolder, false, refresh );
	}

	/**
	 * Method getFoldersFiledIn returns an XML of folders that the document is
	 * filed in.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the Id of the document.
	 * @param propIDs
	 *            - String array of property ids, may be null to include all
	 *            properties
	 * @param objectType
	 *            - object type of the ID containee.
	 * @param removeRootFolder
	 *            - remove the root folder from list.
	 * @param addContainmentName
	 *            - add the Containment Name property if needed
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document containing folder information.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getFoldersFiledIn( String objectStoreID,
			String objectID, String[] propIDs, int objectType,
			boolean removeRootFolder, boolean addContainmentName,
			boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		// Both flags are part of the key. For example "foldersFileInOS1D1truefalse".
		String key = "foldersFileIn" + objectStoreID + objectID
				+ removeRootFolder + addContainmentName;
		org.w3c.dom.Document doc = (org.w3c.dom.Document) getWindowProperty( key );

		switch ( objectType )
		{
			case TYPE_STORED_SEARCH:
			case TYPE_DOCUMENT:
			case TYPE_PUBLISH_TEMPLATE:
			case TYPE_CUSTOMOBJECT:

				if ( doc == null || refresh )
				{
					// Get folder list that document is filed in
					ContainableObject object = (ContainableObject) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );

					doc = getXMLDocument( object.getContainersXML( propIDs ),
							key );

					if ( removeRootFolder )
					{
						// Remove the root folder
						String rootFolderID = getRootFolderID( objectStoreID );
						XPathUtil.removeNodes( doc,
								"wcm:response/wcm:objectset/wcm:folder[wcm:id = '"
										+ rootFolderID + "']",
								XPathUtil.WCM_NS );
					}

					if ( addContainmentName )
					{
						// These folder nodes are matched against each containment relationship to
						// attach its ContainmentName.
						ArrayList folderList = XMLNodeUtil.getSelectNodeList(
								doc.getDocumentElement(), "objectset/folder" );
						int folderCount = folderList.size();
						ReadableMetadataObject metaObject = (ReadableMetadataObject) object;
						// Each Containers value is a relationship object. Its Tail is the folder,
						// and its ContainmentName is the name used in that folder.
						Values values = metaObject.getPropertyValuesValue( "Containers" );
						int count = values.size();
						for ( int i = 0; i < count; i++ )
						{
							Value value = (Value) values.get( i );
							ReadableMetadataObject containerObject = (ReadableMetadataObject) value.getValue();
							String tailId = ( (BaseObject) containerObject.getPropertyValue( "Tail" ) ).getId();
							org.w3c.dom.Document drcrDoc = WcmXMLUtil.getDocumentFromString( containerObject.getPropertiesXML( new String[] { "ContainmentName" } ) );
							for ( int j = 0; j < folderCount; j++ )
							{
								Node folderNode = (Node) folderList.get( j );
								String folderId = XMLNodeUtil.getChildNodeText(
										folderNode, "id" );
								// Folder ids are compared ignoring case. The single requested
								// property is imported into the folder's properties node.
								if ( tailId.equalsIgnoreCase( folderId ) )
								{
									Node propertiesNode = XMLNodeUtil.getChildNode(
											folderNode,
											"properties" );
									Node propertyNode = drcrDoc.getElementsByTagName(
											"property" ).item( 0 );
									Node importedNode = doc.importNode(
											propertyNode, true );
									propertiesNode.appendChild( importedNode );
								}
							}
						}
					}
				}
				break;

			case TYPE_FOLDER:

				if ( doc == null || refresh )
				{
					Folder f = (Folder) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );
					// For a folder, the parent is returned and removeRootFolder has no effect.
					doc = getXMLDocument( f.getParentFolderXML(), key );
				}
				break;
			default:
				throw getInvalidParameterException();
		}

		return doc;
	}

	public String getRootFolderID( String objectStore ) throws Exception
	{
		// The static map is shared by all instances and never cleared. Hashtable synchronizes each
		// get and put.
		String id = (String) rootFolderIDs.get( objectStore );

		if ( id == null )
		{
			Session s = getSession();
			ObjectStore os = ObjectFactory.getObjectStore( objectStore, s );
			id = os.getRootFolder().getId();
			rootFolderIDs.put( objectStore, id );
		}

		return id;
	}

	/**
	 * Method deleteWorkflowSubscription deletes workflow subscription document
	 * from an object store.
	 * 
	 * @param objectStoreID
	 *            - an Id of the object store.
	 * @param objectID
	 *            - an Id of the workflow subscription we want to delete.
	 * @return true for successful delete or false if this object cannot be found
	 *         in the object store.
	 * @throws Exception
	 */
	public boolean deleteWorkflowSubscription( String objectStoreID,
			String objectID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		ObjectStore oObjectStore = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );

		WorkflowSubscription wfSub = (WorkflowSubscription) oObjectStore.getObject(
				TYPE_WORKFLOW_CLASS_SUBSCRIPTION, objectID );

		if ( wfSub != null )
		{
			wfSub.delete();
			return true;
		}

		return false;
	}

	/**
	 * Method deleteObject deletes an object from an object store.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the document or version series.
	 * @param objectType
	 *            - type identifier of the object.
	 * @throws Exception
	 */
	public void deleteObject( String objectStoreID, String objectID,
			int objectType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		// Clear cache for the object.
		clearCache( objectStoreID, objectID, 1, objectType, null );

		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					if ( objectType == TYPE_STORED_SEARCH )
					{
						// Stored searches are marked as deleted containers before the delete. The
						// mark is removed again if the delete throws.
						cache.setDeletedContainer( objectID );
					}

					Document doc = (Document) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );
					try
					{
						doc.delete();
					}
					catch ( Exception e )
					{
						if ( objectType == TYPE_STORED_SEARCH )
						{
							cache.removeDeletedContainer( objectID );
						}
						throw e;
					}
					break;
				}
			case TYPE_FOLDER:
				{
					// A folder also has its own contents cache cleared, and is marked as a deleted
					// container until the delete succeeds.
					clearCache( objectStoreID, objectID, 0, objectType, null );

					cache.setDeletedContainer( objectID );
					Folder folder = (Folder) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( TYPE_FOLDER,
							objectID );
					try
					{
						folder.delete();
					}
					catch ( Exception e )
					{
						cache.removeDeletedContainer( objectID );
						throw e;
					}
					break;
				}
			case TYPE_CUSTOMOBJECT:
				{
					CustomObject co = (CustomObject) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject(
							TYPE_CUSTOMOBJECT, objectID );
					co.delete();
					break;
				}
			case TYPE_LINK:
				{
					Link link = (Link) ObjectFactory.getObjectStore(objectStoreID, getSession()).getObject(TYPE_LINK, objectID);
					link.delete();
					break;
				}
			case TYPE_SECURITY_POLICY:
				{
					SecurityPolicy secPol = (SecurityPolicy) ObjectFactory.getObjectStore(objectStoreID, getSession()).getObject(TYPE_SECURITY_POLICY, objectID);
					secPol.delete();
					break;
				}
			default:
				throw getInvalidParameterException();
		}
	}

	/**
	 * This method deletes the given document versions in one batch.
	 * @param objectStoreID - the ID of the object store.
	 * @param documentID - the IDs of the documents to delete
	 * @return Map of the exceptions keyed by the ID of the document that was not deleted.
	 * @throws Exception
	 */
	public Map deleteVersion(String objectStoreID, String[] documentID) throws Exception
	  {
        checkParam( objectStoreID );

        HashMap errorMap = new HashMap();

        int count = documentID.length;

        // This also stores the session in the field.
        session = getSession();
        // If a batch is already open, the deletes join it instead of starting a new one.
        if (!session.isInBatch())
        {
            session.startBatch(false, false, false);
        }

        for (int i = 0; i < count; i++)
        {
        	Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject(TYPE_DOCUMENT, documentID[i]);
        	// Each delete is only queued. The label lets each batch result be matched back to its
        	// document id.
        	doc.delete(false);
        	session.setBatchItemLabel( documentID[i] );
        }

        // Failures are collected, not thrown. The map holds id to exception and is empty when
        // every delete succeeded.
        BatchResultItems batchResultItems = session.executeBatch();
        Iterator it = batchResultItems.iterator();
        while( it.hasNext() )
        {
             BatchResultItem resultItem = (BatchResultItem)it.next();
             if ( resultItem.isException() )
             {
            	Exception e = (Exception)resultItem.getResult();
            	errorMap.put( resultItem.getLabel(), e );
             }
        }
        return errorMap;
	  }

	/**
	 * Method getSecurityTemplateXML returns security templates for a security
	 * policy.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param securityPolicyID
	 *            - the ID of the security policy.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document representing security templates for the security policy.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getSecurityTemplateXML( String objectStoreID,
			String securityPolicyID, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( securityPolicyID );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "secTemplate"
				+ objectStoreID + securityPolicyID );

		if ( o == null || refresh )
		{
			SecurityPolicy policy = (SecurityPolicy) ObjectFactory.getObjectStore(
					objectStoreID, getSession() ).getObject( TYPE_SECURITY_POLICY,
					securityPolicyID );

			o = getXMLDocument( policy.getTemplatesXML(), "secTemplate"
					+ objectStoreID + securityPolicyID );
		}

		return o;
	}

	/**
	 * Method getSecurityPolicyID returns the ID of the security policy that is
	 * associated with this item.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the document or version series.
	 * @param objectType
	 *            - type identifier of the object.
	 * @return ID of the security policy that is associated with this item.
	 * @throws Exception
	 */
	public String getSecurityPolicyID( String objectStoreID, String objectID,
			int objectType ) throws Exception
	{
		checkParam( objectStoreID );

		String securityPolicyId = null;

		Hashtable ht;
		String[] propIDs = { "SecurityPolicy" };

		// Containable types read their own SecurityPolicy property. The store uses its root
		// folder, and a class uses the default value from its property definition.
		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_FOLDER:
			case TYPE_PUBLISH_TEMPLATE:
			case TYPE_CUSTOMOBJECT:
				{
					checkParam( objectID );
					ht = getPropertyValue( objectStoreID, objectID, objectType,
							propIDs );
					break;
				}
			case TYPE_OBJECT_STORE:
				{
					Folder fldr = ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getRootFolder();
					ht = getPropertyValue( objectStoreID, fldr.getId(),
							TYPE_FOLDER, propIDs );
					break;
				}
			case TYPE_CLASSDESCRIPTION:
				{
					ClassDescription c = (ClassDescription) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );

					PropertyDescriptions propDescs = c.getPropertyDescriptions();

					// Get the specified property description
					PropertyDescription propDesc = (PropertyDescription) propDescs.findByProperty(
							"SymbolicName",
							1,
							"SecurityPolicy" );

					// Get the requested property
					Property prop = (Property) propDesc.getProperties(
							new String[] { "PropertyDefaultObject" } ).get(
							0 );

					Object value = prop.getValue();
					if ( value != null )
					{
						securityPolicyId = ( (SecurityPolicy) value ).getId();
					}

					// Returns directly: null when the class has no default policy.
					return securityPolicyId;
				}
			default:
				throw getInvalidParameterException();
		}

		// getPropertyValue omits null values, so a missing key means the object has no policy.
		if ( ht != null && ht.size() > 0 )
		{
			SecurityPolicy secPolicy = (SecurityPolicy) ht.get( "SecurityPolicy" );
			securityPolicyId = secPolicy.getId();
		}

		return securityPolicyId;
	}

	/**
	 * Method getSecurityPoliciesXML returns security policies for an object
	 * store.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return Document representation for the list of security policies.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getSecurityPoliciesXML( String objectStoreID,
			boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "secPolicies"
				+ objectStoreID );

		if ( o == null || refresh )
		{
			ObjectStore objectStore = ObjectFactory.getObjectStore(
					objectStoreID, getSession() );

			o = getXMLDocument( objectStore.getSecurityPoliciesXML(), "secPolicies"
					+ objectStoreID );
		}

		return o;
	}

	/**
	 * Method getSecurityRight checks security rights.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the document or version series.
	 * @param objectType
	 *            - type identifier of the object.
	 * @param accessMask
	 *            - numeric value of the access type.
	 * @param collectionType
	 *            - type of collection, may be null or not null
	 * @return true to indicate that corresponding security right has to be
	 *         enabled or false - disabled.
	 * @throws Exception
	 */
	public boolean getSecurityRight( String objectStoreID, String objectID,
			int objectType, long accessMask, String collectionType )
			throws Exception
	{
		// Always passes refresh true, so this form reads the mask from the server every time.
		return getSecurityRight( objectStoreID, objectID, objectType,
				accessMask, true );
	}

	/**
	 * Method getSecurityRight checks security rights.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the document or version series.
	 * @param objectType
	 *            - type identifier of the object.
	 * @param accessMask
	 *            - numeric value of the access type.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return true to indicate that corresponding security right has to be
	 *         enabled or false - disabled.
	 * @throws Exception
	 */
	public boolean getSecurityRight( String objectStoreID, String objectID,
			int objectType, long accessMask, boolean refresh ) throws Exception
	{
		int mask = getUserAccess( objectStoreID, objectID, objectType, refresh );

		// A mask of 0, which getUserAccess also returns when reading failed, means no rights.
		if ( mask != 0 )
		{
			// Every requested bit must be present. For example, a request of 6 against a mask of 4
			// fails, and against 7 it passes.
			return ( accessMask & mask ) == accessMask;
		}

		return false;
	}

	public boolean isInstantiableByUser( String objectStoreID, String classType )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classType );
		ObjectStore objectStore = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );
		ClassDescription cd = (ClassDescription) objectStore.getObject(
				TYPE_CLASSDESCRIPTION, classType );
		return cd.isInstantiableByUser();
	}

	/**
	 * Method getUserAccess retrieves and returns access rights for the user.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the Id of the document or version series.
	 * @param objectType
	 *            - type identifier of the object.
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return user access rights in the int form
	 * @throws Exception
	 */
	public int getUserAccess( String objectStoreID, String objectID,
			int objectType, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );

		int mask = 0;

		// Check window property first
		Integer o = (Integer) getWindowProperty( "userMask" + objectStoreID
				+ objectID + objectType );

		// The cached mask is used only when refresh is false.
		if ( o != null && !refresh )
		{
			mask = o.intValue();
		}
		else
		{
			Object obj = null;

			if ( objectType == TYPE_OBJECT_STORE )
			{
				obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getRootFolder();
			}
			else
			{
				checkParam( objectID );
				obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( objectType, objectID );
			}

			switch ( objectType )
			{
				case TYPE_DOCUMENT:
				case TYPE_STORED_SEARCH:
				case TYPE_PUBLISH_TEMPLATE:
				case TYPE_WORKFLOWDEFINITION:

					// Read failures leave the mask at 0, which getSecurityRight treats as no
					// rights.
					try
					{
						Document doc = (Document) obj;
						mask = doc.getAccessMask();
					}
					catch ( Exception e )
					{
					}
					break;

				case TYPE_FOLDER:
				case TYPE_OBJECT_STORE:
					try
					{
						Folder fldr = (Folder) obj;
						mask = fldr.getAccessMask();
					}
					catch ( Exception e )
					{
					}
					break;

				case TYPE_CUSTOMOBJECT:
					try
					{
						CustomObject co = (CustomObject) obj;
						mask = co.getAccessMask();
					}
					catch ( Exception e )
					{
					}
					break;

				case TYPE_WORKFLOW_CLASS_SUBSCRIPTION:
					try
					{
						WorkflowSubscription wf = (WorkflowSubscription) obj;
						mask = wf.getUserAccess().asMask();
					}
					catch ( Exception e )
					{
					}
					break;


				case TYPE_LINK:
					try
					{
						Link lnk = (Link) obj;
						mask = lnk.getAccessMask();
					}
					catch ( Exception e )
					{
					}
					break;

				case TYPE_SECURITY_POLICY:
					try
					{
						SecurityPolicy sp = (SecurityPolicy) obj;
						mask = sp.getUserAccess().asMask();
					}
					catch ( Exception e )
					{
					}
					break;
				default:
					throw getInvalidParameterException();
			}

			// The mask is cached even when it is 0.
			setWindowProperty( "userMask" + objectStoreID + objectID
					+ objectType, new Integer( mask ), true );
		}

		return mask;
	}

	/**
	 * Method getUserAccess retrieves and returns access rights for the user.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the Id of the document or version series.
	 * @param objectType
	 *            - type identifier of the object.
	 * @param collectionType
	 *            - type of collection.
	 * @return user access rights in the int form.
	 * @throws Exception
	 */
	public int getUserAccess( String objectStoreID, String objectID,
			int objectType, String collectionType ) throws Exception
	{
		return getUserAccess( objectStoreID, objectID, objectType, true );
	}

	/**
	 * This checks to see if the document has content. This is used for
	 * determining the icon to display on the document.
	 * 
	 * @return true if the document has content, false otherwise.
	 */
	public boolean documentHasContent( String objectStoreID, String objectID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT, objectID );

		if ( document == null )
		{
			throw getInvalidParameterException();
		}

		// Get the specified property value
		Properties props = document.getProperties( new String[] { "ContentElementsPresent" } );

		String value = null;
		if ( props != null )
		{
			Property prop = (Property) props.get( 0 );
			Values values = prop.getValuesValue();
			if ( values != null && values.size() > 0 )
			{
				value = ( (Value) values.get( 0 ) ).getStringValue();
			}
		}

		return value != null;
	}

	public int getDocumentContentCount( String objectStoreID, String objectID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT, objectID );

		if ( document == null )
		{
			throw getInvalidParameterException();
		}

		// The count is the number of content elements. A null array counts as 0.
		int[] objectTypes = document.getContentElementObjectTypes();
		if ( objectTypes != null )
		{
			return objectTypes.length;
		}

		return 0;
	}

	/**
	 * Reads one attribute, propId, of the property definition named symbolicName on the given
	 * class.
	 */
	public Object getPropertyDescriptionValue( String objectStoreID,
			String classID, String symbolicName, String propId ) throws Exception
	{
		// Get class description first
		ClassDescription c = (ClassDescription) ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject(TYPE_CLASSDESCRIPTION, classID);
		PropertyDescriptions propDescs = c.getPropertyDescriptions();

		// Get property description
		PropertyDescription propDesc = (PropertyDescription) propDescs.findByProperty("SymbolicName",1,symbolicName);
		// Get the specified property value
		Property prop = (Property) propDesc.getProperties( new String[] { propId } ).get(0);
		// Return
		return prop.getValue();
	}

	/**
	 * Method getPropertyValue returns hash table of property values.
	 * 
	 * @param objectStoreID
	 *            - an ID of the object store.
	 * @param objectID
	 *            - an Id of the document or version series.
	 * @param objectType
	 *            - type identifier of the object.
	 * @param propIDs
	 *            - String array of property ids, may be null to include all
	 *            properties
	 * @return Hashtable that consists of property values keyed by property id.
	 * @throws Exception
	 */
	public Hashtable getPropertyValue( String objectStoreID, String objectID,
			int objectType, String[] propIDs ) throws Exception
	{
		checkParam( objectStoreID );
		// objectID is checked even for TYPE_OBJECT_STORE, where it is not used.
		checkParam( objectID );

		// Get object

		Object obj = null;
		if ( objectType == TYPE_OBJECT_STORE )
		{
			obj = ObjectFactory.getObjectStore( objectStoreID, getSession() );
		}
		else
		{
			obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( objectType, objectID );
		}
		// Get property values

		Hashtable ht = null;
		Properties props;
		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					Document doc = (Document) obj;
					props = doc.getProperties( propIDs );
					break;
				}
			case TYPE_FOLDER:
				{
					Folder fldr = (Folder) obj;
					props = fldr.getProperties( propIDs );
					break;
				}
			case TYPE_CUSTOMOBJECT:
				{
					CustomObject co = (CustomObject) obj;
					props = co.getProperties( propIDs );
					break;
				}

			case TYPE_VERSIONSERIES:
				{
					VersionSeries vs = (VersionSeries) obj;
					props = vs.getProperties( propIDs );
					break;
				}
			case TYPE_OBJECT_STORE:
				{
					ObjectStore os = (ObjectStore) obj;
					props = os.getProperties( propIDs );
					break;
				}

			case TYPE_CLASSDESCRIPTION:
				{
					ClassDescription c = (ClassDescription) obj;
					props = c.getProperties( propIDs );
					break;
				}
			case TYPE_SECURITY_POLICY:
				{
					SecurityPolicy pol = (SecurityPolicy) obj;
					props = pol.getProperties( propIDs );
					break;
				}

			case TYPE_WORKFLOWDEFINITION:
				{
					WorkflowDefinition workflow = (WorkflowDefinition) obj;
					props = workflow.getProperties( propIDs );
					break;
				}
			default:
				throw getInvalidParameterException();
		}

		if ( props != null )
		{
			ht = new Hashtable();
			Iterator it = props.iterator();

			// Fill the hash table
			while ( it.hasNext() )
			{
				Property prop = (Property) it.next();
				String name = prop.getName();
				Object value = prop.getValue();

				// Null names and values are skipped because Hashtable rejects them. The result is
				// null only when the server returned no Properties.
				if ( name != null && value != null )
				{
					ht.put( name, value );
				}
			}
		}

		return ht;
	}

	public String getNamePropertyFromProperties( String nameProperty )
			throws Exception
	{
		checkParam( nameProperty );
		String nameValue = "";
		// Only modified properties are present in this collection (see createProperties), so an
		// unchanged name yields "".
		Properties props = getPropertiesFromXML( "OutputXML" );

		if ( props != null )
		{

			// Find the name property
			Iterator it = props.iterator();
			while ( it.hasNext() )
			{
				Property prop = (Property) it.next();
				String name = prop.getName();
				if ( name.equalsIgnoreCase( nameProperty ) )
				{
					nameValue = (String) prop.getValue();
					break;
				}
			}
		}
		return nameValue;
	}

	/**
	 * Method getLifecycleStates returns array of lifecycle states of the
	 * document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @return string array of lifecycle states of the document, null if there is
	 *         nothing can be returned.
	 * @throws Exception
	 */
	public String[] getLifecycleStates( String objectStoreID, String documentID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT, documentID );

		if ( document != null )
		{
			return document.getLifeCycleStates();
		}

		return null;
	}

	/**
	 * Method setLifecycleState sets the specified lifecycle state for the
	 * document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @param state
	 *            - index of the lifecycle state to set.
	 * @return true when the operation is successfull, false - unsuccessful.
	 * @throws Exception
	 */
	public boolean setLifecycleState( String objectStoreID, String documentID,
			int state ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		Document document = (Document) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_DOCUMENT, documentID );

		if ( document != null )
		{
			document.changeLifeCycleState( state );
			return true;
		}

		return false;
	}

	/**
	 * This method will return the reservation id of the document. If the
	 * version series is not checked out an exception is thrown. If the version
	 * series is checked out but no reservation is available, null is returned.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document to check for a reservation.
	 * @return the ID of the reservation, or null.
	 * @throws Exception
	 */
	public String getReservationID( String objectStoreID, String documentID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_DOCUMENT, documentID );

		if ( doc != null )
		{
			// See if there is a reservation
			Document reservedDoc;
			// The user's own reservation is visible here.
			reservedDoc = doc.getReservation();
			if ( reservedDoc != null )
			{
				return reservedDoc.getId();
			}

			// Get the version series and see if it is reserved
			VersionSeries vs = doc.getVersionSeries();

			// Reserved, but with no reservation visible to this user: the method returns null. Not
			// reserved at all: it throws.
			boolean reserved = vs.getPropertyBooleanValue( "IsReserved" );
			if ( !reserved )
			{

				// Not reserved error
				WcmController controller = getController();
				Locale locale = controller.getClientLocale();
				WcmException exception = new WcmException(
						locale,
						"server.WcmAuthoringDataProvider.NotCheckedOut",
						"Document is not currently checked out." );
				// The exception carries the page's returnUrl so the client can navigate back.
				exception.setReturnUrl( controller.getPageParameter( "returnUrl" ) );
				throw exception;
			}
		}

		return null;
	}

	public String getFilename( String objectStoreID, String documentID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_DOCUMENT, documentID );

		if ( doc != null )
		{
			return doc.getFilename();
		}

		return null;
	}

	/**
	 * Method getCurrentVersionDocID returns document ID for the current version
	 * in a series.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param vsID
	 *            - the ID of the version series.
	 * @return cvID - the current version document ID - returns null if there is
	 *         nothing to return.
	 * @throws Exception
	 */
	public String getCurrentVersionDocID( String objectStoreID, String vsID )
			throws Exception
	{
		return getCurrentVersionDocID( objectStoreID, vsID, TYPE_VERSIONSERIES );
	}

	/**
	 * This method returns the current version document ID when either a
	 * VersionSeries ID or a Document ID is supplied.
	 * 
	 * @param objectStoreID
	 *            - the Id of the object store.
	 * @param objectID
	 *            - a version series ID or document ID
	 * @param objectType
	 *            - TYPE_VERSIONSERIES or TYPE_DOCUMENT
	 * @return String representing ID for the current version document.
	 */
	public String getCurrentVersionDocID( String objectStoreID,
			String objectID, int objectType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		Object obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( objectType, objectID );

		VersionSeries vs;

		switch ( objectType )
		{
			case TYPE_DOCUMENT:
				{
					vs = ( (Document) obj ).getVersionSeries();
					break;
				}
			case TYPE_VERSIONSERIES:
				vs = (VersionSeries) obj;
				break;
			default:
				throw getInvalidParameterException();
		}

		if ( vs != null )
		{
			Document doc = vs.getCurrentVersion();

			if ( doc != null )
			{
				return doc.getId();
			}
		}

		return null;
	}

	/**
	 * Method getCurrentMajorVersionDocID returns ID of the released version
	 * 
	 * @param objectStoreID
	 *            an ID of the object store.
	 * @param vsID
	 *            an Id of the version series.
	 * @return String representing ID of the released version.
	 * @throws Exception
	 */
	public String getCurrentMajorVersionDocID( String objectStoreID, String vsID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( vsID );

		VersionSeries vs = (VersionSeries) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_VERSIONSERIES, vsID );

		if ( vs != null )
		{
			Document obj = vs.getReleasedVersion();
			if ( obj != null )
			{
				return obj.getId();
			}
		}

		return null;
	}

	/**
	 * This method returns the VersionSeries ID of a document.
	 * 
	 * @param objectStoreID
	 *            - the Id of the object store.
	 * @param docID
	 *            - the ID of the document from which you want to go to the
	 *            version series.
	 * @return String representing ID of the VersionSeries of the document.
	 */
	public String getVersionSeriesIDFromDocID( String objectStoreID,
			String docID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( docID );

		Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_DOCUMENT, docID );

		if ( doc != null )
		{
			VersionSeries vs = doc.getVersionSeries();
			return vs.getId();
		}

		return null;
	}

	/**
	 * Method getVersionStatusLookups returns list of possible version
	 * statuses.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @return string array of version statuses.
	 * @throws Exception
	 */
	public String[] getVersionStatusLookups( String objectStoreID )
			throws Exception
	{
		checkParam( objectStoreID );

		String[] list;
		// The lookup list is cached at class level under store + lookup id. The first list
		// returned is used.
		Object saveList = getClassProperty( objectStoreID
				+ "{BFF36187-91DF-4F90-BAC5-CD5B3F3C6D8A}" );

		if ( saveList != null )
		{
			// Get from cache
			list = (String[]) saveList;
		}
		else
		{
			// Get from server
			ObjectStore objectStore = ObjectFactory.getObjectStore(
					objectStoreID, getSession() );

			list = objectStore.getStringLookupLists( "{BFF36187-91DF-4F90-BAC5-CD5B3F3C6D8A}" )[ 0 ];
			setClassProperty( objectStoreID
					+ "{BFF36187-91DF-4F90-BAC5-CD5B3F3C6D8A}", list, false );
		}

		return list;
	}

	/**
	 * Method getWorkflowSubscriptionXML returns XML document with workflow
	 * definitions.
	 * 
	 * @param objectStoreID
	 *            - an ID of the object
	 * @param objectID
	 *            - address of an object
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return XML document containing workflow subscription.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getWorkflowSubscriptionXML(
			String objectStoreID, String objectID, boolean refresh )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "workflowSubscriptions"
				+ objectStoreID + objectID );

		if ( o == null || refresh )
		{
			ObjectStore oObjectStore = ObjectFactory.getObjectStore(
					objectStoreID, getSession() );

			WorkflowSubscription wfSub = (WorkflowSubscription) oObjectStore.getObject(
					TYPE_WORKFLOW_CLASS_SUBSCRIPTION, objectID );

			o = getXMLDocument( wfSub.getPropertiesXML( null ),
					"workflowSubscriptions" + objectStoreID + objectID );
		}

		return o;
	}

	/**
	 * Method getWorkflowSubscriptionsXML returns XML document with workflow
	 * definitions.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - address of an object.
	 * @param objectType
	 *            - the type of the object.
	 * @param propIDs
	 *            - String array of property ids, may be null to include all
	 *            properties
	 * @param refresh
	 *            - true = get from server and to the local cache, false = to
	 *            window or local cache if it is there
	 * @return XML document(Document instance) containing workflow subscription.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getWorkflowSubscriptionsXML(
			String objectStoreID, String objectID, int objectType,
			int isolatedRegion, boolean getAllSubscriptions,
			String[] propIDs, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "workflowSubscriptions"
				+ objectStoreID + objectID );

		if ( o == null || refresh )
		{
			switch ( objectType )
			{
				case TYPE_DOCUMENT:
				case TYPE_STORED_SEARCH:
				case TYPE_PUBLISH_TEMPLATE:
					{
						Document doc = (Document) ObjectFactory.getObjectStore(
								objectStoreID, getSession() ).getObject( objectType,
								objectID );

						o = getXMLDocument( doc.getWorkflowSubscriptionsXML( isolatedRegion, getAllSubscriptions, propIDs ),
								"workflowSubscriptions" + objectStoreID + objectID );

						break;
					}
				case TYPE_FOLDER:
					{
						Folder fldr = (Folder) ObjectFactory.getObjectStore(
								objectStoreID, getSession() ).getObject( objectType,
								objectID );

						o = getXMLDocument( fldr.getWorkflowSubscriptionsXML( isolatedRegion, getAllSubscriptions, propIDs ),
								"workflowSubscriptions" + objectStoreID + objectID );

						break;
					}
				case TYPE_CUSTOMOBJECT:
					{
						CustomObject co = (CustomObject) ObjectFactory.getObjectStore(
								objectStoreID, getSession() ).getObject( objectType,
								objectID );

						o = getXMLDocument( co.getWorkflowSubscriptionsXML( isolatedRegion, getAllSubscriptions, propIDs ),
								"workflowSubscriptions" + objectStoreID + objectID );

						break;
					}
				case TYPE_CLASSDESCRIPTION:
					{
						ClassDescription c = (ClassDescription) ObjectFactory.getObjectStore(
								objectStoreID, getSession() ).getObject( objectType,
								objectID );

						// The class description form takes no getAllSubscriptions flag.
						o = getXMLDocument( c.getWorkflowSubscriptionsXML( isolatedRegion, propIDs ),
								"workflowSubscriptions" + objectStoreID + objectID );

						break;
					}
				default:
					throw getInvalidParameterException();
			}
		}

		return o;
	}

	/**
	 * Method isDocument checks is an object with specified ID is an instance of
	 * document.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param ID
	 *            - the ID of the class to check.
	 * @return true - object with ID is a document, false - object with ID is not
	 *         a document.
	 * @throws Exception
	 */
	public boolean isDocument( String objectStoreID, String ID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( ID );

		ObjectStore oObjectStore = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );
		ClassDescription classDesc = (ClassDescription) oObjectStore.getObject(
				TYPE_CLASSDESCRIPTION, ID );

		// Any failure from isSubclassOf is reported as false.
		try
		{
			return classDesc.isSubclassOf( "{01A3A8C2-7AEC-11D1-A31B-0020AF9FBB1C}" );
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Method isFolder checks if this object is an instance of folder.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param ID
	 *            - the ID of the object to check.
	 * @return boolean true if object is a folder - non folders will return
	 *         false.
	 * @throws Exception
	 */
	public boolean isFolder( String objectStoreID, String ID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( ID );

		ObjectStore oObjectStore = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );
		ClassDescription classDesc = (ClassDescription) oObjectStore.getObject(
				TYPE_CLASSDESCRIPTION, ID );

		try
		{
			return classDesc.isSubclassOf( "{01A3A8CA-7AEC-11D1-A31B-0020AF9FBB1C}" );
		}
		catch ( Exception e )
		{
			return false;
		}
	}
	/**
	 * Method isLink checks is an object with specified ID is an instance of
	 * link.
	 * 
	 *
	 * @param objectStoreID the ID of the object store.
	 * @param ID the ID of an object that must be checked to be a link or not
	 * @return true if the object with ID is a link and false otherwise
	 * @throws Exception
	 */
	public boolean isLink( String objectStoreID, String ID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( ID );

		ObjectStore oObjectStore = ObjectFactory.getObjectStore( objectStoreID, getSession() );
		ClassDescription classDesc = (ClassDescription) oObjectStore.getObject( TYPE_CLASSDESCRIPTION, ID );

		try
		{
			return classDesc.isSubclassOf( "{21036306-574C-4917-B0F3-F181E215A536}" );
		}
		catch ( Exception e )
		{
			return false;
		}
	}
	/**
	 * Method checks if a object is filed in a folder or not. The object may be
	 * Document , folder or custom object.
	 * 
	 * @param objectStoreID
	 *            - the Id of the object store.
	 * @param objectID
	 *            - ID of the object to check if it is file.
	 * @param objectType
	 *            - object type
	 * @return boolean true if the object is filed or false for no. Folders will
	 *         always return false.
	 * @throws Exception
	 */
	public boolean isFiled( String objectStoreID, String objectID,
			int objectType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		boolean filed = false;

		// Folders always give false. Otherwise any container counts, and types that
		// getFoldersFiledIn does not list give false.
		if ( objectType != TYPE_FOLDER )
		{
			String[] folderIds = getFoldersFiledIn( objectStoreID, objectID,
					objectType );

			if ( folderIds != null && folderIds.length > 0 )
			{
				filed = true;
			}

		}

		return filed;
	}

	/**
	 * Method isCheckedOut check isChecked in version.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param documentID
	 *            - the ID of the document
	 * @return true if document is checked out, false if document is checked in.
	 * @throws Exception
	 */
	public boolean isCheckedOut( String objectStoreID, String documentID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );

		Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_DOCUMENT, documentID );

		if ( doc != null )
		{
			VersionSeries vs = doc.getVersionSeries();
			// This is the series-level flag, so it is also true when another user holds the
			// reservation.
			return vs.getPropertyBooleanValue( "IsReserved" );
		}

		return false;
	}

	/**
	 * Method isCheckedOutByCurrenUser checks if this user issue the check out
	 * command of this object and it is still in checked out status
	 * 
	 * @param objectStoreID
	 *            - the Id of the object store
	 * @param objectID
	 *            - check which object to see if it was checked out by the
	 *            current user
	 * @param objectType
	 *            - object type identifier of the object the check out state is
	 *            based on
	 * @return boolean true if the current logged in user checked out the object
	 *         specified.
	 * @throws Exception
	 */
	public boolean isCheckedOutByCurrenUser( String objectStoreID,
			String objectID, int objectType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		boolean checkedOutByCurrentUser = false;

		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					Document document = (Document) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );

					if ( document != null )
					{
						// If the series is reserved but the user sees no reservation, the method
						// throws instead of returning false.
						Document resDoc = document.getReservation();
						if ( resDoc == null )
						{
							VersionSeries vs = document.getVersionSeries();
							if ( vs.getPropertyBooleanValue( "IsReserved" ) )
							{
								// The item is already checked out and not by
								// this user.
								Locale locale = getController().getClientLocale();
								throw new WcmException(
										locale,
										"server.WcmAuthoringDataProvider.CannotAcessCheckedoutDocument",
										"Cannot access the checked out document." );
							}
						}
						else
						{
							Properties props = resDoc.getProperties( new String[] { "Creator" } );
							Property prop = (Property) props.get( 0 );
							String strValue = prop.getStringValue();
							WcmServerCredentials cred = getDataStore().getServerCredentials();
							String shortName = cred.getUserShortName();
							// The reservation's Creator is compared with the current user's short
							// name, ignoring case.
							if ( strValue.equalsIgnoreCase( shortName ) )
							{
								checkedOutByCurrentUser = true;
							}
						}
					}
					return checkedOutByCurrentUser;
				}
		}

		throw getInvalidParameterException();
	}

	/**
	 * Method isSubclassOf checks is the class specified by classID is a
	 * subclass of the parent class specified by parentClass.
	 * 
	 * @param objectStoreID
	 *            - the Id of the object store
	 * @param objectID
	 *            - ID of the object we want to check to see if it isSubclassOf
	 *            the class with parentClass
	 * @param objectType
	 *            - object type of the object we want to check to see if it is
	 *            subclass
	 * @param classObjectStore
	 *            - the name of the object store where the class to check for is
	 * @param className
	 *            - the name of the class to check if it is subclass of
	 * @return boolean true if objectID objects class is a subclass of the given
	 *         parentClass or false if it is the same class or not subclass.
	 * @throws Exception
	 */
	public boolean isSubclassOf( String objectStoreID, String objectID,
			int objectType, String classObjectStore, String className )
			throws Exception
	{
		checkParam( classObjectStore );
		checkParam( className );

		ClassDescription cd = (ClassDescription) ObjectFactory.getObjectStore(
				classObjectStore, getSession() ).getObject(
				TYPE_CLASSDESCRIPTION, className );

		// The class is resolved by name in classObjectStore, and the object is checked in
		// objectStoreID; the two may differ.
		return isSubclassOf( objectStoreID, objectID, objectType, cd.getId() );
	}

	/**
	 * Method isSubclassOf checks is the class specified by classID is a
	 * subclass of the parent class specified by parentClass.
	 * 
	 * @param objectStoreID
	 *            - the Id of the object store
	 * @param objectID
	 *            - ID of the object we want to check to see if it isSubclassOf
	 *            the class with parentClass
	 * @param objectType
	 *            - object type of the object we want to check to see if it is
	 *            subclass
	 * @param parentClass
	 *            - the class we want to check if the class is subclass of
	 * @return boolean true if objectID objects class is a subclass of the given
	 *         parentClass or false if it is the same class or not subclass.
	 * @throws Exception
	 */
	public boolean isSubclassOf( String objectStoreID, String objectID,
			int objectType, String parentClass ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );
		checkParam( parentClass );

		ClassDescription c = null;
		String classId = null;
		
		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( objectType, objectID );
					classId = doc.getClassId();
					c = (ClassDescription) ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( TYPE_CLASSDESCRIPTION, classId );
					break;
				}
			case TYPE_FOLDER:
				{
					Folder fldr = (Folder) ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( objectType, objectID );
					classId = fldr.getClassId();
					c = (ClassDescription) ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( TYPE_CLASSDESCRIPTION, classId );
					break;
				}
			case TYPE_CUSTOMOBJECT:
				{
					CustomObject co = (CustomObject) ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( objectType, objectID );
					classId = co.getClassId();
					c = (ClassDescription) ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( TYPE_CLASSDESCRIPTION, classId );
					break;
				}
			case TYPE_CLASSDESCRIPTION:
				{
					classId = objectID;
					// For a class description, objectID is itself the class to test.
					c = (ClassDescription) ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( objectType, objectID );
					break;
				}
			default:
				throw getInvalidParameterException();
		}

		try
		{
			// Check if parent class is superclass of current class
			return c.isSubclassOf( parentClass );
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Method isSubclassOf checks is classID is a subclass of the parentClass ID.
	 * 
	 * @param objectStoreID
	 *            - the Id of the object store
	 * @param parentClass
	 *            - the ID of the parent class we want to check if testClass is
	 *            a subclass of
	 * @param testClass
	 *            - the class ID to check if it is subclass of parent class.
	 * @return boolean true if classID is a subclass of the given parentclass.
	 *         Returns false is not a subclass.
	 * @throws Exception
	 */
	public boolean isSubclassOf( String objectStoreID, String parentClass,
			String testClass ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( testClass );
		checkParam( parentClass );

		ClassDescription c = (ClassDescription) ObjectFactory.getObjectStore(
				objectStoreID, getSession() ).getObject( TYPE_CLASSDESCRIPTION,
				testClass );

		try
		{
			// Check if parent class is superclass of current class
			return c.isSubclassOf( parentClass );
		}
		catch ( Exception e )
		{
			System.out.println( e.getMessage() );
			return false;
		}
	}

	/**
	 * Method addSecurityPolicy creates a new security policy in an object store.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @return the ID of the security policy added.
	 * @throws Exception
	 */
	public String addSecurityPolicy( String objectStoreID ) throws Exception
	{
		// Properties must be read first, because addSecurityTemplates appends to the props field.
		props = getPropertiesFromXML( "OutputXML" );

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "OutputXML" );
		if ( o == null )
		{
			throw getInvalidParameterException();
		}
		addSecurityTemplates( o );

		// Get the class ID
		WcmXMLSecurityPolicy securityXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy( o );
		String classId = securityXML.getClassId();

		// Get object permissions from the client
		objPerms = getPermissionsFromXML( "objPerms" + objectStoreID + classId,
				true );

		ObjectStore objectStore = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );

		SecurityPolicy securityPolicy = (SecurityPolicy) objectStore.createObject(
				classId, props, objPerms );

		// Return the security policy ID
		return securityPolicy.getId();
	}

	/**
	 * Metohod setSecurityPolicyProperties sets modified properties for the
	 * security policy.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param policyId
	 *            - the Id of the security polcy to be modified
	 * @return the security policy ID
	 * @throws Exception
	 */
	public String setSecurityPolicyProperties( String objectStoreID,
			String policyId ) throws Exception
	{
		// Get properties from elements
		props = getPropertiesFromXML( "OutputXML" + objectStoreID + policyId );

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "OutputXML"
				+ objectStoreID + policyId );
		if ( o == null )
		{
			throw getInvalidParameterException();
		}
		// Templates are appended to props before they are written.
		addSecurityTemplates( o );

		// Get object store
		ObjectStore objectStore = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );

		SecurityPolicy securityPolicy = (SecurityPolicy) objectStore.getObject(
				TYPE_SECURITY_POLICY, policyId );

		// Properties are written before the rights check. Permissions are read and applied only
		// when the user holds the required right.
		securityPolicy.setProperties( props );

		boolean canChangePermissions = getSecurityRight( objectStoreID, policyId,
				TYPE_SECURITY_POLICY, 262144L,
				"Permissions" );

		if ( canChangePermissions )
		{
			objPerms = getPermissionsFromXML( "objPerms" + objectStoreID
					+ policyId, false );

			if ( objPerms != null )
			{
				securityPolicy.setPermissions( objPerms, "Permissions" );
			}
		}
		return securityPolicy.getId();
	}

	/**
	 * This method set the value of SecurityTemplate properties with the correct
	 * data from the XML
	 * 
	 * @param securityPolicyXML
	 *            - the Security policy XML document.
	 * @throws Exception
	 */
	private void addSecurityTemplates( org.w3c.dom.Document securityPolicyXML )
			throws Exception
	{
		// Builds the SecurityTemplates multi-value property from the XML and appends it to the
		// props field, which must already be non-null.
		WcmXMLSecurityPolicy securityXML = WcmXMLSecurityPolicy.getXMLSecurityPolicy( securityPolicyXML );
		Values values = ObjectFactory.getValues();

		String[] applyStateIds = securityXML.getTemplateApplyStateIds();
		for ( int i = 0; i < applyStateIds.length; i++ )
		{
			SecurityTemplate current;
			// Create an instance of SecurityTemplate
			if ( securityXML.isApplicationTemplate( applyStateIds[ i ] ) )
			{
				current = ObjectFactory.getSecurityTemplate(
						"{5CE0407C-AAC6-48B9-9CE3-DEC3A2D4DF1F}",
						applyStateIds[ i ] );
			}
			else
			{
				current = ObjectFactory.getSecurityTemplate(
						"{07B27C4E-E018-4AC8-9C5C-45F211986EB4}", applyStateIds[ i ] );
			}

			// Setting name
			String name = securityXML.getTemplateName( applyStateIds[ i ] );
			current.setDisplayName( name );

			// Setting isEnabled
			boolean isEnabled = securityXML.getTemplateIsEnabled( applyStateIds[ i ] );
			current.setIsEnabled( isEnabled );

			// setting permissions
			NodeList permissionsNodeList = securityXML.getPermissionsNodeList( applyStateIds[ i ] );
			// Creator-owner entries keep the pseudo-grantee in templates.
			Permissions p = createPermissions( permissionsNodeList, false );
			current.setPermissions( p );

			// Create a Value object and set values with current
			Value val = ObjectFactory.getValue();
			val.setValue( current );

			// set the Value object in Values object
			values.add( val );
		}
		// set the Property the value Values
		Property prop = ObjectFactory.getProperty( "SecurityTemplates" );
		prop.setValue( values );
		// Even with no templates, the property is added with an empty Values list.
		props.add( prop );
	}
	
	public String getLinkClassId( String objectStoreName, String objectId ) throws Exception
	{
		ObjectStore objectStore = ObjectFactory.getObjectStore( objectStoreName, getSession() );
		Link link = (Link)objectStore.getObject( TYPE_LINK, objectId );
		return link.getClassId();
	}
	
	/**
	 * Walks the rules in order. An exact rule (subClasses[i] false) that matches, ignoring case,
	 * returns its operation at once. A matching subclass rule only sets the result, and a later
	 * match overrides it. With ids [A,B], subClasses [true,false] and operation [true,false], a
	 * class B that is a subclass of A returns false. subClasses and operation must be at least as
	 * long as linkClassIDs.
	 */
	public boolean checkLinkClass( String objectStoreName, String classId, String[] linkClassIDs, boolean[] subClasses, boolean[] operation ) throws Exception
	{
		boolean retValue = false;
		ObjectStore objectStore = ObjectFactory.getObjectStore( objectStoreName, getSession() );
		if ( linkClassIDs != null )
			for ( int i = 0; i < linkClassIDs.length; i++)
			{
				if ( subClasses[i] )
				{
					ClassDescription classdesc = (ClassDescription)objectStore.getObject( TYPE_CLASSDESCRIPTION, classId );
					if ( classdesc.isSubclassOf(linkClassIDs[i]) )
						retValue = operation[i];						
				}
				else
					if ( classId.equalsIgnoreCase(linkClassIDs[i]) )
						return operation[i];
			}
		return retValue;
	}
	
	/** Create a link. The link class and properties are in the XML that was used to display the properties.
	 * 
	 * @return The ID for the link created.
	 */
	public String createLink() throws Exception
	{
		// The store id, class id and properties all come from the unkeyed "OutputXML" document.
		props = getPropertiesFromXML( "OutputXML" );
		
		if ( props == null )
			throw getInvalidParameterException();
		
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "OutputXML" );
		XMLLinks xmlLinks = XMLLinks.getXMLLinks( o );		
		String objectStoreID = xmlLinks.getObjectStoreId();
		String classId = xmlLinks.getClassId();
		ObjectStore objectStore = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );

		// The link is created without permissions. The class's staged permissions, with
		// creator-owner replaced, are applied afterwards.
		Link link = (Link) objectStore.createObject( classId, props, null );
		objPerms = getPermissionsFromXML( "objPerms" + objectStoreID + classId, true );
		if ( objPerms != null )
		{
			link.setPermissions( objPerms, "Permissions" );
		}
		
		return link.getId();	
	}
	
	/** Create a link between two documents.
	 *
	 * @param objectStoreID the ID of the object store that is being used.
	 * @param classId the ID of the link class.
	 * @param head the ID of the head document.
	 * @param tail the ID of the tail document.
	 * @param cascadeDelete true to set the head document as dependent reference.
	 * @param properties - properties to use when creating the link.
	 * @return the link id for the link created.
	 * @throws Exception
	 */
	public String createLink( String objectStoreID, String classId, String head, String tail, boolean cascadeDelete, Properties properties ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( classId );
		checkParam( head );
		checkParam( tail );
		ObjectStore os = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );
		Document headDoc = (Document)os.getObject( TYPE_DOCUMENT, head );
		Document tailDoc = (Document)os.getObject( TYPE_DOCUMENT, tail );
		
		// Put together the properties based on what is available and the required properties that are needed.
		Property pHead = ObjectFactory.getProperty( "Head" );
		pHead.setValue( headDoc );
		properties.add( pHead );
		Property pTail = ObjectFactory.getProperty( "Tail" );
		pTail.setValue( tailDoc );
		properties.add( pTail );
		// When cascadeDelete is set, the head document is also stored in the extra reference
		// property.
		if ( cascadeDelete )
		{
			Property pCascadeDelete = ObjectFactory.getProperty( "EmailDependentReference" );
			pCascadeDelete.setValue( headDoc );
			properties.add( pCascadeDelete );
		}
		Link link = (Link)os.createObject( classId, properties, null );
		return link.getId();
	}
	
	/** This method will return a list of child links from the head object.
	 * 
	 * @param objectStoreID the object store id.
	 * @param objectID the object id for the object to get the head links for.
	 * @param objectType the object type.
	 * @param propNames if there are display properties to get then it will pull back the properties.
	 * @param refresh true to get from the server, false to use the cache if present.
	 * @return the head links document.
	 * @throws Exception
	 */
	public org.w3c.dom.Document getHeadLinksXML( String objectStoreID, String objectID, int objectType, String[] propNames, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		// Cached at class level under "HeadLinksXML" + store + object.
		org.w3c.dom.Document headLinks = (org.w3c.dom.Document) getClassProperty("HeadLinksXML" + objectStoreID + objectID);
		if ( headLinks == null || refresh ) {
			headLinks = getXMLDocumentByClass(getHeadLinksXML(getSession(), objectStoreID, objectID, objectType, propNames), "HeadLinksXML" + objectStoreID + objectID);
		}

		return headLinks;		
	}

	/**
	 * Static, so it has no controller and its exception is not localized.
	 */
	static String getHeadLinksXML(Session session, String objectStoreID, String objectID, int objectType, String[] propNames)
			throws Exception {
		String headLinksString = null;
		switch (objectType) {
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				Document doc = (Document) ObjectFactory.getObjectStore(objectStoreID, session).getObject(objectType, objectID);

				headLinksString = doc.getHeadLinksXML(propNames);
				break;
			case TYPE_FOLDER:
				Folder fldr = (Folder) ObjectFactory.getObjectStore(objectStoreID, session).getObject(objectType, objectID);

				headLinksString = fldr.getHeadLinksXML(propNames);
				break;
			case TYPE_CUSTOMOBJECT:
				CustomObject co = (CustomObject) ObjectFactory.getObjectStore(objectStoreID, session).getObject(objectType, objectID);

				headLinksString = co.getHeadLinksXML(propNames);
				break;
			default:
				throw new WcmException("server.WcmAuthoringDataProvider.InvalidParameter", "Invalid parameter.");
		}
		return headLinksString;
	}
	
	public org.w3c.dom.Document getTailLinksXML( String objectStoreID, String objectID, int objectType, String[] propNames, boolean refresh ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );

		org.w3c.dom.Document headLinks = (org.w3c.dom.Document) getClassProperty("TailLinksXML" + objectStoreID + objectID);
		if ( headLinks == null || refresh )
		{
			String tailLinksString;
		
			switch ( objectType )
			{
				case TYPE_DOCUMENT:
				case TYPE_STORED_SEARCH:
				case TYPE_PUBLISH_TEMPLATE:
				{
					Document doc = (Document) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );

					tailLinksString = doc.getTailLinksXML( propNames );
					// In the document branch only, the TYPE_STORED_SEARCH code is rewritten to the
					// TYPE_DOCUMENT code, so those tails are reported with the document type.
					tailLinksString = tailLinksString.replaceAll("<objecttype>-100</objecttype>", "<objecttype>1</objecttype>");				
					headLinks = getXMLDocumentByClass( tailLinksString,
							"TailLinksXML" + objectStoreID + objectID );
					break;
				}
				case TYPE_FOLDER:
				{
					Folder fldr = (Folder) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );

					headLinks = getXMLDocumentByClass( fldr.getTailLinksXML( propNames ), "TailLinksXML" + objectStoreID + objectID );
					break;
				}
				case TYPE_CUSTOMOBJECT:
				{
					CustomObject co = (CustomObject) ObjectFactory.getObjectStore(
							objectStoreID, getSession() ).getObject( objectType,
							objectID );

					headLinks = getXMLDocumentByClass( co.getTailLinksXML( propNames ), "TailLinksXML" + objectStoreID + objectID );
					break;
				}
				default:
					throw getInvalidParameterException();
			}
		}
		return headLinks;		
	}
	
	/**
	 * Method addWorkflowSubscription creates a new workflow subscription
	 * document.
	 * 
	 * @return the ID of the workflow subscription document.
	 * @throws Exception
	 */
	public String addWorkflowSubscription() throws Exception
	{
		// Properties are read first, because the definition, version, event and target properties
		// are appended to them.
		props = getPropertiesFromXML( "OutputXML" );

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		// Get XML
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( "OutputXML" );

		// Get parms
		WcmXMLSubscription work = WcmXMLSubscription.getXMLSubscription( o );

		String objectStoreID = work.getObjectStoreId();
		String wfDefinitionID = work.getSourceId();
		int targetObjectType = work.getTargetType();
		String targetObjectID = work.getTargetId();
		String eventActionID = work.getEventActionId();

		// Get object store
		ObjectStore oObjectStore = ObjectFactory.getObjectStore( objectStoreID,
				getSession() );

		// Get object permissions from the client
		objPerms = getPermissionsFromXML( "objPerms" + objectStoreID
				+ "{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}", true );

		// Get workflow definition document
		WorkflowDefinition workflowDefDoc = (WorkflowDefinition) oObjectStore.getObject(
				TYPE_WORKFLOWDEFINITION, wfDefinitionID );

		// Add workflow definition property
		Property prop = ObjectFactory.getProperty( "WorkflowDefinition" );
		prop.setValue( workflowDefDoc );
		props.add( prop );

		// Get VW version and set property
		String vwVersion = workflowDefDoc.getPropertyStringValue( "VWVersion" );

		prop = ObjectFactory.getProperty( "VWVersion" );
		prop.setValue( vwVersion );
		props.add( prop );

		// Add event action property
		EventAction ea = (EventAction) (Object) oObjectStore.getObject( BaseObject.TYPE_EVENTACTION,
				eventActionID );

		prop = ObjectFactory.getProperty( "EventAction" );
		prop.setValue( ea );
		props.add( prop );

		// Create workflow subscription document
		WorkflowSubscription subscriptionDocument = null;
		// One SubscriptionTarget property is filled in each branch. Class description targets
		// create a different subscription class from the other target types.
		prop = ObjectFactory.getProperty( "SubscriptionTarget" );

		switch ( targetObjectType )
		{
			case TYPE_DOCUMENT:
				{
					Document targetDoc = (Document) oObjectStore.getObject(
							TYPE_DOCUMENT, targetObjectID );

					prop.setValue( targetDoc );
					props.add( prop );

					subscriptionDocument = (WorkflowSubscription) oObjectStore.createObject(
							"{C4984168-0059-4FDD-9826-979D44C7E3D2}", props, null );

					break;
				}

			case TYPE_FOLDER:
				{
					Folder folder = (Folder) oObjectStore.getObject( TYPE_FOLDER,
							targetObjectID );
					prop.setValue( folder );
					props.add( prop );

					subscriptionDocument = (WorkflowSubscription) oObjectStore.createObject(
							"{C4984168-0059-4FDD-9826-979D44C7E3D2}", props, null );

					break;
				}
			case TYPE_CUSTOMOBJECT:
				{
					CustomObject cusobj = (CustomObject) oObjectStore.getObject(
							TYPE_CUSTOMOBJECT, targetObjectID );
					prop.setValue( cusobj );
					props.add( prop );

					subscriptionDocument = (WorkflowSubscription) oObjectStore.createObject(
							"{C4984168-0059-4FDD-9826-979D44C7E3D2}", props, null );
					break;
				}

			case TYPE_CLASSDESCRIPTION:
				{
					ClassDescription classDescription = (ClassDescription) oObjectStore.getObject(
							TYPE_CLASSDESCRIPTION, targetObjectID );

					prop.setValue( classDescription );
					props.add( prop );

					subscriptionDocument = (WorkflowSubscription) oObjectStore.createObject(
							"{5763CE24-8D28-47F3-84AB-5F1FBC2BB24A}", props, null );

					break;
				}
			case TYPE_VERSIONSERIES:
				{
					VersionSeries verser = (VersionSeries) oObjectStore.getObject(
							TYPE_VERSIONSERIES, targetObjectID );

					prop.setValue( verser );
					props.add( prop );

					subscriptionDocument = (WorkflowSubscription) oObjectStore.createObject(
							"{C4984168-0059-4FDD-9826-979D44C7E3D2}", props, null );

					break;
				}
		}

		// Set permissions
		if ( objPerms != null )
		{
			subscriptionDocument.setPermissions( objPerms, "Permissions" );
		}

		// Return the ID of the workflow document
		return subscriptionDocument.getId();
	}

	/**
	 * Method setSortParameters.
	 * 
	 * @param folderNameProperty
	 *            - not used.
	 * @param documentNameProperty
	 *            - if not empty will use this property to do client side sort on
	 *            a document.
	 */
	public void setSortParameters( String folderNameProperty,
			String documentNameProperty )
	{
		// Only the document property is kept; the folder argument is not stored.
		sortDocumentProperty = documentNameProperty;
	}

	/**
	 * Method canCheckInAsMajorVersion checks to see whether this document can be
	 * checked in as a major version.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param documentID
	 *            - the ID of the document
	 * @return true if document can be checked in as a major version
	 * @throws Exception
	 */
	public boolean canCheckInAsMajorVersion( String objectStoreID,
			String documentID ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );
		int mask = 0;
		Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_DOCUMENT, documentID );

		// If a reservation is visible, its mask is used. If the series is reserved but no
		// reservation is visible, the mask stays 0 and the result is false. If the series is not
		// reserved, the method throws.
		Document resDoc = doc.getReservation();
		if ( resDoc != null )
		{
			mask = resDoc.getAccessMask();
		}
		else
		{
			VersionSeries vs = doc.getVersionSeries();
			if ( !vs.getPropertyBooleanValue( "IsReserved" ) )
			{
				// Not reserved error
				Locale locale = getController().getClientLocale();
				throw new WcmException( locale,
						"server.WcmAuthoringDataProvider.NotCheckedOut",
						"Document is not currently checked out." );
			}
		}

		if ( mask != 0 && ( 4 & mask ) == 4 )
		{
			// Need to check the reservation type on the reserved
			// document.
			Properties props = resDoc.getProperties( new String[] {
					"ReservationType", "Creator" } );
			if ( props != null )
			{
				Property prop = (Property) props.get( 0 );
				int intValue = prop.getIntValue();
				// An exclusive reservation allows only its creator. Any other reservation type
				// allows any holder of the right.
				if ( intValue == RESERVATION_TYPE_EXCLUSIVE )
				{
					prop = (Property) props.get( 1 );
					String strValue = prop.getStringValue();
					WcmServerCredentials cred = getDataStore().getServerCredentials();
					String shortName = cred.getUserShortName();
					if ( strValue.equalsIgnoreCase( shortName ) )
					{
						return true;
					}
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Method canCheckIn checks to see if the document can be checked in by the
	 * current user.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document.
	 * @return true if document can be checked in, false if document is not
	 *         checked out or cannot be checked in by current user.
	 * @throws Exception
	 */
	public boolean canCheckIn( String objectStoreID, String documentID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );
		int mask = 0;
		Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_DOCUMENT, documentID );
		Document resDoc;
		try
		{
			// A failure to read the reservation is reported as "not checked out".
			resDoc = doc.getReservation();
		}
		catch ( Exception e )
		{
			Locale locale = getController().getClientLocale();
			throw new WcmException( locale,
					"server.WcmAuthoringDataProvider.NotCheckedOut",
					"Document is not currently checked out." );
		}

		if ( resDoc != null )
		{
			mask = resDoc.getAccessMask();
		}
		else
		{
			VersionSeries vs = doc.getVersionSeries();
			if ( !vs.getPropertyBooleanValue( "IsReserved" ) )
			{
				// Not reserved error
				Locale locale = getController().getClientLocale();
				throw new WcmException( locale,
						"server.WcmAuthoringDataProvider.NotCheckedOut",
						"Document is not currently checked out." );
			}
		}

		// Same rule as canCheckInAsMajorVersion, but a different bit is tested on the
		// reservation's mask.
		if ( mask != 0 && ( 0x40 & mask ) == 64 )
		{
			// Need to check the reservation type on the reserved
			// document.
			Properties props = resDoc.getProperties( new String[] {
					"ReservationType", "Creator" } );
			if ( props != null )
			{
				Property prop = (Property) props.get( 0 );
				int intValue = prop.getIntValue();
				if ( intValue == RESERVATION_TYPE_EXCLUSIVE )
				{
					prop = (Property) props.get( 1 );
					String strValue = prop.getStringValue();
					WcmServerCredentials cred = getDataStore().getServerCredentials();
					String shortName = cred.getUserShortName();
					if ( strValue.equalsIgnoreCase( shortName ) )
					{
						return true;
					}
					return false;
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * This method check to see if the current user has forced cancel check out
	 * permission based on the document ID. If document is not check out then it
	 * returns false.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param documentID
	 *            - the ID of the document
	 * @return true if the current user may cancel the checkout.
	 * @throws Exception
	 */
	public boolean canCancelCheckout( String objectStoreID, String documentID )
			throws Exception
	{
		checkParam( objectStoreID );
		checkParam( documentID );
		int mask = 0;
		Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_DOCUMENT, documentID );
		Document resDoc = doc.getReservation();
		if ( resDoc != null )
		{
			mask = resDoc.getAccessMask();
		}
		else
		{
			VersionSeries vs = doc.getVersionSeries();
			if ( !vs.getPropertyBooleanValue( "IsReserved" ) )
			{
				// Not reserved error
				Locale locale = getController().getClientLocale();
				throw new WcmException( locale,
						"server.WcmAuthoringDataProvider.NotCheckedOut",
						"Document is not currently checked out." );
			}
		}
		// Users holding all of these rights can always cancel the checkout
		int cancelCheckoutMask = 589824;
		// Every bit of this mask is required.
		if ( ( cancelCheckoutMask & mask ) == cancelCheckoutMask )
		{
			return true;
		}
		else
		{
			// Otherwise any of these rights allows the reservation owner to
			// cancel the checkout
			cancelCheckoutMask = 65604;
			// Any single bit of this mask is enough, subject to the reservation-type check below.
			if ( ( cancelCheckoutMask & mask ) > 0 )
			{
				// Need to check the reservation type on the reserved document.
				Properties props = resDoc.getProperties( new String[] {
						"ReservationType",
						"Creator" } );
				if ( props == null )
				{
					// If you can't get the properties then let them cancel
					// the checkout
					return true;
				}
				Property prop = (Property) props.get( 0 );
				int intValue = prop.getIntValue();
				if ( intValue == RESERVATION_TYPE_EXCLUSIVE )
				{
					// Exclusive reservation need to check the creator
					// of the reservation against the current user
					// logged in.
					prop = (Property) props.get( 1 );
					String strValue = prop.getStringValue();
					WcmServerCredentials cred = getDataStore().getServerCredentials();
					String shortName = cred.getUserShortName();
					if ( strValue.equalsIgnoreCase( shortName ) )
					{
						return true;
					}
					return false;
				}
				// Non-exclusive reservation
				return true;
			}
		}
		return false;
	}

	/**
	 * Method changeObjectClass changes a class of an object.
	 * 
	 * @param objectStoreID
	 *            - an Id of the object store.
	 * @param objectID
	 *            - an Id of the object.
	 * @param classID
	 *            - a Id of the class of objectID (changes only for documents,
	 *            folders and custom objects)
	 * @param objectType
	 *            - the object type of objectID
	 * @return true for successful change class or false if can not change class.
	 * @throws Exception
	 */
	public boolean changeObjectClass( String objectStoreID, String objectID,
			String classID, int objectType ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );
		checkParam( classID );

		// Check properties first
		props = getPropertiesFromXML( "OutputXML" + objectStoreID + objectID );

		if ( props == null )
		{
			throw getInvalidParameterException();
		}

		// With no staged modified properties, the class is not changed and false is returned.
		if ( props.size() == 0 )
		{
			return false;
		}

		Object obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( objectType, objectID );

		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					Document doc = (Document) obj;
					// Permissions are left as they are during a class change.
					doc.changeClass( classID, props, null );
					break;
				}
			case TYPE_FOLDER:
				{
					Folder fldr = (Folder) obj;
					fldr.changeClass( classID, props, null );
					break;
				}
			case TYPE_CUSTOMOBJECT:
				{
					CustomObject co = (CustomObject) obj;
					co.changeClass( classID, props, null );
					break;
				}
			default:
				throw getInvalidParameterException();
		}

		return true;
	}

	/**
	 * This method will return a list of input streams for all of the MULTI
	 * Transfer document content elements.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param documentID
	 *            - the ID of the document to get the multi transfer elements
	 *            from.
	 * @return List of TransportInputStream objects of the transfer elements.
	 * @throws Exception
	 */
	public List getMultiTransferElementList( String objectStoreID,
			String documentID ) throws Exception
	{
		Document doc = (Document) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_DOCUMENT, documentID );
		int[] objectTypes = doc.getContentElementObjectTypes();
		List list = new ArrayList();
		if ( objectTypes != null )
		{
			for ( int i = 0; i < objectTypes.length; i++ )
			{
				// Content transfer elements only
				if ( objectTypes[ i ] == 1038 )
				{
					// Content element numbers are 1-based, hence i + 1.
					TransportInputStream tis = doc.getContentElement( i + 1, true );
					list.add( tis );
				}
			}
		}
		return list;
	}

	/**
	 * This method checks whether a folder is a web folder: the folder must be
	 * of the web content folder class and lie two levels below a top level
	 * folder of that class, with both intermediate folders of the class
	 * {D1A1028E-C70E-490C-AC4F-0F60F976F51E}.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store.
	 * @param objectID
	 *            - the ID of the folder
	 * @return true if this is a web folder or false to not.
	 * @throws Exception
	 */
	public boolean isWebFolder( String objectStoreID, String objectID )
			throws Exception
	{
		Folder folder = (Folder) ObjectFactory.getObjectStore( objectStoreID,
				getSession() ).getObject( TYPE_FOLDER, objectID );
		if ( folder.getClassId().equalsIgnoreCase(
				"{2A85CC24-D56C-4CDB-BBCD-4A08B0932C8C}" ) )
		{
			// The stack holds class ids from the folder up to the root, so pops start at the root.
			Stack stack = new Stack();
			stack.push( folder.getClassId() );
			while ( ( folder = folder.getParentFolder() ) != null )
			{
				stack.push( folder.getClassId() );
			}
			// Make sure that there are at least 3 id's to pop
			if ( stack.size() > 3 )
			{
				// The ids are popped starting from the root folder,
				// which is skipped
				stack.pop();
				// For a path root/A/B/F the pops give A, B and F. A and B must be of the class
				// tested first, and the third of the class tested last. A folder fewer than three
				// levels below the root gives false.
				String classId1 = (String) stack.pop();
				String classId2 = (String) stack.pop();
				String classId3 = (String) stack.pop();

				if ( classId1.equalsIgnoreCase( "{D1A1028E-C70E-490C-AC4F-0F60F976F51E}" )
						&& classId2.equalsIgnoreCase( "{D1A1028E-C70E-490C-AC4F-0F60F976F51E}" )
						&& classId3.equalsIgnoreCase( "{2A85CC24-D56C-4CDB-BBCD-4A08B0932C8C}" ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Method setProperty sets a single property value on an object.
	 * 
	 * @param objectStoreID
	 *            - the ID of the object store
	 * @param objectID
	 *            - the ID of the object.
	 * @param objectType
	 *            - type identifier of the object.
	 * @param sID
	 *            - the symbolic name of the property to set.
	 * @param o
	 *            - object instance representing the property value.
	 * @return true.
	 * @throws Exception
	 */
	public boolean setProperty( String objectStoreID, String objectID,
			int objectType, String sID, Object o ) throws Exception
	{
		checkParam( objectStoreID );
		checkParam( objectID );
		// Check parms first
		Properties props = ObjectFactory.getProperties();

		Property prop = ObjectFactory.getProperty( sID );
		// The cast picks the BaseObject overload so an explicit null value is sent.
		if ( o == null )
		{
			prop.setValue( (BaseObject) null );
		}
		else
		{
			setValue( prop, o );
		}
		props.add( prop );

		Object obj = ObjectFactory.getObjectStore( objectStoreID, getSession() ).getObject( objectType, objectID );

		switch ( objectType )
		{
			case TYPE_DOCUMENT:
			case TYPE_STORED_SEARCH:
			case TYPE_PUBLISH_TEMPLATE:
				{
					Document doc = (Document) obj;
					doc.setProperties( props );
					break;
				}
			case TYPE_FOLDER:
				{
					Folder fldr = (Folder) obj;
					fldr.setProperties( props );
					break;
				}
			case TYPE_CUSTOMOBJECT:
				{
					CustomObject co = (CustomObject) obj;
					co.setProperties( props );
					break;
				}
			default:
				throw getInvalidParameterException();
		}

		return true;
	}

	/**
	 * The session is cached in the field after the first lookup. A missing session raises a
	 * localized exception.
	 */
	protected Session getSession() throws Exception
	{
		if ( session != null )
		{
			return session;
		}

		// Get session from the server credentials
		WcmServerCredentials cred = getDataStore().getServerCredentials();
		session = cred.getSession();

		if ( session != null )
		{
			return session;
		}

		Locale locale = getController().getClientLocale();
		throw new WcmException( locale,
				"server.WcmAuthoringDataProvider.SessionUndefined",
				"Session undefined getSession." );
	}

	/**
	 * Builds Properties from property nodes. Only nodes with a non-empty symname and the modified
	 * state are kept. A missing datatype defaults to "8", the string code.
	 */
	public Properties createProperties( String objectStoreName,
			NodeList propertiesNodeList ) throws Exception
	{
		Properties props = ObjectFactory.getProperties();
		for ( int index = 0; index < propertiesNodeList.getLength(); index++ )
		{
			Node nodeParent = propertiesNodeList.item( index );
			NodeList nodeListChildren = nodeParent.getChildNodes();
			String sValue = "";
			String sID = "";
			String sState = "";
			String sType = "8";
			int objectType = 0;
			Node valuesNode = null;
			boolean singleValue = true;
			Element valueNode = null;
			for ( int index1 = 0; index1 < nodeListChildren.getLength(); index1++ )
			{
				Node nodeChild = nodeListChildren.item( index1 );
				if ( nodeChild instanceof Element )
				{
					Element e = (Element) nodeChild;
					String nodeName = e.getTagName();

					if ( nodeName.equalsIgnoreCase( "symname" ) )
					{
						sID = nodeChild.getFirstChild().getNodeValue();
					}
					else
						if ( nodeName.equalsIgnoreCase( "state" ) )
						{
							sState = nodeChild.getFirstChild().getNodeValue();
						}
						else
							if ( nodeName.equalsIgnoreCase( "datatype" ) )
							{
								sType = nodeChild.getFirstChild().getNodeValue();
							}
							else
								if ( nodeName.equalsIgnoreCase( "objecttype" ) )
								{
									String sObjectType = nodeChild.getFirstChild().getNodeValue();
									objectType = Integer.parseInt( sObjectType );
								}
								else
									if ( nodeName.equalsIgnoreCase( "value" ) )
									{
										// A value node makes the property single-valued. If both
										// value and values appear, whichever comes last decides.
										singleValue = true;
										// For ID values will need to check for ID
										// node one level deeper.
										Node idNode = WcmXMLUtil.getChildElement( e, "id" );
										if ( idNode != null )
										{
											if ( idNode.hasChildNodes() )
											{
												sValue = idNode.getFirstChild().getNodeValue();
											}
											else
											{
												sValue = null;
											}
										}
										else
										{
											if ( nodeChild.hasChildNodes() )
											{
												sValue = nodeChild.getFirstChild().getNodeValue();
											}
											else
											{
												sValue = null;
											}
										}
										// Object valued property
										if ( sType.equalsIgnoreCase( "7" ) )
										{
											valueNode = e;
										}
									}
									else
										if ( nodeName.equalsIgnoreCase( "values" ) )
										{
											singleValue = false;
											valuesNode = nodeChild;
										}
				}
			}
			// Only modified properties are added
			if ( sID != null && sID.length() > 0 && sState != null
					&& sState.equalsIgnoreCase( PROPERTY_STATE_MODIFIED ) )
			{
				Property prop = ObjectFactory.getProperty( sID );
				if ( singleValue )
				{
					// For every type, including strings, an empty value is sent as null.
					if ( sValue == null || sValue.length() == 0 )
					{
						prop.setValue( (BaseObject) null );
					}
					else
					{
						if ( valueNode != null )
						{
							// Use the ObjectStore ID set on the child node if
							// it is set.
							Element objectStoreElement = WcmXMLUtil.getChildElement( valueNode, "objectstore" );
							if ( objectStoreElement != null )
							{
								String newName = WcmXMLUtil.getChildElementText( objectStoreElement, "name" );
								if ( newName != null
										&& !newName.equalsIgnoreCase( "" ) )
								{
									objectStoreName = newName;
								}
							}
						}
						// A non-numeric datatype throws NumberFormatException.
						setValue( prop,
								sValue,
								Integer.parseInt( sType ),
								objectStoreName,
								objectType );
					}
				}
				else
				{

					// Null value set to null
					if ( valuesNode == null )
					{
						prop.setValue( (BaseObject) null );
					}
					else
					{
						Values values;
						// Special processing for Subscribed Events list
						if ( sID.equals( "SubscribedEvents" ) )
						{
							values = createSubscribedEventValues( valuesNode );
						}
						else
						{
							values = createMultiValues( valuesNode,
									Integer.parseInt( sType ) );
						}

						// An empty list is sent as null.
						if ( values == null )
						{
							prop.setValue( (BaseObject) null );
						}
						else
						{
							prop.setValue( values );
						}
					}
				}

				props.add( prop );
			}
		}
		return props;
	}

	private static Values createSubscribedEventValues( Node multiValues ) throws Exception
	{
		NodeList nodeListChildren = multiValues.getChildNodes();
		Values values = ObjectFactory.getValues();
		for ( int index1 = 0; index1 < nodeListChildren.getLength(); index1++ )
		{
			Node nodeChild = nodeListChildren.item( index1 );
			if ( nodeChild instanceof Element )
			{
				Element e = (Element) nodeChild;
				String nodeName = e.getTagName();

				if ( nodeName.equalsIgnoreCase( "value" ) )
				{
					// Each event is taken from its value's id child. Empty ids are skipped, and an
					// empty result is returned as null.
					String sValue = XMLNodeUtil.getChildNodeText( e, "id" );
					if ( sValue != null && sValue.length() > 0 )
					{
						SubscribedEvent subscribedEvent = ObjectFactory.getSubscribedEvent( sValue );
						Value value = ObjectFactory.getValue();
						value.setValue( subscribedEvent );
						values.add( value );
					}
				}
			}
		}

		if ( values.size() == 0 )
		{
			values = null;
		}
		return values;
	}

	private Values createMultiValues( Node multiValues, int type )
			throws Exception
	{
		NodeList nodeListChildren = multiValues.getChildNodes();
		Values values = ObjectFactory.getValues();
		for ( int index1 = 0; index1 < nodeListChildren.getLength(); index1++ )
		{
			Node nodeChild = nodeListChildren.item( index1 );
			if ( nodeChild instanceof Element )
			{
				Element e = (Element) nodeChild;
				String nodeName = e.getTagName();
				if ( nodeName.equalsIgnoreCase( "value" ) )
				{

					String sValue = nodeChild.getFirstChild().getNodeValue();
					// Empty strings are kept only for string type 8. For example ["a","","b"]
					// gives three string values but only two integer values.
					if ( sValue != null && ( sValue.length() > 0 || type == 8 ) )
					{
						Value value = ObjectFactory.getValue();
						setValue( value, sValue, type );
						values.add( value );
					}
				}
			}
		}

		if ( values.size() == 0 )
		{
			values = null;
		}
		return values;
	}

	private void setValue( Property p, String value, int type,
			String objectStoreName, int objectType ) throws Exception
	{
		// The type codes match the datatype values in the property XML. Code 5 is stored as a
		// string.
		switch ( type )
		{
			case 2: // boolean
				// "1" and "0" map directly to true and false.
				if ( value.equalsIgnoreCase( TRUE ) )
				{
					p.setValue( true );
				}
				else
					if ( value.equalsIgnoreCase( FALSE ) )
					{
						p.setValue( false );
					}
					else
					{
						p.setValue( Boolean.parseBoolean( value ) );
					}
				break;
			case 3: // date
				p.setValue( WcmDateUtil.parseISODateTimeNoShift( value ) );
				break;
			case 4: // double
				{
					// Parsed with the locale field. For example "1,5" parses as 1.5 in a German
					// locale but as 15 in an English one.
					NumberFormat nf = NumberFormat.getNumberInstance( locale );
					nf.setMinimumFractionDigits( 1 );
					nf.setMaximumFractionDigits( 20 );
					Number n = nf.parse( value );
					p.setValue( n.doubleValue() );
					break;
				}
			case 5:
			case 8: // string
				p.setValue( value );
				break;
			case 6: // integer
				{
					NumberFormat nf = NumberFormat.getNumberInstance( locale );
					// intValue truncates, and NumberFormat stops at the first character it cannot
					// use. So "12.9" gives 12, and "12abc" gives 12.
					Number n = nf.parse( value );
					p.setValue( n.intValue() );
					break;
				}
			case 7: // object
				{
					ObjectStore oObjectStore = ObjectFactory.getObjectStore( objectStoreName, getSession() );

					// The object is resolved in objectStoreName using the objecttype code from the
					// XML.
					GettableObject obj = oObjectStore.getObject( objectType, value );
					p.setValue( obj );
					break;
				}
			default:
				throw getInvalidParameterException();
		}
	}

	/**
	 * Same conversion as above for multi-value entries. Object type 7 is rejected here.
	 */
	private void setValue( Value p, String value, int type ) throws Exception
	{
		switch ( type )
		{
			case 2: // boolean
				if ( value.equalsIgnoreCase( TRUE ) )
				{
					p.setValue( true );
				}
				else
					if ( value.equalsIgnoreCase( FALSE ) )
					{
						p.setValue( false );
					}
					else
					{
						p.setValue( Boolean.parseBoolean( value ) );
					}
				break;
			case 3: // date
				p.setValue( WcmDateUtil.parseISODateTimeNoShift( value ) );
				break;
			case 4: // double
				{
					NumberFormat nf = NumberFormat.getNumberInstance( locale );
					nf.setMinimumFractionDigits( 1 );
					nf.setMaximumFractionDigits( 20 );
					Number n = nf.parse( value );
					p.setValue( n.doubleValue() );
					break;
				}
			case 5:
			case 8: // string
				p.setValue( value );
				break;
			case 6: // integer
				{
					NumberFormat nf = NumberFormat.getNumberInstance( locale );
					Number n = nf.parse( value );
					p.setValue( n.intValue() );
					break;
				}
			default:
				throw getInvalidParameterException();
		}
	}

	/**
	 * Dispatches on the Java type. Other types, such as Long or Float, are rejected.
	 */
	private void setValue( Property p, Object value ) throws Exception
	{
		if ( value instanceof String )
		{
			p.setValue( (String) value );
		}
		else
			if ( value instanceof Integer )
			{
				p.setValue( (Integer) value );
			}
			else
				if ( value instanceof Boolean )
				{
					p.setValue( (Boolean) value );
				}
				else
					if ( value instanceof Date )
					{
						p.setValue( (Date) value );
					}
					else
						if ( value instanceof Double )
						{
							p.setValue( (Double) value );
						}
						else
							if ( value instanceof GettableObject )
							{
								p.setValue( (GettableObject) value );
							}
							else
							{
								throw getInvalidParameterException();
							}
	}

	/**
	 * Converts permission nodes into Permissions. Nodes that are not validated, nodes whose source
	 * is not "0" or "1", and nodes with a missing or zero mask are dropped.
	 */
	public Permissions createPermissions( NodeList permissionsNodeList,
			boolean replaceCreatorOwner ) throws Exception
	{
		Permissions perms = ObjectFactory.getPermissions();

		for ( int index = 0; index < permissionsNodeList.getLength(); index++ )
		{
			Node nodePermission = permissionsNodeList.item( index );
			NodeList nodeListChildren = nodePermission.getChildNodes();
			String sAccessMask = "";
			String sAccessType = "";
			String sGranteeType = "";
			String sState = "";
			String sPermSource = "";
			String sInhDepth = "";
			String sSID = "";

			for ( int index1 = 0; index1 < nodeListChildren.getLength(); index1++ )
			{
				Node nodeChild = nodeListChildren.item( index1 );
				if ( nodeChild instanceof Element )
				{

					Element e = (Element) nodeChild;
					String nodeName = e.getTagName();
					if ( nodeName.equalsIgnoreCase( "accessmask" ) )
					{
						sAccessMask = nodeChild.getFirstChild().getNodeValue();
					}
					else
						if ( nodeName.equalsIgnoreCase( "accesstype" ) )
						{
							sAccessType = nodeChild.getFirstChild().getNodeValue();
						}
						else
							if ( nodeName.equalsIgnoreCase( "granteetype" ) )
							{
								sGranteeType = nodeChild.getFirstChild().getNodeValue();
							}
							else
								if ( nodeName.equalsIgnoreCase( "state" ) )
								{
									sState = nodeChild.getFirstChild().getNodeValue();
								}
								else
									if ( nodeName.equalsIgnoreCase( "permissionsource" ) )
									{
										sPermSource = nodeChild.getFirstChild().getNodeValue();
									}
									else
										if ( nodeName.equalsIgnoreCase( "inheritdepth" ) )
										{
											sInhDepth = nodeChild.getFirstChild().getNodeValue();
										}
										else
											if ( nodeName.equalsIgnoreCase( "granteeid" ) )
											{
												sSID = nodeChild.getFirstChild().getNodeValue();
											}
				}
			}
			if ( !sState.equalsIgnoreCase( PROPERTY_STATE_NOT_VALIDATED ) )
			{
				if ( sPermSource.equalsIgnoreCase( "0" )
						|| sPermSource.equalsIgnoreCase( "1" ) )
				{

					// The mask is trimmed before comparison, so " 0 " is also treated as zero.
					if ( sAccessMask != null
							&& sAccessMask.length() > 0
							&& !( sAccessMask.trim().equalsIgnoreCase( "0" ) ) )
					{

						// We have a valid value for the access mask
						Permission perm;
						// When replaceCreatorOwner is set, as for new objects, the creator-owner
						// entry becomes a grant to the current user. Otherwise it keeps the
						// pseudo-grantee name.
						if ( sSID.equals( "S-1-3-0" ) )
						{
							if ( replaceCreatorOwner )
							{
								WcmServerCredentials cred = getDataStore().getServerCredentials();
								perm = ObjectFactory.getPermission(
										Integer.parseInt( sAccessMask ),
										Integer.parseInt( sAccessType ),
										cred.getUser(),
										Integer.parseInt( sGranteeType ) );
							}
							else
							{
								perm = ObjectFactory.getPermission(
										Integer.parseInt( sAccessMask ),
										Integer.parseInt( sAccessType ),
										"#CREATOR-OWNER",
										Integer.parseInt( sGranteeType ) );
							}
						}
						else
							if ( sSID.equals( "S-1-5-11" ) )
							{
								perm = ObjectFactory.getPermission(
										Integer.parseInt( sAccessMask ),
										Integer.parseInt( sAccessType ),
										"#AUTHENTICATED-USERS",
										Integer.parseInt( sGranteeType ) );
							}
							else
							{
								// Every other id is resolved to a grantee through the session.
								SecurityGrantee securityGrantee = ObjectFactory.getGrantee(
										sSID,
										Integer.parseInt( sGranteeType ),
										getSession() );
								perm = ObjectFactory.getPermission(
										Integer.parseInt( sAccessMask ),
										Integer.parseInt( sAccessType ),
										securityGrantee );
							}

						// inheritdepth, accesstype and granteetype are required. A missing one
						// leaves "", and Integer.parseInt then throws.
						perm.setInheritableDepth( Integer.parseInt( sInhDepth ) );
						perms.add( perm );
					}
				}
			}
		}

		return perms;
	}

	private Permissions getPermissionsFromXML( String key,
			boolean replaceCreatorOwner ) throws Exception
	{
		Permissions p = null;
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( key );

		// A missing document means there are no permission changes, unlike getPropertiesFromXML,
		// which throws.
		if ( o == null )
		{
			return null;
		}

		// Get permission nodes
		NodeList permissionsNodeList = WcmAuthoringUtil.getPermissionsNodeList( o );
		if ( permissionsNodeList != null )
		{
			p = createPermissions( permissionsNodeList, replaceCreatorOwner );
		}

		// Return permissions
		return p;
	}

	private Properties getPropertiesFromXML( String key ) throws Exception
	{
		Properties p = null;

		// Get XML
		org.w3c.dom.Document o = (org.w3c.dom.Document) getWindowProperty( key );

		// A missing properties document is an error for every write path.
		if ( o == null )
		{
			throw getInvalidParameterException();
		}

		WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties( o );
		// Get object store
		String objectStoreName = propsXML.getObjectStoreId();

		// Get property nodes
		NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList( o );
		if ( propertiesNodeList != null )
		{
			p = createProperties( objectStoreName, propertiesNodeList );
		}

		// Return properties
		return p;
	}

	private static void setMimeType( TransportInputStream documentContents,
			String mimeType ) throws Exception
	{
		// An explicit MIME type wins. Otherwise one is derived from the file name for three
		// extensions only.
		if ( mimeType != null && mimeType.length() > 0 )
		{
			documentContents.setMimeType( mimeType );
		}
		else
		{

			String fileName = documentContents.getFilename();

			if ( fileName != null )
			{

				// Derive the mime type from the file extension.
				if ( fileName.indexOf( ".pep" ) > 0 )
				{
					documentContents.setMimeType( "application/x-filenet-workflowdefinition" );
				}
				else
					if ( fileName.indexOf( ".xpdl" ) > 0 )
					{
						documentContents.setMimeType( "application/x-filenet-xpdlworkflowdefinition" );
					}
					else
						if ( fileName.indexOf( ".itx" ) > 0 )
						{
							documentContents.setMimeType( "application/x-filenet-itxformtemplate" );
						}
			}
		}
	}

	/**
	 * Method checkParam checks input parameters for NULL values or empty
	 * strings.
	 * 
	 * @param o
	 *            object reference to check.
	 * @return true if parameters are correct.
	 * @throws Exception
	 */
	protected static boolean checkParam( Object o ) throws Exception
	{
		// Static, so the message cannot be localized. Callers rely on the throw, not on the return
		// value.
		if ( o == null )
		{
			throw new WcmException(
					"server.WcmAuthoringDataProvider.InvalidParameter",
					"Invalid parameter." );
		}

		if ( o instanceof String )
		{
			String str = (String) o;
			if ( str.length() == 0 )
			{
				throw new WcmException(
						"server.WcmAuthoringDataProvider.InvalidParameter",
						"Invalid parameter." );
			}
		}
		return true;
	}

	/**
	 * Method getXMLDocument returns Document instance representing complete
	 * XML string and stores it as a window property.
	 * 
	 * @param xml
	 *            XML string.
	 * @param key
	 *            the key to be used to store document for rapid retrieval.
	 * @return Document instance.
	 * @throws Exception
	 */
	protected org.w3c.dom.Document getXMLDocument( String xml, String key )
			throws Exception
	{
		org.w3c.dom.Document o = null;

		if ( xml != null )
		{
			// With debug tracing on, the raw XML is written to standard output.
			if ( getController().getDebugTrace() )
			{
				System.out.println( xml );
			}

			o = WcmXMLUtil.getDocumentFromString( xml );
			// A null or empty key returns the document without storing it, as the realm searches
			// do.
			if ( key != null && key.length() != 0 )
			{
				setWindowProperty( key, o, true );
			}
		}

		return o;
	}

	/**
	 * Method getXMLDocumentByClass returns Document instance representing
	 * complete XML string.
	 * 
	 * @param xml
	 *            XML string.
	 * @param key
	 *            - the key to be used to store document for rapid retrieval.
	 * @return Document instance.
	 * @throws Exception
	 */
	protected org.w3c.dom.Document getXMLDocumentByClass( String xml, String key )
			throws Exception
	{
		org.w3c.dom.Document o = null;

		if ( xml != null )
		{
			if ( getController().getDebugTrace() )
			{
				System.out.println( xml );
			}

			o = WcmXMLUtil.getDocumentFromString( xml );
			if ( key != null && key.length() != 0 )
			{
				// Stored at class level, not per window.
				setClassProperty( key, o, true );
			}
		}

		return o;
	}

	// Data members
	private Properties props = null;
	private Permissions objPerms = null;
	private String sortDocumentProperty = null;
	/**
	 * Filled lazily by getSession. deleteVersion assigns it directly.
	 */
	private Session session;
	/**
	 * Static, so the root folder ids are shared by every instance.
	 */
	private static Map rootFolderIDs = new Hashtable();
}
