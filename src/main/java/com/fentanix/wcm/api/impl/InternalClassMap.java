/*
 * Builds static lookup tables once, when the class is first loaded, and serves them through static
 * getters. The tables link metadata class names, integer object types, client implementation
 * classes and server class names. A metadata name is lowercased and mapped to an object type, and
 * each type maps back to a single name. An object type also maps to an implementation class, with
 * UnimplementedImpl as the fallback, and that class leads through a second table to a server class
 * whose name can be cut down to its short form. Two caches grow after loading: reflective
 * constructors stored per implementation class, and server class names that are replaced by loaded
 * Class objects on first use.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseRuntimeException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Has only static members, and its private constructor prevents instances, so every caller goes
 * through the static getters.
 */
public class InternalClassMap
{
    
    static {
        // The three init calls fill separate maps, so their order among themselves does not change
        // any result. Each init method creates its map first, when the map is still null, before
        // putting entries into it.
        InternalClassMap.initBuzzImplToDaphneImpl();
        InternalClassMap.initMapClassnameToObjectType();
        InternalClassMap.initMapObjectTypeToBuzzClass();
    }
    private InternalClassMap() {
        // do nothing
    }
    
    // No initializers here: the static block above fills these maps first.
    private static Map objectTypeTometadataClassnameMap;
    /**
     * Keys are lowercased metadata class names and values are Integer object types. Many names may
     * share one type, and a name that is put twice keeps only the later type.
     */
    private static Map metadataClassnameToObjectTypeMap;
    /**
     * Maps an Integer object type to its implementation Class. getJavaClassForObjectType reads it
     * and substitutes UnimplementedImpl when the key is missing.
     */
    private static Map objectTypeToJavaClassMap;
    /**
     * Keyed by implementation Class, not by object type. Object types that share one class
     * therefore share one cached Constructor; for example, the three workflow subscription types
     * all use WorkflowSubscriptionImpl. The map stays null until the first
     * getBoiConstructorForObjectType call.
     */
    private static Map objectTypeToBoiConstructorMap;
    /**
     * The parameter list passed to getDeclaredConstructor: the wanted constructor takes exactly
     * one BaseObjectImpl. This initializer runs after the static block in textual order, which
     * works because no init method reads it.
     */
    private static final Class [] boiParam = new Class[] { BaseObjectImpl.class };
    /**
     * Values start as fully qualified class name Strings. Each one becomes the loaded Class on the
     * first successful getBuzzImplToDaphneImpl call for its key, so the map can hold String and
     * Class values side by side.
     */
    private static Map buzzImplToDaphneImpl;
    
    /**
     * Writes both directions in one call: the lowercased name to the type, and the type to the
     * name in its original case. A put replaces any earlier value for the same reverse key, so a
     * type shared by several names keeps the name put last. For example, the 1177 entries put
     * AccessPermissionDescription and then PermissionDescription, so 1177 maps back to
     * PermissionDescription unless a later put uses that number.
     */
    private static void putMetadataClassnameToObjectType(int   objectType, 
                                                         String classname)
    {
        // create a facile key from the metadataClassname
        String cName = classname.toLowerCase();
        // Boxed so it can serve as a map key. Integer keys compare by value, so a lookup with any
        // Integer holding the same number finds the entry.
        Integer iOT = new Integer(objectType);
        metadataClassnameToObjectTypeMap.put(cName, iOT);
        objectTypeTometadataClassnameMap.put(iOT, classname);
    }
    
    /**
     * Return the integer ObjectType for a given Classname
     * 
     * @param classname - String name of the class in metadata land
     * @return integer objectType (-1 for ain't got one)
     */
    public static int getObjectTypeForClassname(String classname)
    {
        // Lowercasing the argument matches the keys stored by putMetadataClassnameToObjectType, so
        // "Folder", "folder" and "FOLDER" all give TYPE_FOLDER. A null classname throws
        // NullPointerException at this call.
        Integer ot = (Integer)metadataClassnameToObjectTypeMap.get(classname.toLowerCase());
        // An unmapped name gives -1 rather than null. Names registered under 0 return 0, so 0 and
        // -1 are distinct outcomes for callers.
        return (ot == null ) ? -1 : ot.intValue();
    }   
    
    /**
     * Return the class name for a given object type.  This is the opposite of
     * getObjectTypeForClassname.
     * 
     * @param objectType - type of object
     * @return String representing class name as the type is know in metadata
     *         land
     */
    public static String getClassnameForObjectType(Integer objectType)
    {
       // Returns null for a type that no name was registered under. For a type shared by several
       // names, the result is the name put last. The TYPE_DOCUMENT names end with Document, so
       // Document is returned for that type unless a later put uses the same value.
       return (String)objectTypeTometadataClassnameMap.get(objectType);
    }
    
