package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.rm.api.DocumentStore;
import com.fentanix.rm.api.RMFolder;
import com.fentanix.rm.api.RMObjectStore;
import com.fentanix.rm.api.RMRecordContainer;
import com.fentanix.rm.api.RecordInfo;
import com.fentanix.rm.api.util.RMUtil;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.ClassDescriptions;
import com.fentanix.wcm.api.Domain;
import com.fentanix.wcm.api.Domains;
import com.fentanix.wcm.api.EntireNetwork;
import com.fentanix.wcm.api.GettableObject;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Permission;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Value;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.toolkit.server.util.WcmAuthoringUtil;
import com.fentanix.wcm.toolkit.server.util.WcmDateUtil;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLProperties;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLSorter;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class used for records management data providers
 */
@SuppressWarnings("unchecked")
public class RecordsManageDataProvider extends WcmNavigationDataProvider
{
    /**
     * used ID for this type of data provider
     */
    public static final String TYPE = "com.fentanix.wcm.toolkit.server.dp.RecordsManageDataProvider";

    /**
     * objectType : Document
     */
    public static final int TYPE_DOCUMENT                    = 1;
    /**
     * objectType : Folder
     */
    public static final int TYPE_FOLDER                      = 2;
    /**
     * objectType : ObjectStore
     */
    public static final int TYPE_OBJECT_STORE                = 4;
    /**
     * objectType : ClassDescription
     */
    public static final int TYPE_CLASSDESCRIPTION            = 25;
    /**
     * objectType : TYPE_STORED_SEARCH
     */
    public static final int TYPE_STORED_SEARCH               = -100;
    /**
     * objectType : TYPE_SECURITY_POLICY
     */
    public static final int TYPE_SECURITY_POLICY             = 1170;
    /**
     * objectType : Publishing Template
     */
    public static final int TYPE_PUBLISH_TEMPLATE            = -101;
    /**
     * objectType : VersionSeries
     */
    public static final int TYPE_VERSIONSERIES               = 1140;
    /**
     * objectType : CustomObject
     */
    public static final int TYPE_CUSTOMOBJECT                = 15;
    /**
     * objectType : Workflow class subscription
     */
    public static final int TYPE_WORKFLOW_CLASS_SUBSCRIPTION = 1166;
    /**
     * objectType : WorkflowDefinition
     */
    public static final int TYPE_WORKFLOWDEFINITION          = 1160;
    /**
     * objectType : Link
     */
    public static final int TYPE_LINK                        = 1156;

    // ========================================================================
    // ---------------- EVENT LOGGING STATE FLAGS -----------------------------
    // ========================================================================
    /**
     * State flag for object promotion event logging
     */
    public static final int STATE_PROMOTE             = 0x00100000;

    /**
     * State flag for object demotion event logging
     */
    public static final int STATE_DEMOTE              = 0x00200000;

    /**
     * State flag for record / reference exception event logging
     */
    public static final int STATE_SET_EXCEPTION       = 0x00300000;

    /**
     * State flag for record / reference exception event logging
     */
    public static final int STATE_CLEAR_EXCEPTION     = 0x00400000;

    /**
     * State flag for folder reset event logging
     */
    public static final int STATE_RESET               = 0x00500000;

    // ========================================================================
    // ------------------------ RM OBJECT TYPES -------------------------------
    // ========================================================================
    /**
     * Required polymorphic value type for RMConstants
     */
    public static final int TYPE_EMAILRECORD = 302;

    /**
     * Required polymorphic value type for RMConstants
     */
    public static final int TYPE_RECORDINFO  = 300;
    
    /**
     * Required polymorphic value type for RMConstants
     */
    public static final int TYPE_MARKER      = 303;

    // ========================================================================
    // ---------------- PRINCIPAL SEARCH TYPES --------------------------------
    // ========================================================================
    /**
     * Search type flag : principal search is disabled
     */
    public static final int PRINCIPAL_SEARCH_TYPE_NONE         = 0;

    /**
     * Search type flag : principal search is through the system's custom filter
     */
    public static final int PRINCIPAL_SEARCH_TYPE_CUSTOM       = 1;

    /**
     * Search type flag : principal search requires that the the specified
     * string matches the beginning of the principal name
     */
    public static final int PRINCIPAL_SEARCH_TYPE_PREFIX_MATCH = 2;

    /**
     * Search type flag : principal search requires that the the specified string
     * matches the end of the principal name
     */
    public static final int PRINCIPAL_SEARCH_TYPE_SUFFIX_MATCH = 3;

    /**
     * Search type flag : principal search requires that the the specified
     * string is contained within the principal name
     */
    public static final int PRINCIPAL_SEARCH_TYPE_CONTAINS     = 4;

    /**
     * Search type flag : principal search requires that the the specified string
     * matches the entire principal name
     */
    public static final int PRINCIPAL_SEARCH_TYPE_EXACT        = 5;

    // ========================================================================
    // ---------------- PRINCIPAL SEARCH SORT ATTRIBUTES ----------------------
    // ========================================================================
    /**
     * Sort flags
     */
    public static final int    PRINCIPAL_SEARCH_SORT_NONE         = 0;
    /**
     * Sort order
     */
    public static final int    PRINCIPAL_SEARCH_SORT_ASCENDING    = 1;
    /**
     * Sort order
     */
    public static final int    PRINCIPAL_SEARCH_SORT_DESCENDING   = 2;

    // ========================================================================
    // ---------------- PRINCIPAL SEARCH RETURN ATTRIBUTES --------------------
    // ========================================================================

    /**
     * Search result set attributes
     */
    public static final int PRINCIPAL_SEARCH_ATTR_NONE         = 0;

    /**
     * Search result set attributes
     */
    public static final int PRINCIPAL_SEARCH_ATTR_SHORT_NAME   = 1;

