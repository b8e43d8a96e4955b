package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ClassDescription;
import com.fentanix.wcm.api.Document;
import com.fentanix.wcm.api.Event;
import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.Folders;
import com.fentanix.wcm.api.Link;
import com.fentanix.wcm.api.Links;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectLockedException;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ObjectStores;
import com.fentanix.wcm.api.Permissions;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.Property;
import com.fentanix.wcm.api.PropertyNotFoundException;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.SearchPropertyDescription;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.Subscription;
import com.fentanix.wcm.api.Subscriptions;
import com.fentanix.wcm.api.Values;
import com.fentanix.wcm.api.WorkflowSubscription;
import com.fentanix.wcm.api.WorkflowSubscriptions;
import com.fentanix.wcm.api.util.Name;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * This is the common base class for all leaf classes, which represent server objects
 */
public class BaseObjectImpl implements BaseObject, Serializable
{
    private static final Logger logger = Logger.getLogger(BaseObjectImpl.class);
    public static int instanceCounter = 0;
    /**
     * Lazily created simplified copy, reused by asSimplifiedJavaType.
     */
    private BaseObjectImpl simple = null;                       // Java-Style, Simple class

    protected PropertyCache pC;
    private String objId = null;                                   // String Guid
    private String classId = null;                                 // String Guid
    private String parentClassId = null;
    private ObjectStore objectStore;                               // parent OBJECTSTORE
    private Session session;                                       // the session for this BO
    private int objectType;                                        // API class index of this object
    /**
     * Set only on objects produced by asSimplifiedJavaType.
     */
    private int nonSimplifiedObjectType;                           // object type before simplification
    /**
     * Transient: not written out, so it is 0 after deserialization.
     */
    private transient long serverTick = 0;
    /**
     * When set, property reads are served only from the cache.
     */
    private ObjectStores searchObjectStores = null;                // used sometimes for searches
    private String serializationObjectType = null;                 // NAME of otype
    //   for example, "PropertyDescription"
    private boolean isDirty;

    /**
     * Fixed so that streams keep matching across recompiles; changing it breaks reading existing
     * streams.
     */
    private final static long serialVersionUID = -4846791583317622779L;

    /**
     * Keys used in the serialized form of this object.
     */
    private final static String ID = "id";
    /**
     * These key strings are part of the serialized form; renaming one breaks reading existing
     * streams.
     */
    private final static String ID_CLASS = "idClass";
    private final static String ID_PARENT_CLASS = "idParentClass";
    private final static String OBJECT_STORE = "objectStore";
    private final static String SEARCH_OBJECT_STORES = "searchObjectStores";
    private final static String PROPERTIES = "properties";
    private final static String SESSION = "session";
    private final static String OBJECT_TYPE = "objectType";
    private final static String SERIALIZATION_TYPE = "serializationType";
    private final static String IS_DIRTY = "isDirty";
    private final static String IBMAP = "ibmap";



    /**
     * Constructor called by subclasses
     */
    protected BaseObjectImpl()
    {
        // Every constructor chains here, so the counter counts each construction. Deserialized
        // objects are counted only through the replacement readResolve builds.
        synchronized (BaseObjectImpl.class) {
            ++instanceCounter;
        }
        initializer();
        simple = null;
        session = null;
        serverTick = 0;
        searchObjectStores = null;
        serializationObjectType = null;
        properties = null;

        setId("{00000000-0000-0000-0000-000000000000}");
    }

    /**
     * Copy constructor; takes over the property cache of the given object.
     */
    protected BaseObjectImpl(BaseObjectImpl boi)
    {
        // Reads the id and class id fields directly rather than through getId/getClassId, so
        // copying never triggers a server lookup.
        this(boi.objId,
             boi.classId,
             boi.getObjectType(),
             boi.getObjectStore(),
             boi.getParentClassId(),
             boi.getSearchObjectStores());
        if (logger.isDebugEnabled())
            logger.debug("[enter] BaseObjectImpl BaseObjectImpl:<"+boi+">");
        else
            logger.info("[enter] BaseObjectImpl");
        // this(...) has already created a fresh cache through initializer(); stealCache replaces
        // it with the source's cache.
        stealCache(boi);
    }

    /**
     * Constructor called by all subclasses (including all parameters)
     */
    public BaseObjectImpl(String objectId,
                          String classId,
                          int objectType,
                          ObjectStore objectStore,
                          String parentClassId,
                          ObjectStores searchObjectStores)
    {
        this();                                                       // set up defaults in this object
        if (logger.isDebugEnabled())
            logger.debug("[enter] BaseObjectImpl objectId:<"+objectId+">"+
                         " classId:<"+classId+">"+
                         " objectType:<"+objectType+">"+
                         " objectStore:<"+objectStore+">"+
                         " parentClassId:<"+parentClassId+">");
        else
            logger.info("[enter] BaseObjectImpl");
        setId(objectId);
        setClassId(classId);
        setParentClassId(parentClassId);
        setObjectStore(objectStore);
        setObjectType(objectType);
        setSearchObjectStores(searchObjectStores);
    }

    public final BaseObject thisBaseObject()
    {
        if (logger.isInfoEnabled())
            logger.info("[getter] thisBaseObject thisBaseObject:<"+this+">");
        // Returns this object itself, not a copy.
        return(this);
    }


// Identity
    public boolean equals(Object o)
    {
        if (logger.isDebugEnabled())
            logger.debug("[enter] equals Object:<"+o+">");
        else
            logger.info("[enter] equals");
        // Test this BO against itself
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof BaseObject))
        {
            return false;
        }

        // Test for state equality (type, session, parent class, id, object store id)
        BaseObject other = (BaseObject)o;
        // simplified and regular forms of the same type compare equal
        if (Util.getUnderlyingObjectType(other.getObjectType()) !=
                Util.getUnderlyingObjectType(this.getObjectType()) )
        { return false; }

        Session otherSession = other.getSession();
        Session thisSession = this.getSession();
        if ( (otherSession == null) != (thisSession == null) )
        { return false; }
        if ((otherSession != null) && (thisSession != null))
        {
            if (!(otherSession.equals(thisSession))) return false;
        }

        // The cast requires other to extend BaseObjectImpl.
        String otherPcId = ((BaseObjectImpl)other).getParentClassId();
        String thisPcId = this.getParentClassId();
        if ( (otherPcId == null) != (thisPcId == null) )
        { return false; }
        if ((otherPcId != null) && (thisPcId != null))
        {
            // Ids are compared ignoring case, so "{ABC...}" and "{abc...}" name the same object.
            // hashCode lowercases for the same reason.
            if (!(otherPcId.equalsIgnoreCase(thisPcId)))
                return false;
        }

        // getId() may contact the server to resolve a non-GUID id, so equals can cause a remote
        // call.
        String otherId = other.getId();
        String thisId = this.getId();
        if ( (otherId == null) != (thisId == null) )
        { return false; }
        if ((otherId != null) && (thisId != null))
        {
            if (!(otherId.equalsIgnoreCase(thisId)))
                return false;
        }

        // For a search result spanning several object stores this is null on both sides. Such
        // objects then match on the other fields alone.
        String otherOSID = other.getObjectStoreId();
        String thisOSID = this.getObjectStoreId();
        if ( (otherOSID == null) != (thisOSID == null) )
        { return false; }
        if ((otherOSID != null) && (thisOSID != null))
        {
            if (!(otherOSID.equalsIgnoreCase(thisOSID)))
                return false;
        }

        return(true);
    }

    public int hashCode()
    {
        int result = 17;
        Session sess = getSession();
        String osId = getObjectStoreId();
        String id = getId();

        result = 37*result + (sess != null? sess.hashCode() : 0);
        // Uses the underlying type, matching equals, so a simplified copy hashes like its specific
        // form.
        result = 37*result + (Util.getUnderlyingObjectType(this.getObjectType()));
        // Every string is lowercased so that ids differing only in case, which equals treats as
        // equal, hash alike.
        result = 37*result + (id != null? id.toLowerCase().hashCode() : 0);
        result = 37*result + (parentClassId != null? parentClassId.toLowerCase().hashCode() : 0);
        result = 37*result + (osId != null? osId.toLowerCase().hashCode() : 0);
        if (logger.isDebugEnabled())
            logger.debug("[exit] hashCode return:<"+result+">");
        else
            logger.info("[exit] hashCode");
        return(result);
    }