    private static void putObjectTypeToBuzzClass(int    objectType, 
                                                 Class  implClass)
    {
        // A second put for the same type replaces its class. The publishing types are put twice
        // with identical classes, so the table ends up the same.
        objectTypeToJavaClassMap.put(new Integer(objectType), 
                                                 implClass);
    }
    
    /**
     * Return a constructor for a BOI for the given object type.
     *  
     * @param objectType - int ObjectType of the BOI
     * @return Constructor For the BOI 
     */
    public static synchronized Constructor getBoiConstructorForObjectType(int objectType)
    {
        // The class is resolved first because the cache is keyed by class. An unknown type
        // resolves to UnimplementedImpl, whose constructor is then looked up like any other.
        Class cls = getJavaClassForObjectType(objectType);
        // Created lazily on first use rather than in the static block. The synchronized method
        // keeps two threads from each creating their own map.
        if (objectTypeToBoiConstructorMap == null)
            objectTypeToBoiConstructorMap = new HashMap();
        // See if we've got it cached
        Constructor con = (Constructor) objectTypeToBoiConstructorMap.get(cls);
        
        // A cache hit skips reflection entirely. Only successful lookups are stored, so a class
        // without the constructor fails again on every call.
        if (null != con)
            return con;
        
        // Don't have one - make one.
        try 
        {
            // getDeclaredConstructor matches parameter types exactly and also finds non-public
            // constructors. The class must therefore declare a constructor whose single parameter
            // type is BaseObjectImpl itself.
            con = cls.getDeclaredConstructor(boiParam);
        }
        catch (SecurityException e)
        {
            // The checked exception is logged, and its localized message is wrapped in a
            // BaseRuntimeException with the original attached as cause. The unchecked exception is
            // then thrown, so callers need not handle reflection exceptions.
            ExceptionUtil.logCatch(e);
            BaseRuntimeException bre = (BaseRuntimeException) ExceptionUtil.logMe(new BaseRuntimeException(e.getLocalizedMessage()));
            ExceptionUtil.initCause(bre, e);
            throw (bre);
        }
        catch (NoSuchMethodException e)
        {
            // Handled the same way as the SecurityException branch. Nothing is cached, so the same
            // failure repeats on later calls for this type.
            ExceptionUtil.logCatch(e);
            BaseRuntimeException bre = (BaseRuntimeException) ExceptionUtil.logMe(new BaseRuntimeException(e.getLocalizedMessage()));
            ExceptionUtil.initCause(bre, e);
            throw (bre);
        }
        
        
        // Stored under the class, so later calls return this same Constructor object, including
        // calls for other types that share the class.
        objectTypeToBoiConstructorMap.put(cls, con);
        // The constructor is returned without being invoked; callers create the instance
        // themselves, passing a BaseObjectImpl argument.
        return con;
    }
    
    /**
     * Get the java class that represents this object type.
     * 
     * @param objectType int representing the object Type
     * @return Class object for the requested type
     */
    public static Class getJavaClassForObjectType(int objectType)
    {
        // The int is boxed to match the Integer keys written by putObjectTypeToBuzzClass.
        Class buzzClass = (Class)objectTypeToJavaClassMap.get(new Integer(objectType));
        // The method never returns null: any type not put in initMapObjectTypeToBuzzClass falls
        // back to UnimplementedImpl here.
        if (buzzClass == null)
        {
            // unknown object type
            buzzClass = UnimplementedImpl.class; 
        }
        return buzzClass;
    }
    
    private static void putBuzzImplToDaphneImpl(Class buzzImpl, 
                                                String daphneImplName)
    {
        // The server class is kept as a String so it is not loaded until someone first asks for
        // it.
        buzzImplToDaphneImpl.put(buzzImpl,daphneImplName);
    }
    