    /**
     * Search result set attributes
     */
    public static final int PRINCIPAL_SEARCH_ATTR_DISPLAY_NAME = 2;
    // ========================================================================
    // ---------------- SESSION VARIABLES
    // ---------------------------------------
    // ========================================================================
    /**
     * Cached object stores XML
     */
    public static final String RM_OBJECT_STORES_DOC_KEY  = "rmObjectStoresDoc";
    /**
     * Define state flags for WcmXML property nodes
     */
    public static final String PROPERTY_STATE_MODIFIED      = "1";
    /**
     * state indicating that a property needs to be validated
     */
    public static final String PROPERTY_STATE_NOT_VALIDATED = "2";
    /**
     * True
     */
    public static final String TRUE                         = "1";
    /**
     * False
     */
    public static final String FALSE                        = "0";

    /**
     * use Folder objects
     */
    public static final int    CONTENTTYPE_FOLDER                  = 1;
    /**
     * use Document objects
     */
    public static final int    CONTENTTYPE_DOCUMENT                = 2;
    /**
     * The content types are distinct bits (1, 2, 4, 8) and can be combined, e.g. folder and
     * document give 3.
     */
    public static final int    CONTENTTYPE_CUSTOMOBJECT            = 4;
    /**
     * use stored search object
     */
    public static final int    CONTENTTYPE_STORED_SEARCH           = 8;

    /**
     * Array of Records Java API properties.
     */
    public static final String[] RM_PROPERTIES = {"FolderName", "PathName", "ContainerType", "ClassDescription", "OIID"};

    /**
     * File plan ObjectStores to use, keyed by ObjectStore name.
     */
    protected Map              objectStoresMap;

    /**
     * Base local path
     */
    protected String           baseLocalPath;
    
    protected WcmAuthoringUtil xmlUtil            = null;

    /**
     * the connection to the CE server
     */
    private Session session;

    /**
     * @throws Exception
     */
    public RecordsManageDataProvider() throws Exception
    {
        // The default name is "RecordsManageDataProvider".
        this("RecordsManageDataProvider");
    }

    /**
     * @param name
     * @throws Exception
     */
    public RecordsManageDataProvider(String name) throws Exception
    {
        setName(name);
    }

    /**
     * @return the invalid parameter exception depending on the user's locale
     */
    private WcmException getInvalidParameterException()
    {
        // The message is localised with the client's locale, unlike the static
        // invalidParameterException.
        Locale locale = getController().getClientLocale();
        return new WcmException(locale, "server.RecordsManageDataProvider.InvalidParameter", "Invalid parameter.");
    }

    /**
     * Returns FilePlan XML for FileplanObjectStores that belong to the
     * configured domain and ObjectStores. If refresh is true no cache
     * will be returned. Passing an empty string for the filterClassDescription
     * argument results in unfiltered results being returned.
     * 
     * @param refresh
     * @param filterClassDescription string code to identify which ObjectStores to return
     * @return the cached XML document with the requested FilePlan ObjectStore definition
     * @throws Exception
     */
    public Document getObjectStoresDoc(boolean refresh, String filterClassDescription) throws Exception
    {
        // When refresh is true the cache is skipped. The rebuilt document then replaces the cached
        // entry under RM_OBJECT_STORES_DOC_KEY, extended by the filter class when one is given.
        String cacheKey = (filterClassDescription == null || filterClassDescription.length() == 0)
                ? RM_OBJECT_STORES_DOC_KEY : RM_OBJECT_STORES_DOC_KEY + "." + filterClassDescription;
        Document objectStoresXML = refresh ? null : (Document) this.cache.get(cacheKey);

        if (objectStoresXML == null)
        {
            // First, get all of the data, if filterClassDescription is specified
            // it will be taken care of during the final section of code.
            EntireNetwork entireNetwork = ObjectFactory.getEntireNetwork(getSession());
            Domains domains = entireNetwork.getDomains();
            ObjectStores objectStores;
            ObjectStores allObjectStores = ObjectFactory.getObjectStores();
            Domain domain;
            ObjectStore os;
            for (int i = 0; i < domains.size(); i++)
            {
                domain = (Domain) domains.get(i);
                objectStores = domain.getObjectStores();
                for (int iosCount = 0; iosCount < objectStores.size(); iosCount++)
                {
                    os = (ObjectStore) objectStores.get(iosCount);
                    // Only stores named as keys in objectStoresMap are kept. If no map is set,
                    // nothing matches and the empty document is returned.
                    if (objectStoresMap != null && objectStoresMap.containsKey(os.getName()))
                    {
                        allObjectStores.add(os);
                    }
                }
            }

            // The empty result is returned before caching, so the next call queries the network
            // again.
            if (allObjectStores.size() == 0)
            {
                return getEmptyXMLDoc();
            }

            // A null or empty filter skips class filtering entirely.
            if (filterClassDescription != null && filterClassDescription.length() > 0)
            {
                ClassDescriptions rmClassDescs;
                ClassDescription rmClassDesc;
                for (int i = 0; i < allObjectStores.size(); i++)
                {
                    // Determine if filterClassDescription exists in the ObjectStore.
                    // If not, remove the ObjectStore from allObjectStores.
                    os = (ObjectStore) allObjectStores.get(i);
                    rmClassDescs = ObjectFactory.getClassDescriptions();
                    // The filter class is looked up and fetched through getClassDescriptions. A
                    // failure there drops the store from the result.
                    rmClassDesc = (ClassDescription) os.getObject(TYPE_CLASSDESCRIPTION, filterClassDescription);
                    rmClassDescs.add(rmClassDesc);
                    try
                    {
                        os.getClassDescriptions(rmClassDescs);
                    }
                    catch (Exception e)
                    {
                        allObjectStores.remove(os);
                        i--;
                    }
                }
            }
            
            // The remaining stores are serialised, parsed and sorted before caching, so every
            // later caller gets the sorted document.
            String rmObjectStoresXML = RMUtil._getObjectStoreXML(allObjectStores);
            objectStoresXML = WcmXMLUtil.getDocumentFromString(rmObjectStoresXML);
            WcmXMLSorter sorter = new WcmXMLSorter();
            sorter.sortXML(objectStoresXML);

            this.cache.put(cacheKey, objectStoresXML);
        }

        return objectStoresXML;
    }

