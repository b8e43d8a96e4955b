package com.fentanix.wcm.toolkit.server.dp;

import com.fentanix.api.collection.ComponentRelationshipSet;
import com.fentanix.api.collection.FolderSet;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.PageIterator;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.constants.ComponentRelationshipType;
import com.fentanix.api.constants.CompoundDocumentState;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.toolkit.server.base.WcmDpModule;
import com.fentanix.wcm.toolkit.server.util.WcmServerCredentials;
import com.fentanix.wcm.toolkit.server.util.xml.WcmXMLUtil;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import com.fentanix.wcm.api.BaseObject;

/**
 * <P><STRONG>Description</STRONG></P>
 * <P>The default compound document data provider, used to handle compound
 * document specific operations.</P>
 *
 * <P>This class extends the WcmDpModule class.</P>
 *
 */
public class CompoundDocumentDataProvider extends WcmDpModule
{
    /**
     * Prefixes for getCacheKey. Each kind of cached object has its own key space, so a document
     * and a relationship with the same id never share an entry.
     */
    private static final String DOMAIN_KEY = "Domain";
    private static final String OBJECT_STORE_KEY = "ObjectStore";
    private static final String DOCUMENT_KEY = "Document";
    private static final String CLASSS_DESCRIPTION_KEY = "ClassDescription";
    private static final String COMPONENT_RELATIONSHIPS_KEY = "ComponentRelationships";
    private static final String COMPONENT_RELATIONSHIP_KEY = "ComponentRelationship";


    /**
     * This is convenience string containing this class's fully qualified path
     * name. One can use this in the &lt;javaclass&gt; element of the include or
     * module files to register a data provider subclass with a module.
     */
    public static final String TYPE = "com.fentanix.wcm.toolkit.server.dp.CompoundDocumentDataProvider";

    /**
     * This is a static string containing empty xml.
     */
    public static final String EMPTY_XML =
        "<?xml version='1.0'?>\n" +
        "<response xmlns='http://fentanix.com/namespaces/wcm/apps/1.0'>\n" +
        "<objectset><count>0</count></objectset>\n" +
        "</response>\n";