    /**
     * Resolves an implementation class to its server Class, loading the class by name on first
     * use. Returns null for an implementation class with no entry, and throws
     * IllegalStateException when the named class cannot be loaded.
     */
    public static Class getBuzzImplToDaphneImpl(Class buzzImpl)
    {
        // o is null when buzzImpl has no entry, a String on the first request, and a Class on
        // every request after a successful load.
        Object o = buzzImplToDaphneImpl.get(buzzImpl);
        // Only a String needs converting. A Class stored by an earlier call passes straight
        // through, and null also skips this block, so an unmapped class yields null.
        if (o instanceof String)
        {
            // convert to Class obj
            try 
            {
                // Loads the class by its fully qualified name. On success the loaded Class
                // replaces the String, so later calls skip loading.
                o = Class.forName((String)o);
            }
            catch (ClassNotFoundException e)
            {
                // The entry is still a String after this failure, so the next call tries the load
                // again. The message can cast o because o still holds the name at this point.
                IllegalStateException ise = new IllegalStateException("Can't find Daphne class " + (String)o);
                ExceptionUtil.initCause(ise, e);
                throw ise;
            }
            buzzImplToDaphneImpl.put(buzzImpl, o);
        }
        // The cast succeeds both for a Class and for null.
        Class daphneImpl = (Class)o;  
        return daphneImpl;
    }
    
    public static String getBuzzImplToDaphneShortName(Class buzzClass)
    {
        Class daphneClass = getBuzzImplToDaphneImpl(buzzClass);
        // getBuzzImplToDaphneImpl returns null for an implementation class with no entry, and that
        // null becomes an IllegalStateException here. UnimplementedImpl and EntireNetworkImpl, for
        // instance, have object-type entries but none in the server class table.
        if (null == daphneClass)
        {
            throw new IllegalStateException("No server class for " + buzzClass);
        }
        // getName returns the binary name, so a nested class appears with '$' before its own name.
        String longName = daphneClass.getName();        
        String shortName = null;
        Package pkg = daphneClass.getPackage();

        // Getting the Package from a class may return null. Both branches
        // produce the same result.
        if (null != pkg)
        {
            String packageName = daphneClass.getPackage().getName();
            // Strips the package and its trailing dot. "com.fentanix.api.core.Document" has a
            // 20-character package, so substring(21) gives "Document". A nested class keeps its
            // '$'-joined outer name.
            shortName = longName.substring(packageName.length() + 1);
        }
        else
        {
            // No Package available; strip everything up to the last dot.
            int i = longName.lastIndexOf('.');
            // lastIndexOf returns -1 for a name without a dot, and the whole name is then kept.
            // For "a.b.C", i is 3 and the result is "C".
            if (i >= 0)
                shortName = longName.substring(i + 1);
            else
                shortName = longName;
        }

        // Never null, because every branch assigns shortName.
        return shortName;
        
    }
    
    /**
     * Chains getJavaClassForObjectType and getBuzzImplToDaphneShortName. An unknown type resolves
     * to UnimplementedImpl and then throws IllegalStateException, because that class has no server
     * class entry. A type mapped to DocumentImpl gives com.fentanix.api.core.Document and then
     * "Document".
     */
    public static String getDaphneShortNameForObjectType(int objectType)
    {
        Class buzzClass = getJavaClassForObjectType(objectType);
        return getBuzzImplToDaphneShortName(buzzClass);
    }
    