////////// THESE ARE THE ANCESTOR OF ALL POSITIVE API METHODS //////////////////


    public String getName()
    {
        // override for UnimplementedImpl
        if (this instanceof UnimplementedImpl)
            return(getId());
        // Unimplemented objects and domains are named by their id, not by a Name property.
        if (this instanceof DomainImpl)     // domains are named by their id
            return(getId());
        String nameProperty = "Name";
        try
        {
            // Marking sets and add-ons are named by DisplayName, publish requests by Id.
            if ((this instanceof MarkingSetImpl) || (this instanceof FeatureAddOnImpl))
            {
                nameProperty = "DisplayName";
                return(getPropertyStringValue(nameProperty));
            }
            if (this instanceof PublishRequestImpl)
            {
                nameProperty = "Id";
                return(getPropertyStringValue(nameProperty));
            }
            return(getPropertyStringValue(nameProperty));
        }
        catch (PropertyNotFoundException e)
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            ExceptionUtil.logCatch(e);
            // The error names the property that was tried for this type.
            throw(ExceptionUtil.propertyDisaster(this.serializationObjectType, nameProperty, locale));
        }
    }

    /**
     * Retrieve the object ID
     * @return the object ID
     */
    public String getIdLocally()
    {
        return(objId);
    }

    protected boolean isInBatch()
    {
        Session s = this.getSession();
        // Without a session the object is never in a batch.
        return (s != null ? s.isInBatch() : false);
    }

    /**
     * Retrieve the object ID
     * @return the object ID
     */
    public String getId()
    {
        // The recursive call relies on suspendBatch taking the session out of batch mode;
        // otherwise it would recurse without end. The finally block restores the batch even when
        // the lookup throws.
        if (isInBatch())
        {
            Object batch = getSession().suspendBatch();
            try
            {
                return(getId());
            }
            finally
            {
                getSession().resumeBatch(batch);
            }
        }

        // An id that should be a GUID but is not yet one is replaced by the server's Id property.
        // The finally block assigns only a non-null result, so a null Id leaves the old value and
        // returns it.
        if ( (Util.hasGuidId(this)) && (!(Util.looksLikeAGuid(objId))) )
        {
            String newId = null;
            // need to get from props
            try
            {
                newId = getPropertyStringValue("Id");
            }
            catch (PropertyNotFoundException pnfe)
            {
                ExceptionUtil.logCatch(pnfe);
                Locale locale = ((SessionImpl)this.getSession()).getLocale();
                // The error reports the unresolved id, because objId has not been overwritten at
                // this point.
                throw(ExceptionUtil.badRefObjID(objId, locale));
            }
            finally
            {
                if (newId != null) objId = newId;
            }
        }
        return(objId);
    }


    /**
     * Sets the object ID
     * @param objId the object ID
     */
    private void setId(String objId)
    {
        this.objId = objId;
    }

    /**
     * Retrieve the object store ID locally
     * @return the object store ID
     */
    public String getObjectStoreIdLocally()
    {
        return getObjectStoreId(true);
    }

    /**
     * Retrieve the object store ID.
     * If this is a search result object with multiple object stores,
     * return null.
     * @return the object store ID or null
     */
    public String getObjectStoreId()
    {
        // An object found by a search over several stores has no single store, so this returns
        // null. A single search store is still used by the helper below.
        if ((searchObjectStores != null) && (searchObjectStores.size() > 1))
        {
            return null;
        }
        return getObjectStoreId(false);
    }

    /**
     * Do the work of getting the object store ID
     */
    private String getObjectStoreId(boolean localOnly)
    {
        ObjectStore os = null;
        if (this instanceof ObjectStore)
        {
            os = (ObjectStore)this;
        }
        else if (objectStore != null)
        {
            os = objectStore;
        }
        else if ((searchObjectStores != null) && (searchObjectStores.size() == 1))
        {
            os = (com.fentanix.wcm.api.ObjectStore)searchObjectStores.get(0);
        }
        if (os == null) return null;
        // First try to use the impl methods, if it's impl'ed.
        if (os instanceof ObjectStoreImpl)
        {
            ObjectStoreImpl storeImpl = (ObjectStoreImpl)os;
            // localOnly uses the store's cached id to avoid a server round trip. A store that is
            // not an ObjectStoreImpl is always asked through getId.
            return localOnly ? storeImpl.getIdLocally() : storeImpl.getId();
        }
        // Else fall back on the api method.
        return os.getId();
    }

    /**
     * sets the ObjectStore to which this object belongs.
     * @param objectStore an ObjectStore object
     */
    protected void setObjectStore(ObjectStore objectStore)
    {
        this.objectStore = objectStore;
    }

    /**
     * Retrieve the Object Store to which this object belongs.
     * @return an ObjectStore object, or <code>null</code>
     */
    public ObjectStore getObjectStore()
    {
        return(objectStore);
    }

    /**
     * Retrieve the parent class ID
     * @return the parent class ID
     */
    public String getParentClassId()
    {
        return(parentClassId);
    }

    /**
     * Sets the parent class ID
     * @param parentClassId the parent class ID
     */
    protected void setParentClassId(String parentClassId)
    {
        this.parentClassId = parentClassId;
    }

    /**
     * Get the ObjectStores, used only during search.
     * @return the ObjectStores
     */
    public ObjectStores getSearchObjectStores()
    {
        return(searchObjectStores);
    }

    /**
     * Sets the search object stores, used only during search.
     * @param searchObjectStores the ObjectStores
     */
    protected void setSearchObjectStores(ObjectStores searchObjectStores)
    {
        this.searchObjectStores = searchObjectStores;
    }


    /**
     * Retrieve the owning class ID.
     * @return the owning class ID
     */
    public String getClassIdLocally()
    {
        // A null class id is reported as the empty string.
        return(classId == null? "" : classId);
    }

    /**
     * Retrieve the owning class ID, resolving it to a GUID if needed.
     */
    public String getClassId()
    {
        ClassDescription cd = null;

        if (isInBatch())
        {
            Object batch = getSession().suspendBatch();
            try
            {
                return(getClassId());
            }
            finally
            {
                getSession().resumeBatch(batch);
            }
        }

        // A missing, empty or non-GUID class id, for example a class name, is resolved to the
        // class GUID and cached. After that, later calls return the field without a lookup.
        if ((classId == null) || (classId.length() == 0) ||
                (!Util.looksLikeAGuid(classId)) )
        {
            // Try the object store first before fetching the property.
            ObjectStore boiOS = getObjectStore();
            // An empty or null id cannot be looked up by the store, so those cases go straight to
            // the ClassDescription property.
            if ((boiOS != null) && (classId != null) && (classId.length() != 0))
            {
                cd = (ClassDescription)boiOS.getObject(BaseObject.TYPE_CLASSDESCRIPTION, classId);
            }
            if (cd == null)
            {
                try
                {
                    cd = (ClassDescription)this.getPropertyValue("ClassDescription");
                }
                catch (PropertyNotFoundException e)
                {
                    // A missing ClassDescription property yields null rather than an exception.
                    // The unresolved classId stays in the field.
                    return null;
                }
            }

            String cId = cd.getId();
            setClassId(cId);
        }
        return(classId);
    }

    /**
     * Set the owning class ID
     * @param classId the owning class ID
     */
    private void setClassId(String classId)
    {
        this.classId = classId;
    }

    /**
     * Get this object as an object without WCM extensions (its simplest form).
     * @return the simplified object
     */
    public synchronized BaseObject asSimplifiedJavaType()
    {
        // One simplified copy is created lazily and reused. Its fields are overwritten on every
        // call so they track this object. It has its own property cache, separate from this one.
        if (simple == null)
        {
            simple = new BaseObjectImpl(objId, classId, objectType, objectStore, parentClassId, searchObjectStores);
        }
        simple.objId = objId;
        simple.classId = classId;
        // Only simplified copies get nonSimplifiedObjectType; on other objects it stays 0.
        simple.nonSimplifiedObjectType = objectType;
        simple.objectType = Util.getUnderlyingObjectType(objectType);
        simple.objectStore = objectStore;
        simple.parentClassId = parentClassId;
        simple.searchObjectStores = searchObjectStores;

        return(simple);
    }

    /**
     * Get this object as an object with added WCM extensions.
     * @return the typed object
     */
    public BaseObject asSpecificJavaType(Session sess)
    {
        Object[] params = new Object[1];
        params[0] = (Object)this;
        Constructor con = InternalClassMap.getBoiConstructorForObjectType(objectType);
        BaseObjectImpl boi = null;
        try
        {
            // The constructor receives this object. If it chains to the copy constructor, the
            // property cache moves to the new object and this one is left with pC null.
            boi = (BaseObjectImpl)con.newInstance(params);
        }
        catch (InvocationTargetException ite)
        {
            ExceptionUtil.logCatch(ite);
            BaseRuntimeException bre = (BaseRuntimeException)ExceptionUtil.logMe(new BaseRuntimeException(ite.getLocalizedMessage()));
            ExceptionUtil.initCause(bre, ite);
            throw(bre);
        }
        catch (IllegalAccessException iae)
        {
            ExceptionUtil.logCatch(iae);
            BaseRuntimeException bre = (BaseRuntimeException)ExceptionUtil.logMe(new BaseRuntimeException(iae.getLocalizedMessage()));
            ExceptionUtil.initCause(bre, iae);
            throw(bre);
        }
        catch (InstantiationException ie)
        {
            ExceptionUtil.logCatch(ie);
            BaseRuntimeException bre = (BaseRuntimeException)ExceptionUtil.logMe(new BaseRuntimeException(ie.getLocalizedMessage()));
            ExceptionUtil.initCause(bre, ie);
            throw(bre);
        }
        // Only SessionAware objects keep a session of their own. A null argument falls back to
        // this object's session.
        if (boi instanceof SessionAware)
        {
            if (sess == null) sess = this.getSession();
            boi.setSession(sess);
        }
        return(boi);
    }

    /**
     * Retrieve the Session, for this object.  The Session must be fulfilled
     * with SetSession after constructing this.
     * @return the Session
     */
    public Session getSession()
    {
        // A SessionAware object answers only from its own field, even when that is null. Other
        // objects take the session of their object store, or of their first search store.
        if (this instanceof SessionAware)
            return(this.session);
        ObjectStore os = getObjectStore();
        if ((os != null) && (os instanceof ObjectStoreImpl))
        {
            return(((ObjectStoreImpl)os).getSession());
        }

        ObjectStores sos = this.getSearchObjectStores();
        if ((sos != null) && (sos.size() > 0))
        {
            os = (ObjectStore)sos.get(0);
            if ((os != null) && (os instanceof ObjectStoreImpl))
            {
                return(((ObjectStoreImpl)os).getSession());
            }
        }
        return(null);
    }

    /**
     * This is called to set the session, in the case where the object does not
     * have an ObjectStore or SearchObjectStores that supply its Session.
     * @param session the Session
     */
    public void setSession(Session session)
    {
        this.session = session;
    }

    /**
     * Get the remote command object and set the session appropriately.
     * @param className the string for the object type
     * @param functionName the string for the function name
     */
    protected RemoteCommand getRemoteCommandObject(String className, String functionName, Session s)
    {
        return(getRemoteCommandObject(className, functionName, s, false));
    }

    protected RemoteCommand getRemoteCommandObjectAndHoldIt(String className, String functionName, Session s)
    {
        return(getRemoteCommandObject(className, functionName, s, true));
    }

    /**
     * Get the remote command object and set the session appropriately.
     * @param className the string for the object type
     * @param functionName the string for the function name
     */
    protected RemoteCommand getRemoteCommandObject(String className, String functionName, Session s, boolean holdIt)
    {
        // A null session falls back to this object's own session, which must be a SessionImpl.
        if (s == null)
        {
            s = this.getSession();
        }
        RemoteCommand rCmd = ((SessionImpl)s).getRemoteCommand(className, functionName, holdIt);
        // Every command is bound to this object as its target.
        rCmd.setCommandTarget(this);
        return(rCmd);
    }

    /**
     * Get the remote command object and set the session appropriately.
     * @param className the string for the object type
     * @param functionName the string for the function name
     */
    protected RemoteCommand getRemoteCommandObject(String className, String functionName)
    {
        return(getRemoteCommandObject(className, functionName, this.getSession()));
    }

    /**
     * Replace a set of properties in the cache.
     * @param props the props to cache
     */
    public void replacePropsInCache(Properties props)
    {
        pC.replacePropsInCache(props);
    }

    /**
     * Add a prop to cache.
     * @param prop the prop to cache
     */
    public void addPropToCache(PropertyImpl prop)
    {
        pC.addPropToCache(prop);
    }

    private Object getPropertyWhateverValue(String pName, Method postProcessor) throws PropertyNotFoundException
    {
        Object ret = null;
        Properties ps = null;
        // A plain property name is fetched directly with the post-processor. A selector path is
        // walked step by step below.
        Selector sel = new Selector(pName);
        if (!(sel.isSelector()))
        {
            ret = getProperties(new String[]{pName}, postProcessor);
            return(ret);
        }
        BaseObjectImpl boi = this;
        // follow object-valued steps until the first non-object step
        while(sel.next())
        {
            if (!(sel.isObject()))
            {
                ps = boi.getProperties(new String[]{sel.getName()});
                break;
            }
            ps = boi.getProperties(new String[]{sel.getName()});
            boi = (BaseObjectImpl)(((Property)ps.get(0)).getValue());
        }

        Locale locale = ((SessionImpl)this.getSession()).getLocale();
        // If the selector yields no steps, ps is still null when it reaches the post-processor.
        ret = RemoteCommand.runPostProcessor(null, postProcessor, new Object[] {ps}, locale);
        return(ret);
    }

    private Vector getPropertyVectorWhateverValue(String pName, Method m) throws PropertyNotFoundException
    {
        Vector vList = new Vector();
        int collIndex = -1;

        Selector sel = new Selector(pName);
        // A plain property name is not a collection path, so it yields an empty vector rather than
        // a fetch.
        if (!(sel.isSelector()))
        {
            return(vList);
        }
        BaseObjectImpl boi = this;  // boi that on which to get the property
        while(sel.next())
        {
            if (sel.isObject())
            {
                Properties ps = boi.getProperties(new String[]{sel.getName()});
                boi = (BaseObjectImpl)(((Property)ps.get(0)).getValue());
                continue;
            }
            else if (sel.isCollection())
            {
                collIndex = sel.getCollectionIndex();
                Properties ps = boi.getProperties(new String[]{sel.getName()});
                Property p = (Property)ps.get(0);
                Values values = (Values)p.getValue();
                int iStart = 0;
                int iEnd = 0;
                // An index of -1 selects every element; otherwise exactly one. For index 2 this
                // gives iStart 2, iEnd 3.
                if (collIndex == -1)
                {
                    iStart = 0;
                    iEnd = values.size();
                }
                else
                {
                    iStart = collIndex;
                    iEnd = iStart+1;
                }
                // a specific index selects a single element
                for(int i=iStart; i<iEnd; i++)
                {
                    boi = (BaseObjectImpl)(((ValueImpl)values.get(i)).getValue());
                    // Walk the rest of the selector for this element;
                    // values that are not cached yield null.
                    sel.rewindToCollection();
                    while(sel.next())
                    {
                        if (sel.isObject())
                        {
                            ps = boi.getProperties(new String[]{sel.getName()});
                            boi = (BaseObjectImpl)(((Property)ps.get(0)).getValue());
                            continue;
                        }
                        else if (sel.isProperty())
                        {
                            // Only values already in the element's cache are returned; an uncached
                            // one adds null in its place without fetching it.
                            boolean bPropCached = boi.pC.arePropsCached(new String[]{sel.getName()});
                            if (bPropCached)
                            {
                                ps = boi.getProperties(new String[]{sel.getName()});
                                // Within a batch the session's remote command post-processes the
                                // result; outside one the static post-processor is used directly.
                                if (isInBatch())
                                {
                                    SessionImpl si = (SessionImpl)this.getSession();
                                    RemoteCommand rCmd = si.getRemoteCommand(null, null);
                                    vList.add(rCmd.postProcessResults(null, m, ps, false));
                                }
                                else
                                {
                                    Locale locale = ((SessionImpl)this.getSession()).getLocale();
                                    vList.add(RemoteCommand.runPostProcessor(null, m, new Object[] {ps}, locale));
                                }
                                continue;
                            }
                            else
                            {
                                vList.add(null);
                                continue;
                            }
                        }
                    }
                }
            }
        }
        return vList;
    }

    /**
     * Retrieve the property value.
     * @return the property object requested
     */
    public Object getPropertyValue(String pName) throws PropertyNotFoundException
    {
        return getPropertyWhateverValue(pName, PropertyImpl.getValue);
    }

    public byte[] getPropertyBinaryValue(String pName) throws PropertyNotFoundException
    {
        return (byte[])getPropertyWhateverValue(pName, PropertyImpl.getBinaryValue);
    }

    public boolean getPropertyBooleanValue(String pName) throws PropertyNotFoundException
    {
        Boolean b = (Boolean)getPropertyWhateverValue(pName, PropertyImpl.getBooleanValue);
        // A null value maps to false, indistinguishable from a stored false.
        if (b == null) return(false);
        return(b.booleanValue());
    }

    protected boolean[] getPropertyBooleanArrayValue(String pName) throws PropertyNotFoundException
    {
        Vector vList = getPropertyVectorWhateverValue(pName, PropertyImpl.getBooleanValue);
        int vListSize = vList.size();
        boolean[] boolArr = new boolean[vListSize];
        for (int i=0; i<vListSize; i++)
        {
            // Uncached values come back as null and map to false, as in getPropertyBooleanValue.
            Boolean b = (Boolean)vList.get(i);
            boolArr[i] = (b == null) ? false : b.booleanValue();
        }
        return boolArr;
    }


    public Date getPropertyDateValue(String pName) throws PropertyNotFoundException
    {
        return (Date)getPropertyWhateverValue(pName, PropertyImpl.getDateValue);
    }

    protected Date[] getPropertyDateArrayValue(String pName) throws PropertyNotFoundException
    {
        Vector vList = getPropertyVectorWhateverValue(pName, PropertyImpl.getDateValue);
        int vListSize = vList.size();
        Date[] dateArr = new Date[vListSize];
        vList.copyInto(dateArr);
        return dateArr;
    }

    public double getPropertyDoubleValue(String pName) throws PropertyNotFoundException
    {
        Double d = (Double)getPropertyWhateverValue(pName, PropertyImpl.getDoubleValue);
        // A null value maps to NaN.
        if (d == null) return(Double.NaN);
        return(d.doubleValue());
    }

    protected double[] getPropertyDoubleArrayValue(String pName) throws PropertyNotFoundException
    {
        Vector vList = getPropertyVectorWhateverValue(pName, PropertyImpl.getDoubleValue);
        int vListSize = vList.size();
        double[] dblArr = new double[vListSize];
        for (int i=0; i<vListSize; i++)
        {
            Double d = (Double)vList.get(i);
            dblArr[i] = (d == null) ? Double.NaN : d.doubleValue();
        }
        return dblArr;
    }

    public int getPropertyIntValue(String pName) throws PropertyNotFoundException
    {
        Integer i = (Integer)getPropertyWhateverValue(pName, PropertyImpl.getIntValue);
        // A null value maps to Integer.MIN_VALUE, indistinguishable from a stored
        // Integer.MIN_VALUE.
        if (i == null)
            return(Integer.MIN_VALUE);
        return(i.intValue());
    }

    protected int[] getPropertyIntArrayValue(String pName) throws PropertyNotFoundException
    {
        Vector vList = getPropertyVectorWhateverValue(pName, PropertyImpl.getIntValue);
        int vListSize = vList.size();
        int[] intArr = new int[vListSize];
        for (int i=0; i<vListSize; i++)
        {
            Integer v = (Integer)vList.get(i);
            intArr[i] = (v == null) ? Integer.MIN_VALUE : v.intValue();
        }
        return intArr;
    }


    public String getPropertyStringValue(String pName) throws PropertyNotFoundException
    {
        return (String)getPropertyWhateverValue(pName, PropertyImpl.getStringValue);
    }

    protected String[] getPropertyStringArrayValue(String pName) throws PropertyNotFoundException
    {
        Vector vList = getPropertyVectorWhateverValue(pName, PropertyImpl.getStringValue);
        int vListSize = vList.size();
        String[] strArr = new String[vListSize];
        vList.copyInto(strArr);
        return strArr;
    }

    protected Vector getPropertyVectorValue(String pName, Method piMethod) throws PropertyNotFoundException
    {
        return getPropertyVectorWhateverValue(pName, piMethod);
    }

    public Values getPropertyValuesValue(String pName) throws PropertyNotFoundException
    {
        return (Values)getPropertyWhateverValue(pName, PropertyImpl.getValuesValue);
    }

    public Property getSingleProperty(String pName, boolean localOnly) throws PropertyNotFoundException
    {
        return(pC.getSingleProperty(pName, localOnly));
    }

    public Properties getPropsCachedAsCollection(String[] propNames, boolean throwOnMissingProperty)
            throws PropertyNotFoundException
    {
        return(pC.getPropsCachedAsCollection(propNames, throwOnMissingProperty));
    }

    /**
     * Retrieve the containers of this object as XML.
     * @param propNames the property IDs
     */
    public String getContainersXML(String[] propNames)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getContainersXML value:<"+Util.arrayAsString(propNames)+">");
        else
            logger.info("[getter] getContainersXML");
        RemoteCommand rCmd = getRemoteCommandObject(getSerializationObjectType(), "ContainersXML");
        rCmd.addReturnProperties(propNames);
        return(rCmd.executeExpectingXML());
    }