    /**
     * This is a static document parsed from the empty xml.
     */
    public static Document EMPTY_XML_DOCUMENT = null;
    static {
        // If parsing fails, the stack trace is printed and EMPTY_XML_DOCUMENT stays null. Loading
        // the class still succeeds.
        try {
            EMPTY_XML_DOCUMENT = WcmXMLUtil.getDocumentFromString(EMPTY_XML);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert the document into a compound document.
     *
     * @param  objectStoreName the name of the ObjectStore containing the desired
     *         document.
     * @param  objectId the document objectId.
     *
     * @throws Exception on failure.
     *
     */
    public void convertToCompoundDocument(String objectStoreName, String objectId) throws Exception
    {
        ObjectStore os = getObjectStore(objectStoreName);
        // If getObjectStore returns null, nothing is changed and the call returns without error.
        if (os != null) {
            // get instance of the document;
            com.fentanix.api.core.Document doc = Factory.Document.getInstance(os, null, new Id(objectId));
            doc.set_CompoundDocumentState(CompoundDocumentState.COMPOUND_DOCUMENT);
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty(new FilterElement(null, null, null, "FoldersFiledIn"));  // make sure FoldersFiledIn is refreshed when document is saved.
            // The save must come first. getFolderFiledIn reads the folder list returned by this
            // refreshing save, and the cached contents of those folders are then cleared.
            doc.save(RefreshMode.REFRESH, pf);
            // clear containners from the cache
            cache.clearContainee(objectStoreName, BaseObject.TYPE_DOCUMENT, getFolderFiledIn(doc));
        }
    }


     /**
     * Convert the document into a standard document, i.e. uncompound it.
     *
     * @param  objectStoreName the name of the ObjectStore containing the desired
     *         document.
     * @param  objectId the document objectId.
     *
     * @throws Exception on failure.
     *
     */
    public void convertToStandardDocument(String objectStoreName, String objectId) throws Exception
    {
        ObjectStore os = getObjectStore(objectStoreName);
        if (os != null) {
            // get instance of the document;
            com.fentanix.api.core.Document doc = Factory.Document.getInstance(os, null, new Id(objectId));
            // Same steps as convertToCompoundDocument, with the opposite state.
            doc.set_CompoundDocumentState(CompoundDocumentState.STANDARD_DOCUMENT);
            PropertyFilter pf = new PropertyFilter();
            pf.addIncludeProperty(new FilterElement(null, null, null, "FoldersFiledIn"));  // make sure FoldersFiledIn is refreshed when document is saved.
            doc.save(RefreshMode.REFRESH, pf);
            // clear containners from the cache
            cache.clearContainee(objectStoreName, BaseObject.TYPE_DOCUMENT, getFolderFiledIn(doc));
        }
    }


    /**
     * Check if there are any child componet relationships of this document.
     *
     * @param  objectStoreName the name of the ObjectStore containing the desired
     *         document.
     * @param  objectId the parent document objectId.
     *
     * @return true if has ComponentRelationship, false otherwise
     * @throws Exception on failure.
     *
     */
    public boolean hasChildRelationships(String objectStoreName, String objectId) throws Exception
    {
        // A page size of 1 is enough, since only emptiness is checked. A set already cached for
        // this parent is reused, whatever page size it was fetched with.
        ComponentRelationshipSet crs = getChildComponentRelationships(objectStoreName, objectId, 1);
        return ! crs.isEmpty();
    }


    /**
     * Execute the search using the Row Query.
     *
     * @param  objectStoreName    the object store in which to execute the search.
     * @param  searchSQL          the Search SQL statement.
     * @param  pageSize           the page size of the returned object
     *
     * @throws Exception
     */
    public RepositoryRowSet executeRowQuery(String objectStoreName, SearchSQL searchSQL,
                                          Integer pageSize)
        throws Exception
    {
        ObjectStore os = getObjectStore(objectStoreName);
        SearchScope scope = new SearchScope(os);
        // Boolean.TRUE asks for a continuable result, so rows arrive in pages of pageSize rather
        // than all at once.
        RepositoryRowSet results = scope.fetchRows(searchSQL, pageSize, null, Boolean.TRUE);
        return results;
    }

    /**
     * Execute the search using the Object Query.
     *
     * @param  objectStoreName    the object store in which to execute the search.
     * @param  searchSQL          the Search SQL statement.
     * @param  pageSize           the page size of the returned object
     *
     * @throws Exception
     */
    public IndependentObjectSet executeObjectQuery(String objectStoreName, SearchSQL searchSQL,
                                          Integer pageSize)
        throws Exception
    {
        ObjectStore os = getObjectStore(objectStoreName);
        SearchScope scope = new SearchScope(os);
        // Same as executeRowQuery, but yields objects instead of rows.
        IndependentObjectSet results = scope.fetchObjects(searchSQL, pageSize, null, Boolean.TRUE);
        return results;
    }


    /**
     * Get the document's component relationships where the document itself is the parent.
     *
     * @param  objectStoreName the name of the ObjectStore containing the desired
     *         component relationship.
     * @param  parentId the parent document objectId.
     * @param pageSize the value to use for the page size property filter.
     *
     * @throws Exception on failure.
     *
     */
    public ComponentRelationshipSet getChildComponentRelationships(String objectStoreName, String parentId, int pageSize) throws Exception
    {
        // The key holds neither pageSize nor a refresh flag. A set cached by an earlier call is
        // returned as is, with the page size it was fetched with.
        String key = getCacheKey(COMPONENT_RELATIONSHIPS_KEY, objectStoreName, parentId);
        ComponentRelationshipSet crs = (ComponentRelationshipSet)getWindowProperty(key);
        if (crs == null) {
            ObjectStore os = getObjectStore(objectStoreName);

            PropertyFilter pf = new PropertyFilter();
            // Only ChildRelationships is fetched with the parent document. Its other properties
            // stay unfetched.
            pf.addIncludeProperty(new FilterElement(new Integer(2), null, null, "ChildRelationships"));
            pf.setPageSize(pageSize);
            com.fentanix.api.core.Document doc = Factory.Document.fetchInstance(os, new Id(parentId), pf);
            crs = doc.get_ChildRelationships();
            // put the relationships in the cache
            setWindowProperty(key, crs, false);
        }
        return crs;
    }



    /**
     * Get the component relationship.
     *
     * @param  objectStoreName the name of the ObjectStore containing the desired
     *         component relationship.
     * @param  objectId the component relationship objectId.
     *
     * @throws Exception on failure.
     *
     */
    public ComponentRelationship getComponentRelationship(String objectStoreName, String objectId) throws Exception
    {
        ObjectStore os = getObjectStore(objectStoreName);
        String key = getCacheKey(COMPONENT_RELATIONSHIP_KEY, objectStoreName, objectId);
        // Cached per store and id, with no refresh path. A relationship stays as first fetched
        // while the window property holds it.
        ComponentRelationship cr = (ComponentRelationship)getWindowProperty(key);
        if (cr == null) {
            cr = Factory.ComponentRelationship.fetchInstance(os, new Id(objectId), null);
            setWindowProperty(key, cr, true);
        }
        return cr;
    }


    /**
     * Get the new component relationship.
     *
     * @param  objectStoreName the name of the ObjectStore containing the desired
     *         component relationship.
     * @param  parentId the component relationship parent objectId.
     * @param classId the target class Id
     *
     * @throws Exception on failure.
     *
     */
    public ComponentRelationship getNewComponentRelationship(String objectStoreName, String parentId, String classId) throws Exception
    {
        ObjectStore os = getObjectStore(objectStoreName);


        // A null parentId yields an unattached relationship. Nothing is fetched or saved here, so
        // the caller must fill it in and save it.
        if (parentId == null) {
            // just create object instance for creating new document at the top level
            ComponentRelationship crs = Factory.ComponentRelationship.createInstance(os, classId);
            return crs;
        }
        // create instance for creating new document as the containee
        com.fentanix.api.core.Document doc = Factory.Document.getInstance(os, null, new Id(parentId));
        ComponentRelationship crs = Factory.ComponentRelationship.createInstance(
                                        os, classId, ComponentRelationshipType.DYNAMIC_CR, doc, null);
 
        return crs;
    }



    /**
     * Get the document with the specified document id from the object store at the CE server.
     * The retrieved document kept in the cache instance with a specific key value.
     *
     * @param  objectStoreName the name of the ObjectStore containing the desired document
     * @param  documentID the document id string.
     * @param  refresh determines if the docutment will be retrieved from repository or not.
     * @return the document instance
     * @throws Exception on failure
     */
    public com.fentanix.api.core.Document getDocument(String objectStoreName, String documentID, boolean refresh) throws Exception
    {
        String key = getCacheKey(DOCUMENT_KEY, objectStoreName, documentID);
        com.fentanix.api.core.Document doc = (com.fentanix.api.core.Document)getWindowProperty(key);
        // refresh always fetches anew and replaces the cached copy. Otherwise the cached document
        // is returned as is.
        if (refresh || doc == null) {
            ObjectStore os = getObjectStore(objectStoreName);
            doc = Factory.Document.fetchInstance(os, new Id(documentID), null);
            setWindowProperty(key, doc, false);
        }
        return doc;
    }

    /**
     * Get a UpdatingBatch instance that can be used to update objects.
     *
     * @throws Exception on failure.
     *
     */
    public UpdatingBatch getUpdatingBatchObject(boolean refresh) throws Exception
    {
        // The batch is bound to the cached domain. refresh picks whether saved objects are
        // refreshed when the batch is updated.
        return UpdatingBatch.createUpdatingBatchInstance(getDomain(), refresh ? RefreshMode.REFRESH : RefreshMode.NO_REFRESH);
    }


    /**
     * Collects the ids of every folder in FoldersFiledIn across all pages. The property must
     * already be fetched on doc, as it is after the refreshing save in the convert methods. No
     * folders gives a zero-length array.
     */
    private String[] getFolderFiledIn(com.fentanix.api.core.Document doc)
    {
        FolderSet folderSet = doc.get_FoldersFiledIn();
        PageIterator pageIt = folderSet.pageIterator();
        Vector folderIdsVector = new Vector();
        while (pageIt.nextPage()) {
            Object[] folderItems = pageIt.getCurrentPage();
            int count = folderItems.length;
            for (int i = 0; i < count; i++) {
                Folder folder = (Folder)folderItems[i];
                folderIdsVector.add(folder.get_Id().toString());
            }
        }
        String[] folderIds = new String[folderIdsVector.size()];
        folderIdsVector.toArray(folderIds);
        return folderIds;
    }

    
    /**
     * Get the object store with the specified object store name from FileNet Domain.
     * The retrieved object store instance is kept in the application cache w/ the specific key value.
     *
     * @param  objectStoreName the name of the ObjectStore
     * @return the object store instance
     * @throws Exception on failure
     */
    public ObjectStore getObjectStore(String objectStoreName) throws Exception
    {
        // Example key: "ObjectStore:OS1::null". The store is kept as a class property, so it is
        // fetched once and reused by later calls with the same name.
        String key = getCacheKey(OBJECT_STORE_KEY, objectStoreName, null);
        ObjectStore os = (ObjectStore)getClassProperty(key);
        if (os == null) {
            PropertyFilter pf = new PropertyFilter();
            // Only Name is fetched with the store; its other properties stay unfetched.
            pf.addIncludeProperty(new FilterElement(null, null, null, "Name"));
            os = Factory.ObjectStore.fetchInstance(getDomain(), objectStoreName, pf);
            setClassProperty(key, os);
        }
        return os;
    }

    /**
     * Get the parent class unique ID set of a particular object class.
     *
     * @param objectStoreName   Name of the FileNet Object Store.
     * @param classId           Class id of the object class
     * @param refresh           Load the class descriptions from the repository each time instead of
     *                          using the cached ones.  It is more expensive.
     * @return set of the parent class ids of the class of this object class. If there is no parent class, a empty set will return.
     * @throws Exception
     */
    public Set getParentClassIds(String objectStoreName, String classId, boolean refresh) throws Exception
    {
        // The class itself is never added. A class without a superclass gives an empty set.
        Set parentClassIdSet = new HashSet();

        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeProperty(5, null, null, "SuperclassDescription");

        // get the class description of this object class
        ClassDescription classDesc = getClassDescription(objectStoreName, classId, pf, refresh);
        // Start from the direct superclass. The loop ends when a description has no superclass.
        classDesc = (ClassDescription)classDesc.getProperties().getObjectValue("SuperclassDescription");
        while (classDesc != null) {
            parentClassIdSet.add(classDesc.getObjectReference().getObjectIdentity());
            Property prop = classDesc.getProperties().get("SuperclassDescription");
            // for a reference property, the property state is PropertyState.REFERENCE
            // in this case, to get the parent class description referred, we need
            // to fetch the class description.
            if (prop.getState() == PropertyState.REFERENCE) {
                // The same filter is reused, so this fetch lands in the same cache entry as other
                // lookups made with this filter.
                classDesc = getClassDescription(objectStoreName, prop.getIdValue().toString(), pf, refresh);
            } else {
                classDesc = (ClassDescription)prop.getObjectValue();
            }
        }
        return parentClassIdSet;
    }

    /**
     * Get class descriptions with specified class Ids.  The MultiClass request batch is used.
     *
     * @param objectStoreName   Name of the FileNet Object Store
     * @param classIds          array of class Ids
     * @param pf                Property Filter for the class description fetch.
     * @return                  A HashMap with class Ids as keys and their class descriptions as their values
     * @throws Exception
     */
    public Map getClassDescriptions(String objectStoreName, String[] classIds, PropertyFilter pf) throws Exception
    {
        // Cache hits go straight into the map. Misses are collected in one batch, so together they
        // cost a single round trip.
        Map classDescMap = new HashMap();
        boolean fetch = false;

        RetrievingBatch retBatch = RetrievingBatch.createRetrievingBatchInstance(getDomain());
        for (int i = 0; i < classIds.length; i++) {
            ClassDescription classDesc = null;
            if (pf != null) {
                // The filter's text is part of the key, so descriptions fetched with different
                // filters are cached apart.
                classDesc = (ClassDescription)getWindowProperty(getCacheKey(CLASSS_DESCRIPTION_KEY + pf.toString(), objectStoreName, classIds[i]));
            } else {
                classDesc = (ClassDescription)getWindowProperty(getCacheKey(CLASSS_DESCRIPTION_KEY, objectStoreName, classIds[i]));
            }
            if (classDesc != null) {
                // Keys are the identity taken from the description, not the input string.
                classDescMap.put(classDesc.getObjectReference().getObjectIdentity(), classDesc);
            } else {
                // get class description from the repository
                retBatch.add(Factory.ClassDescription.getInstance(getObjectStore(objectStoreName), new Id(classIds[i])), pf);
                fetch = true;
            }
        }
        // With no cache miss, no batch call is made at all. An empty classIds gives an empty map.
        if (fetch) {
            retBatch.retrieveBatch();

            // get RetrievingBatchItems map from the fetch batch
            List batchItemHandles = retBatch.getBatchItemHandles(null);
            for (int i = 0; i < batchItemHandles.size(); i++) {
                BatchItemHandle bih = (BatchItemHandle)batchItemHandles.get(i);
                // Failed items are skipped without error, so the map may hold fewer entries than
                // classIds.
                if (!bih.hasException()) {
                    ClassDescription classDesc = (ClassDescription)bih.getObject();
                    String id = classDesc.getObjectReference().getObjectIdentity();
                    classDescMap.put(id, classDesc);
                    // put the class properties in the cache with key by the pf and name
                    if (pf != null) {
                        setWindowProperty(getCacheKey(CLASSS_DESCRIPTION_KEY + pf.toString(), objectStoreName, id), 
                                                                classDesc, false);
                    } else {
                        setWindowProperty(getCacheKey(CLASSS_DESCRIPTION_KEY, objectStoreName, id), classDesc, false);
                    }
                }
            }

        }
        return classDescMap;
    }


    /**
     * This is a convenient method to get a class description using the
     * input object store name and the id of the class.
     *
     * @param objectStoreName   Name of the FileNet Object Store
     * @param classId           string containing the Id of the class
     * @param refresh           Load the class description from the repository each time instead of
     *                          using the cached one.  It is more expensive.
     * @return                  a ClassDescription instance
     * @throws Exception
     */
    public ClassDescription getClassDescription(String objectStoreName, String classId, PropertyFilter pf, boolean refresh) throws Exception
    {
        // Same key scheme as getClassDescriptions, so both methods share cached entries.
        String key = null;
        if (pf != null) {
            key = getCacheKey(CLASSS_DESCRIPTION_KEY + pf.toString(), objectStoreName, classId);
        } else {
            key = getCacheKey(CLASSS_DESCRIPTION_KEY, objectStoreName, classId);
        }
        ClassDescription classDesc = (ClassDescription)getWindowProperty(key);
        // refresh bypasses the lookup but still overwrites the cached entry with the new fetch.
        if (refresh || classDesc == null) {
             classDesc = Factory.ClassDescription.fetchInstance(getObjectStore(objectStoreName), new Id(classId), pf);
             setWindowProperty(key, classDesc, false);
        }
        return classDesc;
    }


    /**
     * Get the domain from the cache.
     *
     * @return the domain
     *
     * @throws Exception on failure.
     */
    private Domain getDomain() throws Exception
    {
        // Created once and kept as a class property. Later calls reuse it without opening a new
        // connection.
        Domain domain = (Domain)getClassProperty(DOMAIN_KEY);
        if (domain == null)
        {
            WcmServerCredentials cred = getDataStore().getServerCredentials();

            String remoteServerUrl = cred.getCEServerURI();
            // A null or empty URI fails here, before any connection is tried.
            if (remoteServerUrl == null || remoteServerUrl.length() == 0) {
                throw new WcmException(getController().getClientLocale(),
                    "server.CompoundDocumentManageDataProvider.invalidRemoteServerUrl",
                    "Remote server url is invalid.");
            }
            Connection conn = Factory.Connection.getConnection(remoteServerUrl);
            domain = Factory.Domain.getInstance(conn, null);
            setClassProperty(DOMAIN_KEY, domain);
        }
        return domain;
    }


    /**
     * Example: ("Document", "OS1", "abc") gives "Document:OS1::abc". A null part is written as
     * "null".
     */
    private String getCacheKey(String prefix, String objectStoreID, String objectID)
    {
        StringBuffer keyBuf = new StringBuffer();
        keyBuf.append(prefix);
        keyBuf.append(":");
        keyBuf.append(objectStoreID != null ? objectStoreID : "null");
        keyBuf.append(":");
        keyBuf.append(":");
        keyBuf.append(objectID != null ? objectID : "null");
        return keyBuf.toString();
    }
}