    // A Map that provides a quick lookup of Buzz implementation class => 
    // Daphne implementing class, 
    private static void initBuzzImplToDaphneImpl()
    {
        // Create base map of Buzz impl => Daphne impl Strings
        if (null == buzzImplToDaphneImpl)
            buzzImplToDaphneImpl = new HashMap();
        
        // Publishing
        putBuzzImplToDaphneImpl(StoredSearchImpl.class, // StoredSearch
                                "com.fentanix.api.core.Document"); 
        // StoredSearchImpl above and DocumentImpl below both name com.fentanix.api.core.Document,
        // so both resolve to the same server class and the same short name.
        putBuzzImplToDaphneImpl(WFDefImpl.class, // WorkflowDefinition
                                "com.fentanix.api.core.WorkflowDefinition");
        putBuzzImplToDaphneImpl(PublishTemplateImpl.class, // PublishTemplate
                                "com.fentanix.api.publishing.PublishTemplate"); 
        putBuzzImplToDaphneImpl(PublishRequestImpl.class, // PublishRequest
                                "com.fentanix.api.publishing.PublishRequest"); 
        // Short names come from the server class, so StyleTemplateImpl gives PublishStyleTemplate
        // rather than StyleTemplate.
        putBuzzImplToDaphneImpl(StyleTemplateImpl.class, // StyleTemplate
                                "com.fentanix.api.publishing.PublishStyleTemplate"); 

        // Document
        putBuzzImplToDaphneImpl(DocumentImpl.class, // Document
                                "com.fentanix.api.core.Document");   
        
        putBuzzImplToDaphneImpl(ClassDescImpl.class, // ClassDescription
                                "com.fentanix.api.meta.ClassDescription"); 
        
        putBuzzImplToDaphneImpl(FolderImpl.class, 
                                "com.fentanix.api.core.Folder");  
            
        putBuzzImplToDaphneImpl(GroupImpl.class, 
                                "com.fentanix.api.security.Group"); 
        
        putBuzzImplToDaphneImpl(ObjectStoreImpl.class, // ObjectStore
                                "com.fentanix.api.core.ObjectStore");  
        putBuzzImplToDaphneImpl(PropertyDescriptionImpl.class, // PropertyDescription
                                "com.fentanix.api.meta.PropertyDescription"); 
        putBuzzImplToDaphneImpl(UserImpl.class, 
                                "com.fentanix.api.security.User"); 
        putBuzzImplToDaphneImpl(DomainImpl.class, 
                                "com.fentanix.api.core.Domain");  
        putBuzzImplToDaphneImpl(RealmImpl.class, 
                                "com.fentanix.api.security.Realm");  
        
        putBuzzImplToDaphneImpl(CustomObjImpl.class, 
                                "com.fentanix.api.core.CustomObject");  
        putBuzzImplToDaphneImpl(VersionSeriesImpl.class,
                                "com.fentanix.api.core.VersionSeries");  
        putBuzzImplToDaphneImpl(EventActionImpl.class,
                                "com.fentanix.api.events.EventAction");  
        putBuzzImplToDaphneImpl(ChoiceListImpl.class,
                                "com.fentanix.api.admin.ChoiceList");  
        putBuzzImplToDaphneImpl(LinkImpl.class,
                                "com.fentanix.api.core.Link");  
        
        // Security Classes
        putBuzzImplToDaphneImpl(SecurityPolicyImpl.class,
                                "com.fentanix.api.security.SecurityPolicy");  
        putBuzzImplToDaphneImpl(SecurityTemplateImpl.class,
                                "com.fentanix.api.security.SecurityTemplate");  
        
        // Workflow Classes
        putBuzzImplToDaphneImpl(WorkflowSubscriptionImpl.class,
                                "com.fentanix.api.events.Subscription");  
            
        // The single WorkflowSubscriptionImpl entry just above serves all three subscription
        // object types that map to that class in initMapObjectTypeToBuzzClass.
        putBuzzImplToDaphneImpl(AnnotationImpl.class,
                                "com.fentanix.api.core.Annotation");  
        putBuzzImplToDaphneImpl(ReferentialContainmentRelationshipImpl.class,
                                "com.fentanix.api.core.ReferentialContainmentRelationship");  
        putBuzzImplToDaphneImpl(DynamicReferentialContainmentRelationshipImpl.class,
                                "com.fentanix.api.core.DynamicReferentialContainmentRelationship");  
        
        putBuzzImplToDaphneImpl(EventImpl.class,
                                "com.fentanix.api.events.Event");  
        // FeatureAddOnImpl has the short name AddOn, which matches the AddOn metadata name
        // registered in nonrepositoryOverlay.
        putBuzzImplToDaphneImpl(FeatureAddOnImpl.class,
                                "com.fentanix.api.admin.AddOn");  
        putBuzzImplToDaphneImpl(MarkingSetImpl.class,
                                "com.fentanix.api.security.MarkingSet");  
               
        putBuzzImplToDaphneImpl(AuditDefinitionImpl.class,
                                "com.fentanix.api.admin.AuditDefinition");
        putBuzzImplToDaphneImpl(SubscribedEventImpl.class,
                                "com.fentanix.api.events.SubscribedEvent");
        
    }
    