////////// BEGIN CONTROL METHOD

    /**
     * Retrieve the object type of this object before simplification.
     * @return the object type
     */
    public int getNonSimplifiedObjectType()
    {
        return(this.nonSimplifiedObjectType);
    }

    /**
     * Retrieve the object type of this object
     * @return the object type
     */
    public int getObjectType()
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getObjectType value:<"+this.objectType+">");
        else
            logger.info("[getter] getObjectType");
        return(objectType);
    }


    /**
     * Sets the object type of this object
     * @param objectType the object type
     */
    protected void setObjectType(int objectType)
    {
        this.objectType = objectType;
    }


    public String toStringSuitableForFraming()
    {
        // A type name starting with "TYPE_" is shortened, so "TYPE_X" prints as "X". An unnamed
        // type prints as "Unknown".
        String otName = Name.objectTypeAsName(objectType);
        if (otName == null) otName = "Unknown";
        final String prefix = "TYPE_";
        if (otName.startsWith(prefix))
        {
            otName = otName.substring(prefix.length());
        }
        // Uses the local id forms so that printing needs no server lookup of the id.
        String niceToString = "Object Reference ["+otName+":"+objectType+"] ID "+"\""+getIdLocally()+"\""+
                              " in ObjectStore "+"\""+getObjectStoreIdLocally()+"\"";
        return(niceToString);
    }

    /**
     * Get BO string
     * @return a string like [WCM: <boClass> with id <objectId>]
     */
    public String toString()
    {
        String toStr = "[WCM: ";
        // Prints only the simple class name, after the last '.'.
        String clsName = this.getClass().getName();
        toStr += clsName.substring(1+clsName.lastIndexOf('.'));
        toStr += (" with id " + this.getIdLocally());
        if (null != this.getObjectStore())
        {
            toStr += (" in lib " + this.getObjectStoreIdLocally());
        }
        toStr += "]";
        return(toStr);
    }


    protected void setSerializationObjectType(String type)
    {
        serializationObjectType = type;
    }

    protected String getSerializationObjectType()
    {
        return(serializationObjectType);
    }