    /**
     * Returns FilePlan XML for FileplanObjectStores that belong to the
     * configured domain and ObjectStores. If refresh is true no cache
     * will be returned.
     * 
     * @param refresh
     * @return the cached XML document with the requested FilePlan ObjectStore definition
     * @throws Exception
     */
    public Document getObjectStoresDoc(boolean refresh) throws Exception
    {
        // An empty filter means the result is not filtered by class.
        return getObjectStoresDoc(refresh, "");
    }
    
    /**
     * Returns all RM TopFolders for the passed ObjectStore
     * 
     * @param objectStoreID
     * @param propertiesRequired
     * @param refresh
     * @return Returns all RM TopFolders for the passed ObjectStore
     * @throws Exception
     */
    public Document getTopFoldersDoc(String objectStoreID, String propertiesRequired[], boolean refresh)
        throws Exception
    {
        return getTopFoldersSearchesDoc(objectStoreID, propertiesRequired, refresh);
    }

    /**
     * Returns the classification schemes XML for the passed ObjectStore
     * 
     * @param objectStoreID
     * @param propertiesRequired
     * @param refresh
     * @return Returns all RM TopFolders/TopStoredSearches for the passed ObjectStore
     * @throws Exception
     */
    public Document getTopFoldersSearchesDoc(String objectStoreID, String propertiesRequired[], boolean refresh)
        throws Exception
    {
        checkParam(objectStoreID);
        checkParam(propertiesRequired);

        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());
        // A store without RM support gives null here, and the method then returns null.
        RMObjectStore rmos = RMUtil._getRMObjectStore(objectStore);
        // Get the new xml, if RMObjectStore was obtained
        if (rmos != null)
        {
            // Only the properties named in RM_PROPERTIES are requested for each scheme.
            return WcmXMLUtil.getDocumentFromString(rmos.getClassificationSchemesXML(RM_PROPERTIES));
        }
        return null;
    }

    /**
     * Method to return all related ClassDescriptions for the specified ObjectStore. Results cached via session. Properties need
     * to be obtained through @see getClassProperties method.
     * 
     * @param objectStoreID
     * @param classDescriptionType
     * @param refresh
     * @return Returns all related classes
     * @throws Exception
     */
    public Document getObjectStoreClasses(String objectStoreID, int classDescriptionType, boolean refresh)
        throws Exception
    {
        checkParam(objectStoreID);

        // The cache key joins the prefix, store id and type. Store "OS1" with type 2 gives
        // "docClassesOS12".
        Document doc = (Document) getClassProperty("docClasses" + objectStoreID + classDescriptionType);

        if (doc == null || refresh)
        {
            // Resetting doc means a store without RM support returns null instead of the stale
            // cached document.
            doc = null;
            ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());
            RMObjectStore rmos = RMUtil._getRMObjectStore(objectStore);
            // Get the new xml, if RMObjectStore was obtained
            if (rmos != null)
            {
                doc = getXMLDocumentByClass(RMUtil._getClassDescriptionsXML(rmos, new int[] {classDescriptionType}, true),
                                            "docClasses" + objectStoreID + classDescriptionType);
            }
        }

        return doc;
    }

    /**
     * Method to return the properties for a class specified by the classId. Results cached via session.
     * 
     * @param objectStoreID
     * @param classID
     * @param refresh
     * @return Returns all properties for the passed classID
     * @throws Exception
     */
    public Document getClassProperties(String objectStoreID, String classID, boolean refresh) throws Exception
    {
        checkParam(objectStoreID);
        checkParam(classID);

        // The cache key joins the prefix, store id and class id. Store "OS1" with class "Rec"
        // gives "classPropsOS1Rec".
        Document doc = (Document) getClassProperty("classProps" + objectStoreID + classID);

        if (doc == null || refresh)
        {
            // Resetting doc means a missing RM store or class returns null instead of the stale
            // cached document.
            doc = null;
            // Get the new xml.
            ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());
            RMObjectStore rmos = RMUtil._getRMObjectStore(objectStore);
            if (rmos != null)
            {
                ClassDescription classDesc = (ClassDescription) rmos
                        .getObject(TYPE_CLASSDESCRIPTION, classID);
                if (classDesc != null)
                {
                    doc = getXMLDocumentByClass(RMUtil._getPropertyDescriptionXML(classDesc, "Declare"),
                                                "classProps" + objectStoreID + classID);
                }
            }
        }

        return doc;
    }

    /**
     * Method to return the properties for a class specified by the classId, in the context of the given
     * record container.
     * 
     * @param objectStoreID
     * @param classID
     * @param rmFolderId
     * @return the property description XML, or null if the class or record container is not found
     * @throws Exception
     */
    public String getDocumentTitle(String objectStoreID, String classID, String rmFolderId) throws Exception
    {
        checkParam(objectStoreID);
        checkParam(classID);
        checkParam(rmFolderId);

        // Get the new xml.
        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());
        RMObjectStore rmos = RMUtil._getRMObjectStore(objectStore);
        if (rmos != null)
        {
            ClassDescription classDesc = (ClassDescription) rmos.getObject(TYPE_CLASSDESCRIPTION, classID);
            if (classDesc != null)
            {
                // The folder type is looked up first because getObject needs it to fetch the
                // folder.
                int rmType = rmos.getRMFolderType(rmFolderId);
                // The cast goes through Object so the compiler accepts it. An object of another
                // type fails at run time with ClassCastException.
                RMFolder rmFolder = (RMFolder) rmos.getObject(rmType, rmFolderId);
                // Declare-context XML can be built only for a record container. Any other folder,
                // or none, gives null.
                if (rmFolder != null && rmFolder instanceof RMRecordContainer)
                {
                    String xmlclass = RMUtil._getPropertyDescriptionXML(classDesc, "Declare",
                                                       (RMRecordContainer)rmFolder);        
                    return xmlclass;                                                                            
                }
            }
        }
        return null;
    }
    /**
     * gets the Root path defined for Classification scheme
     * @param objectStoreID
     * @return RootPath
     * @throws Exception
     */
    public String getClassificationSchemeRootPath(String objectStoreID) throws Exception
    {
        checkParam(objectStoreID);
        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());
        RMObjectStore rmos = RMUtil._getRMObjectStore(objectStore);
        if(rmos != null)
        {
            return rmos.getClassificationSchemeRootPath();
        }
        return null;
    }

    /**
     * Generic method to return the properties for a class specified by the classId. Results cached via session.
     * 
     * @param objectStoreID
     * @param classID
     * @param props [] properties passed as array
     * @param refresh
     * @return Returns all properties for the passed classID
     * @throws Exception
     */
    public Document getClassProperties(String objectStoreID, String classID, String[] props, boolean refresh)
        throws Exception
    {
        checkParam(objectStoreID);
        checkParam(classID);
        String propsKey = null;
        // Each requested property name is appended to the key, so different property lists are
        // cached separately.
        if (props != null)
        {
            for (int i=0; i<props.length; i++)
                propsKey += props[i];
        }
        Document doc = (Document) getClassProperty("classProps" + objectStoreID + classID + propsKey);

        if (doc == null || refresh)
        {
            // Get the new xml.
            ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());
            // This reads from the plain object store, not the RM store, so it also works for
            // stores without RM support.
            ClassDescription classDesc = (ClassDescription) objectStore.getObject(TYPE_CLASSDESCRIPTION, classID);
            if (classDesc != null)
            {
                doc = getXMLDocumentByClass(classDesc.getPropertyDescriptionsXML(props, true),
                                            "classProps" + objectStoreID + classID + propsKey);
            }
        }

        return doc;
    }

    /**
     * gets the property descriptions for the object store
     * @param objectStoreID
     * @param objectType
     * @param reload forces the read of the objectType properties from the ObjectStore
     * @return a document containing the property descriptions
     * @throws Exception
     */
    public Document getObjectStorePropertyDescriptions(String objectStoreID, int objectType, boolean reload)
    throws Exception
    {
        checkParam(objectStoreID);

        // The key includes objectType, so each type's descriptions are cached on their own.
        Document doc = (Document) getWindowProperty("classProps" + objectStoreID + objectType);

        if (doc == null || reload)
        {
            // re-read from the network
            int[] types = {objectType};
            doc = getXMLDocument(ObjectFactory.getObjectStore(objectStoreID, getSession())
                    .getPropertyDescriptionsXML(types), "classProps" + objectStoreID + objectType);
        }

        return doc;
    }
    /**
     * Method to check whether objectstore has Chap 4 properties.
     * 
     * @param objectStoreID
     * @return <code>true</code> RM Object store has Chap 4 properties. <code>false</code> otherwise or on error
     * @throws Exception
     */
    public boolean isObjectStoreHasChap4Properties(String objectStoreID) throws Exception
    {
        checkParam(objectStoreID);

        try
        {
            ObjectStore fpobjectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());
            RMObjectStore fprmos = RMUtil._getRMObjectStore(fpobjectStore);
            // Any failure, including a store without RM support (fprmos is null), yields false
            // instead of an exception.
            int rmType = fprmos.getRMImplementationType();
            return (rmType == 604);
        }
        catch(Exception e)
        {
            return false;
        }
    }
    /**
     * Method to check whether objectstore needs to be dealt with as new base type objects
     * 
     * @param objectStoreID
     * @return <code>true</code> RM Object store is of the base implementation type. <code>false</code> otherwise or on error
     * @throws Exception
     */
    public boolean isObjectStoreBaseType(String objectStoreID) throws Exception
    {
        checkParam(objectStoreID);

        try
        {
            ObjectStore fpobjectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());
            RMObjectStore fprmos = RMUtil._getRMObjectStore(fpobjectStore);
            // Any failure, including a store without RM support, yields false instead of an
            // exception.
            int rmType = fprmos.getRMImplementationType();
            return (rmType == 603);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Generic declare as record wrapping the RMRecordContainer.declare(...) method.
     * 
     * @param docIDs [] - array of documents IDs of the declared objects
     * @param fpobjectStoreID - objectstore id of the file plan objectstore
     * @param fileIDs [] - IDs of the filing folders (At least 1 required)
     * @param props - property xml passed to the generic user interface
     * @param recordClass - RecordInfo class ID
     * @param recordClassPrivileges- RecordInfo Class Privileges
     * @param includeOriginalDocument - not used
     * @return the declared RecordInfo object
     * @throws Exception
     */
    public RecordInfo DeclareAsRecord(
    		String objectStoreID,
    		String docIDs[],
    		String fpobjectStoreID,
    		String fileIDs[],
    		Document props,
    		Document recordClassPrivileges,
    		String recordClass,
    		boolean includeOriginalDocument)
            
    throws Exception
    {
        // docIDs is not checked here. A null props document fails later, inside
        // getPropertiesFromXML.
        checkParam(objectStoreID);
        checkParam(fpobjectStoreID);
        checkParam(fileIDs);
        checkParam(recordClass);

        ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreID, getSession());

        // safety next, get the document store and fully qualified path to the filing folder
        DocumentStore ds = RMUtil._getDocumentStore(objectStore);
        ObjectStore fpobjectStore = ObjectFactory.getObjectStore(fpobjectStoreID, getSession());
        RMObjectStore fprmos = RMUtil._getRMObjectStore(fpobjectStore);
        // Both a document store and an RM file plan store are required. Without either, nothing is
        // declared and null is returned.
        if (fprmos != null && ds != null)
        {
            Properties rmProps = getPropertiesFromXML(props);
            // A null privileges document results in null permissions being passed to declare.
            Permissions rmPrivileges = getPermissionsFromXML(recordClassPrivileges, "Permissions");
            RMFolder rmFolders[] = new RMFolder[fileIDs.length];
            int rmType;
            for(int i=0; i<fileIDs.length; i++)
            {
                rmType = fprmos.getRMFolderType(fileIDs[i]);
                rmFolders[i] = (RMFolder) fprmos.getObject(rmType, fileIDs[i]);
            }

            // The first filing folder must be a record container, and it performs the declare.
            // Otherwise nothing is declared and null is returned.
            if (rmFolders[0] != null && rmFolders[0] instanceof RMRecordContainer)
            {
                RMRecordContainer container = (RMRecordContainer)rmFolders[0];
                // The other folders go in as additional filing locations. With a single folder,
                // removeFirst passes null.
                RecordInfo ri = container.declare(ds, 
                                            docIDs, 
                                            removeFirst(rmFolders), 
                                            rmProps, 
                                            recordClass, 
                                            rmPrivileges, 
                                            false);
                                                       
                   return ri;
            }
        }
        return null;
    }
        
    /**
     * Utility function that returns a new array with all but 1st element of
     * original
     */
    protected RMFolder[] removeFirst(RMFolder inArray[])
    {
        // For [A, B, C] this returns [B, C]. A null, empty or one-element array gives null, not an
        // empty array.
        if (inArray != null && inArray.length > 1)
        {
            RMFolder newArray[] = new RMFolder[inArray.length - 1];
            for (int i = 1; i < inArray.length; i++)
                newArray[i - 1] = inArray[i];
            return newArray;
        }
        return null;
    }

    /**
     * Do not use. Method checks for the Connector ID within the passed FileplanObjectStore.
     * 
     * @return the connectorId
     * @throws Exception
     */
    protected String getConnectorId(String fpobjectStoreID) throws Exception
    {
        checkParam(fpobjectStoreID);

        ObjectStore objectStore = ObjectFactory.getObjectStore(fpobjectStoreID, getSession());
        RMObjectStore rmos = RMUtil._getRMObjectStore(objectStore);

        if (rmos != null)
        {
            // Get the registration ID for the connectorID
            Domain domain = (Domain) rmos.getPropertyValue("Domain");
            String domainName = domain.getName();
            String rmObjectStoreName = rmos.getName();

            // Get the FileNet P8 server URL value.
            String remoteServerUrl = getSession().getRemoteServerUrl();

            // Get the registration ID for the fnrm.connector.Registration ID.
            return RMUtil._getRegistrationID(rmos, "CE", remoteServerUrl, domainName + "." + rmObjectStoreName, true);
        }
        return null;
    }

    /**
     * Do not use. Method used to create the connector URL xml string for the given document IDs.
     */
    protected String getUrl(String connectorID, String ids[]) throws Exception
    {
        checkParam(connectorID);
        checkParam(ids);

        // Creates the Connector URL.
        StringBuffer url = new StringBuffer(1000);

        // Create the url
        // --------------
        // Create the Connector URL.
        // Add the root node and the registration node
        url.append("<RMCONNECTOR_URL><REGISTRATION_ID>").append(connectorID).append("</REGISTRATION_ID>");

        // Add document IDs.
        for (int i = 0; i < ids.length; i++)
        {
            url.append("<DOCUMENT_ID>").append(ids[i]).append("</DOCUMENT_ID>");
        }

        // Add the closing node
        url.append("</RMCONNECTOR_URL>");

        return url.toString();
    }

    /**
     * retrieves the Session to the CE server
     * 
     * @return the session to the CE server
     * @throws Exception if no session is defined
     */
    private Session getSession() throws Exception
    {
        // The session is stored after the first successful lookup. Later changes to the
        // credentials are not picked up.
        if (session != null)
        {
            return session;
        }
        // A credentials object without a session leads to the localised SessionUndefined
        // exception.
        WcmServerCredentials cred = getDataStore().getServerCredentials();
        session = cred.getSession();
        if (session != null)
        {
            return session;
        }
        Locale locale = getController().getClientLocale();
        throw new WcmException(locale, "server.RecordsManageDataProvider.SessionUndefined", "Session undefined getSession.");
    }

    /**
     * returns the user name that has been authenticated
     * 
     * @return the user name that has been authenticated
     * @throws Exception
     */
    protected String getAuthenticatedUserShortName() throws Exception
    {
        WcmServerCredentials cred = getDataStore().getServerCredentials();
        return cred.getUserShortName();
    }

    /**
     * Return a Properties collection based on the Properties XML in the passed document
     * 
     * @param objectStoreName
     * @param propertiesNodeList
     * @return a Properties collection based on the Properties XML in the passed document
     * @throws Exception
     */
    protected Properties createProperties(String objectStoreName, NodeList propertiesNodeList) throws Exception
    {
        Properties props = ObjectFactory.getProperties();

        // parse and create Properties collection
        for (int index = 0; index < propertiesNodeList.getLength(); index++)
        {
            Node nodeParent = propertiesNodeList.item(index);
            NodeList nodeListChildren = nodeParent.getChildNodes();
            String sValue = "";
            String sID = "";
            String sState = "";
            // Without a datatype element, the value is treated as a string.
            String sType = "8"; // default value for type is string type.
            int objectType = 0;
            Node valuesNode = null;
            boolean singleValue = true;

            for (int index1 = 0; index1 < nodeListChildren.getLength(); index1++)
            {
                Node nodeChild = nodeListChildren.item(index1);

                if (nodeChild instanceof Element)
                {
                    Element e = (Element) nodeChild;
                    String nodeName = e.getTagName();
                    // Tag names are matched without regard to case, so "SymName" and "symname" are
                    // treated the same.
                    if (nodeName.equalsIgnoreCase("symname"))
                    {
                        sID = nodeChild.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("state"))
                    {
                        sState = nodeChild.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("datatype"))
                    {
                        sType = nodeChild.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("objecttype"))
                    {
                        String sObjectType = nodeChild.getFirstChild().getNodeValue();
                        // objecttype matters only for object-reference values (type 7). It selects
                        // which kind of object to fetch. When the element is absent it stays 0.
                        objectType = Integer.parseInt(sObjectType);
                    }
                    else if (nodeName.equalsIgnoreCase("value"))
                    {
                        // Each value or values element resets singleValue. When both appear, the
                        // one that comes later in the XML decides how the property is set.
                        singleValue = true;

                        // we could have an id node
                        NodeList ids = e.getElementsByTagName("id");
                        if (ids.getLength() > 0)
                        {
                            Node idNode = ids.item(0);
                            if (idNode.hasChildNodes())
                            {
                                sValue = idNode.getFirstChild().getNodeValue();
                            }
                        }
                        else
                        {
                            if (nodeChild.hasChildNodes())
                            {
                                sValue = nodeChild.getFirstChild().getNodeValue();
                            }
                            else
                            {
                                // An empty value element gives null, which clears the property.
                                sValue = null;
                            }

                        }
                    }
                    else if (nodeName.equalsIgnoreCase("values"))
                    {
                        singleValue = false;
                        valuesNode = nodeChild;
                    }
                }
            }

            // We have all we need to set a property now.
            if (sID != null && sID.length() > 0)
            {
                // We are only interested in modified properties
                if (sState != null && sState.equalsIgnoreCase(PROPERTY_STATE_MODIFIED))
                {
                    Property prop = ObjectFactory.getProperty(sID);
                    if (singleValue)
                    {
                        // A null or empty single value always clears the property. An empty string
                        // therefore cannot be stored through this path.
                        if (sValue == null || sValue.length() == 0)
                        {
                            prop.setValue((BaseObject) null);
                        }
                        else
                        {
                            // sType must be numeric, or NumberFormatException is thrown. A numeric
                            // code that setValue does not handle throws the invalid-parameter
                            // exception.
                            setValue(prop, sValue, Integer.parseInt(sType), objectStoreName, objectType);
                        }
                    }
                    else
                    {
                        if (valuesNode == null)
                        {
                            prop.setValue((BaseObject) null);
                        }
                        else
                        {
                            // take the values node and extract its value entries
                            Values values = createMultiValues(valuesNode, Integer.parseInt(sType));
                            // A values node whose entries are all skipped ends up clearing the
                            // property.
                            if (values == null)
                            {
                                prop.setValue((BaseObject) null);
                            }
                            else
                            {
                                prop.setValue(values);
                            }
                        }
                    }
                    // Properties are added in the order they appear in the XML.
                    props.add(prop);
                }
            }
        }
        return props;
    }

    /**
     * Generate Values collection based on the Values XML node
     * 
     * @param multiValues
     * @param type
     * @return a Values collection, or null if it has no entries
     * @throws Exception
     */
    protected Values createMultiValues(Node multiValues, int type) throws Exception
    {
        NodeList nodeListChildren = multiValues.getChildNodes();
        Values values = ObjectFactory.getValues();

        // parse the <Values> nodes
        for (int index1 = 0; index1 < nodeListChildren.getLength(); index1++)
        {
            Node nodeChild = nodeListChildren.item(index1);
            if (nodeChild instanceof Element)
            {
                Element e = (Element) nodeChild;
                String nodeName = e.getTagName();
                if (nodeName.equalsIgnoreCase("value"))
                {
                    // get the first child and get its value; empty values are kept only for strings
                    String sValue = nodeChild.hasChildNodes() ? nodeChild.getFirstChild().getNodeValue() : "";
                    if (sValue != null && (sValue.length() > 0 || type == 8))
                    {
                        Value value = ObjectFactory.getValue();
                        setValue(value, sValue, type);
                        values.add(value);
                    }
                }
            }
        }
        // an empty collection is returned as null
        if (values.size() == 0)
        {
            values = null;
        }
        return values;
    }

    /**
     * Set value of specified property
     * 
     * @param prop
     * @param value
     * @param type
     * @param objectStoreName
     * @param objectType
     * @throws Exception
     */
    protected void setValue(Property prop, String value, int type, String objectStoreName, int objectType)
        throws Exception
    {
        switch (type)
        {
            case 2: // boolean
                // "1" and "0" are checked first. Any other text goes to Boolean.parseBoolean,
                // which gives true only for "true" in any case. For example, "yes" becomes false.
                if (value.equalsIgnoreCase(TRUE))
                {
                    prop.setValue(true);
                }
                else if (value.equalsIgnoreCase(FALSE))
                {
                    prop.setValue(false);
                }
                else
                {
                    prop.setValue(Boolean.parseBoolean(value));
                }
                break;
            case 3: // date

                prop.setValue(WcmDateUtil.parseISODateTimeNoShift(value));
                break;
            case 4: // double
                // Parsing uses the provider's locale, so the same text can give different numbers.
                // "1,5" is 1.5 under a German locale but 15 under a US locale, where the comma is
                // a grouping separator.
                NumberFormat format = NumberFormat.getNumberInstance(locale);
                format.setMinimumFractionDigits(1);
                format.setMaximumFractionDigits(20);
                // NumberFormat.parse reads the leading number and ignores any trailing text, so
                // "12abc" becomes 12. Text with no leading number throws ParseException.
                Number number = format.parse(value);
                prop.setValue(number.doubleValue());
                break;
            case 5:
            case 8: // string
                prop.setValue(value);
                break;
            case 6: // integer
                NumberFormat iformat = NumberFormat.getNumberInstance(locale);
                // intValue drops any fraction, so "3.9" becomes 3. Grouping follows the locale:
                // "1,234" is 1234 under a US locale.
                Number inumber = iformat.parse(value);
                prop.setValue(inumber.intValue());

                break;
            case 7: // object reference
                // Get the referred object based on its ID
                ObjectStore objectStore = ObjectFactory.getObjectStore(objectStoreName, getSession());
                // The value is the referred object's id. It is looked up in the store named by the
                // properties document.
                GettableObject object = objectStore.getObject(objectType, value);
                // set the referred object as the value
                prop.setValue(object);
                break;
            default:
                // Codes outside the handled set, such as 1, throw the invalid-parameter exception.
                throw getInvalidParameterException();
        }
    }

    /**
     * Set a value on <code>target</code> with a String <code>value</code> and
     * <code>type</code>
     * 
     * @param target
     * @param value
     * @param type
     * @throws Exception
     */
    protected void setValue(Value target, String value, int type) throws Exception
    {
        // The codes match the Property overload except 7. Object references are not accepted here
        // and throw the invalid-parameter exception.
        switch (type)
        {
            case 2: // boolean
                if (value.equalsIgnoreCase(TRUE))
                {
                    target.setValue(true);
                }
                else if (value.equalsIgnoreCase(FALSE))
                {
                    target.setValue(false);
                }
                else
                {
                    target.setValue(Boolean.parseBoolean(value));
                }
                break;
            case 3: // date
                target.setValue(WcmDateUtil.parseISODateTimeNoShift(value));
                break;
            case 4: // double
                NumberFormat numberFmt = NumberFormat.getNumberInstance(locale);
                numberFmt.setMinimumFractionDigits(1);
                numberFmt.setMaximumFractionDigits(20);
                Number number = numberFmt.parse(value);
                target.setValue(number.doubleValue());
                break;
            case 5:
            case 8: // string
                target.setValue(value);
                break;
            case 6: // integer
                NumberFormat integerFmt = NumberFormat.getNumberInstance(locale);
                Number inumber = integerFmt.parse(value);
                target.setValue(inumber.intValue());
                break;
            default:
                throw getInvalidParameterException();
        }
    }

    /**
     * Sets the value for the specified <code>Property</code>. The value object
     * must be of a valid type such as <code>String</code>, <code>Integer</code>
     * , <code>Boolean</code>, <code>Date</code>, <code>Double</code>, or
     * <code>GettableObject</code>.
     * 
     * @param prop
     * @param value
     * @throws Exception
     */
    protected void setValue(Property prop, Object value) throws Exception
    {
        // A null value matches no branch and throws the invalid-parameter exception. Other types,
        // such as Long or Float, throw as well.
        if (value instanceof String)
        {
            prop.setValue((String) value);
        }
        else if (value instanceof Integer)
        {
            prop.setValue((Integer) value);
        }
        else if (value instanceof Boolean)
        {
            prop.setValue((Boolean) value);
        }
        else if (value instanceof Date)
        {
            prop.setValue((Date) value);
        }
        else if (value instanceof Double)
        {
            prop.setValue((Double) value);
        }
        else if (value instanceof GettableObject)
        {
            prop.setValue((GettableObject) value);
        }
        else
        {
            throw getInvalidParameterException();
        }
    }

    /**
     * Create a Permissions collection based on the XML in the passed document
     * 
     * @param permissionsNodeList
     * @return a Permissions collection based on the XML in the passed document
     * @throws Exception
     */
    protected Permissions createPermissions(NodeList permissionsNodeList) throws Exception
    {
        // parse and create Permissions collection
        Permissions perms = ObjectFactory.getPermissions();
        for (int index = 0; index < permissionsNodeList.getLength(); index++)
        {
            Node nodePermission = permissionsNodeList.item(index);
            NodeList nodeListChildren = nodePermission.getChildNodes();
            String sAccessMask = "";
            String sAccessType = "";
            String sGranteeName = "";
            String sGranteeType = "";
            String sState = "";
            String sPermSource = "";
            String sInhDepth = "";

            for (int index1 = 0; index1 < nodeListChildren.getLength(); index1++)
            {
                Node nodeChild = nodeListChildren.item(index1);
                if (nodeChild instanceof Element)
                {
                    Element e = (Element) nodeChild;
                    String nodeName = e.getTagName();
                    if (nodeName.equalsIgnoreCase("accessmask"))
                    {
                        sAccessMask = nodeChild.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("accesstype"))
                    {
                        sAccessType = nodeChild.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("granteename"))
                    {
                        sGranteeName = nodeChild.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("granteetype"))
                    {
                        sGranteeType = nodeChild.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("state"))
                    {
                        sState = nodeChild.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("permissionsource"))
                    {
                        sPermSource = nodeChild.getFirstChild().getNodeValue();
                    }
                    else if (nodeName.equalsIgnoreCase("inheritdepth"))
                    {
                        sInhDepth = nodeChild.getFirstChild().getNodeValue();
                    }

                }
            }

            // Skip permissions in state "2" and permissions whose source is neither "0" nor "1"
            if (!sState.equalsIgnoreCase(PROPERTY_STATE_NOT_VALIDATED)
                    && ((sPermSource.equalsIgnoreCase("0")) || (sPermSource.equalsIgnoreCase("1")))
                    && sAccessMask != null && sAccessMask.length() > 0 && !(sAccessMask.trim().equalsIgnoreCase("0")))
            {
                // Only create permissions for non-zero access masks
                Permission perm = ObjectFactory.getPermission(Integer.parseInt(sAccessMask), Integer
                        .parseInt(sAccessType), sGranteeName, Integer.parseInt(sGranteeType));

                // A permission without an inheritdepth element fails here the same way, because ""
                // is not an integer.
                perm.setInheritableDepth(Integer.parseInt(sInhDepth));
                perms.add(perm);
            }

        }
        return perms;
    }

    /**
     * Return a Permissions collection based on the Permission XML in the passed
     * document
     * 
     * @param perms
     * @param collectionType
     * @return a Permissions collection based on the Permission XML in the passed
     * @throws Exception
     */
    protected Permissions getPermissionsFromXML(Document perms, String collectionType) throws Exception
    {
        Permissions result = null;
        // A null document gives null permissions rather than an exception.
        if (perms == null)
        {
            return null;
        }

        NodeList permissionsNodeList = null;
        // Only the collection type "Permissions", in any case, is recognised. Any other value
        // returns null.
        if (collectionType.equalsIgnoreCase("Permissions"))
        {
            permissionsNodeList = WcmAuthoringUtil.getPermissionsNodeList(perms);
        }
        if (permissionsNodeList != null)
        {
            result = createPermissions(permissionsNodeList);
        }
        return result;
    }

    /**
     * Return a Permissions collection based on the Permission XML in the passed document
     * 
     * @param key for document containing value of xml
     * @param collectionType
     * @return a Permissions collection based on the Permission XML in the passed
     * @throws Exception
     */
    protected Permissions getPermissionsFromXML(String key, String collectionType) throws Exception
    {
        Permissions result = null;
        Document doc = (Document) getWindowProperty(key);
        if (doc == null)
        {
            return null;
        }

        NodeList permissionsNodeList = null;
        if (collectionType.equalsIgnoreCase("Permissions"))
        {
            permissionsNodeList = WcmAuthoringUtil.getPermissionsNodeList(doc);
        }
        if (permissionsNodeList != null)
        {
            result = createPermissions(permissionsNodeList);
        }
        return result;
    }

    /**
     * Return a Properties collection based on the Properties XML in the passed
     * document
     * 
     * @param key for document containing value of xml
     * @return a Properties collection based on the Properties XML in the passed
     * @throws Exception
     */
    protected Properties getPropertiesFromXML(String key) throws Exception
    {
        Properties result = null;
        Document doc = (Document) getWindowProperty(key);
        // A missing document throws, unlike getPermissionsFromXML, which returns null in that
        // case.
        if (doc == null)
        {
            throw getInvalidParameterException();
        }
        WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(doc);
        // The store id read from the document is later used to fetch objects for object-reference
        // values.
        String objectStoreName = propsXML.getObjectStoreId();
        NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList(doc);
        if (propertiesNodeList != null)
        {
            result = createProperties(objectStoreName, propertiesNodeList);
        }
        return result;
    }

    /**
     * Return a Properties collection based on the Properties XML in the passed document
     * 
     * @param props
     * @return a Properties collection based on the Properties XML in the passed
     * @throws Exception
     */
    protected Properties getPropertiesFromXML(Document props) throws Exception
    {
        Properties result = null;
        if (props == null)
        {
            // A null document throws the invalid-parameter exception, so DeclareAsRecord fails
            // here when props is null.
            throw getInvalidParameterException();
        }
        WcmXMLProperties propsXML = WcmXMLProperties.getXMLProperties(props);
        String objectStoreName = propsXML.getObjectStoreId();
        NodeList propertiesNodeList = WcmAuthoringUtil.getPropertiesNodeList(props);
        if (propertiesNodeList != null)
        {
            result = createProperties(objectStoreName, propertiesNodeList);
        }
        return result;
    }

    /**
     * Checks that the parameter is not null and not 0 length if it is a String
     * 
     * @param param
     * @return <code>true</code> if OK
     * @throws Exception if param is null or a String and 0 length
     */
    protected boolean checkParam(Object param) throws Exception
    {
        if (param == null)
        {
            // This shared static instance is not localised, unlike getInvalidParameterException.
            // Its stack trace is fixed at class load, not at the throw site.
            throw invalidParameterException;
        }
        else if (param instanceof String)
        {
            String text = (String) param;
            // Only empty Strings are rejected. Whitespace-only text passes, and so does any
            // non-String object, including an empty array.
            if (text.length() == 0)
            {
                throw invalidParameterException;
            }
        }
        return true;
    }

    /**
     * Convert XML string into document via XMLUtil
     * 
     * @param xml string in xml format
     * @param key for document containing value of xml
     * @return the parsed document, or null if xml is null
     * @throws Exception
     */
    protected Document getXMLDocument(String xml, String key) throws Exception
    {
        Document doc = null;
        if (xml != null)
        {
            // print the raw XML when debug tracing is on
            if (getController().getDebugTrace())
            {
                System.out.println(xml);
            }
            doc = WcmXMLUtil.getDocumentFromString(xml);

            // cache this doc
            if (key != null && key.length() != 0)
            {
                // This caches in this.cache, while getXMLDocumentByClass stores through
                // setClassProperty. The two are read back through different lookups.
                this.cache.put(key, doc);
            }
        }
        return doc;
    }
    
    /**
     * Convert XML string into document via XMLUtil
     * 
     * @param xml
     * @param key
     * @return the parsed document, or null if xml is null
     * @throws Exception
     */
    protected Document getXMLDocumentByClass(String xml, String key) throws Exception
    {
        Document doc = null;
        if (xml != null)
        {
            // print the raw XML when debug tracing is on
            if (getController().getDebugTrace())
            {
                System.out.println(xml);
            }
            doc = WcmXMLUtil.getDocumentFromString(xml);

            // cache this doc
            if (key != null && key.length() != 0)
            {
                setClassProperty(key, doc, true);
            }
        }
        return doc;
    }

    /**
     * Return the default empty XML Document
     */
    public Document getEmptyXMLDoc()
    {
        try
        {
            // The response has a count of 0 and an empty objectset, in the same namespace as the
            // other responses.
            return WcmXMLUtil.getDocumentFromString("<?xml version='1.0'?>\n<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n<objectset><count>0</count></objectset>\n</response>\n");
        }
        catch (Exception e)
        {
            // A parse failure yields null, so callers may get null rather than a document.
            return null;
        }
    }

    /**
     * @param map of important file plan objectstore
     * @throws Exception
     */
    public void setFilePlanObjectStores(Map map) throws Exception
    {
        // Changing the map does not clear the cached object stores document. Call
        // getObjectStoresDoc with refresh to rebuild it.
        this.objectStoresMap = map;
    }

    /**
     * Lazily created RMUtil instance; obtain it through getRMUtil().
     */
    private RMUtil doNotUseThisDirectlyRmUtil;

    /**
     * Accesses the rm utility class, creating it on first use.
     * @return RMUtil object
     */
    protected RMUtil getRMUtil()
    {
        // The instance is created on the first call and reused afterwards.
        if(doNotUseThisDirectlyRmUtil == null)
        {
            doNotUseThisDirectlyRmUtil = new RMUtil();
        }
        return doNotUseThisDirectlyRmUtil;
    }

    /**
     * Invalid parameter exception thrown by checkParam
     */
    private static final WcmException invalidParameterException = new WcmException("server.RecordsManageDataProvider.InvalidParameter",
            "Invalid parameter.");
}