    /**
     * Fills the object type to implementation class table. Each type gets one class, while one
     * class may serve several types. Any type absent here resolves to UnimplementedImpl at lookup
     * time.
     */
    private static void initMapObjectTypeToBuzzClass()
    {
        if (null == objectTypeToJavaClassMap)
            objectTypeToJavaClassMap = new HashMap();
        
        // -- classes defined in application tier --------------------------
        putObjectTypeToBuzzClass(BaseObject.TYPE_STORED_SEARCH,StoredSearchImpl.class);        	
        putObjectTypeToBuzzClass(BaseObject.TYPE_WORKFLOWDEFINITION,WFDefImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_PUBLISH_TEMPLATE,PublishTemplateImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_PUBLISH_REQUEST,PublishRequestImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_STYLE_TEMPLATE,StyleTemplateImpl.class);
        
        // -- classes defined in core tier ---------------------------------
        putObjectTypeToBuzzClass(BaseObject.TYPE_DOCUMENT,DocumentImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_CLASSDESCRIPTION,ClassDescImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_FOLDER,FolderImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_GROUP,GroupImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_OBJECT_STORE,ObjectStoreImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_PROPERTYDESCRIPTION,PropertyDescriptionImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_USER,UserImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_DOMAIN,DomainImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_REALM,RealmImpl.class);

        // -- classes defined in non-core tiers ----------------------------
        
        // Publishing
        putObjectTypeToBuzzClass(BaseObject.TYPE_STORED_SEARCH,StoredSearchImpl.class);
        // These publishing entries repeat the ones at the top with the same classes. Each put
        // replaces a value with an equal one, so the table is unchanged.
        putObjectTypeToBuzzClass(BaseObject.TYPE_PUBLISH_REQUEST,PublishRequestImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_PUBLISH_TEMPLATE,PublishTemplateImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_STYLE_TEMPLATE,StyleTemplateImpl.class);
        
        putObjectTypeToBuzzClass(BaseObject.TYPE_CUSTOMOBJECT,CustomObjImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_VERSIONSERIES,VersionSeriesImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_EVENTACTION,EventActionImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_CHOICELIST,ChoiceListImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_LINK,LinkImpl.class);

        // Security Classes
        putObjectTypeToBuzzClass(BaseObject.TYPE_SECURITY_POLICY,SecurityPolicyImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_SECURITY_TEMPLATE,SecurityTemplateImpl.class);
        
        // Workflow Classes
        putObjectTypeToBuzzClass(BaseObject.TYPE_WORKFLOWSUBSCRIPTION,WorkflowSubscriptionImpl.class);
        // The instance and class subscription types reuse WorkflowSubscriptionImpl, so
        // getBoiConstructorForObjectType hands all three the same cached constructor.
        putObjectTypeToBuzzClass(BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION,WorkflowSubscriptionImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION,WorkflowSubscriptionImpl.class);

        putObjectTypeToBuzzClass(BaseObject.TYPE_ANNOTATION,AnnotationImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_REFERENTIALCONTAINMENTRELATIONSHIP,ReferentialContainmentRelationshipImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_DYNAMICREFERENTIALCONTAINMENTRELATIONSHIP,DynamicReferentialContainmentRelationshipImpl.class);

        // EntireNetworkImpl is mapped here but has no entry in the server class table, so
        // getDaphneShortNameForObjectType throws IllegalStateException for this type.
        putObjectTypeToBuzzClass(BaseObject.TYPE_ENTIRENETWORK,EntireNetworkImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_EVENT,EventImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_FEATUREADDON,FeatureAddOnImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_MARKINGSET,MarkingSetImpl.class);

        putObjectTypeToBuzzClass(BaseObject.TYPE_AUDITDEFINITION, AuditDefinitionImpl.class);
        putObjectTypeToBuzzClass(BaseObject.TYPE_SUBSCRIBEDEVENT, SubscribedEventImpl.class);
    }
    