////////// BEGIN ORDINARY METHODS
    /**
     * Delete this object.
     */
    public void delete()
    {
        delete(true);
    }

    /**
     * Delete this object
     * @param allVersions boolean value specifying whether to delete all versions, if the
     *                    object is a versioned object.
     */
    public void delete(boolean allVersions)
    {
        this.delete(this.getSerializationObjectType(), allVersions);
    }

    protected void delete(String otype, boolean allVersions)
    {
        // The locale is read before the type check, so this requires getSession() to return a
        // SessionImpl, even for the error.
        Locale locale = ((SessionImpl)this.getSession()).getLocale();
        if (otype == null)
            throw(ExceptionUtil.strangeMethod("delete", locale));

        RemoteCommand rCmd = getRemoteCommandObject(otype, "Delete");
        rCmd.addParameter("allVersions", allVersions);
        rCmd.executeExpectingVoid();
        // After deletion the cached properties are refreshed, or queued for refresh inside a
        // batch.
        this.refresh();
    }

    /**
     * Retrieve a collection of the objects pointed to by the linkHead
     * property of links for which this object is the linkTail.
     * @param propNames the string identifiers for the properties desired
     * @return a collection of links with the properties desired
     */
    public Links getHeadLinks(String[] propNames)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getHeadLinks value:<"+Util.arrayAsString(propNames)+">");
        else
            logger.info("[getter] getHeadLinks");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "GetLinks");
        rCmd.addParameter("linktype", String.class, new String("head"));
        // A null array adds no return properties to the request.
        if (propNames != null)
        {
            rCmd.addReturnProperties(propNames);
        }
        return((Links)rCmd.executeExpectingBOs(this, Link.class, false));
    }

    /**
     * Retrieve a collection of the objects pointed to by the linkTail
     * property of links for which this object is the linkHead.
     * @param propNames the string identifiers for the properties desired
     * @return a collection of links with the properties desired
     */
    public Links getTailLinks(String[] propNames)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getTailLinks value:<"+Util.arrayAsString(propNames)+">");
        else
            logger.info("[getter] getTailLinks");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "GetLinks");
        rCmd.addParameter("linktype", String.class, new String("tail"));
        if (propNames != null)
        {
            rCmd.addReturnProperties(propNames);
        }
        return((Links)rCmd.executeExpectingBOs(this, Link.class, false));
    }

    /**
     * Retrieve XML properties of a collection of the objects pointed to by the linkHead
     * property of links for which this object is the linkTail.
     * @param propNames the string identifiers for the properties desired
     * @return a String containing the XML properties of the results
     */
    public String getHeadLinksXML(String[] propNames)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getHeadLinksXML value:<"+Util.arrayAsString(propNames)+">");
        else
            logger.info("[getter] getHeadLinksXML");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "GetLinksXML");
        rCmd.addParameter("linktype", String.class, new String("head"));
        if (propNames != null)
        {
            rCmd.addReturnProperties(propNames);
        }
        return(rCmd.executeExpectingXML());
    }

    /**
     * Retrieve XML properties of a collection of the objects pointed to by the linkTail
     * property of links for which this object is the linkHead.
     * @param propNames the string identifiers for the properties desired
     * @return a String containing the XML properties of the results
     */
    public String getTailLinksXML(String[] propNames)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getTailLinksXML value:<"+Util.arrayAsString(propNames)+">");
        else
            logger.info("[getter] getTailLinksXML");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "GetLinksXML");
        rCmd.addParameter("linktype", String.class, new String("tail"));
        if (propNames != null)
        {
            rCmd.addReturnProperties(propNames);
        }
        return(rCmd.executeExpectingXML());
    }

    /**
     * Retrieve the subscriptions of this object.
     * @param propNames the string identifiers for the properties desired
     * @return a collection of subscriptions with the specified properties.
     */
    public Subscriptions getSubscriptions(String[] propNames)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getSubscriptions propNames:<"+Util.arrayAsString(propNames)+">");
        else
            logger.info("[getter] getSubscriptions");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "GetSubscriptions");
        if (propNames != null)
        {
            rCmd.addReturnProperties(propNames);
        }
        return((Subscriptions)rCmd.executeExpectingBOs(this, Subscription.class, false));
    }

    public void setContainmentName(Folder folder, String containmentName)
    {
        this.setContainmentName(folder, containmentName, null);
    }

    public void setContainmentName(Folder folder, String containmentName, String targetContainmentName)
    {
        if (logger.isDebugEnabled())
            logger.debug("[setter] setContainmentName folder:<"+folder+">"+
                         " containmentName:<"+containmentName+">"+
                         " targetContainmentName:<"+targetContainmentName+">");
        else
            logger.info("[setter] setContainmentName");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "SetContainmentName");
        rCmd.addParameter("folder", folder);
        rCmd.addParameter("containmentName", containmentName);
        // A null target name is not sent.
        if (targetContainmentName != null)
        {
            rCmd.addParameter("targetContainmentName", targetContainmentName);
        }
        rCmd.executeExpectingVoid();
    }

    /**
     * File this item to another folder, in addition to the folders
     * it is already filed in.
     * @param destinationFolder the destination folder
     * @return the reply of the server
     */
    public String file(Folder destinationFolder, boolean resolveUniqueness)
    {
        return(this.file(destinationFolder, resolveUniqueness, null, false));
    }

    /**
     * File this item to another folder, in addition to the folders
     * it is already filed in.
     * @param destinationFolder the destination folder
     * @param asSecurityParent boolean value specifying whether to set this as a security parent.
     * @return the reply of the server
     */
    public String file(Folder destinationFolder, boolean resolveUniqueness, boolean asSecurityParent)
    {
        return(this.file(destinationFolder, resolveUniqueness, null, asSecurityParent));
    }

    /**
     * File this item to another folder, in addition to the folders
     * it is already filed in.
     * @param destinationFolder the destination folder
     * @param containmentName of the destination folder
     * @return the reply of the server
     */
    public String file(Folder destinationFolder, boolean resolveUniqueness, String containmentName)
    {
        return (this.file(destinationFolder, resolveUniqueness, containmentName, false));
    }

    /**
     * File this item to another folder, in addition to the folders
     * it is already filed in.
     * @param destinationFolder the destination folder
     * @param containmentName of the destination folder
     * @param asSecurityParent boolean value specifying whether to set this as a security parent.
     * @return the reply of the server
     */
    public String file(Folder destinationFolder, boolean resolveUniqueness, String containmentName, boolean asSecurityParent)
    {
        if (logger.isDebugEnabled())
            logger.debug("[enter] file destinationFolder:<"+destinationFolder+">"+
                         " resolveUniqueness:<"+resolveUniqueness+">"+
                         " containmentName:<"+containmentName+">");
        else
            logger.info("[enter] file");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "CopyToFolder");
        rCmd.addParameter("folder", destinationFolder);
        rCmd.addParameter("ResolveUniqueness", resolveUniqueness);
        rCmd.addParameter("asSecurityParent", asSecurityParent);
        // A null containment name is not sent.
        if (containmentName != null)
        {
            rCmd.addParameter("containmentName", containmentName);
        }
        String reply = rCmd.executeExpectingString();
        // File and unfile change this object's containment, so the related cache entries are
        // marked stale after the command succeeds.
        pC.stalerFileUnfile(destinationFolder);
        if (logger.isDebugEnabled())
            logger.debug("[exit] file return:<"+reply+">");
        else
            logger.info("[exit] file");
        return(reply);
    }

    /**
     * Unlink this object from this folder
     * (There is a countervailing "file()" method.)
     * @param removeFolder - the folder from which to unlink this object
     */
    public void unfile(Folder removeFolder)
    {
        this.unfile(removeFolder, null);
    }

    public void unfile(Folder removeFolder, String targetContainmentName)
    {
        if (logger.isDebugEnabled())
            logger.debug("[enter] unfile removeFolder:<"+removeFolder+">"+
                         " targetContainmentName:<"+targetContainmentName+">");
        else
            logger.info("[enter] unfile");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "Unfile");
        rCmd.addParameter("folder", removeFolder);
        if (targetContainmentName != null)
        {
            // A null target name is not sent.
            rCmd.addParameter("targetContainmentName", targetContainmentName);
        }
        rCmd.executeExpectingVoid();
        pC.stalerFileUnfile(removeFolder);
    }

    /**
     * Retrieve the folders that contain this item.
     * @return a collection of folders that contain this item.
     */
    public Folders getContainers()
    {
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "Containers");
        return((Folders)rCmd.executeExpectingBOs(this, Folder.class, false));
    }

    /**
     * Retrieve the paths under which this item is filed.
     * @return the containment paths
     */
    public String[] getContainmentPaths()
    {
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "GetContainmentPaths");
        return(rCmd.executeExpectingStringArray());
    }


    /**
     * This is implemented to list all of the names under which
     * this document is filed in the specified folder. It may be
     * filed under more than one name.
     * @param folder is the Folder in which to list the containment names for this document
     * @return an array of containmentNames for this document.
     */
    public String[] getContainmentNames(Folder folder)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getContainmentNames value:<"+folder+">");
        else
            logger.info("[getter] getContainmentNames");
        folder = (Folder)Util.thisBaseObject(folder);
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "GetContainmentName");
        rCmd.addParameter("folder", folder);
        return(rCmd.executeExpectingStringArray());
    }

    public void refresh()
    {
        refresh(null);
    }

    public void refresh(String[] propNames)
    {
        SessionImpl s = (SessionImpl)this.getSession();
        // A refresh requested while batch items are pending is queued on the session and applied
        // later; otherwise the cache is refreshed at once.
        if (isInBatch() && s.getBatchItemCount() > 0)
        {
            s.addDeferredRefresh(this, propNames);
        }
        else
        {
            pC.refresh(propNames);
        }
    }

    /**
     * This flavor of getProperties takes no array, no
     * parent class scoping, and therefore returns all
     * of the properties.
     */
    public Properties getProperties() throws PropertyNotFoundException
    {
        return(getProperties(new String[0]));
    }

    /**
     * Retreive properties.
     * @param propNames the string identifiers for the properties desired
     * @return properties
     */
    public Properties getProperties(String[] propNames) throws PropertyNotFoundException
    {
        return((Properties)getProperties(propNames, null));
    }

    public Object getProperties(String[] propNames, java.lang.reflect.Method postProcessor)
                                                    throws PropertyNotFoundException
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getProperties value:<"+Util.arrayAsString(propNames)+">");
        else
            logger.info("[getter] getProperties");
        // Search results and search property descriptions are answered only from the cache,
        // throwing on a missing property, never from the server.
        if ((this.searchObjectStores != null) ||
                    (this instanceof SearchPropertyDescription))
        {
            return(pC.getPropsCachedAsCollection(propNames, true, postProcessor));
        }
        else if (this instanceof PropertyDescriptionImpl)
        {
            // A property description must belong to an object store.
            if (null == this.getObjectStore())
            {  // bad pd test
                Locale locale = ((SessionImpl)this.getSession()).getLocale();
                throw(ExceptionUtil.localPropDesc(locale));
            }
            // without a parent class the property description is local
            if (this.parentClassId == null)
            {
                // Without a parent class the description is answered only from its cache.
                return(pC.getPropsCachedAsCollection(propNames, true, postProcessor));
            }
        }
        // All other objects read from the cache and fetch from the server what is missing.
        return(pC.getPropertiesOrPostProcessedValueFromCacheOrRemote(this.getSerializationObjectType(),
                propNames, postProcessor));
    }


    /**
     * Retrieve XML properties (AND ONLY PROPERTIES) of this object.
     * @param propNames the property identifiers for which to return the properties.
     * @return this object's properties
     */
    public String getPropertiesXML(String[] propNames)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getPropertiesXML value:<"+Util.arrayAsString(propNames)+">");
        else
            logger.info("[getter] getPropertiesXML");
        return(getPropertiesXMLinternal(propNames));
    }

    /**
     * Do not call this other than as a local function.
     * Retrieve XML properties (AND ONLY PROPERTIES) of this object.
     * @param propNames the property identifiers for which to return the properties.
     * @return this object's properties
     */
    protected String getPropertiesXMLinternal(String[] propNames)
    {
        return(getPropertiesXMLinternal(this.getSerializationObjectType(), propNames));
    }

    protected String getPropertiesXMLinternal(String otype, String[] propNames)
    {
        RemoteCommand rCmd = getRemoteCommandObject(otype, "GetPropertiesXML");
        rCmd.addReturnProperties(propNames);
        return(rCmd.executeExpectingXML());
    }

    /**
     * Retrieve permissions (ACL) of this object, using the
     * "Permissions" collection type.
     * @return a collection of permissions
     */
    public Permissions getPermissions()
    {
        logger.info("[getter] getPermissions");
        return(getPermissions("Permissions"));
    }

    /**
     * Retrieve permissions (ACL) of this object.
     * @return a collection of permissions
     */
    public Permissions getPermissions(String collectionType)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getPermissions value:<"+collectionType+">");
        else
            logger.info("[getter] getPermissions");
        return(getPermissions(this.getSerializationObjectType(), collectionType));
    }

    /**
     * Retrieve permissions (ACL) of this object for the given object type.
     * @return a collection of permissions
     */
    protected Permissions getPermissions(String otype, String collectionType)
    {
        if (otype == null)
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            throw(ExceptionUtil.strangeMethod("getPermissions", locale));
        }

        RemoteCommand rCmd = getRemoteCommandObject(otype, "GetPermissions");
        rCmd.addParameter("CollectionType", collectionType);
        return(rCmd.executeExpectingPermissions());
    }


    /**
     * Set permissions (ACL) of this object, using the "Permissions" collection type.
     * @param aclCollection is the ACL collection that should replace any previous ACL
     * (the replacement previous ACL replaces THE ENTIRE OLD ACL)
     */
    public void setPermissions(Permissions aclCollection)
    {
        setPermissions(aclCollection, "Permissions");
    }

    /**
     * Set permissions (ACL) of this object
     * @param aclCollection is the ACL collection that should replace any previous ACL
     * (the replacement previous ACL replaces THE ENTIRE OLD ACL)
     * @param collectionType the type of collection ("Permissions")
     */
    public void setPermissions(Permissions aclCollection, String collectionType)
    {
        setPermissions(this.getSerializationObjectType(), aclCollection, collectionType, false);
    }


    /**
     * Set permissions (ACL) of this object
     * @param aclCollection is the ACL collection that should replace any previous ACL
     * (the replacement previous ACL replaces THE ENTIRE OLD ACL)
     * @param collectionType the type of collection ("Permissions")
     * @param takeFederatedOwnership only allowed on documents.
     */
    public void setPermissions(com.fentanix.wcm.api.Permissions aclCollection, String collectionType,
                               boolean takeFederatedOwnership)
    {
        // takeFederatedOwnership may be true only on a Document; false is accepted on any object.
        if ( !(this instanceof com.fentanix.wcm.api.Document) && takeFederatedOwnership )
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            throw((IllegalArgumentException)ExceptionUtil.logMe(new IllegalArgumentException(WcmString.localize(locale, "api.baseobjectimpl.setPermissions", "SetPermissions with takeFederatedOwnership is illegal on a nonDocument object."))));
        }
        setPermissions(this.getSerializationObjectType(), aclCollection, collectionType, takeFederatedOwnership);
    }

    protected void setPermissions(String otype, Permissions perms, String collectionType,
                                  boolean takeFederatedOwnership)
    {
        if (otype == null)
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            throw(ExceptionUtil.strangeMethod("setPermissions", locale));
        }

        if (perms == null)
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            throw((IllegalArgumentException)ExceptionUtil.logMe(new IllegalArgumentException(WcmString.localize(locale, "api.baseobjectimpl.setPermissions1", "The Permissions collection must be supplied and not null."))));
        }
        // Only the "Permissions" collection type is accepted here, compared ignoring case.
        // getPermissions passes any type through.
        if ( (collectionType == null) || (collectionType.compareToIgnoreCase("Permissions") != 0) )
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            throw((IllegalArgumentException)ExceptionUtil.logMe(new IllegalArgumentException(WcmString.localize(locale, "api.baseobjectimpl.setPermissions2", "The collectionType specified is invalid."))));
        }
        setClassPropsPerms(otype, null, null, perms, collectionType, takeFederatedOwnership);
    }

    /**
     * Find the access for the current user to an object.
     * This is NOT the same as GetPermissions.  This
     * tries to discover what the current user's access
     * is to this object, whether from explicit ACEs or
     * from membership in multiple Security Principals.
     * @return the Permissions object
     */
    public Permissions getUserAccess()
    {
        return getUserAccess("Permissions");
    }

    /**
     * Find the access for the current user to an object.
     * This is NOT the same as GetPermissions.  This
     * tries to discover what the current user's access
     * is to this object, whether from explicit ACEs or
     * from membership in multiple Security Principals.
     * @return the Permissions object
     */
    public Permissions getUserAccess(String collectionType)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getUserAccess value:<"+collectionType+">");
        else
            logger.info("[getter] getUserAccess");
        return getUserAccessLocal(this.getSerializationObjectType(), collectionType);
    }

    protected Permissions getUserAccessLocal(String otype, String collectionType)
    {
        RemoteCommand rCmd = getRemoteCommandObject(otype, "GetUserAccess");
        rCmd.addParameter("CollectionType", collectionType);
        return(rCmd.executeExpectingPermissions());
    }

    /**
     * Overload for a specific user
     */
    public Permissions getUserAccess(String collectionType, String userId)
    {
        return(getUserAccess(this.getSerializationObjectType(), collectionType, userId, null));
    }

    /**
     * Find the access for the specified user to an object.
     * This is NOT the same as GetPermissions. This
     * returns what a given user's (or group's) access is to this object,
     * whether from explicit ACEs or from membership in multiple Security Principals.
     * @return the Permissions object
     */
    protected Permissions getUserAccess(String otype, String collectionType, String userId, String domain)
    {
        RemoteCommand rCmd = getRemoteCommandObject(otype, "GetUserAccess");
        rCmd.addParameter("CollectionType", collectionType);
        rCmd.addParameter("userId", userId);
        // A null domain omits the domainName parameter.
        if (domain != null)
        {
            rCmd.addParameter("domainName", domain);
        }
        return(rCmd.executeExpectingPermissions());
    }

    /**
     * Returns the collection of workflow subscriptions associated to the object
     * @param isolatedRegion the isolated region
     * @return the workflow subscriptions
     */
    public WorkflowSubscriptions getWorkflowSubscriptions(int isolatedRegion)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] getWorkflowSubscriptions value:<"+isolatedRegion+">");
        else
            logger.info("[getter] getWorkflowSubscriptions");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(),
                                                    "GetWorkflowSubscriptions");
        rCmd.addParameter("isolatedRegion", isolatedRegion);
        return((WorkflowSubscriptions)rCmd.executeExpectingBOs(this, WorkflowSubscription.class, false));
    }

    /**
     * Returns the XML form of the workflow subscriptions collection.
     * @param isolatedRegion the isolated region
     * @param propNames will return properties in
     *        the return value XML
     * @return the workflow subscriptions as XML
     */
    public String getWorkflowSubscriptionsXML(int isolatedRegion, String[] propNames)
    {
        // Defaults to excluding hidden subscriptions.
        return getWorkflowSubscriptionsXML(isolatedRegion, false, propNames);
    }

    /**
     * Returns the XML form of the workflow subscriptions collection.
     * @param isolatedRegion the isolated region
     * @param getAllSubscriptions will include hidden subscriptions
     * @param propNames will return properties in
     *        the return value XML
     * @return the workflow subscriptions as XML
     */
    public String getWorkflowSubscriptionsXML(int isolatedRegion, boolean getAllSubscriptions,
                                              String[] propNames)
    {
        return getWorkflowSubscriptionsXML(this.getSerializationObjectType(), isolatedRegion,
                                           getAllSubscriptions, propNames);
    }

    protected String getWorkflowSubscriptionsXML(String otype, int isolatedRegion, boolean getAllSubscriptions,
                                                 String[] propNames)
    {
        RemoteCommand rCmd = getRemoteCommandObject(otype, "GetWorkflowSubscriptionsXML");
        rCmd.addParameter("isolatedRegion", isolatedRegion);
        rCmd.addParameter("GetAllSubscriptions", getAllSubscriptions);
        rCmd.addReturnProperties(propNames);
        return(rCmd.executeExpectingXML());
    }

    /**
     * Returns the XML form of the permissions collection.
     * @return the permissions as XML
     */
    public String getPermissionsXML()
    {
        return getPermissionsXML(this.getSerializationObjectType());
    }

    protected String getPermissionsXML(String otype)
    {
        RemoteCommand rCmd = getRemoteCommandObject(otype, "GetPermissionsXML");
        return(rCmd.executeExpectingXML());
    }

    /**
     * Change the class of this object, optionally setting properties
     * and permissions at the same time.
     * @param cId the name or the guid of the class to which to set a new class
     * @param props new properties to set as a result of changing the class
     * @param perms new permissions to set as a result of changing the class
     */
    public void changeClass(String cId, Properties props, Permissions perms)
    {
        changeClass(this.getSerializationObjectType(), cId, props, perms);
    }

    protected void changeClass(String otype, String cId, Properties props, Permissions perms)
    {
        // A null class id is rejected; the replacement permissions always use the "Permissions"
        // collection type.
        if (cId == null)
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            throw((IllegalArgumentException)ExceptionUtil.logMe(new IllegalArgumentException(WcmString.localize(locale, "api.baseobjectimpl.changeclass", "The Class Primary ID (GUID string) must be supplied and not null."))));
        }
        setClassPropsPerms(otype, cId, props, perms, "Permissions", false);
    }

    /**
     * Add the permissions collection as a parameter of the remote command.
     */
    protected void addPermissionsParameter(RemoteCommand rCmd, Permissions perms, String collectionType)
    {
        // A null collection adds neither permissions nor CollectionType to the command.
        if (perms != null)
        {
            Vector acls = new Vector();
            Iterator iter = perms.iterator();
            while (iter.hasNext())
            {
                try
                {
                    // Every element must be a PermissionImpl; any other element raises
                    // IllegalArgumentException.
                    acls.add((PermissionImpl)iter.next());
                }
                catch (ClassCastException cce)
                {
                    ExceptionUtil.logCatch(cce);
                    Locale locale = ((SessionImpl)this.getSession()).getLocale();
                    throw((IllegalArgumentException)ExceptionUtil.logMe(new IllegalArgumentException(WcmString.localize(locale, "api.baseobjectimpl.addpermissionsparameter", "The permissions collection passed in must contain only Permission objects"))));
                }
            }
            rCmd.addParameter("permissions", acls);
            rCmd.addParameter("CollectionType", collectionType);
        }
    }

    /**
     * Sets properties and permissions, and changes the class
     * when a class id is given.
     */
    private void setClassPropsPerms(String otype, String classId,
                                                  Properties props,
                                                  Permissions perms,
                                                  String collectionType,
                                                  boolean takeFederatedOwnership)
    {
        RemoteCommand rCmd = null;

        if (classId != null)
        {
            rCmd = getRemoteCommandObject(otype, "ChangeClass");
            rCmd.addParameter("classid", classId);
            // Clearing the class id forces the next getClassId to resolve the new class from the
            // server instead of returning the old GUID.
            setClassId("");
        }
        else
        {
            rCmd = getRemoteCommandObject(otype, "SetProperties");
        }

        if (props != null)
        {
            // Properties of this object's own cache are written only
            // when dirty; all others are always written.
            Properties dirtyProps = ObjectFactory.getProperties();
            Iterator it = props.iterator();
            while (it.hasNext())
            {
                PropertyImpl pi = (PropertyImpl)it.next();
                // Properties drawn from this object's own cache are sent only if modified, so an
                // unchanged fetched value is not written back. Properties from any other source
                // are always sent.
                if (pi.getPropertyCache() == this.pC)
                {
                    if (pi.isDirty()) dirtyProps.add(pi);
                }
                else
                {
                    dirtyProps.add(pi);
                }
            }
            rCmd.addParameterProperties(dirtyProps);
        }

        addPermissionsParameter(rCmd, perms, collectionType);
        // takeFederatedOwnership is always sent, also for ChangeClass and for permission-only
        // updates.
        rCmd.addParameter("takeFederatedOwnership", takeFederatedOwnership);

        // The cache is invalidated before the command runs. Inside a batch with pending items the
        // refresh is deferred to the session instead.
        refresh();

        rCmd.executeExpectingVoid();
    }


    /**
     * Set Properties.
     * @param propertySet the properties. Note that if any of these properties have
     *                        changed since last refresh this returned, that data will be
     *                        silently replaced. For update then, you only want to FETCH all
     *                        properties, and MODIFY portions. DO NOT simply FETCH one
     *                        prop (such as Name), and reset the entire blob.
     */
    public void setProperties(Properties propertySet)
    {
        this.setProperties(this.getSerializationObjectType(), propertySet, false);
    }

    /**
     * General Purpose SetProperties method.
     * @param propertySet the properties to set
     * @param takeFederatedOwnership only allowed on documents.
     */
    public void setProperties(Properties propertySet, boolean takeFederatedOwnership)
    {
        // takeFederatedOwnership may be true only on a Document; false is accepted on any object.
        if ( !(this instanceof com.fentanix.wcm.api.Document) && takeFederatedOwnership )
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            throw((IllegalArgumentException)ExceptionUtil.logMe(new IllegalArgumentException(WcmString.localize(locale, "api.baseobjectimpl.setProperties", "SetProperties with takeFederatedOwnership is illegal on a nonDocument object."))));
        }
        this.setProperties(this.getSerializationObjectType(), propertySet, takeFederatedOwnership);
    }


    protected void setProperties(String otype, Properties props, boolean takeFederatedOwnership)
    {
        // A null or empty property set is rejected before any command is built.
        if ( (props == null) || (props.size() == 0) )
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            throw(ExceptionUtil.emptySetProps(locale));
        }
        setClassPropsPerms(otype, null, props, null, null, takeFederatedOwnership);
    }

    /**
     * Overload for extendLock
     */
    public String extendLock(int timeout) throws ObjectLockedException
    {
        // Passes an empty token, so the lockToken parameter is still sent; lock(int) passes null
        // and omits it.
        return extendLock("", timeout);
    }

    /**
     * Extend a lock on the object
     * @param token is the existing lock token; must not be null.
     * @param timeout after which object is subject to lock steal
     * @return the lock token
     */
    public String extendLock(String token, int timeout) throws ObjectLockedException
    {
        // A null token is rejected before any server call.
        if (token == null)
        {
            Locale locale = ((SessionImpl)this.getSession()).getLocale();
            throw(new RemoteServerException(WcmString.localize(locale, "api.BaseObjectImpl.lock", "Invalid lock token specified")));
        }
        String strToken = lock(token, timeout);
        // An empty token means the lock was not granted. Inside a batch the empty string is
        // returned instead of throwing.
        if (!(isInBatch()) && (strToken.length() == 0))
            throw(new ObjectLockedException("Unable to extend a lock on the specified object"));
        return(strToken);
    }

    /**
     * Lock the object
     * @param timeout after which object is subject to lock steal
     * @return the lock token for use in future lock calls
     */
    public String lock(int timeout) throws ObjectLockedException
    {
        String strToken = lock(null, timeout);
        if (!(isInBatch()) && (strToken.length() == 0))
            throw(new ObjectLockedException("Unable to lock the specified object"));
        return(strToken);
    }

    protected String lock(String token, int timeout)
    {
        // Lock commands always target the LockableObject type, not this object's serialization
        // type.
        RemoteCommand rCmd = getRemoteCommandObject("LockableObject", "Lock");
        rCmd.addParameter("lockTimeout", timeout);
        if (token != null)
        {
            rCmd.addParameter("lockToken", token);
        }
        // The lock-related cache entries are marked stale before the command runs. file and unfile
        // mark theirs after.
        pC.stalerLockUnlock();
        return(rCmd.executeExpectingString());
    }

    /**
     * Check to see if this object is locked
     * @return lock status (true=locked, false=unlocked)
     */
    public boolean isLocked()
    {
        return isLocked(this.getSerializationObjectType());
    }

    protected boolean isLocked(String otype)
    {
        if (isInBatch())
        {
            Object batch = getSession().suspendBatch();
            try
            {
                return(isLocked(otype));
            }
            finally
            {
                getSession().resumeBatch(batch);
            }
        }

        RemoteCommand rCmd = getRemoteCommandObject("LockableObject", "IsLocked");
        return(rCmd.executeExpectingBoolean());
    }

    /**
     * Unlock the object
     */
    public void unlock()
    {
        // An empty token is sent as the lockToken parameter.
        this.unlock("");
    }

    /**
     * Unlock the object
     * @param token is the unlock token
     */
    public void unlock(String token)
    {
        RemoteCommand rCmd = getRemoteCommandObject("LockableObject", "Unlock");
        rCmd.addParameter("lockToken", token);
        pC.stalerLockUnlock();
        rCmd.executeExpectingVoid();
    }

    /**
     * Apply the security template to this object.
     */
    public void applySecurityTemplate()
    {
        // An empty id is still sent as ApplyStateId; only null omits it.
        applySecurityTemplate("");
    }

    /**
     * Apply the security template to this object.
     *  @param applyStateId the apply state id; not sent when null.
     */
    public void applySecurityTemplate(String applyStateId)
    {
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(),
                "ApplySecurityTemplate");
        if (applyStateId != null)
        {
            rCmd.addParameter("ApplyStateId", applyStateId);
        }
        rCmd.executeExpectingVoid();
    }