    /**
     * Fills the name-to-type and type-to-name tables together. Entries put later win in both
     * tables: in the forward table for a repeated name, and in the reverse table for a repeated
     * type. The two overlays run at the end.
     */
    private static void initMapClassnameToObjectType()
    {
        // Both maps are created here because every putMetadataClassnameToObjectType call writes to
        // both.
        if (null == metadataClassnameToObjectTypeMap)
            metadataClassnameToObjectTypeMap = new HashMap();
        if (null == objectTypeTometadataClassnameMap)
            objectTypeTometadataClassnameMap = new HashMap();
        
        // Literal numbers and BaseObject constants are stored the same way, and
        // getObjectTypeForClassname returns a literal unchanged.
        putMetadataClassnameToObjectType(1034,"ContentElement");
        putMetadataClassnameToObjectType(1052,"EnumerationOfObject");
        putMetadataClassnameToObjectType(1055,"PropertyTemplate");
        // Each of these lowercased names maps to 1055. The reverse table keeps whichever 1055 name
        // is put last.
        putMetadataClassnameToObjectType(1055,"PropertyTemplateBinary");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateBoolean");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateDateTime");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateFloat64");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateId");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateInteger32");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateObject");
        putMetadataClassnameToObjectType(1055,"PropertyTemplateString");
        putMetadataClassnameToObjectType(1067,"ListOfBinary");
        putMetadataClassnameToObjectType(1068,"ListOfBoolean");
        putMetadataClassnameToObjectType(1069,"ListOfDateTime");
        putMetadataClassnameToObjectType(1070,"ListOfFloat");
        putMetadataClassnameToObjectType(1071,"ListOfId");
        putMetadataClassnameToObjectType(1072,"ListOfInteger");
        putMetadataClassnameToObjectType(1074,"ListOfString");
        putMetadataClassnameToObjectType(1095,"Query");
        putMetadataClassnameToObjectType(1096,"QueryConstant");
        putMetadataClassnameToObjectType(1097,"QueryConstantBinaries");
        putMetadataClassnameToObjectType(1098,"QueryConstantBinary");
        putMetadataClassnameToObjectType(1099,"QueryConstantBoolean");
        putMetadataClassnameToObjectType(1100,"QueryConstantBooleans");
        putMetadataClassnameToObjectType(1101,"QueryConstantDateTime");
        putMetadataClassnameToObjectType(1102,"QueryConstantDateTimes");
        putMetadataClassnameToObjectType(1103,"QueryConstantFloat64");
        putMetadataClassnameToObjectType(1104,"QueryConstantFloat64s");
        putMetadataClassnameToObjectType(1105,"QueryConstantId");
        putMetadataClassnameToObjectType(1106,"QueryConstantIds");
        putMetadataClassnameToObjectType(1107,"QueryConstantInteger32");
        putMetadataClassnameToObjectType(1108,"QueryConstantInteger32s");
        putMetadataClassnameToObjectType(1109,"QueryConstantObject");
        putMetadataClassnameToObjectType(1110,"QueryConstantString");
        putMetadataClassnameToObjectType(1111,"QueryConstantStrings");
        putMetadataClassnameToObjectType(1112,"QueryJoinOperator");
        putMetadataClassnameToObjectType(1113,"QueryNode");
        putMetadataClassnameToObjectType(1113,"QueryNonterminalNode");
        putMetadataClassnameToObjectType(1115,"QueryOperandDescription");
        putMetadataClassnameToObjectType(1116,"QueryOperator");
        putMetadataClassnameToObjectType(1117,"QueryOperatorDescription");
        putMetadataClassnameToObjectType(1118,"QueryOrderByNode");
        putMetadataClassnameToObjectType(1119,"QueryProperty");
        putMetadataClassnameToObjectType(1122,"QueryRoot");
        putMetadataClassnameToObjectType(1123,"QuerySearchableClass");
        putMetadataClassnameToObjectType(1130,"Scope");
        putMetadataClassnameToObjectType(1177,"AccessPermissionDescription");
        putMetadataClassnameToObjectType(1177,"PermissionDescription");
        putMetadataClassnameToObjectType(1178,"DocumentClassificationQueueItem");
        putMetadataClassnameToObjectType(1178,"EventQueueItem");
        putMetadataClassnameToObjectType(1178,"QueueItem");
        putMetadataClassnameToObjectType(1178,"SecurityPropagationQueueItem");
        putMetadataClassnameToObjectType(1210,"ActiveMarking");
        putMetadataClassnameToObjectType(BaseObject.TYPE_ANNOTATION,"Annotation");
        // Names registered under 0 return 0 from getObjectTypeForClassname, not the -1 given for
        // unknown names.
        putMetadataClassnameToObjectType(0,"Action");
        putMetadataClassnameToObjectType(0,"ActionConsumer");
        putMetadataClassnameToObjectType(0,"Containable");
        putMetadataClassnameToObjectType(0,"ContainmentRelationship");
        putMetadataClassnameToObjectType(0,"ContentSearch");
        putMetadataClassnameToObjectType(0,"DiscretionaryPermission");
        putMetadataClassnameToObjectType(0,"Enumeration");
        putMetadataClassnameToObjectType(0,"GenericObject");
        putMetadataClassnameToObjectType(0,"Metadata");
        putMetadataClassnameToObjectType(0,"Permission");
        putMetadataClassnameToObjectType(0,"Relationship");
        putMetadataClassnameToObjectType(0,"Subscribable");
        putMetadataClassnameToObjectType(0,"VerityContentSearch");
        putMetadataClassnameToObjectType(0,"Versionable");
        putMetadataClassnameToObjectType(BaseObject.TYPE_AUDITDEFINITION,"AuditDefinition");
        putMetadataClassnameToObjectType(1025,"Choice");
        putMetadataClassnameToObjectType(BaseObject.TYPE_CHOICELIST,"ChoiceList");
        putMetadataClassnameToObjectType(1027,"DocumentClassDefinition");
        putMetadataClassnameToObjectType(1027,"EventClassDefinition");
        putMetadataClassnameToObjectType(1027,"SubscribableClassDefinition");
        putMetadataClassnameToObjectType(1027,"VersionableClassDefinition");
        // ClassDefinition follows the other 1027 names, so it is the name that 1027 maps back to
        // unless a later put uses that number.
        putMetadataClassnameToObjectType(1027,"ClassDefinition");
        putMetadataClassnameToObjectType(BaseObject.TYPE_CLASSDESCRIPTION,"ClassDescription");
        putMetadataClassnameToObjectType(1028,"ColumnDefinition");
        putMetadataClassnameToObjectType(1035,"ContentReference");
        putMetadataClassnameToObjectType(1038,"ContentTransfer");
        putMetadataClassnameToObjectType(BaseObject.TYPE_CUSTOMOBJECT,"AccessRole");
        putMetadataClassnameToObjectType(BaseObject.TYPE_CUSTOMOBJECT,"FormProxy");
        putMetadataClassnameToObjectType(BaseObject.TYPE_CUSTOMOBJECT,"PublishKey");
        // PublishRequest and PublishStyleTemplate here, like PublishTemplate and StoredSearch
        // under TYPE_DOCUMENT below, are remapped by applicationContentOverlay, because the
        // overlay reuses the same lowercased keys.
        putMetadataClassnameToObjectType(BaseObject.TYPE_CUSTOMOBJECT,"PublishRequest");
        putMetadataClassnameToObjectType(BaseObject.TYPE_CUSTOMOBJECT,"PublishStyleTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_CUSTOMOBJECT,"PublishTransformationEngine");
        putMetadataClassnameToObjectType(BaseObject.TYPE_CUSTOMOBJECT,"StringLookup");
        putMetadataClassnameToObjectType(BaseObject.TYPE_CUSTOMOBJECT,"CustomObject");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"Email");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"EntryTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"FormData");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"FormPolicy");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"FormTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"PreferencesDocument");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"PublishSubsidiaryFolderOwner");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"PublishTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"RecordsTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"ScenarioDefinition");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"Simulation");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"StoredSearch");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"WebContentTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"WebFormTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"CodeModule");
        // This name is put again at the end under 1162, which replaces this value in the name
        // table. The reverse entry for TYPE_DOCUMENT still ends as Document, because Document is
        // put after this line.
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"XMLPropertyMappingScript");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOCUMENT,"Document");
        putMetadataClassnameToObjectType(1152,"DocumentState");
        putMetadataClassnameToObjectType(1161,"DocumentClassificationAction");
        putMetadataClassnameToObjectType(1154,"DocumentLifecycleAction");
        putMetadataClassnameToObjectType(1148,"DocumentLifecyclePolicy");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DYNAMICREFERENTIALCONTAINMENTRELATIONSHIP,"DynamicReferentialContainmentRelationship");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"AuditConfigurationEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"CancelCheckoutEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"ChangeClassEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"ChangeStateEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"CheckinEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"CheckoutEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"ClassifyCompleteEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"CreationEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"CustomEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"DeletionEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"DemoteVersionEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"FileEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"GetContentEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"GetObjectEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"ObjectChangeEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"PromoteVersionEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"QueryEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"RetrievalEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"UnfileEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"UpdateEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"UpdateSecurityEvent");
        // Event follows the specific event names, so TYPE_EVENT maps back to Event.
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENT,"Event");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENTACTION,"WorkflowEventAction");
        putMetadataClassnameToObjectType(BaseObject.TYPE_EVENTACTION,"EventAction");
        putMetadataClassnameToObjectType(BaseObject.TYPE_FOLDER,"Folder");
        putMetadataClassnameToObjectType(BaseObject.TYPE_LINK,"Link");
        putMetadataClassnameToObjectType(1075,"LocalizedString");
        putMetadataClassnameToObjectType(BaseObject.TYPE_MARKINGSET,"MarkingSet");
        putMetadataClassnameToObjectType(1066,"MultipleValues");
        putMetadataClassnameToObjectType(14,"ObjectSet");
        putMetadataClassnameToObjectType(BaseObject.TYPE_OBJECT_STORE,"ObjectStore");
        putMetadataClassnameToObjectType(2012,"AccessPermission");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PROPERTYDESCRIPTION,"PropertyDescriptionBinary");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PROPERTYDESCRIPTION,"PropertyDescriptionBoolean");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PROPERTYDESCRIPTION,"PropertyDescriptionDateTime");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PROPERTYDESCRIPTION,"PropertyDescriptionFloat64");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PROPERTYDESCRIPTION,"PropertyDescriptionId");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PROPERTYDESCRIPTION,"PropertyDescriptionInteger32");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PROPERTYDESCRIPTION,"PropertyDescriptionObject");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PROPERTYDESCRIPTION,"PropertyDescriptionString");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PROPERTYDESCRIPTION,"PropertyDescription");
        putMetadataClassnameToObjectType(1142,"PropertyDescriptions");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionBinary");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionBoolean");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionDateTime");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionFloat64");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionId");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionInteger32");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionObject");
        putMetadataClassnameToObjectType(1077,"PropertyDefinitionString");
        putMetadataClassnameToObjectType(1077,"PropertyDefinition");
        putMetadataClassnameToObjectType(BaseObject.TYPE_REFERENTIALCONTAINMENTRELATIONSHIP,"ReferentialContainmentRelationship");
        putMetadataClassnameToObjectType(BaseObject.TYPE_SECURITY_POLICY,"SecurityPolicy");
        putMetadataClassnameToObjectType(BaseObject.TYPE_SECURITY_TEMPLATE,"ApplicationSecurityTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_SECURITY_TEMPLATE,"VersioningSecurityTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_SECURITY_TEMPLATE,"SecurityTemplate");
        putMetadataClassnameToObjectType(1037,"DatabaseStoragePolicy");
        putMetadataClassnameToObjectType(1037,"FileStoragePolicy");
        putMetadataClassnameToObjectType(1037,"StoragePolicy");
        putMetadataClassnameToObjectType(BaseObject.TYPE_SUBSCRIBEDEVENT,"SubscribedEvent");
        putMetadataClassnameToObjectType(BaseObject.TYPE_WORKFLOWSUBSCRIPTION,"Subscription");
        putMetadataClassnameToObjectType(1135,"TableDefinition");
        putMetadataClassnameToObjectType(1137,"Transient");
        putMetadataClassnameToObjectType(BaseObject.TYPE_VERSIONSERIES,"VersionSeries");
        putMetadataClassnameToObjectType(BaseObject.TYPE_WORKFLOWDEFINITION,"WorkflowDefinition");
        putMetadataClassnameToObjectType(BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION,"ClassWorkflowSubscription");
        putMetadataClassnameToObjectType(BaseObject.TYPE_WORKFLOW_CLASS_SUBSCRIPTION,"ClassSubscription");
        putMetadataClassnameToObjectType(BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION,"InstanceWorkflowSubscription");
        putMetadataClassnameToObjectType(BaseObject.TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION,"InstanceSubscription");
        // Replaces the TYPE_DOCUMENT value stored for this name earlier, so
        // getObjectTypeForClassname("XMLPropertyMappingScript") returns 1162.
        putMetadataClassnameToObjectType(1162,"XMLPropertyMappingScript");
        
    
        // The overlays run last so that their entries take precedence over
        // the values above.
        nonrepositoryOverlay();
        // For example, "publishtemplate" is set to TYPE_DOCUMENT in the document block and becomes
        // TYPE_PUBLISH_TEMPLATE when this overlay runs.
        applicationContentOverlay();
        
    }
    
    /**
     * Remaps four names that the main table files under TYPE_DOCUMENT or TYPE_CUSTOMOBJECT to
     * their own publishing types. It also makes each of those publishing types map back to its
     * name.
     */
    private static void applicationContentOverlay()
    {
        putMetadataClassnameToObjectType(BaseObject.TYPE_PUBLISH_TEMPLATE,"PublishTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_STORED_SEARCH,"StoredSearch");
        putMetadataClassnameToObjectType(BaseObject.TYPE_STYLE_TEMPLATE,"PublishStyleTemplate");
        putMetadataClassnameToObjectType(BaseObject.TYPE_PUBLISH_REQUEST,"PublishRequest");
       
    }
    
    /**
     * None of these names is put earlier in initMapClassnameToObjectType, so this overlay only
     * adds entries and replaces no name's type.
     */
    private static void nonrepositoryOverlay()
    {
        // non repository stuff.
        putMetadataClassnameToObjectType(BaseObject.TYPE_ENTIRENETWORK,"EntireNetwork");
        putMetadataClassnameToObjectType(BaseObject.TYPE_DOMAIN,"Domain");
        putMetadataClassnameToObjectType(BaseObject.TYPE_USER,"User");
        putMetadataClassnameToObjectType(BaseObject.TYPE_GROUP,"Group");
        putMetadataClassnameToObjectType(BaseObject.TYPE_REALM,"Realm");
        putMetadataClassnameToObjectType(2007,"ObjectStoreService");
        putMetadataClassnameToObjectType(2008,"FileStore");
        putMetadataClassnameToObjectType(BaseObject.TYPE_FEATUREADDON,"AddOn");
    }
}