// Internal convenience APIs
    public void setIsDirty(boolean isDirty)
    {
        if (logger.isDebugEnabled())
            logger.debug("[setter] setIsDirty value:<"+isDirty+">");
        else
            logger.info("[setter] setIsDirty");
        this.isDirty = isDirty;
    }

    public boolean isDirty()
    {
        logger.info("[enter] isDirty");
        return(isDirty);
    }

    protected long getServerTick()
    {
        return(serverTick);
    }

    protected void setServerTick(long serverTick)
    {
        this.serverTick = serverTick;
    }

//////////
    // END ORDINARY METHODS


    /**
     * Initialize rare member variables for this class
     */
    private void initializer()
    {
        // Also called from readObject, since deserialization runs no constructor of this class.
        pC = new PropertyCache(this);
        isDirty = false;
    }


    /**
     * The fields written to the serialized form.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
        new ObjectStreamField("objectType", int.class),
        new ObjectStreamField("isDirty", boolean.class),
        new ObjectStreamField("ibmap", HashMap.class)};

    /**
     * Properties read during deserialization; applied in readResolve.
     */
    private transient Properties properties;

    /**
     * Resolve the object on read in that the deserialized stream
     * is encapsulated by a specific subclass of BaseObjectImpl.
     */
    protected Object readResolve() throws ObjectStreamException
    {
        // Deserialization hands back a freshly built object rather than this one, so the usual
        // constructor defaults and a bound property cache are in place. When the stream held a
        // subclass, asSpecificJavaType rebuilds that subclass, and its session comes from this
        // object's session or object store.
        BaseObjectImpl boi = new BaseObjectImpl(objId, classId, objectType, objectStore,
                parentClassId, searchObjectStores);
        if (this.getClass() != BaseObjectImpl.class)
            boi = (BaseObjectImpl)boi.asSpecificJavaType(this.getSession());
        // The stream's properties were kept aside in the transient field because the cache they
        // belong in is the new object's, not this one's. A stream written with no PROPERTIES entry
        // leaves the field null.
        boi.pC.replacePropsInCache(properties);
        boi.setSerializationObjectType(serializationObjectType);
        boi.setIsDirty(isDirty);
        return(boi);
    }

    /**
     * Specify exactly what gets written out
     */
    private void writeObject(java.io.ObjectOutputStream s) throws IOException
    {
        Logger sl = Util.serializableLogger;
        if (sl.isDebugEnabled())
            sl.debug("writeObject "+this);
        ObjectOutputStream.PutField pf = s.putFields();
        // The map carries the references themselves, so the object store, search stores,
        // properties and session must all be serializable or writing fails.
        HashMap ibmap = new HashMap();
        ibmap.put(ID, objId);
        ibmap.put(ID_CLASS, classId);
        ibmap.put(ID_PARENT_CLASS, parentClassId);
        ibmap.put(OBJECT_STORE, objectStore);
        ibmap.put(SEARCH_OBJECT_STORES, searchObjectStores);
        try
        {
            // Passing false for throwOnMissingProperty means the catch below is not expected to
            // run. If it did, the PROPERTIES entry would be absent and readObject would see null.
            ibmap.put(PROPERTIES, pC.getPropsCachedAsCollection(null, false));
        }
        catch (PropertyNotFoundException pnfe) // not expected with throwOnMissingProperty false
        {
        }
        ibmap.put(SESSION, session);
        ibmap.put(SERIALIZATION_TYPE, serializationObjectType);
        pf.put(IBMAP, ibmap);
        pf.put(OBJECT_TYPE, objectType);
        pf.put(IS_DIRTY, isDirty);
        if (sl.isDebugEnabled())
            sl.debug("writeObject pf.put ibmap "+ibmap+"; "+
                         OBJECT_TYPE+" "+objectType+"; "+
                         IS_DIRTY+" "+isDirty);
        s.writeFields();
    }

    /**
     * Specify exactly what gets read back
     */
    private void readObject(java.io.ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        Logger sl = Util.serializableLogger;
        // A Serializable class whose superclass is Object runs none of its own constructors on
        // read, so the property cache and dirty flag must be set up here. Without this call pC
        // would be null.
        initializer();
        ObjectInputStream.GetField gf = s.readFields();
        // Everything except objectType and isDirty comes back through this one map, keyed by the
        // constants above. A key missing from the map yields null for that field.
        HashMap ibmap = (HashMap)gf.get(IBMAP, null);
        if (sl.isDebugEnabled())
            sl.debug("readObject gf.get ibmap "+ibmap);
        objId = (String)ibmap.get(ID);
        classId = (String)ibmap.get(ID_CLASS);
        parentClassId = (String)ibmap.get(ID_PARENT_CLASS);
        objectStore = (ObjectStore)ibmap.get(OBJECT_STORE);
        searchObjectStores = (ObjectStores)ibmap.get(SEARCH_OBJECT_STORES);
        properties = (Properties)ibmap.get(PROPERTIES);
        session = (Session)ibmap.get(SESSION);
        serializationObjectType = (String)ibmap.get(SERIALIZATION_TYPE);
        objectType = gf.get(OBJECT_TYPE, 0);
        isDirty = gf.get(IS_DIRTY, false);
        if (sl.isDebugEnabled())
            sl.debug("readObject "+this);
    }

    public void setSecurityParent(Folder folder)
    {
        folder = (Folder)Util.thisBaseObject(folder);
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "SetSecurityParent");
        // A null folder sends the command without a SecurityParent parameter.
        if(folder != null){
        rCmd.addParameter("SecurityParent", folder);
        }
        rCmd.executeExpectingVoid();
    }

    public com.fentanix.wcm.api.Folder getSecurityParent()
    {

        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "GetSecurityParent");
        Folder secParent = (Folder)rCmd.executeExpectingBO(this);
        return(secParent);
    }

    /**
     * Export this object as XML.
     * @param flags the export flags
     * @param exportFilter an optional filter; not sent when null
     * @return the exported XML
     */
    public String exportObject(int flags, String exportFilter)
    {
        if (logger.isDebugEnabled())
            logger.debug("[getter] exportObject flags:<"+flags+">"+
                         " exportFilter:<"+exportFilter+">");
        else
            logger.info("[getter] exportObject");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "ExportObject");
        rCmd.addParameter("flags", new Integer(flags));
        // A null filter is not sent.
        if (exportFilter != null)
        {
            rCmd.addParameter("filter", String.class, exportFilter);
        }
        return(rCmd.executeExpectingXML());
    }

    /**
     * Steal the property cache IF there is one.
     * Otherwise, create a new one.
     */
    private void stealCache(BaseObjectImpl boi)
    {
        if (boi.pC != null)
        {
            // Ownership of the cache moves: the donor is left with pC null and the cache is
            // re-pointed at this object. The donor must not be used for property access
            // afterwards.
            pC = boi.pC;
            boi.pC = null;
            pC.setBOI(this);
        }
        else
        {
            pC = new PropertyCache(this);
        }
    }

    public Event raiseEvent(String cId, Properties props)
    {
        if (logger.isDebugEnabled())
            logger.debug("[enter] raiseEvent cId:<"+cId+">"+
                         " props:<"+props+">");
        else
            logger.info("[enter] raiseEvent");
        RemoteCommand rCmd = getRemoteCommandObject(this.getSerializationObjectType(), "RaiseEvent");
        rCmd.addParameter("classid", String.class, cId);
        rCmd.addParameterProperties(props);
        Event result = (Event)rCmd.executeExpectingBO(this);
        if (logger.isDebugEnabled())
            logger.debug("[exit] raiseEvent return:<"+result+">");
        else
            logger.info("[exit] raiseEvent");
        return(result);
    }

    /**
     * Retrieve the access available to the user for this object.
     *
     * @return the access mask, or 0 if none was returned
     */
    public int getAccessMask()
    {
        // The command is held because postProcessResults is called on it after execution.
        RemoteCommand rCmd = getRemoteCommandObjectAndHoldIt(this.getSerializationObjectType(), "GetAccessMask",
                                                             this.getSession());
        Vector vResults = rCmd.executeExpectingVector();
        Integer result = (Integer)rCmd.postProcessResults(null, PostProcessor.nthOfVector,
                new Object[]{vResults, PostProcessor.integerZero}, true);
        int iMask = 0;
        // With no result the mask is 0.
        if (result != null)
        {
            iMask = result.intValue();
        }
        if (logger.isDebugEnabled())
            logger.debug("[exit] getAccessMask return:<"+iMask+">");
        else
            logger.info("[exit] getAccessMask");
        return(iMask);
    }



// MISCELLANEOUS IMPLEMENTATION METHODS:

    public static BaseObjectsImpl asBaseObjects(Vector objrefs)
    {
        try
        {
            BaseObjectsImpl list = new BaseObjectsImpl();
            // A null or empty vector gives an empty list, not null.
            if ( (objrefs == null) || (objrefs.isEmpty()) )
            {
                return(list);
            }
            Iterator iter = objrefs.iterator();
            while (iter.hasNext())
            {
                Object obj = iter.next();
                // Any element that is not a BaseObjectImpl makes the whole conversion return null,
                // after logging.
                if (!(obj instanceof BaseObjectImpl))
                    throw((NotSerializableException)ExceptionUtil.logMe(new NotSerializableException(obj.getClass().getName())));
                list.add(obj);
            }
            return(list);
        }
        catch (NotSerializableException nse)
        {
            ExceptionUtil.logCatch(nse);
            return(null);
        }
    }

    public static BaseObjectsImpl asBaseObjects(Vector objrefs, Class constraint)
    {
        BaseObjectsImpl theList = asBaseObjects(objrefs);
        Iterator iter = theList.iterator();
        while (iter.hasNext())
        {
            Object thingy = iter.next();
            if (!(constraint.isInstance(thingy)))
            {
                // The default locale is used because a static method has no session to take one
                // from.
                Locale locale = Locale.getDefault();
                throw(ExceptionUtil.badReply(constraint, thingy.getClass(), locale));
            }
        }
        return(theList);
    }

    public static ObjectStore findObjectStore(BaseObjectImpl parent, String osId)
    {
        ObjectStore lib = null;
        // the parent is itself an object store
        if (parent instanceof ObjectStore)
        {
            return((ObjectStore)parent);
        }
        if (parent != null)
        {
            // start with the parent's object store
            lib = parent.getObjectStore();
            // look up a different object store when the id does not match
            if ( (osId != null) && (osId.length() > 0) &&
                    ((lib == null) || (!(osId.equalsIgnoreCase(((ObjectStoreImpl)lib).getIdLocally())))) )
            {
                Session s = parent.getSession();
                // Without a session the store cannot be looked up, so the parent's store is
                // returned even when its id differs from osId.
                if (s != null)
                {
                    lib = ObjectFactory.getObjectStore(osId, s);
                }
            }
        }
        // A null parent gives null.
        return(lib);
    }


}
